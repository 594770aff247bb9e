/*
 * Runs one download job for a single newspaper issue, using the inherited dni job record and dns
 * to store its state. It marks the job as downloading, fills the news date into the configured
 * page URL, detects the encoding and fetches the front page. For each navigation link found there,
 * it fetches that page and follows its iframe to the page image, which it saves. It then passes
 * every article link on the page to one shared CatchContent. At the end it records the stop time
 * and marks the job downloaded.
 */
package com.meldator.NewsGetterzp;

import com.meldator.NewsGetter.CatchContent;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

/**
 * 黄冈日报20110317版
 */
public class u9ec4u5188u65e5u62a520110317 extends InterfaceOfInfoDowloader {

	/**
	 * This default is replaced by the detected encoding before any page is fetched.
	 */
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	@Override
	public void run(){
		Date date=new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);		
		// For example, the date "2011-03-17" becomes "2011/03/17" and replaces {linkdate} in the
		// template.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate().replace("-", "/"));
		
		System.out.println("将要下载："+url);
		DetectEcoding de=new DetectEcoding();
		de.setUrl(url);
		this.ecoding=de.getEcoding();
		this.dni.setEcoding(ecoding);
		String HtmlCode=null;
		try {
			HtmlCode=tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("此网址获取不到任何东西1："+url);
			// The method returns here without setting a stop time, so the job keeps the
			// "downloading" flag.
			return;
		}
		//得到导航分页链接
		ArrayList<String> als=tools.getByREX(HtmlCode, "<\\s*a\\s*[^<>]+>[^<>]+<\\/a\\s*>\\s*<\\/b>");
		for (int i = 0; i < als.size(); i++) {
			LinkTag linktag=tools.getLinkTagFromLinkStr(als.get(i),url);
			// A full-width colon in the link text becomes "(" and a ")" is appended, so "A：B"
			// gives "A(B)".
			String pageNum=linktag.getAttribute("linktxt").replace("：", "(")+")";
			String pageUrl=linktag.getLink();
			String pageHtmlCode=null;
			try {
				pageHtmlCode=tools.getContent(pageUrl, ecoding);
			} catch (IOException e) {
				System.err.println("此网址获取不到任何东西2："+pageUrl);
				continue;
			}
			//得到版面图片地址
			String pageImageTag="";
			// Only the last matching iframe is kept, and pageImageTag stays "" if none match.
			Tools tempTools=new Tools();
			ArrayList<String> alstemp=tempTools.getByREX(pageHtmlCode, "<\\s*Iframe\\s*[^<>]+>");
			for (int j = 0; j < alstemp.size(); j++) {
				pageImageTag=alstemp.get(j);
			}
			// The iframe is rewritten as an img tag so that getSrcFromImgtag can pull out its src,
			// resolved against pageUrl.
			pageImageTag=tools.strReplaceREX(pageImageTag, "<\\s*Iframe", "<img ");
			String urlpageImageTag = tools.getSrcFromImgtag(pageImageTag, pageUrl);
			String pageImageTagHtmlCode=null;
			try {
				pageImageTagHtmlCode = tools.getContent(tools.getSrcFromImgtag(pageImageTag, pageUrl), ecoding);
			} catch (IOException e1) {
				// Processing goes on after a failure here, with the iframe HTML still null.
				System.err.println("此网址获取不到任何东西2："+tools.getSrcFromImgtag(pageImageTag, pageUrl));
			}
			// As above, the last target=_blank link in the iframe HTML is the one used.
			alstemp=tools.getByREX(pageImageTagHtmlCode, "<\\s*a\\s*[^<>]+target=_blank\\s*>");
			for (int j = 0; j < alstemp.size(); j++) {
				pageImageTag=alstemp.get(j);
			}
			// The closing tag is added so the string parses as a LinkTag, and the link is resolved
			// against the iframe URL.
			pageImageTag=tools.getLinkTagFromLinkStr(pageImageTag+"</a>",urlpageImageTag).getLink();
			
			//下载版面图片

			String imgSavePath=getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}", getDni().getNewsDate().trim());
			// The "{pageNum}/{webSite}" part of the path becomes the pinyin of the page number
			// without its parentheses.
			imgSavePath=imgSavePath.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageNum.replace("(", "").replace(")", "")).trim());
			System.out.println("下载图片："+pageImageTag);
			try {
				tools.saveFile(pageImageTag, imgSavePath, tools.getFileNameOfUrl(pageImageTag));
			} catch (IOException e1) {
				System.err.println("下载版面图片出错："+pageImageTag);
			}
			// Article links are taken from the page HTML itself, not from the iframe.
			ArrayList<String> contentlinktaglist=tools.getByREX(pageHtmlCode, "<\\s*a\\s*target=_parent\\s*[^<>]+>[^<>]+<\\/a\\s*>");

			// One CatchContent serves every article on this page, and textX and textY are set
			// before any get call.
			CatchContent catchContent=new CatchContent(this);
			/*1.功能1的初始化*/
			catchContent.textX = "<div id=ozoom style=\"ZOOM: 100%\">";
			catchContent.textY = "<td align=\"right\"><hr size=\"1\">";
			
			for (int j = 0; j < contentlinktaglist.size(); j++) {

				String linkstr = contentlinktaglist.get(j);
				LinkTag contentlinktag=tools.getLinkTagFromLinkStr(linkstr, pageUrl);
				News news=new News();
				news.setPageNum(pageNum);
				news.setTitle(contentlinktag.getAttribute("linktxt"));
				news.setWebSite(contentlinktag.getLink());
				news.setPageImageNet(pageImageTag);
				// The first two characters of the save path are dropped, so "./a/b" would be
				// stored as "a/b".
				news.setPageImageLocal(imgSavePath.substring(2)+"/"+tools.getFileNameOfUrl(pageImageTag));
				// Both "-" and "/" separators become dots, so "2011-03-17" gives "2011.03.17".
				news.setDate(this.dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
				catchContent.get(news,ecoding);
			}
		}
		Date dateEnd=new Date();
		//end catch.
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		// The final flag and stop time are saved only after every page has been processed.
		dns.udpate(dni);
	}
}

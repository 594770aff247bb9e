/*
 * Downloads one day's issue of a newspaper and hands each article to CatchContent. It first builds
 * the index URL from the configured template, then detects the page encoding and fetches the
 * index. From the index it takes every anchor whose tag contains "index" and whose text has a
 * colon, and treats each one as a page. For each page it fetches the page HTML and saves the
 * layout image into a folder made from the date and the pinyin of the page name. It then resolves
 * each "content" link to the src of its first iframe and passes a filled News to CatchContent.
 * dns.udpate saves the dni status as "downloading" before any fetch and as "downloaded" at the
 * end.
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
 * 下载《中国航天报》数据.
 */
public class u4e2du56fdu822au5929u62a520110319 extends
		InterfaceOfInfoDowloader {
	/**
	 * 网页编码
	 */
	private String ecoding ="utf-8";
	/**
	 * 工具包
	 */
	private Tools tools = new Tools();

	/**
	 * 下载方法线程入口<br>
	 * 
	 */
	public void run() {
		// The start time and flag are saved before any network access, so a failed index fetch
		// returns early and leaves the flag at "downloading".
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		/*
		 * 这里需要替换日期字符串
		 */
		String url=dni.getNewspaperconfig().getPageUrlfront().
			replace("{linkdate}", dni.getNewsDate().replace("-", "").replace("/", ""));

		// The date loses its '-' and '/' separators before it fills {linkdate}, so 2011-03-19
		// becomes 20110319.
		System.out.println("将要下载：" + url);
		// The detected encoding replaces the utf-8 default and is stored on dni, so every later
		// fetch in this run uses the same charset.
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding=de.getEcoding();
		dni.setEcoding(ecoding);

		//Get the page which the link point to. 得到版面的信息
		String html = null;
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("无法从该链接获取到任何东西：" + url);
			return;
		}
		ArrayList<String> als=tools.getByREX(html, "<\\s*a\\s*[^<>]+index[^<>]+>[^<>]+<\\/a\\s*>");
		for (int i = 0; i < als.size(); i++) {
			// Only a link text containing a colon marks a page entry; other "index" anchors are
			// ignored.
			if(als.get(i).contains(":")){
				/*
				 * Create the LinkTag of the Paper. 这是当前的版面的LinkTag
				 */
				LinkTag ltt=tools.getLinkTagFromLinkStr(als.get(i), url);
				String pageName=ltt.getAttribute("linktxt").replace(":", "(")+")";
				String pageUrl=ltt.getLink();
				/*
				 * Now,change the link to page layout
				 */
				String pageHtml = null;
				try {
					pageHtml = tools.getContent(pageUrl, ecoding);
				} catch (IOException e) {
					System.err.println("无法从该链接获取到任何东西：" + url);
					continue;
				}
				/*
				 * 
				 * Get the Layout's Image's URL which the page point to <br />
				 * 得到版面的图片的URL（取最后一个匹配）
				 */
				String pageImg="";
				// Each matching useMap=#Map image overwrites pageImg, so the last match wins; with
				// no match pageImg stays empty.
				ArrayList<String> sl2=new Tools().getByREX(pageHtml, "<img\\s*src+[^<>]+useMap=#Map[^<>]+\\s*>");
				for (int i1 = 0; i1 < sl2.size(); i1++) {
					pageImg=sl2.get(i1);
				}
				pageImg=tools.getSrcFromImgtag(pageImg, pageUrl);
				//fordel是版面图片的本地保存目录
				String fordel=getDni().getNewspaperconfig().getImageLujingMoban(). 
						replace("{date}", getDni().getNewsDate().trim());
				// The two-segment placeholder {pageNum}/{webSite} is replaced by one pinyin
				// segment.
				fordel=fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().
						toPinyin(pageName.replace("(", "").replace(")","")).trim());
				System.out.println("下载图片："+pageImg);
				try {
					tools.saveFile(pageImg,
							fordel,
							tools.getFileNameOfUrl(pageImg));
				} catch (IOException e) {
					System.err.println("下载版面图片失败："+url);
				}

				/*
				 *	获取版面上的新闻链接
				 */
				ArrayList<String> alss=tools.getByREX(pageHtml, "<\\s*a\\s*[^<>]+content[^<>]+>[^<>]+<\\/a\\s*>");
				/*
				 * 获取当前版面的新闻
				 */
				CatchContent cc = new CatchContent(this);	
				// Both markers are set once per page on the CatchContent instance that every get
				// call in the loop below shares.
				cc.textX="<td class=\"hei-14p23pnn\" style=\"padding-bottom:4px;\">";
				cc.textY="</body>";
				for (int j = 0; j < alss.size(); j++) {
					String linkStr=alss.get(j);
					/*
					 * 获得链接地址
					 */
					LinkTag ltp=tools.getLinkTagFromLinkStr(linkStr, pageUrl);
					/*
					 *从要获取的网页里边获得iframe到新闻的那个版面
					 */
					String strIframe = null;
					try {
						strIframe = tools.getContent(ltp.getLink(), ecoding);
					} catch (IOException e) {
						System.err.println("无法从该版面获取到任何东西："+ltp.getLink());
					}
					strIframe=tools.getStrByREX(strIframe, "<\\s*iframe\\s*[^<>]+>");						
					if(strIframe==null){
						System.err.println("这个版面上无法获取到iframe里边的内容"+ltp.getLink());
						continue;
					}
					strIframe=tools.getSrcFromImgtag(strIframe,ltp.getLink());
					News news=new News();
					news.setPageNum(pageName);
					news.setTitle(ltp.getAttribute("linktxt").replace("·", "").replace("?", ""));
					news.setWebSite(strIframe);			
					news.setPageImageNet(pageImg);
					// substring(2) drops the first two characters of fordel before the image file
					// name is appended.
					news.setPageImageLocal(fordel.substring(2)+"/"+tools.getFileNameOfUrl(pageImg));
					// Date separators become dots, so 2011-03-19 is stored as 2011.03.19.
					news.setDate(dni.getNewsDate().replace("-", ".").replace("/", "."));
					cc.get(news,ecoding);
				}
			}
		}
		// This point is reached whenever the index fetch succeeded; a failed page fetch, image
		// save or missing iframe only skips that item.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

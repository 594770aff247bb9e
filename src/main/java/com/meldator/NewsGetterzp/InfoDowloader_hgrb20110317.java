/*
 * Downloads one newspaper issue as a thread, using the inherited dni job record and dns service to
 * mark it downloading at the start and downloaded at the end. It builds the front-page URL from
 * the config template and the news date, finds the page links there, and for each page fetches its
 * source, follows its iframe to a viewer page whose last target=_blank link gives the page image,
 * and saves that image into a folder from the image path template. Each article link on the page
 * becomes a News carrying the page name, image paths and date, and is handed to one CatchContent
 * per page.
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

public class InfoDowloader_hgrb20110317 extends InterfaceOfInfoDowloader
{

	/**
	 * Replaced by the encoding detected from the front page before any fetch, and stored on the
	 * job record.
	 */
	private String ecoding = "utf-8";
	private Tools tools = new Tools();


	/**
	 * 重载启动线程
	 */
	@Override
	public void run()
	{
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		// {linkdate} gets the news date with dashes turned into slashes, e.g. "2011-03-17" becomes
		// "2011/03/17".
		String url = this.dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}",this.dni.getNewsDate().replace("-", "/"));
		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		this.ecoding = de.getEcoding();
		this.dni.setEcoding(ecoding);

		String html = null;
		try
		{
			html = tools.getContent(url, ecoding);
		}
		catch (IOException e1)
		{
			// 不能获取源码，立即返回
			System.err.println("此网址获取不到任何东西1：" + url);
			// Returning here skips the final update, so the job record keeps the "downloading"
			// flag.
			return;
		}
		
		// Matches only links whose closing tag is directly followed by </b>, which is how page
		// links are picked out of the front page.
		ArrayList<String> als = tools.getByREX(html, "<\\s*a\\s*[^<>]+>[^<>]+<\\/a\\s*>\\s*<\\/b>");
		for(int i=0;i<als.size();i++)
		{
			// The page name is the link text with the full-width colon turned into "(" plus a
			// closing ")", e.g. "A：B" becomes "A(B)".
			LinkTag lt= tools.getLinkTagFromLinkStr(als.get(i),url);
			
			// 版面的名字
			String pageName = lt.getAttribute("linktxt").replace("：","(")+")";
			
			
			String pageUrl = lt.getLink();
			// 获取每版的源码
			String pageHtml = null;
			try
			{
				pageHtml = tools.getContent(pageUrl, ecoding);
			}
			catch (IOException e1)
			{
				// 不能获取源码，跳过此版面
				System.err.println("此网址获取不到任何东西2：" + pageUrl);
				continue;
			}
			
			
			String pageImg ="";
			// Only the last iframe tag is kept; with none, pageImg stays "" and is still converted
			// and resolved below.
			ArrayList<String> sl = new Tools().getByREX(pageHtml, "<\\s*Iframe\\s*[^<>]+>");
			for(int z=0;z<sl.size();z++)
			{
				pageImg=sl.get(z);
			}
			// Rewriting the iframe tag as an img tag lets getSrcFromImgtag read its src as the
			// viewer page URL.
			pageImg = this.tools.strReplaceREX(pageImg,"<\\s*Iframe","<img ");
			String urlpageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
			// 获取版面图片所在页面的源码
			String htmlp = null;
			try
			{	
				// A failure here is only printed; htmlp stays null and is still searched on the
				// next line.
				htmlp = tools.getContent(urlpageImg, ecoding);
			}
			catch (IOException e1)
			{
				// 不能获取源码
				System.err.println("此网址获取不到任何东西2：" + tools.getSrcFromImgtag(pageImg, pageUrl));
			}
			sl = tools.getByREX(htmlp,"<\\s*a\\s*[^<>]+target=_blank\\s*>");
			for(int j=0;j<sl.size();j++)
			{
				pageImg=sl.get(j);
			}
			// The last target=_blank anchor is closed with </a> so it parses as a link, and is
			// resolved against the viewer page URL to give the page image.
			pageImg = tools.getLinkTagFromLinkStr(pageImg+"</a>",urlpageImg).getLink();
			
			// {date} gets the raw news date, and the whole "{pageNum}/{webSite}" segment is
			// replaced by the pinyin of the page name without brackets.
			String fordel = getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}",this.getDni().getNewsDate().trim());
			fordel = fordel.replace("{pageNum}/{webSite}",new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());
			System.out.println("下载图片：" + pageImg);
			try
			{
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
			}
			catch (IOException e)
			{
				System.err.println("下载版面图片出错："+pageImg);
			}
			
			
			
			// 获取本版面的所有news本地地址
			ArrayList<String> alss = tools.getByREX(pageHtml, "<\\s*a\\s*target=_parent\\s*[^<>]+>[^<>]+<\\/a\\s*>");
			// One CatchContent serves every article on this page, with textX and textY set to
			// fixed HTML fragments of this site's article markup.
			CatchContent cc = new CatchContent(this);
			cc.textX="<div id=ozoom style=\"ZOOM: 100%\">";
			cc.textY="<td align=\"right\"><hr size=\"1\">";
			
			for(int j=0;j<alss.size();j++)
			{
				String linkStr = alss.get(j);
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr,pageUrl);
				
				News news=new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt"));
				news.setWebSite(ltp.getLink());
				news.setPageImageNet(pageImg);
				// Drops the two-character drive prefix, e.g. "e:", so the stored local path starts
				// at the folder root.
				news.setPageImageLocal(fordel.substring(2) + "/" + tools.getFileNameOfUrl(pageImg));
				news.setDate(this.dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
				
				cc.get(news, ecoding);
			}
			
		}
		
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
	
}

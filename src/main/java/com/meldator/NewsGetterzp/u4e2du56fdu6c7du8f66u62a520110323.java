/*
 * Downloads a paginated article list as a thread, marking the inherited job record downloading at
 * the start and downloaded at the end. Starting from the config URL with {linkdate} filled by the
 * raw news date, it reads each list page, builds a News for every li with class "y", scrapes it
 * with CatchContentRex, strips "&#160;" from the author, blanks the page number and saves it. It
 * then follows the "下一页" link and stops when a page has none.
 */
package com.meldator.NewsGetterzp;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

public class u4e2du56fdu6c7du8f66u62a520110323 extends InterfaceOfInfoDowloader
{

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

		String url = this.dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}",this.dni.getNewsDate());
		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		this.ecoding = de.getEcoding();
		this.dni.setEcoding(ecoding);

		String html = null;
		LinkTag ltn = null;
		// Counts list pages only for console output.
		int zz=0;
		while (url!=null)
		{
			zz++;
			System.out.println("我是第:"+zz);
			html = null;
			try
			{
				html = tools.getContent(url, ecoding);
				
			}
			catch (IOException e1)
			{
				// 不能获取源码，立即返回
				System.err.println("无法从此链接获取到任何东西："+url);
				// Returning here skips the final update, leaving the flag at "downloading" even if
				// earlier pages were already saved.
				return;

			}
			// 构造news列表，新闻链接有class="y"
			ArrayList<String> als = tools.getByREX(html, "<li[^<>]*class=\"y\"[^<>]*\\s*><a[^<>]*.+?</a\\s*>");
			
			for (int i = 0; i < als.size(); i++)
			{
				String urlStr = als.get(i).replace("<li class=\"y\">", "");
				
				LinkTag lt = tools.getLinkTagFromLinkStr(urlStr, url);
				String newsUrl = lt.getLink();
				
				//抽取时间，比如网址为..20121011.htm格式的
				String datee = tools.getFileNameOfUrl(newsUrl).trim().substring(0,8);
				datee = tools.DateFormat(datee,"yyyyMMdd","yyyy.MM.dd");
				
				System.out.println("#:"+newsUrl+":"+lt.getAttribute("linktxt"));
				News news = new News();
				news.setDate(datee);
				news.setWebSite(newsUrl);
				// The page number is "0" while scraping and is set to "" before saving.
				news.setPageNum("0");
				news.setTitle(lt.getAttribute("linktxt"));

				// 获取本新闻源码
				CatchContentRex ccr = new CatchContentRex(this);
				ccr.textREX="<div[^<>]*inle-cont[^<>]*>.+?<div[^<>]*inle-pag[^<>]*>";
				 ccr.zuozheREX = "</font\\s*>.+?</div\\s*>";
				
				ccr.get(news, ecoding);

				// 去掉作者多余的&#160;
				String author = ccr.news.getAuthor().replace("&#160;", "");
				ccr.news.setAuthor(author);

				// 存入数据库
				ccr.news.setPageNum("");// 把版面强制设置为空
				ccr.save();
				
			}
			
			// 获取下一页的url
			String nextUrl = tools.getStrByREX(html, "<a[^<>]*>\\s*下一页\\s*</a\\s*>");
			// No "下一页" anchor ends the loop; otherwise the next URL is resolved relative to the
			// current list page.
			if (nextUrl == null)
				break;
			else
				ltn = tools.getLinkTagFromLinkStr(nextUrl, url);
			url = ltn.getLink();
			
		}
		
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}


}

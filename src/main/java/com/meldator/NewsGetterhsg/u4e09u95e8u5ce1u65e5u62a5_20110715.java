/*
 * Runs one download job for a configured paper and issue date, and records its progress on the
 * shared job record `dni` through `dns`. It builds the index URL from the date, detects the page
 * encoding and fetches the index. It cuts the article list out of the index and turns each `<li>`
 * into a `News` item. A `CatchContentRex` configured with this paper's body, subtitle and author
 * patterns then fills in and saves each item.
 */
package com.meldator.NewsGetterhsg;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

public class u4e09u95e8u5ce1u65e5u62a5_20110715 extends InterfaceOfInfoDowloader
{
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	@Override
	public void run()
	{
		Date date = new Date();
		// The job is marked as downloading and persisted before any network work, so a failed
		// fetch leaves it in that state.
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// The stored date uses dashes ("yyyy-MM-dd"), and the URL template expects slashes
		// ("yyyy/MM/dd").
		String datedown=dni.getNewsDate().trim().replace("-", "/");
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", datedown);
		System.out.println("将要下载的路径："+url );
		DetectEcoding de=new DetectEcoding();
		de.setUrl(url);
		ecoding=de.getEcoding();
		
		dni.setEcoding(ecoding);
		
		//页面内容
		String htmls="";
		try
		{
			htmls=tools.getContent(url,ecoding);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Returning here skips the stop time and the "downloaded" flag at the end of the
			// method.
			return;
		}
		
	
		CatchContentRex ccr=new CatchContentRex(this);
		ccr.textREX="<div class=\"content\">.+?<div class=\"misc\">";
		ccr.xiaobiaoti1REX="<span[^>]+title_yiti[^>]*>[^>]*?</span>";
		ccr.xiaobiaoti2REX="<span[^>]+title_futi[^>]*>[^>]*?</span>";
		ccr.zuozheREX="<span class=\"author\">[^>]*?</span>";
		
		

		//获取文章集合列表
		htmls = tools.getStrByREX(htmls, "<div class=\"main_list\">.+?<div id=\"sider\">");
		
		ArrayList<String> als=tools.getByREX(htmls,"<li>.+?</li>");
		for(int i=0;i<als.size();i++)
		{
				String node=tools.getStrByREX(als.get(i), "<a[^>]+.htm[^>]+>.+?</a>");
				LinkTag lt=tools.getLinkTagFromLinkStr(node, url);
				//版名
				String banming="";
				try 
				{
					// The page label is the text between the first "[" and "]" of the list item.
					// If that lookup throws, `banming` stays empty and gets no prefix.
					banming=tools.getMiddleStr(als.get(i), "[", "]");
					banming="第"+banming.replace("日报", "");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				String title=lt.getAttribute("linktxt");
				String link=lt.getLink();
			News news=new News();
			news.setBanci(banming+"");
			news.setPageNum(banming+"");
			// This turns the slash form back into dots, giving "yyyy.MM.dd".
			news.setDate(datedown.replace("/", "."));
			news.setWebSite(link);
			news.setTitle(title);
			
			ccr.getContent(news, ecoding);
			// The author lookup depends on `getContent` and `get2` having already populated
			// `ccr.news`.
			ccr.get2();
			String zuozhe=ccr.news.getAuthor().replace("作者：","");
			
			ccr.news.setAuthor(zuozhe);
			ccr.save();
		}
		
		
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

}

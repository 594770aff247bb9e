/*
 * Downloads one issue date by fetching an index page whose top-level table cells each hold one
 * page section, then fetching each article linked from that section. It derives each page name
 * from the section header and takes each article's date from the first dash-separated date found
 * in the article's HTML. One `CatchContentRex` per section extracts the body and author into each
 * `News` item and saves it. The job record `dni` is marked downloading at the start and downloaded
 * at the end through `dns`.
 */
package com.meldator.NewsGetterhsg;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

public class u4e2du56fdu6d4bu7ed8u62a520110323 extends InterfaceOfInfoDowloader
{
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	@Override
	public void run()
	{
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// Unlike the dated URL elsewhere, the stored date is substituted into the template
		// unchanged.
		String url = dni.getNewspaperconfig().getPageUrlfront()
				.replace("{linkdate}", dni.getNewsDate());
		System.out.println("将要下载：" + url);
		
		DetectEcoding de=new DetectEcoding();
		de.setUrl(url);
		ecoding=de.getEcoding();
		
		
		dni.setEcoding(ecoding);
		String html = null;
		try
		{
			html = tools.getContent(url, ecoding);
		}
		catch (IOException e)
		{

			System.out.println("无法从这个网址获取任何内容：" + url);
			// The early return leaves the job flagged as downloading, with no stop time.
			return;
		}
		
		ArrayList<String> al = tools
				.getByREX(
						html,
						"<td valign=\"top\" align=\"left\">[^\\+]+?<\\/table>\\s*<\\/td>");
		for (int y = 0; y < al.size(); y++)
		{
			// 版面名称
			String pageName1 = tools.getStrByREX(al.get(y),
					"<td width=\"50%\">[^>]+>[^>]+>[^>]+>[^>]+>[^<>]+</font>");

			// The closing `</td>` and `</font>` tags become "(" and ")" so that, after the tags
			// are stripped, the header reads as "name(subtitle)".
			String pageName2 = pageName1.replace("</td>", "(").replace(
					"</font>", ")");

			// All spaces and CRLF pairs are removed from the name.
			String pageName = tools.Html2Text(pageName2).replace(" ", "")
					.replace("\r\n", "");

			// 版面链接
			ArrayList<String> sl = new Tools().getByREX(html,
					"f3f3f3[^\\\\]+?#660000[^>]+>[^>]+></a>");
			for (int z = 0; z < sl.size(); z++)
			{
				// 版面完整地址
				String sls = tools.getStrByREX(sl.get(z), "<a[^\\\\]+</a>");
				LinkTag lt = tools.getLinkTagFromLinkStr(sls, url);
				String pageUrl = lt.getLink();
				//文章内容集合地址
				String pagehtml = "";
				try
				{
					pagehtml = tools.getContent(pageUrl, ecoding);
				}
				catch (Exception e)
				{
					System.out.println("无法从这个网址获取任何内容：" + pageUrl);
					
				}
			}
			
			// Only anchors with plain text (no nested tags) inside the current section count as
			// articles.
			ArrayList<String> all = tools.getByREX(al.get(y),
					"<\\s*a\\s*[^<>]+>[^<>]+</a>");
			CatchContentRex cc = new CatchContentRex(this);
			cc.textREX="<\\s*div\\s*[^<>]+content_text[^<>]+>.+?</div>";
			cc.zuozheREX="<\\s*td[^<>]+><\\s*strong.+?</strong>";
			for (int j = 0; j < all.size(); j++)
			{

				String linkStr = all.get(j);
				String datime = "";
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, url);
				// 网页内容
				try
				{
					String pagehtml = tools.getContent(ltp.getLink(), ecoding);
					// The date pattern allows spaces around the dashes, such as "2000 - 1 - 2". If
					// the download fails, `datime` stays empty and the saved date is empty.
					datime=tools.getStrByREX(pagehtml, "\\d{4}\\s*-\\s*\\d+\\s*-\\s*\\d+");
				}
				catch (Exception e)
				{
					System.err.println("该网址内容下载失败.."+ltp.getLink());
				}
				
				
				
				
				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt").trim());
				news.setWebSite(ltp.getLink());
				// A matched "2000-1-2" becomes "2000.1.2". Any spaces inside the match are kept.
				news.setDate(datime.replace("-", "."));
				cc.get(news, ecoding);
				cc.save();
			}
		}
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

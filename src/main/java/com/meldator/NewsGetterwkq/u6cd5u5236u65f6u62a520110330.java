/*
 * Downloads one day's issue of a newspaper and saves its articles. It builds the issue's index URL
 * from the configured template and the news date, detects the encoding, and collects the section
 * links. Each section page yields article links, and each article is handed to CatchContentRex to
 * fetch, extract author and body, and save. The status record dni is marked downloading at the
 * start and downloaded at the end, each persisted through dns.udpate.
 */
package com.meldator.NewsGetterwkq;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

//法制时报
public class u6cd5u5236u65f6u62a520110330 extends InterfaceOfInfoDowloader
{
	private String ecoding="utf-8";
	private Tools tools = new Tools();

	@Override
	public void run()
	{
		Date date=new Date();
		this.dni.setFlag("downloading");
		this.dni.setThreadStartTime(date.toLocaleString());
		this.dns.udpate(this.dni);


		//1,;按照日期获取url地址中的版面内容。
		String url=this.dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", this.dni.getNewsDate().replace("/", "-"));

		// The template's {linkdate} placeholder receives the news date with slashes turned into
		// hyphens.
		System.out.println("将要下载："+url);
		DetectEcoding de=new DetectEcoding();
		de.setUrl(url);
		// Encoding is detected once from the index page and reused for every section page.
		this.ecoding=de.getEcoding();
		this.dni.setEcoding(this.ecoding);
		//2; 找到所在日期下的所有版面的链接地址。
		String html="";
		try
		{
			html = this.tools.getContent(url, this.ecoding);
		}
		catch (IOException e)
		{
			System.err.println("获取不到网址内容_______________"+url);
			// Returning here skips the final status update, so the record stays flagged
			// downloading.
			return;
		}
		//第一次抓取：找出每个版面的连接
		ArrayList<String> als=this.tools.getByREX(html,
				"<\\s*a[^<>]+class[^<>]+>[^<>]+<\\s*/\\s*a\\s*>");
		//3,循环找出版面的连接地址
		for(int i=0;i<als.size();i++){
		    LinkTag lt=this.tools.getLinkTagFromLinkStr(als.get(i), url);
		    // Section names are normalised, e.g. "第01版 要闻" becomes "第01版( 要闻)" and, after
		    // whitespace removal, "第01版(要闻)".
		    String pageName = lt.getAttribute("linktxt");
		    //"( )社会版"
		    pageName = pageName.replace("版", "版(")+")";
		    //替换所有的空格
		    pageName = pageName.replaceAll("\\s*", "").trim();
		    String pageUrl=lt.getLink();
		    //4,获得版面的html代码
		    String pageHtml="";
			try
			{
				pageHtml = this.tools.getContent(pageUrl, this.ecoding);
			}
			catch (IOException e)
			{
				System.err.println("获取不到网址内容二二二二二二二"+pageUrl);
				continue;
			}
			
			// Each match is one table cell wrapping a single anchor, which is treated as one
			// article.
			ArrayList<String> alss=this.tools.getByREX(pageHtml, 
					"<\\s*td\\s*>\\s*<a[^<>]+>.+?<\\s*/\\s*a\\s*>\\s*<\\s*/\\s*td\\s*>");
			//5,使用CatchContentRex抓取新闻的方法抓取每个版面的新闻。
			CatchContentRex ccr = new CatchContentRex(this);
			//作者
			ccr.zuozheREX = "<\\s*td[^<>]+>\\s*<\\s*FONT[^<>]+color[^<>]+>[^<>]+<\\s*/FONT\\s*>\\s*<\\s*/\\s*td\\s*>";
			ccr.textREX = "<td\\s*align\\s*=\\s*\"*\\s*left\\s*\"*\\s*valign\\s*=\\s*\"*\\s*top\\s*\"*[^<>]+height[^<>]+>.+?</td>";
			for(int j=0;j<alss.size();j++){
				String linkStr = alss.get(j);
				//处理<br>
				linkStr = linkStr.replace("<br>", "   ");
				//处理标题
				String title = this.tools.Html2Text(linkStr);
				linkStr = this.tools.getStrByREX(linkStr, "<\\s*a[^<>]+>");
				linkStr = linkStr + title + "</a>";
				LinkTag ltp = this.tools.getLinkTagFromLinkStr(linkStr,pageUrl);
				News news=new News();
				//版面的名称
				news.setPageNum(pageName);
				//新闻标题
				news.setTitle(ltp.getAttribute("linktxt"));
				//新闻的网址
				news.setWebSite(ltp.getLink());
				//报纸的出版日期
				news.setDate(this.dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
				
				
				// Each article gets its own encoding detected from its link, not the index
				// encoding.
				ccr.getContent(news, de.getEcoding(ltp.getLink()));
				
				String htmlcodeString = ccr.htmlSource;
				ccr.get2();
				//从正文页面的<TITLE>取标题
				String lastTitle = this.tools.getStrByREX(htmlcodeString, "<\\s*TITLE\\s*>.+?<\\s*/\\s*TITLE\\s*>");
				if (lastTitle != null) {
					//<br> ---替换为空格
					lastTitle = lastTitle.replace("<br>", "   ");
					lastTitle = this.tools.Html2Text(lastTitle).trim();
					//放入标题
					if (lastTitle.length() > 0) {
						ccr.news.setTitle(lastTitle);
					}
				}
				
				ccr.save();
			}
		}

		//--每次下载完成之后，更新下载的状态----
		Date dateEnd=new Date();
		// Reached only if the index page was fetched; failed sections are skipped, not fatal.
		this.dni.setThreadStopTime(dateEnd.toLocaleString());
		this.dni.setFlag("downloaded");
		this.dns.udpate(this.dni);
		
	}

}

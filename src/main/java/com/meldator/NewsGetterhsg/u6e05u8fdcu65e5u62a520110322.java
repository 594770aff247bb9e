/*
 * Downloads one dated issue whose index page links to a separate page per section. Each anchor
 * containing "Page" gives a page name and URL. That page is fetched and its "#PageMap" image is
 * saved under a folder built from the configured template. Its article links, matched by "14" and
 * "Artice", are then fetched and saved one by one through a CatchContentRex. Status and start time
 * are stored through dns.udpate before the work, and "downloaded" and the stop time after it.
 */
package com.meldator.NewsGetterhsg;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

public class u6e05u8fdcu65e5u62a520110322 extends InterfaceOfInfoDowloader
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
		
		String url = getDni().getNewspaperconfig().getPageUrlfront().
						replace("{linkdate}", 
								getDni().getNewsDate().replace("-", "").replace("/", ""));
		System.out.println("将要下载："+url);
		DetectEcoding detectEcoding = new DetectEcoding();
		detectEcoding.setUrl(url);
		ecoding = detectEcoding.getEcoding();
		dni.setEcoding(ecoding);
		String html = null;
		try
		{
			html = tools.getContent(url, ecoding);
		}
		catch (IOException e)
		{
			System.out.println("无法从这个网址获取任何内容："+url);
		}
		ArrayList<String> links =
			tools.getByREX(html, "<\\s*a\\s+[^<>]+Page[^<>]+>[^<>]+</A>");
		for (int y = 0; y < links.size(); y++)
		{
			LinkTag lt = tools.getLinkTagFromLinkStr(links.get(y),url);
			//获得版面名称
			String pageName = "第"+ lt.getAttribute("linktxt").replace(":","(")+")";
			//版面的url
			String pageUrl = lt.getLink();
			String pageHtml = null;
			try
			{
				pageHtml = tools.getContent(pageUrl, ecoding);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			//获得版面图片地址：
			String pageImg = "";
			ArrayList<String> mapTags = 
				new Tools().getByREX(pageHtml, "<\\s*img\\s*[^<>]+#PageMap[^<>]*>");
			// If several image tags match, the last one wins.
			for(int z=0;z<mapTags.size();z++)//只有一个图片地址
			{
				pageImg = mapTags.get(z);
			}
			pageImg = tools.getSrcFromImgtag(pageImg,pageUrl);		
			
			String folder = getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}", getDni().getNewsDate().trim());

			// The page part of the path becomes the pinyin of the page name without brackets.
			folder = folder.replace("{pageNum}/{webSite}",
					new hanzi2pinyin().toPinyin(
							pageName.replace("(", "").replace(")", "")).trim());
			System.out.println("下载图片："+pageImg);
			/*
			 * 下载图片到本地
			 */
			try
			{
				tools.saveFile(pageImg, folder, tools
						.getFileNameOfUrl(pageImg));
			}
			catch (IOException e)
			{
				System.err.println("版面图片下载失败.." + pageImg);
			}
			ArrayList<String> articleLinks =
				tools.getByREX(pageHtml, "<\\s*a\\s*[^<>]+14[^<>]+Artice[^<>]+>[^<>]*</a>");
			// One extractor per page, its body pattern set once and reused for every article link
			// on that page.
			CatchContentRex ccr = new CatchContentRex(this);
			ccr.textREX =
				"<\\s*td\\s*align[^<>]+center\\s*>.+?<BR>\\s*</SPAN>";
			for(int j=0;j<articleLinks.size();j++)
			{
				String linkStr = articleLinks.get(j);
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr,pageUrl);
				
				// A fresh News per article, so no field carries over from one article to the next.
				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt").trim());
				news.setWebSite(ltp.getLink());
				news.setPageImageNet(pageImg);
				// The local image path is recorded whether or not the save above succeeded.
				news.setPageImageLocal(folder.substring(2) + "/"
						+ tools.getFileNameOfUrl(pageImg));
				news.setDate(
						getDni().getNewsDate().replace("-", ".").replace("/", ".").trim());
				ccr.get(news, ecoding);				
				ccr.save();
			}
		}
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);	
	}
}

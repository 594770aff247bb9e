/*
 * Downloads one dated newspaper issue and stores its articles. The issue URL comes from the
 * configured page template and the news date, and the page encoding is detected once. Each page
 * entry on the front page leads to a page HTML. From it the code saves the page image and PDF,
 * then builds a News record per article link that CatchContentRex fetches, parses and saves. The
 * run status in dni is written through dns at the start and the end.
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

public class u5927u4f17u65e5u62a520110804 extends InterfaceOfInfoDowloader
{
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	public void run()
	{
		Date date = new Date();
		this.dni.setFlag("downloading");
		this.dni.setThreadStartTime(date.toLocaleString());
		this.dns.udpate(dni);
		// The date loses its dashes and slashes before filling {linkdate}, e.g. yyyy-mm-dd becomes
		// yyyymmdd.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate().replace("-", "").replace("/", ""));
		System.out.println("将要下载："+url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		// The detected encoding replaces the utf-8 default and is used for every later fetch and
		// for content parsing.
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);
		String html = null;
		try
		{
			html = tools.getContent(url, ecoding);
		}
		catch (IOException e)
		{
			System.err.println("无法从这个网址获取任何内容：" + url);
			return;
		}				
		/*------------------得到所有的版块和链接的字符串---------------------------------*/
		String dhang = tools.getStrByREX(html, "<\\s*li\\s*[^<>]+banci.+?<!-- 版面版次显示结束 -->");

		/*------------------得到所有的版块和链接的数组---------------------------------*/
		ArrayList<String> al = tools.getByREX(dhang, "<\\s*span\\s*.+?<\\s*/a\\s*.+?<\\s*/a\\s*>");
		for (int y = 0; y < al.size(); y++)
		{
			// "]:" becomes "版(" and a closing ")" is appended. Tags, spaces and CRLFs are then
			// stripped, giving the label stored as pageNum and used for the folder name.
			String pageName1 = "第"+al.get(y).replace("]:", "版(")+")";
			String pageName = tools.Html2Text(pageName1).replace(" ", "").replace("\r\n", "");
			
			
			// Only the first anchor in the entry is taken as the page link, resolved against the
			// issue URL.
			String alu = tools.getStrByREX(al.get(y), "<a[^<>]+>[^<>]+</a>");
			LinkTag lt = tools.getLinkTagFromLinkStr(alu, url);
			String pageUrl = lt.getLink();
			
			
			String pageHtml="";
			try
			{
				pageHtml=tools.getContent(pageUrl, ecoding);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				System.out.println("无法从这个网址获取任何内容：" + pageUrl);
				continue;
			}
			ArrayList<String> sl = new Tools().getByREX(pageHtml, "<\\s*img\\s*[^<>]+#PageMap[^<>]*>");
			String pageImg = "";
			// Only the last matching image tag survives the loop; pageImg stays empty when nothing
			// matches.
			for (int z = 0; z < sl.size(); z++)
			{
				pageImg = sl.get(z);
			}
			pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
			
			// The {date} placeholder is filled, and "{pageNum}/{webSite}" becomes the pinyin of
			// the page label without parentheses, so each page gets its own folder.
			String fordel = this.getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}",this.getDni().getNewsDate().trim());
			fordel=fordel.replace("{pageNum}/{webSite}",new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());
			
			System.out.println("下载图片：" + pageImg);
			try
			{
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
			}
			catch(IOException e)
			{
				System.err.println("版面图片下载失败.." + pageImg);
			}

			/*-----------------版面PDF的下载，开始---------------------------------------*/
			String pdfurl = tools.getStrByREX(pageHtml, "<a[^>]+\\.pdf[^>]+>")+"</a>";
			pdfurl = tools.getLinkTagFromLinkStr(pdfurl, pageUrl).getLink();
			// PDFs go to the image folder with /imagepage/ swapped for /bzpdf/; if the template
			// lacks that segment, both share one folder.
			String pdffordel=fordel.replace("/imagepage/", "/bzpdf/");
			System.out.println("下载pdf："+pdfurl);
			try
			{
				tools.saveFile(pdfurl, pdffordel, tools.getFileNameOfUrl(pdfurl));
			}
			catch(IOException e)
			{
				System.err.println("pdf下载失败.." + pdfurl);
			}
			/*-------------------------------版面PDF的下载，结束-------------------------------*/
			
			/*----------------------------得到新闻标题和链接的数组---------------------------------*/
			ArrayList<String> alss = tools.getByREX(pageHtml, "li><A[^<>]+>[^<>]+</a>");
			// One extractor is reused for all articles on this page, with regexes for the body
			// markers and the author fragment.
			CatchContentRex cc = new CatchContentRex(this);
			cc.textREX = "<!--新闻正文开始-->.+?<!--新闻正文结束-->";
			cc.zuozheREX="作者[^>]+>";
			
			for (int j = 0; j < alss.size(); j++)
			{
				// The regex match starts with "li>", which is removed so the string begins at the
				// anchor; links resolve against the issue URL, not pageUrl.
				String linkStr=alss.get(j).replace("li>", "");
				LinkTag ltp=tools.getLinkTagFromLinkStr(linkStr, url);
				News news=new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt").trim());
				news.setWebSite(ltp.getLink());
				news.setPageImageNet(pageImg);
				news.setPageImageLocal(fordel.substring(2)+"/"+tools.getFileNameOfUrl(pageImg));//去掉fordel开头的./
				
				news.setUrlOfPdf(pdfurl);
				news.setPagePdfLocal(pdffordel.substring(2)+"/"+tools.getFileNameOfUrl(pdfurl));
				
				
				
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
				cc.getContent(news,ecoding);
				String htmlsString=cc.htmlSource;
				// An empty article source returns from run() entirely, so the closing status
				// update is not reached.
				if(htmlsString==null||htmlsString.trim().equals(""))return;
				//去除图片源标签
				cc.htmlSource=cc.htmlSource.replaceAll("(?i)<img[^<>]+\\*\\*[^<>]+>", "");
				htmlsString=cc.htmlSource;
				cc.get2();
				String zhengbiaoti1="";
				String zhengbiaoti2="";
				
				String zhengbiaotiString=ltp.getAttribute("linktxt").trim();
				ArrayList<String> xiaobiaoti=tools.getByREX(htmlsString, "<\\s*h2\\s*[^>]+text-align:center[^>]+>.+?<\\s*/h2\\s*>");
				
				// The first centered h2 is taken as the lead title; each later one overwrites
				// zhengbiaoti2, so only the last is kept.
				for(int i=0;i<xiaobiaoti.size();i++)
				{
					if(i==0)
						zhengbiaoti1=tools.Html2Text(xiaobiaoti.get(i));
					else
						zhengbiaoti2=tools.Html2Text(xiaobiaoti.get(i));
				}
				
				// Whitespace runs collapse to three spaces, e.g. lead "A", link text "T", sub "B"
				// gives "A   T   B"; with no h2 the trim leaves just "T".
				zhengbiaotiString=(zhengbiaoti1+"   "+zhengbiaotiString+"   "+zhengbiaoti2).replaceAll("\\s+", "   ").trim();
				cc.news.setTitle(zhengbiaotiString);
				
				
				String zuozhe = cc.news.getAuthor();
				// Both full-width and ASCII colon forms of the author prefix are removed.
				zuozhe = zuozhe.replace("作者：", "").replace("作者:", "");
				cc.news.setAuthor(zuozhe);
				
				
				
				cc.save();				
			}
		}

		// Reached only when no article returned early; it marks the issue as downloaded.
		Date dateEnd = new Date();
		this.dni.setThreadStopTime(dateEnd.toLocaleString());
		this.dni.setFlag("downloaded");
		this.dns.udpate(dni);
	}
}

/*
 * Downloads one dated newspaper edition. It first marks the shared record dni as downloading
 * through dns, then builds the front-page URL from the configured template and detects that page's
 * encoding. Each page link on the front page is fetched, and the page's image and PDF are saved
 * under a folder built from the image path template. Each article link on a page becomes a News
 * that one shared CatchContentRex fetches, cleans up and saves. At the end the record gets its
 * stop time and the downloaded flag.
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

public class u5357u65b9u519cu6751u62a520110429 extends InterfaceOfInfoDowloader
{
	private String ecoding = "utf-8";
	private Tools tools = new Tools();
	
	@Override
	public void run()
	{
		Date date = new Date();
		
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		// The downloading flag and start time are stored before any network work.
		dns.udpate(dni);

		// Dashes and slashes are stripped from the news date before it fills {linkdate}, so
		// yyyy-MM-dd becomes yyyyMMdd.
		String url = (dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate().replace("-", "").replace("/", "")));

		System.out.println("将要下载："+url);

		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		// The detected encoding replaces the utf-8 default and is used for every later fetch in
		// this run.
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);

		String html = null;

		try
		{
			html = tools.getContent(url, ecoding);
		}
		catch (IOException e)
		{
			System.out.println("无法从这个网址获取任何内容：" + url);
		}
		
		// Each match is an anchor whose attributes contain "Page" and whose content is plain text;
		// each one is a single page of the edition.
		ArrayList<String> al =  tools.getByREX(html, "<\\s*a\\s+[^<>]+Page[^>]+>[^<>]+</A>");
		for(int y=0; y<al.size(); y++)
		{
			LinkTag lt =  tools.getLinkTagFromLinkStr(al.get(y), url);
			// Inside the link text, a colon becomes an opening parenthesis and a closing one is
			// appended, so "1:X" turns into the fixed prefix followed by "1(X)".
			String pageName = "第"+lt.getAttribute("linktxt").replace(":", "(")+")";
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
			
			// 版面图片的下载
			String pageImg = "";
			ArrayList<String> sl = new Tools().getByREX(pageHtml, "<\\s*img[^<>]+#PageMap[^<>]*>");
			// Only the last matching img tag is kept; with no match pageImg stays empty.
			for(int z=0; z<sl.size(); z++)
			{
				pageImg = sl.get(z);
			}
			pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
			
			String fordel = getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}", getDni().getNewsDate().trim());
			// The folder becomes per date and per page: {pageNum}/{webSite} is replaced by the
			// pinyin of the page name without its parentheses.
			fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());
			
			System.out.println("下载图片："+pageImg);
			try
			{
				tools.saveFile(pageImg,fordel, tools.getFileNameOfUrl(pageImg));
			}
			catch (IOException e)
			{
				System.err.println("版面图片下载失败.." + pageImg);
			}
			
			// pdf的下载
			String pagepdf = tools.getStrByREX(pageHtml, "<a[^>]+\\.pdf[^>]*>.+?</a>");
			
			// Only the first anchor that mentions .pdf is used.
			LinkTag pdflt = tools.getLinkTagFromLinkStr(pagepdf, pageUrl);
			
			String pdfurl = pdflt.getLink();
			
			// The PDF folder is the image folder with /imagepage/ swapped for /bzpdf/; if the
			// template lacks that segment, both files share one folder.
			String pdffordel =  fordel.replace("/imagepage/", "/bzpdf/");
			System.out.println("下载pdf：" + pagepdf);
			try
			{
				tools.saveFile(pdfurl, pdffordel,tools.getFileNameOfUrl(pdfurl));
			}
			catch (IOException e)
			{
				System.err.println("pdf下载失败.." + pdfurl);
			}
			
			// Article links are anchors whose class is 14, quoted or unquoted.
			ArrayList<String> alss = tools.getByREX(pageHtml, "<\\s*a\\s*class=(()|(\"))14[^>]*>[^<>]*</a>");
			// One extractor serves every article on this page; textREX selects the content table
			// and zuozheREX selects the author span.
			CatchContentRex ccr = new CatchContentRex(this);
			ccr.textREX = "<TABLE\\s*width=[^>]*100%[^>]+border=[^>]*0[^>]+cellPadding=[^>]*0[^>]+cellSpacing=[^>]*0[^>]+#FFFFFF[^>]*>.+<[^>]+contenttext[^>]*>.+?<\\s*/TBODY\\s*>\\s*<\\s*/TABLE\\s*>";
			ccr.zuozheREX = "作者.+?</span>";
			
			for(int j=0; j<alss.size(); j++)
			{
				String linkStr = alss.get(j);
				LinkTag ltp =  tools.getLinkTagFromLinkStr(linkStr, pageUrl);
				News news = new News();
				news.setPageNum(pageName);
				System.out.println("新闻链接===" + ltp.getLink());
				news.setWebSite(ltp.getLink());
				news.setPageImageNet(pageImg);
				// The first two characters of the folder path are dropped before the file name is
				// appended, so the folder must be at least two characters long.
				news.setPageImageLocal(fordel.substring(2) + "/" + tools.getFileNameOfUrl(pageImg));
				news.setUrlOfPdf(pdfurl);
				news.setPagePdfLocal(pdffordel.substring(2) + "/" + tools.getFileNameOfUrl(pdfurl));
				
				// The stored date uses dots, so yyyy-MM-dd becomes yyyy.MM.dd.
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
				// Later lines read ccr.htmlSource and ccr.news, so this call has to run first.
				ccr.getContent(news,ecoding);
				
				
				String htmlsString = ccr.htmlSource;
				if(htmlsString == null || htmlsString.trim().equals(""))
				{
					return;
				}
				
				// Img tags containing "**" are removed case-insensitively before get2 parses the
				// source.
				ccr.htmlSource = ccr.htmlSource.replaceAll("(?i)<img[^<>]+\\*\\*[^<>]+>", ""); 
				
				htmlsString = ccr.htmlSource;
				ccr.get2();
				
				String zhengbiaoti1 = "";
				String zhengbiaoti2 = "";
				String zhengbiaotiString = ltp.getAttribute("linktxt").trim();
				
				ArrayList<String> xiaobiaoti = tools.getByREX(htmlsString, "<\\s*TR\\s*vAlign[^<>]+display:\">[^>]+>[^>]+>[^>]+>[^>]*</span>");
				// The first subtitle match goes before the title; any later match overwrites the
				// second subtitle, so only the last one survives.
				for(int i=0; i<xiaobiaoti.size(); i++)
				{
					if(i == 0)
					{
						zhengbiaoti1 = tools.Html2Text(xiaobiaoti.get(i));
					}
					else
					{
						zhengbiaoti2 = tools.Html2Text(xiaobiaoti.get(i));
					}
				}
				// Every run of whitespace collapses to three spaces and the result is trimmed, so
				// empty subtitles leave no padding: "", "Main", "Sub" gives "Main   Sub".
				zhengbiaotiString = (zhengbiaoti1 + "   " + zhengbiaotiString + "   " +zhengbiaoti2).replaceAll("\\s+", "   ").trim();
				ccr.news.setTitle(zhengbiaotiString);
				
				String zuozhe = ccr.news.getAuthor().replace("作者：", "");
				ccr.news.setAuthor(zuozhe);
				
				ccr.save();
			}
		}
		
		// The stop time and downloaded flag are written after every page has been handled.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

}

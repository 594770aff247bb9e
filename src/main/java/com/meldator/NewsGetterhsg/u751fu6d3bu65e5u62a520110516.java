/*
 * Downloads one dated newspaper edition page by page. It builds the index URL from the configured
 * template and the edition date, detects the encoding, and collects the page links from the index.
 * For each page it saves the page image and a PDF under folders derived from the date and the
 * pinyin of the page name. It then passes each article link to CatchContentRex, which fetches the
 * body, takes the assembled title and saves the article. Progress goes through dni and dns: the
 * flag is "downloading" at start and "downloaded" once every page is done.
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

public class u751fu6d3bu65e5u62a520110516 extends InterfaceOfInfoDowloader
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
		// Separators are stripped from the date, so "2011-05-16" fills {linkdate} as "20110516".
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}",
				dni.getNewsDate().replace("-", "").replace("/", ""));

		System.out.println("将要下载：" + url);
		
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		// The detected encoding replaces the utf-8 default and is used for every later fetch in
		// this run.
		ecoding=de.getEcoding();
		dni.setEcoding(ecoding);
		
		String html = null;

		try
		{
			html = tools.getContent(url,ecoding);
		}
		catch (IOException e)
		{
			System.out.println("无法从这个网址获取任何内容：" + url);
		}
		
		ArrayList<String> al = tools.getByREX(html, "<a[^<>]+?partindex[^$]+?</a>[^$]+?</a>");
		for (int y = 0; y < al.size(); y++)
		{
			// Each "]:" in the matched link text becomes "版(", and a closing ")" is appended;
			// Html2Text then strips the tags and the spaces and line breaks are removed.
			String pageName1 = "第" + al.get(y).replace("]:", "版(") + ")";

			String pageName = tools.Html2Text(pageName1);
			pageName = pageName.replace(" ", "");
			pageName = pageName.replace("\r\n", "");

			// The text from the colon to the closing anchor is this page's own link, resolved
			// against the index URL.
			String alu = tools.getStrByREX(al.get(y), ":.+?</a>");
			alu = alu.replace(":", "");

			LinkTag lt = tools.getLinkTagFromLinkStr(alu, url);
			String pageUrl = lt.getLink();

			String pageHtml = "";
			try
			{
				pageHtml = tools.getContent(pageUrl,ecoding);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				System.out.println("无法从这个网址获取任何内容：" + pageUrl);
			}

			ArrayList<String> sl = new Tools().getByREX(pageHtml,
					"<\\s*img\\s*[^<>]+#pagePicMap[^<>]*>");
			String pageImg = "";
			// Only the last matching image tag is kept.
			for (int z = 0; z < sl.size(); z++)
			{
				pageImg = sl.get(z);
			}
			//获取版面图片网址
			pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
			pageImg = pageImg.replaceAll("&#xA;.+?/\\d{1,8}/\\d{1,3}/", "");

			String fordel = "";
			// The folder path fills {date}, then replaces "{pageNum}/{webSite}" with the pinyin of
			// the page name, parentheses removed.
			fordel = getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}",
					getDni().getNewsDate().trim());
			fordel = fordel.replace("{pageNum}/{webSite}",
					new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());

			System.out.println("下载图片：" + pageImg);
			try
			{
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
			}
			catch (IOException e)
			{
				System.err.println("版面图片下载失败.." + pageImg);
			}

			//处理pdf
			String str = tools.getStrByREX(pageHtml,
					"'生活日报','\\d{4}-\\d{2}-\\d{2}','\\d{0,}'");
			// From the quoted triple, this takes the date, then the first one- or two-digit run
			// left after the date is removed (the page number). It also takes the name text left
			// after quotes, commas, digits and hyphens are stripped.
			String date1 = tools.getStrByREX(str, "\\d{4}-\\d{2}-\\d{2}");
			String banc = tools.getStrByREX(str.replace(date1, ""), "\\d{1,2}");
			String mm = str.replace("'", "").replace(",", "").replaceAll("\\d{1,4}", "").replace(
					"-", "");
			//搞定pdf
			String pdfurl = "http://paper.dzwww.com/pdf.html?name=" + mm + "&issue=" + date1
					+ "&num=" + banc;
			// PDFs go to a sibling folder of the image folder.
			String pdffordel = fordel.replace("/imagepage/", "/bzpdf/");

			System.out.println("下载pdf：" + pdfurl);
			try
			{
				tools.saveFile(pdfurl, pdffordel, tools.getFileNameOfUrl(pdfurl));
			}
			catch (IOException e)
			{
				System.err.println("pdf下载失败.." + pdfurl);
			}

			ArrayList<String> alss = tools.getByREX(pageHtml, "LI><A[^<>]+>[^<>]+</a>");
			CatchContentRex ccr = new CatchContentRex(this);
			
			// One body pattern is set before the loop and reused for every article on the page.
			ccr.textREX = "<div\\s*width=\"520px\">.+?<[^<>]+新闻正文结束[^<>]+>";
			
			for (int j = 0; j < alss.size(); j++)
			{
				String linkStr = alss.get(j).replaceAll("(?i)li>", "");
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, url);

				News news = new News();
				news.setPageNum(pageName);
				news.setWebSite(ltp.getLink());
				news.setPageImageNet(pageImg);
				// The local paths drop the first two characters of the folder path.
				news.setPageImageLocal(fordel.substring(2) + "/" + tools.getFileNameOfUrl(pageImg));
				news.setUrlOfPdf(pdfurl);
				news.setPagePdfLocal(pdffordel.substring(2) + "/" + tools.getFileNameOfUrl(pdfurl));
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());

				ccr.getContent(news,ecoding);

				String htmlsString = ccr.htmlSource;
				if (htmlsString == null)
				{
					// This return ends the whole run, not just this article, so the closing status
					// update is skipped.
					return;
				}
				String zhengbiaoti1 = "";
				String zhengbiaoti2 = "";
				String zhengbiaotiString = ltp.getAttribute("linktxt").trim();
				ArrayList<String> xiaobiaoti = tools.getByREX(htmlsString,
						"<h2[^>]+>[^\\\\]+?</h2>");
				// The first h2 becomes the leading part of the title; each later h2 overwrites the
				// trailing part, so only the last one is kept.
				for (int i = 0; i < xiaobiaoti.size(); i++)
				{
					if (i == 0)
					{
						zhengbiaoti1 = tools.Html2Text(xiaobiaoti.get(i));
					}
					else
					{
						zhengbiaoti2 = tools.Html2Text(xiaobiaoti.get(i));
					}
				}
				zhengbiaotiString = zhengbiaoti1 + "   "
						+ zhengbiaotiString + "   " + zhengbiaoti2;
				zhengbiaotiString = zhengbiaotiString.trim();

				ccr.news.setTitle(zhengbiaotiString);
				// get2 runs after the title is set and before save.
				ccr.get2();
				
				ccr.save();
			}
		}

		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

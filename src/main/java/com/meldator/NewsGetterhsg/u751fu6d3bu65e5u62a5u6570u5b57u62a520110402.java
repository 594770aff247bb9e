/*
 * Downloads one day's edition of a digital newspaper: it builds the front-page URL from the
 * configured template and the news date, finds every page link, and for each page saves the page
 * image and PDF into folders derived from the page name. It then fetches each article through a
 * CatchContentRex and stores it. The shared download record is marked downloading before any work
 * and downloaded at the end, and each status change is persisted through the service. The detected
 * encoding is stored in a field and reused for every later fetch.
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

public class u751fu6d3bu65e5u62a5u6570u5b57u62a520110402 extends InterfaceOfInfoDowloader {
	// 生活日报数字报
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	@Override
	public void run() {
		Date date = new Date();
		// Mark the record as downloading and persist it before any network work starts.
		this.dni.setFlag("downloading");
		this.dni.setThreadStartTime(date.toLocaleString());
		this.dns.udpate(this.dni);
		// Dashes and slashes are stripped from the news date, so the {linkdate} placeholder
		// receives digits only.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}",
				dni.getNewsDate().replace("-", "").replace("/", ""));
		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		// The encoding is detected once from the front page and then used for the front page,
		// every page and every article.
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);
		String html = null;
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e1) {
			System.out.println("无法从这个网址获取任何内容：" + url);
			
		}
		// Each match is a page-index anchor plus the text after it, up to the second closing
		// anchor, so the page number and the page title travel together.
		ArrayList<String> al = tools.getByREX(html,
				"<a[^<>]+?partindex[^$]+?</a>[^$]+?</a>");
		for (int y = 0; y < al.size(); y++) {
			// "]:" between page number and title becomes "版(", so text reading 03]:体育 gives
			// 第03版(体育) once Html2Text removes the tags.
			String pageName1 = "第" + al.get(y).replace("]:", "版(") + ")"; // 第N版(版面名称)
			String pageName = tools.Html2Text(pageName1).replace(" ", "")
					.replace("\r\n", "");
			String alu = tools.getStrByREX(al.get(y), "<a[^<>]+>[^<>]+</a>");
			LinkTag lt = tools.getLinkTagFromLinkStr(alu, url); // 版面链接地址
			String pageUrl = lt.getLink(); // 版面url
			String pageHtml="";
			try {
				pageHtml = tools.getContent(pageUrl, ecoding); // 版面的源文件
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println("无法从这个网址获取任何内容：" + pageUrl);
			}
			ArrayList<String> sl = new Tools().getByREX(pageHtml,
					"<\\s*img\\s*[^<>]+#PageMap[^<>]*>");
			String pageImg = "";
			// Only the last PageMap image on the page survives this loop.
			for (int z = 0; z < sl.size(); z++) {
				pageImg = sl.get(z); // 版面图片
			}
			pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
			String fordel = this
					.getDni()
					.getNewspaperconfig()
					.getImageLujingMoban()
					.replace("{date}", this.getDni().getNewsDate().trim());
			// The page name without parentheses, converted to pinyin, replaces the
			// {pageNum}/{webSite} part of the image path template.
			fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin()
					.toPinyin(pageName.replace("(", "").replace(")", ""))
					.trim()); // 图片存储文件夹

			System.out.println("下载图片：" + pageImg);
			try {
				tools.saveFile(pageImg, fordel,
						tools.getFileNameOfUrl(pageImg));
			} catch (IOException e) {
				System.err.println("版面图片下载失败.." + pageImg);
			}
			String pagepdf = new Tools().getStrByREX(pageHtml,
					"<\\s*a\\s*[^<>]+pdf\\s*\"\\s*[^<>]+>[^\\\\]+</a>"); // pdf超链接
			LinkTag pdflt = tools.getLinkTagFromLinkStr(pagepdf, url);
			String pdfurl = pdflt.getLink(); // pdf的url
			// The PDF folder mirrors the image folder, with the imagepage segment swapped for
			// bzpdf.
			String pdffordel = fordel.replace("/imagepage/", "/bzpdf/");

			System.out.println("下载pdf：" + pdflt);
			try {
				tools.saveFile(pdfurl, pdffordel,
						tools.getFileNameOfUrl(pdfurl));
			} catch (IOException e) {
				System.err.println("pdf下载失败.." + pdfurl);
			}
			ArrayList<String> alss = tools.getByREX(pageHtml,
					"LI><A[^<>]+>[^<>]+</a>");
			// One extractor per page; its body pattern cuts the article from a fixed-width div up
			// to the body-end marker.
			CatchContentRex ccr = new CatchContentRex(this);
			ccr.textREX = "<div\\s*width=\"520px\">.+?<!--新闻正文结束-->";
			for (int j = 0; j < alss.size(); j++) {
				// The regex match begins at "LI>", and dropping that leaves a plain anchor for the
				// link parser.
				String linkStr = alss.get(j).replace("LI>", "");
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, url);
				News news = new News();
				news.setPageNum(pageName); // 版面
				news.setWebSite(ltp.getLink());// 文章地址
				news.setPageImageNet(pageImg); // 版面图片url
				// The first two characters of the folder path are dropped before the file name is
				// appended.
				news.setPageImageLocal(fordel.substring(2) +"/"+ tools.getFileNameOfUrl(pageImg)); //版面图片本地地址
				news.setUrlOfPdf(pdfurl); // pdfurl
				news.setPagePdfLocal(pdffordel.substring(2)+"/"+tools.getFileNameOfUrl(pdfurl));// pdf文件本地地址
				// A date written with dashes or slashes is stored with dots instead.
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim()); //发稿日期
				ccr.getContent(news, ecoding);
				String htmlsString =ccr.htmlSource;
				// A missing article source ends the whole run at once, so later articles, later
				// pages and the final status update are not reached.
				if(htmlsString == null){
					return;
				}
					
				String zhengbiaoti1 = "";
				String zhengbiaoti2 = "";
				String zhengbiaotiString = ltp.getAttribute("linktxt").trim(); // 正标题
				ArrayList<String> xiaobiaoti = tools.getByREX(htmlsString,
						"<h2[^>]+>[^\\\\]+?</h2>");
				// The first h2 fills subtitle 1; every later h2 overwrites subtitle 2, so only the
				// first and last are kept.
				for (int i = 0; i < xiaobiaoti.size(); i++) {
					if (i == 0) // 副标题1
						zhengbiaoti1 = tools.Html2Text(xiaobiaoti.get(i));
					else
						// 副标题2
						zhengbiaoti2 = tools.Html2Text(xiaobiaoti.get(i));
				}
				// With both subtitles empty, "   T   " trims to "T"; the inner three-space padding
				// stays whenever a subtitle exists.
				zhengbiaotiString = zhengbiaoti1 + "   " + zhengbiaotiString + "   " + zhengbiaoti2;
				zhengbiaotiString = zhengbiaotiString.trim();
				ccr.news.setTitle(zhengbiaotiString);
				// get2 runs only after the combined title is set on the extractor's news, and save
				// follows it.
				ccr.get2();
				ccr.save();
			}
		}
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		this.dns.udpate(dni);
	}

}

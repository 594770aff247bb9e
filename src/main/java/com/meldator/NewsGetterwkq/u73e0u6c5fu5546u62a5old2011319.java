/*
 * Downloads one edition for a single date. It builds the front URL from the configured template,
 * fetches it with a detected encoding, and then walks each page link it finds. For every page it
 * fetches the page HTML and saves the page image and the first PDF under directories built from
 * the configured image path template. It then hands each article link to CatchContent as a News
 * record, together with fixed start and end markers. The shared dni record is marked downloading
 * before the work and downloaded after it, and each change is persisted through dns.
 */
package com.meldator.NewsGetterwkq;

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

public class u73e0u6c5fu5546u62a5old2011319 extends InterfaceOfInfoDowloader {
	/**
	 * Overwritten in run by the encoding detected for the front URL, and then reused for every
	 * page and article fetched.
	 */
	private String ecoding = "utf-8";

	private Tools tools = new Tools();

	@Override
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");// 正在下载本版
		dni.setThreadStartTime(date.toLocaleString());// 设置线程的开始时间
		// Writes the downloading flag and the start time through dns before any fetch begins.
		dns.udpate(dni);
		// The news date has its '-' and '/' separators removed before it fills {linkdate}, so a
		// date written as yyyy-MM-dd is inserted as yyyyMMdd.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}",
				dni.getNewsDate().replace("-", "").replace("/", ""));
		System.out.println("将要下载：" + url);

		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);

		String html = "";
		// If the front page cannot be fetched, run returns before the end time and the downloaded
		// flag are written, so the stored record keeps the downloading flag.
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e1) {
			System.err.println("获取不到网址内容_______________" + url);
			return;
		}
		// Picks list items that each hold one bracketed link whose tag contains 'index'; each
		// match is treated as one layout page.
		ArrayList<String> als = tools.getByREX(html,
				"<\\s*li\\s*>\\s*\\[\\s*<\\s*a[^<>]+index[^<>]+>[^<>]+<\\s*\\/\\s*a\\s*>\\s*\\]\\s*<\\s*\\/\\s*li\\s*>");
		for (int i = 0; i < als.size(); i++) {
			// Strips &nbsp; and the <li>[ ... ]</li> wrapper so that only the bare <a> tag reaches
			// the link parser.
			als.set(i, als.get(i).replace("&nbsp;", ""));
			als.set(i, tools.strReplaceREX(als.get(i),
					"<\\s*li\\s*>\\s*\\[", ""));
			als.set(i, tools.strReplaceREX(als.get(i),
					"\\]\\s*<\\s*\\/\\s*li\\s*>", ""));

			LinkTag lt = tools.getLinkTagFromLinkStr(als.get(i), url);
			String pageName = lt.getAttribute("linktxt");
			ArrayList<String> pagenumAL = new ArrayList<String>();
			// Without a Unicode flag, \w+ matches only ASCII word tokens, and each token is
			// wrapped in turn: 'A1要闻' gives 'A1版(要闻', then '第A1版(要闻)'. With several tokens the
			// wrapping repeats and nests.
			pagenumAL = tools.getByREX(pageName, "\\w+");
			for (int oi = 0; oi < pagenumAL.size(); oi++) {
				pageName = "第"
						+ pageName.replace(pagenumAL.get(oi),
								pagenumAL.get(oi) + "版(") + ")";
			}

			String pageUrl = lt.getLink();

			String pageHtml = "";
			try {
				pageHtml = tools.getContent(pageUrl, ecoding);
			} catch (IOException e1) {
				System.err.println("获取不到网址内容二二二二二二二"
						+ pageUrl);
				// A failed page fetch skips only this page; the other pages are still processed.
				continue;
			}
			String pageImg = "";
			ArrayList<String> sl = new Tools()
					.getByREX(pageHtml,
							"<\\s*img[^<>]+style=\"padding:0;margin:0;border:0[^<>]+>");
			// When several image tags match, the last one is kept; when none match, an empty
			// string is passed to getSrcFromImgtag.
			for (int z = 0; z < sl.size(); z++) {
				pageImg = sl.get(z);
			}
			pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
			// The save directory comes from the configured image path template: {date} gets the
			// trimmed news date, and the '{pageNum}/{webSite}' segment gets the pinyin of the page
			// name with its parentheses removed.
			String fordel = getDni().getNewspaperconfig().getImageLujingMoban()
					.replace("{date}", getDni().getNewsDate().trim());
			fordel = fordel.replace(
					"{pageNum}/{webSite}",
					new hanzi2pinyin().toPinyin(
							pageName.replace("(", "").replace(")", "")).trim());
			System.out.println("下载图片：" + pageImg);
			try {
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
			} catch (IOException e) {
				System.err.println("版面图片下载失败________" + pageImg);
			}
			// 获得pdf
			String pagepdf = "";
			ArrayList<String> pdfl = new Tools().getByREX(pageHtml,
					"<\\s*a[^<>]+\\.pdf[^<>]+>");
			// Only the first PDF link is used; if there is none, pagepdf stays empty and the save
			// below is still attempted.
			for (int z = 0; z < 1 && z < pdfl.size(); z++) {
				LinkTag pdflintag = tools.getLinkTagFromLinkStr(
						pdfl.get(z), pageUrl);
				pagepdf = pdflintag.getLink();
			}
			// PDFs go to the same path with the /imagepage/ segment swapped for /bzpdf/.
			String pdffordel = fordel.replace("/imagepage/", "/bzpdf/");
			System.out.println("下载pdf：" + pagepdf);
			try {
				tools.saveFile(pagepdf, pdffordel,
						tools.getFileNameOfUrl(pagepdf));
			} catch (IOException e) {
				System.err.println("pdf下载失败________" + pagepdf);
			}
			// /////////////////////////////文章内容
			ArrayList<String> alss = tools.getByREX(pageHtml,
					"<\\s*li\\s*>\\s*<\\s*a[^<>]+>[^<>]+<\\s*/\\s*a\\s*>\\s*<\\s*/\\s*li\\s*>");
			// One CatchContent instance serves every article of this page; each X/Y pair below is
			// an opening and closing HTML fragment it receives for one section.
			CatchContent cc = new CatchContent(this);
			cc.xiaobiaoti1X = "<p style='LINE-HEIGHT: 1.5em; FONT-FAMILY: 宋体; TEXT-ALIGN: center'>";
			cc.xiaobiaoti1Y = "</p>";
			cc.textX = "<span style='line-height:130%'>";
			cc.textY = "</span>";
			cc.zuozheX = "<SPAN id=author>";
			cc.zuozheY = "</SPAN>";
			for (int j = 0; j < alss.size(); j++) {
				String linkStr = alss.get(j);
				linkStr = tools.strReplaceREX(linkStr, "<\\s*li\\s*>", "");
				linkStr = tools.strReplaceREX(linkStr, "<\\s*\\/\\s*li\\s*>", "");

				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);
				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt"));
				news.setWebSite(ltp.getLink());
				news.setPageImageNet(pageImg);
				// substring(2) drops the first two characters of the save directory to form the
				// stored local path, so the template must yield at least two characters or this
				// throws.
				news.setPageImageLocal(fordel.substring(2) + "/"
						+ tools.getFileNameOfUrl(pageImg));
				news.setUrlOfPdf(pagepdf);
				news.setPagePdfLocal(pdffordel.substring(2)
						+ "/" + tools.getFileNameOfUrl(pagepdf));
				news.setDate(dni.getNewsDate().replace("-", ".")
						.replace("/", ".").trim());
				// Every article is fetched with the encoding that was detected for the front URL.
				cc.get(news, ecoding);
			}
		}

		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());// 设置线程的结束时间
		dni.setFlag("downloaded");// 已经下载完本版
		dns.udpate(dni);
	}

}

/*
 * Downloads one day's edition whose index URL comes from the configured page URL template, with
 * the task record's news date in slash form. Every anchor on the index page is treated as a page
 * link. Each page is fetched, and its image and first PDF are saved under paths built from the
 * image path template. Articles linked from the page go through `CatchContentRex` with
 * site-specific patterns for body, author and subtitles before being saved. The status record
 * `dni` is updated at the start and again at the end.
 */
package com.meldator.NewsGetterwkq;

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

public class u7389u6eaau65e5u62a520110409 extends InterfaceOfInfoDowloader {

	// url，源网页编码方式，有些要先获取一下才行，用DetectEcoding类
	private String ecoding = "utf-8";

	private Tools tools = new Tools();

	@Override
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		// A news date "2011-04-09" fills {linkdate} as "2011/04/09".
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate().replace("-", "/"));
		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		ecoding = de.getEcoding(url);
		dni.setEcoding(ecoding);
		String html = "";
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("获取不到网址内容_______________" + url);
			return;
		}
		// No filtering: every anchor with text on the index page is handled as a page link.
		ArrayList<String> als = tools.getByREX(html,
				"<\\s*a[^<>]+>[^<>]+<\\s*/\\s*a\\s*>");
		for (int i = 0; i < als.size(); i++) {
			String pageImg = "";
			String fordel = "";
			String pagepdf = "";
			String pdffordel = "";
			String pageLinkUrl = als.get(i);
			pageLinkUrl = pageLinkUrl.replaceAll("&nbsp;", "").replaceAll(
					"\\s+", " ").trim();
			LinkTag lt = tools.getLinkTagFromLinkStr(pageLinkUrl, url);
			// Whitespace is removed and the first ASCII or full-width colon becomes "(", then ")"
			// is appended: "第一版:要闻" gives "第一版(要闻)", while "A01" gives "A01)".
			String pageName = lt.getAttribute("linktxt").replaceAll("\\s+", "")
					.trim().replace(":", "(").replace("：", "(") + ")";
			String pageUrl = lt.getLink();

			// 进入版面链接
			String pageHtml = "";
			try {
				pageHtml = tools.getContent(pageUrl, de.getEcoding(pageUrl));
			} catch (IOException e) {
				System.err.println("获取不到网址内容二二二二二二二" + pageUrl);
				continue;
			}
			pageImg = tools.getStrByREX(pageHtml,
					"<img[^<>]+pagepicmap[^<>]*>");
			fordel = getDni().getNewspaperconfig().getImageLujingMoban()
					.replace("{date}", getDni().getNewsDate().trim());
			fordel = fordel.replace("{pageNum}/{webSite}", // 第一版:要闻:
					new hanzi2pinyin().toPinyin(pageName.replace("(", "")
							.replace(")", "")).trim());

			// Skips the download when no pagepicmap image tag was found; the same check decides
			// below whether articles get image fields.
			if (pageImg != null && !pageImg.trim().equals("")) {// 有版面图片才下载
				pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
				System.out.println("下载--->版面图片：" + pageImg);
				try {
					tools.saveFile(pageImg, fordel, tools
							.getFileNameOfUrl(pageImg));
				} catch (IOException e) {
					System.err.println("获取版面图片下载失败________" + pageImg);
				}
			}
			ArrayList<String> pdfl = new Tools().getByREX(pageHtml,
					"<\\s*a[^<>]+\\.pdf[^<>]*>");
			// The break keeps only the first PDF link on the page.
			for (int z = 0; z < pdfl.size(); z++) {// 如果找到了
				LinkTag pdflintag = tools.getLinkTagFromLinkStr(pdfl.get(z),
						pageUrl);
				pagepdf = pdflintag.getLink();
				break;
			}
			if (pagepdf != null && !pagepdf.trim().equals("")) {
				// The PDF folder is the image folder with "/imagepage/" swapped for "/bzpdf/"; if
				// the template lacks that segment, PDFs land beside the images.
				pdffordel = fordel.replace("/imagepage/", "/bzpdf/");
				System.out.println("下载--->pdf文件：" + pagepdf);
				try {

					tools.saveFile(pagepdf, pdffordel, tools
							.getFileNameOfUrl(pagepdf));
				} catch (IOException e) {
					System.err.println("pdf下载失败________" + pagepdf);
				}
			}

			// Article links are anchors that wrap a div holding the title text.
			ArrayList<String> contentAL = tools
					.getByREX(
							pageHtml,
							"<\\s*a[^<>]+>[^<>]*<div[^<>]+>[^<>]+<\\s*/\\s*div\\s*>[^<>]*<\\s*/\\s*a\\s*>");
			CatchContentRex ccr = new CatchContentRex(this);
			ccr.zuozheREX = "<td\\s*align\\s*=\\s*\"*center\"*\\s*class\\s*=\\s*\"*others\"*\\s*>[^<>]+<\\s*/\\s*td\\s*>";
			ccr.textREX = "<\\s*table[^<>]*bgcolor[^<>]*class[^<>]*tptable[^<>]*>.+?<!--内容结束-->";
			// <div class="tpart"><h5 class="yinti_title"><font face="黑体"
			// size="+2">昆明一</font></h5></div>
			ccr.xiaobiaoti1REX = "<\\s*h5[^<>]*yinti_title[^<>]*>[^<>]*<\\s*/\\s*h5\\s*>";

			// <h3 class="subtitle"><font face="宋体">区委书记率队检查城市治堵重点工作落实情况</font></h3>
			ccr.xiaobiaoti2REX = "<\\s*h3[^<>]*subtitle[^<>]*>[^<>]*<\\s*/\\s*h3\\s*>";
			for (int j = 0; j < contentAL.size(); j++) {
				String linkStr = contentAL.get(j);
				// Removing the div tags leaves plain anchor text, which becomes the title.
				linkStr = linkStr.replaceAll("(?i)<div[^<>]+>", "").replaceAll(
						"(?i)<\\s*/\\s*div\\s*>", "");
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);
				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt"));
				news.setWebSite(ltp.getLink());
				if (pageImg != null && !pageImg.trim().equals("")) {// 有版面图片才下载
					news.setPageImageNet(pageImg);
					news.setPageImageLocal(fordel.substring(2) + "/"
							+ tools.getFileNameOfUrl(pageImg));
				}
				if (pagepdf != null && !pagepdf.trim().equals("")) {
					news.setUrlOfPdf(pagepdf);
					// `substring(2)` drops the first two characters of the saved folder path, as
					// done for the image path above.
					news.setPagePdfLocal(pdffordel.substring(2) + "/"
							+ tools.getFileNameOfUrl(pagepdf));
				}
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/",
						".").trim());

				ccr
						.getContent(news, de.getEcoding(ltp.getLink()));
				String zuiZhongYeMianSource = ccr.htmlSource;
				// An empty or missing article source ends the whole run, skipping the remaining
				// articles and pages and the final status update.
				if (zuiZhongYeMianSource==null||zuiZhongYeMianSource.trim().equals("")) {//如果最终获得了内容为“”或为null，直接返回
					return;
				}
				// `get2` runs before `save`, so whatever it extracts into `ccr.news` is stored.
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

/*
 * Crawls one issue. Each index table cell holding a single anchor names a page and links to it.
 * The index, each page and each article get their own detected charset. For each page it saves the
 * map image and, if present, the first PDF link, into folders derived from the image path
 * template. It then turns every anchor wrapping a div into a News record. CatchContentRex loads
 * each article, and anchor tags are stripped from its source before get2 and save. Status flags
 * are stored through dns before and after the crawl.
 */
package com.meldator.NewsGetteryym;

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

//临汾日报
public class u4e34u6c7eu65e5u62a520110427 extends InterfaceOfInfoDowloader {

	// 将报纸的正文抓取出来
	@Override
	public void run() {

		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		// 更新状态 set flag and time
		dns.udpate(dni);

		String url = "";
		url = this.dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate().replace("-", "/"));
		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		// This charset is used only for the index; pages and articles detect their own.
		ecoding = de.getEcoding(url);
		dni.setEcoding(ecoding);

		String html = "";

		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("获取不到网址内容_______________" + url);
			return;
		}

		// 每个版的内容
		ArrayList<String> als = tools
				.getByREX(
						html,
						"<\\s*td[^<>]+>[^<>]*<\\s*a[^<>]*>[^<>]*<\\s*/\\s*a\\s*>[^<>]*<\\s*/\\s*td\\s*>");

		for (int i = 0; i < als.size(); i++) {

			String pageImg = "";
			String fordel = "";
			String pagepdf = "";
			String pdffordel = "";
			// 拿到版面名字
			String pageLinkUrl = tools
					.getStrByREX(als.get(i),
							"<\\s*a[^<>]*>[^<>]*<\\s*/\\s*a\\s*>");

			// Collapsing entities and whitespace first keeps the parsed link text tidy.
			pageLinkUrl = pageLinkUrl.replaceAll("&nbsp;", "").replaceAll(
					"\\s+", " ").trim();

			LinkTag lt = tools.getLinkTagFromLinkStr(pageLinkUrl, url);

			// Whitespace is removed and a colon of either width becomes "(" with ")" appended, so
			// "A1 : News" gives "A1(News)".
			String pageName = lt.getAttribute("linktxt").replaceAll("\\s+", "")
					.trim().replace(":", "(").replace("：", "(") + ")";

			// 版面url
			String pageUrl = lt.getLink();
			String pageHtml = "";

			try {
				// The charset is detected per page URL.
				pageHtml = tools.getContent(pageUrl, de.getEcoding(pageUrl));
			} catch (IOException e) {
				System.err.println("获取不到网址内容二二二二二二二" + pageUrl);
				// An unreachable page is skipped and the loop goes on with the next one.
				continue;
			}

			// 获取图片
			pageImg = tools.getStrByREX(pageHtml,
					"<\\s*img[^<>]+pagepicmap[^<>]*>");

			fordel = this.getDni().getNewspaperconfig().getImageLujingMoban()
					.replace("{date}", this.getDni().getNewsDate().trim());

			// Every article on the page uses this folder, named by the pinyin of the page name
			// without brackets.
			fordel = fordel.replace("{pageNum}/{webSite}",
					new hanzi2pinyin().toPinyin(
							pageName.replace("(", "").replace(")", ""))
							.trim());

			if (pageImg != null && !pageImg.trim().equals("")) {
				pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
				System.out.println("下载--->版面图片：" + pageImg);
				try {
					tools.saveFile(pageImg, fordel, tools
							.getFileNameOfUrl(pageImg));
				} catch (IOException e) {
					System.err.println("获取版面图片下载失败________" + pageImg);
				}
			}

			// 尝试获取pdf文件,把它下载下来
			ArrayList<String> pdfl = new Tools().getByREX(pageHtml,
					"<\\s*a[^<>]+\\.pdf[^<>]+>");

			// Only the first PDF anchor is used; with none, pagepdf stays "" and the PDF steps are
			// skipped.
			if (pdfl.size() > 0) {
				LinkTag pdflintag = tools.getLinkTagFromLinkStr(pdfl.get(0),
						pageUrl);
				pagepdf = pdflintag.getLink();
			}

			if (pagepdf != null && !pagepdf.trim().equals("")) {
				// The PDF folder mirrors the image folder, so "./x/imagepage/p" becomes
				// "./x/bzpdf/p". If the template lacks "/imagepage/", the PDF goes into the image
				// folder.
				pdffordel = fordel.replace("/imagepage/", "/bzpdf/");
				System.out.println("下载--->pdf文件：" + pagepdf);

				try {
					tools
							.saveFile(pagepdf, pdffordel, tools
									.getFileNameOfUrl(pagepdf));
				} catch (IOException e) {
					System.err.println("pdf下载失败________" + pagepdf);
				}
			}

			// 获取内容的连接
			ArrayList<String> contentAL = tools.getByREX(pageHtml,
					"<\\s*a[^<>]+>\\s*<\\s*div[^<>]*>[^<>]*<\\s*/\\s*div\\s*>\\s*<\\s*/\\s*a\\s*>");

			// 准备抓正文
			CatchContentRex ccr = new CatchContentRex(this);
			ccr.zuozheREX = "<td\\s*align\\s*=\\s*\"*center\"*\\s*class\\s*=\\s*\"*others\"*\\s*>[^<>]+<\\s*/\\s*td\\s*>";
			ccr.textREX = "<\\s*table[^<>]+tptable[^<>]*>.+?<!--内容结束-->";
			// 普通一级小标题
			ccr.xiaobiaoti1REX = "<\\s*h5[^<>]*yinti_title[^<>]*>[^<>]*<\\s*/\\s*h5\\s*>";
			// 普通二级小标题1
			ccr.xiaobiaoti2REX = "<\\s*h3[^<>]*subtitle[^<>]*>[^<>]*<\\s*/\\s*h3\\s*>";

			for (int j = 0; j < contentAL.size(); j++) {

				// 每条新闻的内容连接
				String linkStr = contentAL.get(j);

				// Removing the div tags leaves "<a href=...>Title</a>", so linktxt yields the
				// plain title.
				linkStr = linkStr.replaceAll("(?i)<div[^<>]+>", "").replaceAll(
						"(?i)<\\s*/\\s*div\\s*>", "");

				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);

				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt"));
				news.setWebSite(ltp.getLink());

				if (pageImg != null && !pageImg.trim().equals("")) {
					news.setPageImageNet(pageImg);
					news.setPageImageLocal(fordel.substring(2) + "/"
							+ tools.getFileNameOfUrl(pageImg));
				}

				if (pagepdf != null && !pagepdf.trim().equals("")) {
					news.setUrlOfPdf(pagepdf);
					// Dropping two characters turns "./x/bzpdf/p" into "x/bzpdf/p" before the file
					// name is appended.
					news.setPagePdfLocal(pdffordel.substring(2) + "/"
							+ tools.getFileNameOfUrl(pagepdf));
				}

				news.setDate(dni.getNewsDate().replace("-", ".").replace(
						"/", ".").trim());

				// 获取正文内容
				ccr.getContent(news, de.getEcoding(ltp.getLink()));

				String zuiZhongYeMianSource = ccr.htmlSource;
				// An empty source ends the whole run: later articles, later pages and the final
				// "downloaded" update are skipped.
				if (zuiZhongYeMianSource == null
						|| zuiZhongYeMianSource.trim().equals(""))
					return;

				// Anchor tags are stripped while their inner text is kept, so links inside the
				// article body do not reach the extraction regexes.
				ccr.htmlSource = ccr.htmlSource.replaceAll("(?i)<a[^<>]+>", "")
						.replaceAll("(?i)<\\s*/\\s*a\\s*>", "");
				ccr.get2();

				// 保存逻辑
				ccr.save();

			}
		}

		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);

	}

	/**
	 * Assigned from the index detection at the start of run.
	 */
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

}

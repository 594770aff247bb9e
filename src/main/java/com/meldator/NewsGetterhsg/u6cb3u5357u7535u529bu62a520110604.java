/*
 * Downloads one issue for the date held in dni and saves its pages and articles. The date text is
 * split into year, month and day, and the year and month are put into a calendar URL. The calendar
 * cell whose day matches gives a release_id, and that id builds the issue index URL. For each page
 * link in the index, the page image and first PDF are saved, and each article link becomes a News
 * that one CatchContentRex per page fetches, parses and saves. The flag is set to "downloading"
 * before the work and to "downloaded" after it, and each change is sent through dns.udpate.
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

/**
 * 河南电力报 2011-06-04日
 */
public class u6cb3u5357u7535u529bu62a520110604 extends InterfaceOfInfoDowloader {

	/**
	 * Holds the encoding found for the issue index URL; it is also copied into dni.
	 */
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	// 获取到的完整得日期网址
	public String riqiUrlString = "";
	// 待提取的日期
	public String daitiriqiString = "";
	// 构造 内部变量
	public DetectEcoding de = new DetectEcoding();
	// 给定的日期是否有效
	public String availableDayString = "";
	// 日期网址下的版面标识符
	public String release_id = "";

	/**
	 * riqiUrlString, availableDayString and release_id carry the calendar lookup into the download
	 * stage. run stops early unless that lookup sets availableDayString to "ok".
	 */
	@Override
	public void run() {

		// 获取系统时间
		Date date = new Date();
		dni.setFlag("downloading");
		// 开始时间
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		// 日期处理模块 start
		String timeString = dni.getNewsDate();
		if (timeString != null) {
			// The date is expected as YYYY-MM/DD: the dash marks the month and the slash marks the
			// day, and each marker is then stripped. A missing marker would make the result null
			// and the following replace call would fail.
			String yearString = tools.getStrByREX(timeString, "\\d{4}");
			String monthString = tools.getStrByREX(timeString, "-\\d{2}");
			monthString = monthString.replace("-", "");
			String dayString = tools.getStrByREX(timeString, "/\\d{2}");
			dayString = dayString.replace("/", "");

			// 设置网址
			riqiUrlString = "http://hndlb.ceepa.cn/cd.php?year=2011&month=03#";
			// Only the year and month are put into the URL; the day is matched against the
			// calendar cells below.
			riqiUrlString = riqiUrlString.replace("year=2011", "year=" + yearString);
			riqiUrlString = riqiUrlString.replace("month=03", "month=" + monthString);
			System.out.println("获取到得日期网址：" + riqiUrlString);
			// 正则提取release_id
			String riqiHtmlcodeString = "";
			try {
				// 获取到了html
				riqiHtmlcodeString = tools.getContent(riqiUrlString, de.getEcoding(riqiUrlString));
			} catch (IOException e) {
				System.err.println("获取日期的html失败，网址是： " + riqiUrlString);
				// 不能定位到这个日期 直接 放弃
				return;
			}
			// Each match is one table cell whose link calls gotoshow(...), which is one day of
			// that month that has an issue.
			ArrayList<String> realurlStrings = tools.getByREX(riqiHtmlcodeString,
					"<\\s*td\\s*>\\s*<\\s*a[^<>]+gotoshow[^<>]+>.+?<\\s*/\\s*td\\s*>");
			for (int i = 0; i < realurlStrings.size(); i++) {
				String riqilimiandeDAY = "";
				riqilimiandeDAY = tools.getStrByREX(realurlStrings.get(i), ">\\s*\\d+\\s*<");
				riqilimiandeDAY = tools.getStrByREX(riqilimiandeDAY, "\\d+");
				// Both sides are parsed as numbers, so a cell reading 4 matches a day written 04.
				if (Integer.valueOf(riqilimiandeDAY) == Integer.valueOf(dayString)) {
					// 可以定位了
					availableDayString = "ok";
					// 从gotoshow(...)中提取日期id
					release_id = tools.getStrByREX(realurlStrings.get(i), "gotoshow\\s*\\(\\s*\\d+");
					release_id = tools.getStrByREX(release_id, "\\d+");
					break;
				}
			}
		}

		// This also stops the run when the news date is null, because availableDayString then
		// keeps its empty value.
		if (availableDayString != "ok") {
			return;
		}
		// 日期处理模块 end

		String url = "http://hndlb.ceepa.cn/index.php?release_id=" + release_id;
		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		ecoding = de.getEcoding(url);
		dni.setEcoding(ecoding);
		String html = "";
		try {
			html = tools.getContent(url, ecoding);
			System.out.println("获取到11月12号得网页源码url：" + url + "\n源码为：" + html);
		} catch (IOException e1) {
			System.err.println("获取不到网址内容_______________" + url);
			return;
		}

		// Each match is a td holding one anchor, which is one page link of the issue.
		ArrayList<String> als = tools.getByREX(html, "<\\s*td[^<>]*>\\s*<\\s*a[^<>]*>[^<>]*<\\s*/\\s*a\\s*>\\s*<\\s*/\\s*td\\s*>");
		for (int i = 0; i < als.size(); i++) {

			String pageImg = "";
			String fordel = "";
			String pagepdf = "";
			String pdffordel = "";

			// 版面链接
			String pageLinkUrl = tools.getStrByREX(als.get(i), "<\\s*a[^<>]*>[^<>]*<\\s*/\\s*a\\s*>");
			// Non-breaking spaces are removed and runs of whitespace are collapsed, so a leading
			// "1." can be stripped: ">1. Title<" becomes ">Title<".
			pageLinkUrl = pageLinkUrl.replaceAll("&nbsp;", "").replaceAll("\\s+", " ").replaceAll(">\\s*\\d+\\s*\\.", ">");
			pageLinkUrl = pageLinkUrl.trim();

			// 版面名称
			LinkTag lt = tools.getLinkTagFromLinkStr(pageLinkUrl, url);
			String pageName = lt.getAttribute("linktxt");
			pageName = pageName.trim();
			String pageUrl = lt.getLink();

			// 得到版面的源代码 start ，用于下载图片，和新闻正文
			String pageHtml = "";
			try {
				pageHtml = tools.getContent(pageUrl, de.getEcoding(pageUrl));
			} catch (IOException e) {
				System.err.println("获取不到网址内容二二二二二二二" + pageUrl);
				// When a page cannot be fetched, only that page is skipped; the remaining pages
				// are still processed.
				continue;
			}
			// 得到版面的源代码 end

			// 处理版面的图片地址
			pageImg = tools.getStrByREX(pageHtml, "<img[^<>]+USEMAP[^<>]*>");
			// The folder comes from the image path template: {date} becomes the news date, and
			// "{pageNum}/{webSite}" becomes the toPinyin result for the page name with its
			// parentheses removed.
			fordel = getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}", getDni().getNewsDate().trim());
			fordel = fordel.replace("{pageNum}/{webSite}",
					new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());
			if (pageImg == null || pageImg.trim().equals("")) {
			} else {
				pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
				System.out.println("下载--->版面图片：" + pageImg);
				try {
					tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
				} catch (IOException e) {
					System.err.println("获取版面图片下载失败________" + pageImg);
				}
			}

			// 处理版面的 pdf文件，只取第一个pdf链接
			ArrayList<String> pdfl = new Tools().getByREX(pageHtml, "<\\s*a[^<>]+\\.pdf[^<>]+>");
			// z is never incremented, so this takes only the first .pdf anchor on the page.
			int z = 0;
			if (z < pdfl.size()) {
				// 参数1 输入linkTag字符串
				// 参数2 网址 引入调整路径
				LinkTag pdflintag = tools.getLinkTagFromLinkStr(pdfl.get(z), pageUrl);
				pagepdf = pdflintag.getLink();
			}
			if (pagepdf == null || pagepdf.trim().equals("")) {
			} else {
				// 设置pdf的本地保存地址
				pdffordel = fordel.replace("/imagepage/", "/bzpdf/");
				System.out.println("下载--->pdf文件：" + pagepdf);
				try {
					tools.saveFile(pagepdf, pdffordel, tools.getFileNameOfUrl(pagepdf));
				} catch (IOException e) {
					System.err.println("pdf下载失败________" + pagepdf);
				}
			}

			// 正则表达式提取 新闻链接
			ArrayList<String> contentAL = tools.getByREX(pageHtml, "<\\s*a[^<>]+yaowen[^<>]*>\\s*<\\s*span[^<>]*>[^<>]*<\\s*/\\s*span\\s*>");
			// The three patterns are set once per page and reused for every article on that page.
			CatchContentRex ccr = new CatchContentRex(this);
			ccr.textREX = "<\\s*TD[^<>]+neirong[^<>]*>.+?<\\s*/\\s*TD\\s*>\\s*<\\s*/\\s*TR\\s*>\\s*<\\s*/\\s*TABLE\\s*>";
			ccr.xiaobiaoti1REX = "<\\s*h3\\s*>.+?<\\s*/\\s*h3\\s*>";
			ccr.xiaobiaoti2REX = "<\\s*h2\\s*>.+?<\\s*/\\s*h2\\s*>";
			// 遍历 新闻
			for (int j = 0; j < contentAL.size(); j++) {
				String linkStr = contentAL.get(j);
				// 去除span标签
				linkStr = linkStr.replaceAll("(?i)<\\s*span[^<>]*>", "").replaceAll("(?i)<\\s*/\\s*span\\s*>", "");
				// The matched text ends at </span> and so leaves the anchor open; removing the
				// span tags and adding </a> yields a full anchor for getLinkTagFromLinkStr.
				linkStr += "</a>";
				System.out.println("新闻连接源码===" + linkStr);
				// 参数1 输入linkTag字符串
				// 参数2 网址 引入调整路径
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);
				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt"));
				// 新闻正文网址
				String zhengwenUrl = ltp.getLink().replace("tkey=&amp;bkey=&amp;", "");
				news.setWebSite(zhengwenUrl);
				// 设置版面图片地址
				if (pageImg == null || pageImg.trim().equals("")) {
				} else {
					news.setPageImageNet(pageImg);
					// The local path leaves out the first two characters of fordel and then
					// appends the image file name.
					news.setPageImageLocal(fordel.substring(2) + "/" + tools.getFileNameOfUrl(pageImg));
				}

				if (pagepdf == null || pagepdf.trim().equals("")) {
				} else {
					news.setUrlOfPdf(pagepdf);
					news.setPagePdfLocal(pdffordel.substring(2) + "/" + tools.getFileNameOfUrl(pagepdf));
				}

				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());

				ccr.getContent(news, de.getEcoding(zhengwenUrl));

				String zuiZhongYeMianSource = ccr.htmlSource;
				// A blank article source ends the whole run here, so the remaining articles and
				// pages are skipped and the final "downloaded" update is never reached.
				if (zuiZhongYeMianSource == null || zuiZhongYeMianSource.trim().equals("")) {
					// 无法获取正文源码，终止下载
					return;
				}

				// get2 runs after getContent has filled htmlSource, and save runs last.
				ccr.get2();

				ccr.save();
			}

		}

		// 获取系统时间
		Date dateEnd = new Date();
		// 结束时间
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

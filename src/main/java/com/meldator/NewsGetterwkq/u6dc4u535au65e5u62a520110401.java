/*
 * Downloads one day's edition of a newspaper site for the task record `dni`. It marks the record
 * as downloading, then reads a date-picker page and picks the option whose date matches the
 * record's news date; that option's value becomes the edition path. From the edition page it takes
 * each page link, saves that page's image under a path built from the configured template, and
 * turns every image-map area into a `News` that `CatchContentRex` fetches, cleans and saves. The
 * record is marked downloaded only when the run reaches the end.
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

public class u6dc4u535au65e5u62a520110401 extends InterfaceOfInfoDowloader {

	// url，源网页编码方式，有些要先获取一下才行，用DetectEcoding类
	private String ecoding = "utf-8";

	private Tools tools = new Tools();

	public String riqiUrlString = "";

	public String daitiriqiString = "";

	public DetectEcoding de = new DetectEcoding();

	/**
	 * Set to "ok" only when a date-picker option matches the requested date; anything else makes
	 * `run` stop before downloading.
	 */
	public String availableDayString = "";

	/**
	 * Edition path taken from the matching option's value attribute, later prefixed with the site
	 * host.
	 */
	public String release_id = "";

	@Override
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		String timeString = dni.getNewsDate();

		if (timeString != null) {
			// 首先到这里有个日期选择框，http://www.zbnews.net/yintimeibaodzb/left.shtml

			String yearString = tools.getStrByREX(timeString, "\\d{4}");
			// The news date is expected as "yyyy-MM/dd": "2011-09/01" gives year 2011, month 09
			// and day 01, which are used only in the log line below.
			String monthString = tools.getStrByREX(timeString, "-\\d{2}");
			monthString = monthString.replace("-", "");
			String dayString = tools.getStrByREX(timeString, "/\\d{2}");
			dayString = dayString.replace("/", "");
			riqiUrlString = "http://www.zbnews.net/yintimeibaodzb/left.shtml";

			System.err.println(yearString + monthString + dayString + "   kaishi xiazai");
			String riqiHtmlcodeString = "";
			try {
				riqiHtmlcodeString = tools.getContent(riqiUrlString, de.getEcoding(riqiUrlString));
			} catch (IOException e) {
				System.err.println("获取日期的html失败，网址是： " + riqiUrlString);
				return;
			}
			ArrayList<String> realurlStrings = new ArrayList<String>();
			// Keeps option tags whose text holds a four-digit year, such as the sample below.
			realurlStrings = tools.getByREX(riqiHtmlcodeString,
					"<\\s*option[^<>]+>[^<>]*\\d{4}[^<>]+<\\s*/\\s*option\\s*>");
			// <option value="/news/content_26158.htm" selected="selected">2011
			// 09/01</option>, 含有日期的一行，对应下面for循环中的i
			for (int i = 0; i < realurlStrings.size(); i++) {
				String riqilimiandeTime = tools.getStrByREX(realurlStrings.get(i), ">[^<>]+<");
				ArrayList<String> riqilimiandeDAY = tools.getByREX(riqilimiandeTime, "\\d+");
				// Only texts with exactly three numbers (year, month, day) are compared; both
				// dates pass through the same `tools.DateFormat` conversion so they are checked in
				// one form.
				if (riqilimiandeDAY.size() == 3) {
					if (tools.DateFormat(timeString, "yyyy-MM/dd", "yyyy-MM-dd").equals(tools.DateFormat(
							riqilimiandeDAY.get(0) + "-" + riqilimiandeDAY.get(1) + "/" + riqilimiandeDAY.get(2),
							"yyyy-MM/dd", "yyyy-MM-dd"))) {
						availableDayString = "ok";
						// 找到需要下载的了，就可以得到可用的那个地址
						release_id = tools.getStrByREX(realurlStrings.get(i), "value\\s*=\\s*\"[^<>]+\"");
						// Strips the attribute name and quotes, e.g.
						// value="/news/content_26158.htm" becomes /news/content_26158.htm.
						release_id = release_id.replaceAll("value\\s*=", "").replace("\"", "").trim();
						break;
					}
				}
			}
		}
		// The field only ever holds the literal "" or the literal "ok", so this reference
		// comparison matches the interned literal; a null news date also leaves it "" and ends
		// here.
		if (availableDayString != "ok") {
			System.out.println(timeString + "没有检测到");
			return;
		}
		String url = "http://www.zbnews.net" + release_id;
		String baseurlString = url;
		System.out.println("将要下载：" + url);
		ecoding = de.getEcoding(url);

		dni.setEcoding(ecoding);
		String html = "";
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("获取不到网址内容_______________" + url);
			return;
		}
		ArrayList<String> als = tools.getByREX(html, "<\\s*span\\s*>\\s*<\\s*a[^<>]+>[^<>]+<\\s*/\\s*a\\s*>\\s*<\\s*/\\s*span\\s*>");
		for (int i = 0; i < als.size(); i++) {
			// Drops the surrounding span so only the anchor is parsed into a `LinkTag`.
			als.set(i, tools.getStrByREX(als.get(i), "<\\s*a[^<>]+>[^<>]+<\\s*/\\s*a\\s*>"));
			LinkTag lt = tools.getLinkTagFromLinkStr(als.get(i), url);
			// Link text "01" gives page name "第01版".
			String pageName = "第" + lt.getAttribute("linktxt").replaceAll("\\s+", "").trim() + "版";
			String pageUrl = lt.getLink();

			// 进入版面链接
			String pageHtml = "";
			try {
				pageHtml = tools.getContent(pageUrl, tools.getEcoding(pageUrl));
			} catch (IOException e) {
				System.err.println("获取不到网址内容二二二二二二二" + pageUrl);

				continue;
			}

			String pageImg = "";
			// When several image-map images match, the last one wins; with none, `pageImg` stays
			// "".
			ArrayList<String> sl = new Tools().getByREX(pageHtml, "<\\s*img[^<>]+usemap[^<>]+>");
			for (int z = 0; z < sl.size(); z++) {
				pageImg = sl.get(z);
			}
			pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
			String fordel = getDni().getNewspaperconfig().getImageLujingMoban()
					.replace("{date}", getDni().getNewsDate().trim());
			// The template's {date} becomes the news date and {pageNum}/{webSite} becomes the
			// pinyin of the page name without parentheses.
			fordel = fordel.replace("{pageNum}/{webSite}", // 第一版:要闻:
					new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());

			System.out.println("下载图片：" + pageImg);
			try {
				// A failed image download is only logged; the page's articles are still processed.
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
			} catch (IOException e) {
				System.err.println("版面图片下载失败________" + pageImg);
			}
			ArrayList<String> alss = tools.getByREX(pageHtml, "<\\s*area[^<>]+>");
			CatchContentRex ccr = new CatchContentRex(this);
			ccr.textREX = "<\\s*td[^<>]+news1[^<>]*>\\s*<\\s*font[^<>]+>.+?<\\s*/\\s*td\\s*>";
			ccr.zuozheREX = "<\\s*font\\s*size\\s*=\\s*2\\s*>.+?<\\s*/\\s*font\\s*>";
			for (int j = 0; j < alss.size(); j++) {
				String linkStr = alss.get(j);
				// Rewrites each area tag as an anchor so `getLinkTagFromLinkStr` can read its link
				// and text.
				linkStr = linkStr.replaceAll("<\\s*area", "<a") + "</a>";
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);
				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt").replaceAll("\\r", "").replaceAll("\\n", "").trim());
				news.setWebSite(ltp.getLink());
				System.out.println("网址   " + ltp.getLink());
				news.setPageImageNet(pageImg);
				news.setPageImageLocal(fordel.substring(2) + "/" + tools.getFileNameOfUrl(pageImg));
				// "2011-09/01" is stored as "2011.09.01".
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
				ccr.getContent(news, de.getEcoding(ltp.getLink()));
			
				// A missing article source ends the whole run, skipping the remaining articles and
				// pages and the final "downloaded" update.
				if (ccr.htmlSource==null) {
					return;
				}
				ccr.get2();
				// The title is cut from the coloured font block up to the next sized font tag; the
				// host is removed before converting to text, and whitespace runs become three
				// spaces.
				String titltlingshiString = tools.getStrByREX(
						ccr.htmlSource,
						"<\\s*font[^<>]+size[^<>]+color[^<>]+>\\s*<\\s*br\\s*>.+?<\\s*font\\s*size[^<>]+>");// 特意先找到下一个字号后去除
				titltlingshiString=titltlingshiString.replace("http://www.zbnews.net","");// 先去除 http://www.zbnews.net 再转换
				titltlingshiString = (tools.Html2Text(titltlingshiString)).replaceAll("\\s+", "   ").replaceAll("\\r", "").replaceAll("\\n", "").trim();
				ccr.news.setTitle(titltlingshiString);
				
				//下面这个需要再去除"作者："
				String zuozheLingShiString=ccr.news.getAuthor();
				zuozheLingShiString=zuozheLingShiString.replace("作者：", "").trim();
				ccr.news.setAuthor(zuozheLingShiString);	
				
				// Saves after the title and author have been overwritten, so the cleaned values
				// are stored.
				ccr.save();
			}

		}
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);

	}
}

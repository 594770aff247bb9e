/*
 * Downloads one day's edition of a newspaper site, taking the issue date from the front page
 * itself. run fills the date into the configured URL, detects the encoding, parses the issue date,
 * then visits each page link whose text has a full-width colon. For each of those pages it saves
 * the page image and hands every article link to a CatchContent configured with two fixed HTML
 * fragments. The shared dni record moves from "downloading" to "downloaded" through dns, except
 * when the front page cannot be fetched and run returns early.
 */
package com.meldator.NewsGetterzp;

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

public class u7ecfu6d4eu89c6u70b9u62a520110425 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate().replace("/", "-").trim());
		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);
		String html = null;
		String paperdate = null;
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e1) {
			System.err.println("无法从此链接获取到任何东西：" + url);
			return;
		}
		try {
			// Takes the text between the fixed cell tag and the "White" anchor. It removes the
			// "发刊日期:" label and turns yyyy年M月d日 into yyyy.M.d. If this throws, paperdate stays
			// null, and every article below gets a null date.
			paperdate = tools.getMiddleStr(html,
					"<td width=\"358\" height=\"27\" class=\"pagetdWhite\">",
					"<a class=\"White").replace("发刊日期:", "").replace("年", ".")
					.replace("日", "").replace("月", ".").replace(">", "").trim();
		} catch (Exception enn) {
			System.err.println("获取日期失败，非常严重的信息。。。。");
		}

		ArrayList<String> als = tools.getByREX(html,
				"<a\\s*href[^<>]+qpaper[^<>]+>[^<>]+<\\/a>");
		for (int i = 0; i < als.size(); i++) {
			// Only links whose text contains a full-width colon are treated as pages; the colon is
			// also what the page name is built around.
			if (als.get(i).contains("：")) {
				LinkTag lt = tools.getLinkTagFromLinkStr(als.get(i), url);
				String pageName = lt.getAttribute("linktxt").replace("：", "(")
						+ ")";
				String pageUrl = lt.getLink();
				String pageHtml = null;
				try {
					pageHtml = tools.getContent(pageUrl, ecoding);
				} catch (IOException e) {
					System.err.println("无法从此链接获取到任何东西：" + pageUrl);
					continue;
				}
				String pageImg = "";
				ArrayList<String> sl = new Tools()
						.getByREX(
								pageHtml,
								"<IMG\\s*[^<>]+useMap=#AutoMap[^<>]*>");
				// The loop keeps the last image mapped to #AutoMap; if there is none, an empty tag
				// is passed on.
				for (int z = 0; z < sl.size(); z++) {
					pageImg = sl.get(z);
				}
				pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
				// 下载页面图片
				String fordel = getDni().getNewspaperconfig()
						.getImageLujingMoban().replace("{date}",
								getDni().getNewsDate().trim());
				// The page name is converted to pinyin, without its parentheses, and used as the
				// per-page image directory.
				fordel = fordel.replace("{pageNum}/{webSite}",
						new hanzi2pinyin().toPinyin(
								pageName.replace("(", "").replace(")", ""))
								.trim());
				System.out.println("下载图片：" + pageImg);
				try {
					tools.saveFile(pageImg, fordel, tools
							.getFileNameOfUrl(pageImg));
				} catch (IOException e) {
					System.err.println("下载版面图片：" + pageImg);
				}

				// 保存每个版面的所有新闻
				ArrayList<String> alss = tools
						.getByREX(pageHtml,
								"<a\\s*href[^<>]+qnews[^<>]+>[^<>]+<\\/a>");
				// The two fragments assigned next are the same for every article on the page and
				// are set before any article is fetched.
				CatchContent cc = new CatchContent(this);
				cc.textX = "</iframe>";
				cc.textY = "<td width=\"39%\">";
				for (int j = 0; j < alss.size(); j++) {
					String linkStr = alss.get(j);
					LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);
					News news = new News();
					news.setPageNum(pageName);
					news.setTitle(ltp.getAttribute("linktxt").replace("·", ""));
					news.setWebSite(ltp.getLink());
					news.setPageImageNet(pageImg);
					// The first two characters of the directory path are dropped to form the
					// stored local image path.
					news.setPageImageLocal(fordel.substring(2) + "/"
							+ tools.getFileNameOfUrl(pageImg));
					// Every article takes the date parsed from the front page, not the date in
					// dni.
					news.setDate(paperdate);
					// There is no separate save step after get in this class.
					cc.get(news, ecoding);
				}

			}
		}
		// 结束--结束--结束--结束--结束--结束--结束--结束--结束--结束--结束--结束--结束--结束--结束--结束--结束--结束--结束
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

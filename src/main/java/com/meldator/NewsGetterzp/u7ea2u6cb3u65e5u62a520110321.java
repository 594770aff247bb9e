/*
 * Downloads one day's edition of a newspaper site and saves its page images and articles. run
 * fills the news date into a configured front-page URL, detects the encoding, fetches the front
 * page, follows each page link, saves that page's image, and then passes every article link to a
 * CatchContentRex and saves the result. The shared dni record is set to "downloading" and pushed
 * through dns at the start, then set to "downloaded" at the end. If the front page cannot be
 * fetched, run returns before the stop time and final flag are written.
 */
package com.meldator.NewsGetterzp;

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

public class u7ea2u6cb3u65e5u62a520110321 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate().replace("-", "/"));
		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		// The detected encoding replaces the utf-8 default and is used for every later fetch on
		// this run.
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);
		String html = null;
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e1) {
			System.err.println("无法从此链接获取到任何东西：" + url);
			return;
		}
		// Picks anchor tags that contain "default" among their attributes and have plain text
		// between the tags; each one is a page of the edition.
		ArrayList<String> als = tools
				.getByREX(html,
						"<a\\s*[^<>]+default[^<>]+>[^<>]+</a\\s*>");
		for (int i = 0; i < als.size(); i++) {
			LinkTag lt = tools.getLinkTagFromLinkStr(als.get(i), url);
			// A link text such as "第01版：要闻" becomes "第01版(要闻)"; text without a full-width colon
			// just gets a trailing ")".
			String pageName = lt.getAttribute("linktxt").replace("：", "(")
					+ ")";
			String pageUrl = lt.getLink();
			String pageHtml = null;
			try {
				pageHtml = tools.getContent(pageUrl, ecoding);
			} catch (IOException e) {
				System.err.println("无法从此链接获取到任何东西2：" + url);
				// A page that cannot be fetched is skipped, and the loop goes on with the next
				// page.
				continue;
			}
			String pageImg = "";
			ArrayList<String> sl = new Tools()
					.getByREX(
							pageHtml,
							"<img[^<>]+pagepicmap[^<>]+>");
			// Only the last matching image tag is kept; with no match pageImg stays empty when its
			// src is extracted.
			for (int z = 0; z < sl.size(); z++) {
				pageImg = sl.get(z);
			}
			pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
			// 下载页面图片
			String fordel = getDni().getNewspaperconfig().getImageLujingMoban()
					.replace("{date}", getDni().getNewsDate().trim());
			// The page name, without its parentheses, is converted to pinyin and put in place of
			// the "{pageNum}/{webSite}" placeholder, so each page gets its own image directory.
			fordel = fordel.replace(
					"{pageNum}/{webSite}",
					new hanzi2pinyin().toPinyin(
							pageName.replace("(", "").replace(")", "")).trim());
			System.out.println("下载图片：" + pageImg);
			try {
				// A failed image download is only logged, and the page's articles are still
				// collected.
				tools.saveFile(pageImg, fordel, tools
						.getFileNameOfUrl(pageImg));
			} catch (IOException e) {
				System.err.println("下载版面图片失败：" + pageImg);
			}

			// 保存每个版面的所有新闻
			ArrayList<String> alss = tools
					.getByREX(pageHtml, "<a[^<>]+mp_32.+?</a\\s*>");
			// One extractor is built per page, and its patterns are set before the article loop,
			// so every article on the page uses the same body, subtitle and author patterns.
			CatchContentRex cc = new CatchContentRex(this);
			cc.textREX = "<div class=\"content_sro\">.+?<!--内容结束-->";

			cc.xiaobiaoti1REX = "<[^>]+yinti_title.+?</td>";
			cc.xiaobiaoti2REX = "<[^>]+subtitle.+?</td>";
			cc.zuozheREX = "作者.+?来源";
			for (int j = 0; j < alss.size(); j++) {
				String linkStr = alss.get(j);
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);
				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt").replace("·", "")
						.replace("?", ""));
				news.setWebSite(ltp.getLink());
				news.setPageImageNet(pageImg);
				// substring(2) drops the first two characters of the directory path, so the path
				// template must be at least two characters long.
				news.setPageImageLocal(fordel.substring(2) + "/"
						+ tools.getFileNameOfUrl(pageImg));
				// Both dashes and slashes become dots, so yyyy-MM-dd is stored as yyyy.MM.dd.
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/",
						"."));

				cc.get(news, ecoding);
				// The author pattern captures everything from "作者" through "来源", so both markers
				// are stripped here.
				String zuozhe = cc.news.getAuthor().replaceAll("来源", "").replace(
				"作者：", "");
				cc.news.setAuthor(zuozhe);
				String text = cc.news.getNewsText();
				// Every whitespace run in the title becomes five spaces before trimming.
				cc.news.setTitle(cc.news.getTitle().replaceAll("\\s+", "     ").trim());
				text = text.replaceAll("<[^>]+others[^>]+>.+?</td>","").replaceAll("<iframe.+?</iframe\\s*>", "");
				cc.news.setNewsText(new String(text));
				// Saving comes last, so the cleaned author, title and text are the values written.
				cc.save();
			}

		}

		// 结束--结束--结束--结束--结束--结束--结束--结束--结束--结束--结束--结束--结束--结束--结束--结束--结束--结束--结束
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

}

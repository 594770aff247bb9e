/*
 * Downloads one date's edition of a paper by following each page link from the date's index. It
 * marks the `dni` task record as downloading and detects the index page's encoding. That encoding
 * is reused for every page and article. Each page's last `PagePicMap` image is saved to a
 * pinyin-named folder. Its article links go to a `CatchContent` configured with start/end marker
 * strings. The record is then marked downloaded.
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

/**
 * 获取苍梧晚报
 * 
 */
public class u82cdu68a7u665au62a520110317 extends
		InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";

	private Tools tools = new Tools();

	@Override
	public void run() {
		Date date = new Date();
		// 开始改变数据库状态,及记录开始时间
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		// 获取该日期的相应版面内容
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate().replace("-", "/"));
		System.out.println("将要下载：" + url);

		// 检测编码方式
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		// This single detected encoding is used for the index, each page and each article's
		// content.
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);

		// 进入该日期版目录
		String html = "";
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("获取不到网址内容_______________" + url);
			return;
		}
		// 读取版次
		ArrayList<String> als = tools
				.getByREX(
						html,
						"<\\s*a\\s*href[^<>]+target=\\\"_top\\\"[^<>]*>[^<>]+<\\/a>");

		for (int i = 0; i < als.size(); i++) {
			LinkTag lt = tools.getLinkTagFromLinkStr(als.get(i),
					url);

			// Drops `&nbsp;` and turns the full-width colon into a parenthesis, so "A1：News&nbsp;"
			// becomes "A1(News)".
			String pageName = lt.getAttribute("linktxt").replaceAll("&nbsp;",
					"").replaceAll("：", "(")
					+ ")";
			String pageUrl = lt.getLink();

			String pageHtml = "";
			try {
				pageHtml = tools.getContent(pageUrl, ecoding);
			} catch (IOException e) {
				System.err.println("获取不到网址内容二二二二二二二"
						+ pageUrl);
				// If a page can't be fetched, its image and all its articles are skipped.
				continue;
			}

			String pageImg = "";
			// 读取每个版的图片
			ArrayList<String> sl = new Tools()
					.getByREX(pageHtml,
							"<\\s*img\\s*[^<>]+PagePicMap[^<>]*>");
			// The loop keeps only the last matching `img` tag; with no match, an empty string is
			// passed on.
			for (int z = 0; z < sl.size(); z++) {
				pageImg = sl.get(z);
			}
			// 获得图片地址
			pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);

			String fordel = getDni().getNewspaperconfig()
			.getImageLujingMoban().replace("{date}",
					getDni().getNewsDate().trim());
				// The page name without parentheses, in pinyin, replaces the "{pageNum}/{webSite}"
				// segment, giving one image folder per page.
				fordel = fordel.replace("{pageNum}/{webSite}",
						new hanzi2pinyin().toPinyin(pageName.replace("(",
								"").replace(")", "")).trim());
			System.out.println("下载图片：" + pageImg);
			try {
				tools.saveFile(pageImg, fordel,
						tools.getFileNameOfUrl(pageImg));
			} catch (IOException e) {
				// Image failure is only logged; articles are still gathered.
				System.err.println("版面图片下载失败________" + pageImg);
			}

			// 进入文章
			ArrayList<String> alss = tools
					.getByREX(pageHtml,
							"<\\s*a[^<>]+>[^<>]*<\\s*div[^<>]+>[^<>]+<\\/div>\\s*<\\/a>");
			// 获取文章内容
			CatchContent cc = new CatchContent(this);
			// Each X/Y pair is a start and end marker that `CatchContent` uses to cut out a
			// subtitle, body or author. They are set once and shared by all articles on this page.
			cc.xiaobiaoti1X = "<h5 class=\"yinti_title\">";
			cc.xiaobiaoti1Y = "</h5>";
			cc.xiaobiaoti2X = "<h3 class=\"subtitle\">";
			cc.xiaobiaoti2Y = "</h3>";
			cc.textX = "<td width=\"580\" align=\"center\">";
			cc.textY = "<!--内容结束-->";
			cc.zuozheX = "<td align=\"center\" class=\"others\">";
			cc.zuozheY = "</td>";
			for (int j = 0; j < alss.size(); j++) {
				String linkStr = alss.get(j);
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr,
						pageUrl);
				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt"));
				news.setWebSite(ltp.getLink());
				news.setPageImageNet(pageImg);
				news.setPageImageLocal(fordel.substring(2) + "/"
						+ tools.getFileNameOfUrl(pageImg));
				// Both hyphens and slashes become dots, so the stored date has the form
				// yyyy.MM.dd.
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/",".").trim());
				cc.get(news, ecoding);
			}
		}
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

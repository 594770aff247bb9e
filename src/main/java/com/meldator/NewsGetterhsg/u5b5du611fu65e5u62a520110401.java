/*
 * Downloads one day's edition of a newspaper site: it saves each page's image and each article on
 * it. It follows the same steps as the iframe-based downloader, with three differences: the page
 * links are read straight from the front page, no PDF is fetched, and the body, author and
 * subtitle patterns are all handed to CatchContentRex. dni is flagged "downloading" and stored
 * through dns before any fetch, and flagged "downloaded" only after the loops finish.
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
 * 
 * 孝感日报专用的工具。
 * 
 */
public class u5b5du611fu65e5u62a520110401 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	@Override
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		// 发现网址前部
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate().replace("-", "/"));
		// Here '-' becomes '/', so a date written YYYY-MM-DD fills {linkdate} as YYYY/MM/DD.
		System.out.println("将要下载：" + url);

		// 检测网页编码
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);

		String html = null;
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.out.println("无法从这个网址获取任何内容：" + url);
			return;
		}

		// 获得全部版面链接
		ArrayList<String> al = tools.getByREX(html,
				"<\\s*a\\s+[^>]+>[^<>]+</A>");

		for (int y = 0; y < al.size(); y++) {
			// 接下来开始一个版面、一个版面的下载。
			LinkTag lt = tools.getLinkTagFromLinkStr(al.get(y), url);
			// The &nbsp; entities are removed, the full-width colon becomes '(' and a ')' is
			// appended, so "01：X" gives "01(X)".
			String pageName = lt.getAttribute("linktxt").replace("&nbsp;", "")
					.replace("：", "(") + ")"; // 获得版面名称，把“：”换成“(”
			String pageUrl = lt.getLink();

			String pageHtml = null;
			try {
				pageHtml = tools.getContent(pageUrl, ecoding);
			} catch (IOException e) {
				e.printStackTrace();
			}

			String pageImg = "";
			ArrayList<String> sl = new Tools().getByREX(pageHtml,
					"<\\s*img\\s*[^<>]+#pagepicmap[^<>]*>");
			// Only the last matching img is kept; with none, pageImg stays "".
			for (int z = 0; z < sl.size(); z++) {
				pageImg = sl.get(z);
			}
			pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);

			// The pinyin of the page name without parentheses replaces "{pageNum}/{webSite}",
			// giving one folder segment per page.
			String fordel = getDni().getNewspaperconfig().getImageLujingMoban()
					.replace("{date}", this.getDni().getNewsDate().trim());
			fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin()
					.toPinyin(pageName.replace("(", "").replace(")", "")).trim()); // 转换成拼音，用来作为文件夹名称的一部分

			// 下载该版的图片
			System.out.println("下载图片：" + pageImg);
			try {
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
			} catch (IOException e) {
				System.err.println("版面图片下载失败.." + pageImg);
			}

			ArrayList<String> alss = tools.getByREX(pageHtml,
					"<\\s*a\\s*id=[^\\\\]+?</a>");// 一张版面的所有链接
			// The patterns are set once per page and read by get2, so they must be in place before
			// the article loop.
			CatchContentRex ccr = new CatchContentRex(this);
			ccr.textREX = "<table id=\"pictable4\"[^\\\\]+?</div></td></tr>";
			ccr.zuozheREX = "<[^>]+others\">.+?<\\s*/td\\s*>";
			ccr.xiaobiaoti1REX = "<\\s*h5[^>]+>[^>]+>";
			ccr.xiaobiaoti2REX = "<\\s*h3[^>]+>[^>]+>";

			for (int j = 0; j < alss.size(); j++) {
				// 每一个新闻
				String linkStr = alss.get(j);
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);

				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt").trim());
				news.setWebSite(ltp.getLink()); // 当前新闻的网址
				news.setPageImageNet(pageImg);// 版面图片
				news.setPageImageLocal(fordel.substring(2) + "/"
						+ tools.getFileNameOfUrl(pageImg));
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());

				// The encoding is detected again for each article link instead of reusing ecoding.
				ccr.getContent(news, de.getEcoding(ltp.getLink()));

				String zuiZhongYeMianSource = ccr.htmlSource;

				if (zuiZhongYeMianSource == null
						|| zuiZhongYeMianSource.trim().equals("")) { // 如果获取不到新闻源码了，就直接跳出不继续了
					// This return stops all remaining articles and pages, and dni is never marked
					// downloaded.
					return;
				}

				// 选出作者还有大小标题
				ccr.get2();
				// save runs after get2 so the stored news carries the extracted author and
				// subtitles.
				ccr.save();
			}

		}

		// Reached only when no early return happened.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);

	}

}

/*
 * Downloads one dated issue from a site whose index lists pages as links opening in a new window.
 * The run marks the record "downloading", builds the index URL from the template with the date's
 * separators removed, detects the encoding through setUrl then getEcoding, and fetches the index.
 * For each page link it fetches the page, saves its page image, and turns every article link on it
 * into a News that one CatchContentRex per page fetches and saves. At the end the record gets a
 * stop time and the "downloaded" flag.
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

public class u6559u80b2u5468u520a20110322 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";// 默认编码类型
	private Tools tools = new Tools();

	@Override
	public void run() {
		Date start = new Date();
		this.getDni().setFlag("downloading");
		this.getDni().setThreadStartTime(start.toLocaleString());
		dns.udpate(getDni());
		// 构造链接地址
		String url = getDni().getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", getDni().getNewsDate().replace("-", "").replace("/", ""));
		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding = de.getEcoding();
		getDni().setEcoding(ecoding);
		String html = null;

		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e1) {
			// On failure the error is only printed and the run goes on with html still null.
			System.out.println("无法从这个网址获取任何内容：" + url);
		}

		// 版面地址索引
		ArrayList<String> al = tools.getByREX(html,
				"<\\s*a\\s+[^<>]+blank\">[^<>]+</A>");
		for (int y = 0; y < al.size(); y++) {
			LinkTag lt = tools.getLinkTagFromLinkStr(al.get(y), url);
			// 获取版面名称
			String pageName = "第" + lt.getAttribute("linktxt").replace(":",
					"(") + ")";
			String pageUrl = lt.getLink();
			String pageHtml = null;
			// 获取到版面地址和标题
			try {
				// The page is read with the index's encoding; it is not detected again per page.
				pageHtml = tools.getContent(pageUrl, ecoding);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 获取版面图片地址
			String pageImg = "";
			ArrayList<String> sl = new Tools().getByREX(pageHtml,
					"<\\s*img\\s*[^<>]+#PageMap[^<>]*>");
			// Only the last #PageMap image is kept; with no match pageImg stays "".
			for (int z = 0; z < sl.size(); z++) {
				pageImg = sl.get(z);
			}
			pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
			// 下载版面图片
			String fordel = getDni().getNewspaperconfig()
					.getImageLujingMoban().replace("{date}",
							getDni().getNewsDate().trim());
			fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin()
					.toPinyin(pageName.replace("(", "").replace(")", "")).trim());
			System.out.println("下载图片：" + pageImg);
			try {
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
			} catch (IOException e) {
				System.err.println("版面图片下载失败.." + pageImg);
			}

			ArrayList<String> alss = tools.getByREX(pageHtml,
					"<\\s*a\\s*[^<>]+blank\">[^<>]*</a>");
			CatchContentRex cc = new CatchContentRex(this);// 自动抓取正文的实现
			// Pattern for the article body, which runs from a display span to a closing
			// "<BR></SPAN>".
			cc.textREX = "<\\s*span\\s*[^<>]+display=\">.+?<BR>\\s*</SPAN>";
			// 抓取表面内容的正则
			for (int j = 0; j < alss.size(); j++) {
				String linkStr = alss.get(j);
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);
				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt").trim());
				news.setWebSite(ltp.getLink());
				news.setPageImageNet(pageImg);// 网络的图片
				// Local path is the folder without its first two characters, plus the image file
				// name.
				news.setPageImageLocal(fordel.substring(2) + "/"
						+ tools.getFileNameOfUrl(pageImg));
				// 本地的图片地址/
				news.setDate(getDni().getNewsDate().replace("-", ".").replace("/", ".").trim());

				// 保存到数据库
				cc.get(news, ecoding);
				cc.save();
			}
		}

		Date dateEnd = new Date();
		this.getDni().setThreadStopTime(dateEnd.toLocaleString());
		this.getDni().setFlag("downloaded");
		dns.udpate(getDni());
	}
}

/*
 * Downloads one newspaper issue as a thread. It fills the issue's index url from the configured
 * template and the issue date, detects the encoding, and then visits each page link. For each page
 * it saves the page image under a folder built from the image path template, and hands every
 * article link to a CatchContentRex bound to this downloader, which fetches and saves the article
 * body. The status flag and start and stop times on dni are persisted through dns before and after
 * the work.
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

public class u671du9633u65e5u62a520110329 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();
	@Override
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// The {linkdate} placeholder receives the issue date with slashes turned into hyphens.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate().replace("/", "-"));
		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		// The detected encoding replaces the utf-8 default and is used for every later fetch,
		// including the article pages.
		this.ecoding = de.getEcoding(url);
		dni.setEcoding(this.ecoding);
		String html = null;
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("无法从该链接获取到任何东西：" + url);
			// This return skips the final status update, so the record stays flagged as
			// downloading.
			return;
		}
		ArrayList<String> als = tools.getByREX(html, "<a[^<>]*pagelink[^<>]*>[^<>]*</a\\s*>");
		for (int i = 0; i < als.size(); i++) {
			LinkTag lt = tools.getLinkTagFromLinkStr(als.get(i), url);
			// The full-width colon becomes "(" and ")" is appended, so "A：B" turns into "A(B)".
			String pageName = lt.getAttribute("linktxt").replace("：", "(") + ")";
			// 板面
			String pageUrl = lt.getLink();
			// 板面url
			String pageHtml;
			try {
				pageHtml = tools.getContent(pageUrl, ecoding);
			} catch (IOException e) {
				System.err.println("无法从该链接获取到任何东西：" + url);
				continue;
			}
			String pageImg = "";
			// 板面图片地址
			ArrayList<String> sl = new Tools().getByREX(pageHtml, "<img[^<>]*#pagepicmap[^<>]*>");
			// Only the last matching image is kept; with no match pageImg stays empty.
			for (int z = 0; z < sl.size(); z++) {
				pageImg = sl.get(z);
			}
			pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
			String fordel = getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}", this.getDni().getNewsDate().trim());
			// The folder path takes the issue date and replaces "{pageNum}/{webSite}" with the
			// pinyin of the page name stripped of its parentheses.
			fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());
			// 本地存放板面图片的路径
			System.out.println("下载图片：" + pageImg);
			try {
				// A failed image download is only logged, and the page's articles are still
				// processed.
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
			} catch (IOException e) {
				System.err.println("下载版面图片失败：" + url);
			}
			ArrayList<String> alss = tools.getByREX(pageHtml, "<a\\s+[^<>]*chaoyangribao.+?>[^<>]*</a\\s*>");
			CatchContentRex ccr = new CatchContentRex(this);
			ccr.textREX = "<div[^<>]*copytext[^<>]*>.+?</div\\s*>";
			for (int j = 0; j < alss.size(); j++) {
				String linkStr = alss.get(j);
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);
				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt").replace("·", "").replace("?", ""));
				news.setWebSite(ltp.getLink());
				news.setPageImageNet(pageImg);
				// The local image path drops the first two characters of the folder path.
				news.setPageImageLocal(fordel.substring(2) + "/" + tools.getFileNameOfUrl(pageImg));
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", "."));
				ccr.get(news, ecoding);
				ccr.save();
			}
		}
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

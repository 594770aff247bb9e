/*
 * Works as a downloader whose run handles one day's issue of a newspaper. It marks its progress
 * record as downloading, fetches the issue's front page and visits every section link found there.
 * For each section it saves the large page image into a folder built from the configured path
 * template. It then narrows the page to its navigation block and passes each article link to one
 * CatchContentRex, which fetches, cleans and saves the article. At the end the record gets a stop
 * time and is marked downloaded.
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

/**
 * 中国石化报，zp版本
 */
public class u4e2du56fdu77f3u5316u62a520110321 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	@Override
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// {linkdate} receives the news date unchanged, so the configured URL has to use the same
		// date format as that value.
		String url = dni.getNewspaperconfig().getPageUrlfront()
				.replace("{linkdate}", dni.getNewsDate());

		System.out.println("将要下载：" + url);

		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		// The detected encoding replaces the utf-8 default and is used for every later fetch in
		// this run.
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);

		String html = null;
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("无法从该链接获取到任何东西：" + url);
		}

		ArrayList<String> als = tools.getByREX(html,
				"<a\\s*[^<>]+id=pagelink[^<>]*>[^<>]+</a\\s*>");

		for (int i = 0; i < als.size(); i++) {

			// 这里取得了这个版面的名字
			LinkTag lt = tools.getLinkTagFromLinkStr(als.get(i), url);
			// The link text is the section number, so link text 3 gives 第3版.
			String pageName = "第" + lt.getAttribute("linktxt") + "版";
			String pageUrl = lt.getLink();

			String pageHtml = null;
			try {
				pageHtml = tools.getContent(pageUrl, ecoding);
			} catch (IOException e) {
				System.err.println("无法从该版面获取到任何东西：" + pageUrl);
				continue;
			}

			// 这里取得了这个版面的图片
			String pageImg = "";
			ArrayList<String> sl = new Tools().getByREX(pageHtml,
					"<img[^<>]+PagePicMap[^<>]*>");

			// Only the last matching image tag is kept; if nothing matches, pageImg stays empty.
			for (int z = 0; z < sl.size(); z++) {
				pageImg = sl.get(z);
			}
			pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);

			// 处理这个版面的本地保存目录。
			
			String fordel = getDni().getNewspaperconfig().getImageLujingMoban()
					.replace("{date}", getDni().getNewsDate().trim());
			// Only the {pageNum}/{webSite} tail is replaced, using the pinyin of the section name
			// with its parentheses removed, so all articles in a section share one folder.
			fordel = fordel.replace("{pageNum}/{webSite}",
					new hanzi2pinyin().toPinyin(pageName.replace("(","").replace(")", "")).trim());
			
			// 保存这个版面的大图片。
			System.out.println("下载图片：" + pageImg);
			try {
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
			} catch (IOException e) {
				System.err.println("下载版面图片失败：" + pageImg);
			}

			// 在版面内容内，获取这个版面的所有新闻链接。
			pageHtml = tools.getStrByREX(pageHtml,
					"<div id=bmdh.+?<div id=bmdh");
			ArrayList<String> alss = tools
					.getByREX(
							pageHtml,
							"<a\\s*[^<>]+content[^<>]+>[^<>]*<div[^<>]*>[^<>]*</div\\s*>[^<>]*</a\\s*>");

			// 开始下载每一个新闻。
			CatchContentRex cc = new CatchContentRex(this);
			cc.textREX = "<td style=\"padding: 0px.+?</content>";
			cc.zuozheREX = "<author>.+?</author>";
			cc.xiaobiaoti1REX = "<subtitle>.+?</subtitle>";
			cc.xiaobiaoti2REX = "<introtitle>.+?</introtitle>";
			for (int j = 0; j < alss.size(); j++) {
				String linkStr = alss.get(j);
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);

				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt").replace("·", "")
						.replace("?", ""));
				news.setWebSite(ltp.getLink());
				news.setPageImageNet(pageImg);
				// substring(2) drops the first two characters of the folder path, so e:/img/x
				// becomes /img/x, and then the image file name is appended.
				news.setPageImageLocal(fordel.substring(2) + "/"
						+ tools.getFileNameOfUrl(pageImg));
				news.setDate(dni.getNewsDate().replace("-", ".")
						.replace("/", "."));

				// 抓取内容都不用自己动手，全都交给cc来做。

				cc.get(news, ecoding);
				String text = cc.news.getNewsText();
				text = text.replaceAll(
						"<td align=\"center\" class=\"others\">.+?</td></tr>",
						"").replaceAll("<iframe.+?</iframe\\s*>", "");
				cc.news.setNewsText(new String(text));
				cc.save();

			}
		}

		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

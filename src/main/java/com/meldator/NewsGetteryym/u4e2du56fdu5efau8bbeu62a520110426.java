/*
 * Crawls an issue whose index page already lists every page's articles inline, so no page URL is
 * fetched. The index is cut into one block per page, and each block supplies the page name and its
 * article links, all resolved against the index URL. For each article, a CatchContentRex with a
 * text regex and two subtitle regexes loads the article with its own detected charset. get2 then
 * runs on the loaded source, and save stores the result. Status flags are stored through dns
 * before and after the crawl.
 */
package com.meldator.NewsGetteryym;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

public class u4e2du56fdu5efau8bbeu62a520110426 extends InterfaceOfInfoDowloader {

	// 将报纸的正文抓取出来
	@Override
	public void run() {

		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		// 更新状态 set flag and time
		dns.udpate(dni);
		String url = "";
		// The date replaces {linkdate} unchanged, with no separator stripping.
		url = this.dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate());
		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		ecoding = de.getEcoding(url);
		dni.setEcoding(ecoding);
		String html = "";

		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("获取不到网址内容_______________" + url);
			// Returning here leaves the stored flag at "downloading", because the closing status
			// update is skipped.
			return;
		}

		// 每个版的内容
		ArrayList<String> als = tools
				.getByREX(
						html,
						"<P[^<>]*><FONT[^<>]*#5783cc.+?<TD[^<>]*></TD></TR></TBODY></TABLE></DIV>");

		for (int i = 0; i < als.size(); i++) {

			String pageImg = "";
			String fordel = "";
			String pagepdf = "";
			String pdffordel = "";
			// 拿到版面名字
			String pageLinkUrl = tools.getStrByREX(als.get(i),
					"<P[^<>]*><FONT[^<>]*#5783cc>[^<>]*</FONT></P>");

			LinkTag lt = tools.getLinkTagFromLinkStr(pageLinkUrl, url);
			// Trailing runs of three or more "&gt;" are removed, so "A1 News&gt;&gt;&gt;" becomes
			// "A1 News".
			String pageName = lt.getAttribute("linktxt").replaceAll("&gt;&gt;&gt;+", "").trim();

			// 获取每篇文章的连接
			ArrayList<String> alss = tools.getByREX(als.get(i),
					"<A\\s*class=title\\s*href[^<>]*content.+?</A>");
			// 准备抓正文
			CatchContentRex ccr = new CatchContentRex(this);
			ccr.textREX = "<P>.+?<!--/enpcontent-->";
			// 普通一级小标题
			ccr.xiaobiaoti1REX = "<P[^<>]*><FONT[^<>]*><B>[^<>]*</B></FONT> </P>";
			// 普通二级小标题1
			ccr.xiaobiaoti2REX = "<P[^<>]*><FONT[^<>]*#104171[^<>]*size=3><B>[^<>]*</B></FONT>   </P>";

			for (int j = 0; j < alss.size(); j++) {
				// 每条新闻的内容连接
				String linkStr = alss.get(j);

				// Article links sit in the index page, so they are resolved against the index URL.
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, url);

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
					news.setPagePdfLocal(pdffordel.substring(2) + "/"
							+ tools.getFileNameOfUrl(pagepdf));
				}

				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());

				// 获取正文内容
				ccr.getContent(news, de.getEcoding(ltp.getLink()));

				String zuiZhongYeMianSource = ccr.htmlSource;
				// An empty article source ends the whole run, not just this article: remaining
				// pages and the final "downloaded" update are skipped.
				if (zuiZhongYeMianSource == null || zuiZhongYeMianSource.trim().equals(""))
					return;

				// Order matters: getContent loads the source that is checked above, then get2 and
				// save run on the same extractor.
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

	private String ecoding = "utf-8";
	private Tools tools = new Tools();

}

/*
 * Downloads one day's edition of a newspaper site and saves each page's image, its PDF and every
 * article on it. The list of pages is not on the front page itself but inside an iframe on it. run
 * first marks the shared record dni as "downloading" and stores it through dns. It marks the
 * record "downloaded" only after every page has been processed. The encoding detected from the
 * front page is stored on dni and reused for every later fetch. For each page, one CatchContentRex
 * is set up; for each article it fetches the body, then the title, author and body text are
 * rebuilt before saving.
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
 * 这个是天水日报专用的工具。
 * 
 * 
 */
public class u5929u6c34u65e5u62a520110402 extends InterfaceOfInfoDowloader {
	/**
	 * Starts as utf-8, but run replaces it with the detected encoding before the first fetch.
	 */
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	@Override
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		// 下载，解析新闻

		// 发现网址前部
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}",
				dni.getNewsDate().replace("-", "").replace("/", ""));
		// The news date loses its '-' and '/' before filling {linkdate}, so a date written
		// YYYY-MM-DD becomes YYYYMMDD in the url.
		System.out.println("将要下载：" + url);

		// 检测网页编码
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);

		String html = null;
		try {
			html = tools.getContent(url, ecoding);// 获得网页源码
		} catch (IOException e) {
			System.out.println("无法从这个网址获取任何内容：" + url);
			// Returning here skips the final update, so dni keeps the "downloading" flag.
			return;
		}

		// 发现网页主结构中的iframe；
		String iframe = tools.getStrByREX(html,
				"<\\s*iframe[^<>]+>[^<>]+</iframe>");
		System.out.println("");

		// 把真正的链接地址提取出来（版面页是放在iframe里面的）
		String ifstr = iframe.replace("iframe", "img");// iframe和img的提取方式几乎是一样的，只要把字符“iframe”换成“img”就可以
		// The src is resolved against the front-page url, and that resolved address is later the
		// base for the page links.
		String ifurl = tools.getSrcFromImgtag(ifstr, url);
		String ifhtml = null;
		try {
			ifhtml = tools.getContent(ifurl, ecoding);// 获得iframe页面的源码
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 在iframe页面源码中提取出全部版面链接
		ArrayList<String> al = tools.getByREX(ifhtml,
				"<\\s*a\\s+[^<>]+blank\">[^<>]+</A>");// 版面列表

		for (int y = 0; y < al.size(); y++) {
			// 接下来开始一个版面、一个版面的下载。
			LinkTag lt = tools.getLinkTagFromLinkStr(al.get(y), ifurl);
			// The ':' becomes '(' and a ')' is appended, so the link text "01:X" becomes the
			// prefix followed by "01(X)".
			String pageName = "第"
					+ lt.getAttribute("linktxt").replace(":", "(") + ")"; // 获得第几版（如：“版面名称”="01:第一版要闻 "）
			String pageUrl = lt.getLink();

			String pageHtml = null;
			try {
				pageHtml = tools.getContent(pageUrl, ecoding);// 获得网页源码
			} catch (IOException e) {
				e.printStackTrace();
			}

			String pageImg = "";
			ArrayList<String> sl = new Tools().getByREX(pageHtml,
					"<\\s*img\\s*[^<>]+#PageMap[^<>]*>");
			// Only the last matching img survives; with no match pageImg stays "" before src
			// extraction.
			for (int z = 0; z < sl.size(); z++) {
				pageImg = sl.get(z);
			}
			pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);

			// {date} takes the trimmed news date. The whole "{pageNum}/{webSite}" pair is replaced
			// by the pinyin of the page name without parentheses, so each page gets a single
			// folder segment.
			String fordel = getDni().getNewspaperconfig().getImageLujingMoban()
					.replace("{date}", this.getDni().getNewsDate().trim());
			fordel = fordel
					.replace("{pageNum}/{webSite}", new hanzi2pinyin()
							.toPinyin(
									pageName.replace("(", "").replace(")", ""))
							.trim()); // 转换成拼音，用来作为文件夹名称的一部分

			// 下载该版的图片
			System.out.println("下载图片：" + pageImg);
			try {
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
			} catch (IOException e) {
				System.err.println("版面图片下载失败.." + pageImg);
			}

			String pagepdf = new Tools()
					.getStrByREX(pageHtml,
							"<\\s*a\\s*[^<>]+\\.pdf[^<>]*>.+?<\\s*/\\s*a\\s*>"); // 取PDF链接
			LinkTag pdflt = tools.getLinkTagFromLinkStr(pagepdf, pageUrl);

			String pdfurl = pdflt.getLink(); // pdf地址

			// This differs from the image folder only if the template contains "/imagepage/".
			String pdffordel = fordel.replace("/imagepage/", "/bzpdf/");

			// 下载该版面pdf
			System.out.println("下载pdf：" + pagepdf);
			try {
				tools.saveFile(pdfurl, pdffordel, tools.getFileNameOfUrl(pdfurl));
			} catch (IOException e) {
				System.err.println("pdf下载失败.." + pdfurl);
			}

			ArrayList<String> alss = tools.getByREX(pageHtml,
					"<\\s*a\\s*[^<>]+blank\">[^<>]*</a>");// 一张版面的所有链接

			// One instance per page; textREX must be set before getContent is called for any
			// article.
			CatchContentRex ccr = new CatchContentRex(this);
			ccr.textREX = "<table border=\"0\" align=\"center\"[^<>]+>.+?<BR>\\s*</SPAN>";

			for (int j = 0; j < alss.size(); j++) {
				// 每一个新闻
				String linkStr = alss.get(j);
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);

				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt").trim());
				news.setWebSite(ltp.getLink()); // 当前新闻的网址
				news.setPageImageNet(pageImg);// 版面图片
				// substring(2) drops the first two characters of the folder path to form the
				// stored local path.
				news.setPageImageLocal(fordel.substring(2) + "/"
						+ tools.getFileNameOfUrl(pageImg));
				news.setUrlOfPdf(pdfurl); // pdf网址
				news.setPagePdfLocal(pdffordel.substring(2) + "/"
						+ tools.getFileNameOfUrl(pdfurl));
				// Both '-' and '/' become '.', so YYYY-MM-DD is stored as YYYY.MM.DD.
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());

				// 获得新闻主体内容
				ccr.getContent(news, ecoding);

				String htmlsString = ccr.htmlSource;

				// This return ends the whole run, not just this article, so the remaining articles
				// and pages are skipped and dni is never marked downloaded.
				if (htmlsString == null || htmlsString.trim().equals("")) { // 如果获取不到新闻源码了，就直接跳出不继续了
					return;
				}

				// 先去除**
				ccr.htmlSource = ccr.htmlSource.replaceAll(
						"(?i)<img[^<>]+\\*\\*[^<>]+>", "");
				// Refreshed so the subtitle search below works on the source with those img tags
				// removed.
				htmlsString = ccr.htmlSource;

				// 选出作者
				ccr.get2();

				String zhengbiaoti1 = "";
				String zhengbiaoti2 = "";
				String zhengbiaotiString = ltp.getAttribute("linktxt").trim();

				// 提取小标题

				ArrayList<String> xiaobiaoti = tools.getByREX(htmlsString,
						"FAMILY: \u9ed1\u4f53\">[^\\\\]+?</span>");

				// 整理大小标题和整标题
				for (int i = 0; i < xiaobiaoti.size(); i++) {
					// The match starts mid-tag, so "<" is prepended before stripping. The first
					// match leads the title; each later match overwrites the trailing part, so
					// only the last one is kept.
					if (i == 0) {
						zhengbiaoti1 = tools.Html2Text("<" + xiaobiaoti.get(i));
					} else {
						zhengbiaoti2 = tools.Html2Text("<" + xiaobiaoti.get(i));
					}
				}

				// 拼凑整标题
				zhengbiaotiString = (zhengbiaoti1 + "   " + zhengbiaotiString
						+ "   " + zhengbiaoti2).replaceAll("\\s+", "   ").trim();

				// Whitespace runs become three spaces. When there are no subtitles, trim removes
				// the padding left around the link text.
				System.out.println("完整篇名=" + zhengbiaotiString);
				ccr.news.setTitle(zhengbiaotiString);
				
				//去除新闻体中的作者
				String zhengwenLinshi = ccr.news.getNewsText();
				// An empty body also ends the entire run.
				if(zhengwenLinshi==null||zhengwenLinshi.trim().equals("")){
					return;
				}
				
				// 先取出作者
				String zuozheString = tools.getStrByREX(ccr.news
								.getNewsText(),
						"<\\s*SPAN[^<>]+FloatTitle[^<>]*>[^<>]*((<\\s*/\\s*SPAN\\s*>)|(<\\s*br\\s*>))");
				// The author is set only when the FloatTitle span is found; otherwise whatever
				// get2 produced stays.
				if(zuozheString!=null&&!zuozheString.trim().equals("")){
					zuozheString = tools.Html2Text(zuozheString);
					ccr.news.setAuthor(zuozheString);
				}
				
				//去掉作者
				zhengwenLinshi = zhengwenLinshi.replaceAll("(?i)<\\s*SPAN[^<>]+FloatTitle[^<>]*>[^<>]*((<\\s*/\\s*SPAN\\s*>)|(<\\s*br\\s*>))", "");
				ccr.news.setNewsText(zhengwenLinshi);
				
				
				ccr.save();
			}

		}

		// Reached only when no early return happened on any page.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);

	}

}

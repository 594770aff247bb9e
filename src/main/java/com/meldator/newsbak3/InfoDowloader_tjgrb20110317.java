/*
 * Downloads one dated newspaper issue and records its progress on the inherited dni task record,
 * which dns.udpate persists when the thread starts and again when it ends. The front page's
 * encoding is detected first and reused for every later fetch. Page links are picked out of the
 * front page by regex. For each page, its picture is saved to a pinyin-named folder, and every
 * article link on that page becomes a News object passed to CatchContent. Both catches swallow
 * exceptions raised in the try, so the final status update still runs after a failure.
 */
package com.meldator.newsbak3;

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

public class InfoDowloader_tjgrb20110317 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	public void run() {
		// 如果线程开始，修改此线程状态为正在下载
		Date date = new Date();
		// The status is saved before any network work, so the record shows this thread as
		// downloading while fetches are in progress.
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		// 替换处要下载的报纸首页URL
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate().replace("-", "_"));
		// The {linkdate} placeholder above takes the issue date with dashes turned into
		// underscores, e.g. 2011-03-17 becomes 2011_03_17.
		System.out.println("将要下载：" + url);

		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		// Only the front page is probed for its encoding; the result is stored on dni and used for
		// every page and article request below.
		ecoding = de.getEcoding();
		System.out.println("探测编码========" + ecoding);
		dni.setEcoding(ecoding);
		try {
			System.out.println("ecoding=============" + ecoding);
			String html = tools.getContent(url, ecoding);
			// 获得所有的节点
			ArrayList<String> als = tools.getByREX(html,
					"<\\s*a\\s*href\\s*=[^<>]+style\\s*=\\s*'\\s*text-decoration:none\\s*;\\s*'[^<>]+>[^<>]+<\\/a>");
			// Page links are the anchors with an inline text-decoration:none style; if the front
			// page has none, no pages are processed.
			for (int i = 0; i < als.size(); i++) {
				// 从节点文字中获得版名和链接
				LinkTag lt = tools.getLinkTagFromLinkStr(als.get(i), url);
				// 获得版名替换符
				String pageName = "第" + lt.getAttribute("linktxt") + "版";
				// 获得链接替换符
				String pageUrl = lt.getLink();
				// *********获得版图片的链接********
				String pageHtml = tools.getContent(pageUrl, ecoding);
				String pageImg = "";
				ArrayList<String> sl = new Tools()
						.getByREX(
								pageHtml,
								"<\\s*img\\s*[^<>]+PagePicMap[^<>]*>");
				// When several img tags mention PagePicMap, the loop leaves the last one in
				// pageImg; with no match, pageImg stays empty when passed to getSrcFromImgtag.
				for (int z = 0; z < sl.size(); z++) {
					pageImg = sl.get(z);
				}
				pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
				// 获得版图片将要保存的文件夹路径
				String fordel = this.getDni().getNewspaperconfig()
						.getImageLujingMoban().replace("{date}",
								this.getDni().getNewsDate().trim());
				// 获得版名替换掉文件夹中的版名替换符
				fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin()
						.toPinyin(pageName.replace("(", "").replace(")", ""))
						.trim());
				// fordel is the image path template with {date} filled in and the literal
				// "{pageNum}/{webSite}" replaced by the pinyin of the page name, with parentheses
				// removed.
				System.out.println("下载图片：" + pageImg);
				// 下载这个版的图片
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
				// 获得本版的所有新闻的网址
				ArrayList<String> alss = tools
						.getByREX(
								pageHtml,
								"<\\s*li\\s*>\\s*<\\s*a[^<>]+>[^<>]+<\\s*\\/\\s*a\\s*>\\s*<\\s*\\/\\s*li\\s*>");
				// One CatchContent is configured per page and reused for every article on that
				// page.
				CatchContent cc = new CatchContent(this);
				cc.xiaobiaoti2X = "<H2>";
				cc.xiaobiaoti2Y = "</H2>";
				cc.textX = "<DIV class=c_c style=\"TEXT-ALIGN: left\">";
				cc.textY = "</div><div class='layout3'>";
				cc.zuozheX = "<DIV class=lai><SPAN>";
				cc.zuozheY = "</DIV>";
				// 循环每条新闻进入新闻内容的获得和保存
				for (int j = 0; j < alss.size(); j++) {
					// 获得新闻的链接替换符
					String linkStr = alss.get(j).replace("<li>", "").replace(
							"</li>", "");
					LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);
					News news = new News();
					news.setPageNum(pageName);
					news.setTitle(ltp.getAttribute("linktxt"));
					news.setWebSite(ltp.getLink());
					news.setPageImageNet(pageImg);
					// substring(2) drops the first two characters of the folder path; a path
					// shorter than two characters throws and ends the whole issue.
					news.setPageImageLocal(fordel.substring(2) + "/"
							+ tools.getFileNameOfUrl(pageImg));
					// Dashes and slashes in the date become dots, e.g. 2011-03-17 becomes
					// 2011.03.17.
					news.setDate(dni.getNewsDate().replace("-", ".").replace(
							"/", ".").trim());
					cc.get(news, ecoding);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached after either catch, so an issue that failed partway is still stamped with a stop
		// time and marked downloaded.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

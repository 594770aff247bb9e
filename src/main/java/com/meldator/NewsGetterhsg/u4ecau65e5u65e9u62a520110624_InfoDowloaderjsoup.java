/*
 * Downloads one dated edition with Jsoup and hands each article to CatchContentRex, which fetches,
 * extracts and saves it. run marks the node as downloading, loads the front page and keeps only
 * anchors whose HTML mentions "node" or "pagelink" and whose text holds a colon. For each new page
 * it normalises the page name, saves the page image and pdf found by regex, and walks the page's
 * area tags that point at content. Each article gets its own clone of a per-page News template.
 * The node is marked downloaded only if the front page loaded.
 */
package com.meldator.NewsGetterhsg;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;

import java.io.IOException;
import java.net.URL;
import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class u4ecau65e5u65e9u62a520110624_InfoDowloaderjsoup extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();
	/**
	 * Turns page names into pinyin for folder names.
	 */
	private hanzi2pinyin hp=new hanzi2pinyin();

	@Override
	public void run() {

		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate());
		System.out.println("将要下载：" + url);

		// 常用变量
		String html = null;
		Document doc = null;
		try {
			// 3000 ms timeout; failure ends run without a stop time or the downloaded flag.
			doc = Jsoup.parse(new URL(url), 3000);
			html = doc.outerHtml();
		} catch (IOException e1) {

			System.err.println("无法从该网址获取到任何东西:" + url + ":" + e1.getMessage());
			return;
		}

		// 1. 把数据导入到原始的News对象中
		Elements als = doc.getElementsByTag("a");

		CatchContentRex ccr = new CatchContentRex(this);
		// The body pattern comes from the config; title, pretitle, subtitle and author are matched
		// by their class markers.
		ccr.textREX = dni.getNewspaperconfig().getStartText();
		ccr.biaotiREX = "<[^>]+main-article-title[^>]*>.+?</h1>";
		ccr.xiaobiaoti1REX = "<[^>]+main-article-pretitle[^>]*>.*?</h3>";
		ccr.xiaobiaoti2REX = "<[^>]+main-article-subtitle[^>]*>.*?</h3>";
		ccr.zuozheREX = "<[^>]+main-article-author[^>*]>.*?</h6>";

		// Fetched page links are joined with "#"; contains is a substring test.
		String noRepate = "";
		for (int i = 0; i < als.size(); i++) {
			Element link = als.get(i);

			// 版面连接
			if (!(link.outerHtml().contains("node") || link.outerHtml().contains("pagelink"))) {
				continue;
			}

			String nodeName = link.text();
			String nodeLink = link.attr("abs:href");
			// 页面不重复下载，且是版面信息
			if (noRepate.contains(nodeLink) || (!(nodeName.contains(":") || nodeName.contains("："))))
				continue;

			// 将版面名称规范为“第X版(名称)”的形式
			nodeName = nodeName.replace("第", "").replace("版:", ":").replace("版：", "：").replace("\\", ";");
			nodeName = "第" + nodeName.replace(":", "版(").replace("：", "版(").
					replace(" ", "").trim() + ")";
			System.out.println("###############版面:" + nodeName + ":" + nodeLink);

			String nodeHtml = null;
			Document docs = null;
			try {
				// A page that fails to load is skipped and not recorded, so a later anchor with
				// the same link retries it.
				docs = Jsoup.parse(new URL(nodeLink), 30000);
				nodeHtml = docs.outerHtml();
			} catch (IOException e1) {

				System.err.println("无法从该网址获取到任何东西2:" + url + ":" + e1.getMessage());
				continue;
			}

			// 表示已经下载下来
			noRepate += "#" + nodeLink;

			News news = new News();
			// Separators become dots, e.g. "2011-06-24" becomes "2011.06.24".
			news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
			news.setPageNum(nodeName);
			// The literal "{pageNum}/{webSite}" is replaced by the pinyin of the page name without
			// brackets.
			String folder = dni.getNewspaperconfig().getImageLujingMoban().
					replace("{date}", dni.getNewsDate().trim()).
					replace("{pageNum}/{webSite}",
							hp.toPinyin(nodeName.replace("(", "").replace(")", "")).trim());

			// Finds an img tag marked PagePicMap or imgPage; its src is resolved against the page
			// link.
			String nodeImg = tools.getStrByREX(nodeHtml, "<img\\s+[^<>]*((PagePicMap)|(imgPage))[^<>]*>");
			if (nodeImg != null && !nodeImg.trim().equals("")) {

				// 获取到 版面图片
				nodeImg = tools.getSrcFromImgtag(nodeImg, nodeLink);
				try {
					System.out.println("开始下载版面图片：" + nodeImg);
					tools.saveFile(nodeImg, folder, tools.getFileNameOfUrl(nodeImg));
				} catch (IOException e) {

					System.err.println("下载版面图片失败：" + nodeImg);

				}
				// Paths are set even when the save failed.
				news.setPageImageNet(nodeImg);
				news.setPageImageLocal(folder.substring(2) + "/" + tools.getFileNameOfUrl(nodeImg));

			}

			String nodePdf = tools.getStrByREX(nodeHtml, "<a\\s+[^<>]+\\.pdf[^<>]*>");
			if (nodePdf != null) {
				// "</a>" is appended so the matched opening tag parses as a link.
				nodePdf = tools.getLinkTagFromLinkStr(nodePdf + "</a>", nodeLink).getLink();
				try {
					System.out.println("开始下载pdf：" + nodePdf);
					// Only this page's folder variable changes; the next page rebuilds it from the
					// template.
					folder = folder.replace("/imagepage/", "/bzpdf/");
					tools.saveFile(nodePdf, folder, tools.getFileNameOfUrl(nodePdf));
				} catch (IOException e) {

					System.err.println("下载版面pdf失败：" + nodePdf);

				}
				news.setPagePdfLocal(folder.substring(2) + "/" + tools.getFileNameOfUrl(nodePdf));
				news.setUrlOfPdf(nodePdf);
			}
			Element links;
			// Articles are taken from image-map area tags.
			Elements els = docs.getElementsByTag("Area");
			News news1 = null;
			for (int j = 0; j < els.size(); j++) {
				links = els.get(j);

				// 只处理新闻内容链接
				if (!links.outerHtml().contains("content")) {

					continue;
				}

				System.out.println("新闻标题：" + links.text() + "\n" + "新闻链接：" + links.attr("abs:href"));
				news.setWebSite(links.attr("abs:href"));
				news.setTitle(links.text());

				try {
					// Cloned so each CatchContentRex call gets its own News while the template
					// keeps being reused.
					news1 = news.clone();
				} catch (CloneNotSupportedException e) {

					System.err.println("克隆news失败：" + news.getWebSite());
					continue;
				}
				// get fills the clone and save stores it, so the two calls must stay in this
				// order.
				ccr.get(news1, ecoding);
				ccr.save();

			}

		}

		// 已经下载完成
		Date dateEnd = new Date();

		// Marks the node downloaded after all pages.
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);

	}// run Method
}

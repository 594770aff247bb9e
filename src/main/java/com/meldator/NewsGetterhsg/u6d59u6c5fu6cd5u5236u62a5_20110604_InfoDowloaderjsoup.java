/*
 * Downloads one newspaper issue for the node's date with Jsoup. run fetches the front page, keeps
 * anchors whose HTML mentions "node" or "pagelink" and whose text has a colon, and rewrites each
 * label into a page name. For every page it saves the page image and PDF, then passes each article
 * link containing "content" to a CatchContentRex configured once with comment-delimited regexes.
 * dni and dns are inherited; if the front page cannot be fetched, run returns and the node stays
 * marked downloading.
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

import org.htmlparser.tags.LinkTag;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class u6d59u6c5fu6cd5u5236u62a5_20110604_InfoDowloaderjsoup extends
		InterfaceOfInfoDowloader {
	/**
	 * Fixed encoding handed to CatchContentRex for every article.
	 */
	private String ecoding = "utf-8";
	private Tools tools = new Tools();
	/**
	 * Converts page labels to pinyin so they can serve as folder names.
	 */
	private hanzi2pinyin hp = new hanzi2pinyin();

	@Override
	public void run() {
		java.util.Date date = new java.util.Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		// The date replaces {linkdate} unchanged, with its separators kept.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate());
		System.out.println("将要下载：" + url);
		String html = null;
		Document doc = null;
		try {
			doc = Jsoup.parse(new URL(url), 3000);
			html = doc.outerHtml();
		} catch (IOException e) {
			System.err.println("无法从该网址获取到任何东西:" + url + ":" + e.getMessage());
			return;
		}

		// 获取到所有的a标签
		Elements als = doc.getElementsByTag("a");

		// 准备保存新闻
		CatchContentRex ccr = new CatchContentRex(this);
		// The same extractor and regexes serve every article; the three patterns match the npm
		// comment markers around pretitle, subtitle and author.
		ccr.textREX = dni.getNewspaperconfig().getStartText();
		ccr.xiaobiaoti1REX = "<!--<npm:article-pretitle>-->.*?<!--</npm:article-pretitle>-->";
		ccr.xiaobiaoti2REX = "<!--<npm:article-subtitle>-->.*?<!--</npm:article-subtitle>-->";
		ccr.zuozheREX = "<!--<npm:article-author>-->.*?<!--</npm:article-author>-->";

		// Visited page links joined with "#"; the contains check is a substring test, so a link
		// contained in an earlier one is also skipped.
		String noRepate = "";
		for (int i = 0; i < als.size(); i++) {
			Element link = als.get(i);

			// 获取到版面的a链接
			if (!link.outerHtml().contains("node")
					&& !link.outerHtml().contains("pagelink")) {
				continue;
			}
			String nodeName = link.text();
			String nodeLink = link.attr("abs:href");

			if (noRepate.contains(nodeLink)) {
				continue;
			}
			if(!nodeName.contains(":")&&!nodeName.contains("：")){continue;}
			// E.g. "第01版:要闻" becomes "01:要闻" and then "第01版(要闻)"; a full-width colon goes the same
			// way and backslashes become ";".
			nodeName = nodeName.replace("第", "").replace("版:", ":").replace(
					"版：", "：").replace("\\", ";");
			nodeName = "第"
					+ nodeName.replace(":", "版(").replace("：", "版(").replace(" ",
							"").trim() + ")";

			System.out.println("###############版面:" + nodeName + ":" + nodeLink);
			// 版面的html
			String nodeHtml = null;
			Document docs = null;
			try {
				// A page that fails to load is skipped before it is recorded, so a later link to
				// it is tried again.
				docs = Jsoup.parse(new URL(nodeLink), 30000);
				nodeHtml = docs.outerHtml();
			} catch (IOException e) {
				System.err.println("无法从该网址获取到任何东西2:" + url + ":" + e.getMessage());
				continue;
			}
			noRepate += "#" + nodeLink;
			// One News per page holds the page-level fields; articles get clones of it.
			News news = new News();
			news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".")
					.trim());
			news.setPageNum(nodeName);
			// 如果有版面图片就下载下来
			String folder = dni.getNewspaperconfig().getImageLujingMoban()
					.replace("{date}", dni.getNewsDate().trim()).replace(
							"{pageNum}/{webSite}",
							hp.toPinyin(
									nodeName.replace("(", "").replace(")", "")
											.replace("/", "").replace("\\", ""))
									.trim());
			// Takes the first img tag that mentions PagePicMap or imgPage as the page image.
			String nodeImg = tools
					.getStrByREX(nodeHtml,
							"<img\\s+[^<>]*((PagePicMap)|(imgPage))[^<>]*>");

			if (nodeImg != null && !nodeImg.trim().equals("")) {
				nodeImg = tools.getSrcFromImgtag(nodeImg, nodeLink);
				try {
					System.out.println("开始下载版面图片：" + nodeImg);
					tools.saveFile(nodeImg, folder, tools
							.getFileNameOfUrl(nodeImg));
				} catch (IOException e) {
					System.err.println("下载版面图片失败：" + nodeImg);
				}
				news.setPageImageNet(nodeImg);
				// Drops the first two characters of the folder to form the stored relative path.
				news.setPageImageLocal(folder.substring(2) + "/"
						+ tools.getFileNameOfUrl(nodeImg));
			}
			// 如果有版面pdf就下载下来
			String nodePdf = tools.getStrByREX(nodeHtml,
					"<a\\s+[^<>]+\\.pdf[^<>]*>");

			if (nodePdf != null) {
				LinkTag linktag = tools.getLinkTagFromLinkStr(nodePdf
						+ "</a>", nodeLink);
				nodePdf = linktag.getLink();
				try {
					System.out.println("开始下载pdf：" + nodePdf);
					// Reassigns folder so the PDF goes to a bzpdf directory; the page image path
					// was already recorded from the imagepage folder.
					folder = folder.replace("/imagepage/", "/bzpdf/");
					tools.saveFile(nodePdf, folder, tools
							.getFileNameOfUrl(nodePdf));
				} catch (IOException e) {
					System.err.println("下载版面pdf失败：" + nodePdf);
				}
				// The local PDF path is recorded whether or not saveFile succeeded.
				news.setPagePdfLocal(folder.substring(2) + "/"
						+ tools.getFileNameOfUrl(nodePdf));
				news.setUrlOfPdf(nodePdf);
			}

			// 获取具体某个新闻文章的url
			Elements newsAls = docs.getElementsByTag("a");
			// 开始爬取所有文章
			for (int j = 0; j < newsAls.size(); j++) {
				Element links = newsAls.get(j);
				// 符合要求的文章的链接
				if (!links.outerHtml().contains("content")) {
					continue;
				}
				System.out.println("新闻标题：" + links.text() + "\n新闻链接："
						+ links.attr("abs:href"));
				news.setWebSite(links.attr("abs:href"));

				news.setTitle(links.text());

				// Cloning gives the extractor its own copy, because news is overwritten by the
				// next article.
				News news1 = null;
				try {
					news1 = news.clone();
				} catch (CloneNotSupportedException e) {
					System.err.println("克隆nius失败：" + news.getWebSite());
					continue;
				}
				// For each article the extractor is called in this order: getContent, get2, then
				// save.
				ccr.getContent(news1, ecoding);
				ccr.get2();
				ccr.save();
			}

		}
		// Reached only after the front page loaded, so only then is the node marked downloaded.
		java.util.Date dateEnd = new java.util.Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

/*
 * Downloads one dated newspaper issue. The issue date fills the homepage URL template, and
 * homepage anchors mentioning "node" or "pagelink" lead to page nodes. For each distinct page, its
 * HTML is fetched, the page image and PDF are saved, and article links are gathered from a
 * title-navigation block plus image-map areas. Each article gets a clone of a page-level News bean
 * and is fetched and saved by a CatchContentRex that uses the config's start-text pattern and
 * fixed intro-title, subtitle and author tag patterns. The status object is marked "downloading"
 * first and "downloaded" with a stop time at the end.
 */
package com.meldator.NewsGetterhsg;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

public class u6559u80b2u65f6u62a520110803_u7248u56fe_u5bfcu822a_InfoDowloaderRex extends InterfaceOfInfoDowloader {
	// 默认的utf8编码
	private String ecoding = "utf-8";
	// 读页面需要的工具类
	private Tools tools = new Tools();
	// 汉字转拼音所需要的工具
	private hanzi2pinyin hp = new hanzi2pinyin();

	@Override
	public void run() {
		// 记录开始时间
		Date date = new Date();
		// The status is persisted before any fetch, so if the homepage fetch fails and the method
		// returns, the flag stays "downloading" with no stop time.
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// 待访问的URL
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate());
		System.out.println("将要下载：" + url);
		// 缓存的报纸首页
		String html = null;
		try {
			System.out.println("编码格式====" + ecoding);
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("无法从该网址获取到任何东西:" + url + ":"
					+ e.getMessage());
			return;
		}
		ArrayList<String> als = tools.getByREX(html, "<a\\s+.+?>.*?</a\\s*>");
		// 对具体的新闻进行下载下来通用模块
		CatchContentRex ccr = new CatchContentRex(this);
		ccr.textREX = dni.getNewspaperconfig().getStartText();
		ccr.xiaobiaoti1REX = "((<founder-introtitle\\s*>)|(<introtitle\\s*>)).*?((</introtitle\\s*>)|(</founder-introtitle\\s*>))";
		ccr.xiaobiaoti2REX = "((<founder-subtitle\\s*>)|(<subtitle\\s*>)).*?((</subtitle\\s*>)|(</founder-subtitle\\s*>))";
		ccr.zuozheREX = "((<founder-author\\s*>)|(<author\\s*>)).*?((</author\\s*>)|(</founder-author\\s*>))";
		// Visited page links joined with "#". The duplicate test is a substring check, and a link
		// is added only after its page loads, so a failed page can be retried by a later anchor.
		String noRepate = "";
		for (int i = 0; i < als.size(); i++) {
			String pageStr = als.get(i);
			// 访问node连接
			if (pageStr.contains("node") || pageStr.contains("pagelink")) {
				LinkTag lt = tools.getLinkTagFromLinkStr(pageStr, url);
				System.out.println("获取到的连接：" + pageStr);
				String nodeName = lt.getAttribute("linktxt").replaceAll("\\s*",
						"");
				String nodeLink = lt.getLink().replace("node_", "") + "l";
				if (!noRepate.contains(nodeLink)) {// 不重复才使用
					// Link text, stripped of whitespace, must hold a colon. E.g. "第01版:要闻" loses
					// "第", "版:" becomes ":" giving "01:要闻", then the name becomes "第01版(要闻)".
					if (nodeName.contains(":") || nodeName.contains("：")) {// 只有日版面才触发
						nodeName = nodeName.replace("第", "").replace("版:", ":")
								.replace("版：", "：").replace("\\", ";");
						nodeName = "第"
								+ nodeName.replace(":", "版(").replace("：", "版(")
										.replace(" ", "").trim() + ")";
						System.out.println("###############版面:" + nodeName
								+ ":" + nodeLink);
						// 版面的html
						String nodeHtml = null;
						try {
							nodeHtml = tools.getContent(nodeLink, ecoding);
						} catch (IOException e) {
							System.err.println("无法从该网址获取到任何东西2:" + url + ":"
									+ e.getMessage());
							continue;
						}
						noRepate += "#" + nodeLink;
						// 表示每个新闻基本信息的bean
						News news = new News();
						news.setDate(dni.getNewsDate().replace("-", ".")
								.replace("/", ".").trim());
						// 设置版名
						news.setPageNum(nodeName.replace("&middot;", "·"));
						// 设置图片，pdf的本地化路径,文件夹
						String folder = dni.getNewspaperconfig()
								.getImageLujingMoban().replace("{date}",
										dni.getNewsDate().trim()).replace(
										"{pageNum}/{webSite}",
										hp.toPinyin(
												nodeName.replace("(", "")
														.replace(")", ""))
												.trim());
						// 下载版面图片并设置
						String nodeImg = tools.getStrByREX(nodeHtml,
								"<img\\s+[^<>]*#PagePicMap[^<>]*>");
						// The image is saved into the template folder, with {date} set to the
						// issue date and {pageNum}/{webSite} set to the pinyin of the page name
						// without parentheses. A failed download is only logged, but the URL and
						// local path are still recorded.
						if (nodeImg != null && !nodeImg.trim().equals("")) {
							nodeImg = tools.getSrcFromImgtag(nodeImg, nodeLink);
							// 下载，并设置网络url和本地路径
							try {
								System.out.println("开始下载版面图片：" + nodeImg);
								tools.saveFile(nodeImg, folder, tools
										.getFileNameOfUrl(nodeImg));
							} catch (IOException e) {
								System.err.println("下载版面图片失败：" + nodeImg);
							}
							news.setPageImageNet(nodeImg);
							// The stored local path drops the first two characters of the folder.
							news.setPageImageLocal(folder.substring(2) + "/"
									+ tools.getFileNameOfUrl(nodeImg));
						}
						// 下载版面pdf并设置
						String nodePdf = tools.getStrByREX(nodeHtml,
								"<a\\s+[^<>]+\\.pdf[^<>]*>");
						if (nodePdf != null) {
							nodePdf = tools.getLinkTagFromLinkStr(
									nodePdf + "</a>", nodeLink).getLink();
							try {
								System.out.println("开始下载pdf：" + nodePdf);
								// The folder swap runs before the save, so the PDF path set below
								// points at the PDF folder even when the download fails.
								folder = folder
										.replace("/imagepage/", "/bzpdf/");
								tools.saveFile(nodePdf, folder, tools
										.getFileNameOfUrl(nodePdf));
							} catch (IOException e) {
								System.err.println("下载版面pdf失败：" + nodePdf);
							}
							news.setPagePdfLocal(folder.substring(2) + "/"
									+ tools.getFileNameOfUrl(nodePdf));
							news.setUrlOfPdf(nodePdf);
						}
						// 开始找url
						ArrayList<String> Area = tools.getByREX(nodeHtml,
								"<Area\\s+[^<>]+content[^<>]*>");
						// Anchors are searched only inside the title-navigation block: either
						// between its comment markers, or from a 359-wide cell through two closing
						// TBODY tags.
						String nodeString = tools
								.getStrByREX(
										nodeHtml,
										"((<![^>]+标题导航[^>]+>.+?<![^>]+标题导航\\s*END[^>]+>)|(<td\\s*width=((359)|(\"359))[^>]+>.+?</TBODY>.+?</TBODY>))");
						// 获取所有文章的连接
						ArrayList<String> newsAls = tools.getByREX(nodeString,
								"<a\\s+[^<>]+content[^<>]*>.*?</a\\s*>");
						String norepateString = "";
						for (String newsStr : newsAls) {
							LinkTag newsLt = tools.getLinkTagFromLinkStr(
									newsStr, nodeLink);
							norepateString += newsLt.getLink();
						}
						// Image-map Area tags with "content" become anchors ("Area" to "a", plus
						// "</a>"). They are added only when their link is not already in the
						// concatenated link string, so articles reachable only from the map are
						// also downloaded.
						for (int j = 0; j < Area.size(); j++) {
							String Str = Area.get(j).replace("Area", "a")
									+ "</a>";
							LinkTag Arealt = tools.getLinkTagFromLinkStr(Str,
									nodeLink);
							String Are = Arealt.getLink();
							if (!norepateString.contains(Are)) {
								norepateString += Are;
								newsAls.add(Str);
							}
						}

						// 开始处理每条新闻
						for (String newsStr : newsAls) {
							LinkTag newsLt = tools.getLinkTagFromLinkStr(
									newsStr, nodeLink);
							// 设置网址
							news.setWebSite(newsLt.getLink());
							// 设置标题
							String title = newsLt.getAttribute("linktxt");
							// An empty link text gets a placeholder title.
							if (title.equals("")) {
								title = "无标题";
							}
							news.setTitle(title);
							// 开始具体的访问
							News news1 = null;
							try {
								// Cloning keeps the shared page fields while giving each article
								// its own website and title; if cloning fails, the article is
								// skipped.
								news1 = news.clone();
							} catch (CloneNotSupportedException e) {
								System.err
										.println("克隆nius失败：" + news.getWebSite());
								continue;
							}
							// Per article, get fills the clone using the page encoding, then save
							// is called on the same CatchContentRex.
							ccr.get(news1, ecoding);
							ccr.save();
						}
					}
				}
			}
		}
		// 记录结束时间
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);

	}
}

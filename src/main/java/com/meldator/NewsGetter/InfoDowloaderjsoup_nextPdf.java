/*
 * Downloads one day's e-paper for the node in dni. It marks the node as downloading, fetches the
 * page index from the configured URL template and walks its anchors. Each anchor whose HTML
 * mentions "node" or "pagelink" and whose text has a colon is a page: its HTML is fetched, and the
 * page image and the next anchor (taken as the PDF) are saved under a folder built from the path
 * template. Each "content" link on the page becomes a cloned News that one shared CatchContentRex
 * extracts and saves. The node is then marked downloaded with its stop time.
 */
package com.meldator.NewsGetter;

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

/**
 * 按版面下载电子报的版面图片、pdf和新闻，pdf取版面链接后的下一个链接
 */
@SuppressWarnings("unused")
public class InfoDowloaderjsoup_nextPdf extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";// 编码格式
	private Tools tools = new Tools();
	private hanzi2pinyin hp = new hanzi2pinyin();

	public InfoDowloaderjsoup_nextPdf() {
		super();

	}

	/**
	 * 功能： 操作流程
	 */
	@Override
	public void run() {
		Date date = new Date();
		// Status is persisted through dns before any network work; if the index fetch below fails,
		// run returns without setting the flag to "downloaded".
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		// Only the {linkdate} placeholder is filled, with the news date exactly as stored in dni.
		final String url = dni.getNewspaperconfig().getPageUrlfront()
				.replace("{linkdate}", dni.getNewsDate());// 获得每日的新闻列表地址
		System.out.println("将要下载：" + url);
		String html = null;
		Document doc = null;
		try {
			// The index gets a 3-second timeout; each page below gets 30 seconds.
			doc = Jsoup.parse(new URL(url), 3000);
			html = doc.outerHtml();
		} catch (IOException e1) {
			System.err.println("无法从该网址获取到任何东西:" + url + ":" + e1.getMessage());
			return;
		}
		// 首先获得每个版面的名称和链接
		Elements als = doc.getElementsByTag("a");

		// One extractor serves every article; its patterns are set once here and match the
		// intro-title, subtitle and author tags, with or without the "founder-" prefix.
		CatchContentRex ccr = new CatchContentRex(this);
		ccr.textREX = dni.getNewspaperconfig().getStartText();
		ccr.xiaobiaoti1REX = "((<founder-introtitle\\s*>)|(<introtitle\\s*>)).*?((</introtitle\\s*>)|(</founder-introtitle\\s*>))";
		ccr.xiaobiaoti2REX = "((<founder-subtitle\\s*>)|(<subtitle\\s*>)).*?((</subtitle\\s*>)|(</founder-subtitle\\s*>))";
		ccr.zuozheREX = "((<founder-author\\s*>)|(<author\\s*>)).*?((</author\\s*>)|(</founder-author\\s*>))";

		// Holds "#"+link for each page fetched; because the check is contains(), a link that is a
		// substring of one already stored also counts as seen.
		String noRepate = "";// 防重复的e-paper网站
		
		for (int i = 0; i < als.size(); i++) {
			Element link = als.get(i);
			if (link.outerHtml().contains("node")
					|| link.outerHtml().contains("pagelink")) {
				String nodeName = link.text();
				String nodeLink = link.attr("abs:href");

				if (!noRepate.contains(nodeLink)) {
					// Only anchors whose text holds an ASCII or full-width colon are treated as
					// pages.
					if (nodeName.contains(":") || nodeName.contains("：")) {
						// 获得pdf期数链接
						Element nodePdf = null;
						// The PDF is taken to be the anchor right after the page link; the last
						// anchor has none.
						if((i+1)<als.size()) {
							nodePdf = als.get(i+1);
						}
						

						if (nodeName.contains(":") || nodeName.contains("：")) {
							// Example: "第01版：要闻" loses 第 to give "01版：要闻", becomes "01：要闻", then
							// "01版(要闻", and finally "第01版(要闻)"; backslashes become semicolons and
							// spaces are removed.
							nodeName = nodeName.replace("第", "")
									.replace("版:", ":").replace("版：", "：")
									.replace("\\", ";");
							nodeName = nodeName.replace(":", "版(")
									.replace("：", "版(");
							nodeName = nodeName.replace(" ", "").trim();
							nodeName = "第" + nodeName + ")";

							System.out.println("###############版面:" + nodeName + ":"
									+ nodeLink);
							// 获得新闻列表
							String nodeHtml = null;
							Document docs = null;
							try {
								docs = Jsoup
										.parse(new URL(nodeLink), 30000);
								nodeHtml = docs.outerHtml();
							} catch (IOException e) {
								System.err.println("无法从该网址获取到任何东西2:" + url
										+ ":" + e.getMessage());
								// A page that fails to load is not recorded in noRepate, so a
								// later anchor with the same link tries again.
								continue;
							}
							noRepate = noRepate + "#" + nodeLink;

							News news = new News();
							// Dashes and slashes in the date become dots.
							news.setDate(dni.getNewsDate().replace("-", ".")
									.replace("/", ".").trim());
							news.setPageNum(nodeName);

							// {date} takes the raw date, and the combined "{pageNum}/{webSite}"
							// placeholder takes the pinyin of the page name without parentheses.
							String folder = dni
									.getNewspaperconfig()
									.getImageLujingMoban()
									.replace("{date}",
											dni.getNewsDate().trim())
									.replace(
											"{pageNum}/{webSite}",
											hp.toPinyin(
													nodeName.replace("(", "")
															.replace(")", ""))
													.trim());

							// 获得版面图片的下载
							String nodeImg = tools
									.getStrByREX(
											nodeHtml,
											"<img\\s+[^<>]*((#PagePicMap)|(imgPage))[^<>]*>");
							// 版面图片的下载
							if (nodeImg != null && !nodeImg.trim().equals("")) {
								// The img src is resolved against the page URL.
								nodeImg = tools.getSrcFromImgtag(nodeImg,
										nodeLink);
								try {
									System.out.println("开始下载版面图片："
											+ nodeImg);

									// A failed download is only logged; the network and local
									// paths are still set on the News.
									tools.saveFile(nodeImg, folder, tools
											.getFileNameOfUrl(nodeImg));
								} catch (IOException e) {
									System.err.println("下载版面图片失败："
											+ nodeImg);
								}
								news.setPageImageNet(nodeImg);
								// substring(2) drops the first two characters of the folder, and
								// it throws if the folder is shorter than that.
								news.setPageImageLocal(folder.substring(2) + "/"
										+ tools.getFileNameOfUrl(nodeImg));
							}

							// 获得版面pdf的下载
							if (nodePdf != null) {
								try {
									System.out.println("开始下载pdf：" + nodePdf);
									// The PDF folder is the image folder with /imagepage/ swapped
									// for /bzpdf/; folder is overwritten, which is why the image
									// path is set first.
									folder = folder.replace("/imagepage/",
											"/bzpdf/");
									tools.saveFile(nodePdf.attr("abs:href"),
											folder,
											tools.getFileNameOfUrl(nodePdf.attr("abs:href")));
								} catch (IOException e) {
									System.err
											.println("下载版面pdf失败："
													+ nodePdf.attr("abs:href"));
								}
								news.setPagePdfLocal(folder.substring(2) + "/"
										+ tools.getFileNameOfUrl(nodePdf.attr("abs:href")));
								news.setUrlOfPdf(nodePdf.attr("abs:href"));
							}
							
							// Each anchor whose HTML contains "content" counts as an article of
							// this page.
							Elements newsAls = docs.getElementsByTag("a");
							for (int j = 0; j < newsAls.size(); j++) {
								Element links = newsAls.get(j);
								if (links.outerHtml().contains("content")) {

									System.out.println("新闻标题：" + links.text()
											+ "\n新闻链接：" + links.attr("abs:href"));
									// The same News is changed for each article and then cloned,
									// so each saved copy carries the page fields plus its own
									// title and link; a clone failure skips only that article.
									news.setWebSite(links.attr("abs:href"));
									news.setTitle(links.text());

									News news1;
									try {
										news1 = news.clone();
									} catch (CloneNotSupportedException e) {
										System.err.println("克隆nius失败："+news.getWebSite());
										continue;
									}
									ccr.get(news1, ecoding);
									ccr.save();
								}
							}
						}
					}
				}
			}
		}
		// Reached even when single pages fail; only an index failure skips this.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

/*
 * Downloads one day's edition of a newspaper and its articles. It builds the index URL from the
 * configured template and the news date, and treats anchors that mention "node" or "pagelink" and
 * whose text has a colon as page links. For each new page it saves the page image and PDF under a
 * folder built from the image path template. It then fills one page-level News, clones it for each
 * article link and hands the clone to a single shared CatchContentRex, which extracts and saves
 * the article. The run status in dni is persisted through dns when the run starts and when it
 * ends.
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

public class u7126u4f5cu65e5u62a5_20110719_InfoDowloaderRex extends
		InterfaceOfInfoDowloader {

	/**
	 * Charset used for every page fetched in this run.
	 */
	private String ecoding = "utf-8";
	private Tools tools = new Tools();
	private hanzi2pinyin hp = new hanzi2pinyin();

	@Override
	public void run() {
		// 为当前线程设置启动时间
		Date date = new Date();

		// Status is persisted before any network work, so the record shows "downloading" while the
		// run is in progress.
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		// The news date goes into {linkdate} unchanged, dashes and all.
		String url = dni.getNewspaperconfig().getPageUrlfront()
				.replace("{linkdate}", dni.getNewsDate());
		System.out.println("将要下载：" + url);
		String html = null;
		try {
			System.out.println("编码格式====" + ecoding);
			html = tools.getContent(url, ecoding);
		} catch (IOException e1) {
			System.err.println("无法从该网址获取到任何东西:" + url + ":" + e1.getMessage());
			// An unreachable index ends the run here, before the closing status update.
			return;
		}
		// 按照a标签为元素
		ArrayList<String> als = tools.getByREX(html, "<a\\s+.+?>.+?</a\\s*>");

		// 新闻基本内容REX
		CatchContentRex ccr = new CatchContentRex(this);
		// One extractor is set up once and reused for every article. Each of these patterns
		// accepts either the founder-prefixed tag or the plain tag.
		ccr.textREX = dni.getNewspaperconfig().getStartText();
		ccr.xiaobiaoti1REX = "((<founder-introtitle\\s*>)|(<introtitle\\s*>))"
				+ ".*?((</introtitle\\s*>)|(</founder-introtitle\\s*>))";
		ccr.xiaobiaoti2REX = "((<founder-subtitle\\s*>)|(<subtitle\\s*>))"
				+ ".*?((</subtitle\\s*>)|(</founder-subtitle\\s*>))";
		ccr.zuozheREX = "((<founder-author\\s*>)|(<author\\s*>))"
				+ ".*?((</author\\s*>)|(</founder-author\\s*>))";

		// 循环遍历当前所有的数据
		String noRepate = "";
		// noRepate collects "#"+link for every page already processed; the duplicate check is a
		// plain substring test.
		for (int i = 0; i < als.size(); i++) {
			// 获取单个数据标签
			String pageStr = als.get(i);

			if (pageStr.contains("node") || pageStr.contains("pagelink")) {
				LinkTag lt = tools.getLinkTagFromLinkStr(pageStr, url);// 获取到链接对象

				String nodeName;// 版名
				String nodeLink;// 版网址
				// All whitespace is stripped from the anchor text, so "第01版: 要闻" becomes
				// "第01版:要闻".
				nodeName = lt.getAttribute("linktxt")
						.replaceAll("\\s*", "");// 版名称
				nodeLink = lt.getLink();// 版网址
				// 判断重复
				if (noRepate.contains(nodeLink)
						|| !(nodeName.contains(":") || nodeName.contains("："))) {
					continue;
				}
				// Example: "第01版:要闻" → "01版:要闻" → "01:要闻" → "01版(要闻" → "第01版(要闻)". A literal
				// backslash becomes ";".
				nodeName = nodeName.replace("第", "").replace("版:", ":").replace(
						"版：", "：").replace("\\", ";");
				nodeName = nodeName.replace(":", "版(");
				nodeName = nodeName.replace("：", "版(");
				nodeName = (nodeName.replace(" ", "").trim()) + ")";
				nodeName = "第" + nodeName;
				System.out.println("###############版面:" + nodeName + ":" + nodeLink);

				// 获取版面图片等内容...
				String nodeHtml = null;
				try {
					nodeHtml = tools.getContent(nodeLink, ecoding);
				} catch (IOException e1) {
					System.err.println("无法从该网址获取到任何东西2:" + url + ":"
							+ e1.getMessage());
					continue;
				}

				// 开始解析获取当前网页有效信息.
				noRepate += ("#" + nodeLink);

				// 当前版面NEWS对象
				News news = new News();
				// A date such as yyyy-mm-dd is stored as yyyy.mm.dd.
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/",
						".").trim());
				news.setPageNum(nodeName.replace("&middot;", "·"));

				// 获取当前版面图片网址..
				String folder = dni.getNewspaperconfig()
						.getImageLujingMoban().replace("{date}",
								dni.getNewsDate().trim());
				// The "{pageNum}/{webSite}" part becomes the pinyin of the page name without
				// parentheses, so each page gets its own folder.
				folder = folder.replace("{pageNum}/{webSite}", hp.toPinyin(
						nodeName.replace("(", "").replace(")", "")).trim());
				String nodeImg = tools.getStrByREX(nodeHtml,
						"<img\\s+[^<>]*((PagePicMap)|(imgPage))[^<>]*>");
				if (nodeImg != null && (!nodeImg.trim().equals(""))) {
					nodeImg = tools.getSrcFromImgtag(nodeImg, nodeLink);
					try {
						System.out.println("开始下载版面图片：" + nodeImg);
						tools.saveFile(nodeImg, folder, tools
								.getFileNameOfUrl(nodeImg));
					} catch (IOException e) {
						System.err.println("下载版面图片失败：" + nodeImg);
					}
					news.setPageImageNet(nodeImg);
					// The stored local path drops the first two characters of the folder path.
					news.setPageImageLocal(folder.substring(2) + "/"
							+ tools.getFileNameOfUrl(nodeImg));
				}

				// 获取当前版面pdf网址
				String nodePdf = tools.getStrByREX(nodeHtml,
						"<a\\s+[^<>]+\\.pdf[^<>]*>");
				if (nodePdf != null) {
					// The regex captured only the opening tag, so a closing tag is added before
					// parsing the link.
					lt = tools.getLinkTagFromLinkStr(nodePdf + "</a>", nodeLink);
					nodePdf = lt.getLink();
					try {
						System.out.println("开始下载pdf：" + nodePdf);
						// 存入pdf路径
						folder = folder.replace("/imagepage/", "/bzpdf/");
						tools.saveFile(nodePdf, folder, tools
								.getFileNameOfUrl(nodePdf));
					} catch (IOException e) {
						System.err.println("下载版面pdf失败：" + nodePdf);
					}
					// The local PDF path is set even when the download failed.
					news.setPagePdfLocal(folder.substring(2) + "/"
							+ tools.getFileNameOfUrl(nodePdf));
					news.setUrlOfPdf(nodePdf);
				}

				// 获取具体的a标签信息，获取新闻链接
				ArrayList<String> newsAls = tools.getByREX(nodeHtml,
						"<a\\s+[^<>]+content[^<>]*>.+?</a\\s*>");
				// 开始遍历标签
				String norepateString = "";

				// norepateString skips article links already handled on this page.
				for (String newsStr : newsAls) {
					lt = tools.getLinkTagFromLinkStr(newsStr, nodeLink);
					if (norepateString.contains(lt.getLink()))
						continue;
					norepateString += lt.getLink();
					// The shared page-level News is overwritten with each article's link and
					// title, then cloned, so every article gets its own copy that carries the page
					// date, name, image and PDF.
					news.setWebSite(lt.getLink());
					news.setTitle(lt.getAttribute("linktxt"));
					
					//这里为单线程克隆新闻
					News news1 = null;
					try {
						news1 = news.clone();
					} catch (CloneNotSupportedException e) {
						System.err.println("克隆nius失败："+news.getWebSite());
						continue;
					}
					
					
					// The result is read back from ccr.news. The regex removes any td whose
					// attributes contain #E3E3E3 through the next closing table and td; [^$]
					// matches newlines too.
					ccr.get(news1, ecoding);
					String text = ccr.news.getNewsText().replaceAll(
							"<td[^>]+#E3E3E3[^>]*>[^$]+?</table>\\s*</td>", "");
					ccr.news.setNewsText(text);
					ccr.save();
				}

			}
		}

		Date dateEnd = new Date();

		dni.setThreadStopTime(dateEnd.toLocaleString());
		// Marks the run finished and persists its stop time.
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

}

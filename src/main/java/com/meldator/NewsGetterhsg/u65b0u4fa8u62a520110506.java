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

public class u65b0u4fa8u62a520110506 extends InterfaceOfInfoDowloader {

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
		ArrayList<String> als = tools.getByREX(html, "<a\\s+.+?>.+?</a\\s*>");
		// 对具体的新闻进行下载下来通用模块
		CatchContentRex ccr = new CatchContentRex(this);
		ccr.textREX = dni.getNewspaperconfig().getStartText();
		// Besides the founder and plain tags, the intro-title pattern also accepts text running
		// from a tag into "pretitle", and the second pattern accepts "subtitle".
		ccr.xiaobiaoti1REX = "((<founder-introtitle\\s*>)|(<introtitle\\s*>)|(<[^>]+pretitle)).*?((</introtitle\\s*>)|(pretitle[^<]+>)|(</founder-introtitle\\s*>))";
		ccr.xiaobiaoti2REX = "((<founder-introtitle\\s*>)|(<introtitle\\s*>)|(<[^>]+subtitle)).*?((</introtitle\\s*>)|(subtitle[^<]*>)|(</founder-introtitle\\s*>))";
		ccr.zuozheREX = "((<founder-author\\s*>)|(<author\\s*>)).*?((</author\\s*>)|(</founder-author\\s*>))";

		// Page links joined with "#" and tested by substring. A link is recorded only after its
		// page loads.
		String noRepate = "";
		for (int i = 0; i < als.size(); i++) {
			String pageStr = als.get(i);
			// 访问node连接
			if ((pageStr.contains("node") || pageStr.contains("pagelink"))
					&& !pageStr.contains("www.founder.com")) {
				LinkTag lt = tools.getLinkTagFromLinkStr(pageStr, url);
				String nodeName = lt.getAttribute("linktxt");
				System.out.println("获取的版名===" + nodeName);
				// The page link is used as resolved, with no rewrite.
				String nodeLink = lt.getLink();
				if (!noRepate.contains(nodeLink)) {// 不重复才使用
					// Page names need a colon. E.g. "第02版：国际" loses every "第" and "版", giving
					// "02：国际", then becomes "第02版(国际)".
					if (nodeName.contains(":") || nodeName.contains("：")) {// 只有日版面才触发
						nodeName = nodeName.replace("第", "").replace("版", "")
								.replace("\\", ";");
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
						news.setPageNum(nodeName);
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
								"<img\\s+[^<>]*((PagePicMap)|(imgPage))[^<>]*>");
						// The page image tag is matched by PagePicMap or imgPage. A failed
						// download is only logged, but the remote URL and a local path (folder
						// minus its first two characters) are still set.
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
								// PDFs go to the folder with "/bzpdf/" in place of "/imagepage/".
								// Their local path and URL are recorded only when the save
								// succeeds.
								folder = folder
										.replace("/imagepage/", "/bzpdf/");
								tools.saveFile(nodePdf, folder, tools
										.getFileNameOfUrl(nodePdf));
								news.setPagePdfLocal(folder.substring(2) + "/"
										+ tools.getFileNameOfUrl(nodePdf));
								news.setUrlOfPdf(nodePdf);
							} catch (IOException e) {
								System.err.println("下载版面pdf失败：" + nodePdf);
							}

						}
						// 开始找url
						ArrayList<String> newsAls = tools.getByREX(nodeHtml,
								"<a\\s+[^<>]+content[^<>]*>.+?</a\\s*>");
						String norepateString = "";
						for (String newsStr : newsAls) {
							LinkTag newsLt = tools.getLinkTagFromLinkStr(
									newsStr, nodeLink);
							if ((!norepateString.contains(newsLt.getLink()))
									&& (!newsLt.getLink().contains(
											"www.founder.com"))) {
								norepateString += newsLt.getLink();
								// 设置网址
								news.setWebSite(newsLt.getLink());
								// 设置标题
								news.setTitle(newsLt.getAttribute("linktxt"));

								// 开始具体的访问
								News news1 = null;
								try {
									// The clone carries the shared page fields plus this article's
									// link and title; an empty link text is kept as the title.
									news1 = news.clone();
								} catch (CloneNotSupportedException e) {
									System.err.println("克隆nius失败："
											+ news.getWebSite());
									continue;
								}
								// get fills the clone using the page encoding, then save follows,
								// once per article.
								ccr.get(news1, ecoding);
								ccr.save();
							}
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

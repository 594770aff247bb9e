/*
 * Downloads one newspaper issue with jsoup, from page list to saved articles. run marks the
 * download node as downloading and fetches the front page from the configured URL template.
 * Anchors that look like page links are kept. For each page it downloads the page image, and it
 * treats the next anchor in document order as that page's PDF. Every article link on the page gets
 * a clone of a per-page News template, which is passed through one shared CatchContentRex whose
 * tag patterns are set once before the loop. When all pages are done, the node is marked
 * downloaded.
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

/**
 * 
 * 功能说明：使用jsoup抓取版面、版面图片、版面pdf及新闻正文
 */
public class u54b8u9633u65e5u62a5_20110604_InfoDowloaderjsoup extends InterfaceOfInfoDowloader {

	/**
	 * Encoding passed to CatchContentRex.getContent for every article; it is never changed here.
	 */
	private String ecoding = "utf-8";
	private Tools tools = new Tools();
	private hanzi2pinyin hp = new hanzi2pinyin();

	public u54b8u9633u65e5u62a5_20110604_InfoDowloaderjsoup() {

	}

	@Override
	public void run() {
		Date date = new Date();
		this.dni.setFlag("downloading");
		this.dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(this.dni);

		// #########1.获取主页面的网页源码
		String url = this.dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", this.dni.getNewsDate());
		System.out.println("将要下载：" + url);
		String html = null;
		Document doc = null;
		try {
			// The front page gets a 3-second timeout; if it fails, run returns before the node's
			// stop time and downloaded flag are set.
			doc = Jsoup.parse(new URL(url), 3000);
			html = doc.outerHtml();
		} catch (IOException e) {
			System.err.println("无法从该网址获取到任何东西:" + url + ":" + e.getMessage());
			return;
		}
		Elements als = doc.getElementsByTag("a");
		CatchContentRex ccr = new CatchContentRex(this);

		// 之前先把需要的内容规则写好
		ccr.textREX = this.dni.getNewspaperconfig().getStartText();
		// Each pattern matches both the founder-prefixed and the plain tag form, with optional
		// whitespace before the closing bracket.
		ccr.xiaobiaoti1REX = "((<founder-introtitle\\s*>)|(<introtitle\\s*>)).*?((</introtitle\\s*>)|(</founder-introtitle\\s*>))";
		ccr.xiaobiaoti2REX = "((<founder-subtitle\\s*>)|(<subtitle\\s*>)).*?((</subtitle\\s*>)|(</founder-subtitle\\s*>))";
		ccr.zuozheREX = "((<founder-author\\s*>)|(<author\\s*>)).*?((</author\\s*>)|(</founder-author\\s*>))";
		// Visited page links joined with '#'; the check below is a substring test, so a link
		// contained in an earlier one is also skipped.
		String noRepate = "";
		for (int i = 0; i < als.size(); i++) {
			Element link = als.get(i);
			boolean isInt1 = link.outerHtml().contains("node");
			boolean isInt2 = link.outerHtml().contains("pagelink");
			if (!isInt1 && !isInt2) {
				continue;
			}
			String nodeName = link.text();// 版面名
			String nodeLink = link.attr("abs:href");// 版面首页链接
			// Only anchors whose text holds an ASCII or full-width colon count as page entries,
			// which separates page links from other "node" anchors.
			if (noRepate.contains(nodeLink) || (!nodeName.contains(":") && !nodeName.contains("："))) {
				continue;
			}
			// The anchor right after a page link is assumed to be its PDF link; it is null when
			// the page link is the last anchor.
			int n = i + 1;
			Element nodePdf = null;
			if (n < als.size()) {
				nodePdf = als.get(i + 1);
			}
			// Trace: "第B10版：标准" loses "第" to give "B10版：标准", then "版：" becomes "：" to give
			// "B10：标准", then "：" becomes "版(" and the result is wrapped as "第B10版(标准)";
			// backslashes become ';' and spaces are removed.
			if (nodeName.contains(":") || nodeName.contains("：")) {
				// 例如“第B10版：标准”转为“第B10版(标准)”
				nodeName = nodeName.replace("第", "").replace("版:", ":").replace("版：", "：").replace("\\", ";");
				nodeName = "第" + nodeName.replace(":", "版(").replace("：", "版(").replace(" ", "").trim() + ")";
				System.out.println("###############版面:" + nodeName + ":" + nodeLink);
			}
			// 抓取版面首页和下面的图片（或者PDF）
			String nodeHtml = null;
			Document docs = null;
			try {
				docs = Jsoup.parse(new URL(nodeLink), 30000);
				nodeHtml = docs.outerHtml();
			} catch (IOException e) {
				System.err.println("无法从该网址获取到任何东西2:" + url + ":" + e.getMessage());
				continue;
			}
			// The link is recorded only after its page loads, so a page that failed to fetch is
			// tried again if the same link appears later.
			noRepate = noRepate + "#" + nodeLink;
			News news = new News();
			news.setDate(this.dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
			news.setPageNum(nodeName);
			// The single placeholder "{pageNum}/{webSite}" is replaced with the pinyin of the page
			// name without its parentheses, so the page gets one flat directory.
			String folder = this.dni.getNewspaperconfig().getImageLujingMoban().
					replace("{date}", this.dni.getNewsDate().trim()).replace("{pageNum}/{webSite}", pathSegment(hp.toPinyin(nodeName.replace("(", "").replace(")", "")).trim()));
			// The page image is the first img tag whose attributes mention PagePicMap or imgPage.
			String nodeImg = tools.getStrByREX(nodeHtml, "<img\\s+[^<>]*((PagePicMap)|(imgPage))[^<>]*>");
			if (nodeImg != null && !nodeImg.trim().equals("")) {
				nodeImg = tools.getSrcFromImgtag(nodeImg, nodeLink);
				try {
					System.out.println("开始下载版面图片：" + nodeImg);
					tools.saveFile(nodeImg, folder, pathSegment(tools.getFileNameOfUrl(nodeImg)));// 下载版面图片
				} catch (IOException e) {
					System.err.println("下载版面图片失败：" + nodeImg);
				}
				news.setPageImageNet(nodeImg);// 设置页面图片网络路径
				// The first two characters of the folder are dropped to form the stored path.
				news.setPageImageLocal(folder.substring(2) + "/" + pathSegment(tools.getFileNameOfUrl(nodeImg)));// 设置页面图片本地路径
			}
			if (nodePdf != null) {
				try {
					System.out.println("开始下载pdf：" + nodePdf);
					// Reassigns folder, so the PDF goes to a sibling directory where the
					// /imagepage/ segment becomes /bzpdf/.
					folder = folder.replace("/imagepage/", "/bzpdf/");
					tools.saveFile(nodePdf.attr("abs:href"), folder, pathSegment(tools.getFileNameOfUrl(nodePdf.attr("abs:href"))));
				} catch (IOException e) {
					System.err.println("下载版面pdf失败：" + nodePdf.attr("abs:href"));
				}
				news.setPagePdfLocal(folder.substring(2) + "/" + pathSegment(tools.getFileNameOfUrl(nodePdf.attr("abs:href"))));// 设置pdf本地存储路劲
				news.setUrlOfPdf(nodePdf.attr("abs:href"));// 设置pdf网络路径
			}
			/**
			 * ################## 开始获取新闻列表
			 */
			Elements newsAls = docs.getElementsByTag("a");
			for (int j = 0; j < newsAls.size(); j++) {
				Element links = newsAls.get(j);
				// Article links are anchors whose HTML contains "content".
				if (!links.outerHtml().contains("content")) {
					continue;
				}
				System.out.println("新闻标题：" + links.text() + "\n新闻链接：" + links.attr("abs:href"));
				// The template is changed in place for each article and then cloned, so every
				// saved record keeps the page-level image and PDF fields with its own title and
				// link.
				news.setWebSite(links.attr("abs:href"));
				news.setTitle(links.text());
				News news1 = null;
				try {
					news1 = news.clone();
				} catch (CloneNotSupportedException e1) {
					System.err.println("克隆nius失败：" + news.getWebSite());
					continue;
				}
				// After these two calls the fetched article is read back from ccr.news, which the
				// later steps change and save.
				ccr.getContent(news1, ecoding);// 进入新闻正文页面抓取相应
				ccr.get2();
				// 去除正文中多余的文字
				String duoyu = tools.getStrByREX(ccr.news.getNewsText(), "<span style=\"font-size:14px;line-height:30px;\">.+?<td height=\"8\">");
				String newszhengwen = ccr.news.getNewsText();// 正文文字
				String newsText = duoyu == null ? newszhengwen : newszhengwen.replace(duoyu, "");
				//重新设置图片数量
				int imgs = Integer.parseInt(ccr.news.getNewsImageNum()) - 1;
				ccr.news.setNewsImageNum(imgs+"");
				ccr.news.setNewsText(newsText);
				ccr.save();
			}
		}
		Date dateEnd = new Date();
		this.dni.setThreadStopTime(dateEnd.toLocaleString());
		this.dni.setFlag("downloaded");
		dns.udpate(this.dni);
	}

	/**
	 * Removes every slash and backslash and maps ".." to the empty string, so "a/../b" becomes
	 * "a..b"; null is returned as null.
	 */
	private static String pathSegment(String name) {
		if (name == null) {
			return null;
		}
		String segment = name.replace("/", "").replace("\\", "");
		return segment.equals("..") ? "" : segment;
	}


}

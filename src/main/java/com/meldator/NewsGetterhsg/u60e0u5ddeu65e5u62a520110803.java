/*
 * Downloads one dated newspaper issue and stores its articles. The run marks the shared download
 * record as "downloading", builds the index URL from the configured template, detects that URL's
 * encoding and fetches it. Each titled link in the page-list block becomes one page: the page is
 * fetched, its page image is saved under a folder built from the image path template, and each
 * article item on it becomes a News filled in and saved through one CatchContentRex per page. At
 * the end the record gets a stop time and the "downloaded" flag, pushed through dns.udpate.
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
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class u60e0u5ddeu65e5u62a520110803 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";// 默认编码类型
	private Tools tools = new Tools();
	/**
	 * Issue date with "-" and "/" removed, so "YYYY-MM-DD" becomes "YYYYMMDD"; it must be set
	 * before the URL is built.
	 */
	public String dataString="";// 用于存放日期

	@Override
	public void run() {
		Date start = new Date();
		this.getDni().setFlag("downloading");
		this.getDni().setThreadStartTime(start.toLocaleString());
		// Pushes the "downloading" state before any network work, so the record shows it while the
		// run is in progress.
		dns.udpate(getDni());
		dataString=getDni().getNewsDate().replace("-", "").replace("/", "");// 必须先设置一下日期。
		// 构造链接地址
		String url = getDni().getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dataString);
		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		ecoding = de.getEcoding(url);
		getDni().setEcoding(ecoding);// 设置编码
		String html = "";// 需要获取的网页内容

		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e1) {
			System.err.println("获取不到网址内容_______________" + url);
			// Returning here skips the final update, so the record keeps the "downloading" flag.
			return;// 获取不到内容则退出。
		}
		// Narrows the index to the list block, so only anchors inside it are read as page links.
		String htmls = tools.getStrByREX(html,
				"<div[^>]+border list_rl[^>]+>.+?</div>");
		Document doc = Jsoup.parse(htmls);
		Elements als = doc.getElementsByTag("a");
		for (int i = 0; i < als.size(); i++) {
			Element el = als.get(i);
			// Only anchors whose markup contains "title" are taken as pages; the title attribute
			// gives the page caption.
			if (el.outerHtml().contains("title")) {
				String pageName = el.attr("title");// 获取版面名称
				System.out.println("获取到的连接源码：" + el.outerHtml());
				//取出版次
				pageName = tools.getStrByREX(tools.Html2Text(el.outerHtml()), "第[^>]+?版")+ "(" + pageName + ")";
				System.out.println("获取到的版次名称："+pageName);
				String pageImg = "";
				String fordel = "";
				LinkTag lt = tools.getLinkTagFromLinkStr(el.outerHtml(), url);
				String pageLinkUrl = lt.getLink(); // 取连接
				String pageUrl = pageLinkUrl;
				String pageHtml = "";
				// 获取版面页的内容，获取不到则跳过该版面。
				try {
					pageHtml = tools.getContent(pageUrl, de
							.getEcoding(pageUrl));
				} catch (IOException e) {
					System.err.println("获取不到网址内容二二二二二二二"+pageUrl);
					// A page that cannot be fetched is skipped and the loop moves on to the next
					// link.
					continue;
				}
				//取得page页面的图片地址
				pageImg = tools.getStrByREX(pageHtml, "imageUrl: .+?\"").replace(
						"imageUrl: ", "");
				// Wraps the extracted value in an img tag so getSrcFromImgtag can read it and
				// resolve it against pageUrl.
				pageImg = "<img src = " + pageImg +"/>";
				fordel = getDni().getNewspaperconfig().getImageLujingMoban()
				.replace("{date}", getDni().getNewsDate().trim());
				// The "{pageNum}/{webSite}" placeholder becomes the pinyin of the page name
				// without its parentheses, giving one folder per page.
				fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin()
				.toPinyin(pageName.replace("(", "").replace(")", "")).trim());
				if (pageImg != null && !pageImg.trim().equals("")) {
					
					pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
					System.out.println("下载--->版面图片：" + pageImg);
					try {
						// A failed image download is only logged; the page's articles are still
						// processed.
						tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
					} catch (IOException e) {
						System.err.println("获取版面图片下载失败________" + pageImg);
					}
				}
				ArrayList<String> contentAL = tools.getByREX(pageHtml,
						"<li[^>]+article_title.+?/li>");
				// One extractor per page, set up with the body and subtitle patterns before the
				// article loop reuses it.
				CatchContentRex ccr = new CatchContentRex(this);
				ccr.textREX = "<\\s*div\\s*[^<>]+nr[^>]+>.+<\\s*div\\s*[^<>]+cnt-main[^>]+>.+?<\\s*/div>";
				ccr.xiaobiaoti1REX = "<h3.+?h3>";
				ccr.xiaobiaoti2REX = "<h4.+?h4>";
				for (int j = 0; j < contentAL.size(); j++) {
					String linkStr = tools.getStrByREX(contentAL.get(j),"<a.+?/a>");
					LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr,pageUrl);
					News news = new News();
					news.setPageNum(pageName);
					news.setTitle(ltp.getAttribute("linktxt"));
					news.setWebSite(ltp.getLink());
					if (pageImg != null && !pageImg.trim().equals("")) {
						news.setPageImageNet(pageImg);
						// Local path is the folder without its first two characters, plus the
						// image file name.
						news.setPageImageLocal(fordel.substring(2) + "/"+ tools.getFileNameOfUrl(pageImg));
					}
					news.setDate(this.getDni().getNewsDate().replace("-", ".").replace("/", ".").trim());
					ccr.getContent(news, de.getEcoding(ltp.getLink()));
					String zuiZhongYeMianSource = ccr.htmlSource;
					if (zuiZhongYeMianSource == null|| zuiZhongYeMianSource.trim().equals(""))
						return;// 没有捉取到正文页面的内容，则退出返回。
					// get2 follows further pages of the article after getContent, and save stores
					// the News only after both.
					ccr.get2();// 多页面捉取
					ccr.save();
				}
			}
		}

		Date dateEnd = new Date();
		this.getDni().setThreadStopTime(dateEnd.toLocaleString());
		this.getDni().setFlag("downloaded");
		dns.udpate(getDni());
	}
}

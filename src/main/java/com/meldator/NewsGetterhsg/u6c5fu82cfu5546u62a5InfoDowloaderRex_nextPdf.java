/*
 * Downloads one newspaper issue. The run method fetches the front page and takes the links inside
 * the page-navigation marker block. For each page link it downloads the page image, and also a PDF
 * when the very next link is one. It then collects the page's article links, fills a clone of a
 * shared News template for each, and hands it to a CatchContentRex to extract and save. Progress
 * is recorded on the inherited dni record and persisted through dns at the start and at the end.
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

/*
 * pdf取自版面链接之后的下一个链接。
 * 
 * 以下情况会出问题：
 * 如果一个版面有两个pdf，
 * 或者一个版面有一个pdf，并且这个pdf不与版面对应
 */
public class u6c5fu82cfu5546u62a5InfoDowloaderRex_nextPdf extends
		InterfaceOfInfoDowloader {

	/**
	 * Detected once from the front page and reused for every later fetch and for article
	 * extraction.
	 */
	private String ecoding = "utf-8";
	private Tools tools = new Tools();
	private hanzi2pinyin hp = new hanzi2pinyin();

	@Override
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		// Persisted before any network work, so the record shows the thread as downloading even if
		// the run returns early below.
		dns.udpate(dni);

		String url = dni.getNewspaperconfig().getPageUrlfront()
				.replace("{linkdate}", dni.getNewsDate());
		System.out.println("将要下载：" + url);

		DetectEcoding de = new DetectEcoding();
		ecoding = de.getEcoding(url);
		dni.setEcoding(ecoding);

		String html = null;
		try {
			html = tools.getContent(url,ecoding);
		} catch (IOException e) {
			System.err.println("无法从该网址获取到任何东西:"+url+":"+e.getMessage());
			return;
		}
		
		
		// Narrows the HTML to the span from the tag holding the navigation marker to the tag
		// holding its END marker, so only navigation anchors are scanned.
		String ahtml = tools.getStrByREX(html,"<[^<>]+bmdh版面导航[^<>]+>.+?<[^<>]+bmdh版面导航END[^<>]+>");
		
		

		ArrayList<String> als = tools.getByREX(ahtml,
				"<a\\s+.+?>.+?</a\\s*>");

		CatchContentRex ccr = new CatchContentRex(this);
		ccr.textREX = dni.getNewspaperconfig().getStartText();
		// Each pattern accepts both the founder- prefixed tag and the plain tag, closed in either
		// form.
		ccr.xiaobiaoti1REX = "((<founder-introtitle\\s*>)|(<introtitle\\s*>)).*?((</introtitle\\s*>)|(</founder-introtitle\\s*>))";
		ccr.xiaobiaoti2REX = "((<founder-subtitle\\s*>)|(<subtitle\\s*>)).*?((</subtitle\\s*>)|(</founder-subtitle\\s*>))";
		ccr.zuozheREX = "((<founder-author\\s*>)|(<author\\s*>)).*?((</author\\s*>)|(</founder-author\\s*>))";
		
		// Holds '#' plus the link of each page already fetched; it is checked by substring, so a
		// link contained in a longer stored link also counts as seen.
		String noRepate = "";
		
		for (int i = 0; i < als.size(); i++) {
			String pageStr = als.get(i);
			if (pageStr.contains("node")||pageStr.contains("pagelink")) {
				String nodePdf=null;
				if (i>0) {
					
					// The PDF is the anchor right after the page link, used only if it contains
					// .pdf; at the last index there is no next anchor, so no PDF is taken.
					String strPdf = i + 1 < als.size() ? als.get(i+1) : null;
					if (strPdf!=null && strPdf.contains(".pdf")) {
						LinkTag pdfLt = tools.getLinkTagFromLinkStr(strPdf, url);
						nodePdf = pdfLt.getLink();
					} 
				}
				LinkTag lt = tools.getLinkTagFromLinkStr(pageStr, url);
				String nodeName = lt.getAttribute("linktxt");
				String nodeLink = lt.getLink();
				// Repeated page links are skipped, and a new one is kept only if its text has a
				// half-width or full-width colon.
				if (!noRepate.contains(nodeLink)) {
					if (!(nodeName.contains(":") || nodeName.contains("："))) {
						continue;
					}
				}else {
					continue;
				}

				
				// Example: text '第A01版:要闻' loses 第 and 版 to give 'A01:要闻', which then becomes
				// '第A01版(要闻)'; backslashes become semicolons and spaces are dropped.
				nodeName = nodeName.replace("第", "").replace("版", "").replace(
						"\\", ";");
				nodeName = "第"
						+ nodeName.replace(":", "版(").replace("：", "版(").replace(" ", "").trim() 
						+ ")";

				System.out.println("###############版面:" + nodeName + ":" + nodeLink);

				String nodeHtml = null;
				// A failed fetch skips the page before its link is added to noRepate, so the same
				// link can be tried again if it recurs later in the list.
				try {
					nodeHtml = tools.getContent(nodeLink,ecoding);
				} catch (IOException e) {
					System.err.println("无法从该网址获取到任何东西2:"+url+":"+e.getMessage());
					continue;
				}
				//加入到导航去重字符串
				noRepate += "#" + nodeLink;
				News news = new News();
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".")
						.trim());
				news.setPageNum(nodeName);
				// Fills {date} in the configured template and replaces {pageNum}/{webSite} with
				// the pinyin of the page name without parentheses.
				String folder = dni.getNewspaperconfig().getImageLujingMoban()
						.replace("{date}", dni.getNewsDate().trim())
						.replace(
								"{pageNum}/{webSite}",
								hp.toPinyin(nodeName.replace("(", "").replace(")","")
										)
										.trim());
				String nodeImg = tools.getStrByREX(nodeHtml,
						"<img\\s+[^<>]*((PagePicMap)|(imgPage))[^<>]*>");
				//put data into news
				if (nodeImg!=null && !nodeImg.trim().equals("")) {
					nodeImg = tools.getSrcFromImgtag(nodeImg, nodeLink);
					try {
						System.out.println("开始下载版面图片：" + nodeImg);
						tools.saveFile(nodeImg, folder, tools
								.getFileNameOfUrl(nodeImg));
					} catch (IOException e) {
						System.err.println("下载版面图片失败：" + nodeImg);
					}
					news.setPageImageNet(nodeImg);
					// The URL and local path are recorded even when the download failed; the local
					// path drops the folder's first two characters.
					news.setPageImageLocal(folder.substring(2) + "/" + tools.getFileNameOfUrl(nodeImg));
				}
				if (nodePdf!=null && !nodePdf.trim().equals("")) {
					try {
						System.out.println("开始下载pdf：" + nodePdf);
						// The PDF folder is the image folder with /imagepage/ swapped for /bzpdf/.
						folder = folder.replace("/imagepage/", "/bzpdf/");
						tools.saveFile(nodePdf,folder, tools.getFileNameOfUrl(nodePdf));
					} catch (IOException e) {
						System.err.println("下载版面pdf失败：" + nodePdf);
					}
					news.setPagePdfLocal(folder.substring(2) + "/" + tools.getFileNameOfUrl(nodePdf));
					news.setUrlOfPdf(nodePdf);
				}
				
				//得到当前版的新闻；去重
				ArrayList<String> newsAls = tools.getByREX(nodeHtml,
						"<a\\s+[^<>]+content[^<>]*>.+?</a\\s*>");
				// Per-page record of article links, concatenated with no separator and checked by
				// substring.
				String norepateString = "";
				for (String newsStr : newsAls) {
					LinkTag newsLt = tools.getLinkTagFromLinkStr(newsStr, nodeLink);
					if (norepateString.contains(newsLt.getLink())) continue;
					
					norepateString += newsLt.getLink();

					// The template is changed for each article and then cloned, so each saved News
					// gets its own title and link while keeping the page data.
					news.setWebSite(newsLt.getLink());
					news.setTitle(newsLt.getAttribute("linktxt"));
					News news1 = null;
					try {
						news1 = news.clone();
					} catch (CloneNotSupportedException e) {
						System.err.println("克隆nius失败："+news.getWebSite());
						continue;
					}
					ccr.get(news1,ecoding);
					ccr.save();
				}

			}
		}

		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
		
		
	}

}

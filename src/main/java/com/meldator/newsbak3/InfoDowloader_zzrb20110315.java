/*
 * Downloads one issue of a different newspaper layout and records its status through dns. The
 * index URL takes the issue date with '-' turned into '/'. The page list is cut from between two
 * div markers, and each page is fetched in turn. For each page, the last matching image tag gives
 * the page image, which is saved under a folder named by the pinyin of the page name. Each article
 * link is then handed, as a News, to a CatchContent configured with start and end markers for the
 * sub-title, body and author.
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
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class InfoDowloader_zzrb20110315 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	@Override
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate().replace("-", "/"));
		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);

		try {
			// Only the HTML between the two div markers is searched for page links.
			String html = tools.getContent(url, ecoding);
			html = tools.getMiddleStr(html, "<div id=\"left-line2-2\">",
					"<div id=\"left-line2-3\">");
			NodeList nl = tools.getLinkTagsByHtmlSource(html, url, ecoding);
			for (int i = 0; i < nl.size(); i++) {
				LinkTag lt = (LinkTag) nl.elementAt(i);
				// The page name turns "A01:X" into "A01(X)".
				String pageName = lt.getLinkText().replace(":", "(").trim()
						+ ")";
				String pageUrl = lt.getLink();
				String pageHtml = tools.getContent(pageUrl, ecoding);
				String pageImg = "";
				// Every img tag starting with an onmousewheel "return" handler is matched. The
				// loop below leaves pageImg set to the last match.
				ArrayList<String> sl = new Tools().getByREX(pageHtml,
						"<\\s*img\\s*onmousewheel\\s*=\\s*\\\"\\s*return[^>]+>");
				// the last matching image tag is used
				for (int z = 0; z < sl.size(); z++)
					pageImg = sl.get(z);
				pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
				String fordel = this.getDni().getNewspaperconfig()
						.getImageLujingMoban().replace("{date}",
								this.getDni().getNewsDate().trim());
				// The folder segment is the pinyin of the page name without its parentheses.
				// Slashes, backslashes and ".." become "_" so the name cannot add path levels.
				fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin(
						).toPinyin(pageName.replace("(", "").replace(")", ""))
						.trim().replaceAll("[/\\\\]|\\.\\.", "_"));
				System.out.println("下载图片：" + pageImg);
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
				pageHtml = tools.getMiddleStr(pageHtml,
						"<div id=\"left-line2-4\">",
						"<div id=\"left-line2-5\">");
				NodeList nlp = tools.getLinkTagsByHtmlSource(pageHtml, pageUrl,
						ecoding);
				// One CatchContent per page; each X/Y pair is the start and end text it cuts
				// between. The author runs up to "文章来源".
				CatchContent cc = new CatchContent(this);
				cc.xiaobiaoti1X = "<div  id=\"subtitle\">";
				cc.xiaobiaoti1Y = "</div>";
				cc.textX = "<!--文章内容开始-->";
				cc.textY = "<!--文章内容结束-->";
				cc.zuozheX = "<div id=\"writer\">";
				cc.zuozheY = "文章来源";
				for (int j = 0; j < nlp.size(); j++) {
					LinkTag ltp = (LinkTag) nlp.elementAt(j);
					News news = new News();
					news.setPageNum(pageName);
					news.setTitle(ltp.getLinkText());
					news.setWebSite(ltp.getLink());
					news.setPageImageNet(pageImg);
					// The local page image path drops the first two characters of the folder and
					// appends the URL's file name.
					news.setPageImageLocal(fordel.substring(2) + "/"
							+ tools.getFileNameOfUrl(pageImg));
					// Article dates use '.' separators, unlike the '/' in the index URL.
					news.setDate(dni.getNewsDate().replace("-", ".").trim());
					cc.get(news, ecoding);
				}
			}
		} catch (ParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every exception above is caught, so the "downloaded" flag and stop time are written even
		// when the download failed partway.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

/*
 * Crawls one issue without charset detection, fetching the index, page and article HTML all as
 * "utf-8". The index anchors give each page's name and URL. The page HTML supplies the map image,
 * saved under a folder named by the pinyin of the page name, and the article anchors. Each article
 * becomes a News record that a CatchContentRex fills using regexes for text, author and two
 * subtitle levels. The order is getContent, an emptiness check, get2, then save. Status flags go
 * through dns at start and end.
 */
package com.meldator.NewsGetteryym;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

public class u4e2du56fdu6d88u8d39u8005u62a520110426 extends InterfaceOfInfoDowloader {

	@Override
	public void run() {

		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		// 更新状态 set flag and time
		dns.udpate(dni);

		String url = "";
		// Separators are removed from the date, so "yyyy-MM-dd" becomes "yyyyMMdd".
		url = this.dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}",
				dni.getNewsDate().replace("-", "").replace("/", ""));
		System.out.println("将要下载：" + url);
		String html = "";

		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("获取不到网址内容_______________" + url);
			return;
		}

		// 每个版的内容
		ArrayList<String> als = tools.getByREX(html,
				"<a\\s*title[^<>]*shtml[^<>]*v.+?\">.+?/a>");

		for (int i = 0; i < als.size(); i++) {

			String pageImg = "";
			String fordel = "";
			String pagepdf = "";
			String pdffordel = "";
			// 拿到版面名字
			String pageLinkUrl = als.get(i);

			// Non-breaking-space entities and whitespace runs are collapsed before the link is
			// parsed.
			pageLinkUrl = pageLinkUrl.replaceAll("&nbsp;", "").replaceAll("\\s+", " ").trim();

			LinkTag lt = tools.getLinkTagFromLinkStr(pageLinkUrl, url);

			// With whitespace removed and either colon form turned into "(", link text "A1 : News"
			// yields "A1(News)".
			String pageName = lt.getAttribute("linktxt").replaceAll("\\s+", "").trim().replace(":", "(").replace("：", "(")+")";

			// 版面url
			String pageUrl = lt.getLink();
			String pageHtml = "";

			try {
				pageHtml = tools.getContent(pageUrl, ecoding);
			} catch (IOException e) {
				System.err.println("获取不到网址内容二二二二二二二"+pageUrl);
				// A page that cannot be fetched is skipped; the remaining pages still run.
				continue;
			}
			// 获取图片
			pageImg = tools.getStrByREX(pageHtml,"<img[^<>]*width=\"368\"[^<>]*>");
			
			fordel = this.getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}",this.getDni().getNewsDate().trim());

			// The folder is computed even when no image is found, because the News records below
			// reuse it.
			fordel = fordel.replace("{pageNum}/{webSite}",new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());

			// The tag is turned into an absolute src against the page URL. A failed download is
			// only logged, and the page's articles are still processed.
			if (pageImg != null && !pageImg.trim().equals("")) {
				pageImg=tools.getSrcFromImgtag(pageImg, pageUrl);
				System.out.println("下载--->版面图片：" + pageImg);
				try {
					tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
				} catch (IOException e) {
					System.err.println("获取版面图片下载失败________" + pageImg);
				}
			}
					
			ArrayList<String> alss = tools.getByREX(pageHtml,"<a\\s*title[^<>]*alt[^<>]*>[^<>]*</a>");

			CatchContentRex ccr = new CatchContentRex(this);
			ccr.textREX = "<div[^<>]*left\">.+?<br></div>";
			ccr.zuozheREX = "<div[^<>]*right.+?/div>";
			ccr.xiaobiaoti1REX = "<div[^<>]*95%;\">[^<>]*</div>";
			ccr.xiaobiaoti2REX = "<div[^<>]*30px;\">[^<>]*</div>";
			
			for (int j = 0; j < alss.size(); j++) {
				
				// 每条新闻的内容连接
				String linkStr = alss.get(j);

				// Article links are resolved against the page URL, not the index.
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);

				News news =new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt"));
				news.setWebSite(ltp.getLink());

				if (pageImg != null && !pageImg.trim().equals("")) {
					news.setPageImageNet(pageImg);
					news.setPageImageLocal(fordel.substring(2) + "/"+tools.getFileNameOfUrl(pageImg));
				}

				if (pagepdf != null && !pagepdf.trim().equals("")) {
					news.setUrlOfPdf(pagepdf);
					news.setPagePdfLocal(pdffordel.substring(2) + "/"
							+ tools.getFileNameOfUrl(pagepdf));
				}

				news.setDate(dni.getNewsDate().replace("-", ".").replace(
						"/", ".").trim());

				// 获取正文内容
				ccr.getContent(news, ecoding);

				String zuiZhongYeMianSource = ccr.htmlSource;
				// An empty article source ends the whole run, skipping later pages and the final
				// status update.
				if (zuiZhongYeMianSource == null || zuiZhongYeMianSource.trim().equals(""))
					return;

				ccr.get2();

				// 保存逻辑
				ccr.save();

			}
		}

		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);

	}

	private String ecoding = "utf-8";
	private Tools tools = new Tools();

}

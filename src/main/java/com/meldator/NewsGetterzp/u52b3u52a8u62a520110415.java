/*
 * Downloads one dated edition from a site whose pages are reached by clicking form controls and
 * anchors in an HtmlUnit WebClient rather than by plain HTTP fetches. It loads the index, submits
 * the date through the tbTime field and button1, then clicks each page anchor in turn; for each
 * page it saves the page image and PDF when present and passes every article to a CatchContentRex.
 * Article date, author and body are parsed from the article HTML after ccr.getContent has fetched
 * it. Status is marked downloading at start and downloaded at end, and the early returns skip the
 * end update.
 */
package com.meldator.NewsGetterzp;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;
import com.gargoylesoftware.htmlunit.ElementNotFoundException;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlAnchor;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

public class u52b3u52a8u62a520110415 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();
	private hanzi2pinyin hp = new hanzi2pinyin();

	@Override
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		WebClient wc = new WebClient();
		// JavaScript is enabled so that the click calls below run the pages' own handlers.
		wc.setJavaScriptEnabled(true);
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate().trim());
		HtmlPage indexPage = null;
		try {
			indexPage = (HtmlPage) wc.getPage(url);
		} catch (Exception e1) {
			System.err.println("无法从此链接获取到任何东西：" + url);
			return;
		}

		System.out.println("将要下载的时间：" + dni.getNewsDate());

		CatchContentRex ccr = new CatchContentRex(this);
		ccr.textREX = "<span id=\"lb_body\">.+?<td class=\"dxal_content\">";

		// The date is typed into tbTime with slashes changed to hyphens before button1 is clicked;
		// the page that comes back lists the pages for that date.
		indexPage.getElementByName("tbTime").setAttribute("value", dni.getNewsDate().replace("/", "-"));
		HtmlPage firstPage = null;
		try {
			firstPage = (HtmlPage) indexPage.getElementByName("button1").click();
		} catch (ElementNotFoundException e) {
			System.err.println("无法找到这个名称的节点:button1");
			return;
		} catch (IOException e) {
			System.err.println("访问这个节点上时发生错误:button1");
			return;
		}

		// 搜寻出所有版
		String reg = "dgLayOut[^<>]*Linkbutton3\"";
		// Each match is an element id ending in Linkbutton3 followed by its closing quote, which
		// is trimmed and stripped before the getElementById lookup.
		ArrayList<String> als = tools.getByREX(firstPage.getWebResponse().getContentAsString(), reg);

		for (int i = 0; i < als.size(); i++) {
			HtmlAnchor ha = (HtmlAnchor) firstPage.getElementById(als.get(i).trim().replace("\"", ""));
			// Spaces are removed and the full-width colon opens a bracket, so anchor text like
			// 1：News becomes 第1版(News).
			String pageName = "第" + ha.getTextContent().replace(" ", "").replace("：", "版(") + ")";
			HtmlPage nodepPage = null;
			try {
				// Every click starts from firstPage, so each page is reached from the same listing
				// rather than from the previous page.
				nodepPage = (HtmlPage) ha.click();
			} catch (IOException e) {
				System.err.println("抓取此节点失败：" + als.get(i) + "@" + dni.getNewsDate());
				continue;
			}
			String nodeHtml = nodepPage.getWebResponse().getContentAsString();
			News news = new News();
			news.setPageNum(pageName);

			String folder = dni.getNewspaperconfig().getImageLujingMoban().replace("{date}", dni.getNewsDate().trim()).replace("{pageNum}/{webSite}", hp.toPinyin(pageName.replace("(", "").replace(")", "")).trim());

			String nodeImg = tools.getStrByREX(nodeHtml, "<img[^<>]*imgpic[^<>]*/>");
			if (nodeImg != null) {
				nodeImg = tools.getSrcFromImgtag(nodeImg, url);
				try {
					System.out.println("开始下载版面图片：" + nodeImg);
					// Question marks and equals signs are turned into slashes before
					// getFileNameOfUrl picks the name, so an image URL like pic.aspx?id=7 is split
					// into path segments and its query part supplies the name.
					tools.saveFile(nodeImg, folder, tools.getFileNameOfUrl(nodeImg.replaceAll("[?=]", "/")));
				} catch (IOException e) {
					System.err.println("下载版面图片失败：" + nodeImg);
				}

				news.setPageImageNet(nodeImg);
				news.setPageImageLocal(folder.substring(2) + "/" + tools.getFileNameOfUrl(nodeImg.replaceAll("[?=]", "/")));
			}

			// 抓取pdf
			String nodePdf = tools.getStrByREX(nodeHtml, "<a[^<>]*\\.pdf[^<>]*dgpic[^<>]*>.+?</a>");
			if (nodePdf != null) {
				nodePdf = tools.getLinkTagFromLinkStr(nodePdf + "</a>", url).getLink();
				try {
					System.out.println("开始下载pdf：" + nodePdf);
					// The PDF goes to a folder where /imagepage/ is replaced by /bzpdf/; its local
					// path and URL are recorded only if the save succeeds, unlike the image fields
					// above.
					folder = folder.replace("/imagepage/", "/bzpdf/");
					tools.saveFile(nodePdf, folder, tools.getFileNameOfUrl(nodePdf));

					news.setPagePdfLocal(folder.substring(2) + "/" + tools.getFileNameOfUrl(nodePdf));
					news.setUrlOfPdf(nodePdf);
				} catch (IOException e) {
					System.err.println("下载版面pdf失败：" + nodePdf);
				}
			}

			String newReg = "<a[^<>]*NewsDetail.aspx[^<>]*>.+?</div\\s*>";
			ArrayList<String> newAls = tools.getByREX(nodeHtml, newReg);
			// Each match runs from the article anchor to the closing div and holds the link and,
			// after a <br>, a subtitle that is put before the title with four spaces.
			for (int j = 0; j < newAls.size(); j++) {
				News news1 = null;
				try {
					news1 = news.clone();
				} catch (CloneNotSupportedException e) {
					System.err.println("克隆nius失败：" + news.getWebSite());
					continue;
				}
				String reg3n = "<a.+?</a\\s*>";
				String reg2n = "<br>.+?</div\\s*>";
				String linkStr = tools.getStrByREX(newAls.get(j), reg3n);
				String fubiaoti1 = tools.Html2Text(tools.getStrByREX(newAls.get(j), reg2n)); 
				LinkTag ltn = tools.getLinkTagFromLinkStr(linkStr, url);
				news1.setWebSite(ltn.getLink());
				news1.setTitle(fubiaoti1 + "    " + ltn.getAttribute("linktxt").trim());
				ccr.getContent(news1, ecoding);
				
				// The fetched article HTML is read from ccr.htmlSource before get2 runs, and the
				// date, body and author below are parsed from this copy.
				String htmlsString = ccr.htmlSource;
				
				ccr.get2();
				// A date with slashes and one- or two-digit month and day is stored with dots
				// instead; if none is found the news keeps its existing date.
				String riqi = tools.getStrByREX(htmlsString,"\\d{4}/\\d{1,2}/\\d{1,2}");
				if(riqi != null){
					ccr.news.setDate(riqi.replace("/", "."));
				}
				String zenwen = tools.getStrByREX(htmlsString,"<span id=\"lb_body\">.+?<td class=\"dxal_content\">");
				// The author is a paragraph of at most ten non-> characters that closes the
				// lb_body span; when found it is cut out of the body, and the body is set only in
				// that case.
				String zuozhe = tools.getStrByREX(zenwen, "<\\s*p\\s*>[^>]{0,10}<\\s*/p\\s*><\\s*/span\\s*>");
				if(zuozhe != null){
					ccr.news.setAuthor(tools.Html2Text(zuozhe).replace(" ", ""));
					zenwen = zenwen.replaceAll(zuozhe, "");
					ccr.news.setNewsText(zenwen);
				}
				ccr.save();
			}
		}

		// Single pages, images and PDFs that fail are logged and skipped, so the run still ends as
		// downloaded.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

}

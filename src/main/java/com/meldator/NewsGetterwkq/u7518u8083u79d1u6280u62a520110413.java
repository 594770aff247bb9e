/*
 * Downloads one edition for a single date, detecting the encoding separately for the front URL,
 * for each page and for each article. Page links are list items whose link contains PageId. Each
 * page's HTML supplies an optional section name, the page image, the first PDF link, and the
 * image-map AREA tags that lead to its articles. Each AREA becomes a News record that is fetched
 * through CatchContentRex; its fetched source is then searched here for the author and date before
 * save. The shared dni record is marked downloading at the start and downloaded at the end, and
 * each change is persisted through dns.
 */
package com.meldator.NewsGetterwkq;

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

public class u7518u8083u79d1u6280u62a520110413 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";

	private Tools tools = new Tools();

	@Override
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");// 正在下载本版
		dni.setThreadStartTime(date.toLocaleString());// 设置线程的开始时间
		dns.udpate(dni);
		// {linkdate} receives the news date unchanged, separators included.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate());
		System.out.println("将要下载：" + url);

		DetectEcoding de = new DetectEcoding();
		// Only the front page encoding is stored on dni; pages and articles below detect their
		// own.
		ecoding = de.getEcoding(url);
		dni.setEcoding(ecoding);

		String html = "";
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e1) {
			System.err.println("获取不到网址内容_______________" + url);
			return;
		}
		ArrayList<String> als = tools.getByREX(html,
				"<\\s*li[^<>]*>\\s*<\\s*a[^<>]+PageId[^<>]+>[^<>]+<\\s*/\\s*a\\s*>\\s*<\\s*/\\s*li\\s*>");
		for (int i = 0; i < als.size(); i++) {
			String pageImg = "";
			String fordel = "";
			String pagepdf = "";
			String pdffordel = "";
			String pageLinkUrl = als.get(i);
			pageLinkUrl = pageLinkUrl.replaceAll("&nbsp;", "").replaceAll(
					"\\s+", " ").trim();
			// After &nbsp; is removed and whitespace runs are collapsed to single spaces, only the
			// <a> tag is kept from the matched list item.
			pageLinkUrl = tools.getStrByREX(pageLinkUrl,
					"<\\s*a[^<>]+PageId[^<>]+>[^<>]+<\\s*/\\s*a\\s*>");

			LinkTag lt = tools.getLinkTagFromLinkStr(pageLinkUrl, url);
			// All whitespace is removed from the link text, so a link text of ' 01 ' gives '第01版'.
			String pageName = "第" + lt.getAttribute("linktxt").replaceAll("\\s+", "").trim() +"版";

			String pageUrl = lt.getLink();
			String pageHtml = "";
			try {
				// The page is fetched with an encoding detected from its own URL, not the front
				// page's.
				pageHtml = tools.getContent(pageUrl,de.getEcoding(pageUrl));
			} catch (IOException e1) {
				System.err.println("获取不到网址内容二二二二二二二" + pageUrl);
				continue;
			}
			//////////版名字
			String pagenameString=tools.getStrByREX(pageHtml, "<\\s*div[^<>]+PageNumPageName[^<>]*>[^<>]+<\\s*/\\s*div\\s*>");
			// When a PageNumPageName div exists, its plain text is appended in parentheses; for
			// example '第01版' with text '要闻' becomes '第01版(要闻)'.
			if(pagenameString!=null&&!pagenameString.trim().equals("")){
				pagenameString=tools.Html2Text(pagenameString).trim();
				pageName += "(" + pagenameString + ")";
			}
			///////////////版面图片
			pageImg = tools.getStrByREX(pageHtml,"<img[^<>]+PagePicContentMap[^<>]*>");
			// fordel is built even when no page image is found, because the PDF directory below is
			// derived from it.
			fordel = getDni().getNewspaperconfig().getImageLujingMoban()
			.replace("{date}", getDni().getNewsDate().trim());
			fordel = fordel.replace(
					"{pageNum}/{webSite}",
					new hanzi2pinyin().toPinyin(
							pageName.replace("(", "").replace(")", "")).trim());
			if(pageImg!=null&&!pageImg.trim().equals("")){
				pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
				System.out.println("下载--->版面图片："+pageImg);
				try {
					tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
				} catch (IOException e) {
					System.err.println("获取版面图片下载失败________"+pageImg);
				}
			}
			
			////////////PDF文件
			ArrayList<String> pdfl = new Tools().getByREX(pageHtml,
			"<\\s*a[^<>]+\\.pdf[^<>]+>");
			// Only the first PDF link is used.
			for (int z = 0; z < 1 && z < pdfl.size(); z++) {
				LinkTag pdflintag = tools.getLinkTagFromLinkStr(
						pdfl.get(z), pageUrl);
				pagepdf = pdflintag.getLink();
			}
			// The PDF directory and download are set only when a PDF link was found; otherwise
			// pdffordel stays empty and the News records get no PDF fields.
			if(pagepdf!=null&&!pagepdf.trim().equals("")){
				pdffordel = fordel.replace("/imagepage/", "/bzpdf/");
				System.out.println("下载--->pdf文件："+pagepdf);
				try {
					tools.saveFile(pagepdf, pdffordel,
							tools.getFileNameOfUrl(pagepdf));
				} catch (IOException e) {
					System.err.println("pdf下载失败________" + pagepdf);
				}
			}
			
			
			///////////////////////////////////////文章内容
			ArrayList<String> contentAL = tools.getByREX(pageHtml, "<\\s*AREA[^<>]+title[^<>]+>");
			CatchContentRex ccr=new CatchContentRex(this);
			// ccr is configured once per page with two regexes: one for the ArticleTitle div, and
			// one for the body from the ArticleMain div up to the endprint marker.
			ccr.biaotiREX="<\\s*div[^<>]+ArticleTitle[^<>]*>[^<>]+<\\s*/\\s*div\\s*>";
			ccr.textREX="<\\s*div[^<>]+ArticleMain[^<>]*>.+?<!--endprint-->";
			// 版面图上的AREA热区改写成链接标签再解析
			for (int j = 0; j < contentAL.size(); j++) {
				String linkStr = contentAL.get(j);
				// The case-insensitive replace turns <AREA into <a and appends fixed link text
				// plus </a>, giving a complete anchor whose link is resolved against the page URL.
				linkStr=linkStr.replaceAll("(?i)<\\s*AREA", "<a")+"wkq </a>";
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);
				News news = new News();
				news.setPageNum(pageName);
				news.setTitle("");
				news.setWebSite(ltp.getLink());
				if(pageImg!=null&&!pageImg.trim().equals("")){
					news.setPageImageNet(pageImg);
					news.setPageImageLocal(fordel.substring(2) + "/"
							+ tools.getFileNameOfUrl(pageImg));
				}
				if(pagepdf!=null&&!pagepdf.trim().equals("")){
					news.setUrlOfPdf(pagepdf);
					news.setPagePdfLocal(pdffordel.substring(2)
							+ "/" + tools.getFileNameOfUrl(pagepdf));
				}
				news.setDate(dni.getNewsDate().replace("-", ".")
						.replace("/", ".").trim());
				
				// Each article's encoding is detected from its own link.
				ccr.getContent(news, de.getEcoding(ltp.getLink()));
				String zuiZhongYeMianSource=ccr.htmlSource;//文章页面的源码
				// If the fetched article source is empty, run returns at once: the remaining
				// articles and pages are skipped, and the end time and downloaded flag are not
				// written.
				if(zuiZhongYeMianSource==null||zuiZhongYeMianSource.trim().equals(""))
					return;
				ccr.get2();
				
				String zuozhesString=tools.getStrByREX(ccr.htmlSource, "<\\s*div[^<>]+ArticleAssistant[^<>]*>[^<>]+<\\s*/\\s*div\\s*>");
				if(zuozhesString!=null&&!zuozhesString.trim().equals("")){
					// Keeps the text between 作者 and 点击, then removes those words, &nbsp; and
					// full-width colons; for example '作者：X&nbsp;点击' becomes 'X'.
					zuozhesString=tools.getStrByREX(zuozhesString,"作者.+?点击");
					zuozhesString=zuozhesString.replaceAll("((作者)|(点击))", "").replaceAll("((&nbsp;)|(：))", "").trim();
					ccr.news.setAuthor(zuozhesString);
				}
				// The first date-like match in the article source, such as 'yyyy - M - d', has its
				// whitespace removed and is rewritten as yyyy.MM.dd, replacing the edition date
				// set earlier.
				String dateString=tools.getStrByREX(ccr.htmlSource, "\\d{4}\\s*-\\s*\\d{1,2}\\s*-\\s*\\d{1,2}").replaceAll("\\s+", "");
				if(dateString!=null&&!dateString.trim().equals("")){
					dateString=tools.DateFormat(dateString, "yyyy-MM-dd", "yyyy.MM.dd");
					ccr.news.setDate(dateString);
				}
				// Saving comes after the author and date overrides so that they are included in
				// what is stored.
				ccr.save();
			}
		}

		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());// 设置线程的结束时间
		dni.setFlag("downloaded");// 已经下载完本版
		dns.udpate(dni);

	}
}

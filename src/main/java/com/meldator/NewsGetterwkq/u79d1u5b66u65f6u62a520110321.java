/*
 * Downloads one edition for a single date from a front page that already holds every layout page
 * as a table block, so no separate page fetch is made. The edition date is read from the front
 * page itself. Each block then yields a page name, its first PDF link, and the article links
 * marked sbhtmlnews. Each article becomes a News record that is fetched through CatchContentRex
 * with its own detected encoding and then saved. The shared dni record is marked downloading at
 * the start and downloaded at the end, and each change is persisted through dns.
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

public class u79d1u5b66u65f6u62a520110321 extends InterfaceOfInfoDowloader {

	private String ecoding = "utf-8";

	private Tools tools = new Tools();

	@Override
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");// 正在下载本版
		dni.setThreadStartTime(date.toLocaleString());// 设置线程的开始时间
		dns.udpate(dni);
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate());
		System.out.println("将要下载：" + url);

		
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);
		
		String html = "";
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e1) {
			System.err.println("获取不到网址内容_______________" + url);
			// If the front page cannot be fetched, run returns before the end time and the
			// downloaded flag are written.
			return;
		}
		
		//时间
		String currenTime = "";
		// The first date-like match on the front page becomes the date for every article; a match
		// such as 'yyyy - M - d' loses its whitespace and is rewritten as yyyy.MM.dd.
		currenTime = tools.getStrByREX(html, "\\d{4}\\s*-\\s*\\d+\\s*-\\s*\\d+");
		currenTime=currenTime.replaceAll("\\s*", "");
		currenTime=tools.DateFormat(currenTime, "yyyy-MM-dd", "yyyy.MM.dd");
		System.out.println("时间  "+currenTime);
		
		//主页面新闻内容
		ArrayList<String> als = tools.getByREX(html, "<\\s*td[^<>]+align[^<>]+valign[^<>]+bgcolor[^<>]+class[^<>]+style[^<>]+onclick[^<>]+>.+?<\\s*/\\s*div\\s*>\\s*<\\s*/\\s*td\\s*>\\s*<\\s*/\\s*tr\\s*>");
		System.out.println("");

		for (int i = 0; i < als.size(); i++) {
			//获得版面名字
			String banmingzi = tools.getStrByREX(als.get(i),"<td[^<>]+align[^<>]+valign[^<>]+bgcolor[^<>]+class[^<>]+style[^<>]+onclick[^<>]+>[^<>]+</td>");
			// Tags are stripped and the first whitespace run becomes '版(', so cell text '01 要闻'
			// gives '01版(要闻' and then '第01版(要闻)'.
			banmingzi = banmingzi.replaceAll("<[^<>]+>", "").trim();
			banmingzi=banmingzi.replaceFirst("\\s+", "版(");
			banmingzi="第"+banmingzi+")";
			String quyu=als.get(i);
			String pageName=banmingzi;
			// The block itself serves as the page HTML, so PDF and article links are resolved
			// against the front URL.
			String pageHtml=quyu;
			String pagepdf = "";
			ArrayList<String> pdfl = new Tools().getByREX(pageHtml,
					"<\\s*a[^<>]+\\.pdf[^<>]+>[^<>]+<\\s*/\\s*a\\s*>");
			// Only the first PDF link is used; if there is none, pagepdf stays empty and the save
			// below is still attempted.
			for (int z = 0; z < 1 && z < pdfl.size(); z++) {
				LinkTag pdflintag = tools.getLinkTagFromLinkStr(
						pdfl.get(z), url);
				pagepdf = pdflintag.getLink();
			}
			// The PDF directory reuses the image path template: {date} and the pinyin of the page
			// name without parentheses are filled in, then /imagepage/ is swapped for /bzpdf/.
			String pdffordel = getDni().getNewspaperconfig().getImageLujingMoban()
					.replace("{date}", getDni().getNewsDate().trim());
			pdffordel = pdffordel.replace(
					"{pageNum}/{webSite}",
					new hanzi2pinyin().toPinyin(
							pageName.replace("(", "").replace(")", "")).trim());
			pdffordel = pdffordel.replace("/imagepage/", "/bzpdf/");
			System.out.println("下载pdf：" + pagepdf);
			try {
				tools.saveFile(pagepdf, pdffordel,
						tools.getFileNameOfUrl(pagepdf));
			} catch (IOException e) {
				System.err.println("pdf下载失败________" + pagepdf);
			}
			
		///////////////////////////////////////////版面新闻内容
		ArrayList<String> alss = tools.getByREX(pageHtml,"<\\s*a[^<>]+sbhtmlnews[^<>]+>[^<>]+<\\s*/\\s*a\\s*>");
		// 获得新闻内容
		CatchContentRex ccr = new CatchContentRex(this);
		// A new CatchContentRex is created for each page and only its body regex is set; the regex
		// spans from a styled td to the right-aligned, middle-aligned cell that closes the article
		// body.
		ccr.textREX="<\\s*td[^<>]+align[^<>]+valign[^<>]+class[^<>]+style[^<>]+color[^<>]+font-family[^<>]+>[^>]+>[^>]+>[^>]+>[^>]+>[^<>]+<\\s*/\\s*table\\s*>.+?<\\s*td\\s*align=\"*right\"*\\s*valign\\s*=\\s*\"*middle\"*\\s*>";
		for (int j = 0; j < alss.size(); j++) {
			String linkStr = alss.get(j);
			LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, url);
			News news = new News();
			news.setPageNum(pageName);
			news.setTitle(ltp.getAttribute("linktxt"));
			news.setWebSite(ltp.getLink());
			news.setUrlOfPdf(pagepdf);
			// substring(2) drops the first two characters of the PDF directory to form the stored
			// local path.
			news.setPagePdfLocal(pdffordel.substring(2)
						+ "/" + tools.getFileNameOfUrl(pagepdf));
			news.setDate(currenTime);
			
			String Currentecoding = "";
			DetectEcoding Currentde = new DetectEcoding();
			Currentde.setUrl(news.getWebSite());
			// Each article's encoding is detected from its own URL rather than reused from the
			// front page.
			Currentecoding = Currentde.getEcoding();			
			ccr.get(news, Currentecoding);
			
			// Each article is saved right after it is fetched.
			ccr.save();
			
		}
		}

		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());// 设置线程的结束时间
		dni.setFlag("downloaded");// 已经下载完本版
		dns.udpate(dni);

	}
}

/*
 * Downloads one dated edition. run fetches the front page with {linkdate} replaced by dni's date,
 * takes each anchor inside an <li> of class y as an article, fetches the article through
 * CatchContentRex, extracts its text with a second cut, sets an author when one is found and saves
 * it. An article whose page source comes back empty ends the whole run at once, so the stop time
 * and the downloaded flag are then never written.
 */
package com.meldator.NewsGetterwkq;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

public class u4e2du56fdu6c7du8f66u62a520110412 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	@Override
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate());
		System.out.println("将要下载：" + url);

		DetectEcoding de = new DetectEcoding();
		// The front page's encoding is stored on dni; each article's encoding is detected again
		// from its own link.
		ecoding = de.getEcoding(url);
		dni.setEcoding(ecoding);// 设置编码

		String html = "";
		try {
			html = tools.getContent(url, ecoding); // 主页内容
		} catch (IOException e) {
			System.err.println("获取不到网址内容_______________" + url);
			return;
		}

		ArrayList<String> als = tools.getByREX(html, // 获取各分报的名称和地址
				"<\\s*li\\s*class\\s*=\\s*((')|(\"))*y((')|(\"))*\\s*>\\s*<\\s*a[^<>]+>[^<>]*<\\s*/\\s*a\\s*>\\s*<\\s*/\\s*li\\s*>");
		for (int i = 0; i < als.size(); i++) {
			String pageLinkUrl = als.get(i);
			// Non-breaking space entities are removed and whitespace runs collapse to single
			// spaces before the anchor is cut out.
			pageLinkUrl = pageLinkUrl.replaceAll("&nbsp;", "").replaceAll("\\s+", " ").trim();
			pageLinkUrl = tools.getStrByREX(pageLinkUrl, "<\\s*a[^<>]+>[^<>]*<\\s*/\\s*a\\s*>");
			LinkTag lt = tools.getLinkTagFromLinkStr(pageLinkUrl, url);
			String Title = lt.getAttribute("linktxt").trim();
			System.out.println(lt.getLink());

			CatchContentRex ccr = new CatchContentRex(this);
			ccr.textREX = "<\\s*div[^<>]+inle-cont[^<>]*>.+?<\\s*div[^<>]+inle-pag[^<>]*>";
			// Every article gets the page number 'page', which is cleared after get2.
			String pageName = "page";

			News news = new News();
			news.setPageNum(pageName);
			news.setTitle(Title);
			news.setWebSite(lt.getLink());
			// The date comes from the first '/' plus eight digits in the link, so '/yyyyMMdd' is
			// reformatted to 'yyyy.MM.dd'.
			String riqi = new Tools().getStrByREX(lt.getLink(), "/\\d{8}").replace("/", "");
			riqi = new Tools().DateFormat(riqi, "yyyyMMdd", "yyyy.MM.dd");
			news.setDate(riqi);
			// 判断每个网址的网页编码：
			ccr.getContent(news, de.getEcoding(lt.getLink()));

			String zuiZhongYeMianSource = ccr.htmlSource; // 文章网页源码
			// An empty article source returns from run at once, skipping the remaining links.
			if (zuiZhongYeMianSource == null || zuiZhongYeMianSource.trim().equals(""))
				return;

			ccr.get2();// 根据二次截取
			ccr.news.setPageNum("");

			// The author is taken from the inle-tab div. Everything from a div opening through its
			// first </font> and all numeric character entities are removed before tag stripping,
			// and when no block is found the author stays unset.
			String zuozheString = tools.getStrByREX(ccr.htmlSource, "<\\s*div[^<>]+inle-tab[^<>]*>.+?<\\s*/\\s*div\\s*>");
			if (zuozheString == null || zuozheString.trim().equals(""))
				;
			else {
				zuozheString = zuozheString.replaceAll("<\\s*div[^<>]*>.+?<\\s*/\\s*font\\s*>", "").replaceAll("&#\\d+;", "");
				zuozheString = tools.Html2Text(zuozheString).trim();
				ccr.news.setAuthor(zuozheString);
			}

			ccr.save();

		}

		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

}

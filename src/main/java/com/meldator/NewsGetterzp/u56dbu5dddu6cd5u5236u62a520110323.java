/*
 * Downloads one day's newspaper edition. It builds the front page URL from the configured template
 * and the news date, detects the encoding, and finds the page links by regex. It then collects
 * each page's article links into News records, which CatchContentRex fetches and saves. The dni
 * flag is set to "downloading" before any fetch and to "downloaded" at the end, and each change is
 * stored through dns.udpate.
 */
package com.meldator.NewsGetterzp;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

public class u56dbu5dddu6cd5u5236u62a520110323 extends
		InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();
	@Override
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		
		// Dashes in the date become slashes for the template, so "2011-03-23" fills {linkdate} as
		// "2011/03/23".
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate().replace("-", "/"));
		System.out.println("将要下载："+url);
		
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);
		
		String html = null;
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("无法从该链接获取到任何东西："+url);
			// Returning here skips the final status update, so the flag stays "downloading".
			return;
		}
		// Each match is one page link: an anchor containing "whitelink" that wraps a bold span.
		String reg = "<a[^<>]+whitelink[^<>]*>\\s*<b>\\s*<span[^<>]+>[^<>]+</span\\s*>\\s*</b>\\s*</a\\s*>";
		
		
		ArrayList<String> als = tools.getByREX(html, reg);
		for (int i = 0; i < als.size(); i++) {
			
			LinkTag lt = tools.getLinkTagFromLinkStr(als.get(i), url);
			// Pages are numbered from 1 in match order.
			String pageName = "第" + (i + 1) + "版("+lt.getAttribute("linktxt").trim()+")";
			String pageUrl = lt.getLink();
			
			
			String pageHtml = null;
			try {
				pageHtml = tools.getContent(pageUrl, ecoding);
			} catch (IOException e) {
				System.err.println("无法从该版面获取到任何东西："+pageUrl);
				// A page that fails is skipped and the remaining pages still run.
				continue;
			}

			String htmlREXX = "<a[^<>]*text[^<>]*>[^<>]*</a\\s*>";
			ArrayList<String> alss = tools.getByREX(pageHtml, htmlREXX);
			
			CatchContentRex cc = new CatchContentRex(this);
			cc.textREX="<td[^<>]*title\\-d[^<>]*>.+?</td\\s*>";
			for (int j = 0; j < alss.size(); j++) {
				String linkStr = alss.get(j);
				
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);
				
				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt").replace("·", "").replace("?", ""));
				// The article is fetched through its "icontent_" URL instead of "content_".
				news.setWebSite(ltp.getLink().replace("content_", "icontent_"));
				// For example, "2011-03-23" becomes "2011.03.23".
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", "."));
				
				cc.get(news, ecoding);
				cc.save();
				
			}// for
		}

		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
	

}

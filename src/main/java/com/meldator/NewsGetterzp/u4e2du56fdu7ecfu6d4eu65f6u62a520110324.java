/*
 * Works as a downloader for one day's issue. It fetches the index page, splits it into section
 * blocks and passes every article link in each block to one CatchContentRex, which fetches and
 * saves the article. The progress record is marked downloading at the start and marked downloaded,
 * with a stop time, at the end.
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

/**
 * 中国经济时报，zp版本
 */
public class u4e2du56fdu7ecfu6d4eu65f6u62a520110324 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	@Override
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// Slashes and dashes are removed from the news date, so 2011-03-24 becomes 20110324 in the
		// URL.
		String url = dni.getNewspaperconfig()
				.getPageUrlfront()
				.replace("{linkdate}",
						dni.getNewsDate().replace("/", "").replace("-", ""));

		System.out.println("将要下载：" + url);

		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);

		String html = null;
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("无法从这个网址获取到任何东西1:" + url);
			// Returning here skips the closing update, so the record keeps its downloading flag.
			return;
		}
		ArrayList<String> als = tools.getByREX(html,
				"<div[^<>]*border-bottom.+?</ul\\s*>\\s*</div\\s*>");

		CatchContentRex ccr = new CatchContentRex(this);
		ccr.textREX = "<div class=\"div_content\">.+?</div>";

		for (int i = 0; i < als.size(); i++) {
			if (als.get(i) != null) {
				// The section name is the text of the block's heading up to its list, with tags
				// stripped and whitespace trimmed.
				String pageNum = tools.getStrByREX(als.get(i),
						"<div[^<>]*border-bottom.+?ul\\s*>");
				pageNum = tools.Html2Text(pageNum).trim();
				ArrayList<String> newsl = tools.getByREX(als.get(i),
						"<a[^<>]*>[^<>]*</a\\s*>");
				for (int j = 0; j < newsl.size(); j++) {
					String a = newsl.get(j);
					if (a != null) {
						// Each anchor becomes one article tagged with its section name and the
						// dotted date, such as 2011.03.24.
						LinkTag lt = tools.getLinkTagFromLinkStr(a, url);
						News news = new News();
						news.setWebSite(lt.getLink());
						news.setTitle(lt.getAttribute("linktxt"));
						news.setDate(dni.getNewsDate().replace("-", ".")
								.replace("/", "."));
						news.setPageNum(pageNum);
						ccr.get(news, ecoding);
						ccr.save();
					}
				}
			}
		}

		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

/*
 * Fetches the front page for the news date, parses the issue date from it, and prints the date,
 * name and URL of each page link whose text contains a full-width colon. No page, image or article
 * is downloaded. run sets dni to "downloading" through dns at the start but never writes a stop
 * time or a "downloaded" flag.
 */
package com.meldator.NewsGetterzp;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

public class u7ecfu6d4eu89c6u70b9u62a5_u6309IDu8d70u7684u62a5u7eb820110318 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate().trim());
		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);
		String html = null;
		String paperdate = null;
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e1) {
			System.err.println("无法从此链接获取到任何东西：" + url);
			return;
		}
		try {
			// The label and the 年, 月 and 日 characters are handled as in the sibling downloader. If
			// this fails, paperdate stays null and prints as "null" below.
			paperdate = tools.getMiddleStr(html,
					"<td width=\"358\" height=\"27\" class=\"pagetdWhite\">",
					"<a class=\"White").replace("发刊日期:", "").replace("年", ".")
					.replace("日", "").replace("月", ".").replace(">", "").trim();
		} catch (Exception enn) {
			System.err.println("获取日期失败，非常严重的信息。。。。");
		}

		ArrayList<String> als = tools.getByREX(html,
				"<a\\s*href[^<>]+qpaper[^<>]+>[^<>]+<\\/a>");
		for (int i = 0; i < als.size(); i++) {
			if (als.get(i).contains("：")) {
				LinkTag lt = tools.getLinkTagFromLinkStr(als.get(i), url);
				// The full-width colon in the link text becomes "(" and a ")" is appended, as in
				// the other downloaders.
				String pageName = lt.getAttribute("linktxt").replace("：", "(")
						+ ")";
				String pageUrl = lt.getLink();
				System.out.println(paperdate+":" + pageName +":"+pageUrl);
				String pageHtml = null;
			}
		}

	}

}

/*
 * Records the download of one day's newspaper index for the date held in dni, setting its flag and
 * times through dns.udpate before and after the work. The index address comes from the configured
 * front-page template, with {linkdate} filled in by the news date. Each <LISTITEM> block in the
 * fetched index gives one page's number, name, image, PDF and content link, resolved against a
 * fixed base address, and that page's content is then fetched.
 */
package com.meldator.NewsGetterzp;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.tools.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class u5c71u4e1cu5927u5b66u62a520110422 extends InterfaceOfInfoDowloader {
	private Tools tools = new Tools();
	@Override
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// Slashes and dashes are removed from the date, so 2011-04-22 becomes 20110422 in the
		// address.
		String url = dni.getNewspaperconfig().getPageUrlfront()
				.replace("{linkdate}", dni.getNewsDate().replace("/","").replace("-",""));
		String url2 = "http://paper.dzwww.com/sdfzb/data/";
		System.out.println("将要下载：" + url);
		String html = null;
		try {
			html = tools.getContent(url);
		} catch (IOException e) {
			System.err.println("无法从此链接获取到任何东西：" + url);
			// Returning here skips the stop time and the "downloaded" flag, so the record keeps
			// its "downloading" state.
			return;
		}
		ArrayList<String> als = tools.getByREX(html, "<LISTITEM>.*?</LISTITEM>");
		for (int i = 0; i < als.size(); i++)
		{
			//从版面开始取，取出版面。
			String page=als.get(i);
			String pageNum=tools.Html2Text(tools.getStrByREX(page, "<PAGE>.*?</PAGE>"));
			String pageName=tools.Html2Text(tools.getStrByREX(page, "<NOTE>.*?</NOTE>"));
			String pageImg=tools.Html2Text(tools.getStrByREX(page, "<PAGEPHOTO>.*?</PAGEPHOTO>"));
				// The extracted value is wrapped in an img tag and handed, with url2, to
				// getSrcFromImgtag to get the page image address.
				pageImg=tools.Html2Text(tools.getSrcFromImgtag("<img src="+pageImg+" />", url2));
			String pagePdf=tools.Html2Text(tools.getStrByREX(page, "<PDF>.*?</PDF>"));
				pagePdf=tools.getSrcFromImgtag("<img src="+pagePdf+" />", url2);
			String pageLink=tools.getSrcFromImgtag("<img src="+tools.Html2Text(tools.getStrByREX(page, "<CONTENTXML>.*?</CONTENTXML>"))+" />", url2);
				System.out.println("#######################");
				System.out.println(pageNum+":"+pageName+":"+pageImg+":"+pagePdf);
			//取版面的新闻内容。
			String pageHtml=null;
			try {
				pageHtml=tools.getContent(pageLink);
			} catch (IOException e) {
				// A failed page fetch is only logged, and the loop goes on to the next page.
				System.err.println("这个版面的无法获取到任何东西："+pageLink);
			}
		}
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

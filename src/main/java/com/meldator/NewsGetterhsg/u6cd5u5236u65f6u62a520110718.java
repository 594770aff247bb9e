/*
 * Downloads one issue by putting the news date, with slashes changed to dashes, into the
 * configured page URL template. Each class-bearing anchor in the index is one page; its text
 * becomes the page name and its target is fetched. Each td-wrapped link on a page becomes a News,
 * which a CatchContentRex fills using author, text and title patterns and then saves after the
 * author is cleaned. A single DetectEcoding is reused by calling setUrl before each getEcoding.
 */
package com.meldator.NewsGetterhsg;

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
 * 法制时报 2011-07-18
 */
public class u6cd5u5236u65f6u62a520110718 extends InterfaceOfInfoDowloader {

	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	@Override
	public void run() {

		// 获取系统时间
		Date date = new Date();
		dni.setFlag("downloading");
		// 开始时间
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate().replace("/", "-"));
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
			return;
		}

		// 保存了版面的文本连接
		ArrayList<String> als = tools.getByREX(html, "<\\s*a\\s+class[^<>]+>[^<>]+<\\s*/\\s*a\\s*>");
		for (int i = 0; i < als.size(); i++) {
			LinkTag lt = tools.getLinkTagFromLinkStr(als.get(i), url);
			// 版面名称
			String pageName = lt.getAttribute("linktxt");
			// 去除空格
			pageName = (pageName.replace("版", "版(") + ")").replaceAll("\\s*", "").trim();
			// 得到链接指向的网址 改变编码找网址
			String pageUrl = lt.getLink();

			String pageHtml = "";
			try {
				// setUrl must come before getEcoding, because the same detector was last pointed
				// at the index URL.
				de.setUrl(pageUrl);
				ecoding = de.getEcoding();
				de.setEcoding(ecoding);
				pageHtml = tools.getContent(pageUrl, ecoding);
			} catch (IOException e1) {
				System.err.println("获取不到网址内容二二二二二二二" + pageUrl);
				continue;
			}

			// 正则表达式提取 新闻链接
			ArrayList<String> alss = tools.getByREX(pageHtml, "<\\s*td\\s*>\\s*<a[^<>]+>.+?<\\s*/\\s*a\\s*>\\s*<\\s*/\\s*td\\s*>");
			// 引入正则表达式内容提取类
			CatchContentRex ccr = new CatchContentRex(this);
			ccr.zuozheREX = "作者.+?\\d{4}";
			ccr.textREX = "<td\\s*align\\s*=\\s*\"*\\s*left\\s*\"*\\s*valign\\s*=\\s*\"*\\s*top\\s*\"*[^<>]+height[^<>]+>.+?</td>";
			ccr.biaotiREX = "<FONT style=\"font-size:16px;\">.+?</font></FONT></p>";
			// 遍历新闻链接
			for (int j = 0; j < alss.size(); j++) {
				String linkStr = alss.get(j);
				// 注意这里替换 将换行转化为多个空格！
				linkStr = linkStr.replace("<br>", "   ");
				// 得到 不含标签的内容
				String title = tools.Html2Text(linkStr);
				// 提取<a>....</a>左边 标签
				linkStr = tools.getStrByREX(linkStr, "<\\s*a[^<>]+>") + title + "</a>";
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);
				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt"));
				news.setWebSite(ltp.getLink());
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
				// Articles are fetched as utf-8, whatever encoding was found for the page.
				ccr.getContent(news, "utf-8");
				String htmlcodeString = ccr.htmlSource;
				ccr.get2();
				// zuozheREX takes text from "作者" up to the first four digits, so the prefix and
				// the digit run are both removed: "作者:X 1234" becomes "X ".
				String zuozhe = ccr.news.getAuthor().replace("作者:", "").replaceAll("\\d{4}", "");
				ccr.news.setAuthor(zuozhe);
				ccr.save();
			}

		}

		// 获取系统时间
		Date dateEnd = new Date();
		// 结束时间
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

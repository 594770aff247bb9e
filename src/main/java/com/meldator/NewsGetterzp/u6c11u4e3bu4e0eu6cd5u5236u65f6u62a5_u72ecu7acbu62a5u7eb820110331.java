/*
 * Creates a table and then walks paginated issue lists, following each page's next-page link until
 * none is found. For every issue dated on or after a fixed cutoff, it groups article links by
 * newspaper page. Each article is then extracted and stored through one shared
 * DataBaseCatchContentRex.
 */
package com.meldator.NewsGetterzp;

import com.meldator.NewsGetter.DataBaseCatchContentRex;
import com.meldator.console.CreateTableSql;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.rile.sql.DataBase;

import org.htmlparser.tags.LinkTag;

public class u6c11u4e3bu4e0eu6cd5u5236u65f6u62a5_u72ecu7acbu62a5u7eb820110331 {
	public static void main(String[] args) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		CreateTableSql ct = new CreateTableSql();
		String sql = ct.CreateTable("民主与法制时报");
		DataBase db = new DataBase();
		db.setSql(sql);
		// Prints the result of running the table-creation SQL before any crawling starts.
		System.out.println(db.execute());
		Date startDate = null;
		try {
			startDate = df.parse("2010-11-11");
		} catch (ParseException e1) {
			e1.printStackTrace();
			return;
		}
		Tools tools = new Tools();
		String url = "http://www.mzyfz.com/html/1363/";

		DataBaseCatchContentRex ccr = new DataBaseCatchContentRex();
		ccr.textREX = "<div id=\"maincontent\".+?</div>";
		ccr.lujing = "e:/imagepage/minzhuyufazhishibao/{date}/{pageNum}/{webSite}";
		ccr.zuozheREX = "作者：.+?浏览";
		ccr.tableName = "民主与法制时报";
		// Counts list pages for the log line only.
		int p = 0;
		while (url != null) {
			p++;
			System.out.println("第" + p + "页");
			String html = null;
			try {
				html = tools.getContent(url, "gbk");
			} catch (IOException e) {
				System.err.println("无法从此链接获取到任何东西：" + url);
				return;
			}
			ArrayList<String> als = tools.getByREX(html, "<div[^<>]*title_div[^<>]*>.+?</div\\s*>");
			for (int i = 0; i < als.size(); i++) {
				String str = als.get(i);
				// Strips the wrapping div so only the anchor markup is passed to the link parser.
				str = str.replaceAll("<div[^<>]*title_div[^<>]*>", "").replaceAll("</div\\s*>", "").trim();
				LinkTag lt = tools.getLinkTagFromLinkStr(str, url);
				String qiLink = lt.getLink();
				// The issue date is taken from the link's title attribute. One- or two-digit
				// months and days are accepted.
				String qiDate = tools.getStrByREX(lt.getAttribute("title"), "\\d{4}-\\d{1,2}-\\d{1,2}").trim();
				Date d = null;
				try {
					d = df.parse(qiDate);
				} catch (ParseException e1) {
					System.err.println("格式化时间错误。。。");
					return;
				}
				// The listing is read as newest first, so the first issue older than the cutoff
				// ends the whole program, not just this list page. A date that fails to parse also
				// ends it.
				if (d.before(startDate))
					return;
				String listHtml = null;
				try {
					listHtml = tools.getContent(qiLink, "gbk");
				} catch (IOException e) {
					System.err.println("无法从此链接获取到任何东西：" + qiLink);
					continue;
				}
				// Each block runs from a white-font page header up to a right-aligned paragraph or
				// a digg div, and holds that page's article links.
				ArrayList<String> banList = tools.getByREX(listHtml, "<font[^<>]*color=\"#ffffff\".+?((<p align=\"right\">)|(<div class=\"common_digg\">))");
				for (int q = 0; q < banList.size(); q++) {
					String pageName = tools.getStrByREX(banList.get(q), "<font[^<>]*color=\"#ffffff\".+?</font>");
					pageName = tools.Html2Text(pageName);
					if (pageName != null)
						pageName = pageName.replace("&nbsp;", "");
					// Java's \w matches ASCII letters, digits and underscore. For "01要闻" this
					// finds "01", and the next line turns the name into "第01版(要闻)". If nothing
					// matches, the name is kept unchanged.
					String pageNameLinshi = tools.getStrByREX(pageName, "\\w+");
					if (pageNameLinshi != null)
						pageName = "第" + pageName.replace(pageNameLinshi,pageNameLinshi+"版(") + ")";
					ArrayList<String> newsList = tools.getByREX(banList.get(q), "<a[^<>]*list_link[^<>]*>.+?</a\\s*>");
					for (int n = 0; n < newsList.size(); n++) {
						LinkTag lt2 = tools.getLinkTagFromLinkStr(newsList.get(n), qiLink);
						System.out.println(qiDate + ":" + lt2.getAttribute("linktxt").trim() + ":" + lt2.getLink().trim());
						News news = new News();
						news.setDate(qiDate.replace("-", "."));
						news.setWebSite(lt2.getLink().trim());
						news.setPageNum(pageName);
						news.setTitle(lt2.getAttribute("linktxt").replace("&rdquo;", "").replace("&ldquo;", "").trim());
						ccr.get(news, "gbk");
						// get() sets ccr.news, so the author cleanup must run after get and before
						// save.
						ccr.news.setAuthor(ccr.news.getAuthor().replace("浏览", "").replace("□", ""));
						ccr.save();
					}
				}
			}
			// When no next-page anchor is found, url becomes null and the loop stops.
			String nextp = tools.getStrByREX(html, "<a[^<>]*>\\s*下\\s*一\\s*页\\s*</a\\s*>");
			if (nextp == null)
				url = null;
			else
				url = tools.getLinkTagFromLinkStr(nextp, url).getLink();
		}
	}
}

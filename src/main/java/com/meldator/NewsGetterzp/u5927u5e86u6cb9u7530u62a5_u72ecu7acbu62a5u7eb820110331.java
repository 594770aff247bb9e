/*
 * Crawls a paged news listing, keeps going until it reaches an article older than the cut-off
 * date, and saves each newer article to a database table it creates first. Each listing page is
 * fetched and its image-link entries are scanned. Each entry's date comes from the link path, and
 * the entry becomes a News record. That record goes to the shared ccr, which is configured once
 * before the loop and fetches and saves each article in turn. After each page, the "下一页" link
 * gives the next URL, and the loop ends when there is none.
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

public class u5927u5e86u6cb9u7530u62a5_u72ecu7acbu62a5u7eb820110331 {
	public static void main(String[] args) {
		// The same df parses both the cut-off and each article date, so link dates must become
		// yyyy-M-d after slashes are replaced.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		CreateTableSql ct = new CreateTableSql();
		String sql = ct.CreateTable("大庆油田报");
		DataBase db = new DataBase();
		db.setSql(sql);
		System.out.println(db.execute());
		Date startDate = null;
		try {
			// Reaching any article dated before this ends the whole program, not just the current
			// page.
			startDate = df.parse("2007-07-01");
		} catch (ParseException e1) {
			e1.printStackTrace();
			return;
		}
		Tools tools = new Tools();
		String url = "http://news.cnpc.com.cn/qyb/dq/";

		DataBaseCatchContentRex ccr = new DataBaseCatchContentRex();
		ccr.textREX = "<con>.+?</con>";
		ccr.lujing = "e:/imagepage/daqingyoutianbao/{date}/{pageNum}/{webSite}";
		ccr.zuozheREX = "作者.+?<!--function att_varchar_clob\\(author\\) parse begin-->";
		ccr.tableName = "大庆油田报";
		int p = 0;
		while (url != null) {
			p++;
			System.out.println("第" + p + "页");
			String html = null;
			try {
				html = tools.getContent(url, "gb2312");
			} catch (IOException e) {
				System.err.println("无法从此链接获取到任何东西：" + url);
				return;
			}
			ArrayList<String> als = tools.getByREX(html,
					"<img[^<>]*hspace=\"6\".+?</a\\s*>");
			for (int i = 0; i < als.size(); i++) {
				String str = tools.getStrByREX(als.get(i), "<a.+?</a>");
				LinkTag lt = tools.getLinkTagFromLinkStr(str, url);
				String date = lt.getLink();
				// Example: a link containing "2011/3/31" becomes "2011-3-31" for parsing and is
				// later stored as "2011.3.31".
				date = tools.getStrByREX(date, "\\d{4}/\\d{1,2}/\\d{1,2}");
				date = date.replace("/", "-");
				Date d = null;
				try {
					d = df.parse(date);
				} catch (ParseException e) {
					System.err.println("格式化时间失败" + d);
				}
				if (d.before(startDate))
					return;
				News news = new News();
				news.setDate(date.replace("-", "."));
				news.setWebSite(lt.getLink());
				news.setTitle(lt.getAttribute("linktxt"));
				// "imgs" is set only while ccr.get runs and is cleared before save, so the stored
				// record has an empty page number.
				news.setPageNum("imgs");
				System.out.println(news.getDate() + ":" + news.getTitle() + ":"
						+ news.getWebSite());
				ccr.get(news, "gb2312");
				ccr.news.setPageNum("");
				// Removes the "作者：" label that zuozheREX captures along with the name.
				ccr.news.setAuthor(ccr.news.getAuthor().replace("作者：", ""));
				ccr.save();
			}
			String nextp = tools.getStrByREX(html,
					"<a[^<>]*>\\s*下\\s*一\\s*页\\s*</a>");
			// A null nextp means this was the last page, which ends the while loop.
			if (nextp == null)
				url = null;
			else
				url = tools.getLinkTagFromLinkStr(nextp, url).getLink();
		}
	}
}

/*
 * Crawls a paginated search listing, reads a date from each article link, and passes every article
 * dated on or after a fixed start date to a DataBaseCatchContentRex, which fetches its text and
 * saves it. main first creates the target table through CreateTableSql and DataBase. It then
 * configures one extractor with a text pattern, a storage path template and a table name, and
 * reuses it for every article. Paging follows the next-page link until none matches, and the run
 * stops early on a fetch failure or at the first link older than the start date.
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

public class u65b0u53c2u8003u6587u6458_u72ecu7acbu62a5u7eb820110331 {
	public static void main(String[] args) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		CreateTableSql ct = new CreateTableSql();
		String sql = ct.CreateTable("新参考文摘");
		DataBase db = new DataBase();
		db.setSql(sql);
		System.out.println(db.execute());
		Date startDate = null;
		try {
			// If parsing fails the method returns, because the cut-off check below needs a start
			// date.
			startDate = df.parse("2007-04-26");
		} catch (ParseException e1) {
			e1.printStackTrace();
			return;
		}
		Tools tools = new Tools();
		String url = "http://work.jxnews.com.cn:7001/m_fullsearch/full_search.jsp?channel_id=15000000&size=20&sort=2&keywords=&pagen=0";

		DataBaseCatchContentRex ccr = new DataBaseCatchContentRex();
		ccr.textREX = "<font class=\"test\".+?<td height=\"20\" class=\"p14\">";
		ccr.lujing = "e:/imagepage/xincankaowenzhai/{date}/{pageNum}/{webSite}";
		ccr.tableName = "新参考文摘";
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
			// Each match is a whole anchor element whose attributes contain "system"; the link is
			// resolved against the current page url.
			ArrayList<String> als = tools.getByREX(html, "<a[^<>]*system[^<>]*.+?</a\\s*>");
			for (int i = 0; i < als.size(); i++) {
				LinkTag lt = tools.getLinkTagFromLinkStr(als.get(i), url);
				String date = lt.getLink();
				// The date comes from a year/month/day segment of the link path and is rewritten
				// as year-month-day so the yyyy-MM-dd format can parse it.
				date = tools.getStrByREX(date, "\\d{4}/\\d{1,2}/\\d{1,2}");
				date = date.replace("/", "-");
				Date d = null;
				try {
					d = df.parse(date);
				} catch (ParseException e) {
					System.err.println("格式化时间失败"+date);
					continue;
				}
				// Returning here ends all paging, so no later page is read once an older article
				// appears.
				if (d.before(startDate))
					return;
				News news = new News();
				news.setDate(date.replace("-", "."));
				news.setWebSite(lt.getLink());
				news.setTitle(lt.getAttribute("linktxt"));
				news.setPageNum("imgs");
				System.out.println(news.getDate() + ":" + news.getTitle() + ":" + news.getWebSite());
				ccr.get(news, "gb2312");
				ccr.news.setPageNum("");
				ccr.save();
			}
			// Spaces are allowed between the three characters of the next-page text; no match sets
			// url to null and ends the loop.
			String nextp = tools.getStrByREX(html, "<a[^<>]*mouselight[^<>]*>\\s*下\\s*一\\s*页\\s*</a\\s*>");
			if (nextp == null)
				url = null;
			else
				url = tools.getLinkTagFromLinkStr(nextp, url).getLink();
		}
	}
}

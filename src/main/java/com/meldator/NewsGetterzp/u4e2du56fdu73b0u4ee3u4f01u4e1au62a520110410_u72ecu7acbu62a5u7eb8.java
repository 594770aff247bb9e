/*
 * Creates the storage table for one newspaper and walks its eight section pages, collecting each
 * linked article along with the grey date shown beside it. Articles are read in listing order
 * until one dated before 2008-11-11 is met, which ends that section and moves on to the next. Each
 * kept article is described in a News record. A clone of that record is passed to a
 * DataBaseCatchContentRex set up with text, path and other regexes, and the result is tidied and
 * saved.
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

/**
 * 中国现代企业报，http://www.farmer.com.cn/wlb/xqb/xqb1/default.htm
 */
public class u4e2du56fdu73b0u4ee3u4f01u4e1au62a520110410_u72ecu7acbu62a5u7eb8 {
	public static void main(String[] args) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		CreateTableSql ct = new CreateTableSql();
		String sql = ct.CreateTable("中国现代企业报");
		DataBase db = new DataBase();
		db.setSql(sql);
		System.out.println(db.execute());

		Date startDate = null;

		try {
			// This is the cut-off date: a section's article loop stops at the first listed article
			// older than it.
			startDate = df.parse("2008-11-11");
		} catch (ParseException e1) {
			e1.printStackTrace();
			return;
		}

		Tools tools = new Tools();
		String[] pageS = {
				"一版新闻@http://www.farmer.com.cn/wlb/xqb/xqb1/default.htm",
				"二版新闻@http://www.farmer.com.cn/wlb/xqb/xqb2/default.htm",
				"三版新闻@http://www.farmer.com.cn/wlb/xqb/xqb3/default.htm",
				"四版新闻@http://www.farmer.com.cn/wlb/xqb/xqb4/default.htm",
				"五版新闻@http://www.farmer.com.cn/wlb/xqb/xqb5/default.htm",
				"六版新闻@http://www.farmer.com.cn/wlb/xqb/xqb6/default.htm",
				"七版新闻@http://www.farmer.com.cn/wlb/xqb/xqb7/default.htm",
				"八版新闻@http://www.farmer.com.cn/wlb/xqb/xqb8/default.htm" };
		DataBaseCatchContentRex ccr = new DataBaseCatchContentRex();
		ccr.textREX = "<td id=thetd>.+?<div align=\"right\">";
		ccr.lujing = "e:/imagepage/zhognguoxiandaiqiyebao/{date}/{pageNum}/{webSite}";
		ccr.zuozheREX = "作者：.+?&nbsp;";
		ccr.tableName = "中国现代企业报";
		ccr.xiaobiaoti2REX = "<P align=center>.+?</p>";

		for (String page : pageS) {
			// Each entry has the form name@url, and the name part becomes the page number stored
			// on every article in that section.
			String[] parts = page.split("@");
			String pageLink = parts[1];
			String pageName = parts[0].replace(" ", "").trim();
			System.out.println(pageName + ":" + pageLink);
			String html = null;
			try {
				html = tools.getContent(pageLink, "gb2312");
			} catch (IOException e) {
				System.err.println("无法从此链接获取到任何东西:"+pageLink);
			}

			// 取得这个版面的所有新闻。

			ArrayList<String> newsList = tools.getByREX(html,
					"<a[^<>]*>[^<>]*</a\\s*>\\s*<font\\s*color=\"#888888\">[^<>]*</font>");
			for (int n = 0; n < newsList.size(); n++) {
				// 这里取出新闻的日期。
				String date = tools.getStrByREX(newsList.get(n),
						"\\d{4}-\\d{1,2}-\\d{1,2}");

				// 把目标日期与现在日期比较，如果不可能有新闻，那么就跳出循环结束。
				Date nowDate = null;
				try {
					// The date text can have one- or two-digit month and day, such as 2009-3-5,
					// which the yyyy-MM-dd pattern still parses.
					nowDate = df.parse(date);
				} catch (ParseException e) {
					System.err.println("%%%%%%%% 非常严重的问题，格式化时间失败:" + date);
				}
				if (nowDate.before(startDate)) {
					System.err.println("已经达到指定的那一天：" + date);
					// break leaves only this section's article loop; the outer loop still goes on
					// to the next section.
					break;
				}

				// 这里处理新闻，的标题与地址。
				String linkStr = tools.getStrByREX(newsList.get(n),
						"<a\\s*.+?</a\\s*>");
				LinkTag lt = tools.getLinkTagFromLinkStr(linkStr, pageLink);

				News news = new News();
				news.setPageNum(pageName);
				news.setWebSite(lt.getLink());
				news.setTitle(lt.getAttribute("linktxt").replace(" ", "").trim());
				// Dashes become dots and the month and day are padded: 2009-3-5 becomes 2009.3.5
				// and then 2009.03.05.
				news.setDate(tools.DateFormat(date.replace("-", "."), "yyyy.M.d",
						"yyyy.MM.dd"));

				News news2 = null;
				try {
					// The clone is the record handed to ccr, while the printout below reads the
					// original record.
					news2 = news.clone();
				} catch (CloneNotSupportedException e) {
					System.err.println("非常罕见的错误，克隆失败" + news.getWebSite());
					return;
				}
				// 接下来，就从news里取得新闻内容，保存在news里，存在数据库，下载图片

				ccr.get(news2, "gb2312");

				// 把作者中的&nbsp;去掉
				ccr.news.setAuthor(ccr.news.getAuthor().replace("&nbsp;", ""));
				// 把二标题中的网址取缔掉
				ccr.news.setNewsText(ccr.news.getNewsText().replaceAll(
						"(?i)<p align=center>.+?</p>", ""));

				ccr.save();

				System.out.println(news.getPageNum() + ":" + news.getDate()
						+ ":" + news.getTitle() + ":" + news.getWebSite());
			}

		}
	}
}

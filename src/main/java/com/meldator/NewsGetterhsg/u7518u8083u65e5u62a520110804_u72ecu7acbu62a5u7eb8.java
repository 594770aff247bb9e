/*
 * Crawls a daily newspaper site and saves its articles to a database table created at start. main
 * fetches the index page, pulls the list of page links out of one `<select>`-delimited block, and
 * visits each page in turn, following its "下一页" links. For every fetched page, zhuaqu picks out
 * the article links, keeps those whose URL date is on or after the earliest date, fills a News
 * object through the content catcher, trims the body and author text, and saves it.
 */
package com.meldator.NewsGetterhsg;

import com.meldator.NewsGetterzp.DataBaseCatchContentRex_u4f5cu5bb6u6587u6458u62a5u4e13u7528;
import com.meldator.NewsGetterzp.Tools_u4f5cu5bb6u6587u6458u62a5;
import com.meldator.console.CreateTableSql;
import com.meldator.pojo.News;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.rile.sql.DataBase;

import org.htmlparser.tags.LinkTag;

public class u7518u8083u65e5u62a520110804_u72ecu7acbu62a5u7eb8
{
	public static void main(String[] args)
	{
		//设置最早日期
		SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd");
		Date d2 = null;
		try
		{
			// Earliest date to keep; if parsing fails, main returns before any table creation or
			// fetching.
			d2 = df.parse("2010.10.01");
		}
		catch (ParseException e1)
		{
			e1.printStackTrace();
			return;
		}
		Tools_u4f5cu5bb6u6587u6458u62a5 tools = new Tools_u4f5cu5bb6u6587u6458u62a5();

		//创建数据库
		CreateTableSql ct = new CreateTableSql();
		// Same table name that zhuaqu assigns to ccr.tableName, so saved articles land in the
		// table created here.
		String sql = ct.CreateTable("甘肃日报");
		DataBase db = new DataBase();
		db.setSql(sql);
		System.out.println(db.execute());

		String ecoding = "utf-8";
		System.out.println("编码方式是：" + ecoding);
		String html = null;
		
		String url = "http://gsrb.gansudaily.com.cn/gb01/";
		try
		{
			html = tools.getContent(url);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			System.out.println("无法从该地址获取任何内容" + url);
		}

		// Cuts the index down to one block: a tag containing 2010gsrb02 and "parse end", lazily up
		// to the first `</select>`. [^\\\\] matches any character except a backslash, so the block
		// can span lines.
		String htmls = tools.getStrByREX(html, "<[^>]+2010gsrb02[^>]+parse\\s*end[^>]+>[^\\\\]+?</select>");

		// Matches either an `<a href>` whose URL has cn/ followed by two word characters and 1–3
		// digits, opened in _blank, or an `<option value>` with the same URL shape, together with
		// its closing tag.
		ArrayList<String> als = tools.getByREX(htmls,
				"<\\s*((a\\s*href[^>]+cn/\\w{2}\\d{1,3}[^>]+_blank)|(option\\s*value[^>]+cn/\\w{2}\\d{1,3}))[^>]+>[^>]+<\\s*/((a)|(option))\\s*>");

		for (int n = 0; n < als.size(); n++)
		{
			// Rewriting option to a and value to href turns `<option value="u">x</option>` into
			// `<a href="u">x</a>`, so both match kinds can be parsed as link tags.
			String firstUrl = als.get(n).replace("option", "a");
			firstUrl = firstUrl.replace("value", "href");
			String pageName = null;
			LinkTag lts = tools.getLinkTagFromLinkStr(firstUrl, url);
			firstUrl = lts.getLink();

			pageName = lts.getAttribute("linktxt");

			System.out.println("获取到的班次名称：" + pageName);

			try
			{
				htmls = tools.getContent(firstUrl);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				continue;
			}

			zhuaqu(pageName, firstUrl, d2, tools, htmls, df);

			//解析当前div内的下一页链接并抓取
			String str = tools.getStrByREX(htmls, "<\\s*a[^>]+>\\s*下一页\\s*<\\s*/a\\s*>");
			int yy = 0;
			while (str != null)
			{
				LinkTag lt = tools.getLinkTagFromLinkStr(str, firstUrl);
				firstUrl = lt.getLink();
                
				System.out.println("下一页的url=="+firstUrl);
				try
				{
					htmls = tools.getContent(firstUrl);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					break;
				}
				zhuaqu(pageName, firstUrl, d2, tools, htmls, df);

				str = tools.getStrByREX(htmls, "<\\s*a[^>]+>\\s*下一页\\s*<\\s*/a\\s*>");
				yy++;
				System.out.println(pageName+"第"+yy+"页");
			}
		}
	}

	/**
	 * Scans one fetched page for article links and downloads each article dated on or after d2
	 * into the table named below.
	 */
	public static void zhuaqu(String pageName, String firstUrl, Date d2,
			Tools_u4f5cu5bb6u6587u6458u62a5 tools, String htmls, SimpleDateFormat df)
	{
		ArrayList<String> al = tools.getByREX(htmls,
				"<\\s*td\\s*align=(()|(\"))left(()|(\"))><\\s*a[^<>]+shtml[^<>]+_blank.+?<\\s*/a\\s*>");
		System.out.println("#######" + "获取第一页新闻链接结束#############" + " 开始下载" + al.size());

		DataBaseCatchContentRex_u4f5cu5bb6u6587u6458u62a5u4e13u7528 ccr = new DataBaseCatchContentRex_u4f5cu5bb6u6587u6458u62a5u4e13u7528();
		ccr.textREX = "<[^<>]+content()[^<>]+parse\\s*begin[^<>]+>[^\\\\]+?<[^<>]+parse\\s*end[^<>]+>";
		ccr.lujing = "e:/imagepage/gansuribao/{date}/{pageNum}/{webSite}";
		ccr.zuozheREX = "<[^<>]+author[^<>]+parse\\s*begin[^<>]+>[^\\\\]+?<[^<>]+parse\\s*end[^<>]+>";
		ccr.tableName = "甘肃日报";

		for (int i = 0; i < al.size(); i++)
		{
			// Strips the leading td tag so the string starts with the anchor.
			String p = al.get(i).replaceAll("<td\\s*align=(()|(\"))left(()|(\"))>", "");

			LinkTag lt = tools.getLinkTagFromLinkStr(p, firstUrl);

			// The date comes from the article URL path; for example, ".../2010/10/05/..." yields
			// "2010/10/05", which becomes "2010.10.05" to match df. Links without such a path are
			// skipped.
			String date = tools.getStrByREX(lt.getLink(), "\\d{4}/\\d{2}/\\d{2}");
			if (date == null)
			{
				continue;
			}
			date = date.replace("/", ".");
			Date d = null;
			try
			{
				d = df.parse(date);
			}
			catch (ParseException e)
			{
				System.err.println("格式化时间失败" + d);
			}
			//比较时间
			if (!d.before(d2))
			{
				System.out.println("开始下载：" + date + ":" + lt.getLink());
				News news = new News();
				news.setDate(date.replace("-", "."));
				news.setPageNum(pageName);
				news.setWebSite(lt.getLink());
				news.setTitle(lt.getAttribute("linktxt").replace("・", ""));
				System.out.println("新闻标题===="+lt.getAttribute("linktxt").replace("・", ""));
				
				ccr.get(news, "utf-8");
				
				//过滤和处理原文
				String zenwen = ccr.news.getNewsText();
				// Since . does not match a newline, this removes from "本篇新闻热" to the end of that
				// line only.
				zenwen = zenwen.replaceAll("本篇新闻热.+", "");
				ccr.news.setNewsText(zenwen);
				
				String zuozhe = ccr.news.getAuthor();
				// Removes every occurrence of the "本报记者" label, leaving the names.
				zuozhe = zuozhe.replace("本报记者", "");
				ccr.news.setAuthor(zuozhe);
				
				ccr.save();
				

			}
		}
	}
}

/*
 * Pages through one search-result listing and saves every article until it reaches one dated
 * before a fixed start date. The article's date is read from the yyyy/M/d part of its link
 * address, not from the listing text. Each News goes straight to ccr.get with pageNum "imgs", and
 * ccr.news is edited and saved. Paging follows the "下一页" link that has the mouselight marker.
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

public class LongdongNewsGetter {

	public static void main(String[] args) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// 建表
		CreateTableSql ct = new CreateTableSql();
		String sql = ct.CreateTable("陇东报");
		DataBase db = new DataBase();
		db.setSql(sql);
		System.out.println(db.execute());

		// 准备开始日期
		java.util.Date beginDate = null;
		try {
			beginDate = sdf.parse("2009-12-28");
		} catch (ParseException e1) {
			e1.printStackTrace();
			return;
		}

		Tools tools = new Tools();
		// The listing starts at pagen=0, and later pages come only from the next-page link, not
		// from changing this parameter.
		String webs = "http://search.gansudaily.com.cn:9000/m_fullsearch/full_search.jsp?channel_id=58000000&size=20&sort=2&keywords=&pagen=0";


		DataBaseCatchContentRex ccr = new DataBaseCatchContentRex();
		ccr.textREX = "<td class=\"L1\">.+?<div align=\"right\">";
		ccr.lujing = "e:/imagepage/longdongbao/{date}/{pageNum}/{webSite}";
		ccr.tableName = "陇东报";

		String url = webs;
		int p = 0;

		// 逐页获取，早于开始日期时结束
		while (url != null) {
			// p only numbers the console output, starting the display at 1.
			System.out.println("第" + (++p) + "页");
			String page = null;
			try {
				page = tools.getContent(url, "gb2312");
			} catch (IOException e) {
				System.err.println("无法从此链接获取到任何东西："
						+ url);
				// A failed fetch ends the whole run.
				return;
			}
			ArrayList<String> nlinks = tools.getByREX(page,
					"<a[^<>]*system[^<>]*.+?</a\\s*>");
			for (int i = 0; i < nlinks.size(); i++) {

				LinkTag lt = tools.getLinkTagFromLinkStr(nlinks.get(i), url);
				// 日期取自链接地址
				String tdate = lt.getLink();
				tdate = tools.getStrByREX(tdate, "\\d{4}/\\d{1,2}/\\d{1,2}");
				// Slashes become hyphens so the date fits the yyyy-MM-dd parser.
				tdate = tdate.replace("/", "-");
				Date now = null;
				try {
					now = sdf.parse(tdate);
				} catch (ParseException e) {
					System.err.println("格式化时间失败" + now);
				}

				if (now.before(beginDate)) {
					// Returning leaves main, so the first article older than the start date ends
					// all crawling, including later pages.
					return;
				}

				News news = new News();
				news.setDate(tdate.replace("-","."));
				news.setWebSite(lt.getLink());
				news.setTitle(lt.getAttribute("linktxt"));
				// pageNum is "imgs" while ccr.get runs, and it is set to empty on ccr.news before
				// save.
				news.setPageNum("imgs");
				
				System.out.println(news.getDate() + ":"
						+ news.getTitle() + ":"
						+ news.getWebSite());
				ccr.get(news, "gb2312" );
				
				ccr.news.setPageNum("");
				// Text from "本篇新闻" up to the next "</div>" is removed, matched lazily, for each
				// occurrence.
				ccr.news.setNewsText(ccr.news.getNewsText().replaceAll("本篇新闻.+?</div>", ""));
				ccr.save();
			}

			String nextp = tools.getStrByREX(page,
					"<a[^<>]*mouselight[^<>]*>\\s*下\\s*一\\s*页\\s*</a\\s*>"); // ">下 一 页</a>"

			if (nextp == null)
				url = null;
			else {
				LinkTag lt = tools.getLinkTagFromLinkStr(nextp, url);
				url = lt.getLink();
			}
		}
	}
}

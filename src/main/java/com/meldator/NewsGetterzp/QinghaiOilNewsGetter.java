/*
 * Pages through one news listing and saves each article until one is dated before a fixed start
 * date, which ends the run. Listing entries are found from an image with hspace="6" through the
 * closing anchor. The inner anchor gives the title and address, and the address gives the yyyy/M/d
 * date. Each News goes to ccr.get with pageNum "imgs". pageNum is cleared and the "作者：" prefix is
 * stripped from the author on ccr.news before save. The next page comes from the "下一页" link.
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

public class QinghaiOilNewsGetter {

	public static void main(String[] args) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// 建表
		CreateTableSql ct = new CreateTableSql();
		String sql = ct.CreateTable("青海石油报");
		DataBase db = new DataBase();
		db.setSql(sql);
		System.out.println(db.execute());

		// 准备开始日期
		java.util.Date beginDate = null;
		try {
			beginDate = sdf.parse("2007-01-01");
		} catch (ParseException e1) {
			e1.printStackTrace();
			return;
		}

		Tools tools = new Tools();
		String url = "http://news.cnpc.com.cn/qyb/qinghai/";
		
		DataBaseCatchContentRex ccr = new DataBaseCatchContentRex();
		ccr.textREX = "<con>.+?</con>";
		ccr.lujing = "e:/imagepage/qinghaishiyoubao/{date}/{pageNum}/{webSite}";
		ccr.tableName = "青海石油报";
		// zuozheREX is set for this source, alongside textREX, before any ccr.get call.
		ccr.zuozheREX = "作者.+?<!--function att_varchar_clob\\(author\\) parse begin-->";

		int p = 0;

		// 逐页获取，早于开始日期时结束
		while (url != null) {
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
					"<img[^<>]*hspace=\"6\".+?</a\\s*>");
			for (int i = 0; i < nlinks.size(); i++) {
				
					// Only the anchor inside the image-led match is kept, so the LinkTag is built
					// from the link, not from the image markup.
					String str = tools.getStrByREX(nlinks.get(i), "<a.+?</a>");
					
					LinkTag lt = tools.getLinkTagFromLinkStr(str, url);
					
					// 日期取自链接地址
					String tdate = lt.getLink();
					
					tdate = tools.getStrByREX(tdate, "\\d{4}/\\d{1,2}/\\d{1,2}");
					// Turns the slash date from the address into the hyphen form the parser
					// expects.
					tdate = tdate.replace("/", "-");
					Date now = null;
					try {
						now = sdf.parse(tdate);
					} catch (ParseException e) {
						System.err.println("格式化时间失败" + now);
					}
					
					if(now.before(beginDate)){
						// The first article older than the start date returns from main, ending
						// all remaining pages.
						return;
					}
					
					News news = new News();
					news.setDate(tdate.replace("-", "."));
					news.setWebSite(lt.getLink());
					news.setTitle(lt.getAttribute("linktxt"));
					news.setPageNum("imgs");
					
					System.out.println(news.getDate() + ":"+ news.getTitle() + ":" + news.getWebSite());
					ccr.get(news, "gb2312" );
					
					ccr.news.setPageNum("");
					// Removes the "作者：" label from the author text, leaving only the name.
					ccr.news.setAuthor(ccr.news.getAuthor().replace("作者：", ""));
					ccr.save();
			}

			String nextp = tools.getStrByREX(page,
					"<a[^<>]*>\\s*下\\s*一\\s*页\\s*</a>"); // ">下 一 页</a>"

			if (nextp == null)
				url = null;
			else {
				LinkTag lt = tools.getLinkTagFromLinkStr(nextp, url);
				// Resolved against the current url, which becomes the next page to fetch.
				url = lt.getLink();
			}
		}
	}
	

}

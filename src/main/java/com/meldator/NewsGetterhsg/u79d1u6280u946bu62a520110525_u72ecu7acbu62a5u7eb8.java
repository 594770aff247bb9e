/*
 * Crawls a second newspaper in the same way, starting from an index section bounded by parse
 * begin/end markers that contain 2010xb01. Edition links there may be anchors or option elements,
 * and options are rewritten into anchor syntax before they are resolved. Each edition and its 下一页
 * pages go to zhuaqu. zhuaqu takes each article's date from the article URL path, so articles are
 * filtered before they are fetched. It also strips characters from titles and trailing text from
 * bodies before saving.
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

public class u79d1u6280u946bu62a520110525_u72ecu7acbu62a5u7eb8 {
	public static void main(String[] args) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd");
		Date startDate = null;
		try {
			// Articles dated on this day or later are kept.
			startDate = df.parse("2010.10.01");
		} catch (ParseException e1) {
			e1.printStackTrace();
			return;
		}
		Tools_u4f5cu5bb6u6587u6458u62a5 tools = new Tools_u4f5cu5bb6u6587u6458u62a5();
		CreateTableSql ct = new CreateTableSql();
		String sql = ct.CreateTable("科技鑫报");
		DataBase db = new DataBase();
		db.setSql(sql);
		System.out.println(db.execute());
	String ecoding = "utf-8";
		System.out.println("编码方式是："+ecoding);
		String html = null;
		String url = "http://xb.gansudaily.com.cn/";
		// 获取要下载的网页地址
		try {
			html = tools.getContent(url);
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("无法从该地址获取任何内容" + url);
		}
		// Only the index section between the begin and end markers is searched for edition links.
		String htmls = tools.getStrByREX(html, "<[^>]+2010xb01[^>]+parse\\s*begin[^>]+>.+?<[^>]+2010xb01[^>]+parse\\s*end[^>]+>");
		// The pattern matches either a _blank anchor or an option value whose URL has cn/ followed
		// by one letter and one to three digits, and whose text is word characters.
		ArrayList<String> als = tools.getByREX(htmls, "<\\s*((a\\s*href[^>]+cn/\\w{1}\\d{1,3}[^>]+_blank)|(option\\s*value[^>]+cn/\\w{1}\\d{1,3}))[^>]+>\\w+<\\s*/((a)|(option))\\s*>");
		//////////////////////////// 首页面//////////////////////
		for (int n = 0; n < als.size(); n++) {
			// Both occurrences of option are replaced, so <option value="u">3</option> becomes <a
			// href="u">3</a> and the page name comes out as 第3版.
			String firstUrl = als.get(n).replace("option", "a").replace("value", "href");
			String pageName = null;
			LinkTag lts = tools.getLinkTagFromLinkStr(firstUrl, url);
			firstUrl = lts.getLink();
			pageName = "第" + lts.getAttribute("linktxt")+"版";
			try {
				htmls = tools.getContent(firstUrl);
			} catch (IOException e) {
				e.printStackTrace();
				// When an edition page cannot be fetched, that edition and its following pages are
				// skipped.
				continue;
			}
			
			zhuaqu(pageName, firstUrl, startDate, tools, htmls, df);
			

			String str = tools.getStrByREX(htmls, "<\\s*a[^>]+>\\s*下一页\\s*<\\s*/a\\s*>");
			int yy = 0;
			while (str != null) {
				LinkTag lt = tools.getLinkTagFromLinkStr(str, firstUrl);
				firstUrl = lt.getLink();
				System.out.println("下一页的url==" + firstUrl);
				try {
					htmls = tools.getContent(firstUrl);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
				zhuaqu(pageName, firstUrl, startDate, tools, htmls, df);
				yy++;
				System.out.println(pageName + "第" + yy + "页");
				str = tools.getStrByREX(htmls, "<\\s*a[^>]+>\\s*下一页\\s*<\\s*/a\\s*>");
			}
		}
	}
	
	public static void zhuaqu(String pageName,String firstUrl,Date startDate,Tools_u4f5cu5bb6u6587u6458u62a5 tools,String htmls,SimpleDateFormat df)
	{
		
		

		// Article links are .shtml anchors opening in _blank that sit directly inside <td
		// align="left">.
		ArrayList<String> al = tools.getByREX(htmls, "<\\s*td\\s*align=\"left\"><\\s*a[^<>]+shtml[^<>]+_blank.+?<\\s*/a\\s*>");
		
	
		
		System.out.println("#######获取第一页新闻链接结束############# 开始下载"+al.size());

		DataBaseCatchContentRex_u4f5cu5bb6u6587u6458u62a5u4e13u7528 ccr = new DataBaseCatchContentRex_u4f5cu5bb6u6587u6458u62a5u4e13u7528();
		ccr.textREX = "<[^<>]+content()[^<>]+parse\\s*begin[^<>]+>[^\\\\]+?<[^<>]+parse\\s*end[^<>]+>";
		ccr.lujing = "e:/imagepage/kejixinbao/{date}/{pageNum}/{webSite}";
		ccr.zuozheREX = "<[^<>]+author[^<>]+parse\\s*begin[^<>]+>[^\\\\]+?<[^<>]+parse\\s*end[^<>]+>";
		ccr.tableName = "科技鑫报";
		for (int i = 0; i < al.size(); i++) {

			
				// Removing the td wrapper leaves only the anchor for getLinkTagFromLinkStr to
				// parse.
				String p = al.get(i).replace("<td align=\"left\">","");
				LinkTag lt = tools.getLinkTagFromLinkStr(p, firstUrl);
				// The date comes from the URL path, so /2010/10/05/ gives 2010.10.05 without
				// fetching the article.
				String date = tools.getStrByREX(lt.getLink(), "\\d{4}/\\d{2}/\\d{2}").replace("/", ".");
				
				// ******************日期范围判断*************8
				Date d = null;
				try {
					d = df.parse(date);
				} catch (ParseException e) {
					System.err.println("格式化时间失败"+d);
				}
				if (!d.before(startDate)) {
				
				System.out.println("开始下载："+date+":"+lt.getLink());
				News news = new News();
				news.setDate(date.replace("-", "."));
				news.setPageNum(pageName);
            	news.setWebSite(lt.getLink());
            	// Each U+30FB character is removed from the title, both for storage and for the
            	// log line.
            	news.setTitle(lt.getAttribute("linktxt").replace("\u30fb", ""));

            	System.out.println("新闻标题===="+lt.getAttribute("linktxt").replace("\u30fb", ""));
				ccr.get(news, "utf-8");
				// The text is cut from 本篇新闻热 to the end of that line, because . does not match
				// line breaks.
				String zenwen=ccr.news.getNewsText().replaceAll("本篇新闻热.+", "");
			    ccr.news.setNewsText(zenwen);
				ccr.save();
			}
		}
	}
}

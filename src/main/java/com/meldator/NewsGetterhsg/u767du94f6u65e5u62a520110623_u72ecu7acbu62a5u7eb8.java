/*
 * Crawls a newspaper site by fetching its index page and collecting column links, then walks each
 * column's list pages, following 下一页 anchors until none is left. Every list page goes to zhuaqu,
 * which picks the article links and fetches each article. It reads the article's date from the
 * article HTML and saves articles dated on or after a fixed start date through the content
 * extractor. main creates the target table before crawling starts. One SimpleDateFormat, start
 * date and tools instance are shared by every zhuaqu call.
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

public class u767du94f6u65e5u62a520110623_u72ecu7acbu62a5u7eb8 {
	public static void main(String[] args) {
		// The pattern yyyy.MM.dd parses both the start date and article dates once their dashes
		// become dots, so 2010-10-5 becomes 2010.10.5 and parses to 5 October 2010.
		SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd");
		Date startDate = null;
		try {
			startDate = df.parse("2010.10.02");
		} catch (ParseException e1) {
			e1.printStackTrace();
			// Every later before() comparison needs the start date, so main stops if it cannot be
			// parsed.
			return;
		}
		Tools_u4f5cu5bb6u6587u6458u62a5 tools = new Tools_u4f5cu5bb6u6587u6458u62a5();
		CreateTableSql ct = new CreateTableSql();
		String sql = ct.CreateTable("白银日报");
		DataBase db = new DataBase();
		db.setSql(sql);
		System.out.println(db.execute());
	String ecoding = "utf-8";
		System.out.println("编码方式是："+ecoding);
		String html = null;
		String url = "http://www.bynews.com.cn/byrb209/Index.asp";
		// 获取要下载的网页地址
		try {
			html = tools.getContent(url);
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("无法从该地址获取任何内容" + url);
		}
		// Column links are anchors that carry lanmu and point to ShowClass.asp, and each one
		// becomes one page name.
		ArrayList<String> als = tools.getByREX(html, "<A[^>]+lanmu [^>]+/byrb209/ShowClass.asp[^>]+>.+?</A>");
		//////////////////////////// 首页面//////////////////////
		for (int n = 0; n < als.size(); n++) {
			String firstUrl = als.get(n);
			String pageName = null;
			// The href is resolved against the index URL, and the anchor's linktxt attribute,
			// prefixed with 第, becomes the page name stored on each article.
			LinkTag lts = tools.getLinkTagFromLinkStr(firstUrl, url);
			firstUrl = lts.getLink();
			pageName = "第" + lts.getAttribute("linktxt");
			String htmls = "";
			try {
				htmls = tools.getContent(firstUrl);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			zhuaqu(pageName, firstUrl, startDate, tools, htmls, df);
			

			// The next-page anchor is resolved against the current page URL, which moves forward
			// on each step, and a failed fetch ends pagination for this column only.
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
				// yy only numbers the pages followed, for the log line.
				yy++;
				System.out.println(pageName + "第" + yy + "页");
				str = tools.getStrByREX(htmls, "<\\s*a[^>]+>\\s*下一页\\s*<\\s*/a\\s*>");
			}
		}
	}
	
	public static void zhuaqu(String pageName,String firstUrl,Date startDate,Tools_u4f5cu5bb6u6587u6458u62a5 tools,String htmls,SimpleDateFormat df)
	{
		
		// Article links are looked for only between the listdlmid and listdldowm markers.
		String htmlfy = tools.getStrByREX(htmls, "<[^>]+listdlmid[^>]*>.+?<[^>]+listdldowm[^>]*>");
		

		
		ArrayList<String> al = tools.getByREX(htmlfy, "<a[^>]+/byrb209/ShowArticle.asp[^>]+>.+?</a>");
		
		System.out.println("#######获取第一页新闻链接结束############# 开始下载"+al.size());

		// One extractor is configured per call and reused for every article; lujing is a path
		// template whose {date}, {pageNum} and {webSite} placeholders match the News fields set
		// below.
		DataBaseCatchContentRex_u4f5cu5bb6u6587u6458u62a5u4e13u7528 ccr = new DataBaseCatchContentRex_u4f5cu5bb6u6587u6458u62a5u4e13u7528();
		ccr.textREX = "<td vAlign=top align=left>[^\\\\]+?<!--DWLayoutTable-->";
		ccr.lujing = "e:/imagepage/baiyinribao/{date}/{pageNum}/{webSite}";
		ccr.zuozheREX = "<[^<>]+AuthorName[^<>]+>[^\\\\]+?</a>";
		ccr.tableName = "白银日报";
		for (int i = 0; i < al.size(); i++) {

				LinkTag lt = tools.getLinkTagFromLinkStr(al.get(i), firstUrl);
				String zhengwen = "";
				try {
					zhengwen = tools.getContent(lt.getLink());
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
				// The first yyyy-m-d text in the article HTML is taken as its date, so 2010-6-23
				// becomes 2010.6.23.
				String date = tools.getStrByREX(zhengwen, "\\d{4}-\\d{1,2}-\\d{1,2}").replace("-", ".");
				
				// ******************日期范围判断*************8
				Date d = null;
				try {
					d = df.parse(date);
				} catch (ParseException e) {
					System.err.println("格式化时间失败"+d);
				}
				// Because the test is !before, an article dated exactly on the start date is still
				// saved.
				if (!d.before(startDate)) {
				
				System.out.println("开始下载："+date+":"+lt.getLink());
				News news = new News();
				
				news.setDate(date);
				news.setPageNum(pageName);
            	news.setWebSite(lt.getLink());
            	news.setTitle(lt.getAttribute("linktxt"));

            	System.out.println("新闻标题===="+lt.getAttribute("linktxt"));
            	
				// get fills ccr.news from the article, decoding it as utf-8, and save writes that
				// record to the table named by tableName.
				ccr.get(news, "utf-8");
				
				String zenwen=ccr.news.getNewsText();
			    ccr.news.setNewsText(zenwen);
				ccr.save();
			}
		}
	}
}

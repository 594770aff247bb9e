/*
 * A standalone program that crawls a paginated article list instead of running as a downloader
 * thread. It creates the target table, fetches the first list page, and passes it to zhuaqu. It
 * then keeps following the "下一页" link, stopping on a fixed list URL, a failed fetch, or a page
 * with no such link. zhuaqu reads each list entry's link and date and, for entries dated on or
 * after the start date, fetches, trims and saves the article through one rule object per list
 * page.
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

public class u90f4u5ddeu65e5u62a520110713_u72ecu7acbu62a5u7eb8 {


	public static void main(String[] args) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd");
		//设置从哪一天
		Date startDate=null;
		try {
			// Entries dated before this start date are skipped in zhuaqu.
			startDate = df.parse("2010.03.01");
		} catch (ParseException e1) {
			e1.printStackTrace();
			return ;
		}
		Tools_u4f5cu5bb6u6587u6458u62a5 tools = new Tools_u4f5cu5bb6u6587u6458u62a5();
		
		//创建数据表
		CreateTableSql ct = new CreateTableSql();
		// The table is created before any fetching, and the result of execute is printed.
		String sql = ct.CreateTable("郴州日报");
		DataBase db = new DataBase();
		db.setSql(sql);
		System.out.println(db.execute());
		
				String ecoding = "utf-8";
		System.out.println("编码方式是："+ecoding);
		String html = null;

		String url = "http://www.chenzhou.gov.cn/rbdzb/List/List_4030_321.html";
		
		
		try {
			html = tools.getContent(url);
		} catch (java.io.IOException e) {
			e.printStackTrace();
			System.out.println("无法从该地址获取任何内容"+url);
		}
		
		zhuaqu(html,url,tools,df,startDate);

		//下一页功能
		String str = tools.getStrByREX(html, "<\\s*a[^>]+>\\s*下一页\\s*<\\s*/a\\s*>");
		int yy=0;
		while(str!=null){
			LinkTag lt = tools.getLinkTagFromLinkStr(str, url);
			// The next link is resolved against the current page URL, so relative hrefs work.
			url = lt.getLink();
			System.out.println("下一页的url=="+url);
		
    		// The walk stops when this list URL comes up as the next page, before it is fetched.
    		if(url.equals("http://www.chenzhou.gov.cn/rbdzb/List/List_4030_302.html")){
    			System.out.println("下载完毕");
    			break;
    		}
   		
			try {
				html = tools.getContent(url);
			} catch (java.io.IOException e) {
				e.printStackTrace();
				break;
			}
	
			zhuaqu(html,url,tools,df,startDate);
			
			str = tools.getStrByREX(html, "<\\s*a[^>]+>\\s*下一页\\s*<\\s*/a\\s*>");
			yy++;
		}

	}
	
	/**
	 * Processes one list page: html must be that page's source and url its address for resolving
	 * links; df must match the yyyy.MM.dd dates built below.
	 */
	public static void zhuaqu(String html,String url,Tools_u4f5cu5bb6u6587u6458u62a5 tools,SimpleDateFormat df,Date startDate){

		//创建一个爬虫规则类
		DataBaseCatchContentRex_u4f5cu5bb6u6587u6458u62a5u4e13u7528 ccr = new DataBaseCatchContentRex_u4f5cu5bb6u6587u6458u62a5u4e13u7528();
		ccr.textREX="<div[^<>]+page_wznr[^<>]*>.+?<!--相关新闻-->";
		ccr.lujing="e:/imagepage/chenzhouribao/{date}/{pageNum}/{webSite}";
		ccr.zuozheREX = "<a>[^<>]+ShowAuthor[^>]+>.*?</a>";
		ccr.xiaobiaoti2REX = "<div[^>]+page_fbt[^>]*>.*?</div>";
		ccr.tableName="郴州日报";
		
		
		//获得版面名称
		String pageName = tools.getStrByREX(html, "<a[^>]+self[^>]*>[^>]+?</a></div>");
		// The page name is the text of the self link that is directly followed by </a></div>,
		// prefixed with 第.
		pageName = "第"+tools.Html2Text(pageName);
		
		// Each match is an entry link followed by a number and a yyyy-MM-dd date; the next line
		// cuts these off to leave just the anchor.
		ArrayList<String> als = tools.getByREX(html, "<a[^>]+self[^>]*>[^>]+?</a>\\s*\\d{1,}\\s*\\d{4}-\\d{2}-\\d{2}");
		
		String title="";
		for(int n=0;n<als.size();n++){
			String firstUrl = als.get(n).replaceAll("</a>\\s*\\d{1,}\\s*\\d{4}-\\d{2}-\\d{2}", "</a>");
			
			LinkTag lts = tools.getLinkTagFromLinkStr(firstUrl, url);
		    firstUrl = lts.getLink();
			System.out.println("下载的新闻url:"+firstUrl);

			// The date is converted from yyyy-MM-dd to yyyy.MM.dd to match df.
			String date = tools.getStrByREX(als.get(n), "\\d{4}-\\d{2}-\\d{2}").replace("-", ".");
			
			//格式化时间
			Date d=null;
			try {
				d = df.parse(date);
			} catch (ParseException e) {
				System.err.println("格式化时间失败"+d);
			}
			
			// !before keeps entries dated exactly on the start date.
			if(!d.before(startDate)){
				title=lts.getAttribute("linktxt");
				
				News news = new News();
				news.setDate(date.replace("-", "."));
				news.setPageNum(pageName);
				news.setWebSite(firstUrl);
				news.setTitle(title);

					ccr.get(news, "utf-8");
					
					//清除没用的东西
					String text = tools.getStrByREX(ccr.news.getNewsText(), "<div[^>]+showpage[^>]*>.+");
					text = text == null ? ccr.news.getNewsText() : ccr.news.getNewsText().replace(text, "");
					
					ccr.news.setNewsText(text);
					
					//保存
					ccr.save();
			}
		}

	}

}

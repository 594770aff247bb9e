/*
 * Crawls a paper's archive into a database table. main creates the table, reads the page selector
 * from one index page, and for each section walks the first listing and then every "下一页" (next
 * page) link. zhuaqu takes the article links from one listing page and keeps those whose URL date
 * is on or after the start date. It then fetches and saves each kept article through a freshly
 * configured content extractor.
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

/**
 * 独立报纸
 */
public class u8ba1u7b97u673au4e16u754c20110810_u72ecu7acbu62a5u7eb8 {

	public static void main(String[] args) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd");
		Date startDate = null;
		try {
			// Articles dated before this day are skipped in zhuaqu, which uses the same format to
			// parse dates taken from article URLs.
			startDate = df.parse("2010.10.01") ;
		} catch (ParseException e1) {
			e1.printStackTrace();
			return ;
		}
		Tools_u4f5cu5bb6u6587u6458u62a5 tools = new Tools_u4f5cu5bb6u6587u6458u62a5() ;
		
		//创建数据库表
		CreateTableSql ct = new CreateTableSql();
		String sql = ct.CreateTable("计算机世界") ;
		DataBase db = new DataBase();
		db.setSql(sql);
		System.out.println(db.execute());
		
		
		String ecoding ="utf-8" ;
		System.out.println("编码方式是："+ecoding);
		String url ="http://www2.ccw.com.cn/09/0936/g.shtml" ;
		
		String html =null ;
		try {
			//获取一级目录
			html = tools.getContent(url ) ;
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("无法从该地址获取任何内容"+url) ;
		}

		//开始获取版面导航
		String htmls = tools.getStrByREX(html, "请选择.+?</SELECT>") ;
		//将所有的版面选项放入ArrayList
		ArrayList<String> als = tools.getByREX(htmls, "<option[^>]+/\\d{1,}/\\d{1,}/\">.+?</option>") ;
		LinkTag lts = null ;
		String pageName = null ;
		for(int n = 0;n < als.size() ;n++){
			// Rewriting the option as an anchor lets the link parser resolve it: <option
			// value="/1/2/">5</option> becomes <a href="/1/2/">5</a>, with linktxt "5" and page
			// name "第5版".
			String firstUrl = als.get(n).replace("option", "a").replace("value", "href") ;
			pageName = null ;
			lts = tools.getLinkTagFromLinkStr(firstUrl, url) ;
			//初始url
			firstUrl = lts.getLink() ;
			pageName ="第"+lts.getAttribute("linktxt")+"版" ;
			
			//开始下载
			try {
				htmls = tools.getContent(firstUrl) ;
			} catch (IOException e) {
				e.printStackTrace();
				continue ;
			}
			zhuaqu(pageName,firstUrl,startDate,tools,htmls,df) ;
			
			//开始寻找是否还有下一页,找到下一页的链接
			//<a href="/2/36POKM7N.htm">下一页</a>
			String str = tools.getStrByREX(htmls, "<\\s*a[^>]+>\\s*下一页\\s*<\\s*/a\\s*>") ;
			// Counts the extra listing pages followed for this section and is used only in the
			// log.
			int yy = 0 ;
			while(str!=null){
				//找到下一页的连接
				LinkTag lt = tools.getLinkTagFromLinkStr(str, firstUrl) ;
				firstUrl = lt.getLink() ;
				System.out.println("下一页的url=="+firstUrl) ;
				try {
					htmls = tools.getContent(firstUrl) ;
				} catch (IOException e) {
					e.printStackTrace();
					// A failed next-page fetch ends pagination for this section, and the outer
					// loop moves to the next one.
					break ;
				}
				zhuaqu(pageName,firstUrl,startDate,tools,htmls,df) ;
				
				yy++ ;
				System.out.println(pageName+"第"+yy+"页");
				str = tools.getStrByREX(htmls, "<\\s*a[^>]+>\\s*下一页\\s*<\\s*/a\\s*>") ;
			}
		}
	}
	public static void zhuaqu(String pageName,String firstUrl,Date startDate,Tools_u4f5cu5bb6u6587u6458u62a5 tools,String htmls,SimpleDateFormat df){
		//获取版面上的所有新闻链接
		ArrayList<String> al = tools.getByREX(htmls, "<\\s*td\\s*align=\"left\"><\\s*a[^<>]+shtml[^<>]+_blank.+?<\\s*/a\\s*>") ;
		System.out.println("#######获取第一页新闻链接结束#############"+" 开始下载"+al.size());
		// A new extractor is made for each listing page, set up with the body and author patterns,
		// the image path template and the target table.
		DataBaseCatchContentRex_u4f5cu5bb6u6587u6458u62a5u4e13u7528 ccr = new DataBaseCatchContentRex_u4f5cu5bb6u6587u6458u62a5u4e13u7528();

		ccr.textREX="<[^<>]+content()[^<>]+parse\\s*begin[^<>]+>[^\\\\]+?<[^<>]+parse\\s*end[^<>]+>" ;
		ccr.lujing ="e:/imagepage/jisuanjishijie/{date}/{pageNum}/{webSite}" ;
		ccr.zuozheREX="<[^<>]+author[^<>]+parse\\s*begin[^<>]+>[^\\\\]+?<[^<>]+parse\\s*end[^<>]+>" ;
		ccr.tableName="计算机世界" ;
		
		for(int i = 0 ;i < al.size();i++){
			String p = al.get(i) ;
			p = p.replace("<td align=\"left\">","");
			LinkTag lt = tools.getLinkTagFromLinkStr(p, firstUrl) ;
			//从链接中提取时间
			String date = tools.getStrByREX(lt.getLink(), "\\d{4}/\\d{2}/\\d{2}");
			if(date == null){
				continue ;
			}
			date = date.replace("/", ".");
			
			//在大于某一个时间后才开始
			Date d = null;
			try {
				d = df.parse(date) ;
			} catch (ParseException e) {
				System.err.println("格式化时间失败"+d) ;
			}
			// before() is strict, so an article dated on the start day itself is kept.
			if(d.before(startDate)){
				continue ;
			}

			
			System.out.println("开始下载："+date+":"+lt.getLink());
			//如果这片新闻报道到达了这个时间段，就开始读取并记录
			News news = new News() ;
			news.setDate(date.replace("-", ".")) ;
			news.setPageNum(pageName);
		
			news.setWebSite(lt.getLink());
			//去掉标题中的点号
			news.setTitle(lt.getAttribute("linktxt").replace("\u30fb", ""));
			System.out.println("新闻标题===="+lt.getAttribute("linktxt").replace("\u30fb", ""));
			ccr.get(news,"utf-8") ;
			// Reads back the text held in ccr.news after get and cuts from "本篇新闻热" to the end of
			// that line, because '.' does not match line breaks.
			String zenwen = ccr.news.getNewsText().replaceAll("本篇新闻热.+", "") ;
			ccr.news.setNewsText(zenwen);
			ccr.save() ;
		}
	}
}

/*
 * Crawls each listed section of a newspaper's website, one listing page at a time, and saves every
 * article dated on or after a fixed start date. The table is created first, and one content
 * extractor is configured once and reused for every article. For each listing row, a date is read
 * and a News item is built from the row's link; a clone of it is handed to the extractor, which
 * fills in and saves the article. A section ends when a row older than the start date appears or
 * when no next-page link is found.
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
 * 《中国花卉报》独立报纸下载程序
 *
 */
public class u4e2du56fdu82b1u5349u62a5_u72ecu7acbu62a5u7eb820110330 {
	/**
	 * 入口方法
	 * @param args
	 */
	public static void main(String[] args){
		/*
		 * 时间的格式化
		 */
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		/*
		 * 创建数据表
		 */
		CreateTableSql ct = new CreateTableSql();
		//创建表的语句
		String sql=ct.CreateTable("中国花卉报");
		//执行建表语句
		DataBase db = new DataBase();
		// The table must exist before any article is saved; the result of execute is only printed.
		db.setSql(sql);
		System.out.println(db.execute());

		/*
		 * 在这里修改将要爬取的起始时间
		 */		
		Date startDate = null;
	 	try {
			// If the start date cannot be parsed, nothing is crawled.
			startDate = df.parse("2008-11-11");
		} catch (ParseException e5) {
			e5.printStackTrace();
			return;
		} 
		
		Tools tools = new Tools();
		//pageS=PageName+"@"+pageUrl
		String[] pageS={
				"要闻@http://news.china-flower.com/paper/listm.asp?n_id=1",				
				"苗圃苗木@http://news.china-flower.com/paper/listm.asp?n_id=20",
				"盆栽植物@http://news.china-flower.com/paper/listm.asp?n_id=83",
				"设施资材@http://news.china-flower.com/paper/listm.asp?n_id=51",
				"草坪地被@http://news.china-flower.com/paper/listm.asp?n_id=50",
				"花店视野@http://news.china-flower.com/paper/listm.asp?n_id=4",
				"经营管理@http://news.china-flower.com/paper/listm.asp?n_id=5",
				"市场营销@http://news.china-flower.com/paper/listm.asp?n_id=81",
				"鲜切花@http://news.china-flower.com/paper/listm.asp?n_id=82",
				"国际花讯@http://news.china-flower.com/paper/listm.asp?n_id=33",
				"花卉世界@http://news.china-flower.com/paper/listm.asp?n_id=19"
				};
		
		
			/*
			 * Create the newsText rex of web
			 */
			DataBaseCatchContentRex ccr = new DataBaseCatchContentRex();
			// These settings are shared by every article fetched below; lujing is a path template
			// whose braces hold per-article placeholders.
			ccr.textREX="</OBJECT>.+?<font color=\"#FF0000\">";
			ccr.lujing="e:/imagepage/zhongguohuahuibao/{date}/{pageNum}/{webSite}";
			ccr.zuozheREX="<td>来源.+?</td>";
			ccr.tableName="中国花卉报";
		//对每个版面进行操作
		for (String page : pageS) {
			//根据@分为两个字段，前面是版面名字，后面是连接
			String[] s=page.split("@");	
			//获取到这个页面的URL
			String pageLink=s[1];
			String pageName=s[0].replace(" ", "").trim();
			System.out.println(pageName+":"+pageLink);
			//对这个版面的下一页进行操作
			int pageCount=1;
			// pageLink becomes null when a page has no next-page link, which ends this section.
			while(pageLink!=null){
				System.out.println("第"+pageCount+"页");
				boolean over=false;
				//获取这个页面的信息
				String html = null;
				try {
					html = tools.getContent(pageLink,"gb2312");
				} catch (IOException e) {
					System.err.println("无法从此链接获取到任何东西:"+pageLink);
				}
				/*
				 * Get the News LinkTag .<br />
				 * 获得当前版面的所有新闻	到这里一个版面的信息已经结束（除了他的下一页）
				 */
				ArrayList<String> newsList=tools.getByREX(html,"<tr\\s*align=\"left\".+?</tr\\s*>");
				for (int i = 0; i < newsList.size(); i++) {
					// Example: a row containing "2011-1-9" yields that string, which df parses
					// even though month and day have one digit.
					String date=tools.getStrByREX(newsList.get(i),"\\d{4}-\\d{1,2}-\\d{1,2}"); //2011-1-9
					Date nowDate=null;
					try {
						if(date!=null) nowDate=df.parse(date);
					} catch (ParseException e) {
						System.err.println("%%%%%%%% 非常严重的问题，格式化时间失败:"+date);
					}
					// Rows without a parseable date, such as non-article rows, are skipped.
					if(nowDate==null) continue;
					// Uses not-before, so an article dated exactly on the start date is still
					// saved.
					if(!nowDate.before(startDate)){
						over=false;
						LinkTag lt=tools.getLinkTagFromLinkStr(tools.getStrByREX(newsList.get(i),"<a\\s*.+?</a\\s*>"), pageLink);
						News news=new News();
						news.setPageNum(pageName);
						news.setWebSite(lt.getLink());
						news.setTitle(lt.getAttribute("linktxt").replace(" ", "").trim());
						// Example: "2011-1-9" becomes "2011.1.9" and is reformatted from pattern
						// yyyy.M.d to yyyy.MM.dd.
						news.setDate(tools.DateFormat(date.replace("-", "."), "yyyy.M.d", "yyyy.MM.dd"));
						/*
						 * 这里添加抓取新闻主题的方法
						 */
						News news2=null;
						try {
							// The clone goes to the extractor, so the original news stays
							// available for the log line below.
							news2 = news.clone();
						} catch (CloneNotSupportedException e) {
							System.err.println("非常罕见的错误，克隆失败"+news.getWebSite());
							return ;
						}
						ccr.get(news2,"gb2312");
						/*
						 * 对作者进行进一步的检查
						 */
						ccr.news.setAuthor(ccr.news.getAuthor().replace("&nbsp;", ""));
						ccr.news.setNewsText(ccr.news.getNewsText().replace("570) this.width=570;\" border=undefined>", ""));
						ccr.save();
										
						System.out.println(news.getPageNum()+":"+news.getDate()+":"+news.getTitle()+":"+news.getWebSite());
					}else{
						System.err.println("已经达到指定的那一天："+date);
						/*
						 * 应该退出了
						 */
						over=true;
						// Later rows on this page are not examined, and over stops the section
						// after this page.
						break;
					}
				}
				//处理这个页面的下一页。。。
				String nextP=tools.getStrByREX(html,"<a\\s+[^<>]+>\\s*下\\s*一\\s*页\\s*</a\\s*>");
				if(nextP==null){
					pageLink=null;
				}else{
					// The link is resolved with the current page URL as its base.
					LinkTag ltt=tools.getLinkTagFromLinkStr(nextP, pageLink);
					pageLink=ltt.getLink();	
					System.out.println("#####################"+pageLink);
					pageCount++;
				}
				System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&"+over);
				//已经到达指定的那一天，这个版面就结束了
				if(over)
				{
					System.out.println("此版结束，跳入下一版");
					break;
				}
			}
		}
	}
}

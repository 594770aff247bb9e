/*
 * A standalone program that fills one database table with a paper's archive. It creates the table
 * and then reads the archive index as gb2312, where each option of the date list is one issue. For
 * each issue it walks the page sections and their article links. One DataBaseCatchContentRex, set
 * up with content, author and image-path patterns, handles every article through get and save.
 * Issues are taken in option order, and the run ends at the first issue dated before the fixed
 * start date.
 */
package com.meldator.NewsGetterzp;

import com.meldator.console.CreateTableSql;
import com.meldator.pojo.News;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.rile.sql.DataBase;

import org.htmlparser.tags.LinkTag;

public class u4f5cu5bb6u6587u6458u62a5_u72ecu7acbu62a5u7eb820110323{
	public static void main(String[] args){
		SimpleDateFormat df=new SimpleDateFormat("yyyy.MM.dd");
		Date startDate=null;
		try {
			startDate=df.parse("2004.06.29");
		} catch (ParseException e1) {
			e1.printStackTrace();
			return;
		}
		Tools_u4f5cu5bb6u6587u6458u62a5 tools=new Tools_u4f5cu5bb6u6587u6458u62a5();
		String firstUrl="http://www.chinawriter.com.cn/wxbks/zjwzb/index.shtml";
		
		CreateTableSql ct=new CreateTableSql();
		// The table is created before any download, and the result of execute is printed.
		String sql=ct.CreateTable("作家文摘报");
		DataBase db=new DataBase();
		db.setSql(sql);
		System.out.println(db.execute());
		
		String ecoding="gb2312";
		System.out.println("编码方式是："+ecoding);
		String html=null;
		try {
			html=tools.getContent(firstUrl, ecoding);
		} catch (IOException e) {
			e.printStackTrace();
		}

		System.out.println(html);
		ArrayList<String> al=tools.getByREX(html,"<option.+?</option\\s*>");
		System.out.println("#######获取所有版面结束############# 开始下载"+al.size());

		DataBaseCatchContentRex_u4f5cu5bb6u6587u6458u62a5u4e13u7528 ccr=new DataBaseCatchContentRex_u4f5cu5bb6u6587u6458u62a5u4e13u7528();
		ccr.textREX="<div[^<>]*blkContainerSblkCon.+?<div[^<>]*otherContent[^<>]*>";
		// {date}, {pageNum} and {webSite} are left as placeholders in this image-path template.
		ccr.lujing="f:/imagepage/zuojiawenzhaibao/{date}/{pageNum}/{webSite}";
		ccr.zuozheREX="<font color=#A20010>.+?</font>";
		ccr.tableName="作家文摘报";
		
		for(int i=0;i<al.size();i++){
			String p=al.get(i);
			// Every occurrence of option is replaced, so the whole element becomes an a element
			// that can be parsed as a link; its value attribute still holds the issue URL.
			p=p.replace("option","a");
			LinkTag lt=tools.getLinkTagFromLinkStr(p, firstUrl);
			String date=lt.getAttribute("linktxt");
			date=date.replace("年", ".");
			date=date.replace("月", ".");
			date=date.replace("日", "");
			date=date.trim();
			// Option text of the form yy年MM月dd日 becomes yy.MM.dd, and the 20 prefix makes it match
			// the yyyy.MM.dd format.
			date="20"+date;
			
			Date d=null;
			try {
				d=df.parse(date);
			} catch (ParseException e) {
				System.err.println("格式化时间失败"+date);
			}
			
			// This is return rather than continue, so no option after the first earlier-dated one
			// is processed.
			if(d.before(startDate)){
				return;
			}
			
			System.out.println("开始下载："+date+":"+lt.getAttribute("value"));
			String pageHtml=null;
			try {
				pageHtml=tools.getContent(lt.getAttribute("value"), ecoding);
			} catch (IOException e) {
				System.err.println("无法从这一天的链接获取到任何东西："+lt.getAttribute("value"));
			}
			
			// Each match is one page section: its titleName span, stripped of markup, names the
			// page, and every anchor inside it is an article.
			ArrayList<String> pageList=tools.getByREX(pageHtml, "<div class=\"title2\">.+?</ul>");
			
			for(int j=0;j<pageList.size();j++){
				
				String pageName=tools.getStrByREX(pageList.get(j), "<span class=\"titleName\">.+?</span>");
				pageName=tools.Html2Text(pageName).trim();
				
				ArrayList<String> newsList=tools.getByREX(pageList.get(j), "<a.+?</a\\s*>");
				for(int z=0;z<newsList.size();z++){
					// Article links are resolved against the issue URL, not the index URL.
					LinkTag ltNews=tools.getLinkTagFromLinkStr(newsList.get(z), lt.getAttribute("value"));
					System.out.println(ltNews.getLink()+":"+ltNews.getAttribute("linktxt"));
					
					News news=new News();
					news.setDate(date.replace("-", "."));
					news.setPageNum(pageName);
					news.setWebSite(ltNews.getLink());
					news.setTitle(ltNews.getAttribute("linktxt"));

					ccr.get(news, ecoding);					
					ccr.save();
				}
			}
		}
	}
}

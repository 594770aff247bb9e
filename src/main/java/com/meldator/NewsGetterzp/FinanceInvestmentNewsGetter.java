/*
 * Crawls the paged article listings of five newspaper sections, saves each article dated on or
 * after a fixed start date, and creates the table first. Each "label@url" entry is split once: the
 * label becomes pageNum and the url's "#" takes the page number. Each listing link's date is
 * checked, a News record is built and cloned, and the clone goes to ccr.get. The edited ccr.news
 * is then saved. A section ends once a page has no "more" link or a link is older than the start
 * date.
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

public class FinanceInvestmentNewsGetter {

	public static void main(String[] args) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// 建表
		CreateTableSql ct = new CreateTableSql();
		// The table is created, and the result of execute is printed, before any page is read.
		String sql = ct.CreateTable("金融投资报");
		DataBase db = new DataBase();
		db.setSql(sql);
		System.out.println(db.execute());

		// 准备开始日期
		java.util.Date beginDate = null;
		try {
			beginDate = sdf.parse("2010-11-18");
		} catch (ParseException e1) {
			e1.printStackTrace();
			return;
		}

		Tools tools = new Tools();
		// 各版面链接，# 为页码
		String[] webs = { "综合要闻@http://stocknews.scol.com.cn/more.asp?page=#&colname=zhyw",
				"股票投资@http://stocknews.scol.com.cn/more.asp?page=#&colname=gptz",
				"基金期货@http://stocknews.scol.com.cn/more.asp?page=#&colname=jjqh",
				"区域经济@http://stocknews.scol.com.cn/more.asp?page=#&colname=qyjj",
				"理财服务@http://stocknews.scol.com.cn/more.asp?page=#&colname=lcfw" };

		DataBaseCatchContentRex ccr = new DataBaseCatchContentRex();
		ccr.textREX = "<td align=\"left\" class=\"text-d\">.+?<p align=\"right\">";
		ccr.lujing = "e:/imagepage/jinrongtouzibao/{date}/{pageNum}/{webSite}";
		ccr.tableName = "金融投资报";


		for (String web : webs) {
			String[] ss = web.split("@");
			String plink = ss[1];
			// The section label, with spaces removed, is stored as pageNum on each News from this
			// section.
			String pageNum = ss[0].replace(" ", "").trim();
			System.out.println(pageNum + ":" + plink);

			int p = 1;
			while (true) {
				// With p = 3, "page=#" in the template becomes "page=3"; plink itself is left
				// unchanged for the next page.
				String url = plink.replace("#", p+"");
				
				System.out.println("第" + p + "页");
				// Reset for each page, so only the current page's links decide whether paging in
				// this section goes on.
				boolean datesame = false;
				
				String page = null;
				try {
					page = tools.getContent(url, "gb2312");
				} catch (IOException e) {
					System.err.println("无法从此链接获取到任何东西:" + url);
				}

				ArrayList<String> nlinks = tools
						.getByREX(
								page,
		"<a[^<>]+t2link-2b[^<>]+>[^<>]+</a\\s*>");
				for (int i = 0; i < nlinks.size(); i++) {

					String tdate = tools.getStrByREX(nlinks.get(i),
							"\\d{4}-\\d{1,2}-\\d{1,2}");
					

					Date now = null;
					try {
						now = sdf.parse(tdate);
					} catch (ParseException e) {
						System.err.println("%%%%%%%% 非常严重的问题，格式化时间失败:" + tdate);
					}

					// Stops at the first link older than the start date, so links after it on this
					// page are not read and datesame marks the section as done.
					if (now.before(beginDate) ) {
						System.err.println("已经达到指定的那一天：" + tdate);
						
						datesame = true;
						break;
					}else{
						datesame = false;
					}
					
					String linkstr = nlinks.get(i);
					LinkTag lt = tools.getLinkTagFromLinkStr(linkstr, url);
					News news = new News();
					news.setPageNum(pageNum);
					news.setWebSite(lt.getLink());
					// Spaces and a parenthesised date such as "(yyyy-M-d)" are removed from the
					// link text, leaving just the headline.
					news.setTitle(lt
							.getAttribute("linktxt").replace(" ", "").replaceAll("\\(\\s*\\d{4}-\\d{1,2}-\\d{1,2}\\s*\\)", "").trim());

					// Hyphens become dots so the text fits the input pattern yyyy.M.d, and the
					// result uses the pattern yyyy.MM.dd.
					news.setDate(tools.DateFormat(tdate.replace("-", "."),
							"yyyy.M.d", "yyyy.MM.dd"));
					News news1 = null;
					try {
						// A clone goes to ccr.get, and news is read again afterwards for the log
						// line. A clone failure ends the whole run, not just this article.
						news1 = (News) news.clone();
					} catch (CloneNotSupportedException e) {
						System.err.println("非常罕见的错误，克隆失败"
								+ news.getWebSite());
						return;
					}

					ccr.get(news1, "gb2312");
					ccr.news.setAuthor(ccr.news.getAuthor().replace("&nbsp;", ""));
					
					ccr.save();
					System.out.println(news.getPageNum() + ":" + news.getDate()
							+ ":" + news.getTitle() + ":" + news.getWebSite());
				}
				// 有"更多"链接说明还有下一页
				String info = tools.getStrByREX(page,
				"<a[^<>]*>>>.+?\u66f4\\s*\u591a.+?</a\\s*>");

				// Another page is fetched only if the "more" link exists and no link on this page
				// fell before the start date. Otherwise the next section starts.
				if (info != null) {

					if(!datesame){
						p++;
					}else{
						System.out.println("此版结束，跳入下一版");
						break;
					}
					
				} else {
					break;
				}
			}
		}
	}

}

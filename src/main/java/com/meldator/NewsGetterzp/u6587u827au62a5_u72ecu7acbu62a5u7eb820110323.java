/*
 * Standalone program that crawls issues of one newspaper from a fixed start page into a database
 * table. It creates the table, reads the issue list from the page's option elements, and parses
 * each issue's date, ending the whole run at the first issue dated before 2011.01.31. For each
 * issue it fetches the issue page and splits it into page sections. It then downloads each page's
 * PDF to a local folder and passes every article link, with its date, page and PDF data, to ccr
 * and saves it.
 */
package com.meldator.NewsGetterzp;

import com.meldator.console.CreateTableSql;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.rile.sql.DataBase;

import org.htmlparser.tags.LinkTag;

public class u6587u827au62a5_u72ecu7acbu62a5u7eb820110323 {
	public static void main(String[] args) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd");
		Date startDate = null;
		try {
			// Cutoff date: reaching an issue dated before this ends the program.
			startDate = df.parse("2011.01.31");
		} catch (ParseException e1) {
			e1.printStackTrace();
			return;
		}
		Tools_u4f5cu5bb6u6587u6458u62a5 tools = new Tools_u4f5cu5bb6u6587u6458u62a5();
		String firstUrl = "http://www.chinawriter.com.cn/wxbks/hg/2011/0314/1629.shtml";
		CreateTableSql ct = new CreateTableSql();
		// Builds and runs the table creation for the same table name that ccr is given below, and
		// prints the result.
		String sql = ct.CreateTable("文艺报");
		DataBase db = new DataBase();
		db.setSql(sql);
		System.out.println(db.execute());

		// This charset is only passed to ccr.get for each article, not to the getContent calls
		// here.
		String ecoding = "gb2312";
		System.out.println("编码方式是：" + ecoding);
		String html = null;
		try {
			html = tools.getContent(firstUrl);
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println(html);
		ArrayList<String> al = tools.getByREX(html,
				"<option.+?</option\\s*>");
		System.out.println("#######获取所有版面结束############# 开始下载"
				+ al.size());
		DataBaseCatchContentRex_u4f5cu5bb6u6587u6458u62a5u4e13u7528 ccr = new DataBaseCatchContentRex_u4f5cu5bb6u6587u6458u62a5u4e13u7528();
		ccr.textREX = "<div[^<>]*blkContainerSblkCon.+?<div[^<>]*otherContent[^<>]*>";
		ccr.lujing = "e:/imagepage/wenyibao/{date}/{pageNum}/{webSite}";
		ccr.zuozheREX = "<font color=#A20010>.+?</font>";
		ccr.tableName = "文艺报";
		for (int i = 0; i < al.size(); i++) {
			// Renaming option to a turns each entry into an anchor that getLinkTagFromLinkStr can
			// parse, and its value attribute holds the issue address.
			String p = al.get(i).replace("option", "a");
			LinkTag lt = tools.getLinkTagFromLinkStr(p, firstUrl);
			// Example: link text "11年3月14日" becomes "11.3.14", and adding "20" gives "2011.3.14",
			// which df reads.
			String date=lt.getAttribute("linktxt").replace("年", ".").replace("月", ".").replace("日", "").trim();
			date="20"+date;
			Date d = null;
			try {
				d = df.parse(date);
			} catch (ParseException e) {
				System.err.println("格式化时间失败" + d);
				continue;
			}
			// This is a return, not a break, so every later entry in the list is skipped.
			if (d.before(startDate))
				return;
			System.out.println("开始下载：" +date + ":"
					+ lt.getAttribute("value"));
			String pageHtml = null;
			try {
				pageHtml = tools.getContent(lt.getAttribute("value"));
			} catch (IOException e) {
				System.err.println("无法从这一天的链接获取到任何东西："
						+ lt.getAttribute("value"));
				continue;
			}
			ArrayList<String> pageList=tools.getByREX(pageHtml, "<div class=\"title2\">.+?</ul>");
			for(int j=0;j<pageList.size();j++)
			{
				String pageName=tools.Html2Text(tools.getStrByREX(pageList.get(j), "<span class=\"titleName\">.+?</span>")).trim();
				// The PDF anchor is searched for in the whole issue page by the page name, not
				// only within this section.
				String pagePdf=tools.getStrByREX(pageHtml, "<a[^<>]*.pdf.+?"+pageName+"</a\\s*>");
				LinkTag pdfLt=tools.getLinkTagFromLinkStr(pagePdf, lt.getAttribute("value"));
				// Example: with date 2011.3.14 the path becomes e:/bzpdf/wenyibao/2011.3.14/
				// followed by the page name in pinyin.
				String pdfLujing=ccr.lujing.replace("imagepage", "bzpdf").replace("{date}", date).replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName));
				try {
					System.out.println("下载pdf:"+pdfLt.getLink());
					tools.saveFile(pdfLt.getLink(), pdfLujing, tools.getImgName(pdfLt.getLink()));
				} catch (IOException e) {
					// If the PDF download fails, articles are still saved with the PDF address and
					// local path.
					System.err.println("下载pdf失败:"+pdfLt.getLink());
				}
				ArrayList<String> newsList=tools.getByREX(pageList.get(j), "<a.+?</a\\s*>");
				for(int z=0;z<newsList.size();z++)
				{
					LinkTag ltNews=tools.getLinkTagFromLinkStr(newsList.get(z), lt.getAttribute("value"));
					System.out.println(ltNews.getLink()+":"+ltNews.getAttribute("linktxt"));
					News news =new News();
					news.setDate(date.replace("-", "."));
					news.setPageNum(pageName);
					news.setUrlOfPdf(pdfLt.getLink());
					// substring(2) drops the leading "e:", so the stored path starts with /bzpdf.
					news.setPagePdfLocal(pdfLujing.substring(2)+"/"+tools.getImgName(pdfLt.getLink()));
					news.setWebSite(ltNews.getLink());
					news.setTitle(ltNews.getAttribute("linktxt"));
					// Each article is filled by ccr.get using ecoding and saved at once, so one
					// row is written per article link.
					ccr.get(news, ecoding);
					ccr.save();
				}
			}
		}
	}
}

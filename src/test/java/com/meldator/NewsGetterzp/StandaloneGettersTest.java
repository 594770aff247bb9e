/*
 * Runs each standalone getter class as its own program through ws.run, with every request going
 * through the loopback proxy set before each test, so fixtures are keyed by full URLs on the
 * sites' hosts. Each test seeds the pages a getter walks, from issue list or column page down to
 * article and image, then checks the stored rows and the files written under the workspace.
 */
package com.meldator.NewsGetterzp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldator.CrawlTestBase;
import com.meldator.console.CreateTableSql;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** The standalone newspaper getters, run as programs with their hosts served through the loopback proxy. */
public class StandaloneGettersTest extends CrawlTestBase {

	@Before
	public void throughTheProxy() {
		ws.proxy(server);
	}



	@Test
	public void writersDigestIssueList() throws Exception {
		String site = "http://www.chinawriter.com.cn/wxbks/zjwzb/";
		// Both options are listed but only the 2011 issue page is served, and onlyRow expects a
		// single article.
		server.page(site + "index.shtml", "gb2312", "<select><option value=\"" + site + "2011/0323.shtml\">11年3月23日</option>"
				+ "<option value=\"" + site + "2004/0628.shtml\">04年6月28日</option></select>");
		server.page(site + "2011/0323.shtml", "gb2312", "<div class=\"title2\"><span class=\"titleName\">第一版</span><ul><li>"
				+ "<a href=\"0323/1.shtml\">文摘新闻</a></li></ul></div>");
		server.page(site + "2011/0323/1.shtml", "gb2312", "<meta charset=gb2312><font color=#A20010>作者丙</font><div class=\"blkContainerSblkCon\">"
				+ "<p>文摘正文</p><img src=\"a.jpg\"></div><div class=\"otherContent\">");
		server.put(site + "2011/0323/a.jpg", "image/jpeg", new byte[] { 5 });
		ws.run("com.meldator.NewsGetterzp.u4f5cu5bb6u6587u6458u62a5_u72ecu7acbu62a5u7eb820110323");
		Map<String, String> row = onlyRow("作家文摘报");
		assertEquals("文摘新闻", row.get("篇名").trim());
		assertEquals("作者丙", row.get("作者"));
		assertEquals("第一版", row.get("版次"));
		// The date comes from the issue link 11年3月23日 and is not zero-padded.
		assertEquals("2011.3.23", row.get("出版日期"));
		assertTrue(row.get("全文"), row.get("全文").contains("文摘正文"));
		// Image path holds the date 2011.3.23, the pinyin of 第一版 and the article file name as a
		// folder, under f: rather than e:.
		assertEquals(1, ws.file("f:/jt/zuojiawenzhaibao/2011.3.23/diyiban/1.shtml/a.jpg").length());
	}

	@Test
	public void columnPagesOfGuizhouCity() throws Exception {
		String site = "http://gzdsb.gog.com.cn/yaow/";
		// The column page is itself the list; links are read between the position() and
		// selectpage() comments, and p2.html is the next list page.
		server.page(site, "gb2312", "<!--function: position() parse end  0ms cost! --><a href=\"2011/01/05/c1.html\" target=\"_blank\">都市新闻</a>"
				+ "<a href=\"2009/01/05/old.html\" target=\"_blank\">旧闻</a><a href=\"p2.html\">下一页</a>"
				+ "<!--function: selectpage() parse end  0ms cost! -->");
		server.page(site + "p2.html", "gb2312", "<!--function: position() parse end  0ms cost! --><a href=\"2011/01/06/c2.html\" target=\"_blank\">第二页新闻</a>"
				+ "<!--function: selectpage() parse end  0ms cost! -->");
		for (String c : new String[] { "2011/01/05/c1.html", "2011/01/06/c2.html" }) {
			// The paragraph with align=center is dropped from 全文, as checked below; the 作者： prefix
			// is kept in 作者.
			server.page(site + c, "gb2312", "<meta charset=gb2312><td width=\"443\" align=\"left\" valign=\"middle\">作者：记者丁&nbsp;"
					+ "<td width=\"177\" align=\"right\" valign=\"middle\"><!--function content() parse begin--><p>贵州正文</p>"
					+ "<p align=center>广告</p><!--function: content() parse end  0ms cost! -->");
		}
		ws.run("com.meldator.NewsGetterzp.GuizhouCityNewsGetter");
		List<Map<String, String>> rows = ws.query("select * from 贵州都市报 order by 出版日期");
		assertEquals(ws.output(), 2, rows.size());
		Map<String, String> row = rows.get(0);
		// 版次 要闻 appears in none of the fixture pages.
		assertEquals("要闻", row.get("版次"));
		assertEquals("2011.01.05", row.get("出版日期"));
		assertEquals("都市新闻", row.get("篇名").trim());
		assertEquals("作者：记者丁", row.get("作者"));
		assertTrue(row.get("全文"), row.get("全文").contains("贵州正文") && !row.get("全文").contains("广告"));
		assertEquals("第二页新闻", rows.get(1).get("篇名").trim());
	}

	@Test
	public void issueQueueInUpdatelog() throws Exception {
		// The table is created before the run with the console's table SQL.
		ws.exec(new CreateTableSql().CreateTable("湖南邮电报"));
		String site = "http://www.hnydb.com/js/";
		// The first list URL requested is page=2 with empty parameters, which links on to page=1
		// and then to the issue.
		server.page(site + "jsqk.asp?T_ID=&boardid=&page=2&ID=", "<a href=\"jsqk.asp?page=1\">第1页</a>");
		server.page(site + "jsqk.asp?page=1", "<a href=\"list.asp?id=7\">2011-03-01期</a>");
		server.page(site + "list.asp?id=7", "<iframe src=\"paper/2011-03-01/index.htm\" width=100></iframe>");
		server.page(site + "paper/2011-03-01/index.htm", "<img src=\"b1.jpg\" usemap=\"#map1\"><map name=\"map1\">"
				+ "<area shape=\"rect\" coords=\"0,0,9,9\" href=\"news_2011-3-1_1.htm\"></map>");
		server.put(site + "paper/2011-03-01/b1.jpg", "image/jpeg", new byte[] { 1, 2 });
		server.page(site + "paper/2011-03-01/news_2011-3-1_1.htm", "<font size=\"3\"><strong>邮电新闻</strong></font>作者:记者戊<br>"
				+ "<div align=\"left\"><p>邮电正文</p></table>");
		ws.run("com.meldator.NewsGetterzp.u6e56u5357u90aeu7535u62a5_u72ecu7acbu62a5u7eb820110323");
		// The issue's whole anchor tag is kept in updatelog.website, and its flag is ed after the
		// run.
		Map<String, String> log = ws.query("select * from updatelog").get(0);
		assertEquals("<a href=\"list.asp?id=7\">2011-03-01期</a>", log.get("website"));
		assertEquals("ed", log.get("flag"));
		Map<String, String> row = onlyRow("湖南邮电报");
		assertEquals("邮电新闻", row.get("篇名").trim());
		assertEquals("作者:记者戊", row.get("作者"));
		assertEquals("2011.03.01", row.get("出版日期"));
		// The page image path holds only the paper's pinyin, with no date or page folder.
		assertEquals("/imagepage/hunanyoudianbao/b1.jpg", row.get("本地版面图片"));
		assertEquals(2, ws.file("e:/imagepage/hunanyoudianbao/b1.jpg").length());
	}

	@Test
	public void threadPerArticle() throws Exception {
		// List pages 122 and 123 are served, each with one article; the whole query string is part
		// of each fixture key.
		String list = "http://www.cnautonews.com/plus/list.php?tid=30&TotalResult=10322&PageNo=";
		for (int no = 122; no <= 123; no++) {
			server.page(list + no, "gb2312", "<ul><li class=\"y\"><a href=\"/news/20110521" + no + ".html\">汽车新闻" + no + "</a></li></ul>");
			server.page("http://www.cnautonews.com/news/20110521" + no + ".html", "gb2312", "<meta charset=gb2312><div class=\"title\">"
					+ "<font>来源</font>作者&#160;己</div><div class=\"inle-cont\"><p>汽车正文" + no + "</p><div class=\"inle-pag\">");
		}
		ws.run("com.meldator.NewsGetterzp.u4e2du56fdu6c7du8f66u62a5_u72ecu7acbu62a5u7eb820110506");
		List<Map<String, String>> rows = ws.query("select * from 中国汽车报 order by 篇名");
		assertEquals(ws.output(), 2, rows.size());
		assertEquals("汽车新闻122", rows.get(0).get("篇名").trim());
		// 出版日期 comes from the 20110521 prefix of the article path, giving 2011.05.21.
		assertEquals("2011.05.21", rows.get(0).get("出版日期"));
		// The &#160; between 作者 and the name is dropped, and the 来源 font tag is not part of 作者.
		assertEquals("作者己", rows.get(0).get("作者"));
		assertTrue(rows.get(1).get("全文").contains("汽车正文123"));
	}

	@Test
	public void wallpapersAreSavedAsImagesOnly() throws Exception {
		// The description text before the link names the saved file; no table is checked, only
		// output and the file.
		server.page("http://windows.microsoft.com/zh-cn/windows/downloads/personalize/wallpaper-desktop-background?T1=all",
				"<p class=\"description\">雪山 <a href=\"http://download.example.com/w/snow.jpg\">下载</a></p>");
		server.put("http://download.example.com/w/snow.jpg", "image/jpeg", new byte[] { 1, 2, 3, 4 });
		String out = ws.run("com.meldator.NewsGetterzp.u5faeu8f6fu684cu9762u4e0bu8f7d_u72ecu7acbu7a0bu5e8f");
		assertTrue(out, out.contains("雪山:http://download.example.com/w/snow.jpg"));
		// The saved file keeps all four bytes and is named after the description under a d:
		// folder.
		assertEquals(4, ws.file("d:/微软图片/雪山.jpg").length());
	}
}

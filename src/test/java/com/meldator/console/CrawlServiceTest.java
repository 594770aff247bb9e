package com.meldator.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldator.CrawlTestBase;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The crawl service from its start: nodes made, a newspaper day crawled into the database and folders. */
public class CrawlServiceTest extends CrawlTestBase {

	/** A Founder-style e-paper day: two pages and a page that is missing. */
	private void serveRexDay(String day) {
		String d = "/rex/" + day + "/";
		// node_9 is linked but never served, so each day yields only the three articles of pages 1
		// and 2.
		server.page(d + "node_1.htm", "<a href=\"node_1.htm\">第01版：要闻</a><a href=\"node_2.htm\">第02版：经济</a>"
				+ "<a href=\"node_9.htm\">第09版：广告</a>"
				+ "<img src=\"../../../images/" + day + "/p1.jpg\" id=\"imgPage\"><a href=\"../../../pdf/" + day + "/p1.pdf\">PDF</a>"
				+ "<a href=\"content_11.htm\">要闻标题一</a>\n<a href=\"content_12.htm\">要闻标题二</a>");
		server.page(d + "node_2.htm", "<img src=\"../../../images/" + day + "/p2.jpg\" id=\"imgPage\"><a href=\"content_21.htm\">经济标题</a>");
		server.put("/images/" + day + "/p1.jpg", "image/jpeg", new byte[] { 1, 2, 3 });
		server.put("/images/" + day + "/p2.jpg", "image/jpeg", new byte[] { 4, 5 });
		server.put("/pdf/" + day + "/p1.pdf", "application/pdf", "%PDF-1.4".getBytes());
		server.put("/res/a11.jpg", "image/jpeg", new byte[] { 9 });
		for (String n : new String[] { "11", "12", "21" }) {
			server.page(d + "content_" + n + ".htm", "<founder-introtitle>肩题" + n + "</founder-introtitle>"
					+ "<founder-subtitle>副题" + n + "</founder-subtitle><founder-author>记者 张" + n + "</founder-author>"
					+ "<founder-content><p>正文" + n + "</p>" + (n.equals("11") ? "<img src=\"../../../res/a11.jpg\">" : "")
					+ "</founder-content>");
		}
	}

	@Test
	public void regexDownloaderCrawlsDateNodesIntoTheContentTable() throws Exception {
		serveRexDay("2011-03/01");
		serveRexDay("2011-03/02");
		// {linkdate} takes each node date; start and stop give the two nodes 2011-03/01 and
		// 2011-03/02, and startText is a non-greedy regex.
		int id = ws.config("测试日报", "com.meldator.NewsGetter.InfoDowloaderRex", server.base() + "/rex/{linkdate}/node_1.htm",
				"2011-03/01", "2011-03/02", "startText", "<founder-content>.*?</founder-content>");
		dateNodes(id);
		List<Map<String, String>> nodes = ws.query("select newsDate, flag from downloadnode order by id");
		assertEquals(2, nodes.size());
		assertEquals("2011-03/02", nodes.get(1).get("newsDate"));
		assertEquals("undownload", nodes.get(1).get("flag"));

		ws.crawl("测试日报");
		// Six rows: three articles for each of the two days.
		List<Map<String, String>> rows = ws.query("select * from 测试日报 order by 出版日期, 地址1");
		assertEquals(6, rows.size());
		Map<String, String> first = rows.get(0);
		assertEquals("2011.03.01", first.get("出版日期"));
		assertEquals("第01版(要闻)", first.get("版次"));
		// The title joins the intro title, four spaces, the link text, two spaces and the
		// subtitle.
		assertEquals("肩题11    要闻标题一  副题11", first.get("篇名"));
		assertEquals("记者 张11", first.get("作者"));
		assertTrue(first.get("全文"), first.get("全文").contains("<p>正文11</p>"));
		assertEquals(server.base() + "/rex/2011-03/01/content_11.htm", first.get("地址1"));
		// The folder comes from the page name in pinyin, "第01版：要闻" giving di01banyaowen; the
		// column drops the drive.
		assertEquals("/imagepage/ceshiribao/2011-03/01/di01banyaowen/p1.jpg", first.get("本地版面图片"));
		assertEquals("/bzpdf/ceshiribao/2011-03/01/di01banyaowen/p1.pdf", first.get("本地pdf文档"));
		assertEquals("1", first.get("图片数量"));
		assertEquals(3, ws.file("e:/imagepage/ceshiribao/2011-03/02/di01banyaowen/p1.jpg").length());
		assertEquals(2, ws.file("e:/imagepage/ceshiribao/2011-03/01/di02banjingji/p2.jpg").length());
		assertTrue(ws.file("e:/bzpdf/ceshiribao/2011-03/01/di01banyaowen/p1.pdf").isFile());
		assertTrue(ws.file("e:/jt/ceshiribao/2011-03/01/di01banyaowen/content_11.htm/a11.jpg").isFile());

		// the same days again: the unique index on 地址1 keeps every article once
		ws.exec("update downloadnode set flag='undownload'");
		ws.crawl("测试日报");
		assertEquals(6, ws.query("select 编号 from 测试日报").size());
	}

	@Test
	public void htmlparserDownloaderTakesItsMarkersFromTheConfig() throws Exception {
		server.page("/hp/2011-03/01/node_1.htm", "<a href=\"node_1.htm\">第01版：要闻</a><a href=\"p1.pdf\">PDF</a>"
				+ "<img src=\"p1.jpg\" id=\"imgPage\"><a href=\"content_0.htm\">无正文</a><a href=\"content_1.htm\">头条新闻</a>");
		server.page("/hp/2011-03/01/content_0.htm", "<p>没有正文标记的页面</p>"); // not stored
		server.put("/hp/2011-03/01/p1.jpg", "image/jpeg", new byte[] { 1, 2 });
		server.put("/hp/2011-03/01/p1.pdf", "application/pdf", "%PDF".getBytes());
		server.put("/hp/2011-03/01/a1.jpg", "image/jpeg", new byte[] { 3 });
		server.page("/hp/2011-03/01/content_1.htm", "<img src=\"logo.jpg\"><founder-author>本报记者 李四</founder-author>"
				+ "<founder-subtitle>副题</founder-subtitle><founder-content><p>正文第一段</p><img src=\"a1.jpg\"></founder-content>");
		// The markers for this downloader are read from extra config columns; equal start and stop
		// make a single node.
		int id = ws.config("解析日报", "com.meldator.NewsGetter.InfoDowloader", server.base() + "/hp/{linkdate}/node_1.htm",
				"2011-03/01", "2011-03/01", "startText", "<founder-content>", "stoptext", "</founder-content>", "authorStart",
				"<founder-author>", "authorStop", "</founder-author>", "subtitleStart", "<founder-subtitle>", "subtitleStop",
				"</founder-subtitle>");
		dateNodes(id);
		ws.crawl("解析日报");
		Map<String, String> row = onlyRow("解析日报");
		assertEquals("2011.03.01", row.get("出版日期"));
		assertEquals("第01版 (要闻)", row.get("版次"));
		assertEquals("本报记者 李四", row.get("作者"));
		assertTrue(row.get("篇名"), row.get("篇名").startsWith("头条新闻") && row.get("篇名").contains("副题"));
		assertTrue(row.get("全文"), row.get("全文").contains("正文第一段"));
		assertEquals("1", row.get("图片数量"));
		// logo.jpg lies outside founder-content, so only a1.jpg is counted and stored.
		assertEquals("/jt/jiexiribao/2011-03/01/01/content_1.htm/a1.jpg", row.get("本地图片"));
		assertEquals(2, ws.file("e:/imagepage/jiexiribao/2011-03/01/01/p1.jpg").length());
		assertTrue(ws.file("e:/bzpdf/jiexiribao/2011-03/01/01/p1.pdf").isFile());
		assertTrue(ws.file("e:/jt/jiexiribao/2011-03/01/01/content_1.htm/a1.jpg").isFile());
	}

	@Test
	public void issueNumberNodesComeFromTheConfigId() throws Exception {
		// Start and stop are plain numbers here, so nodes 5, 6 and 7 are expected rather than
		// dates.
		int id = ws.config("期号报", "com.meldator.NewsGetter.InfoDowloaderRex", server.base() + "/q/{linkdate}.htm", "5", "7");
		// Given a config id, Start makes the nodes and the paper's table, then ends.
		ws.run("com.meldator.console.Start", String.valueOf(id));
		List<Map<String, String>> nodes = ws.query("select newspapername, newsDate, flag from downloadnode order by id");
		assertEquals(3, nodes.size());
		assertEquals("5", nodes.get(0).get("newsDate"));
		assertEquals("7", nodes.get(2).get("newsDate"));
		assertEquals("undownload", nodes.get(2).get("flag"));
		assertEquals(1, ws.query("select name from sysobjects where name='期号报'").size());
	}
}

/*
 * Runs one configured crawl for each downloader class against a local test server, then checks the
 * stored rows and the files on disk. Each test first publishes index, page, article and binary
 * resources on server. It then registers a paper through ws.config with a downloader class name, a
 * URL template holding {linkdate}, a start and an end value, and optional marker pairs, and hands
 * the result to dateNodes. Finally it calls ws.crawl and reads the paper's table, downloadnode and
 * the paths returned by find. The helpers share page layouts between tests, and tests that reuse a
 * helper's directory publish some of its pages again after calling it.
 */
package com.meldator.NewsGetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.meldator.CrawlTestBase;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

/** One newspaper day crawled by each downloader family's representative, from the crawl service's start. */
public class DownloaderFamiliesTest extends CrawlTestBase {
	/**
	 * Alternating key and value pairs passed as the trailing arguments of ws.config: the content
	 * start and stop tags, then the author start and stop tags, matching the tags the article
	 * pages wrap their text in.
	 */
	private static final String[] FOUNDER_MARKERS = { "startText", "<founder-content>", "stoptext", "</founder-content>",
			"authorStart", "<founder-author>", "authorStop", "</founder-author>" };

	/** A day's index that is also page 1: the page link, its PDF, the page image and one article. */
	private String serveFounderPage(String dir) {
		// The same node_1.htm acts as the day's index and as page 1, so the page link points back
		// to itself; the page image is marked by id imgPage.
		server.page(dir + "node_1.htm", "<a href=\"node_1.htm\">第01版：要闻</a><a href=\"p1.pdf\">PDF</a>"
				+ "<img src=\"p1.jpg\" id=\"imgPage\"><a href=\"content_1.htm\">头条新闻</a>");
		server.put(dir + "p1.jpg", "image/jpeg", new byte[] { 1, 2 });
		server.put(dir + "p1.pdf", "application/pdf", "%PDF".getBytes());
		// a1.jpg is not linked from the index; it is reached only through the img tag inside the
		// article's content markers.
		server.put(dir + "a1.jpg", "image/jpeg", new byte[] { 3 });
		// Author and body sit inside the tags named in FOUNDER_MARKERS, so the marker pairs cut
		// out the author, the body text and the inline image.
		server.page(dir + "content_1.htm", "<founder-author>本报记者 李四</founder-author>"
				+ "<founder-content><p>正文第一段</p><img src=\"a1.jpg\"></founder-content>");
		// Only a dir holding that exact day segment gets a placeholder; for "/hh/<day>/" the
		// result is base + "/hh/{linkdate}/node_1.htm". Any other dir yields a fixed URL.
		return server.base() + dir.replace("2011-03/01", "{linkdate}") + "node_1.htm";
	}


	@Test
	public void htmlparserWithCatchContentMarkers() throws Exception {
		// The helper supplies the images, the PDF and content_1.htm; node_1.htm is then published
		// again with content_0.htm placed ahead of content_1.htm.
		String url = serveFounderPage("/hh/2011-03/01/");
		// the page's first article lacks the markers (CatchContent stores it with no text); the article after it is still stored
		server.page("/hh/2011-03/01/node_1.htm", "<a href=\"node_1.htm\">第01版：要闻</a><a href=\"p1.pdf\">PDF</a>"
				+ "<img src=\"p1.jpg\" id=\"imgPage\"><a href=\"content_0.htm\">无正文</a><a href=\"content_1.htm\">头条新闻</a>");
		// This article page has no marker tags at all.
		server.page("/hh/2011-03/01/content_0.htm", "<p>没有标记的页面</p>");
		dateNodes(ws.config("标记报", "com.meldator.NewsGetter.InfoDowloader_hh", url, "2011-03/01", "2011-03/01", FOUNDER_MARKERS));
		ws.crawl("标记报");
		// Filtering on 地址1 picks out the marked article, since the unmarked one may also have a
		// row.
		Map<String, String> row = onlyRow("标记报 where 地址1 like '%content_1.htm'");
		// The day's node must still finish as downloaded even though one article had no marked
		// text.
		assertEquals("downloaded", ws.query("select flag from downloadnode").get(0).get("flag"));
		assertEquals("本报记者 李四", row.get("作者"));
		assertTrue(row.get("全文"), row.get("全文").contains("正文第一段"));
		assertEquals("头条新闻", row.get("篇名"));
		assertNotNull(find("p1.jpg"));
		assertNotNull(find("p1.pdf"));
		// Inline article images go under the e:/jt/ tree in the paper's folder; the path itself is
		// the failure message.
		assertTrue(find("a1.jpg"), find("a1.jpg").startsWith("e:/jt/biaojibao/"));
	}

	@Test
	public void htmlparserWithThePagePdf() throws Exception {
		String url = serveFounderPage("/pdf/2011-03/01/");
		dateNodes(ws.config("版面报", "com.meldator.NewsGetter.InfoDowloader_pagePdf", url, "2011-03/01", "2011-03/01", FOUNDER_MARKERS));
		ws.crawl("版面报");
		Map<String, String> row = onlyRow("版面报");
		assertEquals("/bzpdf/banmianbao/2011-03/01/01/p1.pdf", row.get("本地pdf文档"));
		// The remote column keeps the absolute server URL resolved from the relative href p1.pdf.
		assertEquals(server.base() + "/pdf/2011-03/01/p1.pdf", row.get("pdf文档"));
		assertEquals("/imagepage/banmianbao/2011-03/01/01/p1.jpg", row.get("本地版面图片"));
		assertTrue(row.get("全文").contains("正文第一段"));
		assertEquals("e:/bzpdf/banmianbao/2011-03/01/01/p1.pdf", find("p1.pdf"));
	}

	@Test
	public void perPaperFiltersPair() throws Exception {
		String d = "/jjdb/data/20110301/html/";
		// Page number and section name are two separate links to the same partindex.html; the
		// expected 版次 joins them as "第01版 (要闻)".
		server.page(d + "1/partindex.html", "<a href=\"../1/partindex.html\">第01版</a><a href=\"../1/partindex.html\" target=\"_blank\">要闻</a>"
				+ "<img src=\"../../images/p1.jpg\" usemap=\"#pagePicMap\"><a href=\"../1/content_11.htm\">第一条新闻</a>");
		server.put("/jjdb/data/20110301/images/p1.jpg", "image/jpeg", new byte[] { 1 });
		// This PDF is not linked from any served page, yet its local path and file are expected
		// below.
		server.put("/jjdb/data/20110301/1/pdf/db0101.pdf", "application/pdf", "%PDF".getBytes());
		server.put("/jjdb/data/20110301/res/n1.jpg", "image/jpeg", new byte[] { 2, 2 });
		// The body lies between HTML comment markers and holds the same image twice; 图片数量 is
		// expected to be "1", so repeated images count once.
		server.page(d + "1/content_11.htm", "<!--content--><p>经济正文</p><img src=\"../../res/n1.jpg\" /><img src=\"../../res/n1.jpg\" /><!--/content-->");
		// Only the content marker pair is given; this paper has no author markers.
		dateNodes(ws.config("经济导报", "com.meldator.NewsGetterwkq.BT_017Downloader", server.base() + "/jjdb/data/{linkdate}/html/1/partindex.html",
				"2011-03/01", "2011-03/01", "startText", "<!--content-->", "stoptext", "<!--/content-->"));
		ws.crawl("经济导报");
		Map<String, String> row = onlyRow("经济导报");
		assertEquals("第01版 (要闻)", row.get("版次"));
		assertEquals("第一条新闻", row.get("篇名"));
		assertTrue(row.get("全文"), row.get("全文").contains("经济正文"));
		// Image sources in the stored text are expected to be rewritten to local /jt/ paths.
		assertTrue(row.get("全文"), row.get("全文").contains("<img src=\"/jt/"));
		assertEquals("1", row.get("图片数量"));
		assertEquals("/bzpdf/jingjidaobao/2011-03/01/01/db0101.pdf", row.get("本地pdf文档"));
		assertNotNull(find("db0101.pdf"));
		assertNotNull(find("n1.jpg"));
	}

	@Test
	public void listPageCrawlerWithInnerThreads() throws Exception {
		// list pages a1_0.html, a1_1.html, ...; a page stops at the first article outside 2010-08/19..2010-12/15
		server.page("/list/a1_0.html", "<a href=\"/2010/10/01/c0.html\" target=\"_self\">列表新闻0</a>");
		// The older link sits between two in-range links; because a page stops at the first
		// out-of-range article, c2 is never read and only c0 and c1 are stored.
		server.page("/list/a1_1.html", "<a href=\"/2010/09/30/c1.html\" target=\"_self\">列表新闻1</a>"
				+ "<a href=\"/2009/01/01/old.html\" target=\"_self\">旧闻</a><a href=\"/2010/09/29/c2.html\" target=\"_self\">不再读</a>");
		server.page("/2010/10/01/c0.html", "<div id=text>列表正文0</div><!--end-->");
		server.page("/2010/09/30/c1.html", "<div id=text>列表正文1</div><!--end-->");
		server.page("/2010/09/29/c2.html", "<div id=text>列表正文2</div><!--end-->");
		// The configured URL is a1.html while the served list pages are a1_0.html and a1_1.html.
		dateNodes(ws.config("列表报", "com.meldator.NewsGetterwkq.BT_001DownloaderA1", server.base() + "/list/a1.html", "2010-10/01",
				"2010-10/01", "startText", "<div id=text>", "stoptext", "</div><!--end-->"));
		// This crawl overload takes a description and a condition; the condition holds once
		// exactly two rows exist, one for c0 and one for c1.
		ws.crawl("two articles", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ws.query("select 编号 from 列表报").size() == 2;
			}
		});
		assertEquals("downloaded", ws.query("select flag from downloadnode").get(0).get("flag"));
		// Ordering by 篇名 puts 列表新闻0 before 列表新闻1, so the indexes below are fixed.
		List<Map<String, String>> rows = ws.query("select * from 列表报 order by 篇名");
		// The title is trimmed before comparing, so surrounding whitespace is allowed.
		assertEquals("列表新闻0", rows.get(0).get("篇名").trim());
		assertEquals("第A1版", rows.get(0).get("版次"));
		assertEquals("2010-10/01", rows.get(0).get("出版日期"));
		// An exact match shows the stored text excludes both marker strings.
		assertEquals("列表正文1", rows.get(1).get("全文"));
	}

	@Test
	public void regexWithCatchContentAndItsPdf() throws Exception {
		// Resources are also put under an absolute URL on another host, and the proxy lets those
		// requests reach the test server.
		ws.proxy(server);
		// The page image and PDF are given only as picsrc and pdfsrc attributes on a table, with
		// root-relative paths.
		server.page("/rmzxb/20110319/index.htm", "<div><td><table><tr><td width='50' class='9ptb3'>第01版<b>：</b>要闻</td></tr><tr><td>"
				+ "<table class='tablenode' picsrc='/pic/p1.jpg' pdfsrc='/pdf/p1.pdf'><tr><td></td></tr></table>"
				+ "<a href='content_1.htm' target='_blank' class='t'>政协新闻</a></td></tr></table></div></td>");
		server.put("http://epaper.rmzxb.com.cn/pic/p1.jpg", "image/jpeg", new byte[] { 1 });
		server.put("http://epaper.rmzxb.com.cn/pdf/p1.pdf", "application/pdf", "%PDF".getBytes());
		// The author is in a strong tag inside a centred cell; the body lies between a zero-width
		// table and a cell of width 35.
		server.page("/rmzxb/20110319/content_1.htm", "<td align='center'><strong>记者 王五</strong></td>"
				+ "<table width='0' border='0' align='left' cellpadding='0' cellspacing='0'><p>政协正文</p><td width='35' height='16'>");
		// No marker pairs are passed, so this downloader finds content by its own patterns.
		dateNodes(ws.config("人民政协报", "com.meldator.NewsGetterzp.u4ebau6c11u653fu534fu62a520110319", server.base()
				+ "/rmzxb/{linkdate}/index.htm", "2011-03/19", "2011-03/19"));
		ws.crawl("人民政协报");
		Map<String, String> row = onlyRow("人民政协报");
		assertEquals("第01版(要闻)", row.get("版次"));
		assertEquals("政协新闻", row.get("篇名"));
		assertEquals("记者 王五", row.get("作者"));
		assertTrue(row.get("全文"), row.get("全文").contains("政协正文"));
		// The PDF URL is resolved against the paper's own host, not the test server's base.
		assertEquals("http://epaper.rmzxb.com.cn/pdf/p1.pdf", row.get("pdf文档"));
		// The page folder is built from the page label here, not from the bare page number the
		// htmlparser families use.
		assertEquals("/bzpdf/renminzhengxiebao/2011-03/19/di01banyaowen/p1.pdf", row.get("本地pdf文档"));
		assertEquals("e:/bzpdf/renminzhengxiebao/2011-03/19/di01banyaowen/p1.pdf", find("p1.pdf"));
		assertEquals("e:/imagepage/renminzhengxiebao/2011-03/19/di01banyaowen/p1.jpg", find("p1.jpg"));
	}

	/** A Founder page with its page image and two articles, for the regex downloaders. */
	private void serveFounderArticles(String dir) {
		// No page link is served here, so callers publish their own index or republish node_1.htm.
		server.page(dir + "node_1.htm", "<img src=\"p1.jpg\" id=\"imgPage\"><a href=\"p1.pdf\">PDF</a>"
				+ "<a href=\"content_1.htm\">第一篇</a><a href=\"content_2.htm\">第二篇</a>");
		server.put(dir + "p1.jpg", "image/jpeg", new byte[] { 1 });
		server.put(dir + "p1.pdf", "application/pdf", "%PDF".getBytes());
		// Article i gets author "作者i" and body "方正正文i"; ordering by 地址1 then places i=1 in row 0
		// and i=2 in row 1.
		for (int i = 1; i <= 2; i++) {
			server.page(dir + "content_" + i + ".htm", "<founder-author>作者" + i + "</founder-author><founder-content><p>方正正文" + i
					+ "</p></founder-content>");
		}
	}

	@Test
	public void regexWithThePdfAfterThePageLink() throws Exception {
		// A home link precedes the page link and the PDF link follows it, so the PDF must be taken
		// from after the page link.
		server.page("/next/2011-03/01/index.htm", "<a href=\"/\">首页</a><a href=\"node_1.htm\">第01版：要闻</a><a href=\"p1.pdf\">PDF</a>");
		serveFounderArticles("/next/2011-03/01/");
		// startText is a lazy pattern spanning the whole content tag pair, with no stop marker.
		dateNodes(ws.config("后置报", "com.meldator.NewsGetter.InfoDowloaderRex_nextPdf", server.base() + "/next/{linkdate}/index.htm",
				"2011-03/01", "2011-03/01", "startText", "<founder-content>.*?</founder-content>"));
		ws.crawl("后置报");
		List<Map<String, String>> rows = ws.query("select * from 后置报 order by 地址1");
		// The crawl output is the failure message when the row count differs.
		assertEquals(ws.output(), 2, rows.size());
		assertEquals("作者2", rows.get(1).get("作者"));
		assertEquals("第01版(要闻)", rows.get(0).get("版次"));
		assertEquals("/bzpdf/houzhibao/2011-03/01/di01banyaowen/p1.pdf", rows.get(0).get("本地pdf文档"));
		assertEquals("e:/imagepage/houzhibao/2011-03/01/di01banyaowen/p1.jpg", find("p1.jpg"));
		assertEquals("e:/bzpdf/houzhibao/2011-03/01/di01banyaowen/p1.pdf", find("p1.pdf"));
	}

	@Test
	public void regexOverThePageNavigation() throws Exception {
		// Page number and section are two links inside li.banci, and the list closes after an HTML
		// comment.
		server.page("/dzrb/20110301/index.htm", "<ul><li class=\"banci\"><span><a href=\"page_1.htm\">01</a></span>]:<a href=\"page_1.htm\">要闻</a></li>"
				+ "<!-- 版面版次显示结束 --></ul>");
		// The article link uses an upper-case A tag inside a list item.
		server.page("/dzrb/20110301/page_1.htm", "<img src=\"p1.jpg\" usemap=\"#PageMap\"><a href=\"p1.pdf\" target=\"_blank\">PDF</a>"
				+ "<ul><li><A href=\"content_1.htm\">大众新闻</a></li></ul>");
		server.put("/dzrb/20110301/p1.jpg", "image/jpeg", new byte[] { 1 });
		server.put("/dzrb/20110301/p1.pdf", "application/pdf", "%PDF".getBytes());
		// The centred h2 is the lead title, the author follows a "作者：" prefix, and the body lies
		// between two HTML comments.
		server.page("/dzrb/20110301/content_1.htm", "<h2 style=\"text-align:center;\">引题</h2><span>作者：赵六</span>"
				+ "<!--新闻正文开始--><p>大众正文</p><!--新闻正文结束-->");
		dateNodes(ws.config("大众日报", "com.meldator.NewsGetterhsg.u5927u4f17u65e5u62a520110804", server.base() + "/dzrb/{linkdate}/index.htm",
				"2011-03/01", "2011-03/01"));
		ws.crawl("大众日报");
		Map<String, String> row = onlyRow("大众日报");
		assertEquals("第01版(要闻)", row.get("版次"));
		// The title is the lead title, three spaces, then the link text.
		assertEquals("引题   大众新闻", row.get("篇名"));
		// The "作者：" prefix is expected to be stripped from the author.
		assertEquals("赵六", row.get("作者"));
		assertTrue(row.get("全文"), row.get("全文").contains("大众正文"));
		assertEquals("e:/bzpdf/dazhongribao/2011-03/01/di01banyaowen/p1.pdf", find("p1.pdf"));
	}

	@Test
	public void regexPageLinksInTheirSpans() throws Exception {
		String d = "/gzsb/2011-03/01/";
		// "第A01版：" lies outside the link and the section inside the pageLink anchor; the article
		// link's text is wrapped in a div.
		server.page(d + "node_2.htm", "<table><tr><td><span class=default> <img src=dot.gif>第A01版：<a href=node_2.htm class=\"pageLink\">要闻</a>"
				+ "</span></td></tr></table><img src=\"p1.jpg\" usemap=\"#PagePicMap\"><a href=\"p1.pdf\">p1.pdf</a><a href=content_1.htm><div>贵州新闻</div></a>");
		server.put(d + "p1.jpg", "image/jpeg", new byte[] { 1 });
		server.put(d + "p1.pdf", "application/pdf", "%PDF".getBytes());
		// Closing table markup precedes the content tags, so the body start must be found past it.
		server.page(d + "content_1.htm", "<table><tbody><tr><td></td></tr></tbody></table> </td><founder-content><p>贵州正文</p></founder-content>");
		dateNodes(ws.config("贵州商报", "com.meldator.NewsGetterhsg.u8d35u5ddeu5546u62a520110329", server.base() + "/gzsb/{linkdate}/node_2.htm",
				"2011-03/01", "2011-03/01"));
		ws.crawl("贵州商报");
		Map<String, String> row = onlyRow("贵州商报");
		assertEquals("第A01版(要闻)", row.get("版次"));
		assertEquals("贵州新闻", row.get("篇名"));
		assertTrue(row.get("全文"), row.get("全文").contains("贵州正文"));
		// The page folder keeps the letter in the page label.
		assertEquals("e:/bzpdf/guizhoushangbao/2011-03/01/diA01banyaowen/p1.pdf", find("p1.pdf"));
	}

	@Test
	public void regexRunEndsDownloaded() throws Exception {
		String d = "/nbdx/2011-03/01/";
		// The PDF link carries the section text, and the page link text holds only the page
		// number.
		server.page(d + "index.htm", "<a href=\"page1.htm\" target=\"_self\">第01版</a> <a href=\"p1.pdf\">要闻</a>");
		// Article titles lie between two HTML comments on the page.
		server.page(d + "page1.htm", "<td style=\"font-size:12px\">第01版</td><!-------文章显示标题开始------><a href=\"content_1.htm\">理工新闻</a>"
				+ "<!-------文章显示标题结束------>");
		// The body is in td.NewsContentFont, followed by a stray closing div.
		server.page(d + "content_1.htm", "<table><tr><td class=\"NewsContentFont\"><p>理工正文</p></div></td></tr></table>");
		dateNodes(ws.config("浙大宁波理工报", "com.meldator.NewsGetterhsg.u6d59u5927u5b81u6ce2u7406u5de5u62a520110501", server.base()
				+ "/nbdx/{linkdate}/index.htm", "2011-03/01", "2011-03/01"));
		ws.crawl("浙大宁波理工报");
		assertTrue(onlyRow("浙大宁波理工报").get("全文").contains("理工正文"));
		// A non-null threadStopTime shows the run recorded its end on the node.
		assertNotNull(ws.query("select threadStopTime from downloadnode").get(0).get("threadStopTime"));
	}

	@Test
	public void htmlparserLinksWithRegexContent() throws Exception {
		// The helper's node_1.htm lacks a page link, so it is published again with one.
		serveFounderArticles("/parser/2011-03/01/");
		server.page("/parser/2011-03/01/node_1.htm", "<a href=\"node_1.htm\">第01版：要闻</a><img src=\"p1.jpg\" id=\"imgPage\">"
				+ "<a href=\"p1.pdf\">PDF</a><a href=\"content_1.htm\">第一篇</a><a href=\"content_2.htm\">第二篇</a>");
		dateNodes(ws.config("解析正则报", "com.meldator.NewsGetter.InfoDowloaderParser", server.base() + "/parser/{linkdate}/node_1.htm",
				"2011-03/01", "2011-03/01", "startText", "<founder-content>.*?</founder-content>"));
		ws.crawl("解析正则报");
		List<Map<String, String>> rows = ws.query("select * from 解析正则报 order by 地址1");
		assertEquals(ws.output(), 2, rows.size());
		assertEquals("第一篇", rows.get(0).get("篇名"));
		assertEquals("作者1", rows.get(0).get("作者"));
		assertEquals("/bzpdf/jiexizhengzebao/2011-03/01/di01banyaowen/p1.pdf", rows.get(0).get("本地pdf文档"));
		assertNotNull(find("p1.jpg"));
	}

	/** Crawls a day's index (page link, then its PDF link) and its Founder page with jsoup. */
	private List<Map<String, String>> crawlWithJsoup(String paper, String downloader, String dir) throws Exception {
		// The index links p1n.pdf after the page link while node_1.htm links p1.pdf, so the two
		// callers can tell which PDF their downloader took.
		server.page(dir + "2011-03/01/index.htm", "<a href=\"/\">首页</a><a href=\"node_1.htm\">第01版：要闻</a><a href=\"p1n.pdf\">PDF</a>");
		server.put(dir + "2011-03/01/p1n.pdf", "application/pdf", "%PDF".getBytes());
		serveFounderArticles(dir + "2011-03/01/");
		dateNodes(ws.config(paper, downloader, server.base() + dir + "{linkdate}/index.htm", "2011-03/01", "2011-03/01", "startText",
				"<founder-content>.*?</founder-content>"));
		ws.crawl(paper);
		List<Map<String, String>> rows = ws.query("select * from " + paper + " order by 地址1");
		assertEquals(ws.output(), 2, rows.size());
		assertEquals("第一篇", rows.get(0).get("篇名"));
		assertEquals("作者1", rows.get(0).get("作者"));
		assertTrue(rows.get(1).get("全文").contains("方正正文2"));
		// Rows are returned so each caller can check its family's PDF choice.
		return rows;
	}

	@Test
	public void jsoupTakesThePdfFromThePage() throws Exception {
		List<Map<String, String>> rows = crawlWithJsoup("汤报", "com.meldator.NewsGetter.InfoDowloaderjsoup", "/jsoup/");
		// The local PDF is p1.pdf, the one linked from the page itself.
		assertEquals("/bzpdf/tangbao/2011-03/01/di01banyaowen/p1.pdf", rows.get(0).get("本地pdf文档"));
		assertEquals("e:/imagepage/tangbao/2011-03/01/di01banyaowen/p1.jpg", find("p1.jpg"));
	}

	@Test
	public void jsoupTakesThePdfAfterThePageLink() throws Exception {
		List<Map<String, String>> rows = crawlWithJsoup("汤后报", "com.meldator.NewsGetter.InfoDowloaderjsoup_nextPdf", "/jsoupnext/");
		// Here the PDF is p1n.pdf, the link that follows the page link on the index.
		assertEquals(server.base() + "/jsoupnext/2011-03/01/p1n.pdf", rows.get(0).get("pdf文档"));
		assertNotNull(find("p1n.pdf"));
	}


	@Test
	public void onclickLinksWithTheFilterBean() throws Exception {
		String d = "/onclick/20110301/";
		// Pages are served as gbk, and links exist only as window.open calls in onclick
		// attributes.
		server.page(d + "index.htm", "gbk", "<table id=\"Table1\"><tr><td onclick=\"window.open('page_1.htm','_self')\"><font color=\"#ffffff\">01版 : 要闻</font></td></tr></table>");
		// The page image has no id and is told apart by its width; the article link sits in
		// div#menu_2.
		server.page(d + "page_1.htm", "gbk", "<img src=\"p1.jpg\" width=\"390\"><div id=\"menu_2\"><a onclick=\"window.open('content_1.htm','_self')\" title=\"点击新闻\">点击新闻</a></div>");
		server.put(d + "p1.jpg", "image/jpeg", new byte[] { 1, 2, 3 });
		server.page(d + "content_1.htm", "gbk", "<table><tr><td align=\"center\" style=\"font-size:15px\">引题</td></tr></table><div id=\"copytext\"><p>点击正文</p><img src=\"img/a.jpg\" border=0></div>");
		server.put(d + "img/a.jpg", "image/jpeg", new byte[] { 4, 4 });
		dateNodes(ws.config("点击报", "com.meldator.NewsGetter.downloadOnclick", server.base() + "/onclick/{linkdate}/index.htm", "2011-03/01",
				"2011-03/01"));
		ws.crawl("点击报");
		Map<String, String> row = onlyRow("点击报");
		assertEquals("第01版 (要闻)", row.get("版次"));
		assertEquals("引题   点击新闻", row.get("篇名"));
		assertTrue(row.get("全文"), row.get("全文").contains("点击正文"));
		// The publication date is written with dots.
		assertEquals("2011.03.01", row.get("出版日期"));
		assertEquals("/imagepage/dianjibao/2011-03/01/01/p1.jpg", row.get("本地版面图片"));
		// The file length equals the three bytes served, so the whole image was saved.
		assertEquals(3, ws.file("e:/imagepage/dianjibao/2011-03/01/01/p1.jpg").length());
		// The article image folder is named after the article file content_1.htm.
		assertEquals("e:/jt/dianjibao/2011-03/01/01/content_1.htm/a.jpg", find("a.jpg"));
	}

	@Test
	public void issueNumberNodesAndStringSplitting() throws Exception {
		// The article text is served under another host, reached through the proxy.
		ws.proxy(server);
		// Here {linkdate} takes an issue number, and start and end are that same number.
		server.page("/zmd/index.aspx?id=2361", "<img src=\"Images/d.gif\">&nbsp;<a href=\"page.aspx?id=1\">第01版：要闻</a>");
		// The article link's href is "#"; its id 101 is what 地址1 is built from, as the assert on
		// 地址1 shows.
		server.page("/zmd/page.aspx?id=1", "<table id=\"dlTuPian\" cellspacing=\"0\" border=\"0\"><tr> <td><img src=\"pic/2011-01-11_01.jpg\">"
				+ "<map name=\"wind\" id=\"wind\"></map></td></tr></table>"
				+ "<img src=\"Images/arrow.gif\">&nbsp;<a id=\"101\" title=\"驻马店新闻\" href=\"#\">驻马店新闻</a>");
		// Of the served pages, only this image's file name holds the day.
		server.put("/zmd/pic/2011-01-11_01.jpg", "image/jpeg", new byte[] { 1, 1 });
		server.page("http://epaper.zmdnews.cn/rbPaperHandler.aspx?id=101", "<h1>驻马店新闻</h1><hr size=\"1\">\n<p>驻马店正文</p>");
		// No dateNodes call here: the returned id is handed to the console start class instead.
		int id = ws.config("驻马店日报", "com.meldator.newsbak3.InfoDowloader_u9a7bu9a6cu5e97u65e5u62a520110111", server.base()
				+ "/zmd/index.aspx?id={linkdate}", "2361", "2361");
		ws.run("com.meldator.console.Start", String.valueOf(id));
		// The condition holds once exactly one article row exists.
		ws.crawl("the article", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ws.query("select 编号 from 驻马店日报").size() == 1;
			}
		});
		Map<String, String> row = onlyRow("驻马店日报");
		assertEquals("第01版(要闻)", row.get("版次"));
		assertEquals("驻马店新闻", row.get("篇名"));
		assertEquals("2011.01.11", row.get("出版日期"));
		assertEquals("http://epaper.zmdnews.cn/rbPaperHandler.aspx?id=101", row.get("地址1"));
		assertTrue(row.get("全文"), row.get("全文").contains("驻马店正文"));
		assertEquals("e:/imagepage/zhumadianribao/2011-01-11/di01banyaowen/2011-01-11_01.jpg", find("2011-01-11_01.jpg"));
	}

	@Test
	public void htmlunitFillsTheDateAndClicks() throws Exception {
		String d = "/ldb/";
		// The button's onclick builds the next page name from the tbTime field, so only the page
		// matching the typed value is served.
		server.page(d + "index.htm", "<html><body><input type=\"text\" name=\"tbTime\" value=\"\">"
				+ "<input type=\"button\" name=\"button1\" value=\"go\" onclick=\"location.href='first_' + document.getElementsByName('tbTime')[0].value + '.htm'\">"
				+ "</body></html>");
		// The page link is found by its generated id.
		server.page(d + "first_2011-04-15.htm", "<html><body><a id=\"dgLayOut_ctl02_Linkbutton3\" href=\"node_1.htm\">01：要闻</a></body></html>");
		// The subtitle follows the article link after a br in the same div; the expected 篇名 is
		// subtitle, four spaces, then the title.
		server.page(d + "node_1.htm", "<html><body><img id=\"imgpic\" src=\"pic1.jpg\" /><a href=\"p1.pdf\" class=\"dgpic\">PDF</a>"
				+ "<div><a href=\"NewsDetail.aspx?id=1\">劳动新闻</a><br>副标题</div></body></html>");
		server.put(d + "pic1.jpg", "image/jpeg", new byte[] { 7 });
		server.put(d + "p1.pdf", "application/pdf", "%PDF".getBytes());
		// The date uses slashes without zero padding, and the author is the last paragraph in
		// lb_body.
		server.page(d + "NewsDetail.aspx?id=1", "<td>2011/4/15</td><span id=\"lb_body\"><p>劳动正文</p><p>张三</p></span></td><td class=\"dxal_content\">");
		dateNodes(ws.config("劳动报", "com.meldator.NewsGetterzp.u52b3u52a8u62a520110415", server.base() + d + "index.htm", "2011-04/15",
				"2011-04/15"));
		ws.crawl("劳动报");
		Map<String, String> row = onlyRow("劳动报");
		assertEquals("第01版(要闻)", row.get("版次"));
		assertEquals("副标题    劳动新闻", row.get("篇名"));
		assertEquals("张三", row.get("作者"));
		// The stored date uses dots and keeps the unpadded month and day.
		assertEquals("2011.4.15", row.get("出版日期"));
		assertTrue(row.get("全文"), row.get("全文").contains("劳动正文"));
		assertEquals("/bzpdf/laodongbao/2011-04/15/di01banyaowen/p1.pdf", row.get("本地pdf文档"));
		assertEquals("e:/imagepage/laodongbao/2011-04/15/di01banyaowen/pic1.jpg", find("pic1.jpg"));
	}
}

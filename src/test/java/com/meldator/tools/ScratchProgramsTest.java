/*
 * Runs small standalone programs whose addresses are fixed inside them. Their http traffic goes
 * through the workspace proxy to the loopback server, which answers those full URLs with canned
 * pages. Each test registers the pages a program fetches, runs it to the end, and checks only that
 * certain fragments appear in what it printed.
 */
package com.meldator.tools;

import static org.junit.Assert.assertTrue;

import com.meldator.CrawlTestBase;

import org.junit.Before;
import org.junit.Test;

/** The small try-out programs, with the hosts they name served through the loopback proxy. */
public class ScratchProgramsTest extends CrawlTestBase {

	/**
	 * This has to happen before any ws.run, because the proxy settings are read when each process
	 * starts.
	 */
	@Before
	public void throughTheProxy() {
		ws.proxy(server);
	}

	/**
	 * A fragment can appear anywhere and in any order. A failure shows the whole output.
	 */
	private void assertPrinted(String out, String... lines) {
		for (String line : lines) {
			assertTrue(out, out.contains(line));
		}
	}

	@Test
	public void toolsPrograms() throws Exception {
		String paper = "http://dsb.gzdsw.com/html/2011-03/26/";
		server.page(paper + "node_1.htm", "<ul><li><a href=\"p1.pdf\" class=\"pdf\">PDF</a><a href=\"node_1.htm\">第01版：要闻</a></li>"
				+ "<li><a href=\"p2.pdf\" class=\"pdf\">PDF</a><a href=\"node_2.htm\">第02版：经济</a></li></ul>");
		// Only the first PDF is served, so nothing else gets saved.
		server.put(paper + "p1.pdf", "application/pdf", "%PDF".getBytes());
		assertPrinted(ws.run("com.meldator.tools.u8d35u5ddeu90fdu5e02u62a5testRex"), "@@@@@@@@@@@@@@@@@@@@<li><a href=\"p2.pdf\" class=\"pdf\">",
				"pdfffffffffffffffffffffff===<a href=\"p1.pdf\" class=\"pdf\">", "无法从该网址获取到任何东西2:" + paper + "node_1.htm");

		server.page("http://www.hszxnews.com/html/2010-05/01/node_1.htm", "<p>1</p>");
		server.page("http://www.hszxnews.com/html/2011-04/19/node_1.htm", "<p>2</p>");
		// From 2010-05/01 to 2011-04/19 inclusive is 354 days. Only two of those pages are served,
		// which leaves 352 reported as missing.
		assertPrinted(ws.run("com.meldator.tools.u68c0u67e5u62a5u7eb8"), "2010-05/02:没有", "共有354天       352天没有报纸");

		assertPrinted(ws.run("com.meldator.tools.testLinktag"), "3A text=\"民俗美食一样不少 元旦旅游丰富多彩\"");
	}

	@Test
	public void parserAndJsoupPrograms() throws Exception {
		server.page("http://www.qdnrb.cn/site1/qdnrb/html/2010-04/22/node_3.htm", "<a href=\"content_1.htm\">新闻</a>");
		assertPrinted(ws.run("com.meldator.urlstream.testAnode"), "a href=\"content_1.htm\"");

		String site = "http://www.chinabdh.com/bdhrb/";
		// The program goes from the right frame's F_submit link to the left frame's iframe and
		// then to the map areas. All three pages are needed.
		server.page(site + "mainright.aspx?date=2011-06-10", "<a href=\"javascript:F_submit(3,20110610)\">第03版</a>");
		server.page(site + "mainleft.aspx?cid=3&date=20110610", "<iframe src=\"map.aspx?cid=3\"></iframe>");
		server.page(site + "map.aspx?cid=3", "<map><area value=\"北大荒新闻\" href=\"content.aspx?id=5\"></map>");
		assertPrinted(ws.run("com.meldator.tools.testJosup"), "获取到的新闻标题：北大荒新闻\n获取到的新闻的连接：" + site + "content.aspx?id=5",
				"获取到的版名：第03版\n获取到的班次：3\n获取到的riqi：20110610\n获取到的版面url：" + site + "map.aspx?cid=3");
	}

	@Test
	public void connectorPrograms() throws Exception {
		server.page("http://www.citygf.com/szb/html/2010-04/05/node_4347.asp", "<html>佛山日报</html>");
		assertPrinted(ws.run("com.meldator.urlstream.tt"), "<html>佛山日报</html>");
		server.page("http://yirui.jxlib.com:8000/rewriter/HKDZH/http/bmmdvr9vhrdmdvr9mds9bm/sescn/content.do?wp_dispatch=menu-content"
				+ "&narrow-publication-scope=type:print&menu-id=/[^9999^6e2f]am730&ad-brand=&clusterId=&srp_save&cp&cp_s=60&cp_e=79",
				"<html>香港报纸</html>");
		// The long address must match the one inside the program character for character, query
		// included.
		assertPrinted(ws.run("com.meldator.tools.testRex"), "获取到的Html源码：<html>香港报纸</html>");
	}
}

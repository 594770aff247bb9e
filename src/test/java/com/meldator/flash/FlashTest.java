package com.meldator.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.meldator.CrawlTestBase;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

import org.junit.Test;

/** Flash e-papers: the swf-based downloaders, the XML page-list family, and the two flash programs. */
public class FlashTest extends CrawlTestBase {
	private static final String CFG32 = "0123456789abcdef0123456789abcdef.cfg";

	/** A compressed (CWS) swf whose uncompressed body holds the given text. */
	static byte[] cws(String text) {
		byte[] body = text.getBytes(Charset.forName("ISO-8859-1"));
		Deflater deflater = new Deflater();
		deflater.setInput(body);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int size = body.length + 8;
		out.write('C');
		out.write('W');
		out.write('S');
		out.write(10);
		for (int i = 0; i < 4; i++) {
			out.write(size >> (8 * i));
		}
		byte[] buf = new byte[1024];
		while (!deflater.finished()) {
			out.write(buf, 0, deflater.deflate(buf));
		}
		return out.toByteArray();
	}

	private void xml(String key, String xml) {
		server.put(key, "text/xml; charset=utf-8", xml.getBytes(Charset.forName("UTF-8")));
	}

	@Test
	public void allTypeReadsTheCfgNamedInTheSwf() throws Exception {
		String d = "/flash/20110528/";
		server.page(d + "index.htm", "<embed src=\"index.swf\">");
		server.put(d + "index.swf", "application/x-shockwave-flash", cws("\u0001\u0002pages/" + CFG32 + "\u0000"));
		server.page(d + CFG32, "<Pages><Page Number=\"01\" Name=\"要闻\" XML=\"page1.xml\" Image=\"page1.jpg\"/></Pages>");
		server.put(d + "page1.jpg", "image/jpeg", new byte[] { 1, 2 });
		server.put(d + "img/n1.jpg", "image/jpeg", new byte[] { 3 });
		xml(d + "page1.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Root Version=\"2.0\"><ArticleList><Article><IntroTitle>引题</IntroTitle>"
				+ "<Title>闪报新闻</Title><SubTitle>副题</SubTitle><Author>记者甲</Author><Content>第一段\n第二段</Content>"
				+ "<ImageList><Image PathName=\"img/n1.jpg\">图注</Image></ImageList></Article><Article><Title>无图新闻</Title><Content>无图</Content>"
				+ "</Article></ArticleList></Root>");
		dateNodes(ws.config("闪报", "com.meldator.flash.allType", server.base() + "/flash/{linkdate}/index.htm", "2011-05/28", "2011-05/28"));
		ws.crawl("闪报");
		Map<String, String> row = onlyRow("闪报");
		assertEquals("引题   闪报新闻   副题", row.get("篇名"));
		assertEquals("记者甲", row.get("作者"));
		assertEquals("第01版 (要闻)", row.get("版次"));
		assertEquals("2011.05.28", row.get("出版日期"));
		assertTrue(row.get("全文"), row.get("全文").contains("<p>第一段</p> <p>第二段</p>") && row.get("全文").contains("图注"));
		assertEquals("/jt/shanbao/2011.05.28/01/n1.jpg", row.get("本地图片"));
		assertEquals("e:/imagepage/shanbao/2011-05/28/01/page.jpg", find("page.jpg"));
		assertNotNull(find("n1.jpg"));
	}

	@Test
	public void typeBBReadsInfoCfgAndCutsTheXml() throws Exception {
		String d = "/bb/20110528/";
		server.page(d, "<embed src=\"main.swf\">");
		server.put(d + "main.swf", "application/x-shockwave-flash", cws("\u0003data/info.cfg\u0000"));
		server.page(d + "info.cfg", "<page number=\"01\" name=\"要闻\" xml=\"p1.xml\" image=\"p1.jpg\"/>");
		server.put(d + "p1.jpg", "image/jpeg", new byte[] { 1 });
		server.put(d + "img/a.jpg", "image/jpeg", new byte[] { 2, 2 });
		xml(d + "p1.xml", "<Root><Article><IntroTitle>肩题</IntroTitle><Title><![CDATA[乙报新闻]]></Title><Author>记者乙</Author>"
				+ "<Content><![CDATA[乙报正文]]></Content><ImageList><Image Url=\"img/a.jpg\"/></ImageList><SoundList/></Article></Root>");
		dateNodes(ws.config("乙报", "com.meldator.flash.typeBB", server.base() + "/bb/{linkdate}/", "2011-05/28", "2011-05/28"));
		ws.crawl("乙报");
		Map<String, String> row = onlyRow("乙报");
		assertEquals("乙报新闻", row.get("篇名"));
		assertEquals("记者乙", row.get("作者"));
		assertEquals("第01版 (要闻)", row.get("版次"));
		assertTrue(row.get("全文"), row.get("全文").contains("乙报正文"));
		assertEquals("1", row.get("图片数量"));
		assertEquals(2, ws.file("e:/jt/yibao/2011-05/28/01/1/0.jpg").length());
		assertEquals(1, ws.file("e:/imagepage/yibao/2011-05/28/01/page.jpg").length());
	}

	@Test
	public void orignMainReadsEveryPageOfAOneLineCfg() throws Exception {
		String d = "/orign/20110528/";
		server.put(d + "main.swf", "application/x-shockwave-flash", cws(CFG32));
		server.page(d + CFG32, "<Pages><Page Number=\"01\" Name=\"要闻\" XML=\"p1.xml\" Image=\"p1.jpg\"/>"
				+ "<Page Number=\"02\" Name=\"体育\" XML=\"p2.xml\" Image=\"p2.jpg\"/></Pages>");
		for (int i = 1; i <= 2; i++) {
			xml(d + "p" + i + ".xml", "<Root><IntroTitle></IntroTitle><Title>第" + i + "版新闻</Title><Content>正文</Content><SoundList/></Root>");
		}
		dateNodes(ws.config("原版flash", "com.meldator.newsbakFlash.flash_orignmain", server.base() + "/orign/{linkdate}/", "2011-05/28", "2011-05/28"));
		ws.crawl("原版flash");
		List<Map<String, String>> rows = ws.query("select * from 原版flash order by 篇名");
		assertEquals(ws.output(), 2, rows.size());
		assertEquals("第2版新闻", rows.get(1).get("篇名"));
		assertEquals("第02版 (体育)", rows.get(1).get("版次"));
	}

	@Test
	public void xmlPageListFamily() throws Exception {
		ws.proxy(server);
		String d = "/zssb/2011/20110323/";
		xml(d + "list.xml", "<LIST><LISTITEM><PAGE>01</PAGE><NOTE>要闻</NOTE><PAGEPHOTO>20110323/p1.jpg</PAGEPHOTO>"
				+ "<PDF>20110323/p1.pdf</PDF><CONTENTXML>20110323/c1.xml</CONTENTXML></LISTITEM></LIST>");
		server.put(d + "p1.jpg", "image/jpeg", new byte[] { 1 });
		server.put(d + "p1.pdf", "application/pdf", "%PDF".getBytes());
		server.put(d + "n1.jpg", "image/jpeg", new byte[] { 4 });
		xml(d + "c1.xml", "<ESSAYS><ESSAY><INTROTITLE>引题</INTROTITLE><TITLE>中山新闻</TITLE><SUBTITLE>副题</SUBTITLE>"
				+ "<BODYTEXT>第一段\n第二段</BODYTEXT><PHOTO><FILENAME type=\"jpg\">20110323/n1.jpg</FILENAME>"
				+ "<REMARK type=\"t\">图说</REMARK></PHOTO></ESSAY></ESSAYS>");
		dateNodes(ws.config("中山商报", "com.meldator.flash.u4e2du5c71u5546u62a520110323", server.base() + "/zssb/{linkyear}/{linkdate}/list.xml",
				"2011-03/23", "2011-03/23"));
		ws.crawl("中山商报");
		Map<String, String> row = onlyRow("中山商报");
		assertEquals("引题  中山新闻  副题", row.get("篇名"));
		assertEquals("第01版 (要闻)", row.get("版次"));
		assertTrue(row.get("全文"), row.get("全文").contains("图说") && row.get("全文").contains("<p>第二段</p>"));
		assertEquals("/bzpdf/zhongshanshangbao/2011-03/23/01/page.pdf", row.get("本地pdf文档"));
		assertEquals("e:/jt/zhongshanshangbao/2011-03/23/01/0/n1.jpg", find("n1.jpg"));
		assertNotNull(find("page.pdf"));
	}

	@Test
	public void xmlProgramPrintsItsArticles() throws Exception {
		ws.proxy(server);
		xml("http://epaper.anhuinews.com/files/ahrb/20110528/page_43587.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<Root Version=\"2.0\"><ArticleList><Article><Title>皖报一</Title></Article><Article><Title>皖报二</Title></Article>"
				+ "</ArticleList></Root>");
		String out = ws.run("com.meldator.flashzhao.main");
		assertTrue(out, out.contains("<Article><Title>皖报一</Title></Article>\n#####"));
		assertTrue(out, out.contains("<Article><Title>皖报二</Title></Article>"));
	}

	@Test
	public void swfProgramPrintsTheCfgAddresses() throws Exception {
		ws.proxy(server);
		String d = "http://epaper.tznews.cn/tzwb/20110531/";
		server.put(d + "index.swf", "application/x-shockwave-flash", cws("\u0005" + CFG32 + "\u0000xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxinfo.cfg"));
		server.page(d + CFG32, "<cfg>第一版</cfg>");
		server.page(d + "info.cfg", "<info>台州晚报</info>");
		String out = ws.run("com.meldator.tools.test");
		assertTrue(out, out.contains(d + CFG32 + "\n<cfg>第一版</cfg>"));
		assertTrue(out, out.contains(d + "info.cfg\n<info>台州晚报</info>"));
	}
}

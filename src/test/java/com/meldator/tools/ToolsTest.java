/*
 * Calls Tools and the other shared helpers directly, in this JVM, to check the rules the
 * downloaders rely on. These cover regex matching, link and image resolution, file saving,
 * encoding detection, string splitting, date formatting, the image filter, pinyin folder names and
 * md5. One Loopback server, started once for the class, serves pages with known bytes, so lengths
 * and decoded text can be compared exactly.
 */
package com.meldator.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meldator.Loopback;
import com.meldator.autoconfig.dto.myNode;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.urlstream.DetectEcoding;
import com.meldator.urlstream.urlconnector;
import com.zhao.cx.htmlparser.Tag.Page;
import com.zhao.cx.htmlparser.Tag.TagImg;
import com.zhao.cx.htmlparser.filters.ImgFilter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.htmlparser.tags.LinkTag;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the downloaders rest on, with pages served from loopback. */
public class ToolsTest {
	private static Loopback server;
	private final Tools tools = new Tools();

	@BeforeClass
	public static void serve() throws IOException {
		server = new Loopback();
		// The bytes are GB2312 and the meta tag names that charset, so the text decodes correctly
		// only if the declared charset is used. The UTF-8 page carries no meta tag.
		server.put("/gb.htm", "text/html", ("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=gb2312\">"
				+ "</head><body>人民日报</body></html>").getBytes(Charset.forName("GB2312")));
		server.page("/utf.htm", "<html><body>人民日报</body></html>");
		// Four bytes, so saveFile's return value and the saved file's length can both be checked
		// against 4.
		server.put("/pic/page.jpg", "image/jpeg", new byte[] { 1, 2, 3, 4 });
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void regexTakesFirstOrAllMatchesAcrossLines() {
		// The second link has an upper-case A and a line break inside its text. Both matches are
		// found, so the pattern is applied case-insensitively and . matches newlines. With no
		// match, getStrByREX gives null and getByREX an empty list.
		String html = "<a href=\"node_1.htm\">第01版</a>\n<A href=\"node_2.htm\">第02\n版</a>";
		assertEquals("<a href=\"node_1.htm\">第01版</a>", tools.getStrByREX(html, "<a\\s+.+?>.*?</a\\s*>"));
		ArrayList<String> all = tools.getByREX(html, "<a\\s+.+?>.*?</a\\s*>");
		assertEquals(2, all.size());
		assertEquals("<A href=\"node_2.htm\">第02\n版</a>", all.get(1));
		assertNull(tools.getStrByREX(html, "\\.pdf"));
		assertTrue(tools.getByREX(html, "\\.pdf").isEmpty());
	}

	@Test
	public void linkTagIsAbsoluteAndCarriesItsText() {
		// From /html/2011-03/01/, ../ climbs to /html/2011-03/. The linktxt attribute keeps the
		// &nbsp; entity and the text of the inner b tag but drops the tags.
		LinkTag lt = tools.getLinkTagFromLinkStr("<a href=\"../content_3.htm\" title=\"t\">&nbsp;要闻 <b>头条</b></a>",
				"http://paper.example.cn/html/2011-03/01/node_2.htm");
		assertEquals("http://paper.example.cn/html/2011-03/content_3.htm", lt.getLink());
		assertEquals("&nbsp;要闻 头条", lt.getAttribute("linktxt"));
		assertEquals("t", lt.getAttribute("title"));
		// An area tag resolves too: ../ from /html/1/ reaches /html/.
		assertEquals("http://paper.example.cn/html/c.htm", tools.getLinkTagFromLinkStr("<area shape=\"rect\" href=\"../c.htm\">",
				"http://paper.example.cn/html/1/map.htm").getLink());
	}

	@Test
	public void oneParserGivesItsImagesThenItsLinks() throws Exception {
		org.htmlparser.Parser parser = org.htmlparser.Parser.createParser("<img src=\"p.jpg\"><a href=\"c.htm\">c</a>", "utf-8");
		assertEquals(1, tools.getImageTagByParser(parser).size());
		// The second call on the same parser still finds the link, so the image lookup leaves the
		// parser readable again.
		assertEquals(1, tools.getLinkTagsByParser(parser).size());
	}

	@Test
	public void imageAndRelativePathsResolveAgainstThePage() {
		String page = "http://paper.example.cn/html/2011-03/01/node_2.htm";
		// Three ../ steps from /html/2011-03/01/ reach the site root. An unquoted src ending in />
		// is read as well.
		assertEquals("http://paper.example.cn/images/p1.jpg", tools.getSrcFromImgtag("<img src=\"../../../images/p1.jpg\" border=0>", page));
		assertEquals("http://paper.example.cn/html/2011-03/01/p2.jpg", tools.getSrcFromImgtag("<img src=p2.jpg />", page));
		assertEquals("http://paper.example.cn/pdf/1.pdf", tools.getJueduiPath("/pdf/1.pdf", page));
		assertEquals("1.pdf", tools.getFileNameOfUrl("http://paper.example.cn/pdf/1.pdf"));
		// The query string is cut off before the name and the extension are taken.
		assertEquals("p.jpg", tools.getImgName("http://x.cn/a/p.jpg?w=3"));
		assertEquals(".jpg", tools.getImgExtenName("http://x.cn/a/p.jpg?w=3"));
	}

	@Test
	public void saveFileMakesTheFoldersAndFailsOnAMissingFile() throws IOException {
		File root = Files.createTempDirectory("save").toFile();
		// The folder path contains an e: segment under the temporary root. saveFile creates every
		// missing folder and returns the number of bytes written.
		String folder = root + "/e:/imagepage/renminribao/2011-03/01/di01ban";
		assertEquals(4, tools.saveFile(server.base() + "/pic/page.jpg", folder, "page.jpg"));
		assertEquals(4, new File(folder, "page.jpg").length());
		try {
			// A path the server doesn't have must raise IOException and leave no file behind.
			// urlconnector.getSaveImage returns -1 instead.
			tools.saveFile(server.base() + "/pic/missing.jpg", folder, "missing.jpg");
			fail("a missing file must be an IOException");
		} catch (IOException expected) {
			assertTrue(!new File(folder, "missing.jpg").exists());
		}
		assertEquals(-1, new urlconnector().getSaveImage(server.base() + "/pic/missing.jpg", folder, "m.jpg"));
	}

	@Test
	public void encodingIsDetectedAndUsedToDecode() throws IOException {
		DetectEcoding de = new DetectEcoding();
		// The detector can take the URL as an argument, or through setUrl followed by the
		// no-argument call.
		assertEquals("gb2312", de.getEcoding(server.base() + "/gb.htm"));
		de.setUrl(server.base() + "/utf.htm");
		assertEquals("utf-8", de.getEcoding());
		assertTrue(tools.getContent(server.base() + "/gb.htm").contains("人民日报"));
		assertTrue(tools.getContent(server.base() + "/gb.htm", "gb2312").contains("人民日报"));
		// Decoding the GB2312 bytes as UTF-8 loses the text, which shows the explicit charset
		// argument is actually applied.
		assertTrue(!tools.getContent(server.base() + "/gb.htm", "utf-8").contains("人民日报"));
	}

	@Test
	public void splittingFindsEveryPieceBetweenMarkers() {
		String src = "<li>第01版</li><li>第02版</li><li>open";
		// The final <li>open has no closing marker, so only two pieces come out. Each piece keeps
		// the whole source, and getTagEnd is the offset right after its closing marker: 13 + 13 =
		// 26, where <li>open begins.
		List<myNode> nodes = tools.getListOfSplit(src, "<li>", "</li>");
		assertEquals(2, nodes.size());
		assertEquals("第02版", nodes.get(1).getText());
		assertEquals(src.indexOf("<li>open"), nodes.get(1).getTagEnd());
		assertEquals(src, nodes.get(0).getSourceText());
		assertEquals("导航", tools.getMiddleStr("<td>版面导航</td>", "版面", "</td>"));
		// Empty markers give an empty string. A marker that is missing, or an end marker that only
		// appears before the start marker, throws IllegalArgumentException.
		assertEquals("", tools.getMiddleStr("<td>版面导航</td>", "", ""));
		for (String[] markers : new String[][] { { "没有", "</td>" }, { "版面", "没有" }, { "</td>", "版面" } }) {
			try {
				tools.getMiddleStr("<td>版面导航</td>", markers[0], markers[1]);
				fail("a missing marker throws: " + markers[0] + " " + markers[1]);
			} catch (IllegalArgumentException expected) {
			}
		}
		// The spaces on each side of the separator stay with the pieces.
		assertEquals("01版 ", tools.getFrontStr("01版 : 要闻", ":"));
		assertEquals(" 要闻", tools.getAftertStr("01版 : 要闻", ":"));
		// The text is parsed with the first pattern and written out with the second.
		assertEquals("2011.04.01", tools.DateFormat("20110401", "yyyyMMdd", "yyyy.MM.dd"));
		assertEquals("标题", tools.Html2Text("<b>标<i>题</i></b>"));
	}

	@Test
	public void imgFilterGivesOffsetsAndAbsoluteUrls() {
		Page p = new Page();
		// The base URL is what relative src values resolve against.
		p.setBasePageUrl("http://paper.example.cn/html/2011-03/01/content_1.htm", "utf-8");
		String html = "<p>正文<IMG src=\"../../../res/1.jpg\"></p><img alt=x><img src=\"2.gif\">";
		p.setPageStream(html);
		// Of the three img tags, the one without src is skipped. getX is the tag's character
		// offset in the stream, and getHtmlSource keeps the tag's original case.
		List<?> list = new ImgFilter().getAllNoNullLink(p);
		assertEquals(2, list.size());
		TagImg first = (TagImg) list.get(0);
		assertEquals(html.indexOf("<IMG"), first.getX());
		assertEquals("<IMG src=\"../../../res/1.jpg\">", first.getHtmlSource());
		assertEquals("http://paper.example.cn/res/1.jpg", first.getImgUrl());
		assertEquals(p, first.getPage());
		assertEquals("http://paper.example.cn/html/2011-03/01/2.gif", ((TagImg) list.get(1)).getImgUrl());
	}

	@Test
	public void pinyinNamesFolders() {
		assertEquals("renminribao", new hanzi2pinyin().toPinyin("人民日报"));
		// Output is lower case with no separators, and digits pass through unchanged.
		assertEquals("di01banyaowen", new hanzi2pinyin().toPinyin("第01版要闻"));
	}

	@Test
	public void md5IsTheHexDigest() {
		// The result is the lower-case hex digest, 32 characters for any input, non-ASCII text
		// included.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Tools.md5("abc"));
		assertEquals(32, Tools.md5("人民日报").length());
	}
}

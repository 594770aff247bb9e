/*
 * Stateless helpers used by the crawler. download fetches a URL's bytes with fixed timeouts, and
 * getContent, getDocument and saveFile build on it to give decoded text, a Jsoup tree or a file.
 * Auto-detected encoding comes from DetectEcoding, which opens its own connection. The regex
 * helpers all compile with DOTALL and case-insensitive flags. The htmlparser helpers resolve links
 * and images against a page URL, and the string helpers cut text between markers.
 */
package com.meldator.tools;

import com.meldator.autoconfig.dto.myNode;
import com.meldator.urlstream.DetectEcoding;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * 爬虫通用工具：网页下载、正则抽取、链接转换、字符串与日期处理
 */
public class Tools {

	/**
	 * 获得该页面的HTML代码，按指定编码解码
	 */
	public String getContent(String url, String encoding) throws IOException {
		// The whole body is decoded at once; a wrong charset garbles text without throwing, while
		// an unknown charset name throws UnsupportedEncodingException.
		return new String(download(url), encoding);
	}

	/**
	 * 获得该页面的HTML代码，编码自动判断
	 */
	public String getContent(String url) throws IOException {
		// Makes two requests: one in getEcoding to find the charset, and one in download for the
		// body.
		return getContent(url, getEcoding(url));
	}

	public String getContentOld(String url, String encoding) throws IOException {
		return getContent(url, encoding);
	}

	public Document getDocument(String url) throws IOException {
		// The url is passed as the base URI, so Jsoup can resolve relative links with absUrl.
		return Jsoup.parse(getContent(url), url);
	}

	/**
	 * 获取网站编码
	 */
	public String getEcoding(String url) {
		return new DetectEcoding().getEcoding(url);
	}

	/**
	 * 下载url，保存为folder/fileName，返回写入的字节数
	 */
	public int saveFile(String url, String folder, String fileName) throws IOException {
		// The whole body is held in memory before anything is written, so a failed download leaves
		// no file behind.
		byte[] data = download(url);
		File dir = new File(folder);
		// If the folder still does not exist after this, opening the stream below throws
		// FileNotFoundException.
		dir.mkdirs();
		// An existing file with the same name is overwritten.
		FileOutputStream out = new FileOutputStream(new File(dir, fileName));
		try {
			out.write(data);
		} finally {
			out.close();
		}
		return data.length;
	}

	private byte[] download(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Sends a browser User-Agent header. A slow connect or read throws SocketTimeoutException
		// after 30 s and 60 s.
		con.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)");
		con.setConnectTimeout(30000);
		con.setReadTimeout(60000);
		// An HTTP error status makes getInputStream throw IOException, so callers never receive an
		// error page body.
		InputStream in = con.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	/**
	 * 第一个匹配正则的子串，没有（或text为null）则为null
	 */
	public String getStrByREX(String text, String regex) {
		if (text == null) {
			return null;
		}
		// For example, the regex <title>.*?</title> also matches <TITLE> spanning several lines.
		Matcher m = pattern(regex).matcher(text);
		// Returns the whole match, not a capture group.
		return m.find() ? m.group() : null;
	}

	/**
	 * 所有匹配正则的子串，text为null时为空
	 */
	public ArrayList<String> getByREX(String text, String regex) {
		ArrayList<String> list = new ArrayList<String>();
		if (text == null) {
			return list;
		}
		Matcher m = pattern(regex).matcher(text);
		// Matches do not overlap; each search resumes after the previous match.
		while (m.find()) {
			list.add(m.group());
		}
		return list;
	}

	public String strReplaceREX(String text, String regex, String replacement) {
		// Unlike the other regex helpers, a null text throws here. In the replacement, $n refers
		// to groups and a backslash escapes.
		return pattern(regex).matcher(text).replaceAll(replacement);
	}

	private Pattern pattern(String regex) {
		return Pattern.compile(regex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	}

	/**
	 * 把一个<a ...>文字</a>（或<area ...>等带href的标签）转成LinkTag：getLink()为绝对地址，属性linktxt为链接文字
	 */
	public LinkTag getLinkTagFromLinkStr(String linkStr, String pageUrl) {
		LinkTag lt = new LinkTag();
		lt.setText(linkStr);
		// The base URL lets getLink resolve a relative href against the page.
		lt.getPage().setBaseUrl(pageUrl);
		// For example, <a href="b.htm">第<b>1</b>版</A> gives inner 第<b>1</b>版</A>, end 10, and link
		// text 第1版.
		String inner = linkStr.substring(linkStr.indexOf('>') + 1);
		int end = inner.toLowerCase().lastIndexOf("</a");
		// Without a closing tag, as for <area ...>, the whole rest of the string is used as the
		// link text.
		lt.setAttribute("linktxt", Html2Text(end < 0 ? inner : inner.substring(0, end)));
		return lt;
	}

	/**
	 * 获得图片的绝对地址
	 */
	public String getSrcFromImgtag(String imgTag, String pageUrl) {
		ImageTag it = new ImageTag();
		it.setText(imgTag);
		it.getPage().setBaseUrl(pageUrl);
		// getImageURL resolves the src attribute against the base URL set above.
		return it.getImageURL();
	}

	public String getJueduiPathByTag(String aTag, String pageUrl) {
		return getLinkTagFromLinkStr(aTag, pageUrl).getLink();
	}

	/**
	 * 相对路径转换为绝对路径
	 */
	public String getJueduiPath(String path, String pageUrl) {
		try {
			return new URL(new URL(pageUrl), path.trim()).toString();
		} catch (IOException e) {
			return path;
		}
	}

	private Parser parser(String html, String pageUrl, String encoding) {
		Parser parser = Parser.createParser(html, encoding);
		// Setting the page URL lets the tags that are found resolve relative links and image
		// sources.
		parser.getLexer().getPage().setUrl(pageUrl);
		return parser;
	}

	// 先reset：同一个parser常被先后取图片和链接
	private NodeList parse(Parser parser, Class<?> cls) throws ParserException {
		parser.reset();
		NodeList nl = parser.extractAllNodesThatMatch(new NodeClassFilter(cls));
		for (int i = 0; i < nl.size(); i++) {
			// Copies each link's text into linktxt, so callers read it the same way as from
			// getLinkTagFromLinkStr.
			if (nl.elementAt(i) instanceof LinkTag) {
				LinkTag lt = (LinkTag) nl.elementAt(i);
				lt.setAttribute("linktxt", lt.getLinkText());
			}
		}
		return nl;
	}

	public NodeList getLinkTagsByParser(Parser parser) throws ParserException {
		return parse(parser, LinkTag.class);
	}

	/**
	 * 取得图片列表
	 */
	public NodeList getImageTagByParser(Parser parser) throws ParserException {
		return parse(parser, ImageTag.class);
	}

	public NodeList getLinkTags(String url, String encoding) throws ParserException {
		// The parser fetches the page itself, without the User-Agent header and timeouts that
		// download uses.
		Parser parser = new Parser(url);
		parser.setEncoding(encoding);
		return parse(parser, LinkTag.class);
	}

	public NodeList getLinkTagsByHtmlSource(String html, String url, String encoding) throws ParserException {
		return parse(parser(html, url, encoding), LinkTag.class);
	}

	public NodeList getImageTagList(String text, String url, String encoding) throws ParserException {
		return parse(parser(text, url, encoding), ImageTag.class);
	}

	/**
	 * url中最后一个/之后的部分
	 */
	public String getFileNameOfUrl(String url) {
		return url.substring(url.lastIndexOf("/") + 1);
	}

	/**
	 * 图片地址中的文件名（去掉问号后的参数）
	 */
	public String getImgName(String url) {
		String name = getFileNameOfUrl(url);
		// Cuts at the first question mark, so b.jpg?x=1 becomes b.jpg.
		return name.contains("?") ? name.substring(0, name.indexOf("?")) : name;
	}

	/**
	 * 图片的扩展名，带点
	 */
	public String getImgExtenName(String url) {
		String name = getImgName(url);
		// Uses the last dot, so a.b.png gives .png. A name with no dot, an empty one included,
		// defaults to .jpg.
		return name.contains(".") ? name.substring(name.lastIndexOf(".")) : ".jpg";
	}

	/**
	 * 去掉html标签，null原样返回
	 */
	public String Html2Text(String html) {
		// Removes everything from each < to the next >, leaving entities such as &nbsp; undecoded.
		return html == null ? null : html.replaceAll("<[^>]*>", "");
	}

	/**
	 * start与其后第一个end之间的字符串，不含两者；找不到start或end时抛出异常
	 */
	public String getMiddleStr(String src, String start, String end) {
		int from = src.indexOf(start);
		// The end marker is searched only after the start marker, so with src a[b]c, start [ and
		// end ], the result is b.
		int to = from < 0 ? -1 : src.indexOf(end, from + start.length());
		if (to < 0)
			throw new IllegalArgumentException("关键字没找到: " + (from < 0 ? start : end));
		return src.substring(from + start.length(), to);
	}

	public String getFrontStr(String s, String sep) {
		// If sep is absent, indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		return s.substring(0, s.indexOf(sep));
	}

	public String getAftertStr(String s, String sep) {
		// With sep absent, cutting starts at sep.length()-1; for example, s abc with sep xy gives
		// bc.
		return s.substring(s.indexOf(sep) + sep.length());
	}

	/**
	 * 每一处start与其后end之间的字符串
	 */
	public ArrayList<myNode> getListOfSplit(String src, String start, String end) {
		ArrayList<myNode> list = new ArrayList<myNode>();
		int x = src.indexOf(start);
		while (x >= 0) {
			// Each end marker is searched after its own start marker, and the next start after
			// that end, so pairs never overlap.
			int y = src.indexOf(end, x + start.length());
			if (y < 0) {
				// A last start marker with no end marker after it is dropped.
				break;
			}
			// For example, src <p>a</p><p>b</p> with start <p> and end </p> gives a with tagEnd 8,
			// then b with tagEnd 16.
			list.add(new myNode(src.substring(x + start.length(), y), y + end.length(), src));
			x = src.indexOf(start, y + end.length());
		}
		return list;
	}

	/**
	 * 日期格式转换，如 DateFormat("20110401","yyyyMMdd","yyyy.MM.dd")；无法解析时原样返回
	 */
	public String DateFormat(String date, String from, String to) {
		try {
			// Fresh formatters are made on every call, so no state is shared between calls.
			// Parsing is lenient, so 20110431 with yyyyMMdd rolls over to 2011.05.01.
			return new SimpleDateFormat(to).format(new SimpleDateFormat(from).parse(date));
		} catch (ParseException e) {
			return date;
		}
	}

	public static String md5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
			// Text is hashed as UTF-8 bytes; %032x keeps leading zeros, so the result is always 32
			// lowercase hex digits.
			return String.format("%032x", new BigInteger(1, d));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to provide MD5, so this path is not expected.
			throw new IllegalStateException(e);
		}
	}
}

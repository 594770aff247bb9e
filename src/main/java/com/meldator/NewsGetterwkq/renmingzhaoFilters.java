/*
 * Implements the Filters callbacks for one newspaper layout: it decides which image, link and
 * anchor tags of a parsed page are article images, article title links, page-section links or page
 * images, and it extracts article text, author and subtitle from raw HTML. Most decisions combine
 * substring tests on a tag's text with start/stop markers read from nc. setNc must be called
 * before any method that reads those markers, otherwise that method throws NullPointerException.
 * isContentLink and isNodeLink both cut an anchor's HTML up to the next </a> and clean it with
 * Html2Text, and isNodeLink then splits that text at a colon with getPageNum and getPageName.
 */
package com.meldator.NewsGetterwkq;

import com.meldator.interfaces.pojo.Filters;
import com.meldator.pojo.NewnewspaperConfig;
import com.meldator.pojo.News;
import com.meldator.pojo.PageNode;
import com.meldator.tools.Tools;
import com.zhao.cx.htmlparser.Tag.Page;
import com.zhao.cx.htmlparser.Tag.TagImg;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;

public class renmingzhaoFilters implements Filters {

	/**
	 * Source of the content, section-link, author and subtitle markers; null until setNc is
	 * called.
	 */
	private NewnewspaperConfig nc;
	private Tools tools = new Tools();

	// 是内容图片则返回它的网络地址，否则返回null
	@Override
	public String isContentImage(TagImg tagimg) {
		Page page = tagimg.getPage();
		String startTag = nc.getStartText().trim();
		String stopTag = nc.getStoptext().trim();
		// An image counts as content only if its getX position lies between the first start marker
		// and the first stop marker after it. A missing start marker gives -1, so the stop search
		// begins at 0. A missing stop marker gives -1, so no image at a non-negative position
		// qualifies.
		int startIndex = page.getPageStream().indexOf(startTag);
		int stopIndex = page.getPageStream().indexOf(stopTag, startIndex);

		if (tagimg.getX() >= startIndex && tagimg.getX() <= stopIndex) {
			String htmlSource = tagimg.getHtmlSource();
			// 过滤一些特定的图片
			if (htmlSource.contains("fenxiang.jpg") || htmlSource.contains("msnqq.gif") || htmlSource.contains("logo.jpg") || htmlSource.contains("rss.png") || htmlSource.contains("brass.gif"))
				return null;
			return tagimg.getImgUrl().trim();
		} else
			return null;
	}

	// 不是内容标题连接则返回null
	@Override
	public News isContentLink(LinkTag linktag, News news) {
		// This one article link is always rejected before any other test.
		if (linktag.getLink().contains("2009-06/05/content_1893585.htm"))
			return null;
		// The anchor text must mention content or renmrb, and anchors marked pageLink are refused
		// here because isNodeLink accepts them as section links.
		if (!linktag.getText().contains("content") && !linktag.getText().contains("renmrb"))
			return null;
		if (linktag.getText().contains("pageLink"))
			return null;

		String title = "";
		int start = linktag.getTagBegin();
		// end is the first </a> after the tag start; if there is none, indexOf gives -1 and
		// substring throws StringIndexOutOfBoundsException.
		int end = linktag.getPage().getText().indexOf("</a>", start);
		title = Html2Text(linktag.getPage().getText().substring(start, end));

		// Only script-written titles pass. Html2Text has already dropped the tags, so text like
		// document.write(view("Title")) loses its wrapper pieces here and becomes Title.
		if (!title.contains("document.write"))
			return null;

		title = title.replace("<script>", "").replace("document.write(view(\"", "").replace("</script>", "").replace("\"))", "").trim();

		// The news argument is replaced by a new object holding only the title and link; null is
		// returned when either is blank.
		news = new News();
		news.setTitle(title);
		news.setWebSite(linktag.getLink().trim());
		if (isNull(news.getTitle()) || isNull(news.getWebSite()))
			return null;
		else
			return news;
	}

	// 判断版面链接并返回源链接和pdf链接地址的pagenode类型
	@Override
	public PageNode isNodeLink(LinkTag pagelink, LinkTag pdfurl) {
		// When a node-start marker is configured, the link must lie wholly between that marker and
		// the first node-stop marker after it.
		if (nc.getNodeStart() != null && nc.getNodeStart().trim() != null) {
			// 检验是否为有效的版面链接：如果没有到有效范围内，则返回null
			int startIndex = pagelink.getPage().getText().indexOf(nc.getNodeStart());
			int stopIndex = pagelink.getPage().getText().indexOf(nc.getNodeStop(), startIndex);
			if (pagelink.getTagBegin() < startIndex || pagelink.getTagEnd() > stopIndex)
				return null;
		}
		PageNode pn = new PageNode();

		// Only anchors whose text mentions pageLink or node_ are section links.
		if (!pagelink.getText().contains("pageLink") && !pagelink.getText().contains("node_"))
			return null;

		String title = "";
		String text = pagelink.getPage().getText();
		int start = pagelink.getTagBegin();
		int end = text.indexOf("</a>", start);
		title = Html2Text(text.substring(start, end)); // 版面名称

		// The PDF link is kept only when pdfurl's text contains .pdf in any letter case; otherwise
		// it stays null.
		if (pdfurl != null) {
			if (isPdfUrl(pdfurl.getText()))
				pn.setPdfurl(pdfurl.getLink());
			else
				pn.setPdfurl(null);
		} else
			pn.setPdfurl(null);

		pn.setUrl(pagelink.getLink());
		// The anchor text is split at its colon, e.g. '3：Sports' gives name 'Sports' and number
		// '3'. Without a colon both are null, and the null number rejects the node below.
		pn.setPageName(getPageName(title.trim()));
		pn.setPageNum(getPageNum(title.trim()));
		if (isNull(pn.getUrl()) || isNull(pn.getPageNum()))
			return null;
		else
			return pn;
	}

	// 判断是否为版面图片，如果不是则返回null，否则返回网络地址
	@Override
	public String isPageImage(ImageTag url) {
		// A page image is recognised only by PagePicMap or imgPage in its tag text.
		if (!url.getText().contains("PagePicMap") && !url.getText().contains("imgPage"))
			return null;
		return url.getImageURL().trim();
	}

	// 获取版面的名字
	@Override
	public String getPageName(String link) {
		// The full-width colon is searched first, so when a title holds both kinds of colon the
		// full-width one decides the split.
		int x = link.indexOf("：");// 中文冒号
		if (x < 0)
			x = link.indexOf(":");// 英文冒号
		if (x < 0) {
			System.out.println("1截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！" + link + " @@@");
			return null;
		}
		// Everything after the colon, trimmed; '3：Sports' gives 'Sports'.
		return link.substring(x + 1, link.length()).trim();
	}

	// 获取版面的号码
	@Override
	public String getPageNum(String link) {
		int y = link.indexOf("：");// 中文冒号
		if (y < 0)
			y = link.indexOf(":");// 英文冒号
		if (y < 0) {
			System.out.println("2截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！" + link + " @@@");
			return null;
		}
		// Everything before the colon, trimmed; '3：Sports' gives '3'.
		return link.substring(0, y).trim();
	}

	// 其中参数inputString是一个含有html标记的字符串。
	@Override
	public String Html2Text(String inputString) {
		String htmlStr = inputString; // 含html标签的字符串
		String textStr = "";
		String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式
		String regEx_html1 = "<[^>]+";

		// Paragraph boundaries become CRLF line breaks and non-breaking space entities are dropped
		// before the tags are stripped.
		htmlStr = htmlStr.replace("<P></P>", "\r\n");
		htmlStr = htmlStr.replace("</P><P>", "\r\n");
		htmlStr = htmlStr.replace("&nbsp;", "");
		htmlStr = htmlStr.trim();

		try {

			Pattern p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
			Matcher m_html = p_html.matcher(htmlStr);
			htmlStr = m_html.replaceAll(""); // 过滤html标签

			// After the first pass, any '<' left has no '>' after it, so this pattern removes it
			// and everything to the end, e.g. 'Title<a href' becomes 'Title'.
			Pattern p_html1 = Pattern.compile(regEx_html1, Pattern.CASE_INSENSITIVE);
			Matcher m_html1 = p_html1.matcher(htmlStr);
			htmlStr = m_html1.replaceAll("");

			textStr = htmlStr;

			// Text from the first 'if(pi' onward is cut off, but only when that text does not
			// start the string (i > 0).
			int i = textStr.indexOf("if(pi");

			if (i > 0) {
				textStr = textStr.substring(0, i);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// ASCII apostrophes become a full-width quote mark; if the try block fails, textStr is
		// still empty and "" is returned.
		return textStr.replace("'", "‘");// 返回文本字符串
	}

	// 获取开始日期和结束日期之间的天数：代表了要进行下载的天数
	@Override
	public int getDatesum(String startDate, String stopDate) {
		// Dashes become slashes so that a yyyy-MM-dd string becomes yyyy/MM/dd for the
		// Date(String) parser.
		String start = startDate.replace("-", "/");
		String stop = stopDate.replace("-", "/");
		int sum = 0;

		try {
			Date dt1 = new Date(start);
			Date dt2 = new Date(stop);
			long diff = dt2.getTime() - dt1.getTime();
			// Milliseconds are divided down to whole days and truncated toward zero, so a stop 36
			// hours after start gives 1 and a stop before start gives a negative count. An
			// unparsable date makes the constructor throw, and the result is 0.
			sum = (int) (diff / 60 / 60 / 1000 / 24);
		} catch (Exception e) {
			sum = 0;
		}
		return sum;
	}

	// 根据日期“cal”和format（如“yy-mm-dd”）中的分隔符，生成下载网址所需要的日期格式
	@Override
	public String getLinkdate(Calendar cal, String format) {
		// The separators are whatever lies between yy and mm and between mm and dd, trimmed:
		// 'yy-mm-dd' gives '-' twice and 'yymmdd' gives none. yy, mm and dd must all appear in
		// that order, or substring throws.
		int yearIndex = format.indexOf("yy");
		int monthIndex = format.indexOf("mm");
		int dayIndex = format.indexOf("dd");

		String yearSeparator = format.substring(yearIndex, monthIndex).replace("yy", "").trim();
		String monthSeparator = format.substring(monthIndex, dayIndex).replace("mm", "").trim();

		cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);

		// The year is written in full, and month and day are zero-padded to two digits; March 5
		// with 'yy/mm/dd' gives the four-digit year followed by '/03/05'.
		String linkDate = Integer.toString(cal.get(Calendar.YEAR));
		if (month < 10)
			linkDate += yearSeparator + "0" + String.valueOf(month);
		else
			linkDate += yearSeparator + String.valueOf(month);

		if (day < 10)
			linkDate += monthSeparator + "0" + String.valueOf(day);
		else
			linkDate += monthSeparator + String.valueOf(day);

		return linkDate.trim();
	}

	// 获取文章文本内容：截取配置的起止标记之间的文本（包含结束标记）
	public String getNewsText2(String page, List listOfImageNum) {
		String htmlStream = page;
		String startText = nc.getStartText().trim();
		String stopText = nc.getStoptext().trim();
		// Both markers must be present. The stop marker is searched from the start position, and
		// the cut keeps the stop marker, unlike getNewsText.
		if (htmlStream.contains(startText) && htmlStream.contains(stopText)) {
			int startPos = 0;//开始坐标
			int stopPos = 0;//结束坐标
			startPos = htmlStream.indexOf(startText);
			stopPos = htmlStream.indexOf(stopText, startPos);
			// stopPos can still be -1 when the stop marker occurs only before the start marker,
			// which gives an empty result.
			if (startPos >= 0 && stopPos >= 0) {
				String segment = htmlStream.substring(startPos, stopPos + stopText.length());
				// TextFilter turns anchor tags into spaces, and apostrophes become double quotes.
				String newsText = TextFilter(segment).trim().replace("'", "\"");
				return newsText;
			} else
				return "";
		} else {
			System.err.println("##%$$%%:非常严重的信息！！！！！ 找不到关键字  请查看");
			return "";
		}

	}

	// 获取文章文本内容：依次尝试几组固定的起止标记，截取第一组匹配的文本
	@Override
	public String getNewsText(String page, List listOfImageNum) {
		String htmlStream = page;
		ArrayList list = new ArrayList();

		// Marker pairs are stored flat, start then stop, and tried in this order by the loop that
		// steps by 2.
		String oneL = "<!--enpcontent-->";
		String oneR = "<!--/enpcontent-->";

		String twoL = "<founder-content>";
		String twoR = "</founder-content>";

		String threeL = "<content>";
		String threeR = "</content>";

		list.add(oneL);
		list.add(oneR);

		list.add(twoL);
		list.add(twoR);

		list.add(threeL);
		list.add(threeR);

		for (int i = 0; i < list.size(); i += 2) {
			String startText = ((String) list.get(i)).trim();
			String stopText = ((String) list.get(i + 1)).trim();
			// The first pair whose two markers both appear decides the result: text from the start
			// marker up to, but not including, the stop marker. If that pair's stop occurs only
			// before its start, "" is returned without trying the later pairs.
			if (htmlStream.contains(startText) && htmlStream.contains(stopText)) {
				int startPos = 0;
				int stopPos = 0;
				startPos = htmlStream.indexOf(startText);
				stopPos = htmlStream.indexOf(stopText, startPos);
				if (startPos >= 0 && stopPos >= 0) {
					String segment = htmlStream.substring(startPos, stopPos);
					String newsText = TextFilter(segment).trim().replace("'", "\"");
					return newsText;
				} else
					return "";
			}
		}

		return "";

	}

	/**
	 * 从网页中获取需要的字段的内容：作者
	 * 
	 * @param text
	 * @return
	 */
	public String getAuthor(String text) {
		String author = null;
		// Null comes back at once only when both author markers are unset; if getMiddleStr throws,
		// the error is printed and author stays null.
		if (nc.getAuthorStart() == null && nc.getAuthorStop() == null)
			return null;
		try {
			author = tools.getMiddleStr(text, nc.getAuthorStart(), nc.getAuthorStop());
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("获取作者的部分有问题！请检查是否存在问题！！");
		}
		return author;
	}

	/**
	 * 从网页中获取需要的字段的内容：副标题
	 * 
	 * @param text
	 * @return
	 */
	public String getFuTitle(String text) {
		// Each of the intro-title and subtitle parts is extracted only when both of its markers
		// are set. When both parts are found they are joined with three spaces, intro part first.
		String title = null;

		if (nc.getIntrotitleStart() == null || nc.getIntrotitleStop() == null) {

		} else {
			try {
				// 注意去除前后空字符串
				title = tools.getMiddleStr(text, nc.getIntrotitleStart().trim(), nc.getIntrotitleStop().trim());
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
			}
		}

		if (nc.getSubtitleStart() == null || nc.getSubtitleStop() == null) {

		} else {
			try {
				// 注意去除前后空字符串
				String subtitle = tools.getMiddleStr(text, nc.getSubtitleStart().trim(), nc.getSubtitleStop().trim());
				if (title == null)
					title = subtitle;
				else
					title += "   " + subtitle;
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
			}
		}
		return title;
	}

	/**
	 * 根据url获取要保存的文件名
	 * 
	 * @param url
	 * @return
	 */
	public String getImgName(String url) {
		// Returns the text after the last '/', e.g. 'a/b/c.jpg' gives 'c.jpg'. Without any '/' the
		// fixed name pageImage.jpg is used, and a URL ending in '/' gives an empty name.
		if (!url.contains(".") && !url.contains("/"))
			return "pageImage.jpg";
		int x = url.lastIndexOf("/");
		if (x < 0) {
			return "pageImage.jpg";
		}
		return url.substring(x + 1, url.length());

	}

	/**
	 * 根据url获取图片的扩展名字
	 * 
	 * @param url
	 * @return
	 */
	public String getImgExtenName(String url) {
		if (url.contains("."))
			;
		else
			return ".jpg";

		// The extension keeps its dot and starts at the last '.', so 'dir/x.png' gives '.png' and
		// 'a.b/c' gives '.b/c'.
		int x = url.lastIndexOf(".");
		if (x < 0) {
			return ".jpg";
		}
		return url.substring(x, url.length());

	}

	/**
	 * 根据两个图片地址，判断两个图片是不是同一个图片
	 * 
	 * @param url1
	 * @param url2
	 * @return
	 */
	public boolean isSame(String url1, String url2) {
		// Only the file names after the last '/' are compared. The result is false when neither
		// URL has a '/', and if just one has a '/', the other is compared whole.
		if (!url1.contains("/") && !url2.contains("/")) // 不包含"/"
			return false;

		url1 = url1.substring(url1.lastIndexOf("/") + 1, url1.length());
		url2 = url2.substring(url2.lastIndexOf("/") + 1, url2.length());
		if (url1.equals(url2))
			return true;
		else
			return false;
	}

	/**
	 * 判断字符串是否无内容,都会去除该字符串前后的空格-
	 * 
	 * @param str
	 * @return
	 */
	private boolean isNull(String str) {
		// True for null, empty or whitespace-only strings.
		if (str == null)
			return true;

		str = str.trim();
		if (str.equals("") || str == null)
			return true;
		else
			return false;
	}

	/**
	 * 判断字符串中是否含有“.PDF”
	 * 
	 * @param str
	 * @return
	 */
	private boolean isPdfUrl(String str) {
		// The match ignores case: '.PDF' and '.pdf' both count.
		if (str.toLowerCase().contains(".pdf"))
			return true;
		else
			return false;
	}

	/**
	 * Each opening <a ...> tag and each </a> becomes a space so the link text stays; other tags
	 * are left in place, and the match is case-sensitive, so <A ...> remains.
	 */
	public String TextFilter(String text) {
		String regEx_html = "<a[^>]+>";
		String s1 = text.replaceAll(regEx_html, " "); // 将a标签替换为空格
		return s1.replace("</a>", " ");
	}

	public NewnewspaperConfig getNc() {
		return nc;
	}

	public void setNc(NewnewspaperConfig nc) {
		this.nc = nc;
	}
}

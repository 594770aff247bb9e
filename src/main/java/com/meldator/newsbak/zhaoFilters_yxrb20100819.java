/*
 * Site-specific filter for a crawled newspaper. It decides which links on a layout page are page
 * nodes (with an optional PDF link) or articles, which images are page thumbnails or article
 * images, and which text between known markers is the article body. Link titles are taken by
 * slicing the page text from an anchor's start to the next "</a>" and stripping the markup with
 * Html2Text. Page titles of the form "number:name" are split by getPageNum and getPageName.
 * getLinkdate and getDatesum build and compare date strings.
 */
package com.meldator.newsbak;

import com.meldator.interfaces.pojo.Filters;
import com.meldator.pojo.News;
import com.meldator.pojo.PageNode;
import com.zhao.cx.htmlparser.Tag.TagImg;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;

public class zhaoFilters_yxrb20100819 implements Filters {

	/**
	 * 判断一张图片是不是正文里面的
	 * 
	 * @param tagimg
	 * @return
	 */
	@Override
	public String isContentImage(TagImg tagimg) {
		String t = tagimg.getHtmlSource();// 源码
		// An image counts as content only if its source mentions "/res/" or "images". Placeholder
		// loading.gif images are rejected even then.
		if (!t.contains("/res/") && !t.contains("images")) {
			return null;
		} else if (tagimg.getImgUrl().contains("loading.gif")) {
			return null;
		} else {
			return tagimg.getImgUrl().trim();
		}
	}

	/**
	 * 判断一个连接是不是新闻的连接
	 * 
	 * @param link
	 * @param n
	 * @return
	 */
	@Override
	public News isContentLink(LinkTag link, News n) {
		if (link.getText().contains("content")) {
			String title = "";
			int start = link.getTagBegin();
			// The slice runs from the anchor's opening tag to the next closing tag, so Html2Text
			// leaves only the link text as the title.
			int end = link.getPage().getText().indexOf("</a>", start);// 切断A标签，保留中间文字部分
			title = Html2Text(link.getPage().getText().substring(start, end));
			News news = new News();
			news.setTitle(title);
			news.setWebSite(link.getLink().trim());
			// The article is kept only when both the title and the trimmed link are non-blank by
			// the isNull rule.
			if (isNull(news.getTitle()) || isNull(news.getWebSite()))
				return null;
			else
				return news;
		} else {
			return null;
		}
	}

	/**
	 * 判断当前页面链接是不是版面链接
	 * 
	 * @param tag
	 * @param pdfurl
	 * @return
	 */
	@Override
	public PageNode isNodeLink(LinkTag tag, LinkTag pdfurl) {
		PageNode pn = new PageNode();
		if (tag.getText().contains("pageLink")
				|| tag.getText().contains("node_")) {
			String title = "";
			String text = tag.getPage().getText();
			int start = tag.getTagBegin();
			int end = text.indexOf("</a>", start);// 切断A标签，保留中间文字部分
			title = Html2Text(text.substring(start, end));
			// pdfurl is a separate anchor. Its link is recorded only when its tag text contains
			// ".pdf"; otherwise the PDF url is null.
			if (isPdfUrl(pdfurl.getText())) {
				pn.setPdfurl(pdfurl.getLink());
			} else {
				pn.setPdfurl(null);
			}
			pn.setUrl(tag.getLink());
			// Example: the title "A01：要闻" gives page number "A01" and page name "要闻".
			pn.setPageName(getPageName(title.trim()));
			pn.setPageNum(getPageNum(title.trim()));
			// The page name may be null. Only the url and the page number are required for a node.
			if (isNull(pn.getUrl()) || isNull(pn.getPageNum())) {
				return null;
			} else {
				return pn;
			}
		} else {
			return null;
		}
	}

	/**
	 * 判断当前页面图片是不是版面缩略图
	 * 
	 * @param url
	 * @return
	 */
	@Override
	public String isPageImage(ImageTag url) {
		if (url.getText().contains("PagePicMap")
				|| url.getText().contains("imgPage")) {
			if (url.getText().contains("loading.gif")) {
				return null;
			}
			return url.getImageURL().trim();
		} else {
			return null;
		}
	}

	/**
	 * 从版面标题中截取版面名称（冒号之后的部分）
	 * 
	 * @param link
	 * @return
	 */
	@Override
	public String getPageName(String link) {
		// The full-width colon is checked first and the ASCII colon is the fallback. The first
		// occurrence is the split point.
		int x = link.indexOf("：");
		if (x < 0) {
			x = link.indexOf(":");
		}
		if (x < 0) {
			System.out.println("1截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！"
					+ link + " @@@");
			return null;
		}
		return link.substring(x + 1, link.length()).trim();
	}

	@Override
	public String getPageNum(String link) {
		// This uses the same separator rule as getPageName, so the number and the name always
		// split at the same point.
		int y = link.indexOf("：");
		if (y < 0) {
			y = link.indexOf(":");
		}
		if (y < 0) {
			System.out
					.println("2截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！" + link + " @@@");
			return null;
		}
		return link.substring(0, y).trim();
	}

	/**
	 * 该方法是用来去除新闻中间的图片连接和背景等没用的的内容
	 * 
	 * @param inputString
	 * @return
	 */
	@Override
	public String Html2Text(String inputString) {
		String htmlStr = inputString; // 含html标签的字符串
		// Paragraph boundaries become CRLF before tags are stripped, so line breaks survive the
		// tag removal.
		htmlStr = htmlStr.replace("<P></P>", "\r\n");
		htmlStr = htmlStr.replace("</P><P>", "\r\n");
		htmlStr = htmlStr.replace("&nbsp;", "");
		htmlStr = htmlStr.trim();
		String textStr = "";
		java.util.regex.Pattern p_html;
		java.util.regex.Matcher m_html;

		java.util.regex.Pattern p_html1;
		java.util.regex.Matcher m_html1;
		try {
			String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式
			// The second pattern removes an unterminated tag left at the end after the first pass.
			// For example, "text<img src=x" becomes "text".
			String regEx_html1 = "<[^>]+"; // 定义HTML标签的正则表达式
			p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
			m_html = p_html.matcher(htmlStr);
			htmlStr = m_html.replaceAll(""); // 过滤html标签

			p_html1 = Pattern.compile(regEx_html1, Pattern.CASE_INSENSITIVE);
			m_html1 = p_html1.matcher(htmlStr);
			htmlStr = m_html1.replaceAll(""); // 过滤html标签

			textStr = htmlStr;
			// Text from "if(pi" onward is cut off, but only when it is found after position 0.
			int i = textStr.indexOf("if(pi");
			if (i > 0) {
				textStr = textStr.substring(0, i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String re = textStr;

		// ASCII single quotes are replaced with a full-width quote mark, so the returned text
		// contains no apostrophe.
		re = re.replace("'", "‘");

		return re;// 返回文本字符串
	}

	/**
	 * 此方法是用来得到测试两个日期的内的天数
	 * 
	 * @param startDate
	 * @param stopDate
	 * @return
	 */
	@Override
	public int getDatesum(String startDate, String stopDate) {
		// Dashes become slashes so that the Date(String) parser reads "2010-08-19" as
		// "2010/08/19". Unparsable input returns 0.
		String start = startDate.replace("-", "/");
		String stop = stopDate.replace("-", "/");
		int sum = 0;
		try {
			Date dt1 = new Date(start);
			Date dt2 = new Date(stop);
			long l = dt2.getTime() - dt1.getTime();
			// The millisecond difference is reduced to whole days, truncated toward zero. For
			// example, 2010/08/19 to 2010/08/21 is 172800000 ms, which gives 2. Reversed arguments
			// give a negative count.
			sum = (int) (l / 60 / 60 / 1000 / 24);
		} catch (Exception e) {

			return 0;
		}
		return sum;
	}

	/**
	 * 此方法是用来从日历中截取日期，按照给出的格式
	 * 
	 * @param cal
	 * @param format
	 * @return
	 */
	@Override
	public String getLinkdate(Calendar cal, String format) {
		int x = format.indexOf("yy");
		int y = format.indexOf("mm");
		int z = format.indexOf("dd");
		// xx is the separator between the year and month fields, and yy is the separator between
		// month and day. With "yy-mm-dd", x=0, y=3 and z=6, so both separators are "-", and 19 Aug
		// 2010 gives "2010-08-19". The fields must appear in the order yy, mm, dd.
		String xx = format.substring(x, y).replace("yy", "").trim();
		String yy = format.substring(y, z).replace("mm", "").trim();
		// 注册当前日期
		int year = cal.get(Calendar.YEAR);
		// Calendar months are zero-based, hence the +1.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);
		String linkDate = Integer.toString(cal.get(Calendar.YEAR));
		if (month < 10) {
			linkDate += xx + "0" + month;
		} else {
			linkDate += xx + month;
		}
		if (day < 10) {
			linkDate += yy + "0" + day;
		} else {
			linkDate += yy + day;
		}

		return linkDate.trim();
	}

	/***
	* 网站新闻正文的起止标示
	<founder-content>...</founder-content>
	<!--enpcontent-->...<!--/enpcontent-->
	<content>...</content>
	**/
	@Override
	public String getNewsText(String page, List listOfImageNum) {
		String HtmlStream = page;
		ArrayList list = new ArrayList();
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
		// Marker pairs are tried in order. The first pair whose two markers both appear decides
		// the result, and later pairs are not tried.
		for (int i = 0; i < list.size(); i = i + 2) {
			String l = ((String) list.get(i)).trim();
			String r = ((String) list.get(i + 1)).trim();
			if (HtmlStream.contains(l) && HtmlStream.contains(r)) {
				int px = 0;
				int py = 0;

				px = HtmlStream.indexOf(l);
				py = HtmlStream.indexOf(r, px);
				if (px >= 0 && py >= 0) {
					// The slice includes the opening marker but excludes the closing one.
					// TextFilter then turns anchors into spaces.
					String link = HtmlStream.substring(px, py);
					String newsText = TextFilter(link).trim();
					return newsText;
				} else {
					return "";
				}
			}
		}
		return "";
	}

	/**
	 * Returns the last path segment, for example ".../p1.jpg" gives "p1.jpg", or "pageImage.jpg"
	 * when the url has no slash.
	 */
	public String getImgName(String url) {

		if (!url.contains(".") && !url.contains("/"))
			return "pageImage.jpg";
		else {
			int x = url.lastIndexOf("/");
			if (x < 0)
				return "pageImage.jpg";
			else
				return url.substring(x + 1, url.length());
		}
	}

	/**
	 * The extension keeps its dot and is taken from the last dot anywhere in the url.
	 */
	public String getImgExtenName(String url) {
		if (url.contains(".")) {
			int x = url.lastIndexOf(".");
			if (x < 0)
				return ".jpg";
			return url.substring(x, url.length());
		}
		return ".jpg";
	}

	/**
	 * 此方法是来判断两个图片地址的最后那部分是否相同比较的是“/”后的部分 相同返回true，不同返回false
	 * 
	 * @param url1
	 * @param url2
	 * @return
	 */
	public boolean isSame(String url1, String url2) {

		// Returns false only when neither url has a slash. If just one lacks a slash, that whole
		// string is compared with the other url's last segment.
		if (!url1.contains("/") && !url2.contains("/"))
			return false;
		else {
			url1 = url1.substring(url1.lastIndexOf("/") + 1, url1.length());
			url2 = url2.substring(url2.lastIndexOf("/") + 1, url2.length());
			if (url1.equals(url2))
				return true;
			else
				return false;
		}
	}

	/***************************************************************************
	 * 判断属性是不是空
	 * 
	 * @param str
	 * @return
	 */
	private boolean isNull(String str) {
		// 字符串是null就返回true
		if (str == null) {
			return true;
		}
		// A whitespace-only string counts as empty.
		str = str.trim();// 去掉前后空格
		if (str.equals("") || str == null)// 如果是空字符串 或者是null ,返回true
			return true;
		else
			return false;
	}

	/***************************************************************************
	 * 判断链接是不是PDF链接
	 * 
	 * @param str
	 * @return
	 */
	private boolean isPdfUrl(String str) {
		if (str.contains(".pdf")) {// 如果有pdf，返回true
			return true;
		} else {
			return false;
		}
	}

	// 本站新闻频道的正文中可能含有多于的“a标签”，在此做正文过滤
	public String TextFilter(String text) {

		String regEx_html = "<a[^>]+>"; // 定义HTML标签的正则表达式
		// Anchor opening tags with attributes, and closing tags, become spaces, while the link
		// text between them is kept.
		text = text.replaceAll(regEx_html, " ");
		text = text.replace("</a>", " ");
		return text;

	}

}

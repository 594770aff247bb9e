/*
 * Decides which parts of a parsed newspaper page are content, and turns them into page nodes and
 * news items. Content images, article links, page-navigation links and page images are each
 * accepted or refused, with null meaning refused. isContentLink and isNodeLink both cut an
 * anchor's source from its tag start up to the next "</a>" in the page text and pass it through
 * Html2Text. isNodeLink then splits the trimmed title at a colon with getPageNum and getPageName.
 * getNewsText also uses Html2Text, on the body found between marker pairs, and no state is kept
 * between calls.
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

public class zhaoFilters_lzdxb20100522 implements Filters {

	@Override
	public String isContentImage(TagImg tagimg) {
		String t = tagimg.getHtmlSource();
		// Only sources mentioning "/res/" or "images" count, and of those the three named
		// interface graphics are still refused.
		if (t.contains("/res/") || t.contains("images")) {
			if (t.contains("images/logo.jpg")
					|| t.contains("images/rss.png")
					|| t.contains("images/brass.gif") ) {// 提出无用的界面图片
				return null;
			} else {
				return tagimg.getImgUrl().trim();
			}
		}else{
			return null;
		}
	}

	@Override
	public News isContentLink(LinkTag link,News n) {
		// A qualifying link must have "content" in its tag text; a title or URL that is blank
		// after trimming gives null rather than a partial News.
		if (link.getText().contains("content")) {
			String title = "";
			int start = link.getTagBegin();
			int end = link.getPage().getText().indexOf("</a>", start);
			title = Html2Text(link.getPage().getText().substring(start, end));
			News news = new News();
			news.setTitle(title);
			news.setWebSite(link.getLink().trim());
			if (isNull(news.getTitle()) || isNull(news.getWebSite())) {
				return null;
			}else{
				return news;
			}
		}else{
			return null;
		}
	}

	@Override
	public PageNode isNodeLink(LinkTag tag, LinkTag pdfurl) {
		PageNode pn = new PageNode();
		if (tag.getText().contains("pageLink")) {
			String title = "";
			String text = tag.getPage().getText();
			int start = tag.getTagBegin();
			int end = text.indexOf("</a>", start);
			title = Html2Text(text.substring(start, end));
			// The second link is kept as the PDF address only when its tag text mentions ".pdf".
			if(isPdfUrl(pdfurl.getText())){
				pn.setPdfurl(pdfurl.getLink());
			}else{
				pn.setPdfurl(null);
			}
			pn.setUrl(tag.getLink());
			pn.setPageName(getPageName(title.trim()));
			pn.setPageNum(getPageNum(title.trim()));
			// A node needs both a URL and a page number; for example, the title "A01: News" gives
			// number "A01" and name "News".
			if (isNull(pn.getUrl())|| isNull(pn.getPageNum())) {
				return null;
			}else{
				return pn;
			}
		}else{
			return null;
		}
	}

	@Override
	public String isPageImage(ImageTag url) {
		if (url.getText().contains("PagePicMap")||url.getText().contains("imgPage")) {
			return url.getImageURL().trim();
		}else{
			return null;
		}
	}

	@Override
	public String getPageName(String link) {
		// The full-width colon is searched before the ASCII one, so it decides the split when a
		// title holds both; the name is everything after it, trimmed.
		int x = link.indexOf("：");
		if (x < 0) { // 1)查询中文的冒号获取版面的号码
			x = link.indexOf(":"); // 2)查询英文的冒号获取版面的号码
		}
		if (x < 0) {
			System.out.println("1截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！"+link+" @@@");
			return null;
		}else{
			return link.substring(x+1, link.length()).trim();
		}
	}

	@Override
	public String getPageNum(String link) {
		// Uses the same search order as getPageName, so both halves come from the same colon; the
		// number is the trimmed text before it.
		int y = link.indexOf("：");
		if (y < 0) {// 1)查询中文的冒号获取版面的号码
			y = link.indexOf(":");// 2)查询英文的冒号获取版面的号码
		}
		if (y < 0) {
			System.out.println("2截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！"+link+" @@@");
			return null;
		}else{
			return link.substring(0, y).trim();
		}
	}

	@Override
	public String Html2Text(String inputString) {
		String htmlStr = inputString; // 含html标签的字符串
		// Paragraph tag pairs become CRLF before tags are stripped, so paragraph breaks survive as
		// line breaks.
		htmlStr = htmlStr.replace("<P></P>", "\r\n");
		htmlStr = htmlStr.replace("</P><P>", "\r\n");
		htmlStr = htmlStr.replace("&nbsp;", "");
		htmlStr = htmlStr.trim();
		String textStr = "";
		java.util.regex.Pattern p_html, p_html1;
		java.util.regex.Matcher m_html, m_html1;
		try {
			String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式
			// The second pattern removes an unclosed "<..." fragment, such as one left at the end
			// of text cut before its closing ">".
			String regEx_html1 = "<[^>]+"; // 定义HTML标签的正则表达式
			p_html = Pattern.compile(regEx_html,
					Pattern.CASE_INSENSITIVE);
			m_html = p_html.matcher(htmlStr);
			htmlStr = m_html.replaceAll(""); // 过滤html标签

			p_html1 = Pattern.compile(regEx_html1,
					Pattern.CASE_INSENSITIVE);
			m_html1 = p_html1.matcher(htmlStr);
			htmlStr = m_html1.replaceAll(""); // 过滤html标签

			textStr=htmlStr;
			// Everything from "if(pi" onward is dropped, but only when the marker is not at
			// position 0.
			int i = textStr.indexOf("if(pi");
			if (i > 0) {
				textStr = textStr.substring(0, i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If stripping throws, textStr is still empty and "" is returned; straight single quotes
		// become ‘.
		return textStr.replace("'", "‘");
	}

	@Override
	public int getDatesum(String startDate, String stopDate) {
		// Dashes become slashes so the Date(String) constructor can parse "yyyy-mm-dd" style
		// input.
		String start = startDate.replace("-", "/");
		String stop = stopDate.replace("-", "/");
		int sum = 0;
		try {
			Date dt1 = new Date(start);
			Date dt2 = new Date(stop);

			long l = dt2.getTime() - dt1.getTime();
			// Divides the millisecond gap down to whole days, truncating toward zero; it is
			// negative when stop is before start, and a parse failure gives 0.
			sum = (int) (l / 60 / 60 / 1000 / 24);
		} catch (Exception ex) {
			return 0;
		}
		return sum;
	}

	@Override
	public String getLinkdate(Calendar cal, String format) {
		int x = format.indexOf("yy");
		int y = format.indexOf("mm");
		int z = format.indexOf("dd");

		// Separators are the text between "yy" and "mm" and between "mm" and "dd"; for "yy-mm-dd"
		// both are "-", giving year-MM-DD with zero-padded month and day.
		String xx = format.substring(x, y).replace("yy", "").trim();
		String yy = format.substring(y, z).replace("mm", "").trim();

		int year = cal.get(Calendar.YEAR);
		// Calendar months start at zero, hence the +1.
		int month = (cal.get(Calendar.MONTH) + 1);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		String linkDate = Integer.toString(cal.get(Calendar.YEAR));
		if (month < 10) {
			linkDate = linkDate + xx + "0" + month;
		} else {
			linkDate = linkDate + xx + month;
		}
		if (day < 10) {
			linkDate = linkDate + yy + "0" + day;
		} else {
			linkDate = linkDate + yy + day;
		}
		return linkDate.trim();
	}

	@Override
	public String getNewsText(String page, List listOfImageNum) {
		String HtmlStream = page;
		List list = new ArrayList();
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

		// Marker pairs are tried in list order, and the first pair with both markers present
		// decides the result, even when it yields "".
		for (int i = 0; i < list.size(); i += 2) {
			String l = ((String) list.get(i)).trim();
			String r = ((String) list.get(i + 1)).trim();
			if (HtmlStream.contains(l) && HtmlStream.contains(r)) {
				int px = 0;
				int py = 0;
				px = HtmlStream.indexOf(l);
				py = HtmlStream.indexOf(r, px);

				if (px >= 0 && py >= 0) {
					String link = HtmlStream.substring(px, py);
					String newsText = Html2Text(link).trim();
					return newsText;					
				}else{
					return "";	
				}
			}
		}
		return "";
	}

	public String getImgName(String url) {
		// Returns the last path segment, or "pageImage.jpg" when there is no slash.
		if (url.contains(".") || url.contains("/")) {
			int x = url.lastIndexOf("/");
			if (x < 0) {
				return "pageImage.jpg";
			} else
				return url.substring(x + 1, url.length());
		} else {
			return "pageImage.jpg";
		}
	}

	public String getImgExtenName(String url) {
		// Returns the extension from the last dot, dot included, or ".jpg" when there is no dot.
		if (url.contains(".")) {
			int x = url.lastIndexOf(".");
			if (x < 0) {
				return ".jpg";
			} else
				return url.substring(x, url.length());
		} else {
			return ".jpg";
		}
	}

	public boolean isSame(String url1, String url2) {
		// Two URLs match when their last path segments are equal; this needs a slash in at least
		// one of them, otherwise false.
		if (url1.contains("/") || url2.contains("/")) {
			url1 = url1.substring(url1.lastIndexOf("/") + 1, url1.length());
			url2 = url2.substring(url2.lastIndexOf("/") + 1, url2.length());
			if (url1.equals(url2)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * A string that is empty after trimming counts as null too.
	 */
	private boolean isNull(String str) {
		if (str == null) {
			return true;
		}
		str = str.trim();
		if (str.equals("") || str == null) {
			return true;
		} else {
			return false;
		}
	}
	private boolean isPdfUrl(String str){
	if(str.contains(".pdf")){
		return true;
	}else{
		return false;
	}
	}
}

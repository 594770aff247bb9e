/*
 * Filters HTML from scraped newspaper pages. It picks article images and page thumbnails out of
 * image tags, picks headline links, and splits page labels into a number and a name at a colon.
 * Html2Text strips markup and is shared by the headline, page-label and body extraction.
 * getNewsText takes the article body from between the first matching pair of known start and end
 * markers. The other helpers derive file names and extensions from URLs, compare URLs by their
 * last segment and format a Calendar as a date string. No state is kept between calls.
 */
package com.meldator.newsbak;

import com.meldator.autoconfig.dto.myNode;
import com.meldator.pojo.News;
import com.meldator.pojo.PageNode;
import com.zhao.cx.htmlparser.Tag.TagImg;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;

public class zhaoFilters_hxshb20100522 {

	/**
	 * Returns the trimmed URL only when the tag source contains the "/resfdsafdsa/" marker and is
	 * none of the three listed site images. Otherwise it returns null.
	 */
	public String isContentImage(TagImg tagimg) {

		String t = tagimg.getHtmlSource();
		if (t.contains("/resfdsafdsa/")) {
			if (t.contains("images/logo.jpg") || t.contains("images/rss.png")
					|| t.contains("images/brass.gif")) {
				return null;
			} else {
				return tagimg.getImgUrl().trim();
			}
		} else {
			return null;
		}

	}

	public News isContentLink(LinkTag link, News n, int endl) {
		// endl is an offset into the page text, and links that start before it are rejected. This
		// also keeps the substring below from receiving a start greater than its end.
		if (link.getTagBegin() < endl) {
			return null;
		}
		String jjString = link.getPage().getText();
		jjString = jjString.substring(endl, link.getTagBegin());
		// A link is skipped when that table cell appears in the text between endl and the link.
		if (jjString
				.contains("<TD class=9ptb3 width=\"82%\">")) {
			return null;
		}

		if (link.getText().contains("href=")
				&& link.getText().contains("target=\"_blank\"")) {
			String title = "";
			int start = link.getTagBegin();
			// The title runs from the tag start to the next "</a>", so it holds inner markup until
			// Html2Text removes it.
			int end = link.getPage().getText().indexOf("</a>", start);
			title = Html2Text(link.getPage().getText().substring(start, end));

			News news = new News();
			news.setTitle(title);
			news.setWebSite(link.getLink().trim());
			// Both the title and the link must be non-blank after trimming.
			if ((!isNull(news.getTitle())) && (!isNull(news.getWebSite()))) {
				return news;
			} else {
				return null;
			}
		} else {
			return null;
		}

	}

	/**
	 * For example, "03：Sports" gives number "03" and name "Sports". A label with no colon gives a
	 * null number, so null is returned.
	 */
	public PageNode isNodeLink(myNode tag) {
		PageNode pn = new PageNode();

		String tt = Html2Text(tag.getText());
		pn.setPageName(getPageName(tt.trim()));
		pn.setPageNum(getPageNum(tt.trim()));
		if (isNull(pn.getPageNum()))
		{
			return null;
		}
		return pn;
	}

	public String isPageImage(ImageTag url, int endl) {
		if (url.getText().contains("PagePicMap")
				|| url.getText().contains("picsrc")) {
			return url.getImageURL().trim();// 版面首页图地址
		} else {
			return null;
		}
	}

	public String getPageName(String link) {
		// The full-width colon is searched first. In "A:B：C" the split happens at "：", which gives
		// the name "C".
		int x = link.indexOf("：");
		if (x < 0) {
			x = link.indexOf(":");
		}
		if (x < 0) {
			System.out.println("1截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！"
					+ link + " @@@");
			return null;
		} else {
			return link.substring(x + 1, link.length()).trim();
		}
	}

	public String getPageNum(String link) {
		int y = link.indexOf("：");
		if (y < 0) {
			y = link.indexOf(":");
		}
		if (y < 0) {
			System.out.println("2截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！"
					+ link + " @@@");
			return null;
		} else {
			return link.substring(0, y).trim();
		}
	}

	public String Html2Text(String inputString) {
		String htmlStr = inputString; // 含html标签的字符串
		// Paragraph boundaries become CRLF before tags are stripped, so the breaks survive.
		htmlStr = htmlStr.replace("<P></P>", "\r\n");
		htmlStr = htmlStr.replace("</P><P>", "\r\n");
		htmlStr = htmlStr.replace("&nbsp;", "");
		htmlStr = htmlStr.trim();
		String textStr = "";
		java.util.regex.Pattern p_html;
		java.util.regex.Matcher m_html;

		try {
			String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式
			String regEx_html1 = "<[^>]+";// 截取格式:<script language="JavaScript" type="text/javascript">

			p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
			m_html = p_html.matcher(htmlStr);
			htmlStr = m_html.replaceAll(""); // 过滤html标签
			// Removes a "<" and the text after it when no closing ">" follows, such as a tag cut
			// off at the end.
			p_html = Pattern.compile(regEx_html1, Pattern.CASE_INSENSITIVE);
			m_html = p_html.matcher(htmlStr);
			htmlStr = m_html.replaceAll(""); // 过滤html标签
			textStr = htmlStr;

			// Drops everything from the first "if(pi" onward. A match at index 0 is kept, because
			// the test is i > 0.
			int i = textStr.indexOf("if(pi"); // 过滤js脚本语言
			if (i > 0) {
				textStr = textStr.substring(0, i);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return textStr.replace("'", "\u2018");// 将单引号替换为左单引号
	}

	/*
	 * getDatesum(String,String) 根据两个日期相减（stopDate - startDate），得到他们之间的天数
	 * 
	 * 日期格式如 "2008/06/07" 或 "2008-06-07"；解析失败时返回0
	 */
	public int getDatesum(String startDate, String stopDate) {
		String start = startDate.replace("-", "/");
		String stop = stopDate.replace("-", "/");
		int sum = 0;
		try {
			Date dt1 = new Date(start);
			Date dt2 = new Date(stop);
			long l = dt2.getTime() - dt1.getTime();
			// Milliseconds become whole days, truncated. For example, 259200000 ms gives 3, and 36
			// hours gives 1.
			sum = (int) (l / 60 / 60 / 1000 / 24);
		} catch (Exception e) {
			return 0;
		}
		return sum;
	}

	public String getLinkdate(Calendar cal, final String format) {
		int x = format.indexOf("yy");
		int y = format.indexOf("mm");
		int z = format.indexOf("dd");
		// Separators are read from the format. For "yy-mm-dd", xx and yy are both "-", so month 5
		// and day 9 give the year followed by "-05-09". The format needs "yy", "mm" and "dd" in
		// that order.
		String xx = format.substring(x, y).replace("yy", "").trim();
		String yy = format.substring(y, z).replace("mm", "").trim();

		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);

		// The year is not padded. The month and day are zero-padded to two digits.
		String linkDate = Integer.toString(cal.get(Calendar.YEAR));
		if (month < 10) {
			linkDate += xx + "0" + String.valueOf(month);
		} else {
			linkDate += xx + String.valueOf(month);
		}
		if (day < 10) {
			linkDate += yy + "0" + String.valueOf(day);
		} else {
			linkDate += yy + String.valueOf(day);
		}

		return linkDate.trim();
	}

	public String getNewsText(String page, List listOfImageNum) {
		String HtmlStream = page;
		ArrayList list = new ArrayList();
		String oneL = "<!--enpcontent-->";
		String oneR = "<!--/enpcontent-->";
		String twoL = "<founder-content>";
		String twoR = "</founder-content>";
		String threeL = "<content>";
		String threeR = "</content>";
		String forL = "<P style=\"MARGIN: 0px\">";
		String forR = "<TD vAlign=top align=middle>";
		String fiveL = "<TD align=middle height=0 id=zoom>";
		String fiveR = "<TD class=detail1 id=zoom vAlign=top align=left width=708>";
		list.add(oneL);
		list.add(oneR);
		list.add(twoL);
		list.add(twoR);
		list.add(threeL);
		list.add(threeR);
		list.add(forL);
		list.add(forR);
		list.add(fiveL);
		list.add(fiveR);

		// Marker pairs are tried in list order, and the first pair whose two markers both occur
		// decides the result.
		for (int i = 0; i < list.size(); i += 2) {
			String l = ((String) list.get(i)).trim();
			String r = ((String) list.get(i + 1)).trim();
			if ((HtmlStream.contains(l)) && (HtmlStream.contains(r))) {
				int px = 0;
				int py = 0;
				px = HtmlStream.indexOf(l);
				// The end marker is searched from the start marker onward. If it occurs only
				// earlier, "" is returned without trying later pairs.
				py = HtmlStream.indexOf(r, px);

				if ((px >= 0) && (py >= 0)) {
					String link = HtmlStream.substring(px, py);

					String newsText = Html2Text(link).trim();
					return newsText;
				} else {
					return "";
				}
			}
		}
		return "";
	}

	public String getImgName(String url) {
		// Returns the text after the last "/". When no "/" is present, the default name is
		// returned.
		if ((!url.contains(".")) && (!url.contains("/"))) {
			return "pageImage.jpg";
		}
		int x = url.lastIndexOf("/");
		if (x < 0)
			return "pageImage.jpg";
		else {
			return url.substring(x + 1, url.length());
		}
	}

	public String getImgExtenName(String url) {
		// The extension includes the dot and comes from the last "." anywhere in the URL. ".jpg"
		// is the default.
		if (url.contains(".")) {
			int x = url.lastIndexOf(".");
			if (x < 0)
				return ".jpg";
			else {
				return url.substring(x, url.length());
			}
		} else {
			return ".jpg";
		}
	}

	public boolean isSame(String url1, String url2) {
		// The result is false only when neither URL has a "/". Otherwise the last segments are
		// compared, so "a/x.jpg" and "b/x.jpg" are equal.
		if ((!url1.contains("/")) && (!url2.contains("/")))
			return false;
		url1 = url1.substring(url1.lastIndexOf("/") + 1, url1.length());
		url2 = url2.substring(url2.lastIndexOf("/") + 1, url2.length());
		if (url1.equals(url2))
			return true;
		else
			return false;
	}

	// 判断字符串是否为空
	private boolean isNull(String str) {
		// A null string or one that is whitespace only counts as empty.
		if (str == null) {
			return true;
		} else {
			str = str.trim();
			if (str.equals("") || (str == null)) {
				return true;
			} else
				return false;
		}
	}

	private boolean isPdfUrl(String str) {
		// True when ".pdf" appears anywhere in the string, not only at its end.
		if (str.contains(".pdf")) {
			return true;
		} else {
			return false;
		}
	}

}

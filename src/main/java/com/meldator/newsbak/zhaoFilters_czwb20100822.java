/*
 * Implements Filters for one newspaper site, sorting htmlparser tags into article images, article
 * links, page-navigation links and page images, and pulling titles, page numbers, page names and
 * article text out of raw HTML. isContentLink and isNodeLink both cut the page text from a link's
 * start to the next "</a>" and clean it with Html2Text. isNodeLink then splits that text at a
 * colon through getPageNum and getPageName. getNewsText picks the first content-marker pair
 * present and strips anchors with TextFilter. Date helpers count days between dates and build date
 * strings for links.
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

public class zhaoFilters_czwb20100822 implements Filters {

	public zhaoFilters_czwb20100822() {
		super();
	}

	@Override
	public String isContentImage(TagImg tagimg) {
		// An image counts as content only if its HTML source contains "/res/" or "images"; null
		// tells the caller to skip it.
		String t = tagimg.getHtmlSource();
		if (t.contains("/res/")
				|| t.contains("images")
				)// 排除页头页脚（或页面图片、或广告）
			return tagimg.getImgUrl().trim();
		else
			return null;
	}

	@Override
	public News isContentLink(LinkTag link, News n) {
		if (link.getText().contains("content"))
		{
			String title = "";

			// The slice runs from the opening tag to the first "</a>" after it, so it includes the
			// tag, which Html2Text removes. With no later "</a>", end is -1 and substring throws.
			int start = link.getTagBegin();
			int end = link.getPage().getText().indexOf("</a>", start);
			title = Html2Text(link.getPage().getText().substring(start, end));
			News news = new News();
			news.setTitle(title);
			news.setWebSite(link.getLink().trim());
			// isNull treats whitespace-only strings as blank, so a link with an empty visible
			// title is rejected too.
			if (this.isNull(news.getTitle()) || this.isNull(news.getWebSite())) {
				return null;
			} else {

				return news;
			}
		} else {
			return null;
		}
	}

	@Override
	public PageNode isNodeLink(LinkTag tag, LinkTag pdfurl) {
		PageNode pn = new PageNode();
			if (tag.getText().contains("pageLink")||
					tag.getText().contains("node_")) {
			String title = "";

			String text = tag.getPage().getText();

			int start = tag.getTagBegin();

			int end = text.indexOf("</a>", start);// 最后提取到<a></a>之间的内容
			title = Html2Text(text.substring(start, end));

			// The PDF link is read from a separate tag and stored only when that tag's text
			// contains ".pdf" in any case.
			if (this.isPdfUrl(pdfurl.getText()))
				pn.setPdfurl(pdfurl.getLink());
			else
			
				pn.setPdfurl(null);

			pn.setUrl(tag.getLink());
			// For a title "A1：Front", getPageNum gives "A1" and getPageName gives "Front".
			pn.setPageName(getPageName(title.trim()));
			pn.setPageNum(getPageNum(title.trim()));

			// The page name is not checked, but a title with no colon yields a null number, so the
			// node is dropped.
			if (this.isNull(pn.getUrl()) || this.isNull(pn.getPageNum())) {
				return null;
			} else {

				return pn;
			}

		} else {
			return null;
		}
	}

	@Override
	public String isPageImage(ImageTag url) {
		if (url.getText().contains("PagePicMap")
				|| url.getText().contains("imgPage"))
			return url.getImageURL().trim();
		else
			return null;
	}

	@Override
	public String getPageName(String link) {
		// The full-width colon is searched first, so it wins even when an ASCII colon comes
		// earlier.
		int x = link.indexOf("：");
		if ( x < 0){
			x = link.indexOf(":");
		}
		if (x < 0){
			System.out.println( "1截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！" + link + " @@@");
			return null;
		}
		return link.substring(x + 1, link.length()).trim();
	}

	@Override
	public String getPageNum(String link) {
		int y = link.indexOf("：");
		if ( y < 0){
			y = link.indexOf(":");
		}
		if (y < 0){
			System.out.println( "2截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！" + link + " @@@");
			return null;
		}
		return link.substring(0, y).trim();
	}

	@Override
	public String Html2Text(String inputString) {
		String htmlStr = inputString; // 含html标签的字符串
		String textStr = "";
		java.util.regex.Pattern p_html;
		java.util.regex.Matcher m_html;
		//
		String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式
		//
		String regEx_html1 = "<[^>]+"; // 定义不完整HTML标签的正则表达式

		// Paragraph breaks become CRLF before the tag regex runs, since that regex would otherwise
		// erase them.
		htmlStr = htmlStr.replace("<P></P>", "\r\n");
		htmlStr = htmlStr.replace("</P><P>", "\r\n");
		htmlStr = htmlStr.replace("&nbsp;", "");
		htmlStr = htmlStr.trim();

		try {
			p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
			m_html = p_html.matcher(htmlStr);
			htmlStr = m_html.replaceAll(""); // 过滤html标签

			// This second pass removes a trailing unclosed tag, for example "abc<p" becomes "abc".
			p_html = Pattern.compile(regEx_html1, Pattern.CASE_INSENSITIVE);
			m_html = p_html.matcher(htmlStr);
			htmlStr = m_html.replaceAll(""); // 过滤IF(P1)等不完整标签
			textStr = htmlStr;
			//此时获取到非正文后面的代码，则只保留正文

			int i = textStr.indexOf("if(pi");
			// The test is i > 0, so text that begins with "if(pi" is kept whole.
			if (i>0){
				textStr = textStr.substring(0, i);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return textStr.replace("'", "‘");
	}

	@Override
	public int getDatesum(String startDate, String stopDate) {
		
		// Dashes become slashes so that Date(String) can parse "2010-08-22". From 2010/08/20 to
		// 2010/08/22 the difference is 172,800,000 ms, which gives 2 whole days. Any parse failure
		// returns 0.
		String start = startDate.replace("-", "/");
		String stop = stopDate.replace("-", "/");
		
		int sum = 0;

		try {
			Date dt1 = new Date(start);
			Date dt2 = new Date(stop);

			long l = dt2.getTime() - dt1.getTime();

			sum = (int) (l / 60 / 60 / 1000 / 24);
		} catch (Exception e) {
			return 0;
		}

		return sum;
	}

	@Override
	public String getLinkdate(Calendar cal, String format) {
		// Separators come from the format. For "yyyy-mm-dd", x=0, y=5 and z=8, so "yyyy-" and
		// "mm-" both reduce to "-", and 22 Aug 2010 becomes "2010-08-22". The format needs yy
		// before mm before dd, or substring throws.
		int x = format.indexOf("yy");
		int y = format.indexOf("mm");
		int z = format.indexOf("dd");

		String xx = format.substring(x, y).replace("yy", "").trim();
		String yy = format.substring(y, z).replace("mm", "").trim();

		cal.get(Calendar.YEAR);
		// 每月从0-11月
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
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

		// 根据新闻页面不同，获取方式不同
		for (int i = 0; i < list.size(); i += 2) {
			String l = ((String) list.get(i)).trim();
			String r = ((String) list.get(i + 1)).trim();
			if (HtmlStream.contains(l) && HtmlStream.contains(r)) {
				int px = 0;
				int py = 0;

				px = HtmlStream.indexOf(l);
				py = HtmlStream.indexOf(r, px);

				if (px >= 0 && py >= 0) {
					// The slice includes the left marker and stops before the right one.
					String link = HtmlStream.substring(px, py);
					String newsText = this.TextFilter(link).trim().replace("'","\"");
					return newsText;

				}
				return "";
			}
		}
		return "";
	}

	/**
	 * Returns the last path segment, so "a/b/c.png" gives "c.png". Without a "/" it falls back to
	 * "pageImage.jpg".
	 */
	public String getImgName(String url) {
		if (url.contains(".") || url.contains("/")) {
			int x = url.lastIndexOf("/");
			if (x < 0) {
				return "pageImage" + ".jpg";
			}
			return url.substring(x + 1, url.length());
		} else {
			return "pageImage" + ".jpg";
		}
	}

	/**
	 * The extension keeps its dot, so "x/y.gif" gives ".gif".
	 */
	public String getImgExtenName(String url) {
		if (url.contains(".")) {
			int x = url.lastIndexOf(".");
			if (x < 0) {
				return ".jpg";
			}
			return url.substring(x, url.length());
		} else {
			return ".jpg";
		}
	}

	/**
	 * Only the final path segments are compared, and if neither URL has a "/" the result is false
	 * even when they are equal.
	 */
	public boolean isSame(String url1, String url2) {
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

	private boolean isPdfUrl(String str) {
		if (str.toLowerCase().contains(".pdf")) {
			return true;
		} else {
			return false;
		}

	}

	public String TextFilter(String text) {
		// Opening anchor tags and "</a>" become spaces, so the link text stays and all other tags
		// are left alone.
		String regEx_html = "<a[^>]+>";
		return text.replaceAll(regEx_html, " ").replace("</a>", " ");
	}

}

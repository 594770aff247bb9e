/*
 * Filters pages of a newspaper crawler. It decides which images count as article images or page
 * (版面) images, and which links count as article links or page links. It also cuts article text,
 * author and subtitle out of page HTML. Most of these decisions rest on start/stop markers in the
 * NewnewspaperConfig passed to setNc, so setNc must run before isContentImage, isNodeLink,
 * getNewsText2, getAuthor or getFuTitle. Link titles are cleaned by Html2Text, and page-link
 * titles of the form "number:name" are split by getPageNum and getPageName.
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

public class BT_015DownloaderzhaoFilters implements Filters {
	/**
	 * Shared marker configuration, replaced only through setNc and read by every marker-based
	 * method.
	 */
	private NewnewspaperConfig config;
	private Tools tools = new Tools();

	@Override
	public String isContentImage(TagImg tagimg) {

		Page page = tagimg.getPage();
		String startTag = config.getStartText().trim();
		String stopTag = config.getStoptext().trim();
		// The image is kept only if its offset lies between the first start marker and the first
		// stop marker after it. If the stop marker is absent, z is -1 and no image passes.
		int y = page.getPageStream().indexOf(startTag);
		int z = page.getPageStream().indexOf(stopTag, y);
		if (tagimg.getX() >= y && tagimg.getX() <= z) {
			String t = tagimg.getHtmlSource();
			// Decorative images such as share, logo and RSS icons are rejected by file name even
			// inside the content range.
			if (t.contains("fenxiang.jpg") || t.contains("msnqq.gif")
					|| t.contains("logo.jpg") || t.contains("rss.png")
					|| t.contains("brass.gif")) {
				return null;
			}
			return tagimg.getImgUrl().trim();
		}
		return null;
	}

	@Override
	public News isContentLink(LinkTag link, News previous) {
		if (link.getLink().contains("2009-06/05/content_1893585.htm")){
			return null;
		}
		// The tag text must contain "content" or "renmrb". The empty branch lets those links
		// continue, and every other link is rejected.
		if (link.getText().contains("content")
				|| link.getText().contains("renmrb"))
			;
		else
			return null;

		// Links marked pageLink are rejected here; isNodeLink picks them up as page links.
		if (link.getText().contains("pageLink"))
			return null;

		String title = "";
		int start = link.getTagBegin();
		// The title is the raw HTML from the tag start to the next "</a>", stripped of tags. The
		// page must contain that closing tag after the link, or substring throws.
		int end = link.getPage().getText().indexOf("</a>", start);
		title = Html2Text(link.getPage().getText().substring(start, end));
		// Unwraps titles written through document.write(view("...")), keeping only the quoted
		// text.
		title = title.replace("<script>document.write(view(\"", "").replace(
				"\"))</script>", "").trim();
		News n = new News();
		n.setTitle(title);
		n.setWebSite(link.getLink().trim());
		// Both title and URL must be non-blank after trimming.
		if (isNull(n.getTitle()) || isNull(n.getWebSite())) {
			return null;
		} else {

			return n;
		}
	}
	
	
	@Override
	public PageNode isNodeLink(LinkTag tag, LinkTag pdfurl) {
		// When a node start marker is configured, the link must lie entirely between that marker
		// and the first node stop marker after it.
		if(config.getNodeStart()!=null && config.getNodeStart().trim()!=null){
			int y = tag.getPage().getText().indexOf(config.getNodeStart());
			int z = tag.getPage().getText().indexOf(config.getNodeStop(),y);
			if(tag.getTagBegin()<y || tag.getTagEnd()>z){
				return null;
			}
		}
		
		PageNode pn = new PageNode();
		// Only tags whose text contains "pageLink" or "node_" are treated as page links.
		if ((tag.getText().contains("pageLink") || tag.getText().contains("node_"))) {
			/** 
			 * 从链接起始位置截取到</a>，作为标题
			 */
			String title = "";
			String text = tag.getPage().getText();
			int start = tag.getTagBegin();
			int end = text.indexOf("</a>", start);
			title = Html2Text(text.substring(start, end));
			// Brackets become the number/name separator. For example "01)要闻" becomes "01:要闻",
			// which splits into number "01" and name "要闻".
			title = title.replace(")", ":").replace("）", ":")
					.replace("（", "").replace("(", "");

			// A PDF address is recorded only when the companion link's text contains ".pdf", in
			// any letter case.
			if (pdfurl != null) {
				if (isPdfUrl(pdfurl.getText())) {
					pn.setPdfurl(pdfurl.getLink());
				} else {
					pn.setPdfurl(null);
				}
			} else {
				pn.setPdfurl(null);
			}
			pn.setUrl(tag.getLink());
			pn.setPageName(this.getPageName(title.trim()));
			pn.setPageNum(this.getPageNum(title.trim()));
			// The page name may be null, but the URL and page number are required.
			if (isNull(pn.getUrl()) || isNull(pn.getPageNum())) {
				return null;
			} else {
				return pn;
			}
		}
		return null;
	}

	// －－－－－－－－－版面图片地址抽取－－－－－－－－－－－//
	@Override
	public String isPageImage(ImageTag url) {
		// Only image tags whose text contains "PagePicMap" or "imgPage" are page images.
		if (url.getText().contains("PagePicMap")
				|| url.getText().contains("imgPage"))
			;
		else
			return null;
		return url.getImageURL().trim();
	}

	// －－－－－－－－－－－－－－－－－取版面名－－－－－－－－－－－－－－－－－－－－//
	@Override
	public String getPageName(String link) {

		// The full-width colon is tried first, then the ASCII one. The name is everything after
		// the first separator, e.g. "A02:要闻" gives "要闻".
		int x = link.indexOf("："); // 00002 上海证券报：A02版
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

	// －－－－－－－－－取版面号－－－－－－－－－－－－－－－－－－－－－－－－－－－//
	@Override
	public String getPageNum(String link) {

		// Same separator search as getPageName, but this returns the part before it, e.g. "A02:要闻"
		// gives "A02".
		int y = link.indexOf("："); // 00002 上海证券报：A02版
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

	// 字符串过滤器
	@Override
	public String Html2Text(String inputString) {
		String htmlStr = inputString; // 含html标签的字符串
		// Paragraph boundaries become line breaks before tag removal, so they survive it.
		htmlStr = htmlStr.replace("<P></P>", "\r\n");
		htmlStr = htmlStr.replace("</P><P>", "\r\n");
		htmlStr = htmlStr.replace("&nbsp;", "");
		htmlStr = htmlStr.trim();
		String textStr = "";
		try {
			String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式
			String regEx_html1 = "<[^>]+"; // 定义HTML标签的正则表达式
			Pattern p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
			Matcher m_html = p_html.matcher(htmlStr);
			htmlStr = m_html.replaceAll(""); // 过滤html标签

			// A second pass removes an unclosed tag fragment, e.g. "abc<span" becomes "abc".
			Pattern p_html1 = Pattern.compile(regEx_html1, Pattern.CASE_INSENSITIVE);
			Matcher m_html1 = p_html1.matcher(htmlStr);
			htmlStr = m_html1.replaceAll("");
			
			textStr = htmlStr;
			
			/**
			 * 截掉从 "if(pi" 开始的脚本残留
			 */
			int i = textStr.indexOf("if(pi");
			// The text is cut at leftover script code only when it does not start at index 0.
			if(i>0) {
				textStr = textStr.substring(0, i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// ASCII apostrophes become ‘.
		return textStr.replace("'", "‘");
	}

	@Override
	public int getDatesum(String startDate, String stopDate) {
		// Dashes become slashes so the legacy Date(String) parser reads "2009-06-05" as
		// "2009/06/05". The result is whole days, truncated: 2009-06-01 to 2009-06-05 gives 4. Any
		// parse failure yields 0.
		String start = startDate.replace("-", "/");
		String stop = stopDate.replace("-", "/");
		int sum = 0;
		try {
			Date dt1 = new Date(start);
			Date dt2 = new Date(stop);
			long dtMillis1 = dt1.getTime();
			long dtMillis2 = dt2.getTime();
			long l = dtMillis2 - dtMillis1;
			sum = (int) (l / 60 / 60 / 1000 / 24);
		} catch (Exception e) {
			sum = 0;
		}
		return sum;
	}

	// 日期转换
	@Override
	public String getLinkdate(Calendar cal, String format) {
		int x = format.indexOf("yy");
		int y = format.indexOf("mm");
		int z = format.indexOf("dd");
		// The format must contain "yy", "mm" and "dd" in that order, in lower case. The separators
		// are the trimmed text between them. For "yyyy-mm-dd" both are "-", so 5 June 2009 gives
		// "2009-06-05"; for "yyyymmdd" it gives "20090605". The year is always written as four
		// digits.
		String yearSeparator = format.substring(x, y).replace("yy", "").trim();
		String monthSeparator = format.substring(y, z).replace("mm", "").trim();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		String linkDate = Integer.toString(cal.get(Calendar.YEAR));
		// 月份
		if (month < 10) {
			linkDate += (yearSeparator + "0" + month);
		} else {
			linkDate += (yearSeparator + month);
		}
		// 日
		if (day < 10) {
			linkDate += (monthSeparator + "0" + day);
		} else {
			linkDate += (monthSeparator + day);
		}
		return linkDate.trim();
	}

	// 按配置的起止标记截取新闻正文
	public String getNewsText2(String page, List listOfImageNum) {
		/** 处理页面文字代码开始 */
		String htmlStream = page;
		// Unlike getNewsText, the slice here runs through the end of the stop marker. An empty
		// string is returned when either marker is missing, or when the stop marker occurs only
		// before the start marker.
		String l = config.getStartText().trim();
		String r = config.getStoptext().trim();

		if (htmlStream.contains(l) && htmlStream.contains(r)) {

		} else {
			System.err.println("##%$$%%:非常严重的信息！！！！！ 找不到关键字  请查看");
			return "";
		}

		int px = 0;
		int py = 0;
		px = htmlStream.indexOf(l);

		py = htmlStream.indexOf(r, px);

		if (px >= 0 && py >= 0) {

			String link = htmlStream.substring(px, py + r.length());
			// Anchor tags become spaces and single quotes become double quotes.
			String newsText = TextFilter(link).trim().replace("'", "\"");

			return (newsText);
		} else {
			return "";
		}
		/** 处理页面文字代码结束 */

	}

	@Override
	public String getNewsText(String page, List listOfImageNum) {
		/** 处理页面文字代码开始 */
		String htmlStream = page;
		// Marker pairs are stored left, right, left, right and are tried in order. The first pair
		// with both markers present decides the result.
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

		for (int i = 0; i < list.size(); i = i + 2) {

			String l = ((String) list.get(i)).trim();
			String r = ((String) list.get(i + 1)).trim();
			if (htmlStream.contains(l) && htmlStream.contains(r)) {

			} else {

				continue;
			}
			int px = 0;
			int py = 0;
			px = htmlStream.indexOf(l);
			py = htmlStream.indexOf(r, px);

			if (px >= 0 && py >= 0) {
				// The slice includes the left marker but not the right one. If the right marker
				// occurs only before the left, "" is returned without trying later pairs.
				String link = htmlStream.substring(px, py);
				String newsText = TextFilter(link).trim().replace("'", "\"");
				return (newsText);
			} else {
				return "";
			}

		}
		// 找不到。。。
		return "";
		/** 处理页面文字代码结束 */
	}

	public String getAuthor(String text) {
		String author = null;
		// Extraction is skipped only when both markers are unset. An exception during extraction
		// is logged, and null is returned.
		if (config.getAuthorStart() == null && config.getAuthorStop() == null) {
			return null;
		}
		try {
			author = tools.getMiddleStr(text, config.getAuthorStart(),
					config.getAuthorStop());

		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("获取作者的部分有问题！请检查是否存在问题！！");
		}
		return author;
	}

	public String getFuTitle(String text) {
		String title = null;
		if (config.getIntrotitleStart() != null
				&& config.getIntrotitleStop() != null) {
			try {
				title = tools.getMiddleStr(text,
						config.getIntrotitleStart().trim(), config
								.getIntrotitleStop().trim());

			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
			}
		}
		if (config.getSubtitleStart() != null
				&& config.getSubtitleStop() != null) {
			try {
				// The intro title and subtitle are joined by three spaces, e.g. "A" and "B" give
				// "A   B". If subtitle extraction throws, the intro title is kept.
				title = (title == null ? "" : title + "   ")
						+ tools.getMiddleStr(text,
								config.getSubtitleStart().trim(), config
										.getSubtitleStop().trim());

			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
			}
		}
		return title;
	}

	/**
	 * 根据提供的地址取得图片文件名
	 */
	public String getImgName(String url) {
		// Returns the text after the last slash, e.g. "img/p1.jpg" gives "p1.jpg". A URL without a
		// slash gets "pageImage.jpg".
		if (url.contains(".") || url.contains("/")) {
			int x = url.lastIndexOf("/");
			if (x < 0) {
				return "pageImage.jpg";
			} else {
				return (url.substring(x + 1, url.length()));
			}
		} else {
			return "pageImage.jpg";
		}
	}

	/**
	 * 得到扩展名
	 */
	public String getImgExtenName(String url) {
		// The extension includes the dot and starts at the last dot, e.g. "a/b.png" gives ".png".
		// Without a dot, ".jpg" is assumed.
		if (url.contains(".")) {
			int x = url.lastIndexOf(".");
			if (x < 0) {
				return ".jpg";
			} else {
				return (url.substring(x, url.length()));
			}
		}
		return ".jpg";
	}

	/** 比较两个url最后一个"/"之后的部分是否相同 */
	public boolean isSame(String url1, String url2) {
		// False only when neither URL has a slash. A URL without a slash is compared whole, since
		// lastIndexOf gives -1 and the cut starts at 0.
		if (url1.contains("/") || url2.contains("/")) {
		} else {
			return false;
		}
		url1 = url1.substring(url1.lastIndexOf("/") + 1, url1.length());
		url2 = url2.substring(url2.lastIndexOf("/") + 1, url2.length());
		if (url1.equals(url2)) {
			return true;
		}
		return false;
	}

	// －－－判断－－－－－－－
	private boolean isNull(String str) {
		// Whitespace-only strings count as null.
		if (str == null) {
			return true;
		} else {
			str = str.trim();
			if (str.equals("") || str == null) {
				return true;
			}
			return false;
		}
	}

	// －－－判断－－－－－－－
	private boolean isPdfUrl(String str) {
		// Matches ".pdf" anywhere in the text, ignoring letter case.
		if (str.toLowerCase().contains(".pdf")) {
			return true;
		} else {
			return false;
		}
	}

	// －－－－－－－－－文字过滤－－－－－－－－－
	public String TextFilter(String text) {

		// Only opening anchor tags and "</a>" are replaced, each with a space; other tags stay.
		String regEx_html = "<a[^>]+>"; // 定义HTML标签的正则表达式
		return text.replaceAll(regEx_html, " ").replace("</a>", " ");
	}

	public NewnewspaperConfig getNc() {
		return config;
	}

	/**
	 * Must be called before any method that reads the marker configuration.
	 */
	public void setNc(NewnewspaperConfig nc) {
		this.config = nc;
	}

}

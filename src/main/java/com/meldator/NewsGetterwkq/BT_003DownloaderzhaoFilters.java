/*
 * Implements the Filters contract for one newspaper site layout. It decides which anchors are page
 * links and which are article links, and which images are page thumbnails or in-article pictures.
 * It also extracts article text, author and subtitle from raw HTML. Several methods read the start
 * and stop markers held in nc, so setNc must be called before them. isNodeLink also limits links
 * to the region named by the shared SingletThings node markers. Anchor titles are reduced to plain
 * text by Html2Text, then split at a colon by getPageName and getPageNum.
 */
package com.meldator.NewsGetterwkq;

import com.meldator.WkqTools.wTools;
import com.meldator.interfaces.pojo.Filters;
import com.meldator.pojo.NewnewspaperConfig;
import com.meldator.pojo.News;
import com.meldator.pojo.PageNode;
import com.meldator.singlets.SingletThings;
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

public class BT_003DownloaderzhaoFilters implements Filters {

	/**
	 * Supplies the content, author, intro-title and subtitle markers; isContentImage,
	 * isContentImage1, getNewsText2, getAuthor and getFuTitle dereference it.
	 */
	private NewnewspaperConfig nc;

	/**
	 * Only getAuthor and getFuTitle use it, through getMiddleStr.
	 */
	private Tools tools = new Tools();

	/**
	 * Accepts an image only if its offset getX lies between the first start marker and the first
	 * stop marker after it, and only if its source does not name one of the listed decorative
	 * files.
	 */
	public String isContentImage1(final TagImg tagimg) {
		final Page page = tagimg.getPage();
		final String startTag = nc.getStartText().trim();
		final String stopTag = nc.getStoptext().trim();
		final int y = page.getPageStream().indexOf(startTag);
		// Searching from y makes z the stop marker that follows the start marker. If the stop
		// marker is absent, z is -1 and no image offset can pass the range test.
		final int z = page.getPageStream().indexOf(stopTag, y);// 从打开tag开始
		// 寻找关闭tag
		if (tagimg.getX() >= y && tagimg.getX() <= z) {
			final String t = tagimg.getHtmlSource();
			if (t.contains("fenxiang.jpg") || t.contains("msnqq.gif")
					|| t.contains("logo.jpg") || t.contains("rss.png")
					|| t.contains("brass.gif")) {
				return null;
			} else {
				return tagimg.getImgUrl().trim();
			}
		} else {
			return null;
		}
	}

	/*
	 * 判断是否有文中图片 return null表示没有！ return 地址字符串，表示有文中图片！
	 */
	@Override
	public String isContentImage(final TagImg tagimg) {
		final Page page = tagimg.getPage();
		final String startTag = nc.getStartText().trim();
		final String stopTag = nc.getStoptext().trim();
		final int y = page.getPageStream().indexOf(startTag);
		final int z = page.getPageStream().indexOf(stopTag, y);// 从打开tag开始
		// 寻找关闭tag
		if (tagimg.getX() >= y && tagimg.getX() <= z) {
			final String t = tagimg.getHtmlSource();
			// Only images whose source contains "/smrb/" count as article pictures; any other
			// image inside the range is rejected.
			if (t.contains("/smrb/")) {// 拿到图片标签 刨除其他所有乱七八糟的
				String lastCOde = tagimg.getImgUrl().trim();
				// The URL is trimmed by removing "l/smrb" and then any text that wTools.getleft
				// returns for the "shtm" and "smrb" markers.
				lastCOde = lastCOde.replace("l/smrb", "");

				System.out.println("1111____" + t);
				final wTools wtools = new wTools();
				final String laji = wtools.getleft(lastCOde, "shtm", "smrb");
				if (laji != null) {
					lastCOde = lastCOde.replace(laji, "");
					System.out.println("____" + lastCOde);
				}
				return lastCOde;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/*
	 * 判断是否是正文内的超链接 return null表示不是！ return 新闻对象，表示是正文中的一条新闻超链接！
	 */
	@Override
	public News isContentLink(final LinkTag link, final News n) {
		// An anchor counts as an article link only when its raw tag text contains both "title" and
		// "href".
		if (link.getText().contains("title")
				&& link.getText().contains("href")) {

			String title = "";
			// The title is the markup from the tag's start up to the first "</a>" after it, with
			// the tags stripped by Html2Text.
			final int start = link.getTagBegin();
			final int end = link.getPage().getText().indexOf("</a>", start);
			title = Html2Text(link.getPage().getText().substring(start, end));

			final News news = new News();
			news.setTitle(title);
			news.setWebSite((link.getLink().trim()));
			// isNull trims, so a whitespace-only title or URL also rejects the link.
			if (isNull(news.getTitle()) || isNull(news.getWebSite())) {
				return null;
			} else {
				return news;
			}
		} else {
			return null;
		}
	}

	/*
	 * 判断一个超链接是不是报纸版面的子链接 如果不是就返回null 要注意，有的报纸在正版版面有pdf的链接， 所以我要做个判断再跟这个版面联系起来
	 */
	@Override
	public PageNode isNodeLink(final LinkTag tag, final LinkTag pdfurl) {

		// 要再加一个限制：
		if (SingletThings.getInstance().getNodeStart() != null) {
			// When a node start marker is set, the whole tag must lie between the first node start
			// and the first node stop in the page. For example, with the start at 100 and the stop
			// at 900, a tag spanning 950–980 is rejected. The stop is searched from the page's
			// beginning, not from y.
			final int y = tag.getPage().getText().indexOf(
					SingletThings.getInstance().getNodeStart());
			final int z = tag.getPage().getText().indexOf(
					SingletThings.getInstance().getNodeStop());
			if (tag.getTagBegin() < y || tag.getTagEnd() > z) {
				return null;
			}
		}

		final PageNode pn = new PageNode();
		// Page links are recognised by the "pageLink" marker or by the inline style
		// "text-decoration:none" in the tag text.
		if (tag.getText().contains("pageLink")
				|| tag.getText().contains("text-decoration:none"))
		{

			String title = "";

			final String text = tag.getPage().getText();
			final int start = tag.getTagBegin();
			final int end = text.indexOf("</a>", start);

			title = Html2Text(text.substring(start, end));
			// pdfurl is a separate anchor whose link is kept only if its tag text contains ".pdf"
			// in any case. It must not be null, because getText is called on it.
			if (isPdfUrl(pdfurl.getText())) {
				pn.setPdfurl(pdfurl.getLink()); // 得到版面的PDF链接
			} else {
				pn.setPdfurl(null);
			}
			pn.setUrl(tag.getLink()); // 得到版面的URL
			// An anchor text such as "A01：Front" gives the name "Front" and the number "A01".
			pn.setPageName(getPageName(title.trim()));
			pn.setPageNum(getPageNum(title.trim()));

			// 如果一个PageNode对象不含有版面链接，或者版面号码，就基本上断定他不是一个有意义的版面？？
			if (isNull(pn.getUrl()) || isNull(pn.getPageNum())) {
				return null;
			} else {
				return pn;
			}

		} else {
			return null;
		}
	}

	/*
	 * 判断一个超链接内的图片是否是版面的小图片 return null表示 不是 return 图片地址表示是
	 */
	@Override
	public String isPageImage(final ImageTag url) {
		// A thumbnail is recognised by any one of three markers in the image tag text.
		if (url.getText().contains("PagePicMap")
				|| url.getText().contains("/smrb/")
				|| url.getText().contains("imgPageMap")) {
			return url.getImageURL().trim();
		} else {
			return null;
		}
	}

	// 关于版面对象的处理
	@Override
	public String getPageName(final String link) {

		// The full-width colon is tried first and the ASCII colon second. The name is everything
		// after the first separator found, trimmed.
		int x = link.indexOf("：");
		if (x < 0) {
			x = link.indexOf(":");
		}
		if (x < 0) {
			System.out
					.println("1截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！" + link + " @@@");
			return null;
		} else {
			return link.substring(x + 1, link.length()).trim();
		}
	}

	// 关于版面对象的处理
	@Override
	public String getPageNum(final String link) {
		// Mirrors getPageName, but returns the trimmed text before the separator.
		int y = link.indexOf("：");
		if (y < 0) {
			y = link.indexOf(":");
		}
		if (y < 0) {
			System.out
					.println("2截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！" + link + " @@@");
			return null;
		} else {
			return link.substring(0, y).trim();
		}
	}

	/**
	 * 输出html源码，去除html标签
	 *
	 * @param inputString
	 *            要过滤的html源码
	 * @return 过滤后纯内容，去除了html标签
	 */
	@Override
	public String Html2Text(final String inputString) {
		String htmlStr = inputString; // 含html标签的字符串
		// Paragraph boundaries become CRLF before the tags are stripped, so line breaks survive.
		htmlStr = htmlStr.replace("<P></P>", "\r\n");
		htmlStr = htmlStr.replace("</P><P>", "\r\n");

		// Non-breaking spaces are deleted rather than turned into spaces.
		htmlStr = htmlStr.replace("&nbsp;", "");

		htmlStr = htmlStr.trim();

		String textStr = "";

		try {
			final String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式
			// The second pattern removes a trailing "<" fragment that has no closing ">". The
			// first pattern cannot match such a fragment.
			final String regEx_html1 = "<[^>]+";

			final Pattern p_html = Pattern.compile(regEx_html,
					Pattern.CASE_INSENSITIVE);
			final Matcher m_html = p_html.matcher(htmlStr);
			htmlStr = m_html.replaceAll(""); // 过滤html标签

			final Pattern p_html1 = Pattern.compile(regEx_html1,
					Pattern.CASE_INSENSITIVE);
			final Matcher m_html1 = p_html1.matcher(htmlStr);
			htmlStr = m_html1.replaceAll(""); // 过滤html标签

			textStr = htmlStr;

			// Text from the first "if(pi" onward is cut off, but only when it is found after
			// position 0.
			final int i = textStr.indexOf("if(pi");
			if (i > 0) {

				textStr = textStr.substring(0, i);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}

		// Single quotes become "‘" in the returned text.
		return textStr.replace("'", "‘");
	}

	@Override
	public int getDatesum(final String startDate, final String stopDate) {
		// Dashes become slashes so that the Date(String) constructor can parse year-month-day
		// strings.
		final String start = startDate.replace("-", "/");
		final String stop = stopDate.replace("-", "/");
		int sum = 0;
		try {
			final Date dt1 = new Date(start);
			final Date dt2 = new Date(stop);
			final long l = dt2.getTime() - dt1.getTime();
			// Divides the millisecond gap into whole days, truncating toward zero. A 36-hour gap
			// gives 1, and a stop date before the start date gives a negative result. A parse
			// failure returns 0.
			sum = (int) (l / 60 / 60 / 1000 / 24);
		} catch (final Exception e) {
			return 0;
		}
		return sum;
	}

	@Override
	// 根据一个时间，和要生成url的格式字符串，生成url时间字符串
	public String getLinkdate(final Calendar cal, final String format) {
		// format = "yy年mm月dd日"
		final int x = format.indexOf("yy");
		final int y = format.indexOf("mm");
		final int z = format.indexOf("dd");

		final String xx = format.substring(x, y).replace("yy", "").trim();
		final String yy = format.substring(y, z).replace("mm", "").trim();

		final int year = cal.get(Calendar.YEAR);

		final int month = cal.get(Calendar.MONTH) + 1;
		final int day = cal.get(Calendar.DAY_OF_MONTH);

		String linkDate;
		linkDate = Integer.toString(cal.get(Calendar.YEAR));

		// Month and day are zero-padded to two digits.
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

	// 这个名字里有2的方法 只执行不包括段落提取的文章内容！！
	public String getNewsText2(final String page, final List listOfImageNum) {

		String l = "";
		String r = "";

		final String HtmlStream = page;

		l = nc.getStartText().trim();
		r = nc.getStoptext().trim();

		// Returns "" when either configured marker is missing from the page.
		if (!HtmlStream.contains(l) || !HtmlStream.contains(r)) {
			System.err.println("##%$$%%:非常严重的信息！！！！！ 找不到关键字  请查看");
			return "";
		}

		int px = 0;
		int py = 0;

		px = HtmlStream.indexOf(l);
		py = HtmlStream.indexOf(r, px);

		if (px < 0 || py < 0) {
			return "";
		}

		// Unlike getNewsText, the slice includes both the start marker and the stop marker.
		String link = HtmlStream.substring(px, py + r.length());
		String newsText = "";
		// TextFilter swaps anchor tags for spaces, and single quotes are then turned into double
		// quotes.
		newsText = TextFilter(link).trim().replace("'", "\"");

		return newsText;
	}

	@Override
	public String getNewsText(final String page, final List listOfImageNum) {

		String l = "";
		String r = "";

		String HtmlStream = page;

		// Holds start and stop markers in pairs at even and odd indexes. The first pair whose two
		// markers both appear decides the result.
		final ArrayList list = new ArrayList();

		final String oneL = "<!--enpcontent-->";
		final String oneR = "<!--/enpcontent-->";
		final String twoL = "<founder-content>";
		final String twoR = "</founder-content>";
		final String threeL = "<content>";
		final String threeR = "</content>";

		list.add(oneL);
		list.add(oneR);
		list.add(twoL);
		list.add(twoR);
		list.add(threeL);
		list.add(threeR);

		// 依次尝试每一对开始、结束标记
		for (int i = 0; i < list.size(); i += 2) {

			l = ((String) list.get(i)).trim();
			r = ((String) list.get(i + 1)).trim();

			if (!HtmlStream.contains(l) || !HtmlStream.contains(r)) {
				continue;
			} else {

				int px = 0;
				int py = 0;

				px = HtmlStream.indexOf(l);
				py = HtmlStream.indexOf(r, px);

				// When the stop marker appears only before the start marker, the method returns ""
				// at once and does not try the remaining pairs.
				if (px < 0 || py < 0) {
					return "";
				}

				// The slice keeps the opening marker and excludes the closing one.
				String link = HtmlStream.substring(px, py);
				String newsText = "";
				newsText = TextFilter(link).trim().replace("'", "\"");

				return newsText;

			}

		}

		return "";
	}

	// ********************新闻作者使用
	public String getAuthor(final String text) {

		String author = null;

		// Extraction is skipped only when both markers are unset. An exception from getMiddleStr
		// is logged and leaves author null.
		if (nc.getAuthorStart() == null && nc.getAuthorStop() == null) {
			return null;
		}
		try {
			author = tools.getMiddleStr(text, nc.getAuthorStart(),
					nc.getAuthorStop());
		} catch (final Exception e) {
			e.printStackTrace();
			System.err.println("获取作者的部分有问题！请检查是否存在问题！！");
		}

		return author;
	}

	// ********************新闻副标题用的设置
	public String getFuTitle(final String text) {

		String title = null;

		// The intro title is taken first, then the subtitle is appended after three spaces. If
		// only the subtitle is configured, it stands alone. If the subtitle lookup throws, the
		// intro title is kept.
		if (nc.getIntrotitleStart() != null && nc.getIntrotitleStop() != null) {

			try {
				title = tools.getMiddleStr(text,
						nc.getIntrotitleStart().trim(), nc.getIntrotitleStop()
								.trim());
			} catch (final Exception e) {
				e.printStackTrace();
				System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
			}
		}

		if (nc.getSubtitleStart() != null && nc.getSubtitleStop() != null) {

			try {
				title = (title == null ? "" : title + "   ")
						+ tools.getMiddleStr(text,
								nc.getSubtitleStart().trim(), nc
										.getSubtitleStop().trim());
			} catch (final Exception e) {
				e.printStackTrace();
				System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
			}
		}

		return title;
	}

	// ----------------对图片url的处理
	public String getImgName(final String url) {
		// Returns the last path segment, so "a/b/c.jpg" gives "c.jpg". A URL with no slash, such
		// as "photo.png", gives the default "pageImage.jpg".
		if (url.contains(".") || url.contains("/")) {
			int x = 0;
			x = url.lastIndexOf("/");

			if (x < 0) {
				return "pageImage.jpg";
			} else {
				return url.substring(x + 1, url.length());
			}
		} else {
			return "pageImage.jpg";
		}
	}

	public String getImgExtenName(final String url) {
		// 从url中得到图片的扩展名 ".jpg" ".bmp" 等
		if (url.contains(".")) {
			int x = 0;
			x = url.lastIndexOf(".");

			if (x < 0) {
				return ".jpg";
			} else {
				return url.substring(x, url.length());
			}
		} else {
			return ".jpg";
		}
	}

	// 比较传入的两个url是否表示同一个文件
	public boolean isSame(String url1, String url2) {

		// Returns false only when neither URL has a slash; otherwise the last segments are
		// compared. "a/x.jpg" and "b/x.jpg" are equal. A URL without a slash is compared whole.
		if (!url1.contains("/") && !url2.contains("/")) {
			return false;
		}

		url1 = url1.substring(url1.lastIndexOf("/") + 1, url1.length());
		url2 = url2.substring(url2.lastIndexOf("/") + 1, url2.length());

		if (url1.equals(url2)) {
			return true;
		} else {
			return false;
		}
	}

	// 判断是否是空
	private boolean isNull(String str) {
		// Null, empty and whitespace-only strings all count as blank.
		if (str == null) {
			return true;
		} else {
			str = str.trim();
			;
			if (str.equals("") || str == null) {
				return true;
			} else {
				return false;
			}
		}
	}

	private boolean isPdfUrl(final String str) {
		if (str.toLowerCase().contains(".pdf")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 去除文本中的超链接标签
	 *
	 * @param text
	 *            要过滤的文本
	 * @return 用空格替代超链接标签后的文本
	 */
	public String TextFilter(final String text) {
		// Only opening anchor tags and "</a>" are replaced; every other tag stays. Each is
		// replaced with a space so that neighbouring words do not merge.
		final String regEx_html = "<a[^>]+>"; // 定义超链接开始标签的正则表达式

		String htmlStr = text; // 含html标签的字符串
		htmlStr = htmlStr.replaceAll(regEx_html, " ").replace("</a>", " ");

		return htmlStr;
	}

	public NewnewspaperConfig getNc() {
		return nc;
	}

	public void setNc(final NewnewspaperConfig nc) {
		this.nc = nc;
	}

}

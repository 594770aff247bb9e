/*
 * Decides which links, images and text on scraped newspaper pages belong to articles or to
 * page-navigation nodes, using marker strings read from the NewnewspaperConfig in nc. setNc must
 * run before any method that reads nc, or those methods throw NullPointerException. The link
 * filters take a title by cutting the page source from the link's start to the next "</a>" and
 * stripping tags with Html2Text. Node titles are then split at a colon into page number and page
 * name. Article text is sliced out between marker pairs, and TextFilter replaces anchor tags in it
 * with spaces.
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

public class BT_001_01_zhaoFilters implements Filters
{
	// 类变量
	private NewnewspaperConfig nc;
	/**
	 * Shared helper that getAuthor and getFuTitle use to pull out the text between two markers.
	 */
	private Tools tools = new Tools();

	/**
	 * 判断此图片标签是否是新闻正文图片 根据图片所在的位置信息来判断
	 * 
	 * @param tagimg
	 *            图片标签
	 * @return 如果是新闻图片则返回图片地址，否则返回null
	 */
	@Override
	public String isContentImage(TagImg tagimg)
	{
		Page page = tagimg.getPage();

		String startTag = nc.getStartText().trim();
		String stopTag = nc.getStoptext().trim();
		// y is the start marker's offset; z is searched from y, so only a stop marker after the
		// start counts. If the stop marker is absent, z is -1 and every image at offset 0 or later
		// is rejected.
		int y = page.getPageStream().indexOf(startTag);
		int z = page.getPageStream().indexOf(stopTag, y);

		if (tagimg.getX() < y || tagimg.getX() > z)
		{
			return null;
		}
		else
		{
			String t = tagimg.getHtmlSource();
			// Decorative images inside the article window are dropped by file name.
			if (t.contains("fenxiang.jpg") || t.contains("msnqq.gif")
					|| t.contains("logo.jpg") || t.contains("rss.png")
					|| t.contains("brass.gif"))
			{
				return null;
			}
			else
			{
				return tagimg.getImgUrl().trim();
			}
		}
	}

	/**
	 * 过滤页面上面的新闻链接 设置新闻标题及其链接地址（websites）
	 * 
	 * @param link
	 *            需要过滤的原始链接
	 * @return News(封装到News) 过滤后的实体新闻，不是新闻链接则返回null
	 */
	@Override
	public News isContentLink(LinkTag link, News n)
	{
		// 先去除网页中不需要的link
		if (link.getLink()
				.contains("2009-06/05/content_1893585.htm"))
		{
			return null;
		}
		// 过滤新闻链接
		if (!link.getText().contains("content") && !link.getText().contains("renmrb") || link.getText().contains("pageLink")) {
			return null;
		}
		else
		{
			String title = "";
			/**
			 * 这样实现比较轻便快捷，可以获取标题
			 */
			int start = link.getTagBegin();
			// end is the first "</a>" after the tag start. If none follows, end is -1 and
			// substring throws StringIndexOutOfBoundsException.
			int end = link.getPage().getText().indexOf("</a>", start);
			title = Html2Text(link.getPage().getText().substring(start, end));
			// 图片里面嵌套链接，有可能获取rmrb_old等他乱七八糟的信息
			title = title.replace("<script>document.write(view(\"", "").replace("\"))</script>", "").trim();
			News news = new News();//提供过滤后的标题，去除HTML标签
			news.setTitle(title);
			news.setWebSite(link.getLink().trim());
			// A blank title or URL yields null, so the link is skipped.
			if (isNull(news.getTitle()) || isNull(news.getWebSite()))
			{
				return null;
			}
			return news;
		}
	}

	/**
	 * 过滤页面上面的"版面导航"栏目列表，去除和其他版面链接，得到自己所属版面的网页Url
	 * 
	 * @param tag
	 *            需要过滤的原始链接
	 * @param pdfurl
	 *            版面pdf链接
	 * @return PageNode(封装到PageNode) 过滤后的实体链接
	 */
	@Override
	public PageNode isNodeLink(LinkTag tag, LinkTag pdfurl)
	{
		if (nc.getNodeStart() != null && nc.getNodeStart().trim() != null)
		{
			// Keeps only links that begin at or after the node start marker and end at or before
			// the first node stop marker that follows it.
			int y = tag.getPage().getText().indexOf(nc.getNodeStart());
			int z = tag.getPage().getText().indexOf(nc.getNodeStop(), y);
			if (tag.getTagBegin() < y || tag.getTagEnd() > z)
				return null;
		}
		PageNode pn = new PageNode();

		// 只保留版面导航栏链接（含pageLink或node_）
		if (tag.getText().contains("pageLink") || tag.getText().contains("node_"))
		{
			String title = "";
			/**
			 * 这样实现比较轻便快捷，可以获取标题
			 **/
			String text = tag.getPage().getText();
			int start = tag.getTagBegin();
			int end = text.indexOf("</a>", start);// 获取部分链接文本代码
			// 获取标题
			title = Html2Text(text.substring(start, end));
			// 生成pdf的链接地址
			if (isPdfUrl(pdfurl.getText()))
			{
				pn.setPdfurl(pdfurl.getLink());// 设置版面pdf的地址
			}
			else
				pn.setPdfurl(null);
			pn.setUrl(tag.getLink());		// 设置版面的链接地址
			// For a title "3:Local: News", the page number is "3" and the page name is "Local:
			// News".
			pn.setPageName(getPageName(title.trim()));
			pn.setPageNum(getPageNum(title.trim()));	
			// A title without any colon gives a null page number, so the node is discarded.
			if (isNull(pn.getUrl()) || isNull(pn.getPageNum()))
			{
				return null;
			}
			return pn;
		}
		return null;
	}

	/**
	 * 判断此图片是否是版面图片 根据图片标签的特有信息来判断
	 * 
	 * @param url
	 *            需要过滤的图片标签
	 * @return 如果是版面图片则返回图片地址，否则返回null
	 */
	@Override
	public String isPageImage(ImageTag url)
	{
		// Page images are recognized only by "PagePicMap" or "imgPage" in the tag text.
		if (url.getText().contains("PagePicMap") || url.getText().contains("imgPage"))
			return url.getImageURL().trim();
		else
			return null;
	}

	/**
	 * 提取版面名称
	 * 
	 * @param link
	 *            需要过滤的链接字符串
	 * @return String 版面名称
	 */
	@Override
	public String getPageName(String link)
	{
		// The full-width colon is looked for first, then the ASCII colon. Only the first
		// occurrence splits the text.
		int x = link.indexOf("：");
		if (x < 0)
		{
			x = link.indexOf(":");
		}
		if (x < 0)
		{
			System.out.println("1截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！" + link + " @@@");
			return null;
		}
		return link.substring(x + 1, link.length()).trim();
	}

	/**
	 * 提取版面号码
	 * 
	 * @param link
	 *            需要过滤的链接字符串
	 * @return String 版面号码
	 */
	@Override
	public String getPageNum(String link)
	{
		// Uses the same split as getPageName but returns the part before the colon.
		int y = link.indexOf("：");
		if (y < 0)
		{
			y = link.indexOf(":");
		}
		if (y < 0)
		{
			System.out.println("2截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！" + link + " @@@");
			return null;
		}
		return link.substring(0, y).trim();
	}

	/**
	 * html转text文本，是支持中文标签的
	 * 
	 * @param inputString
	 *            含html标签的字符串
	 * @return String text
	 */
	@Override
	public String Html2Text(String inputString)
	{

		String htmlStr = inputString; // 含html标签的字符串
		// Paragraph boundaries become CRLF before the tags are stripped, so line breaks survive.
		// Only these exact uppercase forms match.
		htmlStr = htmlStr.replace("<P></P>", "\r\n");
		htmlStr = htmlStr.replace("</P><P>", "\r\n");
		htmlStr = htmlStr.replace("&nbsp;", "");
		htmlStr = htmlStr.trim();
		String textStr = "";
		try
		{
			String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式
			// After complete tags are removed, this pattern erases a leftover "<..." fragment up
			// to the next ">" or the end of the string. For example, "abc<b" becomes "abc".
			String regEx_html1 = "<[^>]+";
			Pattern p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
			Matcher m_html = p_html.matcher(htmlStr);
			htmlStr = m_html.replaceAll(""); // 过滤html标签
			Pattern p_html1 = Pattern.compile(regEx_html1, Pattern.CASE_INSENSITIVE);
			Matcher m_html1 = p_html1.matcher(htmlStr);
			htmlStr = m_html1.replaceAll(""); // 过滤html标签
			textStr = htmlStr;
			int i = textStr.indexOf("if(pi");
			// Cuts off trailing script text starting with "if(pi", unless it starts at position 0.
			if (i > 0)
			{
				textStr = textStr.substring(0, i);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// 返回处理之后的文本结果
		return textStr.replace("'", "‘");
	}

	/**
	 * 获取起始日期与终止日期之间的天数间隔 如果为0，说明是当天截止日期，否则是相隔天数
	 * 
	 * @param startDate
	 *            起始日期
	 * @param stopDate
	 *            终止日期
	 * @return int sum
	 */
	@Override
	public int getDatesum(String startDate, String stopDate)
	{
		// Dashes become slashes so that Date(String) can parse "2009-06-05" as "2009/06/05".
		startDate = startDate.replace("-", "/");
		stopDate = stopDate.replace("-", "/");
		int sum = 0;
		Date dt1;
		Date dt2;
		try
		{
			dt1 = new Date(startDate);
			dt2 = new Date(stopDate);
			long l = dt2.getTime() - dt1.getTime();
			// Divides the millisecond difference by 1000*60*60*24 and truncates. For example,
			// 2009/06/01 to 2009/06/05 is 345600000 ms, giving 4. Reversed dates give a negative
			// count, and unparseable input gives 0.
			sum = (int) ((((l / 60) / 60) / 1000) / 24);
		}
		catch (Exception e)
		{
			sum = 0;
		}
		return sum;
	}

	/**
	 * 获取此网站年份+月份+日期（具体几号）的字符串 用来补全链接地址，具体每个网站的url格式不同
	 * 
	 * @param cal
	 *            Calendar日历对象
	 * @param format
	 *            url规则下年。月。日用什么做分割符 /
	 * @return String yearAndMonthAndDay的字符串
	 */
	@Override
	public String getLinkdate(Calendar cal, String format)
	{
		// The markers must appear in the order yy, mm, dd, or substring throws. For format
		// "yy-mm/dd", x=0, y=3, z=6, so xx="-" and yy="/". February 11, 2008 then becomes
		// "2008-02/11".
		int x = format.indexOf("yy");
		int y = format.indexOf("mm");
		int z = format.indexOf("dd");
		// 年份月份分隔符
		String xx = format.substring(x, y).replace("yy", "").trim();
		String yy = format.substring(y, z).replace("mm", "").trim();
		// 此网站 浓缩字符串 2008/02/11 对应字符串20080211
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based. Month and day are padded to two digits; the year is not
		// padded.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);
		String linkDate = Integer.toString(cal.get(Calendar.YEAR));
		if (month < 10)
		{
			linkDate += xx + "0" + String.valueOf(month);
		}
		else
		{
			linkDate += xx + String.valueOf(month);
		}
		if (day < 10)
		{
			linkDate += yy + "0" + String.valueOf(day);
		}
		else
		{
			linkDate += yy + String.valueOf(day);
		}
		return linkDate.trim();
	}

	/**
	 * 获取新闻的正文内容
	 * 
	 * @param page
	 *            新闻网页的源代码
	 * @return String 新闻内容字符串
	 */
	public String getNewsText2(String page, List listOfImageNum)
	{
		String HtmlStream = page;
		String l = nc.getStartText().trim();
		String r = nc.getStoptext().trim();
		if (HtmlStream.contains(l) && HtmlStream.contains(r))
		{
			int px = 0, py = 0;
			px = HtmlStream.indexOf(l);
			// py is -1 when the stop marker appears only before the start marker.
			py = HtmlStream.indexOf(r, px);
			if (px < 0 || py < 0)
			{
				return "";
			}
			else
			{
				// The slice keeps both the start marker and the stop marker.
				String link = HtmlStream.substring(px, py + r.length());
				String newsText = TextFilter(link).trim().replace("'", "\"");
				return newsText;
			}
		}
		else
		{
			System.err.println("##%$$%%:非常严重的信息！！！！！ 找不到关键字  请查看");
			return "";
		}
	}

	/**
	 * Tries three fixed marker pairs, stored left then right at even and odd indexes. The first
	 * pair with both markers present decides the result. The slice keeps the opening marker but
	 * drops the closing one.
	 */
	@Override
	public String getNewsText(String page, List listOfImageNum)
	{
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
		for (int i = 0; i < list.size(); i += 2)
		{
			String l = ((String) list.get(i)).trim();
			String r = ((String) list.get(i + 1)).trim();
			if (HtmlStream.contains(l) && HtmlStream.contains(r))
			{
				int px = 0, py = 0;
				px = HtmlStream.indexOf(l);
				py = HtmlStream.indexOf(r, px);
				// When the closing marker appears only before the opening one, the method returns
				// "" without trying the later pairs.
				if (px < 0 || py < 0)
				{
					return "";
				}
				else
				{
					String link = HtmlStream.substring(px, py);
					String newsText = TextFilter(link).trim().replace("'", "\"");
					return newsText;
				}
			}
		}

		return "";
	}

	/**
	 * 获取新闻的文章作者
	 * 
	 * @param text
	 *            新闻内容的文本
	 * @return String 此新闻的作者
	 */
	public String getAuthor(String text)
	{
		String author = null;
		// 这两个说明设计这个新闻网站时候不想体现出来这个文章作者
		if (nc.getAuthorStart() == null && nc.getAuthorStop() == null)
		{
			return null;
		}
		try
		{
			author = tools.getMiddleStr(text, nc.getAuthorStart(), nc.getAuthorStop());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.err.println("获取作者的部分有问题！请检查是否存在问题！！");
		}
		return author;
	}

	/**
	 * 获取新闻的副标题（引题和副标题）
	 * 
	 * @param text
	 *            新闻内容的文本
	 * @return String 此新闻的副标题
	 */
	public String getFuTitle(String text)
	{
		String title = null;
		// 获取引题部分
		if (nc.getIntrotitleStart() != null && nc.getIntrotitleStop() != null)
		{
			try
			{
				title = tools.getMiddleStr(text, nc.getIntrotitleStart().trim(), nc.getIntrotitleStop().trim());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
			}
		}
		// 获取副标题部分
		if (nc.getSubtitleStart() != null && nc.getSubtitleStop() != null)
		{
			try
			{
				String subtitle = tools.getMiddleStr(text, nc.getSubtitleStart().trim(), nc.getSubtitleStop().trim());
				// When both are found, the intro title and subtitle are joined with three spaces.
				// If only one is found, it is returned alone. A failed intro lookup still lets the
				// subtitle through.
				title = title == null ? subtitle : title + "   " + subtitle;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
			}
		}
		return title;
	}

	/**
	 * 获取图片名称
	 * 
	 * @param url
	 *            版面图片链接
	 * @return String 图片名称
	 */
	public String getImgName(String url)
	{
		// 针对URL里面无图片名字的处理方法
		if (!url.contains(".") && !url.contains("/"))
		{
			return "pageImage.jpg";
		}
		int x = url.lastIndexOf("/");
		if (x < 0)
		{
			return "pageImage.jpg";
		}
		return url.substring(x + 1, url.length());
	}

	/**
	 * 获得图片的扩展名
	 * 
	 * @param url
	 *            版面图片链接
	 * @return String 图片扩展名
	 */
	public String getImgExtenName(String url)
	{
		// 针对URL里面无扩展名的处理方法
		if (url.contains("."))
		{
			// The extension includes the dot taken at the last "." in the URL. For example,
			// "p/1.png" gives ".png".
			int x = url.lastIndexOf(".");
			if (x < 0)
			{
				return ".jpg";
			}
			return url.substring(x, url.length());
		}
		else
		{
			return ".jpg";
		}
	}

	/**
	 * 判断版面链接和新闻链接是否含有相同的文件名称
	 * 
	 * @param url1
	 *            第一个链接
	 * @param url2
	 *            第二个链接
	 * @return boolean 判断是否相同
	 */
	public boolean isSame(String url1, String url2)
	{
		// Returns false only when neither URL has a slash. Otherwise lastIndexOf returns -1 for a
		// URL without one, and +1 keeps that whole string. For example, "a/x.htm" and "b/x.htm"
		// are the same.
		if (!url1.contains("/") && !url2.contains("/"))
		{
			return false;
		}
		url1 = url1.substring(url1.lastIndexOf("/") + 1, url1.length());
		url2 = url2.substring(url2.lastIndexOf("/") + 1, url2.length());
		if (url1.equals(url2))
		{
			return true;
		}
		return false;
	}

	/**
	 * Null and whitespace-only strings both count as empty.
	 */
	private boolean isNull(String str)
	{
		if (str == null)
		{
			return true;
		}
		else
		{
			str = str.trim();
			if (str.equals("") || str == null)
			{
				return true;
			}
			return false;
		}
	}

	private boolean isPdfUrl(String str)
	{
		if (str.toLowerCase().contains(".pdf"))
			return true;
		else
			return false;
	}

	public String TextFilter(String text)
	{
		// Opening anchors with attributes and closing anchors become spaces. A bare "<a>" does not
		// match, because [^>]+ needs at least one character.
		String regEx_html = "<a[^>]+>"; // 定义<a>标签的正则表达式
		return text.replaceAll(regEx_html, " ").replace("</a>", " ");
	}

	public NewnewspaperConfig getNc()
	{
		return nc;
	}

	/**
	 * Must be called before the methods that read nc.
	 */
	public void setNc(NewnewspaperConfig nc)
	{
		this.nc = nc;
	}
}

/*
 * Helpers for scraping an online newspaper's pages after htmlparser has parsed them. They pick out
 * article links, page links paired with an adjacent PDF link, page images and content images from
 * LinkTag and ImageTag objects, and they cut article body text out from between marker strings.
 * Link titles come from slicing the page source from the tag's start to the next "</a>" and
 * stripping the markup with Html2Text; page titles are then split at a colon into a page number
 * and a name. isNodeLink and getNewsText2 read the config held in nc, so setNc must be called
 * before them or they throw a NullPointerException.
 */
package com.meldator.newsbak2;

import com.meldator.pojo.NewnewspaperConfig;
import com.meldator.pojo.News;
import com.meldator.pojo.PageNode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;

public class zhaoFilters_xwhb20101127 {
	
	/**
	 * Supplies the node-area markers and the start and stop body markers; it stays null until
	 * setNc is called.
	 */
	private NewnewspaperConfig nc;
	
	 /**
     * 判断图片url是否为正文图片
     *
     * @param tagimg LinkTag类型对象
     * @return 图片网址
     */
	public String isContentImage(LinkTag tagimg) {
        // 获取地址
        String t = tagimg.getText();
        // A URL is a candidate only if the tag text contains "/res/" or "images"; the listed
        // decorative file names are rejected even then.
        if(t.contains("/res/")||t.contains("images")){
            // 去除源文件标记判断
            if (t.contains("fenxiang.jpg") || t.contains("msnqq.gif")
                    || t.contains("logo.jpg") || t.contains("rss.png")
                    || t.contains("brass.gif")) {
                // 若监测到为无关链接，返回null
                return null;
            }
            return tagimg.getLink().trim();
        }
        return null;
    }
	
	 /**
     * 判断是否为正文链接
     *
     * @param link 链接对象
     * @param n 当前版面的News对象
     * @return 是正文链接则返回News对象，否则返回null
     */
	public News isContentLink(LinkTag link,News n) {
		// 获取指定链接的a标志中的显示文本 为页面名称                              
		if(link.getText().contains("content")){
			String title = "";
			// The title is the source text from this tag up to the next "</a>". If no "</a>"
			// follows, end is -1 and substring throws StringIndexOutOfBoundsException.
			int start = link.getTagBegin();
			int end = link.getPage().getText().indexOf("</a>", start);	
			title = Html2Text(link.getPage().getText().substring(start,end));
			News news = new News();
			news.setTitle(title);
			// 获取指定链接的href标志 为新闻链接
			news.setWebSite(link.getLink().trim());
			// The item is kept only when both the title and the href are non-blank after trimming.
			if (!isNull(news.getTitle()) && !isNull(news.getWebSite())) {
				return news;
			} else {
				return null;
			}
		}else {
			return null;
		}

	}
	
	 /**
     * 判断是否为版面链接,该类型方法被多版报纸的显示文本不易分辨时采用，目的是要求超链接前后配对，即pdf与网页链接要相邻。
     * @param tag 版面HTML超链接对象
     * @param pdfurl 对应版面的pdf文件，要求与tag链接相邻
     * @return 版面结点对象，不满足条件返回null
     */
	public PageNode isNodeLink(LinkTag tag,LinkTag pdfurl) {
		if (nc.getNodeStart() != null) {
			// The link must lie between the first start marker and the next stop marker after it.
			// If the start marker is missing, y is -1 and indexOf scans from the beginning.
			int y = tag.getPage().getText().indexOf(nc.getNodeStart());
			int z = tag.getPage().getText().indexOf(nc.getNodeStop(), y);
			// 以得到的int值比较是否在指定区间
			if (tag.getTagBegin() < y || tag.getTagEnd() > z) {// 超链接的信息是从中得到的
				return null;
			}
		}
		PageNode pn = new PageNode();
		// 获取指定链接的a标志中的显示文本 为版面标题名称和编号
		if(tag.getText().contains("pageLink")||tag.getText().contains("node_")){
			String title = "";
			String text = tag.getPage().getText();
			int start = tag.getTagBegin();
			int end = text.indexOf("</a>", start);
			
			title = Html2Text(text.substring(start,end));
				// 相邻链接为pdf文件时记录pdf地址
			if (isPdfUrl(pdfurl.getText())) {
					pn.setPdfurl(pdfurl.getLink());
				} else {
					pn.setPdfurl(null);
				}
				pn.setUrl(tag.getLink());
				// For "A0：总编印象" the name becomes "总编印象" and the number becomes "A0".
				pn.setPageName(getPageName(title.trim()));
				pn.setPageNum(getPageNum(title.trim()));
				// The page name may be null; only the URL and the page number are required.
				if (!isNull(pn.getUrl()) && !isNull(pn.getPageNum())) {
					return pn;
				}
		} 
		return null;
	}

	 /**
     * 判断是否是版面的图片，并返回该图片的绝对路径
     * @param url 页面中的图片标签对象
     * @return 版面图片绝对路径
     */
	public String isPageImage(ImageTag url) {
		if (url.getText().contains("PagePicMap")||url.getText().contains("imgPage")) {	
			return url.getImageURL().trim();
		} else {
			return null;
		}
	}

	 /**
     * 从字符串中把版面的名称截取出来
     *@param link 形如 A0：总编印象 的版面标题
     * @return 版面名称
     */
	public String getPageName(String link) {
		// The full-width colon is tried first, then the ASCII colon, and the first occurrence
		// splits the title. For "A0：总编印象", x is 2 and the rest after it is returned.
		int x = link.indexOf("：");
		if (x < 0) {
			x = link.indexOf(":");
		}
		if (x < 0) {
			System.out.println("1截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！" + link
					+ " @@@");
			return null;
		} else {
			return link.substring(x + 1, link.length()).trim();
		}
	}

	 /**
     * 从字符串中把版面的编号取出
     *@param link 形如 A0：总编印象 的版面标题
     * @return版面编号
     */
	public String getPageNum(String link) {
		// Uses the same separator rule as getPageName but keeps the part before the colon, so
		// "A0：总编印象" gives "A0".
		int y = link.indexOf("：");
		if (y < 0) {
			y = link.indexOf(":");
		}
		if (y < 0) {
			System.out.println("2截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！" + link
					+ " @@@");
			return null;
		} else {
			return link.substring(0, y).trim();
		}
	}

	 /**
     * 去除字符串中的Html标签
     * @param inputString Html字符串
     * @return 去除Html标签后的字符串
     */
	public String Html2Text(String inputString) {
		String htmlStr = inputString; // 含html标签的字符串
		// Paragraph boundaries become CRLF before tag stripping so the line breaks survive it.
		htmlStr = htmlStr.replace("<P></P>", "\r\n");
		htmlStr = htmlStr.replace("</P><P>", "\r\n");
		htmlStr = htmlStr.replace("&nbsp;", "");
		htmlStr = htmlStr.trim();
		String textStr = "";
		java.util.regex.Pattern p_html;
		java.util.regex.Matcher m_html;
		try {
			String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式
			String regEx_html1 = "<[^>]+"; // 定义HTML标签的正则表达式
			p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
			m_html = p_html.matcher(htmlStr);
			htmlStr = m_html.replaceAll(""); // 过滤html标签

			// The second pass removes an unclosed tag fragment, such as a trailing "<span" left by
			// the slicing.
			p_html = Pattern.compile(regEx_html1, Pattern.CASE_INSENSITIVE);
			m_html = p_html.matcher(htmlStr);
			htmlStr = m_html.replaceAll(""); // 过滤html标签

		textStr = htmlStr;
		// Everything from "if(pi" onward is dropped; a match at index 0 is kept because the test
		// is i>0.
		int i = textStr.indexOf("if(pi");
		if(i>0){
			textStr = textStr.substring(0, i);
		}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Every ASCII apostrophe in the result is replaced by the full-width quote ‘.
		return (textStr).replace("'", "‘");
	}

	 /**
     * 获取两个日期间的间隔天数
     * @param startDate 开始日期
     * @param stopDate 结束日期
     * @return 日期间隔天数（int）
     */
	public int getDatesum(String startDate, String stopDate) {
		// Dashes become slashes so the deprecated Date(String) parser accepts input like
		// "2010-11-27".
		String start = startDate.replace("-", "/");
		String stop = stopDate.replace("-", "/");
		int sum = 0;
		try {
			Date dt1 = new Date(start);
			Date dt2 = new Date(stop);
			long l = dt2.getTime() - dt1.getTime();
			// The milliseconds are truncated to whole days: 2010/11/27 to 2010/11/30 is 259200000
			// ms, which gives 3.
			sum = (int) (l / 60 / 60 / 1000 / 24);
		} catch (Exception e) {
              
			// Unparsable dates return 0, which looks the same as two equal dates.
			return 0;
		}
		return sum;
	}

	 /**
     * 按给出的日期格式，加工得到格式化后的日期字符串
     * @param cal 初始Calendar对象
     * @param format 日期格式字符串
     * @return 按该格式和该Calendar对象合成后的日期字符串
     */

	public String getLinkdate(Calendar cal, String format) {
		// The format must contain "yy", "mm" and "dd" in that order, with the separators between
		// them. For "yyyy-mm-dd", x=0, y=5 and z=8, so both separators are "-", and 27 November
		// 2010 gives "2010-11-27".
		int x = format.indexOf("yy");
		int y = format.indexOf("mm");
		int z = format.indexOf("dd");
		String xx = format.substring(x, y).replace("yy", "").trim();
		String yy = format.substring(y, z).replace("mm", "").trim();
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, hence the +1. The year is always written in full, whatever
		// the number of y's.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);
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

	public String getNewsText2(String page, List listOfImageNum) {
		String HtmlStream = page;
		String l = nc.getStartText().trim();
		String r  = nc.getStoptext().trim();
    	// The returned block runs from the configured start marker through the end of the stop
    	// marker, with both markers included.
    	if (HtmlStream.contains(l) && HtmlStream.contains(r)) {
    		int px = 0;
        	int py = 0;
        	px = HtmlStream.indexOf(l);
        	py = HtmlStream
        			.indexOf(r, px);
        	// Both markers are known to exist, but py is -1 when the stop marker appears only
        	// before the start marker.
        	if (px < 0 || py < 0) {
        		return "";

        	}else{
        	String link = HtmlStream.substring(px, py + r.length());
        	String newsText = link.trim().replace("'", "\"");
        	return newsText;
        	}
    	}
    	else {
			// When a marker is missing, the message goes to stderr and the caller gets an empty
			// string.
			System.err.println("##%$$%%:非常严重的信息！！！！！ 找不到关键字  请查看");
			return "";
    	}
	}
	
	 /**
     * 获取页面的正文信息
     *
     * @param page url页面的源码的字符串型
     * @param listOfImageNum 正文图片数量
     * @return 正文新闻文本
     */
	public String getNewsText(String page, List listOfImageNum) {
		String HtmlStream = page;

		// The list holds opening and closing markers in pairs, which are tried in order. The first
		// pair whose two markers are both present decides the result.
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

		for (int i = 0; i < list.size(); i += 2) {
			String l = (String) list.get(i);
			l = l.trim();
			String r = (String) list.get(i + 1);
			r = r.trim();
			if (HtmlStream.contains(l) && HtmlStream.contains(r)) {
				int px = 0;
				int py = 0;
				px = HtmlStream.indexOf(l);
				py = HtmlStream.indexOf(r, px);
				// A closing marker found only before the opening one returns "" without trying the
				// later pairs.
				if (px < 0 || py < 0) {
					return "";

				}
				// The slice keeps the opening marker but not the closing one; TextFilter then
				// removes the anchor tags.
				String link = HtmlStream.substring(px, py);
				String newsText = TextFilter(link).trim().replace("'", "\"");

				return newsText;
			}
		}
		return "";
	}

	 /**
     * 获取指定图片地址的图片名称
     *
     * @param url 指定图片地址链接
     * @return 图片名称
     */
	public String getImgName(String url) {
		if (!url.contains(".") && !url.contains("/")) {
			return "pageImage.jpg";
		}
		int x = url.lastIndexOf("/");
		if (x < 0) {
			return "pageImage.jpg";
		} else {
			return url.substring(x + 1, url.length());
		}
	}
	
	 /**
     * 获取指定图片网址的图片扩展名
     *
     * @param url 指定图片网址
     * @return 图片扩展名（包括.）不存在返回.jpg
     */
	public String getImgExtenName(String url) {
		if (url.contains(".")) {
			// Takes the text from the last dot, so "a.tar.gz" gives ".gz".
			int x = url.lastIndexOf(".");
			if (x < 0) {
				return ".jpg";
			} else {
				return url.substring(x, url.length());
			}
		}
		return ".jpg";
	}

	
	 /**
     * 判断两个图片网址是否同一张图
     *
     * @param url1 第一张图片网址
     * @param url2 第二张图片网址
     * @return 是否为同一图片bool类型
     */
	public  boolean isSame(String url1, String url2) {
		// Returns false only when neither URL has a slash; otherwise it compares the file names
		// after the last slash, so "a/x.jpg" and "b/x.jpg" count as the same.
		if (!url1.contains("/") && !url2.contains("/")) {
			return false;
		}
		url1 = url1.substring(url1.lastIndexOf("/")+1, url1.length());
		url2 = url2.substring(url2.lastIndexOf("/")+1, url2.length());
		if(url1.equals(url2)){
			return true;
		}else{
		return false;
		}
	}

	
	 /**
     * 判断指定字符串是否为空
     *
     * @param str 指定字符串
     * @return 是否为空的bool类型
     */
	private boolean isNull(String str) {
		if (str == null) {
			return true;
		}
		// A string of only whitespace counts as empty.
		str = str.trim();
		if (!str.equals("") && str != null) {
			return false;
		}
		return true;
	}

	 /**
     * 判断指定字符串是否为pdf文件网址
     *
     * @param str 指定字符串
     * @return 是否为pdf网址的bool类型
     */
	private boolean isPdfUrl(String str) {
		if (str.toLowerCase().contains(".pdf")) {
			return true;
		}
		return false;
	}

	 /**
     * 过滤正文中的超链接
     *
     * @param text 指定字符串
     * @return 过滤后的字符串
     */
	public String TextFilter(String text) {
		String regEx_html = "<a[^>]+>"; // 定义超链接标签的正则表达式
		// Opening anchor tags and "</a>" are each replaced by a space so neighbouring words stay
		// apart. The match is case-sensitive, so "<A" is left alone.
		text = text.replaceAll(regEx_html, " ");
		text = text.replace("</a>", " ");
		return text;
	}

	public NewnewspaperConfig getNc() {
		return nc;
	}

	public void setNc(NewnewspaperConfig nc) {
		this.nc = nc;
	}
}

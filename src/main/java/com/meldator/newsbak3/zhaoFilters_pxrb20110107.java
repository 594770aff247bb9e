/*
 * Filters pages of one newspaper site for a crawler. It picks out article images, article links,
 * page-menu links with an optional PDF link, and page images, and it cuts article text, author and
 * subtitles out of raw HTML. Most methods look for start and stop markers read from the
 * NewnewspaperConfig in nc, so setNc must run before any method that reads nc. Link titles are
 * stripped of tags by Html2Text, and menu titles are split at a colon into page number and page
 * name.
 */
package com.meldator.newsbak3;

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

public class zhaoFilters_pxrb20110107 implements Filters {
	
	/**
	 * Supplies every start and stop marker used below and stays null until setNc is called.
	 */
	private NewnewspaperConfig nc;

	private Tools tools = new Tools();

	/**
	 * 取得网页正文图片，去除非正文图片，如果不是图片地址，返回null
	 * 
	 * @param tagimg
	 *            标签对象
	 * @return
	 */
	@Override
	public String isContentImage(TagImg tagimg) {
		Page page = tagimg.getPage();
		String startTag = (nc.getStartText()).trim();
		String stopTag = (nc.getStoptext()).trim();
		// An image counts as body content only when its position lies between the first start
		// marker and the first stop marker after it; if the start marker is absent, y is -1 and
		// the stop marker is searched from the start of the page.
		int y = page.getPageStream().indexOf(startTag);
		int z = page.getPageStream().indexOf(stopTag, y);
		if (tagimg.getX() >= y && tagimg.getX() <= z) {
			// 去掉无用的图片
			String t = tagimg.getHtmlSource();
			// Images whose HTML names one of these decoration files are dropped even inside the
			// body.
			if (t.contains("fenxiang.jpg") || t.contains("msnqq.gif")
					|| t.contains("logo.jpg") || t.contains("rss.png")
					|| t.contains("brass.gif")) {
				return null;
			} else
				return tagimg.getImgUrl().trim();
		} else
			return null;
	}

	/**
	 * 取得网页正文链接，去除非正文链接，如果不是链接地址，返回null
	 * 
	 * @param link
	 *            Link标签对象
	 * @param n
	 *            保存索引对象
	 * @return
	 */
	@Override
	public News isContentLink(LinkTag link, News n) {
		// This single article path is always rejected.
		if(link.getLink().contains("2009-06/05/content_1893585.htm"))
			return null;
		// Only links whose tag text contains "content" are treated as article links.
		if (!link.getText().contains("content")) {
			return null;
		} else {
			String title = "";
			int start = link.getTagBegin();
			// The title runs from the tag start to the next closing anchor; if no "</a>" follows,
			// end is -1 and substring throws.
			int end = link.getPage().getText().indexOf("</a>", start);
			title = Html2Text(link.getPage().getText().substring(start, end));
			News news = new News();
			news.setTitle(title);
			news.setWebSite(link.getLink().trim());
			// An article is returned only when both its title and its URL are non-blank after
			// trimming.
			if (isNull(news.getTitle()) == false
					&& isNull(news.getWebSite()) == false)
				return news;
			else
				return null;
		}
	}

	/**
	 * 判断 菜单栏链接，如果不是菜单栏链接，返回null
	 * 
	 * @param tag
	 *            Link标签对象
	 * @return
	 */
	@Override
	public PageNode isNodeLink(LinkTag tag,LinkTag pdfurl) {
		
			// When a menu start marker is configured, the link must lie between that marker and
			// the next stop marker, or it is rejected.
			if(nc.getNodeStart()!=null && nc.getNodeStart().trim()!=null){
				
				int y = tag.getPage().getText().indexOf(nc.getNodeStart());
				int z = tag.getPage().getText().indexOf(nc.getNodeStop(), y);
				
				if(tag.getTagBegin()<y || tag.getTagEnd()>z)
					return null;
			}
			
			
			
		PageNode pn = new PageNode();
		// Menu links are recognised by "pageLink" or "node_" in their tag text.
		if (tag.getText().contains("pageLink") == false && tag.getText().contains("node_") == false) {
			return null;
		} else {
			String title = "";
			String text = tag.getPage().getText();
			int start = tag.getTagBegin();
			int end = text.indexOf("</a>", start);
			title = Html2Text(text.substring(start, end));
			
			// The companion link's URL is kept as the PDF address only when its tag text mentions
			// ".pdf", in any letter case.
			if(isPdfUrl(pdfurl.getText()))
				pn.setPdfurl(pdfurl.getLink());
			else
				pn.setPdfurl(null);
			
			pn.setUrl(tag.getLink());
			// A title such as "A1:News" gives page number "A1" and page name "News".
			pn.setPageName(getPageName(title.trim()));
			pn.setPageNum(getPageNum(title.trim()));
			// A title without a colon gives a null page number, so the node is dropped.
			if (isNull(pn.getUrl()) == false && isNull(pn.getPageNum()) == false)
				return pn;
			else
				return null;
		}

	}

	/**
	 * 判断ImageTag所代表的地址是不是报纸版面图（疑似）如果不是，返回null
	 * 
	 * @param url
	 *            IamgeTag标签对象
	 * @return
	 */
	@Override
	public String isPageImage(ImageTag url) {
		// Page images are recognised by "PagePicMap" or "imgPage" in their tag text.
		if ((url.getText().contains("PagePicMap") == false) && (url.getText().contains("imgPage") == false)) {
			return null;
		} else {
			return url.getImageURL().trim();
		}
	}

	/**
	 * 获取网页中版面的名称
	 * 
	 * @param link
	 *            网页中用于链接版面的Html链接
	 * @return
	 */
	@Override
	public String getPageName(String link) {
		// The full-width colon is tried first, then the ASCII colon; the name is everything after
		// the first separator found, trimmed.
		int x = link.indexOf("：");
		if (x < 0)
			x = link.indexOf(":");
		if (x < 0) {
			System.out.println("1截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！" + link+" @@@");
			return null;
		} else
			return link.substring(x + 1, link.length()).trim();
	}

	@Override
	public String getPageNum(String link) {
		// Same separator search as getPageName, but this returns the text before the separator.
		int y = link.indexOf("：");
		if (y < 0)
			y = link.indexOf(":");
		if (y < 0) {
			System.out.println("2截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！" + link+" @@@");
			return null;
		} else
			return link.substring(0, y).trim();
	}

	/**
	 * 将传递的Html代码转成text
	 * 
	 * @param inputString
	 *            转换的字符串
	 * @return
	 */
	@Override
	public String Html2Text(String inputString) {

		String htmlStr = inputString;
		// Paragraph boundaries become line breaks before the tags are removed.
		htmlStr = htmlStr.replace("<P></P>", "\r\n");
		htmlStr = htmlStr.replace("</P><P>", "\r\n");
		htmlStr = htmlStr.replace("&nbsp;", ""); // 去掉&nbsp;
		htmlStr = htmlStr.trim();

		String textStr = "";
		java.util.regex.Pattern p_html;
		java.util.regex.Matcher m_html;
		try {
			String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式
			String regEx_html1 = "<[^>]+";

			p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
			m_html = p_html.matcher(htmlStr);
			// The first pass removes complete tags; the second removes an unclosed fragment such
			// as a trailing "<img src=x".
			htmlStr = m_html.replaceAll("");

			p_html = Pattern.compile(regEx_html1, Pattern.CASE_INSENSITIVE);
			m_html = p_html.matcher(htmlStr);
			htmlStr = m_html.replaceAll("");

			textStr = htmlStr;
			// Text from "if(pi" onward is cut off, but only when it appears after position 0.
			int i = textStr.indexOf("if(pi");
			if (0 < i) {
				textStr = textStr.substring(0, i);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Single quotes become a full-width quotation mark.
		return textStr.replace("'", "‘");
	}

	/**
	 * 获取指定日期 与 文章日期间的距离（天数）
	 * 
	 * @param startDate
	 * @param stopDate
	 * @return
	 */
	@Override
	public int getDatesum(String startDate, String stopDate) {
		// Dashes become slashes so the Date(String) constructor can parse "2011-01-07"; from
		// 2011/01/01 to 2011/01/07 the result is 6 days, and a parse failure returns 0.
		String start = startDate.replace("-", "/");
		String stop = stopDate.replace("-", "/");
		int sum = 0;
		try {
			java.util.Date dt1 = new Date(start);
			java.util.Date dt2 = new Date(stop);
			long l = dt2.getTime() - dt1.getTime();
			// The millisecond difference is truncated to whole days.
			sum = (int) (l / 60 / 60 / 1000 / 24);
		} catch (Exception e) {

		}
		return sum;
	}

	/**
	 * 设置URL中的时间： 方便网站按照时间索引
	 * 
	 * @param cal
	 * @param format
	 * @return
	 */
	@Override
	public String getLinkdate(Calendar cal, String format) {
		// For "yy-mm-dd", x=0, y=3 and z=6, so both separators are "-" and 7 January 2011 yields
		// "2011-01-07"; a missing marker makes substring throw.
		int x = format.indexOf("yy");
		int y = format.indexOf("mm");
		int z = format.indexOf("dd");
		String xx = format.substring(x, y).replace("yy", "").trim();
		String yy = format.substring(y, z).replace("mm", "").trim();

		String linkDate = "";
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, hence the +1.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);

		linkDate = Integer.toString(cal.get(Calendar.YEAR));
		if (month < 10)
			linkDate = linkDate + xx + "0" + String.valueOf(month);
		else
			linkDate = linkDate + xx + String.valueOf(month);

		if (day < 10)
			linkDate = linkDate + yy + "0" + String.valueOf(day);
		else
			linkDate = linkDate + yy + String.valueOf(day);
		return linkDate.trim();
	}

	/**
	 * 按配置的起止标记截取新闻的正文
	 * 
	 * @param page
	 *            网页源代码
	 * @param listOfImageNum
	 * @return
	 */
	public String getNewsText2(String page, List listOfImageNum) {
		String HtmlStream = page;
		String l = (nc.getStartText()).trim();
		String r = (nc.getStoptext()).trim();

		// Both configured markers must occur somewhere in the page, otherwise an error is printed
		// and an empty string is returned.
		if (HtmlStream.contains(l) == false || HtmlStream.contains(r) == false) {
			System.err.println("##%$$%%:非常严重的信息！！！！！ 找不到关键字  请查看");
			return "";
		}
		int px = 0;
		int py = 0;
		px = HtmlStream.indexOf(l);
		// The stop marker is searched from the start marker onward, so it can still be -1 when it
		// only occurs earlier in the page.
		py = HtmlStream.indexOf(r, px);
		if (px < 0 || py < 0)
			return "";
		// Unlike getNewsText, the returned slice includes the stop marker.
		String link = HtmlStream.substring(px, py + r.length());
		String newsText = TextFilter(link).trim().replace("'", "\"");
		return newsText;

	}

	
	@Override
	public String getNewsText(String page, List listOfImageNum) {
		
		String HtmlStream = page;

		ArrayList list = new ArrayList();

		// Marker pairs are stored flat in the list, each start at an even index and its stop at
		// the next index.
		String oneL ="<!--enpcontent-->";
		String oneR ="<!--/enpcontent-->";
		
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

		// 依次尝试各组起止标记
		for (int i = 0; i < list.size(); i += 2) {

			// Pairs are tried in order; the first pair with both markers present decides the
			// result, which includes the start marker but not the stop marker.
			String l = ((String) list.get(i)).trim();
			String r = ((String) list.get(i + 1)).trim();

			if (HtmlStream.contains(l) == false
					|| HtmlStream.contains(r) == false) {
					continue;
			}
			int px = 0;
			int py = 0;
			px = HtmlStream.indexOf(l);
			py = HtmlStream.indexOf(r, px);
			// If that pair's stop marker only appears before its start marker, an empty string is
			// returned without trying the later pairs.
			if (px < 0 || py < 0)
				return "";
			String link = HtmlStream.substring(px, py);
			String newsText = TextFilter(link).trim().replace("'", "\"");
			return newsText;
		}
		return "";
	}
	

	/**
	 * 获取文章作者信息
	 * 
	 * @param text
	 *            网页原始字符串
	 * @return
	 */
	public String getAuthor(String text) {
		String author=null;
		// Returns null without searching only when both author markers are unset; any exception
		// during extraction is printed and null is returned.
		if(nc.getAuthorStart()==null && nc.getAuthorStop()==null)
			return null;
		try{
			author =tools.getMiddleStr(text, nc.getAuthorStart(), nc.getAuthorStop());
		}catch(Exception e){
			e.printStackTrace();
			System.err.println("获取作者的部分有问题！请检查是否存在问题！！");
		}
		return author;
	}
	

	/**
	 * 获取文章附标题 
	 * 
	 * @param text
	 *            网页原始字符串
	 * @return
	 */
	public String getFuTitle(String text){
		String title=null;
		// The intro title and the subtitle are each extracted when both of their markers are set;
		// when both are found they are joined with three spaces.
		if(nc.getIntrotitleStart()!=null && nc.getIntrotitleStop()!=null){
			try{
				title =tools.getMiddleStr(text, nc.getIntrotitleStart().trim(), nc.getIntrotitleStop().trim());
			}catch(Exception e){
				e.printStackTrace();
				System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
			}
		}

		if(nc.getSubtitleStart()!=null && nc.getSubtitleStop()!=null){
			try{
				title =(title==null?"":title+"   ")+tools.getMiddleStr(text, nc.getSubtitleStart().trim(), nc.getSubtitleStop().trim());
			}catch(Exception e){
				e.printStackTrace();
				System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
			}
		}
		return title;
	}
	
	/**
	 * 获取图片的名称
	 * @return
	 */
	public String getImgName(String url) {
		// Returns the part after the last slash, so ".../a/p1.jpg" gives "p1.jpg"; without any
		// slash the default name is returned.
		if(url.contains(".")==false && url.contains("/")==false)
			return "pageImage.jpg";
		
		int x = url.lastIndexOf("/");
		if(x<0)
			return "pageImage.jpg";
		else
			return url.substring(x+1,url.length());
	}
	
	public String getImgExtenName(String url){
		// The extension keeps its dot, so "a/b.png" gives ".png"; without a dot ".jpg" is
		// returned.
		if(url.contains(".")){
		int x = url.lastIndexOf(".");
		if(x<0)
			return ".jpg";
		else
			return url.substring(x,url.length());
		}else{
			return ".jpg";
		}
		
		
	}
	
	public boolean isSame(String url1,String url2){
		
		// Compares the last path segments; "x/p1.jpg" and "p1.jpg" match because the second string
		// is compared whole.
		if(url1.contains("/")==false && url2.contains("/")==false)
			return false;	
		
		url1 = url1.substring(url1.lastIndexOf("/")+1,url1.length());
		url2 = url2.substring(url2.lastIndexOf("/")+1,url2.length());
			if(url1.equals(url2))
				return true;
			else
				return false;
			
		
	}
	
	/**
	 * Null and whitespace-only strings both count as empty.
	 */
	private boolean isNull(String str){
		if(str==null)
			return true;
		else{
			str = str.trim();
			if(str.equals("")||str==null)
				return true;
			else
				return false;
		}
	}

	
	private boolean isPdfUrl(String str){
		if(str.toLowerCase().contains(".pdf"))
			return true;
		else
			return false;
	}
	



	public String TextFilter(String text) {
		// Opening anchor tags and closing "</a>" tags are replaced by spaces; the match is
		// case-sensitive, so only lowercase anchors are removed.
		String regEx_html = "<a[^>]+>"; // 定义<a>标签的正则表达式
		String result = text.replaceAll(regEx_html, " ").replace("</a>", " ");
		return result;
	}
	
	
	public NewnewspaperConfig getNc() {
		return nc;
	}

	public void setNc(NewnewspaperConfig nc) {
		this.nc = nc;
	}


}

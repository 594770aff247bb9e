/*
 * Recognises the parts of one newspaper site's pages for a crawler: page scans, article images,
 * page (node) links and article links, and it pulls article body text out from between marker
 * pairs. Node links are accepted only between the configured node start and stop markers. Article
 * links are accepted only between the second occurrence of "pageNum：" and the next "pageLink".
 * Page titles are split at a colon into page number and page name. setNc must be called before
 * isNodeLink or getNewsText2, since both read nc.
 */
package com.meldator.newsbak2;

import com.meldator.interfaces.pojo.Filters;
import com.meldator.pojo.NewnewspaperConfig;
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

public class zhaoFilters_ycwb20101128 implements Filters{
	
	/**
	 * Holds the node start/stop markers and the text start/stop markers; it stays null until setNc
	 * is called.
	 */
	private NewnewspaperConfig nc;
	
	@Override
	public String isContentImage(TagImg tagimg) {
        // 获取地址
        String t = tagimg.getHtmlSource();
        // Only image sources containing "/res/" or "images" are candidates, and the listed
        // decoration images inside them are rejected.
        if(t.contains("/res/")||t.contains("images")){
            // 去除源文件标记判断
            if (t.contains("fenxiang.jpg") || t.contains("msnqq.gif")
                    || t.contains("logo.jpg") || t.contains("rss.png")
                    || t.contains("brass.gif") || t.contains("loading.gif")) {
                // 若监测到为无关链接，返回null
                return null;
            }
            return tagimg.getImgUrl().trim();
        }
        return null;
	}

	@Override
	public News isContentLink(LinkTag link,News n) {
		System.err.println("@@@@@@@@@@@@@@:"+n.getPageNum());//第A01版：要闻 ==@@@:
		// 只接受位于当前版面标题（第二次出现处）与其后下一个pageLink之间的链接
		String sta = n.getPageNum().trim()+"：";
		String sto = "pageLink";
		String htm = link.getPage().getText();
		int x = htm.indexOf(sta);
		x = htm.indexOf(sta, x+1);
		int y = htm.indexOf(sto, x);
		// If both bounds are found, the link must start inside [x, y]; with no later "pageLink",
		// it only has to start at or after x; if x is below zero, every link is dropped. An x of
		// exactly 0 matches no branch, so no position filter applies.
		if(x>0&&y>0)
		{
			if(link.getTagBegin() < x || link.getTagBegin() > y){
				System.err.println("@@@@@@@@@@@@@@@@@!@#:"+htm.substring(x,y));
				return null;
			}
		}else if(x>0 && y<0){
			if(link.getTagBegin() < x){
				System.err.println("@@@@@@@@@@@@@@@@@:x>0&&y<0");
				return null;
			}
		}else if(x<0){
			System.err.println("@@@@@@@@@@@@@@@@@:x<0:");
			return null;
		}
		
		// 获取指定链接的a标志中的显示文本 为页面名称
		if(link.getText().contains("content")){
			String title = "";
			int start = link.getTagBegin();
			int end = link.getPage().getText().indexOf("</a>", start);	
			title = Html2Text(link.getPage().getText().substring(start,end));
			News news = new News();
			news.setTitle(title);
			// 获取指定链接的href标志 为新闻链接
			news.setWebSite(link.getLink().trim());
			if (!isNull(news.getTitle()) && !isNull(news.getWebSite())) {
				return news;
			} else {
				return null;
			}
		}else {
			return null;
		}

	}

	@Override
	public PageNode isNodeLink(LinkTag tag,LinkTag pdfurl) {
		// z is searched from y, so the stop marker must follow the first start marker for the
		// range to make sense.
		if (nc.getNodeStart() != null) {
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
				pn.setPageName(getPageName(title.trim()));
				pn.setPageNum(getPageNum(title.trim()));
				// A title without any colon gives a null page number, so that node is dropped.
				if (!isNull(pn.getUrl()) && !isNull(pn.getPageNum())) {
					return pn;
				}
		} 
		return null;
	}

	@Override
	public String isPageImage(ImageTag url) {
		if (url.getText().contains("PagePicMap")||url.getText().contains("imgPage")) {	
			return url.getImageURL().trim();
		} else {
			return null;
		}
	}

	@Override
	public String getPageName(String link) {
		// The full-width colon is tried first and the ASCII colon only if it is absent; the first
		// occurrence wins.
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

	@Override
	public String getPageNum(String link) {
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

	@Override
	public String Html2Text(String inputString) {
		String htmlStr = inputString; // 含html标签的字符串
		// Empty paragraphs and paragraph joins become CRLF before the tags are stripped, so
		// paragraph breaks survive as line breaks.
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

			// The second pattern removes a trailing tag fragment that has no closing '>', which
			// the first pass leaves behind.
			p_html = Pattern.compile(regEx_html1, Pattern.CASE_INSENSITIVE);
			m_html = p_html.matcher(htmlStr);
			htmlStr = m_html.replaceAll(""); // 过滤html标签

		textStr = htmlStr;
		// Everything from "if(pi" onward is cut, but only when it is not at position 0.
		int i = textStr.indexOf("if(pi");
		if(i>0){
			textStr = textStr.substring(0, i);
		}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Single quotes become ‘, so "<b>It's</b>" yields "It‘s".
		return (textStr).replace("'", "‘");
	}

	@Override
	public int getDatesum(String startDate, String stopDate) {
		// Dashes become slashes so the Date(String) constructor can parse "2010-11-28" as
		// "2010/11/28".
		String start = startDate.replace("-", "/");
		String stop = stopDate.replace("-", "/");
		int sum = 0;
		try {
			Date dt1 = new Date(start);
			Date dt2 = new Date(stop);
			long l = dt2.getTime() - dt1.getTime();
			// The millisecond difference is reduced to whole days and truncated toward zero:
			// 2010/11/28 to 2010/12/01 gives 3. Any parse error returns 0.
			sum = (int) (l / 60 / 60 / 1000 / 24);
		} catch (Exception e) {

			return 0;
		}
		return sum;
	}

	@Override
	public String getLinkdate(Calendar cal, String format) {
		int x = format.indexOf("yy");
		int y = format.indexOf("mm");
		int z = format.indexOf("dd");
		// For the format "yyyy-mm-dd", x=0, y=5 and z=8; "yyyy-" minus "yy" leaves "-", and "mm-"
		// leaves "-", so the result is "2010-11-28". The year is always written in full, and
		// anything after "dd" is ignored.
		String xx = format.substring(x, y).replace("yy", "").trim();
		String yy = format.substring(y, z).replace("mm", "").trim();
		int year = cal.get(Calendar.YEAR);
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
    	if (HtmlStream.contains(l) && HtmlStream.contains(r)) {
    		int px = 0;
        	int py = 0;
        	px = HtmlStream.indexOf(l);
        	py = HtmlStream
        			.indexOf(r, px);
        	if (px < 0 || py < 0) {
        		return "";

        	}else{
        	// The stop marker is kept in the result because the cut runs to py + r.length().
        	String link = HtmlStream.substring(px, py + r.length());
        	String newsText = link.trim().replace("'", "\"");
        	int i = newsText.indexOf("<div align=\"center\"></div>");
        	String ad = "<div align=\"center\"></div>";
        	// k is searched past the end of the first marker, so two distinct empty centred divs
        	// are needed; the span between them, markers included, is removed.
        	int k = newsText.indexOf(ad, i + ad.length());
        	if(i>0&&k>0){
        	newsText = newsText.replace(newsText.substring(i, k+ad.length()), "");
        	}
        	return newsText;
        	}
    	}
    	else {
			System.err.println("##%$$%%:非常严重的信息！！！！！ 找不到关键字  请查看");
			return "";
    	}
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

		// The marker pairs are tried in list order, and the first pair whose two markers both
		// occur wins; its left marker is kept and its right marker is excluded.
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
				// py is searched from px, so a right marker that occurs only before the left one
				// returns "" without trying the later pairs.
				if (px < 0 || py < 0) {
					return "";

				}
				String link = HtmlStream.substring(px, py);
				String newsText = TextFilter(link).trim().replace("'", "\"");

				return newsText;
			}
		}
		return "";
	}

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
	
	public String getImgExtenName(String url) {
		if (url.contains(".")) {
			int x = url.lastIndexOf(".");
			if (x < 0) {
				return ".jpg";
			} else {
				// The extension keeps its dot, e.g. ".jpg".
				return url.substring(x, url.length());
			}
		}
		return ".jpg";
	}
	
	public  boolean isSame(String url1, String url2) {
		// If neither URL contains a slash, the result is false even for equal strings; otherwise
		// the last path segments are compared.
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
	
	private boolean isNull(String str) {
		if (str == null) {
			return true;
		}
		// Whitespace-only strings count as null, just as empty ones do.
		str = str.trim();
		if (!str.equals("") && str != null) {
			return false;
		}
		return true;
	}

	private boolean isPdfUrl(String str) {
		if (str.toLowerCase().contains(".pdf")) {
			return true;
		}
		return false;
	}

	/**
	 * 过滤正文中的超链接
	 *
	 * @param text
	 *            指定字符串
	 * @return 过滤后的字符串
	 */
	public String TextFilter(String text) {
		// Anchor tags become spaces rather than being deleted, so the words on either side of a
		// link do not merge.
		String regEx_html = "<a[^>]+>"; // 定义超链接标签的正则表达式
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

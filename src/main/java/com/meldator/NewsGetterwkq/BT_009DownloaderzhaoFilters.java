/*
 * Filters a parsed newspaper page, deciding which image tags, article links, PDF links, page-node
 * links and page images belong to it, and extracts article text, author and subtitle. Most methods
 * read markers from the NewnewspaperConfig in nc, so setNc must run before isContentImage,
 * isNodeLink, getNewsText2, getAuthor or getFuTitle. Link titles pass through Html2Text, node
 * titles are split at a colon by getPageNum and getPageName, and article bodies are cut between
 * markers and then stripped of anchor tags by TextFilter. Rejected input yields null or an empty
 * string rather than an exception.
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

public class BT_009DownloaderzhaoFilters implements Filters {
	/**
	 * Per-newspaper markers; null until setNc is called.
	 */
	private NewnewspaperConfig nc;
	private Tools tools = new Tools();
	public String isContentImage(TagImg tagimg) {
		Page page = tagimg.getPage();
		String startTag = nc.getStartText().trim();
		String stopTag = nc.getStoptext().trim();
		// The image counts only if its position lies between the start marker and the first stop
		// marker after it; a missing stop marker gives z = -1, so every image is rejected.
		int y = page.getPageStream().indexOf(startTag);
		int z = page.getPageStream().indexOf(stopTag,y);
		if(tagimg.getX()>=y&&tagimg.getX()<=z) {
			String t = tagimg.getHtmlSource();
			// Decorative images are recognised by file name in the tag source and rejected.
			if(t.contains("fenxiang.jpg")||t.contains("msnqq.gif")||t.contains("logo.jpg")||t.contains("rss.png")
					||t.contains("brass.gif"))return null;
			return tagimg.getImgUrl().trim();
		}else return null;
	}
	
	public News isContentLink(LinkTag link ,News n) {
		// One particular article path is always rejected.
		if(link.getLink().contains("2009-06/05/content_1893585.htm"))return null;
		// The tag text must contain "content" or "renmrb" and must not contain "pageLink".
		if((!(link.getText().contains("content"))&&!(link.getText().contains("renmrb")))||(link.getText().contains("pageLink")))
			return null;
		String title = "";		
		int start = link.getTagBegin();
		// A closing </a> must follow the tag start, or substring receives -1 and throws.
		int end = link.getPage().getText().indexOf("</a>",start);
		title = Html2Text(link.getPage().getText().substring(start, end));
		title = title.replace("<script>document.write(view(\"", "").replace("\"))</script>", "").trim();
		News news = new News();			
		news.setTitle(title);
		news.setWebSite(link.getLink().trim());
		// Blank titles or URLs, even after trimming, reject the link.
		if(isNull(news.getTitle())||isNull(news.getWebSite())){
			return null;
		}
		return news;
	}
	
	public News isPdfLink(LinkTag link ,News n) {
		// Only ".pdf" or ".PDF" are matched here, while isPdfUrl in isNodeLink ignores case.
		if((!(link.getText().contains(".pdf"))&&!(link.getText().contains(".PDF")))||(link.getText().contains("pageLink")))
			return null;
		News news = new News();			
		news.setUrlOfPdf(link.getLink().trim());
		if(isNull(news.getUrlOfPdf())){
			return null;
		}
		return news;
	}

	public PageNode isNodeLink(LinkTag tag,LinkTag pdfurl) {
		// only accept page links lying between the configured node start and stop markers
		if(nc.getNodeStart()!=null&&nc.getNodeStart().trim()!=null){
			// If the stop marker is missing, z is -1 and every tag is rejected; the tag must start
			// at or after the start marker and end at or before the stop marker.
			int y = tag.getPage().getText().indexOf(nc.getNodeStart());
			int z = tag.getPage().getText().indexOf(nc.getNodeStop(),y);
			if(tag.getTagBegin()<y||tag.getTagEnd()>z)return null;
		}
		
		PageNode pn = new PageNode();	
		// Node links are recognised by "pageLink" or "node_" in the tag text.
		if((!(tag.getText().contains("pageLink")))&&(!tag.getText().contains("node_")))
			return null;
		String title = "";
		String text = tag.getPage().getText();
		int start = tag.getTagBegin();
		int end = text.indexOf("</a>",start);
		title = Html2Text(text.substring(start, end));
		// The companion link is kept as the page PDF only when its text contains ".pdf" in any
		// case.
		if(pdfurl!=null){
			if(isPdfUrl(pdfurl.getText())){
				 pn.setPdfurl(pdfurl.getLink());
			}else{
				pn.setPdfurl(null);
			}
		}else{
			pn.setPdfurl(null);
		}
		pn.setUrl(tag.getLink());
		// A title such as "A1: News" gives page number "A1" and page name "News"; without a colon
		// both are null and the node is rejected.
		pn.setPageName(getPageName(title.trim()));
		pn.setPageNum(getPageNum(title.trim()));
		if(isNull(pn.getUrl())||isNull(pn.getPageNum())){
			return null;
		}
		return pn;
	}

	public String isPageImage(ImageTag url) {
		// Page images are recognised by "PagePicMap" or "imgPage" in the tag text.
		if((!(url.getText().contains("PagePicMap")))&&(!(url.getText().contains("imgPage"))))
			return null;
		return url.getImageURL().trim();
	}
	
	public String getPageName(String link) {
		// The full-width colon is tried before the ASCII one, and only the first occurrence
		// counts, so "3:Sports:World" gives the name "Sports:World".
		int x = link.indexOf("：");
		if(x < 0)x = link.indexOf(":");
		if(x < 0) {
			System.out.println("1截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！" + link + " @@@");
			return null;
		}
		return link.substring(x+1,link.length()).trim();
	}

	public String getPageNum(String link) {
		int y = link.indexOf("：");
		if(y < 0)y = link.indexOf(":");
		if(y < 0) {
			System.out.println("2截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！" + link + " @@@");
			return null;
		}
		return link.substring(0,y).trim();
	}

	public String Html2Text(String inputString) {
		String htmlStr = inputString;
		htmlStr = htmlStr.replace("<P></P>","\r\n");
		htmlStr = htmlStr.replace("</P><P>","\r\n");
		htmlStr = htmlStr.replace("&nbsp;","");
		htmlStr = htmlStr.trim();
		String textStr = "";
		try {
			String regEx_html = "<[^>]+>"; //定义HTML标签的正则表达式
			// After complete tags are removed, this strips an unterminated tag fragment, e.g.
			// "Title<span" becomes "Title".
			String regEx_html1 = "<[^>]+";
			Pattern p_html = Pattern.compile(regEx_html,Pattern.CASE_INSENSITIVE);
			Matcher m_html = p_html.matcher(htmlStr);
			htmlStr = m_html.replaceAll(""); //过滤html标签

			Pattern p_html1 = Pattern.compile(regEx_html1,Pattern.CASE_INSENSITIVE);
			Matcher m_html1 = p_html1.matcher(htmlStr);
			htmlStr = m_html1.replaceAll(""); //过滤html标签

			textStr = htmlStr;
			int i = textStr.indexOf("if(pi");
			// Text from the first "if(pi" onwards is dropped, but only when it does not start the
			// string.
			if(i>0){
				textStr = textStr.substring(0, i);
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// ASCII apostrophes become ‘ in every result.
		return textStr.replace("'","‘");
	}

	public int getDatesum(String startDate,String stopDate){
		// Dashes become slashes so the deprecated Date(String) constructor can parse the dates.
		String start = startDate.replace("-","/");
		String stop = stopDate.replace("-","/");
		int sum = 0;
		try {
			Date dt1 = new Date(start);
			Date dt2 = new Date(stop);
			long l = dt2.getTime() - dt1.getTime();
			// The millisecond difference is truncated to whole days, e.g. "2009-06-01" to
			// "2009-06-05" gives 4; a parse failure leaves 0.
			sum = (int)(l / 60 / 60 / 1000 / 24);
		}
		catch (Exception e) { }
		return sum;
	}
	
	public String getLinkdate(Calendar cal,String format){
		int x = format.indexOf("yy");
		int y = format.indexOf("mm");
		int z = format.indexOf("dd");
		// The separators are taken from the format: for "yyyy-mm-dd", substring(0,5) is "yyyy-",
		// which leaves "-"; the "mm" part likewise gives "-".
		String xx = format.substring(x,y).replace("yy", "").trim();
		String yy = format.substring(y,z).replace("mm", "").trim();
		int year = cal.get(Calendar.YEAR);
		int month = 1 + cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// The year is always the full calendar year and month and day are zero-padded, so 5 June
		// 2009 with "yyyy-mm-dd" gives "2009-06-05"; text after "dd" is ignored.
		String linkDate = Integer.toString(cal.get(Calendar.YEAR));
		if(month<10){
			linkDate = linkDate+xx+"0"+month;	
		}else{
			linkDate = linkDate+xx+month;
		}
		if(day<10){
			linkDate = linkDate+yy+"0"+day;	
		}else{
			linkDate = linkDate+yy+day;
		}
		return linkDate.trim();
	}
	
	public String getNewsText2(String page,List listOfImageNum) {
		String HtmlStream = page;
		String flagx = nc.getStartText() == null ? null : nc.getStartText().trim();
		String l = "";
		if(flagx != null) {
			// Each marker may list alternatives separated by ':'; the last alternative found in
			// the page wins, since later matches overwrite earlier ones.
			String[] flagxs = flagx.split(":");
			for(int i=0;i<flagxs.length;i++) {
				if(HtmlStream.contains(flagxs[i])) l=flagxs[i].trim();
			}	
		}
		String flagy = nc.getStoptext() == null ? null : nc.getStoptext().trim();
		String r = "";
		if(flagy != null) {
			String[] flagys = flagy.split(":");
			for(int i=0;i<flagys.length;i++) {
				if(HtmlStream.contains(flagys[i])) r=flagys[i].trim();
			}	
		}
		if(!l.equals("") && HtmlStream.contains(l) && HtmlStream.contains(r)) {
			int px = 0;
			int py = 0;			
			
			px = HtmlStream.indexOf(l);
			py = HtmlStream.indexOf(r,px);
			if(px >= 0 && py >= 0) {
				// Unlike getNewsText, the slice includes the stop marker.
				String link = HtmlStream.substring(px,py + r.length());
				// Apostrophes are replaced with double quotes.
				String newsText = TextFilter(link).trim().replace("'","\"");
				return newsText;
			}else return "";
		}else{
			System.err.println("##%$$%%:非常严重的信息！！！！！ 找不到关键字  请查看");
			return "";
		}
	}

	public String getNewsText(String page,List listOfImageNum) {		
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
		// The marker pairs are tried in order, and the first pair whose two markers both appear
		// decides the result.
		for(int i = 0;i < list.size();i+=2) {
			String l = ((String)list.get(i)).trim();
			String r = ((String)list.get(i+1)).trim();
			if(HtmlStream.contains(l) && HtmlStream.contains(r)) {
				int px = 0;
				int py = 0;			
			
				px = HtmlStream.indexOf(l);
				py = HtmlStream.indexOf(r,px);
				// If the closing marker occurs only before the opening one, "" is returned without
				// trying the remaining pairs.
				if(px >= 0 && py >= 0) {
					// The slice keeps the opening marker and excludes the closing one.
					String link = HtmlStream.substring(px,py);
					String newsText = TextFilter(link).trim().replace("'","\"");
					return newsText;
				}else return "";
			}
		}
		return "";
	}

	public String getAuthor(String text) {
		String author = null;
		// Extraction runs if either marker is configured; any exception is printed and the author
		// stays null.
		if(nc.getAuthorStart()!=null||nc.getAuthorStop()!=null){
			try{
				 author = tools.getMiddleStr(text, nc.getAuthorStart(), nc.getAuthorStop());
			}catch (Exception e) {
				e.printStackTrace();
				System.err.println("获取作者的部分有问题！请检查是否存在问题！！");
			}
		}
		return author;
	}

	public String getFuTitle(String text) {
		String title = null;
		
		if(nc.getIntrotitleStart()!=null&&nc.getIntrotitleStop()!=null){
			try{
				title = tools.getMiddleStr(text, nc.getIntrotitleStart().trim(), nc.getIntrotitleStop().trim());
			}catch (Exception e) {
				e.printStackTrace();
				System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
			}
		}
		if(nc.getSubtitleStart()!=null&&nc.getSubtitleStop()!=null){
			try{
				// Intro title and subtitle are joined by three spaces; if the intro title is unset
				// or its extraction fails, only the subtitle is returned.
				title = (title == null ? "" : title+"   ")+tools.getMiddleStr(text, nc.getSubtitleStart().trim(), nc.getSubtitleStop().trim());
			}catch (Exception e) {
				e.printStackTrace();
				System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
			}
		}
		return title;
	}
	
	public String getImgName(String url) {
		// The file name is the last path segment, e.g. "img/p1.jpg" gives "p1.jpg"; without a
		// slash "pageImage.jpg" is used.
		if(!url.contains(".")&&!url.contains("/"))return "pageImage.jpg";
		int x = url.lastIndexOf("/");
		if(x < 0)return "pageImage.jpg";
		return url.substring(x+1,url.length());
	}

	public String getImgExtenName(String url) {
		if(url.contains(".")){
			int x = url.lastIndexOf(".");
			if(x < 0)return ".jpg";
			// The extension keeps its dot, e.g. ".png"; URLs without a dot get ".jpg".
			return url.substring(x,url.length());
		}else return ".jpg";
		
	}

	public boolean isSame(String url1, String url2) {
		// If only one URL has a slash, the other is compared whole, because lastIndexOf gives -1
		// and the substring starts at 0.
		if(!(url1.contains("/")||url2.contains("/")))return false;
		// compare only the last path segment of each url
		url1 = url1.substring(url1.lastIndexOf("/")+1,url1.length());
		url2 = url2.substring(url2.lastIndexOf("/")+1,url2.length());			
		if(url1.equals(url2))return true;		
		return false;
	}
	
	/**
	 * Treats null and whitespace-only strings alike.
	 */
	private boolean isNull(String str) {
		if(str == null) return true;
		str = str.trim();
		if(str.equals("") || str == null) return true;
		else return false;
	}
	private boolean isPdfUrl(String str) {
		if(str.toLowerCase().contains(".pdf")) return true;
		else return false;
	}
	
	public String TextFilter(String text) {
		String regEx_html = "<a[^>]+>"; 	//定义HTML标签的正则表达式
		
		// Opening anchor tags and closing </a> become single spaces; link text and other tags
		// stay, and the match is case-sensitive, so "<A ...>" is kept.
		return text.replaceAll(regEx_html," ").replace("</a>", " ");
	}

	public NewnewspaperConfig getNc() {
		return nc;
	}

	public void setNc(NewnewspaperConfig nc) {
		this.nc = nc;
	}	
}

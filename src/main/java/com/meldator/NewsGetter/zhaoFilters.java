/*
 * Filters for a newspaper scraper: decide which images and links on a parsed page belong to an
 * article or to the page index, and pull article text, author, subtitle, page name and page number
 * out of raw HTML. Most methods read marker strings from the NewnewspaperConfig given to setNc, so
 * setNc must be called first or those methods throw a NullPointerException. Link handlers take the
 * page text from the anchor's start to the next "</a>" and strip the tags with Html2Text. Text
 * extractors cut a region between markers and pass it through TextFilter, and report failures on
 * the console while returning null or "".
 */
package com.meldator.NewsGetter;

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

public class zhaoFilters implements Filters{
	/**
	 * Null until setNc is called; its start and stop strings bound the regions that
	 * isContentImage, isNodeLink and getNewsText2 search.
	 */
	private NewnewspaperConfig nc;
	private Tools tools=new Tools();
	/**
	 * 实现图片
	 */
	@Override
	public String isContentImage(TagImg tagimg) {
		Page page=tagimg.getPage();
		String startTag=(nc.getStartText()).trim();
		String stopTag=(nc.getStoptext()).trim();
		// The region runs from the first start text to the first stop text after it. For example,
		// start at 100, stop at 500 and an image at 300 means the image is kept; if the stop text
		// is missing, z is -1 and no image passes.
		int y=page.getPageStream().indexOf(startTag);
		int z=page.getPageStream().indexOf(stopTag,y);
		if(tagimg.getX()>=y&&tagimg.getX()<=z){
			String t=tagimg.getHtmlSource();
			// Known decoration images are rejected by file-name substring even inside the region.
			if(t.contains("fenxiang.jpg")||t.contains("msnqq.gif")||t.contains("logo.jpg")||t.contains("rss.png")||t.contains("brass.gif")||t.contains("detial_line.jpg")){
				return null;
			}else{
				return tagimg.getImgUrl().trim();
			}
		}
		return null;
	}
	
	
	@Override
	public News isContentLink(LinkTag link,News n ) {
		// This one article path is always excluded.
		if(link.getLink().contains("2009-06/05/content_1893585.htm")){
			return null;
		}
		// Only anchors whose tag text contains "content" count as articles.
		if (link.getText().contains("content")) {
			String title="";
			int start=link.getTagBegin();
			int end=link.getPage().getText().indexOf("</a>",start);
			title=Html2Text(link.getPage().getText().substring(start, end));
			News news = new News();
			news.setTitle(title);
			news.setWebSite(link.getLink().trim());
			// A blank title or URL drops the link.
			if(isNull(news.getTitle())||isNull(news.getWebSite())){
				return null;
			}
			return news;
		}
		return null;
	}

	@Override
	public PageNode isNodeLink(LinkTag tag,LinkTag pdfurl) {
		// When a node start marker is configured, links outside the span from its first occurrence
		// to the next node stop marker are rejected.
		if(nc.getNodeStart()!=null&&(nc.getNodeStart().trim())!=null){
			int y=tag.getPage().getText().indexOf(nc.getNodeStart());
			int z=tag.getPage().getText().indexOf(nc.getNodeStop(),y);
			if(tag.getTagBegin()<y||tag.getTagEnd()>z){
				return null;
			}
		}
		PageNode pn=new PageNode();
		// Page-index links are recognised by "pageLink" or "node_" in the tag text.
		if(tag.getText().contains("pageLink")||tag.getText().contains("node_")){
			String title="";
			String text=tag.getPage().getText();
			int start=tag.getTagBegin();
			int end=text.indexOf("</a>",start);
			title=Html2Text(text.substring(start, end));
			// The PDF link is stored only when its tag text contains ".pdf", in any case.
			if(isPdfUrl(pdfurl.getText())){
				pn.setPdfurl(pdfurl.getLink());
			}else{
				pn.setPdfurl(null);
			}
			pn.setUrl(tag.getLink());
			// A title such as "A1: News" gives page number "A1" and page name "News".
			pn.setPageName(getPageName(title.trim()));
			pn.setPageNum(getPageNum(title.trim()));
			// A title without a colon yields a null page number, so the node is rejected.
			if(isNull(pn.getUrl())||isNull(pn.getPageNum())){				
				return null;
			}
			return pn;			
		}else{
			return null;
		}
	}
	/**
	 * 得到了版面介绍图片的地址
	 */
	@Override
	public String isPageImage(ImageTag url) {
		// A page overview image is recognised by either marker in its tag text.
		if(url.getText().contains("PagePicMap")||url.getText().contains("imgPage")){
			return url.getImageURL().trim();
		}else{
			return null;
		}
	}

	@Override
	public String getPageName(String link) {
		// The full-width colon is looked for first, so it wins even when an ASCII colon comes
		// earlier.
		int x=link.indexOf("：");
		if(x<0){
			x=link.indexOf(":");
		}
		if(x<0){
			System.out.println("1截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！"+link+" @@@");
			return null;
		}
		return link.substring(x+1, link.length()).trim();
	}

	@Override
	public String getPageNum(String link) {
		int y=link.indexOf("：");
		if(y<0){
			y=link.indexOf(":");
		}
		if(y<0){
			System.out.println("2截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！"+link+" @@@");
			return null;
		}
		return link.substring(0, y).trim();
	}

	@Override
	public String Html2Text(String inputString) {
		String htmlStr = inputString;// 含html标签的字符串
		// Paragraph breaks become CRLF before the tags are stripped, so line structure survives.
		htmlStr = htmlStr.replace("<P></P>", "\r\n");
		htmlStr = htmlStr.replace("</P><P>", "\r\n");
		htmlStr = htmlStr.replace("&nbsp;", "");
		htmlStr = htmlStr.trim();
		String textStr = "";

		String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式
		String regEx_html1 = "<[^>]+";// 定义HTML标签的正则表达式（去处不完整标签）
		try {

			Pattern p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
			Matcher m_html = p_html.matcher(htmlStr);
			htmlStr = m_html.replaceAll(""); // 过滤html标签
			// The second pattern removes a trailing unclosed tag, e.g. "abc<img src" becomes
			// "abc".
			Pattern p_html1 = Pattern.compile(regEx_html1, Pattern.CASE_INSENSITIVE);
			Matcher m_html1 = p_html1.matcher(htmlStr);
			htmlStr = m_html1.replaceAll(""); // 过滤html标签

			textStr = htmlStr;
			// Text from "if(pi" onward is cut off, but only when it starts after position 0.
			int i=textStr.indexOf("if(pi");
			if(i>0){
				textStr=textStr.substring(0, i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// ASCII apostrophes are replaced by a full-width quotation mark.
		return  textStr.replace("'", "‘");// 返回文本字符串
	}

	@Override
	public int getDatesum(String startDate, String stopDate) {
		// Dashes become slashes so the Date(String) parser reads "2013-01-22" as "2013/01/22". The
		// day count is truncated: 2013-01-01 to 2013-01-22 gives 21. Unparseable input gives 0.
		String start=(startDate.replace("-", "/"));
		String stop=(stopDate.replace("-", "/"));
		int sum=0;
		try{
			Date dt1=new Date(start);
			Date dt2=new Date(stop);
			long l=dt2.getTime()-dt1.getTime();
			sum=(int)(l/60/60/1000/24);
		}catch(Exception e){
			return 0;
		}
		return sum;
	}

	@Override
	public String getLinkdate(Calendar cal,String format){
		// The format must hold "yy", "mm" and "dd" in that order; the text between them becomes
		// the separators. For 2013-01-05 and "yy-mm/dd": xx is "-", yy is "/", and the result is
		// "2013-01/05".
		int x=format.indexOf("yy");	
		int y=format.indexOf("mm");
		int z=format.indexOf("dd");
		String xx=format.substring(x, y).replace("yy", "").trim();
		String yy=format.substring(y, z).replace("mm", "").trim();
		
		int year=cal.get(Calendar.YEAR);
		int month=cal.get(Calendar.MONTH)+1;
		int day=cal.get(Calendar.DAY_OF_MONTH);
		String linkDate=Integer.toString(cal.get(Calendar.YEAR));
		// Month and day are zero-padded to two digits.
		if(month<10){
			linkDate+=xx+"0"+month;
		}else{
			linkDate+=xx+month;
		}
		if(day<10){
			linkDate+=yy+"0"+day;
		}else{
			linkDate+=yy+day;
		}	
		return linkDate.trim();
	}

	public String getNewsText2(String page, List listOfImageNum){
		String HtmlStream=page;
		String flagx=nc.getStartText().trim();
		String leftFlag="";
		if(flagx!=null){
			// Start and stop texts may list '$'-separated alternatives; the last one found in the
			// page is used.
			String[] flagxs=flagx.split("\\$");
			for(int i=0;i<flagxs.length;i++){
				if(HtmlStream.contains(flagxs[i]))
					leftFlag=flagxs[i].trim();
			}
		}
		String flagy=nc.getStoptext().trim();
		String rightFlag="";
		if(flagy!=null){
			String[] flagys=flagy.split("\\$");
			for(int i=0;i<flagys.length;i++){
				if(HtmlStream.contains(flagys[i]))
					rightFlag=flagys[i].trim();
			}
		}
		if(HtmlStream.contains(leftFlag)&&HtmlStream.contains(rightFlag)){
			String link=null;
			System.out.println(leftFlag+":"+rightFlag);
			try{
				link=tools.getMiddleStr(HtmlStream, leftFlag,rightFlag);
			}catch(Exception e){
				System.err.println("##%$$%%:非常严重的信息！！！！！ 找不到关键字  请查看2");
				return "";
			}
			// Anchor tags become spaces and apostrophes become double quotes.
			String newsText=TextFilter(link).trim().replace("'", "\"");
			return newsText;
		}else{
			System.err.println("##%$$%%:非常严重的信息！！！！！ 找不到关键字  请查看");
			return "";
		}
	}
	/*
	 * 同时存在多个适配
	 */
	@Override
	public String getNewsText(String page,List listOfImageNum) {
		// Three fixed marker pairs are tried in order, and the first pair whose two markers both
		// appear is used.
		String HtmlStream=page;
		ArrayList list=new ArrayList();
		String oneL="<!--enpcontent-->";
		String oneR="<!--/enpcontent-->";
		String twoL="<founder-content>";
		String twoR="</founder-content>";
		String threeL="<content>";
		String threeR="</content>";
		list.add(oneL);
		list.add(oneR);
		list.add(twoL);
		list.add(twoR);
		list.add(threeL);
		list.add(threeR);
		for(int i=0;i<list.size();i+=2){
			String leftFlag=((String)list.get(i)).trim();
			String rightFlag=((String)list.get(i+1)).trim();
			if(HtmlStream.contains(leftFlag)&&HtmlStream.contains(rightFlag)){
				int px=0;
				int py=0;
				px=HtmlStream.indexOf(leftFlag);
				// The end marker is searched only after the start marker, so a page where it
				// appears only earlier gives "".
				py=HtmlStream.indexOf(rightFlag,px);
				if(px<0||py<0){
					return "";
				}
				// The slice includes the left marker itself and stops before the right one:
				// "<content>Hi</content>" gives "<content>Hi".
				String link=HtmlStream.substring(px, py);
				String newsText=TextFilter(link).trim().replace("'", "\"");
				return newsText;
			}
		}
		return "";
	}
/**
 * 失败返回 null
 */
	public String getAuthor(String text) {
		String author="";
		// Null comes back without a lookup only when both author markers are unset.
		if(nc.getAuthorStart()==null&&nc.getAuthorStop()==null){
			return null;
		}
		try{
			author=tools.getMiddleStr(text, nc.getAuthorStart(),nc.getAuthorStop());
		}catch(Exception e){
			e.printStackTrace();
			System.err.println("获取作者的部分有问题！请检查是否存在问题！！");
			return null;
		}
		return author;
	}
	public String getFuTitle(String text){
		String title="";
		// The intro title and subtitle are joined by three spaces. If only the subtitle is
		// configured, the result starts with those spaces, and either lookup failing returns null.
		if(nc.getIntrotitleStart()!=null&&nc.getIntrotitleStop()!=null){
			try{
			title=tools.getMiddleStr(text, nc.getIntrotitleStart().trim(), nc.getIntrotitleStop().trim());
			}catch(Exception e){
				e.printStackTrace();
				System.err.println("获取副标题的部分有问题！请检查是否存在问题！！@@@@@@@@@@@@@@@@@@@@@@@@");
				return null;
			}
		}
		if(nc.getSubtitleStart()!=null&&nc.getSubtitleStop()!=null){
			try{
				title+="   "+tools.getMiddleStr(text, nc.getSubtitleStart().trim(), nc.getSubtitleStop().trim());
				}catch(Exception e){
					e.printStackTrace();
					System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
					return null;
				}
		}
		return title;
	}
	public String getImgName(String url) {
		//相对路径也有可能 ../2013/01/22/12.jpg
		if(url.contains(".")||url.contains("/")){//才有可能是真实的图片路径文件
			int x=url.lastIndexOf("/");
			if(x<0){
				return "pageImage.jpg";
			}
			return url.substring(x+1, url.length());
		}else{
			return "pageImage.jpg";
		}
	}
	public String getImgExtenName(String url) {
		// The extension keeps its dot, from the last dot on: "12.jpg" gives ".jpg".
		if(url.contains(".")){
			int x=url.lastIndexOf(".");
			if(x<0){
				return ".jpg";
			}
			return url.substring(x, url.length());
		}else{
			return ".jpg";
		}
	}
	public boolean isSame(String url1, String url2) {
		// Compares only the last path segments, and returns true only if at least one URL contains
		// a slash.
		if(url1.contains("/")||url2.contains("/")){//才有可能是真实的图片路径文件
			url1=url1.substring(url1.lastIndexOf("/")+1,url1.length());
			url2=url2.substring(url2.lastIndexOf("/")+1,url2.length());
			if(url1.equals(url2)){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	/**
	 * 判断 字符串是否为空
	 */
	private boolean isNull(String str) {
		// Null and whitespace-only strings both count as empty.
		if (str == null) {
			return true;
		}
		str = str.trim();
		if (str.equals("") || str == null) {
			return true;
		}
		return false;
	}

	/**
	 * 判断 是不是 pdf地址类型
	 */
	private boolean isPdfUrl(String str) {
		if (str.toLowerCase().contains(".pdf")) {
			return true;
		}
		return false;
	}
	
	public String TextFilter(String text) {
		// Only opening anchor tags and "</a>" are replaced by spaces; every other tag stays. A
		// null text ends in a caught exception and a null result.
		String regEx_html = "<a[^>]+>"; // 定义HTML标签的正则表达式
		String result = null;
		try {
			result =text.replaceAll(regEx_html, " ").replace("</a>", " ");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;// 返回文本字符串
	}

	public NewnewspaperConfig getNc() {
		return nc;
	}
	public void setNc(NewnewspaperConfig nc) {
		this.nc = nc;
	}
		
}

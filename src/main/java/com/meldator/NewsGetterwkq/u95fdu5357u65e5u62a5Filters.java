/*
 * Filters one newspaper site's parsed HTML, deciding which images, article links and layout-page
 * links to keep and pulling titles, authors, subtitles and body text out of fetched pages. Most
 * methods read start and stop marker strings from the config held in nc, so setNc must be called
 * before isContentImage, getNewsText2, getAuthor, getFuTitle or isNodeLink. Candidate anchors go
 * through isContentLink or isNodeLink, which cut the raw anchor HTML up to the next "</a>" and
 * turn it into plain text with Html2Text. Article bodies are cut between markers and then stripped
 * of anchor tags by TextFilter. The date helpers count days between two dates and build the date
 * segment of a link.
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

public class u95fdu5357u65e5u62a5Filters implements Filters{
	private NewnewspaperConfig nc;
	
	/**
	 * Supplies getMiddleStr, which getAuthor, getTitle and getFuTitle use to take the text between
	 * two markers.
	 */
	private Tools tools=new Tools();
	public String isContentImage(TagImg tagimg) {
		//真正的图片标签 在配置的起始标记和结束标记之间
		Page p=tagimg.getPage();
		String startTag=nc.getStartText().trim();
		String stopTag=nc.getStoptext().trim();
		// An image is kept only when its offset lies between the first start marker and the first
		// stop marker after it; if the stop marker is missing, z is -1 and every image is
		// rejected.
		int y=p.getPageStream().indexOf(startTag);
		int z=p.getPageStream().indexOf(stopTag,y);
		if(tagimg.getX()<y ||tagimg.getX()>z)
		{
			return null;
		}else{
			String t=tagimg.getHtmlSource();
			// Decorative images are dropped by matching file-name substrings in the tag source.
			if(t.contains("fenxiang.jpg")||t.contains("msnqq.gif")||t.contains("logo.jpg")||t.contains("rss.png")||t.contains("brass.gif"))
			{
				return null;
			}else{
				return tagimg.getImgUrl().trim();
			}
		}
			
	}

	public News isContentLink(LinkTag link,News n) {
		//过滤某些特殊的链接 如广告等 需要根据具体的情况进行过滤
		//过滤操作完成后 将新闻信息存入  News 实体类
		if(link.getLink().contains("2009-06/05/content_1893585.htm"))
		{
			return null;
		}
		// Keeps anchors whose tag text mentions "content" or "renmrb", unless it also mentions
		// "pageLink", which marks layout-page links handled by isNodeLink.
		if(!(link.getText().contains("content") || link.getText().contains("renmrb")) || link.getText().contains("pageLink"))
		{
			return null;
		}else{
			String title="";
			int start=link.getTagBegin();
			
			// If no "</a>" follows the tag start, end is -1 and substring throws
			// StringIndexOutOfBoundsException.
			int end=link.getPage().getText().indexOf("</a>", start);
			// Removes the document.write(view("...")) script wrapper so that only the quoted title
			// text remains.
			title=link.getPage().getText().substring(start, end).replace("<script>document.write(view(\"", "").replace("\"))</script>", "");
			title=this.Html2Text(title).trim();
			News news=new News();
			news.setTitle(title);
			news.setWebSite(link.getLink().trim());
			if(isNull(news.getTitle()) || isNull(news.getWebSite()))
			{
				return null;
			}
			return news;
			
		}
	}

	
	public String isPageImage(ImageTag url) {
		//如果为版面图片 则返回图片的真实网址 否则返回null
		if(url.getText().contains("PagePicMap") || url.getText().contains("imgPage"))
		{
			return url.getImageURL().trim();
		}else{
			return null;
		}
		
	}

	public String getPageName(String link) {
		//截取版面名称
		//01版：要闻
		int x=link.indexOf("：");
		if(x<0)
		{
			x=link.indexOf(":");
		}
		if(x<0)
		{
			System.out.println("1截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！"+link+" @@@");
			return null;
		}
		return link.substring(x+1, link.length()).trim();
	}

	public String getPageNum(String link) {
		
		// Unlike getPageName, the whole trimmed text is the page number.
		return link.trim();
		
		
	}

	public String Html2Text(String inputString)
	{ 

		String htmlStr = inputString; // 含html标签的字符串 
		// Paragraph boundaries become CRLF before the tags are stripped, so line breaks survive.
		htmlStr = htmlStr.replace("<P></P>", "\r\n"); 
		htmlStr = htmlStr.replace("</P><P>", "\r\n"); 
		htmlStr = htmlStr.replace("&nbsp;", "");
		htmlStr=htmlStr.trim();
		String textStr =""; 

		try { 
			String  regEx_html="<[^>]+>"; //定义HTML标签的正则表达式 
			String  regEx_html1="<[^>]+"; //定义未闭合HTML标签的正则表达式 
			
			Pattern p_html=Pattern.compile(regEx_html,Pattern.CASE_INSENSITIVE); 
			Matcher m_html=p_html.matcher(htmlStr); 
			htmlStr=m_html.replaceAll(""); //过滤html标签

			// Second pass removes a tag cut off without its closing ">", such as a trailing "<img
			// src=x".
			Pattern p_html1=Pattern.compile(regEx_html1,Pattern.CASE_INSENSITIVE); 
			Matcher m_html1=p_html1.matcher(htmlStr); 
			htmlStr=m_html1.replaceAll(""); //过滤html标签


			
			textStr = htmlStr; 
			//把 if(pi 之后的不正常信息去掉
			int i=textStr.indexOf("if(pi");
			// Text from "if(pi" onward is dropped; a match at index 0 is left untouched because i
			// must be greater than 0.
			if(i>0)
			{
				textStr=textStr.substring(0, i);
			}
			
		}catch(Exception e) { 
			e.printStackTrace();
		} 

		return textStr.replace("'","‘");
	} 

	public int getDatesum(String startDate, String stopDate) {
		//计算两个日期之间总共有多少天
		startDate=startDate.replace("-", "/");
		stopDate=stopDate.replace("-", "/");
		int sum=0;
		try {
			Date dt1=new Date(startDate);
			Date dt2=new Date(stopDate);
			long l=dt2.getTime()-dt1.getTime();//得到两个日期之间的偏差
			// Milliseconds are converted to whole days with truncation, e.g. 2009/06/01 to
			// 2009/06/05 gives 4; a stop date before the start date gives a negative count.
			sum = (int)(l/60/60/1000/24);// 转换成天
		} catch (Exception e) {
			return 0;
		}
		//计算天数
		return sum;
	
	}

	public String getLinkdate(Calendar cal,String format) {
		// The format must contain "yy", "mm" and "dd" in that order; the separators are the text
		// between them. For "yyyy-mm/dd", x=0, y=5, z=8, so xx="-" and yy="/", and 5 June 2009
		// becomes "2009-06/05".
		int x=format.indexOf("yy");
		int y=format.indexOf("mm");
		int z=format.indexOf("dd");
		String xx=format.substring(x, y).replace("yy", "").trim();
		String yy=format.substring(y, z).replace("mm", "").trim();
		int year=cal.get(Calendar.YEAR);
		int month=cal.get(Calendar.MONTH)+1;
		int day=cal.get(Calendar.DATE);
		
		String linkDate="";
		// The year is always written in full, whatever the number of y's in the format.
		linkDate=Integer.toString(cal.get(Calendar.YEAR));
		
		if (month<10)
		{
			linkDate += xx+"0"+java.lang.String.valueOf(month);
		}else{
			linkDate += xx+java.lang.String.valueOf(month);
		}
		
		if (day<10)
		{
			linkDate += yy+"0"+java.lang.String.valueOf(day);
		}else{
			linkDate += yy+java.lang.String.valueOf(day);
		}
		

		return linkDate.trim();
		
	}

	public String getNewsText2(String page,List listOfImageNum) {
		//文章起始标志由具体报纸 具体配置文件来确定
		
		String HtmlStream=page;
		String l=nc.getStartText().trim();
		String r=nc.getStoptext().trim();
		
		if(HtmlStream.contains(l) && HtmlStream.contains(r)){
			int px=0;
			int py=0;
			px=HtmlStream.indexOf(l);
			// The body runs from the first start marker through the end of the first stop marker
			// after it, so both markers stay in the returned text.
			py=HtmlStream.indexOf(r, px);
			if(px>=0 && py>=0){
				String link=HtmlStream.substring(px, py+ r.length());
				String newsText=this.TextFilter(link).trim().replace("'", "\"");
				return newsText;
			}else{
				return "";
			}
		}else{
			System.err.println("##%$$%%:非常严重的信息！！！！！ 找不到关键字  请查看");
			return "";
		}
	}
	public String getNewsText(String page,List listOfImageNum) {
		//依次尝试几组固定的正文起止标记
		
		String HtmlStream=page;
			// Three fixed marker pairs are tried in order, and the first pair found in the page
			// decides the result.
			ArrayList list=new ArrayList<String>();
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
				String l=((String)list.get(i)).trim();
				String r=((String)list.get(i+1)).trim();
			
				if(HtmlStream.contains(l) && HtmlStream.contains(r)){
					int px=0;
					int py=0;
					px=HtmlStream.indexOf(l);
					// If the right marker occurs only before the left one, py is -1 and "" is
					// returned without trying the later pairs.
					py=HtmlStream.indexOf(r, px);
					if(px>=0 && py>=0){
						// The left marker is kept and the right marker is excluded, unlike
						// getNewsText2.
						String link=HtmlStream.substring(px, py);
						String newsText=this.TextFilter(link).trim().replace("'", "\"");
						return newsText;
					}else{
						return "";
					}
				}
		}
		return "";
	}
	public String getAuthor(String text) {
		String author=null;;
		// Returns null only when both author markers are unset; a failed extraction is logged and
		// also yields null.
		if(nc.getAuthorStart()==null && nc.getAuthorStop()==null){
			return null;
		}
		try {

		author=tools.getMiddleStr(text, nc.getAuthorStart(), nc.getAuthorStop());
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("获取作者的部分有问题！请检查是否存在问题！！");
		}
		return author;
	}
	public String getTitle(String text) {
		String title=null;
		try {

		title=tools.getMiddleStr(text, "<title>", "</title>");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return title;
	}
	public String getFuTitle(String text) {
		String title=null;
		if(nc.getIntrotitleStart()!=null && nc.getIntrotitleStop()!=null){
			try {

				title=tools.getMiddleStr(text, nc.getIntrotitleStart().trim(), nc.getIntrotitleStop().trim());
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
			}
		}
		if(nc.getSubtitleStart()!=null && nc.getSubtitleStop()!=null){
		try {

			// Intro title and subtitle are joined with three spaces, e.g. "A" and "B" give "A
			// B"; when there is no intro title, the subtitle stands alone.
			title=(title==null?"":title+"   ")+tools.getMiddleStr(text, nc.getSubtitleStart().trim(), nc.getSubtitleStop().trim());
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
		}
		}
		return title;
	}
	public String getImgName(String url) {
		if(url.contains(".") || url.contains("/")){
			int x=url.lastIndexOf("/");
			if(x<0){
				return "pageImage.jpg";
			}
			return url.substring(x+1,url.length());
		}else{
			return "pageImage.jpg";
		}
	}
	public String getImgExtenName(String url) {
		//扩展名包括点  例如  .jpg
		if(url.contains(".")){
			int x=url.lastIndexOf(".");
			if(x<0){
				return ".jpg";
			}
			// The last dot decides, so "x.tar.gz" gives ".gz".
			return url.substring(x,url.length());
		}else{
			return ".jpg";
		}
		
	}
	public boolean isSame(String url1, String url2) {
		//只比较最后一个 ／ 之后的文件名 不管其目录
		if(!url1.contains("/")&& !url2.contains("/")){
			// When only one URL has a slash, lastIndexOf returns -1 for the other and the whole
			// string is compared.
			return false;
		}
		url1=url1.substring(url1.lastIndexOf("/")+1, url1.length());
		url2=url2.substring(url2.lastIndexOf("/")+1, url2.length());
		if(url1.equals(url2)){
			return true;
		}
		return false;
	}
	private boolean isNull(String str){
		if(str==null){
			return true;
		}
		if(str.trim().equals("")||str.trim()==null){
			return true;
		}
		return false;
	}
	private boolean isPdfUrl(String str){
		if(str.toLowerCase().contains(".pdf")){
			return true;
		}else{
			return false;
		}
	}
	public String TextFilter(String text) {
		
		String regEx_html="<a[^>]+>"; //定义<a>标签的正则表达式 
		
		// Only lowercase "<a ...>" and "</a>" are matched; each becomes a space so the words on
		// either side stay separate.
		return text.replaceAll(regEx_html," ").replace("</a>", " ");
	}
	public PageNode isNodeLink(LinkTag tag,LinkTag pdfurl) {
		// When a node start marker is configured, the link must lie between it and the next node
		// stop marker.
		if(!(nc.getNodeStart()==null || nc.getNodeStart().trim()==null)){//不为空  则需要判断是否在节点内
			int y=tag.getPage().getText().indexOf(nc.getNodeStart());
			int z=tag.getPage().getText().indexOf(nc.getNodeStop(), y);
			if(tag.getTagBegin()<y || tag.getTagEnd()>z){
				return null;
			}
		}
		PageNode pn=new PageNode();

		if(tag.getText().contains("pageLink") || tag.getText().contains("content")){
			String title="";
			
			String text=tag.getPage().getText();
			int start=tag.getTagBegin();
			int end=text.indexOf("</a>", start);
			title=this.Html2Text(text.substring(start,end));
			//需要判断 url（也有可能是pdf版本）
			
			if(isPdfUrl(pdfurl.getText())){//同样的节点下的pdf地址
				pn.setPdfurl(pdfurl.getLink());
			}else{
				pn.setPdfurl(null);
			}
			pn.setUrl(tag.getLink());
			pn.setPageName(null);
			// The page name is left null; the page number is the anchor's inner text with tags
			// removed.
			pn.setPageNum(this.getPageNum(title.trim()));
			if(isNull(pn.getUrl()) || isNull(pn.getPageNum())){
				return null;
			}
			return pn;
		}else{
			return null;
		}
		
	}

	public u95fdu5357u65e5u62a5Filters() {
		super();
		
	}

	public NewnewspaperConfig getNc() {
		return nc;
	}

	public void setNc(NewnewspaperConfig nc) {
		this.nc = nc;
	}
	



}

/*
 * Decides which tags of a parsed newspaper page are article images, article links, page-section
 * links or page images, and pulls article text, author and subtitle out of raw HTML. The tag
 * callbacks return a URL or object to keep a tag and null to reject it. Text helpers strip markup,
 * split "number:name" page titles and build date strings. Most methods read markers from the
 * shared config field, so setNc must be called before any of them.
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
import java.util.regex.Pattern;

import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;

public class BT_008DownloaderzhaoFilters implements Filters {
	private NewnewspaperConfig nc ;
	private Tools tools=new Tools();
	/**
	 * 判断是否是新闻图片 ，通过自定义的一些过滤规则来判断,返回出图片的地址
	 */
	@Override
	public String isContentImage(TagImg tagimg) {
		/**
		 * 通过配置中的起始标记和终止标记在页面中的位置可以判断出图片是否在新闻内容范围中
		 */
		Page page=tagimg.getPage();
		// An image is kept only if its position lies between the first start marker and the next
		// stop marker after it in the page source.
		String startTag=nc.getStartText().trim();
		String stopTag=nc.getStoptext().trim();
		int y=page.getPageStream().indexOf(startTag);
		int z=page.getPageStream().indexOf(stopTag,y);
		if((tagimg.getX()>=y && tagimg.getX()<=z ))//在新闻的范围内
		{
			String t=tagimg.getHtmlSource();
			//去掉分享图片
			if(t.contains("fenxiang.jpg") || t.contains("msnqq.gif") )
				return null;
			//去掉logo图片
			if(t.contains("logo.jpg"))
				return null;
			//去掉下面的rss图标
			if(t.contains("rss.png") ||t.contains("brass.gif"))
				return null;
			return tagimg.getImgUrl().trim();
		}
		else
		{
			return null;
		}
	}
	@Override
	public News isContentLink(LinkTag link,News n) {
		// This one article URL is rejected outright, before any other test.
		if(link.getLink().contains("2009-06/05/content_1893585.htm"))
				return null;
		// The tag source must mention content or renmrb, but tags that also contain pageLink are
		// left to isNodeLink, which accepts them.
		if(link.getText().contains("content") ||
				link.getText().contains("renmrb")){
			if(link.getText().contains("pageLink") )
					return null;
			
			String title="";
			int start=link.getTagBegin();
			// The title runs from the tag start to the first closing anchor after it, and
			// Html2Text then strips the markup inside.
			int end=link.getPage().getText().indexOf("</a>",start);
			title=Html2Text(link.getPage().getText().substring(start,end));
			// Removes the document.write(view("...")) script wrapper so only the quoted title text
			// remains.
			title=title.replace("<script>document.write(view(\"","").replace("\"))</script>","").trim();
			News news=new News();
			news.setTitle(title);
			news.setWebSite(link.getLink().trim());
			if(isNull(news.getTitle()) || isNull(news.getWebSite())){
				return null;
			}
			return news;
		}
		
		return null;
	}

	@Override
	public PageNode isNodeLink(LinkTag tag,LinkTag pdfurl) {
		//判断版面链接是否在过滤范围之内
		if(nc.getNodeStart()!=null && nc.getNodeStart().trim()!=null)
		{
			int y=tag.getPage().getText().indexOf(nc.getNodeStart());
			int z=tag.getPage().getText().indexOf(nc.getNodeStop(),y);
			if(tag.getTagBegin()<y || tag.getTagEnd()>z){
				return null;
			}
		}

		PageNode pn=new PageNode();
		if(tag.getText().contains("pageLink") || tag.getText().contains("node_")){
			String title="";
			String text=tag.getPage().getText();
			int start=tag.getTagBegin();
			int end=text.indexOf("</a>",start);
			title=Html2Text(text.substring(start,end));
			// The companion link becomes the PDF URL only if its tag text contains ".pdf" in any
			// letter case; otherwise the PDF URL is null.
			if(pdfurl!=null)
			{
				if(isPdfUrl(pdfurl.getText())){
					pn.setPdfurl(pdfurl.getLink());
				}else{
					pn.setPdfurl(null);
				}
			}
			else{
				pn.setPdfurl(null);
			}
			pn.setUrl(tag.getLink());
			// A title such as "A1:Front" splits at the first colon into page number "A1" and page
			// name "Front".
			pn.setPageName(getPageName(title.trim()));
			pn.setPageNum(getPageNum(title.trim()));
			// A missing separator makes getPageNum return null, so titles without a colon are
			// rejected here.
			if(isNull(pn.getUrl()) || isNull(pn.getPageNum())){
				return null;
			}
			return pn;
		}
		return null;
	}

	@Override
	public String isPageImage(ImageTag url) {
		// Page images are recognised only by PagePicMap or imgPage in the tag source.
		if(url.getText().contains("PagePicMap") || url.getText().contains("imgPage")){
			return url.getImageURL().trim();
		}
		return null;
	}

	@Override
	public String getPageName(String link) {
		String name="";
		// The full-width colon is tried first, and the ASCII colon is tried only when none is
		// found.
		int x=link.indexOf("：");
		if(x<0)
		{
			x=link.indexOf(":");
		}
		if(x<0){
			System.out.println("1截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！"+link+" @@@");
			return null;
		}
		else{
			name=link.substring(x+1,link.length()).trim();
			return name;
		}
	}

	@Override
	public String getPageNum(String link) {
		String num="";
		int y=link.indexOf("：");
		if(y<0){
			y=link.indexOf(":");
		}
		if(y<0){
			System.out.println("2截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！"+link+" @@@");
			return null;
		}
		else{
			num=link.substring(0,y).trim();
		}
		
		return num;
	}

@Override
	public String Html2Text(String inputString) {
		String htmlStr = inputString; // 含html标签的字符串
		String textStr = "";
		java.util.regex.Pattern p_html;
		java.util.regex.Pattern p_html1;
		java.util.regex.Matcher m_html;
		java.util.regex.Matcher m_html1;
		// Paragraph boundaries become line breaks before the tags are stripped, so they survive
		// the stripping.
		htmlStr = htmlStr.replace("<P></P>","\r\n");
		htmlStr = htmlStr.replace("</P><P>","\r\n");
		htmlStr=htmlStr.replace("&nbsp;","");
		htmlStr=htmlStr.trim();
		try {
			String regEx_html = "<[^>]+>"; // 定义html标签的正则表达式
			// This second pattern removes a trailing unclosed tag, e.g. "text<a href" becomes
			// "text".
			String regEx_html1 = "<[^>]+"; // 定义html标签的正则表达式
			p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
			m_html = p_html.matcher(htmlStr);
			htmlStr = m_html.replaceAll(""); // 过滤html标签

			p_html1 = Pattern.compile(regEx_html1, Pattern.CASE_INSENSITIVE);
			m_html1 = p_html1.matcher(htmlStr);
			htmlStr = m_html1.replaceAll(""); // 过滤html标签

			textStr = htmlStr;
			// Cuts off trailing script text that begins with "if(pi". Because the test is i>0, the
			// cut is skipped when the text starts with it.
			int i=textStr.indexOf("if(pi");
			if(i>0)
			{
				textStr=textStr.substring(0, i);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Single quotes are replaced by a full-width quote mark.
		return textStr.replace("'","‘");// 返回文本字符串
	}

	@Override
	public int getDatesum(String startDate, String stopDate) {
		//日期的输入格式必须是2010-08-27这种格式的
		startDate=startDate.replace("-", "/");
		stopDate=stopDate.replace("-", "/");
		int sum=0;
		try{
			Date dt1=new Date(startDate);
			Date dt2=new Date(stopDate);
			long l=dt2.getTime()-dt1.getTime();
			// Milliseconds are converted to whole days and truncated, so 2010-08-27 to 2010-08-30
			// gives 3. An unparsable date gives 0.
			sum=(int)(l/60/60/1000/24);
		}catch(Exception e){
			return 0;
		}
		return sum;
	}

	@Override
	public String getLinkdate(Calendar cal,String format)
	{
		//format的参数例如：yyyy-mm-dd    yyyy（月）mm（日）dd
		int x=format.indexOf("yy");
		int y=format.indexOf("mm");
		int z=format.indexOf("dd");
		String xx=format.substring(x, y).replace("yy","").trim();
		String yy=format.substring(y, z).replace("mm","").trim();

		int year=cal.get(Calendar.YEAR);
		int month=cal.get(Calendar.MONTH)+1;
		int day=cal.get(Calendar.DAY_OF_MONTH);
		String linkDate="";
		linkDate=Integer.toString(cal.get(Calendar.YEAR));
		// Month and day are zero-padded to two digits.
		if(month<10){
			linkDate+=xx+"0"+month;
		}
		else{
			linkDate+=xx+(month);
		}
		if(day<10){
			linkDate+=yy+"0"+day;
		}
		else{
			linkDate+=yy+(day);
		}
		return linkDate.trim();
	}

	public String getNewsText2(String page,List listOfImageNum) {
		String HtmlStream=page;
		String l = nc.getStartText().trim();
		String r = nc.getStoptext().trim();
		// Uses the configured markers rather than the fixed list in getNewsText. If either marker
		// is missing it logs and returns an empty string.
		if(!HtmlStream.contains(l) || !HtmlStream.contains(r)){
			System.err.println("##%$$%%:非常严重的信息！！！！！ 找不到关键字  请查看");
			return "";
		}
		int px=0;
		int py=0;
		px = HtmlStream.indexOf(l);//创建起始位置
		py = HtmlStream.indexOf(r, px);//创建终止位置
		if(px<0 || py<0){
			return "";  //新闻模式匹配错误
		}
		// Unlike getNewsText, the slice includes the stop marker itself.
		String link = HtmlStream.substring(px,py+r.length());
		
		//去除正文中的超链接标签
		String newsText ="";
		newsText = TextFilter(link).trim();
		
		// Single quotes become double quotes.
		newsText=newsText.replace("'","\"");
		return newsText;
	}
	
	@Override
	public String getNewsText(String page,List listOfImageNum) {
		String HtmlStream=page;
		
 		ArrayList list=new ArrayList();
 		// The marker pairs are stored start then stop and tried in order. The first pair whose
 		// markers both appear in the page decides the result.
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
 		//起始标志和终止标志成对存放，依次尝试匹配
		for(int i=0;i<list.size();i=i+2)
		{
			String l = ((String)list.get(i)).trim();
			String r = ((String)list.get(i+1)).trim();
				if(!HtmlStream.contains(l) || !HtmlStream.contains(r))
				{
					continue;
				}
				int px=0;
				int py=0;
				px = HtmlStream.indexOf(l);//创建起始位置
				// The stop marker is searched only after the start. If it appears only earlier, an
				// empty string is returned without trying the later pairs.
				py = HtmlStream.indexOf(r, px);//创建终止位置
				if(px<0 || py<0){
					return "";  //新闻模式匹配错误
				}
				// The slice keeps the start marker but drops the stop marker.
				String link = HtmlStream.substring(px,py);
				
				//去除正文中的超链接标签
				String newsText ="";
				newsText = TextFilter(link).trim();
				
				newsText=newsText.replace("'","\"");
				return newsText;
			}
		
		return "";
	}

	public String getAuthor(String text) {
		String author=null;
		// Returns null only when both author markers are unset. If getMiddleStr throws, the error
		// is logged and null is returned.
		if(nc.getAuthorStart()==null && nc.getAuthorStop()==null)
			return null;
		try {
			author=tools.getMiddleStr(text, nc.getAuthorStart(), nc.getAuthorStop());
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("获取作者的部分有问题！请检查是否存在问题！！");
		}
		return author;
	}

	public String getFuTitle(String text) {
		String title=null;
		if(nc.getIntrotitleStart()!=null && 
				nc.getIntrotitleStop()!=null){
			try {
				title=tools.getMiddleStr(text, nc.getIntrotitleStart().trim(), nc.getIntrotitleStop().trim());
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
			}
		}
		// The subtitle is appended after the intro title with three spaces between them. If only
		// one pair of markers is configured, only that part is returned.
		if(nc.getSubtitleStart()!=null && 
				nc.getSubtitleStop()!=null){
			try {
				title=(title==null?"":title+"   ")+tools.getMiddleStr(text, nc.getSubtitleStart().trim(), nc.getSubtitleStop().trim());
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
			}
		}
		return title;
	}

	public String getImgName(String url) {
		// Returns the text after the last slash, or "pageImage.jpg" when the URL has no slash.
		if(url.contains(".") || url.contains("/")){
			int x=url.lastIndexOf("/");
			if(x<0)
				return "pageImage.jpg";
			return url.substring(x+1, url.length());
		}
		else
			return "pageImage.jpg";
	}

	public String getImgExtenName(String url) {
		if(url.contains("."))
		{
			// The extension keeps its dot, e.g. "a/b.png" gives ".png".
			int x=url.lastIndexOf(".");
			if(x<0){
				return ".jpg";
			}
			else{
				return url.substring(x, url.length());
			}
		}
		else
		{
			return ".jpg";
		}
	}

	public boolean isSame(String url1, String url2) {
		// Compares only the last path segment of each URL. A URL without a slash is compared
		// whole.
		if(!url1.contains("/") && !url2.contains("/"))
			return false;
		url1=url1.substring(url1.lastIndexOf("/")+1, url1.length());
		url2=url2.substring(url2.lastIndexOf("/")+1, url2.length());
		if(url1.equals(url2))
			return true;
		else
			return false;
	}
	
	/**
	 * Treats null and whitespace-only strings as empty.
	 */
	private boolean isNull(String str){
		if(str==null)
			return true;
		str=str.trim();
		if(str.equals("") || str==null)
			return true;
		else
			return false;
	}
	
	private boolean isPdfUrl(String str){
		if(str.toLowerCase().contains(".pdf")){
			return true;
		}
		return false;
	}
	
	/**
	 * 去除文本中的超链接标签
	 * 
	 * @param text
	 *            正文内容
	 * @return 返回去掉超链接标签后的正文部分
	 */
	public String TextFilter(String text) {
		// Opening and closing anchor tags are replaced by spaces, so the words on either side do
		// not run together. Both matches are case-sensitive.
		String regEx_html = "<a[^>]+>"; // 定义超链接的正则表达式
		text = text.replaceAll(regEx_html, " ");
		text = text.replace("</a>", " ");

		return text;
	}

	public NewnewspaperConfig getNc() {
		return nc;
	}

	/**
	 * Must be called before any method that reads nc.
	 */
	public void setNc(NewnewspaperConfig nc) {
		this.nc = nc;
	}

}

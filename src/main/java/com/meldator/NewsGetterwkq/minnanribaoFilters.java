/*
 * Filters one newspaper site's pages. It decides which links are articles or page (layout)
 * entries, which images belong to an article, and extracts article text, title, subtitle and
 * author. Positional checks compare a tag's offset in the page text with offsets of start and stop
 * markers read from the NewnewspaperConfig in nc, so setNc must run before any method that reads
 * nc. Link titles are cut from the tag start to the next "</a>" and cleaned by Html2Text, while
 * article bodies are cut between markers and cleaned by TextFilter.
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

public class minnanribaoFilters implements Filters{
	/**
	 * Source of every configured marker; null until setNc is called, and most methods dereference
	 * it.
	 */
	private NewnewspaperConfig nc;
	private Tools tools=new Tools(); 
	/**
	 * 判断是否是新闻内容的图片
	 * 只取位于开始标记与结束标记之间、且不是分享/图标类图片的URL
	 */
	public  String isContentImage(TagImg tagimg) {
		Page page=tagimg.getPage();
		String startTag=nc.getStartText().trim();
		String stopTag=nc.getStoptext().trim();
		// The window runs from the first start marker to the first stop marker at or after it; a
		// missing stop marker gives z = -1, so no image at a non-negative offset passes.
		int y=page.getPageStream().indexOf(startTag);
		int z=page.getPageStream().indexOf(stopTag,y);
		if(tagimg.getX()>=y && tagimg.getX()<=z){//判断是否在start与stop之间
			 // Exclusion matches anywhere in the raw tag source, so a tag whose attributes merely
			 // mention one of these file names is also dropped.
			 String t=tagimg.getHtmlSource();
			 //排除的图片：fenxiang.jpg,msnqq.gif,logo.jpg,rss.png,brass.gif
			 if(t.contains("fenxiang.jpg")||t.contains("msnqq.gif")||t.contains("logo.jpg")
					 ||t.contains("rss.png")||t.contains("brass.gif")){
				return null;
			}else{
				 return tagimg.getImgUrl().trim();
			}
		}else{
			return null;
		}
	}
	/**
	 * 判断是否是一个新闻的链接
	 * return 新闻类
	 * 中文 <a href="http://star.news.sohu.com/20081028/n260282236.shtml">叫板“杜丘”汪峰要在《来吧》唱主角</a>
	 * 英文 <a target="_blank" href="http://www.people.com.cn/mediafile/pic/20090515/43/9252907128681931718.jpg">timeline</a><</li>
	 * 英文2 <a href="/gb/paper764/2/class076400002/hwz3976032.htm">
	 * <script>document.write(view("The one in many,That all for one Judgeship in English Circle"))</script></a>
	 */
	public News isContentLink(LinkTag link,News n) {
		if(link.getLink().contains("2009-06/05/content_1893585.htm")){
			return null;
		}
		//首先判断链接标签中是否含有content
		//或者是否含有renmrb
		if(!(link.getText().contains("content")||link.getText().contains("renmrb"))){
			return null;
		}
		// Links carrying pageLink are page-image links (see isPageImage) rather than articles.
		if(link.getText().contains("pageLink")){
			return null;
		}
		String title="";
		int start= link.getTagBegin();
		// The lowercase copy only locates the closing tag case-insensitively; the substring is
		// then taken from the original text.
		int end=link.getPage().getText().toLowerCase().indexOf("</a>", start);
		if(end<0){
			return null;
		}
		// Html2Text strips the opening <a ...> and any inner tags, so "<a href=x>Hi</a" becomes
		// "Hi".
		title = Html2Text(link.getPage().getText().substring(start,end));
		title=title.replace("<script>document.write(view(\"", "").replace("\"))</script>", "").trim();
		News news=new News();
		news.setTitle(title);
		news.setWebSite(link.getLink().trim());
		// An article needs both a non-blank title and a non-blank href.
		if (isNull(news.getTitle())||isNull(news.getWebSite()))
			return null;
		return news;
	}
	/**
	 * 对版面进行过滤的，判断是否是要取的版面
	 * return 返回null,则表示该版面不适合
	 */
	public PageNode isNodeLink(LinkTag tag,LinkTag pdfurl) {
		// The range check applies only when NodeStart is configured; the whole tag must lie
		// between the start marker and the next stop marker, and a missing stop marker makes z =
		// -1, rejecting every tag.
		if(nc.getNodeStart()!=null&&!(nc.getNodeStart().trim()==null)){
			int y=tag.getPage().getText().indexOf(nc.getNodeStart());
			int z=tag.getPage().getText().indexOf(nc.getNodeStop(),y);
			if(tag.getTagBegin()<y||tag.getTagEnd()>z){
				return null;
			}
		}
		PageNode pn=new PageNode();
//		<a href="/gb/paper868/2/class086800001/168443f02.htm" target="content" class=Paper>A1：头版</a> 
//		<a href="/gb/paper764/2/67648f01.htm">PDF<img src="/images/pdf.gif" border="0" class="pdfpic" title="PDF电子报"></a><br/>
		if(!(tag.getText().contains("pageLink")||tag.getText().contains("content"))){
			return null;
		}
		String title="";
		String text=tag.getPage().getText();
		int start= tag.getTagBegin();
		int end=text.toLowerCase().indexOf("</a>", start);
		if(end<0){
			return null;
		}
		title = Html2Text(text.substring(start,end));
		// pdfurl is a separate link tag whose href is kept only when its tag text contains ".pdf"
		// in any letter case.
		if(isPdfUrl(pdfurl.getText())){
			//<a href="/gb/paper2335/13/class233500001/234059f14.htm">PDF<img src='/images/pdf.gif' border=0 class=pdfpic  title='PDF电子报'></a>
			pn.setPdfurl(pdfurl.getLink());
		}else{
			pn.setPdfurl(null);
		}
		pn.setUrl(tag.getLink());
		pn.setPageName(null);
		// The page number is the whole trimmed link text, for example "A1：头版" stays "A1：头版",
		// because getPageNum only trims.
		pn.setPageNum(getPageNum(title.trim()));
		if (isNull(pn.getUrl())||isNull(pn.getPageNum()))
			return null;
		return pn;
	}
	/**
	 * 判断一个链接是否是一个版面的看图的超连结
	 * <a href="http://paper.people.com.cn/rmrb/html/2009-07/20/content_494964.htm" id=pageLink title="BBAA
 	 * <img src="/rmrb/images/2009-07/20/09/rmrbH09.jpg" name=PagePicMap usemap="#pagemap"  id=PagePic border="0">
	 */
	public String isPageImage(ImageTag url) {
		
		//通过标签内容判断是否是看图的超连结
		if(!(url.getText().contains("PagePicMap")||url.getText().contains("imgPage"))){
			return null;
		}
		return url.getImageURL().trim();
	}
	/**
	 * 获取版面的名字
	 */
	public String getPageName(String link) {
		// The full-width colon is tried first; for "A12：图书出版" x is 3 and the result is "图书出版".
		int x=link.indexOf("：");//A12：图书出版
		if(x<0){
			x=link.indexOf(":");//A3: 图书出版
		}
		if(x<0){

			System.out.println(new StringBuilder("1截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！").append(
					link).append(" @@@").toString());
			return null;

		}
		return link.substring(x+1, link.length()).trim();
	}
	/**
	 * 获取版面的号码
	 */
	public String getPageNum(String link) {
		return link.trim();
		
	}
	
	public  String Html2Text(String inputString) {
		  String htmlStr = inputString; //含html标签的字符串
		  // Paragraph boundaries become CRLF line breaks before tags are removed; otherwise they
		  // would vanish with the tags.
		  htmlStr = htmlStr.replace("<P></P>", "\r\n");
		  htmlStr = htmlStr.replace("</P><P>", "\r\n");
		  htmlStr = htmlStr.replace("&nbsp;", "");
		  htmlStr=htmlStr.trim();
		  String textStr = "";

		  try {                       
			   String regEx_html = "<[^>]+>"; //定义HTML标签的正则表达式
			   String regEx_html1="<[^>]+";
			   
			   Pattern p_html = Pattern.compile(regEx_html,Pattern.CASE_INSENSITIVE);
			   Matcher m_html = p_html.matcher(htmlStr);
			   htmlStr = m_html.replaceAll(""); //过滤html标签

			   Pattern p_html1 = Pattern.compile(regEx_html1,Pattern.CASE_INSENSITIVE);
			   Matcher m_html1 = p_html1.matcher(htmlStr);
			   // Complete tags are gone by this point, so this second pass removes a leftover "<"
			   // fragment up to the next ">" or the end of the string.
			   htmlStr = m_html1.replaceAll(""); //过滤未闭合的html标签			   
			   
			   
			   textStr = htmlStr;
			   int i=textStr.indexOf("if(pi");
			   // Text from "if(pi" onward is cut, but only when it does not start the string.
			   if (i>0) textStr=textStr.substring(0,i);

		  } 
		  catch (Exception e) 
		  {
			  e.printStackTrace();
		  }
	       textStr=textStr.replace("\'", "‘");
		  return textStr;
	}	
	
		/**
		 * 取得开始日期与结束日期相差多少天
		 * 如果格式不对就返回0
		 */
		public int getDatesum(String startDate,String stopDate){
			// Dashes become slashes so the Date(String) parser reads "2009-07-01" as "2009/07/01";
			// from 2009-07-01 to 2009-07-20 the result is 19 whole days, truncated toward zero,
			// and unparsable input yields 0.
			startDate=startDate.replace("-", "/");
			stopDate=stopDate.replace("-", "/");
			int sum=0;
			try{
			Date dt1 = new Date(startDate);   
			Date dt2 = new Date(stopDate);   
			long l =dt2.getTime() - dt1.getTime();   
			sum= (int) (l / 60 / 60 / 1000 / 24);
			}
			catch(Exception e){
				return 0;
			}
			return sum;
		}

	
	/**
	 * 获得这个日历的链接日期
	 * 年、月、日之间的分隔符取自format中yy与mm之间、mm与dd之间的文字
	 * @param format （格式）
	 * @return 年+分隔符+两位月+分隔符+两位日
	 */
	public String getLinkdate(Calendar cal,String format) {
		  int x=format.indexOf("yy");
		  int y=format.indexOf("mm");
		  int z=format.indexOf("dd");
		  // Separators are the text between the markers; for "yy-mm-dd" they are "-" and "-",
		  // giving "2009-07-05" for 5 July 2009, and for "yyyymmdd" both are empty, giving
		  // "20090705". yy must precede mm and mm precede dd, or substring throws.
		  String xx=format.substring(x, y).replace("yy", "").trim();
		  String yy=format.substring(y, z).replace("mm", "").trim();
		  int year = cal.get(Calendar.YEAR);
		  int month = cal.get(Calendar.MONTH) + 1;
		  int day = cal.get(Calendar.DAY_OF_MONTH);
		  String linkDate=Integer.toString(cal.get(Calendar.YEAR));
		  if(month<10){
			  linkDate=linkDate+xx+"0"+month;
		  }else{
			  linkDate=linkDate+xx+month;
		  }
		  if(day<10){
			  linkDate=linkDate+yy+"0"+day;
		  }else{
			  linkDate=linkDate+yy+day;
		  }
		  return linkDate.trim();
	  }	
	
	/**
	 * 根据配置的开始、结束标记获得文章的文字
	 * @return 文章的文字（内容）
	 */
	public String getNewsText2(String page,List listOfImageNum) {
		//直接取出中间的内容，然后过滤
		String HtmlStream = page;
		String l=this.nc.getStartText().trim();
		String r=this.nc.getStoptext().trim();
		if(HtmlStream.contains(l)&&HtmlStream.contains(r)){
			int px=0;
			int py=0;
			px=HtmlStream.indexOf(l);
			py=HtmlStream.indexOf(r,px);
			if(px>=0&&py>=0){
				//处理开始节点与停止节点存在的情况
				String link = HtmlStream.substring(px,py+r.length());
				String newsText=TextFilter(link);
				// Single quotes are turned into double quotes in the returned text.
				newsText=newsText.trim().replace("\'","\"");
				return newsText;
			}else{
				return "";
			}
		}else{
			System.err.println("##%$$%%:非常严重的信息！！！！！ 找不到关键字  请查看");
			return "";
		}
	}
	/**
	 * 依次尝试enpcontent、founder-content、content三组标记，取出第一组都存在的标记之间的内容
	 */
	public String getNewsText(String page,List listOfImageNum) {
		//直接取出中间的内容，然后过滤
		String HtmlStream = page;
		// Marker pairs are stored flat and read two at a time, so list order sets priority:
		// enpcontent, then founder-content, then content.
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
			String l=((String)list.get(i)).trim();
			String r=((String)list.get(i+1)).trim();
			if(HtmlStream.contains(l)&&HtmlStream.contains(r)){
				int px=0;
				int py=0;
				px=HtmlStream.indexOf(l);
				// If the stop marker appears only before the start marker, py is -1 and "" is
				// returned without trying the later pairs.
				py=HtmlStream.indexOf(r,px);
				if(px>=0&&py>=0){
					//处理开始节点与停止节点存在的情况
					String link = HtmlStream.substring(px,py);
					String newsText=TextFilter(link);
					newsText=newsText.trim().replace("\'","\"");
					return newsText;
				}else{
					return "";
				}
			}
		}
		return "";
	}	
	
	
	/**
	 * 根据文章页面，获取文章的：作者
	 * @param text 文章的内容(用的是文章页面的原始信息，不是getnewstext过滤后的)
	 */
	public String getAuthor(String text) {
		String author=null;
		// Null is returned only when both author markers are unset; exceptions from the lookup are
		// logged and leave author null.
		if(nc.getAuthorStart()==null&&nc.getAuthorStop()==null){
			return null;
		}else{
			try{
			author=tools.getMiddleStr(text, nc.getAuthorStart(), nc.getAuthorStop());
			}
			catch(Exception e){
				e.printStackTrace();
				System.err.println("获取作者的部分有问题！请检查是否存在问题！！");
			}
		}
		return author;
	}
	/**
	 * 根据文章页面，获取文章的：标题
	 * @param text 文章的内容(用的是文章页面的原始信息，不是getnewstext过滤后的)
	 */
	public String getTitle(String text) {
		String title=null;
		try{
			// The title comes from the raw page's <title> element; on an exception it stays null.
			title=tools.getMiddleStr(text, "<title>", "</title>");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return title;
	}
	/**
	 * 根据文章页面，获取文章的：副标题
	 * @param text 文章的内容(用的是文章页面的原始信息，不是getnewstext过滤后的)
	 */
	public String getFuTitle(String text) {
		String title=null;
		if(nc.getIntrotitleStart()!=null&&nc.getIntrotitleStop()!=null){
			try{
				title=tools.getMiddleStr(text, nc.getIntrotitleStart().trim(), nc.getIntrotitleStop().trim());
			}
			catch(Exception e){
				e.printStackTrace();
				System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
			}			
		}

		if(nc.getSubtitleStart()!=null&&nc.getSubtitleStop()!=null){
			try{
				// The intro title and subtitle are each optional; when both are present they are
				// joined by three spaces, e.g. "A   B", and a subtitle alone is returned
				// unprefixed.
				title=(title==null?"":title+"   ")+tools.getMiddleStr(text, nc.getSubtitleStart().trim(), nc.getSubtitleStop().trim());
			}
			catch(Exception e){
				e.printStackTrace();
				System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
			}				
		}
		return title;
	}
	/**
	 * 根据路径获取该图片保存时候的名称（名称最好是不同的）
	 */
	public String getImgName(String url) {
		if(!(url.contains(".")||url.contains("/"))){
			return "pageImage"+".jpg";
		}
		// The name is the last path segment, e.g. ".../09/rmrbH09.jpg" gives "rmrbH09.jpg"; a URL
		// containing a dot but no slash falls back to "pageImage.jpg".
		int x=url.lastIndexOf("/");
		if(x<0){
			return "pageImage"+".jpg";
		}
		return url.substring(x+1, url.length());
	}
	/**
	 * 根据路径获取该图片保存时候的扩展名
	 */
	public String getImgExtenName(String url) {
		if(url.contains(".")){
			int x=url.lastIndexOf(".");
			if(x<0){
				return ".jpg";
			}else{
				// The extension runs from the last dot to the end, dot included, so "x/p.jpg"
				// gives ".jpg".
				return url.substring(x, url.length());
			}
		}else{
			return ".jpg";
		}
	}
	/**
	 * 判断两个地址是否是表示同一个文件
	 * 取得/后面的值，如果相同的话就表示相同的文件
	 */
	public boolean isSame(String url1, String url2) {
		//取得/后面的值，如果相同的话就表示相同的文件
		if(!(url1.contains("/")||url2.contains("/"))){
			return false;
		}
		url1=url1.substring(url1.lastIndexOf("/")+1, url1.length());
		url2=url2.substring(url2.lastIndexOf("/")+1, url2.length());
		if(url1.equals(url2)){
			return true;
		}else{
			return false;
		}
	}	
	/**
	 * Null, empty and whitespace-only strings all count as empty.
	 */
	private boolean isNull(String str ){
		if (str == null)
			return true;
		str = str.trim();
		if (str.equals("") || str==null)
			return true;
		return false;
	}
	private boolean isPdfUrl(String str){
		if(str.toLowerCase().contains(".pdf")){
//			<a href="/gb/paper2335/13/class233500001/234059f14.htm">PDF<img src='/images/pdf.gif' border=0 class=pdfpic  title='PDF电子报'></a>
			return true;
		}
		return false;
	}
	/**
	 * 对抓取到的内容进行过滤，如果想特殊性过滤可以修改这里。
	 */
	public String TextFilter(String text) {
		// Only anchor tags are removed, each replaced by a space so neighbouring words stay apart;
		// the match is case-sensitive, so "<A HREF" stays, and all other markup is kept.
		String regEx_html="<a[^>]+>";
	     text=text.replaceAll(regEx_html, " ");//只过滤<a的。
	     text=text.replace("</a>", " ");//<a.....></a>
	     return text;
	}
	public NewnewspaperConfig getNc() {
		return nc;
	}
	public void setNc(NewnewspaperConfig nc) {
		this.nc = nc;
	}

}

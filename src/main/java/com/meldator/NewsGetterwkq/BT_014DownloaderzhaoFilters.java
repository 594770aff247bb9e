/*
 * Implements the Filters callbacks for one newspaper site's HTML. It decides which anchors are
 * article links or page-section links, and which images are article-body or page-map images. It
 * also pulls out article text, author, subtitle, image names and date strings. Cut markers come
 * from a NewnewspaperConfig set through setNc, so setNc must run before any method that reads nc.
 * Both link filters take the anchor source up to the next "</a>" and pass it through Html2Text.
 * The "01版:要闻" labels are split by getPageNum and getPageName, and both text getters strip anchors
 * with TextFilter.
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

public class BT_014DownloaderzhaoFilters implements Filters {
	
	/**
	 * Supplies the body, node, author and subtitle markers; it stays null until setNc is called.
	 */
	private NewnewspaperConfig nc;
	/**
	 * Shared helper for getMiddleStr; getNodeListWkq uses its own local instance instead.
	 */
	private Tools tools=new Tools();
	
	
	/**
	 * 判断是否是正文图片
	 * 
	 */
	@Override
	public String isContentImage(TagImg tagimg) {
		Page page=tagimg.getPage();
		String startTag=nc.getStartText().trim();
		String stopTag=nc.getStoptext().trim();
		// The body window runs from the start marker to the first stop marker after it; if the
		// stop marker is absent, z is -1 and every image at a non-negative offset is rejected.
		int y = page.getPageStream().indexOf(startTag);
		int z=page.getPageStream().indexOf(stopTag, y);
		if(tagimg.getX()<y||tagimg.getX()>z){
			return null;
		}
		String t=tagimg.getHtmlSource();
		// Decorative share, logo and feed icons inside the body window are dropped by file-name
		// substring.
		if(t.contains("fenxiang.jpg")||t.contains("msnqq.gif")||t.contains("logo.jpg")||t.contains("rss.png")||t.contains("brass.gif")){
			return null;
		}
		return tagimg.getImgUrl().trim();
		
	}
	

	/**
	 * 判断是否是正文链接
	 * 
	 */
	@Override
	public News isContentLink(LinkTag link,News n) {
		
		if(link.getLink().contains("2009-06/05/content_1893585.htm")){
			return null;
		}
		// The anchor source must mention "content" or "renmrb", and "pageLink" anchors are left to
		// isNodeLink.
		if(!(link.getText().contains("content")||link.getText().contains("renmrb"))){
			return null;
		}
		if(link.getText().contains("pageLink")){
			return null;
		}
		
		String title="";
		int start=link.getTagBegin();
		// The page text must hold a closing "</a>" after the tag, because the title slice ends
		// there.
		int end=link.getPage().getText().indexOf("</a>", start);
		title=Html2Text(link.getPage().getText().substring(start,end));
		// Removes the script wrapper that writes the title through view("..."), leaving only the
		// quoted text.
		title=title.replace("<script>document.write(view(\"", "").replace("\"))</script>", "").trim();
		
		News news=new News(); 
		news.setTitle(title);
		news.setWebSite(link.getLink().trim());
		
		// An anchor with a blank title or blank URL yields no News.
		if(isNull(news.getTitle())||isNull(news.getWebSite())){
			return null;
		}
		return news;
	}

	/**
     * 判断是否是分版链接
     * 出现形态：
	<font color='#387d9e'>　　
	<table cellpadding="0" cellspacing="0" border="0" width="750"><tr><td id='pageLink' class='default' valign="top"><a href='/rmwebzxb/html/2004-09/16/node_3.htm'><img src="/rmhb/images/page_new.gif" border=0> <br>01版:要闻</a><br><a href='/rmwebzxb/html/2004-09/16/node_4.htm'><img src="/rmhb/images/page_new.gif" border=0> <br>02版:新闻</a><br><a href='/rmwebzxb/html/2004-09/16/node_5.htm'><img src="/rmhb/images/page_new.gif" border=0> <br>03版:评论</a><br><a href='/rmwebzxb/html/2004-09/16/node_8.htm'><img src="/rmhb/images/page_new.gif" border=0> <br>04版:访谈</a><br><a href='/rmwebzxb/html/2004-09/16/node_9.htm'><img src="/rmhb/images/page_new.gif" border=0> <br>05版:政法平安</a><br><a href='/rmwebzxb/html/2004-09/16/node_10.htm'><img src="/rmhb/images/page_new.gif" border=0> <br>06版:社会</a><br><a href='/rmwebzxb/html/2004-09/16/node_11.htm'><img src="/rmhb/images/page_new.gif" border=0> <br>07版:经济</a><br><a href='/rmwebzxb/html/2004-09/16/node_12.htm'><img src="/rmhb/images/page_new.gif" border=0> <br>08版:国防军队</a><br><a href='/rmwebzxb/html/2004-09/16/node_13.htm'><img src="/rmhb/images/page_new.gif" border=0> <br>09版:综合新闻</a><br><a href='/rmwebzxb/html/2004-09/16/node_14.htm'><img src="/rmhb/images/page_new.gif" border=0> <br>10版:海外新闻</a><br><a href='/rmwebzxb/html/2004-09/16/node_15.htm'><img src="/rmhb/images/page_new.gif" border=0> <br>11版:服务</a><br><a href='/rmwebzxb/html/2004-09/16/node_16.htm'><img src="/rmhb/images/page_new.gif" border=0> <br>12版:港港澳台</a><br><a href='/rmwebzxb/html/2004-09/16/node_17.htm'><img src="/rmhb/images/page_new.gif" border=0> <br>13版:副刊</a><br><a href='/rmwebzxb/html/2004-09/16/node_18.htm'><img src="/rmhb/images/page_new.gif" border=0> <br>14版:读书</a><br></td></tr></table></font>
     */
	@Override
	public PageNode isNodeLink(LinkTag tag,LinkTag pdfurl) {
		// When node markers are configured, the tag must lie between the node start and the first
		// node stop after it.
		if ((nc.getNodeStart() != null) && (nc.getNodeStart().trim() != null)) {
			int y = tag.getPage().getText().indexOf(nc.getNodeStart());
			int z = tag.getPage().getText().indexOf(nc.getNodeStop(), y);
			if ((tag.getTagBegin() < y) || 
					(tag.getTagEnd() > z)) {
				return null;
			}
		}
		PageNode pn = new PageNode();
		// A section link is recognised by "pageLink" or "node_" in its source.
		if ((!tag.getText().contains("pageLink"))&&(!tag.getText().contains("node_"))) {
			return null;
		}
		String title="";
		String text=tag.getPage().getText();
		int start = tag.getTagBegin();
		int end = text.indexOf("</a>", start);
		title = Html2Text(text.substring(start, end));	
		// The PDF link is kept only when its source contains ".pdf" in any letter case; otherwise
		// the PDF URL is null.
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
		// For the label "01版:要闻", the page name is "要闻" and the page number is "01版", the text
		// before the colon.
		pn.setPageName(getPageName(title.trim()));
		pn.setPageNum(getPageNum(title.trim()));
		// A label without a colon gives a null page number, so the node is rejected.
		if(isNull(pn.getUrl())||isNull(pn.getPageNum())){
			return null;
		}
		return pn;
	}
	
	
	/**
	 * Scans raw HTML for anchors of at most 100 characters between "<a" and "</a>". For each
	 * anchor containing both "pageLink" and "node_" it returns [absolute URL, page number, page
	 * name]. It returns null when the HTML holds no anchor at all.
	 */
	public ArrayList<ArrayList<String>> getNodeListWkq(String code,String BaseUrl){
		Tools tools = new Tools();
		ArrayList<String> pageNum = new ArrayList<String>();
		ArrayList<ArrayList<String>> real = new ArrayList<ArrayList<String>>();
		Pattern f1p = Pattern.compile("<a.{1,100}?</a>",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher f1m = f1p.matcher(code);
		if (f1m.find()) {
			// A fresh matcher is needed because the find() above already consumed the first
			// anchor, which would otherwise be skipped.
			f1p = Pattern.compile("<a.{1,100}?</a>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
			f1m = f1p.matcher(code);
			while (f1m.find()) {
				pageNum.add(f1m.group().trim());
			}
			for (int i = 0; i < pageNum.size(); i++) {
				if ((pageNum.get(i).contains("pageLink"))
						&& (pageNum.get(i).contains("node_"))) {
					// Takes the text from "href=" through the end of ".htm".
					String weburl = pageNum.get(i).substring(
							pageNum.get(i).indexOf("href="),
							pageNum.get(i).indexOf(".htm") + 4);
					ArrayList<String> one = new ArrayList<String>();
					// Removes every dot, slash and the "href=" prefix, re-appends ".htm", and then
					// resolves the result against BaseUrl.
					weburl = weburl.replace(".htm", "").replace(".", "")
							.replace("/", "").replace("href=", "").trim()
							+ ".htm";
					weburl = tools.getJueduiPath(weburl, BaseUrl);
					one.add(weburl);
					// The label is everything after the first ">" up to "</a>", so the nested img
					// markup remains at its start.
					String title = pageNum.get(i).substring(
							pageNum.get(i).indexOf(">") + 1,
							pageNum.get(i).indexOf("</a>"));
					one.add(getPageNum(title));
					one.add(getPageName(title));
					// Entries whose label has no colon are dropped.
					if (getPageNum(title) != null) {
						real.add(one);
					}
				}

			}
		} else {
			System.err.println("getPageNum___________");
			return null;
		}
		return real;
	}
	
	
	
	/**
	 * 判断是否是版面图片
	 * 出现形态：
	 * <img id="imgPagePicMap" src="/rmhb/images/20040916/01-nav.gif" usemap="#PageImageMapMain" border="0"> 
	 * 
	 */
	@Override
	public String isPageImage(ImageTag url) {
		// The sample tag id "imgPagePicMap" matches both accepted substrings.
		if(!(url.getText().contains("PagePicMap")||url.getText().contains("imgPage"))){
			return null;
		}
		return url.getImageURL().trim();
	}
	
	/**
	 * 获取版面名称
	 * 输出形态：01版:要闻 ,返回 要闻
	 */
	
	@Override
	public String getPageName(String link) {
		// The full-width colon is looked for first, then the ASCII one; for "01版:要闻" the result is
		// "要闻".
		int x=link.indexOf("：");
		if(x<0){
			x=link.indexOf(":");
		}
		if(x<0){
			System.out.println("1截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！"+link+" @@@");
			return null;
		}
		
		return link.substring(x+1,link.length()).trim();
	}

	/**
	 * 获取版面号码
	 * 输出形态：01版:要闻 ,输出 01
	 */
	@Override
	public String getPageNum(String link) {
		// Uses the same separator order as getPageName; "01版:要闻" yields "01版".
		int y=link.indexOf("：");
		if(y<0){
			y=link.indexOf(":");
		}
		if(y<0){
			System.out.println("2截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！"+link+" @@@");
			return null;
		}
		
		return link.substring(0,y).trim();
	}

	@Override
	public String Html2Text(String inputString) 
	{
		  String htmlStr = inputString; //含html标签的字符串
		  // Paragraph boundaries become line breaks before tags are stripped; otherwise they would
		  // vanish with the tags.
		  htmlStr=htmlStr.replace("<P></P>", "\r\n");
		  htmlStr=htmlStr.replace("</P><P>", "\r\n");
		  htmlStr=htmlStr.replace("&nbsp;", "");
		  htmlStr=htmlStr.trim();
		  String textStr ="";
		  try {
		    String regEx_html = "<[^>]+>"; //定义HTML标签的正则表达式

		    String regEx_html1="<[^>]+";
		    Pattern p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
		    Matcher m_html = p_html.matcher(htmlStr);
		    htmlStr = m_html.replaceAll(""); //过滤html标签

		    // The second pattern removes an unterminated "<..." tail that the first pass leaves,
		    // such as a tag cut off by an earlier substring.
		    p_html = Pattern.compile(regEx_html1, Pattern.CASE_INSENSITIVE);
		    m_html = p_html.matcher(htmlStr);
		    htmlStr = m_html.replaceAll(""); //过滤html标签
		    textStr = htmlStr;

		    // Cuts at a script fragment starting "if(pi", but only when it does not begin the
		    // text.
		    int i=textStr.indexOf("if(pi");
		    if(i>0){
		    	textStr=textStr.substring(0,i);
		    }
		    



		  }catch(Exception e) {

		    e.printStackTrace();
		  }

		  // ASCII apostrophes are replaced by a full-width quote mark.
		  return textStr.replace("'", "‘");//返回文本字符串
		}

	
	
	
	@Override
	public int getDatesum(String startDate,String stopDate){
		// Dashes become slashes so that the Date(String) constructor accepts forms like
		// "2004-09-16".
		startDate=startDate.replace("-", "/");
		stopDate=stopDate.replace("-", "/");
	     int sum=0;
	     try {
	       Date dt1 = new Date(startDate); //起始时间
	       Date dt2 = new Date(stopDate); //结束时间

	       long l = dt2.getTime() - dt1.getTime();

	        // Converts the milliseconds to whole days, truncating; 2004/09/16 to 2004/09/18 gives
	        // 172800000 ms, which is 2 days. Any parse failure yields 0.
	        sum=(int) (l / 60 / 60 / 1000 / 24);
	     }catch (Exception e) {
	       sum=0;
	     }
	  return sum;
	}

	@Override
	public String getLinkdate(Calendar cal,String format){
		// The format must contain yy, mm and dd in that order. For "yyyy-mm-dd", x=0, y=5 and z=8,
		// so both separators are "-", and 16 Sep 2004 gives "2004-09-16".
		int x=format.indexOf("yy");
		int y=format.indexOf("mm");
		int z=format.indexOf("dd");
		String xx=format.substring(x, y).replace("yy", "").trim();
		String yy=format.substring(y, z).replace("mm", "").trim();
		int year=cal.get(Calendar.YEAR);
		// Calendar months are zero-based, hence the +1.
		int month=cal.get(Calendar.MONTH)+1;
		int day=cal.get(Calendar.DATE);
		String linkDate=Integer.toString(cal.get(Calendar.YEAR));
		if(month<10){
			linkDate=linkDate+xx+"0"+String.valueOf(month);
		}else{
			linkDate=linkDate+xx+String.valueOf(month);
		}
		if(day<10){
			linkDate=linkDate+yy+"0"+String.valueOf(day);
		}else{
			linkDate=linkDate+yy+String.valueOf(day);
		}
		return linkDate.trim();
	}
	
	
	
	public String getNewsText2(String page,List listOfImageNum){
		 String HtmlStream = page; 
		 String l=nc.getStartText().trim();
		 String r=nc.getStoptext().trim();
		 // Uses the configured body markers; if either is missing the result is an empty string.
		 if((!HtmlStream.contains(l))||(!HtmlStream.contains(r))){
			 System.err.println("##%$$%%:非常严重的信息！！！！！ 找不到关键字  请查看");
			 return "";
		 }
			int px=0,py=0;
			px=HtmlStream.indexOf(l);
			py=HtmlStream.indexOf(r,px);
			if((px<0)||(py<0)){
				return "";
			}
			// The slice keeps the whole stop marker.
			String link=HtmlStream.substring(px,py+r.length());
			String newsText=TextFilter(link).trim().replace("'", "\"");
			
			return newsText;
	}
	
	@Override
	public String getNewsText(String page,List listOfImageNum) {
		 String HtmlStream = page;
		 ArrayList<String> list=new ArrayList<String>();
		 String oneL="<!--enpcontent-->";
		 String oneR="<!--/enpcontent-->";
		 String twoL="<founder-content>";
		 String twoR="</founder-content>";
		 String threeL="<content>";
		 String threeR="</content>";
		 // The marker pairs are stored flat as open, close, so the loop steps by 2, and the first
		 // pair found in the page wins.
		 list.add(oneL);
		 list.add(oneR);
		 list.add(twoL);
		 list.add(twoR);
		 list.add(threeL);
		 list.add(threeR);
		 for(int i=0;i<list.size();i=i+2){
			 String l=list.get(i).trim();
			 String r=list.get(i+1).trim();
			 if((HtmlStream.contains(l))&&(HtmlStream.contains(r))){
					int px=0,py=0;
					px=HtmlStream.indexOf(l);
					// Each marker is checked for presence separately, so a closing marker that
					// appears only before the opening one gives -1 here and an empty result.
					py=HtmlStream.indexOf(r,px);
					if((px<0)||(py<0)){
						return "";
					}
					// The slice starts at the opening marker and stops just before the closing
					// one.
					String link=HtmlStream.substring(px,py);
					String newsText=TextFilter(link).trim().replace("'", "\"");
					return newsText;
			 }
		 }
		 return "";
	}

	public String getAuthor(String text) {
		String author=null;
		// Null is returned without a lookup only when both author markers are unset; a failing
		// lookup is logged and leaves author null.
		if((nc.getAuthorStart()==null)&&(nc.getAuthorStop()==null)){
			return null;
		}
		try
		  {
		      author=tools.getMiddleStr(text, nc.getAuthorStart(), nc.getAuthorStop());
		  }catch (Exception e)
		  {
		    e.printStackTrace();
		    System.err.println("获取作者的部分有问题！请检查是否存在问题！！");
		  } 
		return author;
	}

	public String getFuTitle(String text) {
		String title=null;
		// The intro title and the subtitle are each optional; when both are read, they are joined
		// with three spaces.
		if((nc.getIntrotitleStart()!=null)&&(nc.getIntrotitleStop()!=null)){
		  try
		  {
		      title=tools.getMiddleStr(text, nc.getIntrotitleStart().trim(), nc.getIntrotitleStop().trim());
		  }catch (Exception e)
		  {
		    e.printStackTrace();
		    System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
		  } 
		}
		
		if((nc.getSubtitleStart()!=null)&&(nc.getSubtitleStop()!=null)){
			 try
			  {
			      String subtitle=tools.getMiddleStr(text, nc.getSubtitleStart().trim(), nc.getSubtitleStop().trim());
			      title=(title==null)?String.valueOf(subtitle):title+"   "+subtitle;
			  }catch (Exception e)
			  {
			    e.printStackTrace();
			    System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
			  } 
		}
		return title;
	}


	
	public String getImgName(String url) {
		// Returns the part after the last slash, e.g. "a/b/01.jpg" gives "01.jpg"; a URL without a
		// slash gets the default name.
		if((!url.contains("."))&&(!url.contains("/"))){
			return "pageImage.jpg";
		}
		int x=url.lastIndexOf("/");
		if(x<0){
			return "pageImage.jpg";
		}
		
		return url.substring(x+1, url.length());
	}

	
	public String getImgExtenName(String url) {
		// Returns from the last dot onward, e.g. "x/y.gif" gives ".gif"; a URL without a dot gets
		// ".jpg".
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
		// Compares only the file names after the last slash; when just one URL has a slash, the
		// other is compared whole.
		if((!url1.contains("/"))&&(!url2.contains("/"))){
			return false;
		}
		url1=url1.substring(url1.lastIndexOf("/")+1,url1.length());
		url2=url2.substring(url2.lastIndexOf("/")+1,url2.length());
		if(url1.equals(url2)){
			return true;
		}
		return false;
	}

	/**
     * 判断字符串是否为空
     * 
     * @param str 待检测的字符串
     * @return 如果str为null或空,则返回true
     */
    private boolean isNull(String str){
        // Whitespace-only strings count as empty.
        if (str == null) return true;
        str = str.trim();
        if (str.equals("") || str == null) return true;
        return false;
    }
    
    /**
     * 判断字符串是不是PDF路径
     * 
     * @param str 待检测的字符串
     * @return 如果str包含.pdf,则返回true
     */
    private boolean isPdfUrl(String str){
        if (str.toLowerCase().contains(".pdf")) return true;
        return false;
        
    }

    /**
	 * 过滤部分内容
	 * 
	 */
	public String TextFilter(String text) {
		// Opening anchor tags and closing "</a>" become spaces, so the link text stays separated
		// from its neighbours.
		String regEx_html="<a[^>]+>";
		return text.replaceAll(regEx_html, " ").replace("</a>", " ");
	}

	public NewnewspaperConfig getNc() {
		return nc;
	}

	/**
	 * Must be called before any filter method that reads the config.
	 */
	public void setNc(NewnewspaperConfig nc) {
		this.nc = nc;
	}

	
	
}

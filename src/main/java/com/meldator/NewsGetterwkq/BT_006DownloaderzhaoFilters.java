/*
 * Implements Filters for one newspaper site layout. It decides which image tags, links and
 * page-index entries of a parsed page belong to article content, and it extracts article text,
 * author, subtitle and date strings. Several methods read start and stop markers from the injected
 * NewnewspaperConfig, so setNc must be called before them. Link labels are stripped of markup by
 * Html2Text and then split into page number and page name on a colon.
 */
package com.meldator.NewsGetterwkq;

import com.meldator.interfaces.pojo.Filters;
import com.meldator.pojo.NewnewspaperConfig;
import com.meldator.pojo.News;
import com.meldator.pojo.PageNode;
import com.meldator.singlets.SingletThings;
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

public class BT_006DownloaderzhaoFilters  implements Filters{
     
       /**
        * Supplies the marker strings for content, author and subtitle regions; it stays null until
        * setNc is called.
        */
       private NewnewspaperConfig nc;
       private Tools tools=new Tools();
	@Override
	public String isContentImage(TagImg tagimg) {
		Page page=tagimg.getPage(); 
		int y=0 ; int z=0 ;
		String startTag=nc.getStartText().trim();  
        String stopTag=nc.getStoptext().trim();  

	
	  // y is where the start marker begins, and z is the first stop marker found at or after y.
	  // Only images whose X offset lies between them are kept.
	  y =  page.getPageStream().indexOf(startTag); 
	  z =  page.getPageStream().indexOf(stopTag, y);
 

    	
     if (tagimg.getX() >= y && tagimg.getX() <= z ) {
        	String t=tagimg.getHtmlSource();
           // Images whose source names one of these files are rejected even when they sit inside
           // the content region.
           if (t.contains("fenxiang.jpg")||t.contains("msnqq.gif")||t.contains("logo.jpg")||t.contains("rss.png")||t.contains("brass.gif")) {
        	   return null; 
			}else {
				return tagimg.getImgUrl().trim();  
			}
        }else {
			return null;
		}
	}

	@Override
	public News isContentLink(LinkTag link,News n) {
		// Only links whose tag text contains "mp_32" are treated as article links.
		if (link.getText().contains("mp_32")) {
			String title="";
			int start=link.getTagBegin();  
			// The title runs from the tag's own start to the next "</a>". Html2Text then removes
			// the opening tag and leaves only the anchor text.
			int end=(link.getPage().getText()).indexOf("</a>", start);  
			title= Html2Text(link.getPage().getText().substring(start, end)).trim();
			
			System.out.println("★★★★   标题 "+title+ "★★★★");
	        News news=new News();
	        news.setTitle(title);
	        news.setWebSite(link.getLink().trim());
	        System.out.println(news.getWebSite()); 
	        // Titles or URLs that are blank after trimming make the link count as no article.
	        if (isNull(news.getTitle())||isNull(news.getWebSite())) {
				return null;
			}
			return news;
		}else {
			return null;
		}
		
	}

	@Override
	public PageNode isNodeLink(LinkTag tag,LinkTag pdfurl) {
		// When the singleton holds node bounds, links that start before the start marker or end
		// after the stop marker are rejected.
		if (SingletThings.getInstance().getNodeStart()!=null) {
			int y=(tag.getPage().getText()).indexOf(SingletThings.getInstance().getNodeStart());
			int z=(tag.getPage().getText()).indexOf(SingletThings.getInstance().getNodeStop());
			
			if (tag.getTagBegin()<y||tag.getTagEnd()>z) {
				
				return null;
			}
		
		}
		
		PageNode pn=new PageNode();
		System.out.println("★★★★★"+tag.getText());
		  
			// Page-index links are recognised by "default" or "node_" in their tag text.
			if (tag.getText().contains("default")||tag.getText().contains("node_")  ) {
				String title="";
				String text=tag.getPage().getText();
				int start=tag.getTagBegin();
				int end=text.indexOf("</a>", start);
				title=Html2Text(text.substring(start, end));
				System.out.println(title);
				// The companion link's URL is stored only when its text contains ".pdf", in any
				// case.
				if (isPdfUrl(pdfurl.getText())) {
					pn.setPdfurl(pdfurl.getLink());
				}else {
					pn.setPdfurl(null);
				}
				pn.setUrl(tag.getLink());
				// A label such as "01版：要闻" yields the name "要闻" and the number "01版".
				pn.setPageName(getPageName(title.trim()));
		 		pn.setPageNum(getPageNum(title.trim()));
				// A label with no colon gives a null page number, so that link is dropped.
				if (isNull(pn.getUrl())||isNull(pn.getPageNum())) {
					return null;
				}
				return pn;
			}else {
				return null;
			}
		
		
	}

	@Override
	public String isPageImage(ImageTag url) {
		
		if (url.getText().contains("PagePicMap")||url.getText().contains("imgPage")) {
			return url.getImageURL().trim(); 
		}else {
			return null;
		}
	
	}

	@Override
	public String getPageName(String link) {
	//	处理例如  <a href="" ... >01版：要闻</a>	 
		int x=link.indexOf("：");
		// The full-width colon is tried first, then the ASCII colon.
		if (x<0) {
			x=link.indexOf(":");
		}
		if (x<0) {
			System.out.println("1截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！"+link+" @@@");
			return null; 
		}
		return link.substring(x+1, link.length()).trim();
	}

	@Override
	public String getPageNum(String link) {
		
		int y=link.indexOf("：");
		if (y<0) {
			y=link.indexOf(":");
		}
		if (y<0) {
			System.out.println("2截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！"+link+" @@@");
			return null;  
		}
		return link.substring(0, y).trim();
	}

	
	@Override
	public String Html2Text(String inputString) {

		String htmlStr = inputString; // 含html标签的字符串
		//这里仅仅替换一些常用的，还有的自己找找!自己加进来！
		htmlStr=htmlStr.replace("<P></P>", "\r\n");
		htmlStr=htmlStr.replace("</P><P>", "\r\n");
		  
		htmlStr=htmlStr.replace("&nbsp;", "");//把空格一起干掉！！
		htmlStr=htmlStr.trim();//首尾空格或者回车去掉
		
		
	
		String textStr = "";
		java.util.regex.Pattern p_html;
		java.util.regex.Matcher m_html;
		java.util.regex.Pattern p_html1;
		java.util.regex.Matcher m_html1;
		
		try {
			String regEx_html = "<[^>]+>"+""; // 定义HTML标签的正则表达式
			
			String regEx_html1="<[^>]+";// 定义半拉子HTML标签的正则表达式
			
			p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
			m_html = p_html.matcher(htmlStr);
			// Complete tags are removed first. The second pattern then removes an unclosed
			// trailing fragment, so "abc<a href" becomes "abc".
			htmlStr = m_html.replaceAll(""); // 过滤html标签

	        //过滤半拉子HTML代码
	        p_html1 = Pattern.compile(regEx_html1, Pattern.CASE_INSENSITIVE);  
	        m_html1 = p_html1.matcher(htmlStr);  
	        htmlStr = m_html1.replaceAll(""); 

			textStr = htmlStr;
           //处理if(pi),用不掉！！
			int i=textStr.indexOf("if(pi");

			// Text is cut at "if(pi" only when it occurs after the first character; a match at
			// index 0 leaves the text unchanged.
			if(i>0)textStr= textStr.substring(0,i);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Single quotes become ‘ in the returned text.
		return	textStr.replace("'","‘");  
	} 
	@Override
	public int getDatesum(String startDate, String stopDate) {
		// Dashes are turned into slashes so the deprecated Date(String) constructor can parse the
		// input.
		startDate = startDate.replace("-", "/");
		stopDate = stopDate.replace("-", "/");
		long l;
		int sum = 0;
		try {
			Date dt1 = new java.util.Date(startDate);
			Date dt2 = new java.util.Date(stopDate);
			l = dt2.getTime() - dt1.getTime();
			// The millisecond difference is reduced to whole days and truncated, so 36 hours gives
			// 1. Any parse failure gives 0.
			sum = (int) (l / 60 / 60 / 1000 / 24);
		} catch (Exception e) {
			sum = 0;
		}
		return sum;
	}

	@Override
	public String getLinkdate(Calendar cal, String format) {
		// The format must hold "yy", "mm" and "dd" in that order, otherwise substring throws. With
		// "yy-mm-dd", xx and yy are both "-", and any text after "dd" is ignored.
		int x = format.indexOf("yy");
		int y = format.indexOf("mm");
		int z = format.indexOf("dd");
		String xx = format.substring(x,y).replace("yy", "").trim();
		String yy = format.substring(y,z).replace("mm", "").trim();
		int year = cal.get(Calendar.YEAR); 
		int month = cal.get(Calendar.MONTH) + 1; 
		int day = cal.get(Calendar.DAY_OF_MONTH); 
		String linkDate = Integer.toString(cal
				.get(Calendar.YEAR)); 
        
		// Month and day are padded to two digits, so 3 becomes "03".
		if (month < 10)
			linkDate = linkDate +xx +"0" + month;
		else
			linkDate = linkDate +xx + month;

		if (day < 10)
			linkDate = linkDate +yy +"0" + day;
		else
			linkDate = linkDate +yy + day;

		return linkDate.trim();
	}

	
	public String getNewsText2(String page,List listOfImageNum) {
		 
		String l="";
		String r="";
	    int px=0;
		int py=0;
		String HtmlStream=page;
		
	       
    	l=nc.getStartText().trim();
    	r=nc.getStoptext().trim();
     	
     	// Uses the configured markers, and the extracted slice includes the stop marker because it
     	// ends at py+r.length().
     	if (HtmlStream.contains(l)&&HtmlStream.contains(r)) {
     		px=0;
     		py=0;
    		px=HtmlStream.indexOf(l);
    		py=HtmlStream.indexOf(r, px);
            if (px<0||py<0) {
				return "";
			}
			String link=HtmlStream.substring(px, py+r.length());
        	
	    	String newsText=TextFilter(link).trim().replace("'", "\""); 
	   	  
			return newsText; 
	           
		}else {
			System.err.println("##%$$%%:非常严重的信息！！！！！ 找不到关键字  请查看");
			return "";
		}
	}
	@Override
	public String getNewsText(String page,List listOfImageNum) {
		String l="";
		String r="";
	    int px=0;
		int py=0;
		String HtmlStream=page;
		ArrayList list=new ArrayList();
	    String oneL= "<!--enpcontent-->";
	    String oneR= "<!--/enpcontent-->";
	  
	    String twoL= "<founder-content>"; 
	    String twoR="</founder-content>"; 
	    
	    String threeL= "<content>";
	    String threeR="</content>";
	     
	    // Pairs are stored flat, with the start marker at index i and the stop marker at i+1.
	    list.add(oneL);list.add(oneR);  
	    list.add(twoL);list.add(twoR);  
	    list.add(threeL);list.add(threeR);  
		// 依次尝试每对起止标记，找到第一对同时存在的
		for (int i = 0; i < list.size(); i=i+2) {
			
 
	       
	    	l=((String)list.get(i)).trim();  
	    	r=((String)list.get(i+1)).trim();      
	     	
	     	if (HtmlStream.contains(l)&&HtmlStream.contains(r)) {
	     		px=0;
	     		py=0;
	    		px=HtmlStream.indexOf(l);
	    		py=HtmlStream.indexOf(r, px);
	            if (px<0||py<0) {
					return "";
				}
				// The start marker stays in the slice, and the slice ends just before the stop
				// marker.
				String link=HtmlStream.substring(px, py);
	        	 
		    	// Anchor tags are replaced by spaces, and single quotes become double quotes.
		    	String newsText=TextFilter(link).trim().replace("'", "\""); 
		   	 
				return newsText; 
		           
			}
		}
		return "";
	}

	
	public String getAuthor(String text) {
		 String  author = null;
    	 
		 // Returns null early only when both markers are null. If only one is null, any exception
		 // from getMiddleStr is caught and null is returned.
		 if (nc.getAuthorStart()==null&&nc.getAuthorStop()==null) {
			 return null;
			
		}
		 try {
		
		author= tools.getMiddleStr(text, nc.getAuthorStart(), nc.getAuthorStop()) ;
		
		 } catch (Exception e) { 
			 e.printStackTrace();
			 System.err.println("获取作者的部分有问题！请检查是否存在问题！！");
		}
		 return author;
	}

	public String getFuTitle(String text) {
		 
    	 String title = null;
    	 
		 if((nc.getIntrotitleStart()!=null&&nc.getIntrotitleStop()!=null)){
       		
       		 try {
   				
       			title = tools.getMiddleStr(text, nc.getIntrotitleStart().trim(), nc.getIntrotitleStop().trim()) ;
   			} catch (Exception e) {
   				e.printStackTrace();
   				System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
   			}
       	}

		 if((nc.getSubtitleStart()!=null&&nc.getSubtitleStop()!=null)){
			  try {
		
			  // When both the intro title and the subtitle are found, they are joined by three
			  // spaces. If no intro title was found, the subtitle stands alone.
			  title = (title == null ? "" : title + "   ")+tools.getMiddleStr(text, nc.getSubtitleStart().trim(), nc.getSubtitleStop().trim());
						} catch (Exception e) {
			
							e.printStackTrace();
							System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
		          }
		 }
      	return title;
	}

	public String getImgName(String url) {
		// Returns the text after the last slash, or the fallback name when the URL has no slash.
		if (url.contains(".")||url.contains("/")) {
			int x=url.lastIndexOf("/");
			if (x<0) {
				return "pageImage.jpg";
			}
			return url.substring(x+1, url.length() );
		}else {
			return "pageImage.jpg";
		}
	}

	public String getImgExtenName(String url) {
		// The returned extension keeps its leading dot, so "a/b.png" gives ".png".
		if (url.contains(".")) {
			int x=url.lastIndexOf(".");
			if (x<0) {
				return ".jpg";
			}
			return url.substring(x, url.length());
		}else {
			return ".jpg";
		}
	}

	public boolean isSame(String url1, String url2) {
		/*
		 * 因为可能相对路径，所以只比较最终名字
		 */
		if (!url1.contains("/")&&!url2.contains("/")) {
			// When neither URL has a slash the result is false, even for equal strings.
			return false;
		}
		// Only the final path segment is compared, so relative and absolute forms of one file
		// match.
		url1=url1.substring(url1.lastIndexOf("/")+1, url1.length());
		url2=url2.substring(url2.lastIndexOf("/")+1, url2.length());
		
		if (url1.equals(url2)) {
			return true;
		}
		return false;
	}
	/**
	 * Null, empty and whitespace-only strings all count as null.
	 */
	private boolean isNull(String str){
		if (str==null) {
			return true; 
		}
		str=str.trim();
		if (str.equals("")||str==null) {
	 		return true;
		}
		return false;
	} 

	private boolean isPdfUrl(String str){
		if (str.toLowerCase().contains(".pdf")) {
	 		return true;
		}
		return false;
	} 
	public String TextFilter(String text) {
		String regEx_html = "<a[^>]+>";// 定义HTML标签的正则表达式  
        // Only anchor tags are replaced by spaces; all other markup passes through unchanged.
        String htmlStr = text.replaceAll(regEx_html, " ");
		htmlStr=htmlStr.replace("</a>", " ");
		return	htmlStr;
	}
	public NewnewspaperConfig getNc() {
		return nc;
	}
	/**
	 * Must be called before isContentImage, getNewsText2, getAuthor or getFuTitle, which read nc
	 * without checking it.
	 */
	public void setNc(NewnewspaperConfig nc) {
		this.nc = nc;
	}

}

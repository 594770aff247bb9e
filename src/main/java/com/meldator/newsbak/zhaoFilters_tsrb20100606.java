/*
 * Classifies the tags and text of scraped news pages and turns them into News and PageNode
 * objects. isContentImage and isPageImage pick image URLs, and isContentLink and isNodeLink pick
 * article and page links. Both link methods take the anchor title from the raw page text and clean
 * it with Html2Text; isNodeLink then splits the title at a colon through getPageNum and
 * getPageName. getNewsText cuts the article body out between known marker pairs and passes it
 * through TextFilter. The remaining helpers build date strings, compare URLs and derive image file
 * names.
 */
package com.meldator.newsbak;

import com.meldator.interfaces.pojo.Filters;
import com.meldator.pojo.News;
import com.meldator.pojo.PageNode;
import com.zhao.cx.htmlparser.Tag.TagImg;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;

public class zhaoFilters_tsrb20100606 implements Filters{

    @Override
    public String isContentImage(TagImg tagimg){
    	
    	String t = tagimg.getHtmlSource();
    	// Only sources containing "IMAGE" count, and three fixed site images (logo, rss, brass)
    	// are excluded, so null means "not a content image".
    	if(t.contains("IMAGE")){				 
    		if(t.contains("images/logo.jpg") || t.contains("images/rss.png") || t.contains("images/brass.gif")){ 
    			return null;		
    		}else{
    			return tagimg.getImgUrl().trim();  		
    		}		
    	}else{
    		return null;
    	}
    }
    @Override
    public News isContentLink(LinkTag link, News n){
    	
    	//判断是否是新闻链接
    	if((link.getText().contains("class=14")) && (link.getText().contains("target=\"_blank\""))){ 
    		String title = "";
    		int start = link.getTagBegin();
    		// The title runs from the tag start to the first uppercase "</A>" after it, so the
    		// slice still holds the opening tag markup, which Html2Text strips.
    		int end = link.getPage().getText().indexOf("</A>", start);
    		title = Html2Text(link.getPage().getText().substring(start, end));

    		News news = new News();

    		news.setTitle(title);
    		news.setWebSite(link.getLink().trim());
    		
    		// isNull also treats whitespace-only strings as empty, so a link with a blank title or
    		// URL is dropped.
    		if(isNull(news.getTitle()) || isNull(news.getWebSite())){
    		    	return null;
    		}else{
    		    	return news;
    		}		
    	}else{
    		return null;
    	}
    }
    
    @Override
    public PageNode isNodeLink(LinkTag tag, LinkTag pdfurl){
    	//判断是否是版面链接
    	
    	PageNode pn = new PageNode();
    	// Only "class=14" is checked here, so any link accepted by isContentLink also passes this
    	// test.
    	if(tag.getText().contains("class=14")){
    		String title = "";
    		String text = tag.getPage().getText();
    		int start = tag.getTagBegin();
    		int end = text.indexOf("</A>", start);
    		title = Html2Text(text.substring(start, end));
    		
    		pn.setUrl(tag.getLink());
      		// A title such as "3：Sports" gives page number "3" and name "Sports"; only the URL and
      		// the number are required below.
      		pn.setPageName(getPageName(title.trim()));
    		pn.setPageNum(getPageNum(title.trim()));
    			
    		if(isNull(pn.getUrl()) || isNull(pn.getPageNum())){
    		    	return null;
    		}else{
    		    	return pn;
    		}
    	}else{
    		return null;
    	}
    		
    }
    @Override
    public String isPageImage(ImageTag url){
    	
    	if(url.getText().contains("IMAGE")){
    		return url.getImageURL().trim();
    	}else{
    		return null;
    	}
    }
    
    
    @Override
    public String getPageName(String link){
		
 		// The full-width colon is tried before the ASCII one, and the first occurrence wins: for
 		// "3：Sports", x is 1 and the result is "Sports".
 		int x = link.indexOf("：");
 		if(x < 0){
 		       x = link.indexOf(":");  
 		}
 		if(x<0){
 			System.out.println("1截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！" + link + " @@@" );
 		    	return null;
 		}
 		return link.substring(x+1, link.length()).trim();
 	}
     
     @Override
     public String getPageNum(String link){
 		
 		int y = link.indexOf("：");
 		if(y < 0){
 		       y = link.indexOf(":");  
 		}
 		if(y<0){
 			System.out.println("2截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！" + link + " @@@");
 		    	return null;
 		}
 		// Returns the text before the colon, or null when there is none, which makes isNodeLink
 		// reject the link.
 		return link.substring(0, y).trim();
 	}
    
    @Override
    public String Html2Text(String inputString) {//主要是用来过滤html标签
    	String htmlStr = inputString; //含html标签的字符串
	// Paragraph breaks become CRLF before the tags are stripped so that they survive; "&nbsp;" is
	// removed rather than replaced with a space.
	htmlStr = htmlStr.replace("<P></P>", "\r\n");
	htmlStr = htmlStr.replace("</P><P>", "\r\n");
	htmlStr = htmlStr.replace("&nbsp;", "");
	htmlStr = htmlStr.trim();
	
	String textStr ="";
	java.util.regex.Pattern p_html;
	java.util.regex.Matcher m_html;
	
	java.util.regex.Pattern p_html1;
	java.util.regex.Matcher m_html1;
	
	try {
		String regEx_html="<[^>]+>";  //定义HTML标签的正则表达式[^>]匹配1次或多次 []中的^表示取反
		String regEx_html1="<[^>]+";
	
        p_html = Pattern.compile(regEx_html,Pattern.CASE_INSENSITIVE);
        //CASE_INSENSITIVE忽略大小写

 
        m_html = p_html.matcher(htmlStr);//返回针对模式的Matcher对象，方便处理符合该模式的字符串
        htmlStr = m_html.replaceAll("");  //通过正规表达式过滤掉HTML标签 
        
        //去掉剩下未闭合的<块
		p_html1 = Pattern.compile(regEx_html1,Pattern.CASE_INSENSITIVE);
		m_html1 = p_html1.matcher(htmlStr);//返回针对模式的Matcher对象，方便处理符合该模式的字符串
		// The second pass removes a trailing "<..." fragment with no closing ">", as when a slice
		// ends mid-tag: "abc<b" becomes "abc".
		htmlStr = m_html1.replaceAll("");
		
		
        textStr = htmlStr;
       	
        // Everything from "if(pi" onward is cut off; since the test is i>0, a match at index 0 is
        // kept.
        int i=textStr.indexOf("if(pi");
        if(i>0)
       	    textStr=textStr.substring(0, i);
       
 	} catch (Exception e) {
 		e.printStackTrace();
  	}
	return textStr.replace("'", "‘");//替换单引号
   }
	    
    @Override
    public int getDatesum(String startDate,String stopDate){
    	// Dashes become slashes before parsing with the Date(String) constructor; unparseable
    	// input lands in the catch block and gives 0.
    	String start = startDate.replace("-", "/");
    	String stop = stopDate.replace("-", "/");
    	Date dt1;
		int sum = 0;
		try {
			dt1 = new Date(start);
			Date dt2 = new Date(stop);
			long l = dt2.getTime() - dt1.getTime();
			// The millisecond difference is turned into whole days, truncated toward zero:
			// 172800000 ms gives 2, and a stop before the start gives a negative count.
			sum = (int)(l / 60 / 60 / 1000 / 24);//两日期相差的天数
		} catch (Exception e) {
			sum = 0;
		}
		
    	return sum;
       }
    @Override
    public String getLinkdate(Calendar cal, String format){//格式化时间格式
    	
    	int x = format.indexOf("yy");
    	 int y = format.indexOf("mm");
    	 int z = format.indexOf("dd");
    	 // xx is the separator between "yy" and "mm", and yy the one between "mm" and "dd". With
    	 // "yy-mm-dd", month 6 and day 7, the result is the year plus "-06-07"; any text after
    	 // "dd" is never appended.
    	 String xx = format.substring(x, y).replace("yy", "").trim();
    	 String yy = format.substring(y, z).replace("mm", "").trim();
    	 
    	 cal.get(Calendar.YEAR);
     	// Calendar months are zero-based, hence the +1.
     	int month = cal.get(Calendar.MONTH) + 1 ;	
     	int day = cal.get(Calendar.DAY_OF_MONTH);
     	 
	 String linkDate = Integer.toString(cal.get(Calendar.YEAR));
	 
	 if(month < 10){
	     	linkDate += xx+"0"+String.valueOf(month);
	 }else{
	     	linkDate += xx+String.valueOf(month);
	 }
	 
	 if(day < 10){
	     	linkDate += yy+"0"+String.valueOf(day);
	 }else{
	     	linkDate += yy+String.valueOf(day);
	 }
         return linkDate.trim();
	 
    }
    
    @Override
    public String getNewsText(String page, List listOfImageNum){
    	
    	String HtmlStream = page;
        
        ArrayList list = new ArrayList();
	String oneL = "<!--enpcontent-->";
        String oneR = "<!--/enpcontent-->";
        String twoL = "<founder-content>";
        String twoR = "</founder-content>";
        String threeL="<content>";
        String threeR="</content>";
        String fourL="<SPAN id=contenttext>";
        String fourR="</TBODY>";
        list.add(oneL);
        list.add(oneR);
        list.add(twoL);
        list.add(twoR);
        list.add(threeL);
        list.add(threeR);
        list.add(fourL);
        list.add(fourR);
        
        // The list holds left and right markers alternately, so the loop steps by two. The first
        // pair whose markers both appear decides the result, and later pairs are not tried even if
        // that pair yields "".
        for(int i = 0; i < list.size(); i = i + 2){
	    
	    String l = ((String)list.get(i)).trim();
	    String r = ((String)list.get(i+1)).trim();
	    if(HtmlStream.contains(l) && HtmlStream.contains(r)){
    
		int px = 0;
        	int py = 0;
       		px = HtmlStream.indexOf(l);
       		py = HtmlStream.indexOf(r, px);
       	        	
       		if(px>=0 && py>=0){
			// The slice keeps the left marker but excludes the right one; TextFilter then replaces
			// only lowercase anchor tags with spaces.
			String link = HtmlStream.substring(px,py);
       		    	String newsText = TextFilter(link).trim();
					
       		    	return newsText;
       		}else{
               		return "";
       		}
       		
	    }
	}
    	
        return "";
    	
    }
    
    public String getImgName(String url){
    	
    	// Gives the last path segment; a name without "/" (for example "a.jpg" or "") falls back
    	// to "pageImage.jpg".
    	if(!url.contains(".") && !url.contains("/") ){
    		return "pageImage.jpg";
    	}else{
                int x = url.lastIndexOf("/");
                if(x<0){
    	            return "pageImage.jpg";
                }else{
    		    return url.substring(x+1, url.length());
		}
    	}

    }
    
    public String getImgExtenName(String url){
    	
    	if(url.contains(".")){
            
            int x = url.lastIndexOf(".");
            if(x<0){
    	       return ".jpg";
            }else{
    	       // The extension keeps its dot and starts at the last dot anywhere: "x/y.png" gives
    	       // ".png".
    	       return url.substring(x, url.length());
	    }
        }else{
    	return ".jpg";
    }
        
    }
    
    public boolean isSame(String url1, String url2){
    	
    	// Only the last path segments are compared, so "a/p1.jpg" and "p1.jpg" count as the same.
    	if(!url1.contains("/") && !url2.contains("/")){//两个都没有"/",即无法判断是否相同
    		return false;
    	}else{
            url1 = url1.substring(url1.lastIndexOf("/")+1, url1.length());
            url2 = url2.substring(url2.lastIndexOf("/")+1, url2.length());
            
            if(url1.equals(url2)){
    	        return true;
    	    }else{
    		return false;
    	    }
        }
    }
    private boolean isNull(String str) {//判断str是否为空
    	if(str == null){
    		return true;
    	}else{//str不为空		
    	   str = str.trim();//去掉str两边的空格
    	   if(str.equals("") || str == null){//判断去掉str两边的空格后是否为空
    		   return true;
    	   }else{
    		   return false;
    	   }
    	}
    }
    private boolean isPdfUrl(String str){//判断是否是pdf链接
    	if(str.contains(".pdf")){	
    		return true;
    	}else{
    		return false;
    	}
    }
    
    public String TextFilter(String text){
	//主要是用于过滤文章里面包含的超链接
    	String regEx_html="<a[^>]+>";//过滤a标签
    	// The pattern is case-sensitive, so uppercase "<A" tags are left in place.
    	return text.replaceAll(regEx_html, " ").replace("</a>", " ");//把<a >和</a>都换成空格
    }
}

/*
 * Implements the Filters rules for one newspaper site's HTML. Tags are classified by testing their
 * markup for fixed markers, and titles come from slicing the page text between a link's start and
 * the next closing anchor, stripped by Html2Text. Page labels split at a colon into number and
 * name, and article bodies come from the first matching marker pair. Each classifier returns null
 * to reject a tag.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;

public class zhaoFilters_zgzqb20100723 implements Filters{

	public String isContentImage(TagImg tagimg) {
		String t = tagimg.getHtmlSource();
		// The image is kept only when its source mentions "/res/" or "images".
		if(!t.contains("/res/")&&!t.contains("images")){
			return null;
		}else {
			return tagimg.getImgUrl().trim();
		}
		
	}

	public News isContentLink(LinkTag link,News n){
		News news ;
		String title = "" ;
		if(link.getText().contains("content")){
				int start = link.getTagBegin();
				// The title spans from the tag's start to the first closing anchor after it, so
				// markup nested inside the link is flattened by Html2Text.
				int end = link.getPage().getText().indexOf("</a>",start);
				title = Html2Text(link.getPage().getText().substring(start, end));
				news = new News();
				news.setTitle(title);
				news.setWebSite(link.getLink().trim());
				// Titles and URLs that are empty after trimming reject the link.
				if(isNull(news.getTitle()))
					return null;
				if(isNull(news.getWebSite()))
					return null;
				else{return news;}
		}
		return null;
	}
	
	public PageNode isNodeLink(LinkTag tag,LinkTag pdfurl){
		PageNode pn = new PageNode();
		String title="";
		// Only links whose markup contains "pageLink" qualify; the separate pdfurl tag is used
		// only if its markup mentions ".pdf".
		if(tag.getText().contains("pageLink")){
			
			String text = tag.getPage().getText();
			int start = tag.getTagBegin();
			int end = text.indexOf("</a>",start);
			title = Html2Text(text.substring(start, end));
			
			if(isPdfUrl(pdfurl.getText())) 
				pn.setPdfurl(pdfurl.getLink());
			else pn.setPdfurl(null);
			
			pn.setUrl(tag.getLink());
			// For example, the label "A1:News" gives number "A1" and name "News".
			pn.setPageName(getPageName(title.trim()));
			pn.setPageNum(getPageNum(title.trim()));
			
			if(isNull(pn.getUrl()))
				return null;
			// A label with no colon makes getPageNum return null, so the node is rejected.
			if(isNull(pn.getPageNum()))
				return null;
			else return pn;
		} else return null;
		
	}
	
	public String isPageImage(ImageTag url){
		if(url.getText().contains("PagePicMap")||url.getText().contains("imgPage")){
			return url.getImageURL().trim();
		}else
			return null;
	}
	
	/* abstract Methods below there */
	public String getPageName(String link) {
		// The full-width colon is searched first, so it wins even when an ASCII colon appears
		// earlier.
		int x = link.indexOf("：");
		if(x<0){
			x = link.indexOf(":");
		}
		if(x<0){
			System.out.println("1截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！"+link+" @@@");
			return null;
		}
		return link.substring(x+1, link.length()).trim();
	}
	
	public String getPageNum(String link) {
		int y = link.indexOf("：");
		if(y<0){
			y = link.indexOf(":");
		}
		if(y<0){
			System.out.println("2截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！"+link+" @@@");
			return null;
		}
		return link.substring(0,y).trim();
	}

	public String Html2Text(String inputString) {
	        String htmlStr = inputString;
			// Paragraph pairs become line breaks before tags are stripped, so the breaks survive.
			htmlStr = htmlStr.replace("<P></P>", "\r\n");
			htmlStr = htmlStr.replace("</P><P>", "\r\n");
			htmlStr = htmlStr.replace("&nbsp;", "");
			htmlStr = htmlStr.trim();
	        String textStr="";
	        java.util.regex.Pattern p_html;
	        java.util.regex.Matcher m_html;
	        
	        java.util.regex.Pattern p_html1;
	        java.util.regex.Matcher m_html1;
	        String regEx_html="<[^>]+>";
	        // This pattern removes a tag left unclosed at the end, such as a trailing "<img src=x"
	        // cut off by the anchor slice.
	        String regEx_html1="<[^>]+";
	        try{
	        	p_html = Pattern.compile(regEx_html,Pattern.CASE_INSENSITIVE);
		        m_html=p_html.matcher(htmlStr);
		        htmlStr=m_html.replaceAll("");
		        p_html1 = Pattern.compile(regEx_html1,Pattern.CASE_INSENSITIVE);
		        m_html1=p_html1.matcher(htmlStr);
		        htmlStr=m_html1.replaceAll("");
		        textStr=htmlStr;
		        // Text from "if(pi" onward is dropped, but only when it does not start the string.
		        int i = textStr.indexOf("if(pi");
		        if(i>0){
		        	textStr = textStr.substring(0, i);
		        }
	        }catch(Exception e)
	        {
	        	e.printStackTrace();
	        }
	        return textStr.replace("'", "‘");
	}
	
	/**
	 * Dashes become slashes so that Date(String) can parse them. For example, "2010-07-01" to
	 * "2010-07-23" gives 22 whole days, and a parse failure gives 0.
	 */
	public int getDatesum(String startDate,String stopDate){
		stopDate = stopDate.replace("-", "/");
		startDate = startDate.replace("-", "/");
		int sum=0;
		try{
			Date dt1 = new Date(startDate);
			Date dt2 = new Date(stopDate);
			long l = dt2.getTime() - dt1.getTime();
			sum =(int) (l/60/60/1000/24);
			return sum;
		}catch(Exception e){
			return 0;
		}
	}
	
	/**
	 * The format must hold yy, mm and dd in that order. For "yy-mm-dd", both separators are "-",
	 * so 3 July 2010 gives "2010-07-03".
	 */
	public String getLinkdate(Calendar cal,String format){
		int x = format.indexOf("yy");
    	int y = format.indexOf("mm");
    	int z = format.indexOf("dd");
    	String xx = format.substring(x, y).replace("yy", "").trim(); 
    	String yy = format.substring(y, z).replace("mm", "").trim();
    	
		// Calendar months are zero-based, hence the added one.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
    	
		String linkDate = Integer.toString(cal.get(Calendar.YEAR));
		
		if(month<10)
    		linkDate +=xx+"0"+month;
    	else
    		linkDate +=xx+month;
		
    	if(day<10)
    		linkDate = linkDate+yy+"0"+day;
    	else
    		linkDate = linkDate+yy+day;
    	
    	return linkDate.trim();
	}
	
	public String getNewsText(String page,List listOfImageNum){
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
		
		// The first pair whose markers both occur decides the result. If the right marker appears
		// only before the left one, "" is returned without trying later pairs, and the kept text
		// includes the left marker.
		for(int i=0; i<list.size(); i=i+2){
			String l = ((String)list.get(i)).trim();
			String r = ((String)list.get(i+1)).trim();
			
			if(HtmlStream.contains(l)&&HtmlStream.contains(r)){
				int px=0,py=0;
				px=HtmlStream.indexOf(l);
				py = HtmlStream.indexOf(r, px);
				
				if(px>=0&&py>=0){
					String link =HtmlStream.substring(px, py);
					String newsText = TextFilter(link).trim();
					return newsText;
				}else
					return "";
			}
		}
		return "";
	}
	
	public String getImgName(String url){
		// A URL with no slash returns the default name.
		if(!url.contains(".")&&!url.contains("/")){
			return "pageImage.jpg";
		}
		int x = url.lastIndexOf("/");
		if(x<0){
			return "pageImage.jpg";
		}
		return url.substring(x+1, url.length());
	}
	
	public String getImgExtenName(String url){
		// The extension includes the dot, so "a/b.png" gives ".png".
		if(url.contains(".")){
			int x = url.lastIndexOf(".");
			if(x<0){
				return ".jpg";
			}
			return url.substring(x, url.length());
		}
		return ".jpg";
	}
	
	public boolean isSame(String url1 , String url2){
		// URLs are compared by their last path segment, so "x/1.jpg" and "y/1.jpg" match.
		if(!url1.contains("/")&&!url2.contains("/"))
			return false;
		url1 = url1.substring(url1.lastIndexOf("/")+1, url1.length());
		url2 = url2.substring(url2.lastIndexOf("/")+1, url2.length());
		
		if(url1.equals(url2))
			return true;
		return false;
	}
	
	private boolean isNull(String str){
		if(str==null) return true;
		str = str.trim();
		
		// Whitespace-only text counts as null.
		if(str.equals("")||str==null)
			return true;
		else return false;
	}
	
	private boolean isPdfUrl(String str){
		if(str.contains(".pdf"))
			return true;
		else return false;
	}
	
	public String TextFilter(String text)   {    
		// Only opening anchors that have at least one character after "<a" match, so a bare "<a>"
		// stays.
		String regEx_html="<a[^>]+>";
	    text=text.replaceAll(regEx_html, " ").replace("</a>", " ");
	    return text;    
	}
}

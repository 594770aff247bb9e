/*
 * Implements the Filters hooks that a newspaper crawler uses to pick page nodes, article links,
 * content images and article text out of parsed HTML. Most methods find a region of the raw page
 * text between start and stop markers with indexOf, then test tag offsets or substrings against
 * that region. Titles pass through Html2Text, and page labels are split at a colon into a page
 * number and a page name. setNc must be called before isContentImage, isNodeLink, getNewsText2,
 * getAuthor or getFuTitle, because these read nc.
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

/**
 * 
 * 实现新闻、页面的过滤器
 */
public class BT_011DownloaderzhaoFilters implements Filters{
	
	/**
	 * Supplies every configured marker string and is null until setNc is called.
	 */
	private NewnewspaperConfig nc;
	
	/**
	 * Its getMiddleStr cuts text between two markers for the author and subtitle lookups.
	 */
	private Tools tools = new Tools();
	
	public String isContentImage(TagImg tagimg) {
		/**
		 * 提取正文中的需要的图片函数
		 */
		Page page = tagimg.getPage();
		String startTag = nc.getStartText().trim();
		String stopTag = nc.getStoptext().trim();
		int y = page.getPageStream().indexOf(startTag);
		// The stop marker is searched from the start position, so an earlier stop text is ignored;
		// if no stop follows, z is -1 and no image can fall in range.
		int z = page.getPageStream().indexOf(stopTag,y);
		//标识是否算作新闻正文部分的图片
		if(tagimg.getX()>=y&&tagimg.getX()<=z){
			// The whole raw tag is checked, so the listed file names match in any attribute.
			String t = tagimg.getHtmlSource();//整个imgtag标签的文本
			//由于正文部分的最上面有logo以及播放声音的控件，也会被识别成在正文部分的图片。在此处进行过滤。
			if(t.contains("fenxiang.jpg")||t.contains("msnqq.gif")
					||t.contains("logo.jpg")
					||t.contains("rss.png")||t.contains("brass.gif")){
				return null;
			}
			// Only images whose getX offset lies between the two marker positions, inclusive,
			// reach here.
			return tagimg.getImgUrl().trim();
		}else
			return null;
	}

	/**
	 * 新闻页的判断
	 */
	public News isContentLink(LinkTag link, News n) {
		/**
		 * 提取新闻页面的判断和方法
		 */
		if(link.getLink().contains("2009-06/05/content_1893585.htm"))
			return null;//跳过该特定链接
		// An article link is recognised by its raw tag carrying an atitle class and an href
		// starting with Artice; tags mentioning pageLink are excluded.
		if(link.getText().contains(" class=\"atitle")&&
				link.getText().contains("href=\"Artice")&&
				!link.getText().contains("pageLink")){
			String title = "";
			int start = link.getTagBegin();
			// The title runs from the tag start to the next closing anchor, so a closing </a> must
			// follow; the opening tag is included here and stripped later by Html2Text.
			int end = link.getPage().getText().indexOf("</a>",start);
			title = link.getPage().getText().substring(start, end);
			// The document.write(view(...)) wrapper is removed first, so the title inside it
			// survives tag stripping.
			title = Html2Text(title.replace("<script>document.write(view(\"", "")
						 .replace("\"))</script>", "")).trim();
			News news = new News();
			
			news.setTitle(title);
			news.setWebSite(link.getLink().trim());
			// A News object is returned only when both the title and the URL are non-blank after
			// trimming.
			if(!isNull(news.getTitle())&&!isNull(news.getWebSite()))
				return news;
		}
		return null;
	}

	/**
	 * 存储新闻页URL的PageNode和该页面上的pdf的url的方法
	 */
	public PageNode isNodeLink(LinkTag tag, LinkTag pdfurl) {
		/**
		 * 通过给定的拓扑结点对象链接对象LinkTag，判断该结点是否为新闻页面层次
		 * 
		 * 得到该结点的新闻初始页面URL,版面号码、版面名称等PageNode的相关参数
		 *  (1)url     string   www.newspaper.example/news/getnews.php?nid=451978559
			(2)pageNum string   A02
			(3)pageName string   <city>
			(4)pdfUrl   string  www.newspaper.example/newspic/090613/AE/AE09.pdf
			 处理结果应该将特定的具有某些特征的结点，筛选出来
			 output:PageNode
		 */
		if(nc.getNodeStart()==null|| //未配置结点范围时不做范围限制
				nc.getNodeStart().trim() ==null){
		}else{
			// When a node range is configured, the link must lie wholly between the first
			// NodeStart and the NodeStop that follows it.
			int y = tag.getPage().getText().indexOf(nc.getNodeStart());
			int z = tag.getPage().getText().indexOf(nc.getNodeStop(),y);
			// Tags that start before the range or end after it are rejected; if NodeStop is
			// absent, z is -1 and every tag is rejected.
			if(tag.getTagBegin()<y ||tag.getTagEnd()>z){
				return null;
			}
		}
		PageNode pn = new PageNode();
		/*
		 * 此处默认没有框架，否则无法识别出PageNode页面上的pdfurl
		 */
		if(tag.getText().contains("class=\"atitle")&&
				tag.getText().contains("href=\"Page")){
			String title = "";
			String text = tag.getPage().getText();
			int start = tag.getTagBegin();
			int end = text.indexOf("</a>",start);
			
			// The slice is reduced to a plain label such as "A02：Local", which getPageNum and
			// getPageName split.
			title = Html2Text(text.substring(start, end));
			
			// The companion link's URL is stored as the pdf URL only when its tag text contains
			// .pdf in any letter case.
			if(pdfurl != null){
				if(isPdfUrl(pdfurl.getText())){
					pn.setPdfurl(pdfurl.getLink());
				}else{
					pn.setPdfurl(null);
				}
			}else{
				pn.setPdfurl(null);
			}
			
			pn.setUrl(tag.getLink());
			pn.setPageName(getPageName(title.trim()));
			pn.setPageNum(getPageNum(title.trim()));
			
			// A label without a colon gives a null page number, so such nodes are dropped.
			if(isNull(pn.getUrl())||isNull(pn.getPageNum()))
				return null;
			else
				return pn;
		}
		return null;
	}
	

	/**
	 * 判断版面中是否含有PageMap字样的“标识”
	 * @param imageTag 图片对象
	 * @return
	 */
	public String isPageImage(ImageTag imageTag){
		// An image whose tag text mentions PagePicMap or PageMap is taken as the page map picture.
		if(imageTag.getText().contains("PagePicMap")||
				imageTag.getText().contains("PageMap"))
			return imageTag.getImageURL().trim();
		else
			return null;
	}
	

	/**
	 * The full-width colon is tried before the ASCII one; for "A02：Local" the text after it gives
	 * "Local".
	 */
	public String getPageName(String link) {
		/**
		 * 截取版面名称
		 */
		int x = link.indexOf("：");
		if(x<0)
			x = link.indexOf(":");
		if(x<0){
			System.out.println("1截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！"+
					link+" @@@");
			return null;
		}else
			return link.substring(x+1, link.length()).trim();
	}

	/**
	 * Uses the same split and returns the part before the colon, so "A02：Local" gives "A02".
	 */
	public String getPageNum(String link) {
		/**
		 * 截取版面号码
		 */
		int y = link.indexOf("：");
		if(y<0)
			y = link.indexOf(":");
		if(y<0){
			System.out.println("2截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！"+
					link+" @@@");
			return null;
		}else
			return link.substring(0, y).trim();
	}

	public String Html2Text(String inputString) {
		/**
		 * 基本上是利用正则表达式，将输入的字符串依次判断和替换
		 */
		String htmlStr = inputString;
		// Paragraph boundaries become CRLF and &nbsp; is dropped before any tags are removed.
		htmlStr = htmlStr.replace("<P></P>", "\r\n").replace("</P><P>", "\r\n").replace("&nbsp;", "");
		htmlStr = htmlStr.trim();
		
		String textStr = "";
		try {
			String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式
			String regEx_html1 = "<[^>]+";
			Pattern p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
			Matcher m_html = p_html.matcher(htmlStr);
			htmlStr = m_html.replaceAll(""); // 过滤完整的html标签
			Pattern p_html1 = Pattern.compile(regEx_html1, Pattern.CASE_INSENSITIVE);
			Matcher m_html1 = p_html1.matcher(htmlStr);
			// The second pass removes a trailing "<..." fragment that has no closing bracket and
			// runs to the end.
			htmlStr = m_html1.replaceAll(""); // 过滤未闭合的html标签
			textStr = htmlStr;
			// Text from "if(pi" onward is cut only when it occurs after position 0.
			int i = textStr.indexOf("if(pi");//去掉原格式中一种特定的JavaScript函数
			if(i>0)
				textStr = textStr.substring(0, i);
		} catch (Exception e) {
				e.printStackTrace();
		}
		// Each single quote becomes the full-width ‘.
		return textStr.replace("\'", "‘");//将所有的单引号改成特定的中文单引号字体
	}

	public int getDatesum(String startDate, String stopDate) {
		//获得两个日期之间的相差的天数
		String start = startDate.replace("-", "/");
		String stop = stopDate.replace("-", "/");
		int sum = 0;
		 try{
				Date dt1 = new Date(start);
				Date dt2 = new Date(stop);
				long l = dt2.getTime() - dt1.getTime();
				// Milliseconds are divided down to whole days and truncated toward zero, so a stop
				// 36 hours after the start gives 1.
				sum = (int)(l / 60/ 60 / 1000/ 24 );
			 }catch(Exception e){
			 // Any parse failure yields 0 days.
			 return 0;
			}
		return sum;
	}

	public String getLinkdate(Calendar cal, String format) {
		String xx,yy;
		// The format marks positions with yy, mm and dd in that order; the text between them
		// becomes the separators, so "yy-mm-dd" gives "-" and "-".
		int x = format.indexOf("yy");
		int y = format.indexOf("mm");
		int z = format.indexOf("dd");
		xx = format.substring(x, y).replace("yy", "").trim();
		yy = format.substring(y, z).replace("mm", "").trim();
		
		cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, hence the +1; month and day are zero-padded, so month
		// index 5 and day 3 give "-06-03".
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		String linkDate = Integer.toString(cal.get(Calendar.YEAR));
		if (month < 10) {
			linkDate = linkDate + xx + "0" + String.valueOf(month);
		} else {	
			linkDate = linkDate + xx + String.valueOf(month);
		}
		if (day < 10) {
			linkDate = linkDate + yy + "0" + String.valueOf(day);
		} else {
			linkDate = linkDate + yy +String.valueOf(day);
		}
		return linkDate.trim();
	}

	public String getNewsText2(String page, List listOfImageNum) {
		/**
		 * 按配置的开始、结束标记提取新闻的全部文本内容（包含结束标记）
		 */
		String HtmlStream = page;
		String l = nc.getStartText().trim();
		String r = nc.getStoptext().trim();
		// Both configured markers must occur somewhere in the page, or an empty string is
		// returned.
		if(!HtmlStream.contains(l)||!HtmlStream.contains(r)){
			System.err.println(
					"##%$$%%:非常严重的信息！！！！！ 找不到关键字  请查看");
			return "";
		}
		int px = 0;
		int py = 0;
		px = HtmlStream.indexOf(l);
		py = HtmlStream.indexOf(r,	px);
		if (px >= 0 && py >= 0) {
			// Unlike getNewsText, the slice keeps the stop marker.
			String link = HtmlStream.substring(px, py
					+ r.length());
			// TextFilter blanks the anchors, then single quotes become double quotes.
			String newsText = TextFilter(link).trim().replace("'", "\"");			
			return newsText;//该页面上的所有新闻文本信息
		}
		return "";
	}
	/**
	 * 依次尝试三对开始、结束标签，提取新闻的全部文本内容
	 * @param page
	 * @param listOfImageNum
	 * @return
	 */
	public  String getNewsText(String page,
			List listOfImageNum) {
		/**
		 * 三对开始结束标签的信息存储进List
		 */
		String HtmlStream = page;
		
		// The markers are stored as start/stop pairs at even and odd indexes, and the loop steps
		// by two.
		ArrayList list  = new ArrayList();
		String oneL = "<!--enpcontent-->";
		String oneR = "<!--/enpcontent-->";
		String twoL = "<founder-content>";
		String twoR = "</founder-content>";
		String threeL = "<content>" ;
		String threeR = "</content>";
		list.add(oneL);
		list.add(oneR);
		list.add(twoL);
		list.add(twoR);
		list.add(threeL);
		list.add(threeR);
		for(int i =0;i<list.size();i+=2){
		
			String l =((String)list.get(i)).trim();
			String r =((String)list.get(i+1)).trim();
			
			if(!HtmlStream.contains(l)||!HtmlStream.contains(r)){
			}else{
				int px = 0;
				int py = 0;
				px = HtmlStream.indexOf(l);
				py = HtmlStream.indexOf(r,
						px );
				if (px >= 0 && py >= 0) {
					// The start marker is kept and the stop marker is excluded.
					String link = HtmlStream.substring(px, py);
					String newsText = TextFilter(link).trim().
							replace("'", "\"");			
					return newsText;//该页面上的所有新闻文本信息
				}
				// The first pair found in the page decides the result; later pairs are not tried
				// even when this one yields "".
				return "";
			}
		}
		return "";
	}
	
	
	/**
	 * 取得文本中包含的作者
	 * @param text 包含作者的文本
	 * @return 作者
	 */
	public String getAuthor(String text){
		String author = null;
		// The lookup is skipped only when both author markers are unset.
		if(nc.getAuthorStart()==null&&nc.getAuthorStop()==null)
			return null;
		try {
			author = tools.getMiddleStr(text, nc.getAuthorStart(), 
					nc.getAuthorStop());
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("获取作者的部分有问题！请检查是否存在问题！！");
		}
		return author;
	}
	/**
	 * 取得文本中包含的副标题
	 * @param text 包含副标题的文本
	 * @return 副标题
	 */
	public String getFuTitle(String text) {
		String title = null;
		if(nc.getIntrotitleStart() ==null||nc.getIntrotitleStop()==null)
			;
		else
			try {
				title = tools.getMiddleStr(text, nc.getIntrotitleStart().trim(), 
						nc.getIntrotitleStop().trim());
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
			}
		if(nc.getSubtitleStart() ==null||nc.getSubtitleStop()==null)
			;
		else
			try {
				String subtitle = tools.getMiddleStr(text, nc.getSubtitleStart().trim(), 
						nc.getSubtitleStop().trim());
				// The intro title and subtitle are joined by three spaces, so "Intro" and "Sub"
				// give "Intro   Sub".
				title = (title == null ? "" : title + "   ") + subtitle;
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
			}
		return title;
	}

	/**
	 * Returns the text after the last slash, so "a/b/c.gif" gives "c.gif"; a URL without a slash
	 * gives "pageImage.jpg".
	 */
	public String getImgName(String url){
		if(url.contains(".")||url.contains("/"))
			;
		else
			return "pageImage.jpg";
		int x = url.lastIndexOf("/");
		if(x<0)
			return "pageImage.jpg";
		return url.substring(x+1, url.length());
	}
	
	/**
	 * Returns the extension from the last dot inclusive, so "x/y.png" gives ".png", with ".jpg" as
	 * the default.
	 */
	public String getImgExtenName(String url){
		if(url.contains("."))
			;
		else
			return ".jpg";
		int x = url.lastIndexOf(".");
		if(x<0)
			return ".jpg";
		return url.substring(x, url.length());
	}
	
	public boolean isSame(String url1,String url2){
		// Two values that both lack a slash count as different even when they are equal.
		if(url1.contains("/")||url2.contains("/"))
			;
		else
			return false;
		
		// Only the last path segments are compared; a value without a slash is used whole.
		url1  = url1.substring(url1.lastIndexOf("/")+1, url1.length());
		url2  = url2.substring(url2.lastIndexOf("/")+1, url2.length());
		if(url1.equals(url2))
			return true;
		else
			return false;
		}

	
	/**
	 * Null, empty and whitespace-only strings all count as null.
	 */
	private boolean isNull(String str) {
		/**
		 * 判断串中的字符是否有效
		 * 如果是空，空格，空串则无效
		 */
		if (str == null)
			return true;
		else {
			str = str.trim();
			if (str.equals("") || str == null)
				return true;
			else
				return false;
		}
	}
	
	private boolean isPdfUrl(String str){
		if(str.toLowerCase().contains(".pdf"))
			return true;
		else
			return false;
	}

	public String TextFilter(String text){
		// Opening and closing anchors become spaces so the words around them don't merge; the
		// pattern is case-sensitive and matches lowercase <a only.
		String regEx_html = "<a[^>]+>"; 
		text = text.replaceAll(regEx_html, " ")
				   .replace("</a>", " ");
		return text;
	}
	
	public NewnewspaperConfig getNc() {
		return nc;
	}

	public void setNc(NewnewspaperConfig nc) {
		this.nc = nc;
	}
}

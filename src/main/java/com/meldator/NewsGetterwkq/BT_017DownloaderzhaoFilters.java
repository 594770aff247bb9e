/*
 * Implements the Filters hooks for one newspaper layout. It decides which links on an edition page
 * are page nodes, article links or PDF links, and which images belong to an article or a page. It
 * also pulls article text, titles, author, and page number and name out of raw HTML strings. Most
 * tests are substring and regex checks on tag source, with positions compared against markers from
 * the NewnewspaperConfig in nc. Html2Text and TextFilter are the shared cleanup steps.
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

public class BT_017DownloaderzhaoFilters implements Filters {

	/**
	 * Holds the marker texts for the content, node, author and title ranges. It is null until
	 * setNc runs, so methods that read it throw a NullPointerException before then.
	 */
	private NewnewspaperConfig nc;
	private Tools tools = new Tools();

	/**
	 * An image counts only if its position lies between the first start marker and the next stop
	 * marker. Five decoration images are then dropped by file name, and null means the image is
	 * not article content.
	 */
	@Override
	public String isContentImage(TagImg tagimg) {
		Page page = tagimg.getPage();
		String startTag = nc.getStartText().trim();
		String stopTag = nc.getStoptext().trim();

		int y = page.getPageStream().indexOf(startTag);
		int z = page.getPageStream().indexOf(stopTag, y);

		if (tagimg.getX() >= y && tagimg.getX() <= z) {
			String t = tagimg.getHtmlSource();
			if (t.contains("fenxiang.jpg") || 
				t.contains("msnqq.gif") ||
				t.contains("logo.jpg")||
				t.contains("rss.png") ||
				t.contains("brass.gif")) {
				return null;
			} else {
				return tagimg.getImgUrl().trim();
			}
		}

		return null;
	}

	/**
	 * 从本版的页面上 寻找PDF的地址
	 * 
	 * @param code
	 * @return
	 */
	public String getPdfWkq2(String code,String BaseUrl) {
		// Returns the href of the first anchor of at most 300 characters that mentions .pdf,
		// testing lower case before upper case in each anchor, resolved by tools.getJueduiPath.
		// Gives "" when anchors exist but none mentions a PDF, and null when there is no anchor.
		String weburl="";
		Tools tools=new Tools();
		ArrayList<String> pageNum = new ArrayList<String>();
		ArrayList<String> one = new ArrayList<String>();
		
		
		Pattern pattern = Pattern.compile("<a.{1,300}?</a>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(code);
		if (matcher.find()) {
			// Rebuilt because the find above already consumed the first anchor, which would
			// otherwise be skipped.
			pattern = Pattern.compile("<a.{1,300}?</a>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
			matcher = pattern.matcher(code);
			while (matcher.find()) {
				pageNum.add(matcher.group().trim());
			}

			for (int i = 0; i < pageNum.size(); i++) {
				if(pageNum.get(i).contains(".pdf"))
				{
					// Cuts from href= through the extension, then strips the quotes and the
					// prefix, so href="../a.pdf" becomes ../a.pdf. The anchor must contain href=
					// before the extension, or substring throws.
					weburl=pageNum.get(i).substring(pageNum.get(i).indexOf("href="), pageNum.get(i).indexOf(".pdf")+4);
					weburl=weburl.replace("\"","").replace("href=", "").trim();
					weburl=tools.getJueduiPath(weburl,BaseUrl);
					break;
				}
				if(pageNum.get(i).contains(".PDF"))
				{
					weburl=pageNum.get(i).substring(pageNum.get(i).indexOf("href="), pageNum.get(i).indexOf(".PDF")+4);
					weburl=weburl.replace("\"","").replace("href=", "").trim();
					weburl=tools.getJueduiPath(weburl,BaseUrl);
					break;
				}
				
			}
			return weburl;
		} else {
			System.err.println("getPageNum___________");
			return null;

		}


	}
	
	/**
	 * The two characters before /html become riqi, and the segment between /html/ and /partindex
	 * becomes banci, padded below 10. For a/05/html/3/partindex.html this gives
	 * a/05/3/pdf/db0305.pdf. A non-numeric banci or a missing marker throws.
	 */
	public String getPdfWkq(String BaseUrl) {
		String url=BaseUrl;
		String riqi=url.substring(url.indexOf("/html")-2, url.indexOf("/html"));
		String banci=url.substring(url.indexOf("/html/")+6,url.indexOf("/partindex"));
		int intBanCi=Integer.valueOf(banci);
		if(intBanCi<10)
		{
			banci="0"+banci;
		}
		
		String pdfUrl=url.replace("html/", "");
		pdfUrl=pdfUrl.replace("partindex.html", "pdf/db")+banci+riqi+".pdf";
		return pdfUrl;
		
	}

	/**
	 * Turns each self-closing img tag of up to 200 characters into a URL resolved against BaseUrl.
	 * Returns null when there is no such tag, so tags without /> are never matched.
	 */
	public ArrayList<String> getImgListWkq(String code,String BaseUrl) {
		
		Tools tools=new Tools();
		ArrayList<String> pageNum = new ArrayList<String>();//存放的是图片的链接
		ArrayList<String> one = new ArrayList<String>();
		
		
		Pattern pattern = Pattern.compile("<img.{1,200}?/>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(code);
		if (matcher.find()) {
			pattern = Pattern.compile("<img.{1,200}?/>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
			matcher = pattern.matcher(code);
			while (matcher.find()) {
				pageNum.add(matcher.group().trim());
			}

			for (int i = 0; i < pageNum.size(); i++) {
				String weburl=pageNum.get(i);
				// Each test cuts from the original tag, so the last listed extension present wins.
				// If none of the four is present, the whole tag text is passed on.
				if(weburl.contains(".jpg")){
					weburl=pageNum.get(i).substring(srcStart(pageNum.get(i)), pageNum.get(i).indexOf(".jpg")+4);}
				if(weburl.contains(".JPG")){
					weburl=pageNum.get(i).substring(srcStart(pageNum.get(i)), pageNum.get(i).indexOf(".JPG")+4);}
				if(weburl.contains(".gif")){
					weburl=pageNum.get(i).substring(srcStart(pageNum.get(i)), pageNum.get(i).indexOf(".gif")+4);}
				if(weburl.contains(".GIF")){
					weburl=pageNum.get(i).substring(srcStart(pageNum.get(i)), pageNum.get(i).indexOf(".GIF")+4);}
				
				weburl=tools.getJueduiPath(weburl,BaseUrl);
				one.add(weburl);
				
			}
			return one;

		} else {
			return null;

		}


	}
	/**
	 * 判断哪一个才是 新闻的链接
	 */
	@Override
	public News isContentLink(LinkTag link, News n) {

		// One fixed article address is always rejected. Otherwise the link needs content, an href
		// starting with .. and no pageLink. The title is the page text from the tag to the next
		// lowercase </a>, cleaned by Html2Text, and a blank title or link gives null.
		if (link.getLink().contains("2009-06/05/content_1893585.htm")) {
			return null;
		}

		if (link.getText().contains("content")
				&& link.getText().contains(" href=\"..")
				&& !link.getText().contains("pageLink")) {
			String title = "";


			int start = link.getTagBegin();
			int end = link.getPage().getText().indexOf("</a>", start);
			title = Html2Text(link.getPage().getText().substring(start, end));

			title = title.replace("<script>document.write(view(\"", "")
					.replace("\"))</script>", "").trim();


			News news = new News();

			news.setTitle(title);
			news.setWebSite(link.getLink().trim());

			if (isNull(news.getTitle())) {
				return null;
			}
			if (isNull(news.getWebSite())) {
				return null;
			}
			return news;

		} else {
			return null;
		}
	}
	
	/**
	 * 获取分版的链接 先确定版面链接 再确定版面名
	 */
	@Override
	public PageNode isNodeLink(LinkTag tag,LinkTag pdfurl) {

		// When a node start marker is set, only links lying wholly between it and the next node
		// stop marker are kept.
		if (nc.getNodeStart() != null && nc.getNodeStart().trim() != null) {

			int y = tag.getPage().getText().indexOf(nc.getNodeStart());
			int z = tag.getPage().getText().indexOf(nc.getNodeStop(), y);

			if (tag.getTagBegin() < y || tag.getTagEnd() > z) {
				return null;
			}
		}


		PageNode pn = new PageNode();

		// Two link shapes are accepted: href="Page closed by uppercase </A>, and href="../ with no
		// target closed by lowercase </a>. The page number is the link's own text and the name
		// comes from the pdfurl anchor. A blank URL or number drops the node, but a blank name
		// does not.
		if (tag.getText().contains("href=\"Page")) {
			String num = "";
			String text = tag.getPage().getText();
			int start = tag.getTagBegin();
			int end = text.indexOf("</A>", start);

			num = Html2Text(text.substring(start, end));

			String name = "";

			start = pdfurl.getTagBegin();
			end = text.indexOf("</A>", start);

			name = Html2Text(text.substring(start, end));

			pn.setUrl(tag.getLink());
			pn.setPageName(name);//获取版面名 从pdfurl链接
			pn.setPageNum(num);//获取页码 从html标签中间

			if (isNull(pn.getUrl())) {
				return null;
			}
			if (isNull(pn.getPageNum())) {
				return null;
			}

			return pn;

		} else if (tag.getText().contains("href=\"../")
				&& !tag.getText().contains("target")) {

			String num = "";
			String text = tag.getPage().getText();
			int start = tag.getTagBegin();
			int end = text.indexOf("</a>", start);

			num = Html2Text(text.substring(start, end));

			String name = "";

			start = pdfurl.getTagBegin();
			end = text.indexOf("</a>", start);

			name = Html2Text(text.substring(start, end));

			pn.setUrl(tag.getLink());
			pn.setPageName(name);//获取版面名 从pdfurl链接
			pn.setPageNum(num);//获取页码 从html标签中间

			if (isNull(pn.getUrl())) {
				return null;
			}
			if (isNull(pn.getPageNum())) {
				return null;
			}

			return pn;

		} else {
			return null;
		}
	}

	/**
	 * 确定 是否是pdf链接
	 */
	public News isPdfLink(LinkTag link, News n) {
		// Only the PDF URL is filled in the returned News, and anchors marked pageLink are
		// skipped.
		if (link.getText().contains(".pdf") || link.getText().contains(".PDF")) {
			if (link.getText().contains("pageLink")) {
				return null;
			}
			News news = new News();
			news.setUrlOfPdf(link.getLink().trim());

			if (isNull(news.getUrlOfPdf())) {
				return null;
			}

			return news;
		} else {
			return null;
		}
	}

	/**
	 * 页面的图片 植入到news里面
	 */
	@Override
	public String isPageImage(ImageTag url) {

		if (url.getText().contains("pagePicMap")
				|| url.getText().contains("PageMap")) {
			return url.getImageURL().trim();
		} else {
			return null;
		}
	}
	
	
	/**
	 * 截取冒号之后的版面名称
	 */
	@Override
	public String getPageName(String link) {
		
		
		// The full-width colon is tried before the ASCII one, so 01:News gives News here and 01
		// from getPageNum. With no colon at all, it prints a message and returns null.
		int x = link.indexOf("：");
		if (x < 0) {
			x = link.indexOf(":");
		}
		if (x < 0) {
			System.out
					.println("1截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！"
							+ link + " @@@");
			return null;
		}

		return link.substring(x + 1, link.length()).trim();
	}

	@Override
	public String getPageNum(String link) {
		int y = link.indexOf("：");
		if (y < 0) {
			y = link.indexOf(":");
		}

		if (y < 0) {
			System.out
					.println("2截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！"
							+ link + " @@@");
			return null;
		}
		return link.substring(0, y).trim();

	}


	/**
	 * 过滤掉一些特殊字符＜ 等
	 * 
	 * @param inputString
	 * @return
	 */
	@Override
	public String Html2Text(String inputString) {
		// Paragraph joins become CRLF and &nbsp; is removed before tags are stripped, so
		// <b>A</b>&nbsp;B becomes AB.
		String htmlStr = inputString; // 含html标签的字符串
		htmlStr = htmlStr.replace("<P></P>", "\r\n"); // 分段不缩进
		htmlStr = htmlStr.replace("</P><P>", "\r\n"); // 分段不缩进
		htmlStr = htmlStr.replace("&nbsp;", "");
		htmlStr = htmlStr.trim();
		String textStr = "";
		try {
			String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式
			// Removes an opening tag that has lost its closing >, as happens when a substring cuts
			// a tag.
			String regEx_html1 = "<[^>]+"; // 定义HTML标签的正则表达式

			Pattern p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
			Matcher m_html = p_html.matcher(htmlStr);
			htmlStr = m_html.replaceAll(""); // 过滤html标签

			Pattern p_html1 = Pattern.compile(regEx_html1, Pattern.CASE_INSENSITIVE);
			Matcher m_html1 = p_html1.matcher(htmlStr);
			htmlStr = m_html1.replaceAll(""); // 过滤html标签

			textStr = htmlStr;
			// Text from if(pi onward is dropped, though a match at index 0 is kept because of the
			// > 0 test.
			int i = textStr.indexOf("if(pi");
			if (i > 0) {
				textStr = textStr.substring(0, i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return textStr.replace("'", "‘");
	}

	/**
	 * Both dates are parsed with Date(String) after - is turned into /, and whole days between
	 * them are returned, truncated. Dates four days apart give 4, and a parse failure leaves 0.
	 */
	@Override
	public int getDatesum(String startDate, String stopDate)
	{
		String start=startDate.replace("-", "/");
		String stop=stopDate.replace("-", "/");
		int sum=0;
		try {
			Date dt1 = new Date(start);
			Date dt2 = new Date(stop);
			long millis = dt2.getTime() - dt1.getTime();
			sum=(int)((((millis / 60) / 60) / 1000) / 24);
		}

		catch (Exception e) {

			
		}
		return sum;
		
	}
	
	/**
	 * The separators are the text between yy and mm and between mm and dd. For yyyy-mm-dd, x=0,
	 * y=5 and z=8, so both are -, and month 6 and day 5 become -06-05. The format must contain yy,
	 * mm and dd in that order.
	 */
	@Override
	public String getLinkdate(Calendar cal,String format) {
		int x=format.indexOf("yy");
		int y=format.indexOf("mm");
		int z=format.indexOf("dd");
		String xx=format.substring(x,y).replace("yy", "").trim();
		String yy=format.substring(y,z).replace("mm", "").trim();
		
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH)+1 ;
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
			linkDate = linkDate + yy + String.valueOf(day);
		}

		return linkDate.trim();
	}

	/**
	 * Keeps the span from the start marker through the end of the stop marker, then applies
	 * TextFilter and turns apostrophes into double quotes. A missing marker prints an error and
	 * returns "".
	 */
	public String getNewsText2(String page, List listOfImageNum) {


		String HtmlStream = page;
		String leftMarker = nc.getStartText().trim();
		String rightMarker = nc.getStoptext().trim() ;

			if(HtmlStream.contains(leftMarker)&&HtmlStream.contains(rightMarker))
			{
				int px = 0; // 新闻的起点
				int py = 0; // 新闻的终点

				px = HtmlStream.indexOf(leftMarker);
				py = HtmlStream.indexOf(rightMarker, px);

				if (px >= 0 && py >= 0) {
					String link = HtmlStream.substring(px, py+rightMarker.length());

					String newsText = TextFilter(link).trim().replace("'","\"");

					return newsText;
				}
				return "";// 如果读取内容为空 跳出本新闻，但是继续读取下一条新闻

			}
			else {
				System.err.println("##%$$%%:非常严重的信息！！！！！ 找不到关键字  请查看");
				return "";
			}
		

	}
	
	/**
	 * Tries three fixed marker pairs in order and uses the first pair whose markers both occur.
	 * The span begins at the left marker and stops before the right one. If the right marker only
	 * occurs earlier, "" is returned without trying the remaining pairs.
	 */
	@Override
	public String getNewsText(String page, List listOfImageNum) {


		String HtmlStream = page;
		
		ArrayList list  =new ArrayList();		
		
		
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
			String l=(String) list.get(i);
			String r=(String) list.get(i+1);
			l=l.trim();
			r=r.trim();
			
			
			 if(HtmlStream.contains(l) && HtmlStream.contains(r))
			{
				int px = 0; // 新闻的起点
				int py = 0; // 新闻的终点

				px = HtmlStream.indexOf(l); 
				py = HtmlStream.indexOf(r, px);  //可以不用加上stop的长度
				

				if (px >= 0 && py >= 0) {
					String link = HtmlStream.substring(px, py);

					String newsText = TextFilter(link).trim().replace("'","\"");

					return newsText;
				}
				return "";// 如果读取内容为空 跳出本新闻，但是继续读取下一条新闻

				
			}
			
		}

		return "";
	}
	
	
	
	/**
	 * 快速获取作者名
	 */

	public String getAuthor(String text) {
		String author=null;
		



		// Null is returned at once only when both markers are unset. Otherwise an exception from
		// tools.getMiddleStr is printed and leaves author null.
		if (nc.getAuthorStart() == null && nc.getAuthorStop() == null) {
			return null;
		} else{
			try {
				
				author=tools.getMiddleStr(text,nc.getAuthorStart(),nc.getAuthorStop());
				
				
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("获取作者的部分有问题！请检查是否存在问题！！");
			}
			
			
		}
		return author;
	}
	/**
	 * 获取引题和副标题
	 */
	public String getFuTitle(String text) {
		// Intro title and subtitle are extracted separately and joined by three spaces when both
		// succeed. When only the subtitle succeeds, it is returned alone.
		String title=null;
		if(nc.getIntrotitleStart()!=null&nc.getIntrotitleStop()!=null){
			try {
				title=tools.getMiddleStr(text,nc.getIntrotitleStart().trim(),nc.getIntrotitleStop().trim());
				
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
			}
		}
		
		
		if(nc.getSubtitleStart()!=null&nc.getSubtitleStop()!=null){
			try {
				title=(title==null?"":title+"   ")+tools.getMiddleStr(text,nc.getSubtitleStart().trim(),nc.getSubtitleStop().trim());
				
				
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
			}
			
			
		}
		
		
		return title;
		
		
	}
	/**
	 * 从url中获取网页图片的名字若没有即：pageImage.jpg
	 */
	public String getImgName(String url) {
		// Returns what follows the last slash, so a/b/c.jpg gives c.jpg; with no slash it returns
		// pageImage.jpg.
		if (!url.contains(".") && !url.contains("/")) {
			return "pageImage.jpg";
		}

		int x = url.lastIndexOf("/");
		if (x < 0) {
			return "pageImage.jpg";
		} else {
			return url.substring(x + 1, url.length());
		}


	}

	/**
	 * 获取图片的后缀 如果没有后缀则认为是.jpg
	 */
	public String getImgExtenName(String url) {
		if (url.contains(".")) {

			int x = url.lastIndexOf(".");
			if (x < 0) {
				return ".jpg";
			} else {
				return url.substring(x, url.length());
			}
		} else {
			return ".jpg";
		}
	}

	/**
	 * 根据最后一个斜杠之后的文件名判断两个网页上的 图片是否相同
	 * 
	 * @param url1
	 * @param url2
	 * @return
	 */
	public boolean isSame(String url1, String url2) {
		// Compares only the names after the last slash, so x/1.jpg and y/1.jpg match. Two strings
		// without any slash never match.
		if (!url1.contains("/") && !url2.contains("/")) {
			return false;
		}
		url1 = url1.substring(url1.lastIndexOf("/") + 1, url1.length());
		url2 = url2.substring(url2.lastIndexOf("/") + 1, url2.length());
		if (url1.equals(url2)) {
			return true;
		} else {
			return false;
		}

	}
	/**
	 * 判断是否为空
	 */
	private boolean isNull(String str) {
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
	 * 图片标签中路径的起点
	 */
	private int srcStart(String tag) {
		// The path starts at a ../ if one is present, else just past src= and any quotes or
		// spaces, else at 0. For <img src="a/b.jpg" />, src= is at 5 and the path starts at 10.
		int k = tag.indexOf("../");
		if (k >= 0) {
			return k;
		}
		k = tag.toLowerCase().indexOf("src=");
		if (k < 0) {
			return 0;
		}
		k += 4;
		while (k < tag.length() && (tag.charAt(k) == '"' || tag.charAt(k) == '\'' || tag.charAt(k) == ' ')) {
			k++;
		}
		return k;
	}

	private boolean isPdfUrl(String str) {
		if (str.toLowerCase().contains(".pdf")) {
			return true;
		}
		return false;

	}

	/**
	 * 过滤掉标签
	 * @param text
	 * @return
	 */
	public String TextFilter(String text) {

		// 定义过滤多余
		String regEx_html = "<a[^>]+>"; // 定义HTML标签的正则表达式
		// Each lowercase opening anchor and each </a> becomes a space, so the link text is kept.
		// The match is case-sensitive, so <A> tags stay.
		text = text.replaceAll(regEx_html, " "); // 过滤html标签
		text = text.replace("</a>", " ");// 过滤多余的字符

		return text;

	}






	public NewnewspaperConfig getNc() {
		return nc;
	}

	public void setNc(NewnewspaperConfig nc) {
		this.nc = nc;
	}

}

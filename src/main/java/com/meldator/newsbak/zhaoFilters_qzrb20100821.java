/*
 * Implements the Filters callbacks for one newspaper site layout. They decide which image tags are
 * article images, which links are article or page links, and which images are page images. Page
 * and article links count only when they start after a "class=default>" marker in the page source.
 * Article links must also fall inside the section of the current page number. Titles and body text
 * are raw source slices run through Html2Text. Page titles are split at a colon into number and
 * name by getPageNum and getPageName.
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

public class zhaoFilters_qzrb20100821 implements Filters
{
    /**
     * Accepts an image only when its source contains "/res/" or "images", then rejects three fixed
     * decorative files; returns the trimmed URL, otherwise null.
     */
    @Override
    public String isContentImage(TagImg tagimg)
    {
    	String t=tagimg.getHtmlSource();
    	if(t.contains("/res/")||t.contains("images"))
    	{
    		if(t.contains("images/logo.jpg")||t.contains("images/rss.png")||t.contains("images/brass.gif"))
    			return null;
    		else
    			return tagimg.getImgUrl().trim();
    	}
    	else
    		return null;
    }

    @Override
    public News isContentLink(LinkTag link, News n)//获取新闻标题与url
    {
    	String ttext=link.getPage().getText();
    	// xxx is the marker followed by this item's page number; yyy is the next marker after it,
    	// or the end of text. Example: page "2" marker at 500 and next marker at 900 admit only
    	// links starting between them.
    	int xxx=ttext.indexOf("class=default>"+n.getPageNum());
    	int yyy=ttext.indexOf("class=default>",xxx+1);
    	if(yyy<0)
    		yyy=ttext.length();
    	
    	int aaa=link.getTagBegin();
    	link.getTagEnd();
    	
    	if(xxx<aaa&&aaa<yyy)
    	{
    		// The title runs from the link's tag start to the next "</a>", so Html2Text strips the
    		// anchor tag and leaves its visible text.
    		if (link.getText().contains("content"))
    		{
    			String title = "";

    			// 找到标题的位置
    			int start = link.getTagBegin();
    			int end = link.getPage().getText().indexOf("</a>", start);
    			title = Html2Text(link.getPage().getText().substring(start, end));
    			// 新闻标题
    			News news = new News();
    			news.setTitle(title);
    			// 网址
    			news.setWebSite(link.getLink().trim());
    			// Null or whitespace-only title or URL rejects the link.
    			if (!isNull(news.getTitle()) && !isNull(news.getWebSite()))
    			{
    				return news;
    			}
    			else
    				return null;
    		}
    		else 
    			return null;
    	}
    	else
    		return null;
    }

    @Override
    public PageNode isNodeLink(LinkTag tag, LinkTag pdfurl)
	{
    	// Links starting before the first "class=default>" are rejected.
    	int z=tag.getPage().getText().indexOf("class=default>");
    	if(tag.getTagBegin()<z)//特征字符串以前的链接一概不要 
    		return null;
    	PageNode pn = new PageNode();
    	if (tag.getText().contains("node_"))
		{

			// 版面标题
			String title = "";
			String text = tag.getPage().getText();
			// Searches backwards from the link for its marker. The "<" prepended below makes
			// "<class=default>" a tag that Html2Text removes. Example:
			// "class=default>A3：Sports</a>" gives "A3：Sports", then number "A3" and name "Sports".
			int start = text.lastIndexOf("class=default>",tag.getTagBegin());
			int end = text.indexOf("</a>", start);
			title = Html2Text("<"+text.substring(start, end));

			// 如果pdf单元可用，则保存，否则存null;
			if (isPdfUrl(pdfurl.getText()))
			{
				pn.setPdfurl(pdfurl.getLink());
			}
			else
				pn.setPdfurl(null);

			pn.setUrl(tag.getLink());
			pn.setPageName(getPageName(title.trim()));
			pn.setPageNum(getPageNum(title.trim()));

			// The page name may be null; only URL and page number must be non-blank.
			if (!isNull(pn.getUrl()) && !isNull(pn.getPageNum()))
			{
				return pn;
			}
			else
				return null;
		}
		else
			return null;
	}

    @Override
    public String isPageImage(ImageTag url)
    {

    	// Page images are recognised by "PagePicMap" or "imgPage" in the tag text.
    	if (url.getText().contains("PagePicMap")
				|| url.getText().contains("imgPage"))
    	{
    		return url.getImageURL().trim();
    	}
    	else
    		return null;
    }

    /**
     * Returns the trimmed text after the first full-width colon, or after the first ASCII colon if
     * there is none. Prints a message and returns null when neither exists.
     */
    @Override
    public String getPageName(String link)
    {
    	String xxx="";
    	int x = link.indexOf("：");
		if (x < 0)
		{
			x = link.indexOf(":");
			if (x < 0)
			{
				System.out.println("1截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！" + link + " @@@");
				return null;
			}
			else
				 xxx = link.substring(x + 1, link.length()).trim();
		}
		else
			xxx = link.substring(x + 1, link.length()).trim(); 
		return xxx;
	}

    /**
     * Returns the trimmed text before the colon, with the same full-width-first precedence as
     * getPageName.
     */
    @Override
    public String getPageNum(String link)
    {
    	String yyy="";
    	int y = link.indexOf("：");
		if (y < 0)
		{
			y = link.indexOf(":");
			if (y < 0)
			{
				System.out.println("2截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！" + link + " @@@");
				return null;
			}
			else
				yyy = link.substring(0, y).trim();
		}
		else
			yyy = link.substring(0, y).trim(); 
		return yyy;
	}

    /**
     * Only uppercase empty or adjacent paragraph pairs become CRLF, since String.replace is
     * case-sensitive. Complete tags are removed first, then an unclosed "<..." fragment. Text is
     * cut at "if(pi" unless that occurs at index 0. Straight apostrophes become ‘. On an exception
     * the trace is printed and "" is returned.
     */
    @Override
    public String Html2Text(String inputString)// 去掉特殊的html标签的过滤
	{
		String htmlStr = inputString; // 含html标签的字符串

		htmlStr = htmlStr.replace("<P></P>", "\r\n");
		htmlStr = htmlStr.replace("</P><P>", "\r\n");
		htmlStr = htmlStr.replace("&nbsp;", "");
		htmlStr = htmlStr.trim();

		String textStr = "";
		Pattern p_html;
		Matcher m_html;
		try
		{
			String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式
			String regEx_html1 = "<[^>]+"; // 定义HTML标签的正则表达式
			p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
			m_html = p_html.matcher(htmlStr);
			htmlStr = m_html.replaceAll(""); // 过滤html标签

			p_html = Pattern.compile(regEx_html1, Pattern.CASE_INSENSITIVE);
			m_html = p_html.matcher(htmlStr);
			htmlStr = m_html.replaceAll(""); // 过滤html标签

			textStr = htmlStr;
			// 截掉 if(pi 及其后的内容
			int i = textStr.indexOf("if(pi");
			if (i > 0)
			{
				textStr = textStr.substring(0, i);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// 返回去掉html标签的字符串
		return textStr.replace("'", "‘");
	}

    /**
     * Dashes become slashes for the Date(String) parser. The millisecond difference is divided
     * down to whole days, truncated. Example: "2010-08-01" to "2010-08-21" gives 20. Unparseable
     * input returns 0.
     */
    @Override
    public int getDatesum(String startDate, String stopDate)
    {
    	startDate = startDate.replace("-", "/");
		stopDate = stopDate.replace("-", "/");
		int sum = 0;
		try
		{
			Date dt1 = new Date(startDate);
			Date dt2 = new Date(stopDate);
			long l = dt2.getTime() - dt1.getTime();
			sum = (int) (l / 60 / 60 / 1000 / 24);
		}
		catch (Exception e)
		{
			return 0;
		}
		return sum;
	}

    /**
     * "yy", "mm" and "dd" must appear in that order. Separators are the text between the tokens
     * with the tokens removed; text after "dd" is ignored. Example: "yyyy-mm/dd" on 21 August 2010
     * gives "2010-08/21". Calendar.MONTH is zero-based, hence +1.
     */
    @Override
    public String getLinkdate(Calendar cal, String format)
    {
    	int x = format.indexOf("yy");
		int y = format.indexOf("mm");
		int z = format.indexOf("dd");

		String xx = format.substring(x, y).replace("yy", "").trim();
		String yy = format.substring(y, z).replace("mm", "").trim();

		cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);

		String linkDate = Integer.toString(cal.get(Calendar.YEAR));

		if (month < 10)
			linkDate += xx + "0" + String.valueOf(month);
		else
			linkDate += xx + String.valueOf(month);

		if (day < 10)
			linkDate += yy + "0" + String.valueOf(day);
		else
			linkDate += yy + String.valueOf(day);

		return linkDate.trim();
	}

    /**
     * Tries three left/right marker pairs in order, with trailing spaces trimmed. The first pair
     * where both markers occur decides. If its right marker appears only before the left one, ""
     * is returned without trying later pairs.
     */
    @Override
    public String getNewsText(String page,List listOfImageNum)
    {
    	String HtmlStream = page;
    	List list = new ArrayList();
		// 3组对应的标记字符串
		String oneL = "<!--enpcontent-->";
		String oneR = "<!--/enpcontent-->";
		String twoL = "<founder-content>";
		String twoR = "</founder-content>";
		String threeL = "<DIV class=union> ";// 特征字符串后有空格
		String threeR = "class=STYLE2> ";// 特征字符串后有空格

		list.add(oneL);
		list.add(oneR);
		list.add(twoL);
		list.add(twoR);
		list.add(threeL);
		list.add(threeR);

		for (int i = 0; i < list.size(); i += 2)// 步长为2
		{
			String l = ((String) list.get(i)).trim();
			String r = ((String) list.get(i + 1)).trim();
			if (HtmlStream.contains(l) && HtmlStream.contains(r))
			{
				int px = 0;
				int py = 0;
				px = HtmlStream.indexOf(l);
				py = HtmlStream.indexOf(r, px);

				if (px >= 0 && py >= 0)// 位置为-1时substring语句会报错
				{
					String link = HtmlStream.substring(px, py);
					String newsText = Html2Text(link).trim();
					return newsText;
				}
				else
					return "";
			}
		}
		return "";
    }
    
    /**
     * Returns the text after the last "/", or "pageImage.jpg" when there is no "/". Example:
     * "a/b/c.jpg" gives "c.jpg".
     */
    public String getImgName(String url)
    {
    	if (!url.contains(".")&&!url.contains("/"))
		{
			return "pageImage.jpg";
		}

		int x = url.lastIndexOf("/");
		if (x < 0)
		{
			return "pageImage.jpg";
		}
		else
			return url.substring(x + 1, url.length());
    }
    
    
    /**
     * Returns the extension from the last "." inclusive, else ".jpg". Example: "x/y.tar.gz" gives
     * ".gz".
     */
    public String getImgExtenName(String url)
    {
    	if (url.contains("."))
		{
			int x = url.lastIndexOf(".");
			if (x < 0)
			{
				return ".jpg";
			}
			else
				return url.substring(x, url.length());
		}
		else
			return ".jpg";
    }
    
    /**
     * Compares final path segments; returns false when neither URL has "/". A URL without "/" is
     * compared whole, because lastIndexOf gives -1 and +1 makes 0.
     */
    public boolean isSame(String url1,String url2)
    {
    	if (!url1.contains("/") &&!url2.contains("/"))
		{
			return false;
		}
    	
    	url1=url1.substring(url1.lastIndexOf("/")+1,url1.length());
    	url2=url2.substring(url2.lastIndexOf("/")+1,url2.length());
    	
    	if(url1.equals(url2))
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
    /**
     * True for null, empty or whitespace-only strings.
     */
    private boolean isNull(String str)
	{
		if (str == null)
			return true;

		str = str.trim();

		if (str.equals("") || str == null)
			return true;
		else
			return false;
	}

    /**
     * Matches ".pdf" anywhere in the text, not only at the end.
     */
    private boolean isPdfUrl(String str)
	{
		if (str.contains(".pdf"))
		{
			return true;
		}
		return false;
	}
}

/*
 * Picks the article images, title links, page links with optional PDF links and page images out of
 * one newspaper's parsed HTML tags, and cuts article body text out between marker strings. Title
 * text is the raw page text from a link's start to the next "</a>", with tags removed by
 * Html2Text. getPageName and getPageNum then split such a title at its colon. isNodeLink and
 * getNewsText2 read the config field, so setNc must be called before either is used.
 */
package com.meldator.newsbak2;

import com.meldator.interfaces.pojo.Filters;
import com.meldator.pojo.NewnewspaperConfig;
import com.meldator.pojo.News;
import com.meldator.pojo.PageNode;
import com.meldator.tools.DeleteWaste;
import com.zhao.cx.htmlparser.Tag.TagImg;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;

public class zhaoFilters_hljrb20101127 implements Filters
{
	/**
	 * Supplies the page-link region markers and the body-text markers; it stays null until setNc
	 * is called.
	 */
	private NewnewspaperConfig nc;

	/**
	 * 过滤正文图片地址
	 * 
	 * @param tagimg
	 * @return
	 */
	@Override
	public String isContentImage(TagImg tagimg)
	{
		String t = tagimg.getHtmlSource();
		// Only images whose tag source contains "/res/" or "images" count as content; the listed
		// decorative file names are then rejected by returning null.
		if ((t.contains("/res/") || t.contains("images")))
		{
			if (t.contains("fenxiang.jpg") || t.contains("msnqq.gif")
					|| t.contains("logo.jpg") || t.contains("rss.png")
					|| t.contains("brass.gif"))
			{
				return null;
			} 							
			else
			{
				return tagimg.getImgUrl().trim();// 链接中包含/res/ 或者images
			}

		}
		else
		{
			return null;
		}
	}

	/**
	 * 过滤文章标题链接地址
	 * 
	 * @param link
	 * @param n
	 * @return
	 */
	@Override
	public News isContentLink(LinkTag link, News n)
	{

		if (link.getText().contains("content"))
		{
			String title = "";
			// The title is the page text from this tag's start up to the first "</a>" after it, so
			// any markup nested inside the anchor is stripped by Html2Text.
			int start = link.getTagBegin();
			int end = link.getPage().getText().indexOf("</a>", start);
			title = this.Html2Text(link.getPage().getText().substring(start,
					end));// 去掉所有标签

			News news = new News();
			news.setTitle(title);
			news.setWebSite(link.getLink().trim());
			// A blank or whitespace-only title or URL rejects the link.
			if (isNull(news.getTitle()) || isNull(news.getWebSite()))
			{
				return null;
			}
			else
			{
				return news;
			}
		}
		else
		{
			return null;
		}
	}
	

	/**
	 * 过滤版面链接地址
	 * 
	 * @param tag
	 * @return
	 */
	@Override
	public PageNode isNodeLink(LinkTag tag, LinkTag pdfurl)
	{	if(nc.getNodeStart()!=null)
	     {int y = tag.getPage().getText().indexOf(nc.getNodeStart());
		  // The stop marker is searched from the start marker onward, so the allowed region is the
		  // first start marker through the first stop marker after it.
		  int z = tag.getPage().getText().indexOf(nc.getNodeStop(),y);
		  // Links outside that region are rejected, but only when a start marker is configured.
		  if(tag.getTagBegin()<y||tag.getTagEnd()>z)
		  {
			  return null;
		  }	 
	     }

		PageNode pn = new PageNode();
		// 不能限制pageLink,有些版面不含此属性
		if (tag.getText().contains("pageLink") || tag.getText().contains("node_"))
		{// pageLink1--A  /images/att.gif;pageLink1;2;node_2.htm;18;昨日出版;,hljsb20100804_01.pdf;/20100804/node_2.htm;null
			
			String title = "";
			String text = tag.getPage().getText();
			int start = tag.getTagBegin();
			int end = text.indexOf("</a>", start);
			title = this.Html2Text(text.substring(start, end));// 去掉所有标签

			// The PDF link is a separate tag passed in by the caller; its URL is kept only when
			// its text contains ".pdf" in any letter case.
			if (isPdfUrl(pdfurl.getText()))
			{
				pn.setPdfurl(pdfurl.getLink());
			}
			else
			{
				pn.setPdfurl(null);
			}
			
			pn.setUrl(tag.getLink());
			// A title such as "第9版：天都" gives page number "第9版" and page name "天都".
			pn.setPageName(getPageName(title.trim()));
			pn.setPageNum(getPageNum(title.trim()));
			
			// A missing page name is allowed; only the URL and the page number are required.
			if (isNull(pn.getUrl()) || isNull(pn.getPageNum()))
			{
				return null;
			}
			else
			{
				return pn;
			}
		}
		else
		{
			return null;
		}
	}

	/**
	 * 过滤版面的图片地址
	 * 
	 * @param url
	 * @return
	 */
	@Override
	public String isPageImage(ImageTag url)
	{
		// Page images are recognised by the PagePicMap or imgPage name or id in the tag text.
		if (url.getText().contains("PagePicMap") || url.getText().contains("imgPage"))//如果为图片地址//包含了imgPage、PagePicMap
		{// <img name="PagePicMap" src="img/szb01.jpg" width="720" height="1100" alt=""/>  /paper/images/content.gif 不能写成("/images")
		 // <img id="imgPage" style="height:1240px;width:890px;border:0" useMap="#Map" src="page/101/img/1d.jpg" alt="一版：要闻" />

			return url.getImageURL().trim();

		}
		else
		{
			return null;
		}
	}

	/**
	 * 截取版面名称
	 * 
	 * @param link
	 * @return
	 */
	@Override
	public String getPageName(String link)
	{
		// 第9版：天都 天都深度--E
		int x = link.indexOf("：");// 冒号
		// The full-width colon is tried first and the ASCII colon second; the first occurrence
		// splits the text.
		if(x<0)
			x = link.indexOf(":");
		
		if (x < 0)// 整个字符串中不含冒号
		{
			System.out.println("1截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！" + link + " @@@");
			return null;
		}
		else
		{
			return link.substring(x + 1, link.length()).trim();
		}
	}

	/**
	 * 截取版面号码
	 * 
	 * @param link
	 * @return
	 */
	@Override
	public String getPageNum(String link)
	{
		// 第9版：天都 天都深度--E
		int y = link.indexOf("：");// 冒号
		if (y < 0)
			y = link.indexOf(":");// 冒号
		
		if (y < 0)// 整个字符串中不含冒号
		{
			System.out.println("2截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！" + link + " @@@");
			return null;
		}
		else
		{
			return link.substring(0, y).trim();
		}

	}
	


	/**
	 * 除去HTML文件中的所有标签得到文本。
	 * 
	 * @return String
	 */
	@Override
	public String Html2Text(String inputString)
	{

		String htmlStr = inputString; // 含html标签的字符串

		// Paragraph boundaries become CRLF line breaks before the tags are removed.
		htmlStr = htmlStr.replace("<P></P>", "\r\n");
		htmlStr = htmlStr.replace("</P><P>", "\r\n");

		htmlStr = htmlStr.replace("&nbsp;", "");
		htmlStr = htmlStr.trim();

		String textStr = "";
		java.util.regex.Pattern p_html;
		java.util.regex.Matcher m_html;

		java.util.regex.Pattern p_html1;
		java.util.regex.Matcher m_html1;

		try
		{
			String regEx_html = "<[^>]+>";
			String regEx_html1 = "<[^>]+";

			// 去除HTML标记
			p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
			m_html = p_html.matcher(htmlStr);
			// Complete tags are removed first; the second pattern then removes an unclosed
			// fragment such as "<img src=x" left by a cut-off slice.
			htmlStr = m_html.replaceAll(""); // filter html tags
			// 去除未闭合的标记
			p_html1 = Pattern.compile(regEx_html1, Pattern.CASE_INSENSITIVE);
			m_html1 = p_html1.matcher(htmlStr);
			htmlStr = m_html1.replaceAll(""); // filter html tags

			textStr = htmlStr;

			// Everything from the first "if(pi" onward is dropped, unless the text starts with it.
			int i = textStr.indexOf("if(pi");
			if (i > 0)
				textStr = textStr.substring(0, i);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// 将单引号替换为全角引号
		textStr = textStr.replace("'", "‘");
		return textStr;
	}

	/**
	 * 计算两个日期之间的天数
	 * 
	 * @param startDate
	 * @param stopDate
	 * @return
	 */
	@Override
	public int getDatesum(String startDate, String stopDate)
	{
		startDate = startDate.replace("-", "/");
		stopDate = stopDate.replace("-", "/");
		int sum = 0;
		try
		{
			// Dashes were turned into slashes for the deprecated Date(String) parser; any parse
			// failure makes the method return 0.
			java.util.Date dt1 = new Date(startDate);
			Date dt2 = new Date(stopDate);
			long l = dt2.getTime() - dt1.getTime();
			// Milliseconds become whole days, truncated toward zero: 172800000 ms gives 2. The
			// result is negative when the stop date comes first.
			sum = (int) (l / 60 / 60 / 1000 / 24);

		}
		catch (Exception e)
		{
			return 0;
		}

		return sum;
	}

	/**
	 * 按格式中年、月后的分隔符拼出日历对应的日期，月和日补足两位
	 * 
	 * @param format
	 * @return
	 */
	@Override
	public String getLinkdate(Calendar cal, String format)
	{
		int x = format.indexOf("yy");
		int y = format.indexOf("mm");
		int z = format.indexOf("dd");
		// With format "yyyy-mm-dd", x=0, y=5 and z=8, so both separators are "-" and 27 November
		// 2010 gives "2010-11-27". "yy" must come before "mm", and "mm" before "dd", or substring
		// throws.
		String xx = (format.substring(x, y)).replace("yy", "").trim();// 年
		String yy = (format.substring(y, z)).replace("mm", "").trim();// 月

		cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, hence the +1.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);

		String linkDate = Integer.toString(cal.get(Calendar.YEAR));
		if (month < 10)
			linkDate = linkDate + xx + "0" + String.valueOf(month);
		else
			linkDate = linkDate + xx + String.valueOf(month);

		if (day < 10)
			linkDate = linkDate + yy + "0" + String.valueOf(day);
		else
			linkDate = linkDate + yy + String.valueOf(day);

		return linkDate.trim();
	}

	/**
	 * 按配置的起止标记得到一条新闻的文字
	 * 
	 * @param page
	 * @param listOfImageNum
	 * @return
	 */
	public String getNewsText2(String page, List listOfImageNum)
	{

		String HtmlStream = page;
		String l = nc.getStartText().trim();
		String r = nc.getStoptext().trim();
		if (!(HtmlStream.contains(l) && HtmlStream.contains(r)))
		{
			System.err.println("##%$$%%:非常严重的信息！！！！！ 找不到关键字  请查看");
			return "";
		}
		else
		{
			int px = 0;
			int py = 0;

			px = HtmlStream.indexOf(l);
			py = HtmlStream.indexOf(r, px);

			if (px < 0 || py < 0)
				return "";
			else
			{
				// The slice keeps both markers; anchors are blanked, single quotes become double
				// quotes, and DeleteWaste then cleans the result.
				String link = HtmlStream.substring(px, py + r.length());
				String newsText = TextFilter(link).trim().replace("'", "\"");

				DeleteWaste dw = new DeleteWaste();
				return dw.DeleteScript2(newsText);
			}
		}

	}

	@Override
	public String getNewsText(String page, List listOfImageNum)
	{
		String HtmlStream = page;
		ArrayList list = new ArrayList();

		//左右界限标记	
		String oneL = "<!--enpcontent-->";
		// The three marker pairs are tried in order, and the first pair whose two markers are both
		// present decides the result.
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

		String l, r;
		for (int i = 0; i < list.size(); i += 2)
		{
			l = ((String) list.get(i)).trim();
			r = ((String) list.get(i + 1)).trim();
	
			if (!(HtmlStream.contains(l) && HtmlStream.contains(r)))
			{
				continue;
			}
			else
			{
				int px = 0;
				int py = 0;

				px = HtmlStream.indexOf(l);
				// If the end marker occurs only before the start marker, py is -1 and "" is
				// returned without trying the later pairs.
				py = HtmlStream.indexOf(r, px);

				if (px < 0 || py < 0)
					return "";
				else
				{
					// The slice includes the start marker but excludes the end marker.
					String link = HtmlStream.substring(px, py);
					String newsText = TextFilter(link).trim().replace("'", "\"");
					return newsText;
				}
			}

		}
		
		return "";

	}

	/**
	 * 通过图片链接输出图片的名字
	 * 
	 * @param url
	 * @return
	 */
	public String getImgName(String url)
	{
		if (url.contains(".") || url.contains("/"))
		{
			// "img/a.jpg" gives "a.jpg"; a URL with no slash gets the default name.
			int x = url.lastIndexOf("/");
			if (x < 0)
				return "pageImage.jpg";// 防止数组下标越界
			else
				return url.substring(x + 1, url.length());
		}
		else
			return "pageImage.jpg";
	}

	/**
	 * 得到图片的扩展名
	 * 
	 * @param url
	 * @return
	 */
	public String getImgExtenName(String url)
	{
		if (url.contains("."))
		{
			// The extension keeps its dot, so "a.jpg" gives ".jpg".
			int x = url.lastIndexOf(".");
			if (x < 0)
				return ".jpg";// 防止数组下标越界
			else
				return url.substring(x, url.length());
		}
		else
			return ".jpg";
	}

	/**
	 * 判断版面图片与新闻正文中的图片是否相同
	 * 
	 * @return
	 */
	public boolean isSame(String url1, String url2)
	{
		
		// The result is false only when neither URL has a slash; otherwise the parts after the
		// last slash are compared, and a URL with no slash is compared whole.
		if (!url1.contains("/") && !url2.contains("/"))
			return false;
		else
		{
			url1 = url1.substring(url1.lastIndexOf("/") + 1, url1.length());
			url2 = url2.substring(url2.lastIndexOf("/") + 1, url2.length());
			if (url1.equals(url2))
				return true;
			else
				return false;
		}
	}

	/**
	 * 判断是否为空
	 * 
	 * @param str
	 * @return
	 */
	private boolean isNull(String str)
	{
		if (str == null)
			return true;
		str = str.trim();
		if (str.equals("") || str == null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * 判断url是否是PDF文档
	 * 
	 * @param str
	 * @return
	 */
	private boolean isPdfUrl(String str)
	{
		if ((str.toLowerCase()).contains(".pdf"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public String TextFilter(String text)
	{
		// Only anchor tags are replaced by spaces; other tags are left in place.
		String regEx_html = "<a[^>]+>";
		text = text.replaceAll(regEx_html, " ");
		text = text.replace("</a>", " ");
		return text;
	}

	public NewnewspaperConfig getNc()
	{
		return nc;
	}

	public void setNc(NewnewspaperConfig nc)
	{
		this.nc = nc;
	}

}

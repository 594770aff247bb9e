/*
 * Filters a newspaper web page for one edition, which is configured through the NewnewspaperConfig
 * given to setNc. It picks out the article images, article links, PDF links, page (node) links and
 * page-map images. It also extracts article text, author and subtitle, and formats dates and file
 * names. Most methods read start and stop markers from that shared config to limit work to a
 * region of the page, so setNc must be called before them. Html2Text and TextFilter turn HTML
 * fragments into the plain strings stored in News and PageNode.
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

public class BT_002DownloaderzhaoFilters implements Filters {
	

	/**
	 * Supplies the start/stop markers for content, nodes, author and titles; it stays null until
	 * setNc is called.
	 */
	private NewnewspaperConfig nc;
	private Tools tools = new Tools();

		@Override
		/**
		 * 代表正文的图片获取
		 */
		public String isContentImage(TagImg tagimg) {
			Page page = tagimg.getPage();
			String startTag = nc.getStartText().trim();
			String stopTag = nc.getStoptext().trim();
			// The image counts as content only if its offset X lies between the first start marker
			// and the first stop marker after it; indexOf with a negative start searches from 0.
			int y = page.getPageStream().indexOf(startTag);
			int z = page.getPageStream().indexOf(stopTag, y);
			if (tagimg.getX() >= y && tagimg.getX() <= z) {
				// Raw tag source is checked so that image files matched by name (share buttons,
				// logos, RSS icons) are rejected even inside the content region.
				String t = tagimg.getHtmlSource();
				// 排除分享按钮、logo、RSS 等非正文图片
				if (t.contains("fenxiang.jpg") || t.contains("msnqq.gif")
						|| t.contains("logo.jpg") || t.contains("rss.png")
						|| t.contains("brass.gif")) {
					return null;
				}
				return tagimg.getImgUrl().trim();
			} else {
				return null;
			}
		}

		@Override
		/**
		 * 筛选出正文的超链接
		 */
		public News isContentLink(LinkTag link, News n) {
			if(link.getLink().contains("2009-06/05/content_1893585.htm"))
				return null;
			// getText returns the tag's inner source (href and attributes), so these tests match
			// on the URL, and links containing "pageLink" are page-navigation links, not articles.
			if (link.getText().contains("content")
					|| link.getText().contains("renmrb")) {
				if (link.getText().contains("pageLink")) {
					return null;
				} else {
					String title = "";
					int start = link.getTagBegin();
					String text = link.getPage().getText();
					// The title runs from the tag start to the next closing anchor, found
					// case-insensitively; with no closing tag the link is dropped rather than
					// risking substring on -1.
					int end = text.toLowerCase().indexOf("</a>", start);
					if (end < 0) {
						return null;
					}
					title = Html2Text(text.substring(start,
							end));
					// Removes a script wrapper that some titles are written through, leaving only
					// the inner text.
					title = title.replace("<script>document.write(view(\"", "")
							.replace("\"))</script>", "").trim();
					News news = new News();
					news.setTitle(title);
					news.setWebSite(link.getLink().trim());
					if (this.isNull(news.getTitle())
							|| this.isNull(news.getWebSite())) {
						return null;
					}
					return news;
				}
			} else {
				return null;
			}
		}

		public News isPDFLink(LinkTag link, News n) {

			// A link qualifies when its tag text mentions pdf in either of these two casings; only
			// the URL is filled in, not a title.
			if (link.getText().contains("pdf") || link.getText().contains("PDF")) {
				if (link.getText().contains("pageLink")) {
					return null;
				}

				News news = new News();

				news.setWebSite(link.getLink().trim());

				if (this.isNull(news.getWebSite())) {
					return null;
				}
				return news;

			} else {
				return null;
			}
		}

		@Override
		/**
		 * 筛选出版面的超链接
		 */
		public PageNode isNodeLink(LinkTag tag, LinkTag pdfurl) {
			// When node markers are configured, links outside the first nodeStart…nodeStop span
			// are rejected before any parsing.
			if (this.nc.getNodeStart() != null
					&& this.nc.getNodeStart().trim() != null) {
				int y = tag.getPage().getText()
						.indexOf(this.nc.getNodeStart());
				int z = tag.getPage().getText()
						.indexOf(this.nc.getNodeStop(), y);
				if (tag.getTagBegin() < y || tag.getTagEnd() > z) {
					return null;
				}
			}
			PageNode pn = new PageNode();
			if (tag.getText().contains("pageLink")
					|| tag.getText().contains("node_")) {
				String title = "";
				String text = tag.getPage().getText();
				int start = tag.getTagBegin();
				// Unlike isContentLink this search is case-sensitive and has no check for a
				// missing closing tag.
				int end = text.indexOf("</a>", start);
				title = this.Html2Text(text.substring(start, end));
				// The PDF URL is attached only when the paired link's text contains ".pdf" in any
				// case; otherwise it is cleared to null.
				if (this.isPdfUrl(pdfurl.getText())) {
					pn.setPdfurl(pdfurl.getLink());
				} else
					pn.setPdfurl(null);
				pn.setUrl(tag.getLink());
				pn.setPageName(getPageName(title.trim()));
				pn.setPageNum(getPageNum(title.trim()));
				// A node without a page number (no colon in its title) is discarded.
				if (this.isNull(pn.getUrl())			
						|| this.isNull(pn.getPageNum())) {
					return null;
				}
				return pn;

			} else {
				return null;
			}

		}

		@Override
		/**
		 * 获取版面的图片
		 */
		public String isPageImage(ImageTag url) {
			// Only images whose tag text names the page picture map or page image are accepted.
			if (!url.getText().contains("PagePicMap")
					&& !url.getText().contains("imgPage")) {
				return null;
			}
			return url.getImageURL().trim();
		}

		// 截取版面号码和版面名称
		@Override
		public String getPageName(String link) {
			// The full-width colon is tried first, then the ASCII one; e.g. "A01:News" gives name
			// "News".
			int x = link.indexOf("：");
			if (x < 0)
				x = link.indexOf(":");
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
			// Same separator rule as getPageName, but keeps the part before it; "A01:News" gives
			// "A01".
			int y = link.indexOf("：");
			if (y < 0)
				y = link.indexOf(":");
			if (y < 0) {
				System.out
						.println("2截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！"
								+ link + " @@@");
				return null;
			}
			return link.substring(0, y).trim();
		}

		@Override
		public String Html2Text(String inputString) {

			String htmlStr = inputString; // 含html标签的字符串
			// CR LF (chars 13 and 10) replaces empty or adjacent paragraph tags so paragraph
			// breaks survive tag stripping.
			htmlStr = htmlStr.replace("<P></P>", ""+((char)13)+((char)10));
			htmlStr = htmlStr.replace("</P><P>", ""+((char)13)+((char)10));
			htmlStr = htmlStr.replace("&nbsp;", "");
			htmlStr = htmlStr.trim();
			String textStr = "";
			try {
				String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式
				String regEx_html1 = "<[^>]+";
				Pattern p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
				Matcher m_html = p_html.matcher(htmlStr);
				htmlStr = m_html.replaceAll(""); // 过滤html标签
				
				// The second pattern removes a trailing "<…" left without its closing bracket,
				// e.g. when the fragment was cut mid-tag.
				Pattern p_html1 = Pattern.compile(regEx_html1, Pattern.CASE_INSENSITIVE);
				Matcher m_html1 = p_html1.matcher(htmlStr);
				htmlStr = m_html1.replaceAll(""); // 过滤html标签

				textStr = htmlStr;
				// Text from "if(pi" onward is dropped, but only when it is not at position 0.
				int i = textStr.indexOf("if(pi");
				if(i>0)
					textStr = textStr.substring(0, i);

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Single quotes become a typographic quote in the returned text.
			return textStr.replace("'", "‘");// 返回文本字符串
		}

		@Override
		public int getDatesum(String startDate, String stopDate) {
			// Dashes become slashes so the string can be parsed as a date.
			String start = startDate.replace("-", "/");
			String stop = stopDate.replace("-", "/");
			int sum = 0;
			try {
				Date dt1 = new Date(start);
				Date dt2 = new Date(stop);

				long l = dt2.getTime() - dt1.getTime();
				// Milliseconds divided by 86,400,000 and truncated toward zero: a 36-hour gap
				// gives 1, and a stop before the start gives a negative count; a parse failure
				// yields 0.
				sum = (int) (l / 60 / 60 / 1000 / 24);
				return sum;
			} catch (Exception e) {
				return 0;
			}
		}

		@Override
		public String getLinkdate(Calendar cal, String format) {
			int x = format.indexOf("yy");
			int y = format.indexOf("mm");
			int z = format.indexOf("dd");
			// The separators are taken from the format: for "yyyy-mm-dd", x=0, y=5, z=8, so xx is
			// "-" and yy is "-"; the format must contain yy, mm and dd in that order.
			String xx = format.substring(x, y).replace("yy", "").trim();
			String yy = format.substring(y, z).replace("mm", "").trim();

			// 如：yyyy-mm-dd
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH) + 1;
			int day = cal.get(Calendar.DAY_OF_MONTH);
			String linkDate = Integer.toString(cal.get(Calendar.YEAR));
			// Month and day are zero-padded to two digits, so month 3 and day 7 give the year
			// followed by "-03-07".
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
		
		public String getNewsText2(String page, List listOfImageNum) {
			String HtmlStream = page;
			String l = this.nc.getStartText().trim();
			String r = this.nc.getStoptext().trim();
			if (HtmlStream.contains(l)&& HtmlStream.contains(r)) {
				int px = 0;
				int py = 0;
				px = HtmlStream.indexOf(l);
				py = HtmlStream.indexOf(r, px);
				if (px >= 0 && py >= 0) {
					// Unlike getNewsText, the cut keeps both markers, because it ends at py plus
					// the stop marker's length.
					String link = HtmlStream
							.substring(px, py + r.length());
					String newsText = TextFilter(link).trim().replace("'", "\"");
					return newsText;
				} else {
					return "";
				}
			} else { // 未找到相应其相应的关键字
				System.err.println("##%$$%%:非常严重的信息！！！！！ 找不到关键字  请查看");
				return "";
			}
		}
		@Override
		/**
		 * 根据页面在流中的关键字来截取相关的文章正文
		 */
		public String getNewsText(String page, List listOfImageNum) {
			String HtmlStream = page;
			ArrayList list = new ArrayList();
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
			// The marker pairs are tried in order; the first pair whose two markers both occur
			// decides the result, even if it yields "".
			for (int i = 0; i < list.size(); i = i + 2) {
				
				String l = ((String) list.get(i)).trim();
				String r = ((String) list.get(i + 1)).trim();
				if (HtmlStream.contains(l)&& HtmlStream.contains(r)) {
					int px = 0;
					int py = 0;
					px = HtmlStream.indexOf(l);
					py = HtmlStream.indexOf(r, px);
					if (px >= 0 && py >= 0) {
						// The slice keeps the opening marker but excludes the closing one; anchor
						// tags become spaces and single quotes become double quotes.
						String link = HtmlStream
								.substring(px, py);
						String newsText = TextFilter(link).trim().replace("'", "\"");
						return newsText;
					} else {
						return "";
					}
				}

			}
			return "";
			

		}

		/**
		 * 根据正文在流中的关键字来截取文章的作者
		 */
		public String getAuthor(String text) {
			String author = null;
			
			// Null is returned only when both author markers are unset; any exception from
			// getMiddleStr is printed, and author stays null.
			if (this.nc.getAuthorStart() == null && this.nc.getAuthorStop() == null) {
				return null ;
			}
			try {
				author = tools.getMiddleStr(text, this.nc.getAuthorStart(),
							this.nc.getAuthorStop());

			} catch (Exception e) {
				e.printStackTrace();
				System.err
						.println("获取作者的部分有问题！请检查是否存在问题！！");
			}

			return author;
		}

		/**
		 * 根据正文在流中的关键字来截取文章的副标题
		 */
		public String getFuTitle(String text) {
			String title = null;
			if (this.nc.getIntrotitleStart() != null&&this.nc.getIntrotitleStop() != null) {
				try{
				title = tools.getMiddleStr(text, this.nc.getIntrotitleStart().trim(),
						this.nc.getIntrotitleStop().trim());
				}catch(Exception e)
				{
					e.printStackTrace();
					System.err
							.println("获取副标题的部分有问题！请检查是否存在问题！！");
				}
			}
			if (this.nc.getSubtitleStart() != null&&this.nc.getSubtitleStop()!= null) {
				try {
					// When both intro title and subtitle are configured, they are joined with
					// three spaces; an exception in either part leaves the earlier value.
					title = (title == null ? "" : title + "   ")+ tools.getMiddleStr(text, this.nc.getSubtitleStart().trim(),
							this.nc.getSubtitleStop().trim());
				} catch (Exception e) {
					e.printStackTrace();
					System.err
							.println("获取副标题的部分有问题！请检查是否存在问题！！");
				}
			}
			return title;
		}

		public String getImgName(String url) {
			
			// Returns the last path segment; a name with no slash, such as "pic.jpg", falls back
			// to "pageImage.jpg".
			if (url.contains(".") || url.contains("/")) {
				int x = url.lastIndexOf("/");
				if (x < 0) {
					return "pageImage.jpg";
				} else {
					return url.substring(x + 1, url.length());
				}
			} else {
				return "pageImage.jpg";
			}
		}

		public String getImgExtenName(String url) {
			// Returns the extension including its dot, e.g. ".jpg" for "a/b/c.jpg"; names without
			// a dot default to ".jpg".
			if (url.contains(".")) {
				int x = url.lastIndexOf(".");
				if (x < 0)
					return ".jpg";
				else
					return url.substring(x, url.length());
			} else {
				return ".jpg";
			}
		}

		public boolean isSame(String url1, String url2) {

			// Only the final path segments are compared, so two images with the same file name in
			// different directories count as the same; if neither string contains a slash, the
			// result is false.
			if (url1.contains("/") || url2.contains("/")) {
				url1 = url1.substring(url1.lastIndexOf("/") + 1, url1.length());
				url2 = url2.substring(url2.lastIndexOf("/") + 1, url2.length());
				if (url1.equals(url2)) {
					return true;
				}
				return false;
			}
			return false;
		}

		/**
		 * Null, empty and whitespace-only strings all count as null.
		 */
		private boolean isNull(String str) {

			if (str == null)
				return true;
			str = str.trim();
			if (str.equals("") || str == null)

			{
				return true;
			}
			return false;
		}

		private boolean isPdfUrl(String str) {
			if (str.toLowerCase().contains(".pdf")) {
				return true;
			}
			return false;
		}

		public NewnewspaperConfig getNc() {
			return nc;
		}

		public void setNc(NewnewspaperConfig nc) {
			this.nc = nc;
		}

		public String TextFilter(String text) {
			// Opening anchor tags and closing anchor tags are replaced with spaces, so that link
			// text keeps its separation from the surrounding words.
			String regEx_html = "<a[^>]+>";
			text = text.replaceAll(regEx_html,  " ").replace("</a>", " ");
			return text;
		}

}

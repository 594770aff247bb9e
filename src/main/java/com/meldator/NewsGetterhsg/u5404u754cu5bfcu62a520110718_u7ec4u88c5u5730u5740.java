/*
 * Downloads one dated newspaper issue. It fills the issue date into the configured front-page URL,
 * reads the page list from the menu block, and for each page saves the page image and walks its
 * article links. Each article is handed to a CatchContentRex built on this downloader, which
 * fetches, parses and stores it. Progress is recorded on dni: it is flagged downloading at the
 * start and downloaded at the end, and each change is persisted through dns.udpate.
 */
package com.meldator.NewsGetterhsg;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

public class u5404u754cu5bfcu62a520110718_u7ec4u88c5u5730u5740 extends InterfaceOfInfoDowloader
{
	/**
	 * Default charset, replaced by the encoding detected for the front page before that page is
	 * fetched.
	 */
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	@Override
	public void run()
	{
		
		
		Date date = new Date();

		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		// Only the date digits are kept, so a news date of 2011-07-18 or 2011/07/18 becomes
		// 20110718 in place of {linkdate}.
		String url = (dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate().replace("-", "")
						.replace("/", "")));

		System.out.println("将要下载：" + url);

		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);

		ecoding = de.getEcoding();

		de.getEcoding(ecoding);

		String html = null;

		try
		{
			html = tools.getContent(url, ecoding);
		}
		catch (Exception e)
		{
			System.err.println("无法从这个网址获取任何内容：" + url);
			// Returning here skips the closing status update, so the flag stays downloading.
			return;
		}

		String ahtml = tools.getStrByREX(html, "<div[^>]+menu_1.+?</div>");

		ArrayList<String> al = tools.getByREX(ahtml,
				"<\\s*td.+?<\\s*/td\\s*>");

		for (int i = 0; i < al.size(); i++)
		{
			// Each menu cell's onclick window.open('...','_self') call is rewritten into a plain
			// href so the cell can be parsed as a link.
			String link = al.get(i).replace("onclick", "href")
					.replace("window.open('", "").replace("','_self')", "")
					.replace("javascript:", "");

			LinkTag lt = tools.getLinkTagFromLinkStr(link, url);
			// A link text of "01 : News" gives the page name "01(News)".
			String pageName = lt.getAttribute("linktxt").replace(" : ", "(")
					.replace("・", "·") + ")";

			String pageUrl = lt.getLink();
			System.out.println("获取到的版面的路径：" + pageUrl);
			String pageHtml = null;

			try
			{
				// Each page's encoding is detected separately instead of reusing the front page's
				// encoding.
				pageHtml = tools.getContent(pageUrl,de.getEcoding(pageUrl));
			}
			catch (Exception e)
			{
				System.err.println("获取不到网址内容二二二二二二二" + pageUrl);
				continue;
			}
			String pageImg = null;
			String fordel = null;

			pageImg = tools.getStrByREX(pageHtml, "<img[^<>]+FPMap0[^<>]*>");

			fordel = getDni().getNewspaperconfig().getImageLujingMoban()
					.replace("{date}", getDni().getNewsDate().trim());

			// After {date} is set, the page name without parentheses, converted to pinyin, fills
			// the {pageNum}/{webSite} part of the image folder template.
			fordel = fordel.replace("{pageNum}/{webSite}",
					(new hanzi2pinyin()).toPinyin(
							pageName.replace("(", "").replace(")", "")).trim());

			if (pageImg != null && !pageImg.trim().equals(""))
			{
				pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
				System.out.println("下载--->版面图片：" + pageImg);
				try
				{
					tools.saveFile(pageImg, fordel, tools
							.getFileNameOfUrl(pageImg));
				}
				catch (IOException e)
				{
					System.err.println("获取版面图片下载失败________" + pageImg);
				}

			}
			// 以上是获取图片
			// 以下是获取新闻列表
			String dhang = tools.getStrByREX(pageHtml,
					"<[^<>]+info1[^>]+onmouseout.+?table\\s*>");
			ArrayList<String> contentAL = tools.getByREX(dhang,
					"<[^<>]+info[^>]+onmouseout.+?td\\s*>");

			System.out.println("每版的新闻条数：" + contentAL.size());
			CatchContentRex ccr = new CatchContentRex(this);
			ccr.textREX = "<\\s*div\\s*[^<>]+copytext[^>]+>.+?<\\s*td\\s*height=(()|(\"))31(()|(\"))[^<>]+>";
			ccr.xiaobiaoti1REX = "<td[^<>]*15px.+?td>";
			ccr.xiaobiaoti2REX = "<td[^<>]*color: #626262.+?td>";
			ccr.biaotiREX = "<td[^>]*color: #000090;[^>]*>.+?</td>";

			for (int j = 0; j < contentAL.size(); j++)
			{

				// Turns a td cell into an a tag: onclick becomes href, the window.open prefix is
				// removed, and the regex drops everything from "','_self" up to the first
				// semicolon.
				String linkStr = contentAL.get(j).replace("td", "a")
						.replace("onclick", "href").replace(
								"javascript:window.open('", "").replaceAll(
								"','_self.+?;", "");
				linkStr = linkStr.replaceAll("・<a[^>]+font-size:14px;[^>]+>",
						"");
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);
				News news = new News();
				news.setPageNum(pageName);
				System.out.println("获取到的新闻路径:" + ltp.getLink());
				news.setWebSite(ltp.getLink());
				if (pageImg != null && !pageImg.trim().equals(""))
				{
					news.setPageImageNet(pageImg);
					// The local path is the image folder minus its first two characters, followed
					// by the image file name.
					news.setPageImageLocal(fordel.substring(2) + "/"
							+ tools.getFileNameOfUrl(pageImg));
				}
				// A date of 2011-07-18 becomes 2011.07.18.
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/",
						".").trim());
				ccr.getContent(news, "utf-8");

				String zuiZhongYeMianSource = ccr.htmlSource;
				// An empty article source ends the whole run, not just this article, and skips the
				// closing status update.
				if (zuiZhongYeMianSource == null
						|| zuiZhongYeMianSource.trim().equals(""))
				{
					return;
				}
				ccr.get2();
				// The copytext div's opening tag, which textREX starts matching at, is stripped
				// from the extracted text before the article is saved.
				String text = ccr.news.getNewsText().replaceAll(
						"<\\s*div\\s*[^<>]+copytext[^>]+>", "");
				ccr.news.setNewsText(text);
				ccr.save();
			}

		}

		// Reached only when neither earlier return has fired.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

/*
 * Downloads one newspaper page, identified by the configured URL and the news date, as a
 * background task. It reports progress on dni through dns. It fetches the page in its detected
 * encoding, saves the page image, and then treats each `<area>` of the page's image map as one
 * article. The date is taken from each article page, and the text and author are read through
 * CatchContentRex. A return before the end leaves the flag at "downloading".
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

public class u7518u8083u79d1u6280u62a520110427_u6309IDu8d70u7684u62a5u7eb8 extends InterfaceOfInfoDowloader
{
	/**
	 * Replaced in run by the detected encoding, which every later fetch uses.
	 */
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	public u7518u8083u79d1u6280u62a520110427_u6309IDu8d70u7684u62a5u7eb8()
	{

	}

	@Override
	public void run()
	{
		Date date = new Date();
		// Status is recorded before any network access.
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}",
				dni.getNewsDate());
		System.out.println("将要下载：" + url);
		
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding=de.getEcoding();
		dni.setEcoding(ecoding);
		
		String html = null;
		try
		{
			html = tools.getContent(url,ecoding);
		}
		catch (IOException e)
		{
			System.out.println("无法从这个网址获取任何内容：" + url);
			return;
		}

		String pageName = tools.Html2Text(tools.getStrByREX(html,
				"<\\s*div\\s*[^>]+PageNumPageName.+?<\\s*/div\\s*>"));
		String pageImg = tools.getStrByREX(html, "<\\s*img[^>]+#PagePicContentMap[^>]+>");
		pageImg = tools.getSrcFromImgtag(pageImg, url);
		String fordel = "";
		// The path template gets the news date, and its "{pageNum}/{webSite}" tail is collapsed
		// into one segment: the pinyin of the page name without parentheses.
		fordel = getDni().getNewspaperconfig().getImageLujingMoban()
				.replace("{date}", getDni().getNewsDate().trim());
		fordel = fordel.replace("{pageNum}/{webSite}",
				new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());

		System.out.println("下载图片：" + pageImg);
		try
		{
			tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
		}
		catch (IOException e)
		{
			System.err.println("版面图片下载失败.." + pageImg);
		}

		// Each `<area>` in the page image map links to one article.
		ArrayList<String> all = tools.getByREX(html, "<\\s*area\\s*.+?>");
		CatchContentRex cc = new CatchContentRex(this);
		
		cc.textREX = "<\\s*div[^>]+ArticleMain.+?<!--endprint-->";
		cc.zuozheREX = "<\\s*div[^>]+ArticleAssistant.+?<\\s*/div\\s*>";
		
		for (int j = 0; j < all.size(); j++)
		{
			
			// The title is the first double-quoted value in the area tag, so it depends on
			// attribute order.
			String title = tools.getStrByREX(all.get(j), "\".+?\"").replace("\"", "");
			String linkStr = all.get(j).replace("area", "a");
			LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, url);
			
			String datime = null;
			try
			{
				String pagehtml = tools.getContent(ltp.getLink(),ecoding);
				// The date is the first year-month-day pattern on the article page; a failed fetch
				// ends the whole run.
				datime = tools.getStrByREX(pagehtml, "\\d{4}\\s*-\\s*\\d+\\s*-\\s*\\d+");
			}
			catch (Exception e)
			{
				System.err.println("该网址内容下载失败.." + ltp.getLink());
				return;
			}

			News news = new News();
			news.setPageNum(pageName);
			news.setTitle(title);
			news.setWebSite(ltp.getLink());
			news.setPageImageNet(pageImg);
			// Drops the first two characters of the directory, such as a drive prefix like "e:",
			// to form the stored local path.
			news.setPageImageLocal(fordel.substring(2) + "/" + tools.getFileNameOfUrl(pageImg));
			news.setDate(datime.replace("-", "."));

			cc.get(news,ecoding);
			//处理文章的作者
			String author = cc.news.getAuthor();
			// Spaces are removed first, then the "添加时间：" label, the article date, and "点击数：" with
			// its digits, leaving just the author.
			author = author.replace(" ", "");
			author = author.replace("添加时间：", "");
			author = author.replace(datime, "");
			author = author.replaceAll("点击数：\\d*", "");
			cc.news.setAuthor(author);
			
			cc.save();
		}

		Date dateEnd = new Date();
		// Marks the run finished only when every article has been processed.
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

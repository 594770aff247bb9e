/*
 * Downloads one newspaper edition. It fills the configured front-page URL with the news date and
 * collects page links from a marked section. For each page it fetches the HTML, saves the page
 * image, and passes every article link to a CatchContentRex, which fetches and saves the article.
 * It ends by marking dni downloaded and updating it through dns.
 */
package com.meldator.NewsGetterhsg;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

public class u5929u4e2du665au62a520110512 extends InterfaceOfInfoDowloader
{
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	public void run()
	{

		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate());
		System.out.println("###############正在下载的.." + url);
		String html = null;
		dni.setEcoding(ecoding);
		try
		{
			html = tools.getContent(url, ecoding);
		}
		catch (IOException e)
		{
			System.err.println("无法从这个网址获取任何内容：" + url);
			// If the front page fails, the method returns without setting the stop time or the
			// flag.
			return;
		}
		// Only the text between dlMuLu and the article-start marker is searched, and only anchors
		// containing rbPaper or wbpaper count as page links.
		String html2 = tools.getStrByREX(html, "dlMuLu.+?<!----------文章部分开始---------->");
		ArrayList<String> al = tools.getByREX(html2, "<\\s*a\\s*href[^>]+((rbPaper)|(wbpaper))[^<>]+>[^<>]+<\\s*/a\\s*>");
		for (int i = 0; i < al.size(); i++)
		{
			LinkTag lt = tools.getLinkTagFromLinkStr(al.get(i), url);
			// A linktxt of "A1：News" becomes "第A1(News)".
			String pageName = "第" + lt.getAttribute("linktxt").replace("：", "(").replace(" ", "") + ")";
			String pageUrl = lt.getLink();
			String pageHtml = null;
			try
			{
				pageHtml = tools.getContent(pageUrl, ecoding);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			/* ---------------保存版面图片的位置，开始---------------------------------------------- */
			String pageImg = "";
			ArrayList<String> sl = new Tools().getByREX(pageHtml, "<\\s*img\\s*[^<>]+#wind[^<>]*>");
			// When several img tags match, only the last one is kept.
			for (int z = 0; z < sl.size(); z++)
			{
				pageImg = sl.get(z);
			}
			pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
			// The image file name must start with yyyy-MM-dd, so "2011-05-12x.jpg" gives
			// "2011-05/12" for the {date} slot.
			String date = tools.getFileNameOfUrl(pageImg).substring(0, 10);
			String[] parts = date.split("-");
			date = parts[0] + "-" + parts[1] + "/" + parts[2];
			String fordel = this.getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}", date);
			fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).replace("\"", "").trim());
			System.out.println("下载图片@@@@@@@@@@@@@@@@：" + pageImg);
			try
			{
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
			}
			catch (IOException e)
			{
				// The failure is only logged; the articles still record this image's paths.
				System.err.println("版面图片下载失败.." + pageImg);
			}
			/* ---------------保存版面图片的位置，结束---------------------------------------------- */
			ArrayList<String> als = tools.getByREX(pageHtml, "<\\s*a\\s*href[^<>]+selectionChanged[^<>]*>.+?<\\s*/a\\s*>");
			CatchContentRex ccr = new CatchContentRex(this);
			// One extractor and its text pattern serve every article on this page.
			ccr.textREX = "<hr[^>]+1[^>]*>[^\\\\]+";
			for (int j = 0; j < als.size(); j++)
			{
				LinkTag lts = tools.getLinkTagFromLinkStr(als.get(j), pageUrl);
				String newsId = lts.getAttribute("id").trim();
				String newsLink = "";
				// The handler follows the front-page URL, so wbPaperHandler is used whenever
				// rbPaper is absent.
				if (url.contains("rbPaper"))
					newsLink = "http://epaper.zmdnews.cn/rbPaperHandler.aspx?rd=" + Math.random() * 10 + "&id=" + newsId;
				else
					newsLink = "http://epaper.zmdnews.cn/wbPaperHandler.aspx?rd=" + Math.random() * 10 + "&id=" + newsId;
				System.out.println("获取到的新闻链接：" + newsLink);
				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(lts.getAttribute("linktxt").trim().replace(" ", ""));
				news.setWebSite(newsLink);
				news.setPageImageNet(pageImg);
				news.setPageImageLocal(fordel.substring(2) + "/" + tools.getFileNameOfUrl(pageImg));
				// "2011-05/12" becomes "2011.05.12".
				news.setDate(date.replace("-", ".").replace("/", ".").trim());
				ccr.get(news, ecoding);
				// Each pair of matching hr tags is removed together with the text between them.
				String zenwen = ccr.news.getNewsText().replaceAll("<hr[^>]+1[^>]*>[^$]+?<hr[^>]+1[^>]*>", "");
				ccr.news.setNewsText(zenwen);
				ccr.save();
			}
		}

		Date dateEnd = new Date();
		this.dni.setThreadStopTime(dateEnd.toLocaleString());
		this.dni.setFlag("downloaded");
		this.dns.udpate(dni);
	}
}

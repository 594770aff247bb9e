/*
 * Downloads one day's newspaper edition. It marks the shared `dni` record as downloading, builds
 * the index URL from the configured page template and fetches it. Each page link inside the
 * `pageDis` div is fetched, and the page image is saved when the page has one. Every article link
 * on that page is turned into a `News` object that `CatchContentRex` fetches, parses and saves.
 * The record is marked downloaded through `dns` only if every page and article loop finishes.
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

public class u5927u540cu665au62a520110426 extends InterfaceOfInfoDowloader
{

	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	public void run()
	{
		Date date = new Date();
		this.dni.setFlag("downloading");
		this.dni.setThreadStartTime(date.toLocaleString());
		this.dns.udpate(dni);

		// `{linkdate}` in the template takes the news date with slashes turned into dashes.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate().replace("/", "-"));
		System.out.println("将要下载报纸路径url：" + url);
		String html = null;
		try
		{
			html = tools.getContent(url, ecoding);
		}
		catch (Exception e)
		{
			System.err.println("无法从这个网址获取任何内容：" + url);
			return;
		}

		// Page links are read only from the `pageDis` div; if that div is absent, the page loop
		// has nothing to go through.
		String ahtml = tools.getStrByREX(html, "<\\s*div\\s*id\\s*=\\s*\"pageDis\".+?</div>");
		ArrayList<String> al = tools.getByREX(ahtml, "<\\s*a.+?<\\s*/a\\s*>");
		for (int i = 0; i < al.size(); i++)
		{
			LinkTag lt = tools.getLinkTagFromLinkStr(al.get(i), url);
			// The full-width colon becomes "(" and ")" is appended, so a link text "A：B" gives the
			// page name "A(B)".
			String pageName = lt.getAttribute("linktxt").replace("：", "(") + ")";
			String pageUrl = lt.getLink();
			String pageHtml = null;
			try
			{
				pageHtml = tools.getContent(pageUrl, ecoding);
			}
			catch (Exception e)
			{
				System.err.println("获取不到网址内容二二二二二二二" + pageUrl);
				continue;
			}
			String pageImg = null;
			String fordel = null;
			pageImg = tools.getStrByREX(pageHtml, "<img[^<>]+#pagepicmap[^<>]*>");
			// The image directory fills `{date}` from the trimmed news date. It then swaps
			// `{pageNum}/{webSite}` for the pinyin of the page name without its parentheses.
			fordel = this.getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}", this.getDni().getNewsDate().trim());
			fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());
			// 可能不存在版面图片
			if (pageImg == null || pageImg.trim().equals(""))
			{

			}
			else
			{
				pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
				System.out.println("下载--->版面图片：" + pageImg);
				try
				{
					tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
				}
				catch (IOException e)
				{
					System.err.println("获取版面图片下载失败________" + pageImg);
				}
			}
			/* ---------------保存版面图片的位置，结束---------------------------------------------- */
			String dhang = tools.getStrByREX(pageHtml, "<!-------文章显示标题开始------>.+?<!-------文章显示标题结束------>");
			ArrayList<String> contentAL = tools.getByREX(dhang, "<\\s*a.+?<\\s*/a\\s*>");

			// One `CatchContentRex` per page carries the body and subtitle patterns for every
			// article on that page.
			CatchContentRex ccr = new CatchContentRex(this);
			ccr.textREX = "<\\s*td[^<>]+NewsContentFont.+?<\\s*/div\\s*>";
			ccr.xiaobiaoti2REX = "<p align=[^>]*center[^>]*>.+?</p>";

			/* --------------------得到每个版面的新闻链接字符串数组-----------------------------------------------------------------------------------------------开始------- */
			for (int j = 0; j < contentAL.size(); j++)
			{

				// 得到新闻连接
				LinkTag ltp = tools.getLinkTagFromLinkStr(contentAL.get(j), pageUrl);
				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt"));
				news.setWebSite(ltp.getLink());
				// The image fields are set only when the page had an image. The local path drops
				// the first two characters of the directory.
				if (pageImg == null || pageImg.trim().equals(""))
				{

				}
				else
				{
					news.setPageImageNet(pageImg);
					news.setPageImageLocal(fordel.substring(2) + "/" + tools.getFileNameOfUrl(pageImg));
				}

				// Dashes and slashes in the date both become dots.
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
				ccr.getContent(news, ecoding);
				// 最终版面的新闻
				String zuiZhongYeMianSource = ccr.htmlSource;

				// An empty article source ends the whole run here, so the downloaded flag is never
				// set.
				if (zuiZhongYeMianSource == null || zuiZhongYeMianSource.trim().equals(""))
					return;
				
				ccr.get2();
				/*--------------------去除正文中的多余的小标题开始------------------------*/
				String zhengwenLinshi=ccr.news.getNewsText();
				// The first centered paragraph of the body is removed, unless it contains an
				// image.
				String duoyu=tools.getStrByREX(zhengwenLinshi, "(?i)<p align=[^>]*center[^>]*>.+?</p>");
				if(duoyu!=null&&!duoyu.contains("<img"))
				{
					zhengwenLinshi=zhengwenLinshi.replace(duoyu, "");
					ccr.news.setNewsText(zhengwenLinshi);
				}
				/*--------------------去除正文中的多余的小标题结束------------------------*/
				ccr.save();
			}
						
		}

		// Reached only after every page and article loop completes.
		Date dateEnd = new Date();
		this.dni.setThreadStopTime(dateEnd.toLocaleString());
		this.dni.setFlag("downloaded");
		this.dns.udpate(dni);
	}
}

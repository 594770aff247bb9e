/*
 * Downloads one day's edition of a newspaper by fetching its front page and walking its section
 * links. The front-page URL comes from the configured template, with the news date reduced to
 * digits. Each section page has its image saved into a folder named by the pinyin of the section
 * name. Each article link on that page is then passed to CatchContentRex, which fetches and parses
 * it, and the result is saved after its title and author are cleaned up. dni carries the status,
 * which goes through dns.udpate as "downloading" at the start and "downloaded" at the end.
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

public class u4e09u660eu65e5u62a520110718 extends InterfaceOfInfoDowloader
{
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	@Override
	public void run()
	{
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// Both '-' and '/' are stripped from the news date, so only its digits fill {linkdate}.
		String url = dni.getNewspaperconfig().getPageUrlfront()
				.replace("{linkdate}", dni.getNewsDate().replace("-", "").replace("/", ""));
		System.out.println("将要下载：" + url);

		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		// The detected encoding replaces the utf-8 default and is stored on dni. It is reused for
		// every section and article request below.
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);
		String html = null;
		try
		{
			html = tools.getContent(url, ecoding);
		}
		catch (IOException e)
		{
			System.err.println("无法从这个网址获取任何内容：" + url);
			// When the front page fails, run returns before any stop time or final flag is
			// written.
			return;
		}
		// 版面
		String dhang = tools.getStrByREX(html, "<div[^>]+scrollDiv[^>]+>.+?</div>");

		// 版面集合
		ArrayList<String> al = tools.getByREX(dhang, "<\\s*a[^>]+>.+?<\\s*/a\\s*>");
		for (int y = 0; y < al.size(); y++)
		{

			// 版面
			String alu = tools.getStrByREX(al.get(y), "<a[^<>]+>[^<>]+</a>");
			// 进去的页面
			LinkTag lt = tools.getLinkTagFromLinkStr(alu, url);
			// 版面名字
			String pageName = lt.getAttribute("linktxt").replace(":", "(").replace("・", "·") + ")";
			String pageUrl = lt.getLink();
			// 网页内容
			String pageHtml = "";
			try
			{
				pageHtml = tools.getContent(pageUrl, ecoding);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				System.out.println("无法从这个网址获取任何内容：" + pageUrl);
				// A section page that cannot be fetched is skipped, and the loop goes on with the
				// next section.
				continue;
			}
			// 可获得版面图片
			ArrayList<String> sl = new Tools().getByREX(pageHtml, "<\\s*img\\s*[^<>]+#imgPageMap[^<>]*>");

			String pageImg = "";
			// Only the last matching img tag is kept; with no match pageImg stays empty when its
			// src is extracted.
			for (int z = 0; z < sl.size(); z++)
			{
				pageImg = sl.get(z);
			}
			pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);

			String fordel = getDni().getNewspaperconfig().getImageLujingMoban()
					.replace("{date}", getDni().getNewsDate().trim());

			// 版面名转拼音作为目录
			fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());

			System.out.println("下载图片：" + pageImg);

			try
			{
				// A failed image save is only logged, and the articles still record the image URL
				// and local path.
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
			}
			catch (IOException e)
			{
				System.err.println("版面图片下载失败.." + pageImg);
			}

			// 文章集合
			ArrayList<String> alss = tools.getByREX(pageHtml, "<a\\s*title[^>]+>.+?</a>");

			// One CatchContentRex serves every article of this section, with its body and author
			// patterns set once.
			CatchContentRex cc = new CatchContentRex(this);
			cc.textREX = "<[^>]+f-14\\s*height-2[^>]+>.+?<!--搜索-->";
			cc.zuozheREX = "稿件来源：[^>]+>";
			for (int j = 0; j < alss.size(); j++)
			{

				String linkStr = alss.get(j).replace("li>", "");

				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, url);
				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt").trim());
				news.setWebSite(ltp.getLink());
				news.setPageImageNet(pageImg);
				// The first two characters of the folder path are dropped to form the stored local
				// image path.
				news.setPageImageLocal(fordel.substring(2) + "/"
						+ tools.getFileNameOfUrl(pageImg));
				// 日期 -------必须是互联网上面的日期格式，点分隔
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
				// getContent fills cc.htmlSource and cc.news for this article, and the steps below
				// edit both before saving.
				cc.getContent(news, ecoding);
				String htmlsString = cc.htmlSource;
				if (htmlsString == null || htmlsString.trim().equals(""))
				{
					// An empty article body returns from run at once, so no later article or
					// section of this run is visited.
					return;
				}
				// 剔除带**的图片
				cc.htmlSource = cc.htmlSource.replaceAll("(?i)<img[^<>]+\\*\\*[^<>]+>", "");
				htmlsString = cc.htmlSource;
				// 分析内容，提取主标题、子标题等
				cc.get2();
				// 主标题前后的两个小标题
				String zhengbiaoti1 = "";
				String zhengbiaoti2 = "";
				String zhengbiaotiString = ltp.getAttribute("linktxt").trim();
				ArrayList<String> xiaobiaoti = tools
						.getByREX(htmlsString,
								"<div[^>]+f-14[^>]+text-align:center[^>]+>.+?<\\s*/div\\s*>");

				// The first centered f-14 div supplies the text placed before the link title. Each
				// later match overwrites the text placed after it, so only the last one is kept.
				for (int i = 0; i < xiaobiaoti.size(); i++)
				{
					if (i == 0)
					{
						zhengbiaoti1 = tools.Html2Text(xiaobiaoti.get(i));
					}
					else
					{
						zhengbiaoti2 = tools.Html2Text(xiaobiaoti.get(i));
					}
				}
				// Whitespace runs become three spaces and the ends are trimmed, so missing
				// subtitles leave no stray separators: "   Title   " ends as "Title".
				zhengbiaotiString = (zhengbiaoti1 + "   " + zhengbiaotiString + "   " + zhengbiaoti2)
						.replaceAll("\\s+", "   ").trim();
				// 主标题
				cc.news.setTitle(zhengbiaotiString);

				// 作者
				String zuozhe = cc.news.getAuthor();
				// getAuthor must return non-null here, because replace is called on it directly.
				zuozhe = zuozhe.replace("稿件来源：", "");
				cc.news.setAuthor(zuozhe);

				// 存数据库
				cc.save();
			}// 子循环
		}

		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

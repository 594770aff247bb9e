/*
 * Downloads a dated edition whose front page groups article links under red font markers. It uses
 * the same status bookkeeping on dni via dns, plus a fallback address when the first fetch fails.
 * Each red section yields a page name, and every link in that section becomes a News that its own
 * CatchContentRex fetches and saves.
 */
package com.meldator.NewsGetterhsg;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

public class u53c2u8003u4fe1u606f_20110810 extends InterfaceOfInfoDowloader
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

		String url = (dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate().replace("-", "")
						.replace("/", "")));

		System.out.println("将要下载：" + url);

		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);

		String html = null;

		try
		{
			html = tools.getContent(url, ecoding);
		}
		catch (IOException e)
		{
			// 换用备用地址重试
			String dat = tools.getStrByREX(url, "\\d{8}");
			url = "http://www.ckxx.info/day/other" + dat + "-ckxx/";
			try
			{
				html = tools.getContent(url, ecoding);
			}
			catch (IOException e1)
			{
				System.err.println("无法从此链接获取到任何东西：" + url);
				return;
			}
		}

		// 获取所有红色版面
		html = tools
				.getStrByREX(html,
						"<font\\s*color\\s*=(()|(\"))((red)|(#ff0000))(()|(\"))>.+?</div>");

		String[] sp = html.split("<font\\s*color\\s*=(()|(\"))((red)|(#ff0000))(()|(\"))>");

		ArrayList<String> alist = new ArrayList<String>();
		// Piece 0 of the split is the text before the first marker, so sections start at index 1.
		for (int i = 1; i < sp.length; i++)
		{
			alist.add(sp[i]);
		}

		for (int t = 0; t < alist.size(); t++)
		{
			String pageName = tools.getStrByREX(alist.get(t), "<b>.+?</b>");
			// The page name is the bold text, with its full-width colon turned into "(" and ")"
			// appended.
			pageName = tools.Html2Text(pageName).replace("：", "(") + ")";

			// Article links are anchors starting with a targe attribute whose text contains no
			// '>'.
			ArrayList<String> als = tools.getByREX(alist.get(t),
					"<a\\s*targe[^>]+>[^>]+?</a>");
			for (int i = 0; i < als.size(); i++)
			{
				LinkTag lt = tools.getLinkTagFromLinkStr(als.get(i), url);
				// Each article gets a fresh extractor, with the title and link taken straight from
				// the anchor.
				CatchContentRex cc = new CatchContentRex(this);
				cc.textREX = "<div[^>]+textbody(()|(\"))>.+?</div>.+?</div>";
				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(lt.getAttribute("linktxt"));
				news.setWebSite(lt.getLink());
				news.setDate(dni.getNewsDate().replace("-", ".")
						.replace("/", "."));
				cc.get(news, ecoding);
				cc.save();
			}
		}

		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

}

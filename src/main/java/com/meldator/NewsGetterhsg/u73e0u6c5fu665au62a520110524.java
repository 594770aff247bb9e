/*
 * Downloads one day's edition for the task in dni from an index page whose list2 ul blocks each
 * hold one page: its h3 heading, a page image and the article links. Encoding is detected once
 * from the index and reused throughout. For each block it names the page, saves its image, and
 * builds a News record for each link with a blank target, which CatchContentRex fetches, parses
 * and saves. No PDF is handled. Status and times go through dns at the start and the end.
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

public class u73e0u6c5fu665au62a520110524 extends InterfaceOfInfoDowloader {

	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	@Override
	public void run() {
		 
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		// Only '/' is replaced, by '-': YYYY/MM/DD becomes YYYY-MM-DD, and a date that already
		// uses '-' passes through unchanged.
		String url = dni
				.getNewspaperconfig()
				.getPageUrlfront()
				.replace("{linkdate}",
						dni.getNewsDate().replace("/",
								"-"));

		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding = de.getEcoding();

		dni.setEcoding(ecoding);

		String html = null;
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.out.println("无法从这个网址获取任何内容：" + url);
			// Without the index, run returns before the closing status update.
			return;
		}

		// 版面列表的结构：
		// <ul class="list2">
		//   <a title="周一  2011.05.23" box="0" href="jhrb20110523/A01/"
		//      target="_blank">A1-A4</a>
		//   <a title="周二   2011.05.24" box="0" href="jhrb20110524/B01/"
		//      target="_blank">B1-B8</a>
		// </ul>

		ArrayList<String> al = tools
				.getByREX(html,
						"<\\s*ul[^>]+list2[^>]*>.+?<\\s*/ul\\s*>");
		
		System.out.println("获取到的版面个数："+al.size());

		for (int y = 0; y < al.size(); y++) {
 
			String pageName = tools.Html2Text(tools.getStrByREX(al.get(y), "<\\s*h3\\s*>.+?<\\s*/h3\\s*>")).replaceAll("\\s+", "");
			// \w matches only ASCII letters, digits and underscore here, so the page code is split
			// from the Chinese title. A heading of A01 followed by 要闻 gives 第A01版(要闻). replaceAll
			// removes every such run from the title part, not just the first.
			pageName="第"+tools.getStrByREX(pageName,"\\w{1,4}")+"版("+pageName.replaceAll("\\w{1,4}", "")+")";

			// 版面图片
			// <img src="wb01.gif" border="0" width=189 height=31>
			String pageImg = "";
			ArrayList<String> sl = new Tools().getByREX(al.get(y),
					"<\\s*img[^>]+((wb)|(zhtqb))[^>]+/\\s*>");
			// The last wb or zhtqb img wins, and its src is resolved against the index URL because
			// the image sits in the index block.
			for (int z = 0; z < sl.size(); z++) {
				pageImg = sl.get(z);
			}
			pageImg = tools.getSrcFromImgtag(pageImg, url);

			// 存储地址
			String fordel = getDni().getNewspaperconfig()
					.getImageLujingMoban().replace("{date}",
							getDni().getNewsDate().trim());
			fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin()
					.toPinyin(pageName.replace("(", "").replace(")", "")).trim());

			System.out.println("下载版面图片：" + pageImg);
			try {
				tools.saveFile(pageImg, fordel, tools
						.getFileNameOfUrl(pageImg));
			} catch (IOException e) {
				System.err.println("版面图片下载失败.." + pageImg);
			}

			// 新闻链接：
			// <a href="jhrb20110523/A04/nbs.D11000jhrb_A04_1.htm" 
			//    target="_blank" rel="external nofollow">
			//    干警“零距离”入校转变学生叛逆心</a>
			ArrayList<String> alss = tools
					.getByREX(al.get(y),
							"<\\s*a[^>]+blank[^>]+>.+?<\\s*/a\\s*>");

			// 获取作者并不在这里获取
			CatchContentRex cc = new CatchContentRex(this);
			// 获取正文
			cc.textREX = "<\\s*/h1\\s*>.+?<\\s*div[^>]+>";
			
			for (int j = 0; j < alss.size(); j++) {
				String linkStr = alss.get(j);

				// Article links come from the index block, so they are resolved against the index
				// URL.
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, url);

				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt").trim());
				news.setWebSite(ltp.getLink());

				news.setPageImageNet(pageImg);
				news.setPageImageLocal(fordel.substring(2) + "/"
						+ tools.getFileNameOfUrl(pageImg));

				news.setDate(dni.getNewsDate().replace("-", ".").replace("/",
						".").trim());

				// get2 and save run for every link, whatever getContent returned.
				cc.getContent(news, ecoding);
				cc.get2(); 
				cc.save();

			}

		}
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
		
	}

}

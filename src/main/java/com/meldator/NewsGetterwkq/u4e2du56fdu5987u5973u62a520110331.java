/*
 * Downloads one issue in a thread body. run sets dni's flag, builds the front-page URL from dni's
 * date, fetches it with its detected encoding and treats each <table> block as one page section.
 * For each section it saves the page image under a folder named by the pinyin of the section name,
 * then fills each linked article through CatchContentRex and saves it. A failed front-page fetch
 * returns early, so the stop time and the downloaded flag are written only after every section is
 * done.
 */
package com.meldator.NewsGetterwkq;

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

public class u4e2du56fdu5987u5973u62a520110331 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	/**
	 * The issue date with '-' and '/' removed, so 'yyyy-MM-dd' becomes 'yyyyMMdd'; it fills
	 * {linkdate} in both the front-page and the page-image URLs.
	 */
	public String dataString = "";

	@Override
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		dataString = dni.getNewsDate().replace("-", "").replace("/", ""); // 获取时间：从线程中获取，而不是从模板中获取
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dataString);
		System.out.println("将要下载：" + url);

		// 判断网页编码格式：
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);// 设置编码

		String html = "";
		try {
			html = tools.getContent(url, ecoding); // 主页内容
		} catch (IOException e) {
			System.err.println("获取不到网址内容_______________" + url);
			return;
		}

		ArrayList<String> als = tools.getByREX(html, // 获取版名和版面图片
				"<\\s*table[^<>]+>.+?<\\s*/\\s*table\\s*>");
		for (int i = 0; i < als.size(); i++) {
			// The section name is the valign cell row of the table, with its tags and all
			// whitespace removed.
			String banmingzi = tools.getStrByREX(als.get(i), // 获取版名
					"<\\s*tr\\s*>\\s*<\\s*td\\s*valign[^<>]+>.+?<\\s*/\\s*td\\s*>\\s*<\\s*/\\s*tr\\s*>");
			banmingzi = tools.Html2Text(banmingzi).replaceAll("\\s*", "");

			String quyu = als.get(i);

			String pageName = banmingzi;
			String pageHtml = quyu;
			String pageimgBaseUrlString = "http://www.china-woman.com/rp/fs/cp/140/222/{linkdate}/{pagenum}/image/{pagenum}.jpg";
			// The digits getStrByREX finds in the section name fill both {pagenum} placeholders of
			// the image URL.
			String pageUrl = pageimgBaseUrlString.replace("{linkdate}", dataString).replace("{pagenum}", tools.getStrByREX(pageName, "\\d+"));
			String pageImg = pageUrl;

			// 图片保存的路径：（网址模板），
			String fordel = getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}", getDni().getNewsDate().trim());
			// The {pageNum}/{webSite} part of the path template is replaced by the pinyin of the
			// section name, with parentheses removed first.
			fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());

			System.out.println("下载图片：" + pageImg);
			try {
				// A failed page-image download is only logged, and the section's articles are
				// still processed.
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg)); // 保存在本地
			} catch (IOException e) {
				System.err.println("版面图片下载失败________" + pageImg);
			}

			ArrayList<String> alss = tools.getByREX(pageHtml, // 获取当前版面的数据
					"<\\s*td[^<>]+>\\s*<\\s*a[^<>]+>[^<>]+<\\s*/\\s*a\\s*>\\s*<\\s*/\\s*td\\s*>");
			CatchContentRex ccr = new CatchContentRex(this);
			// These content and subtitle patterns apply to every article of the current section.
			ccr.textREX = "<\\s*div[^<>]+content[^<>]+> .+?<\\s*/\\s*div\\s*>";
			ccr.xiaobiaoti2REX = "<\\s*td[^<>]+f_title[^<>]+>[^<>]+<\\s*/\\s*td\\s*>";
			for (int j = 0; j < alss.size(); j++) {
				String linkStr = alss.get(j);
				// The td wrapper is stripped and <br> becomes three spaces before the remaining
				// anchor is parsed against the front-page URL.
				linkStr = linkStr.replaceAll("(?i)<\\s*td[^<>]+>\\s*", "").replaceAll("(?i)\\s*<\\s*/\\s*td\\s*>", "").replaceAll("<\\s*br\\s*>", "   ");
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, url);

				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt"));
				news.setWebSite(ltp.getLink());
				news.setPageImageNet(pageImg);

				news.setPageImageLocal(fordel.substring(2) + "/" + tools.getFileNameOfUrl(pageImg)); // 注意！！！！！！！图片类路径是截取相对路径的
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());

				// 判断每个网址的网页编码：
				String Currentecoding = "";
				// Each article's encoding is detected from its own link, apart from the front
				// page's.
				DetectEcoding Currentde = new DetectEcoding();
				Currentde.setUrl(news.getWebSite());
				Currentecoding = Currentde.getEcoding();
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
				ccr.get(news, Currentecoding);
				// Backslashes in the stored link become forward slashes before the article is
				// saved.
				ccr.news.setWebSite(ccr.news.getWebSite().replace("\\", "/"));
				ccr.save();
			}
		}

		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

}

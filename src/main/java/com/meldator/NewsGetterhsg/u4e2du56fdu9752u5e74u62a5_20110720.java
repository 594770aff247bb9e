/*
 * Downloads one newspaper issue for the date held in dni. It marks the task as downloading, loads
 * the issue's index page and follows each page link. For each page it saves the page image into a
 * folder built from the config template, and passes every article link to CatchContentRex to fetch
 * and save. It then records the stop time and marks the task as downloaded.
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

public class u4e2du56fdu9752u5e74u62a5_20110720 extends
		InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";

	private Tools tools = new Tools();

	@Override
	public void run() {
		// 开始时间
		java.util.Date date = new java.util.Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		// The status and start time are written through dns before any network fetch.
		dns.udpate(dni);

		// 报纸主页面地址
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate());
		System.out.println("将要下载：" + url);

		// 获取页面编码
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		// The encoding detected on the index page is reused for every page and article request in
		// this run.
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);

		// 主页面内容
		String html = null;
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.out.println("无法从这个网址获取任何内容：" + url);
		}

		// 解析出版面链接
		ArrayList<String> al = tools.getByREX(html,
				"<\\s*a[^<>]+pageLink[^<>]+>[^<>]+</a>");
		for (int y = 0; y < al.size(); y++) {
			// 分析出连接文本和网址
			LinkTag lt = tools.getLinkTagFromLinkStr(al.get(y), url);
			// 解析出版面

			// 第5版（世界）
			String pageName = "第"
					+ lt.getAttribute("linktxt").replace("：", "(") + ")";
			// pageName is built above. For example, linktxt "5版：世界" gives "第5版(世界)". This line
			// then replaces the HTML middle-dot entity with a real dot.
			pageName = pageName.replace("&middot;", "·");
			// 链接地址
			String pageUrl = lt.getLink();
			// 下载该版面
			String pageHtml = null;
			try {
				pageHtml = tools.getContent(pageUrl, ecoding);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 版面图片地址
			// <img name="pdf2" border="0" id="PagePicMap" src="#"
			// alt="查看PDF版" usemap="#Map">
			String pageImg = "";
			ArrayList<String> sl = new Tools()
					.getByREX(pageHtml, "<\\s*img\\s*[^<>]+#PagePicMap[^<>]*>");
			// Only the last matching img tag is kept. With no match, pageImg stays an empty
			// string.
			for (int z = 0; z < sl.size(); z++) {
				pageImg = sl.get(z);
			}

			pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
			// 组合出保存文件名的路径+文件名
			String fordel = this.getDni().getNewspaperconfig()
					.getImageLujingMoban().replace("{date}",
							this.getDni().getNewsDate().trim());
			// The parentheses are removed from the page name, which is turned into pinyin and
			// replaces the "{pageNum}/{webSite}" placeholder.
			fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin()
					.toPinyin(pageName.replace("(", "").replace(")", "")).trim());
			// 下载图片
			System.out.println("下载图片：" + pageImg);
			try {
				tools.saveFile(pageImg, fordel, tools
						.getFileNameOfUrl(pageImg));
			} catch (IOException e) {
				System.err.println("版面图片下载失败.." + pageImg);
			}

			// <ul class="news_list">
			// <div class="list_left">.......</div>
			// <div class="list_right">..........</div>*n
			// 去掉页面无关联的部分
			String hh = tools.getStrByREX(pageHtml,
					"<!-- list starting -->.+?<!-- list endding -->");

			// 下面的解析可以直接针对这个html
			// 解析a标签
			ArrayList<String> alss = tools.getByREX(hh,
					"<\\s*a[^<>]+>[^<>]*</a>");

			CatchContentRex ccr = new CatchContentRex(this);
			// These patterns are set once per page and shared by every article link on that page.
			ccr.textREX = "<div class=((c_c)|(\"c_c\"))>.+?<!--/enpcontent--> ";

			ccr.xiaobiaoti1REX = "<h3>.+?</h3>";
			ccr.xiaobiaoti2REX = "<h2>.+?</h2>";

			for (int j = 0; j < alss.size(); j++) {
				// 一个连接标记
				String linkStr = alss.get(j);
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);

				// 填充新闻对象
				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt").trim());
				news.setWebSite(ltp.getLink());
				news.setPageImageNet(pageImg);

				// a0/imagepage/131953.jpg
				// imagepage
				news.setPageImageLocal(fordel.substring(2) + "/"
						+ tools.getFileNameOfUrl(pageImg));

				// Dashes and slashes in the news date become dots, so "a-b/c" becomes "a.b.c".
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/",
						".").trim());

				// Each link is fetched with get and saved before the next link reuses the same
				// ccr.
				ccr.get(news, ecoding);

				// 保存
				ccr.save();
			}

		}

		// 结束时间
		java.util.Date dateEnd = new java.util.Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		// Stop time and the final flag are written once every page has been processed.
		dns.udpate(dni);
	}

}

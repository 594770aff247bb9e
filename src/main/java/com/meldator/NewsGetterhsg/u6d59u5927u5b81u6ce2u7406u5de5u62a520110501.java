/*
 * Downloads one dated newspaper issue: it marks the shared record dni as downloading, fetches the
 * front page built from the configured URL template, and follows each page link found there. For
 * each page it saves the page image and hands every article link to a CatchContentRex, which
 * fetches, trims and saves the article. dns persists the record at the start and again, marked
 * downloaded, at the end.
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

public class u6d59u5927u5b81u6ce2u7406u5de5u62a520110501 extends
		InterfaceOfInfoDowloader {
	// 浙大宁波理工报 20110501
	private String ecoding = "utf-8";
	private Tools tools = new Tools();
	
	public void run() {
		java.util.Date date = new java.util.Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		// The issue date from dni fills the {linkdate} placeholder, so dni must carry a news date
		// before run starts.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate());
		System.out.println("将要下载：" + url);
		String html = null;
		try {
			html = tools.getContent(url, ecoding);
		} catch (Exception e) {
			System.err.println("无法从这个网址获取任何内容：" + url);
			// If the front page cannot be fetched, nothing is downloaded and the record keeps the
			// downloading flag.
			return;
		}
		// 从首页获取到所有版面
		ArrayList<String> al = tools
				.getByREX(
						html,
						"<\\s*a[^>]+_self.+?<\\s*/a\\s*>.+?<\\s*/a\\s*>");
		for (int i = 0; i < al.size(); i++) {
			// Each match holds a _self anchor plus trailing text up to a second closing anchor;
			// only the first anchor is kept as the page link.
			String alu = tools.getStrByREX(al.get(i),
					"<\\s*a[^>]+_self.+?<\\s*/a\\s*>");

			// 版
			LinkTag lt = tools.getLinkTagFromLinkStr(alu, url);

			// 版面的url
			String pageUrl = lt.getLink();
			// 版面的html
			String pageHtml = null;
			try {
				pageHtml = tools.getContent(pageUrl, ecoding);
			} catch (Exception e) {
				System.err.println("获取不到网址内容二二二二二二二" + pageUrl);
				// A page that cannot be fetched is skipped, and its articles are not visited.
				continue;
			}
			// 版面的图片
			String pageImg = null;
			// 版面图片保存的文件夹
			String fordel = null;
			// 版名
			String pageName = tools.getStrByREX(pageHtml,
					"<[^>]+font-size:12px.+?<\\s*/td\\s*>");
			// 保存版面图片
			pageImg = tools.getStrByREX(pageHtml, "<img[^<>]+#MAP10[^<>]*>");

			fordel = getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}",
					getDni().getNewsDate().trim());
			// Parentheses and slashes are stripped from the page name before pinyin conversion, so
			// the name fills the {pageNum}/{webSite} part as a single folder name.
			fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(", "")
					.replace(")", "").replace("/", "").replace("\\", "")).trim());
			if (pageImg != null && !pageImg.trim().equals("")) {
				pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
				System.out.println("下载--->版面图片：" + pageImg);
				try {
					tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
				} catch (IOException e) {
					System.err.println("获取版面图片下载失败________"+pageImg);
				}
			}
			// 上面已经获取了本版的图片，现在是获取所有文章的链接
			// 文章的内容段
			String dhang = tools
					.getStrByREX(
							pageHtml,
							"<!-------文章显示标题开始------>.+?<!-------文章显示标题结束------>");
			// 文章的内容段内所有url
			ArrayList<String> contentAL = tools.getByREX(dhang,
					"<\\s*a.+?<\\s*/a\\s*>");
			// 开始保存新闻
			CatchContentRex ccr = new CatchContentRex(this);
			ccr.textREX = "<\\s*td[^<>]+NewsContentFont.+?<\\s*/div\\s*>";
			ccr.xiaobiaoti2REX = "<\\s*P\\s* [^>]+>[^>]*>*<\\s*STRONG\\s*>.+?<\\s*/p\\s*>";
			for (int j = 0; j < contentAL.size(); j++) {

				LinkTag ltp = tools.getLinkTagFromLinkStr(contentAL.get(j),
						pageUrl);

				News news = new News();

				// 不过滤单个的版面名字
				news.setPageNum(pageName);

				// 设置新闻标题
				news.setTitle(ltp.getAttribute("linktxt"));

				news.setWebSite(ltp.getLink());
				// 设置图片
				if (pageImg != null && !pageImg.trim().equals("")) {
					news.setPageImageNet(pageImg);
					// The local image path drops the first two characters of the folder path.
					news.setPageImageLocal(fordel.substring(2) + "/"
							+ tools.getFileNameOfUrl(pageImg));
				}
				// 设置时间
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/",".").trim());

				ccr.getContent(news, ecoding);
				String zuiZhongYeMianSource = ccr.htmlSource;
				if (zuiZhongYeMianSource == null
						|| zuiZhongYeMianSource.trim().equals("")) {
					// Returns from run, skipping the remaining articles and pages and the final
					// status update.
					return;
				}
				ccr.get2();
				String zhengwenLinshi = ccr.news.getNewsText();
				// Uses the xiaobiaoti2REX pattern, case-insensitive, to cut subtitle paragraphs
				// out of the body before saving.
				zhengwenLinshi = zhengwenLinshi
						.replaceAll(
								"(?i)<\\s*P\\s* [^>]+>[^>]*>*<\\s*STRONG\\s*>.+?<\\s*/p\\s*>",
								"");
				ccr.news.setNewsText(zhengwenLinshi);
				ccr.save();
			}
		}

		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

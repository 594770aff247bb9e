/*
 * Downloads one newspaper issue on three levels: the front page lists page cells, each page lists
 * article cells, and each article is fetched and stored through a CatchContentRex. Cells are found
 * by regex and rewritten from onclick window.open markup into anchor tags, so Tools can read them
 * as links. The encoding is detected from the front page and stored on the inherited node, and
 * each article's encoding is detected again from its own link. A page's image is saved in a folder
 * built from the image path template and the pinyin of the page name.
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

public class u534au5c9bu6668u62a520110713_u7ec4u88c5u5730u5740 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	public void run() {
		// 在启动该线程后将其状态修改为“正在下载”
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}",
				dni.getNewsDate().replace("-", "").replace("/", ""));
		System.out.println("将要下载：" + url);

		// 设置报纸编码格式
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);

		String html = null;
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("无法从这个网址获取任何内容：" + url);
		}

		ArrayList<String> al = tools
				.getByREX(
						html,
						"<td\\s*style[^>]+window.open[^>]+><font[^>]+#ffffff[^>]*>.+?</font></td>");

		for (int i = 0; i < al.size(); i++) {
			// Renaming td to a and onclick to href, then stripping the window.open wrapper, leaves
			// an anchor whose href is the path the cell opened.
			String alx = al.get(i).replace("td", "a").replace("onclick", "href")
					.replace("window.open('", "").replace("','_self')", "");

			LinkTag lt = tools.getLinkTagFromLinkStr(alx, url);
			// The colon in linktxt becomes an opening parenthesis and a closing one is appended,
			// so A1:News becomes A1(News).
			String pageName = lt.getAttribute("linktxt").replace(":", "(") + ")";
			String pageUrl = lt.getLink();

			String pageHtml = null;
			try {
				pageHtml = tools.getContent(pageUrl, ecoding);
			} catch (IOException e) {
				e.printStackTrace();
				System.err.println("pageHtml源码获取失败url=" + pageUrl);
			}

			// 下载版面图片
			String pageImg = tools.getStrByREX(pageHtml,
					"<\\s*img[^>]+#FPMap0[^>]*>");
			String fordel = getDni().getNewspaperconfig().getImageLujingMoban()
					.replace("{date}", getDni().getNewsDate().trim());
			// The combined {pageNum}/{webSite} slot is filled with one path segment: the pinyin of
			// the page name with its parentheses removed.
			fordel = fordel.replace("{pageNum}/{webSite}", pathSegment(new hanzi2pinyin()
					.toPinyin(pageName.replace("(", "").replace(")", "")).trim()));
			System.out.println("下载图片：" + pageImg);
			if (pageImg != null && !pageImg.trim().equals("")) {
				pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
				System.out.println("下载--->版面图片：" + pageImg);
				try {
					tools.saveFile(pageImg, fordel,
							tools.getFileNameOfUrl(pageImg));
				} catch (IOException e) {
					System.err.println("获取版面图片下载失败________" + pageImg);
				}
			}

			ArrayList<String> contentAL = tools
					.getByREX(
							pageHtml,
							"<td\\s*onmouseout[^>]+title[^>]+><font[^>]+#ffffff[^>]*>.+?</font></td>");

			// 正文及小标题的提取规则
			CatchContentRex ccr = new CatchContentRex(this);
			ccr.textREX = "<div[^>]+center[^>]*>\\s*</div>.+?</font>";
			ccr.xiaobiaoti1REX = "<\\s*td[^>]+font-size:15px.+?<\\s*/td\\s*>";
			ccr.xiaobiaoti2REX = "<\\s*td[^>]+font-size:14px; color: #626262.+?<\\s*/td\\s*>";

			for (int z = 0; z < contentAL.size(); z++) {
				String linkStr = contentAL.get(z).replace("td", "a")
						.replace("onclick", "href").replace("window.open('", "")
						.replace("','_self')", "");
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);

				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt").replace("\u30fb", ""));
				news.setWebSite(ltp.getLink());

				if (pageImg != null && !pageImg.trim().equals("")) {
					news.setPageImageNet(pageImg);
					// substring(2) drops the first two characters of the folder, so f:/img becomes
					// /img.
					news.setPageImageLocal(fordel.substring(2) + "/"
							+ tools.getFileNameOfUrl(pageImg));
				}
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
				ccr.getContent(news, de.getEcoding(ltp.getLink()));

				// 获取最终的页面文本内容
				String zuiZhongYeMianSource = ccr.htmlSource;

				// An empty article page ends run at once, so no remaining articles or pages are
				// fetched.
				if (zuiZhongYeMianSource == null
						|| zuiZhongYeMianSource.trim().equals("")) {
					return;
				}
				// 获取内容图片
				ccr.get2();
				// 存储新闻内容
				ccr.save();
			}

			Date dateEnd = new Date();
			dni.setThreadStopTime(dateEnd.toLocaleString());
			dni.setFlag("downloaded");
			dns.udpate(dni);
		}
	}

	private String pathSegment(String s) {
		// Removes slashes, backslashes and .. so that the value stays a single folder name; for
		// example, a/../b becomes ab.
		return s.replace("/", "").replace("\\", "").replace("..", "");
	}
}

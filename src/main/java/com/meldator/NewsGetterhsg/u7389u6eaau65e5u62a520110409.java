/*
 * Downloads one day's edition for the task held in dni. It marks the task as downloading, fills
 * the configured index URL template with the date, and walks every page link found there. For each
 * page it saves the page image and the first PDF link into folders derived from a storage
 * template. It then builds a News record for each article link and hands it to a CatchContentRex,
 * which fetches, parses and saves it. Status and start and stop times are written back through dns
 * before and after the loop.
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

public class u7389u6eaau65e5u62a520110409 extends InterfaceOfInfoDowloader {

	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	@Override
	public void run() {
		// 设置开始时间
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		// 替换真实的地址，这里要把"-"替换成"/"
		String url = dni
				.getNewspaperconfig()
				.getPageUrlfront()
				.replace("{linkdate}",
						dni.getNewsDate().replace("-", "/"));

		System.out.println("将要下载：" + url);

		// 获取网页编码
		DetectEcoding de = new DetectEcoding();
		// Encoding is detected from the index URL and recorded on the task; each page and each
		// article below gets its own detection.
		ecoding = de.getEcoding(url);

		dni.setEcoding(ecoding);

		String html = "";
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			// 获取不到网址内容就直接返回
			System.err.println("获取不到网址内容_______________" + url);
			// This returns before the closing status update, so the task flag stays at
			// downloading.
			return;
		}

		// 取出标题链接
		ArrayList<String> als = tools.getByREX(html,
				"<\\s*a[^<>]+>[^<>]+<\\s*/\\s*a\\s*>");

		for (int i = 0; i < als.size(); i++) {
			// 取pagemap大图
			String pageImg = "";
			// 版面图片本地存储的路径
			String fordel = "";
			// 取pdf地址
			String pagepdf = "";
			// 存储pdf文件的文件夹地址
			String pdffordel = "";
			// 单个的链接String变量
			String pageLinkUrl = als.get(i);
			// 去除&nbsp和多个空格替换空格等
			pageLinkUrl = pageLinkUrl.replaceAll("&nbsp;", "")
					.replaceAll("\\s+", " ").trim();
			// The index URL is passed as the base for the link. For the page name, link text 'A1 :
			// X' loses its whitespace to become 'A1:X'; the colon (ASCII or full-width) becomes
			// '(' and ')' is appended, giving 'A1(X)'.
			LinkTag lt = tools.getLinkTagFromLinkStr(pageLinkUrl, url);
			// 版名
			String pageName = lt.getAttribute("linktxt").replaceAll("\\s+", "")
					.trim().replace(":", "(").replace("：", "(")
					+ ")";
			// 版面url
			String pageUrl = lt.getLink();
			// 获取
			String pageHtml = "";
			try {
				pageHtml = tools.getContent(pageUrl, de.getEcoding(pageUrl));
			} catch (IOException e) {
				// 获取不到这个版面的内容，跳过这个版面
				System.err.println("获取不到网址内容二二二二二二二" + pageUrl);
				// A page that cannot be fetched is skipped, and the remaining pages are still
				// processed.
				continue;
			}

			// 获取这一版的版面图片，是个大图链接
			pageImg = tools.getStrByREX(pageHtml,
					"<img[^<>]+pagepicmap[^<>]*>");

			// 获得存储地址
			fordel = getDni().getNewspaperconfig()
					.getImageLujingMoban()
					.replace("{date}", getDni().getNewsDate().trim());
			// 通过把版名中的汉字转为拼音来获取名字
			fordel = fordel.replace("{pageNum}/{webSite}",
					new hanzi2pinyin().toPinyin(
							pageName.replace("(", "").replace(")", "")).trim());

			// The image is downloaded only when a pagepicmap img tag was found. fordel is computed
			// either way, because the PDF folder and the article records use it.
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

			// 获取pdf地址，通过一个正则表达式，
			// 得到所有带有.pdf后缀名的链接，一般来说只有一个
			ArrayList<String> pdfl = new Tools().getByREX(pageHtml,
					"<\\s*a[^<>]+\\.pdf[^<>]*>");
			//即使有多个同样后缀的链接我也只取第一个
			int z = 0;
				// z stays 0, so only the first .pdf link is used. With no match, pagepdf stays
				// empty and the PDF step below is skipped.
				if (z < pdfl.size()) {
					LinkTag pdflintag = tools.getLinkTagFromLinkStr(
							pdfl.get(z), pageUrl);
					 pagepdf = pdflintag.getLink();
				
			}

			// The PDF folder is the image folder with /imagepage/ swapped for /bzpdf/. If the
			// template has no /imagepage/ segment, both files land in the same folder.
			if (pagepdf != null && !pagepdf.trim().equals("")) {
				// bzpdf代替imagepage
				pdffordel = fordel.replace("/imagepage/", "/bzpdf/");

				System.out.println("下载--->pdf文件：" + pagepdf);

				try {
					tools.saveFile(pagepdf, pdffordel,
							tools.getFileNameOfUrl(pagepdf));
				} catch (IOException e) {
					System.err.println("pdf下载失败________" + pagepdf);
				}
			}

			// 取新闻列表
			ArrayList<String> contentAL = tools.getByREX(pageHtml,
					"<\\s*a[^<>]+>[^<>]*<div[^<>]+>[^<>]+<\\s*/\\s*div\\s*>[^<>]*<\\s*/\\s*a\\s*>");

			// One CatchContentRex per page is reused for all of its articles, with the author,
			// body and two subtitle patterns set before the article loop.
			CatchContentRex ccr = new CatchContentRex(this);

			// 取作者
			ccr.zuozheREX = "<td\\s*align\\s*=\\s*\"*center\"*\\s*class\\s*=\\s*\"*others\"*\\s*>[^<>]+<\\s*/\\s*td\\s*>";
			// 取正文
			ccr.textREX = "<\\s*table[^<>]*bgcolor[^<>]*class[^<>]*tptable[^<>]*>.+?<!--内容结束-->";
			
			
			//这里另加两个参数，取小标题，
			ccr.xiaobiaoti1REX = "<\\s*h5[^<>]*yinti_title[^<>]*>[^<>]*<\\s*/\\s*h5\\s*>";
			ccr.xiaobiaoti2REX = "<\\s*h3[^<>]*subtitle[^<>]*>[^<>]*<\\s*/\\s*h3\\s*>";
			
			for (int j = 0; j < contentAL.size(); j++) {
				String linkStr = contentAL.get(j);

				// Stripping the div wrapper (case-insensitive) leaves an a tag holding plain text,
				// so linktxt yields the title.
				linkStr = linkStr.replaceAll("(?i)<div[^<>]+>", "");
				linkStr = linkStr.replaceAll("(?i)<\\s*/\\s*div\\s*>", "");

				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);

				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt"));
				news.setWebSite(ltp.getLink());

				// Local paths drop the first two characters of fordel; for example, a folder ./x/y
				// would be stored as x/y/ followed by the file name.
				if (pageImg != null && !pageImg.trim().equals("")) {
					news.setPageImageNet(pageImg);
					news.setPageImageLocal(fordel.substring(2)
							+ "/"
							+ tools.getFileNameOfUrl(pageImg));
				}

				if (pagepdf != null && !pagepdf.trim().equals("")) {
					news.setUrlOfPdf(pagepdf);
					news.setPagePdfLocal(pdffordel.substring(2)
							+ "/"
							+ tools.getFileNameOfUrl(pagepdf));
				}

				news.setDate(dni.getNewsDate().replace("-", ".").replace("/",
						".").trim());

				// Each article's encoding is detected from its own link.
				ccr.getContent(news, de.getEcoding(ltp.getLink()));
				String zuiZhongYeMianSource = ccr.htmlSource;
				// An empty article source makes run return at once, so later articles and pages
				// are not fetched and the status update at the end is not reached.
				if (zuiZhongYeMianSource == null
						|| zuiZhongYeMianSource.trim().equals("")) {
					// 表示没有内容了
					return;
				}

				ccr.get2();
				ccr.save();

			}

		}

		// 设置线程结束时间，设置线程状态
		Date dateEnd = new Date();
		// Reached only when every page and article was processed without an early return.
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
		

	}

}

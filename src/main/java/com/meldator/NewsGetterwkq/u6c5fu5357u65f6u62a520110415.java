/*
 * Downloads one day's newspaper edition as a runnable job. It first flags the job record in dni as
 * downloading. It then fetches the edition index built from the configured page URL template and
 * walks each page link found there. For every page it saves the page image and the first PDF into
 * a folder named from the page name, then turns each article link into a News object that
 * CatchContentRex fetches and saves. The record is marked downloaded only when every page loop
 * completes.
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

//江南时报
public class u6c5fu5357u65f6u62a520110415 extends InterfaceOfInfoDowloader {
	/**
	 * Replaced in run by the encoding detected for the edition index URL, which is also stored on
	 * dni.
	 */
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	@Override
	public void run() {
		Date date = new Date();
		// The status is persisted before any network access, so any early return below leaves the
		// record flagged downloading with no stop time.
		this.dni.setFlag("downloading");
		this.dni.setThreadStartTime(date.toLocaleString());
		this.dns.udpate(this.dni);

		// 版面的url
		String url = this.dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", this.dni.getNewsDate());

		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		// Detection is per URL: the index, each page and each article are looked up separately, so
		// they may differ in charset.
		this.ecoding = de.getEcoding(url);
		this.dni.setEcoding(this.ecoding);
		// 第一次抓取链接的html代码
		String html = "";
		try {
			html = this.tools.getContent(url, this.ecoding);
		} catch (IOException e) {
			System.err.println("获取不到网址内容_______________" + url);
			return;
		}
		// 第一次抓取：找出每个版面的连接
		ArrayList<String> als = this.tools
				.getByREX(
						html,
						"<[^<>]*li[^<>]*>[^<>]*<[^<>]*a[^<>]*pageLink[^<>]*>[^<>]+"
								+ "<[^<>]*/[^<>]*a[^<>]*>[^<>]*<[^<>]*/[^<>]*li[^<>]*>");
		// 遍历每个版面
		for (int i = 0; i < als.size(); i++) {
			String pageImg = "";// 版面图片的url地址
			String fordel = "";// 版面图片和pdf文件的本地路径
			String pagepdf = "";// pdf文件的url地址
			String pdffordel = "";// pdf文件的本地路径
			String pageLinkUrl = als.get(i);
			// 替换掉&nbsp;与正则匹配的空格
			pageLinkUrl = pageLinkUrl.replaceAll("&nbsp;", "");
			pageLinkUrl = pageLinkUrl.replaceAll("\\s+", " ").trim();
			pageLinkUrl = this.tools
					.getStrByREX(pageLinkUrl,
							"<[^<>]*a[^<>]*pageLink[^<>]*>[^<>]+<[^<>]*/[^<>]*a[^<>]*>");
			// The index URL is passed as the base for this link, and its link text becomes the
			// page name; e.g. "第1版：要闻" loses its spaces and leading 第, gets the colon turned into
			// "(", and ends up as "第1版(要闻)" once the prefix and closing bracket are added.
			LinkTag lt = this.tools.getLinkTagFromLinkStr(pageLinkUrl, url);
			// 获取版面的名称
			String pageName = "第"
					+ lt.getAttribute("linktxt").replaceAll("\\s+", "").trim()
							.replaceAll("^第", "").replace(":", "(")
							.replace("：", "(") + ")";
			// 获取版面的url地址
			String pageUrl = lt.getLink();
			// 抓取这个版面的html
			String pageHtml = "";
			try {
				pageHtml = this.tools.getContent(pageUrl, de
						.getEcoding(pageUrl));
			} catch (IOException e) {
				System.err.println("获取不到网址内容二二二二二二二" + pageUrl);
				// A page that cannot be fetched is skipped and the other pages still run.
				continue;
			}

			// 获得版面图片
			pageImg = this.tools.getStrByREX(pageHtml,
					"<img[^<>]+zhan\\.jpg[^<>]*>");
			// In the folder template, {date} takes the news date and the combined
			// {pageNum}/{webSite} placeholder takes the pinyin of the bracket-free page name, so
			// all of a page's files share one folder.
			fordel = this.getDni().getNewspaperconfig().getImageLujingMoban()
					.replace("{date}", this.getDni().getNewsDate().trim());
			fordel = fordel.replace(
					"{pageNum}/{webSite}",
					new hanzi2pinyin().toPinyin(
							pageName.replace("(", "").replace(")", "")).trim());
			// A save happens only when the page has a zhan.jpg img tag; a failed save is only
			// logged, so the page's articles are still processed.
			if (pageImg != null && (!pageImg.trim().equals(""))) {
				pageImg = this.tools.getSrcFromImgtag(pageImg, pageUrl);
				System.out.println("下载--->版面图片：" + pageImg);
				try {
					this.tools.saveFile(pageImg, fordel, this.tools
							.getFileNameOfUrl(pageImg));
				} catch (IOException e) {
					System.err.println("获取版面图片下载失败________" + pageImg);
				}
			}

			// 如果版面存在pdf文件的链接，则获取第一个pdf的连接并下载到指定目录。
			ArrayList<String> pdfl = new Tools().getByREX(pageHtml,
					"<\\s*a[^<>]+\\.pdf[^<>]+>");
			// Only index 0 is read, so at most one PDF per page is fetched; with no match pagepdf
			// stays empty and the PDF steps are skipped.
			int z = 0;
			if (z < pdfl.size()) {
				LinkTag pdflintag = this.tools.getLinkTagFromLinkStr(pdfl
						.get(z), pageUrl);
				pagepdf = pdflintag.getLink();
			}
			if (pagepdf != null && (!pagepdf.trim().equals(""))) {
				// If the folder path has no /imagepage/ segment, the PDF shares the image folder.
				pdffordel = fordel.replace("/imagepage/", "/bzpdf/");
				System.out.println("下载--->pdf文件：" + pagepdf);
				try {
					this.tools.saveFile(pagepdf, pdffordel, this.tools
							.getFileNameOfUrl(pagepdf));
				} catch (IOException e) {
					System.err.println("pdf下载失败________" + pagepdf);
				}

			}

			// 第二次抓取：分离出版面新闻
			ArrayList<String> contentAL = this.tools
					.getByREX(
							pageHtml,
							"<li[^<>]*>[^<>]*<a[^<>]+>[^>]+>[^>]+>[^<>]*</a>[^<>]*</li>");
			// 遍历每个版面新闻
			CatchContentRex ccr = new CatchContentRex(this);// 创建分析文件
			// One extractor serves every article of this page; the body is matched lazily, so the
			// first closing enpcontent marker ends it.
			ccr.textREX = "<!--enpcontent-->.+?<!--/enpcontent-->";
			for (int j = 0; j < contentAL.size(); j++) {
				String linkStr = contentAL.get(j);
				// Links written through a script call are unwrapped, e.g.
				// <script>document.write(view("<a href=x>T</a>"))</script> becomes <a
				// href=x>T</a>.
				linkStr = linkStr.replaceAll("(?i)<script>.+?view\\(\"*", "");
				linkStr = linkStr.replaceAll("(?i)\"*\\)\\)</script>", "");
				linkStr = this.tools.getStrByREX(linkStr, "<a[^<>]+>[^<>]*</a>");
				LinkTag ltp = this.tools.getLinkTagFromLinkStr(linkStr, pageUrl);
				News news = new News();
				// 版面的名称
				news.setPageNum(pageName);
				// 新闻标题
				news.setTitle(ltp.getAttribute("linktxt"));
				// 新闻的网址
				news.setWebSite(ltp.getLink());
				// 设置图片的本地存放路径---即为版面存放的路径
				if (pageImg != null && (!pageImg.trim().equals(""))) {
					news.setPageImageNet(pageImg);
					// The stored local path drops the folder's first two characters before the
					// file name is appended.
					news.setPageImageLocal(fordel.substring(2) + "/"
							+ this.tools.getFileNameOfUrl(pageImg));
				}
				if (pagepdf != null && (!pagepdf.trim().equals(""))) {
					news.setUrlOfPdf(pagepdf);
					news.setPagePdfLocal(pdffordel.substring(2) + "/"
							+ this.tools.getFileNameOfUrl(pagepdf));
				}
				// 报纸的出版日期
				news.setDate(this.dni.getNewsDate().replace("-", ".").replace(
						"/", ".").trim());

				// The date set above turns - and / into dots, e.g. 2011-04-15 becomes 2011.04.15.
				ccr.getContent(news, de.getEcoding(ltp.getLink()));
				// An empty source ends the whole run: the remaining articles and pages are skipped
				// and the completion status is never written.
				String zuiZhongYeMianSource = ccr.htmlSource;
				if (zuiZhongYeMianSource != null
						&& !zuiZhongYeMianSource.trim().equals("")) {
					ccr.get2();
					ccr.save();
				} else {
					return;
				}
			}

		}
		// --每次下载完成之后，更新下载的状态----
		Date dateEnd = new Date();
		// Reached only after every page loop finishes.
		this.dni.setThreadStopTime(dateEnd.toLocaleString());
		this.dni.setFlag("downloaded");
		this.dns.udpate(this.dni);

	}

}

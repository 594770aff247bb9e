/*
 * Downloads one day's edition from a site whose editions are addressed by a release id. run first
 * fetches the month calendar for the news date's year and month, finds the cell whose day matches,
 * and reads the release id from its gotoshow call; without a match it returns. It then walks the
 * edition's page links, saving each page image and the first PDF into a folder named from the page
 * name. Each article link becomes a News object that CatchContentRex fetches and saves. The job
 * record in dni is flagged downloading at the start and downloaded only after all pages finish.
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

//河南电力报
public class u6cb3u5357u7535u529bu62a520110412 extends
		InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();
	public String riqiUrlString = "";// 最终要访问的日期页面
	public String daitiriqiString = "";// 待替日期

	/**
	 * Used only for the calendar request; the later steps use a local DetectEcoding declared in
	 * the else branch, which shadows this field.
	 */
	public DetectEcoding de = new DetectEcoding();
	/**
	 * Set to "ok" only when the calendar has a cell for the news day; run never resets it, and any
	 * other value makes run return before downloading.
	 */
	public String availableDayString = "";// 日期是否可用

	/**
	 * Digits taken from the matching cell's gotoshow( call and appended to the edition index URL.
	 */
	public String release_id = "";
	
	@Override
	public void run() {
		Date date = new Date();
		this.dni.setFlag("downloading");
		this.dni.setThreadStartTime(date.toLocaleString());
		// Persisted first, so any early return leaves the record flagged downloading with no stop
		// time.
		this.dns.udpate(this.dni);
		// 根据报道日期调整日期页面url的年月
		String timeString = dni.getNewsDate();
		// With a null date no calendar is fetched, and the check below depends only on
		// availableDayString's current value, which starts empty.
		if (timeString!=null) {
			//如果时间不为null；
			String yearString = tools.getStrByREX(timeString, "\\d{4}");
			// The month is the two digits after a dash and the day the two after a slash; e.g. a
			// date holding 2011, -04 and /12 yields 2011, 04 and 12 once the separators are
			// stripped.
			String monthString = tools.getStrByREX(timeString, "-\\d{2}");
			monthString = monthString.replace("-", "");
			String dayString = tools.getStrByREX(timeString, "/\\d{2}");
			dayString = dayString.replace("/", "");
			// 取代url中的年月
			riqiUrlString = "http://hndlb.ceepa.cn/cd.php?year=2011&month=03#";
			// Only the template's literal year=2011 and month=03 texts are replaced, so the
			// template must keep exactly those texts.
			riqiUrlString = riqiUrlString.replace("year=2011", "year="
					+ yearString);
			riqiUrlString = riqiUrlString.replace("month=03", "month="
					+ monthString);

			// 访问日期url,根据天数判断日期是否可用
			String riqiHtmlcodeString = "";
			try {
				riqiHtmlcodeString = tools.getContent(riqiUrlString,
						this.de.getEcoding(riqiUrlString));
			} catch (IOException e) {
				System.err.println("获取日期的html失败，网址是： " + riqiUrlString);
				// Without the calendar the edition cannot be located, so the whole run ends.
				return;
			}
			// 找到td的列表
			ArrayList<String> realurlStrings = tools
					.getByREX(riqiHtmlcodeString,
							"<\\s*td\\s*>\\s*<\\s*a[^<>]+gotoshow[^<>]+>.+?<\\s*/\\s*td\\s*>");

			for (int i = 0; i < realurlStrings.size(); i++) {
				// 获取日期
				String riqilimiandeDAY = "";
				// The day is the number between > and < in the cell, e.g. <td><a
				// onclick="gotoshow(123)">12</a></td> gives day 12 and, when it matches, release
				// id 123.
				riqilimiandeDAY = tools.getStrByREX(realurlStrings.get(i),
						">\\s*\\d+\\s*<");
				riqilimiandeDAY = tools.getStrByREX(riqilimiandeDAY, "\\d+");
				// 如果取到这个日期
				if (Integer.valueOf(riqilimiandeDAY) == Integer
						.valueOf(dayString)) {
					// Both sides are parsed as integers, so 05 and 5 compare equal; the first
					// matching cell wins because of the break.
					this.availableDayString = "ok";
					//获取gotoshow中的数字
					this.release_id = tools.getStrByREX(realurlStrings.get(i), "gotoshow\\s*\\(\\s*\\d+");
					this.release_id = tools.getStrByREX(release_id, "\\d+");
					break;
				}
			}

		}

		// 如果有这个日期就往下跑，没有就直接结束
		if (this.availableDayString !="ok") {
			return;
		} else {

			// 1,版面的url
			String url = "http://hndlb.ceepa.cn/index.php?release_id="+this.release_id;

			System.out.println("将要下载：" + url);
			DetectEcoding de = new DetectEcoding();
			// This encoding is stored on dni; each page and article gets its own detection below.
			this.ecoding = de.getEcoding(url);
			this.dni.setEcoding(this.ecoding);
			// 2, 第一次抓取链接的html代码
			String html = "";
			try {
				html = this.tools.getContent(url, this.ecoding);
			} catch (IOException e) {
				System.err.println("获取不到网址内容_______________" + url);
				return;
			}
			// 3, 第一次抓取：找出每个版面的连接
			ArrayList<String> als = this.tools
					.getByREX(
							html,
							"<\\s*td[^<>]*>\\s*<\\s*a[^<>]*>[^<>]*<\\s*/\\s*a\\s*>\\s*<\\s*/\\s*td\\s*>");
			// 4,遍历每个版面
			for (int i = 0; i < als.size(); i++) {
				String pageImg = "";// 版面图片的url地址
				String fordel = "";// 版面图片和pdf文件的本地路径
				String pagepdf = "";// pdf文件的url地址
				String pdffordel = "";// pdf文件的本地路径
				// 版面的链接
				String pageLinkUrl = tools.getStrByREX(als.get(i),
						"<\\s*a[^<>]*>[^<>]*<\\s*/\\s*a\\s*>");
				// 替换掉&nbsp;与正则匹配的空格
				pageLinkUrl = pageLinkUrl.replaceAll("&nbsp;", "");
				pageLinkUrl = pageLinkUrl.replaceAll("\\s+", " ");
				// A leading page number and dot are cut from the link text, e.g. >3. Focus<
				// becomes >Focus<; the remaining text becomes pageName.
				pageLinkUrl = pageLinkUrl.replaceAll(">\\s*\\d+\\s*\\.", ">")
						.trim();
				LinkTag lt = this.tools.getLinkTagFromLinkStr(pageLinkUrl, url);

				// 5,获取版面的名称
				String pageName = lt.getAttribute("linktxt").trim();
				// 获取版面的url地址
				String pageUrl = lt.getLink();

				// 抓取版面的html
				String pageHtml = "";
				try {
					pageHtml = this.tools.getContent(pageUrl, de
							.getEcoding(pageUrl));
				} catch (IOException e) {
					System.err.println("获取不到网址内容二二二二二二二" + pageUrl);
					// An unreachable page is skipped and the other pages continue.
					continue;
				}
				// 6,获得版面图片
				pageImg = this.tools.getStrByREX(pageHtml,
						"<img[^<>]+USEMAP[^<>]*>");
				// The page image is the first img with a USEMAP attribute. The folder template
				// gets the date, and the pinyin of the bracket-free page name in place of
				// {pageNum}/{webSite}.
				fordel = getDni().getNewspaperconfig().getImageLujingMoban()
						.replace("{date}",
								getDni().getNewsDate().trim());
				fordel = fordel.replace("{pageNum}/{webSite}",
						new hanzi2pinyin().toPinyin(
								pageName.replace("(", "").replace(")", "")).trim());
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

				// 7,获取版面中第一个pdf文件的链接
				ArrayList<String> pdfl = new Tools().getByREX(pageHtml,
						"<\\s*a[^<>]+\\.pdf[^<>]+>");
				int z = 0;
				// Only the first PDF link is used; with none, pagepdf stays empty and the PDF save
				// is skipped.
				if (z < pdfl.size()) {
					LinkTag pdflintag = this.tools.getLinkTagFromLinkStr(pdfl
							.get(z), pageUrl);
					pagepdf = pdflintag.getLink();
				}
				if (pagepdf != null && (!pagepdf.trim().equals(""))) {
					// If the folder path has no /imagepage/ segment, the PDF shares the image
					// folder.
					pdffordel = fordel.replace("/imagepage/", "/bzpdf/");
					System.out.println("下载--->pdf文件：" + pagepdf);
					try {
						this.tools.saveFile(pagepdf, pdffordel, this.tools
								.getFileNameOfUrl(pagepdf));
					} catch (IOException e) {
						System.err.println("pdf下载失败________" + pagepdf);
					}

				}
				// 8第二次抓取：分离出版面新闻
				ArrayList<String> contentAL = this.tools.getByREX(pageHtml,
						"<\\s*a[^<>]+yaowen[^<>]*>\\s*<\\s*span[^<>]*>[^<>]*<\\s*/\\s*span\\s*>");

				// 遍历每个版面新闻
				CatchContentRex ccr = new CatchContentRex(this);// 创建分析文件
				// The body is the neirong cell up to its closing td, tr and table tags; h3 and h2
				// contents are given as the two subtitle patterns.
				ccr.textREX = "<\\s*TD[^<>]+neirong[^<>]*>.+?<\\s*/\\s*TD\\s*>\\s*<\\s*/\\s*TR\\s*>\\s*<\\s*/\\s*TABLE\\s*>";
				ccr.xiaobiaoti1REX = "<\\s*h3\\s*>.+?<\\s*/\\s*h3\\s*>";
				ccr.xiaobiaoti2REX = "<\\s*h2\\s*>.+?<\\s*/\\s*h2\\s*>";
				for (int j = 0; j < contentAL.size(); j++) {
					String linkStr = contentAL.get(j);

					// 替换掉<span>标签并处理成一个链接
					linkStr = linkStr.replaceAll("(?i)<\\s*span[^<>]*>", "");
					// The article regex stops after the span, so the span tags are dropped, the
					// closing one becomes + and </a> is appended; e.g. <a class="yaowen"
					// href=x><span>T</span> becomes <a class="yaowen" href=x>T+</a>.
					linkStr = linkStr.replaceAll("(?i)<\\s*/\\s*span\\s*>", "+");
					linkStr = linkStr+"</a>";
					System.out.println("新闻连接源码===" + linkStr);
					LinkTag ltp = this.tools
							.getLinkTagFromLinkStr(linkStr, pageUrl);
					News news = new News();
					// 版面的名称
					news.setPageNum(pageName);
					// 新闻标题
					news.setTitle(ltp.getAttribute("linktxt"));
					// 新闻的网址
					String zhengwenUrl = ltp.getLink().replace("&amp;", "");
					// Every &amp; sequence has been deleted from this URL before it is stored and
					// fetched.
					news.setWebSite(zhengwenUrl);
					// 图片与pdf
					if (pageImg != null && (!pageImg.trim().equals(""))) {
						news.setPageImageNet(pageImg);
						news.setPageImageLocal(fordel.substring(2) + "/"
								+ this.tools.getFileNameOfUrl(pageImg));
					}
					if (pagepdf != null && (!pagepdf.trim().equals(""))) {
						news.setUrlOfPdf(pagepdf);
						// The stored local path drops the folder's first two characters before the
						// file name is appended.
						news.setPagePdfLocal(pdffordel.substring(2) + "/"
								+ this.tools.getFileNameOfUrl(pagepdf));
					}
					// 报纸的出版日期
					news.setDate(this.dni.getNewsDate()
							.replace("-", ".").replace("/",
									".").trim());

					// The date set above has - and / turned into dots; the article is fetched with
					// the encoding detected for its cleaned URL.
					ccr.getContent(news, de.getEcoding(zhengwenUrl));
					String zuiZhongYeMianSource = ccr.htmlSource;
					// An empty source ends the whole run, skipping the remaining articles and
					// pages and leaving the record flagged downloading.
					if (zuiZhongYeMianSource != null
							&& !zuiZhongYeMianSource.trim().equals("")) {
						ccr.get2();
						ccr.save();
					} else {
						return;
					}
				}

			}

		}
		// --每次下载完成之后，更新下载的状态----
		Date dateEnd = new Date();
		// Written only when the release id was found and every page loop finished.
		this.dni.setThreadStopTime(dateEnd.toLocaleString());
		this.dni.setFlag("downloaded");
		this.dns.udpate(this.dni);
	}

}

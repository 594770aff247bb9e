/*
 * Downloads one dated issue whose homepage lists pages in "banci" spans. The date, stripped of "-"
 * and "/", fills the URL template, e.g. "2011-04-01" becomes "20110401". For each listed page, the
 * last matching page image and the PDF are saved, and the "LI" article anchors are read. Each
 * article gets its own News bean carrying the page fields and is fetched and saved through a
 * CatchContentRex with a fixed body pattern.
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

public class u65b0u519cu6751u5546u62a520110401 extends InterfaceOfInfoDowloader {
	// 默认的utf8编码
	private String ecoding = "utf-8";
	// 读页面需要的工具类
	private Tools tools = new Tools();

	@Override
	public void run() {
		// 记录开始时间
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// 待访问的URL
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}",
				dni.getNewsDate().replace("-", "").replace("/", ""));
		System.out.println("将要下载：" + url);
		// 获取编码格式
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		// The detected encoding replaces the utf-8 default for every later fetch and is recorded
		// on the status object.
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);
		// 获取基础的html
		// 缓存的报纸首页
		String html = null;
		try {
			// A failed homepage fetch is only logged, and the page scan still runs.
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.out.println("无法从这个网址获取任何内容：" + url);
		}
		ArrayList<String> al = tools.getByREX(html,
				"<SPAN class=banci[^<>]+>[^>]+>[^>]+>[^>]+>[^>]+>[^<>]+</a>");
		// Page name: "第" is prefixed, "]:" becomes "版(" and ")" is appended, then HTML tags,
		// spaces and CRLF are removed.
		for (int y = 0; y < al.size(); y++) {
			//版名
			String pageName1 = "第" + al.get(y).replace("]:", "版(") + ")";
			//去掉html标签啊
			String pageName = tools.Html2Text(pageName1).replace(" ", "")
					.replace("\r\n", "");
			String alu = tools.getStrByREX(al.get(y), "<a[^<>]+>[^<>]+</a>");
			LinkTag lt = tools.getLinkTagFromLinkStr(alu, url);
			//版页面url
			String pageUrl = lt.getLink();
			//解析版面
			String pageHtml = "";
			try {
				pageHtml = tools.getContent(pageUrl, ecoding);
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println("无法从这个网址获取任何内容：" + pageUrl);
			}
			ArrayList<String> sl = new Tools().getByREX(pageHtml,
					"<\\s*img\\s*[^<>]+#PageMap[^<>]*>");
			// 取最后一个匹配的版面图片
			String pageImg = "";
			// The loop keeps the last match; with no match, an empty string reaches
			// getSrcFromImgtag.
			for (int z = 0; z < sl.size(); z++) {
				pageImg = sl.get(z);
			}
			pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
			String fordel = getDni().getNewspaperconfig().getImageLujingMoban()
					.replace("{date}", getDni().getNewsDate().trim());
			fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin()
					.toPinyin(pageName.replace("(", "").replace(")", "")).trim());
			System.out.println("下载图片：" + pageImg);
			try {
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
			} catch (IOException e) {
				System.err.println("版面图片下载失败.."+pageImg);
			}

			String pagepdf = new Tools().getStrByREX(pageHtml,
					"<\\s*a\\s*[^<>]+pdf\\s*\"\\s*[^<>]+>[^\\\\]+</a>");
			// The PDF link is resolved against the homepage URL, not the page URL.
			LinkTag pdflt = tools.getLinkTagFromLinkStr(pagepdf, url);
			String pdfurl = pdflt.getLink();
			String pdffordel = fordel.replace("/imagepage/", "/bzpdf/");
			System.out.println("下载pdf：" + pdflt);
			try {
				tools.saveFile(pdfurl, pdffordel, tools.getFileNameOfUrl(pdfurl));
			} catch (IOException e) {
				System.err.println("pdf下载失败.."+pdfurl);
			}
			// The "LI>" prefix is stripped before parsing, and article links resolve against the
			// homepage URL.
			ArrayList<String> alss = tools.getByREX(pageHtml, "LI><A[^<>]+>[^<>]+</a>");
			CatchContentRex cc = new CatchContentRex(this);
			// 对具体的新闻进行下载下来通用模块
			cc.textREX = "<div\\s*width=\"520px\">.+?<!--新闻正文结束-->";
			String linkStr = "";
			News news;
			for (int j = 0; j < alss.size(); j++) {
				linkStr = alss.get(j).replace("LI>", "");
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, url);
			
				// 表示每个新闻基本信息的bean
				 news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt").trim());
				news.setWebSite(ltp.getLink());
				news.setPageImageNet(pageImg);
				news.setPageImageLocal(fordel.substring(2) + "/"
						+ tools.getFileNameOfUrl(pageImg));
				news.setUrlOfPdf(pdfurl);
				news.setPagePdfLocal(pdffordel.substring(2)
						+ "/" + tools.getFileNameOfUrl(pdfurl));
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/",
				".").trim());
				// get fills the bean using the detected encoding, then save follows.
				cc.get(news, ecoding);
				cc.save();
			}

		}
		// 记录结束时间
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

}

/*
 * Downloads one issue whose index address is the configured front template with the date reduced
 * to digits. The encoding is detected once for the index and reused for every edition and article
 * fetch. Each table cell holding an edition link yields an edition page, from which the last
 * page-map image and the first PDF link are saved. Each article anchor on that page then becomes a
 * News object that CatchContentRex fills. Before saving, the marker image and the title are
 * removed from the body text.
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

public class u65b0u534eu6bcfu65e5u7535u8baf20110320 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();
	@Override
	public void run() {
		// 记下线程开始时间
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		
		// 网址url的拼接
		String url = dni.getNewspaperconfig()
					.getPageUrlfront()
					.replace("{linkdate}",
						dni.getNewsDate().replace("-", "").replace("/", ""));
		// For a date shaped like YYYY-MM/DD, the "{linkdate}" slot receives YYYYMMDD.
		System.out.println("将要下载：" + url);
		
		// 判断编码 根据返回的网页内容 获取 真正的编码
		DetectEcoding de = new DetectEcoding();
		// The URL is set on the detector before the no-argument getEcoding is called.
		de.setUrl(url);
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);
		
		String html = "";
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("获取不到网址内容_______________" + url);
			return;
		}
		// 取出所有版面链接所在的单元格
		ArrayList<String> als = tools.getByREX(html,
					"<\\s*td[^<>]+>[^<>]*<\\s*a[^<>]+atitle[^<>]+Page[^<>]+>[^<>]+<\\s*/\\s*a\\s*>[^>]+>[^>]+>[^>]+>[^>]+>[^>]+>[^>]+>[^<>]*<\\s*/\\s*td\\s*>");
		for (int i = 0; i < als.size(); i++) {
			// 取出a标签
			als.set(i, tools.getStrByREX(als.get(i), "<\\s*a[^<>]+>[^<>]*<\\s*/\\s*a\\s*>"));
			// The anchor is resolved against the index URL; its text, for example "01：要闻", becomes
			// "第01版(要闻)" once whitespace is dropped and the colon turns into "版(".
			LinkTag lt = tools.getLinkTagFromLinkStr(als.get(i), url);
			//处理标题
			String pageName = "第" + lt.getAttribute("linktxt").replaceAll("\\s+", "")
					.replace(":", "版(").replace("：", "版(") + ")";
			
			String pageUrl = lt.getLink();
			
			String pageHtml = "";
			
			try {
				// Edition pages are read with the index encoding, and a failed fetch skips only
				// that edition.
				pageHtml = tools.getContent(pageUrl, ecoding);
			} catch (IOException e) {
				System.err.println("获取不到网址内容二二二二二二二" + pageUrl);
				continue;
			}
			
			String pageImg = "";
			ArrayList<String> sl = new Tools().getByREX(pageHtml,
					"<\\s*img[^<>]+PageMap[^<>]*>");
			// The loop keeps the last matching image tag, or leaves pageImg empty when none
			// matched.
			for (int z = 0; z < sl.size(); z++) {
				pageImg = sl.get(z);
			
			}
			pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
			//图片存放位置的文件夹
			String fordel = getDni().getNewspaperconfig()
        		            .getImageLujingMoban().replace("{date}",
        		            getDni().getNewsDate().trim());
			//转换成拼音
			fordel = fordel.replace("{pageNum}/{webSite}"
		        ,new hanzi2pinyin().toPinyin(pageName.replace("(","")
		        		.replace(")","")).trim());
			//下载版面图片
			System.out.println("下载图片：" + pageImg);
			try {
				//图片保存的文件夹，和图片保存的文件名
				tools.saveFile(pageImg, fordel,tools.getFileNameOfUrl(pageImg));
			} catch (IOException e) {
				System.err.println("版面图片下载失败________" + pageImg);				
			}
			
			// 下载PDF（只取第一个pdf链接）
			String pagepdf = "";
			ArrayList<String> pdfl = new Tools().getByREX(pageHtml,
					"<\\s*a[^<>]+\\.pdf[^<>]+>[^<>]+<\\s*/\\s*a\\s*>");
			if (pdfl.size() > 0) {
				// Only the first PDF anchor is used, resolved against the edition URL.
				LinkTag pdflintag = tools.getLinkTagFromLinkStr(pdfl.get(0), pageUrl);
				pagepdf = pdflintag.getLink();
			}
			
			// pdf存放位置的文件夹
			String pdffordel = fordel.replace("/imagepage/", "/bzpdf/");
			// 下载pdf文件
			System.out.println("下载pdf：" + pagepdf);
			// saveFile is called even when no PDF link matched and pagepdf is empty; any
			// IOException is only logged.
			try {
				//pdf保存的文件夹，和pdf保存的文件名
				tools.saveFile(pagepdf, pdffordel, tools.getFileNameOfUrl(pagepdf));
			} catch (IOException e) {
				System.err.println("pdf下载失败________" + pagepdf);				
			}
			// 取得本版面开始新闻抓取
			ArrayList<String> alss = tools.getByREX(pageHtml,
					"<a[^<>]+atitle[^<>]+Artice[^<>]+>[^<>]+</a>");
			CatchContentRex ccr = new CatchContentRex(this);
			// The body pattern spans from the author comment marker to a marker image tag, so that
			// tag ends up inside the captured text.
			ccr.textREX = "<!--作者-->.+?<img[^<>]+border[^<>]+处理标记[^<>]+Article[^<>]+\\**[^<>]*>";
			for (int j = 0; j < alss.size(); j++) {
				String linkStr = alss.get(j);
				LinkTag ltp = tools
						.getLinkTagFromLinkStr(linkStr, pageUrl);
				News news = new News();
				// 返回版面标题
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt"));
				// 正文所属地址（辅助判断正文）
				news.setWebSite(ltp.getLink());
				// 报纸图片地址
				news.setPageImageNet(pageImg);
				// The stored local paths drop the first two characters of each folder before
				// adding the file name taken from the URL.
				news.setPageImageLocal(fordel.substring(2) + "/"
								+ tools.getFileNameOfUrl(pageImg));
				//添加pdf下载文件
				news.setUrlOfPdf(pagepdf);
				news.setPagePdfLocal(pdffordel.substring(2) + "/"
								+ tools.getFileNameOfUrl(pagepdf));
				//设置新闻的日期
				news.setDate((dni.getNewsDate()).replace("-",".").replace("/",".").trim());
				
				//保存除作者部分之外的正文部分
				ccr.get(news, ecoding);
				//获取新闻正文，并去除标题、图片。
				String zhengwen = ccr.news.getNewsText();				
				// The marker image that ends the body pattern is stripped, then every occurrence
				// of the title is removed, before save writes ccr.news.
				zhengwen = zhengwen.replaceAll("<img[^<>]+border[^<>]+处理标记[^<>]+Article[^<>]+\\**[^<>]*>", "");
				zhengwen = zhengwen.replace(ccr.news.getTitle(), "");
				ccr.news.setNewsText(zhengwen);
				ccr.save();															
			}
		}
		
		// 记下程序完成的时间
		Date dateEnd = new Date();
		
		// Reached after all editions; the stop time and the downloaded flag go through dns.udpate.
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
		
	}

}

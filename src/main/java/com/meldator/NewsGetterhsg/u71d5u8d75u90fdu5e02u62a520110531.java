/*
 * Downloads one day's edition of a newspaper, one page at a time. It reads the page links from the
 * epaperList_ul list on the index page. For each page it saves the last img tag that contains
 * "450" and collects the article links from a ul whose attributes contain "scr". A fresh News for
 * each article goes through getContent, get2 and save on a CatchContentRex made for that page.
 * Status and timestamps in dni are persisted through dns at the start and at the end.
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

public class u71d5u8d75u90fdu5e02u62a520110531 extends
		InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	@Override
	public void run() {
		// 为当前线程设置启动时间
		Date date = new Date();

		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate().replace("-", ""));
		System.out.println("将要下载：" + url);
		String htmls = null;
		
		// 编码检测
		new DetectEcoding();
	
		try {
			htmls = tools.getContent(url, ecoding);
		} catch (IOException e1) {
			System.out.println("无法从这个网址获取任何内容："+url);
		}
		
		String html =tools.getStrByREX(htmls, "<\\s*ul[^>]+epaperList_ul[^>]*>.+?<\\s*/ul\\s*>");
		
		// A page link must have a four-digit/two-digit path segment and "html" inside its opening
		// tag.
		ArrayList<String> al = tools.getByREX(html, "<\\s*a[^>]+\\d{4}/\\d{2}[^>]+html[^>]+>.+?<\\s*/a\\s*>");
		
		for(int y = 0;y<al.size();y++){
			LinkTag lt = tools.getLinkTagFromLinkStr(al.get(y), url);
			// Example: "01版：要闻" becomes "01版(要闻)"; a name without a full-width colon still gets
			// ")" added.
			String pageName = (lt.getAttribute("linktxt").replace("：", "(")) + ")";// 版名称
			String pageUrl = lt.getLink();// 版网址
			
			String pageHtml = "" ;
			try{
				pageHtml = tools.getContent(pageUrl, ecoding);
			}catch (IOException e1){
				e1.printStackTrace();
				System.err.println("无法从这个网址获取任何内容："+pageUrl);
				// A page that fails to load ends the whole run, so later pages and the closing
				// status update are skipped.
				return;
			}
			
			// 获取当前版面rex
			ArrayList<String> sl = new Tools().getByREX(pageHtml,"<\\s*img\\s*[^<>]+450[^<>]*>");
			String pageImg = "";// 版面图片
			// Only the last matching image is kept; if none match, pageImg stays "".
			for (int z = 0; z < sl.size(); z++) {
				pageImg = sl.get(z);
			}
			pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);

			String fordel = getDni().getNewspaperconfig().getImageLujingMoban();
			fordel = fordel.replace("{date}", getDni().getNewsDate().trim());
			// The per-page folder is the pinyin of the page name with its parentheses removed.
			fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());
			System.out.println("下载图片："+pageImg);
			try {
				tools.saveFile(pageImg, fordel, tools
						.getFileNameOfUrl(pageImg));
			} catch (IOException e2) {
				System.err.println("版面图片下载失败.."+pageImg);
			}
	
						
			//開始解析
			String zenwenurl = tools.getStrByREX(pageHtml, "<\\s*ul[^>]+scr[^>]*>.+?<\\s*/ul\\s*>");
				
			//分离正文链接
			ArrayList<String> alss = tools.getByREX(zenwenurl, "<\\s*a[^>]+\\d{4}/\\d{2}[^>]+html[^>]+>.+?<\\s*/a\\s*>");
		
			// A new extractor per page, configured to read article text from the div marked
			// cepaperContMaxWidthNarrow.
			CatchContentRex ccr = new CatchContentRex(this);
			ccr.textREX ="<\\s*div[^>]+cepaperContMaxWidthNarrow[^>]+>.+?<\\s*/div\\s*>";

						
			//本页内的所有新闻。
			for(int j = 0; j < alss.size() ; j++){
				// Article links are resolved against the index URL, not the page URL.
				LinkTag ltp = tools.getLinkTagFromLinkStr(alss.get(j), url);
					
				// Each article gets a fresh News, so no page-level object is shared between
				// articles.
				News news = new News();
				news.setTitle(ltp.getAttribute("linktxt"));
				news.setPageNum(pageName);
				news.setWebSite(ltp.getLink());
				news.setPageImageNet(pageImg);
				news.setPageImageLocal(fordel.substring(2) + "/" + tools.getFileNameOfUrl(pageImg));
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/",".").trim());
				// The order matters: getContent fills the article, get2 runs on the result, and
				// save stores it.
				ccr.getContent(news, ecoding);
				ccr.get2();
				ccr.save();
			}
		}
		Date dateEnd = new Date();

		dni.setThreadStopTime(dateEnd.toLocaleString());
		// Marks the run finished and persists its stop time.
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

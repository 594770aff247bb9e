/*
 * Downloads one day's issue whose listing URL is the configured front URL with {linkdate} replaced
 * by the news date. Each anchor marked pageLink on the listing is one page. For each page, the
 * page HTML is fetched, its page image and first PDF are saved when present, and every article
 * link in the dtwb cells is fetched and saved through one CatchContentRex per page. The run marks
 * dni as downloading before any fetch and downloaded at the end.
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

public class u5927u540cu665au62a520110413 extends InterfaceOfInfoDowloader {
	private String ecoding="utf-8";
	private Tools tools=new Tools();
	@Override
	public void run() {
		//========================================
		//设置开始时间到数据库
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		
		//url的前部分和日期的组合；
		String url=dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate());
		
		System.out.println("将要下载："+url);
		
		
		//获得当前html的编码如下，
		DetectEcoding de=new DetectEcoding();
		// The detected encoding is stored on dni and used for the listing fetch; each page and
		// article fetch detects its own.
		ecoding=de.getEcoding(url);
		dni.setEcoding(ecoding);
		
		String html="";
		try {
			
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("获取不到网址内容_______________" + url);
			return;
		}
		ArrayList<String> als = tools
		.getByREX(
				html,
				"<\\s*a[^<>]+pageLink[^<>]+>[^<>]+<\\s*/\\s*a\\s*>");
		
		for (int i = 0; i < als.size(); i++) {
			//分析一个版：
			//1 版面图片；2 pdf链接；3 版面名称；4 版面链接； 
		//5 含有新闻链接的列表：根据上面的位置找新闻的url；
			String pageImg="";
			String fordel="";
			String pagepdf="";
			String pdffordel="";
			
			String pageLinkUrl=als.get(i); 
			pageLinkUrl=pageLinkUrl.replaceAll("&nbsp;", "").replaceAll("\\s+", " ").trim();
			//版面链接
			LinkTag lt= tools.getLinkTagFromLinkStr(pageLinkUrl, url);
			//版面名称
			String pageName=lt.getAttribute("linktxt").replaceAll("\\s+", "").trim();
			// A half-width or full-width colon separates number from title: "第01版：要闻" becomes
			// "第01版(要闻)". A name without a colon just gains a trailing ")".
			pageName=pageName.replace(":", "(").replace("：", "(")+")";
			//版面链接
			String pageUrl=lt.getLink();
			String pageHtml="";
			try {
				pageHtml= tools.getContent(pageUrl, de.getEcoding(pageUrl));
			} catch (IOException e) {
				System.err.println("获取不到网址内容二二二二二二二" + pageUrl);
				continue;
			}
			//1 版面图片	
			pageImg=tools.getStrByREX(pageHtml, "<img[^<>]+pagepicmap[^<>]*>");
			// 拼好图片版面目录的路径
			fordel = getDni().getNewspaperconfig()
								.getImageLujingMoban().replace("{date}",
										getDni().getNewsDate().trim());
			// 接着替换pageNum
			fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin()
								.toPinyin(pageName.replace("(", "").replace(")", "")).trim());
			// 开始下载图片
			if(pageImg!=null && !pageImg.trim().equals("")){
				// The image is resolved against the page URL and saved only when the pagepicmap
				// img tag was found; a failed save is logged and the page's articles are still
				// processed.
				pageImg=tools.getSrcFromImgtag(pageImg, pageUrl);
				System.out.println("下载--->版面图片："+pageImg);
				try {
					tools.saveFile(pageImg, fordel, tools
							.getFileNameOfUrl(pageImg));
				} catch (IOException e) {
					System.err.println("获取版面图片下载失败________" + pageImg);
				}
			}
			
			//2 pdf下载，只取第一个pdf链接
			ArrayList<String> pdfl = new Tools().getByREX(pageHtml, "<\\s*a[^<>]+\\.pdf[^<>]+>");
			for (int z = 0; z < pdfl.size(); z++) {
				LinkTag pdflintag=tools.getLinkTagFromLinkStr(pdfl.get(z), pageUrl);
				pagepdf=pdflintag.getLink();
				break;
			}
			if(pagepdf!=null && !pagepdf.trim().equals("")){
				// PDFs go to the image directory with its /imagepage/ segment swapped for /bzpdf/,
				// so one template serves both.
				pdffordel=fordel.replace("/imagepage/", "/bzpdf/");
				System.out.println("下载--->pdf文件："+pagepdf);
				try {
					tools.saveFile(pagepdf, pdffordel, tools
							.getFileNameOfUrl(pagepdf));
				} catch (IOException e) {
					System.err.println("pdf下载失败________" + pagepdf);
				}
			}
			
			//3 要获取含有新闻链接的列表：根据上面的位置找新闻的url；
			
	
		ArrayList<String> contentAL=tools.getByREX(pageHtml,"<td[^<>]*>[^<>]*<a[^<>]*dtwb[^<>]*>.+?</td>");
		// Created once per page and reused for each article; ccr.news carries each article through
		// get2, the heading strip and save.
		CatchContentRex ccr = new CatchContentRex(this);
			//正文
		ccr.textREX="<div[^<>]*copytext[^<>]*>.+?<[^<>]*/[^<>]*div[^<>]*>";
		//二级标题，最后从正文里去掉
		ccr.xiaobiaoti2REX="<\\s*H[^<>]+align=center>[^<>]+<\\s*/\\s*H\\d+\\s*>";
//			每一个版分开处理，一个版的处理：
			for (int j = 0; j < contentAL.size(); j++) {
				//每一个新闻抓取了
				String linkStr=contentAL.get(j);
				// The anchor's opening tag is joined to the whole cell's plain text and a closing
				// tag, so any markup inside the cell is flattened into the title read below.
				linkStr=tools.getStrByREX(linkStr, "<\\s*a[^<>]+>")+tools.Html2Text(linkStr)+"</a>";
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);
				News news = new News();
				//版面名称
				news.setPageNum(pageName);
				//新闻的标题
				news.setTitle(ltp.getAttribute("linktxt"));
				//网址
				news.setWebSite(ltp.getLink());
				//版面图片（如果有的话）
				if(pageImg!=null &&!pageImg.trim().equals("")){
					// These fields are set whenever the file was found, whether or not its
					// download succeeded; local paths drop the first two characters of the
					// download directory.
					news.setPageImageNet(pageImg);
					// 版面的本地路径
					news.setPageImageLocal(fordel.substring(2) + "/"
							+ tools.getFileNameOfUrl(pageImg));
				}
				//pdf链接（有的话）
				if(pagepdf!=null && !pagepdf.trim().equals("")){
					news.setUrlOfPdf(pagepdf);
					news.setPagePdfLocal(pdffordel.substring(2) + "/"
							+ tools.getFileNameOfUrl(pagepdf));
					}
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
				
				//将news存入ccr的news中
				ccr.getContent(news, de.getEcoding(ltp.getLink()));
				String zuiZhongYeMianSource=ccr.htmlSource;
				// An empty article source ends the whole run, skipping the remaining articles and
				// pages and the final downloaded update.
				if(zuiZhongYeMianSource==null || zuiZhongYeMianSource.trim().equals("")){
					return;
				}
				
				ccr.get2();
				
				// Centred H headings, matched case-insensitively here, are cut from the body after
				// extraction, using the same shape as the subtitle pattern given to ccr.
				ccr.news.setNewsText(ccr.news.getNewsText().replaceAll("(?i)<\\s*H[^<>]+align=center>[^<>]+<\\s*/\\s*H\\d+\\s*>", ""));
				
				ccr.save();
				
			
			}
			
			
			
		}
	
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		//设置结束的进程状态
		dni.setFlag("downloaded");
		dns.udpate(dni);
		
	
	}

}

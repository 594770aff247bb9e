/*
 * Downloads one newspaper issue for the date held in dni: the index URL is built from the
 * configured front template, fetched, and each edition entry found there is walked. For each
 * edition page it saves the page image and the first PDF link when present. It then turns every
 * listed article link into a News object that CatchContentRex fills, completes with the author and
 * saves. The status flag is set to downloading before any fetch and to downloaded after all pages.
 * A failed index fetch or an empty article source returns early without that closing update.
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

public class u6587u6458u62a520110419 extends InterfaceOfInfoDowloader {
	/**
	 * Overwritten by the encoding detected for the index page, and the same value is then recorded
	 * on dni.
	 */
	private String ecoding = "utf-8";
	private Tools tools = new Tools();
	
	@Override
	public void run() {
		// 记下线程开始时间
		Date date = new Date();
		// The flag and start time are set and passed to dns.udpate before any network access.
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		
		// 网址url的拼接
		String url = dni.getNewspaperconfig()
				.getPageUrlfront().replace("{linkdate}",dni.getNewsDate());
		System.out.println("将要下载：" + url);
		
		// 判断编码 根据返回的网页内容 获取 真正的编码
		DetectEcoding de = new DetectEcoding();
		// Only the index page uses this detected encoding; each edition page and each article link
		// gets its own detection further down.
		ecoding = de.getEcoding(url);
		dni.setEcoding(ecoding);
		
		String html = "";
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("获取不到网址内容_______________" + url);
			// Without the index there is nothing to walk, so run ends here and the flag stays
			// downloading.
			return;
		}
		
		// 取出所有版次条目
		ArrayList<String> als = tools.getByREX(html, "<\\s*li[^<>]+banci[^<>]*>.+?<\\s*/\\s*li\\s*>");

		for (int i = 0; i < als.size(); i++) {
			String pageImg = "";
			String fordel = "";
			String pagepdf = "";
			String pdffordel = "";
			
			
			String pageLinkUrl = als.get(i);
			// 去掉标题中的空格
			pageLinkUrl = pageLinkUrl.replaceAll("&nbsp;", "").replaceAll("\\s+", " ").trim();
			// Only the opening anchor tag is kept, and a fixed text plus a closing tag are
			// appended so getLinkTagFromLinkStr receives a complete anchor; only its link is used,
			// because the page name comes from the full entry text below.
			pageLinkUrl = tools.getStrByREX(pageLinkUrl, "<\\s*a[^<>]+>") + "wkq </a>";
			
			LinkTag lt = tools.getLinkTagFromLinkStr(pageLinkUrl, url);
			

			// 版面标题
			String pageName = tools.Html2Text(als.get(i)).replaceAll("((\\[)|(\\]))", "");
			pageName = pageName.replaceAll("((\\[)|(\\])|(\r)|(\n)|(\\s+))", "").trim();
			// Example: entry text "[第01版：要闻]" loses its brackets and whitespace, then the
			// full-width colon becomes "(" and ")" is appended, giving "第01版(要闻)".
			pageName = pageName
								.replace(":", "(")
								.replace("：", "(") + ")";
			
			// 当前版面的地址
			String pageUrl = lt.getLink();
			
			String pageHtml = "";
			try {
				pageHtml = tools.getContent(pageUrl, de.getEcoding(pageUrl));
			} catch (IOException e) {
				System.err.println("获取不到网址内容二二二二二二二" + pageUrl);
				// A failed edition page skips only that edition, and the loop goes on with the
				// next entry.
				continue;
			}
			
			// 获取版面图片
			// 根据地址模板拼接、截取
			pageImg = tools.getStrByREX(pageHtml, "<img[^<>]+pagePicMap[^<>]*>");
			fordel = getDni().getNewspaperconfig()
			         .getImageLujingMoban().replace("{date}",
			        		 getDni().getNewsDate().trim());//后缀拼接完全
			// The whole "{pageNum}/{webSite}" segment becomes one folder named by the pinyin of
			// the page name without parentheses; the PDF folder below is derived from this same
			// path.
			fordel = fordel.replace("{pageNum}/{webSite}"
			        		,new hanzi2pinyin().toPinyin(pageName.replace("(","")
			        				.replace(")","")).trim());
			// 若不存在图片，那么不做任何操作
			if(pageImg!=null && !pageImg.trim().equals("")) {
				// Reached only when an image tag matched; its src is resolved against the edition
				// URL, and a failed save is only logged.
				pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
				
				System.out.println("下载--->版面图片：" + pageImg);
				try {
					tools.saveFile(pageImg, fordel,tools.getFileNameOfUrl(pageImg));
				} catch (IOException e) {
					System.err.println("获取版面图片下载失败________" + pageImg);
				}				
			}
			// 下载PDF文件（只取第一个pdf链接）
			ArrayList<String> pdfl = new Tools().getByREX(pageHtml,
					"<\\s*li\\s*>[^<>]+<\\s*a[^<>]+.pdf[^<>]*>");
			if (pdfl.size() > 0) {
				// Only the first matching list item is used; its anchor is cut out and its link
				// resolved against the edition URL.
				pagepdf = tools.getStrByREX(pdfl.get(0), "<\\s*a[^<>]+.pdf[^<>]*>");
				LinkTag pdflintag = tools.getLinkTagFromLinkStr(pagepdf,pageUrl);
				pagepdf = pdflintag.getLink();
			}
			// 若不存在pdf，那么不做任何操作
			if(pagepdf!=null && !pagepdf.trim().equals("")) {
				// If the template holds no "/imagepage/" segment, the PDF folder equals the image
				// folder.
				pdffordel = fordel.replace("/imagepage/", "/bzpdf/");
				System.out.println("下载--->pdf文件：" + pagepdf);
				try {
					tools.saveFile(pagepdf, pdffordel, tools.getFileNameOfUrl(pagepdf));
				} catch (IOException e) {
					System.err.println("pdf下载失败________" + pagepdf);
				}
			}
			// 取得本页内所有新闻列表(此处只是取新闻标题和内容页html地址数据)
			ArrayList<String> contentAL = tools.getByREX(pageHtml,
			 "<\\s*li[^<>]*>[^<>]*<\\s*a[^<>]*>[^<>]*<\\s*/\\s*a\\s*>[^<>]*<\\s*/\\s*li\\s*>");

			//CatchContentRex是捕捉正文的类
			CatchContentRex ccr = new CatchContentRex(this);
			//设置内容的正则
			ccr.textREX = "<!--enpcontent-->.+?<!--/enpcontent-->";
			
			// 遍历版面内所有新闻条目
			for (int j = 0; j < contentAL.size() ; j++) {
				String linkStr = contentAL.get(j);
				
				linkStr = tools.getStrByREX(linkStr, "<\\s*a[^<>]*>[^<>]*<\\s*/\\s*a\\s*>");
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);
				News news = new News();
				// 版面标题
				news.setPageNum(pageName);
				// 正文标题
				news.setTitle(ltp.getAttribute("linktxt"));
				// Holds the resolved article link, which is also the URL whose encoding is
				// detected for the content fetch.
				news.setWebSite(ltp.getLink());
				// 版面图片地址（只要版面内有正文，就把版面图片地址填上）
				if(pageImg!=null && !pageImg.trim().equals("")) {
					news.setPageImageNet(pageImg);
					// The stored local path drops the first two characters of the folder, then
					// appends the file name taken from the image URL.
					news.setPageImageLocal(fordel.substring(2) + "/" + tools.getFileNameOfUrl(pageImg));
				}
				//取PDF版本的网址
				if(pagepdf!=null && !pagepdf.trim().equals("")) {
					news.setUrlOfPdf(pagepdf);
					news.setPagePdfLocal(pdffordel.substring(2) + "/" + tools.getFileNameOfUrl(pagepdf));
				}
				//设置新闻的日期
				news.setDate((dni.getNewsDate()).replace("-",".").replace("/",".").trim());
				
				//保存正文除作者外的内容都为news的内容，还有news里的日期。					
				ccr.getContent(news,de.getEcoding(ltp.getLink()));
				
				// 取不到正文页面源码时结束抓取
				String zuiZhongYeMianSource = ccr.htmlSource;
				// An empty source after getContent ends the whole run, skipping the remaining
				// articles and editions as well as the closing status update.
				if(zuiZhongYeMianSource==null || zuiZhongYeMianSource.trim().equals("")){
					return;
				}
				 
				//获取作者
				ccr.get2();
				//保存正文到数据库中
				ccr.save();															
				
			}
		}
		
		// 记下程序完成的时间
		Date dateEnd = new Date();
		
		// Reached after all editions are walked; the stop time and the downloaded flag go through
		// dns.udpate.
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
		
	}

}

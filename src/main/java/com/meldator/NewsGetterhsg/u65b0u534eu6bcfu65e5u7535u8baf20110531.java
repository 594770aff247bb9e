/*
 * Downloads one day's issue of a newspaper whose index page lists each printed page in a table
 * row. run first marks the dni record as downloading and saves it through dns. It then fetches the
 * index and, for every page row, downloads the page image and PDF into folders built from the
 * configured template. Each article linked from that page gets a News, which a per-page
 * CatchContentRex fills, trims and saves. A failed index or page fetch returns before the final
 * update, so the record keeps the downloading flag.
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

/**
 * 新华每日电讯 专用下载插件
 */
public class u65b0u534eu6bcfu65e5u7535u8baf20110531 extends InterfaceOfInfoDowloader {
	
	//解码 用这个：ecoding   那个保存网页的，可以不取解码 
	private String ecoding="utf-8";
	
	private Tools tools=new Tools();
	
	@Override
	public void run() {
		
		//为保存到数据库做准备，先设置参数
		Date date=new Date();
		// The in-progress flag and start time are persisted before any network work begins.
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni); //数据库中添加需要处理的报纸
		
		
		// Date separators are stripped before substitution, e.g. "2011-05-31" fills {linkdate} as
		// "20110531".
		String url=dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate().replace("-", "").replace("/", ""));
		System.out.println("将要下载："+url);
		DetectEcoding de=new DetectEcoding();
		de.setUrl(url);
		// The encoding is detected once from the index page and reused for the page fetches and
		// for ccr.getContent.
		ecoding=de.getEcoding();
		//保存到dni中
		dni.setEcoding(ecoding);		
		
		String html=null;
		try {
			html=tools.getContent(url, ecoding);
		} catch (IOException e1) {
			//找不到，就不管了
			System.out.println("无法从这个网址获取任何内容："+url);
			return ;
		}
		
		//先找到各个版的链
		ArrayList<String>iframe=tools.getByREX(html, "<[^>]+height=[^>]*22[^>]*#ebebeb[^>]*>.+?<\\s*a[^>]+pdf[^>]*>");
		// Each match spans one page row, from the 22-high #ebebeb cell through its pdf link; both
		// the page link and the PDF link are later cut from this same match.
		for(int i=0;i<iframe.size();i++){
			String ifstr=tools.getStrByREX(iframe.get(i), "<\\s*a[^>]+htm[^>]+>.+?<\\s*/a\\s*>");
			// Relative links are resolved against the index URL. The page name comes from the
			// linktxt attribute, e.g. "01:Front" becomes "第01版(Front)".
			LinkTag lt=tools.getLinkTagFromLinkStr(ifstr, url);
			//版的地址	
			String pageurl=lt.getLink();
			//版的名字
			String pageName="第"+lt.getAttribute("linktxt").replace(":", "版(")+")";
			
			//取这个页的内容。
			String pageHtml=null;
			try {
				pageHtml=tools.getContent(pageurl, ecoding);
			} catch (IOException e) {
				e.printStackTrace();
				System.err.println("无法从该地址获取到任何内容url："+pageurl);
				// A page that cannot be fetched ends the whole run, skipping the remaining pages.
				return ;
			}
			
			String pageImg="";
			//取pageImg
			ArrayList<String> sl = new Tools().getByREX(pageHtml,
					"<\\s*img\\s*[^<>]+#PageMap[^<>]*>");
			// Only the last matching PageMap image is kept; with no match, "" reaches
			// getSrcFromImgtag.
			for(int z=0;z<sl.size();z++){
				pageImg=sl.get(z);
			}
			pageImg=tools.getSrcFromImgtag(pageImg, pageurl);
			//下载它，先拟合个folder
			String fordel=getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}", getDni().getNewsDate().trim());
			// The page segment of the folder is the pinyin of the page name with its parentheses
			// removed.
			fordel=fordel.replace(
					"{pageNum}/{webSite}",
					new hanzi2pinyin().toPinyin(
							pageName.replace("(", "").replace(")", "")).trim());
							
			//下载和保存pageImg 
			System.out.println("下载图片："+pageImg);
			try {
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
			} catch (IOException e) {
				// A failed image save is only logged, and processing of the page continues.
				System.err.println("版面图片下载失败.."+pageImg);
			}
			
			//取pdfURL
			String pdfstr=tools.getStrByREX(iframe.get(i), "<\\s*a[^>]+pdf[^>]+>");
			LinkTag pdflt=tools.getLinkTagFromLinkStr(pdfstr, url);
			String pdfurl=pdflt.getLink();
			//下载它
			String pdffordel=fordel.replace("/imagepage/", "/bzpdf/");
			// The PDF folder is the image folder with "/imagepage/" swapped for "/bzpdf/".
			System.out.println("下载pdf："+pdfurl);
			try {
				tools.saveFile(pdfurl, pdffordel, tools.getFileNameOfUrl(pdfurl));
			} catch (IOException e) {
				System.err.println("pdf下载失败.."+pdfurl);
			}
			
			
			//下载它的文章
			ArrayList<String> alss=tools.getByREX(pageHtml, "<\\s*a[^>]+bb[^>]+blank[^>]*>.+?<\\s*/a\\s*>");
			// One extractor per page carries the regexes for the body, two subtitle lines and the
			// author.
			CatchContentRex ccr=new CatchContentRex(this);
			ccr.textREX="<[^>]+oldcontenttext[^>]+>.+?<\\s*/script\\s*>";
			ccr.xiaobiaoti1REX="<!--引题-->.+?</td>";
			ccr.xiaobiaoti2REX="<!--肩题-->.+?</td>";
			ccr.zuozheREX="<!--作者-->.+?</td>";
			
			for(int j=0;j<alss.size();j++){
				String linkStr=alss.get(j);
				LinkTag ltp=tools.getLinkTagFromLinkStr(linkStr, pageurl);
				
				News news=new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt").trim());
				news.setWebSite(ltp.getLink());
				news.setPageImageNet(pageImg);
				// substring(2) drops the first two characters of the folder, so "./img/x" would be
				// stored as "img/x".
				news.setPageImageLocal(fordel.substring(2)+"/"+tools.getFileNameOfUrl(pageImg));
				news.setUrlOfPdf(pdfurl);
				news.setPagePdfLocal(pdffordel.substring(2)+"/"+tools.getFileNameOfUrl(pdfurl));
				// Separators become dots, e.g. "2011-05-31" becomes "2011.05.31".
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
				
				// getContent and then get2 must both run before ccr.news holds the text read
				// below.
				ccr.getContent(news, ecoding);
				ccr.get2();
				
				//全文选出来之后，还要处理下，把开头的处理下 
				String zhengwen=ccr.news.getNewsText();
				//找到真正的文章正文开始位置
				String rex="(?i)<[^>]+oldcontenttext[^>]+>.+?<DIV>\\s*&nbsp;\\s*</DIV>";
				// This case-insensitive match covers the oldcontenttext tag through the first
				// empty &nbsp; DIV, and that leading block is removed from the body.
				String zhengwenrex=tools.getStrByREX(zhengwen, rex);
				
				// If nothing matched, the replace throws, and the catch restores the untrimmed
				// text.
				try{
					zhengwen=zhengwen.replace(zhengwenrex, "");
				}catch(Exception e){
					zhengwen=ccr.news.getNewsText();
				}
				ccr.news.setNewsText(zhengwen);
				
				ccr.save();
			}
		}
		

		// The stop time and downloaded flag are written only when every page was processed.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni); // 数据库中更新处理成功的 报纸
	}

}

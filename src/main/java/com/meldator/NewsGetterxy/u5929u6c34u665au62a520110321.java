/*
 * Downloads one dated newspaper edition and hands each article to CatchContentRex. It first
 * records a "downloading" status and start time through dns.udpate and fills the date into the
 * front-page URL template. It then detects the page encoding, fetches the front page and follows
 * its iframe to a list of page links. For each page it saves the page image and the PDF, then
 * fills a News record for each article link and has CatchContentRex fetch and save it. Afterward
 * it records a "downloaded" status and stop time.
 */
package com.meldator.NewsGetterxy;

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

public class u5929u6c34u665au62a520110321 extends InterfaceOfInfoDowloader{
	private String ecoding="utf-8";
	private Tools tools = new Tools();
	@Override
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// Separators are stripped from the date before it fills {linkdate}, so "YYYY-MM-DD" or
		// "YYYY/MM/DD" becomes "YYYYMMDD".
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}",dni.getNewsDate().replace("-", "").replace("/", "")) ;
		System.out.println("将要下载："+url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		// The detected encoding replaces the "utf-8" default and is reused for every later fetch:
		// the iframe, each page and each article.
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);
		String html=null;
		try {
			 html = tools.getContent(url,ecoding);
		} catch (IOException e1) {
			System.out.println("无法从这个网址获取任何内容："+url);
		}
		// 版面列表在 iframe 中，借用 img 标签解析其 src
		String iframe = tools.getStrByREX(html, "<\\s*iframe[^<>]+>[^<>]+</iframe>");
		// Renaming the tag to img lets getSrcFromImgtag read the iframe's src and resolve it
		// against the front-page URL.
		String ifstr =iframe.replace("iframe", "img");
		String ifurl=tools.getSrcFromImgtag(ifstr,url);
		String ifhtml=null;
		try {
			ifhtml = tools.getContent(ifurl,ecoding);
		} catch (IOException e1) {			
			e1.printStackTrace();
		}
		
		ArrayList<String> al =tools.getByREX(ifhtml,"<\\s*a\\s+[^<>]+blank\">[^<>]+</A>");
        for(int y=0;y<al.size();y++){	
			
        	LinkTag lt =tools.getLinkTagFromLinkStr(al.get(y), ifurl);
        	// A linktxt of "A:B" becomes "第A(B)", and that value is stored as each article's page
        	// number.
        	String pageName ="第" +lt.getAttribute("linktxt").replace(":", "(")+")";
        	String pageUrl =lt.getLink();
        	System.out.print("pageUrl=="+pageUrl);
		    
        	String pageHtml = null;
        	try {
        		pageHtml  =tools.getContent(pageUrl, ecoding);
			} catch (IOException e) {				
				e.printStackTrace();
			}
			
        	// 取最后一个匹配的版面图片
        	String pageImg="";		
        	ArrayList<String> sl =new Tools().getByREX(pageHtml, "<\\s*img\\s*[^<>]+#PageMap[^<>]*>");
        	for (int z = 0; z < sl.size(); z++) {
        		pageImg = sl.get(z);
			}		
        	
        	pageImg = tools.getSrcFromImgtag(pageImg,pageUrl);
        	//下载版面图片
        	String fordel=getDni().getNewspaperconfig().getImageLujingMoban();
        	fordel=fordel.replace("{date}", getDni().getNewsDate().trim());
        	// The parentheses are removed before the pinyin conversion, and the result replaces
        	// the literal "{pageNum}/{webSite}" text in the folder template.
        	fordel = fordel.replace("{pageNum}/{webSite}",new hanzi2pinyin().toPinyin(
        			pageName.replace("(", "").replace(")", ""))
        			.trim());
		    
		    System.out.println("下载图片："+pageImg);
			try {
				tools.saveFile(pageImg,fordel,tools.getFileNameOfUrl(pageImg));
			} catch (IOException e) {
				System.err.println("版面图片下载失败.."+pageImg);
			}
			
			String pagepdf=
				new Tools().getStrByREX(pageHtml, "<\\s*a\\s*[^<>]+\\.pdf[^<>]*>.+?<\\s*/\\s*a\\s*>");
			
			
			//下载pdf
			LinkTag pdflt =tools.getLinkTagFromLinkStr(pagepdf, pageUrl);
		    String pdfurl =pdflt.getLink();
		    // The PDF folder is the image folder with "/imagepage/" swapped for "/bzpdf/", so both
		    // keep the same date and page parts.
		    String pdffordel=fordel.replace("/imagepage/", "/bzpdf/");
		    		
		    System.out.println("下载pdf："+pagepdf);
			try {
				tools.saveFile(pdfurl,pdffordel,tools.getFileNameOfUrl(pdfurl));
			} catch (IOException e) {
				System.err.println("pdf下载失败.."+pdfurl);
			}
			
		ArrayList<String> alss =tools.getByREX(pageHtml,"<\\s*a\\s*[^<>]+blank\">[^<>]*</a>");
		CatchContentRex cc=new CatchContentRex(this);
		// textREX is set once per page, before any get call, so every article on the page uses the
		// same body pattern.
		cc.textREX="<table border=\"0\" align=\"center\"[^<>]+>.+?<BR>\\s*</SPAN>";
		for(int j=0;j<alss.size();j++){
			String linkStr = alss.get(j);
			LinkTag ltp=tools.getLinkTagFromLinkStr(linkStr, pageUrl);
			News news = new News();
			news.setPageNum(pageName);// 版面号
			news.setTitle(ltp.getAttribute("linktxt").trim());//拿链接里面的标题
			news.setWebSite(ltp.getLink());
			news.setPageImageNet(pageImg);
		    // substring(2) drops the first two characters of the folder path before the file name
		    // is appended.
		    news.setPageImageLocal(fordel.substring(2)+"/"+tools.getFileNameOfUrl(pageImg));// 版面图片
		    news.setUrlOfPdf(pdfurl);
		    news.setPagePdfLocal(pdffordel.substring(2)+"/"+tools.getFileNameOfUrl(pdfurl));
		    // The date is stored with dots as separators, so "YYYY-MM-DD" becomes "YYYY.MM.DD".
		    news.setDate(dni.getNewsDate().replace("-",".").replace("/",".").trim());
		    
			
			// get fills the News from the article link using the detected encoding, and save must
			// follow it to store that result.
			cc.get(news,ecoding);			
			cc.save();			
		}		    
	    }
		
		// The stop time and "downloaded" flag are written only after every page has been
		// processed.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());//结束时间
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

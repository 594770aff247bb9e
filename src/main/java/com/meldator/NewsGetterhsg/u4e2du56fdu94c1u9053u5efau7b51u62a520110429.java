/*
 * Downloads one dated edition: for each page it saves the page image and the PDF, then every
 * article on that page. Page links come from a div region of the front page. Each page then gives
 * one image, one PDF and a second div region that lists the article links. Within a page, one
 * CatchContentRex and one News object are reused, so each article overwrites the previous
 * article's fields before cc.save stores them. A failed fetch of the front page or of any page
 * returns from run at once, and the final "downloaded" status update is skipped.
 */
package com.meldator.NewsGetterhsg;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

public class u4e2du56fdu94c1u9053u5efau7b51u62a520110429 extends InterfaceOfInfoDowloader {
	 
	private String ecoding="utf-8";
	private Tools tools =new Tools();
	
	@Override
	public void run() {
		   Date  date =new Date();
		   dni.setFlag("downloading");
		   dni.setThreadStartTime(  date.toLocaleString()  ); 
		   dns.udpate(dni);
		
		// The news date goes into the template as stored, with its separators kept.
		String  url  =dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate()) ;
		     System.out.println("将要下载："+url);			
	 
		 		String html =null;
		try {
			// The encoding is never detected here, so every fetch uses utf-8.
			html =tools.getContent(url, ecoding );
		} catch (IOException e) {
			System.out.println("无法从这个网址获取任何内容："+url);
			return;
		}
		 String   alk =tools.getStrByREX(html, "<\\s*div[^>]+610.+?<\\s*/table\\s*>\\s*<\\s*/div\\s*>"  );
		// Only anchors that start with an id attribute, inside the div region matched above, count
		// as page links.
		ArrayList<String> al =tools.getByREX(alk,  "<\\s*a\\s*id.+?<\\s*/a\\s*>"         );
		for(  int  y=0; y<al.size(); y++  ) {
			LinkTag  lt =  tools.getLinkTagFromLinkStr(  al.get(y), url ) ;
			String pageUrl =lt.getLink(); 
			// The full-width colon becomes "(", and after ")" is appended, "第01版：要闻" becomes
			// "第01版(要闻)".
			String pageName =lt.getAttribute("linktxt").replace("：", "(").replace("&nbsp;", "");
			pageName=pageName+")";
			String pageHtml =""; 
		try {
			  pageHtml =tools.getContent(pageUrl, ecoding);
		} catch (IOException e) {
	      e.printStackTrace();
	      System.out.println("无法从这个网址获取任何内容："+pageUrl);
              	// Returning here abandons the remaining pages and skips the end-of-run status
              	// update.
              	return;
		}
			ArrayList<String> sl =  new  Tools().getByREX(pageHtml, "<\\s*img\\s*[^<>]+#PagePicMap[^<>]*>");
		String   pageImg="";
		// The last matching img tag wins, and pageImg stays empty if none matches.
		for(int z=0;z<sl.size();z++) {
			pageImg=sl.get(z);
		}
			pageImg=tools.getSrcFromImgtag(pageImg, pageUrl);
			String fordel =getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}",getDni().getNewsDate().trim() ); 
			fordel =fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", ""))  .trim() );		
			System.out.println("下载图片："+pageImg);
			try {
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg) );
			} catch(IOException e) {
				System.err.println("版面图片下载失败.."+pageImg)   ;
			}
			
			// The first anchor containing "pdf" is taken, and it is resolved against the
			// front-page URL, not pageUrl.
			String pagepdf=  new  Tools().getStrByREX(pageHtml  ,  "<\\s*a[^>]+pdf.+?<\\s*/a\\s*>");
			LinkTag pdflt =tools.getLinkTagFromLinkStr(pagepdf, url);
			String pdfurl =   pdflt.getLink(); 
			 // The PDF folder is the image folder with "/imagepage/" swapped for "/bzpdf/".
			 String pdffordel =  fordel.replace("/imagepage/", "/bzpdf/"); 
		System.out.println("下载pdf："+pdfurl);
			try {
				tools.saveFile(pdfurl, pdffordel, tools.getFileNameOfUrl(pdfurl) );
			} catch(IOException e) {
				System.err.println("pdf下载失败.."+pdfurl)   ;
			}
			
				String alks=tools.getStrByREX(pageHtml,  "<\\s*div[^>]+170.+?<\\s*/table\\s*>\\s*<\\s*/div\\s*>"  );
				// Article links are every anchor inside the second div region.
				ArrayList<String> alss = tools.getByREX(alks,  "<\\s*a\\s*.+?<\\s*/a\\s*>" 	 );
		
		// Built once per page and reused across every article of that page.
		CatchContentRex cc =  new CatchContentRex(this);
		News  news =new News();
		cc.textREX="<td[^>]+center[^>]+font6[^>]*>.+?<[^>]+文章部分结束[^>]+>";
		cc.xiaobiaoti1REX ="<founder-subtitle>.+?</founder-subtitle>";
		cc.xiaobiaoti2REX="<founder-introtitle>.+?</founder-introtitle>";
		cc.zuozheREX="<founder-author>.+?</founder-author>";
		for(int j=0; j<alss.size(); j++  ) { 
			String linkStr =alss.get(j);
			LinkTag  ltp =tools.getLinkTagFromLinkStr(linkStr, url);

			 
			news.setPageNum( pageName ); 
			news.setTitle( ltp.getAttribute("linktxt").trim()  );
			news.setWebSite(   ltp.getLink() ); 
			news.setPageImageNet(pageImg);
			news.setPageImageLocal(fordel.substring(2)+"/"+tools.getFileNameOfUrl(pageImg)) ;
			news.setUrlOfPdf(pdfurl);
			// As with the image, the first two characters of the folder path are dropped.
			news.setPagePdfLocal(pdffordel.substring(2)+"/"+tools.getFileNameOfUrl(pdfurl))   ;	
			news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim() );
			// getContent runs before get2, and both must finish before the text is read back from
			// cc.news.
			cc.getContent(news, ecoding);
			cc.get2();
			// strip inline resource images from the article text
			String  newstext =cc.news.getNewsText().replaceAll("<img[^>]+res[^/>]*>", "");
			cc.news.setNewsText(newstext);
			cc.save();
		}
	
		}
		    // The stop time and "downloaded" flag are stored only when every page was fetched.
		    Date  dateEnd =new Date();
			   dni.setThreadStopTime (    dateEnd.toLocaleString()  ); 
			   dni.setFlag("downloaded");
			   dns.udpate(dni);
	}
	 
	 
	

}

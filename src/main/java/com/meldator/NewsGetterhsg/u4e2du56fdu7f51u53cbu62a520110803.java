/*
 * Downloads one day's issue edition by edition and saves each edition's page image and articles.
 * It fills the index URL with the unmodified issue date and fetches it. It then takes the anchors
 * of the edition list block and fetches each edition page. The edition image is saved under a
 * directory built from a path template, and every article anchor on the page goes through a
 * CatchContentRex. Start and end status go to the shared task record dni. A failed edition fetch
 * skips only that edition, and a failed image download is only logged.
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
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class u4e2du56fdu7f51u53cbu62a520110803 extends InterfaceOfInfoDowloader {
	private String  ecoding ="utf-8";
	private Tools tools =new Tools() ;
	public  String  dataString="";
	@Override
	public void run() {
		Date date =new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		
		dataString=dni.getNewsDate();
		String url =dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dataString);
		System.out.println("将要下载："+url) ;
		DetectEcoding de = new DetectEcoding();
		ecoding= de.getEcoding(url);
		
		dni.setEcoding(ecoding); 
		 
		String html ="" ; 
		try {
			html=   tools.getContent(url, ecoding);		
		} catch (IOException e) {
			System.err.println("获取不到网址内容_______________"+url)  ;
			return ;
		}
	// Only the first match is used. Its greedy middle means it reaches the last closing div that
	// follows a ul.
	String htmls =tools.getStrByREX(html, "<div[^>]+w246 fl[^>]*>.+<ul>.+?</div>");
	Document doc =Jsoup.parse(htmls); 
	Elements als =doc.getElementsByTag("a"); 
	for( int i=0; i<als.size(); i++) {
		Element el =als.get(i);
		// The edition name is the anchor's plain text with ASCII and full-width colons removed.
		String pageName =tools.Html2Text(el.outerHtml()).replace(":", "").replace("：", "");
		System.out.println("获取到的版次名称："+pageName);
		String  pageImg="";
		String fordel ="";
		LinkTag lt =tools.getLinkTagFromLinkStr(el.outerHtml(), url);
		
		String pageLinkUrl =lt.getLink() ; 
		String pageUrl=pageLinkUrl;
		String pageHtml = "";
		try {
			// Each edition page gets its own encoding detection instead of reusing the index
			// page's encoding.
			pageHtml =    tools.getContent(pageUrl,de.getEcoding(pageUrl));
		} catch (IOException e) {
			System.err.println("获取不到网址内容二二二二二二二"+pageUrl)  ;
			continue ; 
		}
		
		
            pageImg =tools.getStrByREX(pageHtml , "<img[^>]+#PagePicMap[^>]*>"); 
			 
			// The directory template gets the trimmed date for {date}. Its combined
			// {pageNum}/{webSite} token is replaced by the pinyin of the edition name with
			// parentheses removed.
			fordel= getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}",getDni().getNewsDate().trim() ); 
			fordel =fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", ""))  .trim() );
			if  (pageImg!=null && !pageImg.trim().equals("")){
			pageImg=tools.getSrcFromImgtag(pageImg, pageUrl);
		   
			System.out.println("下载--->版面图片："+pageImg)  ;
			try {
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg) );
			} catch(IOException e) {
				System.err.println("获取版面图片下载失败________"+pageImg)  ;
			}
			
			}
		
			
		// Article links are anchors that wrap an inline-styled div holding only text.
		ArrayList<String> contentAL =tools.getByREX(pageHtml, "<a[^>]+>\\s*<div[^>]+display:inline[^>]+>[^>]+?</div>\\s*</a>") ;
		
		CatchContentRex ccr =new CatchContentRex(this);
		ccr.textREX ="<h5>.+?</founder-content>" ;
		ccr.xiaobiaoti1REX ="<h3.+?h3>";
		
		for(int j=0; j<contentAL.size(); j++) {
			 
			LinkTag ltp =tools.getLinkTagFromLinkStr(contentAL.get(j),pageUrl );
			News news =new News();
			news.setPageNum(pageName);
			news.setTitle(ltp.getAttribute("linktxt"));
			news.setWebSite(ltp.getLink());
			if  (pageImg!=null && !pageImg.trim().equals("")){ 
			news.setPageImageNet(pageImg);
			// The stored local path drops the directory's first two characters and then appends
			// the image file name.
			news.setPageImageLocal(fordel.substring(2) + "/"+tools.getFileNameOfUrl(pageImg));
			}
			news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim()  );
			// Encoding is detected again for each article URL before its content is fetched.
			ccr.getContent(news,  de.getEcoding(ltp.getLink()) );
			String zuiZhongYeMianSource =ccr.htmlSource; 
			// An empty article source returns from run, skipping all later editions and the final
			// status update.
			if(zuiZhongYeMianSource==null||zuiZhongYeMianSource.trim().equals(""))  return;
			ccr.get2();
			ccr.save();
			
		}
	}
	
		
		Date dateEnd =new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
		
		
	}
	}

/*
 * Downloads one day's issue of a newspaper and saves its articles. It marks the shared task record
 * dni as downloading, fills the front-page URL template with the issue date, detects the page
 * encoding and fetches the page. The page is split by regex into one table block per edition. Each
 * anchor in a block becomes a News that a CatchContentRex fetches, parses with this class's body
 * and subtitle patterns, and saves. The task is then marked downloaded with a stop time.
 */
package com.meldator.NewsGetterhsg;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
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

public class u4e2du56fdu7ea2u5341u5b57u62a5u7535u5b50u62a520110803  extends  InterfaceOfInfoDowloader {
	private String  ecoding ="utf-8";
	public  String  dataString="";

	private Tools tools =new Tools() ;

	@Override
	public void run() {
		Date date =new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		
		// Slashes in the stored date become hyphens, so a/b/c fills {linkdate} as a-b-c.
		dataString=dni.getNewsDate().replace("/", "-");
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
	// Each match is one edition's block, running from its marked cell to the first closing table
	// tag after it.
	ArrayList<String> hts =tools.getByREX(html, "<td[^>]+baokan_banshi STYLE11[^>]*>.+?</table>") ;
	 
	for( int i=0; i<hts.size(); i++ ) {
		String htmls =hts.get(i);
		String pageName =tools.getStrByREX(htmls, "第[^>]+版"); 
		Document doc =Jsoup.parse(htmls);  
		Elements als =doc.getElementsByTag("a"); 
		// One extractor per edition is reused for all of that edition's links. Its patterns select
		// the article body and the subtitle.
		CatchContentRex ccr=new CatchContentRex(this); 
		ccr.textREX = "<span[^>]+tt_word[^>]*>.+?</p>\\s*</td>" ;
		ccr.xiaobiaoti1REX ="<div[^>]+STYLE17[^>]*>.+?</div>" ;
		for(int j=0; j<als.size(); j++) {
			Element el =als.get(j);
			// Turns the anchor markup into a link with an absolute address, using the front-page
			// URL as the base for relative hrefs.
			LinkTag lt=tools.getLinkTagFromLinkStr(el.outerHtml(), url);
			News news=new News(); 
			
			news.setPageNum(pageName);
			news.setWebSite(lt.getLink() );
			news.setTitle(lt.getAttribute("linktxt"));
			news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim()  );
			ccr.getContent(news, ecoding);
			String zuiZhongYeMianSource =ccr.htmlSource; 
			// An empty article source ends the whole run here, so the remaining links and the
			// final status update are skipped.
			if(zuiZhongYeMianSource==null||zuiZhongYeMianSource.trim().equals("") ) return;
			 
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

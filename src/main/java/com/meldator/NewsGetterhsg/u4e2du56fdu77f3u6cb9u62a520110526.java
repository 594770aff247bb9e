/*
 * Downloads one dated newspaper edition and saves its articles. It fills the configured front-page
 * URL with the news date, with dashes and slashes removed, and detects the page encoding. It then
 * splits the page into blocks with a regex and follows every link in each block. For each linked
 * page it saves the last map-linked image and hands a News record to CatchContentRex, which
 * fetches and saves the article. The shared dni record is marked "downloading" at the start and
 * "downloaded" at the end, and each change is pushed through dns; if the front page cannot be
 * fetched, run returns with the flag still "downloading".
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

public class u4e2du56fdu77f3u6cb9u62a520110526  extends  InterfaceOfInfoDowloader {
	private String  ecoding ="utf-8";
	private Tools tools =new Tools() ;
	
	@Override
	public void run() {
		Date date =new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		
		
		String url =dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate().replace("-", "").replace("/","") );
		System.out.println("将要下载："+url);
		// The detected encoding replaces the utf-8 default and is recorded on dni, so every later
		// fetch in this run uses it.
		DetectEcoding de=new DetectEcoding(); de.setUrl(url); ecoding=de.getEcoding();  dni.setEcoding(ecoding);
		String  html=null;
		try {
			html =tools.getContent(url,ecoding);
		} catch (IOException e) {
			System.out.println("无法从这个网址获取任何内容："+url);
			return;
		}
		ArrayList<String> al =tools.getByREX(html, "<[^>]+147[^>]+yw14[^>]+>.+?</a></td></tr></table>"  );
		System.out.println("版面的个数："+al.size());
		for(int y=0; y<al.size(); y++) {
			String pageName =tools.getStrByREX(al.get(y), "<[^>]+147[^>]+yw14[^>]+>.+?<\\s*/td\\s*>");
			// Each whitespace run in the block's text becomes "版(", with "第" in front and ")" at
			// the end, so a block reading "1 要闻" yields "第1版(要闻)".
			pageName="第"+tools.Html2Text(pageName).replaceAll("\\s+", "版(")+")";
			ArrayList<String> alu =tools.getByREX(al.get(y), "<\\s*a[^>]+>.+?<\\s*/a\\s*>" );
			
			for(int i=0;i<alu.size();i++) {
			
			// The link is resolved against the front-page URL.
			LinkTag lt =tools.getLinkTagFromLinkStr(alu.get(i), url);
			String pageUrl=lt.getLink();
			String pageHtml ="";
			try {
					pageHtml =tools.getContent(pageUrl, ecoding);	
			} catch (IOException e) {
				e.printStackTrace();
				// The loop does not stop here: pageHtml stays empty, so no image tag is found and
				// the article is still processed.
				System.out.println("无法从这个网址获取任何内容："+pageUrl);
				 
			}
			ArrayList<String> sl =  new  Tools().getByREX(pageHtml, "<\\s*img\\s*[^<>]+#map1[^<>]*>");
			String   pageImg="";
			// Only the last matching img tag is kept; if there is no match, pageImg stays empty.
			for(int z=0;z<sl.size();z++) {
				pageImg=sl.get(z);
			}
			pageImg=tools.getSrcFromImgtag(pageImg, pageUrl).replace("\\", "/"); 
			String fordel =getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}",getDni().getNewsDate().trim() ); 
			// The "{pageNum}/{webSite}" part of the folder template becomes hanzi2pinyin's
			// toPinyin of the page name without its parentheses.
			fordel =fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", ""))  .trim() );		
			System.out.println("下载图片："+pageImg);
			try {
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg) );
			} catch(IOException e) {
				// A failed image save is only logged, and the article is still collected.
				System.err.println("版面图片下载失败.."+pageImg)   ;
			}			
			CatchContentRex  cc =new CatchContentRex(this);
			cc.textREX  ="<\\s*TD\\s*colspan\\s*=[^>]*2[^>]*>\\s*<\\s*center.+?<\\s*/con\\s*>"  ;
			cc.xiaobiaoti1REX="<\\s*font[^>]+navy[^>]*>.+?<\\s*font\\s*>";
			cc.xiaobiaoti2REX ="<\\s*font[^>]+#414141[^>]*>.+?<\\s*font\\s*>";
			News news =new News();
			news.setPageNum(pageName);
			news.setTitle( lt.getAttribute("linktxt").trim()  );
			news.setWebSite(lt.getLink());
			news.setPageImageNet(pageImg);
			// The local image path drops the first two characters of the folder path.
			news.setPageImageLocal( fordel.substring(2)+"/"+tools.getFileNameOfUrl(pageImg)  );
			news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
			cc.get(news, ecoding);
			
			cc.save();
			
		}
		}
		Date dateEnd =new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
		
	}

}

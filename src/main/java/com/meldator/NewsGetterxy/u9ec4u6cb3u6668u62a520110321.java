/*
 * Downloads one issue of a paper whose edition date is held in dni, starting from an index page
 * built from the configured URL template. It detects the index charset once and reuses it for
 * every later fetch. Each page link found on the index leads to a page whose map image is saved
 * locally. That page's article links each become a News record, which a CatchContentRex configured
 * with three regexes fetches and saves. The status flag is set to "downloading" and stored through
 * dns at the start, and set to "downloaded" and stored again after the last page.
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

public class u9ec4u6cb3u6668u62a520110321 extends InterfaceOfInfoDowloader{

	/**
	 * Default charset, replaced by the detected one before any fetch.
	 */
	private String ecoding="utf-8";
	private Tools tools=new Tools();
	
	@Override
	public void run() {
	
		Date date=new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		//更新状态 set flag and time
		dns.udpate(dni);
		
		String url="";
		// Separators are stripped from the date, so "yyyy-MM-dd" or "yyyy/MM/dd" becomes
		// "yyyyMMdd" in place of {linkdate}.
		url=this.dni.getNewspaperconfig().getPageUrlfront().
			replace("{linkdate}", dni.getNewsDate().replace("-", "").replace("/", ""));
		System.out.println("将要下载："+url);
		DetectEcoding de=new DetectEcoding();
		
		de.setUrl(url);
		ecoding= de.getEcoding();
		dni.setEcoding(ecoding);
        
		String html=null;
		try{
			html=tools.getContent(url, ecoding);
		}catch(IOException e){
			System.out.println("无法从这个网址获取任何内容："+url);
		}
		
		// Each match is one page link: an anchor whose attributes end in blank"> and that closes
		// with an upper-case </A>.
		ArrayList<String> al=tools.getByREX(html, "<\\s*a\\s+[^<>]+blank\">[^<>]+</A>");
		
		for(int y=0;y<al.size();y++){
			LinkTag lt=tools.getLinkTagFromLinkStr(al.get(y),url);
			// For link text "A1:News" the page name becomes "第A1(News)".
			String pageName="第"+lt.getAttribute("linktxt").replace(":", "(")+")";
			String pageUrl=lt.getLink();
			String pageHtml=null;
			
			try {
				pageHtml=tools.getContent(pageUrl, ecoding);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			//获取当前版面的图片
			String pageImg="";
			ArrayList<String> sl=new Tools().getByREX(pageHtml, "<\\s*img\\s*[^<>]+#PageMap[^<>]*>");
			// Only the last PageMap image survives the loop; with no match pageImg stays "".
			for(int z=0;z<sl.size();z++){
				pageImg=sl.get(z);
			}
			pageImg=tools.getSrcFromImgtag(pageImg, pageUrl);
			
			String fordel=this.getDni().getNewspaperconfig().getImageLujingMoban().
			replace("{date}", this.getDni().getNewsDate().trim());            
			// The "{pageNum}/{webSite}" pair becomes the pinyin of the page name without brackets,
			// so every article of a page points at one image folder.
			fordel=fordel.replace("{pageNum}/{webSite}",new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());
			System.out.println("下载图片："+pageImg);
			try{
			 tools.saveFile(pageImg, fordel,tools.getFileNameOfUrl(pageImg));
			}catch(IOException e){
				System.err.println("版面图片下载失败.."+pageImg);
			}
			//获取内容的连接
			ArrayList<String> alss=tools.getByREX(pageHtml, "<\\s*a\\s*[^<>]+blank\">[^<>]*</a>");
			
			// One extractor per page, reused for each article on it.
			CatchContentRex cc=new CatchContentRex(this);
			cc.textREX="<\\s*td\\s+[^<>]+#E8E8D7\">.+?<BR>\\s*</SPAN>";
			cc.xiaobiaoti1REX="<\\s*TR\\s*vAlign[^<>]+display:\">[^>]+>[^>]+>[^>]+>[^>]*</span>";
			cc.zuozheREX="<\\s*div\\s*[^<>]+>\\s*<\\s*strong\\s*[^<>]+>[^>]+>[^>]+>";
					
			for(int j=0;j<alss.size();j++){
				//每条新闻的内容连接
				String linkStr=alss.get(j);
				
				LinkTag ltp=tools.getLinkTagFromLinkStr(linkStr, pageUrl);
				
				News news=new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt").trim());
				news.setWebSite(ltp.getLink());
				news.setPageImageNet(pageImg);
				// The first two characters of the folder are dropped, so "./a/b" is stored as
				// "a/b".
				news.setPageImageLocal(fordel.substring(2)+"/"+tools.getFileNameOfUrl(pageImg));
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
						
						// get fills the News from the article page and save stores it; save must
						// follow get.
						cc.get(news, ecoding);
						cc.save();
			}
		}		
	
		
	
	//更新状态
	Date dateEnd=new Date();
	dni.setThreadStopTime(dateEnd.toLocaleString());
	dni.setFlag("downloaded");
	dns.udpate(dni);
	
	}

}

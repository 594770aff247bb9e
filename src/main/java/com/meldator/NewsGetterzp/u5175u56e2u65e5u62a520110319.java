/*
 * Downloads one day's edition of a paper. The news date, with slashes changed to dashes, fills
 * {linkdate} in the configured front URL, and the detected encoding replaces the utf-8 default.
 * Each anchor with class blue on the index is a page. For each page, the page image is saved to a
 * folder built from the image path template and the pinyin of the page name. Each article link
 * then goes to a CatchContent given opening and closing markup for the pretitle, subtitle and
 * body. dni is marked downloading before and downloaded after, and each change is pushed through
 * dns.udpate.
 */
package com.meldator.NewsGetterzp;

import com.meldator.NewsGetter.CatchContent;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

public class u5175u56e2u65e5u62a520110319 extends InterfaceOfInfoDowloader{
	private String ecoding="utf-8";
	private Tools tools=new Tools();
	@Override
	public void run() {
		Date date=new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		
		// Slashes become dashes here, so a date of the form yyyy/MM/dd fills {linkdate} as
		// yyyy-MM-dd.
		String url=dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}",dni.getNewsDate().replace("/", "-"));
		System.out.println("将要下载："+url);

		DetectEcoding de=new DetectEcoding();
		de.setUrl(url);
		
		ecoding=de.getEcoding();
		dni.setEcoding(ecoding);
		
		String html=null;
		try {
			html=tools.getContent(url, ecoding);
		} catch (IOException e) {			
			System.err.println("无法从这个网址获取到任何东西1:"+url);
			return;
		} 
		ArrayList<String> als=tools.getByREX(html, "<a\\s*class=\\\"blue\\\"\\s*[^<>]+>[^<>]+</a\\s*>");
		
		for(int i=0;i<als.size();i++){

			LinkTag lt=tools.getLinkTagFromLinkStr(als.get(i),url);
			// Only a full-width colon is replaced, so A：B becomes A(B) while an ASCII colon stays
			// as is.
			String pageName=lt.getAttribute("linktxt").replace("：", "(");
			pageName+=")";
			String pageUrl=lt.getLink();
			String pageHtml=null;
			try {
				pageHtml=tools.getContent(pageUrl, ecoding);			
			} catch (IOException e) {
				System.err.println("无法从这个网址获取到任何东西2:"+pageUrl);
				continue;
			} 
			String pageImg="";
			// Only img tags with usemap="#map" count; if none match, pageImg stays empty when its
			// src is taken.
			ArrayList<String> sl=new Tools().getByREX(pageHtml,"<img\\s*[^<>]+usemap=\\\"#map"+"\"[^<>]+>");
			// the last matching image is used
			for(int z=0;z<sl.size();z++){
				pageImg=sl.get(z);
			}//end for
			
			pageImg=tools.getSrcFromImgtag(pageImg,pageUrl);
			String fordel=getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}", getDni().getNewsDate().trim());
			fordel=fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());
			
			System.out.println("下载图片："+pageImg);
			
			try {
				tools.saveFile(pageImg, fordel,tools.getFileNameOfUrl(pageImg));
			} catch (IOException e) {				
				System.err.println("下载版面图片失败:"+pageImg);
			}
		
			// Article anchors are recognised by their nested markup: an opening tag, then a div
			// inside the link, then text up to </a>.
			ArrayList<String> alss=tools.getByREX(pageHtml,"<a[^<>]+>[^>]+>[^<>]+<div[^<>]+>[^>]+>[^>]+>[^<>]*</a>");
			
			CatchContent cc=new CatchContent(this);
			// Each X/Y pair is the opening and closing markup around one part of an article page:
			// pretitle, subtitle and body text.
			cc.xiaobiaoti1X="<span class=\"pretitle\">";
			cc.xiaobiaoti1Y="<br/></span>";
			
			cc.xiaobiaoti2X="<span class=\"subtitle\">";
			cc.xiaobiaoti2Y="</span>";
			
			cc.textX="<td><DIV id=ozoom style=\"zoom:100%;FLOAT: left\">";
			cc.textY="</DIV></td>";
			
			for(int j=0;j<alss.size();j++){
				LinkTag ltp=tools.getLinkTagFromLinkStr(alss.get(j),pageUrl);
				News news=new News();
				
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt").trim());
				news.setWebSite(ltp.getLink());
				news.setPageImageNet(pageImg);
				// substring(2) drops the first two characters of the folder path; this paper sets
				// no PDF fields.
				news.setPageImageLocal(fordel.substring(2)+"/"+tools.getFileNameOfUrl(pageImg));
				// Both dashes and slashes become dots, so either date form is stored as
				// yyyy.MM.dd.
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
				
				cc.get(news,ecoding);

			}//end for j
		}//end for i
		Date dateEnd=new Date();
		
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

}

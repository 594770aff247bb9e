/*
 * Downloads one day's edition of a paper. The configured front URL and the news date give the
 * index URL, and the detected encoding is used for every fetch. Each page row on the index gives a
 * page link and a .pdf link. The page image and PDF are saved to local folders, and each article
 * link on the page is passed to a CatchContentRex that gets and saves the story. dni is marked
 * downloading before the work and downloaded after it, and each change is pushed through
 * dns.udpate.
 */
package com.meldator.NewsGetterzp;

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

public class u4f59u59dau65e5u62a520110321 extends InterfaceOfInfoDowloader{
	private String ecoding="utf-8";
	private Tools tools=new Tools();
	@Override
	public void run() {
		Date date=new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// Dashes in the news date become slashes, so a date of the form yyyy-MM-dd fills
		// {linkdate} as yyyy/MM/dd.
		String url=dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}",dni.getNewsDate().replace("-", "/"));
		System.out.println("将要下载："+url);
		
		DetectEcoding de=new DetectEcoding();
		de.setUrl(url);
		
		// The detected encoding replaces the utf-8 default for the rest of the run.
		ecoding=de.getEcoding();
		dni.setEcoding(ecoding);
		
		String html=null;
		try {
			html=tools.getContent(url, ecoding);
		} catch (IOException e1) {		
			System.err.println("无法从该链接获取到任何东西："+url);
			return;
		} 
		// Each match is one page row of the index; the plain page link and the .pdf link are then
		// taken from the same row.
		ArrayList<String> als=tools.getByREX(html, "<td class=\"hei-12p25pnn\">.+?</tr>");
		
		for(int i=0;i<als.size();i++){
			String pageStr=tools.getStrByREX(als.get(i),"<a\\s*[^<>]+>[^<>]+</a\\s*>");
			String pdfStr=tools.getStrByREX(als.get(i),"<a\\s*[^<>]+\\.pdf[^<>]+>.+?</a\\s*>");

			LinkTag pdfLt=tools.getLinkTagFromLinkStr(pdfStr,url);
			LinkTag lt=tools.getLinkTagFromLinkStr(pageStr,url);

			// Link text of the form A:B becomes the page name A(B).
			String pageName=lt.getAttribute("linktxt").replace(":","(");
			pageName+=")";
			String pageUrl=lt.getLink();
			String pageHtml=null;
			try {
				pageHtml=tools.getContent(pageUrl, ecoding);				
			} catch (IOException e) {
				System.err.println("无法从该版面获取到任何东西："+pageUrl);
				continue;
			} 

			// The page image is the img tag that refers to #map; its src is resolved against the
			// page URL.
			String pageImg=tools.getStrByREX(pageHtml,"<img[^<>]+#map[^<>]+>");
			pageImg=tools.getSrcFromImgtag(pageImg,pageUrl);
			String pdfUrl=pdfLt.getLink();
			
			// {date} takes the trimmed news date, and {pageNum}/{webSite} becomes the pinyin of
			// the page name without parentheses, so every article on a page shares one folder.
			String fordel=getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}", getDni().getNewsDate().trim());
			fordel=fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());
			
			System.out.println("下载图片："+pageImg);
			
			try {
				tools.saveFile(pageImg, fordel,tools.getFileNameOfUrl(pageImg));
			} catch (IOException e) {				
				System.err.println("下载版面图片失败"+pageImg);
			}
			// The PDF folder swaps /imagepage/ for /bzpdf/; a template without /imagepage/ puts
			// both files in the same folder.
			String pdfFordel=fordel.replace("/imagepage/", "/bzpdf/");
			
			System.out.println("下载pdf："+pdfUrl);
			
			try {
				tools.saveFile(pdfUrl, pdfFordel,tools.getFileNameOfUrl(pdfUrl));
			} catch (IOException e) {				
				System.err.println("下载pdf失败"+pdfUrl);
			}
			
			// Article links are anchors whose markup contains content_; one CatchContentRex with
			// these two patterns is reused for all articles of the page.
			ArrayList<String> alss=tools.getByREX(pageHtml,"<a[^<>]+content_[^<>]+>[^<>]+</a\\s*>");

			CatchContentRex cc=new CatchContentRex(this);
			cc.textREX="<td class=.+?</tr\\s*>";
			cc.xiaobiaoti2REX="<td align=\"center\" class=\"hei-16p25pnn\">.+?</td\\s*>";
			for(int j=0;j<alss.size();j++){
				String linkStr=alss.get(j);
				LinkTag ltp=tools.getLinkTagFromLinkStr(linkStr,pageUrl);				
				News news=new News();
				
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt").replace("\u30fb ", "").replace("?", ""));
				// The stored article URL has content_ replaced by icontent_.
				news.setWebSite(ltp.getLink().replace("content_", "icontent_"));
				news.setPageImageNet(pageImg);
				// substring(2) drops the first two characters of the folder path before the file
				// name is appended.
				news.setPagePdfLocal(pdfFordel.substring(2)+"/"+tools.getFileNameOfUrl(pdfUrl));
				news.setUrlOfPdf(pdfUrl);
				news.setPageImageLocal(fordel.substring(2)+"/"+tools.getFileNameOfUrl(pageImg));
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", "."));
				
				cc.get(news,ecoding);
				cc.save();
			}
		}
		Date dateEnd=new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

}

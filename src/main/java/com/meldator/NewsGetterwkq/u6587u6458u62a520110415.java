/*
 * Downloads one day's newspaper edition. It marks the task record as downloading, fills the
 * configured index URL with the news date, detects the page encoding and fetches the HTML. Regexes
 * pull out section anchors and article links. Each article is assigned to the section whose anchor
 * precedes it and, except for the last section, whose next anchor follows it. Matched articles are
 * then fetched and saved through CatchContentRex, and the record is marked downloaded.
 */
package com.meldator.NewsGetterwkq;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

public class u6587u6458u62a520110415 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	@Override
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		String url = dni.getNewspaperconfig().getPageUrlfront();
		url = url.replace("{linkdate}", dni.getNewsDate());
		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		ecoding = de.getEcoding(url); // 获取当前网页的编码
		dni.setEcoding(ecoding);

		String html = "";
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e1) {
			System.err.println("获取不到网址内容_______________" + url);
			// On fetch failure the method returns with the record still flagged downloading.
			return;
		}
		// Collapsing whitespace lets tags that span lines match the single-line regexes below.
		html = html.replaceAll("\\s+", "  ");

		
		ArrayList<String> banmianIndex = tools.getByREX(html, "<\\s*a\\s*name[^<>]+>");		
		ArrayList<String> contentIndex = tools.getByREX(html, "<\\s*a[^<>]+content[^<>]+>[^<>]+<\\s*/\\s*a\\s*>");
		
		
		System.out.println(banmianIndex.size() + "   个版面 ");

		for (int bmI = 0; bmI < banmianIndex.size(); bmI++) {
			System.out.println((bmI + 1) + " 版 ----------------------------------");
			
			
			String goonAlast = "";
			
			for (int cont = 0; cont < contentIndex.size(); cont++) {	
				

				// The range runs from this anchor up to the next one, and the last section has no
				// upper bound; e.g. anchors at 100 and 900 take a link at 400 but not one at 950.
				if (bmI < banmianIndex.size() - 1) {
					
					int bix =html.indexOf(   banmianIndex.get(bmI)   );
					int biy = html.indexOf(  banmianIndex.get(bmI + 1)   );
					int dangqianI = html.indexOf( contentIndex.get(cont));
					
					if (bix > 0 && biy>0 && dangqianI > 0) {
						if (dangqianI > bix && dangqianI < biy) {
							goonAlast = "ok";
						}else{
							goonAlast = "no";
						}
					}else{
						goonAlast = "no";
					}
				} else { 
					
					
					int bix =html.indexOf(   banmianIndex.get(bmI)   );
					int dangqianI = html.indexOf( contentIndex.get(cont));
					if (bix > 0 && dangqianI > 0) {
						if (dangqianI > bix) {
							goonAlast = "ok";
						}else{
							goonAlast = "no";
						}
					}else{
						goonAlast = "no";
					}
					
				
				}

				if (goonAlast == "no") {
					continue;
				}
				



				// For example, <a name=3> becomes 3 and then 第3版; any trailing 版 is dropped first
				// so it is not doubled.
				String pageName = banmianIndex.get(bmI).replaceAll("(?i)<\\s*a\\s*name\\s*=*\\s*", "").replaceAll(">", "").replaceAll("\\s+", "").trim();
				pageName = "第" + pageName.replaceAll("版$", "") + "版";
				
				CatchContentRex ccr = new CatchContentRex(this);
				ccr.textREX = "<!--enpcontent-->.+?<!--/enpcontent-->";
				
				
				
				
				String linkStr = contentIndex.get(cont);
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, url);
				
				
				
				
				
				News news = new News();
				news.setPageNum(pageName);					
				news.setTitle( ltp.getAttribute("linktxt") );
				news.setWebSite(ltp.getLink());
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
				// Each article page gets its own encoding detection.
				ccr.getContent(news, de.getEcoding(ltp.getLink()));
				
			
				String zuiZhongYeMianSource = ccr.htmlSource;
				// An empty article page ends the whole run, skipping later articles and the final
				// status update.
				if (zuiZhongYeMianSource == null|| zuiZhongYeMianSource.trim().equals("")) {
					return;
				}	
				
				ccr.get2();
				ccr.save();
			}
			
		}// 版面
		
		
		
		


													

		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);

	}
}

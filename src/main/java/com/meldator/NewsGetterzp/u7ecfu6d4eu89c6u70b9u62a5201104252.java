/*
 * Downloads one day's issue of a newspaper: it builds the index URL from a template and the date
 * held in dni, detects the encoding, fetches the index and checks its printed issue date against
 * that date. For each page link it fetches the page, saves the page image and PDF into folders
 * built from a path template, then passes every article link with a cloned News to
 * CatchContentRex. Status and start/stop times go to dns at the start and end; an early return
 * leaves the flag at "downloading".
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

public class u7ecfu6d4eu89c6u70b9u62a5201104252 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();
	private hanzi2pinyin hp = new hanzi2pinyin();
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// The stored date looks like "2011-04/25", so {linkdate} becomes "2011-04-25".
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate().replace("/", "-"));
		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		
		ecoding = de.getEcoding(url);
		dni.setEcoding(ecoding);
		String html = null;
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e1) {
			System.err.println("无法从该网址获取到任何东西:" + url+":"+e1.getMessage());
			return;
		}
		// The first match narrows to the text after 发刊日期 up to the first 日, the second keeps only
		// the yyyy年MM月dd日 part; a failed match ends the run.
		String dateddd = tools.getStrByREX(html, "发刊日期.+?日");
		dateddd = tools.getStrByREX(dateddd, "\\d{4}年\\d{2}月\\d{2}日");
		if(dateddd == null){
			System.err.println("无法获取发刊日期:" + url);
			return;
		}
		// Turns "2011年04月25日" into "2011-04/25", the same form as dni's date, so a stale or wrong
		// issue is rejected.
		dateddd = dateddd.replace("年", "-").replace("月", "/").replace("日", "").replace(" ", "");
		if(!dni.getNewsDate().equals(dateddd)){
			System.err.println(dateddd+":与本县城下载日期不符合："+dni.getNewsDate());
			return;
		}
		ArrayList<String> als = tools.getByREX(html,
				"<a\\s*href[^<>]+qpaper[^<>]+>[^<>]+<\\/a>");
		CatchContentRex ccr = new CatchContentRex(this);
		// Tells the article catcher that the body text lies between a closing iframe and the 39%
		// wide cell.
		ccr.textREX = "</iframe>.+?<td width=\"39%\">";
		// Holds fetched page links joined by "#"; the check is a substring test.
		String noRepate = "";
		for(int i=0;i<als.size();i++){
			String pageStr = als.get(i);
			if(als.get(i).contains("：")){
				LinkTag lt = tools.getLinkTagFromLinkStr(pageStr, url);
				String nodeName = lt.getAttribute("linktxt");
				String nodeLink = lt.getLink();
				if( (!noRepate.contains(nodeLink)) && (nodeName.contains(":")||nodeName.contains("："))){
				
					// "01：要闻" becomes "01(要闻)", used as the page number.
					nodeName = nodeName.replace("：", "(").replace(" ", "").trim()+")";
					System.out.println("###############版面:"+nodeName+":"+nodeLink);
					String nodeHtml = null;
					try {
						nodeHtml = tools.getContent(nodeLink, ecoding);
					} catch (IOException e) {
						System.err.println("无法从该网址获取到任何东西2:" + url+":"+e.getMessage());
						continue;
					}
					// Recorded only after a successful fetch, so a later duplicate link can retry
					// a failed page.
					noRepate = noRepate+"#"+nodeLink;
					News news = new News();
					news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
					news.setPageNum(nodeName);
					String folder = dni.getNewspaperconfig().getImageLujingMoban()
					.replace("{date}", dni.getNewsDate().trim());
					// Replaces {pageNum}/{webSite} with the pinyin of the page name, parentheses
					// removed.
					folder = folder.replace("{pageNum}/{webSite}",hp.toPinyin(nodeName.replace("(", "").replace(")", "")).trim());
					String nodeImg = tools.getStrByREX(nodeHtml, "<IMG\\s*[^<>]+useMap=#AutoMap[^<>]*>");
					//下载版面图片
					if(nodeImg !=null){
						nodeImg =tools.getSrcFromImgtag(nodeImg, nodeLink);
						try {
							System.out.println("开始下载版面图片："+nodeImg);
							tools.saveFile(nodeImg, folder, tools.getFileNameOfUrl(nodeImg));
						} catch (IOException e) {
							System.err.println("下载版面图片失败："+nodeImg);
						}
						news.setPageImageNet(nodeImg);
						// The local path drops the first two characters of the folder; it is set
						// even if the save failed.
						news.setPageImageLocal(folder.substring(2) + "/"
							+ tools.getFileNameOfUrl(nodeImg));
					}
					//下载版面对应的pdf
					String nodePdf = tools.getStrByREX(nodeHtml, "<a\\s+[^<>]+\\.pdf[^<>]*>");
					if(nodePdf !=null){
						// The regex captures only the opening tag, so a closing tag is added for
						// the link parser.
						nodePdf = nodePdf+ "</a>";
						LinkTag ltP = tools.getLinkTagFromLinkStr(nodePdf, nodeLink);
						nodePdf = ltP.getLink();
						try {
							System.out.println("开始下载pdf："+nodePdf);
							// The PDF folder is the image folder with /imagepage/ swapped for
							// /bzpdf/.
							folder = folder.replace("/imagepage/", "/bzpdf/");
							tools.saveFile(nodePdf, folder, tools.getFileNameOfUrl(nodePdf));
							news.setPagePdfLocal(folder.substring(2) + "/"
									+ tools.getFileNameOfUrl(nodePdf));
							news.setUrlOfPdf(nodePdf);
						} catch (IOException e) {
							System.err.println("下载版面pdf失败："+nodePdf);
						}
					}
					//版面中的新闻
					ArrayList<String> newsAls = tools.getByREX(nodeHtml,
					"<a\\s*href[^<>]+qnews[^<>]+>[^<>]+<\\/a>");
					for(String newsStr:newsAls){
						LinkTag newsLt = tools.getLinkTagFromLinkStr(newsStr, nodeLink);
						// One News is reused for the whole page, so each article gets its own
						// clone before the catcher fills it.
						news.setWebSite(newsLt.getLink());
						news.setTitle(newsLt.getAttribute("linktxt"));
						News news1 = null;
						try {
							news1 = news.clone();
						} catch (CloneNotSupportedException e1) {
							System.err.println("克隆nius失败："+news.getWebSite());
							continue;
						}
						ccr.get( news1 , ecoding);
						ccr.save();
					}
				}
			}			
		}
		
		// 结束--结束--结束--结束--结束--结束--结束--结束--结束--结束--结束--结束--结束--结束--结束--结束--结束--结束--结束
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		// Reached only when no early return happened.
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

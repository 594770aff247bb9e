/*
 * Downloads one day's edition of a newspaper site. It builds the front-page URL from the
 * configured template, finds the page links, and for each page saves the page image and PDF, then
 * follows the page's image-map article links. Article extraction and saving go through a
 * CatchContentRex set up with the configured body pattern and tag patterns for the two subtitles
 * and the author. The status in dni is set to downloading at the start and downloaded at the end,
 * and each change is pushed through dns.udpate.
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

public class u5b89u9633u65e5u62a520110625_InfoDowloaderRex extends InterfaceOfInfoDowloader {
	private String ecoding="utf-8";
	private Tools tools=new Tools();
	private hanzi2pinyin hp=new hanzi2pinyin();
	
	@Override
	public void run() {
		Date date = new Date();
		// Status and start time are published before any fetch; the early return when the front
		// page fails leaves the flag at downloading.
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate());
		System.out.println("将要下载："+url);
		String html = null;
		try {
			System.out.println("编码格式===="+ecoding);
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("无法从该网址获取到任何东西:"+url+":"+e.getMessage());
			return ;
		}
		// Every anchor is collected, but only those containing node or pagelink are treated as
		// page links.
		ArrayList<String> als=tools.getByREX(html, "<a\\s+.+?>.+?</a\\s*>");
		CatchContentRex ccr=new CatchContentRex(this);
		ccr.textREX=dni.getNewspaperconfig().getStartText();
		ccr.xiaobiaoti1REX="((<founder-introtitle\\s*>)|(<introtitle\\s*>)).*?((</introtitle\\s*>)|(</founder-introtitle\\s*>))";//小标题①
		ccr.xiaobiaoti2REX="((<founder-subtitle\\s*>)|(<subtitle\\s*>)).*?((</subtitle\\s*>)|(</founder-subtitle\\s*>))";
		ccr.zuozheREX="((<founder-author\\s*>)|(<author\\s*>)).*?((</author\\s*>)|(</founder-author\\s*>))";
		// Visited page links are joined with '#', and membership is a substring test.
		String noRepate="";
		for(int i=0;i<als.size();i++){
			String pageStr=als.get(i);
			if(pageStr.contains("node")||pageStr.contains("pagelink")){
				LinkTag lt=tools.getLinkTagFromLinkStr(pageStr, url);
				String nodeName=lt.getAttribute("linktxt").replaceAll("\\s*", "");
				String nodeLink=lt.getLink();
				if(!noRepate.contains(nodeLink)){
					// Only link texts with an ASCII or full-width colon are pages; for example
					// 第01版:X loses 第, becomes 01:X, and is rebuilt as 第01版(X).
					if(nodeName.contains(":")||nodeName.contains("：")){
						nodeName=nodeName.replace("第", "").replace("版:", ":");
						nodeName=nodeName.replace("版：", "：").replace("\\", ";");
						nodeName="第"+nodeName.replace(":", "版(").replace("：", "版(").replace(" ", "").trim()+")";
						System.out.println("###############版面:"+nodeName+":"+nodeLink);
						String nodeHtml=null;
						try {
							nodeHtml=tools.getContent(nodeLink, ecoding);
						} catch (IOException e) {
							System.err.println("无法从该网址获取到任何东西2:"+url+":"+e.getMessage());
							continue;
						}
						// A link is recorded only after its page is fetched, so a failed page is
						// tried again if it reappears.
						noRepate=noRepate+"#"+nodeLink;
						News news=new News();
						news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
						news.setPageNum(nodeName);
						String folder=dni.getNewspaperconfig().getImageLujingMoban().replace("{date}", dni.getNewsDate().trim());
						// The combined {pageNum}/{webSite} placeholder is replaced by hp's result
						// for the page name without parentheses.
						folder=folder.replace("{pageNum}/{webSite}", hp.toPinyin(nodeName.replace("(", "").replace(")", "")).trim());
						//保存图片
						String nodeImg=tools.getStrByREX(nodeHtml, "<img\\s+[^<>]*((PagePicMap)|(imgPage))[^<>]*>");
						if(nodeImg!=null&&!nodeImg.trim().equals("")){
							nodeImg=tools.getSrcFromImgtag(nodeImg, nodeLink);
							try {
								System.out.println("开始下载版面图片："+nodeImg);
								tools.saveFile(nodeImg, folder, tools.getFileNameOfUrl(nodeImg));
							} catch (IOException e) {
								System.err.println("下载版面图片失败："+nodeImg);
							}
							news.setPageImageNet(nodeImg);
							// The stored local path drops the first two characters of the folder;
							// it is set even if the download failed.
							news.setPageImageLocal(folder.substring(2)+"/"+tools.getFileNameOfUrl(nodeImg));
						}
						//保存pdf
						String nodePdf=tools.getStrByREX(nodeHtml, "<a\\s+[^<>]+\\.pdf[^<>]*>");
						if(nodePdf!=null){
							// The closing tag is appended so the bare opening tag parses as a full
							// link.
							nodePdf=tools.getLinkTagFromLinkStr(nodePdf+"</a>", nodeLink).getLink();
							try {
								System.out.println("开始下载pdf："+nodePdf);
								// This reassigns folder, so the pdf path below uses the bzpdf
								// folder.
								folder=folder.replace("/imagepage/","/bzpdf/");
								tools.saveFile(nodePdf, folder, tools.getFileNameOfUrl(nodePdf));
							} catch (IOException e) {
								System.err.println("下载版面pdf失败："+nodePdf);
							}
							news.setPagePdfLocal(folder.substring(2)+"/"+tools.getFileNameOfUrl(nodePdf));
							news.setUrlOfPdf(nodePdf);
						}
						//拿到新闻列表并抓取到内容
						System.out.println("开始抓取新闻连接2@@@@@@@@@@@@@@@@@@@22");
						ArrayList<String> newsAls=tools.getByREX(nodeHtml, "<Area[^<>]+content[^<>]*>");
						System.out.println("获取到的热区连接的个数："+newsAls.size());
						String norepateString="";
						for(String newsStr:newsAls){
							// Each Area tag is rewritten as an anchor so the link parser can read
							// its target.
							newsStr=newsStr.replace("Area", "a")+"</a>";
							LinkTag newsLt=tools.getLinkTagFromLinkStr(newsStr, nodeLink);
							if(!norepateString.contains(newsLt.getLink())){
								norepateString+=newsLt.getLink();//放入字符串有利于下一此判断
								news.setWebSite(newsLt.getLink());
								// One News object carries the page fields across articles; it is
								// filled first, then cloned, so get and save work on a copy.
								ccr.getContent(news,ecoding);
								News news1=null;
								try {
									news1=(News) news.clone();
								} catch (CloneNotSupportedException e) {
									System.err.println("克隆nius失败："+news.getWebSite());
									continue;
								}
								ccr.get(news1,ecoding);
								ccr.save();
							}
						}
					}
				}
			}
		}
		// Completion is marked even if some pages or articles failed.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
	
}

/*
 * Downloads one dated edition of a newspaper. It builds the front-page URL from the configured
 * template and date, detects that page's encoding and collects its page links. For each distinct
 * page whose link text names a page, it fetches the page HTML, saves the page image and PDF, and
 * passes each article link to CatchContentRex to extract and save. The status on dni is set to
 * "downloading" at the start and "downloaded" at the end, each time written through dns.udpate; a
 * failed front-page fetch returns before the final update.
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

public class u5170u5ddeu665au62a520110421 extends InterfaceOfInfoDowloader{
	/**
	 * The default is replaced by the detected encoding in run, and that value is used for every
	 * later fetch.
	 */
	private String ecoding="utf-8";
	private Tools tools=new Tools();
	private hanzi2pinyin hp=new hanzi2pinyin();
	@Override
	public void run() {

		Date date=new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		
		// The {linkdate} placeholder in the configured URL is replaced by the edition date.
		String url=dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}",dni.getNewsDate());
		System.out.println("将要下载："+url);

		DetectEcoding de=new DetectEcoding();
		ecoding=de.getEcoding(url);
		dni.setEcoding(ecoding);
		
		String html=null;
		try {
			html=tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("无法从该网址获取到任何东西:"+url+":"+e.getMessage());
			return;
		} 
		// Of these bmtext anchors, only those containing "node" or "pagelink" are treated as page
		// links below.
		ArrayList<String> als=tools.getByREX(html, "<a[^<>]*class=bmtext[^<>]*>.+?</a\\s*>");
		
		CatchContentRex ccr=new CatchContentRex(this);
		ccr.textREX=dni.getNewspaperconfig().getStartText();
		ccr.xiaobiaoti1REX="((<founder-introtitle\\s*>)|(<introtitle\\s*>)).+?((</introtitle\\s*>)|(</founder-introtitle\\s*>))";
		ccr.xiaobiaoti2REX="((<founder-subtitle\\s*>)|(<subtitle\\s*>)).+?((</subtitle\\s*>)|(</founder-subtitle\\s*>))";
		ccr.zuozheREX="((<founder-author\\s*>)|(<author\\s*>)).+?((</author\\s*>)|(</founder-author\\s*>))";
		
		// Holds '#'-joined links of pages already fetched; a link is added only after its fetch
		// succeeds, so a failed page can be retried if it appears again.
		String noRepate="";
		for(int i=0;i<als.size();i++){
			String pageStr=als.get(i);
			if(pageStr.contains("node")||pageStr.contains("pagelink")){
				LinkTag lt=tools.getLinkTagFromLinkStr(pageStr,url);
				
				String nodeName=lt.getAttribute("linktxt");
				String nodeLink=lt.getLink();
				if(!noRepate.contains(nodeLink)){
					// Only link text with an ASCII or full-width colon is treated as a page name;
					// e.g. "第01版：要闻" becomes "01：要闻", then "01版(要闻", then "第01版(要闻)".
					if(nodeName.contains(":")||nodeName.contains("：")){
						
						nodeName=nodeName.replace("第", "");
						nodeName=nodeName.replace("版", "");
						
						nodeName=nodeName.replace(":", "版(");
						nodeName=nodeName.replace("：", "版(");
						
						nodeName=nodeName.replace(" ","");
						
						nodeName="第"+nodeName.trim()+")";
						
						System.out.println("###############版面:"+nodeName+":"+nodeLink);
						
						String nodeHtml=null;
						try{
							nodeHtml=tools.getContent(nodeLink, ecoding);
						} catch (IOException e) {
							System.err.println("无法从该网址获取到任何东西2:"+nodeLink+":"+e.getMessage());
							continue;
						} 
						noRepate+="#"+nodeLink;
						
						News news=new News();
						news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
						news.setPageNum(nodeName);
						String folder=dni.getNewspaperconfig().getImageLujingMoban().replace("{date}", dni.getNewsDate().trim());
						// The {pageNum}/{webSite} part of the folder template becomes the pinyin
						// of the page name with its parentheses removed.
						folder=folder.replace("{pageNum}/{webSite}", hp.toPinyin(nodeName.replace("(", "").replace(")", "")).trim());
						
						String nodeImg=tools.getStrByREX(nodeHtml,"<img\\s+[^<>]*((PagePicMap)|(imgPage))[^<>]*>");
						if(nodeImg!=null){
							nodeImg=tools.getSrcFromImgtag(nodeImg,nodeLink);
							
							try {
								System.out.println("开始下载版面图片："+nodeImg);
								tools.saveFile(nodeImg, folder,tools.getFileNameOfUrl(nodeImg));
							} catch (IOException e) {
								System.err.println("下载版面图片失败："+nodeImg);
							}
							
							news.setPageImageNet(nodeImg);
							// The stored local path leaves out the first two characters of the
							// folder path.
							news.setPageImageLocal(folder.substring(2)+"/"+tools.getFileNameOfUrl(nodeImg));
						}
						
						String nodePdf=tools.getStrByREX(nodeHtml,"<a\\s+[^<>]+\\.pdf[^<>]*>");
						if(nodePdf!=null){
							// A closing tag is appended because the regex matches only the opening
							// tag, so the string can be parsed as a link.
							nodePdf+="</a>";
							nodePdf=tools.getLinkTagFromLinkStr(nodePdf, nodeLink).getLink();
							try {
								System.out.println("开始下载pdf："+nodePdf);
								// PDFs go to the folder with /imagepage/ swapped for /bzpdf/; the
								// local path and URL are set only if the save succeeds.
								folder=folder.replace("/imagepage/", "/bzpdf/");
								tools.saveFile(nodePdf, folder, tools.getFileNameOfUrl(nodePdf));
								news.setPagePdfLocal(folder.substring(2)+"/"+tools.getFileNameOfUrl(nodePdf));
								news.setUrlOfPdf(nodePdf);
							} catch (IOException e) {
								System.err.println("下载版面pdf失败："+nodePdf);
							}
						}

						// The page-level News is reused for each article link, and each article
						// gets its own clone before CatchContentRex fills in and saves it.
						ArrayList<String> newsAls=tools.getByREX(nodeHtml, "<a\\s+[^<>]+content[^<>]*>.+?</a\\s*>");
						for(String newsStr:newsAls){
							LinkTag newsLt=tools.getLinkTagFromLinkStr(newsStr,nodeLink);
							news.setWebSite(newsLt.getLink());
							news.setTitle(newsLt.getAttribute("linktxt"));

							News news1 = null;
							try {
								news1 = news.clone();
							} catch (CloneNotSupportedException e) {								
								System.err.println("克隆nius失败："+news.getWebSite());
								continue;
							}
							ccr.get(news1, ecoding);
							ccr.save();
						}
					}
				}
			}
		}
		Date dateEnd=new Date();
		
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

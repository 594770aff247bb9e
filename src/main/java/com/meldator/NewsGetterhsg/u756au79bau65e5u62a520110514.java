/*
 * Downloads one day's edition of a third newspaper with a fixed UTF-8 encoding. Front-page anchors
 * whose markup mentions node or pagelink and whose text contains a colon are treated as pages.
 * Each page is fetched once; its image is saved and its content links are followed. Every article
 * is fetched through a single CatchContentRex, whose body, subtitle and author patterns are set
 * before the loop. Its PDF is saved, and the record is saved through the extractor. The download
 * status is persisted at the start and at the end.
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

public class u756au79bau65e5u62a520110514 extends InterfaceOfInfoDowloader{
	private String ecoding="utf-8";
	private Tools tools = new Tools();
	private hanzi2pinyin hp = new hanzi2pinyin();
	@Override
	public void run() {
		Date date = new Date();
		this.dni.setFlag("downloading");
		this.dni.setThreadStartTime(date.toLocaleString());
		this.dns.udpate(this.dni);
		// The news date is inserted exactly as stored, without stripping separators.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}",
				dni.getNewsDate());
		System.out.println("将要下载：" + url);
		String html = null;
		try {
			System.out.println("编码格式===="+ecoding);
			html=tools.getContent(url, ecoding);
		} catch (IOException e1) {
			System.err.println("无法从该网址获取到任何东西:"+url+":"+e1.getMessage());
			return;
		}
		
		ArrayList<String> als=tools.getByREX(html, "<a\\s+.+?>.+?</a\\s*>");
		CatchContentRex ccr = new CatchContentRex(this);
		// The body pattern comes from the newspaper configuration, while the subtitle and author
		// patterns accept either plain or founder-prefixed tags.
		ccr.textREX=dni.getNewspaperconfig().getStartText();	
		ccr.xiaobiaoti1REX="((<founder-introtitle\\s*>)|(<introtitle\\s*>)|(<[^>]+pretitle)).*?((</introtitle\\s*>)|(pretitle[^<]+>)|(</founder-introtitle\\s*>))";
		ccr.xiaobiaoti2REX="((<founder-introtitle\\s*>)|(<introtitle\\s*>)|(<[^>]+subtitle)).*?((</introtitle\\s*>)|(subtitle[^<]*>)|(</founder-introtitle\\s*>))";   
		ccr.zuozheREX="((<founder-author\\s*>)|(<author\\s*>)).*?((</author\\s*>)|(</founder-author\\s*>))";
		
		// Visited page links are joined with "#"; the check is a substring test, so a link
		// contained in an earlier link is also skipped.
		String noRepate="";
		for(int i=0;i<als.size();i++){
			String pageStr=als.get(i);
			if(pageStr.contains("node") || pageStr.contains("pagelink")){
				LinkTag lt=tools.getLinkTagFromLinkStr(pageStr, url);
				String nodeName=lt.getAttribute("linktxt");
				String nodeLink=lt.getLink();
				if(noRepate.contains(nodeLink))
					continue;
				// Only anchors whose text has an ASCII or full-width colon count as pages.
				if(nodeName.contains(":") || nodeName.contains("："))
					{
						// 第02版：要闻 loses 第 and 版, giving 02：要闻, and the next line turns that into
						// 第02版(要闻); backslashes become semicolons.
						nodeName = nodeName.replace("第", "").replace("版", "").replace("\\", ";");
						nodeName ="第"+ nodeName.replace(":", "版(").replace("：", "版(").replace(" ", "").trim() + ")";
						System.out.println("###############版面:"+nodeName+":"+nodeLink);
						//下载版面内容
						String nodeHtml=null;
						try {
							nodeHtml=tools.getContent(nodeLink, ecoding);
						} catch (IOException e1) {
							System.err.println("无法从该网址获取到任何东西2:"+url+":"+e1.getMessage());
							continue;
						}
						// A page link is recorded only after its fetch succeeds, so a failed page
						// can be tried again if the link appears later.
						noRepate=noRepate+"#"+nodeLink;
						// This News acts as the per-page template: date, page name and image
						// fields are set once, and the website and title change for each article.
						News news = new News();
						news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
						news.setPageNum(nodeName);
						//保存版面图片
						String folder = this.getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}", dni.getNewsDate().trim());
						folder=folder.replace("{pageNum}/{webSite}", hp.toPinyin(nodeName.replace("(", "").replace(")", "")).trim());
						String nodeImg=tools.getStrByREX(nodeHtml, "<img\\s+[^<>]*((PagePicMap)|(imgPage))[^<>]*>");
						// Pages without a PagePicMap or imgPage image are left without image
						// fields.
						if(nodeImg!=null && !(nodeImg.trim().equals(""))){   //保存版面图片
							nodeImg=tools.getSrcFromImgtag(nodeImg, nodeLink);
							try{
								System.out.println("开始下载版面图片："+nodeImg);
								tools.saveFile(nodeImg, folder, tools.getFileNameOfUrl(nodeImg));
							}catch(IOException ee){
								System.err.println("下载版面图片失败："+nodeImg);
							}
							news.setPageImageNet(nodeImg); //版面图片url
							news.setPageImageLocal(folder.substring(2)+"/"+tools.getFileNameOfUrl(nodeImg));  //版面图片本地地址
						}
						
						ArrayList<String> newsAls=tools.getByREX(nodeHtml, "<a\\s+[^<>]+content[^<>]*>.+?</a\\s*>");
						String norepateString="";
						for(String newsStr : newsAls){
							LinkTag newsLt=tools.getLinkTagFromLinkStr(newsStr, nodeLink);
							
							// Article links are concatenated with no separator, and repeats are
							// skipped by substring match.
							if(norepateString.contains(newsLt.getLink()))
								continue;
							norepateString=norepateString+newsLt.getLink();
							news.setWebSite(newsLt.getLink());
							news.setTitle(newsLt.getAttribute("linktxt"));
							News news1 = null;
							try {
								news1=news.clone();
							} catch (CloneNotSupportedException e) {
								System.err.println("克隆nius失败："+news.getWebSite());
								continue;
							}
						
							//下载正文内容
							ccr.getContent(news, ecoding);
							String htmlsString =ccr.htmlSource;
							ccr.get2();
							
							//下载pdf,获取pdflink
							String nodePdf=tools.getStrByREX(htmlsString, "<a\\s+[^<>]+\\.pdf[^<>]*>");
							if(nodePdf!=null){
								// "</a>" is appended so the bare opening tag parses as a link,
								// which is resolved against the article URL.
								nodePdf=tools.getLinkTagFromLinkStr(nodePdf+"</a>", news.getWebSite()).getLink();
								try{
									System.out.println("开始下载pdf："+nodePdf);
									folder=folder.replace("/imagepage/", "/bzpdf/");
									tools.saveFile(nodePdf, folder, tools.getFileNameOfUrl(nodePdf));
									
								}catch(IOException ee){
									System.err.println("下载版面pdf失败："+nodePdf);
								}
								// PDF fields are set on the extractor's news after get2 and before
								// save, so only the PDF data are added at this point.
								ccr.news.setPagePdfLocal(folder.substring(2)+"/"+tools.getFileNameOfUrl(nodePdf));
								ccr.news.setUrlOfPdf(nodePdf);
							}
							
							ccr.save();
						}
					}
			}
		}
		// Mark the record as downloaded and persist it once all pages have been processed.
		Date dateEnd=new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		this.dns.udpate(this.dni);
	}
	
}

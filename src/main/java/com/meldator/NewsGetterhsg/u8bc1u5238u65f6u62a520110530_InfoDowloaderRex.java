/*
 * Downloads one day's issue of a configured newspaper site and records its progress in dni. It
 * marks the task as downloading, fetches the front page from the configured URL template and cuts
 * out the page-navigation block. For each page entry it fetches the page HTML, saves the page
 * image and PDF into folders built from the image path template, and collects article links from
 * the title-navigation block. Each article gets its own clone of a shared News record, which
 * CatchContentRex fetches and saves. At the end it records the stop time and marks the task
 * downloaded.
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

public class u8bc1u5238u65f6u62a520110530_InfoDowloaderRex extends InterfaceOfInfoDowloader {

	/**
	 * Character set for every page fetch and for CatchContentRex; the constructor fixes it to
	 * utf-8.
	 */
	private String ecoding ;
	private Tools tools ;
	/**
	 * Turns page names into pinyin for the local image folder name.
	 */
	private hanzi2pinyin hp ;
	public u8bc1u5238u65f6u62a520110530_InfoDowloaderRex(){
		super();
		ecoding="utf-8" ;
		tools = new Tools() ;
		hp = new hanzi2pinyin() ;
	}
	@Override
	public void run() {
		Date date  = new Date() ;
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		// Stores the status before any fetch, so a failed front page fetch returns while the flag
		// still reads "downloading".
		dns.udpate(dni);

		// The {linkdate} placeholder takes the issue date string exactly as stored.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate()) ;
			System.out.println("将要下载："+url);

		//获取一级目录
		String html = null ;
		try {
			System.out.println("编码格式===="+ecoding);
			html = tools.getContent(url,ecoding) ;
		} catch (IOException e1) {
			System.err.println("无法从该网址获取到任何东西:"+url+":"+e1.getMessage());
			return ;
		}
		//版面列表
		String htmls = tools.getStrByREX(html, "<[^>]+bmdh版面导航[^>]+>.+?<[^>]+bmdh版面导航END[^>]+>") ;
		//截取出所有版面条目
		ArrayList<String> als = tools.getByREX(htmls,"<a\\s+.+?>.+?</a\\s*>.+?</a\\s*>") ;

		//存储数据
		CatchContentRex ccr = new CatchContentRex(this) ;
		// These patterns are set once and reused for every article on every page.
		ccr.textREX=dni.getNewspaperconfig().getStartText();
		//初始化正则
		ccr.xiaobiaoti1REX="((<founder-introtitle\\s*>)|(<introtitle\\s*>)|(<[^>]+pretitle)).*?((</introtitle\\s*>)|(pretitle[^<]+>)|(</founder-introtitle\\s*>))";
		ccr.xiaobiaoti2REX="((<founder-introtitle\\s*>)|(<introtitle\\s*>)|(<[^>]+subtitle)).*?((</introtitle\\s*>)|(subtitle[^<]*>)|(</founder-introtitle\\s*>))" ;
		ccr.zuozheREX="((<founder-author\\s*>)|(<author\\s*>)).*?((</author\\s*>)|(</founder-author\\s*>))";
		//版面
		for(int i =0;i<als.size();i++){
			String pageStr = als.get(i) ;
			//截取 链接
			pageStr = tools.getStrByREX(pageStr, "<a\\s+[^<>]+htm[^<>]*>.+?</a\\s*>");
			LinkTag lt = tools.getLinkTagFromLinkStr(pageStr, url) ;
			//版面名称
			String nodeName = lt.getAttribute("linktxt") ;
			//版面链接
			String nodeLink = lt.getLink() ;
			

			// Example: "第01版：要闻（彩）" loses "（彩）", then "：" becomes "(" and ")" is appended, giving
			// "第01版(要闻)".
			nodeName=nodeName.replaceAll("（.+?）", "").replace("\\", ";") ;
			nodeName=nodeName.replace("：", "(").replace(" ", "").trim()+")" ;
			
			//开始摘取版面上的相关信息
			System.out.println("###############版面:"+nodeName+":"+nodeLink);

			//读取该版面所有内容
			String nodeHtml = null ;
			try {
				nodeHtml = tools.getContent(nodeLink,ecoding) ;
			} catch (IOException e1) {
				System.err.println("无法从该网址获取到任何东西2:"+url+":"+e1.getMessage());
				continue  ;
			}
			
			
			// One News per page holds the date, page name, image and PDF fields shared by its
			// articles.
			News news = new News() ;
			
			news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
			news.setPageNum(nodeName.replace("&middot;", "·"));
			
			
			//获取图片链接
			String folder = dni.getNewspaperconfig().getImageLujingMoban().replace("{date}", dni.getNewsDate().trim()).replace("{pageNum}/{webSite}", hp.toPinyin(nodeName.replace("(", "").replace(")", "")).trim()) ;
			String nodeImg = tools.getStrByREX(nodeHtml, "<img\\s+[^<>]*((PagePicMap)|(imgPage))[^<>]*>") ;
			
			if(nodeImg!=null && !nodeImg.trim().equals("")){
				
				nodeImg  = tools.getSrcFromImgtag(nodeImg, nodeLink) ;

				//开始下载版面图片
				try {
					System.out.println("开始下载版面图片："+nodeImg);
					tools.saveFile(nodeImg, folder, tools.getFileNameOfUrl(nodeImg));
				} catch (IOException e) {
					System.err.println("下载版面图片失败："+nodeImg) ;
				}
				news.setPageImageNet(nodeImg);
				// substring(2) drops the first two characters of the folder path for the stored
				// local path.
				news.setPageImageLocal(folder.substring(2)+"/"+tools.getFileNameOfUrl(nodeImg));
			}
			
			//获取PDF地址
			String nodePdf = tools.getStrByREX(als.get(i),"<a\\s+[^<>]+\\.pdf[^<>]*>");
			if(nodePdf!=null){
				nodePdf =  tools.getLinkTagFromLinkStr(nodePdf+"</a>", url).getLink() ;
				try {
					//这里，根据源切换路径
					System.out.println("开始下载pdf："+nodePdf);
					// Reassigns folder, so the PDF lands in a sibling folder with /bzpdf/ in place
					// of /imagepage/.
					folder = folder.replace("/imagepage/", "/bzpdf/") ;
					tools.saveFile(nodePdf,folder, tools.getFileNameOfUrl(nodePdf));
					
				} catch (IOException e) {
					System.err.println("下载pdf失败："+nodePdf) ;
				}
				// The local path and URL are recorded even when the save above failed.
				news.setPagePdfLocal(folder.substring(2)+"/"+tools.getFileNameOfUrl(nodePdf));
				news.setUrlOfPdf(nodePdf);
			}
			
			String newsll = tools.getStrByREX(nodeHtml, "<[^>]+标题导航[^>]+>.+?<[^>]+标题导航 END[^>]+>") ;
			//版面上新闻
			ArrayList<String> newsAls = tools.getByREX(newsll,"<a\\s+[^<>]+content[^<>]*>.+?</a\\s*>");
			// Accumulates this page's article links; a link already contained in it is skipped, so
			// repeated anchors are fetched once.
			String norepateString ="" ;
			for(String newsStr : newsAls){
				LinkTag newsLt =tools.getLinkTagFromLinkStr(newsStr, nodeLink) ;
				//下载该新闻，并且记录于该版面之下
				if(norepateString.contains(newsLt.getLink())){
					continue ;
				}
				norepateString+=newsLt.getLink() ;

				news.setWebSite(newsLt.getLink());
				news.setTitle(newsLt.getAttribute("linktxt"));
				
				News news1 = null ;
				try {
					// Cloning after setting the link and title gives each article its own record
					// for ccr to fill.
					news1 = news.clone() ;
				} catch (CloneNotSupportedException e) {
					System.err.println("克隆nius失败："+news.getWebSite()) ;
					continue ;
				}
				ccr.get(news1,ecoding) ;
				ccr.save() ;
			}
		}
		//记录结束时间
		Date dateEnd  = new Date() ;
		dni.setThreadStopTime(dateEnd.toLocaleString());
		// Final status update after all pages have been processed.
		dni.setFlag("downloaded");
		dns.udpate(dni);
		
	}

}

/*
 * Downloads one dated newspaper issue. It fetches the front page from the configured URL template
 * and walks each page link under #bmdh. For each page it saves the page image and PDF into folders
 * built from the configured path template, then hands every article link under #btdh to one shared
 * CatchContentRex, which fills and saves it. The status flag and start/stop times are written
 * through dns before and after the walk. Page-level fields go on one News object per page, and
 * each article gets its own clone of that object.
 */
package com.meldator.NewsGetter;

import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 证券时报
 * 2011年05月30日 
 * 使用jsoup的版本。
 *
 */
public class u8bc1u5238u65f6u62a520110530_InfoDowloaderjsoup extends
		InterfaceOfInfoDowloader {

	private String ecoding = "utf-8";
	private Tools tools = new Tools();
	private hanzi2pinyin hp = new hanzi2pinyin();

	@Override
	public void run() {

		Date date = new Date();
		// If the front page can't be fetched, run returns early, leaving the flag "downloading"
		// with no stop time recorded.
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		// The {linkdate} placeholder is filled with the issue date exactly as stored, without
		// reformatting.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}",
						dni.getNewsDate());
		System.out.println("将要下载："+url);
		String html = null;
		Document doc = null;
		try {
			 // The timeout is 3000 ms, and the same limit applies to each page fetch below.
			 doc = Jsoup.parse(new URL(url), 3000);
			 html = doc.outerHtml();
		} catch (IOException e) {
			System.err.println("无法从该网址获取到任何东西:"+url+":"+e.getMessage());
			return;
		}
		Elements als = doc.select("#bmdh a[href]");
		
		// One extractor is configured once and reused for every article. Its patterns match intro
		// title, subtitle and author tags in plain or founder- prefixed form, or by
		// pretitle/subtitle attributes.
		CatchContentRex ccr=  new CatchContentRex(this);
		ccr.textREX  = dni.getNewspaperconfig().getStartText();
		ccr.xiaobiaoti1REX = "((<founder-introtitle\\s*>)|(<introtitle\\s*>)|(<[^>]+pretitle)).*?((</introtitle\\s*>)|(pretitle[^<]+>)|(</founder-introtitle\\s*>))";
		ccr.xiaobiaoti2REX = "((<founder-introtitle\\s*>)|(<introtitle\\s*>)|(<[^>]+subtitle)).*?((</introtitle\\s*>)|(subtitle[^<]*>)|(</founder-introtitle\\s*>))";
		ccr.zuozheREX = "((<founder-author\\s*>)|(<author\\s*>)).*?((</author\\s*>)|(</founder-author\\s*>))";
		
		// Every fetched page link is appended here after a '#', and a link is skipped when it
		// occurs anywhere in this string. Only successfully fetched links are added, so a link
		// that failed can be tried again if it repeats.
		String noRepate = "";
		//遍历所有版面链接
		for(int i=0;i<als.size(); i++){
			Element link = als.get(i);
			if(link.outerHtml().contains("node")||link.outerHtml().contains("pagelink")){
				String nodeName = link.text();
				String nodeLink = link.attr("abs:href");
				if(noRepate.contains(nodeLink))continue;
				// Only link texts containing an ASCII or full-width colon are treated as page
				// names.
				if(!((nodeName.contains(":")||nodeName.contains("："))))continue;
				nodeName = (nodeName.replace("第", "").replace("版:", ":").replace("版：", "：").replace("\\", ";"));
				// For example, "第01版:要闻" becomes "01:要闻" after the line above, then "第01版(要闻)".
				nodeName = "第"+(nodeName.replace(":", "版(").replace("：", "版(").replace(" ", "").trim())+")";
				
				System.out.println("###############版面:"+nodeName+":"+nodeLink);
				String nodeHtml =null;
				Document docs=null;
				try {
					docs = Jsoup.parse(new URL(nodeLink), 3000);
					nodeHtml = docs.outerHtml();
				} catch (IOException e) {
					System.err.println("无法从该网址获取到任何东西2:"+url+":"+e.getMessage());
					continue;
				}
				noRepate+="#"+nodeLink;
				News news = new News();
				// For example, "2011-05-30" becomes "2011.05.30".
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
				news.setPageNum(nodeName);
				String folder = dni.getNewspaperconfig().getImageLujingMoban();
				// The {pageNum}/{webSite} segment becomes the pinyin of the page name with its
				// parentheses removed.
				folder = folder.replace("{date}", dni.getNewsDate().trim()).replace("{pageNum}/{webSite}", hp.toPinyin(nodeName.replace("(", "").replace(")", "")).trim());
				String nodeImg  = tools.getStrByREX(nodeHtml , "<img\\s+[^<>]*((PagePicMap)|(imgPage))[^<>]*>");
				// -------下载版面图片
				if(nodeImg!=null&&!nodeImg.trim().equals("")){
					nodeImg = tools.getSrcFromImgtag(nodeImg, nodeLink);
					try {
						System.out.println("开始下载版面图片："+nodeImg);
						String imgName = tools.getFileNameOfUrl(nodeImg);
						if (isPlainName(imgName)) {
							tools.saveFile(nodeImg, folder, imgName);
						}
					} catch (IOException e) {
						System.err.println("下载版面图片失败："+nodeImg);
					}
					news.setPageImageNet(nodeImg);
					// The stored local path drops the first two characters of the folder.
					news.setPageImageLocal(folder.substring(2)+"/"+tools.getFileNameOfUrl(nodeImg));
				}
				// ----------下载版面pdf
				String nodePdf = tools.getStrByREX(nodeHtml, "<a\\s+[^<>]+\\.pdf[^<>]*>");
				if(nodePdf!=null){
					nodePdf= tools.getLinkTagFromLinkStr(nodePdf+"</a>", nodeLink).getLink();
					//下载pdf
					try {
						System.out.println("开始下载pdf："+nodePdf);
						// Because folder is reassigned, the PDF folder differs from the image
						// folder only when the template contains /imagepage/.
						folder = folder.replace("/imagepage/", "/bzpdf/");
						String pdfName = tools.getFileNameOfUrl(nodePdf);
						if (isPlainName(pdfName)) {
							tools.saveFile(nodePdf, folder, pdfName);
						}
					} catch (IOException e) {
						System.err.println("下载版面pdf失败："+nodePdf);
					}
					news.setPagePdfLocal(folder.substring(2)+"/"+tools.getFileNameOfUrl(nodePdf));
					news.setUrlOfPdf(nodePdf);
				}
				
				// ----------对每个新闻
				Elements newsAls = docs.select("#btdh a[href]");
				for(int j=0;j<newsAls.size(); j++){
					Element links = newsAls.get(j);
					if(links.outerHtml().contains("content")){
						// -----对新闻链接进行遍历
						System.out.println("新闻标题："+links.text()+"\n新闻链接："+links.attr("abs:href"));
						news.setWebSite(links.attr("abs:href"));
						news.setTitle(links.text());
						News newsCopy=null;
						try {
							// The title and site are overwritten on the shared page object for
							// each article, so the clone gives the extractor a separate object per
							// article.
							newsCopy=news.clone();
						} catch (CloneNotSupportedException e) {
							
							System.err.println("克隆nius失败："+news.getWebSite());
							continue;
						}
						//获取text
						ccr.get(newsCopy, ecoding);
						//保存自已
						ccr.save();
					}
				}
			}
				
		}
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

	/**
	 * Accepts a name only when it has no directory part and is not "." or "..". A null name
	 * returns true.
	 */
	private static boolean isPlainName(String name) {
		if (name == null) {
			return true;
		}
		return !name.equals(".") && !name.equals("..")
				&& new File(name).getName().equals(name);
	}
}

/*
 * Downloads one day's issue of a paper. It reads the index page named by the configured URL
 * template and splits it into page blocks. For each block it fetches a picture page by numeric id,
 * saves the page image and the first PDF, and hands every article link to CatchContentRex to
 * extract and save. Progress is kept on dni: it is flagged downloading on entry and downloaded at
 * the end, and each change is pushed with dns.udpate. The fields ecoding and tools are shared by
 * all the steps.
 */
package com.meldator.NewsGetterhsg;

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

public class u79d1u5b66u65f6u62a5_20110707_u6587u5b57u7248 extends InterfaceOfInfoDowloader {
	
	/**
	 * Overwritten with utf-8 early in run, and that value is passed to every article fetch.
	 */
	private String ecoding="gb2312";
	private Tools tools = new Tools();
	
	@Override
	public void run(){
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		

		
		// 获取要下载的网页地址
		String url = getDni().getNewspaperconfig().getPageUrlfront().replace("{linkdate}",getDni().getNewsDate());
		System.out.println("将要下载："+url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		// The encoding is fixed here rather than detected; de is only used later for the picture
		// pages.
		ecoding = "utf-8";
		getDni().setEcoding(ecoding);
		String html = "";
		try {
			html = tools.getContent(url,ecoding);
		} catch (IOException e) {
			System.err.println("获取不到网址内容_______________"+url);
			// Returning here skips the end-of-run update, so dni keeps the downloading flag.
			return;
		}
		String currenTime = "";
		// Takes the first date-like text, such as "2011 - 7 - 7", strips the spaces and converts
		// it from yyyy-MM-dd to yyyy.MM.dd for paths and News.date.
		currenTime = tools.getStrByREX(html, "\\d{4}\\s*-\\s*\\d+\\s*-\\s*\\d+");
		currenTime = currenTime.replaceAll("\\s*", "");
		currenTime = tools.DateFormat(currenTime, "yyyy-MM-dd", "yyyy.MM.dd");
		System.out.println("时间  "+currenTime);
		// Each match is one page block: the clickable cell with the page label, up to the closing
		// div, td and tr. So als.size() is the number of pages processed.
		ArrayList<String> als = tools.getByREX(html, "<\\s*td[^<>]+align[^<>]+valign[^<>]+bgcolor[^<>]+class[^<>]+" +
				"style[^<>]+onclick[^<>]+>.+?<\\s*/\\s*div\\s*>\\s*<\\s*/\\s*td\\s*>\\s*<\\s*/\\s*tr\\s*>");
		// Picture-page ids are taken as consecutive, starting at the news date plus one. For
		// example, date 20110707 gives a first id of 20110708. tt carries over from page to page.
		int tt =Integer.parseInt(getDni().getNewsDate())+1;//需要注意一下编号的顺序
		
		int i = 0;
		while (i < als.size()) {
			
			String banmingzi = tools.getStrByREX(
					als.get(i),
					"<td[^<>]+align[^<>]+valign[^<>]+bgcolor[^<>]+class[^<>]+style[^<>]+onclick[^<>]+>[^<>]+</td>");
			banmingzi = banmingzi.replaceAll("<[^<>]+>", "").trim();
			System.out.println("版次===="+banmingzi);
			
			// A label "1 要闻" becomes "第1版(要闻)", because the first whitespace run is replaced by
			// "版(".
			banmingzi = "第"+banmingzi.replaceFirst("\\s+", "版(")+")";
			
			String quyu = als.get(i);
			String pageName = banmingzi.replace("&middot;", "·");

			String pageHtml = quyu;
			String imgHtml="";
			String pageImg = "";
			String imgStrurl = "";
			int t=tt;
			// Tries ids t, t+1, … until a fetch succeeds without IOException, then breaks. Because
			// tt rises on every attempt, success at id k leaves tt at k+1 for the next page.
			while (true) {
				tt++;
				imgStrurl="http://news.sciencenet.cn/dz/dznews_photo.aspx?id=";
				imgStrurl+=t;
				try {
					imgHtml = tools.getContent(imgStrurl,de.getEcoding(imgStrurl));
					pageImg = tools.getStrByREX(imgHtml,
				"<img[^>]+#Map[^>]+>");
				System.out.println("图形版的个版面的url:"+imgStrurl);
				} catch (IOException e) {
					System.out.println("无法从图形版获取到任何内容url："+imgStrurl);
					t++;
					continue;
				}
				// Resolves the src against the picture-page URL.
				pageImg = tools.getSrcFromImgtag(pageImg, imgStrurl);
				// {date} becomes a 2011/07/07-style path, and {pageNum}/{webSite} becomes the
				// pinyin of the page name without its parentheses.
				String fordel = getDni().getNewspaperconfig()
						.getImageLujingMoban().replace("{date}",
								currenTime.replace(".", "/"));
				fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin()
						.toPinyin(pageName.replace("(", "").replace(")", "")).trim());
				// 下载图片
				System.out.println("下载图片："+pageImg);
				try {
					tools.saveFile(pageImg, fordel, tools
							.getFileNameOfUrl(pageImg));
				} catch (IOException e) {
					System.err.println("下载版面图片失败" + pageImg);
				}
				News news = new News();
				// ////////////////////////////////////////开始版面pdf首页下载逻辑////////////////////////////////
					String pagepdf = "";
					ArrayList<String> pdfl = new Tools().getByREX(pageHtml,
							"<\\s*a[^<>]+\\.pdf[^<>]+>[^<>]+<\\s*/\\s*a\\s*>");
					int z = 0;
					// Only the first PDF link counts. If there is none, pagepdf stays empty and is
					// still passed to saveFile.
					if (z < pdfl.size()) {
						LinkTag pdflintag = tools.getLinkTagFromLinkStr(pdfl.get(z), url);
						pagepdf = pdflintag.getLink();
						
					}
					// The PDF folder mirrors the image folder, with the imagepage segment swapped
					// for bzpdf.
					String pdffordel = fordel.replace("/imagepage/", "/bzpdf/");
					System.out.println("下载pdf："+pagepdf);
					try {
						tools.saveFile(pagepdf,pdffordel,tools.getFileNameOfUrl(pagepdf));	
						}catch (IOException e) {
						System.err.println("pdf下载失败.." + pagepdf);
					}

				// //////////////////////////////////要抓取的新闻内容抓取逻辑////////////////////////////////
				ArrayList<String> alss = tools.getByREX(pageHtml,
						"<\\s*a[^<>]+sbhtmlnews[^<>]+>[^<>]+<\\s*/\\s*a\\s*>");
				
				CatchContentRex ccr = new CatchContentRex(this); // 创建新闻抓取对象
				ccr.textREX = "<\\s*td[^<>]+align[^<>]+valign[^<>]+class[^<>]+" +
						"style[^<>]+color[^<>]+font-family[^<>]+>[^>]+>[^>]+>[^>]+>[^>]+>" +
						"[^<>]+<\\s*/\\s*table\\s*>.+?<\\s*td\\s*align=\"*right\"*" +
						"\\s*valign\\s*=\\s*\"*middle\"*\\s*>";
				ccr.zuozheREX = "作者[^>]*来源" ;

				ccr.xiaobiaoti1REX = "<\\s*td[^<>]+line-height:30px[^<>]+>[^\\\\]+?<\\s*/td\\s*>";
				ccr.xiaobiaoti2REX = "<\\s*td[^<>]+line-height:20px[^<>]+>[^\\\\]+?<\\s*/td\\s*>";
				

				// The same News object is reused for each article, so every field set below is
				// overwritten on each pass.
				for (int j = 0; j < alss.size(); j++) {
					String linkStr = alss.get(j);

					LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, url);
					news.setPageNum(pageName);
					news.setTitle(ltp.getAttribute("linktxt"));
					
					news.setWebSite(ltp.getLink());
					news.setDate(currenTime);
					news.setPageImageNet(pageImg);
					// The local paths drop the first two characters of the folder string.
					news.setPageImageLocal(fordel.substring(2)+"/" +tools.getFileNameOfUrl(pageImg));
					news.setUrlOfPdf(pagepdf);
					news.setPagePdfLocal(pdffordel.substring(2)+"/" +tools.getFileNameOfUrl(pagepdf));
					
					String Currentecoding="";
					DetectEcoding Currentde = new DetectEcoding();
					Currentde.setUrl(news.getWebSite());
					Currentecoding = Currentde.getEcoding();
					
					// getContent must run before get2. Author and text are then cleaned before
					// save.
					ccr.getContent(news,ecoding);
					ccr.get2();
					String zuozhe = ccr.news.getAuthor().replace("来源", "").replace("作者：", "");
					// Removes the 20px subtitle cells from the body, using the same pattern as
					// xiaobiaoti2REX.
					String text = ccr.news.getNewsText().replaceAll("<\\s*td[^<>]+line-height:20px[^<>]+>[^\\\\]+?<\\s*/td\\s*>","");
				    ccr.news.setNewsText(text);
	                ccr.news.setAuthor(zuozhe);
	                ccr.save();
				}
				// Each page block uses exactly one successfully fetched id.
				break;
			}

			i++;
		}
		Date dateEnd = new Date();
		getDni().setThreadStopTime(dateEnd.toLocaleString());
		getDni().setFlag("downloaded");
		dns.udpate(getDni());
	}


	
}

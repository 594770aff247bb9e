/*
 * Downloads one dated edition with plain HTTP fetches in a fixed utf-8 encoding. The edition date
 * is read from the index page itself, then each page link is followed, the page image is saved,
 * and every article link becomes a News item passed to a CatchContent that extracts text between
 * two markers. Status is set to downloading at start and downloaded at end; a failed index fetch
 * or a missing date returns before the end update.
 */
package com.meldator.NewsGetterzp;

import com.meldator.NewsGetter.CatchContent;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

public class u5927u540cu65e5u62a520110320 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();
	
	
	@Override
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate());
		
		System.out.println("将要下载："+url);
		
		//设置编码格式
		dni.setEcoding(ecoding);

		String html = null;
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("无法从此网址获取到任何东西："+url);
			return;
		}
		// The index date in Y年M月D日 form becomes Y.M.D below and is shared by every article;
		// without it the run stops.
		String nowDate = tools.getStrByREX(html, "\\d{4}年\\d+月\\d+日");
		if (nowDate == null) {
			System.err.println("无法从此网址获取到日期："+url);
			return;
		}
		nowDate = nowDate.replace("年", ".").replace("月", ".").replace("日", "");
		
		ArrayList<String> als = tools.getByREX(html, "<a\\s*[^<>]+pageLink[^<>]+>[^<>]+</a\\s*>");	
		for (int i = 0; i < als.size(); i++) {
			String linkStr = als.get(i);
			LinkTag lt = tools.getLinkTagFromLinkStr(linkStr,url);
			// The full-width colon in the link text becomes an opening bracket and a closing
			// bracket is appended, so the name reads label(section).
			String pageName = lt.getAttribute("linktxt").replace("：", "(")+")";
			String pageUrl = lt.getLink();
			

			String pageHtml = null;
			try {
				pageHtml = tools.getContent(pageUrl, ecoding);
			} catch (IOException e) {
				System.err.println("无法从此版链接获取到任何东西:"+pageUrl);
				continue;
			}
			
			
			String pageImg = "";
			// Only the last matching image tag is kept; with no match pageImg stays empty and that
			// empty string is passed to getSrcFromImgtag.
			ArrayList<String> sl = new Tools().getByREX(pageHtml, "<img\\s*[^<>]+usemap=\"#pagepicmap\"[^<>]+>");
			for (int z = 0; z < sl.size(); z++) {
				pageImg = sl.get(z);
			}
			
			//版面图片网址
			pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
			
			// 设置保存路径并下载
			String fordel = getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}", getDni().getNewsDate().trim());
			// Fills {date} and swaps {pageNum}/{webSite} for the pinyin of the page name with its
			// brackets removed.
			fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());
			
			
			System.out.println("下载图片："+pageImg);
			try {
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
			} catch (IOException e1) {
				System.err.println("下载版面图片失败:"+pageImg);
			}
			
			// Article links are anchors that wrap a single tag whose attributes contain inline,
			// with only text before the closing div.
			ArrayList<String> alss = tools.getByREX(pageHtml, "<a\\s*[^<>]+><\\s*[^<>]+inline[^<>]+>[^<>]+</div\\s*>\\s*</a\\s*>");

			// A new CatchContent is made per page; article bodies lie between the copytext div and
			// the middle-aligned cell.
			CatchContent cc = new CatchContent(this);
			
			cc.textX="<div id=\"copytext\">";
			cc.textY="<td valign=\"middle\">";


			for (int j = 0; j < alss.size(); j++) {
				
				String linkStrp = alss.get(j);
				
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStrp, pageUrl);
				
				News news = new News();
				
				news.setPageNum(pageName);
				// Middle dots and question marks are removed from the title.
				news.setTitle(ltp.getAttribute("linktxt").replace("·", "").replace("?", "").trim());
				news.setWebSite(ltp.getLink());
				
				news.setPageImageNet(pageImg);
				// Every article on the page shares the page's image URL, its local path (the
				// folder minus its first two characters) and the index date.
				news.setPageImageLocal(fordel.substring(2) + "/" + tools.getFileNameOfUrl(pageImg));
				
				news.setDate(nowDate);
				
				cc.get(news, ecoding);
				
			}// for2
		}

		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
	
}

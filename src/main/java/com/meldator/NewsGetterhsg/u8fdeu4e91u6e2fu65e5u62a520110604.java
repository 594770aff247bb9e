/*
 * Crawls one day's edition of a newspaper. It detects the front page's encoding, follows each page
 * link marked target="_top", downloads that page's image, and builds a News record for each
 * article link. Subtitle, body and author patterns are set on one CatchContentRex per page, which
 * fetches and saves each article. Progress is recorded on dni: "downloading" before the crawl and
 * "downloaded" after, each passed to dns.udpate.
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

public class u8fdeu4e91u6e2fu65e5u62a520110604 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	@Override
	public void run() {
		// 标志开始爬虫爬取了。记录初始值
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		// Dashes in the news date become slashes before filling {linkdate}, so yyyy-MM-dd becomes
		// yyyy/MM/dd.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate().replace("-", "/"));
		System.out.println("将要下载："+url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		this.ecoding = de.getEcoding();
		dni.setEcoding(this.ecoding);
		String html = null;
		try {
			html = tools.getContent(url, this.ecoding);
		} catch (java.io.IOException e) {
			System.err.println("无法从该链接获取到任何东西:"+url);
			// Returning here leaves dni flagged "downloading" with no stop time.
			return;
		}

		ArrayList<String> als = tools.getByREX(html, "<\\s*a\\s*href\\s*=\\s*[^<>]+target=\"_top\">[^<>]+<\\/a>");
		for(int i=0;i<als.size();i++){
			// The page name is the link text with the full-width colon turned into '(' and a ')'
			// appended.
			LinkTag lt =tools.getLinkTagFromLinkStr(als.get(i), url);
			//版面名称
			String pageName = (lt.getAttribute("linktxt")).replace("：", "(")+")";
			//版面链接
			String pageUrl = lt.getLink();
			String pageHtml = null;
			try {
				pageHtml = tools.getContent(pageUrl, this.ecoding);
			} catch (IOException e) {
				System.err.println("无法从该版面获取到任何东西;"+pageUrl);
				continue;//如果不能获得版面。则不管这个版面的事。直接下个跳过下
			}

			//版面大图存放地址 
			String pageImg = "";
			ArrayList<String> sl = new Tools().getByREX(pageHtml, "<\\s*img[^<>]+#pagepicmap[^>]+>");			
			// Only the last #pagepicmap img tag survives the loop; with no match pageImg stays
			// empty.
			for(int z=0;z<sl.size();z++){
				pageImg = sl.get(z);
			}
			
			pageImg =tools.getSrcFromImgtag(pageImg, pageUrl);
			
			String fordel =this.getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}", this.getDni().getNewsDate().trim());
			// The image folder gets the date and the pinyin of the page name without brackets, one
			// folder per page.
			fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());
			
			System.out.println("下载图片："+pageImg);
			try {
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
			} catch (IOException e) {
				System.err.println("下载版面图片失败"+pageImg);
			}
			
			// Article links are anchors with id mp_32; the lazy match ends at the first </a>, and
			// no match may cross a '+'.
			ArrayList<String> alss = tools.getByREX(pageHtml, "<\\s*a\\s*id=\"mp_32\"[^\\+]+?<\\/a>");
			//设置爬虫规则。
			CatchContentRex cc= new CatchContentRex(this);
			cc.xiaobiaoti1REX="<\\s*h5[^>]+yinti_title[^>]*>.+?<\\s*/h5\\s*>";
			cc.xiaobiaoti2REX="<\\s*h3[^>]*subtitle[^>]*>.+?<\\s*/h3\\s*>";
			cc.textREX = "<td[^>]*580[^>]*center[^>]*>.+?<!--内容结束-->";
			cc.zuozheREX = "作者.+?来源";
			for(int j=0;j<alss.size();j++){
				String linkStr = alss.get(j);
				// Stray <li> tags inside a match are removed so the string parses as a single
				// link.
				linkStr = linkStr.replace("<li>", "").replace("</li>", "");//去掉链接里夹带的<li>标签
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);
				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt"));
				news.setWebSite(ltp.getLink());
				news.setPageImageNet(pageImg);//保存的是版面图片的原始地址
				news.setPageImageLocal(fordel.substring(2)+"/"+tools.getFileNameOfUrl(pageImg)); //保存的是版面图片的下载下来的本地地址.去掉开头的两个字符
				news.setDate(this.dni.getNewsDate().replace("/", ".").replace("-", ".").trim());
				
				cc.get(news, this.ecoding);
				// The author pattern runs from 作者 to 来源, so 来源 is removed from the author before
				// saving.
				String zuoz = cc.news.getAuthor().replace("来源", "");
				cc.news.setAuthor(zuoz);
				cc.save();
			}
		}
		
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

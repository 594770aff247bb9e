/*
 * Downloads one day's newspaper for the date held in dni. It builds a month calendar URL from that
 * date, finds the calendar link whose number equals the day, and follows it to the day's listing
 * page. Each list-item link on that listing is one page: its page image is saved to a directory
 * built from the configured path template, and each of its article links is filled in by
 * CatchContentRex and saved. The run marks dni as downloading and persists it before any fetch,
 * and marks it downloaded only after every page has been walked.
 */
package com.meldator.NewsGetterwkq;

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

public class u56fdu9645u5546u62a520110329 extends InterfaceOfInfoDowloader {
	private String ecoding="utf-8";
	private Tools tools=new Tools();
	//日期的网页，通过这个页面，根据dni中的新闻日期，拼凑出当前日的报纸url。
	public  String  riqiUrlString="";
	public String daitiriqiString="";
	public DetectEcoding de=new DetectEcoding();
	/**
	 * Set to "ok" only when a calendar link matching the news day is found; the check after the
	 * date block ends the run otherwise.
	 */
	public String availableDayString="";
	public  String release_url="";
	/**
	 * Reused: it first holds the matching calendar link, then each page link in turn.
	 */
	public LinkTag ltrili=new LinkTag();
	@Override
	public void run() {
		//========================================
		//设置开始时间到数据库
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		
		
		//1	获取日期的页面
		String timeString=dni.getNewsDate();
		if(timeString!=null){
			//用正则表达式取出日期的年份，月份，日 2010-12/19
			String yearString=tools.getStrByREX(timeString, "\\d{4}").trim();
			// Month and day are read after their separators, so the date must keep the dash before
			// the month and the slash before the day; a date shaped yyyy-MM/dd gives MM and dd
			// with leading zeros kept.
			String monthString=tools.getStrByREX(timeString, "-\\d{2}").replace("-", "").trim();
			String dayString=tools.getStrByREX(timeString, "/\\d{2}").replace("/", "").trim();
			//日历页面的模板url，年份和月份替换成新闻日期的
			riqiUrlString="http://e.ibnet.cn/ib_gjsb_calendar.php?y=2011&m=05";
			// Only the year and month query values of the template are replaced, so one calendar
			// page covers the whole month and the day is picked out below.
			riqiUrlString=riqiUrlString.replace("y=2011", "y="+yearString).replace("m=05", "m="+monthString);
			//拼好了当月的url地址；
			String riqiHtmlcodeString="";
			try {
				riqiHtmlcodeString=tools.getContent(riqiUrlString, de.getEcoding(riqiUrlString));
			} catch (IOException e) {
				System.err.println("获取日期的html，网址是： "+riqiUrlString);
				return;
			}
			//日历里每一天的链接
			ArrayList<String> realurlStrings=new ArrayList<String>();
			
			realurlStrings=tools.getByREX(riqiHtmlcodeString, "<\\s*a[^<>]+>\\s*\\d+\\s*<\\s*/\\s*a\\s*>");
			//找到与新闻日期同一天的链接，作为当天报纸的url
			for(int i=0;i<realurlStrings.size();i++){
				String riqilimiandeDAY="";
				// Worked case: a link whose text is " 8 " yields "> 8 <" and then "8";
				// Integer.valueOf gives 8 for both "8" and a day of "08", so the two match despite
				// the zero.
				riqilimiandeDAY=tools.getStrByREX(realurlStrings.get(i), ">\\s*\\d+\\s*<");
				//再进入正则，去掉里面的空格
				riqilimiandeDAY=tools.getStrByREX(riqilimiandeDAY, "\\d+");
				if(Integer.valueOf(riqilimiandeDAY)==Integer.valueOf(dayString)){
					availableDayString="ok";
					// The link is resolved against the calendar URL, and the break makes the first
					// matching day win.
					ltrili=tools.getLinkTagFromLinkStr(realurlStrings.get(i), riqiUrlString);
					release_url=ltrili.getLink();
					break;
				}
			}//for 循环；找日期
			
			
		}
		// Reached with no match or no news date, this return happens before the stop time and
		// downloaded flag are recorded.
		if(availableDayString!="ok")return;
		
		String url=release_url;
		String baseurlString=url;
		
		System.out.println("将要下载："+url);
		
		
		// The encoding is detected once from the day's listing page, and that same value is later
		// passed to ccr.get for every article.
		ecoding=de.getEcoding(url);
		dni.setEcoding(ecoding);
		
		String html="";
		try {
			
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("获取不到网址内容_______________" + url);
			return;
		}
		ArrayList<String> als = tools
				.getByREX(
						html,
						"<\\s*li[^<>]*>\\s*<\\s*a[^<>]+>[^<>]+<\\s*/\\s*a\\s*>\\s*<\\s*/\\s*li\\s*>");
		for (int i = 0; i < als.size(); i++) {
			// 相当于一个版
			String formatOneUrlString = als.get(i);
			// Stripping the li wrapper leaves a bare anchor that getLinkTagFromLinkStr can parse.
			formatOneUrlString=formatOneUrlString.replaceAll("<\\s*li[^<>]*>", "").replaceAll("<\\s*/\\s*li\\s*>", "").trim();
			
			ltrili= tools.getLinkTagFromLinkStr(formatOneUrlString, baseurlString);
			String pageUrl = ltrili.getLink().replace("&amp;", "&");
			
			String pageName = ltrili.getAttribute("linktxt").replaceAll("\\s*","");
			String lingshiPageName=tools.getStrByREX(pageName, "\\s*\\w+\\s*");
			// The first run of ASCII word characters becomes the page number and the rest goes in
			// parentheses: "A01要闻" gives "第A01版(要闻)", because \w does not match Chinese
			// characters.
			pageName=pageName.replace(lingshiPageName, "第"+lingshiPageName+"版"+"(")+")";
			
			//下载版面图片
			String pageHtml="";
			try {
				pageHtml= tools.getContent(pageUrl, tools.getEcoding(pageUrl));
			} catch (IOException e) {
				System.err.println("获取不到网址内容二二二二二二二" + pageUrl);
				continue;
			}
			String pageImg = "";
			// 1 版面图片，取最后一个匹配的
			ArrayList<String> sl = new Tools().getByREX(pageHtml,
					"<\\s*img[^<>]+b_page[^<>]+>");
			for (int z = 0; z < sl.size(); z++) {
				pageImg = sl.get(z);
				
			}
			// 拼好图片版面目录的路径
			pageImg=tools.getSrcFromImgtag(pageImg, pageUrl).replaceAll("\\s+", "");
			// The directory comes from the configured template: {date} becomes the news date and
			// {pageNum}/{webSite} becomes the pinyin of the page name without its parentheses, so
			// each page gets its own folder.
			String fordel = getDni().getNewspaperconfig()
					.getImageLujingMoban().replace("{date}",
							getDni().getNewsDate().trim());
			// 接着替换pageNum
			fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin()
					.toPinyin(pageName.replace("(", "").replace(")", "")).trim());
			// 开始下载图片
			
			System.out.println("下载图片："+pageImg);
			try {
				tools.saveFile(pageImg, fordel, tools
						.getFileNameOfUrl(pageImg));
			} catch (IOException e) {
				System.err.println("版面图片下载失败________" + pageImg);
			}
			ArrayList<String> alss = tools.getByREX(pageHtml,
					"<\\s*a[^<>]+class[^<>]+target[^<>]+>[^<>]+<\\s*/\\s*a\\s*>");
			// One extractor per page, reused for all of its articles; its patterns select the
			// drf_th body div and an h2 author heading.
			CatchContentRex ccr = new CatchContentRex(this);
			ccr.textREX = "<\\s*div\\s*class\\s*=\\s*\"*drf_th\"*\\s*>.+?<\\s*/\\s*div\\s*>";
			ccr.zuozheREX = "<\\s*h2\\s*>[^<>]+<\\s*/\\s*h2\\s*>";
			// 每一个版分开处理，一个版的处理：
			for (int j = 0; j < alss.size(); j++) {
				// 每一个新闻抓取了
				String linkStr = alss.get(j);
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);
				// The stored local image path drops the first two characters of the download
				// directory.
				News news = new News();
				// 版面名称
				news.setPageNum(pageName);
				// 新闻的标题
				news.setTitle(ltp.getAttribute("linktxt"));
				// 网址
				news.setWebSite(ltp.getLink());
				// 版面图片
				news.setPageImageNet(pageImg);
				// 版面的本地路径
				news.setPageImageLocal(fordel.substring(2) + "/"
						+ tools.getFileNameOfUrl(pageImg));
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
				//将news存入ccr的news中
				ccr.get(news, ecoding);
				String zuozhe = ccr.news.getAuthor();
				// Removes the source prefix up to the author label, so "来源：X 作者：Y" becomes "Y".
				zuozhe=zuozhe.replaceAll("来源[^>]+?作者：", "");
				ccr.news.setAuthor(zuozhe);
				ccr.save();
				
			}

		}
	
		//设置结束时间
		Date dateEnd = new Date();
	
		dni.setThreadStopTime(dateEnd.toLocaleString());
		//设置结束的进程状态
		
		dni.setFlag("downloaded");
		dns.udpate(dni);
		
	
	}//run
	
	

}

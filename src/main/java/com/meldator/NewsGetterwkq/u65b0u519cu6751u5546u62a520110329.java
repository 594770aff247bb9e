/*
 * Downloads one issue of a paper whose issue address is looked up on a month calendar page rather
 * than built from a template. The news date is split into year, month and day, and the calendar
 * for that year and month is fetched. The anchor whose number equals the day gives release_url.
 * From that issue page each edition link is followed and its page image is saved. Every article
 * anchor on the edition then becomes a News object that CatchContentRex fills and saves. The
 * public fields carry the lookup result from the calendar step to the download step, and if no day
 * matches, run returns before any issue page is fetched.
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

public class u65b0u519cu6751u5546u62a520110329 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();
	
	//常用全局变量
	public String riqiUrlString = "";//日历页面的url链接
	public String daitiriqiString = "";
	public DetectEcoding de = new DetectEcoding();
	public String availableDayString = "";//找到当天报纸时为ok
	public String release_url = "";//当天的报纸地址
	/**
	 * Holds the matched calendar anchor first, and is then reused for each edition anchor in the
	 * page loop.
	 */
	public LinkTag ltrili = new LinkTag();
	
	@Override
	public void run() {
		// 记下线程开始时间
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		
		
		
		// 获取新闻日期
		String timeString = dni.getNewsDate();
		if(timeString!=null){
			// For a date shaped like YYYY-MM/DD, the year comes from the four-digit run, the month
			// from the two digits after "-" and the day from the two digits after "/".
			String yearString = tools.getStrByREX(timeString, "\\d{4}").trim();
			String monthString = tools.getStrByREX(timeString, "-\\d{2}").replace("-", "").trim();
			String dayString = tools.getStrByREX(timeString, "/\\d{2}").replace("/", "").trim();
		 	// Year and month replace the query values of the fixed calendar address; the day is
		 	// matched against the calendar's links instead.
		 	riqiUrlString = "http://e.ibnet.cn/ib_xncsb_calendar.php?y=2011&m=05";
			riqiUrlString = riqiUrlString.replace("y=2011", "y="+yearString)
								  .replace("m=05", "m="+monthString);
			
			/*
			 * 下载存放日期的html，并用正则取出日期与网址的对应
			 * 然后遍历所有的日期找出对应当天的url地址，然后把最终的地址放在
			 * release_url里
			 */
			String riqiHtmlcodeString = "";
			try {
				riqiHtmlcodeString = tools.getContent(riqiUrlString,de.getEcoding(riqiUrlString) );
			} catch (IOException e) {
				System.err.println("获取日期的html，网址是： " + riqiUrlString);
				// Without the calendar no issue address can be found, so run ends.
				return;
			}
			//使用正则表达式，来匹配日期链接
			ArrayList<String> realurlStrings = new ArrayList<String>();
			// Only anchors whose whole text is a number are taken, that is, the day links of the
			// calendar.
			realurlStrings = tools.getByREX(riqiHtmlcodeString, "<\\s*a[^<>]+>\\s*\\d+\\s*<\\s*/\\s*a\\s*>");
			for(int i=0;i<realurlStrings.size();i++){
				String riqilimiandeDAY="";//遍历得到的日期的日，准备与自己的dayString比较，来拼接当天的url
				riqilimiandeDAY = tools.getStrByREX(realurlStrings.get(i),">\\s*\\d+\\s*<");
				// Both sides are compared as integers, so zero padding does not matter: link text
				// " 7 " gives "7", day "07" gives 7, and they match; a day part without digits
				// makes Integer.valueOf throw.
				riqilimiandeDAY = tools.getStrByREX(riqilimiandeDAY, "\\d+");
				
				//将两者转换成int，比较
				if((Integer.valueOf(riqilimiandeDAY))==(Integer.valueOf(dayString))){
					// On the first matching day the anchor is resolved against the calendar URL
					// and the loop stops.
					availableDayString="ok";
					ltrili = tools.getLinkTagFromLinkStr(realurlStrings.get(i),
							riqiUrlString);
					release_url = ltrili.getLink();
					break;
				}
				
			}
		}
		// Covers both a missing news date and a calendar without the wanted day.
		if(availableDayString != "ok"){
			return;
		}
		String url = release_url;
		
		
		//将url作为相对链接的基准地址
		String baseurlString = url;
		System.out.println("将要下载：" + url);
		
		// 判断编码 根据返回的网页内容 获取 真正的编码
		ecoding = de.getEcoding(url);
		dni.setEcoding(ecoding);
		
		String html = "";
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("获取不到网址内容_______________" + url);
			return;
		}
		ArrayList<String> als = tools.getByREX(html,
					"<\\s*li[^<>]*>\\s*<\\s*a[^<>]+>[^<>]+<\\s*/\\s*a\\s*>\\s*<\\s*/\\s*li\\s*>");
		for (int i = 0; i < als.size(); i++) {
			// 格式化
			String formatOneUrlString = als.get(i);
			// The li wrapper is stripped so that only the anchor reaches getLinkTagFromLinkStr,
			// which resolves it against the issue page.
			formatOneUrlString = formatOneUrlString.replaceAll("<\\s*li[^<>]*>", "")
							    .replaceAll("<\\s*/\\s*li\\s*>", "").trim();
			ltrili = tools.getLinkTagFromLinkStr(formatOneUrlString, baseurlString);
			
		
			
			// 当前版面的地址
			String pageUrl = ltrili.getLink();
			
			// 去掉标题中的空格，处理后的标题形如：第01版(要闻)
			String pageName = ltrili.getAttribute("linktxt").replaceAll("\\s*", "");
			// Example: link text "01 要闻" loses all whitespace to become "01要闻"; the word run "01"
			// is replaced by "第01版(" and ")" is appended, giving "第01版(要闻)". Any other occurrence
			// of that run is replaced as well.
			String lingshiPageName = tools.getStrByREX(pageName, "\\s*\\w+\\s*");
			pageName = pageName.replace(lingshiPageName, "第" + lingshiPageName + "版" + "(");
			pageName = pageName + ")";
			
			String pageHtml = "";
			try {
				// This fetch detects the encoding through tools.getEcoding rather than through the
				// DetectEcoding field.
				pageHtml = tools.getContent(pageUrl, tools.getEcoding(pageUrl));
			} catch (IOException e) {
				System.err.println("获取不到网址内容二二二二二二二" + pageUrl);
				continue;
			}
						
			// 根据版面地址，取得版面图片
			String pageImg = "";
			ArrayList<String> sl = new Tools().getByREX(pageHtml,
			//获取版面图片的url
			"<\\s*img[^<>]+makebizeasy[^<>]+>");
			// The loop leaves the last matching image tag; with no match pageImg stays empty, and
			// the steps below still run with it.
			for (int z = 0; z < sl.size(); z++) {
				pageImg = sl.get(z);
			
			}
			pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);				
			//图片存放地址的连接
			
			//转换成拼音
			String fordel = getDni().getNewspaperconfig()
		        	.getImageLujingMoban().replace("{date}",
		           	getDni().getNewsDate().trim());//后缀拼接完全
			// The "{pageNum}/{webSite}" segment becomes a single folder named by the pinyin of the
			// page name without parentheses.
			fordel = fordel.replace("{pageNum}/{webSite}"
		        	,new hanzi2pinyin().toPinyin(pageName.replace("(","")
		        			.replace(")","")).trim());
				
			System.out.println("下载图片：" + pageImg);
			try {
				//下载图片进行存放
				tools.saveFile(pageImg, fordel,tools.getFileNameOfUrl(pageImg));
			} catch (IOException e) {
				System.err.println("版面图片下载失败________" + pageImg);
			}	
			
			// 根据版面url， 取得版面上所有新闻标题
			ArrayList<String> alss = tools.getByREX(pageHtml,
					"<\\s*a[^<>]+class[^<>]+target[^<>]+>[^<>]+<\\s*/\\s*a\\s*>");
			// One CatchContentRex per edition page, holding the body and author patterns for every
			// article on it.
			CatchContentRex ccr = new CatchContentRex(this);
			//设置正文和作者的正则
			ccr.textREX = "<\\s*div\\s*class\\s*=\\s*\"*drf_th\"*\\s*>.+?<\\s*/\\s*div\\s*>";
			ccr.zuozheREX = "<\\s*h2\\s*>[^<>]+<\\s*/\\s*h2\\s*>";

			// 取得本版面开始新闻抓取(从当前页面上，一条一条的去抓出一条新闻)
			for (int j = 0; j < alss.size(); j++) {
				String linkStr = alss.get(j);
				LinkTag ltp = tools
						.getLinkTagFromLinkStr(linkStr, pageUrl);
				News news = new News();
				// 返回版面标题	
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt"));
				// 正文所属地址（辅助判断正文）
				news.setWebSite(ltp.getLink());
				// 报纸图片地址
				news.setPageImageNet(pageImg);
				news.setPageImageLocal(fordel.substring(2) + "/" 
						+ tools.getFileNameOfUrl(pageImg));
				news.setDate((dni.getNewsDate()).replace("-",".").replace("/",".").trim());
				//保存除作者部分之外的正文部分
				ccr.get(news, ecoding);
				ccr.save();															
			}
		}
		
		// 记下程序完成的时间
		Date dateEnd = new Date();
		
		// Reached after all editions; the stop time and the downloaded flag go through dns.udpate.
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
		
	}

}

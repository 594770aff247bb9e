/*
 * Downloads one newspaper issue whose pages are addressed by a release id. It first reads a month
 * calendar page for the news date's year and month and takes the gotoshow id of the entry whose
 * day matches. It then loads the issue page, reads page ids from a select list, and for each page
 * saves its image and hands each listed article to CatchContentRex to fetch and save. Status goes
 * from downloading to downloaded through dns.udpate. A null date, an unmatched day or a failed
 * calendar or issue fetch ends run early without the final status.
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

public class u5317u6797u62a520110323 extends InterfaceOfInfoDowloader {

	private String ecoding = "utf-8";
	private Tools tools = new Tools();
	/**
	 * Public fields hold the run's working values: the calendar address, the matched-day marker
	 * and the release id found in the calendar.
	 */
	public String riqiUrlString = "";
	public String daitiriqiString = "";
	public DetectEcoding de = new DetectEcoding();
	public String availableDayString = "";
	public String release_id = "";
	
	@Override
	public void run() {
        Date date=new Date();  
        dni.setFlag("downloading");
        dni.setThreadStartTime(date.toLocaleString());
        dns.udpate(dni);
        
		String timeString = dni.getNewsDate();
		if(timeString != null){
		// The date is expected to contain a four-digit year, a month after "-" and a day after
		// "/", as in YYYY-MM/DD.
		String yearString = tools.getStrByREX(timeString, "\\d{4}");
		String monthString = tools.getStrByREX(timeString, "-\\d{2}");
		monthString = monthString.replace("-", "");
		String dayString = tools.getStrByREX(timeString, "/\\d{2}");
        dayString = dayString.replace("/", "");
		
		// The year and month parameters of the calendar address template are overwritten with the
		// parsed values.
		riqiUrlString = "http://bjfu.cuepa.cn/cd.php?year=2007&month=05";
		riqiUrlString = riqiUrlString.replace("year=2007", "year=" + yearString);
		riqiUrlString = riqiUrlString.replace("month=05", "month=" + monthString);
		
		        String riqiHtmlcodeString = "";
				try {
					riqiHtmlcodeString = tools.getContent(riqiUrlString,de.getEcoding(riqiUrlString));
				} catch (IOException e) {
					System.err.println("获取日期的html失败，网址是： "+riqiUrlString);
					return;
				}
				
				//取得日期列表
				ArrayList<String> realurlStrings = new ArrayList<String>();
				// Each match is a gotoshow link that contains the day number in bold.
				realurlStrings = tools.getByREX(riqiHtmlcodeString,
						"<\\s*a[^<>]+gotoshow[^<>]+>[^>]+>[^<>]+<\\s*/\\s*b\\s*>");
				
				//在日期列表中找到指定日期对应的release_id
				for (int i = 0; i < realurlStrings.size(); i++) {
					String riqilimiandeDAY = "";
					riqilimiandeDAY = tools.getStrByREX(realurlStrings.get(i),
							"<\\s*b\\s*>\\s*\\d+\\s*<\\s*/\\s*b\\s*>");
					riqilimiandeDAY = tools.getStrByREX(riqilimiandeDAY,
							"\\d+");
					// Days are compared as integers, so "05" and "5" match. If several entries
					// match, the last one's id wins, and day text that is not numeric throws
					// NumberFormatException.
					if (Integer.valueOf(riqilimiandeDAY) == Integer
							.valueOf(dayString)) {
						availableDayString = "ok";
						
						release_id = tools.getStrByREX(realurlStrings.get(i),
								"gotoshow\\s*\\(\\s*\\d+");
						release_id = tools.getStrByREX(release_id,
								"\\d+");
					}
				}		
		}
		
		// With no calendar entry for the day, the run ends here.
		if (availableDayString != "ok") {
			return;
		}

        String url = "http://bjfu.cuepa.cn/index.php?release_id=" + release_id;
 		String baseurlString = url;
        System.out.println("将要下载："+url);
				
		//获取该网页的编码格式
		ecoding = de.getEcoding( url );		
		dni.setEcoding(ecoding);
			
		//获取网页内容
		String html = "";
		try {
			html = tools.getContent(url,ecoding);
		} catch (IOException e) {
			System.err.println("获取不到网址内容_______________"+url);
			return;
		}
		
		String lingshihtmlone = "";
		// The page list comes from the option elements of the select that has an onchange handler.
		lingshihtmlone = tools.getStrByREX(html,"<\\s*SELECT[^<>]+onchange[^<>]+>.+?<\\s*/\\s*select\\s*>");
		
		//存放各个版面名称
		ArrayList <String> al = tools.getByREX(lingshihtmlone, "<\\s*OPTION[^<>]+>[^<>]+<\\s*/\\s*OPTION\\s*>");
		
		//通过循环，迭代所有版面
		for(int i=0;i<al.size();i++){
			
			String formatOneUrlString = al.get(i);
			String pageName = al.get(i);
			formatOneUrlString = tools.getStrByREX(formatOneUrlString,"<\\s*OPTION[^<>]+>");
			// The first run of digits in the option tag is the page id, which is appended as
			// paper_id to the issue address.
			formatOneUrlString = tools.getStrByREX(formatOneUrlString,"\\d+");
			
			String pageUrl = baseurlString + "&paper_id=" + formatOneUrlString;
			al.set(i, formatOneUrlString);

			pageName = pageName.replaceAll("<[^<>]+>", "");
			// Markup is stripped and text between dashes is dropped, so "-01- Front" becomes
			// "Front".
			pageName = pageName.replaceAll("-.+?-", "").trim();
			pageName = pageName.replaceAll("\\s+", " ");
			
			// A colon splits the name into a parenthesised form, so "A:B" becomes "A(B)". Names
			// without a colon are left as they are.
			if( pageName.contains(":") || pageName.contains("：") ){
				pageName = pageName.replace(":", "(");
				pageName = pageName.replace("：", "(");
				pageName = pageName.trim() +")";
				
				System.err.println("1 "+ pageName); 
				pageName = pageName.replaceAll("\\s*\\)", ")");
				System.err.println("2 " + pageName); 
			}

			String pageHtml ="";
			try {
				// Page encoding here comes from tools.getEcoding rather than the DetectEcoding
				// instance.
				pageHtml = tools.getContent(pageUrl, tools.getEcoding(pageUrl));
			} catch (IOException e) {
				System.err.println("获取不到网址内容二二二二二二二"+pageUrl);
				continue;
			}			
			
			//获取版面图片链接
			String pageImg = "";	
			ArrayList<String> sl = new Tools().getByREX(pageHtml, "<\\s*img[^<>]+USEMAP[^<>]+>");
			// The last USEMAP image on the page wins. When there is none, an empty tag is passed
			// on for the image source and the download is still attempted.
			for(int z=0;z<sl.size();z++){		
				pageImg = sl.get(z);
			}
			pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
			String fordel = getDni().getNewspaperconfig().getImageLujingMoban()
					.replace(
						   "{date}", getDni().getNewsDate().trim());
					fordel = fordel
					  .replace(
						   "{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());
			System.out.println("下载图片："+ pageImg);
			try {
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
			} catch (IOException e) {
				System.err.println("版面图片下载失败________" + pageImg);
			}					

		    // Article rows are table cells whose anchor carries both show_more and yaowen.
		    ArrayList<String> alss = tools
					.getByREX(
							pageHtml,
							"<\\s*td\\s*><\\s*a[^<>]+show_more[^<>]+yaowen[^<>]>.+?<\\s*/\\s*a\\s*><\\s*/\\s*td\\s*>");
			
			CatchContentRex ccr = new CatchContentRex(this);
			// Only the body pattern is set, and it is matched from the div_body div to its closing
			// table and div.
			ccr.textREX    = "<\\s*DIV\\s*ID\\s*=\\s*\"*div_body\"*\\s*>.+?<\\s*/\\s*TABLE\\s*>\\s*<\\s*/\\s*DIV\\s*>";


			for (int j = 0; j < alss.size(); j++) {

				String linkStr = alss.get(j);
				// Entities, cells, spans and images are stripped so that only the anchor remains
				// for parsing.
				linkStr = linkStr.replace("&nbsp;", "");
				linkStr = linkStr.replaceAll("<\\s*td\\s*>", "");
				linkStr = linkStr.replaceAll("<\\s*/\\s*td\\s*>", "");
				linkStr = linkStr.replaceAll("<\\s*span[^<>]+>", "");
				linkStr = linkStr.replaceAll("<\\s*/\\s*span[^<>]+>", "");
				linkStr = linkStr.replaceAll("<\\s*img[^<>]+>", "");
				
				// The article address is built from the raw href prefixed with the site root, not
				// from the parsed link, while the title still comes from the parsed anchor.
				String realweb = tools.getStrByREX(linkStr, "href\\s*=\\s*\".+?\"");
				realweb = tools.strReplaceREX(realweb, "href\\s*=\\s*\"", "");
				realweb = realweb.replaceAll("\"", "");
				realweb = "http://bjfu.cuepa.cn/" + realweb;
				System.err.println("______wangzhi______"+realweb);
				
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);

				News news=new News(); //新建数据库数据
	        	news.setPageNum(pageName);
	        	news.setTitle(ltp.getAttribute("linktxt").replaceAll("\\r", "").replaceAll("\\n", "").trim());
	        	news.setWebSite(realweb);
	            news.setPageImageNet( pageImg );
	            // substring(2) drops the first two characters of the folder path before the file
	            // name is added.
	            news.setPageImageLocal( fordel.substring(2)+ "/" + tools.getFileNameOfUrl(pageImg) );
	            news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());//获取时间数据库数据

				// Every article is fetched with the issue page's encoding rather than its own.
				ccr.get(news, ecoding );
				
				ccr.save();
			}
		}
		// This status update is reached only when every early return above was avoided.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);

	}
}

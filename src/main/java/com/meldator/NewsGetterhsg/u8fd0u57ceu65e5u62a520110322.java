/*
 * Crawls one day's edition of a newspaper. It fills the configured front-page URL template with
 * the news date, detects the page encoding, then follows each page link found on the front page.
 * For every page it downloads the page image into a folder built from the image path template. It
 * then turns each article link into a News record that a CatchContentRex fetches, cleans and
 * saves. The dni record is flagged "downloading" at the start and "downloaded" at the end, and is
 * passed to dns.udpate each time; a failed front-page fetch returns early, before the end time or
 * final flag is set.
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

public class u8fd0u57ceu65e5u62a520110322 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	@Override
	public void run() {
		// 标志开始爬虫爬取了。记录初始值
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		//计算当天日报的首页链接，这里有点麻烦一般不同的新闻不同，一般来说日期的中文、年份、汉字数量都可能不同。
		//{2010-09-15，2010/09/15，2010-September-15，或者2010x09h15，}
		
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate().replace("-", "").replace("/", ""));
		
		System.out.println("将要下载："+url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		// The detected encoding replaces the utf-8 default and is stored on dni, so every later
		// fetch of this edition uses it.
		this.ecoding = de.getEcoding();
		dni.setEcoding(this.ecoding);
		String html = null;
		try {
			html = tools.getContent(url, this.ecoding);
		} catch (java.io.IOException e) {
			System.out.println("无法从这个网址获取任何内容："+url);
			return;
		}
		// Page links are anchors whose attributes contain "blank" and whose text has no tags; the
		// pattern has no case-insensitive flag, so only an uppercase </A> closes a match.
		ArrayList<String> al = tools.getByREX(html,"<\\s*a\\s+[^<>]+blank[^>]*>[^<>]+?</A>");		
		for(int y=0;y<al.size();y++){
			// The page name is the link text with ':' turned into '(' and a ')' appended, e.g.
			// "01:News" becomes "第01(News)".
			LinkTag lt =tools.getLinkTagFromLinkStr(al.get(y), url);
			//版面名称
			String pageName = "第"+lt.getAttribute("linktxt").replace(":", "(")+")";
			//版面链接
			String pageUrl = lt.getLink();
			String pageHtml = null;
			try {
				pageHtml = tools.getContent(pageUrl, this.ecoding);
			} catch (IOException e) {
				e.printStackTrace();
				// A page that cannot be fetched is skipped, and the remaining pages are still
				// processed.
				continue;
			}

			//版面大图
			String pageImg = "";
			ArrayList<String> sl = new Tools().getByREX(pageHtml, "<\\s*img\\s*[^<>]+#PageMap[^<>]*>");
			// The loop overwrites pageImg, so only the last #PageMap img tag is kept; with no
			// match it stays empty.
			for(int z=0;z<sl.size();z++){
				pageImg = sl.get(z);
			}

			pageImg =tools.getSrcFromImgtag(pageImg, pageUrl);
			
			// {date} takes the raw news date, and "{pageNum}/{webSite}" takes the pinyin of the
			// page name without brackets, so each page gets its own image folder.
			String fordel =this.getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}", this.getDni().getNewsDate().trim());
			fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());
			System.out.println("下载图片："+pageImg);
			try {
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
			} catch (IOException e) {
				// A failed image download is only reported, and the page's articles are still
				// collected with the image paths filled in.
				System.err.println("版面图片下载失败.."+pageImg);
			}
			
			ArrayList<String> alss = tools.getByREX(pageHtml, "<\\s*a\\s*[^<>]+blank[^>]*>[^\\\\]+?</a>");
			System.out.println("获取到"+pageName+"url:"+pageUrl+"\n的新闻条数："+alss.size());
			CatchContentRex cc= new CatchContentRex(this);
			cc.textREX="<\\s*span\\s*[^<>]+display=[^<>]*>.+?<FONT\\s+color=[^>]*#000000[^>]*>";
			
			for(int j=0;j<alss.size();j++){
				String linkStr = alss.get(j);
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);
				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt").trim());
				news.setWebSite(ltp.getLink());
				news.setPageImageNet(pageImg);
				// substring(2) drops the first two characters of the image folder path before the
				// file name is appended.
				news.setPageImageLocal(fordel.substring(2)+"/"+tools.getFileNameOfUrl(pageImg));
				news.setDate(this.dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
				// Only articles for which getContent returns true go on to cleanup and saving.
				if(cc.getContent(news, this.ecoding)){
				//获取要分析的html
				String htmlsString = cc.htmlSource;

				//清除图片标签中的没用的东西。
				htmlsString = htmlsString.replaceAll("(?i)<img[^<>]+\\*\\*[^<>]+>", "");	
				// htmlsString is a copy with the marked img tags removed and is used only for the
				// subtitle search; the same img pattern is then stripped from the text in cc.news.
				cc.get2();
				cc.news.setNewsText(cc.news.getNewsText().replaceAll("(?i)<img[^<>]+\\*\\*[^<>]+>", ""));
				
				String zhengbiaoti1=""; //小标题
				String zhengbiaoti2=""; //小标题
				String zhengbiaotiString=ltp.getAttribute("linktxt").trim(); ;//正标题
				
				//获取小标题
				ArrayList<String> xiaobiaoti = tools.getByREX(htmlsString,"<[^>]+FAMILY: 黑体.+?<\\s*/span\\s*>");
				// The first matching span becomes the leading subtitle, and each later match
				// overwrites the trailing one, so the last match wins.
				for(int i=0;i<xiaobiaoti.size();i++){
					if(i==0)
						zhengbiaoti1=tools.Html2Text(xiaobiaoti.get(i));
					else
						zhengbiaoti2=tools.Html2Text(xiaobiaoti.get(i));
				}
				// Every whitespace run becomes three spaces and the ends are trimmed, so empty
				// subtitles leave no padding, e.g. "", "T", "S" gives "T   S".
				zhengbiaotiString = (zhengbiaoti1+"   "+zhengbiaotiString+"   "+zhengbiaoti2).replaceAll("\\s+", "   ").trim();
				cc.news.setTitle(zhengbiaotiString);

				cc.save();
				}
			}
		}
		

		
		// The end time and the "downloaded" flag are recorded only after every page has been
		// processed.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

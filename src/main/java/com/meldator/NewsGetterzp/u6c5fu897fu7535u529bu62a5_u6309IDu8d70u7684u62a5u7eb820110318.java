/*
 * Downloads one day's issue of a paper whose pages are reached through "pagelink" anchors. It
 * first marks the inherited download record `dni` as downloading and saves it through `dns`, then
 * fills the configured front-page URL template with the issue date and detects that page's
 * encoding. It fetches the front page and reads the issue date from it. For each page link it
 * saves the page image, then sends every article link, as a `News`, to `CatchContentRex` to fetch
 * and store. Finally it stamps the stop time and the "downloaded" flag.
 */
package com.meldator.NewsGetterzp;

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

/**
 * 此类用于抓取网页按id走的报纸（比如：江西电力报）
 * 此类可作为类似逻辑报纸的模板为后续使用类似逻辑的程序提供参考
 * **/
public class u6c5fu897fu7535u529bu62a5_u6309IDu8d70u7684u62a5u7eb820110318 extends InterfaceOfInfoDowloader{
	private String ecoding = "utf-8";
	private Tools tools = new Tools();//使用的各种工具类
	@Override
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");//设置标志，表示数据正在被下载中
		dni.setThreadStartTime(date.toLocaleString());//设置下载开始时间
		dns.udpate(dni);//更新到数据库
		// The `{linkdate}` placeholder takes the trimmed issue date, so the configured template
		// decides the final address.
		String url = this.dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", this.dni.getNewsDate().trim());
		System.out.println("将要下载："+url);
		//如果使用正则表达式获取网页内容，需要知道网页的编码方式，由于网页的编码方式不唯一，所以无法在配置管理器中规定
		//导致这个程序的结果也需要动态判断这个地址的编码方式
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		// The encoding is detected from this one URL and reused for every page and article fetched
		// below.
		this.ecoding = de.getEcoding();
		dni.setEcoding(this.ecoding);//将编码方式保存
		String html = null;//将要使用的网页内容保存到此字符串中
		try {
			html = tools.getContent(url,this.ecoding);//获取网页内容
		} catch (IOException e) {
			System.err.println("无法从该链接获取到任何东西："+url);
			// Returning here skips the closing update, so the record keeps the "downloading" flag
			// and has no stop time.
			return ;
		}
		String pages = null;
		String paperdate = "";
		try
		{
			//获取日期，用于存储到数据库
			paperdate = "";
			pages = tools.getStrByREX(html, "<SPAN class=default><STRONG>.+?</STRONG></SPAN>");
			paperdate = tools.getStrByREX(pages, "\\d{4}年\\d{2}月\\d{2}日");
			// A match such as "YYYY年MM月DD日" becomes "YYYY.MM.DD".
			paperdate = paperdate.replace("年", ".").replace("月", ".").replace("日", "").trim();
			System.err.println(paperdate);
		}catch(Exception e){
			System.out.println("从这个网页获取日期错误："+url);
		}
		ArrayList<String> als = tools.getByREX(html,"<a\\s*id=pagelink[^<>]*>[^<>]*</a>");
		for(int i=0;i<als.size();i++){
			LinkTag lt = tools.getLinkTagFromLinkStr(als.get(i), url);
			// The full-width colon becomes "(" and ")" is appended, so "第一版：要闻" yields "第一版(要闻)".
			String pageName = lt.getAttribute("linktxt").replace("：","(")+")";
			String pageUrl = lt.getLink();
			String pageHtml = null;
			try {
				pageHtml = tools.getContent(pageUrl, this.ecoding);
			} catch (IOException e) {
				System.err.println("无法从该链接获取到任何东西："+url);
				continue;
			}
			//获得版面图片
			String pageImg = "";
			ArrayList<String> sl = new Tools().getByREX(pageHtml, "<img\\s*[^<>]+pagepicmap+[^<>]+>");
			// Only the last match is kept; with no match `pageImg` stays empty when passed to
			// `getSrcFromImgtag`.
			for(int z=0;z<sl.size();z++)//其实一个符合要求的只有一个
			{
				pageImg = sl.get(z);
			}
			pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
			//保存版面图片
			String fordel = this.getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}", this.getDni()
					.getNewsDate().trim());
			// The `{pageNum}/{webSite}` part of the image path template is replaced by the pinyin
			// of the page name with its parentheses removed.
			fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(", "")
					.replace(")", "")).trim());
			System.out.println("下载图片："+pageImg);
			try {
				tools.saveFile(pageImg, fordel, this.tools.getFileNameOfUrl(pageImg));
			} catch (IOException e) {
				System.err.println("下载版面图片失败:"+pageImg);
			}
			//抓取本页所有信息
			ArrayList<String> alss = tools.getByREX(pageHtml,"<a\\s*[^<>]*article[^<>]*>[^<>]*</a>");
			// One extractor serves all articles on this page; the three patterns pick the body,
			// subtitle and author out of each article's HTML.
			CatchContentRex cc = new CatchContentRex(this);
			cc.textREX = "<td class=\"font6\" style=\"padding: 10px 20px;\">.+?<!----------文章部分结束---------->";
			cc.xiaobiaoti2REX = "</tr>[^<>]*<tr valign=top>[^<>]*<td class=\"font02\" align=center style=\"color: #827E7B;\">.+?</td>";
			cc.zuozheREX = "<td class=\"font02\" align=center>.+?</td>[^<>]*</tr>[^<>]*</tbody>";
			for(int j=0;j<alss.size();j++){
				String linkStr = alss.get(j);
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl);
				//设置news属性
				News news = new com.meldator.pojo.News();
				news.setPageNum(pageName);//版号
				news.setTitle(ltp.getAttribute("linktxt").replace("·", ""));//获取标题
				news.setWebSite(ltp.getLink());//获取网址
				news.setPageImageNet(pageImg);//设置版面图片
				// The first two characters of the folder path are dropped before the file name is
				// appended.
				news.setPageImageLocal(fordel.substring(2)+"/"+this.tools.getFileNameOfUrl(pageImg));
				news.setDate(paperdate);
				// `get` fills the extractor from the article URL, and `save` must follow before
				// the next `get` replaces that data.
				cc.get(news, ecoding);
				cc.save();
			}
		}
		// This point is reached even when some page, image or article failed along the way.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());//设置结束时间到数据库
		dni.setFlag("downloaded");//设置下载标志为已下载
		dns.udpate(dni);
	}

}

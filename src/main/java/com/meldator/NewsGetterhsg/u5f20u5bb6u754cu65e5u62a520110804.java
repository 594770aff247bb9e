/*
 * Downloads one day's issue of a newspaper into News records. It marks the dni record as
 * downloading and builds the index URL from the date with its separators removed. Each td cell
 * marked PageListTableTD is a page: its page HTML and its numbered image page are fetched, and the
 * page image is saved when an AutoMap1 img tag is found. The article links on each page go through
 * one CatchContentRex configured with body, author and subtitle patterns. An article with empty
 * source ends the whole run before the final status update.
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
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class u5f20u5bb6u754cu65e5u62a520110804 extends InterfaceOfInfoDowloader {
	private String ecoding="utf-8";
	private Tools tools=new Tools();
	public String dataString="";
	@Override
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		dataString=dni.getNewsDate().replace("-", "").replace("/", "");
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dataString);
		System.out.println("将要下载："+url);
		DetectEcoding de=new DetectEcoding();
		// This encoding is for the index only, since pages and articles re-detect their own.
		ecoding=de.getEcoding(url);
		dni.setEcoding(ecoding);
		String html = "";
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("获取不到网址内容_______________"+url);
			// Returning here leaves the flag at "downloading" with no stop time.
			return;
		}
		Elements als=Jsoup.parse(html).getElementsByTag("td");
		int t=0;
		for(int i=0;i<als.size();i++){
			Element el=als.get(i);
			if(el.outerHtml().contains("PageListTableTD")){
				// t counts the page cells from 1, and it is incremented before any fetch, so a
				// skipped page keeps later pages correctly numbered.
				t++;
				String pageName="第"+tools.Html2Text(el.outerHtml()).replace("张家界日报电子版・", "");
				System.out.println("##############"+el.outerHtml());
				String pageImg="";
				String fordel="";
				// The first anchor in the cell is resolved against the index URL to give the page
				// link.
				String pageUrl=tools.getStrByREX(el.outerHtml(), "<a.+?/a>");
				pageUrl=tools.getLinkTagFromLinkStr(pageUrl, url).getLink();
				String pageHtml = "";	
				try {
					pageHtml = tools.getContent(pageUrl, de.getEcoding(pageUrl));
				} catch (IOException e) {
					System.err.println("获取不到网址内容二二二二二二二"+pageUrl);
					continue;
				}
				
				String imgHtml="";
				// The third page cell, for example, gives "Index_1_3.HTM" under the date folder.
				String imgUrl="http://paper.zjjnews.cn/ZJJRB/"+dataString+"/Index_1_"+t+".HTM";
				try {
					imgHtml=tools.getContent(imgUrl, de.getEcoding(pageUrl));
				} catch (IOException e) {
					System.err.println("获取不到图片网址内容二二二二二二二"+imgUrl);
					continue;
				}
				pageImg=tools.getStrByREX(imgHtml, "<img[^>]+#AutoMap1[^>]*>");
				if(pageImg!=null){
					// Backslashes are removed from the tag before its src is extracted.
					pageImg=pageImg.replace("\\", "");
				}
				//保存版面图片
				fordel=getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}", getDni().getNewsDate().trim());
				fordel=fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());
				if(pageImg!=null&&!pageImg.trim().equals("")){
					pageImg=tools.getSrcFromImgtag(pageImg, pageUrl);
					System.out.println("下载--->版面图片："+pageImg);
					try {
						tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
					} catch (IOException e1) {
						System.err.println("获取版面图片下载失败________"+pageImg);
					}
				}
				
				ArrayList<String> contentAL=tools.getByREX(pageHtml, "<a[^>]+ZJJRB[^>]+>.+?</a>");
				CatchContentRex ccr=new CatchContentRex(this);
				ccr.textREX="<td[^>]+PageContent[^>]*>.+?<td[^>]+PageContentInfo[^>]*>";
				ccr.zuozheREX="<br>作者.+?<br>";
				ccr.xiaobiaoti1REX="<td[^>]+PageTitleInfo[^>]+>.+?</td>";
				ccr.xiaobiaoti2REX="<td[^>]+PageTitleInfo[^>]+>.+?<hr[^>]+>";
				// The loop stops before the last match, so the final matching anchor is never
				// processed, and zero or one match yields no articles.
				for(int j=0;j<contentAL.size()-1;j++){
					String linkStr=contentAL.get(j);
					LinkTag ltp=tools.getLinkTagFromLinkStr(linkStr, pageUrl);
					News news=new News();
					news.setPageNum(pageName);
					news.setTitle(ltp.getAttribute("linktxt"));
					news.setWebSite(ltp.getLink());
					if(pageImg!=null&&!pageImg.trim().equals("")){
						news.setPageImageNet(pageImg);
						news.setPageImageLocal(fordel.substring(2)+"/"+tools.getFileNameOfUrl(pageImg));
					}
					news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
					
					ccr.getContent(news,de.getEcoding(ltp.getLink()));
					String zuiZhongYeMianSource=ccr.htmlSource;
					// An empty source returns from run(), which skips the remaining articles and
					// pages and leaves the status unfinished.
					if(zuiZhongYeMianSource==null||zuiZhongYeMianSource.trim().equals("")){
						return;
					}
					ccr.get2();
					// The author prefix is stripped in both its full-width and ASCII colon forms.
					String zuozhe=ccr.news.getAuthor().replace("作者：", "").replace("作者:", "");
					ccr.news.setAuthor(zuozhe);
					ccr.save();
				}
			}
		}
		
		// This is reached only when no early return occurred.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
	
	
}

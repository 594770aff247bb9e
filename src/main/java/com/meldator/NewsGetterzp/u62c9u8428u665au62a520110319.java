/*
 * Downloads one newspaper issue as a downloader thread, driven by the shared dni record. It marks
 * the record as downloading and builds the issue URL from the config template. It then detects the
 * page encoding and finds the iframe that lists the pages. For each page, it saves the page image
 * into a folder and passes every article link to CatchContent. The status is set to downloaded
 * through dns only when the run reaches the end.
 */
package com.meldator.NewsGetterzp;

import com.meldator.NewsGetter.CatchContent;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

public class u62c9u8428u665au62a520110319 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	@Override 
	public void run() {
			Date date = new Date();
			dni.setFlag("downloading");
			dni.setThreadStartTime(date.toLocaleString());
			dns.udpate(dni);
			// Example: a news date of "2011-03-19" fills {linkdate} as "2011/03/19".
			String url = dni.getNewspaperconfig().getPageUrlfront()
					.replace("{linkdate}", dni.getNewsDate().replace("-","/") )
					;
			System.out.println("将要下载：" + url);
			DetectEcoding de = new DetectEcoding();
			de.setUrl(url);
			// The detected encoding is reused for the iframe, every page and every article.
			ecoding = de.getEcoding();
			dni.setEcoding(ecoding);
			String html = null;
			try {
				html = tools.getContent(url, ecoding);
			} catch (IOException e) {
				System.err.println("无法从此链接获取到任何东西二二二二二二二二二"
						+ url);
				return;
			}
				String pageIfameUrl = tools.getStrByREX(html, "<iframe\\s*[^<>]+boardurl[^<>]+>");
				if(pageIfameUrl==null)
				{
					System.err.println("无法获取到含有版面链接的iframe："+ url);
					return;
				}
					// Rewriting the iframe tag as an img lets getSrcFromImgtag read its src,
					// resolved against url.
					pageIfameUrl=tools.getSrcFromImgtag(pageIfameUrl.replaceAll("(?i)<iframe ", "<img"), url);
				String dpageIfame ;
				//版面的链接取出来了。现在取版面链接。
				try {
					dpageIfame=tools.getContent(pageIfameUrl,ecoding);
				} catch (IOException e) {
					System.err.println("无法从此链接获取到任何东西1"
							+ url);
					return;
				}
				ArrayList<String> als2= tools.getByREX(dpageIfame,"<\\s*a\\s*[^<>]+default[^<>]+>[^<>]+<\\/a\\s*>");
				for (int i = 0; i < als2.size(); i++)
				{
					LinkTag lt=tools.getLinkTagFromLinkStr(als2.get(i),pageIfameUrl);
					// Example: link text "第01版：要闻" becomes "第01版(要闻)".
					String pageName=lt.getAttribute("linktxt").replace("：","(");
						pageName=pageName+")";
					String pageUrl=lt.getLink();
					String pageHtml=null;
					try {
						pageHtml=tools.getContent(pageUrl,ecoding);
					} catch (IOException e) {
						System.out.println("无法从该版面连接中获取到任何东西："+pageUrl);
						continue;
					}
					//开始取版面图片
					String pageImg="";
					ArrayList<String> sl=new Tools().getByREX(pageHtml, "<img\\s*[^<>]+usemap=#pagepicmap[^<>]+>");
					// Keeps the last matching pagepicmap image, and pageImg stays "" if there is
					// none.
					for(int z=0;z<sl.size();z++)
					{
						pageImg=sl.get(z);
					}
					pageImg=tools.getSrcFromImgtag(pageImg, pageUrl);
					String fordel=getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}", getDni().getNewsDate().trim());
					// Only the combined "{pageNum}/{webSite}" placeholder is replaced, with the
					// pinyin of the page name without its parentheses.
					fordel=fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(","").replace(")", "")).trim());
					System.out.println("下载图片："+pageImg);
					try {
						tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
					} catch (IOException e) {
						// A failed image download is only logged, and the articles are still
						// fetched.
						System.err.println("获取版面图片失败："+pageImg);
					}
					
					//开始抓取具体新闻
					ArrayList<String> alss= tools.getByREX(pageHtml, "<a[^<>]+>[^<>]*<div[^<>]+title_in[^<>]*>[^<>]+</div\\s*></a>");
					// One CatchContent per page, set up with start and end markers for the text
					// and the author.
					CatchContent cc=new CatchContent(this);
					//拉萨晚报特定
					cc.textX="<tr><td width=\"580\" align=\"center\">";
					cc.textY="<!--内容结束-->";
					cc.zuozheX="<td align=\"center\" class=\"others\">";
					cc.zuozheY="</td>";
					for(int j=0;j<alss.size();j++)
					{
						LinkTag ltp=tools.getLinkTagFromLinkStr(alss.get(j),pageUrl);
						News news=new News();
						news.setPageNum(pageName);
						news.setTitle(ltp.getAttribute("linktxt"));
						news.setWebSite(ltp.getLink());
						news.setPageImageNet(pageImg);
						// substring(2) drops the first two characters, so a fordel of "e:/img/x"
						// is stored as "/img/x".
						news.setPageImageLocal(fordel.substring(2)+"/"+tools.getFileNameOfUrl(pageImg));
						news.setDate(dni.getNewsDate().replace("-", ".").replace("/","."). trim());
						cc.get(news, ecoding);
					}
				}
			// This point is reached only if no early return happened, and it records the stop time
			// and the downloaded flag.
			Date dateEnd = new Date();
			dni.setThreadStopTime(dateEnd.toLocaleString());
			dni.setFlag("downloaded");
			dns.udpate(dni);
	}
}

/*
 * Downloads one dated issue of 石油商报 as a runnable task driven by the inherited dni download record
 * and dns service. The record is marked downloading with a start time before any fetching. The
 * first page URL comes from the configured template with the date digits filled in, and HtmlUnit
 * loads it. The loop walks pages through the "下一版" link until a page title repeats. For each page
 * it names the page, saves its page image, and passes every article through CatchContentRex using
 * gb2312. The record is then marked downloaded with a stop time.
 */
package com.meldator.NewsGetterzp;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlAnchor;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

public class u77f3u6cb9u5546u62a520110416 extends InterfaceOfInfoDowloader {
	private String ecoding="gb2312";
	private  Tools tools=new Tools();
	private hanzi2pinyin hp=new hanzi2pinyin();
	public void run() {
		Date date=new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		
		// "2011-04-16" or "2011/04/16" fills {linkdate} as "20110416".
		String url=dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate().replaceAll("[-/]", ""));
		System.out.println("将要下载："+url);
		WebClient wc=new WebClient();
		wc.setJavaScriptEnabled(true);
		
		HtmlPage indexPage;
		try {
			indexPage = wc.getPage(url);
		} catch (Exception e1) {
			System.err.println("抓取该页面是发生错误："+url);
			return;
		};
		CatchContentRex ccr=new CatchContentRex(this);
		ccr.textREX="<TD colspan=2><center>.+?<TD colspan=2 align=right>";
		ccr.xiaobiaoti1REX="<TD colspan=2><FONT face=宋体 size=2 color=navy><center><b>.+?</b>";
		ccr.xiaobiaoti2REX="<FONT face=宋体 size=2 color=#414141><center><b>.+?</b>";
		ccr.zuozheREX="<FONT size=3>.+?</FONT>";
	
		String ban="";
		
		// follow the "下一版" link page by page until the title repeats
		while(true){
			// ban starts empty, so the first page is always processed unless its title is empty.
			if(ban.equals(indexPage.getTitleText())) {
				System.out.println("本期结束");
				break;
			}
			String nodeHtml=indexPage.getWebResponse().getContentAsString();
			String nodeLink=indexPage.getUrl().toString();
			String nodeName=tools.Html2Text(tools.getStrByREX(nodeHtml, "<td class=\"px12\" align=\"left\".+?</td>")).replace("版", "").trim();
			// Text "01版   要闻" loses 版 and is trimmed to "01   要闻". Runs of two or more spaces
			// become "版(", giving "第01版(要闻)".
			nodeName="第"+(nodeName.replaceAll("( ){2,}", "版("))+")";
			System.out.println(nodeName+":#:"+nodeLink);
			System.out.println("###############版面名称:"+nodeName);
			News news=new News();	
			news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
			news.setPageNum(nodeName);
			
			// The {pageNum}/{webSite} part of the template is replaced by the pinyin of the page
			// name without parentheses.
			String folder=dni.getNewspaperconfig().getImageLujingMoban().replace("{date}", dni.getNewsDate().trim()).replace("{pageNum}/{webSite}",hp.toPinyin(nodeName.replace("(", "").replace(")", "")).trim());
			String nodeImg=tools.getStrByREX(nodeHtml,"<img[^<>]*#map1[^<>]*>");
			if(nodeImg!=null){
				nodeImg=tools.getSrcFromImgtag(nodeImg.replace("\\", "/"), nodeLink);
				try {
					System.out.println("开始下载版面图片："+nodeImg);
					tools.saveFile(nodeImg, folder, tools.getFileNameOfUrl(nodeImg));
				} catch (IOException e) {
					System.err.println("下载版面图片失败："+nodeImg);
				}	
				news.setPageImageNet(nodeImg);
				// substring(2) drops the first two characters, such as a drive prefix, from the
				// folder.
				news.setPageImageLocal(folder.substring(2)+"/"+tools.getFileNameOfUrl(nodeImg));
			}

			ArrayList<String> newsAls=tools.getByREX(nodeHtml,"<td valign=\"top\" align=\"left\" class=\"default\">.+?</td>");
			for(String newsStr:newsAls){
				newsStr=tools.getStrByREX(newsStr, "<a[^<>]*>.+?</a>");
				LinkTag newsLt=tools.getLinkTagFromLinkStr(newsStr, nodeLink);
				news.setWebSite(newsLt.getLink());
				news.setTitle(newsLt.getAttribute("linktxt"));
				News news1=null;
				try {
					// Each article gets its own copy of the page-level News, because the shared
					// instance is overwritten on the next iteration.
					news1=news.clone();
				} catch (CloneNotSupportedException e) {
					System.err.println("克隆nius失败："+news.getWebSite());
					continue;
				}
				ccr.get(news1,ecoding);
				// Right-aligned cells are removed from the scraped text, and the rest is wrapped
				// in a table element so that its leftover TD markup stays enclosed.
				ccr.news.setNewsText(("<table>"+ccr.news.getNewsText().replaceAll("<TD width=10% align=right>.+?</TD>", "")+"</table>"));
				ccr.save();
			}

			// The current title is remembered. If following "下一版" lands on a page with the same
			// title, the loop ends; a failed click also ends it.
			ban=indexPage.getTitleText();
		
			HtmlAnchor ha=indexPage.getAnchorByText("下一版");
			try {
				indexPage=ha.click();
			} catch (IOException e) {break;}
			
		}
	
		Date dateEnd=new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
		
	}
}

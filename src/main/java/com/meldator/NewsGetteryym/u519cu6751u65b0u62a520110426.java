/*
 * Downloads one day's newspaper edition. It builds the index URL from the configured template and
 * the news date, then splits the index into page cells. Pages whose name holds a colon have their
 * HTML fetched and their layout image saved, and each article link on them goes to CatchContentRex
 * to be fetched, parsed and saved. Status is shared through dni: it is marked downloading at the
 * start, then given a stop time and marked downloaded after each page cell, with every change
 * written through dns.
 */
package com.meldator.NewsGetteryym;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

public class u519cu6751u65b0u62a520110426 extends InterfaceOfInfoDowloader
{
	/*网页的编码*/
	private String ecoding="utf-8";
	private Tools tools=new Tools();

	/*要保存的新闻摘要们*/
	public String dataString="";
	public void run()
	{
		Date dateStart=new Date();
			/*标志线程开始*/
			dni.setFlag("downloading");
			dni.setThreadStartTime(dateStart.toLocaleString());
			dns.udpate(dni);
			
		// The date loses its dashes and slashes, so "2011-04-26" fills {linkdate} as "20110426".
		String url=dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate().replace("-", "").replace("/", ""));
		System.out.println("将要下载："+url);
		String html="";
		try
		{
			html=tools.getContent(url, ecoding);
		}
		catch(IOException ex)
		{
			System.err.println("获取不到网址内容_______________"+url);
			return;
		}
		// Each styled td cell in the index is taken as one page entry.
		ArrayList<String> als=tools.getByREX(html,"<td\\s*style[^<>]*>.+?/td>");
		
		for(int i=0;i<als.size();i++)
		{
			 /*当前页的图片*/
			   String pageImg="";
			   String fordel="";
			   String pagepdf="";
			   String pdffordel="";
			   String formatOneUrlString=als.get(i);
			   String pageName=als.get(i);
			   
			  formatOneUrlString=tools.getStrByREX(formatOneUrlString,"\\w+\\.html");
			  // Strips the file name from the index URL and appends the page file, so
			  // ".../index.html" with "node_2.html" gives ".../node_2.html".
			  String pageUrl=url.replaceAll("\\w+\\.html","")+formatOneUrlString;
			  als.set(i,formatOneUrlString);
			  /*清除尖括号，获取内容就是版名了。并把-**-也去掉---目的是下载内页图片到指定文件夹*/
				pageName=pageName.replaceAll("<[^<>]+>","");
				// Drops any text wrapped in dashes before whitespace is collapsed.
				pageName=pageName.replaceAll("-.+?-", "").trim();
				pageName=pageName.replaceAll("\\s+"," ");

				/*版面名中的冒号要替换成括号*/
				if(pageName.contains(":")||pageName.contains("："))
				{
					// Only names containing an ASCII or full-width colon are fetched; the colon
					// becomes "(" and a ")" is appended.
					pageName=pageName.replace(":","(").replace("：", "(");
					pageName=pageName.trim()+")";
					pageName=pageName.replaceAll("\\s*\\)", ")");//原因是冒号前有一个空格
										
					/*读取当前页的HTML内容*/
					String pageHtml="";
					try
					{
						pageHtml=tools.getContent(pageUrl, ecoding);
					}
					catch(IOException ex)
					{
						System.err.println("获取不到网址内容二二二二二二二"+pageUrl);
						// A failed page fetch skips this cell, including the status update at its
						// end.
						continue;
					}
					
					// The layout image is the img tag that uses the FPMap0 image map.
					pageImg=tools.getStrByREX(pageHtml,"<img.+?FPMap0[^<>]*>");
					
					/*获取此版面图片的本地保存路径*/
					fordel=this.getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}",this.getDni().getNewsDate().trim());
					// The {pageNum}/{webSite} segment becomes the pinyin of the page name without
					// its parentheses.
					fordel=fordel.replace("{pageNum}/{webSite}",new hanzi2pinyin().toPinyin(pageName.replace("(","").replace(")", "")).trim());
					

					if(pageImg!=null&&!pageImg.trim().equals(""))
					{
						pageImg=tools.getSrcFromImgtag(pageImg,pageUrl);
						
						System.out.println("下载--->版面图片："+pageImg+"");
						try
						{
							tools.saveFile(pageImg,fordel,tools.getFileNameOfUrl(pageImg));
						}
						catch(IOException ex)
						{
							// A failed image save is only logged; the page's articles are still
							// processed.
							System.err.println("获取版面图片下载失败________"+pageImg+"");
						}
					}
					// Article links are the td cells carrying onmouseout.
					ArrayList<String> alss=tools.getByREX(pageHtml,"<td\\s*onmouseout.+?/td>");
					// One extractor serves all articles of this page, so its rules are set once
					// here.
					CatchContentRex ccr=new CatchContentRex(this);
					/*最终页面的打捞规则*/
					ccr.textREX="<div\\s*align.+?/font>";
					ccr.xiaobiaoti1REX="<td[^<>]*15px.+?/td>";
					ccr.xiaobiaoti2REX="<td[^<>]*25\">[^<>]*</td>";
										
					for(int j=0;j<alss.size();j++)
					{
						
						String linkStr=alss.get(j);
						String realweb=tools.getStrByREX(linkStr,"\\w+\\.html");
						// Article URLs are resolved against the index directory, not the page URL.
						realweb=url.replaceAll("\\w+\\.html","")+realweb;
						
						LinkTag ltp=tools.getLinkTagFromLinkStr(linkStr,pageUrl);
						
						//取出标题，和链接链接地址pageUrl
						News news=new News();
						
						/*页码*/
						news.setPageNum(pageName);
						/*第一重页面标题*/
						news.setTitle(ltp.getAttribute("linktxt"));
						news.setWebSite(realweb);
						if(pageImg!=null&&!pageImg.trim().equals(""))
						{
							news.setPageImageNet(pageImg);
							// The local path drops the first two characters of the image folder.
							news.setPageImageLocal(fordel.substring(2)+"/"+tools.getFileNameOfUrl(pageImg));
						}
						news.setDate(this.dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
						ccr.getContent(news,ecoding);
						
						String zuiZhongYeMianSource=ccr.htmlSource;
						if(zuiZhongYeMianSource==null||zuiZhongYeMianSource.trim().equals(""))
						{
							// An empty article source ends the whole run, leaving the remaining
							// pages and the final status update undone.
							return;
						}
						ccr.get2();
						
						ccr.save();
					}
				}		
			 
				   Date dateEnd=new Date();
				   /*标志线程停止*/
				   dni.setThreadStopTime(dateEnd.toLocaleString());
				   /*标志线程结束*/
				   dni.setFlag("downloaded");
				   dns.udpate(dni);
		}
	 }}

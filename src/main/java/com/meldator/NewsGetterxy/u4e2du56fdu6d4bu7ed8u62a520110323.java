/*
 * Downloads one date's issue of a newspaper and stores its page images and articles. It marks the
 * inherited download record dni as downloading and saves it through dns, then builds the index URL
 * from the configured template and the news date, detects the encoding and fetches the index. Each
 * page block in the index gives a page name and a folder for the page image, and each article link
 * in the block is fetched for its date and passed to CatchContentRex to extract and save. Once all
 * blocks are done, the record is marked downloaded with a stop time.
 */
package com.meldator.NewsGetterxy;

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

public class u4e2du56fdu6d4bu7ed8u62a520110323 extends InterfaceOfInfoDowloader{
	private String ecoding="utf-8";
	private Tools tools = new Tools();
	@Override
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// The news date replaces {linkdate} unchanged, with no separators stripped.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}",dni.getNewsDate()) ;
		System.out.println("将要下载："+url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		// The detected encoding replaces the utf-8 default and is used for every later fetch in
		// this run.
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);
		String html=null;
		try {
			 html = tools.getContent(url,ecoding);
		} catch (IOException e1) {
			System.out.println("无法从这个网址获取任何内容："+url);
		}
		// Each match is one page's block, from a top-aligned left cell up to a closing table and
		// cell; the lazy [^\\+]+? spans anything except a plus sign.
		ArrayList<String> al = tools.getByREX(html,"<td valign=\"top\" align=\"left\">[^\\+]+?<\\/table>\\s*<\\/td>");
		for(int y=0;y<al.size();y++){
			
			String pageName1 = tools.getStrByREX(al.get(y),"<td width=\"50%\">[^>]+>[^>]+>[^>]+>[^>]+>[^<>]+</font>");
			// Turning </td> into "(" and </font> into ")" puts the second part in parentheses once
			// the other tags and the spaces and CRLFs are stripped.
			String pageName2=pageName1.replace("</td>", "(")
			                          .replace("</font>", ")");
			String pageName = tools.Html2Text(pageName2).replace(" ", "")
			                                            .replace("\r\n", "");		
		      
		    ArrayList<String> sl =new Tools().getByREX(al.get(y), "f3f3f3[^\\\\]+?#660000[^>]+>[^>]+></a>");
		    for(int z=0;z<sl.size();z++){
		    	String sls=tools.getStrByREX(sl.get(z),"<a[^\\\\]+</a>");
		        LinkTag lt =tools.getLinkTagFromLinkStr(sls, url);
			    String pageUrl =lt.getLink();
		        // Starts empty so that a failed fetch leaves the image search running on an empty
		        // string.
		        String pagehtml="";
			try {
				pagehtml = tools.getContent(pageUrl,ecoding);
			} catch (Exception e1) {
				System.out.println("无法从这个网址获取任何内容："+pageUrl);
			}
			String pageImg = tools.getStrByREX(pagehtml, "<img[^<>]+>");	
		    pageImg = tools.getSrcFromImgtag(pageImg,pageUrl);
		    //下载图片
		    String fordel=getDni().getNewspaperconfig().getImageLujingMoban();
		    fordel=fordel.replace("{date}", getDni().getNewsDate().trim());
		    fordel = fordel.replace("{pageNum}/{webSite}",new hanzi2pinyin().toPinyin(
		    		pageName.replace("(", "").replace(")", ""))
		    		.trim());
		    
		    System.out.println("下载图片："+pageImg);
			try {
				tools.saveFile(pageImg,fordel,tools.getFileNameOfUrl(pageImg));
			} catch (IOException e) {
				System.err.println("版面图片下载失败.."+pageImg);
			}
		}
			
		// Every anchor with plain link text inside the page block counts as an article link.
		ArrayList<String> all =tools.getByREX(al.get(y),"<\\s*a\\s*[^<>]+>[^<>]+</a>");
		CatchContentRex cc=new CatchContentRex(this);
		cc.textREX="<\\s*div\\s*[^<>]+content_text[^<>]+>.+?</div>";
		
		for(int j=0;j<all.size();j++){
			String linkStr = all.get(j);
			String datime="";
			LinkTag ltp=tools.getLinkTagFromLinkStr(linkStr, url);
			//抓内容页日期
			try { 
				String pagehtml=tools.getContent(ltp.getLink(),ecoding);					
			    // The article date is the first yyyy-m-d match, with spaces allowed around the
			    // hyphens; it stays empty if the fetch fails.
			    datime=tools.getStrByREX(pagehtml,"\\d{4}\\s*-\\s*\\d+\\s*-\\s*\\d+");
			} catch (Exception e1) {
				System.err.println("该网址内容下载失败.."+ltp.getLink());
			}
			News news = new News();
			news.setPageNum(pageName);// 版面号
			news.setTitle(ltp.getAttribute("linktxt").trim());//拿链接里面的标题
			news.setWebSite(ltp.getLink());
			// Hyphens become dots, so an empty date stays empty.
			news.setDate(datime.replace("-","."));
			
			
			// get fills the article text for this News, and save must follow it to persist the
			// result.
			cc.get(news,ecoding);			
			cc.save();
			
		}	    
	    }
		
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());//结束时间
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

/*
 * Downloads one day's issue whose listing URL is derived directly from the news date, with no
 * calendar lookup. The listing HTML is flattened to one line, and section header rows and all
 * anchors are found by regex. Each anchor is assigned to the section whose header comes before it
 * and whose next header comes after it, by comparing first-occurrence positions in that string.
 * Each new article URL is fetched through CatchContentRex, its title and author are taken from the
 * raw article source, and the result is saved; anchors after the last header are only printed.
 */
package com.meldator.NewsGetterwkq;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

//大众科技报  20110408  基于正则，url，爬虫
public class u5927u4f17u79d1u6280u62a520110408 extends InterfaceOfInfoDowloader{

	private String ecoding="utf-8";
	private Tools tools=new Tools();
	public  String  riqiUrlString="";
	public String daitiriqiString="";
	public DetectEcoding de=new DetectEcoding();
	
	
	/**
	 * Filled from the news date below; they stay empty when that date is null.
	 */
	public String yearString="";
	public String monthString="";
	public String dayString="";
	public String release_id="";
	@Override
	public void run() {
		
		//========================================
		//设置开始时间到数据库
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		
		
		
		//1	取得新闻日期
		String timeString=dni.getNewsDate();
		if(timeString!=null){
			//用正则表达式取出日期的年份，月份，日 2010-12/19
			yearString=tools.getStrByREX(timeString, "\\d{4}");
			monthString=tools.getStrByREX(timeString, "-\\d{2}").replace("-", "");
			dayString=tools.getStrByREX(timeString, "/\\d{2}").replace("/", "");
		}		
		
		
		// The template's year folder becomes the year and its four-digit folder becomes month plus
		// day, so a date shaped yyyy-MM/dd gives yyyy/MMdd in the path.
		String url="http://www.stdaily.com/other/dzkj/2010/0815/default.htm";
		//拼好了当天的url地址；
		url=url.replace("2010", yearString).replace("0815", monthString+dayString);
			
		System.out.println("将要下载："+url);
		
		
		ecoding=de.getEcoding(url);
		dni.setEcoding(ecoding);
		
		String str="";
		try {
			
			str = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("获取不到网址内容_______________" + url);
			return;
		}
		//去掉回车换行，1个或多个空格统一表示
		str=str.replaceAll("\\s+", "  ");
		
		// With all whitespace and line breaks collapsed, the page sits on one line, which the .+?
		// patterns below need because . does not match line breaks.
		str=str.replaceAll("\r", "");
		str=str.replaceAll("\n", "");
		str=str.replaceAll("\r\n", "");
		str=str.replaceAll("\\s+", "  ");
		str=str.replaceAll("&nbsp;", "");
		str=str.trim();
		
		// Removes text from the opening TITLE tag, in any letter case, through the first
		// occurrence of the fixed marker, so that region is never taken as a section row or a
		// link.
		str=str.replaceAll("(?i)<TITLE>.+?wqhg", "");
		ArrayList<String> alArrayList=new ArrayList<String>();
		//版面表示符所在的行
		alArrayList=tools.getByREX(str, "<tr[^<>]*>\\s*<td[^<>]*bgcolor[^<>]+>.{1,150}?版.+?</td>");
		//只保留含有“版”的
		ArrayList<String> banMianAL=new ArrayList<String>();
		for(int i=0;i<alArrayList.size();i++){
			String one=alArrayList.get(i);
			if(one.contains("版")){
				banMianAL.add(one);
			}
		}
		
	//	既得版面的内容，下面取得全所有的新闻内容
		//现在，内容拉出来了，但是，会有多个标题一样的，容易引起跳过。
		ArrayList<String> urlList=new ArrayList<String>();
		urlList=tools.getByREX(str, "<\\s*a[^<>]+>.+?<\\s*/\\s*a\\s*>");
		
		// Concatenation of every article URL already handled; a URL is skipped when this string
		// contains it, which also skips a later URL that is a substring of an earlier one.
		String noRepeat="";
		
		System.out.println("总共有  "+banMianAL.size()+" " + "   "+urlList.size());
		
	
		for(int i=0;i<banMianAL.size();i++){
			// Every header except the last has a following header that bounds its articles; the
			// last header is handled in the else branch.
			if(i<banMianAL.size()-1){
				String alone=banMianAL.get(i);
				// Headers and links containing this host are left out of both passes.
				if(alone.contains("public3.bta.net.cn"))continue;
				System.out.println(i+" _____________________\n"+alone);
				String altwo=banMianAL.get(i+1);
				int localOne=str.indexOf(alone);
				int localTwo=str.indexOf(altwo);
				//共同找到新闻url,对比localtion位置
				for(int xinwenlist=0;xinwenlist<urlList.size();xinwenlist++){
					String urlOne=urlList.get(xinwenlist);
					if(urlOne.contains("public3.bta.net.cn"))continue;
					int local=str.indexOf(urlOne);
					// Worked case: a header at 100, the next header at 900 and a link at 450 put
					// the link in this section. Because indexOf gives the first occurrence,
					// repeated identical anchors share one position.
					if(localOne<local && local<localTwo){
						//这里面就是这个版面的所有格式的新闻
						//urlOne 就是需要加入进去的
						String pagename=tools.Html2Text(alone).replaceAll("\\s*", "").replaceAll("\u3000", "").replaceAll("\u30fb", "\u00b7").trim();
						// Before this step, ASCII and ideographic spaces are removed from the
						// header text and katakana middle dots become middle dots; "01版要闻" then
						// becomes "第01版(要闻)".
						pagename="第"+pagename.replace("版","版(")+")";
						// Only the anchor's opening tag is kept and given fixed text and a closing
						// tag, so getLinkTagFromLinkStr gets a simple link whatever markup the
						// original held; its URL is resolved against the listing URL.
						String urlLast=tools.getStrByREX(urlOne, "<\\s*a[^<>]+>")+"李明"+"</a>";
						LinkTag ltp=tools.getLinkTagFromLinkStr(urlLast, url);
						if(!noRepeat.contains(ltp.getLink())){
							noRepeat=noRepeat+ltp.getLink();
							System.out.println(pagename.trim()+"  -->  "+ltp.getLink());			
							//下面处理新闻，存到数据库
							CatchContentRex ccr=new CatchContentRex(this);
							ccr.textREX="<p[^<>]*>((\\s+)|(<b>)|(<br>)){0,5}(&nbsp;){2,10}((\\s+)|(<b>)|(<br>)){0,5}.+?</td>";
							News news=new News();
							news.setPageNum(pagename);
							news.setWebSite(ltp.getLink());
							news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
							
							// Each article's encoding is detected separately. htmlSource is read
							// after getContent and get2, and the title and author found in it
							// replace what the extractor set.
							ccr.getContent(news, de.getEcoding(ltp.getLink()));
							ccr.get2();
							String htmlLinShi=ccr.htmlSource;
							// The title is the first paragraph that has, within about 30
							// characters of its start, a font tag whose attributes after size
							// contain 6 or 4; line breaks become spaces before the tags are
							// stripped.
							String titleString=tools.getStrByREX(htmlLinShi, "<p[^<>]*>.{0,30}?<font[^<>]+size[^<>]+((6)|(4))[^<>]+>.+?</p>");
							titleString=titleString.replaceAll("<br>", "  ");
							titleString=tools.Html2Text(titleString).replaceAll("\\s+", "  ").trim();
							ccr.news.setTitle(titleString);
							
							//先抓到正文，在正文里面抓作者的位置
							String zuozheString=tools.getStrByREX(htmlLinShi,"<p\\s*align=\"center\"><b>.+?</p>");
							// The author is replaced only when a centred bold paragraph is found.
							if(zuozheString!=null && !zuozheString.trim().equals("")){
								zuozheString=zuozheString.replaceAll("<br>", "  ");
								zuozheString=tools.Html2Text(zuozheString).trim();
								ccr.news.setAuthor(zuozheString);
							}
							ccr.save();
							
						}
							
					}
							
				}
				
				
			}else{
			
				
				
				String alone=banMianAL.get(i);
				if(alone.contains("public3.bta.net.cn"))continue;
				
				int localOne=str.indexOf(alone);
				//共同找到新闻url,对比localtion位置
				for(int xinwenlist=0;xinwenlist<urlList.size();xinwenlist++){
					String urlOne=urlList.get(xinwenlist);
					if(urlOne.contains("public3.bta.net.cn"))continue;
					int local=str.indexOf(urlOne);
					// For the last header every later link is listed, but nothing is fetched or
					// saved.
					if(localOne<local){
						//最后一个版面只打印出来
						String pagename=tools.Html2Text(alone).trim();
						
						System.out.println(pagename+"  "+urlOne.replaceAll("<br>", "  ").replaceAll("\\s+", "  ").trim());
						
					}
				}
			}
			
			
			
		}
	
	
	
	
		//设置结束时间
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		//设置结束的进程状态
		dni.setFlag("downloaded");
		dns.udpate(dni);
		
		
	
	}

}

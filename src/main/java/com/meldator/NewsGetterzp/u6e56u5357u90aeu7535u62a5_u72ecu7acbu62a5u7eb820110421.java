/*
 * Builds the 湖南邮电报 table, then scrapes that paper's archive from 2008-12-01 onward. It first
 * gathers every listing page reached from the pagination links on the first listing page, then
 * collects each issue link from them. Each issue page embeds the real page in an iframe; that page
 * carries page images with image maps. Each page image is downloaded to one shared folder, and
 * each map area is fetched as an article and stored through DataBaseCatchContentRex into the same
 * table.
 */
package com.meldator.NewsGetterzp;

import com.meldator.NewsGetter.DataBaseCatchContentRex;
import com.meldator.console.CreateTableSql;
import com.meldator.pojo.News;
import com.meldator.services.DownloadInfoServices;
import com.meldator.singlets.SingletThings;
import com.meldator.tools.Tools;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.rile.sql.DataBase;

import org.htmlparser.tags.LinkTag;

public class u6e56u5357u90aeu7535u62a5_u72ecu7acbu62a5u7eb820110421 {
	
	public static void main(String[] args) {
		CreateTableSql ct=new CreateTableSql();
		String sql=ct.CreateTable("湖南邮电报");
		DataBase db=new DataBase();
		db.setSql(sql);
		// Prints whatever execute() returns for the CREATE TABLE statement.
		System.out.println(db.execute());
		
		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd");
		Date startDate=null;
		try {
			startDate = df.parse("2008-12-01");
		} catch (ParseException e1) {
			e1.printStackTrace();
			return;
		}
		// Only the part before the placeholders is used for image folders here; the full template
		// is passed to DataBaseCatchContentRex.
		String lujing="e:/imagepage/hunanyoudianbao/{date}/{pageNum}/{webSite}";
		Tools tools=new Tools();
		String firstUrl="http://www.hnydb.com/js/jsqk.asp?T_ID=&boardid=&page=2&ID=";
		ArrayList<String> als=new ArrayList<String>();
		DownloadInfoServices dis=(DownloadInfoServices) SingletThings.getInstance().getBeanfactory().getBean("downloadinfoservices");
		
		String html=null;
		try {
			html=tools.getContent(firstUrl);
		} catch (IOException e) {
			System.err.println("此链接获取不到任何东西："+firstUrl);
		}
		
		// Pagination links contain "jsqk". Each one is fetched, and its issue links (those
		// containing "list") are appended to als.
		ArrayList<String> alss=tools.getByREX(html, "<a[^<>]*jsqk.+?</a\\s*>");
		for(int i=0;i<alss.size();i++){
			System.out.println("获取第"+i+"页");
			LinkTag nextUrl=tools.getLinkTagFromLinkStr(alss.get(i), firstUrl);
			String htmlP=null;
			try {
				htmlP=tools.getContent(nextUrl.getLink());
			} catch (IOException e) {
				System.err.println("此链接获取不到任何东西："+firstUrl);
			}
			ArrayList<String> linkAl=tools.getByREX(htmlP, "<a[^<>]*list.+?</a\\s*>");
			als.addAll(linkAl);
		}
		System.out.println("#######获取所有版面结束#############"+" 开始下载");
		for(int p=0;p<als.size();p++){
			String ltstr=als.get(p);
			// A link text such as "2009年3月5" becomes "2009-3-5", which the yyyy-MM-dd parser
			// accepts with single-digit fields.
			String date=tools.getStrByREX(ltstr, "\\d{4}年\\d{1,2}月\\d{1,2}");
			date=date.replace("年", "-").replace("月", "-");
			Date d=null;
			try {
				d = df.parse(date);
			} catch (ParseException e) {
				System.err.println("格式化时间失败"+d);
			}
			// Stops the whole download at the first issue dated before startDate, so any entries
			// listed after it are never examined.
			if(d.before(startDate)) break;
			System.out.println("将要下载的："+"："+ltstr);
			LinkTag lt=tools.getLinkTagFromLinkStr(ltstr, firstUrl);
			String htmlNews=null;
			try {
				htmlNews=tools.getContent(lt.getLink());
			} catch (IOException e) {
					System.out.println("此链接获取不到任何信息"+lt.getLink());
					continue;
			}
			// the page content sits in an iframe; treat it as an img tag to read its src
			String trueLink=tools.getStrByREX(htmlNews,"<iframe[^<>]*>");
			trueLink=trueLink.replaceAll("(?i)iframe", "img");
			
			trueLink=   tools.getSrcFromImgtag(trueLink,lt.getLink());
			String htmlFinal=null;
			try {
				htmlFinal=tools.getContent(trueLink);
			} catch (IOException e) {
				System.out.println("此链接获取不到任何信息"+lt.getLink());
				continue;
			}
			// Each page image is an img with a usemap attribute. Its map element lists the article
			// rectangles.
			ArrayList<String> bantuList=tools.getByREX(htmlFinal, "<img[^<>]*usemap[^<>]*>");
			System.out.println("#@@@@@@@@@@@@:"+bantuList.size());
			for(int b=0;b<bantuList.size();b++){
				String flag=bantuList.get(b);
				String bantuUrl=tools.getSrcFromImgtag(flag,trueLink);
				System.out.println("######开始下载版图："+bantuUrl);
				
				// Strips the placeholders, leaving "e:/imagepage/hunanyoudianbao/" for every page
				// image.
				String fo=lujing.replace("{date}/{pageNum}/{webSite}", "");
				try {
					tools.saveFile(bantuUrl, fo, tools.getImgName(bantuUrl));
				} catch (IOException e) {
					System.err.println("版图下载失败："+bantuUrl);
					fo=null;
				}
				// One News object per page image is shared by all of its articles. Date and
				// website are overwritten on each article.
				News news=new News();
				if(fo!=null){
					news.setPageImageNet(bantuUrl);					
					// substring(2) drops the drive prefix: "e:/imagepage/hunanyoudianbao/x.jpg"
					// becomes "/imagepage/hunanyoudianbao/x.jpg".
					news.setPageImageLocal((fo+tools.getImgName(bantuUrl)).substring(2));
				}
				// From usemap="#map1" the match is #map1" and the result is map1, the name of the
				// map element.
				flag=tools.getStrByREX(flag,"#map[^<>]*\"").replace("#", "").replace("\"", "");
				
				String rex="<map[^<>]*name=\"{map}\".+?</map>".replace("{map}", flag);
				String partOfhtml=tools.getStrByREX(htmlFinal,rex);
				ArrayList<String> newsList=tools.getByREX(partOfhtml, "<area[^<>]*rect[^<>]*>");
				for (int z=0;z<newsList.size();z++) {
					LinkTag ltf=tools.getLinkTagFromLinkStr(newsList.get(z), trueLink);
					String newsHtml=null;
					try {
						newsHtml=tools.getContent(ltf.getLink());
					} catch (IOException e) {
							System.out.println("此链接获取不到任何信息"+ltf.getLink());
							continue;
					}
					System.err.println(ltf.getLink());
					// The article date is read from its URL and rewritten with the yyyy-MM-dd to
					// yyyy.MM.dd patterns. If the URL has no date, the previous value stays.
					String dateString=tools.getStrByREX(ltf.getLink(),"\\d{4}-\\d+-\\d+");
					if(dateString!=null) {
						dateString=tools.DateFormat(dateString, "yyyy-MM-dd", "yyyy.MM.dd");
						news.setDate(dateString);
					}
					news.setWebSite(ltf.getLink());
					
					DataBaseCatchContentRex ccr=new DataBaseCatchContentRex();
					ccr.tableName="湖南邮电报";
					ccr.lujing=lujing;
					ccr.biaotiREX="<font size=\"3\"><strong>.+?</strong></font>";
					ccr.textREX="<div align=\"left\">.+?</table>";
					ccr.zuozheREX="作者:.+?<br>";
					ccr.get(news);
					ccr.save();
				}
			}
		}
	}
	
}

/*
 * Downloads one newspaper issue for the date held in dni, walking three levels of pages. run marks
 * the node as downloading, builds the front-page URL from the configured template, and seeds a
 * News with the paper name and dotted date. banmian reads page links and names from the Table1
 * element, biaoti reads each page's article links and titles from menu_2 and saves the page image,
 * and zhengwen fetches each article, saves its inline images and stores it through
 * DownloadInfoServices. Each level clones the News it receives, so fields set deeper never reach
 * the caller's copy; setDni must be called before run.
 */
package com.meldator.NewsGetterhsg;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.NewsGetter.zhaoFilters;
import com.meldator.autoconfig.dto.myNode;
import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.pojo.News;
import com.meldator.services.DownloadInfoServices;
import com.meldator.services.DownloadNodeServices;
import com.meldator.singlets.SingletThings;
import com.meldator.tools.DeleteWaste;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class u6d4eu5357u65f6u62a5_20110603_downloadOnclick extends InterfaceOfInfoDowloader {
	/**
	 * Shared state for the whole download, supplied through setDni; run and all three page methods
	 * dereference it without a null check.
	 */
	private DownloadNodeImpl dni;
	private String ecoding = "utf-8";// 默认网页字符集
	final Log log = LogFactory.getLog(this.getClass());
	private DownloadInfoServices dis;
	private DownloadNodeServices dns;
	private zhaoFilters filters = (zhaoFilters) SingletThings.getInstance()
			.getBeanfactory().getBean("filter");
	/**
	 * Services come from the singleton bean factory, so constructing this class needs that factory
	 * already configured.
	 */
	public u6d4eu5357u65f6u62a5_20110603_downloadOnclick() {
		dis = (DownloadInfoServices) SingletThings.getInstance()
				.getBeanfactory().getBean("downloadinfoservices");
		dns = (DownloadNodeServices) SingletThings.getInstance()
				.getBeanfactory().getBean("downloadnodeservices");
	}
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		// Persists the downloading flag and start time before any page is fetched.
		dns.udpate(dni);
		// 配置读取的网址
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate().replace("-", "").replace("/",
						""));
		// 设置读取网页的字符集
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		this.ecoding = de.getEcoding();
		dni.setEcoding(this.ecoding);
		News news=new News();
		news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
		// Turns a date such as YYYY-MM-DD or YYYY/MM/DD into YYYY.MM.DD for the stored news.
		news.setDate(dni.getNewsDate().replace("-", ".").replace("/", "."));
		new u6d4eu5357u65f6u62a5_20110603_downloadOnclick();
		String shouye=dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate().replace("-", "").replace("/",
		""));
		// Any exception from the page walk is printed here, so the node is still marked downloaded
		// below.
		try {
			banmian(shouye, news);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

	/**
	 * The link list and the name list are paired by index, so a name list shorter than the link
	 * list throws IndexOutOfBoundsException; a page without a Table1 element gives a
	 * NullPointerException that run catches.
	 */
	public void banmian(String url,News n) throws Exception {
		News news=n.clone();
		Tools tools = new Tools();
		String banmianquyu = new String();
		Document doc = Jsoup.parse(new URL(url),3000);
		Element content=doc.getElementById("Table1");
		banmianquyu=content.outerHtml();
		ArrayList<myNode> xiangdui = tools.getListOfSplit(banmianquyu,
				"onclick=\"window.open('", "','_self')");
		ArrayList<myNode> ban = tools.getListOfSplit(banmianquyu,
				"self')\"><font color=\"#ffffff\">", "</font>");
		
		for (int i = 0; i < xiangdui.size(); i++) {
			String jd_ban = tools.getJueduiPath(xiangdui.get(i).getText(), url);
			String bh = tools.getFrontStr(ban.get(i).getText(), ":").replace(
					" :", "").trim();

			String bm = tools.getAftertStr(ban.get(i).getText(), ":");
			
			// The page number comes from the label text before the colon and the page name from
			// the text after it, with the raised dot turned into a period.
			news.setNewsPageName(bm.replace("・", "."));
			news.setPageNum(bh);
			biaoti(jd_ban, news);
		}
	}
	
	public void biaoti(String url,News n)throws Exception{
		News news=n.clone();
		Tools tools = new Tools();
		Document doc = Jsoup.parse(new URL(url),3000);
		String SourceCode=doc.outerHtml();
		String biaotiquyu = doc.getElementById("menu_2").outerHtml();
		ArrayList<myNode> xiangdui = tools.getListOfSplit(biaotiquyu,
				"onclick=\"window.open('", "','_self')");
		ArrayList<myNode> biaoti = tools.getListOfSplit(biaotiquyu,
				"title=\"", "\">");
		// The page image is the src between the img prefix and the 390-wide jpg marker; "jpg" is
		// appended again because the end marker cut it off.
		String bantu=tools.getMiddleStr(SourceCode, "<img src=\"", "jpg\" width=\"390\"");
		bantu=bantu+"jpg";
		String bantuURL=tools.getJueduiPath(bantu, url);
		String date=dni.getNewsDate();
		// routerProcesser strips the page label to its number, e.g. "第01版" becomes "01", and
		// slashes are removed so it forms one folder name.
		String num=routerProcesser(news.getPageNum()).replace("/", "").replace("\\", "");
		String folder=dni.getNewspaperconfig().getImageLujingMoban();
		String fold=folder.replace("{date}", date).replace("{pageNum}", num).replace("{webSite}", "");
		String name=tools.getImgName(bantuURL);
		tools.saveFile(bantuURL, fold, name);
		// Drops the first two characters of the folder, such as a drive prefix "f:", to form the
		// stored relative path.
		String fd=fold.trim().substring(2)+name;
		System.out.println("#################### "+fd);
		if(bantuURL!=null){
			news.setPageImageLocal(fd);
			news.setPageImageNet(bantuURL);
		}
		// Article links and titles are also paired by index and must line up one to one.
		for (int i = 0; i < xiangdui.size(); i++) {
			
			String jd_bt = tools.getJueduiPath(xiangdui.get(i).getText(), url);
			String bt = biaoti.get(i).getText();
			news.setTitle(bt);
			news.setWebSite(jd_bt);
			zhengwen(jd_bt,news,fold);
		
		}
		System.out.println(fd);		
	}
	
	public void zhengwen(String url,News n,String fold)throws Exception{
		News news=n.clone();
		Tools tools = new Tools();
		Document doc = null;
		// An article that cannot be fetched is logged and skipped without stopping the other
		// articles.
		try {
			doc = Jsoup.parse(new URL(url),3000);
		} catch (Exception e) {
			System.err.println("无法从该页面获取内容："+url);
			return;
		}
		String xiaobiaoti1=tools.getStrByREX(doc.outerHtml(), "<td[^>]*font-size:15px[^>]*>.*?</td>");
		String xiaobiaoti2=tools.getStrByREX(doc.outerHtml(), "<td[^>]+color: #626262[^>]*>.*?</td>");
		// Missing sub-titles become empty strings so the joined title never contains "null".
		if(xiaobiaoti1==null){xiaobiaoti1="";}
		if(xiaobiaoti2==null){xiaobiaoti2="";}
		// Joins pretitle, title and subtitle with three spaces, e.g. "A   B   C", then strips HTML
		// tags.
		String bt=xiaobiaoti1+"   "+news.getTitle()+"   "+xiaobiaoti2;
		bt=tools.Html2Text(bt).trim();
		news.setTitle(bt);
		// A page without a copytext element throws, which ends the rest of that page's walk and
		// propagates up to run.
		String text=doc.getElementById("copytext").outerHtml();
		String fdlocal="";
		ArrayList<myNode> tupian=tools.getListOfSplit(text, "<img src=\"",
		"\" border=");
		String tupian_net=new String();
		String tupianurl="";
		String fd_del="";
		if(!tupian.isEmpty()){
		DeleteWaste deleWast=new DeleteWaste();
		for (int i = 0; i < tupian.size(); i++) {
		tupianurl=tools.getJueduiPath(tupian.get(i).getText(), url);
		tupian_net=tupian_net+tupianurl+";";
		// Taking the later of both separators finds the file name whether the URL uses forward or
		// back slashes.
		int x=Math.max(tupianurl.lastIndexOf("\\"), tupianurl.lastIndexOf("/"));
		String tupianname=tupianurl.substring(x);
		tupianname=tupianname.replace("\\", "").replace("/", "");
		int y=url.lastIndexOf("/");
		String fdname=url.substring(y);
		fdname=fdname.replace("/", "").replace("\\", "");
		// Images go under the page folder with "imagepage" swapped for "jt", plus the article file
		// name, e.g. "f:/x/imagepage/" and "a.htm" give "f:/x/jt/a.htm".
		String fd=fold.replace("imagepage", "jt")+fdname;
		// The path without "f:" is what ReplaceImageName writes into the article HTML; the stored
		// local list instead drops the first two characters, and entries end with ";".
		fd_del=fd.replace("f:", "")+"/"+tupianname;
		fdlocal=fdlocal+fd.substring(2)+"/"+tupianname+";";
		text=deleWast.ReplaceImageName(text, fd_del);
		tools.saveFile(tupianurl, fd, tupianname);
		}
		}
		news.setImageLocal(fdlocal);
		news.setImageNet(tupian_net);
		news.setNewsImageNum(String.valueOf(tupian.size()));
		// Holds the URL of the last image processed, or an empty string when the article has none.
		news.setUrlOflastImage(tupianurl);
		news.setNewsText(text);
		news.Convert();
		// Articles whose text is only the advertisement marker or blank are not saved.
		if (news.getNewsText().trim().equals("广告")
				|| news.getNewsText().trim().equals("")
				|| news.getNewsText().trim() == null) {
			return;
		} else {
			try {
				System.out.println("???????????"+news.getImageLocal());
				dis.save(news, dni.getNewspaperconfig().getTableName());
			} catch (Exception e) {
				// Any save failure is reported as the article already existing in the table.
				System.out.println("数据库中已经存在" + news.getWebSite() + " 不再插入数据库...");
			}
		}
	}

	public DownloadNodeImpl getDni() {
		return dni;
	}

	/**
	 * Also names the thread "newspaper:date", so this must run before the thread starts.
	 */
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		this.setName(dni.getNewspapername() + ":" + dni.getNewsDate());
	}
	 /**
	  * Removes the page markers, spaces and quotes, e.g. "第01版" gives "01"; if nothing is left,
	  * the first marker is replaced by the current milliseconds so the result is still non-empty.
	  */
	 private String routerProcesser(String url){
	  String router=url.replace("第", "").replace("版", "").replace(" ", "").replace("\"", "");   
	  if(router!=null&&router.length()>0)return router;  
	  String timeText=String.valueOf(System.currentTimeMillis());
	  String rou=url.replace("第", timeText).replace("版", "");
	  return rou;
	 }

}

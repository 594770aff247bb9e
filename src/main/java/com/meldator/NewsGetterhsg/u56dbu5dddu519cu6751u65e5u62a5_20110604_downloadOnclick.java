/*
 * Downloads one issue of a newspaper through a three-level chain. run builds the front-page URL,
 * records the detected encoding and seeds a News template, then calls banmian. banmian pairs page
 * links with page names. biaoti saves each page image and pairs article links with titles.
 * zhengwen saves the article images and the article record. Each level clones the News it
 * receives, so changes made for one page or article do not reach its caller. Any exception in the
 * chain ends the walk, and run then still marks the node downloaded.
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

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * 功能说明：四川农村日报
 *          
 */
public class u56dbu5dddu519cu6751u65e5u62a5_20110604_downloadOnclick extends InterfaceOfInfoDowloader {
	/**
	 * These fields are declared in this class itself; dis and dns are filled from the bean factory
	 * in the constructor, and dni through setDni.
	 */
	private DownloadNodeImpl dni;
	private String ecoding = "utf-8";
	final Log log = LogFactory.getLog(getClass());			// 系统调试信息
	private DownloadInfoServices dis;
	private DownloadNodeServices dns;
	private zhaoFilters filters=(zhaoFilters) SingletThings.getInstance().getBeanfactory().getBean("filter");

	public  u56dbu5dddu519cu6751u65e5u62a5_20110604_downloadOnclick(){
		dis=(DownloadInfoServices) SingletThings.getInstance().getBeanfactory().getBean("downloadinfoservices");
		dns=(DownloadNodeServices) SingletThings.getInstance().getBeanfactory().getBean("downloadnodeservices");		
	}
	
	
	@Override
	public void run() {
		Date date = new Date();
		this.dni.setFlag("downloading");
		this.dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(this.dni);
				// Dashes and slashes are stripped from the news date, so only its digits go into
				// {linkdate}.
				String url=this.dni.getNewspaperconfig().getPageUrlfront()
						.replace("{linkdate}", this.dni.getNewsDate().replace("-", "").replace("/", ""));
				DetectEcoding de=new DetectEcoding();
				de.setUrl(url);		
				// The detected encoding is stored on the node; the page fetches in the chain pass
				// "gbk" explicitly.
				ecoding=de.getEcoding();
				this.dni.setEcoding(ecoding);
				News news = new News();
				news.setNewspaperName(this.dni.getNewspaperconfig().getNewspapername());
				news.setDate(this.dni.getNewsDate().replace("-", ".").replace("/", ".") );
				
				
				new u56dbu5dddu519cu6751u65e5u62a5_20110604_downloadOnclick ();
				String shouye=this.dni.getNewspaperconfig().getPageUrlfront()
						.replace("{linkdate}", this.dni.getNewsDate().replace("-", "").replace("/", ""));		
				try {
					
					// An exception from any page or article is caught here, so the remaining pages
					// are skipped while the node is still flagged downloaded below.
					banmian(shouye,news);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Date dateEnd = new Date();
				this.dni.setThreadStopTime(dateEnd.toLocaleString());
				this.dni.setFlag("downloaded");
				dns.udpate(this.dni);
				
	}
	

	  //获得版面名称和链接
	public void banmian(String url,News news1) throws Exception{
		// Cloned once per call; the clone's page name and number are overwritten on each iteration
		// before biaoti clones it again.
		News news=news1.clone();
		Tools tools=new Tools();
		String banmianquyu=new String();
		  Document doc = Jsoup.parse(tools.getContentOld(url, "gbk"));
		  Element content = doc.getElementById("Table1");
		  banmianquyu=content.outerHtml();
		  // Link targets and page labels are cut from the Table1 markup as two lists paired by
		  // index, so ban needs at least as many entries as xiangdui.
		  ArrayList<myNode> xiangdui = tools.getListOfSplit(banmianquyu, "onclick=\"window.open('", "','_self')");
		  
		  ArrayList<myNode> ban = tools.getListOfSplit(banmianquyu, "self')\"><font color=\"#ffffff\">", "</font>");
			
		  for(int i=0;i<xiangdui.size();i++){
			  String jd_ban=tools.getJueduiPath(xiangdui.get(i).getText(), url);
				  // The label is split at the ASCII colon into the page number and the page name;
				  // in the name, the katakana middle dot U+30FB is changed to '.'.
				  String bh=tools.getFrontStr(ban.get(i).getText(), ":").replace(" :", "").trim();
				  String bm=tools.getAftertStr(ban.get(i).getText(), ":");
				  news.setNewsPageName(bm.replace("\u30fb", "."));				 	
				  news.setPageNum(bh);
				  biaoti(jd_ban,news);				 
		  }
	  }
	  
	  //获得版面图片以及新闻标题和链接
 public void biaoti(String url,News news1) throws Exception {
	 News news=news1.clone();
	 Tools tools=new Tools();
	 Document doc = Jsoup.parse(tools.getContentOld(url, "gbk"));
     String SourceCode=doc.outerHtml();
	 String biaotiquyu=doc.getElementById("menu_2").outerHtml();	 
	 // Article links and their title attributes come from the menu_2 block and are paired by
	 // index, just as in banmian.
	 ArrayList<myNode> xiangdui = tools.getListOfSplit(biaotiquyu, "onclick=\"window.open('", "','_self')");
	 ArrayList<myNode> biaoti = tools.getListOfSplit(biaotiquyu, "title=\"", "\">");
	 // The page image URL is the text between the first '<img src="' and 'jpg" width="390"'; "jpg"
	 // is added back because the end marker removed it.
	 String bantu=tools.getMiddleStr(SourceCode, "<img src=\"", "jpg\" width=\"390\"");
	 bantu=bantu+"jpg";
	 String bantuURL=tools.getJueduiPath(bantu, url);
	 
	 String date = this.dni.getNewsDate();//时间	 
	 String num=pathSegment(routerProcesser(news.getPageNum()));//版面	 
	 String folder = this.dni.getNewspaperconfig().getImageLujingMoban();
	 // {pageNum} takes the cleaned page number and {webSite} is emptied, so all pages of the date
	 // share the template's layout.
	 String fold = folder.replace("{date}", date).replace("{pageNum}", num).replace("{webSite}", "");
	 String name=pathSegment(tools.getImgName(bantuURL));
	 tools.saveFile(bantuURL, fold, name);
	 // The stored local path drops the first two characters of the folder and joins the file name
	 // with no separator.
	 String fd=(fold.trim().substring(2))+name;	
	 System.out.println("#################### "+fd);
	 if(bantuURL!=null){
		 news.setPageImageLocal(fd);//图片本地路径
		 news.setPageImageNet(bantuURL);//图片在线地址
	 }	 
	 for(int i=0;i<xiangdui.size();i++){
		 String jd_bt=tools.getJueduiPath(xiangdui.get(i).getText(), url);
		 String bt=biaoti.get(i).getText();
		 news.setTitle(bt);
		 news.setWebSite(jd_bt);
		 zhengwen(jd_bt,news,fold);
	 }
	 System.out.println(fd);
 }
 
 //获得正文和正文图片并保存新闻
 public void zhengwen(String url,News news1,String fold) throws Exception{
	 Tools tools=new Tools();
	 // Each article works on its own clone of the page-level News.
	 News news=news1.clone(); 
	 Document doc = Jsoup.parse(tools.getContentOld(url, "gbk"));
	 
	 String xiaobiaoti1 = tools.getStrByREX(doc.outerHtml(),"<td align=\"center\" style=\"font-size:15px\">.*?</td>");
	 String xiaobiaoti2 = tools.getStrByREX(doc.outerHtml(),"<td align=\"center\" style=\"font-size:14px; color: #626262\" height=\"25\">.*?</td>");
	 if(xiaobiaoti1==null){
		 xiaobiaoti1="";
	 }
	 if(xiaobiaoti2==null){
		 xiaobiaoti2="";
	 }
	 // The title becomes the first subtitle, the link title and the second subtitle joined by
	 // three spaces; missing subtitles count as empty before the HTML is stripped.
	 String bt=xiaobiaoti1+"   "+news.getTitle()+"   "+xiaobiaoti2;
	 bt=tools.Html2Text(bt).trim();
	 news.setTitle(bt);
	 String text=doc.getElementById("copytext").outerHtml();	
	 String fdlocal="";//本地存储路径
	 // Image sources are the texts between '<img src="' and '" border=' inside the copytext block.
	 ArrayList<myNode> tupian = tools.getListOfSplit(text, "<img src=\"", "\" border=");//图片相对路径
	 String tupian_net=new String();//网络图片url	
     String tupianurl="";
     String fd_del="";
	 if(!tupian.isEmpty()){
		 DeleteWaste deleWast = new DeleteWaste();
		 for(int i=0;i<tupian.size();i++){		 
		 tupianurl=tools.getJueduiPath(tupian.get(i).getText(), url);
		 tupian_net=tupian_net+tupianurl+";";
		 // x is the last slash or backslash; the substring keeps that separator and pathSegment
		 // then removes it, so ".../a.jpg" yields "a.jpg".
		 int x=Math.max(tupianurl.lastIndexOf("\\"), tupianurl.lastIndexOf("/"));
		 String tupianname=tupianurl.substring(x);
		 tupianname=pathSegment(tupianname);
		 int y=url.lastIndexOf("/");
		 String fdname=url.substring(y);
		 fdname=pathSegment(fdname);
		 // Article images go under the page folder with "imagepage" changed to "jt", followed by
		 // the article's file name.
		 String fd=fold.replace("imagepage", "jt")+fdname;
		 fd_del=fd.replace("f:", "")+"/"+tupianname;
		 // The local and network image lists are both ';'-joined, with a trailing ';' after each
		 // entry.
		 fdlocal=fdlocal+fd.substring(2)+"/"+tupianname+";";//本地图片路径
		 text=deleWast.ReplaceImageName(text, fd_del);
		 tools.saveFile(tupianurl, fd, tupianname);
	}
 }
	 news.setImageLocal(fdlocal);
	 news.setImageNet(tupian_net);
	 news.setNewsImageNum(String.valueOf(tupian.size()));
	 // Holds the last image URL, or the empty string when the article has no images.
	 news.setUrlOflastImage(tupianurl);
	 news.setNewsText(text);
	 news.Convert();
	 // Articles whose text is empty or exactly "广告" are not saved; for the rest, any save
	 // exception is reported as a duplicate record.
	 if(news.getNewsText().trim().equals("广告")||news.getNewsText().trim().equals("")||news.getNewsText().trim()==null){
		 
	 }else{
	 try {
		 System.out.println("???????????"+news.getImageLocal());
		this.dis.save(news, this.dni.getNewspaperconfig().getTableName());
	 } catch (Exception e) {
		 System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库...");
	 }		 
   }
 }
	@Override
	public DownloadNodeImpl getDni() {
		return dni;
	}

	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		// The thread name is the newspaper name and the news date, joined by ':'.
		this.setName(this.dni.getNewspapername() + ":" + this.dni.getNewsDate());
	}
	
	/**
	 * Removes "第", "版", spaces and quotes, so "第 05 版" becomes "05"; if nothing is left, "第" is
	 * replaced by the current milliseconds instead.
	 */
	private String routerProcesser(String url){
        String router="";
        router=url.replace("第", "");
        router=router.replace("版", "");
        router=router.replace(" ", "");
        router=router.replace("\"", "");
        if(router==null || router.length()<=0){
              String a=String.valueOf(System.currentTimeMillis());
              String rou=url.replace("第", a);
              rou=rou.replace("版", "");
              return rou;         
        }
        return router;
  }

	/**
	 * Removes slashes and backslashes and maps ".." to empty, so names from URLs cannot add
	 * directory levels; null passes through.
	 */
	private static String pathSegment(String name) {
		if (name == null) {
			return null;
		}
		String segment = name.replace("/", "").replace("\\", "");
		return segment.equals("..") ? "" : segment;
	}
}

/*
 * Crawls one day's issue of a newspaper whose page and article links sit in
 * onclick="window.open('...','_self')" attributes. run flags the download node, builds the
 * front-page URL from its date and starts banmian with a seed News. banmian lists pages from
 * element Table1, biaoti stores each page's image and lists articles from menu_2, and zhengwen
 * saves article images and writes the row through the info service. Every level clones the News it
 * receives and adds fields before calling down, and all of them read dni, which setDni must supply
 * before the thread starts.
 */
package com.meldator.NewsGetter;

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
 * 链接在 onclick事件中，onclick="window.open('...','_self')"
 */

public class downloadOnclick_bandaochenbao extends InterfaceOfInfoDowloader
{   
	private DownloadNodeImpl dni;
	
	private String ecoding="utf-8";
	final Log log = LogFactory.getLog(this.getClass());
	
	private DownloadInfoServices dis;
	private DownloadNodeServices dns;
	private zhaoFilters filters=(zhaoFilters)SingletThings.getInstance().getBeanfactory().getBean("filter");
	
	public downloadOnclick_bandaochenbao() {
	   dis=(DownloadInfoServices)SingletThings.getInstance().getBeanfactory().getBean("downloadinfoservices");
	   dns=(DownloadNodeServices)SingletThings.getInstance().getBeanfactory().getBean("downloadnodeservices");;
	}

	public void run()
	{   Date date=new Date();
		// The downloading flag and start time are persisted before the first fetch, so the node
		// shows progress during the crawl.
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		
		// '-' and '/' are removed from the date before it fills {linkdate}, giving yyyymmdd for a
		// yyyy-mm-dd date.
		String url=dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate().replace("-", "").replace("/", ""));
		DetectEcoding de=new DetectEcoding();
		de.setUrl(url);
		ecoding=de.getEcoding();
		dni.setEcoding(ecoding);
		
		News news=new News();
		news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
		news.setDate(dni.getNewsDate().replace("-", ".").replace("/", "."));
		
		new  downloadOnclick_bandaochenbao();
		String shouye=dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate().replace("-", "").replace("/", ""));
		
		// An exception anywhere in the crawl is printed and swallowed, so the finish time and
		// downloaded flag are still stored.
		try {
			banmian(shouye, news);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    Date dateEnd=new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
		
	}
    /**
     * 版面链接的方法
     * @throws Exception 
     *    
     * 整个过程中news的顺序
     * NewsPageName  PageNum  	PageImageLocal	 PageImageNet 	TITLE	WEBSITE  (news)            												
     * 
     * IMAGE_LOCAL  IMAGE_NET  NEWS_IMAGE_NUM URL_OF_LAST_IMAGE NEWS_TEXT(文章)
     */
    public void banmian(String url,News  news1) throws Exception {
    	
    	News    news=news1.clone(); //拷贝
        Tools tools=new Tools();
    	
    	String banmianquyu=new String();//存放版面区域的源码
    	
    	System.out.println("@@@@@@@@@@@@@@@@@@@@@@@"+url);
    	// Read as gbk; without a Table1 element content is null, outerHtml throws and run's catch
    	// ends the crawl.
    	Document    doc=Jsoup.parse(tools.getContentOld(url, "gbk"));
    	Element   content=doc.getElementById("Table1");
    	banmianquyu=content.outerHtml();
    	System.out.println("版面区域源码====="+banmianquyu);
    	
    	// The i-th link belongs with the i-th label; if ban is shorter than xiangdui, get(i)
    	// throws.
    	ArrayList<myNode> xiangdui=tools.getListOfSplit(banmianquyu, "onclick=\"window.open('","','_self')");
    	ArrayList<myNode>  ban=tools.getListOfSplit(banmianquyu, "self')\"><font color=\"#ffffff\">","</font>");
    	
    	for(int i=0;i<xiangdui.size();i++) {
    		String  jd_ban=tools.getJueduiPath(xiangdui.get(i).getText(),url);
    		// The label is split at " : " with no trimming, so "A1 : Front" gives page number "A1"
    		// and page name "Front".
    		String bh=tools.getFrontStr(ban.get(i).getText()," : ").replace(" :",""); 
    		String bm=tools.getAftertStr(ban.get(i).getText()," : ");
    		news.setNewsPageName(bm);
			news.setPageNum(bh);
			 // The same clone carries each page in turn, with name and number overwritten first;
			 // biaoti clones it again, so its changes never come back here.
			 biaoti(jd_ban, news);
    	}
      
    }
	
    /**
     * 标题类链接的方法
     * @throws Exception 
     *  
     * 整个过程中news的顺序
     * NewsPageName  PageNum  	PageImageLocal	 PageImageNet 	TITLE	WEBSITE  (news)            												
     * 
     * IMAGE_LOCAL  IMAGE_NET  NEWS_IMAGE_NUM URL_OF_LAST_IMAGE NEWS_TEXT(文章)
     */
    public void biaoti(String url,News news1) throws Exception {
    	News news=news1.clone(); //拷贝
    	Tools  tools=new Tools();
    	Document  doc=Jsoup.parse(tools.getContentOld(url, "gbk"));
      String SourceCode=doc.outerHtml();
    	Element   content=doc.getElementById("menu_2");
    	String biaotiquyu=content.outerHtml();
    	ArrayList<myNode> xiangdui=tools.getListOfSplit(biaotiquyu, "onclick=\"window.open('","','_self')");
    	ArrayList<myNode>  biaoti=tools.getListOfSplit(biaotiquyu, "title=\"","\">");
    	//版面图
    	// 先保存版面图图片
    	String  bantu=tools.getMiddleStr(SourceCode,"<img src=\"","jpg\" width=\"390\"");
    	bantu=bantu+"jpg";
    	String    bantuURL=tools.getJueduiPath(bantu, url);
    	String   date=dni.getNewsDate();
    	String   num=routerProcesser(news.getPageNum());
    	String   folder=dni.getNewspaperconfig().getImageLujingMoban();
    	// Every ':' is removed from the filled template, so "F:/img/" becomes "F/img/" before it
    	// is used as the folder.
    	String   fold=folder.replace("{date}",date).replace("{pageNum}",num).replace("{webSite}","").replace(":","");
    	 //获取图片名字
        String name=tools.getImgName(bantuURL);
        //下载图片
        tools.saveFile(bantuURL, fold, name);
        //去掉前两个字符后的路径
        String fd=(fold.trim()).substring(2)+name;
        System.out.println("#################### "+fd);
        if(bantuURL!=null) {
        
        news.setPageImageLocal(fd);
    	news.setPageImageNet(bantuURL);
        }
        // Links and titles match by index; title and website are overwritten for each article, and
        // fold is handed down as the base for article images.
        for(int i=0;i<xiangdui.size();i++) {//取标题的内容

        	String  jd_bt=tools.getJueduiPath(xiangdui.get(i).getText(),url);
        	String bt=(biaoti.get(i).getText());
        	news.setTitle(bt);
        	news.setWebSite(jd_bt);
        	 zhengwen(jd_bt, news,fold);
        }
       
        System.out.println(fd);
      
    }
    
    
    /**
     * 正文类链接的方法  具体文章的方法
     * @param url 文章链接
     * @param news1 保存有版面信息，标题信息
     * @param fold 版面图片目录
     * @throws Exception 
     */
	public void zhengwen(String url,News news1,String  fold) throws Exception{
    	
    	News    news=news1.clone(); //拷贝
    	
    	Tools tools=new Tools();
    	//保存标题
    	Document   doc=Jsoup.parse(tools.getContentOld(url, "gbk"));
    	// Either subtitle cell may be absent and then counts as "", giving a title of "sub1
    	// title   sub2" converted to text and trimmed.
    	String  xiaobiaoti1=tools.getStrByREX(doc.outerHtml(),"<td align=\"center\" style=\"font-size:15px\">.*?</td>");
    	String  xiaobiaoti2=tools.getStrByREX(doc.outerHtml(),"<td align=\"center\" style=\"font-size:14px; color: #626262\" height=\"25\">.*?</td>");
    	if(xiaobiaoti1==null) xiaobiaoti1="";
    	if(xiaobiaoti2==null) xiaobiaoti2="";
    	String bt=xiaobiaoti1+"   "+news.getTitle()+"   "+xiaobiaoti2;
        bt=tools.Html2Text(bt).trim();
        news.setTitle(bt);    
     
    //保存正文
    	String   text =doc.getElementById("copytext").outerHtml();//获取内容区域的源码
    	
    	 //保存图片
        String fdlocal="";//为了在for中智能获取， 合并到news
        // Images are the text between '<img src="' and '" border='; with none, the loop is skipped
        // and the count stored is "0".
        ArrayList<myNode>  tupian=tools.getListOfSplit(text, "<img src=\"","\" border=");
        String  tupian_net=new String();
        String tupianurl="";
        String  fd_del="";
        if(!tupian.isEmpty()) {
        	DeleteWaste    deleWast=new DeleteWaste();

        	for(int i=0;i<tupian.size();i++) {
        		
        		tupianurl=tools.getJueduiPath(tupian.get(i).getText(),url);//获取图片绝对路径
        		tupian_net= tupian_net+tupianurl+";";
        	    // 分割字符串
        		int  x=Math.max(tupianurl.lastIndexOf("\\"), tupianurl.lastIndexOf("/"));
    	        String   tupianname=tupianurl.substring(x);//文件名字
    	        tupianname=toPathSegment(tupianname);
    	        int y=url.lastIndexOf("/");
    	        // The article URL's last segment is appended straight after fold, with "imagepage"
    	        // changed to "jt", so fold is expected to end with a separator.
    	        String   fdname=url.substring(y);
    	        fdname=toPathSegment(fdname);
            	String  fd=fold.replace("imagepage", "jt");
            	fd=fd+fdname;
            	fd_del=(fd.replace("f:","")+"/"+tupianname);
            	// Local paths are gathered as a ';'-terminated list with the first two characters
            	// cut, alongside tupian_net, which holds the web URLs.
            	fdlocal=fdlocal+(fd.substring(2)+"/"+tupianname+";");//裁剪掉前两个字符
 
            	text=deleWast.ReplaceImageName(text,fd_del);
           	 	tools.saveFile(tupianurl, fd, tupianname);
	    	  
        	}
        
        }
        
        news.setImageLocal(fdlocal);
        news.setImageNet(tupian_net);
        news.setNewsImageNum(String.valueOf(tupian.size()));
    	news.setUrlOflastImage(tupianurl);
    	news.setNewsText(text);
    	news.Convert();
    	//是否正文为空或为广告
    	if(news.getNewsText().trim().equals("广告")||news.getNewsText().trim().equals("")||news.getNewsText().trim()==null){
    		return;
    	    }
    	// Any exception from save is taken to mean the article is already stored; a message is
    	// printed and the loop continues.
    	try {
			System.out.println("???????????"+news.getImageLocal());
    		dis.save(news, dni.getNewspaperconfig().getTableName());
		}catch(Exception e) {
			System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库...");
		}
    	
    }
 
	public DownloadNodeImpl getDni() {
		return this.dni;
	}

	/**
	 * 交给线程管理，且名字
	 */
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		// The thread takes the name "newspapername:date", so set the node before starting it.
		this.setName(dni.getNewspapername()+":"+dni.getNewsDate());//设置线程名称
		
		
	}

	/**
	 * Removes "第", "版", spaces and quotes, so "第A1版" gives "A1"; an empty result, as with "第版",
	 * falls back to replacing "第" with the current milliseconds for a unique folder name.
	 */
	private String  routerProcesser(String  url) {
		//#1：去掉“第”“版”、空格和引号
		//#2：“第<A>版”  不以“第A版”做目录  直接进行转换，任何字符均出现。
		//#3：这里的num只用来建立目录
		String   router=toPathSegment(url.replace("第", "").replace("版", "").replace(" ", "").replace("\"",""));
		//如果处理后的"router"不为null，且长度大于0  直接返回router 否则执行#2处理方式
		if(router != null && router.length()>0 ){
			return router;
		}else{
			String  millis =String.valueOf( System.currentTimeMillis());
			String rou=toPathSegment(url.replace("第", millis).replace("版", ""));
			return rou;
		}
	}

	/**
	 * Drops '/', '\' and "..", so "../a/b" becomes "ab" and the result holds no path separator.
	 */
	private String toPathSegment(String s) {
		return s.replace("/", "").replace("\\", "").replace("..", "");
	}
}

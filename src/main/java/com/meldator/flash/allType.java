/*
 * Downloads one newspaper issue from a Flash-based e-paper site and stores its pages and articles.
 * run marks the download node as in progress, builds the issue page URL from the node's date and
 * calls getCfgInfo. getCfgInfo fetches that page and picks main.swf or index.swf. It then reads
 * info.cfg, or else a 32-character-named .cfg found in the SWF data, and getCfgAl parses it into
 * cfgNews entries. Each entry goes to getXMLInfo, which saves the page image and hands a prepared
 * News, plus this instance, to CatchFlashNews. setDni must be called before run, because dni is
 * read throughout.
 */
package com.meldator.flash;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.flashzhao.CatchFlashNews;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.pojo.News;
import com.meldator.services.DownloadInfoServices;
import com.meldator.services.DownloadNodeServices;
import com.meldator.singlets.SingletThings;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentException;

/**=====================================================
 * 属于什么标准   什么CFG格式
 * 
 * xml
 *=====================================================
 */
public class allType extends InterfaceOfInfoDowloader {

	
	/**
	 * Assigned only by setDni; run, getXMLInfo and saveNews all dereference it.
	 */
	private DownloadNodeImpl dni;
	
	private DownloadInfoServices dis;
	
	private DownloadNodeServices dns;
	
	/**=====================================================
	 * 构造函数
	 *=====================================================
	 */
	public allType() {

		// Both services are looked up by bean name from the shared bean factory held by
		// SingletThings.
		dis = (DownloadInfoServices) SingletThings.getInstance().getBeanfactory().getBean("downloadinfoservices");
		
		dns =( DownloadNodeServices) SingletThings.getInstance().getBeanfactory().getBean("downloadnodeservices");
	}


	//公共部分
	Tools tools =new Tools();


	hanzi2pinyin hp =new  hanzi2pinyin();
	

	
	/**
	 * Starts as utf-8 but is overwritten by the encoding detected for the issue page in
	 * getCfgInfo.
	 */
	String ecoding ="utf-8";
	
	String ecode2 ="";
	
	DetectEcoding de =new DetectEcoding();
	
	/**=====================================================
	 * 启动
	 *=====================================================
	 */
	@Override
	public  void run(){
		
		Date date =new Date();
		
		// The in-progress flag and start time are persisted before downloading begins; the second
		// udpate call records the finished state.
		dni.setFlag("downloading");
		
		dni.setThreadStartTime(date.toLocaleString());
		
		dns.udpate(dni);
		
		// Dash or slash separators are removed from the node date, so yyyy-MM-dd becomes yyyyMMdd
		// before it replaces {linkdate}.
		String urlDate =dni.getNewsDate().replace("-", "").replace("/", "");
		
		String url =dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", urlDate);
		
		
		getCfgInfo(url);
		
		Date dateEnd =new Date();
		
		dni.setThreadStopTime(dateEnd.toLocaleString());
		
		dni.setFlag("downloaded");
		
		dns.udpate(dni);
		
	}
	

	/**=====================================================
	 * 
	 * 开始 find out which   format  ----  cfg  端  
	 *=====================================================
	 */	 	
	public  void getCfgInfo(String BASEURLUP){
	
		// The directory part of the page URL is the base to which the swf, cfg, xml and image
		// names are appended.
		String baseUrl =availableURL(BASEURLUP);
		
		String urlString =baseUrl;
		
		//网页源码
		String sourceOfWeb ="";
		
		try {
			// If detection or download throws IOException, sourceOfWeb stays empty, no swf name
			// matches and the method returns.
			ecoding =de.getEcoding(BASEURLUP);
			System.out.println("  编码     "+ecoding+"  "+BASEURLUP);
			 sourceOfWeb =tools.getContent(BASEURLUP, ecoding);
			  
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	    // main.swf is tested first, so a page mentioning both files uses main.swf.
	    if  ( sourceOfWeb .contains("main.swf")){
		    urlString=baseUrl+"main.swf";
			//当前网址
		    System.err.println("采用   main.swf");
			
	    }else if (sourceOfWeb .contains("index.swf")) {
			
	    	 urlString=baseUrl+"index.swf";
			//当前网址
	    	 System.err.println("采用  index.swf");
		}else{
	    	 System.err.println("找不见 swf 网址是 : "+BASEURLUP); 	
	    	 return; 
		}
	    
	    
	  
		 System.out.println("分析采用何种 cfg格式, 源码来自 "+BASEURLUP);
		 getFlashSource	t =new getFlashSource();
	     String strFlashData =t.getFlashInfo(urlString);
	     System.err.println("网址  "+urlString);
		 
		String ccfg =null;
		 
		// Holds "info" while info.cfg is being tried and becomes "32" when reading it throws
		// IOException.
		String nazhongCFG ="info";//info  32  
		 
		ArrayList<cfgNews> al =null;
		String code =null;
		  
		try {
			//采用正常info.cfg 是否存在
			 System.err.println("网址     "+baseUrl+"info.cfg");
				
			
			ecode2 =de.getEcoding(baseUrl+"info.cfg");
			System.out.println("CFG编码     "+ecode2+"  "+baseUrl+"info.cfg");
			 code =tools.getContent(baseUrl+"info.cfg", ecode2);
			 
			 
			 System.err.println("先尝试采用   "+baseUrl+"info.cfg");
			 // getCfgAl returns null when no tag carries a Number attribute, which also triggers
			 // the fallback below.
			 al =getCfgAl(BASEURLUP, code);
			
		} catch (IOException e) {
			 nazhongCFG="32";
		     System.out.println("不能使用info.cfg");
		}
		
		 
		 // The fallback runs when info.cfg could not be read or produced no entries.
		 if (nazhongCFG=="32" || al==null) {
	    	 
			 // Looks for 32 characters followed by .cfg in the SWF data. The first find only tests
			 // that a match exists; the loop then keeps the last match, so ccfg is the last such
			 // name.
			 Pattern pCFG = Pattern.compile(".{32}\\.cfg",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			 Matcher mCFG=pCFG.matcher(strFlashData);
			 
			 
			if (mCFG.find()) {
				
				pCFG = Pattern.compile(".{32}\\.cfg",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
				 mCFG=pCFG.matcher(strFlashData);
				 while(mCFG.find()){
				     ccfg=mCFG.group();
				 }
				 
				
			}else{
		    	 System.err.println("找不见cfg 网址是 "+BASEURLUP); 	
		    	 return; 
		    	 
			}
			/*==============
			 * get detail cfg info  
			 * 
			 * 
			 ==============
			*/	
		
			System.err.println("现在采用   "+BASEURLUP+"  "+ccfg);
			strFlashData =null;
			code ="";
		
			ecode2 =de.getEcoding(baseUrl+ccfg);
			System.out.println("CFG编码     "+ecode2+"  "+baseUrl+ccfg);
			 try {
				code =tools.getContent(baseUrl+ccfg, ecode2);
			} catch (IOException e) {
				 System.err.println("没有下载到 cfg配置 ");
				 return;
			}
			
	
			al =getCfgAl(BASEURLUP, code);
			
		    if (al==null) {
		    	 System.err.println("找不见cfg ，或者是这个flash的网站排列方式需要变变，网址是 "+BASEURLUP); 	
		    	 return; 
			}
		
			 	
		}
    
		//===========================================================
			//存储到数据库
			//===========================================================
			for (int j = 0; j < al.size(); j++) {
				
				cfgNews cnews =al.get(j);
				System.err.println("第"+j+"个    "+cnews.getNum()+"   "+cnews.getTitle()+"    "+cnews.getUrlima()+"    "+cnews.getUrlxml());
				// Image and xml paths in each entry are relative, so they are resolved against
				// baseUrl.
				getXMLInfo(cnews,baseUrl);
			}
		
			
		
			al =null;
		
	}
	 
		/**=====================================================
		 *通过xml 获取info
		 *=====================================================
		 */
		public void getXMLInfo(cfgNews CNEWS,String BASEURLUP) {
			System.out.println("检查  xml "+BASEURLUP+"   "+CNEWS.getUrlxml());
			String  baseUrl =BASEURLUP;
			
			cfgNews cNews =null;
			try {
				// Works on a clone, so the entry in the caller's list is left unchanged.
				cNews= CNEWS.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			
			News baseNews =new News();
			
			System.out.println("####################################:"+baseUrl+cNews.getUrlxml());
		 	baseNews.setNewsPageName(cNews.getTitle().replace("&middot;", "·"));
		 	baseNews.setPageNum(cNews.getNum());
		 	baseNews.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
		 	baseNews.setDate(dni.getNewsDate());
		 	
		 	String PageImageFolder =dni.getNewspaperconfig().getImageLujingMoban();
		 	// Both ASCII and full-width colons are removed from the page number before it is
		 	// converted to pinyin for use as a folder name. A value containing a separator, or
		 	// equal to . or .., is rejected.
		 	String pageSegment =hp.toPinyin(cNews.getNum().replace(":", "").replace("：", ""));
		 	if (!isSinglePathSegment(pageSegment)) {
		 		System.err.println("版面编号不能作为目录名______"+cNews.getNum());
		 		return;
		 	}
		 	//"image/{date}/{pageNum}/{webSite}"
		 	PageImageFolder =PageImageFolder.replace("{date}",
		 			dni.getNewsDate()).replace("{pageNum}/{webSite}", 
		 			pageSegment);
		 	//routerProcesser
		 	PageImageFolder =routerProcesser(PageImageFolder);
		
		 	// A failed image download is only logged; the News still receives both image paths.
		 	try {
			  	tools.saveFile(baseUrl+cNews.getUrlima(), PageImageFolder,"page.jpg");
			  
		 	} catch (IOException e) {
		 		 System.err.println("本次版图下载失败______"+baseUrl+cNews.getUrlima()); 
			} 	
		 	
		 	
		 	// Drops the first two characters of the folder path for the stored local path, so the
		 	// folder template needs at least two leading characters to strip.
		 	baseNews.setPageImageLocal((PageImageFolder+"/page.jpg").substring(2));
		 	baseNews.setPageImageNet(baseUrl+cNews.getUrlima());
		 	
			
			//存储到数据库
			String newsUrl =baseUrl+cNews.getUrlxml();
			System.out.println("%%%%%%%%%%%%%%%%%% 新闻的xml"+newsUrl);
			CatchFlashNews cfn =new CatchFlashNews(this);
			cfn.setNews(baseNews);
			cfn.setUrl(newsUrl);
			try {
				// On DocumentException the same URL is fetched once more; a second failure is
				// logged and the page's articles are skipped.
				cfn.CatchNews();
			} catch (DocumentException e) {
				 System.err.println("此网址无法获取到："+newsUrl);
				 try {
						cfn.CatchNews();
					} catch (DocumentException e1) {
						System.err.println("此网址依旧无法获取到："+newsUrl);
						e1.printStackTrace();
					}
			}
			
			
		}
		
	
		/**=====================================================
		 *存储新闻至数据库
		 *=====================================================
		 */
	public void saveNews(News NEWS) {
		
			News news=NEWS;
			 // A News whose trimmed text is "广告" or empty is dropped without saving.
			 if(news.getNewsText().trim().equals("广告")||news.getNewsText().trim().equals("")||news.getNewsText().trim() ==null||news.getTitle().trim()==null){
			    news =null;
			  			
			}else{
				
					//=====================================================
					// 向数据库里面插入一条数据
					//=====================================================
					try {
						// Saved into the table named in the newspaper config. Any exception is
						// reported as an already-stored record and swallowed.
						dis.save(news, dni.getNewspaperconfig().getTableName().trim());
						news =null;
						
					} catch (Exception e) {
						System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库..."+e.getMessage());
					}
				 	
			}
		
	}
	
	/**=====================================================
	 * 
	 * getDni
	 *=====================================================
	 */

	@Override
	public DownloadNodeImpl getDni() {
		return dni;
	}

	/**=====================================================
	 * 
	 * setDni
	 *=====================================================
	 */

	@Override
	public void setDni(DownloadNodeImpl dni) {
		
		this.dni = dni;
		// Names this worker newspaper:date, so log and thread listings identify the issue.
		setName(dni.getNewspapername()+":"+dni.getNewsDate());
		
	}
	private boolean isSinglePathSegment(String segment) {
		if (segment == null) {
			return false;
		}
		// 第 and 版 are removed first, matching what routerProcesser later strips from the path.
		String s = segment.replace("第", "").replace("版", "").trim();
		return !s.contains("/") && !s.contains("\\") && !s.equals(".") && !s.equals("..");
	}

	/**=====================================================
	 * 文件存储路径处理
	 *=====================================================
	 */
	private String routerProcesser(String url){
			// For example, image/d/第3版 becomes image/d/3. The result is empty only if the path
			// consisted solely of those two characters, and only then is the timestamp branch
			// taken.
			String 	router =url.replace("第", "").replace("版", "");
			if (router!=null && router.length()>0){
				return router;
			} 
			String timestamp =String.valueOf(System.currentTimeMillis());
		    String rou= url.replace("第", timestamp).replace("版", "");
			return rou ;
		}
	
	/**=====================================================
	 * 
	 * 去除 BASEURL 无效字符，返回 可用的URL
	 *=====================================================
	 */	 	
	public  String availableURL(String BASEURL){
		String URL="";
		// Keeps everything through the last slash, so a/b/page.htm gives a/b/. Without any slash,
		// lastIndexOf returns -1 and the result is empty.
		URL  =BASEURL.substring(0,BASEURL.lastIndexOf("/")+1);;
		return URL;
	}
	
	//根据code 集合 cfg 数据
	public ArrayList<cfgNews> getCfgAl(String BASEURLUP,String code){
		
		ArrayList<cfgNews> al =new ArrayList<cfgNews>();
		// Splits the cfg text into its individual <...> tags.
		ArrayList<String>   singleCodeAL=tools.getByREX(code, "<[^<>]+>") ;
		
		String YMY ="no";
		
		for (int i = 0; i < singleCodeAL.size(); i++) {
				cfgNews cfgone =new cfgNews();
				String number ="";
				String name ="";
				String xml ="";
				String image ="";
				
				// Only tags with a Number="..." attribute yield entries. Name, XML and Image are
				// taken the same way, as the first quoted value with its quotes removed.
				number =tools.getStrByREX(singleCodeAL.get(i),"Number\\s*=\\s*\"[^<>]+?\"");
				
				if (number!=null && !number.trim().equals("")) {
					YMY ="yes";
					number  =tools.getStrByREX(number,"\"[^<>]+\"").replaceAll("\"", "");
						
					name =tools.getStrByREX(singleCodeAL.get(i),"Name\\s*=\\s*\"[^<>]+?\"");
					name  =tools.getStrByREX(name,"\"[^<>]+\"").replaceAll("\"", "");
					

					xml =tools.getStrByREX(singleCodeAL.get(i),"XML\\s*=\\s*\"[^<>]+?\"");
					xml  =tools.getStrByREX(xml,"\"[^<>]+\"").replaceAll("\"", "");
					
					image =tools.getStrByREX(singleCodeAL.get(i),"Image\\s*=\\s*\"[^<>]+?\"");
					image  =tools.getStrByREX(image,"\"[^<>]+\"").replaceAll("\"", "");
					
					cfgone.setNum(number.trim());
					cfgone.setTitle(name.trim());
					cfgone.setUrlima(image.trim());
					cfgone.setUrlxml(xml.trim());
					
					al.add(cfgone);
				}
			
		}
		// YMY turns "yes" as soon as one entry is found; otherwise null is returned so the caller
		// can tell that this cfg gave no pages.
		if (YMY=="yes") {
			return al;
		}else{
			return null;
		}
		
	}
}

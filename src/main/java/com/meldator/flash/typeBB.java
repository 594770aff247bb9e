/*
 * Downloads one issue of a flash-based newspaper and stores each of its articles. run marks the
 * download node as downloading, builds the issue root URL from the node's page-url template and
 * date, and calls getCfgInfo. getCfgInfo picks main.swf or index.swf from the root page, finds the
 * info.cfg name in the flash data, and parses four parallel lists (number, name, image, xml) from
 * the cfg. Each page then goes through getXMLInfo, which saves the page image and cuts the page
 * XML into article blocks; getEveryNews pulls text, title, author and images from each block and
 * hands the result to saveNews. setDni must be called before run, because run, getXMLInfo and
 * getEveryNews all read dni, and the shared filter supplies every tag marker.
 */
package com.meldator.flash;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.NewsGetter.PictureInsert2Text;
import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.pojo.News;
import com.meldator.services.DownloadInfoServices;
import com.meldator.services.DownloadNodeServices;
import com.meldator.singlets.SingletThings;
import com.meldator.tools.Tools;
import com.meldator.urlstream.urlconnector;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * class for flash type newspapers
 * <P>main flow: find the swf of the issue, read the info.cfg it references
 * <P>funciont:getCfgInfo()
 * <P>
 * <P>then read every page's xml: getXMLInfo()
 * <P>
 * <p>class inherit InterfaceOfInfoDowloader
 */
public class typeBB extends InterfaceOfInfoDowloader {

	/**
	 * Set by setDni; it supplies the date, newspaper config, table name and download log, and run
	 * writes its status flag and times back through dns.
	 */
	private DownloadNodeImpl dni;
	private DownloadInfoServices dis;
	private DownloadNodeServices dns;

	/**
	 * constructor
	 * <P>initializer dis, dns
	 * <P>
	 */
	public typeBB() {

		// Both services are looked up by bean name in the shared bean factory, so a bean of
		// another type makes the cast throw during construction.
		dis = (DownloadInfoServices) SingletThings.getInstance()
				.getBeanfactory().getBean("downloadinfoservices");
		dns = (DownloadNodeServices) SingletThings.getInstance()
				.getBeanfactory().getBean("downloadnodeservices");

	}

	/**
	 * override of Thread's run()
	 * <P>assemble the issue url from the configured page url and the news date (separators removed)
	 * <P>call getCfgInfo(url) get news information
	 */
	@Override
	public void run() {

		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		// The "downloading" state is persisted before any network work, so it can be seen while
		// the pages are fetched.
		dns.udpate(dni);

		// Both separator styles are stripped, so "2014-02-19" or "2014/02/19" becomes "20140219"
		// before it fills {linkdate}.
		String urlDate = dni.getNewsDate().replace("-", "").replace("/", "");
		String url = dni.getNewspaperconfig().getPageUrlfront()
				.replace("{linkdate}", urlDate);

		/**		检查根目录，判断名字是main.swf还是index.swf
		 * 		解析swf，找到其引用的info.cfg，是个xml
		 **/
		
		getCfgInfo(url);
		
		
		// getCfgInfo returns early instead of throwing when it finds nothing, so the node is
		// marked "downloaded" whether or not any page was read.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		
		dns.udpate(dni);
	}
	
	
	/**
	 * get information from url, call interface getFlashInfo(url) in Class getFlashSource
	 * <P>Step1 call class getFlashSource's interface getFlashInfo(url) on main.swf or index.swf
	 * <P>Step2 get cfg file
	 * <P>Step3 call getXMLInfo() for every page
	 * <P>cfg code, one page line:
	 * <P><page exorder="0" order="0" number="A01" name="要闻" xml="2014-02/19/node_1.xml" image="2014-02/19/resrc/A1.jpg"/>
	 * <P>number版面		name版面名字
	 * <P>xml 代表某一版的xml，相对于根目录
	 * <P>image 版面图片，相对于根目录
	 * 
	 * @param baseUrlUp		root url of the issue, ending with "/"
	 * 
	 */
	public void getCfgInfo(String baseUrlUp){
		String baseUrl=baseUrlUp;

		Tools tools=new Tools();
		String sourceOfWeb="";
		try {
			// If the fetch fails, sourceOfWeb stays "", which contains neither swf name and so
			// ends the method below.
			sourceOfWeb = tools.getContent(baseUrl, "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// main.swf is tested first, so a root page that mentions both names uses main.swf;
		// baseUrlUp must end with "/" for the name to be appended.
		if(sourceOfWeb.contains("main.swf")) {
			baseUrl=baseUrl+"main.swf";
			System.err.println("采用   main.swf");
		}			
		else {
			if(sourceOfWeb.contains("index.swf")) {
				baseUrl=baseUrl+"index.swf";
				System.err.println("采用  index.swf");
			}			
			else {
				System.err.println("************     nothing find 找不见swf是什么格式的。非常严重。");
				return;
			}
		}
		
		
		
		/** 整理url
		 * 		
		 **/
		System.out.println("检查 cfg, 来自 "+baseUrlUp);
		String urlString=baseUrl;
		
		getFlashSource flashSource=new getFlashSource();
		String strFlashData=flashSource.getFlashInfo(urlString);//从url中获取flashdata
		 
		
		System.err.println("网址  "+urlString);
		
		
		/**
		 * 对sourcecode进行过滤，找到引用的cfg文件名
		 */
		String ccfg = null;  
	    // The first find only tests whether any "info.cfg" occurs; the loop then rescans and keeps
	    // the last match, which can differ only in letter case because the pattern is a literal
	    // matched case-insensitively.
	    Pattern pCFG = Pattern .compile("info\\.cfg", Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
	    Matcher mCFG = pCFG.matcher(strFlashData);
	    if (mCFG.find()) {
	        pCFG = Pattern .compile("info\\.cfg", Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
	        mCFG = pCFG.matcher(strFlashData);
	        while (mCFG.find()) {
	                ccfg = mCFG.group();
	        }
	        System.err.println("采用   "+ccfg);
	    }    
	    else {
			System.err.println("nothing find 找不见cfg是什么格式的。非常严重。");
			return;
		}
    
		strFlashData=null;
	      
	    
		// parse page number, page name, page image and page xml lists from the cfg
	    urlconnector urlcfg  =new urlconnector();
	    String code=null;
		// The cfg is resolved against the issue root, not the swf URL; for example, root
		// ".../20140219/" gives ".../20140219/info.cfg".
		code=urlcfg.getContent(baseUrlUp+ccfg);
		
		// Each list comes from its own scan of the whole cfg, so entries are paired only by
		// position; one extra matching attribute anywhere in the cfg shifts that pairing.
		ArrayList<String> exchange_pageNum= getPageNum(code);
		ArrayList<String> exchange_newsPageName= getNewsPageName(code);
		ArrayList<String> exchange_urlimg= getUrlimg(code);
		ArrayList<String> exchange_urlxml= getUrlxml(code);
		
		// A parser returns null only when its attribute occurs nowhere in the cfg.
		if(exchange_pageNum==null||exchange_newsPageName==null||exchange_urlimg==null||exchange_urlxml==null) {
			System.err.println("版次有问题，请核对。");
			return;
		}
		
		ArrayList<cfgNews> cfgNewsList=new ArrayList<cfgNews>();
		
		// The page-number count sets the bound, so a shorter name, image or xml list makes get(j)
		// throw IndexOutOfBoundsException.
		for(int j=0; j<(exchange_pageNum.size()); j++){
			cfgNews news=new cfgNews();
			news.setNum(exchange_pageNum.get(j));
			news.setTitle(exchange_newsPageName.get(j));
			news.setUrlima(exchange_urlimg.get(j));
			news.setUrlxml(exchange_urlxml.get(j));
			cfgNewsList.add(news);
		}
		
		for(int j=0; j<(exchange_pageNum.size()); j++){
			cfgNews cnews=cfgNewsList.get(j);
			System.err.println("第"+j+"个    "+cnews.getNum()+"   "+cnews.getTitle()+"    "+cnews.getUrlima()+"    "+cnews.getUrlxml());
			getXMLInfo(cnews,baseUrlUp);
		}
	
	
	}

	
	/**
	 * get every newspapers' pages information 
	 * <P>Step1 download the page xml and the page image
	 * <P>Step2 split the page xml into news sources between filter's cutX and cutY
	 * <P>Step3 call getEveryNews() for every news source
	 * 
	 * @param cfgNewsItem
	 * @param baseUrlUp
	 */
	public void getXMLInfo(cfgNews cfgNewsItem,String baseUrlUp){

		System.out.println("检查  xml "+baseUrlUp);
		String baseUrl=baseUrlUp;
		cfgNews cNews=null;
		try {
			// Works on a copy, so the entries in cfgNewsList are left unchanged.
			cNews = cfgNewsItem.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		// The page number becomes a folder name in the image path, so after the markers are
		// removed, a value holding "/" or "\" or equal to "." or ".." is refused; for example,
		// "A01" passes and "../A01" stops here.
		if(!isSinglePathSegment(cNews.getNum())) {
			System.err.println("版次有问题，请核对。"+cNews.getNum());
			return;
		}
		News baseNews=new News();
		
		urlconnector newscode = new urlconnector();
		urlconnector downloadPageImage = new urlconnector();																		

		// Page xml paths are relative to the issue root, for example "2014-02/19/node_1.xml".
		String xmlSource=newscode.getContent(baseUrl+cNews.getUrlxml());
		
		
		
		String  PageImageFolder;
		baseNews.setNewsPageName(cNews.getTitle());
		baseNews.setPageNum(cNews.getNum());
		baseNews.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
		baseNews.setDate(dni.getNewsDate());
		
		// page image folder from the configured template, {date} and {pageNum}/{webSite} filled in
		 PageImageFolder = dni.getNewspaperconfig().getImageLujingMoban();
		 // {date} receives the news date with its separators; only the exact sequence
		 // "{pageNum}/{webSite}" is replaced by the page number, so a template holding {pageNum}
		 // on its own is left unchanged.
		 PageImageFolder=PageImageFolder.replace("{date}", dni.getNewsDate()).replace("{pageNum}/{webSite}", cNews.getNum());
		 PageImageFolder  = routerProcesser(PageImageFolder);
		
		 downloadPageImage.getSaveImage(baseUrl+cNews.getUrlima(), PageImageFolder, "page.jpg");
		 // The "/page.jpg" suffix is later removed again by getEveryNews to derive each article's
		 // image folder.
		 baseNews.setPageImageLocal(PageImageFolder+"/page.jpg");
		 baseNews.setPageImageNet(baseUrl+cNews.getUrlima());
		 

		int x=0;
		int y=0;
		
		int shuliang=0;
		// Each cutX found gives one block ending at the next cutY after it; the scan starts at
		// x+1, so a cutX at index 0 is skipped, and the loop stops at the first cutX with no cutY
		// after it.
		while((x = xmlSource.indexOf(filter.getCutX(),x+1)) >0 && (y=xmlSource.indexOf(filter.getCutY(),x+1))>0){ 	
			 shuliang++;
			// Removing "ImageList" leaves only "<" of a list wrapper, so the "<Image" marker later
			// matches only single image tags.
			String everySource = 	 xmlSource.substring(x, y).replace("ImageList", "") ;

			// shuliang counts blocks from 1 and numbers the article's image folder.
			getEveryNews(cNews,baseNews,everySource,baseUrl,shuliang);
		}
			

	}
	
	
	/**
	 * get every newspaper every page's every news' information
	 * @param cfgNewsItem	current cfg item
	 * @param baseNews		basic news information
	 * @param everySource	one page news source
	 * @param baseUrl		root url of the issue
	 * @param shuliang		number of the news on the page
	 */
	public void getEveryNews(cfgNews cfgNewsItem, News baseNews, String everySource,String baseUrl,int shuliang){
		
		
		/**
		 *  图片插入
		 */	
		 PictureInsert2Text pit=new PictureInsert2Text();

		
		 News lastNews=null;
			try {
				// Each article starts from a clone of baseNews, so fields set here are not written
				// into baseNews for the page's next article.
				lastNews = baseNews.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			cfgNews cNews=null;
			try {
				cNews = cfgNewsItem.clone();
			} catch (CloneNotSupportedException e1) {
				e1.printStackTrace();
			}
			// The image fields are reset so each article's image count and lists start empty.
			lastNews.setImageLocal("");
			lastNews.setNewsImageNum("0");	
			lastNews.setUrlOflastImage("");

			// xx is the index just past the opening tag and yy is the start of the closing tag, so
			// the extracted text contains neither tag.
			int xx=everySource.indexOf(filter.getTextTagX())+filter.getTextTagX().length();
			int yy=everySource.indexOf(filter.getTextTagY());
			//内容正文   <Content>...</Content>
			if (xx>0 && yy>0) {

				String newsText=everySource.substring(xx,yy);
				newsText=newsTextCut( newsText);
				lastNews.setNewsText(newsText);
				

				if(newsText.trim().equals("") || newsText==null  ){
					String msg="获取新闻正文未成功，新闻正文为空："+baseUrl+cNews.getUrlxml() ;
					// The message is appended to the node's download log with "#" as the
					// separator.
					dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);
					System.out.println(msg);
				}
			}

			xx=0;
			yy=0;
			// When a block holds several titles the last one wins; CDATA wrappers are stripped
			// before trimming.
			while ((xx = everySource.indexOf(filter.getTitleTagX(),xx+1)) > 0 && (yy=everySource.indexOf(filter.getTitleTagY(),xx+1)) > 0) {
				String Title=everySource.substring(xx+filter.getTitleTagX().length(),yy).replace("<![CDATA[", "").replace("]]>", "").trim();
				lastNews.setTitle(Title);
			}
			//作者 
			xx=0;
			yy=0;
			// Works the same way as the title loop: the last author in the block is kept.
			while ((xx = everySource.indexOf(filter.getAuthorX(),xx+1)) > 0 && (yy=everySource.indexOf(filter.getAuthorY(),xx+1)) > 0) {
				String anthor=everySource.substring(xx+filter.getAuthorX().length(),yy).replace("<![CDATA[", "").replace("]]>", "").trim();
				lastNews.setAuthor(anthor);
			}
			
			
			xx=0;
			yy=0;
			
			
			int numOfImage=0;
//			图片路径
/**
*    1、版面图片文件夹 /page.jpg 所在目录
*    2、第几条新闻问题---------------- 第...条
*    3、jt 新闻图片文件夹 ---- imagepage 换成 jt，图片名 0.jpg、1.jpg ...
*/
			String XinwenTupianLujing=lastNews.getPageImageLocal()+"/"+shuliang;//先获得根目录
				
			XinwenTupianLujing=XinwenTupianLujing.replace("/page.jpg", "");
			
			String lastImageUrl=null;
			
			//图片draw
			while ((xx = everySource.indexOf(filter.getImageTagX(),xx+1)) > 0 && (yy=everySource.indexOf(filter.getImageTagY(),xx+1)) > 0) {
				// A match runs from "<Image" through the first ".jpg" after it, and the part after
				// its first double quote is kept, for example `<Image a="res/p1.jpg` becomes
				// "res/p1.jpg".
				lastImageUrl=everySource.substring(xx,yy+filter.getImageTagY().length()).trim();
				lastImageUrl=lastImageUrl.substring(lastImageUrl.indexOf("\"")+1, lastImageUrl.length());
				
				
				
				

				urlconnector newsImageDownladrUrlconnector = new urlconnector();
				if(lastImageUrl!=null){
					// Images go into the article folder with "imagepage" replaced by "jt" and are
					// named by the running count (0.jpg, 1.jpg, ...).
					int re=newsImageDownladrUrlconnector.getSaveImage(baseUrl+lastImageUrl, XinwenTupianLujing.replace("imagepage", "jt"), numOfImage+".jpg");
			
					// Only a positive result counts as saved, and only then does numOfImage
					// advance, so saved file names stay consecutive.
					if(re>0){
						// substring(2) removes the first two characters; for example,
						// "./img/A01/2/0.jpg" becomes "img/A01/2/0.jpg".
						String imgLocal=(XinwenTupianLujing.replace("imagepage", "jt")+"/"+String.valueOf(numOfImage)+".jpg").substring(2);		
						pit.addPic(imgLocal);
						lastNews.addImageLocal(imgLocal);

						lastNews.addImageNet(baseUrl+lastImageUrl);
						lastNews.setUrlOflastImage(baseUrl+lastImageUrl);

						
						numOfImage++;
					}


				}
				// The count is refreshed after every image tag, including tags whose download
				// failed.
				lastNews.setNewsImageNum(String.valueOf(numOfImage));					
			}

			
	
			//对新闻正文进行处理
			lastNews.Convert();
			//就地转化----将之换为相对路径
			if(lastNews.getPageImageLocal().length()>5)
				lastNews.setPageImageLocal(lastNews.getPageImageLocal().substring(2));
			
			
			/*
			 * 修改文字：图片放在正文前面
			 * */
			String newsText=pit.getPic()+lastNews.getNewsText();		
			lastNews.setNewsText(newsText);


			// The site field holds the issue root URL, which saveNews prints when the insert
			// fails.
			lastNews.setWebSite(baseUrl);
			
			saveNews(lastNews);
			
			lastNews=null;
	}



	
	
	
	
	public void saveNews(News newsItem){
	
		
		News news=newsItem;
		
		
		// Articles whose trimmed text is blank or exactly "广告" are dropped and never written.
		if (news.getNewsText().trim().equals("广告") ||news.getNewsText().trim().equals("") ||
				news.getNewsText().trim()==null ||news.getTitle().trim()==null ) {
			news=null;
		}else{
			try{
				// Rows go to the table named in the newspaper config; any exception from save is
				// treated as an existing row and only logged, so the download carries on.
				dis.save(news, dni.getNewspaperconfig().getTableName().trim());
				news=null;
			}catch(Exception e){

				System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库..."+e.getMessage());

			}
		}
	}
		
	// 在这里截取新闻内容。
	
	public String newsTextCut(String newsTextIn){
		// Only the CDATA markers are removed; all other markup in the text is kept.
		String newsText=newsTextIn;


		newsText=newsText.replace("<![CDATA[", "");
		newsText=newsText.replace("]]>", "");		
	
	
		return newsText;
	}

	
	
	
	@Override
	public DownloadNodeImpl getDni() {
		return dni;
	}


	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		// Names the thread "newspapername:date" so its log lines can be told apart.
		this.setName(dni.getNewspapername()+":"+dni.getNewsDate());
	}
	
	
	/**
	 * whether a page number stays one folder name once the page markers are removed
	 * @param name		page number
	 * @return			true if it holds no separator and is not a relative folder reference
	 */
	private boolean isSinglePathSegment(String name){
		if(name==null)
			return false;
		// The same markers are stripped as in routerProcesser, so the check applies to the folder
		// name actually used.
		String segment=name.replace("第", "").replace("版", "");
		return segment.indexOf('/')<0 && segment.indexOf('\\')<0
				&& !segment.equals(".") && !segment.equals("..");
	}
	
	/**
	 * remove the page markers from a folder path; falls back to a timestamp if nothing is left
	 * @param url		url
	 * @return			catalog
	 */
	private String routerProcesser(String url){
	    /**
	     * 检查是否有无效版次字符
	     * 检查是否出错
	     * 
	     * */	    
	    String router=url.replace("第", "").replace("版", "");
	    
	    // router cannot be null here; the timestamp branch runs only when the path consists solely
	    // of the marker characters, for example "第版" becomes the current millisecond time.
	    if(router!=null && router.length()>0)
		    return router;
	    else{
	    	 String timeStamp= String.valueOf(System.currentTimeMillis());
	    	 String rou=url.replace("第", timeStamp).replace("版", "");
		    
	    	return rou;
	    }
	}
	
	/**
	 * One filter per downloader, read by getXMLInfo and getEveryNews; a setter call changes the
	 * markers for every later page.
	 */
	xmlFilter filter=new xmlFilter();
	public class xmlFilter implements Cloneable, Serializable {
		private  String titleTagX;
		private  String titleTagY;
		private  String imageTagX;
		private  String imageTagY;
		private  String textTagX;
		private  String textTagY;
		
		
		/**
		 * These markers bracket one article block in the page XML.
		 */
		private  String cutX="<IntroTitle";
		private  String cutY="<SoundList";
								
		private  String AuthorX;
		private  String AuthorY;
	
		public xmlFilter() {
			imageTagX="<Image";
			// The image end marker is ".jpg", so only jpg references are picked up as article
			// images.
			imageTagY=".jpg";
			textTagX="<Content>";
			textTagY="</Content>";			
			titleTagX="<Title>";
			titleTagY="</Title>";

			AuthorX="<Author>";
			AuthorY="</Author>";

		}


		@Override
		public xmlFilter clone() throws CloneNotSupportedException { 
			return (xmlFilter) super.clone(); 
		} 	
		
	
		public String getAuthorX() {
			return AuthorX;
		}
		public void setAuthorX(String authorX) {
			AuthorX = authorX;
		}
		public String getAuthorY() {
			return AuthorY;
		}
		public void setAuthorY(String authorY) {
			AuthorY = authorY;
		}
		public String getTitleTagX() {
			return titleTagX;
		}
		public void setTitleTagX(String titleTagX) {
			this.titleTagX = titleTagX;
		}
		public String getTitleTagY() {
			return titleTagY;
		}
		public void setTitleTagY(String titleTagY) {
			this.titleTagY = titleTagY;
		}
		public String getImageTagX() {
			return imageTagX;
		}
		public void setImageTagX(String imageTagX) {
			this.imageTagX = imageTagX;
		}
		public String getImageTagY() {
			return imageTagY;
		}
		public void setImageTagY(String imageTagY) {
			this.imageTagY = imageTagY;
		}
		public String getTextTagX() {
			return textTagX;
		}
		public void setTextTagX(String textTagX) {
			this.textTagX = textTagX;
		}
		public String getTextTagY() {
			return textTagY;
		}
		public void setTextTagY(String textTagY) {
			this.textTagY = textTagY;
		}
		public String getCutX() {
			return cutX;
		}
		public void setCutX(String cutX) {
			this.cutX = cutX;
		}
		public String getCutY() {
			return cutY;
		}
		public void setCutY(String cutY) {
			this.cutY = cutY;
		}

	}
	
	/**
	 * 解析版次信息 number="A01"
	 * */
	public ArrayList<String> getPageNum(String code){
		ArrayList<String>  pageNum=new ArrayList<String>();
				
		 // The lazy 1 to 100 character match may span line breaks; substring(8, length-1) drops
		 // `number="` and the closing quote, so `number="A01"` gives "A01". The method returns
		 // null rather than an empty list.
		 Pattern f1p = Pattern .compile("number=\".{1,100}?\"", Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
		 Matcher f1m = f1p.matcher(code);

		if (f1m.find()) {
				 f1p = Pattern
						.compile("number=\".{1,100}?\"", Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
				 f1m = f1p.matcher(code);
				while (f1m.find()) 
					pageNum.add(f1m.group().trim());
			for(int i=0; i<pageNum.size();i++){
				String str=pageNum.get(i).substring(8,pageNum.get(i).length()-1);
				pageNum.set(i, str.trim());
			}
			return pageNum;
		}else{
			 System.err.println("getPageNum___________");
			 return null;	
		}
	}
	
	/**
	 *解析版次名字   name="要闻"
	 * */
	public ArrayList<String> getNewsPageName(String code){
		ArrayList<String>  newsPageName=new ArrayList<String>();

		// Any attribute whose name ends in "name" also matches; substring(6, ...) strips `name="`,
		// so `name="要闻"` gives "要闻".
		Pattern f1p = Pattern .compile("name=\".{1,100}?\"", Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
		Matcher f1m = f1p.matcher(code);

		if (f1m.find()) {
				 f1p = Pattern
						.compile("name=\".{1,100}?\"", Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
				 f1m = f1p.matcher(code);
				 
				 
				while (f1m.find()) 
					newsPageName.add(f1m.group().trim());
			for(int i=0; i<newsPageName.size();i++){
				String str=newsPageName.get(i).substring(6,newsPageName.get(i).length()-1);
				newsPageName.set(i, str.trim());
			}
			return newsPageName;
		}else{

			 System.err.println("getNewsPageName______________");
			 return null;	
		}
		
	}
	
	/**
	 * 解析版面xml地址 xml="node_1.xml"
	 * */
	public ArrayList<String> getUrlxml(String code){
		
		ArrayList<String>  urlxml=new ArrayList<String>();

		// substring(5, ...) strips `xml="` and the closing quote, leaving the path relative to the
		// issue root.
		Pattern f1p = Pattern .compile("xml=\".{1,100}?\"", Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
		Matcher f1m = f1p.matcher(code);
		if (f1m.find()) {
			 f1p = Pattern .compile("xml=\".{1,100}?\"", Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
			 f1m = f1p.matcher(code);
			while (f1m.find()) 
			{
				urlxml.add(f1m.group().trim());
			}
			for(int i=0; i<urlxml.size();i++){
				String str=urlxml.get(i).substring(5,urlxml.get(i).length()-1);
			urlxml.set(i, str.trim());
			}
			return urlxml;
		}else{

	    	System.err.println("getUrlxml______________");
	  		 return null;

		}
	}
	
	/**
	 * 解析版面图片地址 image="A1.jpg"
	 * */
	public ArrayList<String> getUrlimg(String code){
		
		ArrayList<String>  urlimg=new ArrayList<String>();

		// substring(7, ...) strips `image="` and the closing quote, for example `image="A1.jpg"`
		// gives "A1.jpg".
		Pattern f1p = Pattern .compile("image=\".{1,100}?\"", Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
		Matcher f1m = f1p.matcher(code);
		if (f1m.find()) {
			 f1p = Pattern .compile("image=\".{1,100}?\"", Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
			 f1m = f1p.matcher(code);
			while (f1m.find()) 
			{
				urlimg.add(f1m.group().trim());
			}
			for(int i=0; i<urlimg.size();i++){
				String str=urlimg.get(i).substring(7,urlimg.get(i).length()-1);
				urlimg.set(i, str.trim());
			}
			return urlimg;
		}else{

	    	System.err.println("getUrlimg______________");
	  		 return null;

		}
	}
	
	
}

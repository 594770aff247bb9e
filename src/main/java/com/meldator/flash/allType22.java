/*
 * Downloads one day's issue of a newspaper whose e-paper is a Flash viewer. run builds the page
 * URL from the node's date. getCfgInfo then finds the swf and reads a page list from info.cfg, or
 * failing that from a .cfg name found inside the flash data. Four attribute parsers turn that list
 * into parallel lists of page number, name, image and xml, which become cfgNews entries. For each
 * page, getXMLInfo saves the page image and splits the xml into Article blocks, and getEveryNews
 * extracts text, title, author and images from each block before saveNews stores it. The node dni
 * is shared state: setDni must be called before run, and getEveryNews appends to its log.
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
import com.meldator.urlstream.DetectEcoding;
import com.meldator.urlstream.urlconnector;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class allType22 extends InterfaceOfInfoDowloader
{
	/**
	 * Download node being processed; it stays null until setDni, and run, getXMLInfo and saveNews
	 * all read its date and newspaper config.
	 */
	private DownloadNodeImpl dni;
	private DownloadInfoServices dis;
	private DownloadNodeServices dns;
	
	public allType22(){
		// Both services are looked up by name from the singleton bean factory at construction, so
		// the factory must be ready before an instance is created.
		dis= (DownloadInfoServices)SingletThings.getInstance().getBeanfactory().getBean("downloadinfoservices");
		dns= (DownloadNodeServices)SingletThings.getInstance().getBeanfactory().getBean("downloadnodeservices");
	}
	
	public void run(){
		Date date = new Date();
		// Status and start time are written before the slow download starts, so the node shows as
		// in progress while getCfgInfo runs.
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		
		
		//构造网址
		String urlDate =dni.getNewsDate().replace("-", "").replace("/", "");
		// The issue date loses its dashes and slashes before filling {linkdate}, so a date stored
		// as yyyy-MM-dd appears as yyyyMMdd in the URL.
		String urlStr=dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", urlDate);
		
	
		this.getCfgInfo(urlStr);
		
		
		// Stop time and the downloaded flag are written even when getCfgInfo returned early
		// because no swf or cfg was found.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate( dni );
	}
	/**
	 * Start (X) and end (Y) markers for plain string searches in the page xml. cutX/cutY bound
	 * each article, and the image pair ends on .jpg rather than a closing tag, so a found span
	 * runs from <Image up to the file extension. All fields are Strings, so the copy made by
	 * Object.clone shares nothing that can change.
	 */
	public class xmlFilter implements Cloneable, Serializable{
		private String titleTagX;
		private String titleTagY;
		
		private String imageTagX;
		private String imageTagY;
		
		private String textTagX;
		private String textTagY;
		
		private String cutX= "<Article";
		private String cutY= "</Article";
		
		private String AuthorX;
		private String AuthorY;
		
		public xmlFilter(){
			 imageTagX= "<Image";
			 imageTagY= ".jpg";
			 
			 textTagX = "<Content>";
			 textTagY = "</Content>";
			 
			 titleTagX = "<Title>";
			 titleTagY = "</Title>";
			 
			 AuthorX ="<Author>";
			 AuthorY ="</Author>";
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
	 * One filter instance serves getXMLInfo and getEveryNews for every page of this download.
	 */
	xmlFilter filter = new xmlFilter();
	
	public  void getCfgInfo(String pageUrl){
		// baseUrl is the page URL cut after its last slash; the swf, cfg, xml and image paths are
		// all resolved against it.
		String baseUrl = availableURL(pageUrl);
		String urlString = baseUrl;
	
		Tools tools=new Tools();

		String sourceOfWeb = "";	

		try {
			DetectEcoding de = new DetectEcoding();
			de.setUrl(pageUrl);
			String pdfencode = de.getEcoding();
			System.out.println("  编码     "+pdfencode+"  "+pageUrl);
			// A failed fetch leaves sourceOfWeb empty, which then falls through to the no-swf
			// return below.
			sourceOfWeb = tools.getContent(pageUrl,pdfencode);
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		// main.swf is checked first, so a page that mentions both names uses main.swf.
		if(sourceOfWeb.contains("main.swf")){
			urlString= baseUrl +"main.swf";
			System.err.println("采用   main.swf");
		}else if(sourceOfWeb.contains("index.swf")){
			urlString= baseUrl +"index.swf";
			System.err.println("采用  index.swf");
		}
		else
		{
			System.err.println("找不见 swf 网址是 : "+pageUrl);
			return;
		}
		
		System.out.println("分析采用何种 cfg格式, 源码来自 "+pageUrl);
		
		getFlashSource t=new getFlashSource();
		
		// The flash data is only read again by the .cfg name fallback below.
		String strFlashData=t.getFlashInfo(urlString);
		System.err.println("网址  "+urlString);

		//解析cfg文件流来读取exchange信息  
		String ccfg=null; //cfg的 文件名 
		urlconnector urlcfg = new urlconnector();
		
		String code = null;
		
		ArrayList<String> exchange_pageNum = null; 
		ArrayList<String> exchange_newsPageName = null;
		ArrayList<String> exchange_urlimg =null;
		ArrayList<String> exchange_urlxml =null;
		
		//先采用 "info.cfg"

		try{
			DetectEcoding de = new DetectEcoding();
			de.setUrl( baseUrl+"info.cfg" );
			String pdfCFGencode = de.getEcoding();
			System.out.println("CFG编码     "+pdfCFGencode+"  "+pageUrl);				
			code = tools.getContent(baseUrl+"info.cfg",pdfCFGencode);  //info.cfg 文件内容
			System.err.println("先尝试采用   "+baseUrl+"info.cfg");		
			// Each parser returns null when its attribute is absent; any null, or an IOException
			// while fetching, sends control to the flash-based fallback.
			exchange_pageNum = getPageNum(baseUrl+"info.cfg",code);
			exchange_newsPageName=getNewsPageName(baseUrl+"info.cfg",code);
			exchange_urlimg = getUrlimg(baseUrl+"info.cfg",code);
			exchange_urlxml = getUrlxml(baseUrl+"info.cfg",code);
		}catch(IOException e ){
			System.out.println("不能使用info.cfg");
		}
		if(exchange_pageNum ==null || exchange_newsPageName==null || exchange_urlimg==null || exchange_urlxml==null){
	
		
		
		//3 解析flash 源码， 得到cfg文件名
		Pattern pCFG=Pattern.compile(".{32}\\.cfg", Pattern.CASE_INSENSITIVE + Pattern.DOTALL);
		// The pattern takes any 32 characters before .cfg; this first find only proves that a
		// match exists, and the rescan below keeps the last match in ccfg.
		Matcher mCFG = pCFG.matcher(strFlashData);
		if(!mCFG.find())
		{
			System.err.println("找不见cfg 网址是 "+pageUrl);
			return;
		}else
		{
			pCFG=Pattern.compile(".{32}\\.cfg", Pattern.CASE_INSENSITIVE + Pattern.DOTALL);
			mCFG = pCFG.matcher(strFlashData);
			while(mCFG.find())
			{
				ccfg=mCFG.group();
			}
			System.err.println("现在采用   "+pageUrl+"  "+ccfg);
		}
		
		//4 下载cfg文件, 解析出exchange所需的信息
		strFlashData=null; //删除 flash缓存
		code = null;  //删除 code缓存
		
		DetectEcoding de = new DetectEcoding();
		de.setUrl( baseUrl+ccfg );
		String pdfCFGencode = de.getEcoding();
		System.out.println("CFG编码     "+pdfCFGencode+"  "+pageUrl);		
				
		// The fallback cfg is read through urlconnector and parsed by the same four attribute
		// parsers; any null list ends the download for this page URL.
		code = urlcfg.getContent(baseUrl+ccfg); //ccfg 文件内容
		exchange_pageNum = getPageNum(baseUrl+ccfg,code);
		exchange_newsPageName=getNewsPageName(baseUrl+ccfg,code);
		exchange_urlimg = getUrlimg(baseUrl+ccfg,code);
		exchange_urlxml = getUrlxml(baseUrl+ccfg,code);
		
		if(exchange_pageNum ==null || exchange_newsPageName==null || exchange_urlimg==null || exchange_urlxml==null){
			System.err.println("找不见cfg 网址是 "+pageUrl);
			return;
		}
		}
		//将exchange的信息种入 版面列表cfgNewsList
		ArrayList<cfgNews> cfgNewsList = new  ArrayList<cfgNews>();
		
		// The lists are paired by position, so entry j of each describes the same page; the loop
		// counts page numbers and needs the other three lists to be at least as long.
		for(int j=0; j<exchange_pageNum.size(); j++)
		{
			cfgNews news = new cfgNews();
	
			news.setNum(exchange_pageNum.get(j));
			news.setTitle(exchange_newsPageName.get(j));
			news.setUrlima(exchange_urlimg.get(j));
			news.setUrlxml(exchange_urlxml.get(j));
			
			cfgNewsList.add(news);
		}
	
		
		////////测试显示///////////////////////////////////////////////////////
		for(int j=0; j<exchange_pageNum.size(); j++)
		{
			cfgNews cnews = (cfgNews)cfgNewsList.get(j); 
			System.err.println("第"+j+"个    "+cnews.getNum()+"   "+cnews.getTitle()+"    "+ cnews.getUrlima() +"    "+ cnews.getUrlxml());	
			
			//解析下载xml内容
			getXMLInfo(cnews, baseUrl);
		}
		

	}
	
	/**
	 * Saves one page's image and hands each Article block of its xml to getEveryNews; baseNews
	 * carries the page-level fields that every article of the page copies.
	 */
	public  void getXMLInfo(cfgNews cfgItem, String pageUrl){

		System.out.println("检查  xml "+pageUrl+"   "+cfgItem.getUrlxml());
	
		String baseUrl = pageUrl;
		cfgNews cNews = null;
		try {
			// Works on a clone of the entry; if cloning fails, cNews stays null.
			cNews= cfgItem.clone();
		} catch (CloneNotSupportedException e2) {
			e2.printStackTrace();
		}
		
		News baseNews =new News();
		
		
		urlconnector newscode = new urlconnector();
		
		urlconnector downloadPageImage = new urlconnector();
		
		// The page number is spliced into a folder path, so a number that would leave that folder
		// is skipped with a log line.
		if(!isPathSegment(cNews.getNum())){
			System.err.println("版面号无效   "+cNews.getNum()+"   "+baseUrl+cNews.getUrlxml());
			return;
		}
	
////////////获得xml内容
String xmlSource = newscode.getContent( baseUrl+cNews.getUrlxml() );
///////////设置页信息		
baseNews.setNewsPageName(cNews.getTitle());
baseNews.setPageNum(cNews.getNum());
baseNews.setNewspaperName( dni.getNewspaperconfig().getNewspapername() ); //设置报名

baseNews.setDate( dni.getNewsDate() ); //设置日期

String PageImageFolder =dni.getNewspaperconfig().getImageLujingMoban(); //得到image库路径模版

// {date} and the combined {pageNum}/{webSite} token are filled in; for a page number like 第3版,
// routerProcesser then leaves just 3 in the path.
PageImageFolder =PageImageFolder.replace("{date}", dni.getNewsDate()).replace("{pageNum}/{webSite}", cNews.getNum() );

PageImageFolder =routerProcesser(PageImageFolder);
		
// The page image is always stored as page.jpg, a name that getEveryNews later strips off to find
// the page folder.
downloadPageImage.getSaveImage(baseUrl+cNews.getUrlima(), PageImageFolder, "page.jpg");

baseNews.setPageImageLocal(PageImageFolder+"/page.jpg"); //设置页图片本地路径
baseNews.setPageImageNet(baseUrl+ cNews.getUrlima()); //页图片网络地址
/////////xml内容过滤
//取出Article内容
int x = 0;
int y = 0;
int shuliang=0;
outer:while(true)  
{
	x=xmlSource.indexOf(filter.getCutX(), x+1);
	y=xmlSource.indexOf(filter.getCutY(), x+1);
	if(x>0 && y>0)
	{
		// shuliang numbers the articles from 1 and names each article's image subfolder.
		shuliang++;
	}else
	{
		break;
	}
	
	// The block runs from <Article up to, but not including, </Article.
	String everySource = xmlSource.substring(x, y);

	// Removing ImageList stops an <ImageList wrapper from matching the <Image marker, so only real
	// image tags are read.
	everySource =everySource.replace("ImageList", "");
	getEveryNews(cNews, baseNews, everySource,baseUrl,shuliang);
	
}
	
	}
	
	/**
	 * Builds one article from its block: copies of the page-level news and of the entry are filled
	 * with text, title, author and downloaded images, then passed to saveNews.
	 */
	public  void getEveryNews(cfgNews cfgItem,News baseNews, String everySource,String pageUrl,int shuliang){
		PictureInsert2Text pit = new PictureInsert2Text();
		
		
		News lastNews = null;
				try {
			lastNews = baseNews.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		
		String baseUrl = pageUrl;
		cfgNews cNews = null;
		try {
			cNews= cfgItem.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		} 
		// Image fields are reset on the copy so each article starts with no images and a count of
		// "0".
		lastNews.setImageLocal("");  //lastNews是具体内容的新闻，用来保存每一条新闻
		lastNews.setNewsImageNum("0");
		lastNews.setUrlOflastImage("");
		////取 newsText
			int xx = everySource.indexOf(filter.getTextTagX())+filter.getTextTagX().length();
			int yy = everySource.indexOf(filter.getTextTagY());
			boolean alertNull=false;
			if(xx>0 && yy>0){
			String newsText = everySource.substring(xx, yy);
			newsText=newsTextCut(newsText);
			lastNews.setNewsText(newsText);
		
			if(newsText.trim().equals("") || newsText==null){
				// A blank text is logged below, after the title has been read, so that the message
				// can name the article.
				alertNull=true;
			}
			}
		
		///取 title
			xx = 0;
			yy = 0;
			// Every <Title> pair is read and each one overwrites the last, so the final title in
			// the block is kept; the author loop below works the same way.
			outer:while(true){
			xx=everySource.indexOf(filter.getTitleTagX(), xx+1);
			yy=everySource.indexOf(filter.getTitleTagY(), xx+1);
			
		   if(xx>0 && yy>0){
		   String title = everySource.substring(xx+filter.getTitleTagX().length(), yy);   
		   title = title.replace("<![CDATA[","").replace("]]>", "");
		   lastNews.setTitle(title.trim());
		   }else
		   {
			   break outer;
		   }
		}
		
		if(alertNull==true){
			String msg="获取新闻正文未成功，新闻正文为空："+lastNews.getTitle()+"\r\n"+baseUrl+cNews.getUrlxml();
			// Messages are appended to the node's download log with # as a separator.
			this.dni.setDownloadlog(this.dni.getDownloadlog()+"#"+msg );
			System.out.println(msg);
		};
		
		//取 anthor
			xx = 0;
			yy = 0;
			outer2:while(true){
			xx=everySource.indexOf(filter.getAuthorX(), xx+1);
			yy=everySource.indexOf(filter.getAuthorY(), xx+1);
		   if(xx>0 && yy>0){
		   String anthor =everySource.substring(xx+filter.getAuthorX().length(), yy);
		   anthor =anthor.replace("<![CDATA[", "").replace("]]>", "");
		   lastNews.setAuthor(anthor.trim());
		   }else break outer2;
			}
		
		//取 图片
			xx =0;
			yy = 0;
			int numOfImage=0;		
			String XinwenTupianLujing =null;
			// The article image folder is the page folder plus the article number: with page image
			// ./p/3/page.jpg and shuliang 2, the string ./p/3/page.jpg/2 becomes ./p/3/2.
			XinwenTupianLujing = lastNews.getPageImageLocal()+"/"+shuliang;
			XinwenTupianLujing =XinwenTupianLujing.replace("/page.jpg", "");
			
			outer3:while(true){
			String lastImageUrl =null;
			xx=everySource.indexOf(filter.getImageTagX(), xx+1);
			yy=everySource.indexOf(filter.getImageTagY(), xx+1);
			
		   if(xx>0 && yy>0){
			
		   // The span runs from <Image through .jpg; keeping what follows the first double quote
		   // leaves the relative path, so <Image url="a/b.jpg gives a/b.jpg.
		   lastImageUrl =everySource.substring(xx, yy+filter.getImageTagY().length() ).trim();
		   
		   ////取有效url
		   lastImageUrl =lastImageUrl.substring( lastImageUrl.indexOf("\"")+1, lastImageUrl.length() );
		   
		   urlconnector newsImageDownladrUrlconnector = new urlconnector();
		  
		  if(lastImageUrl!=null ){
		  // Files go under the article folder with imagepage replaced by jt, named by numOfImage.
		  int re=newsImageDownladrUrlconnector.getSaveImage(baseUrl+lastImageUrl, 
					XinwenTupianLujing.replace("imagepage", "jt") , numOfImage+".jpg");
		  
		  	// numOfImage grows only on a positive result, so saved files are numbered 0.jpg, 1.jpg
		  	// and so on without gaps, and the recorded count matches the files kept.
		  	if(re >0)
		  	{
		  		//图片下载成功
		  		String imgLocal = ( XinwenTupianLujing.replace("imagepage", "jt"))+"/"+String.valueOf(numOfImage)+".jpg";
					  // Stored paths drop their first two characters, the leading ./ of a relative
					  // folder.
					  imgLocal = imgLocal.substring(2); //去掉"./"
			  pit.addPic(imgLocal);
			  lastNews.addImageLocal(imgLocal);
			  
			  lastNews.addImageNet(baseUrl+lastImageUrl);
	
			  lastNews.setUrlOflastImage(baseUrl+lastImageUrl);
			  
			  numOfImage++;
		  	}
		  }
		   
		    lastNews.setNewsImageNum(String.valueOf(numOfImage));
		   
		   }else{
			   break outer3;
		   }
		   }
		//将该条新闻保存入数据库
		lastNews.Convert();
		// The page image path is shortened the same way, but only when it is longer than five
		// characters.
		if( lastNews.getPageImageLocal().length()>5){
			lastNews.setPageImageLocal( lastNews.getPageImageLocal().substring(2) );
		}
		// Whatever pit builds from the added image paths is put in front of the article text.
		lastNews.setNewsText( pit.getPic()+lastNews.getNewsText() );

		lastNews.setWebSite(baseUrl);//////////设置网址///////////////
		saveNews(lastNews);
	
		lastNews=null;
	}
	
	/**
	 * Stores a news item in the table named by the newspaper config, skipping items whose trimmed
	 * text is empty or exactly 广告.
	 */
	public void saveNews(News newsItem){

		News news = newsItem;

		//过滤空 新闻
		if(news.getNewsText().trim().equals("广告") || news.getNewsText().trim().equals("") || news.getNewsText().trim()==null ||  news.getTitle().trim()==null )
		{
			news=null;
		}else{
		
		try{
		 // Any exception from save is reported as the row already existing, and processing
		 // continues with the next article.
		 dis.save( news ,dni.getNewspaperconfig().getTableName().trim() ); //存入到数据库的 xx这个表里
		news=null;
		}catch(Exception e){
			System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库..."+e.getMessage());
		}
		}
	}
	
	/**
	 * Removes CDATA open and close markers anywhere in the text, leaving the content that was
	 * between them.
	 */
	public String newsTextCut(String text){
		String newsText = text;
		newsText= newsText.replace("<![CDATA[", "");
		newsText= newsText.replace("]]>", "");
	
		
		return newsText;
	}
	@Override
	public DownloadNodeImpl getDni() {
		return dni;
	}

	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		// The worker is named after the newspaper and issue date joined by a colon.
		setName(dni.getNewspapername()+":"+dni.getNewsDate());
	}
	/**
	 * After removing 第 and 版 and trimming, a page number passes unless it holds a slash or
	 * backslash or is . or ..; for example, 第3版 gives 3 and passes, while null fails.
	 */
	private boolean isPathSegment(String name)
	{
		if(name == null)
			return false;
		String segment = name.replace("第", "").replace("版", "").trim();
		return !segment.contains("/") && !segment.contains("\\")
				&& !segment.equals("..") && !segment.equals(".");
	}
	
	/**
	 * Removes 第 and 版 from the path. Only when nothing is left does it retry the input with each 第
	 * turned into the current millisecond time, so 第版 becomes a timestamp.
	 */
	private String routerProcesser(String url)
	{
		String router = url.replace("第", "").replace("版", "");
		if(router!=null && router.length() > 0)
			return router;
		String timestamp = String.valueOf(System.currentTimeMillis());
		String rou =  url.replace("第", timestamp).replace("版", "");
		return rou;
	}
	
	/**
	 * Keeps everything through the last slash: a/b/index.htm gives a/b/, and a string without a
	 * slash gives an empty prefix.
	 */
	public  String availableURL(String fullUrl){
		String prefix="";
		prefix = fullUrl.substring(0, fullUrl.lastIndexOf("/")+1);
		
		return prefix;
	}
	
	/**
	 * Collects every number="..." value in order of appearance. It returns null, not an empty
	 * list, when there is none, and getCfgInfo treats that as failure. The first find only checks
	 * that a match exists before the rescan collects them all.
	 */
	public  ArrayList<String> getPageNum(String pageUrl, String code){
		ArrayList<String> pageNum = new ArrayList<String>(); 
		
		Pattern f1p = Pattern.compile("number\\s*=\\s*\\\"[^\"]+\\\"", Pattern.CASE_INSENSITIVE + Pattern.DOTALL);
		Matcher f1m = f1p.matcher(code);
		if (f1m.find()) {
			f1p = Pattern.compile("number\\s*=\\s*\\\"[^\"]+\\\"",Pattern.CASE_INSENSITIVE +Pattern.DOTALL);
			f1m = f1p.matcher(code);
			while(f1m.find())
			{
				pageNum.add(f1m.group().trim());
			}
			for(int i=0; i<pageNum.size(); i++)
			{
				// For number="3", offset 8 skips number=" and dropping the last character removes
				// the closing quote, leaving 3.
				String str = pageNum.get(i).substring(8,pageNum.get(i).length()-1);
				
				pageNum.set(i, str.trim());
			}
			return pageNum;
		} else {
			System.err.println("出错的网址   "+pageUrl+"  getPageNum");
			return null;
		}
	}
	
	/**
	 * Same scheme as getPageNum for name values, which become the page titles.
	 */
	public  ArrayList<String> getNewsPageName(String pageUrl, String code){
		ArrayList<String> newsPageName = new ArrayList<String>(); 
		
		Pattern f1p = Pattern.compile("name\\s*=\\s*\\\"[^\"]+\\\"", Pattern.CASE_INSENSITIVE + Pattern.DOTALL);
		Matcher f1m = f1p.matcher(code);
		if (f1m.find()) {
			f1p = Pattern.compile("name\\s*=\\s*\\\"[^\"]+\\\"",Pattern.CASE_INSENSITIVE +Pattern.DOTALL);
			f1m = f1p.matcher(code);
			while(f1m.find())
			{
				newsPageName.add(f1m.group().trim());
			}
			for(int i=0; i<newsPageName.size(); i++)
			{
				// Offset 6 skips name=" and the closing quote is dropped from the end.
				String str = newsPageName.get(i).substring(6,newsPageName.get(i).length()-1);
				newsPageName.set(i, str.trim());
			}
			return newsPageName;
		} else {
			System.err.println("出错的网址   "+pageUrl+"  getNewsPageName");
			return null;
		}
	}
	/**
	 * Same scheme for Xml values in any letter case, which give each page's xml path.
	 */
	public  ArrayList<String> getUrlxml(String pageUrl,String code){
	
		ArrayList<String> urlxml = new ArrayList<String>(); 
		
		Pattern f1p = Pattern.compile("Xml\\s*=\\s*\\\"[^\"]+\\\"", Pattern.CASE_INSENSITIVE + Pattern.DOTALL);
		Matcher f1m = f1p.matcher(code);
		if (f1m.find()) {
			f1p = Pattern.compile("Xml\\s*=\\s*\\\"[^\"]+\\\"",Pattern.CASE_INSENSITIVE +Pattern.DOTALL);
			f1m = f1p.matcher(code);
			while(f1m.find())
			{
				urlxml.add(f1m.group().trim());
			}
			for(int i=0; i<urlxml.size(); i++)
			{
				// Offset 5 skips Xml=" and the closing quote is dropped from the end.
				String str = urlxml.get(i).substring(5,urlxml.get(i).length()-1);
				urlxml.set(i, str.trim());
			}
			return urlxml;
		} else {
			System.err.println("出错的网址   "+pageUrl+"  getUrlxml");		
			return null;
		}
			
	}
	/**
	 * Same scheme for image values, the page image paths; offset 7 skips image=".
	 */
	public  ArrayList<String> getUrlimg(String pageUrl,String code){
		
		ArrayList<String> urlimg = new ArrayList<String>(); 
		
		Pattern f1p = Pattern.compile("image\\s*=\\s*\\\"[^\"]+\\\"", Pattern.CASE_INSENSITIVE + Pattern.DOTALL);
		Matcher f1m = f1p.matcher(code);
		if (f1m.find()) {
			f1p = Pattern.compile("image\\s*=\\s*\\\"[^\"]+\\\"",Pattern.CASE_INSENSITIVE +Pattern.DOTALL);
			f1m = f1p.matcher(code);
			while(f1m.find())
			{
				urlimg.add(f1m.group().trim());
			}
			for(int i=0; i<urlimg.size(); i++)
			{
				String str = urlimg.get(i).substring(7,urlimg.get(i).length()-1);
				urlimg.set(i, str.trim());
			}
			return urlimg;
		} else {
			System.err.println("出错的网址   "+pageUrl+"  getUrlimg");
			return null;
		}
	}
}

/*
 * Downloads one dated newspaper edition from a site that serves its pages through a Flash viewer,
 * and stores each article found in it. run marks the download node as downloading, builds the page
 * URL and hands it to getCfgInfo. getCfgInfo picks main.swf or index.swf, finds a .cfg name inside
 * the Flash data and parses per-page lists from that cfg; getXMLInfo saves each page image and
 * cuts the page XML into article blocks, which getEveryNews parses and saveNews stores. setDni
 * must be called before run, because dni is read throughout; the two services are looked up once
 * in the constructor.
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

public class typeAA extends InterfaceOfInfoDowloader {

	


	/**
	 * Node being processed: supplies the date, the newspaper config and the download log that
	 * failures are appended to; assigned only through setDni.
	 */
	private DownloadNodeImpl dni;
	private DownloadInfoServices dis;
	private DownloadNodeServices dns;
	
	/**
	 * Start/end marker pairs used to cut fields out of the XML with indexOf, X being the opening
	 * marker and Y the closing one; cutX/cutY bound one article block, from "<IntroTitle" up to
	 * the next "<SoundList".
	 */
	public class xmlFilter implements Cloneable,Serializable{

		private String  titleTagX;
		private String  titleTagY;
		private String imageTagX;
		private String imageTagY;
		private String textTagX;
		private String textTagY;
		private String  cutX = "<IntroTitle";
		private String cutY = "<SoundList";
		private String  AuthorX;
		private String AuthorY;

		@Override
		public xmlFilter clone() throws CloneNotSupportedException {
			// Object.clone gives a shallow copy, which is enough here since every field is an
			// immutable String.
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

		/**
		 * The image pair runs from "<Image" to ".jpg", so the cut text ends with the file
		 * extension.
		 */
		public xmlFilter(){
			imageTagX = "<Image";
			imageTagY = ".jpg";
			textTagX = "<Content>";
			textTagY = "</Content>";
			titleTagX="<Title>";
			titleTagY="</Title>";
			AuthorX="<Author>";
			AuthorY="</Author>";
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
	 * One filter per downloader, shared by every article parsed; a setter call changes how all
	 * later blocks are cut.
	 */
	xmlFilter  filter = new xmlFilter();
	
	
	
	
//构造方法，获取Bean的实例。
	public typeAA(){
		// The bean names must match those registered in the shared bean factory, or these casts
		// get nothing usable.
		dis =  (DownloadInfoServices)SingletThings.getInstance().getBeanfactory().getBean("downloadinfoservices");
		dns = (DownloadNodeServices)SingletThings.getInstance().getBeanfactory().getBean("downloadnodeservices");
	}
	
	
	@Override
	public void run(){
		
		Date date=new Date();
		// Status and start time are written before any network work, and written again when
		// getCfgInfo returns, which also happens on each of its early-exit failures.
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		
		// Example: a news date of "2012-05-03" becomes "20120503", which replaces "{linkdate}" in
		// the configured front URL.
		String urlDate = dni.getNewsDate().replace("-", "").replace("/", "");
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", urlDate);

		
		getCfgInfo(url);
		
		//此处做后续处理工作
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
		
	}



	
	/**
	 * BASEURLUP is the directory prefix for the swf, the cfg and every xml and image path read
	 * later, so it is expected to end with a separator.
	 */
	public void getCfgInfo (String BASEURLUP){

		String baseUrl = BASEURLUP ;
		Tools tools = new Tools();
		String sourceOfWeb = "";
		try {
			sourceOfWeb = tools.getContent(baseUrl, "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
			String msg = "获取页面失败：" + baseUrl + " " + e.getMessage();
			// Failures are appended to the node's log with "#" as separator, so earlier messages
			// are kept.
			dni.setDownloadlog(dni.getDownloadlog() + "#" + msg);
			System.err.println(msg);
			return;
		}
		
		// 看看采用那种格式
		if (sourceOfWeb.contains("main.swf")) {
			baseUrl = baseUrl + "main.swf";
			System.err.println("采用   main.swf");
		} else if (sourceOfWeb.contains("index.swf")) {
			baseUrl = baseUrl + "index.swf";
			System.err.println("采用  index.swf");
		} else {
			System.err.println("************     nothing find 找不见swf是什么格式的。非常严重。");
			return;
		}

		System.out.println("检查 cfg, 来自 " + BASEURLUP);
	
		//Flash文件的完整地址
		String urlString = baseUrl;
		getFlashSource t = new getFlashSource();
		String strFlashData = t.getFlashInfo(urlString);
		System.err.println("网址  "+urlString
				);
			
		//在Flash的源代码中读取出cfg文件的信息
		String ccfg = null;
		// Matches any 32 characters followed by ".cfg", with DOTALL letting newlines count; the
		// first find only tests for existence, then a fresh matcher scans all non-overlapping
		// matches and keeps the last one in ccfg.
		Pattern pCFG = Pattern.compile(".{32}\\.cfg", Pattern.DOTALL
				| Pattern.CASE_INSENSITIVE);
		Matcher mCFG = pCFG.matcher(strFlashData);
		if (mCFG.find()) {
			pCFG = Pattern.compile(".{32}\\.cfg", Pattern.DOTALL 
					| Pattern.CASE_INSENSITIVE);
			mCFG = pCFG.matcher(strFlashData);
			while (mCFG.find()) {
				ccfg = mCFG.group();
			}

			System.err.println("采用   " + ccfg);
			strFlashData = null;

			// 此时ccfg是cfg的名字
		} else {
			System.err.println("nothing find 找不见cfg是什么格式的。非常严重。");
			return;
		}

		// 下面读取完整的CFG文件内容，里边包含了各版的信息
		urlconnector urlcfg = new urlconnector();
		String code = null;
		// The cfg file name is resolved against the page directory, not the swf URL.
		code = urlcfg.getContent(BASEURLUP + ccfg);
		ArrayList<String>  exchange_pageNum =  getPageNum(code) ;
		ArrayList<String>  exchange_newsPageName =  getNewsPageName(code) ;
		ArrayList<String>  exchange_urlimg =  getUrlimg(code) ; 
		ArrayList<String>  exchange_urlxml =  getUrlxml(code) ;
		
		// Each parser returns null when its attribute never appears in the cfg text.
		if(exchange_pageNum ==null||exchange_newsPageName == null||exchange_urlimg==null||exchange_urlxml ==null){
			System.err.println("版次有问题，请核对。");
			return;
		}
		
		//在上面读出来的基础上把它合成不同的拆解过的cfg每一节内容的单元。
		ArrayList<cfgNews> cfgNewsList = new ArrayList<cfgNews>();
		// Lists are paired by index and cut to the shortest: 8 numbers, 8 names, 7 images and 8
		// xml entries give 7 pages, dropping the last entry of the longer lists.
		int count = Math.min(Math.min(exchange_pageNum.size(), exchange_newsPageName.size()),
				Math.min(exchange_urlimg.size(), exchange_urlxml.size()));
		for(int j  = 0;j<count;j++){
			cfgNews news = new  cfgNews();
			news.setNum(exchange_pageNum.get(j));
			news.setTitle(exchange_newsPageName.get(j));
			news.setUrlima(exchange_urlimg.get(j));
			news.setUrlxml(exchange_urlxml.get(j));
			cfgNewsList.add(news);
		}
		
		for(int j  = 0;j<cfgNewsList.size();j++){
			cfgNews  cnews = cfgNewsList.get(j);
			System.err.println("第"+j+"个    "+ cnews.getNum()+"   "+ cnews.getTitle()+"    "+cnews.getUrlima()+"    "+cnews.getUrlxml());
				
			// Pages are processed one after another in cfg order on this thread.
			getXMLInfo(cnews,BASEURLUP);
		}
		
		
	}
	
	
	/*
	 * 获取 xml信息
	 */
	public void getXMLInfo(cfgNews  CNEWS,String BASEURLUP ){
		System.out.println("检查  xml " + BASEURLUP);
		String baseUrl = BASEURLUP;
		
		cfgNews  cNews = null;
		try {
			cNews = CNEWS.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
	
		// The page number becomes a directory name below, so values that still contain a separator
		// or are "." or ".." after removing 第 and 版 are rejected.
		if (!isPathSegment(cNews.getNum())) {
			System.err.println("版次名称不可用作目录：" + cNews.getNum());
			return;
		}
	
		News  baseNews = new News();
		
		
		urlconnector newscode = new urlconnector();
		urlconnector	downloadPageImage = new urlconnector();
		String xmlSource = newscode.getContent(baseUrl + cNews.getUrlxml());
		

		////把当前的新闻页面名字记下来////////////////////////
		baseNews.setNewsPageName(cNews.getTitle());
		
		
		////把做这个新闻的报纸标识搞定/////////////////////////
		baseNews.setPageNum(cNews.getNum());
		baseNews.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
		
		
		baseNews.setDate(dni.getNewsDate());
		
		//首先把本版保存////////////////////////////////////
		//第一个要处理的事情就是把当前版次的路径搞定，
		//{rooturl}/{date}/{pageNum}版/{webSite}/{sign}
		String PageImageFolder = dni.getNewspaperconfig().getImageLujingMoban();
		// "{pageNum}/{webSite}" is replaced as one token, so the template must contain that exact
		// combined text for the page number to appear.
		PageImageFolder=PageImageFolder.replace("{date}",dni.getNewsDate()).
								replace("{pageNum}/{webSite}", cNews.getNum());
		//去掉路径中的“第”和“版”
		PageImageFolder = routerProcesser(PageImageFolder);
		//上面的url；路径为上面这位置，保存为page.jpg,
		downloadPageImage.getSaveImage(baseUrl + cNews.getUrlima(), PageImageFolder,"page.jpg");
		
		
		//本版保存结束//
		baseNews.setPageImageLocal(PageImageFolder+"/"+"page.jpg");
		// The page image is recorded both as the local folder plus page.jpg and as its remote URL;
		// getEveryNews later derives article image folders from the local value.
		baseNews.setPageImageNet(baseUrl + cNews.getUrlima());
		
		/////以上代码准备工作已经做好///////
		
		//这里，是单个文章的识别。
		//几个游标的值
		int x = 0;
		int y = 0;
		int shuliang= 0;
		while (true) {
			
			// Searching from x + 1 means a marker at index 0 is never taken, matching the x > 0
			// test; y is sought after x, so each block runs from cutX to the next cutY, exclusive,
			// and blocks are numbered from 1 in shuliang.
			x = xmlSource.indexOf(filter.getCutX(), x + 1);
			y = xmlSource.indexOf(filter.getCutY(), x + 1);
			
			if (x > 0 && y > 0) {
				shuliang++;
			
				String everySource = xmlSource.substring(x, y);
				// Removing "ImageList" turns "<ImageList" into "<", so the "<Image" marker only
				// matches single image entries.
				everySource=everySource.replace("ImageList","");

				//处理每一条新闻
				getEveryNews(cNews,baseNews,everySource,baseUrl,shuliang);
				//处理完毕,
			} else {

				break;
			}

		}
		
		
		
		
	}
	
	/**
	 * Builds one article from a block: page-level fields come from a clone of baseNews, so each
	 * article gets its own News object.
	 */
	public void getEveryNews(cfgNews  CNEWS,News baseNews,String everySource,String BASEURLUP,int shuliang){
		PictureInsert2Text pit = new PictureInsert2Text();
		News  lastNews  = null;
		try {
			lastNews = baseNews.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		String baseUrl = BASEURLUP;
		
		cfgNews  cNews = null;
		try {
			cNews = CNEWS.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// Image fields are reset because the clone carries whatever baseNews held.
		lastNews.setImageLocal("");
		lastNews.setNewsImageNum("0");
		lastNews.setUrlOflastImage("");
		
		
		//获得每一文章正文，通过配置guize
		int xx = everySource.indexOf(filter.getTextTagX()) + filter.getTextTagX().length();
		int yy = everySource.indexOf(filter.getTextTagY());
		if (xx > 0 && yy > 0) {
			String newsText = everySource.substring(xx, yy);
			//可算是把正文提取出来啦。
			//把一些特殊的字符替换掉，不放进数据库
			newsText = newsTextCut(newsText);
			lastNews.setNewsText(newsText);
			// An empty text is only logged here; saveNews later skips records whose text is empty.
			if(newsText.trim().equals("")||newsText==null ){
				String msg="获取新闻正文未成功，新闻正文为空："+baseUrl+cNews.getUrlxml();
				dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);
				System.out.println(msg);
				
			}
		}
		
		
		//取新闻标题
		xx=0;
		yy=0;	
		while (true) {
			// The loop overwrites the title on each match, so the last <Title> in the block is
			// kept; CDATA wrappers are stripped.
			xx = everySource.indexOf(filter.getTitleTagX(), xx + 1);
			yy = everySource.indexOf(filter.getTitleTagY(), xx + 1);
			if (xx > 0 && yy > 0) {
				String title = everySource.substring(
						xx + filter.getTitleTagX().length(), yy);
					
				title=title.replace("<![CDATA[","");
				title=title.replace("]]>","");
				title=title.trim();
				//把标题存起来////
				lastNews.setTitle(title);
				
			} else {
				break;

			}
		}
				
		//取作者
		xx=0;
		yy=0;	
		while (true) {
			// Same scan as the title: the last <Author> in the block wins.
			xx = everySource.indexOf(filter.getAuthorX(), xx + 1);
			yy = everySource.indexOf(filter.getAuthorY(), xx + 1);
			if (xx > 0 && yy > 0) {
				String anthor = everySource.substring(
						xx + filter.getAuthorX().length(), yy);
					
				anthor=anthor.replace("<![CDATA[","");
				anthor=anthor.replace("]]>","");
				anthor=anthor.trim();
				//把作者存起来////
				lastNews.setAuthor(anthor);
			} else {
				break;

			}
		}
				
		
		int newsImagex = 0;// 新闻图片中一个新闻的开始位置
		int newsImagey = 0;// 新闻图片中一个新闻的结束位置
		int numOfImage = 0;// 新闻图片中的序号，从0开始，0，1，2，。。。。

		///////////下面是图片集合路径的一个初步，以页余为起点///////////////
		String XinwenTupianLujing = lastNews.getPageImageLocal()+"/"+shuliang;
		// Example: a page image path "d/p/page.jpg" with shuliang 3 becomes "d/p/page.jpg/3" and
		// then "d/p/3", one folder per article.
		XinwenTupianLujing = XinwenTupianLujing.replace("/page.jpg", "");
		
		String lastImageUrl = null;
		//获得新闻的图片，放图片表里
		while (true) {
			newsImagex = everySource.indexOf(filter.getImageTagX(), newsImagex + 1);
			newsImagey = everySource.indexOf(filter.getImageTagY(), newsImagex + 1);
			if (newsImagex > 0 && newsImagey > 0) {
				lastImageUrl = everySource.substring(newsImagex,
						newsImagey + filter.getImageTagY().length()).trim();
				
				// Keeps the text after the first double quote, e.g. `<Image url="p/1.jpg` gives
				// "p/1.jpg", which is then joined to baseUrl.
				lastImageUrl =  lastImageUrl.substring(lastImageUrl.indexOf("\"")+1, lastImageUrl.length());

				
				// 下载并保存图片（在获取每个新闻完整信息的时候）
				urlconnector newsImageDownladrUrlconnector = new urlconnector();
				//// 调用方法，把图集中的图片下载下来并将地址存下来；numOfImage是图片计数器。
				
				if (lastImageUrl != null) {		
					//如果大于零表示已经被下载下来了。
					int re =  newsImageDownladrUrlconnector.getSaveImage(baseUrl + lastImageUrl, XinwenTupianLujing.replace("imagepage", "jt"), numOfImage + ".jpg");
					// A positive result means the file was saved; numOfImage grows only then, so
					// stored files are numbered 0, 1, 2 with no gaps, in a folder where
					// "imagepage" is replaced by "jt".
					if(re>0){
						// The stored local path drops its first two characters, the same trimming
						// applied to the page image path below.
						String imgLocal = (XinwenTupianLujing.replace("imagepage", "jt")+"/"+String.valueOf(numOfImage)+".jpg").substring(2);
						pit.addPic(imgLocal);
						lastNews.addImageLocal(imgLocal);
						lastNews.addImageNet(baseUrl+lastImageUrl);				
						lastNews.setUrlOflastImage(baseUrl +lastImageUrl);
						numOfImage ++;
					}
					
					}
			} else {
				break;
			}				
			// The image count is refreshed after every marker found, so it always equals the
			// number of saved images.
			lastNews.setNewsImageNum(String.valueOf(numOfImage));
		}		
		lastNews.Convert();
		
		// Only page paths longer than five characters have their first two characters removed.
		if(lastNews.getPageImageLocal().length()>5){
			lastNews.setPageImageLocal(lastNews.getPageImageLocal().substring(2));
		}
		// Whatever pit collected through addPic is put in front of the article text before saving.
		lastNews.setNewsText(pit.getPic() + lastNews.getNewsText());
		lastNews.setWebSite(baseUrl);
		saveNews(lastNews);
		
		lastNews=null;
		
	}
	
	public void saveNews(News NEWS){
		News news = NEWS;
		// Records whose trimmed text is "广告" or empty are dropped without saving.
		if(news.getNewsText().trim().equals("广告")||
				news.getNewsText().trim().equals("")||
				news.getNewsText().trim()==null	||
				news.getTitle().trim()==null){
			news = null;
		}else{	
			try{
				// Any exception from the save is caught and logged as an already-stored record, so
				// one failing article does not stop the rest of the page.
				dis.save(news, dni.getNewspaperconfig().getTableName().trim());
				
				news = null;
			}catch(Exception e){
				System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库..."+e.getMessage());		
			}
		}
	}


	/**
	 * Removes CDATA open and close markers and keeps the wrapped content as is.
	 */
	public String newsTextCut(String NEWSTEXT){

		String newsText = NEWSTEXT;
		newsText = newsText.replace("<![CDATA[","");
		newsText = newsText.replace("]]>","");
		
		return newsText;
	
		
	}

	@Override
	public DownloadNodeImpl getDni() {
		return dni;
	}

	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni=dni;
		// The thread is named "newspaper:date", which identifies it in logs and thread dumps.
		this.setName(dni.getNewspapername()+":"+dni.getNewsDate());
	}
	
	/*
	 * 去掉路径中的“第”和“版”，结果为空时用当前时间代替
	 */
	
	private boolean isPathSegment(String name){
		// A null page number cannot name a directory, so it is rejected.
		if(name == null){
			return false;
		}
		String segment = name.replace("第", "").replace("版","").trim();
		return !segment.contains("/") && !segment.contains("\\")
				&& !segment.equals(".") && !segment.equals("..");
	}
	
	private String routerProcesser(String url){
		// Removes every 第 and 版 anywhere in the path; the else branch runs only when that leaves
		// an empty string, and then each 第 is replaced by the current time in milliseconds.
		String router = url.replace("第", "").replace("版","");
		
		if(router!=null&&router.length()>0){
			return router;
		}else{
			
			String currentTime = String.valueOf(System.currentTimeMillis());
			String rou =  url.replace("第", currentTime).replace("版","");
			return rou;
		}
	}
	
	public  ArrayList<String>  getPageNum(String code){
		ArrayList<String>  pageNum = new ArrayList<String>();
		// Collects every number="..." value, case-insensitive, with a lazy match of 1 to 100
		// characters; returns null when none is found.
		Pattern f1p = Pattern.compile("number=\".{1,100}?\"", Pattern.DOTALL  | Pattern.CASE_INSENSITIVE);
		Matcher f1m = f1p.matcher(code);	

		if(f1m.find()){
		
			f1p = Pattern.compile("number=\".{1,100}?\"", Pattern.DOTALL  | Pattern.CASE_INSENSITIVE);
			f1m = f1p.matcher(code);
			while(f1m.find()){
				pageNum.add(f1m.group().trim());
			}
			
			for(int i  = 0 ;i<pageNum.size();i++){
				// Offset 8 is the length of `number="`, and the final character dropped is the
				// closing quote.
				String  value = pageNum.get(i).substring(8, pageNum.get(i).length()-1);
				pageNum.set(i, value.trim());
			}
			
		}else{
			System.err.println("getPageNum___________");
			return null;
		}
		return pageNum;
	}
	
	public  ArrayList<String>  getNewsPageName(String code){
		ArrayList<String>  newsPageName = new ArrayList<String>();
		// Same scan for name="..." values; they become page titles, paired by index with the page
		// numbers.
		Pattern f1p = Pattern.compile("name=\".{1,100}?\"", Pattern.DOTALL  | Pattern.CASE_INSENSITIVE);
		Matcher f1m = f1p.matcher(code);	

		if(f1m.find()){
		
			f1p = Pattern.compile("name=\".{1,100}?\"", Pattern.DOTALL  | Pattern.CASE_INSENSITIVE);
			f1m = f1p.matcher(code);
			while(f1m.find()){
				newsPageName.add(f1m.group().trim());
			}
			
			for(int i  = 0 ;i<newsPageName.size();i++){
				// Offset 6 is the length of `name="`.
				String  value = newsPageName.get(i).substring(6, newsPageName.get(i).length()-1);
				newsPageName.set(i, value.trim());
			}
			
		}else{
			System.err.println("getNewsPageName______________");
			return null;
		}
		return newsPageName;
	}
	
	public  ArrayList<String>  getUrlxml(String code){
		ArrayList<String>  urlxml = new ArrayList<String>();
		// Collects the per-page xml="..." paths, resolved later against the page directory.
		Pattern f1p = Pattern.compile("xml=\".{1,100}?\"", Pattern.DOTALL  | Pattern.CASE_INSENSITIVE);
		Matcher f1m = f1p.matcher(code);	

		if(f1m.find()){
		
			f1p = Pattern.compile("xml=\".{1,100}?\"", Pattern.DOTALL  | Pattern.CASE_INSENSITIVE);
			f1m = f1p.matcher(code);
			while(f1m.find()){
				urlxml.add(f1m.group().trim());
			}
			
			for(int i  = 0 ;i<urlxml.size();i++){
				// Offset 5 is the length of `xml="`.
				String  value = urlxml.get(i).substring(5, urlxml.get(i).length()-1);
				urlxml.set(i, value.trim());
			}
			
		}else{
			System.err.println("getUrlxml______________");
			return null;
		}
		return urlxml;
	}
	
	
	public  ArrayList<String>  getUrlimg(String code){
		ArrayList<String>  urlimg = new ArrayList<String>();
		// Collects the per-page image="..." paths used for page.jpg.
		Pattern f1p = Pattern.compile("image=\".{1,100}?\"", Pattern.DOTALL  | Pattern.CASE_INSENSITIVE);
		Matcher f1m = f1p.matcher(code);	

		if(f1m.find()){
		
			f1p = Pattern.compile("image=\".{1,100}?\"", Pattern.DOTALL  | Pattern.CASE_INSENSITIVE);
			f1m = f1p.matcher(code);
			while(f1m.find()){
				urlimg.add(f1m.group().trim());
			}
			
			for(int i  = 0 ;i<urlimg.size();i++){
				// Offset 7 is the length of `image="`.
				String  value = urlimg.get(i).substring(7, urlimg.get(i).length()-1);
				urlimg.set(i, value.trim());
			}
			
		}else{
			System.err.println("getUrlimg______________");
			return null;
		}
		return urlimg;
	}


}

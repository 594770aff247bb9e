/*
 * Downloads one dated newspaper issue that is published as a Flash page set, and stores each
 * article in it. run builds a base URL from the download node's date and config, then calls
 * getCfgInfo. getCfgInfo reads index.swf, finds the .cfg file named in it, and lists each page's
 * number, name, XML path and page image. For each page, getXMLInfo fetches the XML, saves the page
 * image and splits the XML into article chunks. getEveryNews pulls the text, title and images from
 * each chunk and passes the result to saveNews. All of these read the shared filter markers and
 * the dni, dns and dis objects, which this class uses but does not declare.
 */
package com.meldator.newsbakFlash;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.NewsGetter.PictureInsert2Text;
import com.meldator.flash.cfgNews;
import com.meldator.flash.getFlashSource;
import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.pojo.News;
import com.meldator.urlstream.urlconnector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class flash_orign extends InterfaceOfInfoDowloader {
	/**
	 * Holds start (X) and end (Y) marker strings that are matched with indexOf. The image end
	 * marker is ".jpg", so an image match runs from "<Image" through the file extension. cutx and
	 * cuty mark the bounds of each article chunk.
	 */
	public  class  xmlFilter  implements Cloneable,Serializable{
		private String Titlex;
		private String Titley;
		private String Imagex;
		private String Imagey;
		private String Textx;
		private String Texty;
		private String cutx = "<IntroTitle>";
		private String cuty = "<SoundList/>";
		public xmlFilter(){
			this.Imagex= "<Image";
			this.Imagey= ".jpg";
			this.Textx = "<Content>";
			this.Texty = "</Content>";
			this.Titlex = "<Title>";
			this.Titley = "</Title>";
		}
		/**
		 * A shallow copy is enough here because every field is a String.
		 */
		@Override
		public xmlFilter clone() throws CloneNotSupportedException{
			return (xmlFilter) super.clone();
		}
		public String getTitleTagX() {
			return Titlex;
		}
		public void setTitleTagX(String titlex) {
			Titlex = titlex;
		}
		public String getTitleTagY() {
			return Titley;
		}
		public void setTitleTagY(String titley) {
			Titley = titley;
		}
		public String getImageTagX() {
			return Imagex;
		}
		public void setImageTagX(String imagex) {
			Imagex = imagex;
		}
		public String getImageTagY() {
			return Imagey;
		}
		public void setImageTagY(String imagey) {
			Imagey = imagey;
		}
		public String getTextTagX() {
			return Textx;
		}
		public void setTextTagX(String textx) {
			Textx = textx;
		}
		public String getTextTagY() {
			return Texty;
		}
		public void setTextTagY(String texty) {
			Texty = texty;
		}
		public String getCutX() {
			return cutx;
		}
		public void setCutX(String cutx) {
			this.cutx = cutx;
		}
		public String getCutY() {
			return cuty;
		}
		public void setCutY(String cuty) {
			this.cuty = cuty;
		}
		
	}
	
	@Override
	public void run(){
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		// The node is saved as "downloading" before any work starts. There is no try block, so if
		// getCfgInfo throws, the node never reaches "downloaded".
		this.dns.udpate(this.dni);
		// Both '-' and '/' separators are dropped, so the {linkdate} placeholder receives digits
		// only.
		String urlDate = this.dni.getNewsDate().replace("-", "").replace("/", "");
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", urlDate);
		this.getCfgInfo(url);
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		this.dns.udpate(this.dni);
	}
	
	/**
	 * Marker set shared by getXMLInfo and getEveryNews.
	 */
	xmlFilter filter =new xmlFilter();
	public void getCfgInfo(String BASEURL){
		System.out.println("检查 cfg, 来自 "+BASEURL);
		String baseUrl = BASEURL;
		// File names are appended directly to the base URL, so BASEURL must end with a slash.
		String urlString = baseUrl + "index.swf"; // flash 地址
		getFlashSource flashSource = new getFlashSource();
		String strFlashData = flashSource.getFlashInfo(urlString);
		//在flash源码找到.cfg的位置
		String ccfg = null;
		int numOfXml = 0;
		ArrayList<cfgNews>  cfgNewsList = new ArrayList<cfgNews>();
		ArrayList<String> exchange_pageNum = new ArrayList<String>();
		ArrayList<String> exchange_newsPageName = new ArrayList<String>();
		ArrayList<String> exchange_urlxml = new ArrayList<String>();
		ArrayList<String> exchange_urlimg = new ArrayList<String>();
		
		// Matches 32 characters of any kind followed by ".cfg".
		Pattern pCFG = Pattern.compile(".{32}\\.cfg",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher mCFG = pCFG.matcher(strFlashData);
		// The first scan only logs when nothing is found. reset lets the loop below rescan from
		// the start, and the last match is the one kept.
		if(!mCFG.find()){
			System.out.println("没找到 需求。");
		}
		mCFG.reset();
		while(mCFG.find()){
				System.out.println("cfg-->"+ mCFG.group());
				ccfg = mCFG.group();
		}
		// Drops the reference to the swf text, which is no longer needed.
		strFlashData = null;
		urlconnector urlcfg = new urlconnector();
		String code = null;
		code = urlcfg.getContent(baseUrl + ccfg);

		// The count of Number="…" values, each 1 to 4 characters long, sets numOfXml. That count
		// drives both loops below.
		Pattern f1p = Pattern.compile("Number=\".{1,4}\"");
		Matcher f1m = f1p.matcher(code);
		while(f1m.find()){
			exchange_pageNum.add(f1m.group().replace("Number=", "").replace("\"","").trim());
			System.out.println(f1m.group().replace("Number=", "").replace("\"","").trim());
			numOfXml++;
		}
		// The four lists are filled independently and joined by index j. Each of the other lists
		// must have at least numOfXml entries in the same order, or get(j) throws.
		Pattern f2p = Pattern.compile("Name=.*?XML");
		Matcher f2m = f2p.matcher(code);
		while(f2m.find()){
			// Strips the Name=" prefix, the XML suffix and any remaining quotes, leaving only the
			// page name.
			exchange_newsPageName.add(f2m.group().replace("Name=\"", "").replace("XML", "").replace("\"", "").trim());
			System.out.println(f2m.group().replace("Name=\"", "").replace("XML", "").replace("\"", "").trim());
		}
		// The unescaped dot before xml matches any character. The reluctant .*? stops at the first
		// place where such an ending occurs.
		Pattern f3p = Pattern.compile("XML=\".*?.xml");
		Matcher f3m = f3p.matcher(code);
		while(f3m.find()){
			exchange_urlxml.add(f3m.group().replace("XML=\"", "").trim());
			System.out.println(f3m.group().replace("XML=\"", "").trim());
		}
		Pattern f4p = Pattern.compile("Image=\".*?.jpg");
		Matcher f4m = f4p.matcher(code);
		while(f4m.find()){
			exchange_urlimg.add(f4m.group().replace("Image=\"", "").trim());
			System.out.println(f4m.group().replace("Image=\"", "").trim());
		}
		for(int j=0;j<numOfXml;j++){
			cfgNews news = new cfgNews();
			news.setNum(exchange_pageNum.get(j));
			news.setTitle(exchange_newsPageName.get(j));
			news.setUrlima(exchange_urlimg.get(j));
			news.setUrlxml(exchange_urlxml.get(j));
			cfgNewsList.add(news);
		}
		for(int j=0;j<numOfXml;j++){
			cfgNews cnews =cfgNewsList.get(j);
			this.getXMLInfo(cnews,baseUrl);
		}
		
	}
	
	
	/**
	 * Works on a clone of the page entry, so the entry stored in cfgNewsList is not changed.
	 */
	public void getXMLInfo(cfgNews CNEWS,String BASEURL){
		System.out.println("检查  xml ");
		String baseUrl = BASEURL;
		cfgNews cNews =null;
		try {
			 cNews =  CNEWS.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		News baseNews = new News();
		urlconnector newscode = new urlconnector();
	    urlconnector downloadPageImage = new urlconnector();
		String xmlSource  = newscode.getContent(baseUrl+cNews.getUrlxml());         //每版的新闻Xml
		baseNews.setNewsPageName(cNews.getTitle());
		baseNews.setPageNum(cNews.getNum());
		baseNews.setNewspaperName(this.dni.getNewspaperconfig().getNewspapername());
		baseNews.setDate(this.dni.getNewsDate());
		String PageImageFolder= this.dni.getNewspaperconfig().getImageLujingMoban();
		// "{pageNum}/{webSite}" is replaced as a single token by the page number.
		PageImageFolder = PageImageFolder.replace("{date}", this.dni.getNewsDate()).replace("{pageNum}/{webSite}", cNews.getNum());
		PageImageFolder = this.routerProcesser(PageImageFolder);
		downloadPageImage.getSaveImage(baseUrl+cNews.getUrlima(), PageImageFolder, "page.jpg");
		baseNews.setPageImageLocal(PageImageFolder+"/"+"page.jpg");
		baseNews.setPageImageNet(baseUrl+cNews.getUrlima());
		int x = 0;
		int y = 0;
		int shuliang= 0;
		// x starts at 0, so each search begins at x+1, just past the previous cut marker. The loop
		// ends as soon as either marker is missing. shuliang numbers the articles from 1 and names
		// their image folders.
		while(true){
			 x =xmlSource.indexOf(filter.getCutX(), x+1);
			 y=xmlSource.indexOf(filter.getCutY(), x+1);
			if(x>0&&y>0){
				shuliang++;
				// Removing "ImageList" turns "<ImageList>" into "<>", so that tag no longer
				// matches the "<Image" start marker.
				String everySource = xmlSource.substring(x, y).replace("ImageList", "");
				System.out.println(cNews.getNum());
				this.getEveryNews(cNews,baseNews,everySource,baseUrl,shuliang);
			}
			else{
				break;
			}
       }
	}
	
	/**
	 * Each article starts from a clone of the page-level News, so fields set here do not leak into
	 * the next article.
	 */
	public void getEveryNews(cfgNews CNEWS,News baseNews,String everySource,String BASEURL,int shuliang){
		PictureInsert2Text pit = new PictureInsert2Text();
		News lastNews = null;
		try {
			 lastNews = baseNews.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		String baseUrl = BASEURL;
		cfgNews cNews =null;
		try {
			 cNews =  CNEWS.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		lastNews.setImageLocal("");
		lastNews.setNewsImageNum("0");
		lastNews.setUrlOflastImage("");
		
		// When "<Content>" is missing, indexOf returns -1 and xx becomes -1+9=8. Only the yy>0
		// test then guards the substring call.
		int xx = everySource.indexOf(filter.getTextTagX())+filter.getTextTagX().length();
		int yy = everySource.indexOf(filter.getTextTagY());
		if(xx > 0 && yy > 0){
			String newsText = everySource.substring(xx, yy);
			newsText = this.newsTextCut(newsText);
			lastNews.setNewsText(newsText);
			if(newsText.trim().equals("") || newsText == null){
				String msg = "获取新闻正文未成功，新闻正文为空："+baseUrl+cNews.getUrlxml();
				this.dni.setDownloadlog(this.dni.getDownloadlog()+"#"+msg);
				System.out.println(msg);
			}
		}
		
		xx = 0;
		yy = 0;
		// Each title found overwrites the previous one, so the last title in the chunk wins.
		while(true){
			xx = everySource.indexOf(filter.getTitleTagX(),xx+1);
			yy = everySource.indexOf(filter.getTitleTagY(),xx+1);
			if(xx>0&&yy>0){			
				String title = everySource.substring(xx+filter.getTitleTagX().length(), yy).replace("<![CDATA[", "").replace("]]>", "").trim();
				lastNews.setTitle(title);
			}else{
				break;
			}
		}
		xx = 0;
		yy = 0;
		int numOfImage =0;
		// The page image path ends in "/page.jpg", so "folder/page.jpg/3" becomes "folder/3", a
		// per-article folder.
		String XinwenTupianLujing = lastNews.getPageImageLocal()+"/"+shuliang;
		XinwenTupianLujing = XinwenTupianLujing.replace("/page.jpg", "");
		while(true){
			String lastImageUrl = null;
			xx = everySource.indexOf(filter.getImageTagX(),xx+1);
			yy = everySource.indexOf(filter.getImageTagY(),xx+1);
			if(xx>0&&yy>0){	
					
				// Keeps the text from "<Image" through ".jpg", then removes the `<Image Name="`
				// prefix to leave the relative image path.
				lastImageUrl = everySource.substring(xx,yy+filter.getImageTagY().length()).replace("<Image Name=\"", "").trim();
				urlconnector newsImageDownladrUrlconnector = new urlconnector();
				if(lastImageUrl !=null){
				
					// Files are named 0.jpg, 1.jpg and so on. numOfImage only advances when the
					// save reports re>0, so a failed download's number is reused by the next
					// image.
					int re = newsImageDownladrUrlconnector.getSaveImage(baseUrl+lastImageUrl, XinwenTupianLujing.replace("imagepage", "jt"), numOfImage+".jpg");
					if(re>0){
						// Drops the first two characters of the local path. The same trim is
						// applied to the page image path below.
						String imgLocal = (XinwenTupianLujing.replace("imagepage", "jt")+"/"+String.valueOf(numOfImage)+".jpg").substring(2);
						pit.addPic(imgLocal);
						lastNews.addImageLocal(imgLocal);
						lastNews.addImageNet(baseUrl+lastImageUrl);
						lastNews.setUrlOflastImage(baseUrl+lastImageUrl);
						numOfImage++;
				   }
				}
				lastNews.setNewsImageNum(String.valueOf(numOfImage));
			}else{
				break;
			}
		}//插入图片while
		lastNews.Convert();
		// The trim is applied only to paths longer than 5 characters.
		if(lastNews.getPageImageLocal().length()>5){
			lastNews.setPageImageLocal(lastNews.getPageImageLocal().substring(2));
		}
		// The collected picture markup is placed in front of the article text.
		lastNews.setNewsText(pit.getPic()+lastNews.getNewsText());
		lastNews.setWebSite(baseUrl);
		this.saveNews(lastNews);
		lastNews = null;
	}
	
	public void saveNews(News NEWS){
		News news = NEWS;
		// Text that is blank or exactly the marker string is discarded without saving.
		if(news.getNewsText().trim().equals("广告") || news.getNewsText().trim().equals("") || news.getNewsText().trim() == null){
			news=null;
			
		}else{
			try {
				this.dis.save(news,this.dni.getNewspaperconfig().getTableName().trim());
				news =null;
			 }
			catch(Exception e) {
				System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库..."+e.getMessage());
			}
		}	
	}


	public String newsTextCut(String NEWSTEXT){
		String newsText = NEWSTEXT;
		
		newsText = newsText.replace("<![CDATA[", "");
		newsText = newsText.replace("]]>", "");
		return newsText;
	}
	
	@Override
	public DownloadNodeImpl getDni() {
		return dni;
	}

	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		// Names the worker after the paper name and the issue date.
		this.setName(dni.getNewspapername()+":"+dni.getNewsDate());
	
	}
	/**
	 * Removes the 第 and 版 characters. String.replace never returns null, so only an empty result
	 * triggers the fallback, which inserts the current time in milliseconds in place of 第.
	 */
	private String routerProcesser(String url){
		String router=null;
		
		router=url.replace("第","").replace("版", "");
		if(router==null||(router!=null&&router.length()<=0)){
			router= String.valueOf(System.currentTimeMillis());
			String rou=url.replace("第",router).replace("版", "");
			return rou;
		} 
		return  router;
	}
	
}

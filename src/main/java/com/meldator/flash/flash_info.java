/*
 * Downloads one day's issue of a newspaper published as a Flash reader and stores each news item
 * it finds. run builds the issue URL from the node's date. getCfgInfo locates the swf and its
 * info.cfg, then parses page numbers, names, XML paths and image paths into cfgNews entries paired
 * by index. getXMLInfo fetches each page XML, saves the page image and cuts the XML into segments;
 * getEveryNews pulls text, title and images from each segment, and saveNews stores the result. The
 * steps share state through dni (flag, times, log) and the single filter instance, so dni must be
 * set before run.
 */
package com.meldator.flash;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.NewsGetter.PictureInsert2Text;
import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;
import com.meldator.urlstream.urlconnector;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class flash_info extends InterfaceOfInfoDowloader {
	/**
	 * Start and end markers used to slice page XML: cutX and cutY bound each news segment, and the
	 * other pairs bound the text, title and image path inside a segment.
	 */
	public class xmlFilter implements Cloneable, Serializable {
		private String titleTagX;
		private String titleTagY;
		private String imageTagX;
		private String imageTagY;
		private String textTagX;
		private String textTagY;
		private String cutX = "<IntroTitle";
		private String cutY = "<SoundList/>";
		public xmlFilter() {
			imageTagX = "<Image";
			imageTagY = ".jpg";
			textTagX = "<Content>";
			textTagY= "</Content>";
			titleTagX= "<Title>";
			titleTagY= "</Title>";
		};
	@Override
		public xmlFilter clone() throws CloneNotSupportedException {
		return (xmlFilter) super.clone();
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

	xmlFilter filter = new xmlFilter();
	Tools tool = new Tools();
	public void run() {
		Date date = new Date();
		// Marks the node as downloading and persists it before any network work; the downloaded
		// flag is persisted at the end even when getCfgInfo returns early.
		this.dni.setFlag("downloading");
		this.dni.setThreadStartTime(date.toLocaleString());		
		this.dns.udpate(this.dni);
		// Dashes and slashes are removed from the news date so it can fill the {linkdate}
		// placeholder of the page URL template.
		String urlDate=dni.getNewsDate().replace("-", "").replace("/", "");
		String url=this.dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", urlDate);
		this.getCfgInfo(url);
		Date dateEnd = new Date();
		this.dni.setThreadStopTime(dateEnd.toLocaleString());
		this.dni.setFlag("downloaded");	
		this.dns.udpate(this.dni);
	}
	/**
	 * The swf, cfg, XML and image paths are all appended directly to BASEURL, so it acts as the
	 * directory of the issue.
	 */
	public void getCfgInfo(String BASEURL) {	
		System.out.println("检查 cfg, 来自 " + BASEURL);
		String baseUrl = BASEURL;
		getFlashSource t = new getFlashSource();
		String strFlashData = "";
		String panduan = "";
		try {
			
			// On a fetch failure the URL and message are appended to the download log after a #
			// separator, and nothing more is parsed.
			panduan = tool.getContent(BASEURL, "utf-8");
		} catch (IOException e) {					
			e.printStackTrace();
			this.dni.setDownloadlog(this.dni.getDownloadlog()+"#"+BASEURL+" "+e.getMessage());
			return;
		}
		// index.swf wins when the page mentions both; if neither occurs, strFlashData stays empty
		// and findCFG returns an empty name.
		if (panduan.contains("index.swf")) {
			System.out.println("index.swf");
			 strFlashData = t.getFlashInfo(baseUrl+"index.swf");
		}else if (panduan.contains("main.swf")) {
			System.out.println("main.swf");
			strFlashData = t.getFlashInfo(baseUrl+"main.swf");
		}
		else {
			System.out.println("#################### 有错误   ");
		}
		
		String ccfg = null;
		int numOfXml = 0;
		ArrayList<cfgNews> cfgNewsList = new ArrayList<cfgNews>();
		ArrayList<String> exchange_pageNum = new ArrayList<String>();
		ArrayList<String> exchange_newsPageName = new ArrayList<String>();
		ArrayList<String> exchange_urlxml = new ArrayList<String>();
		ArrayList<String> exchange_urlimg = new ArrayList<String>();
		ccfg = this.findCFG(strFlashData);
		strFlashData = null;
		urlconnector urlcfg = new urlconnector();
		String code = null;
		code = urlcfg.getContent(baseUrl + ccfg);
		
		// Each Number attribute of 1 to 4 characters adds a page number, and numOfXml counts them.
		Pattern f1p = Pattern.compile("Number=\".{1,4}\"");
		Matcher f1m = f1p.matcher(code);
		while (f1m.find()) {
			exchange_pageNum.add(f1m.group().replace("Number=", "").replace("\"", "").trim());
			numOfXml++;
		}
		exchange_newsPageName =this.findPageName(code);
		exchange_urlxml =this.findPageXML(code);	
		Pattern f4p = Pattern.compile("Image=\".*?.jpg");
		Matcher f4m = f4p.matcher(code);
		while (f4m.find()) {
			exchange_urlimg.add(f4m.group().replace("Image=\"", "").trim());	
		}
		if (exchange_newsPageName == null || exchange_urlxml == null) {
			return;
		}
		// The four lists are paired by index, so only as many pages as the shortest list are
		// built; for example, 5 numbers, 5 names, 4 images and 5 XML paths yield 4 pages.
		numOfXml = Math.min(numOfXml, Math.min(exchange_newsPageName.size(), Math.min(exchange_urlimg.size(), exchange_urlxml.size())));
		for (int j = 0; j < numOfXml; j++) {
			cfgNews news = new cfgNews();
			news.setNum(exchange_pageNum.get(j));
			news.setTitle(exchange_newsPageName.get(j));
			news.setUrlima(exchange_urlimg.get(j));
			news.setUrlxml(exchange_urlxml.get(j));
			cfgNewsList.add(news);
		}
		// All entries are built before any page is fetched; each getXMLInfo call then downloads
		// one page and its news.
		for (int j = 0; j < numOfXml; j++) {
			cfgNews cnews = cfgNewsList.get(j);
			getXMLInfo(cnews, baseUrl);
		}
	}
	/**
	 * Returns the first info.cfg mention in the swf data, keeping its original case because the
	 * match is case-insensitive, or an empty string when there is none.
	 */
	public String findCFG(String strFlashData){
		String cfg = "";
		Pattern pCFG = Pattern.compile("info\\.cfg",Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
		Matcher mCFG = pCFG.matcher(strFlashData);
		System.out.println("------------------------");
		if (mCFG.find()) {
			return mCFG.group();
		} else {
			System.out.println("没有找见需求 cfg 文件错误");
		}
		return "";
	}
	public ArrayList<String> findPageName(String code){
		// The lazy match stops at the first XML after Name=, so Name="Front" XML="p1.xml" matches
		// Name="Front" XML, which becomes Front once the prefix, the XML word and the quotes are
		// removed. The dot does not cross line breaks.
		Pattern f2p = Pattern.compile("Name=.*?XML");
		ArrayList<String> pagename = new ArrayList<String>();
		Matcher f2m = f2p.matcher(code);
		while (f2m.find()) {			
			pagename.add(f2m.group().replace("Name=\"", "").replace("XML", "").replace("\"", "").trim());
		}
		if(pagename.size()>=1)return pagename;
		
		
		// Falls back to the Xml spelling only when the first pass found nothing, and returns null
		// when neither matches, which getCfgInfo treats as no pages.
		f2p = Pattern.compile("Name=.*?Xml");
		f2m = f2p.matcher(code);
		while (f2m.find()) {			
			pagename.add(f2m.group().replace("Name=\"", "").replace("Xml", "").replace("\"", "").trim());
		}
		if (pagename.size() >= 1)
			return pagename;
		else
			System.out.println("没有找到 pagename");
		return null;
	}
	
	public ArrayList<String> findPageXML(String code){
		ArrayList<String> XMLName = new ArrayList<String>();
		// Takes the value from XML=" up to the first xml preceded by any character, so
		// XML="p1.xml" gives p1.xml.
		Pattern f3p = Pattern.compile("XML=\".*?.xml");
		Matcher f3m = f3p.matcher(code);
		while (f3m.find()) {
			XMLName.add(f3m.group().replace("XML=\"", "").trim());	
		}
		if(XMLName.size()>=1)return XMLName;
		f3p = Pattern.compile("Xml=\".*?.xml");
		f3m = f3p.matcher(code);
		while (f3m.find()) {
			XMLName.add(f3m.group().replace("Xml=\"", "").trim());	
		}
		if (XMLName.size() >= 1)
			return XMLName;
		else
			System.out.println("没有找见 xml");
		return null;
	}
	public void getXMLInfo(cfgNews CNEWS, String BASEURL){
		System.out.println("检查  xml ");
		String baseUrl = BASEURL;	
		cfgNews cNews = null;
		try {
			cNews = (cfgNews) (CNEWS.clone());
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}		
		News baseNews = new News();
		urlconnector newscode = new urlconnector();		
		urlconnector downloadPageImage = new urlconnector();				
		String xmlSource = newscode.getContent(baseUrl + cNews.getUrlxml());		
		baseNews.setNewsPageName(cNews.getTitle());
		baseNews.setPageNum(cNews.getNum());
		baseNews.setNewspaperName(this.dni.getNewspaperconfig().getNewspapername());
		baseNews.setDate(this.dni.getNewsDate());
		String PageImageFolder = this.dni.getNewspaperconfig().getImageLujingMoban();
		// Fills {date} with the news date and replaces the literal {pageNum}/{webSite} with the
		// page number, giving the folder for this page's files.
		PageImageFolder = PageImageFolder.replace("{date}", this.dni.getNewsDate()).replace("{pageNum}/{webSite}", cNews.getNum());
		PageImageFolder=this.routerProcesser(PageImageFolder);
		// The page image is saved as page.jpg; getEveryNews later derives each item's image folder
		// from this path.
		downloadPageImage.getSaveImage(baseUrl+ cNews.getUrlima(), PageImageFolder, "page.jpg");
		baseNews.setPageImageLocal(PageImageFolder + "/page.jpg");
		baseNews.setPageImageNet(baseUrl+ cNews.getUrlima());
		int x = 0;
		int y = 0;
		int shuliang=0;
		while (true) {
			// Each search starts at x + 1, so the first pass begins at index 1 and later passes
			// move past the previous segment start. The loop ends once either marker is missing,
			// and shuliang numbers the segments from 1.
			x = xmlSource.indexOf(filter.getCutX(), x + 1);
			y = xmlSource.indexOf(filter.getCutY(), x + 1);
			if (x > 0 && y > 0) {
				shuliang++;//每新闻序号
				// The segment runs up to, but not including, the end marker; removing ImageList
				// keeps those tags from matching the <Image marker later.
				String everySource = xmlSource.substring(x, y).replace("ImageList", "");
				System.out.println(cNews.getNum());
				this.getEveryNews(cNews, baseNews, everySource, baseUrl,shuliang);
				continue;
			}
			break;
		}
	}
	public void getEveryNews(cfgNews CNEWS, News baseNews, String everySource,
			String BASEURL,int shuliang) {
		PictureInsert2Text pit = new PictureInsert2Text();
		News lastNews = null;
		try {
			lastNews = (News) (baseNews.clone());
		} catch (CloneNotSupportedException e) {			
			e.printStackTrace();
		}
		String baseUrl = BASEURL;
		cfgNews cNews = null;
		try {
			cNews = (cfgNews) (CNEWS.clone());
		} catch (CloneNotSupportedException e) {			
			e.printStackTrace();
		}
		// Image fields are reset before this segment's images are added.
		lastNews.setImageLocal("");
		lastNews.setNewsImageNum("0");
		lastNews.setUrlOflastImage("");
		// The text lies between the Content tags; the start index is moved past the opening tag,
		// and newsTextCut strips CDATA markers.
		int xx = everySource.indexOf(filter.getTextTagX()) + filter.getTextTagX().length();
		int yy = everySource.indexOf(filter.getTextTagY());
		if (xx > 0 && yy > 0) {
			String newsText = everySource.substring(xx, yy);
			newsText=this.newsTextCut(newsText);
			lastNews.setNewsText(newsText);
			// An empty body is only logged; the item is still processed, and saveNews then drops
			// it.
			if(newsText.trim().equals("")||newsText==null){
				String msg="获取新闻正文未成功，新闻正文为空："+baseUrl+ cNews.getUrlxml();
				this.dni.setDownloadlog(this.dni.getDownloadlog()+"#"+msg);
				System.out.println(msg);
			}
			
		}
		xx = 0;
		yy = 0;
		// Every Title pair in the segment is visited and each one overwrites the previous, so the
		// last title wins.
		while ((xx = everySource.indexOf(filter.getTitleTagX(),xx+1)) > 0
				&& (yy = everySource.indexOf(filter.getTitleTagY(),xx+1)) > 0) {			
			String title = everySource.substring(xx + filter.getTitleTagX().length(), yy).replace("<![CDATA[", "").replace("]]>", "").trim();
			lastNews.setTitle(title);			
		}
		xx = 0;
		yy = 0;
		int numOfImage = 0;
		// For page image path P/page.jpg and segment 3, this gives P/3, one folder per news item.
		String XinwenTupianLujing = lastNews.getPageImageLocal()+"/"+shuliang;
		XinwenTupianLujing = XinwenTupianLujing.replace("/page.jpg", "");		
		while((xx = everySource.indexOf(filter.getImageTagX(),xx+1))>0
				&&(yy = everySource.indexOf(filter.getImageTagY(),xx+1))>0){
			String lastImageUrl = null;
			// Takes the text from <Image through the end of .jpg and strips the Name prefix, so
			// <Image Name="p/a.jpg becomes p/a.jpg.
			lastImageUrl = everySource.substring(xx,
					yy + filter.getImageTagY().length())
					.replace("<Image Name=\"", "").trim();
			urlconnector newsImageDownladrUrlconnector = new urlconnector();
			if (lastImageUrl != null) {
				// Files go to the item folder with imagepage replaced by jt. numOfImage advances
				// only on a positive result, so the next image reuses a failed download's file
				// name and the count covers saved images only.
				int re = newsImageDownladrUrlconnector.getSaveImage(baseUrl+ lastImageUrl,XinwenTupianLujing.replace("imagepage", "jt"), numOfImage + ".jpg");
				if (re > 0) {
					// The stored local path drops its first two characters; the page image path
					// below does the same when it is longer than 5 characters.
					String imgLocal=(XinwenTupianLujing.replace("imagepage", "jt")+"/"+ numOfImage+ ".jpg").substring(2);
					pit.addPic(imgLocal);
					lastNews.addImageLocal(imgLocal);
					lastNews.addImageNet(baseUrl+ lastImageUrl);
					lastNews.setUrlOflastImage(baseUrl+ lastImageUrl);
					numOfImage++;
					
				}
			}
			lastNews.setNewsImageNum(String.valueOf(numOfImage));
		}
		lastNews.Convert();
		if(lastNews.getPageImageLocal().length()>5){
			lastNews.setPageImageLocal(lastNews.getPageImageLocal().substring(2));
		}
		// Whatever pit.getPic returns for the added images is placed before the text.
		lastNews.setNewsText(pit.getPic()+lastNews.getNewsText());
		lastNews.setWebSite(baseUrl);
		this.saveNews(lastNews);
		lastNews=null;
	}
	public void saveNews(News NEWS){
		News news=NEWS;
		// Items whose trimmed text is empty or exactly 广告 are not stored.
		if(news.getNewsText().trim().equals("广告")||news.getNewsText().trim().equals("")||news.getNewsText().trim()==null){
			news=null;
			return;
		}else{
			try {
				// Saves into the table named by the newspaper config; any exception is printed
				// with the site URL, and the download goes on.
				this.dis.save(news, this.dni.getNewspaperconfig().getTableName().trim());
				news=null;
			} catch (Exception e) {
				System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库..."+e.getMessage());
			}
		}
	}
	public String newsTextCut(String NEWSTEXT){
		String newsText=NEWSTEXT;
		newsText = newsText.replace("<![CDATA[", "");
		newsText = newsText.replace("]]>", "");
		return newsText;
	}
	@Override
	public DownloadNodeImpl getDni() {
		
		return this.dni;
	}
	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni=dni;
		// Names this downloader after the newspaper name and news date joined by a colon.
		this.setName(dni.getNewspapername()+":"+dni.getNewsDate());
	}
	/**
	 * Removes every 第 and 版 from the path. Only when that leaves nothing, as for 第版 alone, is 第
	 * replaced with the current time in milliseconds, so the folder name is not empty.
	 */
	private String routerProcesser(String url){
		String router=url.replace("第", "").replace("版", "");
		if(router==null||router.length()<=0){
			String a=String.valueOf(System.currentTimeMillis());
			String rou=url.replace("第", a).replace("版", "");
			return rou;
		}else{
			return router;
		}
	}
}

/*
 * Downloads one newspaper issue that is published as a Flash edition and stores each story in the
 * database. run() marks the download node as downloading, fills the issue URL template with the
 * news date and calls getCfgInfo, which reads main.swf to find the .cfg file listing every page.
 * Each page goes to getXMLInfo, which fetches the page XML and page image and cuts the XML into
 * story segments. getEveryNews pulls the text, title and images out of one segment and passes the
 * result to saveNews. The shared filter supplies every start and end marker used in the string
 * searches, and dni carries status and log text through the whole run.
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

public class flash_orignmain extends InterfaceOfInfoDowloader {

	/**
	 * @see InterfaceOfInfoDowloader

	 * 连接 数据库,记录共性内容,如 xml , picture ,cfg 的地址
	 */
	
	
	public class xmlFilter implements Cloneable, Serializable {		
		// xml source from which other url and text could be extract

		private String titleTagX;
		private String titleTagY;

		private String imageTagX;
		private String imageTagY;

		private String textTagX;

		private String textTagY;
		/**
		 * cutX and cutY bound one story inside a page XML: each story segment runs from an
		 * <IntroTitle> up to the next <SoundList/>.
		 */
		private String cutX = "<IntroTitle>";
		private String cutY = "<SoundList/>";

		/**
		 * The X field is the start marker and the Y field the end marker of each search; an image
		 * match runs from "<Image" up to and including ".jpg".
		 */
		public xmlFilter() {
			this.imageTagX = "<Image";
			this.imageTagY = ".jpg";

			this.textTagX = "<Content>";
			this.textTagY = "</Content>";

			this.titleTagX = "<Title>";
			this.titleTagY = "</Title>";
		}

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

	
	
	/**
	 * One filter instance is shared by every page and story of this downloader, so changing a
	 * marker through a setter affects all later parsing.
	 */
	xmlFilter filter = new xmlFilter();

	/**
	 * 开始下载某张报纸的所有的新闻：告诉 dns 开始下载，做好相关记录，
	 * 然后抓取，抓取完成后告诉 dns 抓取的情况，更新数据库。
	 */
	@Override
	public void run() {
		 
		// The node is saved twice, once before and once after getCfgInfo, so the stored flag shows
		// "downloading" for the whole time the pages are being fetched.
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// Dashes and slashes are dropped from the news date so it can fill the {linkdate} slot,
		// for example "2020-05-06" becomes "20200506".
		String urlDate = dni.getNewsDate().replace("-", "").replace("/", "");
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", urlDate);
		getCfgInfo(url);
 
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");

		dns.udpate(dni);
		 

	}

	/**
	 * 获取 主 flash 文件，明了cfg 文件名，然后下载之
	 * @param BASEURL
	 */
	public void getCfgInfo(String BASEURL) {
		System.out.println("检查 cfg, 来自 " + BASEURL);
		String baseUrl = BASEURL;
		
 
		
		// 1、下载 main.swf 流，返回 cfg 文件
		String urlString  = baseUrl + "main.swf";
		// main.swf is fetched from the issue base URL, so the URL built in run() must end with a
		// path separator.
		getFlashSource flashSource = new getFlashSource();

		String strFlashData = flashSource.getFlashInfo(urlString); 

		/*
		 * 以下实现 找出 *.cfg 流
		 */

		String ccfg = null;
		int numOfXml = 0;

		ArrayList<cfgNews> cfgNewsList = new ArrayList<cfgNews>(); // 用于存放全部版面

		ArrayList<String> exchange_pageNum = new ArrayList<String>();
		ArrayList<String> exchange_newsPageName = new ArrayList<String>();
		ArrayList<String> exchange_urlxml = new ArrayList<String>();
		ArrayList<String> exchange_urlimg = new ArrayList<String>();

		// The pattern takes the 32 characters before ".cfg", so only cfg names with exactly 32
		// characters before the extension are found; when several match, the loop keeps the last
		// one.
		Pattern pCFG = Pattern.compile(".{32}\\.cfg",
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE); // cfg
		Matcher mCFG = pCFG.matcher(strFlashData);

		if (!mCFG.find()) {
			System.out.println("没找到 需求。");
		} else {
			// 取最后一个匹配的 cfg 文件名
			do {
				System.out.println("cfg-->" + mCFG.group());
				ccfg = mCFG.group();
			} while (mCFG.find());
		}

		strFlashData = null;

		urlconnector urlcfg = new urlconnector();

		String code = null;
		// The cfg file is fetched relative to the same base URL, and its text is searched with
		// four independent patterns below.
		code = urlcfg.getContent(baseUrl + ccfg);

		/*
		 * 从 cfg 中解析出 xml 等配置文件 --------------------------------------------------------------
		 */

		// 找到 各版面的第几版 Number="01"
		Pattern f1p = Pattern.compile("Number=\".{1,4}\"");
		Matcher f1m = f1p.matcher(code);
		// --------------------------------------------------------------

		// 找到 各版面的名称 Name="X0101XML"
		Pattern f2p = Pattern.compile("Name=.*?XML");
		Matcher f2m = f2p.matcher(code);
		// --------------------------------------------------------------

		// 找到 各版面配置文件的 url
		Pattern f3p = Pattern.compile("XML=\".*?.xml");
		Matcher f3m = f3p.matcher(code);
		// --------------------------------------------------------------

		// 找到 各版面的封面图片 url
		Pattern f4p = Pattern.compile("Image=\".*?.jpg");
		Matcher f4m = f4p.matcher(code);

		// numOfXml counts the Number entries only, so it sets how many pages are built and
		// processed.
		while (f1m.find()) {
			exchange_pageNum.add(f1m.group().replace("Number=", "")
					.replace("\"", "").trim());
			
			System.out.println(
			f1m.group().replace("Number=", "")
			.replace("\"", "").trim()
			);
			
			numOfXml++;
		}
		// For example Name="X0101XML" loses the Name=" prefix, every "XML" and the quote, which
		// leaves X0101.
		while (f2m.find()) {
			exchange_newsPageName.add(f2m.group().replace("Name=\"", "")
					.replace("XML", "").replace("\"", "").trim());
			
			System.out.println(
			f2m.group().replace("Name=\"", "")
			.replace("XML", "").replace("\"", "").trim()
			);

		}
		while (f3m.find()) {
			exchange_urlxml.add(f3m.group().replace("XML=\"", "").trim());
			System.out.println(
					f3m.group().replace("XML=\"", "").trim()
					);
		}

		while (f4m.find()) {
			exchange_urlimg.add(f4m.group().replace("Image=\"", "").trim());
			
			System.out.println(
					f4m.group().replace("Image=\"", "").trim()
					);

		}

		/*
		 * 将内容转移到 cfgNewsList
		 */
		for (int j = 0; j < numOfXml; j++) {
			// The four lists are paired by position, so the cfg must list Number, Name, XML and
			// Image entries in the same page order, with at least as many of each as there are
			// Number entries.
			cfgNews news = new cfgNews();
			news.setNum(exchange_pageNum.get(j));
			news.setTitle(exchange_newsPageName.get(j));
			news.setUrlima(exchange_urlimg.get(j));
			news.setUrlxml(exchange_urlxml.get(j));

			cfgNewsList.add(news);
		}

		/**
		 * 现在开始准备对每版的新闻下载了！
		 */
		
		// 1、对每版xml下载，其实就是每版的xml，其他信息可以忽略
		for (int j = 0; j < numOfXml; j++) {
			cfgNews cnews = cfgNewsList.get(j);
			getXMLInfo(cnews, baseUrl);
		}
	}

	/**
		 * 	对xml进行解析 ,，再执行解析流程
		 * @see filter
		 * @param CNEWS 代表 每个版面
		 * @param BASEURL
		 */
	public void getXMLInfo(cfgNews CNEWS, String BASEURL) {
		System.out.println("检查  xml ");

		String baseUrl = BASEURL;

		cfgNews cNews = null;

		try {
			// The page record is cloned, so the parsing below works on its own copy of the
			// cfgNews.
			cNews = CNEWS.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		News baseNews = new News();

		urlconnector newscode = new urlconnector();
		urlconnector downloadPageImage = new urlconnector();

		// The page XML path from the cfg is relative and is joined to the base URL.
		String xmlSource = newscode.getContent(baseUrl + cNews.getUrlxml());

		// 配置baseNews
		baseNews.setNewsPageName(cNews.getTitle());
		baseNews.setPageNum(cNews.getNum());
		baseNews.setNewspaperName(dni.getNewspaperconfig().getNewspapername()); 
		baseNews.setDate(dni.getNewsDate());

		// The folder template gets the news date in {date} and the page number in place of
		// "{pageNum}/{webSite}", and routerProcesser then removes the characters 第 and 版.
		String PageImageFolder = dni.getNewspaperconfig().getImageLujingMoban();
		// 用日期和版号填充图片目录模板
		PageImageFolder = PageImageFolder.replace("{date}",dni.getNewsDate()).replace("{pageNum}/{webSite}", cNews.getNum());
		PageImageFolder = routerProcesser(PageImageFolder); 
		downloadPageImage.getSaveImage(baseUrl + cNews.getUrlima(),
				PageImageFolder, "page.jpg");
		
		// The local page image path is stored with "/page.jpg" appended; getEveryNews later strips
		// that suffix to build each story's image folder.
		baseNews.setPageImageLocal(PageImageFolder+"/page.jpg");// 配置完成
		
		baseNews.setPageImageNet(baseUrl + cNews.getUrlima());

		/*
		 * 第一步，解析 xml 里面的所有 图片列表和新闻列表
		 */
		// 找到xml里面的ImageList
		int x = 0;
		int y = 0;

		int shuliang = 0; // 这是指每个版面的第几条新闻

		while (true) { // 找出 xml 里面的全部 ImageList ===> 出其中的一条新闻

			// The search starts at x + 1, so the first pass starts at index 1 and each later pass
			// finds the next start marker after the previous one; the end marker is looked up
			// after that start.
			x = xmlSource.indexOf(filter.getCutX(), x + 1);// 找到起始点
			y = xmlSource.indexOf(filter.getCutY(), x + 1);// 找到终点

			// The loop ends when either marker is missing, and shuliang numbers the stories 1, 2,
			// 3 in the order they appear.
			if (x > 0 && y > 0) {
				shuliang++;
				// The segment keeps the opening <IntroTitle> and stops just before <SoundList/>.
				String everySource = xmlSource.substring(x, y);
				everySource = everySource.replace("ImageList", ""); // 去掉关键字 ImageList
				System.out.println(cNews.getNum());
				getEveryNews(cNews,baseNews,everySource,baseUrl, shuliang);			
			} else {
				break; //从这里跳出循环的
			}
		}
	}

	/**
	 * 解析每条新闻, 存储 至数据库
	 * @param CNEWS
	 * @param baseNews, 此新闻已经解析好 
	 * @param everySource
	 * @param BASEURL 是 哪个网站？
	 * @param shuliang, 序号用于建立目录
	 */
	public void getEveryNews(cfgNews CNEWS,News baseNews,String everySource, String BASEURL,int shuliang)
	{
		
		PictureInsert2Text pit = new PictureInsert2Text(); // 文字与图片的游标
		News lastNews = null; 

		try {
			lastNews = baseNews.clone();
		} catch (CloneNotSupportedException e1) {

			e1.printStackTrace();
		}

		String baseUrl = BASEURL;
		cfgNews cNews = null;
		
		try {
			cNews = CNEWS.clone();
		} catch (CloneNotSupportedException e1) {

			e1.printStackTrace();
		}
		
		// Image fields are cleared because the clone takes them from the page-level baseNews, and
		// each story collects its own images.
		lastNews.setImageLocal("");
		lastNews.setNewsImageNum("0");
		lastNews.setUrlOflastImage("");
		
		//xx每条新闻的文章内容
		int xx = everySource.indexOf(filter.getTextTagX()) + filter.getTextTagX().length();//得到位置
		// xx points just past "<Content>", so the substring is the story body without its tags.
		int yy = everySource.indexOf(filter.getTextTagY());
		if(xx>0&&yy>0){
			String newsText = everySource.substring(xx , yy);
			newsText = newsTextCut(newsText); 
			lastNews.setNewsText(newsText);
			// An empty body is only logged, appended to the node's download log with a '#'
			// separator; saveNews later drops the story.
			if (newsText.trim().equals("")||(newsText==null))
			{
				String msg = "获取新闻正文未成功，新闻正文为空："+ baseUrl + cNews.getUrlxml();
				dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);
				System.out.println(msg);
			}
			
			 
		}
		
		
		xx=0;yy=0;
		 while(true){
			 // Every title pair found overwrites the previous one, so the last <Title> in the
			 // segment becomes the story title, with its CDATA wrapper removed.
			 xx = everySource.indexOf(filter.getTitleTagX(),xx+1);
			  yy = everySource.indexOf(filter.getTitleTagY(),xx+1);
			  if(xx > 0&&yy>0){
				  String title = everySource.substring(xx+filter.getTitleTagX().length(), yy).replace("<![CDATA[", "").replace("]]>", "").trim();			      
				  lastNews.setTitle(title);
			  }else{
				  break;
			  }
			  
		  }

		
		xx=0;yy=0;
		int numOfImage =0;
		
		String XinwenTupianLujing = lastNews.getPageImageLocal()
		+ "/" + shuliang;
		// For example a page image path "A/page.jpg" with story 3 gives "A/page.jpg/3", which
		// becomes "A/3", so each story gets its own folder under the page folder.
		XinwenTupianLujing=XinwenTupianLujing.replace("/page.jpg", "");
		
		while(true){
			String lastImageUrl = null;//保存每张图片的url
			xx = everySource.indexOf(filter.getImageTagX(), xx+1);
			yy = everySource.indexOf(filter.getImageTagY(), xx+1);
			if(xx > 0 && yy > 0) {
				// The match runs from "<Image" through ".jpg"; removing the <Image Name=" prefix
				// leaves the relative image path, such as pic/a.jpg.
				lastImageUrl = everySource.substring(xx, yy+filter.getImageTagY().length()).replace("<Image Name=\"", "").trim();
				//下载图片 
				urlconnector newsImageDownladrUrlconnector = new urlconnector();
				if(lastImageUrl!=null)
				{
				 // Images go into the story folder with "imagepage" replaced by "jt", named by
				 // count: 0.jpg, 1.jpg and so on.
				 int re =	newsImageDownladrUrlconnector.getSaveImage(baseUrl+lastImageUrl,XinwenTupianLujing.replace("imagepage", "jt"), numOfImage+".jpg");
					
					if (re > 0)
					{
						// The stored local path drops its first two characters, so it is kept
						// relative to a shorter root than the folder used for saving.
						String imgLocal = (XinwenTupianLujing.replace("imagepage", "jt") +"/" +String.valueOf(numOfImage)+".jpg").substring(2);		
						pit.addPic(imgLocal); //添加图片地址
						lastNews.addImageLocal(imgLocal);
						lastNews.addImageNet(baseUrl +lastImageUrl);	
						lastNews.setUrlOflastImage(baseUrl +lastImageUrl);	 
						// The counter rises only on a successful save, so file names stay
						// consecutive even when a download fails.
						numOfImage +=1;
					}
								 										
				}
				
			} else {
				break;
			}
			
			// The image count is refreshed after every image match, so it equals the number of
			// images saved so far.
			lastNews.setNewsImageNum(String.valueOf(numOfImage));
			
			
		}
		
		lastNews.Convert();//将list转成字符串
		
		// Paths of six characters or more lose their first two characters, the same trim used for
		// each image path above.
		if(lastNews.getPageImageLocal().length()>5)lastNews.setPageImageLocal(lastNews.getPageImageLocal().substring(2));
			
		
		// The image markup gathered by pit is placed before the body text.
		lastNews.setNewsText(pit.getPic() + lastNews.getNewsText());// 让文字与图片交错
		
		
		lastNews.setWebSite(baseUrl);

		saveNews(lastNews); //新闻保存

		lastNews = null;

	}
	
	
	public void saveNews(News NEWS) {
		News news = NEWS;

		// Stories whose body is empty or exactly "广告" are not saved.
		if (news.getNewsText().trim().equals("广告") || (news.getNewsText().trim().equals("")) || (news.getNewsText().trim()==null))
		{
			news = null;
			return; //如果是广告，则不保存
		}
		
		try {
			// The table name comes from the newspaper config and is trimmed before use.
			dis.save(news, dni.getNewspaperconfig().getTableName().trim());
			news = null;
		}
	
		catch (Exception e) {
			// Any save error is caught and printed, so one failing story does not stop the
			// remaining stories or pages.
			System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库..."+e.getMessage());				
			
		}
		
		
			return;
		
		
	}
	
/**
 * @param NEWSTEXT  注意不要去掉 <P></P> 
 * @return
 */
public String newsTextCut(String NEWSTEXT)
{
    String newsText = NEWSTEXT;
	
	// Only the CDATA markers are removed; HTML such as <P></P> inside the body is kept.
	newsText = newsText.replace("<![CDATA[", "");
	newsText =newsText.replace("]]>", "");
	
		
	
	    return newsText;
}

	
	@Override	
	public DownloadNodeImpl getDni() {
		return dni;
	}
	
	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		// The name is set to "newspapername:date" so each download can be told apart by name.
		this.setName(dni.getNewspapername() +":" + dni.getNewsDate());
	}
	
	private String routerProcesser(String url){
		
		
		// Example: "第" and "版" are removed, so "img/第01版" becomes "img/01".
		String router = url.replace("第","").replace("版","");  
		if(router.length() > 0 && router != null){		
			return router;
		}
		else{
			// Only when removing them leaves nothing is "第" replaced by the current time in
			// milliseconds, so a template of just "第版" becomes a millisecond number.
			String millis = String.valueOf(System.currentTimeMillis());
			String rou =  url.replace("第",millis).replace("版","");
			return rou;
		}


	}
}

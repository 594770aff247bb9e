/*
 * Downloads one newspaper issue published as a Flash edition and stores its articles. run marks
 * the inherited download node as downloading, builds the issue base URL from the configured
 * template, and calls getCfgInfo. getCfgInfo reads main.swf to find a .cfg file name, then
 * regex-parses that file into one cfgNews per page. getXMLInfo saves each page image and cuts the
 * page XML into article fragments. getEveryNews fills a clone of the page-level News with text,
 * title and pictures, and saveNews hands it to the inherited saver.
 */
package com.meldator.newsbakFlash;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.flash.cfgNews;
import com.meldator.flash.getFlashSource;
import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.pojo.News;
import com.meldator.urlstream.urlconnector;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class flashDowloader extends InterfaceOfInfoDowloader {

	/**
	 * One shared set of tags for the whole downloader; its start and end markers decide where
	 * articles, titles, text and image names are cut in every page XML.
	 */
	xmlFilter filter = new xmlFilter();	//切割XML的碎片标签

	@Override
	public void run() { 
		
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		
		// Separators are dropped, so a date in yyyy-MM-dd form becomes yyyyMMdd before it fills
		// {linkdate}.
		String downdate = dni.getNewsDate().replace("-", "").replace("/", "").trim();
		// getCfgInfo appends "main.swf" and the cfg name directly to this URL, so the template
		// must produce a URL ending in a path separator.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}",downdate);
		
		getCfgInfo(url);
		
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		// The node is written a second time so its stored record goes from downloading to
		// downloaded with both times set.
		dns.udpate(dni);
    	}
	
	 public void getCfgInfo(String BASEURL) {
		// 第一级 爬虫程序。
		 System.out.println("开始获取cfg信息....："+BASEURL);
		 String baseUrl = BASEURL;
		String urlString = baseUrl+"main.swf";
		System.out.println("### 将要下载的 ："+baseUrl);
		getFlashSource t = new getFlashSource();
		String strFlashData = t.getFlashInfo(urlString);
		String ccfg = null;

		int numOfXml = 0;

		ArrayList<cfgNews> cfgNewsList = new ArrayList<cfgNews>();
		ArrayList<String> exchange_pageNum = new ArrayList<String>(); // 存放每版的期数
		ArrayList<String> exchange_newsPageName = new ArrayList<String>(); // 新闻版名
		ArrayList<String> exchange_urlxml = new ArrayList<String>(); // 新闻版对应的XML的地址
		ArrayList<String> exchange_urlimg = new ArrayList<String>(); // 对应版的大图地址

		// Matches any 32 characters followed by ".cfg"; DOTALL lets those characters include line
		// breaks in the SWF text.
		Pattern pCFG = Pattern.compile(".{32}\\.cfg", Pattern.CASE_INSENSITIVE | Pattern.DOTALL); // 通过bm2b85e54981fff767c01018691d8cffb1.cfg的形式获得对应cgf的文件名
		Matcher mCFG = pCFG.matcher(strFlashData);
		if (!mCFG.find()) {
			System.out.println("没找到 需求。");
		}
		// The first find only reports that nothing matched; reset rewinds, and the loop keeps the
		// last match, so with several .cfg names the final one is used. With none, ccfg stays
		// null.
		mCFG.reset();
		while (mCFG.find()) {
			ccfg = mCFG.group();
		}
		strFlashData = null;
		urlconnector urlcfg = new urlconnector();
		String code = null;
		code = urlcfg.getContent(baseUrl + ccfg);// 利用url技术将相应的cfg中的文本获取
		/*
		 * 第一，正则获取XML的位置
		 * */
		Pattern f1p = Pattern.compile("Number=\"(.{1,5})\"");
		Matcher f1m = f1p.matcher(code);
		// numOfXml counts Number attributes and alone bounds both later loops, so each of the
		// other three lists must hold at least as many matches or get(j) throws
		// IndexOutOfBoundsException.
		while (f1m.find()) {
			exchange_pageNum.add(f1m.group().replace("Number=", "")
					.replace("\"", "").trim());
			numOfXml++;
		}

		Pattern f2p = Pattern.compile("Name=(.{1,60})XML=");
		Matcher f2m = f2p.matcher(code);
		// For Name="A1" XML=..., the group is Name="A1" XML=, and the replaces and trim reduce it
		// to A1.
		while (f2m.find()) {
			exchange_newsPageName.add(f2m.group().replace("Name=\"", "")
					.replace("XML=", "").replace("\"", "").trim());
		}

		Pattern f3p = Pattern.compile("XML=\"(.{10,60}).xml");
		Matcher f3m = f3p.matcher(code);
		// The dot before xml is unescaped and matches any character; XML="xml/page01.xml yields
		// xml/page01.xml.
		while (f3m.find()) {
			exchange_urlxml.add(f3m.group().replace("XML=\"", "").trim());
		}

		Pattern f4p = Pattern.compile("Image=\"(.{1,50}).jpg");
		Matcher f4m = f4p.matcher(code);
		while (f4m.find()) {
			exchange_urlimg.add(f4m.group().replace("Image=\"", "").trim());
		}

		// Entries are paired by position, so the j-th number, name, image and XML path are taken
		// to belong to the same page.
		for (int j = 0; j < numOfXml; j++) { // 将查寻一级精查到的版面信息 填入cfgNews中，，形成链表
												// 一次循环为一个cfgNews对象生成并赋值
			cfgNews news = new cfgNews();
			news.setNum(exchange_pageNum.get(j));
			news.setTitle(exchange_newsPageName.get(j));
			news.setUrlima(exchange_urlimg.get(j));
			news.setUrlxml(exchange_urlxml.get(j));
			cfgNewsList.add(news);
		}
		
		for (int j=0;j <numOfXml;j++) {
			cfgNews cnews = cfgNewsList.get(j);
			getXMLInfo(cnews,baseUrl);
		}
	}

	public void getXMLInfo(cfgNews CNEWS,String BASEURL) { 
		System.out.println("开始获取xml信息....");
		String baseUrl = BASEURL;
		cfgNews cNews =CNEWS;							

		News baseNews = new News();
		urlconnector newscode = new urlconnector();
		urlconnector downloadPageImage = new urlconnector();
		String xmlSource = newscode.getContent(baseUrl + cNews.getUrlxml());
		baseNews.setNewsPageName(cNews.getTitle());
		baseNews.setPageNum(cNews.getNum());
		baseNews.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
		String PageImageFolder = dni.getNewspaperconfig().getImageLujingMoban();
		// {date} gets the date with "-" turned into "/", and the literal "{pageNum}/{webSite}" is
		// replaced by the page number, so a template like ./img/{date}/{pageNum}/{webSite} yields
		// ./img/yyyy/MM/dd/01.
		PageImageFolder = PageImageFolder.replace("{date}",dni.getNewsDate().replace("-", "/").replace("/", "/").trim()).replace("{pageNum}/{webSite}",cNews.getNum());
		PageImageFolder=routerProcesser(PageImageFolder);
		//保存版面图到相应的文件夹中
		downloadPageImage.getSaveImage(baseUrl + cNews.getUrlima(),PageImageFolder, "page.jpg");
		baseNews.setPageImageLocal(PageImageFolder + "/page.jpg");
		
		// 定义后面循环翻页的定位点
		int x = 0;
		int y = 0;
		int shuliang = 0;

		while (true) {
			// Searching from x + 1 with x starting at 0 means a marker at index 0 is never used.
			// Each fragment runs from an <IntroTitle> to the next <SoundList/>. Removing
			// "ImageList" keeps the later "<Image" search from matching <ImageList> tags.
			x = xmlSource.indexOf(filter.getCutX(), x + 1);//先找到一段连续的源码，一篇新闻一段。
			y = xmlSource.indexOf(filter.getCutY(), x + 1);
			if (x > 0 && y > 0) {
				shuliang++;
				String everySource = xmlSource.substring(x,y).replace("ImageList", "");// 得到每个新闻的源码
				// shuliang is the 1-based article index within the page and becomes that article's
				// image subfolder name.
				getEveryNews(cNews,baseNews,everySource, baseUrl,shuliang);// 解算每个新闻
			} else
				break;

		}
	}
	
	/*
	 * 拆解每个新闻配置文件
	 * */
	public void getEveryNews(cfgNews CNEWS,News  baseNews,String everySource,String BASEURL,int shuliang){
		System.out.println("开始获取每个新闻的正文..："+BASEURL);
		String baseUrl = BASEURL;
		News lastNews = null;
		try {
			// Cloning gives each article its own copy of the page-level fields; if cloning throws,
			// lastNews stays null and the next setter throws NullPointerException.
			lastNews=(News) baseNews.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		cfgNews cNews=CNEWS;
		
		lastNews.setImageLocal("");
		lastNews.setNewsImageNum("0");
		lastNews.setUrlOflastImage(null);
		int xx=0;
		int yy=0;
		
			   // 解析正文
				xx = everySource.indexOf(filter.getTextTagX())+filter.getTextTagX().length(); // 解析<Content>标签中的正文
				yy = everySource.indexOf(filter.getTextTagY());
				if (xx > 0 && yy > 0) {
					String newsText = everySource.substring(xx, yy);
					newsText=newsTextCut(newsText);//解析后的结果；
					lastNews.setNewsText(newsText); // 得到新闻正文
					// An empty body is appended to the node's download log after a "#" separator;
					// the article is still processed and saveNews drops it.
					if(newsText.trim().equals("")||newsText==null){
						String msg="获取新闻正文未成功，新闻正文为空："+baseUrl + cNews.getUrlxml();
						dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);
						System.out.println(msg);
					}
				}
		

			//匹配标题
				xx = 0;
				yy = 0;
				// Every Title pair is visited and each overwrites the last, so the final title in
				// the fragment wins.
				while (true) {
					xx = everySource.indexOf(filter.getTitleTagX(),xx + 1);
					yy = everySource.indexOf(filter.getTitleTagY(),xx + 1);
					if (xx > 0 && yy > 0) {
						String title = everySource.substring(xx+ filter.getTitleTagX().length(),yy)
								.replace("<![CDATA[", "")
								.replace("]]>", "").trim();
						lastNews.setTitle(title);
					} else{
						break;
					}
				}
				System.out.println("没有  标题。");

			//匹配图片
					xx = 0;
					yy = 0;
					int numOfImage = 0; // 用于统计图片的张数
					String XinwenTupianLujing = lastNews.getPageImageLocal()+"/"+shuliang;
					// A page path ending in /01/page.jpg with article 3 gives the folder /01/3.
					XinwenTupianLujing=XinwenTupianLujing.replace("/page.jpg", "");
					while (true) {
						String lastImageUrl = null; // 放置新闻小图
						xx = everySource.indexOf(filter.getImageTagX(),xx + 1);// 找到以"<Image
						yy = everySource.indexOf(filter.getImageTagY(),xx + 1);
						if (xx > 0 && yy > 0) {
							// The span runs from "<Image" through ".jpg"; removing the prefix
							// turns <Image Name="pic/a.jpg into pic/a.jpg.
							lastImageUrl = everySource.substring(xx,yy+filter.getImageTagY().length())
									.replace("<Image Name=\"", "").trim();
							
							//保存新闻图片
							urlconnector newsImageDownladrUrlconnector = new urlconnector();
							if(lastImageUrl!=null){
									// Files are named 0.jpg, 1.jpg and so on, and numOfImage
									// advances only when getSaveImage returns a positive value.
									int re=newsImageDownladrUrlconnector.getSaveImage(baseUrl+ lastImageUrl,XinwenTupianLujing, numOfImage + ".jpg");
									if(re>0){
										// The first two characters of the path are dropped, such
										// as a leading "./". Paths are joined with ";", so the
										// stored list starts with ";" because ImageLocal was reset
										// to "".
										String imageLocal = (XinwenTupianLujing+"/"+numOfImage+".jpg").trim().substring(2);
										System.out.println("###############"+imageLocal);
										lastNews.setImageLocal(lastNews.getImageLocal()+";"+imageLocal);
										lastNews.setUrlOflastImage(baseUrl+lastImageUrl);
										numOfImage += 1;
									}
							}
							lastNews.setNewsImageNum(String.valueOf(numOfImage));
						} else {
							break;
						}
					}
					
			//正文完成，新闻发布网址等，base日志
				lastNews.setDate(dni.getNewsDate().replace("-", "/").replace("/", "/").trim());
					
				if(lastNews.getPageImageLocal()!=""){
					// The page image path gets the same two-character trim as the article image
					// paths.
					lastNews.setPageImageLocal(lastNews.getPageImageLocal().substring(2,lastNews.getPageImageLocal().length()));
				}	
				lastNews.setWebSite(baseUrl);
				saveNews(lastNews);
				lastNews=null;//保持垃圾回收，回收空间。
	}
	
	public void saveNews(News NEWS){
		News news=NEWS;
		//进行过滤，如果为广告，或者为新闻内容为空，则不加入数据库
		if (news.getNewsText().trim().equals("广告") || news.getNewsText().trim().equals("") || news.getNewsText().trim()== null) {
				news=null;
		}else{
			//执行保存任务
			try {
				// Any exception from Convert or save is caught and printed, so one failing article
				// does not stop the rest of the page.
				news.Convert();
				dis.save(news,dni.getNewspaperconfig().getTableName().trim());
				news=null;
			} catch (Exception e) {
			System.out.println("数据库中已经存在"+ news.getWebSite()+ " 不再插入数据库..."+e.getMessage());
			e.printStackTrace();
			}
		}
	}

	/**对新闻体进行后处理，在flash中只有剪切<content>这样的文本*/	
	public String newsTextCut(String NEWSTEXT){
		String newsText = NEWSTEXT;
		newsText = newsText.replace("<![CDATA[", "");
		newsText = newsText.replace("]]>", "");
		return newsText;
	}
	
	public class xmlFilter{
		private  String titleTagX ;
		private  String titleTagY ;
		private  String imageTagX;
		private  String imageTagY;
		private  String textTagX;
		private  String textTagY;
		private  String cutX = "<IntroTitle>";
		private  String cutY = "<SoundList/>";
	
		public xmlFilter(){
			imageTagX = "<Image";
			// Image names are cut at ".jpg", so only JPEG references are picked up.
			imageTagY = ".jpg";
			textTagX = "<Content>";
			textTagY = "</Content>";
			titleTagX = "<Title>";
			titleTagY = "</Title>";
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

	@Override
	public DownloadNodeImpl getDni() {
		return dni;
	}

	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		// The name combines newspaper name and news date, as in name:date.
		this.setName(dni.getNewspapername()+":"+dni.getNewsDate());
	}
	
	/**路径处理器，目前原样返回路径*/
	private String routerProcesser(String url){
		return url;
	}

}

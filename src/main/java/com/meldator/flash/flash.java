/*
 * Downloads one newspaper issue for one date. run marks the inherited dni node as downloading,
 * builds the front page URL from its date and passes it to getCfgInfo. getCfgInfo finds the Flash
 * file the page links to, takes a .cfg name from the Flash data, and reads page numbers, names,
 * XML paths and image paths from the cfg by regex, pairing them by index. getXMLInfo fetches each
 * page's XML, saves the page image and cuts the XML into article blocks. getEveryNews turns each
 * block into one News with its images, and saveNews stores it, while dni carries config, status
 * and the download log throughout.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class flash extends InterfaceOfInfoDowloader {

	/**
	 * Start and end markers used with indexOf to slice page XML: cutX and cutY bound one article
	 * block, and the title, text and image pairs are then searched inside that block, the X marker
	 * starting a search and the Y marker ending it.
	 */
	class xmlFilter implements Cloneable, Serializable {

		private String titleTagX;
		private String titleTagY;

		private String imageTagX;
		private String imageTagY;

		private String textTagX;
		private String textTagY;

		private String cutX = "<IntroTitle";
		private String cutY = "<SoundList/>";
		
		public xmlFilter () {
			this.imageTagX="<Image";
			// The image end marker is the extension rather than a closing tag, so a matched image
			// path keeps ".jpg".
			this.imageTagY=".jpg";
			this.textTagX="<Content>";
			this.textTagY="</Content>";
			this.titleTagX="<Title>";
			this.titleTagY="</Title>";
		}

		@Override
		public xmlFilter clone() throws CloneNotSupportedException {
			return(xmlFilter) super.clone();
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
	 * One filter instance serves every page and article this thread processes.
	 */
	xmlFilter filter = new xmlFilter();

	Tools tool = new Tools();

	// 线程启动后的入口
	@Override
	public void run() {

		System.out.println("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");

		java.util.Date date = new java.util.Date();
		// The node is updated to downloading before any fetch, and only updated to downloaded
		// after getCfgInfo returns, since the whole issue is processed synchronously inside it.
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);// 线程启动，修改状态

		// Strips - and / so the date is digits only before it replaces {linkdate} in the
		// configured URL.
		String urlDate = dni.getNewsDate().replace("-", "").replace("/", "");
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", urlDate);

		getCfgInfo(url);// 从cfg开始处理根据线程赋予的信息

		java.util.Date dateEnd = new java.util.Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

	// 入口：获得配置信息（cfg）

	public void getCfgInfo(String BASEURL) {

		System.out.println("检查 cfg, 来自 " + BASEURL);
		String baseUrl = BASEURL;

		getFlashSource t = new getFlashSource();
		String strFlashData = "";

		String panduan = "";
		// If the fetch fails the exception is printed and panduan stays empty, so neither swf name
		// matches, strFlashData stays "" and findCFG returns "".
		try {
			panduan = tool.getContent(BASEURL, "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// index.swf is checked first, so a page mentioning both uses index.swf; names are appended
		// directly to baseUrl, so it must already end with a path separator.
		if (panduan.contains("index.swf")) {
			System.out.println("index.swf");
			strFlashData = t.getFlashInfo(baseUrl + "index.swf");
		} else {
			if (panduan.contains("main.swf")) {
				System.out.println("main.swf");
				strFlashData = t.getFlashInfo(baseUrl + "main.swf");
			} else {
				System.out.println("#################### 有错误   ");
			}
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

		// 获取cfg文件内容，正则匹配后设置cfgNewsList 对象
		urlconnector urlcfg = new urlconnector();
		String code = null;

		code = urlcfg.getContent(baseUrl + ccfg);

		// Each Number="..." value of one to four characters becomes a page number and counts one
		// candidate page.
		Pattern f1p = Pattern.compile("Number=\".{1,4}\"");
		Matcher f1m = f1p.matcher(code);

		while (f1m.find()) {
			exchange_pageNum.add(f1m.group().replace("Number=", "")
					.replace("\"", "").trim());
			numOfXml++;
		}

		// 获取pageName信息
		exchange_newsPageName = findPageName(code);

		// 获取URL
		exchange_urlxml = findPageXML(code);

		// Lazily matches up to the first "jpg" after any character, then drops the Image=" prefix,
		// leaving a relative image path.
		Pattern f4p = Pattern.compile("Image=\".*?.jpg");
		Matcher f4m = f4p.matcher(code);
		while (f4m.find()) {
			exchange_urlimg.add(f4m.group().replace("Image=\"", "").trim());

		}

		// Either helper returns null when no spelling matched, so no page is processed; otherwise
		// the shortest list wins, e.g. 8 numbers, names and XML paths but 7 images gives 7 pages
		// and the eighth entries are ignored.
		if (exchange_newsPageName == null || exchange_urlxml == null) {
			numOfXml = 0;
		} else {
			numOfXml = Math.min(numOfXml, Math.min(exchange_urlimg.size(),
					Math.min(exchange_newsPageName.size(), exchange_urlxml.size())));
		}

		for (int j = 0; j < numOfXml; j++) {

			cfgNews news = new cfgNews();
			news.setNum(exchange_pageNum.get(j));
			news.setTitle(exchange_newsPageName.get(j));
			news.setUrlima(exchange_urlimg.get(j));
			news.setUrlxml(exchange_urlxml.get(j));
			cfgNewsList.add(news);
		}

		for (int j = 0; j < numOfXml; j++) {
			
			cfgNews cnews = cfgNewsList.get(j);
			getXMLInfo(cnews, baseUrl);
		}

	}

	// 正则判断 ccfg
	public String findCFG(String strFlashData) {

		String cfg = "";

		// A literal info.cfg is preferred; otherwise the first .cfg preceded by 32 characters is
		// taken, so the returned name is those 32 characters plus ".cfg". DOTALL lets those
		// characters include line breaks.
		Pattern pCFG = Pattern.compile("info\\.cfg", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher mCFG = pCFG.matcher(strFlashData);
		System.out.println("------------------------");
		if (mCFG.find()) {
			return mCFG.group();
		} else {
			System.out.println("    {32}");
			pCFG = Pattern.compile(".{32}\\.cfg", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			mCFG = pCFG.matcher(strFlashData);
			if (mCFG.find()) {
				return mCFG.group();

			}

			System.out.println("没有找见需求");

		}

		return "";
	}

	/**
	 * Matches lazily from Name= to the first XML and strips the prefix, the XML and quotes, e.g.
	 * Name="A01" XML gives A01. If nothing matches it retries with the Xml spelling, and returns
	 * null when both fail.
	 */
	public ArrayList<String> findPageName(String code) {

		/**
		 * 获取 pageName 信息的 正则 pattern
		 */
		Pattern f2p = Pattern.compile("Name=.*?XML");
		ArrayList<String> pagename = new ArrayList<String>();
		Matcher f2m = f2p.matcher(code);

		while (f2m.find()) {
			pagename.add(f2m.group().replace("Name=\"", "").replace("XML", "")
					.replace("\"", "").trim());
		}

		if (pagename.size() >= 1) {

			return pagename;

		} else {

			f2p = Pattern.compile("Name=.*?Xml");
			f2m = f2p.matcher(code);

			while (f2m.find()) {
				pagename.add(f2m.group().replace("Name=\"", "")
						.replace("Xml", "").replace("\"", "").trim());

			}
			if (pagename.size() >= 1) {
				return pagename;
			}

		}
		System.out.println("没有找到 pagename");

		return null;
	}

	/**
	 * Keeps the path after XML=" up to and including its .xml extension, e.g. XML="p01.xml gives
	 * p01.xml; falls back to the Xml=" spelling and returns null when neither matches.
	 */
	public ArrayList<String> findPageXML(String code) {

		ArrayList<String> XMLName = new ArrayList<String>();
		Pattern f3p = Pattern.compile("XML=\".*?.xml");
		Matcher f3m = f3p.matcher(code);

		while (f3m.find()) {
			XMLName.add(f3m.group().replace("XML=\"", "").trim());
		}

		if (XMLName.size() >= 1) {
			return XMLName;

		} else {

			f3p = Pattern.compile("Xml=\".*?.xml");
			f3m = f3p.matcher(code);

			while (f3m.find()) {
				XMLName.add(f3m.group().replace("Xml=\"", "").trim());
			}
			if (XMLName.size() >= 1) {
				return XMLName;
			}

		}
		System.out.println("没有找见 xml");
		return null;
	}

	/**
	 * 获取某一个版面的xml 信息
	 */
	public void getXMLInfo(cfgNews CNEWS, String BASEURL) {

		System.out.println("检查  xml ");
		String baseUrl = BASEURL;
		cfgNews cNews = null;
		try {
			cNews = CNEWS.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		News baseNews = new News();// 对象baseNews 作为一个版面的基本信息 包含
		// 版面标号 网址 版面名称 报纸名称 日期
		// 图片网络地址 图片本地地址

		urlconnector newscode = new urlconnector();
		urlconnector downloadPageImage = new urlconnector();

		// 拿到xml源代码
		String xmlSource = newscode.getContent(baseUrl + cNews.getUrlxml());

		baseNews.setNewsPageName(cNews.getTitle());

		baseNews.setPageNum(cNews.getNum());// 保存版面标号

		baseNews.setNewspaperName(dni.getNewspaperconfig().getNewspapername());// 保存报纸名称

		baseNews.setDate(dni.getNewsDate());

		String PageImageFolder = dni.getNewspaperconfig().getImageLujingMoban(); // 获取配置文本中的图片模板

		// {date} becomes the news date and the literal "{pageNum}/{webSite}" pair becomes the page
		// number, so each page gets its own folder per date.
		PageImageFolder = PageImageFolder.replace("{date}", dni.getNewsDate())
				.replace("{pageNum}/{webSite}", cNews.getNum());

		PageImageFolder = routerProcesser(PageImageFolder);

		downloadPageImage.getSaveImage(baseUrl + cNews.getUrlima(),
				PageImageFolder, "page.jpg");

		// The stored path ends in /page.jpg; getEveryNews strips that suffix to derive article
		// image folders.
		baseNews.setPageImageLocal(PageImageFolder + "/page.jpg");// 保存图片本地路径

		baseNews.setPageImageNet(baseUrl + cNews.getUrlima());// 保存版面图片网络地址

		// 逐条获取新闻的相关信息
		int x = 0;
		int y = 0;
		int shuliang = 0;

		while (true) {

			// Each search starts one past the previous block start, and the end marker is sought
			// after that start; the loop stops as soon as either marker is missing or the start is
			// found at index 0, since both indexes must be positive.
			x = xmlSource.indexOf(filter.getCutX(), x + 1);
			y = xmlSource.indexOf(filter.getCutY(), x + 1);

			if (!(x > 0 && y > 0)) {
				break;
			} else {

				shuliang++;
				// Removing ImageList keeps the <Image marker from matching the list tag inside the
				// block.
				String everySource = xmlSource.substring(x, y).replace(
						"ImageList", "");

				System.out.println(cNews.getNum());

				// shuliang numbers the blocks from 1 and becomes the article's image folder name.
				getEveryNews(cNews, baseNews, everySource, baseUrl, shuliang);

			}

		}

	}

	/**
	 * Works on clones of the page News and cfg entry, so page-level fields carry into each article
	 * without the shared objects being changed.
	 */
	public void getEveryNews(cfgNews CNEWS, News baseNews, String everySource,
			String BASEURL, int shuliang) {
		
		PictureInsert2Text pit = new PictureInsert2Text();
		
		News lastNews = null;
		try {
			lastNews = baseNews.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		String baseUrl = BASEURL;
		cfgNews cNews = null;
		try {
			cNews = CNEWS.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		// Image fields start empty and at zero for every article whatever the cloned page object
		// holds.
		lastNews.setImageLocal("");
		lastNews.setNewsImageNum("0");
		lastNews.setUrlOflastImage("");

		// 获取正文TEXT，取出正文大段
		int xx = everySource.indexOf(filter.getTextTagX())
				+ filter.getTextTagX().length();
		// xx points just past the opening tag, so the extracted text excludes both Content tags.
		int yy = everySource.indexOf(filter.getTextTagY());

		if (xx > 0 && yy > 0) {

			String newsText = everySource.substring(xx, yy);
					
			newsText = newsTextCut(newsText);

			lastNews.setNewsText(newsText);

			// An empty text is recorded in the node's download log, appended after a # separator,
			// with the page XML URL; the article still continues and saveNews then skips it.
			if (newsText.trim().equals("") || newsText == null) {

				String msg = "获取新闻正文未成功，新闻正文为空：" + baseUrl + cNews.getUrlxml();
				this.dni.setDownloadlog(this.dni.getDownloadlog() + "#" + msg);
				System.out.println(msg);

			}
		}

		xx = 0;
		yy = 0;

		// 获取标题，多个时以最后一个为准
		while (true) {

			// Each pass overwrites the title, so the last Title in the block wins; tags and CDATA
			// wrappers are stripped.
			xx = everySource.indexOf(filter.getTitleTagX(), xx + 1);
			yy = everySource.indexOf(filter.getTitleTagY(), xx + 1);

			if (xx > 0 && yy > 0) {

				String title = everySource
						.substring(xx + filter.getTitleTagX().length(), yy)
						.replace("<![CDATA[", "").replace("]]>", "").trim();

				lastNews.setTitle(title);

			} else {
				break;
			}

		}

		xx = 0;
		yy = 0;

		// 获取新闻相关图片地址并下载图片
		int numOfImage = 0;

		// 图片存放文件夹
		String XinwenTupianLujing = lastNews.getPageImageLocal() + "/"
				+ shuliang;
		// Example: page image path x/p3/page.jpg plus /2 gives x/p3/page.jpg/2, and removing
		// /page.jpg leaves x/p3/2 for the second block.
		XinwenTupianLujing = XinwenTupianLujing.replace("/page.jpg", "");

		while (true) {

			String lastImageUrl = null;

			xx = everySource.indexOf(filter.getImageTagX(), xx + 1);
			yy = everySource.indexOf(filter.getImageTagY(), xx + 1);

			if (xx > 0 && yy > 0) {

				// Example: <Image Name="pic/a.jpg becomes pic/a.jpg, which is then appended to
				// baseUrl.
				lastImageUrl = everySource.substring(xx,
						yy + filter.getImageTagY().length()).replace(
						"<Image Name=\"", "").trim();

				urlconnector newsImageDownladrUrlconnector = new urlconnector();

				if (lastImageUrl != null) {

					// Images are saved as 0.jpg, 1.jpg and so on; numOfImage advances only when
					// getSaveImage returns a positive result, so a failed download's name is
					// reused by the next image.
					int re = newsImageDownladrUrlconnector.getSaveImage(
							baseUrl+lastImageUrl, 
							XinwenTupianLujing.replace("imagepage", "jt"),
							numOfImage + ".jpg");
					
					if (re > 0) {
						
				    // The first two characters of the local path are dropped, the same trimming
				    // applied to the page image path below.
				    String imgLocal = (XinwenTupianLujing.replace("imagepage", "jt")+ "/" + String.valueOf(numOfImage) + ".jpg").substring(2);

					pit.addPic(imgLocal);
					
					lastNews.addImageLocal(imgLocal);

					lastNews.addImageNet(baseUrl + lastImageUrl);

					lastNews.setUrlOflastImage(baseUrl + lastImageUrl);

					numOfImage++;

					}
				}

				lastNews.setNewsImageNum(String.valueOf(numOfImage));

			} else {
				break;
			}
		}

		// 处理新闻对象 并存储于数据库
		lastNews.Convert();
		
		// The length check keeps substring(2) from running on a path shorter than two characters.
		if (lastNews.getPageImageLocal().length() > 5) {
		
		lastNews.setPageImageLocal(lastNews.getPageImageLocal().substring(2));

		}

		// The image paths collected in pit are placed in front of the article text.
		lastNews.setNewsText(pit.getPic() + lastNews.getNewsText());
		
		lastNews.setWebSite(baseUrl);
		
		saveNews(lastNews);
		
		lastNews = null;

	}

	public void saveNews(News NEWS) {

		News news = NEWS;

		// Articles whose trimmed text is empty or exactly 广告 are not saved.
		if (news.getNewsText().trim().equals("广告") || news.getNewsText().trim().equals("")
				|| news.getNewsText().trim() == null) {

			news = null;
		} else {
			try {
				// Any exception from save is reported as an already existing record and the
				// article is dropped.
				dis.save(news, dni.getNewspaperconfig().getTableName().trim());
				news = null;
			} catch (Exception e) {

				System.out.println("数据库中已经存在" + news.getWebSite() + " 不再插入数据库..."
						+ e.getMessage());

			}
		}

	}

	/**
	 * Removes every CDATA opening and closing marker anywhere in the text, keeping the content
	 * between them.
	 */
	public String newsTextCut(String NEWSTEXT) {

		String newsText = NEWSTEXT;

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
		this.dni = dni;
		// The thread name becomes newspaper name, a colon and the news date.
		this.setName(dni.getNewspapername() + ":" + dni.getNewsDate());
	}
	
	
	/**
	 * Removes every 第 and 版; only when that leaves an empty string, e.g. 第版, is each 第 replaced by
	 * the current milliseconds instead, so the folder name is never empty.
	 */
	private String routerProcesser(String url) {
		String router = url.replace("第", "").replace("版", "");
		if (router != null && router.length() > 0) {
			return router;
		}
		String currentTime = String.valueOf(System.currentTimeMillis());
		String rou = url.replace("第", currentTime).replace("版", "");
		return rou;
	}

}

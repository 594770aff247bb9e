/*
 * Downloads one issue of an older Flash-based multi-page newspaper and saves each article to the
 * database. run() builds the issue URL from the download node's date and hands it to getCfgInfo,
 * which finds a page list in a cfg file and pairs page number, name, image and XML path by index.
 * getXMLInfo then downloads each page's image and XML and splits the XML into articles, which
 * getEveryNews turns into News records for saveNews. The download node dni is shared by all these
 * steps, so setDni must be called before run. The inner xmlFilter holds the start and end markers
 * every scan uses.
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

//老的flash多版面处理

public class allTypeold extends InterfaceOfInfoDowloader {
	/**
	 * Download node being processed; it supplies the URL template, date, paper settings and table
	 * name, and collects status flags, times and log text.
	 */
	private DownloadNodeImpl dni;

	private DownloadInfoServices dis;

	private DownloadNodeServices dns;

	/**
	 * Pairs of plain-text markers used with indexOf: each X value starts a field and the matching
	 * Y value ends it. The clone is shallow, which is enough because every field is a String.
	 */
	public class xmlFilter implements Cloneable, Serializable {
		private String titleTagX;

		private String titleTagY;

		private String imageTagX;

		private String imageTagY;

		private String textTagX;

		private String textTagY;

		/**
		 * Each article is the text from this marker up to, but not including, cutY.
		 */
		private String cutX = "<Article";

		private String cutY = "</Article";

		private String AuthorX;

		private String AuthorY;

		public xmlFilter() {
			// 设置有用标签
			this.imageTagX = "<Image";
			// The image field ends at the file extension rather than at a closing tag, so an image
			// reference is taken through ".jpg" inclusive.
			this.imageTagY = ".jpg";

			this.textTagX = "<Content>";
			this.textTagY = "</Content>";

			this.titleTagX = "<Title>";
			this.titleTagY = "</Title>";

			this.AuthorX = "<Author>";
			this.AuthorY = "</Author>";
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
	 * One filter instance is shared by every page and article scanned by this downloader.
	 */
	xmlFilter filter = new xmlFilter();

	/**
	 * Used by getEveryNews for regex extraction of the intro and sub titles.
	 */
	Tools tools = new Tools();

	/**
	 * Both services come from the shared bean factory, so the constructor needs that factory to be
	 * set up already.
	 */
	public allTypeold() {
		this.dis = (DownloadInfoServices) SingletThings.getInstance().getBeanfactory().getBean(
				"downloadinfoservices");
		this.dns = (DownloadNodeServices) SingletThings.getInstance().getBeanfactory().getBean(
				"downloadnodeservices");
	}

	/**
	 * Marks the node as downloading and persists it before any work, then stores it again as
	 * downloaded with the stop time. The date is stripped of "-" and "/" (for example YYYY-MM-DD
	 * becomes YYYYMMDD) and put in place of {linkdate} in the page URL template.
	 */
	@Override
	public void run() {
		Date date = new Date();
		this.dni.setFlag("downloading");
		this.dni.setThreadStartTime(date.toLocaleString());
		this.dns.udpate(this.dni);
		String urlDate = this.dni.getNewsDate().replace("-", "").replace("/", "");
		String url = this.dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", urlDate);
		this.getCfgInfo(url);
		Date dateEnd = new Date();
		this.dni.setThreadStopTime(dateEnd.toLocaleString());
		this.dni.setFlag("downloaded");
		this.dns.udpate(this.dni);
	}

	/**
	 * The directory part of the issue URL is used as the base for every relative path that
	 * follows. The page HTML must mention main.swf or index.swf, or the issue is skipped. info.cfg
	 * in that directory is tried first; if it can't be read, or any of the four field lists comes
	 * back null, a cfg name found in the Flash data is used instead.
	 */
	public void getCfgInfo(String BASEURLUP) {
		String baseUrl = null;
		baseUrl = this.availableURL(BASEURLUP);
		String urlString = baseUrl;
		Tools tools = new Tools();
		String sourceOfWeb = "";
		try {
			DetectEcoding de = new DetectEcoding();
			de.setUrl(BASEURLUP);
			String pdfencode = de.getEcoding();
			System.out.println("  编码     " + pdfencode + "  " + BASEURLUP);
			sourceOfWeb = tools.getContent(BASEURLUP, pdfencode);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// main.swf is checked before index.swf, so a page that mentions both uses main.swf.
		if (sourceOfWeb.contains("main.swf")) {
			urlString = baseUrl + "main.swf";
			System.err.println("采用   main.swf");
		} else if (sourceOfWeb.contains("index.swf")) {
			urlString = baseUrl + "index.swf";
			System.err.println("采用  index.swf");
		} else {// main.swf 与 index.swf都不在
			System.err.println("找不见 swf 网址是 : " + BASEURLUP);
			return;
		}
		System.out.println("分析采用何种 cfg格式, 源码来自 " + BASEURLUP);
		getFlashSource flashSource = new getFlashSource();
		String strFlashData = flashSource.getFlashInfo(urlString);
		System.err.println("网址  " + urlString);
		String ccfg = null;
		// 此处为得到 cfgNews list
		urlconnector urlcfg = new urlconnector();
		String code = null;
		ArrayList<String> exchange_pageNum = null;
		ArrayList<String> exchange_newsPageName = null;
		ArrayList<String> exchange_urlimg = null;
		ArrayList<String> exchange_urlxml = null;
		String baseurl2 = baseUrl;
		try {// 先试试  info.cfg,  如果不行，则加载.cfg!
			DetectEcoding de = new DetectEcoding();
			de.setUrl(baseUrl + "info.cfg");
			String pdfCFGencode = de.getEcoding();
			System.out.println("CFG编码     " + pdfCFGencode + "  " + BASEURLUP);
			code = tools.getContent(baseUrl + "info.cfg", pdfCFGencode);
			System.err.println("先尝试采用   " + baseUrl + "info.cfg");
			// Each helper returns null when its attribute doesn't occur, and any single null sends
			// control to the fallback below.
			exchange_pageNum = this.getPageNum(baseUrl + "info.cfg", code);
			exchange_newsPageName = this.getNewsPageName(baseUrl + "info.cfg", code);
			exchange_urlimg = this.getUrlimg(baseUrl + "info.cfg", code);
			exchange_urlxml = this.getUrlxml(baseUrl + "info.cfg", code);
		} catch (IOException e) {
			System.out.println("不能使用info.cfg");
		}
		if (exchange_pageNum == null || exchange_newsPageName == null || exchange_urlimg == null
				|| exchange_urlxml == null)

		{ // pageNum pageNewsTitle urlimg urlcfg
			// Matches exactly 32 characters followed by ".cfg". The loop keeps overwriting ccfg,
			// so the last match in the Flash data is the one used.
			Pattern pCFG = Pattern.compile(".{32}\\.cfg", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			Matcher mCFG = pCFG.matcher(strFlashData);
			if (mCFG.find()) {
				pCFG = Pattern.compile(".{32}\\.cfg", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
				mCFG = pCFG.matcher(strFlashData);
				while (mCFG.find()) {
					ccfg = mCFG.group();
				}
				System.err.println("现在采用   " + BASEURLUP + "  " + ccfg);
			} else {
				System.err.println("找不见cfg 网址是 " + BASEURLUP);
				return;
			}
			// The Flash data is released here; it isn't needed once the cfg name is known.
			strFlashData = null;
			code = null;
			DetectEcoding de = new DetectEcoding();
			de.setUrl(baseurl2 + ccfg);
			String pdfCFGencode = de.getEcoding();
			System.out.println("CFG编码     " + pdfCFGencode + "  " + BASEURLUP);
			code = urlcfg.getContent(baseurl2 + ccfg);
			exchange_pageNum = this.getPageNum(baseurl2 + ccfg, code);
			exchange_newsPageName = this.getNewsPageName(baseurl2 + ccfg, code);
			exchange_urlimg = this.getUrlimg(baseurl2 + ccfg, code);
			exchange_urlxml = this.getUrlxml(baseurl2 + ccfg, code);
			// If the fallback cfg also lacks a field, nothing is downloaded for this issue.
			if (exchange_pageNum == null || exchange_newsPageName == null || exchange_urlimg == null
					|| exchange_urlxml == null) {
				System.err.println("找不见cfg 网址是 " + BASEURLUP);
				return;
			}
		}
		ArrayList<cfgNews> cfgNewsList = new ArrayList<cfgNews>();
		// The lists are paired by position, so only as many pages as the shortest list are built.
		// For example, lists of 8, 8, 7 and 8 entries give 7 pages, and the eighth page number and
		// name are dropped.
		int pageCount = Math.min(Math.min(exchange_pageNum.size(), exchange_newsPageName.size()),
				Math.min(exchange_urlimg.size(), exchange_urlxml.size()));
		for (int j = 0; j < pageCount; j++) {
			cfgNews news = new cfgNews();
			news.setNum(exchange_pageNum.get(j));
			news.setTitle(exchange_newsPageName.get(j));
			news.setUrlima(exchange_urlimg.get(j));
			news.setUrlxml(exchange_urlxml.get(j));
			cfgNewsList.add(news);
		}
		for (int j = 0; j < cfgNewsList.size(); j++) {
			cfgNews cnews = cfgNewsList.get(j);
			System.err.println("第" + j + "个    " + cnews.getNum() + "   " + cnews.getTitle() + "    "
					+ (cnews.getUrlima()) + "    " + (cnews.getUrlxml()));
			getXMLInfo(cnews, baseUrl);
		}
	}// end getCfgInfo

	/**
	 * Works on a clone of the page entry and gives up when the page number could not serve as one
	 * folder name. It downloads the page image as page.jpg, fills a template News with the
	 * page-level fields, then passes each Article block of the page XML to getEveryNews, numbered
	 * from 1.
	 */
	public void getXMLInfo(cfgNews CNEWS, String BASEURLUP) {
		System.out.println("检查  xml " + BASEURLUP + "   " + CNEWS.getUrlxml());
		String baseUrl = BASEURLUP;
		cfgNews cNews = null;
		try {
			cNews = (cfgNews) CNEWS.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		if (!isFolderName(cNews.getNum())) {
			System.err.println("版面编号不能用作文件夹名 " + cNews.getNum() + "  " + BASEURLUP);
			return;
		}
		News baseNews = new News();
		urlconnector newscode = new urlconnector();
		urlconnector downloadPageImage = new urlconnector();
		String xmlSource = newscode.getContent(baseUrl + cNews.getUrlxml());
		baseNews.setNewsPageName(cNews.getTitle());// 把新闻版名信息放入

		baseNews.setPageNum(cNews.getNum());// 把新闻版编号放入

		baseNews.setNewspaperName(this.dni.getNewspaperconfig().getNewspapername());// newspapername
		baseNews.setDate(this.dni.getNewsDate());// 年月日
		String PageImageFolder = this.dni.getNewspaperconfig().getImageLujingMoban();
		// The template's {pageNum}/{webSite} part is replaced as a whole by the page number, so
		// the page image folder is one level per page.
		PageImageFolder = PageImageFolder.replace("{date}", this.dni.getNewsDate()).replace("{pageNum}/{webSite}",
				cNews.getNum());
		PageImageFolder = routerProcesser(PageImageFolder);
		downloadPageImage.getSaveImage(baseUrl + cNews.getUrlima(), PageImageFolder, "page.jpg");
		baseNews.setPageImageLocal(PageImageFolder + "/page.jpg");
		baseNews.setPageImageNet(baseUrl + cNews.getUrlima());
		int x = 0, y = 0;
		// 读取每一条新闻的xml----开始
		int shuliang = 0;
		while (true) {
			// Each search starts one character past the previous start, so the loop moves forward
			// to the next Article. It stops when either marker is missing.
			x = xmlSource.indexOf(filter.getCutX(), x + 1);
			y = xmlSource.indexOf(filter.getCutY(), x + 1);
			if (x <= 0 || y <= 0)
				break;
			shuliang++;// 每条新闻的标签
			String everySource = xmlSource.substring(x, y);
			// Removing "ImageList" turns a list tag into "<>", so the "<Image" search in
			// getEveryNews finds only single image entries.
			everySource = everySource.replace("ImageList", "");
			this.getEveryNews(cNews, baseNews, everySource, baseUrl, shuliang);
		}
		// 读取每一条新闻的xml----结束
	}

	/**
	 * Copies the page-level News so that no article changes the shared template. It reads the
	 * body, titles, author and images out of the article text, downloads the images, and hands the
	 * result to saveNews. shuliang is the article's position on the page and names its image
	 * subfolder.
	 */
	public void getEveryNews(cfgNews CNEWS, News baseNews, String everySource, // 是每一条新闻的内容
			String BASEURLUP, int shuliang) {
		PictureInsert2Text pit = new PictureInsert2Text();
		News lastNews = null;
		try {// 生成本类  新闻对象
			lastNews = (News) baseNews.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		String baseUrl = BASEURLUP;
		cfgNews cNews = null;
		try {// 生成本类  cfgNews对象
			cNews = (cfgNews) CNEWS.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// 初始化
		lastNews.setImageLocal("");
		lastNews.setNewsImageNum("0");
		lastNews.setUrlOflastImage("");
		// 读取每一条新闻内容----开始
		int xx = everySource.indexOf(filter.getTextTagX());
		// The start index is moved past the opening tag, so the body excludes <Content>; the check
		// below needs both markers to be found.
		if (xx >= 0)
			xx += filter.getTextTagX().length();
		int yy = everySource.indexOf(filter.getTextTagY());
		int alertNull = 0;
		if (xx > 0 && yy > 0) {
			String newsText = everySource.substring(xx, yy);
			// 替换掉所有Content标签
			newsText = newsText.replaceAll("(?i)<\\s*Content\\s*>", "").replaceAll("(?i)<\\s*/\\s*Content\\s*>", "")
					.replaceAll("(?i)<!\\[CDATA\\[", "").replace("]]>", "");
			newsText = "<p>" + newsText + "</p>";
			// 处理新闻正文换行符
			newsText = newsText.replaceAll("\n", "</p> <p>").replaceAll("\r", "</p> <p>")
					.replaceAll("\r\n", "</p> <p>").replaceAll("<p>\\s*</p>", "");
			lastNews.setNewsText(newsText);
			if (newsText.trim().equals("") || newsText == null) {
				alertNull = 1;
			}
		}
		// 处理小标题1 及小标题2--开始
		String xiaobiaoti1 = "";
		String xiaobiaoti2 = "";
		// Intro and sub titles are optional; when found, their tags and CDATA wrappers are
		// stripped and they are joined around the main title below.
		xiaobiaoti1 = tools.getStrByREX(everySource, "<\\s*IntroTitle\\s*>.+?<\\s*/\\s*IntroTitle\\s*>");
		if (xiaobiaoti1 == null || xiaobiaoti1.trim().equals("")) {
			xiaobiaoti1 = "";
		} else {
			xiaobiaoti1 = xiaobiaoti1.replaceAll("(?i)<\\s*IntroTitle\\s*>", "")
					.replaceAll("(?i)<\\s*/\\s*IntroTitle\\s*>", "").replaceAll("(?i)<!\\[CDATA\\[", "").replace(
							"]]>", "").trim();
		}
		xiaobiaoti2 = tools.getStrByREX(everySource, "<\\s*SubTitle\\s*>.+?<\\s*/\\s*SubTitle\\s*>");
		if (xiaobiaoti2 == null || xiaobiaoti2.trim().equals("")) {
			xiaobiaoti2 = "";
		} else {
			xiaobiaoti2 = xiaobiaoti2.replaceAll("(?i)<\\s*SubTitle\\s*>", "").replaceAll("(?i)<\\s*/\\s*SubTitle\\s*>",
					"").replaceAll("(?i)<!\\[CDATA\\[", "").replace("]]>", "").trim();
		}
		// 处理小标题1 及小标题2--结束
		xx = yy = 0;
		// tag for title
		while (true) {
			// The loop goes on until no further title pair is found, so the last title in the
			// article wins.
			xx = everySource.indexOf(filter.getTitleTagX(), xx + 1);
			yy = everySource.indexOf(filter.getTitleTagY(), xx + 1);
			if (xx > 0 && yy > 0) {
				String title = everySource.substring(xx + filter.getTitleTagX().length(), yy);
				title = title.replace("<![CDATA[", "").replace("]]>", "").trim();
				// Three spaces separate the parts and trim removes them when a part is empty.
				// Intro "A", title "T" and no sub title give "A   T".
				title = (xiaobiaoti1 + "   " + title + "   " + xiaobiaoti2).trim();
				lastNews.setTitle(title);
			} else // 若没有读到标题，跳出标题循环
				break;
		}
		if (alertNull == 1) {
			// An empty body is only logged on the node here; saveNews is what rejects it.
			String msg = "获取新闻正文未成功，新闻正文为空：" + lastNews.getTitle() + "\r\n" + baseUrl + cNews.getUrlxml();
			dni.setDownloadlog(dni.getDownloadlog() + "#" + msg);
			System.out.println(msg);
		}

		xx = yy = 0;
		// tag for author
		while (true) {
			// As with titles, the last author pair found is the one kept.
			xx = everySource.indexOf(filter.getAuthorX(), xx + 1);
			yy = everySource.indexOf(filter.getAuthorY(), xx + 1);
			if (xx > 0 && yy > 0) {
				String anthor = everySource.substring(xx + filter.getAuthorX().length(), yy);
				anthor = anthor.replace("<![CDATA[", "").replace("]]>", "").trim();
				lastNews.setAuthor(anthor);
			} else // 若没有读到作者，跳出作者循环
				break;
		}
		// 读取每一条新闻内容----结束

		// 读取每一条新闻的图片----开始
		xx = yy = 0;
		String lastImageUrl;
		int numOfImage = 0;
		// Builds the article's image folder from the page image path. For example "D/3/page.jpg"
		// with article 2 gives "D/3/page.jpg/2", which becomes "D/3/2".
		String XinwenTupianLujing = lastNews.getPageImageLocal() + "/" + shuliang;
		XinwenTupianLujing = XinwenTupianLujing.replace("/page.jpg", "");// 得到每一条新闻子图片文件夹路径
		while (true) {
			lastImageUrl = null;
			xx = everySource.indexOf(filter.getImageTagX(), xx + 1);
			yy = everySource.indexOf(filter.getImageTagY(), xx + 1);
			if (xx > 0 && yy > 0) {
				// Takes the text from "<Image" through ".jpg" and keeps what follows the first
				// quote. For example `<Image x="img/1.jpg` yields "img/1.jpg".
				lastImageUrl = everySource.substring(xx, yy + filter.getImageTagY().length()).trim();
				lastImageUrl = lastImageUrl.substring(lastImageUrl.indexOf("\"") + 1, lastImageUrl.length());
				// 生成下载器
				int result=0;
				urlconnector newsImageDownladrUrlconnector = new urlconnector();
				if(lastImageUrl!=null){
				   result = newsImageDownladrUrlconnector.getSaveImage(baseUrl + lastImageUrl, XinwenTupianLujing
						.replace("imagepage", "jt"), numOfImage + ".jpg");
				}
				// The counter goes up only after a successful save, so saved files are numbered
				// 0.jpg, 1.jpg and so on with no gaps.
				if (result>0) {		
					String imgLocal = XinwenTupianLujing.replace("imagepage", "jt") + "/" + String.valueOf(numOfImage)
						+ ".jpg";
					// The first two characters of the local path are dropped before it is
					// recorded; the page image path gets the same cut further down.
					imgLocal = imgLocal.substring(2);
					pit.addPic(imgLocal);
					lastNews.addImageLocal(imgLocal);
					lastNews.addImageNet(baseUrl + lastImageUrl);
					lastNews.setUrlOflastImage(baseUrl + lastImageUrl);
					numOfImage++;
				}
				lastNews.setNewsImageNum(String.valueOf(numOfImage));
			} else
				break;
		}
		// 读取每一条新闻的图片----结束
		lastNews.Convert();// 调用本类 将要入库的 News对象 属性分割

		if (lastNews.getPageImageLocal().length() > 5)
			lastNews.setPageImageLocal(lastNews.getPageImageLocal().substring(2));

		// Puts the string that pit returns for the pictures added above in front of the body.
		lastNews.setNewsText(pit.getPic() + lastNews.getNewsText());
		lastNews.setWebSite(baseUrl);
		saveNews(lastNews);
		lastNews = null;
	}

	/**
	 * Skips an article whose body is empty or is just the word for advertisement. Any exception
	 * from the save is reported as an already stored record and swallowed, so one failed article
	 * does not stop the rest of the page.
	 */
	public void saveNews(News NEWS) {
		News news = NEWS;
		if (news.getNewsText().trim().equals("广告")) {
			news = null;
			return;
		}
		if (news.getNewsText().trim().equals("")) {
			news = null;
			return;
		}
		if (news.getNewsText().trim() == null) {
			news = null;
			return;
		}
		if (news.getTitle().trim() == null) {
			news = null;
			return;
		}
		try {
			dis.save(news, this.dni.getNewspaperconfig().getTableName().trim());
			news = null;
		} catch (Exception e) {
			System.out.println("数据库中已经存在" + news.getWebSite() + " 不再插入数据库..." + e.getMessage());
		}
	}

	/**
	 * Removes CDATA opening and closing markers from the text, wherever they occur.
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

	/**
	 * Also names the thread as paper name and issue date, which makes log lines traceable to an
	 * issue.
	 */
	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		this.setName(dni.getNewspapername() + ":" + dni.getNewsDate());
	}

	/**
	 * 判断版面编号能否作为单层文件夹名使用
	 */
	private boolean isFolderName(String name) {
		// Accepts a page number as one folder level once "第" and "版" are removed. "第3版" gives "3",
		// which is accepted; a value containing a slash or backslash, or equal to "." or "..", is
		// rejected.
		if (name == null) {
			return false;
		}
		String n = name.replace("第", "").replace("版", "").trim();
		return !(n.contains("/") || n.contains("\\") || n.equals(".") || n.equals(".."));
	}

	/**
	 * 去掉路径中的“第”“版”字样
	 */
	private String routerProcesser(String url) {
		// An input made only of these characters, such as "第版", strips to empty and instead
		// becomes the current millisecond count.
		String router = url.replace("第", "").replace("版", "");
		if (router != null && router.length() > 0) {
			return router;
		}
		String timestamp = String.valueOf(System.currentTimeMillis());
		String rou = url.replace("第", timestamp).replace("版", "");
		return rou;
	}

	/**
	 * Keeps everything up to and including the last "/". "a/b/index.htm" gives "a/b/", and a
	 * string with no "/" gives "".
	 */
	public String availableURL(String BASEURL) {
		String URL = "";
		URL = BASEURL.substring(0, BASEURL.lastIndexOf("/") + 1);
		return URL;
	}

	public ArrayList<String> getPageNum(String BASEURLUP, String code) {
		ArrayList<String> pageNum = new ArrayList<String>();
		// Pattern is case-insensitive. After collecting all matches, each one is cut to its quoted
		// value: `number="A01"` keeps characters 8 to length-1, giving "A01".
		Pattern p = Pattern.compile("number\\s*=\\s*\\\"[^\"]+\\\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher m = p.matcher(code);
		if (m.find()) {
			p = Pattern.compile("number\\s*=\\s*\\\"[^\"]+\\\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			m = p.matcher(code);
			while (m.find()) {
				pageNum.add(m.group().trim());
			}
			for (int i = 0; i < pageNum.size(); i++) {
				String value = pageNum.get(i).substring(8, pageNum.get(i).length() - 1);
				pageNum.set(i, value.trim());
			}
			return pageNum;
		} else {
			System.err.println("出错的网址   " + BASEURLUP + "  getPageNum");
			return null;
		}
	}

	public ArrayList<String> getNewsPageName(String BASEURLUP, String code) {
		ArrayList<String> newsPageName = new ArrayList<String>();
		// Same approach for page names: `name="Front"` drops the 6 leading characters and the
		// closing quote, giving "Front".
		Pattern p = Pattern.compile("name\\s*=\\s*\\\"[^\"]+\\\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher m = p.matcher(code);
		if (m.find()) {
			p = Pattern.compile("name\\s*=\\s*\\\"[^\"]+\\\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			m = p.matcher(code);
			while (m.find()) {
				newsPageName.add(m.group().trim());
			}
			for (int i = 0; i < newsPageName.size(); i++) {
				String value = newsPageName.get(i).substring(6, newsPageName.get(i).length() - 1);
				newsPageName.set(i, value.trim());
			}
			return newsPageName;
		} else {
			System.err.println("出错的网址   " + BASEURLUP + "  getNewsPageName");
			return null;
		}
	}

	public ArrayList<String> getUrlxml(String BASEURLUP, String code) {
		ArrayList<String> urlxml = new ArrayList<String>();
		// Same approach for XML paths: `Xml="p1.xml"` drops 5 leading characters and the closing
		// quote, giving "p1.xml".
		Pattern p = Pattern.compile("Xml\\s*=\\s*\\\"[^\"]+\\\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher m = p.matcher(code);
		if (m.find()) {
			p = Pattern.compile("Xml\\s*=\\s*\\\"[^\"]+\\\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			m = p.matcher(code);
			while (m.find()) {
				urlxml.add(m.group().trim());
			}
			for (int i = 0; i < urlxml.size(); i++) {
				String value = urlxml.get(i).substring(5, urlxml.get(i).length() - 1);
				urlxml.set(i, value.trim());
			}
			return urlxml;
		} else {
			System.err.println("出错的网址   " + BASEURLUP + "  getUrlxml");
			return null;
		}
	}

	public ArrayList<String> getUrlimg(String BASEURLUP, String code) {
		ArrayList<String> urlimg = new ArrayList<String>();
		// Same approach for page images: `image="p1.jpg"` drops 7 leading characters and the
		// closing quote, giving "p1.jpg".
		Pattern p = Pattern.compile("image\\s*=\\s*\\\"[^\"]+\\\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher m = p.matcher(code);
		if (m.find()) {
			p = Pattern.compile("image\\s*=\\s*\\\"[^\"]+\\\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			m = p.matcher(code);
			while (m.find()) {
				urlimg.add(m.group().trim());
			}
			for (int i = 0; i < urlimg.size(); i++) {
				String value = urlimg.get(i).substring(7, urlimg.get(i).length() - 1);
				urlimg.set(i, value.trim());
			}
			return urlimg;
		} else {
			System.err.println("出错的网址   " + BASEURLUP + "  getUrlimg");
			return null;
		}
	}
}

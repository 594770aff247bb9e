/*
 * Downloads one newspaper issue from an swf-based site. run builds the issue URL from the node's
 * date. getCfgInfo reads the landing page to pick an swf, finds the cfg name inside the swf data,
 * and pairs page numbers, names, XML links and page images from the cfg by index. getXMLInfo
 * fetches each page's XML, saves the page image and slices the XML into article segments.
 * getEveryNews parses each segment for body, title and images, and saveNews stores the result. The
 * shared dni node supplies config, date, status flag and log, and filter supplies every marker
 * used for slicing.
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

/**
 * Relies on the inherited dni, dns and dis for node state, status updates and storage.
 */
public class flash_32 extends InterfaceOfInfoDowloader {

	// dni 已经继承


	public class xmlFilter implements Cloneable, Serializable// 配置用对象
	{
		/**
		 * Each X and Y pair is a start and end marker, located with indexOf.
		 */
		private String titleTagX;
		private String titleTagY;
		private String imageTagX;
		private String imageTagY;
		private String textTagX;
		private String textTagY;
		/**
		 * cutX and cutY bound one article: a segment runs from a <IntroTitle to the first
		 * <SoundList/> after it.
		 */
		private String cutX = "<IntroTitle";
		private String cutY = "<SoundList/>";

		public xmlFilter() {
			this.imageTagX = "<Image";
			// The image end marker is the extension, so only references ending in .jpg are found,
			// and the extracted text keeps the extension.
			this.imageTagY = ".jpg";
			this.textTagX = "<Content>";
			this.textTagY = "</Content>";
			this.titleTagX = "<Title>";
			this.titleTagY = "</Title>";
		}

		@Override
		public xmlFilter clone() throws CloneNotSupportedException {
			// A shallow copy is enough because every field is a String.
			return (xmlFilter) (super.clone());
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
	 * One filter is shared by every article this downloader parses, so changing a marker through a
	 * setter affects all later slices.
	 */
	xmlFilter filter = new xmlFilter();
	Tools tool = new Tools();

	// ==================如果实现Runnable 接口，则定义 运行方式===================
	@Override
	public void run() {
		Date date = new Date();
		// The flag goes to downloading before the work and to downloaded after it; the closing
		// update runs only if getCfgInfo returns normally.
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		// Dashes and slashes are removed so the date fills {linkdate} as digits only.
		String urlDate = dni.getNewsDate().replace("-", "").replace("/", "");
		String url = dni.getNewspaperconfig().getPageUrlfront()
				.replace("{linkdate}", urlDate);
		getCfgInfo(url);

		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

	// ========================================================================

	public void getCfgInfo(String BASEURL) {
		// 这个方法中访问 cfg 文件，获取内部的 xml 文件连接url --> next method
		System.out.println("检查 cfg, 来自 "+BASEURL);
		String baseUrl = BASEURL;

		getFlashSource t = new getFlashSource();
		String strFlashData = "";
		// 有时候地不同，得到的文件不同
		String panduan = "";
		// If the landing page cannot be read, panduan stays empty, the error branch is taken and
		// no swf is read.
		try {
			panduan = tool.getContent(BASEURL, "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// index.swf is checked first, so a page that mentions both names uses index.swf.
		if (panduan.contains("index.swf")) {
			System.out.println("index.swf");
			strFlashData = t.getFlashInfo(baseUrl + "index.swf");
		} else if (panduan.contains("main.swf")) {
			System.out.println("main.swf");
			strFlashData = t.getFlashInfo(baseUrl + "main.swf");
		} else {
			System.out.println("#################### 有错误   ");
		}

		String ccfg = null;
		int numOfXml = 0; // == numOfTitle

		ArrayList<cfgNews> cfgNewsList = new ArrayList<cfgNews>();

		ArrayList<String> exchange_pageNum = new ArrayList<String>();
		ArrayList<String> exchange_newsPageName = new ArrayList<String>();
		ArrayList<String> exchange_urlxml = new ArrayList<String>();
		ArrayList<String> exchange_urlimg = new ArrayList<String>();

		// The first 32 characters before .cfg, plus .cfg itself, form the name that is appended to
		// baseUrl to fetch the cfg.
		ccfg = findCFG(strFlashData);

		strFlashData = null; // 释放资源；

		urlconnector urlcfg = new urlconnector();
		String code = null;
		code = urlcfg.getContent(baseUrl + ccfg);

		// Values of one to four characters become page numbers, e.g. Number="03" gives 03; their
		// count seeds numOfXml.
		Pattern f1p = Pattern.compile("Number=\".{1,4}\"");
		Matcher f1m = f1p.matcher(code);
		while (f1m.find()) {
			// get num
			exchange_pageNum.add(f1m.group().replace("Number=", "")
					.replace("\"", "").trim());
			numOfXml++;
		}
		exchange_newsPageName = findPageName(code);

		exchange_urlxml = findPageXML(code);

		// The dot before jpg is unescaped, so the lazy match stops at the first character followed
		// by jpg; Image="p1/a.jpg gives p1/a.jpg.
		Pattern f4p = Pattern.compile("Image=\".*?.jpg");
		Matcher f4m = f4p.matcher(code);
		while (f4m.find()) {
			// get image address
			exchange_urlimg.add(f4m.group().replace("Image=\"", "").trim());
		}

		// Without names or XML links there is nothing to pair, so no page is processed.
		if (exchange_newsPageName == null || exchange_urlxml == null)
			return;
		// The lists are joined by index, so the shortest one sets the count: 8 numbers, 8 names, 8
		// links and 7 images give 7 pages.
		numOfXml = Math.min(numOfXml, Math.min(exchange_newsPageName.size(),
				Math.min(exchange_urlxml.size(), exchange_urlimg.size())));
		for (int j = 0; j < numOfXml; j++) {
			cfgNews news = new cfgNews();
			news.setNum(exchange_pageNum.get(j));
			news.setTitle(exchange_newsPageName.get(j));
			news.setUrlima(exchange_urlimg.get(j));
			news.setUrlxml(exchange_urlxml.get(j));

			cfgNewsList.add(news);
		}
		// 都存入 cfgNewsList 中

		for (int j = 0; j < numOfXml; j++) {
			cfgNews cnews = cfgNewsList.get(j);
			getXMLInfo(cnews, baseUrl);
		}

	}

	public String findCFG(String strFlashData) {
		String cfg = "";
		// DOTALL lets the 32 characters include line breaks from the swf data; only the first
		// match is used.
		Pattern pCFG = Pattern.compile(".{32}\\.cfg", Pattern.CASE_INSENSITIVE
				| Pattern.DOTALL);
		Matcher mCFG = pCFG.matcher(strFlashData);
		System.out.println("------------------------");
		if (mCFG.find()) {
			return mCFG.group();
		}
		System.out.println("没有找见需求  cfg 文件错误");
		return "";
	}

	public ArrayList<String> findPageName(String code) {
		Pattern f2p = Pattern.compile("Name=.*?XML");
		ArrayList<String> pagename = new ArrayList<String>();
		Matcher f2m = f2p.matcher(code);
		while (f2m.find()) {
			// Name="第01版" XML loses its prefix, XML and the quotes, then is trimmed to 第01版.
			pagename.add(f2m.group().replace("Name=\"", "")
					.replace("XML", "").replace("\"", "").trim());
		}
		if (pagename.size() >= 1)
			return pagename;

		// The Xml spelling is tried only when the uppercase form matched nothing, so the two
		// spellings never mix in one list.
		f2p = Pattern.compile("Name=.*?Xml");
		f2m = f2p.matcher(code);
		while (f2m.find()) {
			pagename.add(f2m.group().replace("Name=\"", "")
					.replace("Xml", "").replace("\"", "").trim());
		}
		if (pagename.size() >= 1)
			return pagename;

		System.out.println("没有找到 pagename");
		// null makes getCfgInfo stop without processing any page.
		return null;
	}

	public ArrayList<String> findPageXML(String code) {
		ArrayList<String> XMLName = new ArrayList<String>();
		Pattern f3p = Pattern.compile("XML=\".*?.xml");
		Matcher f3m = f3p.matcher(code);
		while (f3m.find()) {
			// XML="page01.xml gives page01.xml, a path later appended to baseUrl.
			XMLName.add(f3m.group().replace("XML=\"", "").trim());
		}
		if (XMLName.size() >= 1) {
			return XMLName;
		}

			f3p = Pattern.compile("Xml=\".*?.xml");
			f3m = f3p.matcher(code);
			while (f3m.find()) {
				XMLName.add(f3m.group().replace("Xml=\"", "").trim());
			}
			if (XMLName.size() >= 1) {
				return XMLName;
			}

		System.out.println("没有找见 xml");
		return null;
	}

	public void getXMLInfo(cfgNews CNEWS, String BASEURL) {
		System.out.println("检查  xml ");
		String baseUrl = BASEURL;

		cfgNews cNews = null;
		try {
			cNews = CNEWS.clone();
		} catch (CloneNotSupportedException e2) {
			e2.printStackTrace();
		}

		News baseNews = new News();
		urlconnector newscode = new urlconnector();
		urlconnector downloadPageImage = new urlconnector();

		String xmlSource = newscode
				.getContent(baseUrl + cNews.getUrlxml());
		baseNews.setNewsPageName(cNews.getTitle());
		baseNews.setPageNum(cNews.getNum());
		baseNews.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
		baseNews.setDate(dni.getNewsDate());

		// =============================================
		// 首先处理版面的照片的下载与保存
		String PageImageFolder = dni.getNewspaperconfig().getImageLujingMoban();
		// The combined {pageNum}/{webSite} token is replaced by the page number alone, so the two
		// path levels become one.
		PageImageFolder = PageImageFolder.replace("{date}", dni.getNewsDate())
				.replace("{pageNum}/{webSite}", cNews.getNum());

		// 处理路径 去掉 第 版 , 结果为空时改用当前毫秒值
		PageImageFolder = routerProcesser(PageImageFolder);

		downloadPageImage.getSaveImage(baseUrl + cNews.getUrlima(),
				PageImageFolder, "page.jpg");
		baseNews.setPageImageLocal(PageImageFolder + "/" + "page.jpg");
		baseNews.setPageImageNet(baseUrl + cNews.getUrlima());

		int x = 0;
		int y = 0;

		int shuliang = 0; // 拆分新闻的时候用
		while (true) {
			// Searching from x + 1 moves past the previous start; the first pass begins at index
			// 1, so a marker at index 0 is missed.
			x = xmlSource.indexOf(filter.getCutX(), x + 1);
			y = xmlSource.indexOf(filter.getCutY(), x + 1);
			if (x > 0 && y > 0) {
				// shuliang numbers the articles 1, 2, 3 and so on, and names each article's image
				// folder.
				shuliang++;
				// Removing ImageList stops <ImageList from matching the <Image marker during the
				// image search.
				String everySource = xmlSource.substring(x, y).replace(
						"ImageList", "");

				System.out.println(cNews.getNum());
				getEveryNews(cNews, baseNews, everySource, baseUrl, shuliang);

			} else {
				break;
			}
		}
	}

	public void getEveryNews(cfgNews CNEWS, News baseNews,
			String everySource, String BASEURL, int shuliang) {
		PictureInsert2Text pit = new PictureInsert2Text();
		News lastNews = null;
		try {
			lastNews = baseNews.clone(); // 浅表复制
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}

		String baseUrl = BASEURL;

		cfgNews cNews = null;
		try {
			cNews = CNEWS.clone();
		} catch (CloneNotSupportedException e2) {
			e2.printStackTrace();
		}
		// The image fields are reset so the page-level copy carries no image data into this
		// article.
		lastNews.setImageLocal("");
		lastNews.setNewsImageNum("0");
		lastNews.setUrlOflastImage("");

		// =======get text
		int xx = everySource.indexOf(filter.getTextTagX())
				+ filter.getTextTagX().length();
		int yy = everySource.indexOf(filter.getTextTagY());
		if (xx > 0 && yy > 0) {
			String newsText = everySource.substring(xx, yy);
			newsText = newsTextCut(newsText);

			lastNews.setNewsText(newsText);

			// A blank body is not rejected here; it is appended to the node log after a # and
			// later dropped by saveNews.
			if (newsText.trim().equals("") || newsText == null) {
				String msg = "获取新闻正文未成功，新闻正文为空：" + baseUrl + cNews.getUrlxml();
				dni.setDownloadlog(dni.getDownloadlog() + "#" + msg);
				System.out.println(msg);
			}
		}

		// ====================================

		xx = 0;
		yy = 0;
		while (true) {

			// ======get title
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
		// ====================================

		// ==== get image link

		xx = 0;
		yy = 0;
		int numOfImage = 0;
		//新闻图片路径
		String XinwenTupianLujing = lastNews.getPageImageLocal() + "/"
				+ shuliang;
		// e.g. folder/page.jpg plus /3 gives folder/page.jpg/3, and removing /page.jpg leaves
		// folder/3.
		XinwenTupianLujing = XinwenTupianLujing.replace("/page.jpg", "");

		String lastImageUrl = null;

		while (true) {

			xx = everySource.indexOf(filter.getImageTagX(), xx + 1);
			yy = everySource.indexOf(filter.getImageTagY(), xx + 1);

			if (xx > 0 && yy > 0) {
				//新闻图片网络地址
				lastImageUrl = everySource
						.substring(xx, yy + filter.getImageTagY().length())
						.replace("<Image Name=\"", "").trim();

				urlconnector newsImageDownladrUrlconnector = new urlconnector();

				if (lastImageUrl != null) {
					// Images go to the article folder with imagepage replaced by jt, saved as
					// 0.jpg, 1.jpg and so on.
					int re = newsImageDownladrUrlconnector.getSaveImage(
							baseUrl + lastImageUrl, XinwenTupianLujing.replace(
									"imagepage", "jt"), numOfImage + ".jpg");

					// The counter advances only on a positive result, so a failed download leaves
					// its file name for the next image and is not counted.
					if (re > 0) {
						//新闻图片本地地址
						String imgLocal = (XinwenTupianLujing.replace(
								"imagepage", "jt") + "/" + numOfImage + ".jpg")
								.substring(2);
						pit.addPic(imgLocal);
						lastNews.addImageLocal(imgLocal);
						lastNews.addImageNet(baseUrl + lastImageUrl);
						lastNews.setUrlOflastImage(baseUrl + lastImageUrl);
						numOfImage++;
					}
				} // 内容不为空的前提下，继续下载  

			} else {
				break;
			}
			// Set after every marker found, so it holds the number of successful downloads so far.
			lastNews.setNewsImageNum(String.valueOf(numOfImage));
		}

		// 后处理
		lastNews.Convert(); // 实际上有当前的路径；
		// The page image path gets the same two-character trim, but only when it is longer than
		// five characters.
		if (lastNews.getPageImageLocal().length() > 5)
			lastNews.setPageImageLocal(lastNews.getPageImageLocal().substring(
					2));

		// The picture markup collected by pit is placed before the body text.
		lastNews.setNewsText(pit.getPic() + lastNews.getNewsText());
		lastNews.setWebSite(baseUrl);
		// News 持久化
		saveNews(lastNews);
		lastNews = null;

	}

	public void saveNews(News NEWS) {
		News news = NEWS;
		// An article whose trimmed text is empty or exactly 广告 is dropped without saving.
		if (news.getNewsText().trim().equals("广告")
				|| news.getNewsText().trim().equals("")
				|| news.getNewsText().trim() == null)
			news = null;

		else {
			try {
				// Any exception from save is printed and swallowed, so the remaining articles
				// still run.
				this.dis.save(news, dni.getNewspaperconfig().getTableName()
						.trim());
				news = null;
			} catch (Exception e) {
				System.out.println("数据库中已经存在" + news.getWebSite()
						+ " 不再插入数据库..." + e.getMessage());
			}

		}
		// 保存到数据库，数据库对象由父类继承

	}

	// xml 文本格式正文清洗
	public String newsTextCut(String NEWSTEXT) {
		String newsText = NEWSTEXT;

		// Only the CDATA markers are removed; any other markup in the body is kept.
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
		// The name joins the paper name and the news date with a colon.
		this.setName(dni.getNewspapername() + ":" + dni.getNewsDate());
	}

	// 去掉路径中的 第 版；结果为空时以当前毫秒值代替 第
	private String routerProcesser(String url) {
		// e.g. 第3版 becomes 3.
		String router = url.replace("第", "").replace("版", "");
		if (router != null && router.length() > 0) {
			return router;
		}
		String millis = String.valueOf(System.currentTimeMillis());
		String rou = url.replace("第", millis).replace("版", "");
		return rou;
	}

}

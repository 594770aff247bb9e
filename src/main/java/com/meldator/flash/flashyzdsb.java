/*
 * Downloads one newspaper issue that is described by a Flash file, a .cfg index and one XML file
 * per page, and stores every article it finds. run marks the task record dni as downloading, fills
 * the page URL template with the issue date and calls getCfgInfo, then marks the record
 * downloaded. getCfgInfo reads the landing page, decompresses index.swf or main.swf to find the
 * .cfg name, reads page numbers, names, XML paths and page images from the .cfg, and calls
 * getXMLInfo for each page. getXMLInfo saves the page image and cuts the XML into article blocks.
 * getEveryNews turns each block into a News built on a clone of the page-level News, and passes it
 * to saveNews.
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

/**
 * 
 * @Description:针对 结构是 flash文件 info.cfg文件 xml文件 的报纸进行的 这个类 是抓取的策略(
 *               不同的类 程序执行的流程是唯一的，但是具体到方法 比如取得一条xml文件信息(pageNum，
 *               页面大图，分栏缩率图，分栏新闻densityTextData) 这些是根据不同的结构 写不同的类 ，属于这个方法的重载。 所以
 *               整个程序的流程不变的就放在这个 run方法内。
 */
public class flashyzdsb extends InterfaceOfInfoDowloader {

	/**
	 * 
	 * @Description: xml文件的 过滤关键字 这是xml结构的策略 随时 修改
	 */
	public class xmlFilter implements Cloneable, Serializable {
		/**
		 * Each X/Y pair is a start and end marker found with indexOf; the cut pair bounds one
		 * article block, and the others bound the text, title and image inside a block.
		 */
		private String titleTagX;
		private String titleTagY;
		private String imageTagX;
		private String imageTagY;
		private String textTagX;
		private String textTagY;
		private String cutX = "<IntroTitle";
		private String cutY = "<SoundList/>";

		public xmlFilter() {
			this.imageTagX = "<Image";
			// The image end marker is kept in the extracted URL, so an image path runs from the
			// start marker through ".jpg".
			this.imageTagY = ".jpg";
			this.textTagX = "<Content>";
			this.textTagY = "</Content>";
			this.titleTagX = "<Title>";
			this.titleTagY = "</Title>";
		}

		@Override
		public xmlFilter clone() throws CloneNotSupportedException {
			// All fields are Strings, which are immutable, so the field-by-field copy from
			// Object.clone is independent of the original.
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
	 * One filter serves every page and article of this downloader, so changing a marker affects
	 * all later parsing.
	 */
	xmlFilter filter = new xmlFilter();
	Tools tool = new Tools();

	@Override
	public void run() {
		java.util.Date date = new java.util.Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// Dashes and slashes are removed before the date fills {linkdate}, so yyyy-MM-dd becomes
		// yyyyMMdd.
		String urlDate = dni.getNewsDate().replace("-", "").replace("/", "");
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", urlDate);
		// getCfgInfo runs synchronously, so the downloaded flag is set only after all pages and
		// articles are processed.
		this.getCfgInfo(url);
		// 统计完毕，设置类的执行状态和任务栈的状态
		java.util.Date dateEnd = new java.util.Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

	/**
	 * 
	 * @Description: 取出论文的xml文件存储路径
	 * @BASEURL: 每个论文的 前缀
	 */
	public void getCfgInfo(String BASEURL) {
		System.out.println("检查" + " cfg" + ", 来自 " + BASEURL);
		String baseUrl = BASEURL;
		// 读取flash文件的信息
		getFlashSource t = new getFlashSource();
		// 读到 FLASH文件中的内容
		String strFlashData = "";
		String panduan = "";
		try {
			// On IOException panduan stays "", so neither swf name matches and strFlashData stays
			// "".
			panduan = tool.getContent(BASEURL,"utf-8");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// index.swf is tried before main.swf; the swf URL is the base URL plus the file name, so
		// the base URL must end with a path separator.
		if (panduan.contains("index.swf")) {
			strFlashData = t.getFlashInfo(baseUrl + "index.swf");
		} else if (panduan.contains("main.swf")) {
			strFlashData = t.getFlashInfo(baseUrl + "main.swf");
		} else {
			System.out.println("#################### 有错误   ");
		}

		// cfg文件名
		String ccfg = null;
		// 当前版面一共有多少xml文件。
		int numOfXml = 0;
		// 封装新闻的集合
		ArrayList<cfgNews> cfgNewsList = new ArrayList<cfgNews>();
		// 版次 集合
		ArrayList<String> exchange_pageNum = new ArrayList<String>();
		// 标题（版名）集合
		ArrayList<String> exchange_newsPageName = new ArrayList<String>();
		// 新闻xml网址集合
		ArrayList<String> exchange_urlxml = new ArrayList<String>();
		// 新闻版面大图网址集合
		ArrayList<String> exchange_urlimg = new ArrayList<String>();
		// 正则查找
		Pattern pCFG = Pattern.compile("info.cfg",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		// The first pattern looks for "info.cfg" (the dot matches any character); if it is absent,
		// any 32 characters followed by ".cfg" is accepted instead.
		Matcher mCFG = pCFG.matcher(strFlashData);
		if (!mCFG.find()) {
			pCFG = Pattern.compile(".{32}\\.cfg",Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			mCFG = pCFG.matcher(strFlashData);
		}
		mCFG.reset();
		if (!mCFG.find()) {
			System.out.println("没找到 需求。");
		}
		mCFG.reset();
		// Every match overwrites ccfg, so the last match wins; with no match ccfg stays null.
		while (mCFG.find()) {
			 ccfg = mCFG.group();
		}
		strFlashData = null;
		// 封装info文件内容的对象
		urlconnector urlcfg = new urlconnector();
		// 整个info内容的String
		String code = null;
		// 取出cfg文件的代码
		code = urlcfg.getContent(baseUrl + ccfg);

		// 正则匹配，匹配cfg文件中需要的内容
		Pattern f1p = Pattern.compile("Number=\".{1,4}\"");
		Matcher f1m = f1p.matcher(code);
		while (f1m.find()) {
			exchange_pageNum.add(f1m.group().replace("Number=", "").replace(
					"\"", "").trim());
			numOfXml++;
		}
		// Name="A1" XML gives "A1" once the prefix, the quotes and "XML" are removed and the
		// result is trimmed.
		Pattern f2p = Pattern.compile("Name=.*?XML");
		Matcher f2m = f2p.matcher(code);
		while (f2m.find()) {
			exchange_newsPageName.add(f2m.group().replace("Name=\"", "")
					.replace("XML", "").replace("\"", "").trim());
		}
		Pattern f3p = Pattern.compile("XML=\".*?.xml"); // 加上trim()， 如果是文件结束的标记
														// 回车换行会被拿出
		Matcher f3m = f3p.matcher(code);
		// A match such as XML="p/01.xml yields p/01.xml, a path relative to the base URL.
		while (f3m.find()) {
			exchange_urlxml.add(f3m.group().replace("XML=\"", "").trim());
		}
		Pattern f4p = Pattern.compile("Image=\".*?.jpg"); // 有可能存在大图，也有可能不存在大图，比如当日没有出报
		Matcher f4m = f4p.matcher(code);
		while (f4m.find()) {
			// 如果存在 大图 网址的话
			exchange_urlimg.add(f4m.group().replace("Image=\"", "").trim());
		}
		// The four lists are paired by index j; the name and XML lists need at least numOfXml
		// entries, while a missing page image becomes "".
		for (int j = 0; j < numOfXml; j++) {
			cfgNews news = new cfgNews();
			// 版次
			news.setNum(exchange_pageNum.get(j));
			news.setTitle(exchange_newsPageName.get(j));
			news.setUrlima(j < exchange_urlimg.size() ? exchange_urlimg.get(j) : "");
			news.setUrlxml(exchange_urlxml.get(j));
			cfgNewsList.add(news);
		}
		for (int j = 0; j < numOfXml; j++) {
			cfgNews cnews = cfgNewsList.get(j);
			this.getXMLInfo(cnews, baseUrl);
		}
	}

	/**
	 * 
	 * @Description: 这里需要取出一个xml中的所有新闻信息
	 * @param CNEWS
	 */
	public void getXMLInfo(cfgNews CNEWS, String BASEURL) {
		System.out.println("检查 " + " xml ");
		String baseUrl = BASEURL;
		cfgNews cNews = null;
		try {
			// The page is processed on a clone, so the caller's cfgNews is left as it was.
			cNews = CNEWS.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		News baseNews = new News();
		urlconnector newscode = new urlconnector();
		// 方便取得 图片的
		urlconnector downloadPageImage = new urlconnector();
		// xml文件内容的String
		String xmlSource = newscode.getContent(baseUrl + cNews.getUrlxml());
		//下边的补取信息 包括版次 版名 日期
		baseNews.setNewsPageName(cNews.getTitle());
		// baseNews holds the page-level fields copied into every article of this page.
		baseNews.setPageNum(cNews.getNum());
		baseNews.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
		baseNews.setDate(dni.getNewsDate());
		
		//下边开始下载版面图片
		String PageImageFolder = dni.getNewspaperconfig().getImageLujingMoban();
		// Both {date} and the literal "{pageNum}/{webSite}" are replaced, so a template ending in
		// {date}/{pageNum}/{webSite} ends in the date and the page number.
		PageImageFolder = PageImageFolder.replace("{date}", dni.getNewsDate())
				.replace("{pageNum}/{webSite}", cNews.getNum());
		//去掉路径中的“第”“版”
		PageImageFolder = this.routerProcesser(PageImageFolder);
		//开始 下载
		downloadPageImage.getSaveImage(baseUrl + cNews.getUrlima(), PageImageFolder, "page.jpg");
		// 存入一个 BaseNews中，存入每条News类的时候取出写入。
		//下边设置 baseNews的版面图片是什么
		baseNews.setPageImageLocal(PageImageFolder + "/" + "page.jpg");
		// Each article later derives its image folder from the local page path set just above.
		baseNews.setPageImageNet(baseUrl + cNews.getUrlima());
		int x = 0; // start 
		int y = 0; // end
		//记录报纸已经被解析到第几条 新闻了
		int shuliang = 0; 
		while (true) {
			// 每次截取一条新闻的信息。
			x = xmlSource.indexOf(this.filter.getCutX(), x + 1);
			y = xmlSource.indexOf(this.filter.getCutY(), x + 1);
			// 如果开始和结束标签都能找到的话 证明还有新闻
			if (x > 0 && y > 0) {
				// Articles are numbered from 1 within the page, and this number names the
				// article's image folder.
				shuliang = shuliang + 1;
				// 每条新闻的信息 内容 也没开始转换
				String everySource = xmlSource.substring(x, y).replace(
						"ImageList", "");
				// 处理 每条新闻的信息
				System.out.println(cNews.getNum());
				// 得到每条新闻
				this.getEveryNews(cNews, baseNews, everySource, baseUrl,
						shuliang);
			} else {
				break;
			}
		}
	}

	/**
	 * 
	 * @Description: 获取一篇 新闻的 信息
	 * @param CNEWS
	 *            此篇新闻所在的 xml文件的 基本信息
	 * @param baseNews
	 *            文件类型 新闻的一些基本属性，比如版次 版名 网址
	 * @param everySource
	 *            xml 文件中被截取的一条新闻的信息
	 * @param BASEURL
	 *            前缀链接
	 * @param shuliang
	 *            这条新闻在版面中的序号
	 */
	public void getEveryNews(cfgNews CNEWS, News baseNews, String everySource,
			String BASEURL, int shuliang) {
		/**
		 * 修改 String文件 标题，正文 的前后缀
		 */
		// 图片 剪接
		PictureInsert2Text pit = new PictureInsert2Text();
		News lastNews = null;
		try {
			// Each article is built on its own clone of the page-level News.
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

		int xx = 0;// 开始
		int yy = 0;// 结束
		// These defaults remain when a block has no downloadable image.
		lastNews.setImageLocal("");
		lastNews.setNewsImageNum("0");
		lastNews.setUrlOflastImage("");
		// 加入正文的方法, getTextTagX()是 文章正文的 开始
		xx = everySource.indexOf(this.filter.getTextTagX())
				+ this.filter.getTextTagX().length();
		// The text runs from just after the start marker up to the end marker; the end marker must
		// lie beyond index 0.
		yy = everySource.indexOf(this.filter.getTextTagY());
		if (xx > 0 && yy > 0) {
			String newsText = everySource.substring(xx, yy);
			// 清洗正文。
			newsText = this.newsTextCut(newsText);
			lastNews.setNewsText(newsText);
			// An empty text is appended to the task's download log after a "#" and printed; the
			// article is still processed.
			if (newsText.trim().equals("") || newsText == null) {
				String msg = "获取新闻正文未成功，新闻正文为空：" + baseUrl + cNews.getUrlxml();
				this.dni.setDownloadlog(this.dni.getDownloadlog() + "#" + msg);
				System.out.println(msg);
			}
		}
		// 加入标题的方法
		xx = 0;
		yy = 0;
		// Each Title found overwrites the previous one, so the last title in the block wins, with
		// the CDATA wrapper removed.
		while (true) {
			// 标题的 开始
			xx = everySource.indexOf(this.filter.getTitleTagX(), xx + 1);
			// 标题的 结束
			yy = everySource.indexOf(this.filter.getTitleTagY(), xx + 1);
			// 找不到标题的开始或结束 就 break，很可能会出现一个标题都没有的情况
			if (xx <= 0 || yy <= 0) {
				break;
			}
			String title = everySource
					.substring(
							xx + this.filter.getTitleTagX().length(),
							yy).replace("<![CDATA[", "").replace("]]>", "")
					.trim();
			lastNews.setTitle(title);
		}
		xx = 0;
		yy = 0;
		int numOfImage = 0;
		// 加入图片的方法
		String XinwenTupianLujing = lastNews.getPageImageLocal() + "/"
				+ shuliang;

		// "img/a/page.jpg/3" becomes "img/a/3", the folder for article 3 of that page.
		XinwenTupianLujing = XinwenTupianLujing.replace("/page.jpg", "");
		while (true) {
			String lastImageUrl = null;
			xx = everySource.indexOf(this.filter.getImageTagX(), xx + 1);
			yy = everySource.indexOf(this.filter.getImageTagY(), xx + 1);
			if (xx > 0 && yy > 0) {
				// From <Image Name="p/1.jpg the text from the start marker through ".jpg" is taken
				// and the prefix removed, leaving p/1.jpg.
				lastImageUrl = everySource.substring(xx,
						yy + this.filter.getImageTagY().length()).replace(
						"<Image Name=\"", "").trim();
			} else {
				break;
			}
			// 下载图片
			urlconnector newsImageDownladrUrlconnector = new urlconnector();
			if (lastImageUrl != null) {
				// 如果成功了之后 设置 图片网址 和下载后存储的 网址
				int imageDownBPP = newsImageDownladrUrlconnector
						.getSaveImage(baseUrl + lastImageUrl,
								XinwenTupianLujing.replace("imagepage", "jt"),
								numOfImage + ".jpg");
				// Only a positive result counts as success; a failed download does not advance
				// numOfImage, so the next image reuses that file name.
				if (imageDownBPP > 0) {
					String imgLocal = XinwenTupianLujing.replace("imagepage",
							"jt")
							+ "/" + String.valueOf(numOfImage) + ".jpg";
					// The stored and inserted local path leaves out the first two characters of
					// the save path.
					imgLocal = imgLocal.substring(2);
					pit.addPic(imgLocal);
					lastNews.addImageLocal(imgLocal);
					lastNews.addImageNet(baseUrl + lastImageUrl);
					lastNews.setUrlOflastImage(baseUrl + lastImageUrl);
					// 图片 + 1
					numOfImage = numOfImage + 1;
				}
			}
			// 这次取图片完了，取图片的总数是numOfImage
			lastNews.setNewsImageNum(String.valueOf(numOfImage));
		}
		// //////////////////////// 最后的转换 /////////
		lastNews.Convert();
		// 清楚掉图片没有处理干净的部分。
		if (lastNews.getPageImageLocal().length() > 5) {
			lastNews.setPageImageLocal(lastNews.getPageImageLocal().substring(2));
		}
		// 图片插入。
		lastNews.setNewsText(pit.getPic() + lastNews.getNewsText());
		lastNews.setWebSite(baseUrl);
		this.saveNews(lastNews);
		lastNews =null;
	}

	/**
	 * 
	 * @Description: 将新闻存入数据库
	 * @param NEWS
	 *            要存储的新闻
	 */
	public void saveNews(News NEWS) {
		News news = NEWS;
		// Articles whose trimmed text is exactly "广告", or empty, are not stored.
		if (news.getNewsText().trim().equals("广告")) {
			return;
		}
		if (news.getNewsText().trim().equals("") || news.getNewsText().trim() == null) {
			return;
		}
		try {
			//入库
			this.dis.save(news,this.dni.getNewspaperconfig().getTableName().trim());
			news = null;
		} catch (Exception e) {
			System.out.println("数据库中已经存在" + news.getWebSite() + " 不再插入数据库..."
					+ e.getMessage());
		}
	}

	/**
	 * @Description: 针对 Text文本的清洗。去掉 CDATA 的开始和结束标记。
	 * @param NEWSTEXT 新闻正文
	 * @return: 清洗好的正文
	 */
	public String newsTextCut(String NEWSTEXT) {
		String newsText = NEWSTEXT;
		// Only the CDATA markers are removed; any other markup stays in the text.
		newsText = newsText.replace("<![CDATA[", "").replace("]]>", "");
		return newsText;
	}

	@Override
	public DownloadNodeImpl getDni() {
		return this.dni;
	}

	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		// The name becomes "newspaper name:news date".
		this.setName(dni.getNewspapername() + ":" + dni.getNewsDate());
	}

	/**
	 * "第3版" becomes "3"; when only those two characters were present, "第" is replaced by the
	 * current epoch milliseconds so the path part is not empty.
	 */
	private String routerProcesser(String url) {
		String router = url.replace("第", "");
		router = router.replace("版", "");
		//替换后为空的话，用时间戳代替“第”
		if(router == null || router.length() <= 0){
			String a = String.valueOf(System.currentTimeMillis());
			String rou = url.replace("第", a);
			rou = rou.replace("版", "");
			return rou;
		}
		return router;
	}

}

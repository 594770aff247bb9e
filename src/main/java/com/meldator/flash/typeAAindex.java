/*
 * Downloads one day of a newspaper that is published through a Flash page viewer, and stores each
 * article. run marks the download node as started, builds the index address from the node's date
 * and hands off to getCfgInfo. getCfgInfo finds the .swf, takes the .cfg name from it and parses
 * the cfg into a number, name, page image and XML address for each page. getXMLInfo fetches each
 * page's XML, saves the page image and cuts the XML into article segments. getEveryNews pulls
 * text, title, author and images from each segment before saveNews writes the article to the
 * node's table.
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

/**
 *         一同解析：
 *         cfg包含了所有版次的版面名称、版面图片网址、正文XML文件网址信息
 *         XML各版中插入的所有新闻的标题、图片、正文
 */
public class typeAAindex extends InterfaceOfInfoDowloader {

	/**
	 * Must be set through setDni before run, because run and every parsing step read the date,
	 * newspaper config and log from it.
	 */
	private DownloadNodeImpl dni;// 各版次线程，记录线程需要的信息
	private DownloadInfoServices dis;
	private DownloadNodeServices dns;

	/**
	 * Both services are looked up by bean name from the shared singleton's bean factory, so a
	 * missing bean fails here at construction.
	 */
	public typeAAindex() {
		dis = (DownloadInfoServices) SingletThings.getInstance().getBeanfactory().getBean("downloadinfoservices");
		dns = (DownloadNodeServices) SingletThings.getInstance().getBeanfactory().getBean("downloadnodeservices");
	}

	/**
	 * Brackets the whole download with two status updates: "downloading" plus a start time before
	 * parsing, then "downloaded" plus a stop time. The second update is written even when
	 * getCfgInfo returns early.
	 */
	@Override
	public void run() {
		// 更新线程开始状态
		Date date = new Date();

		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		// 具体开始
		String urlDate = dni.getNewsDate().replace("-", "").replace("/", "");
		// The date loses its separators first, so a node date of 2014-04-15 puts 20140415 in place
		// of {linkdate}.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", urlDate);

		getCfgInfo(url);

		// 更新线程结束状态
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);

	}

	/**
	 * Holds the start (X) and end (Y) markers that getXMLInfo and getEveryNews search for with
	 * indexOf. The article segment runs from cutX up to, but not including, cutY.
	 */
	public class xmlFilter implements Cloneable, Serializable {
		private String titleTagX;
		private String titleTagY;
		private String imageTagX;
		private String imageTagY;
		private String textTagX;
		private String textTagY;

		/**
		 * 以此标签开头切短 -含头。
		 */
		private String cutX = "<IntroTitle";
		/**
		 * 以此标签结尾切短 -不含结尾字符。
		 */
		private String cutY = "<SoundList";
		
		private String AuthorX;
		private String AuthorY;

		public xmlFilter() {
			imageTagX = "<Image";
			imageTagY = ".jpg";
			textTagX = "<Content>";
			textTagY = "</Content>";
			titleTagX = "<Title>";
			titleTagY = "</Title>";
			AuthorX = "<Author>";
			AuthorY = "</Author>";
		}

		/**
		 * A shallow copy is enough, because every field is an immutable String.
		 */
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
	 * One instance is shared by all the segment parsing of this downloader, so changing a marker
	 * through a setter affects every later page.
	 */
	xmlFilter filter = new xmlFilter();

	/**
	 * BASEURLUP is the page folder address and must end where "index.htm", the swf name and the
	 * cfg name can be appended directly.
	 */
	public void getCfgInfo(String BASEURLUP) {
		String baseUrl = BASEURLUP;

		Tools tools = new Tools();
		String sourceOfWeb = "";
		try {
			// If the fetch fails, sourceOfWeb stays empty, neither swf name matches, and the
			// method returns without parsing.
			sourceOfWeb = tools.getContent(baseUrl + "index.htm", "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// main.swf is checked before index.swf, so a page that mentions both uses main.swf.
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

		String urlString = baseUrl;
		getFlashSource flashSource = new getFlashSource();
		String strFlashData = flashSource.getFlashInfo(urlString);
		System.err.println("网址  " + urlString);
		String ccfg = null;
		// Any 32 characters followed by ".cfg" count as the cfg name. The while loop overwrites
		// ccfg on each match, so the last match in the Flash data wins.
		Pattern pCFG = Pattern.compile(".{32}\\.cfg", Pattern.DOTALL
				| Pattern.CASE_INSENSITIVE);
		Matcher mCFG = pCFG.matcher(strFlashData);

		if (mCFG.find()) {
			pCFG = Pattern.compile(".{32}\\.cfg", Pattern.DOTALL
					| Pattern.CASE_INSENSITIVE);
			mCFG = pCFG.matcher(strFlashData);
			// The first find only tests for presence, so a fresh matcher restarts from the
			// beginning and the loop still sees the first match.
			while (mCFG.find()) {
				ccfg = mCFG.group();
			}
		} else {
			System.err.println("nothing find 找不见cfg是什么格式的。非常严重。");
			return;
		}
		System.err.println("采用   " + ccfg);
		strFlashData = null;

		urlconnector urlcfg = new urlconnector();
		String code = null;
		code = urlcfg.getContent(BASEURLUP + ccfg);

		/**********************************************
		 * <xml number="1" name="2版要闻" image="data/20140415/0102.jpg"
		 * xml="data/20140415/012.xml"/>
		 **********************************************/

		ArrayList<String> exchange_pageNum = getPageNum(code);
		ArrayList<String> exchange_newsPageName = getNewsPageName(code);
		ArrayList<String> exchange_urlimg = getUrlimg(code);
		ArrayList<String> exchange_urlxml = getUrlxml(code);

		// Any of the four attributes being absent from the cfg stops the download of every page.
		if (exchange_pageNum == null || exchange_newsPageName == null
				|| exchange_urlimg == null || exchange_urlxml == null) {
			System.err.println("版次有问题，请核对。");
			return;
		}

		ArrayList<cfgNews> cfgNewsList = new ArrayList<cfgNews>();

		// Entries are paired by position, so the j-th number, name, image and xml form one page.
		// The image, xml and name lists each need at least as many entries as the number list, or
		// get(j) throws IndexOutOfBoundsException.
		for (int j = 0; j < exchange_pageNum.size(); j++) {
			cfgNews news = new cfgNews();
			news.setNum(exchange_pageNum.get(j));
			news.setTitle(exchange_newsPageName.get(j));
			news.setUrlima(exchange_urlimg.get(j));
			news.setUrlxml(exchange_urlxml.get(j));
			cfgNewsList.add(news);
		}

		for (int j = 0; j < exchange_pageNum.size(); j++) {
			cfgNews cnews = cfgNewsList.get(j);
			System.err.println("第" + j + "个    " + cnews.getNum() + "   "
					+ cnews.getTitle() + "    " + cnews.getUrlima() + "    "
					+ cnews.getUrlxml());

			getXMLInfo(cnews, BASEURLUP);
		}

	}

	/**
	 * Works on a clone of the page entry, so nothing done here changes the list built in
	 * getCfgInfo.
	 */
	public void getXMLInfo(cfgNews CNEWS, String BASEURLUP) {
		System.out.println("检查  xml " + BASEURLUP);

		String baseUrl = BASEURLUP;
		cfgNews cNews = null;
		try {
			cNews = CNEWS.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		News baseNews = new News();

		urlconnector newscode = new urlconnector();
		urlconnector downloadPageImage = new urlconnector();

		String xmlSource = newscode.getContent(baseUrl + cNews.getUrlxml());

		baseNews.setNewsPageName(cNews.getTitle());
		baseNews.setPageNum(cNews.getNum());
		baseNews.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
		baseNews.setDate(dni.getNewsDate());

		String PageImageFolder = dni.getNewspaperconfig()
				.getImageLujingMoban();
		// Fills the folder template from the image path setting: {date} takes the news date, and
		// the combined "{pageNum}/{webSite}" placeholder takes the page number.
		PageImageFolder = PageImageFolder.replace("{date}", dni.getNewsDate())
				.replace("{pageNum}/{webSite}", cNews.getNum());
		// The page image is saved before the articles are parsed, and getEveryNews later derives
		// each article's image folder from its local path.
		PageImageFolder = routerProcesser(PageImageFolder);

		downloadPageImage.getSaveImage(baseUrl + cNews.getUrlima(),
				PageImageFolder, "page.jpg");
		baseNews.setPageImageLocal(PageImageFolder + "/page.jpg");
		baseNews.setPageImageNet(baseUrl + cNews.getUrlima());

		int x = 0;
		int y = 0;
		int shuliang = 0;
		// xml包含了每个版内的所有新闻，逐条切出后分别处理。
		while (true) {

			// The search starts at x + 1, so after one segment the next search begins past its
			// start. A marker at index 0 is never found, and a missing start or end ends the loop.
			x = xmlSource.indexOf(filter.getCutX(), x + 1);
			y = xmlSource.indexOf(filter.getCutY(), x + 1);
			if (x > 0 && y > 0) {
				shuliang++;
				// Removing "ImageList" turns "<ImageList" into "<", so only real "<Image" tags
				// match filter.getImageTagX() later. shuliang numbers segments from 1 and names
				// each article's image folder.
				String everySource = xmlSource.substring(x, y).replace(
						"ImageList", "");
				getEveryNews(cNews, baseNews, everySource, baseUrl, shuliang);

			} else {
				break;
			}
		}
	}

	/**
	 * Each article starts from a clone of baseNews, so the page-level fields are shared while the
	 * per-article fields stay separate.
	 */
	public void getEveryNews(cfgNews CNEWS, News baseNews, String everySource,
			String BASEURLUP, int shuliang) {
		PictureInsert2Text pit = new PictureInsert2Text();

		News lastNews = null;
		try {
			lastNews = baseNews.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		String baseUrl = BASEURLUP;
		cfgNews cNews = null;
		try {
			cNews = CNEWS.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		lastNews.setImageLocal("");
		lastNews.setNewsImageNum("0");
		lastNews.setUrlOflastImage("");

		// If "<Content>" is missing, indexOf gives -1 and xx becomes 8. The branch is then taken
		// only when "</Content>" occurs past that point.
		int xx = everySource.indexOf(filter.getTextTagX())
				+ filter.getTextTagX().length();
		int yy = everySource.indexOf(filter.getTextTagY());
		if (xx > 0 && yy > 0) {
			String newsText = everySource.substring(xx, yy);
			newsText = newsTextCut(newsText);
			lastNews.setNewsText(newsText);
			if (newsText.trim().equals("") || newsText == null) {
				String msg = "获取新闻正文未成功，新闻正文为空："+ baseUrl + cNews.getUrlxml();
				dni.setDownloadlog(dni.getDownloadlog() + "#" + msg);
				System.out.println(msg);
			}

		}
		xx = 0;
		yy = 0;
		// Each pass overwrites the title, so when a segment holds several "<Title>" tags, the last
		// one is kept. The author loop below works the same way.
		while (true) {
			xx = everySource.indexOf(filter.getTitleTagX(), xx + 1);
			yy = everySource.indexOf(filter.getTitleTagY(), xx + 1);
			if (xx > 0 && yy > 0) {
				String title = everySource
						.substring(
								xx + filter.getTitleTagX().length(),
								yy)
						.replace("<![CDATA[", "").replace("]]>", "")
						.trim();
				lastNews.setTitle(title);
			} else {
				break;
			}
		}

		xx = 0;
		yy = 0;
		while (true) {
			xx = everySource.indexOf(filter.getAuthorX(), xx + 1);
			yy = everySource.indexOf(filter.getAuthorY(), xx + 1);
			if (xx > 0 && yy > 0) {
				String anthor = everySource
						.substring(
								xx + filter.getAuthorX().length(),
								yy)
						.replace("<![CDATA[", "").replace("]]>", "")
						.trim();
				lastNews.setAuthor(anthor);
			} else {
				break;
			}
		}

		xx = 0;
		yy = 0;
		int numOfImage = 0;
		String XinwenTupianLujing = lastNews.getPageImageLocal() + "/"
				+ shuliang;
		// Turns the page image path into a folder for this article, e.g. "d/3/page.jpg" with
		// shuliang 3 becomes "d/3/page.jpg/3", then "d/3/3".
		XinwenTupianLujing = XinwenTupianLujing.replace("/page.jpg", "");
		while (true) {
			String lastImageUrl = null;
			xx = everySource.indexOf(filter.getImageTagX(), xx + 1);
			yy = everySource.indexOf(filter.getImageTagY(), xx + 1);
			if (xx > 0 && yy > 0) {

				lastImageUrl = everySource.substring(xx,
						yy + filter.getImageTagY().length()).trim();
				// Keeps what follows the first double quote, e.g. a match of <Image src="p/1.jpg
				// becomes p/1.jpg. Without a quote, indexOf gives -1 and the whole match is kept.
				lastImageUrl = lastImageUrl.substring(lastImageUrl
						.indexOf("\"") + 1, lastImageUrl.length());

				urlconnector newsImageDownladrUrlconnector = new urlconnector();
				if (null != lastImageUrl) {

					// Images go under the article folder with "imagepage" replaced by "jt" and are
					// named 0.jpg, 1.jpg and so on.
					int re = newsImageDownladrUrlconnector.getSaveImage(
							baseUrl + lastImageUrl,
							XinwenTupianLujing.replace("imagepage", "jt"),
							numOfImage + ".jpg");
					// numOfImage only advances when the save returns a positive result, so after a
					// failed download the next image reuses that file name.
					if (re > 0) {
						String imgLocal = XinwenTupianLujing.replace(
								"imagepage", "jt")
								+ "/" + String.valueOf(numOfImage) + ".jpg";
						// The stored local path drops its first two characters. The same is done
						// to the page image path below when it is longer than 5 characters.
						imgLocal = imgLocal.substring(2);
						pit.addPic(imgLocal);

						lastNews.addImageLocal(imgLocal);
						lastNews.addImageNet(baseUrl + lastImageUrl);
						lastNews.setUrlOflastImage(baseUrl + lastImageUrl);
						numOfImage++;
					}
				}

			} else {
				// 如果没有图片，则不下载。
				break;
			}
			lastNews.setNewsImageNum(String.valueOf(numOfImage));
		}

		lastNews.Convert();

		if (lastNews.getPageImageLocal().length() > 5) {
			lastNews.setPageImageLocal(lastNews.getPageImageLocal()
					.substring(2));
		}
		// The collected image markup from pit is placed in front of the article text before
		// saving.
		lastNews.setNewsText(pit.getPic() + lastNews.getNewsText());

		lastNews.setWebSite(baseUrl);
		saveNews(lastNews);
		lastNews = null;
	}

	/**
	 * 将新闻保存到数据库
	 * 
	 */
	public void saveNews(News NEWS) {
		News news = NEWS;

		// Articles whose trimmed text is exactly "广告" or empty are discarded without a database
		// write.
		if (               (news.getNewsText().trim().equals("广告"))
						|| (news.getNewsText().trim().equals(""))
						|| (news.getNewsText().trim() == null)
						|| (news.getTitle().trim() == null) 
			) {
			news = null;
		} else {
			// Any exception from save is reported as an already-stored article and is not
			// rethrown, so later articles are still processed.
			try {
				dis.save(news, dni.getNewspaperconfig().getTableName().trim());
				news = null;
			} catch (Exception e) {
				System.out.println("数据库中已经存在" + news.getWebSite()
						+ " 不再插入数据库..." + e.getMessage());

			}
		}

	}

	/**
	 * Removes only the CDATA markers and keeps whitespace and any inner markup.
	 */
	public String newsTextCut(String NEWSTEXT) {
		String newsText = NEWSTEXT;

		newsText = newsText.replace("<![CDATA[", "");
		newsText = newsText.replace("]]>", "");

		return newsText;
	}

	@Override
	public DownloadNodeImpl getDni() {
		return dni;
	}

	/**
	 * Also names the thread "newspapername:date", which sets it apart from other download threads.
	 */
	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		super.setName(dni.getNewspapername() + ":" + dni.getNewsDate());// 设定线程名字
	}

	/**
	 * Removes every "第" and "版" from the path. If nothing is left, it falls back to the path with
	 * "第" replaced by the current milliseconds, so "第版" becomes the timestamp.
	 */
	private String routerProcesser(String url) {
		String router = url.replace("第", "").replace("版", "");
		if (null != router && router.length() > 0) {
			return router;
		} else {
			String timeText = String.valueOf(System.currentTimeMillis());
			String rou = url.replace("第", timeText).replace("版", "");
			return rou;
		}
	}

	// <xml number="1" name="2版要闻"
	// image="data/20140415/0102.jpg" xml="data/20140415/012.xml"/>
	public ArrayList<String> getPageNum(String code) {
		// The lazy value of 1 to 100 characters, with DOTALL, stops at the first closing quote, so
		// number="1" yields one match per page.
		ArrayList<String> pageNum = new ArrayList<String>();

		Pattern pattern = Pattern.compile("number=\".{1,100}?\"",
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(code);
		// The first find only tests for presence. When nothing matches, the method returns null
		// rather than an empty list, which getCfgInfo treats as a fatal cfg error.
		if (matcher.find()) {
			pattern = Pattern.compile("number=\".{1,100}?\"", Pattern.DOTALL
					| Pattern.CASE_INSENSITIVE);
			matcher = pattern.matcher(code);
			while (matcher.find()) {
				pageNum.add(matcher.group().trim());
			}

			// Strips the 8-character prefix number=" and the closing quote, e.g. number="1"
			// becomes 1.
			for (int i = 0; i < pageNum.size(); i++) {
				String str = pageNum.get(i).substring(8,
						pageNum.get(i).length() - 1);
				pageNum.set(i, str.trim());
			}

			return pageNum;
		} else {
			System.err.println("getPageNum___________");
		}
		return null;
	}

	/**
	 * Same scheme as getPageNum for name="…" values.
	 */
	public ArrayList<String> getNewsPageName(String code) {
		ArrayList<String> newsPageName = new ArrayList<String>();

		Pattern pattern = Pattern.compile("name=\".{1,100}?\"", Pattern.DOTALL
				| Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(code);
		if (matcher.find()) {
			pattern = Pattern.compile("name=\".{1,100}?\"", Pattern.DOTALL
					| Pattern.CASE_INSENSITIVE);
			matcher = pattern.matcher(code);
			while (matcher.find()) {
				newsPageName.add(matcher.group().trim());
			}

			// The prefix name=" is 6 characters, so name="2版要闻" becomes 2版要闻.
			for (int i = 0; i < newsPageName.size(); i++) {
				String str = newsPageName.get(i).substring(6,
						newsPageName.get(i).length() - 1);
				newsPageName.set(i, str.trim());
			}

			return newsPageName;
		} else {
			System.err.println("getNewsPageName______________");
		}
		return null;
	}

	/**
	 * Same scheme as getPageNum for xml="…", the page's article XML address relative to the base
	 * address.
	 */
	public ArrayList<String> getUrlxml(String code) {
		ArrayList<String> urlxml = new ArrayList<String>();

		Pattern pattern = Pattern.compile("xml=\".{1,100}?\"", Pattern.DOTALL
				| Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(code);
		if (matcher.find()) {
			pattern = Pattern.compile("xml=\".{1,100}?\"", Pattern.DOTALL
					| Pattern.CASE_INSENSITIVE);
			matcher = pattern.matcher(code);
			while (matcher.find()) {
				urlxml.add(matcher.group().trim());
			}

			// The prefix xml=" is 5 characters, so xml="data/20140415/012.xml" becomes
			// data/20140415/012.xml.
			for (int i = 0; i < urlxml.size(); i++) {
				String str = urlxml.get(i).substring(5,
						urlxml.get(i).length() - 1);
				urlxml.set(i, str.trim());
			}

			return urlxml;
		} else {
			System.err.println("getUrlxml______________");
		}
		return null;
	}

	/**
	 * Same scheme as getPageNum for image="…", the page image address relative to the base
	 * address.
	 */
	public ArrayList<String> getUrlimg(String code) {
		ArrayList<String> urlimg = new ArrayList<String>();

		Pattern pattern = Pattern.compile("image=\".{1,100}?\"", Pattern.DOTALL
				| Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(code);
		if (matcher.find()) {
			pattern = Pattern.compile("image=\".{1,100}?\"", Pattern.DOTALL
					| Pattern.CASE_INSENSITIVE);
			matcher = pattern.matcher(code);
			while (matcher.find()) {
				urlimg.add(matcher.group().trim());
			}

			// The prefix image=" is 7 characters, so image="data/20140415/0102.jpg" becomes
			// data/20140415/0102.jpg.
			for (int i = 0; i < urlimg.size(); i++) {
				String str = urlimg.get(i).substring(7,
						urlimg.get(i).length() - 1);
				urlimg.set(i, str.trim());
			}

			return urlimg;
		} else {
			System.err.println("getUrlimg______________");
		}
		return null;
	}

}

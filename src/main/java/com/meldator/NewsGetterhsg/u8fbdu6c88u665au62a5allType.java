/*
 * Downloads one newspaper issue for a single download node, run as a thread. It marks the node as
 * downloading, builds the issue URL from the date, finds the flash viewer page and its cfg page
 * list (info.cfg first, else a 32-character-named cfg found in the flash data), then fetches each
 * page's XML. Each XML is split into articles whose title, body, author and images are extracted,
 * and every article is saved to the newspaper's table. The node set through setDni is shared by
 * all steps and gets its status, times and log updated along the way.
 */
package com.meldator.NewsGetterhsg;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.NewsGetter.PictureInsert2Text;
import com.meldator.flash.cfgNews;
import com.meldator.flash.getFlashSource;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.pojo.News;
import com.meldator.services.DownloadInfoServices;
import com.meldator.services.DownloadNodeServices;
import com.meldator.singlets.SingletThings;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class u8fbdu6c88u665au62a5allType extends
		InterfaceOfInfoDowloader {
	Tools tools = new Tools(); // 包含所有的小工具读取网页与储存
	hanzi2pinyin hp = new hanzi2pinyin(); // 把汉字转换为拼音
	String ecoding = "utf-8";
	String ecode2 = "";
	DetectEcoding de = new DetectEcoding();

	/**
	 * The two services come from the shared bean factory, so that factory must be ready before
	 * this class is constructed.
	 */
	public u8fbdu6c88u665au62a5allType() {
		dis = (DownloadInfoServices) SingletThings.getInstance().getBeanfactory().getBean("downloadinfoservices"); // 为了全局数据库修改
		dns = (DownloadNodeServices) SingletThings.getInstance().getBeanfactory().getBean("downloadnodeservices"); // 为了全局数据库修改
	}

	/**
	 * setDni must be called before the thread starts, because every step reads the node, its date
	 * and its newspaper config.
	 */
	public void run() {
		// 真正执行下载的程序，这个类是继承的线程类。所以执行这里

		Date d = new Date();
		dni.setFlag("downloading"); // 开始标识为下载
		dni.setThreadStartTime(d.toLocaleString());
		dns.udpate(dni); // 更新下载状态为下载
		String urlDate = dni.getNewsDate();

		// Strips "-" and "/" so the date replaces {linkdate} as a run of digits only.
		urlDate = urlDate.replace("-", "").replace("/", "");
		String url = dni.getNewspaperconfig().getPageUrlfront()
				.replace("{linkdate}", urlDate); // 找到 XML的列表

		try {
			getCfgInfo(url);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The node ends as "downloaded" even when getCfgInfo failed or returned early.
		d = new Date();
		dni.setThreadStopTime(d.toLocaleString());
		dni.setFlag("downloaded"); // 开始标识为已经下载
		dns.udpate(dni); // 更新下载状态为已经下载

	}

	/**
	 * Works out the directory part of the issue URL, picks the swf viewer and gets the page list,
	 * then hands each page entry to getXMLInfo with that directory as base.
	 */
	public void getCfgInfo(String BASEURLUP) throws IOException {
		String baseUrl = availableURL(BASEURLUP);
		String urlString = baseUrl;
		String sourceOfWeb = "";
		try {
			// The detected encoding is only logged and kept in the field; the page itself is
			// always read as utf-8.
			ecoding = de.getEcoding(BASEURLUP);
			System.out.println("  编码     " + ecoding + "  " + BASEURLUP);
			sourceOfWeb = tools.getContent(BASEURLUP, "utf-8");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// main.swf wins over index.swf when the page mentions both; with neither there is nothing
		// to parse and the method stops.
		if (sourceOfWeb.contains("main.swf")) {
			urlString = baseUrl + "main.swf";
			System.err.println("采用   main.swf");
		} else if (sourceOfWeb.contains("index.swf")) {
			urlString = baseUrl + "index.swf";
			System.err.println("采用  index.swf");
		} else {
			System.err.println("找不见 swf 网址是 : " + BASEURLUP);
			return;
		}
		System.out.println("分析采用何种 cfg格式, 源码来自 " + BASEURLUP);
		getFlashSource f = new getFlashSource();
		// 第一步获取源码
		String strFlashData = f.getFlashInfo(urlString);
		System.err.println("网址  " + urlString);

		// 检测存在info.cfg 或是 32位数字.cfg
		String ccfg = null;
		String nazhongCFG = "info"; // 这个表示什么命名的cfg 默认是info.cfg 若是
									// 32字节.cfg命名为32
		ArrayList<cfgNews> al = null;
		String code = null;

		// An IOException while reading info.cfg switches to the 32-character cfg name; a readable
		// info.cfg with no Number attributes leaves al null, which also falls through to that
		// branch.
		try {
			System.err.println("网址     " + baseUrl + "info.cfg");
			ecode2 = de.getEcoding(baseUrl+"info.cfg");
			System.out.println("CFG编码     " + ecode2 +"  "+baseUrl	+ "info.cfg");
			code = tools.getContent(baseUrl + "info.cfg", "utf-8");

			System.err.println("先尝试采用   " + baseUrl + "info.cfg");
			al = getCfgAl(BASEURLUP, code);
		} catch (IOException e) {
			nazhongCFG = "32";
			System.out.println("不能使用info.cfg");
		}

		if (nazhongCFG == "32" || al == null) {
			Pattern pCFG = Pattern.compile(".{32}\\.cfg", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			Matcher mCFG = pCFG.matcher(strFlashData);
			// This first search only confirms that a match exists, so the method can stop before
			// fetching anything.
			if (mCFG.find()) {
			} else {
				System.err.println("找不见cfg 网址是 " + BASEURLUP);
				return;
			}

			pCFG = Pattern.compile(".{32}\\.cfg", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			mCFG = pCFG.matcher(strFlashData);
			// When the flash data names several matching cfg files, the last one found is used.
			while (mCFG.find()) { // 取最后一个与格式相符合的项目
				ccfg = mCFG.group();
			}

			System.err.println("现在采用   " + BASEURLUP + "  " + ccfg);
			// 获取源码

			strFlashData = null;
			code = "";
			ecode2 = de.getEcoding(baseUrl + ccfg);
			System.out.println("CFG编码     " + ecode2 + "  " + baseUrl + ccfg);
			try {
				code = tools.getContent(baseUrl + ccfg, "utf-8");
			} catch (IOException e) {
				System.err.println("没有下载到 cfg配置 ");
				return;
			}
			al = getCfgAl(BASEURLUP, code);
			if (al == null) {
				System.err.println("找不见cfg ，或者是这个flash的网站排列方式需要变变，网址是 "
						+ BASEURLUP);
				return;
			}
		}
		// 至此，已经找到了url集合的文件
		for (int j = 0; j < al.size(); j++) {
			cfgNews cnews = al.get(j);
			System.err.println("第" + j + "个    " + cnews.getNum() + "   "
					+ cnews.getTitle() + "    " + cnews.getUrlima() + "    "
					+ cnews.getUrlxml());
			// The directory URL is passed on, so the XML and image names in the cfg are resolved
			// relative to it.
			getXMLInfo(cnews, baseUrl);

		}
		al = null;

	}

	// 获取所有的折
	public void getXMLInfo(cfgNews CNEWS, String BASEURLUP) throws IOException {
		// Builds the values shared by every article on one page (page name and number, newspaper,
		// date, page image), then passes each article block of the XML to getEveryNews with its
		// position.
		System.out.println("检查  xml " + BASEURLUP + "   " + CNEWS.getUrlxml());
		String baseUrl = BASEURLUP;
		cfgNews cNews = null;
		try {
			// The cfg entry is cloned before use, so later changes here do not touch the entry
			// held in the caller's list.
			cNews = CNEWS.clone(); // 本次折的信息
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		News baseNews = new News(); // 储存本折的内容共用的版面

		// 获取本折的源码
		String xmlSource = "";

		ecode2 = de.getEcoding(baseUrl + cNews.getUrlxml());

		try {
			xmlSource = tools.getContent(baseUrl + cNews.getUrlxml(), "utf-8");
		} catch (IOException e1) {
			System.err.println("本次XML获取失败______" + baseUrl + cNews.getUrlxml());
			return;
		}

		// 获取版面名称
		baseNews.setNewsPageName(cNews.getTitle());
		baseNews.setPageNum(cNews.getNum());

		// 报纸名称
		baseNews.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
		// 获取本日期
		baseNews.setDate(dni.getNewsDate());

		// 获取储存版面图像本地位置
		String PageImageFolder = dni.getNewspaperconfig()
				.getImageLujingMoban();
		// Fills the folder template: {date} comes from the node, and the "{pageNum}/{webSite}"
		// pair becomes the pinyin of the page number with ASCII and full-width colons removed.
		PageImageFolder = PageImageFolder
				.replace("{date}", dni.getNewsDate())
				.replace(
						"{pageNum}/{webSite}",
						hp.toPinyin(cNews.getNum().replace(":", "")
								.replace("：", "")));
		PageImageFolder = routerProcesser(PageImageFolder); // 把路径中涉及到的第和版去掉

		// 下载当前折的版面图和图像位置
		try {
			// A failed page image download is only logged; the local and net image paths are still
			// recorded below.
			tools.saveFile((baseUrl + cNews.getUrlima()).trim(), PageImageFolder,
					"page.jpg");
		} catch (IOException e) {
			System.err.println("本次版面图下载失败____" + baseUrl + cNews.getUrlima());
		}
		baseNews.setPageImageLocal(PageImageFolder + "/page.jpg");
		baseNews.setPageImageNet(baseUrl + cNews.getUrlima());

		// 以固定字符串拆分出本版各稿件
		System.out.println("?????????");
		// Splitting on the article marker leaves the text before the first article in sp[0], so
		// the loop below starts at 1.
		String[] sp = xmlSource.split("Article Deleted=\"False\"");
		System.out.println("?????????"+sp.length);
		ArrayList<String> newsList = new ArrayList<String>();
		for(int i=1;i<sp.length;i++)
			newsList.add(sp[i]);
				
		
		
		// The article index is passed along and becomes the name of that article's image
		// subfolder.
		for (int shuliang = 0; shuliang < newsList.size(); shuliang++) {
			// 数量为稿件数
			getEveryNews(cNews, baseNews, newsList.get(shuliang), BASEURLUP,shuliang);
		}

	}

	/**
	 * Turns one article block into a News cloned from the page's base News and saves it; the index
	 * names the article's image folder.
	 */
	public void getEveryNews(cfgNews CNEWS, News baseNews, String everySource,
			String BASEURLUP, int shuliang) {
		// 用于获取每个稿件的信息。源码
		// 把折图的XML文件中去掉不必要的 正文部分

		PictureInsert2Text pit = new PictureInsert2Text(); // 插入图片的对象

		// Removes elements that hold nothing but whitespace or empty CDATA markers, so the
		// extractors below find nothing for them.
		everySource = everySource
				.replaceAll(
						"(?i)<\\s*((Content)|(IntroTitle)|(SubTitle)|(Title)|(Author))\\s*>\\s*(<!\\[CDATA\\[)*\\s*(\\]\\]>)*\\s*<\\s*/\\s*((Content)|(IntroTitle)|(SubTitle)|(Title)|(Author))\\s*>",
						"");

		News lastNews = null; // 储存本稿件的内容最终的版面
		try {
			// Each article gets its own copy of the page-level News, so fields set here do not
			// leak into the next article.
			lastNews = baseNews.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		String baseUrl = BASEURLUP;
		cfgNews cNews = null;
		try {
			cNews = CNEWS.clone(); // 本次折的信息
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		// 本次稿件最终结果初始化
		lastNews.setImageLocal("");
		// Image fields start empty with a count of "0", which is what stays if no image is saved.
		lastNews.setNewsImageNum("0");
		lastNews.setUrlOflastImage("");

		String newsText = "";
		String title = "";
		String xiaobiaoti1 = "";
		String xiaobiaoti2 = "";
		String anthor = "";

		int alertNull = 0;

		// 第2步 用此源码提取 正文
		newsText = tools.getStrByREX(everySource,
				"<\\s*Content\\s*>.+?<\\s*/\\s*Content\\s*>");
		if (newsText == null || newsText.trim().equals("")) {

		} else {

			// Drops the Content tags and CDATA markers, leaving only the body text.
			newsText = newsText.replaceAll("(?i)<\\s*Content\\s*>", "")
					.replaceAll("(?i)<\\s*/\\s*Content\\s*>", "")
					.replaceAll("(?i)<!\\[CDATA\\[", "").replace("]]>", "");
			newsText = "<p>" + newsText + "</p>";
			// Every line break or whitespace run becomes a paragraph break, then empty "<p></p>"
			// pairs are removed.
			newsText = newsText.replaceAll("\n", "</p> <p>")
					.replaceAll("\r", "</p> <p>")
					.replaceAll("\r\n", "</p> <p>")
					.replaceAll("\\s+", "</p> <p>")
					.replaceAll("<p>\\s*</p>", "");

			lastNews.setNewsText(newsText);
			// Flags a body of only whitespace, e.g. " " gives "<p></p> <p></p>", the empty pairs
			// are removed and only " " is left, which trims to "".
			if (newsText.trim().equals("") || newsText == null) {
				alertNull = 1;
			}
		}

		// 第3步 用此源码提取 小标题1
		xiaobiaoti1 = tools.getStrByREX(everySource,
				"<\\s*IntroTitle\\s*>.+?<\\s*/\\s*IntroTitle\\s*>");
		if (xiaobiaoti1 == null || xiaobiaoti1.trim().equals("")) {
			xiaobiaoti1 = "";
		} else {
			xiaobiaoti1 = xiaobiaoti1
					.replaceAll("(?i)<\\s*IntroTitle\\s*>", "")
					.replaceAll("(?i)<\\s*/\\s*IntroTitle\\s*>", "")
					.replaceAll("(?i)<!\\[CDATA\\[", "").replace("]]>", "")
					.trim();
		}

		// 第4步 用此源码提取 小标题2
		xiaobiaoti2 = tools.getStrByREX(everySource,
				"<\\s*SubTitle\\s*>.+?<\\s*/\\s*SubTitle\\s*>");
		if (xiaobiaoti2 == null || xiaobiaoti2.trim().equals("")) {
			xiaobiaoti2 = "";
		} else {
			xiaobiaoti2 = xiaobiaoti2.replaceAll("(?i)<\\s*SubTitle\\s*>", "")
					.replaceAll("(?i)<\\s*/\\s*SubTitle\\s*>", "")
					.replaceAll("(?i)<!\\[CDATA\\[", "").replace("]]>", "")
					.trim();
		}

		// 第5步 用此源码提取 主标题
		title = tools.getStrByREX(everySource,
				"<\\s*Title\\s*>.+?<\\s*/\\s*Title\\s*>");
		if (title == null || title.trim().equals("")) {

		} else {
			title = title.replaceAll("(?i)<\\s*Title\\s*>", "")
					.replaceAll("(?i)<\\s*/\\s*Title\\s*>", "")
					.replaceAll("(?i)<!\\[CDATA\\[", "").replace("]]>", "").trim();
			// Joins intro title, title and subtitle with three spaces and trims, e.g. "", "X", "Y"
			// gives "X   Y"; without a main title no title is set at all.
			title = (xiaobiaoti1 + "   " + title + "   " + xiaobiaoti2).trim();
			lastNews.setTitle(title);
		}

		// This check runs after the title step so the log message can include the title.
		if (alertNull == 1) {

			String msg = "获取新闻正文未成功，新闻正文为空\r\n" + "这个为空的数据标题是 "
					+ lastNews.getTitle() + "\r\n" + "这个为空的数据网址是"
					+ baseUrl + cNews.getUrlxml();
			dni.setDownloadlog(dni.getDownloadlog() + "#" + msg);
			System.out.println(msg);
			

		}
		// 第6步 用此源码提取 作者(真正名称)
		anthor = tools.getStrByREX(everySource,
				"<\\s*Author\\s*>.+?<\\s*/\\s*Author\\s*>");
		if (anthor == null || anthor.trim().equals("")) {

		} else {
			anthor = anthor.replaceAll("(?i)<\\s*Author\\s*>", "")
					.replaceAll("(?i)<\\s*/\\s*Author\\s*>", "")
					.replaceAll("(?i)<!\\[CDATA\\[", "").replace("]]>", "").trim();

			// Slashes and backslashes are removed from the author name.
			anthor = anthor.replace("/", "").replace("\\", "");
			lastNews.setAuthor(anthor);
		}

		// 到此已经-------获取标题 正文 作者
		// 接下来请下载图片 正文图片
		// 接下来请下载图片 正文图片----------------------------
		String XinwenTupianLujing = lastNews.getPageImageLocal() + "/"
				+ shuliang; // 本新闻图片存放的位置
		// Removing "/page.jpg" turns "F/page.jpg/3" into "F/3", a per-article folder next to the
		// page image.
		XinwenTupianLujing = XinwenTupianLujing.replace("/page.jpg", "");
		// Collects each Image tag whose attribute value ends in a jpg, gif, png, jpeg or bmp name.
		ArrayList<String> zhengwentupian = tools.getByREX(
				everySource,
				"<\\s*Image[^<>]+?=[^<>]+?((\\.jpg)|(\\.gif)|(\\.png)|(\\.jpeg)|(\\.bmp))\\s*((\")|('))");
		int i = 0;
		int numOfImage = 0;
		// 储存该稿件正文图片的个数
		for (i = 0; i < zhengwentupian.size(); i++) {
			// 每一次循环下载一张图片
			// 取名字
			String lastImageUrl = (tools
					.getStrByREX(
							zhengwentupian.get(i),
							"=\\s*((\")|('))\\s*[^\"=<>]+((\\.jpg)|(\\.gif)|(\\.png)|(\\.jpeg)|(\\.bmp))\\s*((\")|('))"));
			if (lastImageUrl == null) {
			} else { // 那么如果正文图片不为空则可以下载
				// Drops "=", quotes and whitespace from the attribute match, leaving the bare
				// image path relative to the base URL.
				lastImageUrl = lastImageUrl
						.replaceAll("((=)|(\")|(')|(\\s+))", ""); // 取出需要的正文图片名称

				// 开始下载该图片
				int re = 0;
				try {
					re = tools
							.saveFile((baseUrl + lastImageUrl).trim(),
									XinwenTupianLujing.replace("imagepage", "jt"),
									lastImageUrl);
				} catch (IOException e) {
					System.err.println("本次图片下载失败____" + baseUrl + lastImageUrl);
					re = 0;

				}
				// Only a positive result from saveFile counts as a saved image; a failure or an
				// IOException leaves the article without it.
				if (re > 0) {
					// 则表明图片下载成功，此时需要向News注册 ------------然后这个pit注册，由于要进数据库，所以去掉最前2字符
					String imgLocal = XinwenTupianLujing.replace("imagepage",
							"jt") + "/" + lastImageUrl;
					// The first two characters are dropped for storage, so "./x/1.jpg" is stored
					// as "x/1.jpg".
					pit.addPic(imgLocal.substring(2)); // indexof 0 -- 序号1 : . 2
														// /
					lastNews.addImageLocal(imgLocal.substring(2));
					lastNews.addImageNet(baseUrl + lastImageUrl);
					lastNews.setUrlOflastImage(baseUrl + lastImageUrl);
					numOfImage++;
				}
			}
			// The count is written inside the loop, so it always matches the images saved so far.
			lastNews.setNewsImageNum(String.valueOf(numOfImage));

		}
		// --------------------------
		lastNews.Convert(); // 封装前的最终处理
		// The page image path loses its first two characters too, but only when it is longer than
		// five characters.
		if (lastNews.getPageImageLocal().length() > 5) // 若函数被验证过长则减去前2 位 . /
														// .
			lastNews.setPageImageLocal(lastNews.getPageImageLocal().substring(
					2));

		// 下面这个可以使得正文 将hr图片链接到外面
		lastNews.setNewsText(pit.getPic() + lastNews.getNewsText());

		// 把网址存入数据库
		lastNews.setWebSite(baseUrl);
		// Saving happens last, after Convert and after the picture block from pit has been put in
		// front of the body.
		saveNews(lastNews); // 存入数据库
		lastNews = null;

	}

	/**
	 * Skips an article whose body is empty or exactly "广告"; otherwise it inserts it into the
	 * newspaper's table.
	 */
	public void saveNews(News NEWS) {
		// 保存新闻
		News news = NEWS;
		if (news.getNewsText().trim().equals("广告")
				|| news.getNewsText().trim().equals("")
				|| news.getNewsText().trim() == null
				|| news.getTitle().trim() == null) {
			news = null;
			return;
		}
		try {
			// Any exception from the insert is logged as an entry that already exists, and
			// processing goes on with the next article.
			dis.save(news, dni.getNewspaperconfig().getTableName().trim());
			news = null;
		} catch (Exception e) {
			System.out.println("数据库中已经存在" + news.getWebSite() + " 不再插入数据库..."
					+ e.getMessage());
		}
	}

	public DownloadNodeImpl getDni() {
		return dni;
	}

	/**
	 * Also names the thread "newspaper:date", which shows up in thread dumps.
	 */
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		setName(dni.getNewspapername() + ":" + dni.getNewsDate()); // 设置线程名
	}

	private DownloadNodeImpl dni; // 节点实现类
	private DownloadInfoServices dis;
	private DownloadNodeServices dns; // downloadnode数据库操作类
	

	/**
	 * Removes every "第" and "版" from the path; only when that leaves an empty string is the
	 * current time in milliseconds put where each "第" was.
	 */
	private String routerProcesser(String url) {
		// 最后一次路由检测,去除必须要去除的第和版之类

		String router = url.replace("第", "").replace("版", "");

		if (router != null && router.length() > 0) {
			return router; // 若找到
		}

		String timeStamp = String.valueOf(System.currentTimeMillis());
		String rou = url.replace("第", timeStamp).replace("版", "");
		return rou;
	}
	
	/**
	 * Keeps everything up to and including the last "/", e.g. "a/b/index.htm" gives "a/b/"; a
	 * string with no "/" gives "".
	 */
	public String availableURL(String BASEURL){
		String URL="" ;
		URL=BASEURL.substring(0, BASEURL.lastIndexOf("/")+1  );
		return URL;
		 
	}
	
	/**
	 * Reads each tag that has a Number attribute into a cfgNews holding its Number, Name, XML and
	 * Image values, trimmed.
	 */
	public ArrayList<cfgNews> getCfgAl(String BASEURLUP,String code){
		ArrayList<cfgNews> al = new ArrayList<cfgNews>();
		// Breaks the cfg text into single tags, so each page entry is matched on its own.
		ArrayList<String> singleCodeAL = tools.getByREX(code,"<[^<>]+>");
		String YMY = "no";
		for(int i=0;i<singleCodeAL.size();i++){
			cfgNews cfgone = new cfgNews();
			String number = "";
			String name = "";
			String xml = "";
			String image = "";
			
			// A tag with no Number attribute is skipped, so other tags in the cfg are ignored.
			number = tools.getStrByREX(singleCodeAL.get(i), "Number\\s*=\\s*\"[^<>]+?\"");
			if(number==null || number.trim().equals("")){		
			}else{ // 则表示找到行了 ，开始处理
				YMY= "yes";
				// 取出 Number="第01版"
				number = tools.getStrByREX(number, "\"[^<>]+\"").replaceAll("\"", "");
				// 取出名称 Name=""
				name = tools.getStrByREX(singleCodeAL.get(i), "Name\\s*=\\s*\"[^<>]+?\"");
				// 取出 Name="第01版"
				name = tools.getStrByREX(name, "\"[^<>]+\"").replaceAll("\"", "");				
				// 取出 XML= "index1.xml"
				xml = tools.getStrByREX(singleCodeAL.get(i), "XML\\s*=\\s*\"[^<>]+?\"");
				// 取出XML="index1.xml"
				xml = tools.getStrByREX(xml, "\"[^<>]+\"").replaceAll("\"", "");
				// 取出 Image= "j.jpg"
				image = tools.getStrByREX(singleCodeAL.get(i), "Image\\s*=\\s*\"[^<>]+?\"");
				// 取出Image="j.jpg"
				image = tools.getStrByREX(image, "\"[^<>]+\"").replaceAll("\"", "");
				// For Number="01" Name="Front" XML="p1.xml" Image="p1.jpg" this yields num "01",
				// title "Front", urlxml "p1.xml", urlima "p1.jpg".
				cfgone.setNum(number.trim());
				cfgone.setTitle(name.trim());
				cfgone.setUrlima(image.trim());
				cfgone.setUrlxml(xml.trim());
				al.add(cfgone);
			}
		}
		// When no tag had a Number this returns null rather than an empty list, and getCfgInfo
		// treats that as "cfg not found".
		if(YMY=="yes"){
			return al;  // 返回不会为null
		}else{
			return null;
		}
	}

}

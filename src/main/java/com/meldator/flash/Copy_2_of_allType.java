/*
 * Downloads one issue of a newspaper that is published as Flash pages and saves each article as a
 * News record. run builds the issue's page URL from the download node's date and passes it to
 * getCfgInfo. getCfgInfo chooses main.swf or index.swf from the page source and finds a cfg that
 * lists the pages: info.cfg first, otherwise a .cfg with a 32-character name found in the text
 * from getFlashSource. For each page it calls getXMLInfo, which saves the page image and splits
 * the page XML into Article blocks; getEveryNews turns each block into a News and saveNews stores
 * it. setDni must be called before run, because every stage reads dni, and each fetch overwrites
 * the ecoding and ecode2 fields.
 */
package com.meldator.flash;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.NewsGetter.PictureInsert2Text;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.pojo.News;
import com.meldator.services.DownloadInfoServices;
import com.meldator.services.DownloadNodeServices;
import com.meldator.singlets.SingletThings;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;
import com.meldator.urlstream.urlconnector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * setName is inherited from InterfaceOfInfoDowloader, and setDni uses it to label this downloader
 * with the newspaper name and date.
 */
public class Copy_2_of_allType extends InterfaceOfInfoDowloader {
	/**
	 * Holds the node being downloaded; it stays null until setDni is called, so run would fail on
	 * its first line without it.
	 */
	private DownloadNodeImpl dni;
	private DownloadInfoServices dis;
	private DownloadNodeServices dns;
	Tools tools = new Tools();
	hanzi2pinyin hp = new hanzi2pinyin();
	/**
	 * Starts as utf-8 and is replaced in getCfgInfo by the encoding detected for the issue page.
	 */
	String ecoding = "utf-8";
// 第二个编码，用于 CFG 和 XML
	String ecode2 = "";

	DetectEcoding de = new DetectEcoding();

	/**
	 * Both services come from the shared bean factory by name, so the beans must be registered
	 * under "downloadinfoservices" and "downloadnodeservices".
	 */
	public Copy_2_of_allType() {
		dis = (DownloadInfoServices) SingletThings.getInstance()
				.getBeanfactory().getBean("downloadinfoservices");
		dns = (DownloadNodeServices) SingletThings.getInstance()
				.getBeanfactory().getBean("downloadnodeservices");
	}

	@Override
	public void run() {
		// The downloading flag and start time are saved before any work starts. getCfgInfo returns
		// normally on a missing swf or cfg, so the node still ends up flagged downloaded in those
		// cases.
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// A date in yyyy-MM-dd or yyyy/MM/dd form becomes yyyyMMdd, which fills the {linkdate}
		// placeholder of the page URL template.
		String urlDate = dni.getNewsDate().replace("-", "").replace("/", "");
		String url = dni.getNewspaperconfig().getPageUrlfront()
				.replace("{linkdate}", urlDate);
		this.getCfgInfo(url);
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

	public void getCfgInfo(String BASEURLUP) {
// 先从页面源码判断采用 main.swf 还是 index.swf

		String baseUrl = availableURL(BASEURLUP);
		String urlString = baseUrl;
		String sourceOfWeb = "";

		try {
			// If fetching fails, sourceOfWeb stays empty, neither swf name matches, and the method
			// returns at the else branch.
			ecoding = de.getEcoding(BASEURLUP);
			System.out.println("  编码     " + ecoding + "  " + BASEURLUP);
			sourceOfWeb = tools.getContent(BASEURLUP, ecoding);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// main.swf is tested first, so a page that mentions both files uses main.swf.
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
		getFlashSource t = new getFlashSource();
		String strFlashData = t.getFlashInfo(urlString);
		System.err.println("网址  " + urlString);

		String ccfg = null;
// 哪种 cfg，先尝试采用名字为 info.cfg
		String nazhongCFG = "info";
// cfg 配置的项, 包括 新闻标题，版次，小标题，完整标题等信息
		ArrayList<cfgNews> al = null;
// cfg 文件的代码
		String code = null;
		// The fallback to a 32-character cfg runs when info.cfg cannot be fetched, or when it is
		// fetched but no tag in it has a Number attribute (getCfgAl then returns null).
		try {
			System.err.println("网址     " + baseUrl + "info.cfg");
			ecode2 = de.getEcoding(baseUrl + "info.cfg");
			System.out.println("CFG编码     " + ecode2 + "  " + baseUrl
					+ "info.cfg");
			code = tools.getContent(baseUrl + "info.cfg", ecode2);
			System.err.println("先尝试采用   " + baseUrl + "info.cfg");
// 测试这个cfg 可用不
			al = getCfgAl(BASEURLUP, code);
		} catch (IOException e) {
			nazhongCFG = "32";
			System.out.println("不能使用info.cfg");
		}

		if ((nazhongCFG == "32") || (al == null)) {
// 采用 32位数字，sans info cfg 来代替 cfg 的名字
			Pattern pCFG = Pattern.compile(".{32}\\.cfg", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			Matcher mCFG = pCFG.matcher(strFlashData);

			if (mCFG.find() == false) {
				System.err.println("找不见cfg 网址是 " + BASEURLUP);
				return;
			} else {
				// The matcher is rebuilt to scan again from the start. The loop keeps only the
				// last match, so the last cfg name in the Flash text is the one used.
				pCFG = Pattern.compile(".{32}\\.cfg", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
				mCFG = pCFG.matcher(strFlashData);
				while (mCFG.find()) {
					ccfg = mCFG.group();
				}
				System.err.println("现在采用   " + BASEURLUP + "  " + ccfg);
// 释放内存， 清零
				strFlashData = null;
				code = "";
// 测试编码 获得编码
				ecode2 = de.getEcoding(baseUrl + ccfg);
				System.out.println("CFG编码     " + ecode2 + "  " + baseUrl
						+ ccfg);
				try {
					code = tools.getContent(baseUrl + ccfg, ecode2);
				} catch (IOException e) {
					System.err.println("没有下载到 cfg配置 ");
					return;
				}
				al = getCfgAl(BASEURLUP, code);
				if (al == null) {
					System.err
							.println("找不见cfg ，或者是这个flash的网站排列方式需要变变，网址是 "
									+ BASEURLUP);
					return;
				}
			}
		}

// 前边确定了 采用 info.cfg ，或者 32位数字.cfg 当中的一个
		for (int j = 0; j < al.size(); j++) {
			cfgNews cnews = al.get(j);
			System.err.println("第" + j + "个    " + cnews.getNum() + "   "
					+ cnews.getTitle() + "    " + cnews.getUrlima() + "    "
					+ cnews.getUrlxml());
			getXMLInfo(cnews, baseUrl);
		}
		al = null;
	}

	public void getXMLInfo(cfgNews CNEWS, String BASEURLUP) {
		System.out.println("检查  xml " + BASEURLUP + "   " + CNEWS.getUrlxml());
		String baseUrl = BASEURLUP;
		cfgNews cNews = null;
		try {
			// A copy of the entry is used, so the caller's list element is not modified.
			cNews = CNEWS.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

// 建一个news 的实例
		News baseNews = new News();
// 初始化XML
		String xmlSource = "";

// 测试这个XML 的编码
		ecode2 = de.getEcoding(baseUrl + cNews.getUrlxml());
		urlconnector newscode = new urlconnector();
		xmlSource = newscode.getContent(baseUrl + cNews.getUrlxml());

		System.out.println("####################################:" + baseUrl
				+ cNews.getUrlxml()
				);

		// The HTML entity for the middle dot is turned into the character itself for the page
		// name.
		baseNews.setNewsPageName((cNews.getTitle().replace("&middot;", "·")));
		baseNews.setPageNum(cNews.getNum());
		baseNews.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
		baseNews.setDate(dni.getNewsDate());

		String PageImageFolder = dni.getNewspaperconfig()
				.getImageLujingMoban();
		// In the folder template, {date} becomes the news date, and the pair "{pageNum}/{webSite}"
		// becomes one segment: the pinyin of the page number with ASCII and full-width colons
		// removed, then passed through pathSegment.
		PageImageFolder = PageImageFolder.replace("{date}", dni.getNewsDate())
				.replace("{pageNum}/{webSite}",
						pathSegment(hp.toPinyin(cNews.getNum().replace(":", "")
								.replace("：", ""))));
		PageImageFolder = routerProcesser(PageImageFolder);
		// A failed page-image download is only logged. The News still records the local and
		// network paths below.
		try {
			tools.saveFile(baseUrl + cNews.getUrlima(), PageImageFolder,
					"page.jpg");
		} catch (IOException e) {
			System.err.println("本次版图下载失败______" + baseUrl + cNews.getUrlima());
		}

		baseNews.setPageImageLocal(PageImageFolder + "/page.jpg");
		baseNews.setPageImageNet(baseUrl + cNews.getUrlima());

// 这里边安排处理 xml 中的  每一条新闻
// <Article> ....</Article> 由tools负责从xml中分离, 逐个处理
		ArrayList<String> newsList = tools.getByREX(xmlSource,
				"<\\s*Article[^<>]*>.+?<\\s*/\\s*Article\\s*>");
		for (int shuliang = 0; shuliang < newsList.size(); shuliang++) {
			getEveryNews(cNews, baseNews, newsList.get(shuliang), BASEURLUP,
					shuliang);
		}
	}

// 处理每一项标签内的 新闻  有新闻标题，正文，子标题, 图片
	public void getEveryNews(cfgNews CNEWS, News baseNews, String everySource,
			String BASEURLUP, int shuliang) {
//抓取 正文中图像，并附加到文中
		PictureInsert2Text pit = new PictureInsert2Text();
		
		// Empty elements, including ones that hold only an empty CDATA, are removed first.
		// Otherwise the tag regexes below could match them and return a blank value instead of a
		// filled element.
		everySource = everySource
				.replaceAll(
						"(?i)<\\s*((Content)|(IntroTitle)|(SubTitle)|(Title)|(Author))\\s*>\\s*(<!\\[CDATA\\[)*\\s*(\\]\\]>)*\\s*<\\s*/\\s*((Content)|(IntroTitle)|(SubTitle)|(Title)|(Author))\\s*>",
						"");
		News lastNews = null;
		try {
			// The page-level News is cloned, so fields set for one article do not carry over to
			// the next article of the same page.
			lastNews = baseNews.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		String baseUrl = BASEURLUP;

// cfgnews
		cfgNews cNews = null;
		try {
			cNews = CNEWS.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

// 以下部分是与每条新闻相关的，然而上边的就不是
// News 中的数据
		lastNews.setImageLocal("");
		lastNews.setNewsImageNum("0");
		lastNews.setUrlOflastImage("");
		String newsText = "";
		String title = "";
		String xiaobiaoti1 = "";
		String xiaobiaoti2 = "";
		String anthor = "";
		int alertNull = 0;

// 抽取 Content
		newsText = tools.getStrByREX(everySource,
				"<\\s*Content\\s*>.+?<\\s*/\\s*Content\\s*>");
		// When Content is missing, the text is not set here and alertNull stays 0.
		if (!((newsText == null) || (newsText.trim().equals("")))) {
			newsText = newsText.replaceAll("(?i)<\\s*Content\\s*>", "")
					.replaceAll("(?i)<\\s*/\\s*Content\\s*>", "")
					.replaceAll("(?i)<!\\[CDATA\\[", "")
					.replace("]]>", "");
			newsText = "<p>" + newsText + "</p>";
			newsText = newsText.replaceAll("\n", "</p> <p>")
					.replaceAll("\r", "</p> <p>")
					.replaceAll("\r\n", "</p> <p>")
					.replaceAll("<p>\\s*</p>", "");
			lastNews.setNewsText(newsText);
			if (newsText.trim().equals("") || (newsText == null)) {
				alertNull = 1;
			}
		}

// 抽取小标题1
		xiaobiaoti1 = tools.getStrByREX(everySource,
				"<\\s*IntroTitle\\s*>.+?<\\s*/\\s*IntroTitle\\s*>");
		if (!((xiaobiaoti1 == null) || (xiaobiaoti1.trim().equals("")))) {
			xiaobiaoti1 = xiaobiaoti1
					.replaceAll("(?i)<\\s*IntroTitle\\s*>", "")
					.replaceAll("(?i)<\\s*/\\s*IntroTitle\\s*>", "")
					.replaceAll("(?i)<!\\[CDATA\\[", "")
					.replace("]]>", "").trim();
		} else {
			xiaobiaoti1 = "";
		}

// 抽取小标题2
		xiaobiaoti2 = tools.getStrByREX(everySource,
				"<\\s*SubTitle\\s*>.+?<\\s*/\\s*SubTitle\\s*>");
		if (!((xiaobiaoti2 == null) || (xiaobiaoti2.trim().equals("")))) {
			xiaobiaoti2 = xiaobiaoti2
					.replaceAll("(?i)<\\s*SubTitle\\s*>", "")
					.replaceAll("(?i)<\\s*/\\s*SubTitle\\s*>", "")
					.replaceAll("(?i)<!\\[CDATA\\[", "")
					.replace("]]>", "").trim();
		} else {
			xiaobiaoti2 = "";
		}

// 抽取 正式标题 Title
		title = tools
				.getStrByREX(everySource, "<\\s*Title\\s*>.+?<\\s*/\\s*Title\\s*>");
		if (!((title == null) || (title.trim().equals("")))) {
			title = title.replaceAll("(?i)<\\s*Title\\s*>", "")
					.replaceAll("(?i)<\\s*/\\s*Title\\s*>", "")
					.replaceAll("(?i)<!\\[CDATA\\[", "")
					.replace("]]>", "")
					.trim();

			// Intro title, title and subtitle are joined with three spaces and trimmed, so a
			// missing intro or subtitle leaves only extra inner spaces. The title is set only when
			// a Title element exists.
			title = xiaobiaoti1 + "   " + title + "   " + xiaobiaoti2;
			title = title.replace("&lt;![CDATA[", "").replace("]]&gt;", "").trim();
			title = title.replace("·", "");
			lastNews.setTitle(title);
		}

		if (alertNull == 1) {
			String msg = "获取新闻正文未成功，新闻正文为空\r\n这个为空的数据标题是 "
					+ lastNews.getTitle() + "\r\n这个为空的数据网址是" + baseUrl
					+ cNews.getUrlxml();
			// The message is appended to the node's download log with "#" as the separator.
			dni.setDownloadlog(dni.getDownloadlog() + "#" + msg);
			System.out.println(msg);
		}

		// 抽取 作者 Author
		anthor = tools
				.getStrByREX(everySource, "<\\s*Author\\s*>.+?<\\s*/\\s*Author\\s*>");
		if (!((anthor == null) || (anthor.trim().equals("")))) {
			anthor = anthor.replaceAll("(?i)<\\s*Author\\s*>", "")
					.replaceAll("(?i)<\\s*/\\s*Author\\s*>", "")
					.replaceAll("(?i)<!\\[CDATA\\[", "")
					.replace("]]>", "")
					.trim();

			// Slashes and backslashes are removed from the author name.
			anthor = anthor.replace("/", "").replace("\\", "");
			lastNews.setAuthor(anthor);
		}

// 抽取图片
		String XinwenTupianLujing = lastNews.getPageImageLocal() + "/"
				+ shuliang;
		XinwenTupianLujing = XinwenTupianLujing.replace("/page.jpg", "");
		ArrayList<String> zhengwentupian = tools.getByREX(everySource,
				"<\\s*Image[^<>]+?=[^<>]+?"
						+ "((\\.jpg)|(\\.gif)|(\\.png)|(\\.jpeg)|(\\.bmp))"
						+ "\\s*((\")|('))");
// <Image file="Image/5572655.JPG" 大图">

		int numOfImage = 0;
		for (int i = 0; i < zhengwentupian.size(); i++) {
			// The quoted attribute value is taken and its equals sign, quotes and all whitespace
			// are removed, e.g. = "pic/a.jpg" gives pic/a.jpg.
			String lastImageUrl = tools.getStrByREX(zhengwentupian.get(i),
					"=\\s*((\")|('))\\s*[^\"=<>]+"
							+ "((\\.jpg)|(\\.gif)|(\\.png)|(\\.jpeg)|(\\.bmp))"
							+ "\\s*((\")|('))");

			if (lastImageUrl != null) {
				lastImageUrl = lastImageUrl.replaceAll("((=)|(\")|(')|(\\s+))", "");
			}

			int re = 0;
			if (lastImageUrl != null) {
				try {
					// Images go into the article folder with "imagepage" replaced by "jt". The
					// file name comes from the URL and is passed through pathSegment. An image
					// counts only when saveFile returns a positive value.
					re = tools.saveFile(
							BASEURLUP + lastImageUrl,
							XinwenTupianLujing.replace("imagepage", "jt"),
							pathSegment(tools.getFileNameOfUrl(BASEURLUP + lastImageUrl)));
				} catch (IOException e) {
					System.err.println("本次图片下载失败____" + BASEURLUP + lastImageUrl);
					re = 0;
				}
				if (re > 0) {
					String imgLocal = XinwenTupianLujing.replace("imagepage",
							"jt")
							+ "/"
							+ pathSegment(tools.getFileNameOfUrl(BASEURLUP + lastImageUrl));
					// The first two characters of the local path are dropped, the same trimming
					// applied to the page image path after Convert.
					imgLocal=imgLocal.substring(2);
					pit.addPic(imgLocal);
					lastNews.addImageLocal(imgLocal);
					lastNews.addImageNet(BASEURLUP + lastImageUrl);
					lastNews.setUrlOflastImage(BASEURLUP + lastImageUrl);
					numOfImage++;
				}
			}
			// The count is rewritten on each pass, so it ends equal to the number of images
			// actually saved.
			lastNews.setNewsImageNum(String.valueOf(numOfImage));
		}
		lastNews.Convert();
		// Paths of five characters or fewer keep their first two characters.
		if (lastNews.getPageImageLocal().length() > 5) {
			lastNews.setPageImageLocal(lastNews.getPageImageLocal()
					.substring(2));
		}

		// Whatever PictureInsert2Text built from the added image paths is placed before the
		// article text.
		lastNews.setNewsText(pit.getPic()+lastNews.getNewsText());
		
		lastNews.setWebSite(baseUrl);
// 保存新闻到数据库
		this.saveNews(lastNews);
// 释放内存
		lastNews = null;
	}

// 把最后处理结束后的新闻保存到数据库
	public void saveNews(News NEWS) {
		News news = NEWS;
		// Articles whose text is exactly "广告" (advertisement) or blank after trimming are not
		// saved.
		if (news.getNewsText().trim().equals("广告")
				|| news.getNewsText().trim().equals("")
				|| (news.getNewsText().trim() == null)
				|| (news.getTitle().trim() == null)) {
// 如果是广告，或者标题 空，或者新闻内容空，就不插入数据库
			news = null;
			return;
		}

		// Any exception from save is reported as the article already being in the table and is not
		// rethrown.
		try {
			dis.save(news, dni.getNewspaperconfig().getTableName().trim());
			news = null;
		} catch (Exception e) {
			System.out.println("数据库中已经存在" + news.getWebSite() + " 不再插入数据库..."
					+ e.getMessage());
			return;
		}
	}

	@Override
	public DownloadNodeImpl getDni() {
		return dni;
	}

	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		this.setName(dni.getNewspapername() + ":" + dni.getNewsDate());
	}

// 检查本次 下载的路径 是否可用
	private String routerProcesser(String url) {
// 统一清除网站根目录中不合法的字符
// "第{pageNum}版/{webSite}"
		String router = url.replace("第", "").replace("版", "");
		if ((router != null) && (router.length() > 0)) {
			return router;
		} else {
			String a = String.valueOf(System.currentTimeMillis());
			String rou = url.replace("第", a).replace("版", "");
			return rou;
		}
	}

// 作为单个路径段使用的名字，去掉目录分隔符和上级目录
	private String pathSegment(String name) {
		if (name == null) {
			return null;
		}
		return name.replace("/", "").replace("\\", "").replace("..", "");
	}

	/**
	 * Keeps everything up to and including the last slash. A URL with no slash yields an empty
	 * string, because lastIndexOf returns -1.
	 */
	public String availableURL(String BASEURL) {
		String URL = "";
		URL = BASEURL.substring(0, BASEURL.lastIndexOf("/") + 1);
		return URL;
	}

// 获取cfg 文件中的各项配置，包括 新闻标题，所在版次，小标题，和图片
	public ArrayList<cfgNews> getCfgAl(String BASEURLUP, String code) {
		ArrayList<cfgNews> al = new ArrayList<cfgNews>();
		ArrayList<String> singleCodeAL = tools.getByREX(code, "<[^<>]+>");
		String YMY = "no";
		for (int i = 0; i < singleCodeAL.size(); i++) {
			cfgNews cfgone = new cfgNews();
			String number = "";
			String name = "";
			String xml = "";
			String image = "";
			number = tools.getStrByREX(singleCodeAL.get(i),
					"Number\\s*=\\s*\"[^<>]+?\"");
			if (!((number == null) || (number.trim().equals("")))) {
				YMY = "yes";
				number = tools.getStrByREX(number, "\"[^<>]+\"").replaceAll(
						"\"", "");
				name = tools.getStrByREX(singleCodeAL.get(i),
						"Name\\s*=\\s*\"[^<>]+?\"");
				name = tools.getStrByREX(name, "\"[^<>]+\"")
						.replaceAll("\"", "");
				xml = tools.getStrByREX(singleCodeAL.get(i),
						"XML\\s*=\\s*\"[^<>]+?\"");
				xml = tools.getStrByREX(xml, "\"[^<>]+\"").replaceAll("\"", "");
				image = tools.getStrByREX(singleCodeAL.get(i),
						"Image\\s*=\\s*\"[^<>]+?\"");
				image = tools.getStrByREX(image, "\"[^<>]+\"")
						.replaceAll("\"", "");
				cfgone.setNum(number.trim());
				cfgone.setTitle(name.trim());
				cfgone.setUrlima(image.trim());
				cfgone.setUrlxml(xml.trim());
				al.add(cfgone);
			}
		}
		// The result is either null or a non-empty list. The null tells getCfgInfo to try the
		// 32-character cfg instead.
		if (YMY == "yes") {
			return al;
		} else
			return null;
	}
}

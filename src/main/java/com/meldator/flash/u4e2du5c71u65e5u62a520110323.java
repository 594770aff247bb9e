/*
 * Downloads one day's edition of a newspaper described by a download node and stores each article
 * through an injected service. run marks the node as downloading, builds the day's page-list URL
 * from the node's configuration, and hands it to getCfgInfo. getCfgInfo reads every listed page;
 * getXMLInfo saves that page's image and PDF and splits its XML into articles; getEveryNews cleans
 * each article, downloads its photos and calls saveNews. dni must be set through setDni before
 * run. jueduiurlBase and shujukuUrl are filled in by run and read by the later methods, so run is
 * the entry point.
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class u4e2du5c71u65e5u62a520110323 extends InterfaceOfInfoDowloader {
	/**
	 * Null until setDni is called. The later methods read the newspaper config and date from it,
	 * and getEveryNews appends messages to its download log.
	 */
	private DownloadNodeImpl dni;
	private DownloadInfoServices dis;// 下载器数据信息记录操作类

	Tools tools = new Tools();// 工具类
	hanzi2pinyin hp = new hanzi2pinyin();// 汉字转拼音

	String ecoding = "utf-8";
	/**
	 * Holds the encoding detected for the most recent page XML and is overwritten on each
	 * getXMLInfo call.
	 */
	String ecode2 = "";

	private DownloadNodeServices dns;
	/**
	 * Directory prefix used to turn relative links from the list and XML into absolute ones. run
	 * sets it to the page URL template cut off before {linkdate}.
	 */
	String jueduiurlBase = "";// xml连接抓到的网址 为相对地址 此变量转百绝对地址
	/**
	 * Stored as the webSite of every saved article. run swaps the fixed date digits embedded here
	 * for the edition's date digits.
	 */
	String shujukuUrl = "http://www.zsnews.cn/DATA/EPaper/zsrb/html/part/partindex.html?paperdate=20110301&part=1&article=1";
	DetectEcoding de = new DetectEcoding();// 汉语字符编码识别类

	/**
	 * Both services are looked up by bean name in the shared singleton's bean factory. The casts
	 * fail if those names map to other types.
	 */
	public u4e2du5c71u65e5u62a520110323() {
		this.dis = (DownloadInfoServices) SingletThings.getInstance()
				.getBeanfactory().getBean("downloadinfoservices");

		this.dns = (DownloadNodeServices) SingletThings.getInstance()
				.getBeanfactory().getBean("downloadnodeservices");
	}

	@Override
	public void run() {
		Date date = new Date();
		// 重设下载器数据,起始数据
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		// Dashes and slashes are stripped, so "YYYY-MM-DD" becomes "YYYYMMDD". The next line takes
		// the first four-digit run as the year.
		String urlDate = (dni.getNewsDate()).replace("-", "").replace("/", "");// 20110323
		String urlYear = tools.getStrByREX(dni.getNewsDate(), "\\d{4}");// 2011

		// 绝对地址中的文件夹使用此方法获取
		this.jueduiurlBase = dni
				.getNewspaperconfig()
				.getPageUrlfront()
				.replace(
						"{linkyear}", // 配置中的网址{linkyear} 实际网址 2011
						urlYear);

		// Keeps everything before {linkdate}, so "base/{linkyear}/{linkdate}/list.xml" becomes
		// "base/YYYY/". The template must contain {linkdate}, otherwise indexOf returns -1 and
		// substring throws.
		jueduiurlBase = jueduiurlBase.substring(0, jueduiurlBase
				.indexOf("{linkdate}"));

		String url = dni.getNewspaperconfig().getPageUrlfront()
				.replace(
						"{linkdate}", // 配置中的网址{linkdate} 实际网址 20110323
						urlDate).replace(
						"{linkyear}", // 配置中的网址{linkyear} 实际网址 2011
						urlYear);

		shujukuUrl = shujukuUrl.replace("20110301", urlDate);
		// Runs synchronously, so the stop time and the "downloaded" flag are written only after
		// every page has been handled.
		getCfgInfo(url);

		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

	// 对没一版进行
	public void getCfgInfo(String BASEURLUP) {
		String baseUrl = BASEURLUP;
		String code = "";
		try {
			// If fetching the list fails, the error is logged and the method returns, yet run
			// still marks the node downloaded.
			code = tools.getContent(baseUrl, de.getEcoding(baseUrl));
		} catch (IOException e) {
			System.err.println("下载list有问题 ，网址是： " + baseUrl);
			return;
		}

		ArrayList<ArrayList<String>> pageinfo = new ArrayList<ArrayList<String>>();// cfg里每一个item的数据存放到这个
		// Each inner list holds five fields in a fixed order: page number, title, image, PDF, XML.
		// Indices 0 to 4 below rely on that order.
		pageinfo = this.getPageinfo(baseUrl, code);
		ArrayList<cfgNews> cfgNewsList = new ArrayList<cfgNews>();// 存放新闻版图信息

		for (int j = 0; j < pageinfo.size(); j++) {
			cfgNews news = new cfgNews();
			news.setNum(pageinfo.get(j).get(0));// 版号
			news.setTitle(pageinfo.get(j).get(1));// 版标题

			String urlpre = tools.getJueduiPath(pageinfo.get(j).get(2),
					jueduiurlBase);
			news.setUrlima(urlpre);// 图片地址
			String pdfpre = tools.getJueduiPath(pageinfo.get(j).get(3),
					jueduiurlBase);
			news.setUrlpdf(pdfpre);// PDF地址
			String xmlpre = tools.getJueduiPath(pageinfo.get(j).get(4),
					jueduiurlBase);
			news.setUrlxml(xmlpre);// xml地址

			cfgNewsList.add(news);
		}

		// An XML failure makes getXMLInfo return early only for that page, so the loop continues
		// with the next one.
		for (int j = 0; j < cfgNewsList.size(); j++) {
			cfgNews cnews = cfgNewsList.get(j);
			System.err.println("第" + j + "个    " + cnews.getNum() + "   "
					+ cnews.getTitle() + "    " + cnews.getUrlima() + "    "
					+ cnews.getUrlpdf() + "    " + cnews.getUrlxml());
			this.getXMLInfo(cnews, baseUrl);
		}

	}

	// 每一版里
	public void getXMLInfo(cfgNews CNEWS, String BASEURLUP) {
		System.out.println("检查  xml " + BASEURLUP + "   " + CNEWS.getUrlxml());

		cfgNews cNews = null;
		try {
			cNews = CNEWS.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		News baseNews = new News();// 本期的新闻信息
		String xmlSource = "";
		// The encoding is detected separately for each XML URL, not reused from the page list.
		ecode2 = de.getEcoding(cNews.getUrlxml());
		try {
			xmlSource = tools.getContent(cNews.getUrlxml(), ecode2);
		} catch (IOException e1) {
			System.err.println("本次XML获取失败______" + cNews.getUrlxml());
			return;
		}
		baseNews.setNewsPageName(cNews.getTitle());// 类目
		baseNews.setPageNum(cNews.getNum());
		baseNews.setNewspaperName(dni.getNewspaperconfig().getNewspapername());// 报刊名
		baseNews.setDate(dni.getNewsDate());// 时间

		// The template's {date} gets the raw news date. "{pageNum}/{webSite}" gets the pinyin of
		// the page number with ASCII and full-width colons removed. routerProcesser then drops 第
		// and 版.
		String PageImageFolder = dni.getNewspaperconfig().getImageLujingMoban();
		PageImageFolder = PageImageFolder.replace("{date}",
				dni.getNewsDate()).replace(
				"{pageNum}/{webSite}",// 版号
				hp.toPinyin(cNews.getNum().replace(":", "").replace("：", "")));
		PageImageFolder = this.routerProcesser(PageImageFolder);
		// 版图下载
		try {
			// A failed download is only logged; the local path below is recorded either way.
			tools.saveFile(cNews.getUrlima(), PageImageFolder, "page.jpg");
		} catch (IOException e) {
			System.err.println("本次版图下载失败______" + cNews.getUrlima());
		}
		baseNews.setPageImageLocal(PageImageFolder + "/page.jpg");// 版图地址
		baseNews.setPageImageNet(cNews.getUrlima());

		// PDF下载
		String PagePdfFolder = PageImageFolder.replace("/imagepage/", "/bzpdf/");
		try {
			tools.saveFile(cNews.getUrlpdf(), PagePdfFolder, "page.pdf");
		} catch (IOException e) {
			System.err.println("本次 PDF 下载失败______" + cNews.getUrlpdf());
		}
		// substring(2) removes the first two characters, expecting the path to start with "./".
		baseNews.setPagePdfLocal((PagePdfFolder + "/page.pdf").substring(2,
				(PagePdfFolder + "/page.pdf").length()));// PDF地址,去掉 ./
		baseNews.setUrlOfPdf(cNews.getUrlpdf());

		// 对XML内的新闻分割
		ArrayList<String> everySource = new ArrayList<String>();
		// The non-greedy match yields one string per ESSAY element. Each index i becomes that
		// article's number within the page and names its photo folder.
		everySource = tools.getByREX(xmlSource,
				"<\\s*ESSAY\\s*>.+?<\\s*/\\s*ESSAY\\s*>");
		for (int i = 0; i < everySource.size(); i++) {
			this.getEveryNews(cNews, baseNews, everySource.get(i), BASEURLUP,
					i);
		}
	}

	// 对没一版 每一篇新闻信息进行
	public void getEveryNews(cfgNews CNEWS, News baseNews, String everySource,
			String BASEURLUP, int shuliang) { // shuliang 本版内新闻序号
		// Collects one HTML table row per successfully downloaded photo.
		String tupianfujiaString = ""; // 相关图片的简介
		new PictureInsert2Text();

		News lastNews = null;
		try {
			// Each article starts from a copy of the page-level News, so page fields are shared
			// and per-article changes stay separate.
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

		/**
		 * 初始化 newss图片信息
		 */
		lastNews.setImageLocal("");
		// Image fields are reset before this article's photos are added.
		lastNews.setNewsImageNum("0");
		lastNews.setUrlOflastImage("");

		// 提取正文，抹去正文标签；
		String zhengwenString = tools.getStrByREX(everySource,
				"<\\s*BODYTEXT\\s*>.+?<\\s*/\\s*BODYTEXT\\s*>");

		boolean alertNull = false;
		// The body is built only when BODYTEXT is found and non-blank. Otherwise the text stays as
		// cloned, and saveNews may reject the article.
		if (zhengwenString != null && !zhengwenString.trim().equals("")) {
			String newsText = zhengwenString;
			newsText = this.newsTextCut(newsText);
			// CDATA markers are removed first, then every tag. Then the text is wrapped in <p>,
			// each CR and LF becomes a paragraph break, and empty paragraphs are dropped. For
			// example, "a\r\nb" ends as "<p>a</p>    <p>b</p>".
			newsText = newsText.replaceAll("<[^<>]*>", "");// <P> <p>
			newsText = "<p>" + newsText + "</p>";

			newsText = newsText.replaceAll("\n", "</p>  <p>");
			newsText = newsText.replaceAll("\r", "</p>  <p>");
			newsText = newsText.replaceAll("<p>\\s*</p>", "");
			lastNews.setNewsText(newsText);// 新闻的正文

			// 检查新闻的正文是否获取成功
			if (newsText.trim().equals("") || newsText == null) {
				alertNull = true;
				System.err.println("正文 是空    " + shuliang);
			}
		}

		String title = "";
		String xiaobiaoti1 = "";
		String xiaobiaoti2 = "";
		// The final title is "intro  title  subtitle" joined by two spaces, each part stripped of
		// tags and line breaks. Empty parts are skipped.
		title = tools.getStrByREX(everySource,
				"<\\s*TITLE\\s*>.+?<\\s*/\\s*TITLE\\s*>");
		xiaobiaoti1 = tools.getStrByREX(everySource,
				"<\\s*INTROTITLE\\s*>.+?<\\s*/\\s*INTROTITLE\\s*>");
		xiaobiaoti2 = tools.getStrByREX(everySource,
				"<\\s*SUBTITLE\\s*>.+?<\\s*/\\s*SUBTITLE\\s*>");
		title = this.newsTextCut(title);
		title = title.replaceAll("<[^<>]*>", "").replaceAll("\r", "")
				.replaceAll("\n", "").trim();
		xiaobiaoti1 = this.newsTextCut(xiaobiaoti1);
		xiaobiaoti1 = xiaobiaoti1.replaceAll("<[^<>]*>", "").replaceAll("\r",
				"").replaceAll("\n", "").trim();
		xiaobiaoti2 = this.newsTextCut(xiaobiaoti2);
		xiaobiaoti2 = xiaobiaoti2.replaceAll("<[^<>]*>", "").replaceAll("\r",
				"").replaceAll("\n", "").trim();
		// 小标题1
		if (xiaobiaoti1 != null && !xiaobiaoti1.trim().equals("")) {
			title = xiaobiaoti1 + "  " + title;
		}
		// 小标题2
		if (xiaobiaoti2 != null && !xiaobiaoti2.trim().equals("")) {
			title = title + "  " + xiaobiaoti2;
		}
		if (title != null && !title.trim().equals("")) {
			lastNews.setTitle(title);
		} else {
			// When the title is blank, the value cloned from baseNews is kept.
			System.err.println(" 标题 为空  ");
		}
		if (alertNull) {
			String msg = "获取新闻正文未成功，新闻正文为空\r\n"
					+ "这个为空的数据标题是 " + lastNews.getTitle()
					+ "\r\n这个为空的数据网址是" + baseUrl + cNews.getUrlxml();
			// The message joins the node's log with a '#' separator. It stays in memory until
			// run's final dns.udpate.
			dni.setDownloadlog(dni.getDownloadlog() + "#" + msg);
			System.err.println(msg);
		}

		/**
		 * 提取图片信息
		 */
		int numOfImage = 0;// 每篇新闻内的第多个图片即是这个的值
		// 生成图片的本地保存地址
		String XinwenTupianLujing = lastNews.getPageImageLocal() + "/"
				+ shuliang; // ./储存图片/500020051223/pn/serial
		// Built as page image path + "/" + article index, with "/page.jpg" removed and /imagepage/
		// replaced by /jt/. For example, "./s/imagepage/p1/page.jpg/3" becomes "./s/jt/p1/3".
		XinwenTupianLujing = XinwenTupianLujing.replace("/page.jpg", "");
		XinwenTupianLujing = XinwenTupianLujing.replace("/imagepage/", "/jt/");

		// 将区域内图片检索
		ArrayList<String> tupianquyu = new ArrayList<String>();
		tupianquyu = tools.getByREX(everySource,
				"<\\s*PHOTO\\s*>.+?<\\s*/\\s*PHOTO\\s*>");

		// 再提取各个图片的信息,下载到本地
		for (int i = 0; i < tupianquyu.size(); i++) {
			String tupianUrl = tools.getStrByREX(tupianquyu.get(i),
					"<\\s*FILENAME[^<>]+>.+?<\\s*/\\s*FILENAME\\s*>");
			tupianUrl = tools.getStrByREX(tupianUrl,
					"<\\s*FILENAME[^<>]+>.+?<\\s*/\\s*FILENAME\\s*>");
			// Tags and line breaks are stripped before resolving against jueduiurlBase.
			tupianUrl = tupianUrl.replaceAll("<[^<>]*>", "").replace("\r", "")
					.replace("\n", "").trim();
			tupianUrl = tools.getJueduiPath(tupianUrl, jueduiurlBase);
			String tupianZhushiString = tools.getStrByREX(tupianquyu.get(i),
					"<\\s*REMARK[^<>]+>.+?<\\s*/\\s*REMARK\\s*>");
			tupianZhushiString = this.newsTextCut(tupianZhushiString);
			if (tupianZhushiString != null) {
				tupianZhushiString = tupianZhushiString.replaceAll("<[^<>]+>",
						"");
				if (tupianZhushiString == null
						|| tupianZhushiString.trim().equals("")
						|| tupianZhushiString.trim().equals("null")) {
					tupianZhushiString = "";
				}
			}

			if (tupianUrl != null) {
				// re stays 0 when saveFile throws, so failed photos are neither recorded nor
				// counted.
				int re = 0;// 是否下载图片成功
				try {
					re = tools.saveFile(tupianUrl, XinwenTupianLujing.replace(
							"imagepage", "jt"), tools.getImgName(tupianUrl));
				} catch (IOException e) {
					System.err.println("本次图片下载失败____" + tupianUrl);
				}

				if (re > 0) { // 图片下载成功时
					// The local path drops its leading "./" before it goes into the image list and
					// the img tag of the table row.
					String imgLocal = (XinwenTupianLujing.replace("imagepage",
							"jt") + "/" + tools.getImgName(tupianUrl))
							.substring(2);
					lastNews.addImageLocal(imgLocal);

					lastNews.addImageNet(tupianUrl);// 图片网络地址保存
					lastNews.setUrlOflastImage(tupianUrl);// 最后一张图片的网址

					// numOfImage 记录、记录一篇新闻的图片数目。
					numOfImage = numOfImage + 1;
					tupianfujiaString = tupianfujiaString
							+ "<tr> <td>"
							+ "<img src=\""
							+ imgLocal
							+ "\">"
							+ tupianZhushiString + "</td> </tr>";
				}
			}
			// Rewritten after each photo, so the final value equals the number of successful
			// downloads.
			lastNews.setNewsImageNum(String.valueOf(numOfImage));
		}

		/**
		 * 最后为每一篇新闻设置除图片之外的其它信息
		 */
		// 正文图片整理
		lastNews.Convert();
		/**
		 * 将版图路径前两个字符 去掉 ./
		 */
		if (lastNews.getPageImageLocal().length() > 5) {
			// The leading "./" is dropped only from paths longer than five characters.
			lastNews.setPageImageLocal(lastNews.getPageImageLocal().substring(
					2));
		}
		// The table wrapper is added only when at least one row exists.
		if (tupianfujiaString != null && !tupianfujiaString.trim().equals("")) {
			tupianfujiaString = "<table> " + tupianfujiaString + " </table>";
		} else {
			tupianfujiaString = "";
		}
		// The photo table goes before the body. Then every literal "null" is removed, including
		// null captions or bodies that were concatenated as text.
		lastNews.setNewsText(tools.strReplaceREX(tupianfujiaString
				+ lastNews.getNewsText(), "null", ""));

		// webSite 数据库位置先设置为汇总页面的网址 此处为index页网址
		lastNews.setWebSite(shujukuUrl);

		// Rejected articles are dropped silently inside saveNews.
		saveNews(lastNews);// 将本条新闻的信息保存到数据库

		lastNews = null;
	}

	public void saveNews(News NEWS) {
		News news = NEWS;
		// Articles whose body is exactly "广告" or blank, or whose title is null, are not stored.
		if (news.getNewsText().trim().equals("广告")
				|| news.getNewsText().trim().equals("")
				|| news.getNewsText() == null
				|| news.getTitle() == null) {
			news = null;
			return;
		}
		try {
			// The target table name comes from the newspaper config, trimmed. Any exception is
			// treated as an existing record and only logged.
			dis.save(news, dni.getNewspaperconfig()
					.getTableName().trim());
			news = null;
			return;
		} catch (Exception e) {
			System.out.println("数据库中已经存在" + news.getWebSite() + " 不再插入数据库..."
					+ e.getMessage());
			return;
		}
	}

	// 正文处理,用于规范正文内容
	public String newsTextCut(String NEWSTEXT) {
		String newsText;
		newsText = NEWSTEXT;
		// Removes CDATA markers only. A null input throws inside the try and yields null.
		try {
			newsText = newsText.replace("<![CDATA[", "");
			newsText = newsText.replace("]]>", "");
			return newsText;

		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public DownloadNodeImpl getDni() {
		return dni;
	}

	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		// The name has the form "newspapername:date" and is used to identify this task.
		this.setName(dni.getNewspapername() + ":" + dni.getNewsDate());
	}

	/*
	 * 去掉路径中的“第”“版”两字；结果为空时，用时间戳代替“第”
	 */

	private String routerProcesser(String url) {
		// Removes 第 and 版 anywhere in the path, so "./img/第3版" becomes "./img/3". If nothing is
		// left, 第 is replaced by the current millisecond timestamp instead.
		String router = url.replace("第", "").replace("版", "");
		if (router != null && router.length() > 0) {
			return router;
		} else {
			String timestamp = String.valueOf(System.currentTimeMillis());
			String rou = url.replace("第", timestamp).replace("版", "");
			return rou;
		}

	}

	public String availableURL(String BASEURL) {
		String URL = "";
		// Keeps the text up to and including the last slash, so "a/b/c.xml" becomes "a/b/".
		// Without any slash, the result is "".
		URL = BASEURL.substring(0, BASEURL.lastIndexOf("/") + 1);
		return URL;
	}

	// 获得 新闻信息
	public ArrayList<ArrayList<String>> getPageinfo(String BASEURLUP,
			String code) {
		ArrayList<ArrayList<String>> pageInfo = new ArrayList<ArrayList<String>>();
		String codeString = code;
		ArrayList<String> everycode = new ArrayList<String>();
		// Each LISTITEM becomes one row. Every field is reduced to plain text by Html2Text before
		// it is added.
		everycode = tools.getByREX(codeString,
				"<\\s*LISTITEM\\s*>.+?<\\s*/\\s*LISTITEM\\s*>");

		for (int i = 0; i < everycode.size(); i++) {
			ArrayList<String> one = new ArrayList<String>();

			String banhao = "";// 版号
			banhao = tools.getStrByREX(everycode.get(i),
					"<\\s*PAGE\\s*>.+?<\\s*/\\s*PAGE\\s*>");
			banhao = tools.Html2Text(banhao);
			one.add(banhao);

			String banming = "";// 版名称
			banming = tools.getStrByREX(everycode.get(i),
					"<\\s*NOTE\\s*>.+?<\\s*/\\s*NOTE\\s*>");
			banming = tools.Html2Text(banming);
			one.add(banming);

			String bantu = "";// 版图
			bantu = tools.getStrByREX(everycode.get(i),
					"<\\s*PAGEPHOTO\\s*>.+?<\\s*/\\s*PAGEPHOTO\\s*>");
			bantu = tools.Html2Text(bantu);
			one.add(bantu);

			String pdf = "";// 版PDF
			pdf = tools.getStrByREX(everycode.get(i),
					"<\\s*PDF\\s*>.+?<\\s*/\\s*PDF\\s*>");
			pdf = tools.Html2Text(pdf);
			one.add(pdf);

			String xml = "";// 版XML
			xml = tools.getStrByREX(everycode.get(i),
					"<\\s*CONTENTXML\\s*>.+?<\\s*/\\s*CONTENTXML\\s*>");
			xml = tools.Html2Text(xml);
			one.add(xml);

			pageInfo.add(one);
		}

		return pageInfo;
	}

}

/*
 * Downloads one newspaper issue published as a Flash site and saves each article through the
 * download-info service. run marks the node as downloading, fills the page URL template with the
 * node's date, and calls getCfgInfo. getCfgInfo picks main.swf or index.swf, then finds a cfg that
 * lists the pages: info.cfg first, otherwise the last 32-character cfg name found in the Flash
 * data. getCfgAl parses that cfg into cfgNews entries. For each page, getXMLInfo saves the page
 * image and splits the page XML into Article blocks, and getEveryNews builds one News per block
 * and passes it to saveNews. setDni must be called before run, because every step reads the node.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class allTypeww extends InterfaceOfInfoDowloader {
	/**
	 * Node being downloaded: run stores its flag and times, and getEveryNews appends to its
	 * download log.
	 */
	private DownloadNodeImpl dni;
	private DownloadInfoServices dis;
	private DownloadNodeServices dns;
	Tools tools = new Tools();
	hanzi2pinyin hp = new hanzi2pinyin(); // 为了规整路径，汉字变拼音
	String ecoding = "utf-8";
	/**
	 * Encoding of the cfg or XML fetched most recently; it is detected again right before each
	 * fetch.
	 */
	String ecode2="";
	DetectEcoding de=new DetectEcoding();

	/**
	 * Both services are fetched by bean name from the singleton bean factory.
	 */
	public allTypeww() {
		dis = (DownloadInfoServices) SingletThings.getInstance()
				.getBeanfactory().getBean("downloadinfoservices");
		dns = (DownloadNodeServices) SingletThings.getInstance()
				.getBeanfactory().getBean("downloadnodeservices");
	}

	@Override
	public void run() {

		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		// The node is stored as downloading before fetching starts, and stored again with the
		// downloaded flag and stop time once getCfgInfo returns.
		dns.udpate(dni);

		// 开始抓取
		String urlDate = dni.getNewsDate().replace("-", "").replace("/", "");
		// The date loses its dashes and slashes before filling {linkdate}, so yyyy-MM-dd becomes
		// yyyyMMdd.
		String url = dni.getNewspaperconfig().getPageUrlfront()
				.replace("{linkdate}", urlDate);

		// getCfgInfo returns early on failures without throwing, so the node is still marked
		// downloaded.
		getCfgInfo(url);

		// 结束
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);

	}// end run

	// 获取cfg 信息
	public void getCfgInfo(String BASEURLUP) {

		// Everything up to and including the last slash; a URL ending in /paper/index.htm yields
		// its /paper/ prefix, which is used for the swf, cfg, XML and image URLs.
		String baseUrl = availableURL(BASEURLUP);

		String urlString = baseUrl;
		String sourceOfWeb = "";
		// If the fetch throws, sourceOfWeb stays empty, no swf name is found and the method
		// returns.
		try {
			ecoding=de.getEcoding(BASEURLUP);
			System.out.println("  编码     " + ecoding + "  " + BASEURLUP);
			sourceOfWeb = tools.getContent(BASEURLUP,ecoding);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 网址 如果含有main.swf ， 先尝试main.swf
		if (sourceOfWeb.contains("main.swf")) {
			// When the page mentions both names, main.swf wins.
			urlString = baseUrl + "main.swf";
			System.err.println("采用   main.swf");
		} else if (sourceOfWeb.contains("index.swf")) {
			urlString = baseUrl + "index.swf";
			System.err.println("采用  index.swf");
		} else {
			// 在flash source 里没有找到 index.swf或者 main.swf
			System.err.println("找不见 swf 网址是 : " + BASEURLUP);
			return;
		}
		System.out.println("分析采用何种 cfg格式, 源码来自 " + BASEURLUP);
		getFlashSource t = new getFlashSource();

		// The Flash data is only scanned if info.cfg cannot be fetched or holds no Number
		// attributes.
		String strFlashData = t.getFlashInfo(urlString);
		System.err.println("网址  " + urlString);
		String ccfg = null;
		String nazhongCFG = "info";
		ArrayList<cfgNews> al = null;
		String code = null;
		try {
			// 先尝试 info.cfg
			System.err.println("网址     " + baseUrl + "info.cfg");
			ecode2=de.getEcoding(baseUrl + "info.cfg");
			System.out.println("CFG编码     " + ecode2 + "  " + baseUrl  + "info.cfg");
			code=tools.getContent(baseUrl + "info.cfg",ecode2);
			System.err.println("先尝试采用   " + baseUrl + "info.cfg");

			// getCfgAl returns null when info.cfg has no Number attribute, which also triggers the
			// fallback below.
			al = getCfgAl(BASEURLUP, code);

		} catch (IOException e) {
			nazhongCFG = "32";
			System.out.println("不能使用info.cfg");

		}

		if (nazhongCFG == "32" || al == null) {
			// 寻找包含.cfg连接
			Pattern pCFG = Pattern.compile(".{32}\\.cfg",
					Pattern.MULTILINE | Pattern.DOTALL);

			// This first matcher only checks whether any match exists; a new matcher scans again
			// from the start.
			Matcher mCFG = pCFG.matcher(strFlashData);
			if (!mCFG.find()) {
				System.err.println("找不见cfg 网址是 " + BASEURLUP);
				return;
			}

			// The pattern takes exactly 32 characters of any kind before .cfg, with DOTALL letting
			// newlines count. Matches are found left to right, so the loop leaves the last one in
			// ccfg.
			pCFG = Pattern.compile(".{32}\\.cfg", Pattern.MULTILINE
					| Pattern.DOTALL);
			mCFG = pCFG.matcher(strFlashData);

			// 采用最后一个匹配到的 cfg
			while (mCFG.find()) {

				ccfg = mCFG.group();

			}

			System.err.println("现在采用   " + BASEURLUP + "  " + ccfg);

			// The Flash data is no longer needed once the cfg name is chosen.
			strFlashData = null;

			// 解析CFG ，所有信息先存放在 ArrayList al里
			code = "";
			ecode2=de.getEcoding(baseUrl + ccfg);
			System.out.println("CFG编码     " + ecode2 + "  " + baseUrl  + ccfg);
			try {
				code=tools.getContent(baseUrl + ccfg,ecode2);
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

		}// if(nazhongCFG=="32")

		// Pages are handled in cfg order, each resolved against the same baseUrl.
		for (int j = 0; j < al.size(); j++) {
			cfgNews cnews = al.get(j);
			System.err.println("第" + j + "个    " + cnews.getNum() + "   "
					+ cnews.getTitle() + "    " + cnews.getUrlima() + "    "
					+ cnews.getUrlxml());

			getXMLInfo(cnews, baseUrl);
		}
		al = null;

	}

	// 处理每一个新闻版面
	public void getXMLInfo(cfgNews CNEWS, String BASEURLUP) {
		System.out.println("检查  xml " + BASEURLUP + "   " + CNEWS.getUrlxml());

		String baseUrl = BASEURLUP;

		cfgNews cNews = null;
		try {
			// The entry is copied, so changes for this page stay off the list item.
			cNews = CNEWS.clone();
		} catch (CloneNotSupportedException e) {

			e.printStackTrace();
		}

		// 一个头news
		News baseNews = new News();
		String xmlSource = "";
		ecode2 = de.getEcoding(baseUrl + cNews.getUrlxml());
		try {
			xmlSource = tools.getContent(baseUrl + cNews.getUrlxml(), ecode2);
		} catch (IOException e1) {
			System.err.println("本次XML获取失败______" + baseUrl
					+ cNews.getUrlxml());
			return;
		}

		baseNews.setNewsPageName(cNews.getTitle());
		baseNews.setPageNum(cNews.getNum());

		baseNews.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
		baseNews.setDate(dni.getNewsDate());

		// In the image folder template, {date} takes the news date. The literal
		// {pageNum}/{webSite} becomes one folder level: the page number without ASCII or
		// full-width colons, passed through toPinyin, with separators stripped by pathSegment.
		String PageImageFolder = dni.getNewspaperconfig()
				.getImageLujingMoban();
		PageImageFolder = PageImageFolder.replace("{date}", dni.getNewsDate())
				.replace("{pageNum}/{webSite}",
						pathSegment(hp.toPinyin(cNews.getNum().replace(":", "").replace("：", ""))));
		PageImageFolder = routerProcesser(PageImageFolder);
		// A failed page image download is only logged; the local and net paths are still recorded
		// below.
		try {
			tools.saveFile(baseUrl + cNews.getUrlima(), PageImageFolder,
					"page.jpg");
		} catch (IOException e) {
			System.err.println("本次版图下载失败______" + baseUrl + cNews.getUrlima());

		}
		// getEveryNews later removes /page.jpg from this path to derive each article's image
		// folder.
		baseNews.setPageImageLocal(PageImageFolder + "/page.jpg");
		baseNews.setPageImageNet(baseUrl + cNews.getUrlima());

		// 一次循环获得一版面所有的新闻news数组信息
		ArrayList<String> newsList = tools
				.getByREX(xmlSource,
						"<\\s*Article[^<>]*>.+?<\\s*/\\s*Article\\s*>");

		// shuliang is the article's index within the page and names that article's image
		// subfolder.
		for (int shuliang = 0; shuliang < newsList.size(); shuliang++) {
			getEveryNews(cNews, baseNews, newsList.get(shuliang), BASEURLUP,
					shuliang);

		}

	}

	// 得到每一条新闻的所有信息
	public void getEveryNews(cfgNews CNEWS, News baseNews, String everySource,
			String BASEURLUP, int shuliang) {

		// 每个内容里面的插入图片
		PictureInsert2Text pit = new PictureInsert2Text();
		// 先去掉内容为空的标签
		everySource = everySource
				.replaceAll(
						"(?i)<\\s*((Content)|(IntroTitle)|(SubTitle)|(Title)|(Author))\\s*>\\s*(<!\\[CDATA\\[)*\\s*(\\]\\]>)*\\s*<\\s*/\\s*((Content)|(IntroTitle)|(SubTitle)|(Title)|(Author))\\s*>",
						"");
		// 新的一个news
		News lastNews = null;
		try {
			// Each article starts from a copy of the page-level News, which carries page name,
			// number, paper name, date and page image.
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

		// Image fields are reset, so image data from the page copy does not carry into the
		// article.
		lastNews.setImageLocal("");
		lastNews.setNewsImageNum("0");
		lastNews.setUrlOflastImage("");
		String newsText = "";
		String title = "";
		String xiaobiaoti1 = "";
		String xiaobiaoti2 = "";
		String anthor = "";

		// 分别获取
		int alertNull = 0;
		// 文章正文
		newsText = tools.getStrByREX(everySource,
				"<\\s*Content\\s*>.+?<\\s*/\\s*Content\\s*>");
		// Tags and CDATA markers are removed, the text is wrapped in p tags, each \n or \r becomes
		// a paragraph break and empty paragraphs are dropped. For example, a\r\nb becomes <p>a</p>
		// <p>b</p>.
		if (newsText != null && !newsText.trim().equals("")) {

			newsText = newsText.replaceAll("(?i)<\\s*Content\\s*>", "")
					.replaceAll("(?i)<\\s*/\\s*Content\\s*>", "")
					.replaceAll("(?i)<!\\[CDATA\\[", "").replace("]]>", "");
			newsText = "<p>" + newsText + "</p>";
			newsText = newsText.replaceAll("\n", "</p> <p>")
					.replaceAll("\r", "</p> <p>")
					.replaceAll("<p>\\s*</p>", "");
			lastNews.setNewsText(newsText);

			// This fires when the cleaned text ends up empty, as when the content held only line
			// breaks.
			if (newsText.trim().equals("") || newsText == null) {
				alertNull = 1;

			}

		}

		// 正文小标题1
		xiaobiaoti1 = tools.getStrByREX(everySource,
				"<\\s*IntroTitle\\s*>.+?<\\s*/\\s*IntroTitle\\s*>");
		if (xiaobiaoti1 != null && !xiaobiaoti1.trim().equals("")) {
			xiaobiaoti1 = xiaobiaoti1
					.replaceAll("(?i)<\\s*IntroTitle\\s*>", "")
					.replaceAll("(?i)<\\s*/\\s*IntroTitle\\s*>", "")
					.replaceAll("(?i)<!\\[CDATA\\[", "").replace("]]>", "")
					.trim();
		} else {
			xiaobiaoti1 = "";
		}

		// 正文小标题2 - SubTitle
		xiaobiaoti2 = tools.getStrByREX(everySource,
				"<\\s*SubTitle\\s*>.+?<\\s*/\\s*SubTitle\\s*>");
		if (xiaobiaoti2 != null && !xiaobiaoti2.trim().equals("")) {

			xiaobiaoti2 = xiaobiaoti2
					.replaceAll("(?i)<\\s*SubTitle\\s*>", "")
					.replaceAll("(?i)<\\s*/\\s*SubTitle\\s*>", "")
					.replaceAll("(?i)<!\\[CDATA\\[", "").replace("]]>", "")
					.trim();
		} else {
			xiaobiaoti2 = "";
		}

		// 正文大标题 - Title
		title = tools.getStrByREX(everySource,
				"<\\s*Title\\s*>.+?<\\s*/\\s*Title\\s*>");
		if (title != null && !title.trim().equals("")) {
			title = title.replaceAll("(?i)<\\s*Title\\s*>", "")
					.replaceAll("(?i)<\\s*/\\s*Title\\s*>", "")
					.replaceAll("(?i)<!\\[CDATA\\[", "").replace("]]>", "")
					.trim();

			// Joined as IntroTitle, Title, SubTitle with three spaces and trimmed; intro empty,
			// title T and subtitle S gives T   S. A title is only set when a Title element exists.
			title = (xiaobiaoti1 + "   " + title + "   " + xiaobiaoti2)
					.trim();
			lastNews.setTitle(title);

		}//遇到标题， 记录
		
		// 遇到新闻正文为空, 记录
		if (alertNull == 1) {

			String msg = "获取新闻正文未成功，新闻正文为空\r\n这个为空的数据标题是 "
					+ lastNews.getTitle() + "\r\n这个为空的数据网址是" + baseUrl
					+ cNews.getUrlxml();

			// Messages are joined with # in the node's log, which is stored when run finishes.
			dni.setDownloadlog(dni.getDownloadlog() + "#" + msg);
			System.out.println(msg);
		}

		// 作者
		anthor = tools.getStrByREX(everySource,
				"<\\s*Author\\s*>.+?<\\s*/\\s*Author\\s*>");
		if (anthor != null && !anthor.trim().equals("")) {

			anthor = anthor.replaceAll("(?i)<\\s*Author\\s*>", "")
					.replaceAll("(?i)<\\s*/\\s*Author\\s*>", "")
					.replaceAll("(?i)<!\\[CDATA\\[", "").replace("]]>", "")
					.trim();
			lastNews.setAuthor(anthor);
		}

		// 得到塞到文中的新闻图片

		// 文中图片了路径
		String XinwenTupianLujing = lastNews.getPageImageLocal() + "/"
				+ shuliang;
		// The page image path is folder/page.jpg, so appending /2 and removing /page.jpg gives
		// folder/2 for article 2.
		XinwenTupianLujing = XinwenTupianLujing.replace("/page.jpg", "");

		// Matches Image tags whose attribute value ends in jpg, gif, png, jpeg or bmp followed by
		// a quote.
		ArrayList<String> zhengwentupian = tools.getByREX(everySource,
				"<\\s*Image[^<>]+?=[^<>]+?((\\.jpg)|(\\.gif)|(\\.png)|(\\.jpeg)|(\\.bmp))\\s*((\")|('))");

		int numOfImage = 0;
		for (int i = 0; i < zhengwentupian.size(); i++) {
			String lastImageUrl = tools.getStrByREX(zhengwentupian.get(i),
					"=\\s*((\")|('))\\s*[^\"=<>]+((\\.jpg)|(\\.gif)|(\\.png)|(\\.jpeg)|(\\.bmp))\\s*((\")|('))");

			if (lastImageUrl != null) {
				// Removes equals signs, quotes and whitespace, so = "pic/a.jpg" becomes pic/a.jpg,
				// which is resolved against the page base URL.
				lastImageUrl = lastImageUrl.replaceAll("((=)|(\")|(')|(\\s+))", "");
				int re = 0;
				String imgName = pathSegment(tools.getImgName(lastImageUrl));
				// 下载图片
				try {
					// Images go under the article folder with imagepage replaced by jt.
					re = tools.saveFile(
							BASEURLUP + lastImageUrl,
							XinwenTupianLujing.replace("imagepage", "jt"),
							imgName);
				} catch (IOException e) {
					System.err.println("本次图片下载失败____" + BASEURLUP
							+ lastImageUrl);
					re = 0;
				}
				// Only a positive return from saveFile counts as a download, and only those images
				// are recorded and counted.
				if (re > 0) {// 下载成功
					// The stored local path drops its first two characters, as the page image path
					// does below when longer than five characters.
					String imgLocal =(XinwenTupianLujing.replace("imagepage", "jt") + "/"
							+  imgName).substring(2);
					pit.addPic(imgLocal);
					// 图片名字
					lastNews.addImageLocal(imgLocal);

					// 图片网络连接
					lastNews.addImageNet(BASEURLUP + lastImageUrl);
					lastNews.setUrlOflastImage( BASEURLUP + lastImageUrl);
					numOfImage++;

				}
			}// if(lastImageUrl!=null)
			// The count is refreshed on every pass, so it ends as the number of images that
			// downloaded.
			lastNews.setNewsImageNum(numOfImage + "");

		}// for(int i=0;i<zhengwentupian.size();i++)

		lastNews.Convert();

		if (lastNews.getPageImageLocal().length() > 5)
			lastNews.setPageImageLocal(lastNews.getPageImageLocal().substring(
					2));
		// The entries collected in pit for the downloaded images are placed in front of the
		// article text.
		lastNews.setNewsText(pit.getPic() + lastNews.getNewsText());

		// The page base URL is stored as the website and is printed when the save fails.
		lastNews.setWebSite(baseUrl);
		saveNews(lastNews);
		lastNews = null;

	}

	public void saveNews(News NEWS) {
		News news = NEWS;

		// Articles whose trimmed text is empty or exactly 广告 are dropped without saving.
		if (news.getNewsText().trim().equals("广告")
				|| news.getNewsText().trim().equals("")
				|| news.getNewsText().trim() == null
				|| news.getTitle().trim() == null) {
			news = null;

			return;
		}

		// 插入 新闻pojo
		try {

			// The target table name comes from the newspaper config, trimmed.
			dis.save(news, dni.getNewspaperconfig().getTableName().trim());

			news = null;
		} catch (Exception e) {
			System.out.println("数据库中已经存在" + news.getWebSite()
					+ " 不再插入数据库..." + e.getMessage());
		}

	}

	@Override
	public DownloadNodeImpl getDni() {
		return dni;
	}

	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		// Names this downloader after the node as newspapername:newsdate.
		this.setName(dni.getNewspapername() + ":" + dni.getNewsDate());

	}

	// 单级目录名或文件名, 去掉其中的路径分隔符和 ".."
	private String pathSegment(String name) {
		if (name == null)
			return null;
		// Null passes through. Separators are removed before .., so a/../b becomes a..b and then
		// ab.
		return name.replace("/", "").replace("\\", "").replace("..", "");
	}

	// 去掉路径中的"第""版"字, 结果为空时改用时间毫秒
	private String routerProcesser(String url) {

		// The result is empty only when the input was made of nothing but 第 and 版 characters.
		String router = url.replace("第", "").replace("版", "");

		if (router != null && router.length() > 0)
			return router;
		else {

			String millis = String.valueOf(System.currentTimeMillis());
			// In that case each 第 becomes the current time in milliseconds, so the path is not
			// empty.
			String rou = url.replace("第", millis).replace("版", "");
			return rou;
		}

	}

	/**
	 * 取网址最后一个 / 之前的部分(含 /)
	 */
	public String availableURL(String BASEURL) {
		String URL = "";

		// With no slash, lastIndexOf gives -1 and the result is the empty string.
		URL = BASEURL.substring(0, BASEURL.lastIndexOf("/") + 1);


		return URL;
	}

	// 解析cfg里的版面信息, 没有任何 Number 属性时返回 null
	public ArrayList<cfgNews> getCfgAl(String BASEURLUP, String code) {
		ArrayList<cfgNews> al = new ArrayList<cfgNews>();
		// Each tag is examined separately, and only tags with a Number attribute become page
		// entries.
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
			if (number != null && !number.trim().equals("")) {
				YMY = "yes";
				// Name, XML and Image come from the same tag. For <Page Number="1" Name="A"
				// XML="1.xml" Image="1.jpg"/>, the entry gets num 1, title A, urlxml 1.xml and
				// urlima 1.jpg.
				number = tools.getStrByREX(number, "\"[^<>]+\"").replaceAll(
						"\"", "");
				name = tools.getStrByREX(singleCodeAL.get(i),
						"Name\\s*=\\s*\"[^<>]+?\"");
				name = tools.getStrByREX(name, "\"[^<>]+\"").replaceAll("\"",
						"");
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
			}// if(number==null)
		}// for(int i=0;i<singleCodeAL.size();i++)

		// Returns null rather than an empty list when no tag had a Number attribute, so callers
		// test for null.
		if (YMY == "yes")
			return al;
		else
			return null;

	}

}

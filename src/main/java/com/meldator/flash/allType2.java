/*
 * Downloads one day's issue of a Flash-based newspaper site and stores each article. run marks the
 * dni node as downloading, builds the issue page URL for the date and passes it to getCfgInfo.
 * getCfgInfo chooses the swf movie, gets the page list from info.cfg or from a 32-character .cfg
 * name found in the movie data, and calls getXMLInfo once per page. getXMLInfo saves the page
 * image and splits the page XML into Article elements; getEveryNews turns each one into a News and
 * hands it to saveNews. setDni must be called before run, and the encoding fields are overwritten
 * before each fetch.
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

// 先读取   info.cfg
// 然后再采用  例如 main.swf 或者 index.swf    他里面包含的 例如    32位  .cfg   去找最新的32为.cfg  数字版本
public class allType2 extends InterfaceOfInfoDowloader {

	/**
	 * Supplies the date, newspaper configuration and download log, and is written back through dns
	 * when the job starts and ends; run dereferences it, so setDni must come first.
	 */
	private DownloadNodeImpl dni;
	private DownloadInfoServices dis;
	private DownloadNodeServices dns;

	public allType2() {
		// Both services are looked up by name in the shared bean factory; dis stores articles and
		// dns persists the node's status.
		this.dis = (DownloadInfoServices) SingletThings.getInstance()
				.getBeanfactory().getBean("downloadinfoservices");
		this.dns = (DownloadNodeServices) SingletThings.getInstance()
				.getBeanfactory().getBean("downloadnodeservices");
	}
	

	Tools tools = new Tools();
	hanzi2pinyin hp = new hanzi2pinyin();
	/**
	 * ecoding holds the detected encoding of the issue page and ecode2 that of the latest cfg or
	 * XML file; de overwrites them before each fetch, so each value only applies to the request
	 * right after it.
	 */
	String ecoding = "utf-8";
	String ecode2 = "";

	DetectEcoding de = new DetectEcoding();
	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		// The status is saved before the long download so the node shows as in progress while it
		// runs.
		dns.udpate(dni);

		// Dashes and slashes are removed for the {linkdate} placeholder, so a value like
		// "AA-BB/CC" becomes "AABBCC".
		String urlDate = dni.getNewsDate().replace("-", "").replace("/", "");
		String url = dni.getNewspaperconfig().getPageUrlfront()
				.replace("{linkdate}", urlDate);
		getCfgInfo(url);
		
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		// getCfgInfo returns early on any failure, so the node is still marked downloaded here
		// even when nothing was stored.
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

	public void getCfgInfo(String BASEURLUP) {

		// The directory part of the page URL is the base for the swf, cfg, XML and image paths.
		String baseUrl = availableURL(BASEURLUP);
		String urlString = baseUrl;
		String sourceOfWeb="";
		try {
			
			ecoding = de.getEcoding(BASEURLUP);

			System.out.println("  编码     "+ecoding+"  "+BASEURLUP);
		
			sourceOfWeb = tools.getContent(BASEURLUP, ecoding);
			
		} catch (IOException e1) {
			// If the page fetch fails, sourceOfWeb stays empty, neither swf name is found and the
			// method returns below.
			e1.printStackTrace();
		}

		// main.swf wins when the page mentions both names.
		if(sourceOfWeb.contains("main.swf")){
			urlString += "main.swf";
			System.err.println("采用   main.swf");
		}else if(sourceOfWeb.contains("index.swf")){
			urlString += "index.swf";
			System.err.println("采用  index.swf");
		}else{
			System.err.println("找不见 swf 网址是 : "+BASEURLUP);
			return;
		}

		System.out.println("分析采用何种 cfg格式, 源码来自 "+BASEURLUP);
		getFlashSource t = new getFlashSource();
		// strFlashData is only read in the fallback branch below.
		String strFlashData = t.getFlashInfo(urlString);
		System.err.println("网址  "+urlString);
		String ccfg = null;
		String nazhongCFG = "info";
		ArrayList<cfgNews> al = null;
		String code = null ;
		
		
		try {
			
			System.err.println("网址     "+baseUrl+"info.cfg");
			ecode2 = de.getEcoding(baseUrl + "info.cfg");

			System.out.println("CFG编码     "+ecode2+"  "+baseUrl + "info.cfg");
			
		 code = tools.getContent(baseUrl + "info.cfg", ecode2);
			System.err.println("先尝试采用   " + baseUrl + "info.cfg");
			// getCfgAl returns null when no tag in info.cfg has a Number attribute, and that also
			// sends control to the fallback.
			al = getCfgAl(BASEURLUP, code);
			
		} catch (IOException e) {
			nazhongCFG = "32";
			System.out.println("不能使用info.cfg");
		}

		
		
		// Reached when info.cfg could not be fetched or yielded no pages.
		if (nazhongCFG == "32" || al == null) {
			// Matches any 32 characters followed by ".cfg"; this first search only checks that at
			// least one exists.
			Pattern pCFG = Pattern.compile(".{32}\\.cfg", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
			Matcher mCFG = pCFG.matcher(strFlashData);
			if (mCFG.find()) {
			} else {
				System.err.println("找不见cfg 网址是 " + BASEURLUP);
				return;
			}
			pCFG = Pattern.compile(".{32}\\.cfg", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
			mCFG = pCFG.matcher(strFlashData);
			// Each find overwrites ccfg, so when several cfg names appear the last one in the
			// movie data is used.
			while (mCFG.find()) {
				ccfg = mCFG.group();
			}

		

				System.err.println("现在采用   " + BASEURLUP + "  " + ccfg);
			strFlashData = null;
			code = "";
			
			
			ecode2 = de.getEcoding(baseUrl + ccfg);
			System.out.println("CFG编码     "+ecode2+"  "+baseUrl + ccfg);
			try {
				code = tools.getContent(baseUrl + ccfg, ecode2);
			} catch (IOException e) {
				System.err.println("没有下载到 cfg配置 ");
				return;
			}
			
			al = getCfgAl(BASEURLUP, code);
			if(al==null){
				System.err.println("找不见cfg ，或者是这个flash的网站排列方式需要变变，网址是 " + BASEURLUP);
				return;
			}
		}



		// Pages are handled in cfg order, and each one resolves its XML and image paths against
		// baseUrl.
		for (int j = 0; j < al.size(); j++) {
			cfgNews cnews = al.get(j);
			System.err.println("第" + j + "个    " + cnews.getNum() + "   "
					+ cnews.getTitle() + "    " + cnews.getUrlima() + "    "
					+ cnews.getUrlxml());

			getXMLInfo(cnews,baseUrl);
		}

		al = null;

	}

	public void getXMLInfo(cfgNews CNEWS, String BASEURLUP) {

		System.out.println("检查  xml " + BASEURLUP + "   " + CNEWS.getUrlxml());

		String baseUrl = BASEURLUP;

		cfgNews cNews = null;
		try {
			// Works on a copy so the caller's entry is not changed.
			cNews = CNEWS.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}

		News baseNews = new News();
		String xmlSource = "";
		
			ecode2 = de.getEcoding(baseUrl + cNews.getUrlxml());


			
			try {
				xmlSource = tools.getContent(baseUrl + cNews.getUrlxml(), ecode2);
			} catch (IOException e1) {
				System.err.println("本次XML获取失败______"+baseUrl + cNews.getUrlxml());
				// A page whose XML cannot be fetched is skipped entirely, including its page
				// image.
				return;
			}

		

		baseNews.setNewsPageName(cNews.getTitle());
		baseNews.setPageNum(cNews.getNum());
		baseNews.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
		baseNews.setDate(dni.getNewsDate());

		String PageImageFolder = dni.getNewspaperconfig().getImageLujingMoban();
		// Stripping ':', the full-width '：', '/', '\' and '..' from the page number keeps it from
		// adding directory levels before hp converts it for the folder path.
		PageImageFolder = PageImageFolder.replace("{date}", dni.getNewsDate())
				.replace("{pageNum}/{webSite}",
						hp.toPinyin(cNews.getNum().replace(":", "")
								.replace("：", "").replace("/", "")
								.replace("\\", "").replace("..", "")));
		PageImageFolder = routerProcesser(PageImageFolder);
		try {
			tools.saveFile(baseUrl + cNews.getUrlima(), PageImageFolder,
					"page.jpg");
		} catch (IOException e) {
			// A failed page image is only logged; the local path is still recorded below.
			System.err.println("本次版图下载失败______"+baseUrl+cNews.getUrlima());
		}
		baseNews.setPageImageLocal(PageImageFolder + "/page.jpg");
		baseNews.setPageImageNet(baseUrl + cNews.getUrlima());
		
		
		// The non-greedy match keeps neighbouring Article elements apart, and the loop index
		// becomes shuliang, which names the article's image folder.
		ArrayList<String> newsList = tools.getByREX(xmlSource,
				"<\\s*Article[^<>]*>.+?<\\s*/\\s*Article\\s*>");
		for (int shuliang = 0; shuliang < newsList.size(); shuliang++) {
			getEveryNews(cNews, baseNews, newsList.get(shuliang), BASEURLUP,shuliang);
		}
	}

	public void getEveryNews(cfgNews CNEWS, News baseNews,
			String everySource, String BASEURLUP,int shuliang) {
		
		PictureInsert2Text pit = new PictureInsert2Text();
		// Removes Content, IntroTitle, SubTitle, Title or Author elements whose body is only
		// whitespace or empty CDATA markers, so the extraction patterns below treat them as
		// absent.
		everySource = everySource
				.replaceAll(
						"(?i)<\\s*((Content)|(IntroTitle)|(SubTitle)|(Title)|(Author))\\s*>\\s*(<!\\[CDATA\\[)*\\s*(\\]\\]>)*\\s*<\\s*/\\s*((Content)|(IntroTitle)|(SubTitle)|(Title)|(Author))\\s*>",
						"");
		News lastNews = null;
		try {
			// Each article gets its own copy of the page-level fields set on baseNews.
			lastNews =  baseNews.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		




		String baseUrl = BASEURLUP;

		
		
		cfgNews cNews = null;
		try {
			cNews = CNEWS.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		

		// Clears image fields copied from baseNews so this article's image count starts at zero.
		lastNews.setImageLocal("");
		lastNews.setNewsImageNum("0");
		lastNews.setUrlOflastImage("");

		String newsText = "";
		String title = "";
		String xiaobiaoti1 = "";
		String xiaobiaoti2 = "";
		String anthor = "";
		int alertNull = 0;

		newsText = tools.getStrByREX(everySource,
				"<\\s*Content\\s*>.+?<\\s*/\\s*Content\\s*>");
		if (newsText == null || newsText.trim().equals("")) {
		
		} else {
			// Example: Content "a\r\nb" becomes "<p>a\r\nb</p>", then "<p>a</p> <p></p> <p>b</p>"
			// after the newline replacements, then "<p>a</p>  <p>b</p>" once empty paragraphs are
			// removed.
			newsText = newsText
					.replaceAll("(?i)<\\s*Content\\s*>", "")
					.replaceAll("(?i)<\\s*/\\s*Content\\s*>", "")
					.replaceAll("(?i)<!\\[CDATA\\[", "").replace("]]>", "");
					newsText = "<p>" + newsText + "</p>";
					newsText = newsText
							.replaceAll("\n", "</p> <p>")
							.replaceAll("\r", "</p> <p>")
							.replaceAll("<p>\\s*</p>", "");
			lastNews.setNewsText(newsText);
			// alertNull is set only when a Content element existed but nothing remained after
			// cleanup; a missing Content leaves it 0 and sets no text.
			if (newsText.trim().equals("") || newsText == null)
				alertNull = 1;

		}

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

		xiaobiaoti2 = tools.getStrByREX(everySource,
				"<\\s*SubTitle\\s*>.+?<\\s*/\\s*SubTitle\\s*>");
		if (xiaobiaoti2 == null || xiaobiaoti2.trim().equals("")) {
			xiaobiaoti2 = "";
		} else {
			xiaobiaoti2 = xiaobiaoti2
					.replaceAll("(?i)<\\s*SubTitle\\s*>", "")
					.replaceAll("(?i)<\\s*/\\s*SubTitle\\s*>", "")
					.replaceAll("(?i)<!\\[CDATA\\[", "").replace("]]>", "")
					.trim();

		}

		title = tools.getStrByREX(everySource,
				"<\\s*Title\\s*>.+?<\\s*/\\s*Title\\s*>");
		if (title == null || title.trim().equals("")) {

		} else {
			title = title.replaceAll("(?i)<\\s*Title\\s*>", "")
					.replaceAll("(?i)<\\s*/\\s*Title\\s*>", "")
					.replaceAll("(?i)<!\\[CDATA\\[", "").replace("]]>", "")
					.trim();
			// Example: intro "", title "T", subtitle "S" gives "   T   S", trimmed to "T   S";
			// intro and subtitle are dropped when there is no Title.
			title = (xiaobiaoti1 + "   " + title + "   " + xiaobiaoti2).trim();
			lastNews.setTitle(title);
		}

		if (alertNull == 1) {
			String msg = "获取新闻正文未成功，新闻正文为空\r\n这个为空的数据标题是 "
					+ lastNews.getTitle() + "\r\n这个为空的数据网址是"
					+ baseUrl + cNews.getUrlxml();
			// Messages appended to the node's download log are separated by '#'.
			dni.setDownloadlog(dni.getDownloadlog() + "#" + msg);
			System.out.println(msg);
		}

		anthor = tools.getStrByREX(everySource,
				"<\\s*Author\\s*>.+?<\\s*/\\s*Author\\s*>");
		if (anthor == null || anthor.trim().equals("")) {

		} else {
			anthor = anthor.replaceAll("(?i)<\\s*Author\\s*>", "")
					.replaceAll("(?i)<\\s*/\\s*Author\\s*>", "")
					.replaceAll("(?i)<!\\[CDATA\\[", "").replace("]]>", "")
					.trim();
			lastNews.setAuthor(anthor);
		}

		// Example: page image "X/page.jpg" with index 3 gives "X/page.jpg/3" and then "X/3";
		// images are saved there with "imagepage" replaced by "jt".
		String XinwenTupianLujing = lastNews.getPageImageLocal() + "/"
				+ shuliang;
		XinwenTupianLujing = XinwenTupianLujing.replace("/page.jpg", "");
		// Finds Image tags whose attribute value ends in one of the listed extensions followed by
		// a quote.
		ArrayList<String> zhengwentupian = tools
				.getByREX(
						everySource,
						"<\\s*Image[^<>]+?=[^<>]+?((\\.jpg)|(\\.gif)|(\\.png)|(\\.jpeg)|(\\.bmp))\\s*((\")|('))");
		int numOfImage = 0;
		for (int i = 0; i < zhengwentupian.size(); i++) {
			// The inner pattern takes the quoted value, and the replace strips '=', quotes and
			// whitespace, leaving the path relative to BASEURLUP.
			String lastImageUrl = tools

					.getStrByREX(
							zhengwentupian.get(i),
							"=\\s*((\")|('))\\s*[^\"=<>]+((\\.jpg)|(\\.gif)|(\\.png)|(\\.jpeg)|(\\.bmp))\\s*((\")|('))")
					.replaceAll("((=)|(\")|(')|(\\s+))", "");
			
			if(lastImageUrl==null)continue;
			
			int re = 0;
			try {
				re = tools.saveFile(BASEURLUP + lastImageUrl,
						XinwenTupianLujing.replace("imagepage", "jt"),
						tools.getImgName(lastImageUrl));
			} catch (IOException e) {
				System.err.println("本次图片下载失败____"+BASEURLUP+lastImageUrl);
				re = 0;
			}
			// Only a positive result from saveFile counts as saved; otherwise the article's image
			// lists and count stay unchanged.
			if (re > 0) {
				String imgLocal = (XinwenTupianLujing.replace("imagepage", "jt") + "/" + tools
						.getImgName(lastImageUrl)).substring(2);
				pit.addPic(imgLocal);
				lastNews.addImageLocal(imgLocal);
				lastNews.addImageNet(BASEURLUP + lastImageUrl);
				lastNews.setUrlOflastImage(BASEURLUP + lastImageUrl);
				numOfImage++;
			}
			lastNews.setNewsImageNum(String.valueOf(numOfImage));
		}

		lastNews.Convert();
		if (lastNews.getPageImageLocal().length() > 5) {
			lastNews.setPageImageLocal(lastNews.getPageImageLocal().substring(
					2));
		}
		// Pictures collected by pit are placed before the article text.
		lastNews.setNewsText(pit.getPic() + lastNews.getNewsText());
		lastNews.setWebSite(baseUrl);

		this.saveNews(lastNews);
		lastNews = null;
	}

	
	public void saveNews(News NEWS) {
		News news = NEWS;
		// Articles whose text is "广告" or blank are dropped without being saved.
		if (news.getNewsText().trim().equals("广告")
				|| news.getNewsText().trim().equals("")
				|| news.getNewsText().trim() == null
				|| news.getTitle().trim() == null) {
		} else {
			try {
				dis.save(news, dni.getNewspaperconfig().getTableName().trim());
				news = null;
			} catch (Exception e) {
				// Any exception from save is reported as an article already in the database, and
				// that article is skipped.
				System.out.println("数据库中已经存在" + news.getWebSite()
						+ " 不再插入数据库..." + e.getMessage());
				return;
			}

		}

	}

	


	/**
	 * @return the dni
	 */
	@Override
	public DownloadNodeImpl getDni() {
		return dni;
	}

	/**
	 * @param dni
	 *            the dni to set
	 */
	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		// The name joins the newspaper name and date with ':'.
		this.setName(dni.getNewspapername() + ":" + dni.getNewsDate());
	}

	private String routerProcesser(String url) {
		// Example: "img/第3版" becomes "img/3"; the fallback runs only when removal leaves an empty
		// string, and it swaps 第 for the current milliseconds, so "第版" becomes that number.
		String router = url.replace("第", "").replace("版", "");
		if (router != null && router.length() > 0) {
			return router;
		}
		String timeMillis = String.valueOf(System.currentTimeMillis());
		String rou = url.replace("第", timeMillis).replace("版", "");
		return rou;
	}
	
	
	
	public String availableURL(String BASEURL){
		String URL="";
		URL =  BASEURL.substring(0, BASEURL.lastIndexOf("/")+1);
		return URL;
	}
	
	public ArrayList<cfgNews> getCfgAl(String BASEURLUP,String code){
		ArrayList<cfgNews> al = new ArrayList<cfgNews>();
		
		// Each match is one tag; only tags with a Number attribute become entries.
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
			if (number == null || number.trim().equals(""))
				continue;
			YMY = "yes";
			// Example: the tag <Page Number="01" Name="A" XML="p1.xml" Image="p1.jpg"> yields num
			// "01", title "A", urlxml "p1.xml" and urlima "p1.jpg".
			number = tools.getStrByREX(number, "\"[^<>]+\"").replaceAll(
					"\"", "");

			name = tools.getStrByREX(singleCodeAL.get(i),
					"Name\\s*=\\s*\"[^<>]+?\"");
			name = tools.getStrByREX(name, "\"[^<>]+\"").replaceAll("\"",
					"");

			xml = tools.getStrByREX(singleCodeAL.get(i),
					"XML\\s*=\\s*\"[^<>]+?\"");
			xml = tools.getStrByREX(xml, "\"[^<>]+\"")
					.replaceAll("\"", "");

			image = tools.getStrByREX(singleCodeAL.get(i),
					"Image\\s*=\\s*\"[^<>]+?\"");
			image = tools.getStrByREX(image, "\"[^<>]+\"").replaceAll(
					"\"", "");

			cfgone.setNum(number.trim());
			cfgone.setTitle(name.trim());
			cfgone.setUrlima(image.trim());
			cfgone.setUrlxml(xml.trim());
			al.add(cfgone);

		}
		
		// Returns null rather than an empty list when no tag had Number, which getCfgInfo uses to
		// switch to the 32-character cfg.
		if(YMY=="yes"){
			return al;
		}else{
			return null;
		}
		

	}

}

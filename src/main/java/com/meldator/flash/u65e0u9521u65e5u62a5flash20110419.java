/*
 * Downloads one day's issue of a Flash-based newspaper and stores its articles through the
 * download services. run() marks the download node as busy, builds the page URL from the node's
 * date, and calls getCfgInfo. getCfgInfo picks the swf, finds a page-list config (info.cfg first,
 * else the last 32-character .cfg name in the swf data) and parses it with getCfgAl. Each page
 * goes to getXMLInfo, which saves the page image and hands every Article block to getEveryNews,
 * which builds a News from a clone of the page-level News and passes it to saveNews. setDni must
 * be called before run, because every step reads the node through dni.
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class u65e0u9521u65e5u62a5flash20110419 extends InterfaceOfInfoDowloader  {
	private DownloadNodeServices dns;
	private DownloadInfoServices dis;
	/**
	 * Download node set by setDni; run dereferences it first, so it must not be null when the
	 * thread starts.
	 */
	private DownloadNodeImpl dni;
	Tools tools=new Tools();
	hanzi2pinyin hp = new hanzi2pinyin();

	

	public u65e0u9521u65e5u62a5flash20110419(){
		
		// Both services come from the shared bean factory by name; a bean of another type fails
		// with a ClassCastException at construction.
		dis=(DownloadInfoServices)SingletThings.getInstance()
		.getBeanfactory().getBean("downloadinfoservices");
		
		dns=(DownloadNodeServices)SingletThings.getInstance()
		.getBeanfactory().getBean("downloadnodeservices");
		
	}
	@Override
	public void run() {
		
		Date date=new Date();
		// The busy flag and start time are persisted before any network work, so the node shows as
		// downloading while this runs.
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		
		// Separators are stripped before substitution, e.g. "2011-04-19" or "2011/04/19" both
		// become "20110419" in place of {linkdate}.
		String urlDate = dni.getNewsDate().replace("-", "").replace("/", "");
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", urlDate);
		
		getCfgInfo(url);
		
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
	String ecoding="utf-8";
	String ecode2="";
	DetectEcoding de = new DetectEcoding();
	public void getCfgInfo(String BASEURLUP){

		// Directory part of the page URL, e.g. "a/b/index.htm" gives "a/b/"; swf, cfg, XML and
		// image names are all resolved against it.
		String baseUrl=availableURL(BASEURLUP);
		String urlString=baseUrl;
		
		String sourceOfWeb="";
		try {
			// If the fetch throws, sourceOfWeb stays "", neither swf name matches and the method
			// returns in the else branch.
			ecoding=de.getEcoding(BASEURLUP);
			
			System.out.println("  编码     "+ecoding+"  "+BASEURLUP);
			sourceOfWeb = tools.getContent(BASEURLUP,ecoding);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		// main.swf is checked first, so a page naming both swf files uses main.swf.
		if(sourceOfWeb.contains("main.swf")){
			urlString += "main.swf";
			System.err.println("采用   main.swf");
}else if(sourceOfWeb.contains("index.swf")){
			urlString += "index.swf";
			System.err.println("采用  index.swf");
		
}else
{
	System.err.println("找不见 swf 网址是 : " + BASEURLUP);
	return;
}
		
		System.out.println("分析采用何种 cfg格式, 源码来自 " + BASEURLUP);
		
		getFlashSource t = new getFlashSource();
		
		// The swf content as text is only used to search for a 32-character cfg file name.
		String strFlashData = t.getFlashInfo(urlString);

		// Cfg 通常有两种格式. 一种cfg后缀为info, 另一种是32个字符的文件名(xxx.cfg).
		// 1. 先考虑后缀为 info的cfg文件:

		String CFGBASEURL = BASEURLUP;

		System.err.println("网址  " + urlString);

		String ccfg =null;
		// Set to "32" when fetching info.cfg throws; together with a null list it selects the
		// fallback below.
		String nazhongCFG = "info";//假设先采用 info 尝试
		
		ArrayList<cfgNews> al = null;
		String code = null;
		try {
			System.err.println("网址     " + baseUrl + "info.cfg");
			
			ecode2=de.getEcoding(baseUrl+"info.cfg");
			System.out.println("CFG编码     "+ecode2+"  "+baseUrl + "info.cfg");
			code = tools.getContent((baseUrl + "info.cfg"),ecode2);
			
			System.err.println("先尝试采用   " + baseUrl + "info.cfg");
			// getCfgAl returns null when no tag carries a Number attribute, which also sends
			// control to the fallback.
			al = getCfgAl(CFGBASEURL, code);
			
		} catch (IOException e) {
			nazhongCFG = "32";
			System.out.println("不能使用info.cfg");
		} 
		
		if (nazhongCFG == "32" || al == null)
		{
		//2. 采用 32个字符的 cfg  
		Pattern pCFG =Pattern.compile(".{32}\\.cfg",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher mCFG=pCFG.matcher(strFlashData);
		// This find only tests that a name exists; the matcher is rebuilt below so the loop
		// rescans from the start and keeps the last match.
		if(!mCFG.find()){
			System.err.println("找不见cfg 网址是 " + BASEURLUP);
			return;
		}	
		
		pCFG =Pattern.compile(".{32}\\.cfg",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		mCFG=pCFG.matcher(strFlashData);
		// 取最后一个匹配
		while(mCFG.find())
				ccfg=mCFG.group();
		
		System.err.println("现在采用   " + BASEURLUP + "  " + ccfg);

		// The swf text is no longer needed once the cfg name is chosen.
		strFlashData = null;
		code = "";
		ecode2=de.getEcoding(baseUrl + ccfg);
		System.out.println("CFG编码     "+ecode2+"  "+baseUrl + ccfg);
		try {
			code = tools.getContent((baseUrl + ccfg),ecode2);
				} catch (IOException e) {
			System.err.println("没有下载到 cfg配置 ");
			return;
		}
		
		// A second parse without any Number attribute ends the whole download for this issue.
		al = getCfgAl(CFGBASEURL, code);
		if (al == null){
			System.err.println("找不见cfg ，或者是这个flash的网站排列方式需要变变，网址是 " + BASEURLUP);
			return;
		}
		}
		
		
		for (int j = 0; j < al.size(); j++) {
			cfgNews cnews = al.get(j);
			System.err.println("第" + j + "个    " + cnews.getNum() + "   "
					+ cnews.getTitle() + "    " + cnews.getUrlima() + "    "
					+ cnews.getUrlxml());
			// baseUrl (the directory) is passed, not the page URL, so relative XML and image paths
			// resolve correctly.
			getXMLInfo(cnews, baseUrl);
		}
		al = null;
	}
	
	public void getXMLInfo(cfgNews CNEWS,String BASEURLUP) {
		System.out.println("检查  xml " + BASEURLUP + "   " + CNEWS.getUrlxml());
		
		String baseUrl = BASEURLUP;
		cfgNews cNews = null;
		try {
			cNews = (cfgNews) CNEWS.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		News baseNews = new News();
		
		String xmlSource = "";
		ecode2=de.getEcoding(baseUrl + cNews.getUrlxml());
		try {
			// A failed XML fetch skips the whole page, including its page image.
			xmlSource = tools.getContent((baseUrl + cNews.getUrlxml()),ecode2);
		} catch (IOException e1) {
			System.err.println("本次XML获取失败______" + baseUrl + cNews.getUrlxml());
			return;
		}
		
		baseNews.setNewsPageName(cNews.getTitle());
		baseNews.setPageNum(cNews.getNum());
		baseNews.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
		baseNews.setDate(dni.getNewsDate());
		
		String PageImageFolder = dni.getNewspaperconfig().getImageLujingMoban();
		
		// The template's {date} takes the node date and the literal "{pageNum}/{webSite}" takes
		// the pinyin of the page number with ASCII and full-width colons removed; routerProcesser
		// then strips the characters 第 and 版.
		PageImageFolder = PageImageFolder
				.replace("{date}", dni.getNewsDate()).replace("{pageNum}/{webSite}",
						hp.toPinyin(cNews.getNum().replace(":", "").replace("：","")));
		PageImageFolder=routerProcesser(PageImageFolder);
		
		String imageTemplate = dni.getNewspaperconfig().getImageLujingMoban();
		// The template prefix before {pageNum}, with the same substitutions, must contain the
		// final folder after canonicalization, so a page number holding "../" cannot place files
		// elsewhere; a template without {pageNum} skips this check.
		int pageNumAt = imageTemplate.indexOf("{pageNum}");
		if (pageNumAt >= 0) {
			String imageBase = routerProcesser(imageTemplate.substring(0, pageNumAt)
					.replace("{date}", dni.getNewsDate()));
			if (!isInsideFolder(imageBase, PageImageFolder)) {
				System.err.println("版图目录不在存储目录内______" + PageImageFolder);
				return;
			}
		}
		
		
		try {
		// A failed page image is only logged; the local and remote paths below are recorded
		// anyway.
		tools.saveFile((baseUrl + cNews.getUrlima()), PageImageFolder, "page.jpg");
		} catch (IOException e) {
			System.err.println("本次版图下载失败______" + baseUrl + cNews.getUrlima());
		}

		baseNews.setPageImageLocal(PageImageFolder + "/page.jpg");
		baseNews.setPageImageNet(baseUrl + cNews.getUrlima());

		// Non-greedy match, so each Article element becomes one entry; its index names the
		// article's image subfolder.
		ArrayList<String> newsList=tools.getByREX(xmlSource, "<\\s*Article[^<>]*>.+?<\\s*/\\s*Article\\s*>");
		for(int shuliang=0;shuliang<newsList.size();shuliang++){
			getEveryNews(cNews, baseNews,newsList.get(shuliang),BASEURLUP,shuliang);
		}
		
		
	}
	
		
	public void getEveryNews(cfgNews CNEWS,News baseNews,
			String everySource,String BASEURLUP,int shuliang){
		
		PictureInsert2Text pit=new PictureInsert2Text();
		News lastNews=null;	
		
		//<Content><![CDATA[本报讯]]></Content> 
		//去掉内容为空的 Content/IntroTitle/SubTitle/Title/Author 标签
		everySource=everySource.replaceAll("(?i)<\\s*((Content)|(IntroTitle)|(SubTitle)|(Title)|(Author))\\s*>\\s*(<!\\[CDATA\\[)*\\s*(\\]\\]>)*\\s*<\\s*/\\s*((Content)|(IntroTitle)|(SubTitle)|(Title)|(Author))\\s*>", "");
		
		try {
			lastNews = (News) baseNews.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		String baseUrl = BASEURLUP;
		cfgNews cNews = null;
		try {
			cNews = (cfgNews) CNEWS.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		// The clone carries page-level fields, so per-article image fields are reset before this
		// article's images are counted.
		lastNews.setImageLocal("");
		lastNews.setNewsImageNum("0");
		lastNews.setUrlOflastImage("");
		
		String newsText="";
		String title="";
		
		String xiaobiaoti1="";
		String xiaobiaoti2="";
		String anthor="";
		
			
			// Set to 1 when Content existed but was empty after cleaning; the empty article is
			// then written to the download log.
			int alertNull=0;
			
			
			//<Content>
		newsText=tools.getStrByREX(everySource, "<\\s*Content\\s*>.+?<\\s*/\\s*Content\\s*>");
		
			if(newsText!=null&&!newsText.trim().equals("")){
				//去掉 Content 标签和 CDATA, 按换行分段
				
				newsText=newsText.replaceAll("(?i)<\\s*Content\\s*>", "");
				newsText=newsText.replaceAll("(?i)<\\s*/\\s*Content\\s*>", "");
				
				newsText=newsText.replaceAll("(?i)<!\\[CDATA\\[", "");
				newsText=newsText.replace("]]>", "");
				
				// Example: "a\r\nb" becomes "<p>a\r</p> <p>b</p>", then "<p>a</p> <p></p>
				// <p>b</p>", and the empty pair is removed, leaving "<p>a</p>  <p>b</p>".
				newsText="<p>"+newsText+"</p>";
				newsText=newsText.replaceAll("\n", "</p> <p>");
				newsText=newsText.replaceAll("\r", "</p> <p>");
				newsText=newsText.replaceAll("<p>\\s*</p>", "");

				lastNews.setNewsText(newsText);
				if (newsText.trim().equals("") || newsText == null) {
					alertNull = 1;
				}
			}
		//<IntroTitle><![CDATA]]></IntroTitle>
		xiaobiaoti1=tools.getStrByREX(everySource, "<\\s*IntroTitle\\s*>.+?<\\s*/\\s*IntroTitle\\s*>");	
		
			if(xiaobiaoti1!=null&&!xiaobiaoti1.trim().equals(""))
			{
				
				xiaobiaoti1=xiaobiaoti1.replaceAll("(?i)<\\s*IntroTitle\\s*>", "");
				xiaobiaoti1=xiaobiaoti1.replaceAll("(?i)<\\s*/\\s*IntroTitle\\s*>", "");
				
				xiaobiaoti1=xiaobiaoti1.replaceAll("(?i)<!\\[CDATA\\[", "");
				xiaobiaoti1=xiaobiaoti1.replace("]]>", "");
				
				xiaobiaoti1=xiaobiaoti1.trim();
			}
				else
				xiaobiaoti1="";
		
		//<SubTitle><![CDATA[]]></SubTitle>
		xiaobiaoti2=tools.getStrByREX(everySource, "<\\s*SubTitle\\s*>.+?<\\s*/\\s*SubTitle\\s*>");
			
			if(xiaobiaoti2!=null&&!xiaobiaoti2.trim().equals("")){
			
			xiaobiaoti2=xiaobiaoti2.replaceAll("(?i)<\\s*SubTitle\\s*>", "");
			xiaobiaoti2=xiaobiaoti2.replaceAll("(?i)<\\s*/\\s*SubTitle\\s*>", "");
			
			xiaobiaoti2=xiaobiaoti2.replaceAll("(?i)<!\\[CDATA\\[", "");
			xiaobiaoti2=xiaobiaoti2.replace("]]>", "");

			xiaobiaoti2=xiaobiaoti2.trim();
			}
				else
				xiaobiaoti2="";
		
		//<Title><![CDATA[]]></Title> 
		title=tools.getStrByREX(everySource, "<\\s*Title\\s*>.+?<\\s*/\\s*Title\\s*>");
		
			if(title!=null&&!title.trim().equals("")){
				
				title=title.replaceAll("(?i)<\\s*Title\\s*>", "");
				title=title.replaceAll("(?i)<\\s*/\\s*Title\\s*>", "");
				
				title=title.replaceAll("(?i)<!\\[CDATA\\[", "");
				title=title.replace("]]>", "");
				
				title=title.trim();
				// IntroTitle and SubTitle are joined only when a Title exists; an empty part
				// leaves three spaces that trim removes only at the ends.
				title=xiaobiaoti1+"   "+title+"   "+xiaobiaoti2;
				title=title.trim();
			
				lastNews.setTitle(title);
			}
				
			if(alertNull==1)
				{
					String msg="获取新闻正文未成功，新闻正文为空"+"\r\n"+
					"这个为空的数据标题是 "+lastNews.getTitle()+ "\r\n"+
					"这个为空的数据网址是" + baseUrl + cNews.getUrlxml();
					// Messages are appended with a '#' separator on the node and persisted by the
					// final update in run.
					dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);
					System.out.println(msg);
				}	
			
			//<Author><![CDATA[]]></Author>
			anthor=tools.getStrByREX(everySource, "<\\s*Author\\s*>.+?<\\s*/\\s*Author\\s*>");
			
			if(anthor!=null&&!anthor.trim().equals("")){

				
				anthor=anthor.replaceAll("(?i)<\\s*Author\\s*>", "");
				anthor=anthor.replaceAll("(?i)<\\s*/\\s*Author\\s*>", "");
				
				anthor=anthor.replaceAll("(?i)<!\\[CDATA\\[", "");
				anthor=anthor.replace("]]>", "");

				anthor=anthor.trim();
				lastNews.setAuthor(anthor);
																				
			}
			
			
								
				// Example: page image "./x/p1/page.jpg" and index 3 give "./x/p1/page.jpg/3", then
				// "./x/p1/3"; "imagepage" is swapped for "jt" wherever this folder is used.
				String XinwenTupianLujing = lastNews.getPageImageLocal()
						+ "/" + shuliang;
				XinwenTupianLujing = XinwenTupianLujing.replace("/page.jpg",
						"");

				// Image tags with an attribute value ending in a picture extension.
				ArrayList<String> zhengwentupian = tools.getByREX(everySource,
						"<\\s*Image[^<>]+?=" + "[^<>]+?((\\.jpg)|(\\.gif)|(\\.png)|(\\.jpeg)|(\\.bmp))");
				int numOfImage = 0;

				for (int i = 0; i < zhengwentupian.size(); i++) {
					
					// Keeps the text from '=' through the extension and then strips '=', quotes
					// and whitespace, e.g. `="pic/a.jpg` becomes "pic/a.jpg".
					String lastImageUrl = tools
					.getStrByREX(
							zhengwentupian.get(i),
							"=\\s*\"*'*\\s*[^\"=<>]+((\\.jpg)|(\\.gif)|(\\.png)|(\\.jpeg)|(\\.bmp))")
					.replaceAll("((=)|(\")|(')|(\\s+))", "");
			
					if (lastImageUrl != null) {
						int re = 0;
						// Same containment check as for the page folder, so an image name cannot
						// leave the article folder.
						if (isInsideFolder(XinwenTupianLujing.replace("imagepage", "jt"),
								XinwenTupianLujing.replace("imagepage", "jt") + "/"
										+ tools.getImgName(lastImageUrl))) {
						try {
						re = tools.saveFile(baseUrl
								+ lastImageUrl, XinwenTupianLujing.replace("imagepage",  "jt"),
								tools.getImgName(lastImageUrl));
						} catch (IOException e) {
							System.err.println("本次图片下载失败____" + baseUrl+ lastImageUrl);
							re=0;
						}
						} else {
							System.err.println("图片路径不在存储目录内____" + baseUrl + lastImageUrl);
						}
						// Only a positive result from saveFile records the image; failures and
						// rejected paths leave re at 0.
						if (re > 0) {
							// substring(2) assumes the folder starts with a two-character prefix
							// such as "./".
							String imgLocal=
							(XinwenTupianLujing
									.replace("imagepage", "jt")
									+ "/" // 相对路径,不含 ./
									+ tools.getImgName(lastImageUrl)).substring(2);
							
							// Collected paths are prepended to the article text as pictures at the
							// end of this method.
							pit.addPic(imgLocal);
							
							lastNews.addImageLocal(imgLocal);
							lastNews.addImageNet(baseUrl + lastImageUrl);
							lastNews.setUrlOflastImage(baseUrl + lastImageUrl);
							numOfImage++;
						}

					}
					// Updated inside the loop, so the count is current after every candidate tag.
					lastNews.setNewsImageNum(String.valueOf((numOfImage)));
				} //for
				lastNews.Convert();//转换路径
				
				// Drops the leading two characters of the page image path only when the path is
				// longer than five characters.
				if (lastNews.getPageImageLocal().length() > 5) {
				lastNews.setPageImageLocal(lastNews.getPageImageLocal().substring(2)); 
				}
				// A null text becomes "", which saveNews then drops.
				lastNews.setNewsText(lastNews.getNewsText() == null ? "" : pit.getPic() + lastNews.getNewsText());
				lastNews.setWebSite(baseUrl);
				saveNews(lastNews);
				lastNews = null;
			
		}
		
		
	public void saveNews(News NEWS) {
		News news = NEWS;
		
		// Articles whose trimmed text is "广告" or empty, or with no title, are not stored.
		if (news.getNewsText().trim().equals("广告")
				|| news.getNewsText().trim().equals("")
				|| news.getNewsText().trim() == null
				|| news.getTitle() == null) {

			news = null;

		} else {
			try{
				// Any exception from the save is caught and logged, so one rejected article does
				// not stop the rest of the page.
				dis.save(news,dni.getNewspaperconfig().getTableName().trim());
				news=null;
			}catch(Exception e){
				System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库..."+e.getMessage());;
			}
		}
	}
	
	@Override
	public DownloadNodeImpl getDni() {
		return dni;
	}
	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		// Names the worker "newspaper:date" for identification.
		setName(dni.getNewspapername()+":"+dni.getNewsDate());
	}
	
	/**
	 * Compares canonical paths; the separator is appended so that base "/d/img" does not accept
	 * "/d/img2", and an IOException counts as outside.
	 */
	private boolean isInsideFolder(String base, String path)
	{
		try {
			String b = new File(base).getCanonicalPath();
			String p = new File(path).getCanonicalPath();
			return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Removes the characters 第 and 版; if nothing is left, e.g. for "第版", 第 is replaced by the
	 * current time in milliseconds so the result is not empty.
	 */
	private String routerProcesser(String url)
	{
		
		String router=url.replace("第", "").replace("版", "");
		
		if(router==null || router.length()<=0){
			String timeStamp=String.valueOf(System.currentTimeMillis());
			String rou=url.replace("第", timeStamp).replace("版", "");
			return rou;
		}		
		else
			return router;
	
	}
	/**
	 * Keeps everything up to and including the last '/'; with no '/' the index is -1 and the
	 * result is "".
	 */
	public String availableURL(String BASEURL)
	{
		String URL="";
		URL=BASEURL.substring(0, BASEURL.lastIndexOf("/") + 1);
		return URL;
	}
	
	/**
	 * Splits the config into single tags and builds an entry from each tag with a Number
	 * attribute, e.g. Number="01" Name="A" XML="p1.xml" Image="p1.jpg" gives num "01", title "A",
	 * urlxml "p1.xml", urlima "p1.jpg"; returns null rather than an empty list when no tag has
	 * Number.
	 */
	public ArrayList<cfgNews> getCfgAl(String BASEURLUP,String code)
	{
		
		ArrayList<cfgNews> al = new ArrayList<cfgNews>();
		ArrayList<String> singleCodeAL = tools.getByREX(code,"<[^<>]+>");
		
		String YMY="no";
		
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
				number = tools.getStrByREX(number, "\"[^<>]+\"").replaceAll(
						"\"", "");
				name = tools.getStrByREX(singleCodeAL.get(i),
						"Name\\s*=\\s*\"[^<>]+?\"");
				name = tools.getStrByREX(name, "\"[^<>]+\"").replaceAll("\"", "");
				xml = tools.getStrByREX(singleCodeAL.get(i),
						"XML\\s*=\\s*\"[^<>]+?\"");
				xml = tools.getStrByREX(xml, "\"[^<>]+\"").replaceAll("\"", "");
				image = tools.getStrByREX(singleCodeAL.get(i),
						"Image\\s*=\\s*\"[^<>]+?\"");
				image = tools.getStrByREX(image, "\"[^<>]+\"").replaceAll("\"",
						"");

				cfgone.setNum(number.trim());
				cfgone.setTitle(name.trim());
				cfgone.setUrlima(image.trim());
				cfgone.setUrlxml(xml.trim());
				al.add(cfgone);
			}		
		}	
		if(YMY=="yes")
			return al;
		else
			return null;		
	}
}

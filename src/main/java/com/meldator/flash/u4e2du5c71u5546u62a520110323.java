/*
 * Crawls one day's edition of a newspaper that publishes its pages as XML. run() marks the
 * download node as in progress, builds the dated list URL from the node's config template and
 * hands it to getCfgInfo. getCfgInfo turns each LISTITEM into a page record, and getXMLInfo saves
 * that page's image and PDF and splits its XML into ESSAY blocks. getEveryNews turns each block
 * into a News with cleaned text, title and saved photos, and saveNews writes it to the table named
 * in the config. The node, the absolute URL prefix and the list-failure flag are instance state
 * set before or in run() and read by later steps, so setDni must be called before run.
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

/**
 * 按照版名不同，将每版的New 封装起来，保存到数据
 */
public class u4e2du5c71u5546u62a520110323 extends InterfaceOfInfoDowloader  {

	/**
	 * Download node for this run; null until setDni is called, and every step from run() onward
	 * reads it.
	 */
	private DownloadNodeImpl dni;
	private DownloadInfoServices dis;
	private DownloadNodeServices dns;
	/**
	 * Set only when the page list cannot be fetched; run() then leaves the node flag at
	 * "downloading" instead of "downloaded".
	 */
	private boolean listFailed=false;
	Tools tools=new Tools();
	hanzi2pinyin hp=new hanzi2pinyin();
	String ecoding="utf-8";
	/**
	 * Encoding detected for the current page XML; getXMLInfo overwrites it for each page.
	 */
	String ecode2="";
	/**
	 * Part of the page URL template before {linkdate}, computed in run(); getCfgInfo and
	 * getEveryNews resolve relative image, PDF and XML paths against it.
	 */
	String jueduiurlBase = "";
	/**
	 * Template whose date part run() replaces with the node date; the result is stored as the web
	 * site of every News saved in the run.
	 */
	String  shujukuUrl="http://www.zsnews.cn/DATA/EPaper/zssb/html/part/partindex.html?paperdate=20110301&part=1&article=1";
	DetectEcoding de=new DetectEcoding();

	
	/**
	 * Looks up the info and node services by bean name from the shared bean factory; the node
	 * itself still has to come from setDni.
	 */
	public u4e2du5c71u5546u62a520110323(){
		
		this.dis = (DownloadInfoServices)SingletThings.getInstance().getBeanfactory().getBean("downloadinfoservices");
		this.dns = (DownloadNodeServices)SingletThings.getInstance().getBeanfactory().getBean("downloadnodeservices");
	
	}
	
	
	//获取信息，并且把报纸的每一版信息放到竟然中处理，创建新的news，新的news中放的是一版所有的新闻及其它信息
	@Override
	public void run() {
		
		//当开始的时候，把开始的日期设置为当前date
		Date date = new Date();
		
		//设置现在的状态为 正在下载
		dni.setFlag("downloading");
		//记录线程开始时间
		dni.setThreadStartTime(date.toLocaleString());
		//对node进行设置
		dns.udpate(dni);
		
		//设置日期  2011-03-23-------->20110323   	
		String urlDate = dni.getNewsDate().replace("-", "").replace("/", "");
		// 获取链接中的年份部分 	
		String urlYear = tools.getStrByREX(dni.getNewsDate(),"\\d{4}");		

		
		//设置本报纸版面 绝对路径 前半部
		jueduiurlBase = dni.getNewspaperconfig().getPageUrlfront().replace("{linkyear}", urlYear);
		
		//截取至 {linkdate} 之前的部分
		jueduiurlBase = jueduiurlBase.substring(0,jueduiurlBase.indexOf("{linkdate}"));
		
		//带有时间的 网址
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}",urlDate).replace("{linkyear}",urlYear);
		
		//替换时间，得到数据库网址
		shujukuUrl=shujukuUrl.replace("20110301", urlDate);
		
		//对各个分版进行爬虫
		getCfgInfo(url);
		
		//记载结束时间
		Date dateEnd = new Date();
		// Both the stop time and any log lines appended during the crawl are written to the store
		// by the update below.
		dni.setThreadStopTime(dateEnd.toLocaleString());
		//设置下载成功
		if(!listFailed){
			// A failed list download keeps the "downloading" flag, so the node's state shows the
			// run did not finish.
			dni.setFlag("downloaded");
		}
		//设置信息
		dns.udpate(dni);
	
	}
	
	
	///根据 配置文件得到版面信息
	public void getCfgInfo(String BASEURLUP){
		
		// Example: the node date "2011-03-23" becomes urlDate "20110323" in run(), and
		// "{linkdate}" in the template becomes that value.
		String baseUrl=BASEURLUP;
		
		String code="";
		
		try {
			// On an IOException nothing is crawled: the failure is logged to the node and
			// listFailed is set, and run() reads that flag.
			code=tools.getContent(baseUrl, de.getEcoding(baseUrl));
		} catch (IOException e) {
			System.err.println("下载list有问题 ，网址是： "+baseUrl);
			listFailed=true;
			dni.setDownloadlog(dni.getDownloadlog()+"#"+"下载list有问题 ，网址是： "+baseUrl);
			return;
		}	
		
		ArrayList<ArrayList<String>> pageinfo=new ArrayList<ArrayList<String>>();
		// Each row holds five strings in the fixed order produced by getPageinfo, so indexes 0 to
		// 4 below map to number, name, image, PDF and XML.
		pageinfo=getPageinfo(baseUrl,code);
		
		ArrayList<cfgNews> cfgNewsList=new ArrayList<cfgNews>();
		
		for(int j=0;j<pageinfo.size();j++){
			cfgNews news=new cfgNews();
			news.setNum(pageinfo.get(j).get(0));
			news.setTitle(pageinfo.get(j).get(1));
			// Image, PDF and XML links are made absolute here, so later steps download them
			// without knowing the list URL.
			news.setUrlima(tools.getJueduiPath(pageinfo.get(j).get(2),jueduiurlBase));
			news.setUrlpdf(tools.getJueduiPath(pageinfo.get(j).get(3),jueduiurlBase));
			news.setUrlxml(tools.getJueduiPath(pageinfo.get(j).get(4),jueduiurlBase));
			
			cfgNewsList.add(news);
		}
		
		for (int j = 0; j < cfgNewsList.size(); j++) {
			cfgNews cnews =cfgNewsList.get(j);
			System.err.println("第"+j+"个    "+cnews.getNum()+"   "+cnews.getTitle()+"    "+cnews.getUrlima()+"    "+cnews.getUrlpdf()+"    "+cnews.getUrlxml());
			
			// Pages are processed one after another on this thread; a failure on one page's XML
			// only skips that page.
			getXMLInfo(cnews, baseUrl);
		}

	}
	
	
	
	///根据xml数据得到每个版面的信息  板名 板号 板图 板PDF 标题 文章种类 正文
	public void getXMLInfo(cfgNews CNEWS,String  BASEURLUP) {		
			
		
		System.out.println("检查  xml "+BASEURLUP+"   "+CNEWS.getUrlxml());
		cfgNews cNews=null;
		try {
			// Works on a clone so that later changes to the page record do not touch the entry
			// kept in cfgNewsList.
			cNews = (cfgNews)CNEWS.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
				
		//基本新闻准备
		News baseNews =new News();
		
		//整个xml
		String xmlSource="";
		
		//获取本数据的编码格式
		ecode2=de.getEcoding(cNews.getUrlxml());
		
		//获取xml的数据
		try {
			// If the XML cannot be fetched the whole page is skipped, including its image and PDF
			// downloads.
			xmlSource=tools.getContent(cNews.getUrlxml(), ecode2);
		} catch (IOException e) {
			System.err.println("本次XML获取失败______"+cNews.getUrlxml());
			return;
		}
			
		//板名
		baseNews.setNewsPageName(cNews.getTitle());

		//板号
		baseNews.setPageNum(cNews.getNum());
		
		//版面配置 中
		baseNews.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
		
		//日期
		baseNews.setDate(dni.getNewsDate());
		
		
		//本次新闻图片版心所在目录资料		
		String PageImageFolder=dni.getNewspaperconfig().getImageLujingMoban();
			// Fills {date} with the node date and replaces "{pageNum}/{webSite}" with the pinyin
			// of the page number after removing ASCII and full-width colons.
			PageImageFolder = PageImageFolder.replace("{date}", dni.getNewsDate()).replace(
					"{pageNum}/{webSite}",hp.toPinyin(cNews.getNum().replace(":", "").replace("：", "")));
				
			// Removes the characters 第 and 版 from the folder path; for example a path ending "第3版"
			// ends in "3" instead.
			PageImageFolder=routerProcesser(PageImageFolder);
		
		
			
		//本次版面的图片
		try {
			// A failed image download is only logged; the local path below is still recorded.
			tools.saveFile(cNews.getUrlima(),PageImageFolder,"page.jpg");			
		} catch (IOException e) {
			System.err.println("本次版图下载失败______"+cNews.getUrlima());
		}
		
		//设置 版面 本地图片
		baseNews.setPageImageLocal(PageImageFolder+"/page.jpg");

		//设置新闻 网络地址
		baseNews.setPageImageNet(cNews.getUrlima());
		
		
		//本次PDF
		String PagePdfFolder=PageImageFolder.replace("/imagepage/", "/bzpdf/");			
		// PDF folder is the image folder with "/imagepage/" swapped for "/bzpdf/", so both share
		// the same date and page parts.
		try {
			tools.saveFile(cNews.getUrlpdf(),PagePdfFolder,"page.pdf");
		} catch (IOException e) {
			System.err.println("本次 PDF 下载失败______"+cNews.getUrlpdf());
		}
			
		// Drops the first two characters of the path, for example a leading "./" if the folder
		// template starts with one.
		baseNews.setPagePdfLocal((PagePdfFolder+"/page.pdf").substring(2, (PagePdfFolder+"/page.pdf").length()));
		baseNews.setUrlOfPdf(cNews.getUrlpdf());
		
		
		//处理  xml 中每个新闻数据
		ArrayList<String>  everySource=new ArrayList<String>();
		// Each ESSAY block is one article; its position i becomes the article's photo subfolder
		// name in getEveryNews.
		everySource=tools.getByREX(xmlSource, "<\\s*ESSAY\\s*>.+?<\\s*/\\s*ESSAY\\s*>");
		
		for(int i=0;i<everySource.size();i++){
			getEveryNews(cNews,baseNews,everySource.get(i),BASEURLUP,i);
		}
		
	}
	
	
	
	
	//根据每个新闻的xml  得到每个版面的正文 一个新闻标题 图片层（标题 图片）
	public void getEveryNews(cfgNews CNEWS,News baseNews,String everySource,String BASEURLUP,int shuliang){
		
		//保存 标题 + 图片集
		String tupianfujiaString="";
		
		//本次新闻 最终结果
		PictureInsert2Text picIns=new PictureInsert2Text();
		
		
		//本次新闻所有信息组合
		News lastNews=null;
		try {
			// Clone of the page-level News, so page fields are shared while each article gets its
			// own text, title and images.
			lastNews = (News)baseNews.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		
		//基路基础网址		
		String baseUrl=BASEURLUP;		
		
	
		//取得cfg及配置文件信息
		cfgNews cNews=null;
		try {
			cNews = (cfgNews)CNEWS.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		

	
		//将news对象里的处理到图片的字段清空
		lastNews.setImageLocal("");
		lastNews.setNewsImageNum("0");
		lastNews.setUrlOflastImage("");
			
	
		//解析并取得本次正文
		String zhengwenString=tools.getStrByREX(everySource, "<\\s*BODYTEXT\\s*>.+?<\\s*/\\s*BODYTEXT\\s*>");
			// Set to 1 when the body cleans down to an empty string; the article is still handed
			// to saveNews, and a log entry is added.
			int alertNull=0;
			
			//正文解析 XHTML格式，从CDPA中找 <re></re>  去除其中的内容
			if(zhengwenString!=null && !zhengwenString.trim().equals("")){
				String newsText=zhengwenString;
				
				//在转换前，提取 <![CDATA[  ]]>里的 内容
					newsText=newsTextCut(newsText);
					// Removes every tag left after the CDATA markers are stripped; the line breaks
					// that remain become paragraph boundaries below.
					newsText=newsText.replaceAll("<[^<>]*>", "");
					newsText="<p>"+newsText+"</p>";
					newsText=newsText.replaceAll("\n", "</p>  <p>");
					newsText=newsText.replaceAll("\r", "</p>  <p>");
					// Example: "A\r\nB" becomes "<p>A</p>  <p></p>  <p>B</p>", and this step
					// removes the empty middle paragraph.
					newsText=newsText.replaceAll("<p>\\s*</p>", "");		
					lastNews.setNewsText(newsText);
				
					if(newsText.trim().equals("") || newsText==null){
						alertNull=1;
						System.err.println("正文 是空    "+shuliang);	
					}				 
			 }				 
			// 正文解析 XHTML格式					
					
								
			//取得本次 文章标题		
			String title="";
			String xiaobiaoti1="";
			String xiaobiaoti2="";
		
		   title=tools.getStrByREX(everySource, "<\\s*TITLE\\s*>.+?<\\s*/\\s*TITLE\\s*>");
		   xiaobiaoti1=tools.getStrByREX(everySource, "<\\s*INTROTITLE\\s*>.+?<\\s*/\\s*INTROTITLE\\s*>");
		   xiaobiaoti2=tools.getStrByREX(everySource, "<\\s*SUBTITLE\\s*>.+?<\\s*/\\s*SUBTITLE\\s*>");
		   
			title=newsTextCut(title);
			title=title.replaceAll("<[^<>]*>", "").replaceAll("\r","").replaceAll("\n","").trim();

			xiaobiaoti1=newsTextCut(xiaobiaoti1);
			xiaobiaoti1=xiaobiaoti1.replaceAll("<[^<>]*>", "").replaceAll("\r","").replaceAll("\n","").trim();

			xiaobiaoti2=newsTextCut(xiaobiaoti2);
			xiaobiaoti2=xiaobiaoti2.replaceAll("<[^<>]*>", "").replaceAll("\r","").replaceAll("\n","").trim();
			
			//标题没有是否用小标题
			if(xiaobiaoti1!=null && !xiaobiaoti1.trim().equals("") ){
				// Intro title goes before and subtitle after, with two spaces between: intro "A",
				// title "B", subtitle "C" give "A  B  C".
				title=xiaobiaoti1+"  "+title;
			 }
			if(xiaobiaoti2!=null && !xiaobiaoti2.trim().equals("") ){
				title=title+"  "+xiaobiaoti2;
			 }
			
		 	if(title!=null && !title.trim().equals("")){
			 	//制造本次标题
			 	lastNews.setTitle(title);
		 	}else{
		 		System.err.println(" 标题 为空  ");
		 	}
		 	
		 	if(alertNull==1){
		 		
		 		String msg="获取新闻正文未成功，新闻正文为空\r\n"+
		 		"这个为空的数据标题是 "+lastNews.getTitle()+"\r\n"+
		 		"这个为空的数据网址是"+baseUrl+cNews.getUrlxml();
		 	
		 		//目前的日志
		 		dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);
		 		System.err.println(msg);
		 	}
		 	
			
		 	
		 	//取得地址 图片 地址
		 	//图片数量
			int numOfImage=0;
		 	// Example: page image "X/imagepage/3/page.jpg" for article 2 gives
		 	// "X/imagepage/3/page.jpg/2", then "X/imagepage/3/2", then "X/jt/3/2".
		 	String XinwenTupianLujing=lastNews.getPageImageLocal()+"/"+shuliang;			
		 	XinwenTupianLujing=XinwenTupianLujing.replace("/page.jpg", "");
		 	XinwenTupianLujing=XinwenTupianLujing.replace("/imagepage/", "/jt/");
			
		 	
		 	////解析所有图片
	    	ArrayList<String> tupianquyu=new ArrayList<String>();
	    	tupianquyu=tools.getByREX(everySource,"<\\s*PHOTO\\s*>.+?<\\s*/\\s*PHOTO\\s*>");    
	    		//解析每个图片区域，
		    	for(int i=0;i<tupianquyu.size();i++){
		    		//图片网址
			    	String tupianUrl=tools.getStrByREX(tupianquyu.get(i), "<\\s*FILENAME[^<>]+>.+?<\\s*/\\s*FILENAME\\s*>");
			    	tupianUrl=tools.getStrByREX(tupianUrl, "<\\s*FILENAME[^<>]+>.+?<\\s*/\\s*FILENAME\\s*>");
		    		
		    		tupianUrl=tupianUrl.replaceAll("<[^<>]*>", "").replace("\r", "").replace("\n", "").trim();		    		
		    		tupianUrl=tools.getJueduiPath(tupianUrl, jueduiurlBase);
			    	
		    		//图片注释
			    	String tupianZhushiString=tools.getStrByREX(tupianquyu.get(i), "<\\s*REMARK[^<>]+>.+?<\\s*/\\s*REMARK\\s*>");
			    		tupianZhushiString=newsTextCut(tupianZhushiString);
			    		if(tupianZhushiString!=null){
			    			tupianZhushiString=tupianZhushiString.replaceAll("<[^<>]+>", "");		
			    			if(tupianZhushiString==null || tupianZhushiString.trim().equals("") || tupianZhushiString.trim().equals("null")){
			    				tupianZhushiString="";
			    			}
			    		} 	
			    	
					//验证并保存本图片
			    	if(tupianUrl!=null){
						int re=0;
						
						try {
							
							// A return value above zero is taken as a saved file; only such images
							// are counted and added to the article.
							re=tools.saveFile(tupianUrl,XinwenTupianLujing.replace("imagepage", "jt") ,tools.getImgName(tupianUrl));
							
						} catch (IOException e) {
							System.err.println("本次图片下载失败____"+tupianUrl);
							re=0;
						}			
						if(re>0){
							//图片本地地址
							String imgLocal=(XinwenTupianLujing.replace("imagepage", "jt")+"/"+tools.getImgName(tupianUrl)).substring(2);
							//添加图片相对位置到新闻
							lastNews.addImageLocal(imgLocal);						 
							lastNews.addImageNet(tupianUrl);	
							//最后一张图片
							lastNews.setUrlOflastImage(tupianUrl);	
							// Each saved image adds one table row made of its local path and
							// caption; a null caption is joined as the text "null", which is
							// removed later.
							numOfImage++;
		                    //配合图片组合新词   <tr> <td><img src="...">图注</td> </tr>
							tupianfujiaString=tupianfujiaString+"<tr> <td>"+"<img src=\""+imgLocal+"\">"+tupianZhushiString+"</td> </tr>";
				        }	
					}			
				// Runs inside the loop, so after the last PHOTO block it holds the count of saved
				// images.
				lastNews.setNewsImageNum(String.valueOf(numOfImage));
		    	    		
			    }
		   
	    	//转换使取得的相对地址保存到 图片地址中  ，过渡一个地址，转为图片模式
	    	lastNews.Convert();
				// 添加本次版面图片
		    	if(lastNews.getPageImageLocal().length()>5){
    	    		// Removes the first two characters, like the PDF path above; paths of five
    	    		// characters or fewer are left as they are.
    	    		lastNews.setPageImageLocal(lastNews.getPageImageLocal().substring(2));
    	    	}	
				
				
				if(tupianfujiaString!=null && !tupianfujiaString.trim().equals("") ){
					// The caption table is placed before the body text, so images come first when
					// the article is shown.
					tupianfujiaString="<table> "+tupianfujiaString+" </table>";
				}else{
					tupianfujiaString="";
				}
				
				// "null" is removed here because a null caption or body text is joined as that
				// word in the concatenation.
				lastNews.setNewsText(tools.strReplaceREX((tupianfujiaString+lastNews.getNewsText()), "null", "")  );
				lastNews.setWebSite(shujukuUrl);
				
				
			//所有清洗完毕，进行保存
			saveNews(lastNews);
			lastNews=null;
	    			
	}
	
	
	
	
    //保存每个新闻的信息到数据库中
	public void saveNews(News NEWS) {

		News news = NEWS;

		// Articles whose text is exactly 广告 or empty are not stored.
		if (news.getNewsText().trim().equals("广告")
				|| news.getNewsText().trim().equals("")
				|| news.getNewsText().trim() == null) {
			news = null;
			return;

		} else if (news.getTitle().trim() == null) {
			news = null;
			return;
		} else {

			try {
			
				// Any exception from the save is treated as an existing record; it is printed and
				// the crawl moves on to the next article.
				dis.save(news, dni.getNewspaperconfig().getTableName().trim());
			
				news = null;
			} catch (Exception e) {
				System.out.println("数据库中已经存在" + news.getWebSite() + " 不再插入数据库..."
						+ e.getMessage());
			}
		}

	}
	
	
	/**
	 * Removes CDATA start and end markers from the text; any exception, such as null input, gives
	 * null.
	 */
	public String newsTextCut(String NEWSTEXT){
		String newsText=NEWSTEXT;
		
		try {
			
			newsText=newsText.replace("<![CDATA[", "");
			newsText=newsText.replace("]]>", "");
				
		} catch (Exception e) {
			return null;
		}
		
		return newsText;
	}
	
	
	
	@Override
	public DownloadNodeImpl getDni() {
		return dni;
	}


	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		// The name is the newspaper name and news date joined by a colon.
		this.setName(dni.getNewspapername()+":"+dni.getNewsDate());
	}

	
	/**
	 * If the stripped path is empty, 第 is replaced with the current time in milliseconds instead.
	 */
	private String routerProcesser(String url){
		String router = url.replace("第", "").replace("版", "");
		if (router != null && router.length() > 0) {
			return router;
		}
		String timeStamp = String.valueOf(System.currentTimeMillis());
		String rou = url.replace("第", timeStamp).replace("版", "");
		return rou;
	}
	
	
	
	//截取网址到最后一个 / 为止
	public String availableURL(String BASEURL){
		String URL="";
			
		// Example: "a/b/c.html" gives "a/b/"; with no slash lastIndexOf is -1, so the result is
		// empty.
		URL=BASEURL.substring(0,(BASEURL.lastIndexOf("/")+1));
				
		return URL;
	}
	

	
	/// 获取页面信息   
	/*
	 * 每版信息依次为：版号 0、版名 1、版面 2、PDF 3、XML 4
	 */
	public ArrayList<ArrayList<String>> getPageinfo(String BASEURLUP,String code){		
		//本次页面信息
		ArrayList<ArrayList<String>>  pageInfo =new ArrayList<ArrayList<String>> ();
		
		
		String codeString=code;

		ArrayList<String> everycode=new ArrayList<String> ();
		
		
		// Each LISTITEM becomes one row; a list with no LISTITEM gives an empty result, and no
		// pages are crawled.
		everycode=tools.getByREX(codeString, "<\\s*LISTITEM\\s*>.+?<\\s*/\\s*LISTITEM\\s*>");
		for(int i=0;i<everycode.size();i++){
			
			ArrayList<String> one=new ArrayList<String> ();
			
			String banhao="";		//版号
			banhao=tools.getStrByREX(everycode.get(i), "<\\s*PAGE\\s*>.+?<\\s*/\\s*PAGE\\s*>");
			banhao=tools.Html2Text(banhao);			
			one.add(banhao);
			
			
			String banming="";		//版名
			banming=tools.getStrByREX(everycode.get(i), "<\\s*NOTE\\s*>.+?<\\s*/\\s*NOTE\\s*>");
			banming=tools.Html2Text(banming);
			one.add(banming);
			
			String bantu="";		//版面
			bantu=tools.getStrByREX(everycode.get(i), "<\\s*PAGEPHOTO\\s*>.+?<\\s*/\\s*PAGEPHOTO\\s*>");
			bantu=tools.Html2Text(bantu);
			one.add(bantu);
			
			String pdf="";		//PDF
			pdf=tools.getStrByREX(everycode.get(i), "<\\s*PDF\\s*>.+?<\\s*/\\s*PDF\\s*>");
			pdf=tools.Html2Text(pdf);
			one.add(pdf);
			
			String xml="";		//XML
			xml=tools.getStrByREX(everycode.get(i), "<\\s*CONTENTXML\\s*>.+?<\\s*/\\s*CONTENTXML\\s*>");
			xml=tools.Html2Text(xml);
			one.add(xml);
			
			// The order of the five adds fixes the indexes that getCfgInfo reads.
			pageInfo.add(one);
		}		
		
		return pageInfo;
	}


}

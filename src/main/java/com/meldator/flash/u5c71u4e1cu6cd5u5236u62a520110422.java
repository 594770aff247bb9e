/*
 * Downloads one day's edition of a newspaper whose index and page files are XML-like tag lists,
 * and saves each article as a News row. run() marks the download node as downloading, puts the
 * date into the configured index URL, and calls getCfgInfo. getCfgInfo walks each LISTITEM of the
 * index, fetches that page's file, saves its page image and PDF, and passes each ESSAY block to
 * getEveryNews. getEveryNews fills a clone of the page-level News and hands it to saveNews. setDni
 * must be called before run, because the node supplies the date, config, encoding field and log.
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

import org.htmlparser.tags.LinkTag;

public class u5c71u4e1cu6cd5u5236u62a520110422 extends InterfaceOfInfoDowloader{
	private DownloadNodeImpl  dni ;//下载实例：报纸名字，时间等
	private DownloadInfoServices dis ;//下载服务：数据库操作
	private DownloadNodeServices dns ;//下载服务：下载状态
	Tools tools = new Tools();
	hanzi2pinyin hp = new hanzi2pinyin();
	String ecoding = "utf-8";
	String ecode2 = "";
	DetectEcoding de = new DetectEcoding();
	/**
	 * Both services come from the shared singleton's bean factory by name; a bean of another type
	 * makes the cast throw ClassCastException.
	 */
	public u5c71u4e1cu6cd5u5236u62a520110422(){
		//填充服务
		 dis = (DownloadInfoServices)SingletThings.getInstance().getBeanfactory().getBean("downloadinfoservices");
		 dns = (DownloadNodeServices)SingletThings.getInstance().getBeanfactory().getBean("downloadnodeservices");
	}
	@Override
	public void run(){
		//设置下载状态
		Date date = new Date();
		// The node is saved as downloading before any fetching, so its state is stored while the
		// work runs.
		this.dni.setFlag("downloading");
		this.dni.setThreadStartTime(date.toLocaleString());
		this.dns.udpate(this.dni);
		//获得带参数网址
		String urlDate = dni.getNewsDate().replace("-", "").replace("/", "");
		String url = this.dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", urlDate) ;
		//start load the content
		this.getCfgInfo(url) ;
		//set download status
		Date dateEnd = new Date();
		// This runs even when getCfgInfo returned early on a failed fetch, so the node still ends
		// as downloaded.
		this.dni.setThreadStopTime(dateEnd.toLocaleString());
		this.dni.setFlag("downloaded");
		//更新下载服务，保存下载信息
		this.dns.udpate(this.dni);
	}
	//获得每小块的链接地址，并下载各版面内容
	public void getCfgInfo( String BASEURLUP){
		DetectEcoding de = new DetectEcoding();
		//检测编码
		ecoding = de.getEcoding(BASEURLUP);

		// The encoding found for the index is stored on the node; each page file below detects its
		// own encoding instead.
		dni.setEcoding(ecoding);

		String html = "" ;
		//获得新闻所在页面的源代码
		try {
			
			html = tools.getContent(BASEURLUP,  ecoding);
			
		}catch(IOException e){
			// Without the index there are no pages to walk, so the whole download ends here.
			System.err.println("获取不到网址内容_______________"+BASEURLUP);
			return;
		}
		//把其中版面地址段再拆分
		ArrayList<String> quyuList =  tools.getByREX(html,"<\\s*LISTITEM\\s*>.+?<\\s*/\\s*LISTITEM\\s*>");
		for(int i = 0; i<quyuList.size();i++){
			//我的NEWS类中放有每个版面的信息  初始化
			News news = new News();
			// The article date uses dots, e.g. yyyy-MM-dd becomes yyyy.MM.dd.
			news.setDate(dni.getNewsDate().replace("-", ".").replace("/", "."));
			//开始取出一个一个单独的版面地址
			String pageImg = "";
			String fordel = "";
			String pagepdf ="";
			String pdffordel = "";
			//取出版面区域
			String quyu=quyuList.get(i);
			//正则截取
			String pageNumString = tools.getStrByREX(quyu, "<\\s*PAGE\\s*>.+?<\\s*/\\s*PAGE\\s*>").replaceAll("\\s*", "");
			String pageNamesString = tools.getStrByREX(quyu, "<\\s*NOTE\\s*>.+?<\\s*/\\s*NOTE\\s*>").replaceAll("\\s*", "");
			//获得版面字符串名字
			String pageName = tools.Html2Text(pageNumString)+"("+tools.Html2Text(pageNamesString)+")";
			// The CONTENTXML text is wrapped in an anchor tag so getLinkTagFromLinkStr can resolve
			// it against the fixed base URL.
			String pageUrl ="<a href="+ tools.Html2Text(tools.getStrByREX(quyu, "<\\s*CONTENTXML\\s*>.+?<\\s*/\\s*CONTENTXML\\s*>").replaceAll("\\s*", ""))+" >";
			LinkTag pageUrlLt = tools.getLinkTagFromLinkStr(pageUrl,"http://paper.dzwww.com/sdfzb/data/");
			pageUrl = pageUrlLt.getLink();
			System.out.println("content  Page"+pageUrl);
			//下载的网址内容
			String pageHtml = "" ;
			//开始利用下载工具类获取每个版面的网址内容
			try {
				pageHtml = tools.getContent(pageUrl,  de.getEcoding(pageUrl));
				
			}catch(IOException e){
				System.err.println("获取不到网址内容二二二二二二二"+pageUrl);
				// A page file that can't be fetched skips only this LISTITEM; the loop goes on
				// with the next.
				continue;
			}
			//取出版面大图地址
			pageImg = tools.getStrByREX(pageHtml, "<\\s*PAGEPHOTO\\s*>.+?<\\s*/\\s*PAGEPHOTO\\s*>");
			pageImg = "<img src="+tools.Html2Text(pageImg).replaceAll("\\s*", "")+"  />";
			//此为下载的图片文件所存在本地的位置字符串。本地存放版面图的位置和本地存放新闻图片的位置
			fordel = this.getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}",this.getDni().getNewsDate().trim());
			fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());
			//这里执行的是首先得到版面图片地址，然后下载到本地
			if(pageImg != null&&!pageImg.trim().equals("")){
				//取出URL图片地址
				pageImg = tools.getSrcFromImgtag(pageImg,"http://paper.dzwww.com/sdfzb/data/");
				System.out.println("下载--->版面图片："+pageImg);
				try{
					tools.saveFile(pageImg, fordel, "page.jpg");
				}catch(IOException e){
					// A failed save is only logged; the page image URL and local path are still
					// recorded on the News below.
					System.err.println("获取版面图片下载失败________"+pageImg);
				}

			}
			String pdfl = new Tools().getStrByREX(pageHtml, "<\\s*PDF\\s*>.+?<\\s*/\\s*PDF\\s*>");
			pdfl = "<a href="+tools.Html2Text(pdfl).replaceAll("\\s*", "")+"  >";

			if(pdfl != null&&!pdfl.trim().equals("")){

				LinkTag pdflintag = tools.getLinkTagFromLinkStr(pdfl, "http://paper.dzwww.com/sdfzb/data/");
				pagepdf = pdflintag.getLink();
				// The PDF folder is the page image folder with /imagepage/ swapped for /bzpdf/.
				pdffordel = fordel.replace("/imagepage/", "/bzpdf/");
				System.out.println("下载--->pdf文件："+pagepdf);
				try{
					tools.saveFile(pagepdf, pdffordel, tools.getFileNameOfUrl(pagepdf));
				}catch(IOException e){
					System.err.println("pdf下载失败________"+pagepdf);
				}

			}
			if(pageImg != null&&!pageImg.trim().equals("")){
				news.setPageImageNet(pageImg);
				news.setPageImageLocal(fordel+"/"+tools.getFileNameOfUrl(pageImg));
			}
			if(pagepdf != null&&!pagepdf.trim().equals("")){
				news.setUrlOfPdf(pagepdf);
				// substring(2) drops the first two characters of the relative path, e.g. "./a/b"
				// becomes "a/b".
				news.setPagePdfLocal(pdffordel.substring(2)+"/"+tools.getFileNameOfUrl(pagepdf));
			}
			//头版
			news.setPageNum(pageName);
			//具体标题
			news.setTitle("");
			//网址
			news.setWebSite("");
			//开始提取每个版面的新闻内容区域<ESSAY>
			ArrayList<String> contentQuYu = tools.getByREX(pageHtml,"<\\s*ESSAY\\s*>.+?<\\s*/\\s*ESSAY\\s*>");
			for(int shuliang =0;shuliang<contentQuYu.size();shuliang++){
				// The article index is passed on so each article's images go into their own
				// numbered folder.
				getEveryNews(news,contentQuYu.get(shuliang),pageUrl,shuliang);
			}
		}
	}
	/**
	 * Builds one article from an ESSAY block. It fills a clone of the page News so per-article
	 * fields don't carry over to the next article on the same page.
	 */
	public void getEveryNews(News baseNews, String everySource,String BASEURLUP,int shuliang){
		//全局或者有用的的变量
		PictureInsert2Text pit = new PictureInsert2Text();
		News lastNews=null;
		try {
			lastNews = baseNews.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		String baseUrl = BASEURLUP;//html的url
		//新闻图片地址
		lastNews.setImageLocal("");
		//新闻图片数量
		lastNews.setNewsImageNum("0");
		//新闻最后一张图片网址
		lastNews.setUrlOflastImage("");
        //开始提取每个新闻的内容

		String newsText="";
		String title="";
		String xiaobiaoti1="";
		String xiaobiaoti2="";
		String anthor="";
		int alertNull = 0;//1表示新闻正文为空
		
		//获得新闻正文内容<BODYTEXT>
		newsText = tools.getStrByREX(everySource,"<\\s*BODYTEXT\\s*>.+?<\\s*/\\s*BODYTEXT\\s*>");
		if(newsText==null||newsText.trim().equals("")){
			}else{
				//设置新闻文本;可能含有图片<PIC and description>
				newsText = newsText.replaceAll("(?i)<\\s*BODYTEXT\\s*>", "").replaceAll("(?i)<\\s*/\\s*BODYTEXT\\s*>", "").replaceAll("(?i)<!\\[CDATA\\[","").replace("]]>","");
				newsText = "<p>"+newsText+"</p>";
				// Each line break becomes a paragraph break and empty paragraphs are removed, e.g.
				// "a\r\nb" gives "<p>a</p> <p></p> <p>b</p>", then "<p>a</p>  <p>b</p>".
				newsText = newsText.replaceAll("\n", "</p> <p>").replaceAll("\r", "</p> <p>").replaceAll("<p>\\s*</p>", "");
				lastNews.setNewsText(newsText);
				if(newsText.trim().equals("")||newsText==null){
					alertNull = 1;
				}
			}
		//获得新闻小标题<INTROTITLE>
		xiaobiaoti1 = tools.getStrByREX(everySource, "<\\s*INTROTITLE\\s*>.+?<\\s*/\\s*INTROTITLE\\s*>");
		if(xiaobiaoti1==null||xiaobiaoti1.trim().equals("")){
			xiaobiaoti1="";
			}else{
				xiaobiaoti1 = xiaobiaoti1.replaceAll("(?i)<\\s*INTROTITLE\\s*>", "").replaceAll("(?i)<\\s*/\\s*INTROTITLE\\s*>", "").replaceAll("(?i)<!\\[CDATA\\[","").replace("]]>","").trim();
			}
		//获得新闻小标题<SUBTITLE>
		xiaobiaoti2 = tools.getStrByREX(everySource,"<\\s*SUBTITLE\\s*>.+?<\\s*/\\s*SUBTITLE\\s*>");
		if(xiaobiaoti2==null||xiaobiaoti2.trim().equals("")){
			xiaobiaoti2="";
			}else{
				xiaobiaoti2 = xiaobiaoti2.replaceAll("(?i)<\\s*SUBTITLE\\s*>", "").replaceAll("(?i)<\\s*/\\s*SUBTITLE\\s*>", "").replaceAll("(?i)<!\\[CDATA\\[","").replace("]]>","").trim();
				}
			//提取新闻大标题
			title = tools.getStrByREX(everySource,"<\\s*TITLE\\s*>.+?<\\s*/\\s*TITLE\\s*>");
			if(title==null||title.trim().equals("")){
				}else{
					//设置新闻标题
					 title = title.replaceAll("(?i)<\\s*TITLE\\s*>", "").replaceAll("(?i)<\\s*/\\s*TITLE\\s*>", "").replaceAll("(?i)<!\\[CDATA\\[","").replace("]]>","").trim();
					  // Intro title, title and subtitle are joined with three spaces; trim removes
					  // the padding only when the intro or subtitle is empty. Without a TITLE tag
					  // the page-level empty title is kept.
					  title = (xiaobiaoti1+"   "+title+"   "+xiaobiaoti2).trim();
					  lastNews.setTitle(title);
				}
			//如果新闻为空，则显示到前台
			if(alertNull==1){
				String msg = "获取新闻正文未成功，新闻正文为空\r\n这个为空的数据标题是 "+lastNews.getTitle()+"\r\n这个为空的数据网址是"+baseUrl;
				// Messages gather in the node's download log, separated by "#".
				this.dni.setDownloadlog((this.dni.getDownloadlog()+"#"+msg));
				System.out.println(msg);
			}
			//提取新闻作者
			anthor = tools.getStrByREX(everySource, "<\\s*WRITER\\s*>.+?<\\s*/\\s*WRITER\\s*>");
			if(anthor==null||anthor.trim().equals("")){
				
				}else{
					//设置作者
					anthor = anthor.replaceAll("(?i)<\\s*WRITER\\s*>", "").replaceAll("(?i)<\\s*/\\s*WRITER\\s*>", "").replaceAll("(?i)<!\\[CDATA\\[", "").replace("]]>","").trim();
					lastNews.setAuthor(anthor);
				}

			/**
			 * 提取出图片文件名并下载图片
			 * 现在是不给与图片说明
			 */
			//新闻图片本地存放的路径
			String XinwenTupianLujing = lastNews.getPageImageLocal();
			// The page image's file name is cut from its local path and the article index is
			// added, e.g. ".../p1/page.jpg" with index 3 gives ".../p1/3"; "imagepage" is later
			// swapped for "jt".
			XinwenTupianLujing=XinwenTupianLujing.replace("/"+tools.getFileNameOfUrl(XinwenTupianLujing),"")+"/"+shuliang;
			// The FILENAME open tag may carry attributes, hence [^<>]* instead of \s*.
			ArrayList<String> zhengwentupian = tools.getByREX(everySource, "<\\s*FILENAME[^<>]*>.+?<\\s*/\\s*FILENAME\\s*>");
			int numOfImage = 0;
			for(int i= 0;i<zhengwentupian.size();i++){
				String lastImageUrl = tools.Html2Text(zhengwentupian.get(i)).replaceAll("\\s*", "");
				lastImageUrl = "<img src="+lastImageUrl+"  />";
				lastImageUrl = tools.getSrcFromImgtag(lastImageUrl,"http://paper.dzwww.com/sdfzb/data/");
				if(lastImageUrl !=null){
					int re=0;
					try{
						re = tools.saveFile(lastImageUrl, XinwenTupianLujing.replace("imagepage", "jt"), tools.getImgName(lastImageUrl));
					}catch(IOException e){
						System.err.println("本次图片下载失败____"+lastImageUrl);
						re=0;
					}
					// Only a save that returns a positive value adds the image to pit and to the
					// article and counts it.
					if(re>0){
					String imgLocal = (XinwenTupianLujing.replace("imagepage", "jt")+"/"+tools.getImgName(lastImageUrl));
					pit.addPic(imgLocal);
					//添加一张新闻中图片本地存放路径
					lastNews.addImageLocal(imgLocal.substring(2));
					//添加一张新闻图片网络地址
					lastNews.addImageNet(lastImageUrl);
					//设置新闻中最后一张图片的网址
					lastNews.setUrlOflastImage(lastImageUrl);
					//新闻图片数量+1
					numOfImage++;
					}
				}
				//设置新闻图片的数量
				lastNews.setNewsImageNum(String.valueOf(numOfImage));
			}
			String contentID = tools.getStrByREX(everySource,"<\\s*ESSAYNUMBER\\s*>.+?<\\s*/\\s*ESSAYNUMBER\\s*>" ).replaceAll("\\s*", "");
			contentID = tools.Html2Text(contentID).trim();
			// The article link comes from the page URL: every "xml" in any case becomes "html" and
			// "content" becomes "content_" plus the ID, e.g. ".../content.xml" with ID 12 gives
			// ".../content_12.html".
			String zuzhuangLink = BASEURLUP.replaceAll("(?i)xml", "html").replaceAll("content","content_"+contentID);
			// Whatever pit builds from the saved image paths is put before the article text.
			lastNews.setNewsText(pit.getPic()+lastNews.getNewsText());
			lastNews.setWebSite(zuzhuangLink);
			//去掉存放版面本地路径中前面的相对标志
			if(lastNews.getPageImageLocal()!=null&&!lastNews.getPageImageLocal().trim().equals("")){
				// The path is cut only now because the image folder above was built from the full
				// path.
				lastNews.setPageImageLocal(lastNews.getPageImageLocal().substring(2));
			}
			saveNews(lastNews);
			lastNews=null;
	}


		/**
		 * Articles whose text is empty or just "广告" are not saved. Any exception from save is
		 * logged as an existing row, and the method moves on.
		 */
		public void saveNews(News NEWS){
			//开始保存到数据库
			News news = NEWS;
			if(news.getNewsText().trim().equals("广告")||news.getNewsText().trim().equals("")||news.getNewsText().trim()==null||news.getTitle().trim()==null){
				news = null;
			}else{
				try{
				//保存方式：插入数据库
				this.dis.save(news,this.dni.getNewspaperconfig().getTableName().trim());
				news = null;
				}catch(Exception e){
					System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库..."+e.getMessage());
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
		// The name combines newspaper name and date, e.g. "paper:date", so log lines from this
		// downloader can be told apart.
		this.setName(dni.getNewspapername()+":"+dni.getNewsDate());
	}
	
}

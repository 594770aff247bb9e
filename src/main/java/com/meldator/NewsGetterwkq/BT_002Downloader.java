/*
 * Downloads one day's edition of an e-paper. run detects the encoding from the configured
 * front-page URL, then walks page numbers 2 to 49 of a fixed URL pattern and hands each page to
 * getListOfContent. That method saves the page image and any PDF, reads the page name, and passes
 * each distinct article link to getContentByParser, which fetches the article text and images and
 * saves the record. The shared download node carries the status, the encoding and a log string
 * that each step appends errors to.
 */
package com.meldator.NewsGetterwkq;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.WkqTools.wTools;
import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.pojo.News;
import com.meldator.tools.DeleteWaste;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;
import com.meldator.urlstream.urlconnector;
import com.zhao.cx.htmlparser.Tag.Page;
import com.zhao.cx.htmlparser.Tag.TagImg;
import com.zhao.cx.htmlparser.filters.ImgFilter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class BT_002Downloader extends InterfaceOfInfoDowloader{
		
	/**
	 * Decides which links are PDFs, page images or articles; run gives it the newspaper config
	 * before any page is parsed.
	 */
	private BT_002DownloaderzhaoFilters filters;
	/**
	 * Replaced in run by the detected charset before any parsing; every Parser and the article
	 * downloader read this field.
	 */
	private String ecoding="utf-8";
	private Tools tools=new Tools();
	
	public BT_002Downloader(){
		super();
		this.filters=new BT_002DownloaderzhaoFilters();
	}
	
	
	
	
	@Override
	public void run() {
		
		// Must come first, since every filter call in the page and article methods relies on this
		// config.
		this.filters.setNc(this.dni.getNewspaperconfig());
		Date d2=new Date();
		this.dni.setFlag("downloading");
		// The node's status and start time are persisted before the first page is fetched.
		this.dni.setThreadStartTime(d2.toLocaleString());//开始执行线程的时间
		dns.udpate(dni);
		
		String url=dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate()); //首版链接
		
		System.out.println("将要下载："+url);
		DetectEcoding de=new DetectEcoding();
		de.setUrl(url);
		// The detected encoding is also stored on the node, so it is saved along with the status.
		this.ecoding=de.getEcoding();
		this.dni.setEcoding(this.ecoding);		
		
		// m runs from 2 to 49 and the label is m-1, so node_2.htm is labelled "第1版" and
		// node_49.htm "第48版"; each page starts from a fresh News holding only the paper name, date
		// and label.
		for (int m = 2; m < 50; m++) { //版面循环
			News news=new News();
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());//报刊名称
			news.setDate(dni.getNewsDate()); //日期
			news.setPageNum("第"+(m-1)+"版");
			
			// Page URLs come from this fixed host pattern, not from the configured front-page
			// template used above.
			url="http://epaper.ssrb.com.cn/html/"+this.dni.getNewsDate()+"/node_"+m+".htm";
			
			// Runs on this thread, one page at a time; a page that fails to parse returns early
			// and the loop moves on.
			this.getListOfContent(url,news,null);
		}	

	}
	
	
	


	//本类的内部线程
	public class neibuThread extends InterfaceOfInfoDowloader{
		public String url;
		public News news;
			
			
		/**
		 * Takes a clone so the thread works on its own copy; if cloning fails, news stays null.
		 */
		public neibuThread(String url,News news){
			this.url=url;
			try {
				this.news=news.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}			
		}

		@Override
		public void run() {
			// Delegates to the outer instance, so it shares that instance's node, filters and
			// encoding.
			BT_002Downloader.this.getListOfContent(this.url,this.news,null);
		}

		
	}
		
	
	
	
	
	
		
	
	/**
	 * 由指定的BASE路径和版面对象获得当前版面的所有文章对象
	 * @param url
	 * @param baseNews
	 */
	private void getListOfContent(String url,News baseNews,String url2){	

		News news=null;
		wTools wtools=new wTools();
		try {
			// Cloned so the fields set for this page do not alter the caller's template.
			news=baseNews.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}

		urlconnector uc=new urlconnector();   //抓取版面图片用下载器		
		urlconnector uc2=new urlconnector();  //抓取版面pdf用下载器
		
		String Folder=dni.getNewspaperconfig().getImageLujingMoban();	
		// The "{pageNum}/{webSite}" placeholder collapses to the page label alone, so one page's
		// files share one folder; routerProcesser then turns "第3版" into "3".
		Folder=Folder.replace("{date}", this.dni.getNewsDate()).replace("{pageNum}/{webSite}", news.getPageNum());			
		Folder=routerProcesser(Folder);
		String routeOfPageImage="";
		String routeOfPagePdf="";
		String pdfFolderString="";
		Parser parser=new Parser();
		NodeList imglist;
		NodeList list;
		int imglistsize;
		int listsize;
	
		try {
			parser.setURL(url);
			parser.setEncoding(this.ecoding);
			
			//提取图片链接
			imglist=tools.getImageTagByParser(parser);
			
			//提前获取所有链接
			list=tools.getLinkTagsByParser(parser);

			imglistsize=imglist.size();
			
			//版面图片和pdf下载
			String unrepeat="";
			listsize=list.size();
			// If several links pass isPDFLink, the last one found is kept in url2.
			for (int i = 0; i < listsize; i++) {  //判断改链接是不是Pdf版面连接
				LinkTag link=(LinkTag) list.elementAt(i);
				News n=this.filters.isPDFLink(link,news);
				if(n!=null){
					url2=n.getWebSite();
				}
			}				
			
			Page p=new Page();  //通过顶层Page对象去除标签，获得版名。
			p.setBasePageUrl(parser.getURL(),this.ecoding);
			p.setPageStream(parser.getLexer().getPage().getText());			
			
			// The page name is cut from the raw HTML between a fixed td marker and </STRONG>, then
			// narrowed to the text inside <STRONG>.
			String pagename=wtools.getall(p.getPageStream(), "<td width=\"204\" align=left class=px12>", "</STRONG>");
			pagename=wtools.getmid(pagename, "<STRONG>", "</STRONG>");			
			news.setNewsPageName(pagename);			
			
			
			
			for (int j = 0; j < imglistsize; j++) {
				Node tag=imglist.elementAt(j);
				if(!(tag instanceof ImageTag )){
					continue;
				}
				ImageTag it=(ImageTag) tag;				
				String imgUrl=this.filters.isPageImage(it);   //相对连接转绝对连接
				
				// unrepeat is a concatenation of the saved URLs, so this check matches substrings,
				// not whole entries.
				if(imgUrl!=null&& !unrepeat.contains(imgUrl)){								
					// substring(2) drops the first two characters of the folder to form the stored
					// path, so Folder must be at least two characters long.
					routeOfPageImage=Folder.substring(2, Folder.length())+"/"+this.filters.getImgName(imgUrl);
					news.setPageImageLocal(routeOfPageImage);
					if(url2!=null){
						// The PDF folder comes from the image folder by swapping /imagepage/ for
						// /bzpdf/.
						pdfFolderString=Folder.replace("/imagepage/", "/bzpdf/");
						routeOfPagePdf=pdfFolderString.substring(2, pdfFolderString.length())+"/"+this.filters.getImgName(url2);
						news.setPagePdfLocal(routeOfPagePdf);
						news.setUrlOfPdf(url2);
						System.out.println("下载版面pdf："+url2+" 中......");
						// A negative result is only logged; the local paths were already set on
						// the news.
						int pdfi=uc2.getSaveImage(url2,pdfFolderString, this.filters.getImgName(url2)); //pdf 版面下载						
						if(pdfi<0){
							System.out.println("版面pdf下载不下来："+pdfi+":"+url2+":"+pdfFolderString+":"+this.filters.getImgName(url2));
						}
					}else{
						news.setPagePdfLocal(null);  //无pdf版面
					}
					
					System.out.println("下载版面图片："+imgUrl+" 中......");
					int i=uc.getSaveImage(imgUrl, Folder, this.filters.getImgName(imgUrl));  //版面图片下载				
					news.setPageImageNet(imgUrl);  //记录网上路径
					if(i<0){
						System.out.println("版面图片下载不下来："+i+":"+imgUrl+":"+Folder+":"+this.filters.getImgName(imgUrl));
					}
					unrepeat +=imgUrl;
				}
			}			
			

			//版面稿件下载
			String noRepeatUrl="";
			listsize=list.size();
			
			for (int i = 0; i < listsize; i++) {  //判断改链接是不是稿件连接		
				LinkTag link=(LinkTag) list.elementAt(i);
				News  n=this.filters.isContentLink(link,news);
				// Articles are deduplicated by substring match on the accumulated URLs. The shared
				// news object is overwritten for each article, but getContentByParser clones it
				// first.
				if(n!=null && !noRepeatUrl.contains(n.getWebSite())){
					news.setWebSite(n.getWebSite());    //新稿件链接
					news.setTitle(n.getTitle());           //新稿件标体题
					noRepeatUrl+=n.getWebSite();
					this.getContentByParser(news); //稿件正文下载
				}
			}	
			
		} catch (ParserException e) {
			// On a parse error, "#message+url" is appended to the node log and the method returns
			// before the stop time and the "downloaded" flag are written.
			this.dni.setDownloadlog(this.dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println("无法从此连接获取到任何信息："+e.getMessage()+":"+url);
			return;
		}

		//置线程执行的结束时间
		Date d2=new Date();
		// Runs after every page that parsed, so the stop time and flag reflect the latest
		// successful page.
		this.dni.setThreadStopTime(d2.toLocaleString());
		this.dni.setFlag("downloaded");
		dns.udpate(dni);
	}

	
	

	
	
	/**
	 * 通过HtmlParser下载稿件
	 * @param newsq
	 */
	private void getContentByParser(News newsq){
		News news=null;
		try {
			news=newsq.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// Cleared so that a last-image URL carried in by the clone does not leak into this
		// article.
		news.setUrlOflastImage(null);  //初始化UrlOflstImage
		
		urlconnector uc=new urlconnector(this.ecoding);
				
		 List listOfImageNum=new ArrayList();  //存储文章内图片顺序号		 
		 int imgSum=0; //稿件图片每次必须归零
		 String Folder=dni.getNewspaperconfig().getImageLujingMoban().replace("{date}", this.dni.getNewsDate());//稿件图片本地路径
		 Folder=Folder.replace("{pageNum}", news.getPageNum());
		 // {webSite} takes the last path segment of the article URL, so ".../content_12.htm" gives
		 // "content_12.htm"; the characters ? * > < | and " are then removed from the path.
		 Folder=Folder.replace("{webSite}",news.getWebSite().substring(news.getWebSite().lastIndexOf("/")+1,news.getWebSite().length()));
		 Folder=Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(">", "").replaceAll("<", "").replaceAll("\\|","").replaceAll("\\\"", "");
		 Folder=routerProcesser(Folder);
		 // Article images go under /jt/ instead of /imagepage/.
		 Folder=Folder.replace("/imagepage/", "/jt/");  //图片目录特殊处理
		 news.setImageLocal("");  //初始化
		 
		
		NodeClassFilter imgFilter=new NodeClassFilter(ImageTag.class);
		try {
			Parser parser=new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(this.ecoding);		
			// This parses the whole document, so the lexer's page text read below holds the
			// fetched HTML.
			parser.extractAllNodesThatMatch(imgFilter);
			
			Page p=new Page();
			p.setBasePageUrl(parser.getURL(),this.ecoding);
			p.setPageStream(parser.getLexer().getPage().getText());
			
			ImgFilter lf=new ImgFilter();
			List  list=lf.getAllNoNullLink(p); //所有图片链接		
			int listsize=list.size();
			String sameUrlofImage=""; //去除重复的图片

			
			DeleteWaste dw=new DeleteWaste();
			
			news.setAuthor(filters.getAuthor(p.getPageStream()));
			news.setTitle(news.getTitle()+"    "+this.filters.getFuTitle(p.getPageStream()));
			
			
			//文章正文
			String newsText=this.filters.getNewsText2(p.getPageStream(),listOfImageNum);
			
			
			//图片下载			
			for (int i = 0; i < listsize; i++) {				
				TagImg  imglink=(TagImg) list.get(i);  //当前图片
				String imgUrl=this.filters.isContentImage(imglink);
			
				// Skips URLs that isSame matches to the page image, and URLs already taken in this
				// article.
				if(imgUrl!=null&&filters.isSame(news.getPageImageLocal(), imgUrl)==false&& !sameUrlofImage.contains(imgUrl)){  //不等于版面图片，也不等于前面的图片
					sameUrlofImage+=imgUrl;
					int re=uc.getSaveImage(imgUrl, Folder, this.filters.getImgName(imgUrl));  //稿件图片下载
				
					// Only saves that return a positive value count: the text's image reference
					// becomes the local path and imgSum grows, so three candidates with one
					// failure give an image count of "2".
					if(re>0){   //返回值大于零即为下载成功		
						String imgLocal=(Folder+"/"+this.filters.getImgName(imgUrl)).substring(2);
						newsText=dw.ReplaceImageName(newsText, imgLocal);
						news.addImageLocal(imgLocal);
						news.addImageNet(imgUrl);
						news.setUrlOflastImage(imgUrl);  //最后一幅图片的网上路径
						imgSum++;
					}				
				}
			}					
			
			news.setNewsImageNum(String.valueOf(imgSum));   //稿件里有多少幅图片
			news.addNewsText(dw.DeleteScript2(newsText));
			
			// An empty body is only logged here; the check below then keeps the record from being
			// saved.
			if(newsText==null||newsText.trim().equals("")){
				
				String msg="获取新闻正文未成功，新闻正文为空："+news.getWebSite();
				this.dni.setDownloadlog(this.dni.getDownloadlog()+"#"+msg);
				System.out.println(msg);
			}
		
		} catch (ParserException e) {
			this.dni.setDownloadlog(this.dni.getDownloadlog()+"#"+e.getMessage()+news.getWebSite());
			System.out.println("从此连接获取新闻正文错误："+e.getMessage()+news.getWebSite());
			return;
		}				
		
		// Articles whose stored text is blank or exactly "广告" are not saved.
		if(news.getNewsText().trim().equals("广告")||news.getNewsText().trim().equals("")||news.getNewsText().trim()==null){
			return;
		}
		
		//插入数据库
		try {
			// Removes "/" and "-", then splits the first 8 characters as yyyy/MM/dd. A shorter
			// value throws, and that exception is caught below.
			String dateString=news.getDate().trim().replace("/", "").replace("-", "");
			dateString=dateString.substring(0,4)+"/"+dateString.substring(4,6)+"/"+dateString.substring(6,8);
			news.setDate(dateString);			
			news.Convert();  //新闻内为半角
			this.dis.save(news,this.dni.getNewspaperconfig().getTableName().trim());
		} catch (Exception e) {
			// Any exception, whether from date handling, conversion or saving, ends in the same
			// "already exists" message.
			e.printStackTrace();
			System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库...");
		}			
	}
	
	
	
	@Override
	public DownloadNodeImpl getDni() {
		return dni;
	}

	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		// Names the thread "newspaper:date" from the node.
		super.setName(dni.getNewspapername()+":"+dni.getNewsDate());
	}


	/**
	 * 去掉路径中的“第”和“版”。
	 * @param url
	 * @return
	 */
	private String routerProcesser(String url){
		// For example, "第3版" becomes "3"; the else branch runs only when nothing is left, and then
		// 第 is replaced by the current milliseconds.
		String router=url.replace("第", "").replace("版", "");
		if(router!=null &&router.length()>0){
			return router;
		}else{
			String timestamp =String.valueOf(System.currentTimeMillis());
			String rou=url.replace("第",timestamp).replace("版", "");
			return rou;
		}
	}
	
	
	
	
}

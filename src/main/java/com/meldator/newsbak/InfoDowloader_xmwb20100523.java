/*
 * Downloads one issue of a newspaper for the date held in dni and saves each article. run fetches
 * the issue's index page, cuts it into page cells and passes each accepted cell to
 * getListOfContent. That method saves the page image and optional PDF, then hands each article
 * link to getContentByParser, which saves the article's images, builds its text and stores it
 * through dis. dni's flag and start and stop times are written through dns, and failures are
 * appended to its download log. run reads dni, so setDni must be called first.
 */
package com.meldator.newsbak;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.NewsGetter.PictureInsert2Text;
import com.meldator.autoconfig.dto.myNode;
import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.pojo.News;
import com.meldator.pojo.PageNode;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;
import com.meldator.urlstream.urlconnector;
import com.zhao.cx.htmlparser.Tag.Page;
import com.zhao.cx.htmlparser.Tag.TagImg;
import com.zhao.cx.htmlparser.filters.ImgFilter;

import java.io.IOException;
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

/**
 * 线程类：下载指定日期报纸的版面图片、版面pdf与新闻正文，并把新闻插入到数据库
 */
public class InfoDowloader_xmwb20100523 extends InterfaceOfInfoDowloader {

	/**
	 * Starts as utf-8 but run replaces it with the detected encoding, which every later fetch and
	 * parser uses.
	 */
	private String ecoding = "utf-8";										//url的编码；
	private zhaoFilters_xmwb20100522 filters;								//过滤器
	private Tools tools = new Tools();										//通用工具

	public InfoDowloader_xmwb20100523(){
		filters = new zhaoFilters_xmwb20100522();
	}
	@Override
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");									//修改状态为正在下载
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// Dashes and slashes are removed from the date before it fills the {linkdate} placeholder
		// of the index URL.
		String ddaString = dni.getNewsDate().replace("-", "").replace("/", "");
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", ddaString);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding = de.getEcoding(); //检测网页编码
		dni.setEcoding(ecoding);
		try {
			String htmlStr = this.tools.getContent(url, this.ecoding);
			// Each myNode holds the text between the marker cell and its closing TD; its tag end
			// offset is what gets passed down as end.
			ArrayList<myNode> nodeList = this.tools.getListOfSplit(htmlStr, "<TD class=9ptb3 width=\"82%\">", "</TD>");
			int nodeListsize = nodeList.size();
			String noRepeatUrl = "";
			PageNode pn = new PageNode();
			News news = new News();
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());
			for(int i  =0 ; i < nodeListsize ; i++ ){
				myNode tag	 = (myNode)nodeList.get(i);
				// Cells that the filter rejects come back null and are skipped.
				pn = this.filters.isNodeLink(tag,url);//检查链接 ，应为空的为null
				if(pn != null){
					news.setNewsPageName(pn.getPageName());
					news.setPageNum(pn.getPageNum());
					// The page URL is replaced with the index URL, so every accepted cell makes
					// getListOfContent parse the same index page, with only the cell's end offset
					// and page fields differing.
					pn.setUrl(url);

					this.getListOfContent(pn.getUrl() , news , pn.getPdfurl(), tag.getTagEnd());
					noRepeatUrl+= pn.getUrl();	
				}
			}
		}catch (IOException e) {
			// Only an IOException from fetching the index page is caught here, and it ends the
			// whole run.
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println(url+":页面不存在"+":"+e.getMessage());
		}
	}

	/*
	 * 通过Pageurl ，传递已经爬取到的日期与版面信息
	 * 获得版面地址，版面下的新闻
	 */
	private void getListOfContent(String url , News newstemp, String urlOfPdf, int end){
		// Works on a clone so the page fields set below do not leak into the shared News that run
		// reuses for the next cell.
		News news = null ;	try {news = (News)newstemp.clone();} catch (CloneNotSupportedException e1) {e1.printStackTrace();}
		urlconnector uc = new urlconnector();		
		urlconnector ucpdf = new urlconnector();
		String Folder = dni.getNewspaperconfig().getImageLujingMoban(); 
		// The combined "{pageNum}/{webSite}" placeholder becomes just the cleaned page number, so
		// page images go in a per-page folder, not a per-article one.
		Folder = Folder.replace("{date}", dni.getNewsDate()).replace("{pageNum}/{webSite}", this.pathSegment(news.getPageNum()));
		Folder = this.routerProcesser(Folder);
		String routeOfPageImage = "";		//需要给news传递的相对地址
		String routeOfPagePdf = ""; //需要给news传递的相对地址
		String pdfFolderString="";
		Parser  parser = new Parser () ;
		try {
			parser.setURL( url);
			parser.setEncoding(this.ecoding) ;
			NodeList imglist = this.tools.getImageTagByParser(parser);
			// Both tag lists are taken from the same parser: images first, then links.
			NodeList list = this.tools.getLinkTagsByParser(parser);
			int imglistsize = imglist.size();
			String unrepeat  = "";
			for(int j=0 ; j <  imglistsize ; j++){
				Node tag = imglist.elementAt(j);
				if(tag instanceof ImageTag){
					ImageTag it = (ImageTag)tag;
					String imgUrl = this.filters.isPageImage(it , end);
					// unrepeat is one concatenated string, so contains is a substring match
					// against every image URL already handled.
					if( imgUrl == null || unrepeat.contains(imgUrl)){continue;}
					// A page name such as "第3版" becomes "3", then "03", and the "/01" in the image
					// URL becomes "/03".
					String newChar =news.getPageNum().replace("第", "").replace("版", "");
					if(newChar.trim().length() < 2){ newChar = "0"+newChar;	}
					imgUrl =imgUrl.replace("/01",	"/"+newChar);
					// The stored route drops the first two characters of the folder path.
					routeOfPageImage =  Folder.substring(2,
							Folder.length()) + "/"+filters.getImgName(imgUrl);
					news.setPageImageLocal(routeOfPageImage);
					if(urlOfPdf!= null){
						// PDFs go beside the page images, with /imagepage/ swapped for /bzpdf/.
						pdfFolderString =Folder.replace("/imagepage/", "/bzpdf/");
						routeOfPagePdf =  pdfFolderString.substring(2,
								pdfFolderString.length()) + "/"+filters.getImgName(urlOfPdf);
						news.setPagePdfLocal(routeOfPagePdf);
						news.setUrlOfPdf(urlOfPdf);
						System.out.println("下载版面pdf："+urlOfPdf +" 中......");
						int pdfi = ucpdf.getSaveImage(urlOfPdf, pdfFolderString, filters.getImgName(urlOfPdf));
						// A negative return from getSaveImage means the save failed; it is only
						// printed, and the local path set above is kept.
						if(pdfi < 0){
							System.out.println("版面pdf下载不下来：" + pdfi +":"+urlOfPdf+":"+pdfFolderString + ":"+filters.getImgName(urlOfPdf));
						}
					}else{
						news.setPagePdfLocal(null);
					}
					System.out.println("下载版面图片："+imgUrl +" 中......");
					int i =uc.getSaveImage(imgUrl, Folder, filters.getImgName(imgUrl));
					news.setPageImageNet(imgUrl);//版面图片的网络地址
					if(i<0){
						System.out.println("版面图片下载不下来：" + i +":"+imgUrl+":"+Folder + ":"+filters.getImgName(imgUrl));
					}
					unrepeat += imgUrl;
				}
			}
			//根据版面获得新闻，开始
			String noRepeatUrl = "";
			int listsize = list.size();
			for (int i=0;i< listsize;i++){ 
				LinkTag link = (LinkTag)list.elementAt(i);
				// Links that contain "pdf" are PDF downloads, not articles, so they are skipped.
				if(link.getLink().contains("pdf")){
					continue;
				}
				News n = this.filters.isContentLink(link,news , end);
				// A null from isContentLink means the link is not an article; noRepeatUrl stops
				// the same article being processed twice.
				if(n == null || noRepeatUrl.contains(n.getWebSite())){	continue; }
				news.setWebSite(n.getWebSite());	
				news.setTitle(n.getTitle());		
				noRepeatUrl += n.getWebSite();				
				// The same News is reused for every article; getContentByParser clones it before
				// making changes.
				getContentByParser(news);
			} 
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println("无法从此连接获取到任何信息：" + e.getMessage() +":"+url);
			return;
		}
		// This is reached only when parsing succeeded; after a ParserException the flag stays
		// "downloading".
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");									//修改状态为已下载
		dns.udpate(dni);
	}
	//通过新闻地址，传递网页标题日期版面名称获得新闻并且插入到数据库
	private void getContentByParser(News newsq){
		News news = null ;	try {news = (News)newsq.clone();} catch (CloneNotSupportedException e1) {e1.printStackTrace();} //复制一份，不修改传入的新闻
		news.setUrlOflastImage(null);//初始化过程
		urlconnector uc = new urlconnector(this.ecoding);
		List listOfImageNum = new ArrayList();
		int imgSum = 0;
		// Unlike page images, article images fill {pageNum} and {webSite} separately, giving one
		// folder per article.
		String Folder = dni.getNewspaperconfig().getImageLujingMoban().replace("{date}", dni.getNewsDate()); 
		Folder = Folder.replace("{pageNum}", this.pathSegment(news.getPageNum()));
		// The folder name is the part of the article URL after its last "/", e.g.
		// ".../content_12.htm" gives "content_12.htm".
		Folder = Folder.replace("{webSite}", this.pathSegment(news.getWebSite().substring(news.getWebSite().lastIndexOf("/")+1,news.getWebSite().length()))); 
		//过滤文件夹名中的非法字符
		Folder = Folder.replaceAll("\\?", "");
		Folder = Folder.replaceAll("\\*", "");
		Folder = Folder.replaceAll(">", "");
		Folder = Folder.replaceAll("<", "");
		Folder = Folder.replaceAll("\\|", "");
		Folder = Folder.replaceAll("\\\"", "");
		Folder = this.routerProcesser(Folder);
		// Article images go under /jt/ instead of /imagepage/.
		Folder= Folder.replace("/imagepage/", "/jt/");
		PictureInsert2Text pit = new  PictureInsert2Text(); 
		String kk = Folder.substring(2, Folder.length());	
		NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class); 
		try {
			Parser parser = new Parser () ;
			parser.setURL(news.getWebSite()) ;
			parser.setEncoding(this.ecoding );
			// The matched nodes are discarded; the call makes the parser read the page, so the
			// lexer's page text is filled for the Page built below.
			parser.extractAllNodesThatMatch(imgFilter); 
			Page p = new Page();
			p.setBasePageUrl(parser.getURL(), this.ecoding);
			p.setPageStream(parser.getLexer().getPage().getText());
			ImgFilter lf = new ImgFilter();
			List list = lf.getAllNoNullLink(p) ;
			int listsize = list.size();
			String sameUrlofImage = "";
			for  (int i=0 ; i< listsize;i++) { 
				TagImg imglink = (TagImg)list.get(i);
				String imgUrl = this.filters.isContentImage(imglink);
				// An image is skipped if the filter rejects it, if it matches the page image, or
				// if its URL was already seen.
				if(imgUrl == null || this.filters.isSame(news.getPageImageLocal() , imgUrl)|| sameUrlofImage.contains(imgUrl)){
					continue;
				}
				sameUrlofImage+= imgUrl;
				// Files are named by imgSum plus extension. imgSum grows only when a save
				// succeeds, so after a failure the next image reuses that number. The local path
				// is recorded either way.
				int re = uc.getSaveImage(imgUrl, Folder,String.valueOf(imgSum) + this.filters.getImgExtenName(imgUrl));
				String imgLocal = kk + "/" + String.valueOf(imgSum)+this.filters.getImgExtenName(imgUrl);
				news.addImageLocal(imgLocal);
				pit.addPic(imgLocal);
				if(re > 0){
					news.setUrlOflastImage(imgUrl);
					news.addImageNet(imgUrl);
					imgSum++;
				}
			} 
			String newsText = this.filters.getNewsText(p.getPageStream(),listOfImageNum );
			news.setNewsImageNum(String.valueOf(imgSum));
			// The text starts with the image list from pit; the extracted article text is appended
			// after it.
			news.setNewsText(pit.getPic());

			news.addNewsText(newsText);
			// An empty body is only logged; the news still goes on to the checks below.
			if (newsText == null || newsText.trim().equals("")) {
				String msg = "获取新闻正文未成功，新闻正文为空：" + news.getWebSite();
				dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);
				System.out.println(msg);
			} 	
		}catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+news.getWebSite());
			System.out.println("从此连接获取新闻正文错误："+ e.getMessage() + news.getWebSite());
			return;
		}
		//把新闻插入到数据库
		if(news.getNewsText().trim().equals("广告")|| news.getNewsText().trim().equals("") ||news.getNewsText().trim() == null){
			return; }
		try {
			String dateString = news.getDate().trim().replace("/", "").replace("-", "");
			// Once separators are removed, the first eight characters are read as year, month and
			// day and rejoined with slashes; fewer than eight characters throw.
			dateString = dateString.substring(0, 4)+"/"+dateString.substring(4, 6)+"/"+dateString.substring(6, 8);
			news.setDate(dateString);
			news.Convert();
			dis.save(news, dni.getNewspaperconfig().getTableName().trim());
		} catch (Exception e) {
			// Every exception from reformatting, converting or saving lands here and gets the same
			// "already in the database" message.
			System.out.println("数据库中已经存在"+news.getWebSite()  + " 不再插入数据库...");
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
		// Names the thread after the newspaper and date so log lines can be told apart.
		this.setName(dni.getNewspapername()+":"+dni.getNewsDate());//改变thread的name名称
	}
	//文件夹名中的单级目录名，去掉目录分隔符与上级目录引用
	private String pathSegment(String value){
		// A null page number or site passes through unchanged.
		if(value == null){
			return value;
		}
		// Keeps a value to one folder level: "a/../b" becomes "a..b" and then "ab".
		return value.replace("/", "").replace("\\", "").replace("..", "");
	}
	private String routerProcesser(String url){
		// Removes the characters around the page number. If nothing is left, the fallback puts the
		// current time in milliseconds where "第" was, so "第版" becomes just that number.
		String router = url.replace("第", "").replace("版", "");
		if(router != null && router.length() > 0){
			return router;
		}else{
			String currentMillis = String.valueOf(System.currentTimeMillis());
			String rou = url.replace("第", currentMillis);
			rou = rou.replace("版", "");
			return rou ;			
		}
	}
}

/*
 * Downloads one newspaper issue for the date held in dni. run builds the page-index URL, detects
 * its encoding and hands each link that filters.isNodeLink accepts as a page to getListOfContent.
 * That method saves the page image and optional PDF, then passes each article link to
 * getContentByParser, which saves the article's images, extracts its text and stores the News in
 * the configured table. A single News object is shared and overwritten along this chain, so page
 * fields set earlier carry into every article saved under that page.
 */
package com.meldator.newsbak;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.NewsGetter.zhaoFilters;
import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.pojo.News;
import com.meldator.pojo.PageNode;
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

/**
 * 报纸版面及新闻下载程序
 * 
 */

public class InfoDowloader_hbrb20100722 extends InterfaceOfInfoDowloader {
	/**
	 * Starts as utf-8 but run replaces it with the detected encoding before any parsing; all later
	 * parsers and connectors read this field.
	 */
	private String ecoding = "utf-8";	
	private zhaoFilters filters;
	private Tools tools=new Tools();
	
	public InfoDowloader_hbrb20100722(){
		filters=new zhaoFilters();
	}

	@Override
	public void run() {  
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// The {linkdate} placeholder in the configured front-page URL becomes the issue date.
		String url=dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate());
		System.out.println("将要下载 鹤壁："+url);
		DetectEcoding de=new DetectEcoding();
		de.setUrl(url);
		ecoding = de.getEcoding();		
		dni.setEcoding(ecoding);
		try { //第一级，首先从版面翻阅连接中获取达哥版面联接
			Parser parser = new Parser();
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList nodeList =tools.getLinkTagsByParser(parser);

			int nodeListsize = nodeList.size();
			// Seen links are concatenated into one string and checked with contains, so a link
			// whose text occurs anywhere inside an earlier processed link is also skipped.
			String noRepeatUrl = "";
			PageNode pn = new PageNode();
			News news = new News();
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());

			for (int i = 0; i < nodeListsize; i++) {
				Node tag = (Node) nodeList.elementAt(i);							
				LinkTag link = (LinkTag) tag;			
				if (!noRepeatUrl.contains(link.getLink())) {
					// The filter judges each link together with the link that follows it in the
					// list.
					pn = filters.isNodeLink(link, (LinkTag)nodeList.elementAt(i+1));
					if (pn != null) {
						// These page fields overwrite the shared News, so every article saved
						// under this page carries them.
						news.setNewsPageName(pn.getPageName()); //设置新闻所属版
						news.setPageNum(pn.getPageNum());
						getListOfContent(pn.getUrl(), news,pn.getPdfurl());
						noRepeatUrl = noRepeatUrl + link.getLink();
					}
				}
			}

		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println(url + ":页面不存在" + ":" + e.getMessage());
		}			
	}
	
	private void getListOfContent(String url, News news,String urlOfPdf) { //用于获取新闻列表连接
		urlconnector uc = new urlconnector();
		urlconnector ucpdf = new urlconnector();
		String Folder = dni.getNewspaperconfig().getImageLujingMoban().replace("{date}",dni.getNewsDate());
		// Collapses the page-and-article part of the template to the page number alone, so page
		// images share one folder per page, e.g. ".../{pageNum}/{webSite}" with page 01 ends in
		// "/01".
		Folder=Folder.replace("{pageNum}/{webSite}", news.getPageNum());
		Folder=routerProcesser(Folder);
		String routeOfPageImage = "";
		String routeOfPagePdf="";
		String pdfFolderString="";
		Parser parser = new Parser();
		try {
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList imglist = tools.getImageTagByParser(parser);
			NodeList list = tools.getLinkTagsByParser(parser);
			int imglistsize = imglist.size();
			String unrepeat = "";

			for (int j = 0; j < imglistsize; j++) {
				Node tag = (Node) imglist.elementAt(j);
				if(tag instanceof ImageTag){
					ImageTag it=(ImageTag)tag;
					String imgUrl = filters.isPageImage(it);
					if (imgUrl != null && !unrepeat.contains(imgUrl)) {
						// substring(2) drops the folder's first two characters for the stored
						// relative path, e.g. "./img/01" is stored as "img/01/name.jpg".
						routeOfPageImage =(Folder.substring(2,Folder.length())+"/"+ filters.getImgName(imgUrl));
						news.setPageImageLocal(routeOfPageImage);
						if(urlOfPdf!=null){
							// The PDF folder is the image folder with its "/jt/" segment swapped
							// for "/pdf/".
							pdfFolderString=Folder.replace("/jt/", "/pdf/");
							routeOfPagePdf=(pdfFolderString.substring(2,pdfFolderString.length())+"/"+filters.getImgName(urlOfPdf));
							news.setPagePdfLocal(routeOfPagePdf);
							news.setUrlOfPdf(urlOfPdf);
							System.out.println("下载版面pdf："+urlOfPdf+" 中......");
							// A negative return only logs the failure; the local PDF path was
							// already set on the News above.
							int pdfi=ucpdf.getSaveImage(urlOfPdf, pdfFolderString, filters.getImgName(urlOfPdf));
							if(pdfi<0){
								System.out.println("版面pdf下载不下来："+pdfi+":"+urlOfPdf+":"+pdfFolderString+":"+filters.getImgName(urlOfPdf));
							}
						}else{
							// Clears the path so a previous page's PDF location is not stored with
							// this page.
							news.setPagePdfLocal(null);
						}
						System.out.println("下载版面图片："+imgUrl+" 中......");
						int i=uc.getSaveImage(imgUrl, Folder, filters.getImgName(imgUrl));
						if(i<0){
							System.out.println("版面图片下载不下来："+i+":"+imgUrl+":"+Folder+":"+filters.getImgName(imgUrl));
						}
						unrepeat = unrepeat + imgUrl;
					}
				}
			}

			String noRepeatUrl = "";
			int listsize = list.size();
			for (int i = 0; i < listsize; i++) {
				LinkTag link = (LinkTag) list.elementAt(i);
				// A non-null result supplies the article URL and title, which are copied onto the
				// shared News before it is downloaded and saved.
				News n = filters.isContentLink(link, news);
				if (n != null) {
					if (!noRepeatUrl.contains(n.getWebSite())) {
						news.setWebSite(n.getWebSite());
						news.setTitle(n.getTitle());
						noRepeatUrl = noRepeatUrl + n.getWebSite();						
						getContentByParser(news);
					}
				}

			}
		} catch (ParserException e) {
			// Returning here also skips the status update below, so a failed page leaves the flag
			// unchanged.
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println("无法从此连接获取到任何信息：" + e.getMessage() + ":" + url);
			//此处应删除所保存的文件
			return;
		}

		// 使用KEY指来更新数据
		Date dateEnd = new Date();
		// Runs after each page, so the node reports downloaded once the first page finishes, and
		// the stop time moves forward with each later page.
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}	

	private void getContentByParser(News newsq) {
		News news = newsq;
		// Reset per article so a value from the previous article is not kept.
		news.setUrlOflastImage(null);
		urlconnector uc = new urlconnector(ecoding);
		List listOfImageNum=new ArrayList();

		int imgSum = 0;
		// 获取存储路径
		String Folder = dni.getNewspaperconfig().getImageLujingMoban().replace("{date}",dni.getNewsDate());
		Folder=Folder.replace("{pageNum}", news.getPageNum());
		// {webSite} becomes the last path segment of the article URL, e.g. ".../content_5.htm"
		// gives "content_5.htm".
		Folder=Folder.replace("{webSite}", news.getWebSite().substring(news.getWebSite().lastIndexOf("/")+1,news.getWebSite().length()));
		// Strips ? * > < | and double quotes, characters that Windows does not allow in file
		// names.
		Folder=Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(">", "").replaceAll("<", "").replaceAll("\\|", "").replaceAll("\\\"", "");
		Folder=routerProcesser(Folder);
		// end

		news.setImageLocal("");
		Parser parser1;
		NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);
		int nodeListsizeUrlOfImage;

		try {
			// 获取新闻图片从新闻网页url中
			parser1 = new Parser();
			parser1.setURL(news.getWebSite());
			parser1.setEncoding(ecoding);
			// The matches are discarded; parsing the whole page means the lexer's page text read
			// below holds the full document.
			parser1.extractAllNodesThatMatch(imgFilter);
			Page p=new Page();
			p.setBasePageUrl(parser1.getURL(), ecoding); //开始准备获取所有的图片
			p.setPageStream(parser1.getLexer().getPage().getText());
			ImgFilter lf=new ImgFilter();
			List list =lf.getAllNoNullLink(p);
			nodeListsizeUrlOfImage=list.size();
			String imgUrl = "";
			String sameUrlofImage = "";
			for (int i = 0; i < nodeListsizeUrlOfImage; i++) {
				TagImg imglink = (TagImg) list.get(i);
				imgUrl = filters.isContentImage(imglink);
				if (imgUrl != null) {
					// Skips any image that filters.isSame matches against this page's layout
					// image.
					if(!filters.isSame(news.getPageImageLocal(), imgUrl)){
					if (!sameUrlofImage.contains(imgUrl)) {
						sameUrlofImage = sameUrlofImage + imgUrl;
						// Files are named by the counter plus extension, e.g. 0.jpg, then 1.jpg;
						// the counter rises only when a save succeeds, so the names stay
						// consecutive.
						int re = uc.getSaveImage(imgUrl, Folder, String.valueOf(imgSum)+filters.getImgExtenName(imgUrl));
						if (re > 0) {
							String imgLocal = (Folder + "/" + String.valueOf(imgSum)+filters.getImgExtenName(imgUrl)).substring(2);
							
							// Because imageLocal starts empty, the list has a leading separator,
							// e.g. ";img/a/0.jpg;img/a/1.jpg".
							news.setImageLocal((news.getImageLocal() + ";" + imgLocal));
							
							news.setUrlOflastImage(imgUrl);
							imgSum++;
						}
					}
					}
				}
			}
			String newsText = filters.getNewsText(p.getPageStream(),listOfImageNum);
			news.setNewsImageNum(String.valueOf(imgSum));                     // 设置新闻包含图片数量
			news.setNewsText(newsText);
			// Empty text is only logged here; the check further down decides whether to save.
			if(newsText.trim().equals("")||newsText==null){
				String msg="获取新闻正文未成功，新闻正文为空："+news.getWebSite();
				dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);
				System.out.println(msg);
			}
		} catch (ParserException e) {
			
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+news.getWebSite());
			System.out.println("从此连接获取新闻正文错误：" + e.getMessage()+news.getWebSite());
			return;
		}
		// Articles whose text is empty or exactly "广告" (advertisement) are not stored.
		if(news.getNewsText().trim().equals("广告")||news.getNewsText().trim().equals("")||(news.getNewsText().trim())==null){
			return;
		}
		try{
		String dateString=news.getDate().trim().replace("/", "").replace("-", "");
		// Normalizes the date, e.g. "2010-07-22" becomes "20100722", then "2010/07/22"; any
		// exception in this block, a date shorter than eight characters included, is reported with
		// the already-in-database message.
		dateString=dateString.substring(0,4)+"/"+dateString.substring(4,6)+"/"+dateString.substring(6,8);
		news.setDate(dateString);
		news.Convert();
		dis.save(news,dni.getNewspaperconfig().getTableName().trim());}
		catch(Exception e){
			System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库...");
		}


	}
	/**
	 * 获得报纸更新信息节点
	 */
	@Override
	public DownloadNodeImpl getDni() {
		return dni;
	}

	/**
	 * 设置报纸下载更新信息节点
	 * 
	 * @param dni
	 */
	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		// Names the worker after the newspaper and date for identification.
		this.setName(dni.getNewspapername() + ":" + dni.getNewsDate());
	}
	
	
	private String routerProcesser(String url){
		// The result is empty only when the path consists solely of these characters; then "第" is
		// replaced by the current millisecond timestamp, e.g. "第版" becomes digits only.
		String router=url.replace("第", "").replace("版", ""); //去掉路径中的“第”“版”字样，结果为空时改用时间戳
		if(router!=null&&router.length()>0){
			return router;
		}else{
			String currentTime=String.valueOf(System.currentTimeMillis());
			String rou=url.replace("第", currentTime).replace("版", "");
			return rou;
		}
	}
	
	
	

}

/*
 * Downloads one newspaper issue for the date held in dni and stores each article through dis.
 * run() builds the issue's index URL, detects its encoding, and sends each layout-page link
 * accepted by the aaazhaoFilters instance to getListOfContent. getListOfContent saves that page's
 * image and optional PDF, then passes each article link to getContentByParser, which downloads the
 * article's images, extracts author, subtitle and text, and saves the News row. The detected
 * encoding is kept in the ecoding field and reused by the later parsers, so run() must set it
 * before the other methods are called; dni progress flags are written back through dns.
 */
package com.meldator.NewsGetterwkq;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.WkqTools.wTools;
import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.pojo.News;
import com.meldator.pojo.PageNode;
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

public class BT_007Downloader extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private aaazhaoFilters filters;
	private Tools tools = new Tools();
	
	

	public BT_007Downloader() {
		filters = new aaazhaoFilters();
	}
	
	
	@Override
	public void run() {

		// The filters need the newspaper config before any link test, so it is passed in before
		// parsing starts.
		filters.setNc(dni.getNewspaperconfig());

		Date date = new Date();
		// Marks the node as downloading and persists it before any network work, so its state is
		// recorded even if parsing later fails.
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// The index URL comes from the config template with {linkdate} replaced by the issue date.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}",dni.getNewsDate());
		System.out.println("将要下载："+url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		// Detected once per run and stored in the field, so every later Parser and urlconnector
		// uses the same encoding.
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);
		try {
			Parser parser = new Parser();
			parser.setURL(url);
			parser.setEncoding(ecoding);
			
			NodeList nodeList = tools.getLinkTagsByParser(parser);
			int nodeListsize = nodeList.size();
			String noRepeatUrl = "";
			PageNode pn = new PageNode();
			News news = new News();
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());
			for(int i=0;i<nodeListsize;i++){
				Node tag = nodeList.elementAt(i);
				LinkTag link = (LinkTag)tag;
				// Links already handled are appended to one string, and a link is skipped when it
				// appears anywhere inside that string.
				if(!noRepeatUrl.contains(link.getLink())){
					// The filter sees each link together with the link after it, or null for the
					// last one, and returns a PageNode only for layout-page links.
					pn = filters.isNodeLink(link,(i+1<nodeListsize)?(LinkTag)nodeList.elementAt(i+1):null);
					if(pn!=null){
						news.setNewsPageName(pn.getPageName());
						news.setPageNum(pn.getPageNum());
						Tools wkqtoolNode = new Tools();
						String urlNEWS = wkqtoolNode.getJueduiPath(pn.getUrl(), parser.getURL());//版面新闻标题的URL
						String urlPDF = wkqtoolNode.getJueduiPath(pn.getPdfurl(),parser.getURL());//版面pdf的URL
						getListOfContent(urlNEWS, news,urlPDF);
						noRepeatUrl+=link.getLink();
					}
				}
			}
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println(url+":页面不存在"+":"+e.getMessage());
			return;
		}		
	}
	
	private void getListOfContent(String url,News newsBase,String urlOfPdf){
		News news = null;
		Tools toolsyichang = new Tools();
		wTools wtools = new wTools();
		try {
			// Each page works on a copy, so page-specific fields never touch the shared base News;
			// if cloning throws, news stays null.
			news =  newsBase.clone();
		} catch (CloneNotSupportedException cloneEx) {
			cloneEx.printStackTrace();
		}
		
		urlconnector uc = new urlconnector();
		urlconnector ucpdf = new urlconnector();
		
		
		String Folder = dni.getNewspaperconfig().getImageLujingMoban();
		// For the page-image folder, the combined "{pageNum}/{webSite}" placeholder collapses to
		// the page number alone.
		Folder = Folder.replace("{date}", dni.getNewsDate()).replace("{pageNum}/{webSite}", news.getPageNum());
		Folder = routerProcesser(Folder);
		String routeOfPageImage="";
		String routeOfPagePdf="";
		String pdfFolderString="";
		Parser parser = new Parser();
		try {
			parser.setURL(url);
			parser.setEncoding(ecoding);
			// 获取全部图片
			NodeList imglist = tools.getImageTagByParser(parser);
			// 获取全部链接
			NodeList list = tools.getLinkTagsByParser(parser);
			int imglistsize = imglist.size();
			String unrepeat = "";
			for (int j = 0; j < imglistsize; j++) {
				Node tag = imglist.elementAt(j);
				if(tag instanceof ImageTag){
					ImageTag it = (ImageTag) tag;
					String imgUrl = filters.isPageImage(it);
					if (imgUrl != null && !unrepeat.contains(imgUrl)) {
						imgUrl = wtools.getImageJueduiPath(imgUrl,url);//版面图片的URL
						routeOfPageImage = Folder.substring(2, Folder.length())+"/"+filters.getImgName(imgUrl); //设置版面图片的本地路径
						news.setPageImageLocal(routeOfPageImage);//版面图片的本地链接地址
						if(urlOfPdf!=null){
							// The PDF folder mirrors the image folder with /imagepage/ swapped for
							// /bzpdf/.
							pdfFolderString = Folder.replace("/imagepage/", "/bzpdf/");
							routeOfPagePdf = pdfFolderString.substring(2, pdfFolderString.length())+"/"+filters.getImgName(urlOfPdf);
							news.setPagePdfLocal(routeOfPagePdf);//版面pdf的本地链接路径
							news.setUrlOfPdf(urlOfPdf);//版面pdf的URL
							//下载pdf
							System.out.println("下载版面pdf："+urlOfPdf+" 中......");
							int pdfi = ucpdf.getSaveImage(urlOfPdf, pdfFolderString, filters.getImgName(urlOfPdf));
							// A negative return from getSaveImage is only logged; the PDF's local
							// path and URL stay recorded on news.
							if(pdfi<0){
								System.out.println("版面pdf下载不下来："+pdfi+":"+urlOfPdf+":"+pdfFolderString+":"+filters.getImgName(urlOfPdf));
							}
						}else {
							news.setPagePdfLocal(null);
						}
						
						System.out.println("下载版面图片："+imgUrl+" 中......");
						int i = uc.getSaveImage(imgUrl, Folder,filters.getImgName(imgUrl));
						news.setPageImageNet(imgUrl);//版面图片的URL
						if(i<0){
							System.out.println("版面图片下载不下来："+i+":"+imgUrl+":"+Folder+":"+filters.getImgName(imgUrl));
						}
						unrepeat+=imgUrl;
					}
				}
			}
			String noRepeatUrl = "";
			int listsize = list.size();
			for (int i = 0; i < listsize; i++) {
				LinkTag link = (LinkTag) list.elementAt(i);
				// isContentLink returns a News carrying the article's website and title, or null
				// for links that are not articles.
				News n = filters.isContentLink(link,news);
				if (n!=null)
					if(!noRepeatUrl.contains(n.getWebSite())){
						// Relative article links are resolved against the page URL before the
						// article is fetched.
						news.setWebSite(toolsyichang.getJueduiPath(n.getWebSite(), url));
						news.setTitle(n.getTitle());
						noRepeatUrl+=n.getWebSite();
						getContentByParser(news);
					}
			}
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println("无法从此连接获取到任何信息："+e.getMessage()+":"+url);
			return;
		}
		
		Date dateEnd = new Date();
		// Each page that parses without error overwrites the stop time and the downloaded flag, so
		// after run() finishes they reflect the last such page.
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
		
	}
	private void getContentByParser(News newsq) {
		News news = null;
		try {
			news =  newsq.clone();
		} catch (CloneNotSupportedException cloneEx) {
			cloneEx.printStackTrace();
		}
		// Cleared so that the last-image URL reflects only images found in this article.
		news.setUrlOflastImage(null);
		urlconnector uc = new urlconnector(ecoding);
		List listOfImageNum = new ArrayList();
		int imgSum=0;
		// 转化imagelocal路径
		String Folder = dni.getNewspaperconfig().getImageLujingMoban()
				.replace("{date}", dni.getNewsDate());
		Folder = Folder.replace("{pageNum}", news.getPageNum());
		// {webSite} becomes the last path segment of the article URL; for example,
		// ".../node_5.htm" gives "node_5.htm".
		Folder = Folder.replace("{webSite}", news.getWebSite().substring(
				news.getWebSite().lastIndexOf("/") + 1, news.getWebSite()
						.length()));
		// Removes ? * > < | and double quotes from the path so that it can be used as a folder
		// name.
		Folder = Folder.replaceAll("\\?", "").replaceAll("\\*", "")
				.replaceAll(">", "").replaceAll("<", "").replaceAll("\\|", "")
				.replaceAll("\\\"", "");
		Folder = routerProcesser(Folder);
		// Article images go under /jt/ instead of the page-image folder.
		Folder = Folder.replace("/imagepage/", "/jt/");
		
		news.setImageLocal("");

		// 取得所有图片
		NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);
		try {
			Parser parser = new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(ecoding);
			parser.extractAllNodesThatMatch(imgFilter);
			
			Page p = new Page();
			p.setBasePageUrl(parser.getURL(), ecoding);
			p.setPageStream(parser.getLexer().getPage().getText());
			
			ImgFilter lf = new ImgFilter();
			List list = lf.getAllNoNullLink(p);
			int listsize = list.size();
			String sameUrlofImage = "";
			DeleteWaste dw = new DeleteWaste();
			news.setAuthor(filters.getAuthor(p.getPageStream()));
			news.setTitle(news.getTitle()+"    "+filters.getFuTitle(p.getPageStream()));
			String newsText = filters.getNewsText2(p.getPageStream(), listOfImageNum);
			System.out.println(newsText);
			for (int i = 0; i < listsize; i++) {
				TagImg imglink = (TagImg) list.get(i);
				String imgUrl = filters.isContentImage(imglink);
				// An image is skipped when the filter rejects it, when it matches the layout-page
				// image, or when it has already been seen in this article.
				if (imgUrl!=null && !filters.isSame(news.getPageImageLocal(),imgUrl) && !sameUrlofImage.contains(imgUrl)) {
					sameUrlofImage += imgUrl;
					int re = uc.getSaveImage(imgUrl,Folder, filters.getImgName(imgUrl));
					// Only a positive return counts as saved; imgSum therefore counts stored
					// images, not candidates.
					if (re > 0) {
						String imgLocal = (Folder + "/"+ filters.getImgName(imgUrl)).substring(2);
						System.out.println("图片网址"+"       "+imgUrl+"\r\n"+imgLocal);
						// The image's local path is inserted into the article text through
						// DeleteWaste.
						newsText = dw.ReplaceImageName(newsText, imgLocal);
						news.addImageLocal(imgLocal);
						news.addImageNet(imgUrl);
						news.setUrlOflastImage(imgUrl);
						imgSum++;
					}
				}
			}
			news.setNewsImageNum(String.valueOf(imgSum));
			news.addNewsText(dw.DeleteScript2(newsText));
			if (newsText.trim().equals("") || newsText == null) {
				String msg="获取新闻正文未成功，新闻正文为空："+news.getWebSite();
				dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);
				System.out.println(msg);
			}
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+news.getWebSite());
			System.out.println("从此连接获取新闻正文错误："+e.getMessage()+news.getWebSite());
			return;
		}
		// Articles whose text is empty or exactly "广告" are not saved.
		if (!news.getNewsText().trim().equals("广告")&&!news.getNewsText().trim().equals("") && news.getNewsText().trim()!=null) {

			try {
				String dateString = news.getDate().trim().replace("/", "")
						.replace("-", "");
				// The date is reduced to digits and re-split 4/2/2, so "yyyy-MM-dd" becomes
				// "yyyy/MM/dd"; any exception in this block, including one from a date shorter
				// than eight digits, reaches the handler that prints the already-exists message.
				dateString = dateString.substring(0, 4)+"/"+dateString.substring(4,6)+"/"+dateString.substring(6, 8);
				news.setDate(dateString);
				news.Convert();
				dis.save(news,dni.getNewspaperconfig().getTableName().trim());
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("数据库中已经存在" + news.getWebSite()
						+ " 不再插入数据库...");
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
		// The thread name combines newspaper name and issue date to identify this download.
		this.setName(dni.getNewspapername()+":"+dni.getNewsDate());
	}
	
	/**
	 * Strips "第" and "版" from a path; "第3版" gives "3". Only when nothing is left, for example for
	 * "第版", is "第" replaced by the current millisecond timestamp, so the result is never empty.
	 */
	private String routerProcesser(String url){
		String router = url.replace("第", "").replace("版", "");
		if(router!=null && router.length()>0){
			return router;
		}else {
			String timestamp = String.valueOf(System.currentTimeMillis());
			String rou = url.replace("第", timestamp).replace("版", "");
			return rou;
		}
	}

	

	
	
}

/*
 * Downloads one newspaper issue as a thread, starting from a page-list URL built from the issue
 * date. run parses that list, and each link that filters accepts as a page starts
 * getListOfContent. That method saves the page image and PDF, then sends each unique article link
 * to getContentByParser. getContentByParser saves the article's images and text and stores the
 * record through dis. setDni must come before the thread starts, because run reads dni at once.
 * The ecoding field, set in run, is reused by every later parser.
 */
package com.meldator.newsbak;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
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
import java.util.List;

import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

/**
 * 下载控制
 */
public class InfoDowloader_u4e2du56fdu77f3u6cb9u62a520100522 extends InterfaceOfInfoDowloader {
	/**
	 * Decides which links and images count as pages, page images, articles or article images; it
	 * gets the newspaper config at the start of run.
	 */
	private zhaoFilters_zgsyb20100522 filters;
	/**
	 * The utf-8 default is replaced in run by the detected encoding, which the two helper methods
	 * then reuse.
	 */
	private String ecoding="utf-8";
	private Tools tools = new Tools();

	public InfoDowloader_u4e2du56fdu77f3u6cb9u62a520100522(){
		filters=new zhaoFilters_zgsyb20100522();
	}
	/** (non-Javadoc)第一次运行：开始获取每个版面的链接地址
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		java.util.Date date = new java.util.Date();
		
		// The config must reach filters before the first isNodeLink call below.
		filters.setNc(dni.getNewspaperconfig());
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		// Stores the "downloading" status before any network work begins.
		dns.udpate(dni);
		// The config template holds "{linkdate}", which is replaced by the issue date to give the
		// page-list URL.
		String url=dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate());
		
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		// The encoding detected for the list page is used for every page and article of this
		// issue.
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);
		// 遍历链接找到符合标准的链接
		try {
			//将所有的链接取出存入一个NodeList中，并统计有多少个链接
			Parser parser = new Parser();
			parser.setURL(url);
			parser.setEncoding(ecoding);
			
			NodeList nodeList = tools.getLinkTagsByParser(parser);
			int nodeListsize = nodeList.size();
			String noRepeatUrl="";
			PageNode pn=new PageNode();
			News news = new News();
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());
			for(int i=0;i<nodeListsize;i++){
				Node tag=nodeList.elementAt(i);
				LinkTag link=(LinkTag) tag;
				// filters sees the current link together with the one after it; a non-null
				// PageNode marks a page link.
				pn=filters.isNodeLink(link,(LinkTag)nodeList.elementAt(i+1));
				
				if(pn!=null){
					// The same News object serves as a template for every page; getListOfContent
					// clones it, so only page name and number change here.
					news.setNewsPageName(pn.getPageName());
					news.setPageNum(pn.getPageNum());
					// The page is parsed from the list URL itself; the link's end position goes
					// along as endy, which isContentLink receives with each link.
					pn.setUrl(url);
					getListOfContent(pn.getUrl(),news, pn.getPdfurl(),link.getTagEnd());
					noRepeatUrl+=link.getLink();
				}	
			}
		} catch (ParserException e) {
			// Failures are appended to the download log after a '#', as the message followed by
			// the URL.
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println(url+":页面不存在"+":"+e.getMessage());
		}
	}
	/**
	 * 第二次运行：获取该页面的图片列表，和页面中符合提取标准的新闻的连接列表
	 * @param url
	 * @param newsTemplate
	 * @param urlOfPdf
	 */
	private void getListOfContent(String url,News newsTemplate,final String urlOfPdf, final int endy) {
		// Cloning keeps the image and PDF paths set below out of run's shared template.
		News news = null;
		try {
			news = newsTemplate.clone();
		} catch (CloneNotSupportedException cloneEx) {
			cloneEx.printStackTrace();
		}
		
		urlconnector uc = new urlconnector();
		urlconnector ucpdf = new urlconnector();
		
		String Folder = dni.getNewspaperconfig().getImageLujingMoban();
		// A template containing "{date}" and "{pageNum}/{webSite}" becomes a folder named by date
		// and then page number.
		Folder = Folder.replace("{date}", dni.getNewsDate()).replace("{pageNum}/{webSite}", news.getPageNum());
		Folder=routerProcesser(Folder);//如果含有“第版”型的文字，那么替换之。
		String routeOfPageImage="";
		String routeOfPagePdf="";
		String pdfFolderString="";
		
		Parser parser = new Parser();
		// 判断链接是不是新闻页面链接还的新闻文本链接？
		try {
			parser.setURL(url);
			parser.setEncoding(ecoding);
			
			NodeList imglist = tools.getImageTagByParser(parser);
			// The image list and the link list both come from this one parser.
			NodeList list = tools.getLinkTagsByParser(parser);
			
			int imglistsize = imglist.size();
			String unrepeat="";
			for (int j = 0; j < imglistsize; j++) {
				Node tag = imglist.elementAt(j);
				if(tag instanceof ImageTag){
					ImageTag it = (ImageTag) tag;			
					String imgUrl=filters.isPageImage(it) ;//imgUrl为空或者为一个有效的版面图片链接
					// unrepeat joins every downloaded URL into one string, so a contains test
					// skips any URL already handled.
					if(imgUrl!=null&&!unrepeat.contains(imgUrl)){
						// The first two characters of Folder are dropped from the stored local
						// path.
						routeOfPageImage= Folder.substring(2,Folder.length())+"/"+filters.getImgName(imgUrl);
						news.setPageImageLocal(routeOfPageImage);
						if(urlOfPdf!=null){
							// The PDF folder mirrors the image folder, with "/imagepage/" swapped
							// for "/bzpdf/".
							pdfFolderString=Folder.replace("/imagepage/", "/bzpdf/");
							routeOfPagePdf=pdfFolderString.substring(2,pdfFolderString.length())+"/"+filters.getImgName(urlOfPdf);
							news.setPagePdfLocal(routeOfPagePdf);
							news.setUrlOfPdf(urlOfPdf);
							System.out.println("下载版面pdf："+urlOfPdf+" 中......");
							int pdfi = ucpdf.getSaveImage(urlOfPdf, pdfFolderString	, filters.getImgName(urlOfPdf));
							// A negative result from getSaveImage is only printed; the local PDF
							// path has already been set on news.
							if (pdfi<0) {
								System.out.println("版面pdf下载不下来："+pdfi+":"+urlOfPdf+":"+pdfFolderString+":"+filters.getImgName(urlOfPdf));
							}
						}else {
							news.setPagePdfLocal(null);
						}
						
						System.out.println("下载版面图片："+imgUrl+" 中......");
						
						int i=uc.getSaveImage(imgUrl, Folder, filters.getImgName(imgUrl));
						news.setPageImageNet(imgUrl);
						if (i<0) {
							System.out.println("版面图片下载不下来："+i+":"+imgUrl+":"+Folder+":"+filters.getImgName(imgUrl));
						}
						unrepeat +=imgUrl;
					}
				}
			}
			String noRepeatUrl="";
			int listsize = list.size();
			for (int i = 0; i < listsize; i++) {
				LinkTag link =(LinkTag) list.elementAt(i);
				// A non-null result carries the article's website and title; endy is passed along
				// with the link.
				News n = filters.isContentLink(link,news, endy);
				if (n != null) {
					if(!noRepeatUrl.contains(n.getWebSite())){
						news.setWebSite(n.getWebSite());
						news.setTitle(n.getTitle());
						noRepeatUrl+=n.getWebSite();
						
						// Each call clones news, so later changes to website and title do not
						// touch articles already handled.
						this.getContentByParser(news);//获取文本内容
					}
					
				}
			}
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println("无法从此连接获取到任何信息："+e.getMessage()+":"+url);
			// Returning here skips the "downloaded" status update below.
			return;
		}
		java.util.Date dateEnd = new java.util.Date();
		// This runs once for each page, so the stop time and flag stored last are those from the
		// final page handled.
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}



	private void getContentByParser(News newsIn) {
		News news = null;	//用来克隆，以免影响原model
		try {
			news = newsIn.clone();
		} catch (CloneNotSupportedException cloneEx) {
			cloneEx.printStackTrace();
		}
		
		// Clears the last-image URL that came from the page template.
		news.setUrlOflastImage(null);
		urlconnector uc = new urlconnector(ecoding);
		List listOfImageNum = new ArrayList();// 图片编号
		int imgSum=0;
		String Folder = dni.getNewspaperconfig().getImageLujingMoban().replace("{date}", news.getDate());
		Folder=Folder.replace("{pageNum}", news.getPageNum());
		// For a website ending "/content_1.htm", "{webSite}" becomes "content_1.htm".
		Folder=Folder.replace("{webSite}",news.getWebSite().substring(news.getWebSite().lastIndexOf("/")+1, news.getWebSite().length()));
		// Removes ? * > < | and " from the folder path, since Windows file names cannot contain
		// them.
		Folder=Folder.replaceAll("\\?","").replaceAll("\\*","").replaceAll(">","").replaceAll("<","").replaceAll("\\|","").replaceAll("\\\"","");
		Folder=routerProcesser(Folder);
		// Article images go under "/jt/" rather than "/imagepage/".
		Folder=Folder.replace("/imagepage/", "/jt/");
		// 滤得所有图片
		NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);
		try {
			Parser parser = new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(ecoding);
			// Reading every node loads the whole page, so the lexer's page text is complete for
			// the Page built below.
			parser.extractAllNodesThatMatch(imgFilter);
			
			
			Page p = new Page();
			p.setBasePageUrl(parser.getURL(), ecoding);
			p.setPageStream(parser.getLexer().getPage().getText());
			
			ImgFilter lf=new ImgFilter();
			List list = lf.getAllNoNullLink(p);
			
			
			int listsize = list.size();
			String sameUrlofImage="";
			DeleteWaste dw = new DeleteWaste();
			// The text is taken before the images are saved; image names in it are then rewritten
			// to local paths.
			String newsText=filters.getNewsText2(p.getPageStream(),listOfImageNum);
			for (int i = 0; i < listsize; i++) {
				TagImg imglink = (TagImg)list.get(i);
				String imgUrl=filters.isContentImage(imglink);
				// Skips null results, the page's own image and URLs already saved for this
				// article.
				if (imgUrl!=null && !filters.isSame(news.getPageImageLocal(), imgUrl)&&!sameUrlofImage.contains(imgUrl)) {
					sameUrlofImage+=imgUrl;
					int re =uc.getSaveImage(imgUrl, Folder, filters.getImgName(imgUrl));
					if(re>0){
						String imgLocal =(Folder+"/"+filters.getImgName(imgUrl)).substring(2);
						news.setUrlOflastImage(imgUrl);
						// Only images with a positive download result are put into the text and
						// the image lists.
						newsText=dw.ReplaceImageName(newsText, imgLocal);
						news.addImageLocal(imgLocal);
						news.addImageNet(imgUrl);
						news.setUrlOflastImage(imgUrl);
						imgSum++;
					}
				}
			}
			news.setNewsImageNum(String.valueOf(imgSum));
			news.setNewsText(newsText);
			// An empty text is only logged here; the check below then skips the save.
			if(newsText.trim().equals("")|| newsText == null){
				String msg="获取新闻正文未成功，新闻正文为空："+news.getWebSite();
				dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);
				System.out.println(msg);
			}
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+news.getWebSite());
			System.out.println("从此连接获取新闻正文错误："+e.getMessage()+news.getWebSite());
			return;
		}
		// Text that is exactly "广告" or blank is not stored.
		if (news.getNewsText().trim().equals("广告")||news.getNewsText().trim().equals("")||news.getNewsText().trim()==null) {
			return ;
		}else{
			try {
				//将date中的没有用的/除去
				String dateString= news.getDate().trim().replace("/","").replace("-","");
				// "2010-05-22" becomes "20100522" and then "2010/05/22"; fewer than eight
				// characters make substring throw, and the catch below takes it.
				dateString = dateString.substring(0,4)+"/"+dateString.substring(4,6)+"/"+dateString.substring(6,8);
				news.setDate(dateString);
				news.Convert();
				// Any exception from the save is reported as the article already being in the
				// database.
				dis.save(news, dni.getNewspaperconfig().getTableName().trim());
			}catch (Exception e) {
				System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库...");
			}
		}
	}
	
	
	public DownloadNodeImpl getDni() {
		return dni;
	}
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		// Names the thread "newspapername:date".
		this.setName(dni.getNewspapername()+":"+dni.getNewsDate());
	}
	private String routerProcesser(String url) {

		// "第3版" becomes "3"; only when stripping leaves nothing does each "第" become the current
		// millisecond count.
		String router=url.replace("第", "").replace("版", "");
		if (router==null||router.length()<=0) {
			String time=String.valueOf(System.currentTimeMillis());
			String rou=url.replace("第", time).replace("版", "");
			return rou;
		}
		return router;
	}
	
	
}

/*
 * Downloads one newspaper issue for the date and configuration held in dni. run marks the download
 * as started, detects the encoding of the issue's index page and walks its links to find page
 * entries. getListOfContent saves each page's image and PDF, then follows that page's article
 * links. getContentByParser fetches each article, saves its images, rewrites the text and stores
 * the result through dis. Every step uses the encoding stored in ecoding and the parsing rules in
 * filters.
 */
package com.meldator.newsbak3;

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
import java.util.Date;
import java.util.List;

import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class u4eacu534eu65f6u62a520110308 extends InterfaceOfInfoDowloader {
	/**
	 * Starts as utf-8 but is replaced in run by the detected encoding, which every later parser
	 * and connector uses.
	 */
	private String ecoding = "utf-8";

	private zhaoFilters_jhsb20110308 filters;
	private Tools tools = new Tools();
	public u4eacu534eu65f6u62a520110308() {
		this.filters = new zhaoFilters_jhsb20110308();
	}

	@Override
	public void run() {
		// The filters need the newspaper configuration before any link is tested, so it is set
		// first.
		this.filters.setNc(this.dni.getNewspaperconfig());
		Date d = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(d.toLocaleString());
		// Stores the downloading flag and start time before any network work, so the state is
		// recorded even if parsing later fails.
		this.dns.udpate(this.dni);
		
		// The index URL comes from the configured template, with {linkdate} replaced by the issue
		// date.
		String url = this.dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", this.dni.getNewsDate());
		System.out.println("将要下载："+url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		this.ecoding = de.getEcoding();
		this.dni.setEcoding(this.ecoding);
		
		try {
			Parser parser = new Parser();
			parser.setURL(url);
			parser.setEncoding(this.ecoding);
			tools.getLinkTagsByParser(parser);
			NodeList nodeList = tools.getLinkTagsByParser(parser);

			int nodeListsize = nodeList.size();
			// Links already handled are appended to this string, and a link found inside it is
			// skipped.
			String noRepeatUrl = "";
			PageNode pn = new PageNode();
			News news = new News();
			news.setNewspaperName(this.dni.getNewspaperconfig().getNewspapername());
			news.setDate(this.dni.getNewsDate());
			for (int i = 0; i < nodeListsize; i++) {
				Node tag = (Node) nodeList.elementAt(i);
				LinkTag link = (LinkTag) tag;
				link.getPage().setBaseUrl(url);

				if (!noRepeatUrl.contains(link.getLink())) {
					// 下一个链接可能是本版的pdf，没有下一个时用当前链接
					Node tagPdf=null;
					try {
						// The following link is offered as this page's PDF candidate; for the last
						// link, elementAt throws and the current link is used instead.
						tagPdf=(Node)nodeList.elementAt(i+1);
					} catch (Exception  e) {
						tagPdf=tag;
					} 
					
					
					// isNodeLink returns null for links that are not page entries, so only page
					// links reach the download step.
					pn = this.filters.isNodeLink(link, (LinkTag)tagPdf);
					if (pn != null) {
						// All whitespace is removed from the page name and number before they go
						// into paths and records.
						news.setNewsPageName(pn.getPageName().replaceAll("\\s*",""));
						news.setPageNum(pn.getPageNum().replaceAll("\\s*",""));
						
						getListOfContent(pn.getUrl(), news,pn.getPdfurl());
						noRepeatUrl = noRepeatUrl + link.getLink();
					}
				}
			}
		} catch (ParserException e) {
			this.dni.setDownloadlog(this.dni.getDownloadlog() + "#"
					+ e.getMessage() + url);
			System.out.println(url + ":页面不存在" + ":" + e.getMessage());
			return;
		}
		

	}

	
	
	
	
	
	/**
	 * Works on a clone of the shared News, so page fields set here do not carry over to the
	 * caller's object or to other pages.
	 */
	private void getListOfContent(String url, News news1, String urlOfPdf) {
		News news = null;
		
		try {
			news = (News) news1.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}// 连接对象
		urlconnector  uc=new urlconnector();
		urlconnector  ucpdf=new urlconnector();
		
		String Folder = this.dni.getNewspaperconfig().getImageLujingMoban();
					   
		
		// At page level, the whole {pageNum}/{webSite} pair becomes just the cleaned page number,
		// because no article is known yet.
		Folder =Folder.replace("{date}", this.dni.getNewsDate()).replace("{pageNum}/{webSite}", pathSegment(news.getPageNum()));
		Folder=routerProcesser(Folder);
		
		
		String routeOfPageImage = "";
		String routeOfPagePdf = "";
		String pdfFolderString="";
		Parser parser = new Parser();
		try {
			parser.setURL(url);
			parser.setEncoding(this.ecoding);
			tools.getImageTagByParser(parser);
			NodeList imglist = tools.getImageTagByParser(parser);
			NodeList list = tools.getLinkTagsByParser(parser);

			int imglistsize = imglist.size();

			String unrepeat = "";

			for (int j = 0; j < imglistsize; j++) {

				Node tag = (Node) imglist.elementAt(j);

				if (tag instanceof ImageTag) {
					ImageTag it = (ImageTag) tag;
					it.getPage().setBaseUrl(url);
					String imgUrl = this.filters.isPageImage(it);
					if (imgUrl != null && !unrepeat.contains(imgUrl)) {
						
						// The stored route is the folder without its first two characters,
						// followed by the image name given by the filters.
						routeOfPageImage = Folder.substring(2,Folder.length())+"/"+ this.filters.getImgName(imgUrl);
						news.setPageImageLocal(routeOfPageImage);
						//下载PDF--------------------------
						if (urlOfPdf!=null) {
							// PDFs go to a sibling folder with /imagepage/ replaced by /bzpdf/.
							pdfFolderString=Folder.replace("/imagepage/", "/bzpdf/");
							routeOfPagePdf = pdfFolderString.substring(2,pdfFolderString.length())+"/"+ this.filters.getImgName(urlOfPdf);
							news.setPagePdfLocal(routeOfPagePdf);
							news.setUrlOfPdf(urlOfPdf);
							System.out.println("下载版面pdf："+ urlOfPdf+" 中......");
							int pdfi=ucpdf.getSaveImage(urlOfPdf, pdfFolderString,
									this.filters.getImgName(urlOfPdf));
							// getSaveImage reports failure with a negative value; the failure is
							// only printed and processing continues.
							if (pdfi<0) {
								System.out.println("版面pdf下载不下来："+pdfi+":"+ urlOfPdf+":"+pdfFolderString+":"+this.filters.getImgName(urlOfPdf));
							}
						}else{ news.setPagePdfLocal(null); }
	
						//下载图片
						System.out.println("下载版面图片："+ imgUrl+" 中......");
						int i=uc.getSaveImage(imgUrl, Folder,
								this.filters.getImgName(imgUrl));
						news.setPageImageNet(imgUrl);
						if (i<0) {
							System.out.println("版面图片下载不下来："+i+":"+ imgUrl+":"+Folder+":"+this.filters.getImgName(imgUrl));
						}
						unrepeat = unrepeat + imgUrl;
					}
				}
			}
			String noRepeatUrl = "";
			int listsize = list.size();
			for (int i = 0; i < listsize; i++) {
				LinkTag link = (LinkTag) list.elementAt(i);
				// isContentLink returns null for non-article links; otherwise its website and
				// title are copied onto this page's News before the article is fetched.
				News n = this.filters.isContentLink(link, news);
				if (n != null && !noRepeatUrl.contains(n.getWebSite())) {
					news.setWebSite(n.getWebSite());
					news.setTitle(n.getTitle());
					
					noRepeatUrl = noRepeatUrl + n.getWebSite();
					getContentByParser(news);
				}
			}
		} catch (ParserException e) {
			this.dni.setDownloadlog(this.dni.getDownloadlog() + "#"
					+ e.getMessage() + url);
			System.out.println("无法从此连接获取到任何信息："+e.getMessage()+":"+url);
			return;
		}
		// Reached after each page that parses, so the stop time and downloaded flag are rewritten
		// once per page.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		this.dns.udpate(this.dni);
	}

	
	
	/**
	 * 从新闻网址获取正文和图片并保存
	 * @param newsq
	 */
	private void getContentByParser(News newsq) {
		// Cloned so that per-article fields such as images and text start from the page's values
		// and do not leak between articles.
		News news = null;
		try {
			news = (News) newsq.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		
		//清空上个版的缩略图网址 
		news.setUrlOflastImage(null);
		urlconnector uc = new urlconnector(this.ecoding);
		List listOfImageNum = new ArrayList();
		int imgSum=0;
		
		String Folder = this.dni.getNewspaperconfig().getImageLujingMoban().replace("{date}",this.dni.getNewsDate());
		Folder = Folder.replace("{pageNum}", pathSegment(news.getPageNum()));
		// Only the part of the article URL after its last slash becomes the {webSite} folder
		// segment.
		Folder = Folder.replace("{webSite}",pathSegment(news.getWebSite().substring(news.getWebSite().lastIndexOf("/")+1, news.getWebSite().length())));
		// Removes the characters ? * > < | and " so the path is valid as a directory name.
		Folder = Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(">", "").replaceAll("<", "").replaceAll("\\|", "").replaceAll("\\\"", "");
		Folder = this.routerProcesser(Folder);
		//正文图片存放到单独的目录
		Folder = Folder.replace("/imagepage/", "/jt/");
		news.setImageLocal("");//清空上次的记录
		
		NodeClassFilter imgFilter=new NodeClassFilter(ImageTag.class);
		
		Parser parser;
		try {
			parser = new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(this.ecoding);
			// Parsing the whole page loads its text into the lexer, which the Page built below
			// reads.
			parser.extractAllNodesThatMatch(imgFilter);
			
			Page p =new Page();
			p.setBasePageUrl(parser.getURL(), this.ecoding);
			p.setPageStream(parser.getLexer().getPage().getText());
			ImgFilter lf = new ImgFilter();
			List list = lf.getAllNoNullLink(p);
			int listsize = list.size();
			/*同一个正文图片网址避免重复下载*/
			String sameUrlofImage = "";
			DeleteWaste dw = new DeleteWaste();
			news.setAuthor(this.filters.getAuthor(p.getPageStream()));
			//新闻标题中添加副标题
			news.setTitle(news.getTitle()+"    "+this.filters.getFuTitle(p.getPageStream()));
			//获取正文
			String newsText = this.filters.getNewsText2(p.getPageStream(), listOfImageNum);				
			for (int i = 0; i < listsize; i++) {
					TagImg imglink = (TagImg) list.get(i);
					
					String imgUrl=this.filters.isContentImage(imglink);
			
					//过滤掉重复，包括版面图片
					if (imgUrl!=null&&!this.filters.isSame(news.getPageImageLocal(), imgUrl)&&!sameUrlofImage.contains(imgUrl)) {
						sameUrlofImage = sameUrlofImage + imgUrl;
						//下载图片
						
						int re=uc.getSaveImage(imgUrl, Folder,this.filters.getImgName(imgUrl));
						// Only a positive result from getSaveImage counts as saved; only then is
						// the text rewritten and imgSum increased.
						if (re>0) {
							/*下载图片的本地路径*/
							String imgLocal=(Folder+"/"+this.filters.getImgName(imgUrl)).substring(2);
							newsText=dw.ReplaceImageName(newsText, imgLocal);
							news.addImageLocal(imgLocal);
							news.addImageNet(imgUrl);
							news.setUrlOflastImage(imgUrl);
							imgSum++;
						}
					}


			}
			news.setNewsImageNum(String.valueOf(imgSum));
			//总体覆盖新闻正文
			news.addNewsText(dw.DeleteScript2(newsText));
			
			if (newsText.trim().equals("")||newsText==null) {
				String msg="获取新闻正文未成功，新闻正文为空："+news.getWebSite();
				this.dni.setDownloadlog(this.dni.getDownloadlog() + "#"
						+msg);
				System.out.println(msg);
			}
			
		} catch (ParserException e) {
			this.dni.setDownloadlog(this.dni.getDownloadlog() + "#"
					+ e.getMessage() + news.getWebSite());
			System.out.println("从此连接获取新闻正文错误："+e.getMessage() + news.getWebSite());
			return;
		}
		// Articles whose text is empty or equals the fixed marker word are not stored.
		if (news.getNewsText().trim().equals("广告")|| news.getNewsText().trim().equals("")||news.getNewsText().trim()==null) {
			return;
		}
		try {
			
			String dateString=news.getDate().trim().replace("/","").replace("-","");
			// Turns the digits into slash-separated form; for example, an eight-digit value
			// ABCDEFGH becomes ABCD/EF/GH.
			dateString=dateString.substring(0, 4)+"/"+dateString.substring(4, 6)+"/"+dateString.substring(6, 8);
			news.setDate(dateString);
			news.Convert();
			this.dis.save(news,this.dni.getNewspaperconfig().getTableName().trim());
		} catch (Exception e) {
			
			e.printStackTrace();
			System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库...");
			return;
		}
	}

	
	
	/**
	 * @return Returns the dni.
	 */
	@Override
	public DownloadNodeImpl getDni() {
		return dni;
	}

	/**
	 * @param dni The dni to set.
	 */
	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		// Names the instance after the newspaper name and issue date, which identifies the
		// download in output.
		this.setName(dni.getNewspapername()+":"+dni.getNewsDate());
	}
	
	
	/**
	 * Makes a value safe to use as one path segment by removing / and \; a result of . or ..
	 * becomes empty (for example, ../ gives ""), and null is passed through.
	 */
	private String pathSegment(String name){
		if (name == null) {
			return name;
		}
		String segment = name.replace("/", "").replace("\\", "");
		if (segment.equals(".") || segment.equals("..")) {
			return "";
		}
		return segment;
	}
	
	/**
	 * Removes the characters 第 and 版 from the path; if that leaves nothing, 第 is instead replaced
	 * with the current time in milliseconds.
	 */
	private String routerProcesser(String url){
		String  router=url.replace("第", "").replace("版", "");
		if (router!=null&&router.length()>0) {
			return router;
		}
		String a=String.valueOf(System.currentTimeMillis());
		String rou=url.replace("第", a).replace("版", "");
		
		return rou;
	}
	
	
	
}

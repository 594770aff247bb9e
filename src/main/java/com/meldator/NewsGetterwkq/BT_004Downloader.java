/*
 * Downloads one day's issue of a configured newspaper: run reads the listing page, the filters
 * pick out page links and their paired PDF links, and each page goes to getListOfContent.
 * getListOfContent saves the page image and PDF, then hands each matching article to
 * getContentByParser. That method fetches the article, extracts author, subtitle and text, saves
 * the content images and stores the result through dis. The methods share dni, which must be set
 * through setDni before run, and the encoding detected once in run. The download node's flag,
 * times and log are updated on it as work proceeds.
 */
package com.meldator.NewsGetterwkq;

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

public class BT_004Downloader extends InterfaceOfInfoDowloader{
	/**
	 * Filter rules come from the newspaper config, so setNc must run before any filter call in
	 * run.
	 */
	private BT_004DownloaderzhaoFilters filters;
	/**
	 * Set from the detected encoding in run and reused by every later Parser and by the article
	 * image connector.
	 */
	private String ecoding = "utf-8";
	private Tools tools = new Tools();
		
	public BT_004Downloader() {
		filters = new BT_004DownloaderzhaoFilters();
	}	
	
	//获取文章内容的列表
	@Override
	public void run(){
		// Later steps read dni without checks, so it must already be set through setDni.
		filters.setNc(dni.getNewspaperconfig());
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		//默认URL添加日期处理
		String url = dni.getNewspaperconfig().getPageUrlfront()
		.replace("{linkdate}", dni.getNewsDate());			
		System.out.println("将要下载：" + url);					
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		// The encoding is detected once from the listing page and assumed to hold for page and
		// article pages too.
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);
		try {
			Parser parser = new Parser();
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList nodeList = tools.getLinkTagsByParser(parser);
			int nodeListsize = nodeList.size(); // 版面列表			
			// URLs of handled pages are joined into one string and checked with contains, so a
			// link whose URL appears anywhere inside it is also skipped.
			String noRepeatUrl = "";
			PageNode pn = new PageNode();
			// Only newspaper name and date are set here; each page gets its own copy in
			// getListOfContent, so page values on this object are overwritten each time.
			News news = new News();//创建并设置基本信息：不变的信息
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());
			for (int i = 0; i < nodeListsize; i++) {
				Node tag = nodeList.elementAt(i);
				LinkTag link = (LinkTag) tag;
				if (!noRepeatUrl.contains(link.getLink())) {
					Node tagPdf = null;
					try {
						// The following link is offered as the page's PDF candidate; if fetching
						// it throws, the link itself is passed instead.
						tagPdf = nodeList.elementAt(i + 1);
					} catch (Exception e) {
						tagPdf = link;
					}
					pn = filters.isNodeLink(link, (LinkTag) tagPdf);
					if (pn != null) {
						news.setNewsPageName(pn.getPageName());// 设置版面名和版面图片
						news.setPageNum(pn.getPageNum());
						//获取版面对应的新闻，并下载版面图片和PDF
						getListOfContent(pn.getUrl(), news,pn.getPdfurl());
						noRepeatUrl += link.getLink();
					}
				}
			}						
		} catch (ParserException e) {
			// The error message and URL are appended after "#"; the flag is not changed to
			// "downloaded" on this path.
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println(url + ":页面不存在" + ":"
					+ e.getMessage());
			return;
		}  
	}
	
	//根据版面次、版面名、图片路径
	private void getListOfContent(String url, News original,String urlOfPdf) {
		News news = null;
		try {
			// The page works on a clone so the shared template in run stays unchanged; if cloning
			// fails, news stays null and the next use of it throws.
			news = original.clone();
		} catch (CloneNotSupportedException ex) {
			ex.printStackTrace();
		}
		urlconnector uc = new urlconnector();//用于下载版面缩略图		
		urlconnector ucpdf = new urlconnector();//用于下载PDF		
		//处理图片保存路径
		String Folder = dni.getNewspaperconfig().getImageLujingMoban();
		// Page-level files need no article folder, so the whole "{pageNum}/{webSite}" part becomes
		// the page number only.
		Folder = Folder.replace("{date}", dni.getNewsDate())
				  .replace("{pageNum}/{webSite}", pathSegment(news.getPageNum()));

		Folder = routerProcesser(Folder);
		String routeOfPageImage = "";
		String routeOfPagePdf = "";
		String pdfFolderString = "";
		//获取页面版面新闻内容
		Parser parser = new Parser();
		try {
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList imglist = tools.getImageTagByParser(parser);
			NodeList list = tools.getLinkTagsByParser(parser);
			int imglistsize = imglist.size();
			// 防止页面元素重复下载
			String unrepeat = "";
			// 过滤出改页面新闻的图片
			for (int j = 0; j < imglistsize; j++) {
				Node tag = imglist.elementAt(j);
				if (tag instanceof ImageTag) {
					ImageTag imageTag = (ImageTag) tag;
					String imgUrl = filters.isPageImage(imageTag);
					if (imgUrl != null && !unrepeat.contains(imgUrl)) {
						// 页面图片下载
						routeOfPageImage = Folder.substring(2, Folder.length())+
								"/"+ pathSegment(filters.getImgName(imgUrl));

						news.setPageImageLocal(routeOfPageImage);
						
						//设置pagePdfLocal
						if(urlOfPdf != null){
							//设置pdf保存目录
							pdfFolderString = Folder.replace("/imagepage/", "/bzpdf/");							
							routeOfPagePdf = pdfFolderString.substring(2, pdfFolderString.length())+
								"/"+ pathSegment(filters.getImgName(urlOfPdf));
							news.setPagePdfLocal(routeOfPagePdf);
							news.setUrlOfPdf(urlOfPdf);
							System.out.println("下载版面pdf："
									+ urlOfPdf
									+ " 中......");
							// 版面导航pdf下载
							int pdfi = ucpdf.getSaveImage(urlOfPdf, pdfFolderString,
									pathSegment(filters.getImgName(urlOfPdf)));
							// A negative result is only printed; the local PDF path set above is
							// kept either way.
							if ( pdfi < 0) {
								System.out
										.println("版面pdf下载不下来："
												+ pdfi + ":"
												+ urlOfPdf
												+ ":" + pdfFolderString
												+ ":"
												+ filters.getImgName(urlOfPdf));
							}						
						}else{
							news.setPagePdfLocal(null);
						}						
						
						System.out.println("下载版面图片："
								+ imgUrl
								+ " 中......");
						// 版面图片下载
						int i = uc.getSaveImage(imgUrl, Folder,
								pathSegment(filters.getImgName(imgUrl)));
						news.setPageImageNet(imgUrl);
						if ( i < 0) {
							System.out
									.println("版面图片下载不下来："
											+ i + ":"
											+ imgUrl
											+ ":" + Folder
											+ ":"
											+ filters.getImgName(imgUrl));
						}
						// Image URLs are joined like noRepeatUrl, so any URL already contained in
						// the string is not downloaded again.
						unrepeat += imgUrl;
					}

				}
			}
			// 防止页面元素重复下载
			String noRepeatUrl = "";
			int listsize = list.size();
			// 过滤出改页面新闻的链接
			for (int i = 0; i < listsize; i++) {
				LinkTag link = (LinkTag) list.elementAt(i);
				// The filter is given the page's news object and returns a match whose site and
				// title are copied in before the article is fetched.
				News matched = filters.isContentLink(link, news);
				// 新闻内容
				if (matched != null
						&& !noRepeatUrl.contains(matched
								.getWebSite())) {
					news.setWebSite(matched.getWebSite());
					news.setTitle(matched.getTitle());
					noRepeatUrl += matched.getWebSite();
					// The same page object is reused for every article, and getContentByParser
					// clones it, so changes made there never come back here.
					getContentByParser(news);
				}
			}
		}catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println("无法从此连接获取到任何信息："
					+ e.getMessage()+ ":" + url);
			return;
		}				
		// This runs after each page that parses without error, so the stop time and flag on dni
		// end up reflecting the last page finished.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

	// 内容阅读过滤器新闻内容为1行1段的版面
	private void getContentByParser(News newsItem) {
		News news = null;
		try {
			news = newsItem.clone();
		} catch (CloneNotSupportedException ex) {
			ex.printStackTrace();
		}

		// The clone may hold the last image of a previous article, so it is cleared before this
		// article's images are counted.
		news.setUrlOflastImage(null);
		urlconnector uc = new urlconnector(ecoding);
		List listOfImageNum = new ArrayList();
		int imgSum = 0;
		// 保存图片的文件夹
		String Folder  = dni.getNewspaperconfig()
				.getImageLujingMoban().replace("{date}",
						dni.getNewsDate());
		Folder = Folder.replace("{pageNum}", pathSegment(news.getPageNum()));
		// Only the last path segment of the article URL is kept, for example ".../content_12.htm"
		// gives "content_12.htm".
		Folder = Folder.replace("{webSite}",pathSegment(news.getWebSite().substring(news.getWebSite().lastIndexOf("/")+1,news.getWebSite().length())));
		
		// Characters such as ? * < > | and the double quote are removed from the folder path
		// before it is used.
		Folder = Folder.replaceAll("\\?", "")
				.replaceAll("\\*", "").replaceAll(">", "")
				.replaceAll("<", "").replaceAll("\\|", "")
				.replaceAll("\\\"", "");
		Folder = routerProcesser(Folder);
		// Article images go to a folder where "/imagepage/" becomes "/jt/", apart from the page
		// images.
		Folder = Folder.replace("/imagepage/", "/jt/");
		news.setImageLocal("");
		// 提供页面解析所有图片
		NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);
		try {
			Parser parser = new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(ecoding);
			// The matched nodes are discarded; this call only makes the parser read the page so
			// the lexer text below holds its source.
			parser.extractAllNodesThatMatch(imgFilter);
			Page page = new Page();
			page.setBasePageUrl(parser.getURL(), ecoding);
			page.setPageStream(parser.getLexer().getPage().getText());

			ImgFilter linkFilter = new ImgFilter();
			List list = linkFilter.getAllNoNullLink(page);
			int listsize = list.size();

			String sameUrlofImage = "";
			DeleteWaste dw = new DeleteWaste();
			// 作者和副标题
			news.setAuthor(filters.getAuthor(page.getPageStream()));
			
			
			// The subtitle is appended to the title after four spaces.
			news.setTitle(news.getTitle()+"    "+filters.getFuTitle(page.getPageStream()));
			// 内容
			String newsText = filters.getNewsText2(page.getPageStream(),
					listOfImageNum);

			for (int i = 0; i < listsize; i++) {
				TagImg imglink = (TagImg) list.get(i);
				String imgUrl = filters.isContentImage((TagImg) list
						.get(i));
				if (imgUrl != null
						&& !filters.isSame(news.getPageImageLocal(),
								imgUrl)
						&& !sameUrlofImage.contains(imgUrl)) {
					sameUrlofImage += imgUrl;
					// 下载
					int saveResult = uc.getSaveImage(imgUrl,
							Folder,
							pathSegment(filters.getImgName(imgUrl)));
					// Only a positive save result counts: the text is updated with the local path,
					// the image is recorded and imgSum grows.
					if (saveResult > 0) {
						String imgLocal = (Folder + "/" + pathSegment(filters
								.getImgName(imgUrl))).substring(2);
						newsText = dw.ReplaceImageName(newsText,
								imgLocal);
						news.addImageLocal(imgLocal);
						news.addImageNet(imgUrl);
						news.setUrlOflastImage(imgUrl);
						imgSum++;
					}
				}
			}

			
			news.setNewsImageNum( String.valueOf(imgSum));
			news.addNewsText(dw.DeleteScript2(newsText));
			if( newsText.trim().equals("") || newsText==null){
				String msg ="获取新闻正文未成功，新闻正文为空："+news.getWebSite();
				dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);
				System.out
				.println(msg);
			}
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+news.getWebSite());
			System.out
					.println("从此连接获取新闻正文错误："
							+ e.getMessage()
							+ news.getWebSite());
			return;
		}
		// Articles whose text is blank or exactly "广告" are dropped without saving.
		if (news.getNewsText().trim().equals("广告")
		|| news.getNewsText().trim().equals("")
		|| news.getNewsText().trim() == null) {
				return;
		}
		else {
			try {
				// 日期处理成2011/01/09格式
				String dateString = news.getDate().trim().replace("/",
						"").replace("-", "");
				dateString = dateString.substring(0, 4) + "/"
						+ dateString.substring(4, 6) + "/"
						+ dateString.substring(6, 8);
				news.setDate( dateString);
				news.Convert();
				dis.save(news, dni.getNewspaperconfig()
						.getTableName().trim());
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("数据库中已经存在"
						+ news.getWebSite()
						+ " 不再插入数据库...");
				return;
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
		// The name takes the form "newspaper:date" from the new node.
		this.setName(dni.getNewspapername()+":"+dni.getNewsDate());
	}

	// //////////////////////辅助方法///////////////////////
	private String routerProcesser(String url){
		// "第" and "版" are removed from the path; if nothing is left, a fallback path is built with
		// the current millisecond time in place of "第".
		String router = url.replace("第", "").replace("版", "");
		if( router != null && router.length()>0){
			return router;
		}
		String timestamp = String.valueOf(System.currentTimeMillis());
		String rou = url.replace("第",timestamp).replace("版", "");
		return rou;
	}

	// 将取自网页的名称限定为单级目录或文件名
	private String pathSegment(String name) {
		if (name == null) {
			return null;
		}
		// Separators and ".." are removed so a name from the web stays one path segment, for
		// example "../a/b.jpg" becomes "ab.jpg".
		return name.replace("/", "").replace("\\", "").replace("..", "");
	}
}

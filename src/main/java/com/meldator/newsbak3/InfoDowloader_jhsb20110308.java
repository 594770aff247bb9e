/*
 * Runs the download thread for one newspaper issue by walking three levels: the issue's page list,
 * each page, and each article. run marks the node downloading, detects the encoding and offers
 * each link, paired with the link after it, to the site filters to find page entries.
 * getListOfContent clones a template News per page, saves the page image and any PDF, then passes
 * each new article link to getContentByParser. That method clones again, saves content images into
 * a jt folder, extracts author, subtitle and text, normalises the date and saves the article to
 * the configured table. Parser failures are appended to the node's download log.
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

public class InfoDowloader_jhsb20110308 extends InterfaceOfInfoDowloader {
	
	private String ecoding = "utf-8";
	/**
	 * Site-specific matching rules; they get the newspaper config at the start of run.
	 */
	private zhaoFilters_jhsb20110308 filters;
	
	
	public InfoDowloader_jhsb20110308() {
		filters = new zhaoFilters_jhsb20110308();
	}

	private Tools tools = new Tools();
	
	@Override
	public void run() {
		filters.setNc(dni.getNewspaperconfig());
		//下载线程开始
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		//取得日报的网址，并且进行相应的替换
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate());
		System.out.println("将要下载："+url);

		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		this.ecoding = de.getEcoding();
		dni.setEcoding(ecoding);//设置编码


		try {
			
			Parser parser = new Parser();
			parser.setURL(url);
			parser.setEncoding(ecoding);
			tools.getLinkTagsByParser(parser);
			NodeList nodeList = tools.getLinkTagsByParser(parser);
			int nodeListsize = nodeList.size();
			
			// Handled page URLs are appended here and checked with contains, so any link whose URL
			// occurs inside this text is skipped.
			String noRepeatUrl = "";
			
			// One News acts as the template for all pages; its page name and number are
			// overwritten for each page and getListOfContent clones it.
			PageNode pn = new PageNode();
			News news = new News();
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());
			for (int i = 0; i < nodeListsize;i++) {
				Node tag = nodeList.elementAt(i);
				LinkTag link = (LinkTag)tag;
				link.getPage().setBaseUrl(url);//设置基url
				if (!noRepeatUrl.contains(link.getLink())) {
					Node tagPdf = null;
					// The next link is offered to the filter as the possible PDF link; for the
					// last link it is paired with itself.
					try {
						tagPdf = nodeList.elementAt(i+1);//如果这一句出异常了，说明这是最后的一个元素
					} catch (Exception e) {
						tagPdf = link;
					}
					
					
					// Returns null for links that are not page entries, otherwise the page name,
					// number, page URL and PDF URL.
					pn = filters.isNodeLink(link, (LinkTag)tagPdf);
					if (pn != null) {					
						//设置新闻属性对公共属性信息
						news.setNewsPageName(pn.getPageName());
						news.setPageNum(pn.getPageNum());
						getListOfContent(pn.getUrl(),news,pn.getPdfurl());
						noRepeatUrl += link.getLink();
					}
				}
			}
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println(url+":页面不存在"+":"+e.getMessage());
		} 
		
		
	}
	
	/**
	 * 得到内容
	 * @param url 这一版的超链接
	 * @param baseNews news对象模板
	 */
	private void getListOfContent(String url,News baseNews,String urlOfPdf){
		News news = null;
		try {
			// Cloning keeps per-page values out of the template shared across pages.
			news = baseNews.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}//每一版新闻属性值不重复
		urlconnector uc = new urlconnector();
		urlconnector ucpdf = new urlconnector();
		
		String Folder = dni.getNewspaperconfig().getImageLujingMoban();
		// At page level the whole {pageNum}/{webSite} segment becomes the page number, and
		// routerProcesser then strips 第 and 版.
		Folder = Folder.replace("{date}", dni.getNewsDate()).replace("{pageNum}/{webSite}", news.getPageNum());
		Folder = routerProcesser(Folder);
		
		String routeOfPageImage = "";
		String routeOfPagePdf = "";
		String pdfFolderString = "";
		

		Parser parser = new Parser();
		try {
			parser.setURL(url);
			parser.setEncoding(ecoding);
			tools.getImageTagByParser(parser);
			NodeList imglist = tools.getImageTagByParser(parser);
			NodeList list = tools.getLinkTagsByParser(parser);
			int imglistsize = imglist.size();
			String unrepeat = "";
			/*得到所有的图片对元素*/
			for (int j = 0; j < imglistsize; j++) {
				Node tag = imglist.elementAt(j);
				if (tag instanceof ImageTag) {
					ImageTag it = (ImageTag) tag;
					it.getPage().setBaseUrl(url);
					String imgUrl = filters.isPageImage(it);
					if (imgUrl != null && !unrepeat.contains(imgUrl)) {
						
						// The first two characters of the folder are dropped: a folder of ./img/p1
						// gives img/p1/ followed by the image name.
						routeOfPageImage = Folder.substring(2, Folder.length())+"/"+filters.getImgName(imgUrl);
						news.setPageImageLocal(routeOfPageImage);
						
						if (urlOfPdf != null) {
							// The PDF goes to the same path with /imagepage/ swapped for /bzpdf/.
							pdfFolderString = Folder.replace("/imagepage/", "/bzpdf/");
							routeOfPagePdf = pdfFolderString.substring(2, pdfFolderString.length())+"/"+filters.getImgName(urlOfPdf);
							news.setPagePdfLocal(routeOfPagePdf);
							news.setUrlOfPdf(urlOfPdf);
							
							System.out.println("下载版面pdf："+urlOfPdf+" 中......");
							int pdfi = ucpdf.getSaveImage(urlOfPdf, pdfFolderString, filters.getImgName(urlOfPdf));
							// A negative result means the save failed; only a message is printed
							// and processing goes on.
							if (pdfi < 0) {
								System.out.println("版面pdf下载不下来："+pdfi+":"+urlOfPdf+":"+pdfFolderString+":"+filters.getImgName(urlOfPdf));
							}
						} else {
							news.setPagePdfLocal(null);
						}


						System.out.println("下载版面图片："+imgUrl+" 中......");
						int i = uc.getSaveImage(imgUrl, Folder, filters.getImgName(imgUrl));
						news.setPageImageNet(imgUrl);
						if (i < 0) {
							System.out.println("版面图片下载不下来："+i+":"+imgUrl+":"+Folder+":"+filters.getImgName(imgUrl));
						}
						// Each image URL is handled once; if several page images match, the later
						// one's local path and net URL replace the earlier ones on news.
						unrepeat += imgUrl;
					}
					
					
				}
				
			}
			
			String noRepeatUrl = "";
			int listsize = list.size();
			for (int i = 0; i < listsize; i++) {
				LinkTag link = (LinkTag) list.elementAt(i);
				//通过比较获取到的新闻的地址和图片的名称的标记来判断是否是正确的新闻的内容的连接
				News n = filters.isContentLink(link, news);
				if (n != null) {
					// Article links already processed are skipped by the same substring check as
					// in run; each new one is written into the page News before getContentByParser
					// clones it.
					if (!noRepeatUrl.contains(n.getWebSite())) {
						//设置新闻属性值
						news.setWebSite(n.getWebSite());
						news.setTitle(n.getTitle());
						noRepeatUrl += n.getWebSite();
						getContentByParser(news);
					}
				}
				
			}
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println("无法从此连接获取到任何信息："+e.getMessage()+":"+url);
			return;
		}

		//下载线程结束
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);

	}
	
	
	private void getContentByParser(News baseNews){
		
		
		News news = null;
		try {
			news = baseNews.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}//每一版新闻属性值不重复
		
		// Cleared so a last-image value left on the template does not carry over.
		news.setUrlOflastImage(null);
		urlconnector uc = new urlconnector(ecoding);
		List listOfImageNum = new ArrayList();
		int imgSum = 0;
		
		String Folder = dni.getNewspaperconfig().getImageLujingMoban().replace("{date}", dni.getNewsDate());
		Folder = Folder.replace("{pageNum}", news.getPageNum());
		// The {webSite} segment is the article URL after its last slash: a URL ending in
		// /content_1.htm gives content_1.htm.
		Folder = Folder.replace("{webSite}", news.getWebSite().substring(news.getWebSite().lastIndexOf("/")+1, news.getWebSite().length()));
		// Removes ? * > < | and double quotes, which Windows does not allow in file names.
		Folder = Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(">", "").replaceAll("<", "").replaceAll("\\|", "").replaceAll("\\\"", "");
		Folder = routerProcesser(Folder);
		// Content images go under jt instead of imagepage.
		Folder = Folder.replace("/imagepage/", "/jt/");//保存图片的文件最后加上

		news.setImageLocal("");//初始化看图路径
		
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
			/*取得作者和副标题*/
			news.setAuthor(filters.getAuthor(p.getPageStream()));
			news.setTitle(news.getTitle() + "    " + filters.getFuTitle(p.getPageStream()));
			/*这里取新闻正文，新闻正文中还包含图像引用内容*/
			String newsText = filters.getNewsText2(p.getPageStream(),listOfImageNum);
			for (int i = 0; i < listsize; i++) {
				TagImg imglink = (TagImg) list.get(i);
				String imgUrl = filters.isContentImage(imglink);
				// Images the filter rejects, or that match the page image, are skipped.
				if (imgUrl != null && !filters.isSame(news.getPageImageLocal(), imgUrl)) {
					if (!sameUrlofImage.contains(imgUrl)) {
						sameUrlofImage += imgUrl;
						int re = uc.getSaveImage(imgUrl, Folder, filters.getImgName(imgUrl));
						if (re > 0) {//保存成功才有效，这张图片是存在的
							String imgLocal = (Folder+"/"+filters.getImgName(imgUrl)).substring(2);
							
							newsText = dw.ReplaceImageName(newsText, imgLocal);//替换正文中内容
							
							//下面的顺序非常的重要不可以随便的更改，因为这样设置图片的数目才是正确的
							news.addImageLocal(imgLocal);
							news.addImageNet(imgUrl);
							news.setUrlOflastImage(imgUrl);
							imgSum++;
						}
						
					}
				}
			}
			// imgSum counts only images that were saved, so it can be lower than the number of
			// candidate images.
			news.setNewsImageNum(String.valueOf(imgSum));

			/*保存获取到的新闻正文*/
			news.addNewsText(dw.DeleteScript2(newsText));//删除脚本内容

			if (newsText.trim().equals("") || newsText == null) {
				String msg = "获取新闻正文未成功，新闻正文为空："+news.getWebSite();
				dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);
				System.out.println(msg);
			}
			
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+news.getWebSite());
			System.out.println("从此连接获取新闻正文错误："+e.getMessage()+news.getWebSite());
			return;
		}
		
		
		//正文为空或为广告的新闻不插入数据库
		if (news.getNewsText().trim().equals("广告") || news.getNewsText().trim().equals("") || news.getNewsText().trim() == null) {
			return;
		}
		
		try {
			//将日期统一设置到‘yyyy/mm/dd’这样的模式下
			String dateString = news.getDate().trim().replace("/", "").replace("-", "");
			dateString = dateString.substring(0,4)+"/"+dateString.substring(4,6)+"/"+dateString.substring(6,8);
			news.setDate(dateString);
			news.Convert();
			// Any exception from conversion or saving is reported as the article already being in
			// the database.
			dis.save(news, dni.getNewspaperconfig().getTableName().trim());
		} catch (Exception e) {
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
		// The thread is named after the newspaper and date, e.g. name:2011-03-08.
		this.setName(dni.getNewspapername()+":"+dni.getNewsDate());
	}
	
	
	/**
	 * 处理路由文件路径问题
	 * @param url路由
	 * @return 处理过的有路由
	 */
	private String routerProcesser(String url){
		// Every 第 and 版 is removed from the path. The timestamp branch runs only when that leaves
		// an empty string, that is, when the path held nothing but those characters; then each 第
		// is replaced by the current milliseconds.
		String router = url.replace("第", "").replace("版", "");
		if (router == null || router.length() <= 0) {
			String timestamp = String.valueOf(System.currentTimeMillis());
			String rou = url.replace("第", timestamp).replace("版", "");
			return rou;
		} else {
			return router;
		}
	}
}

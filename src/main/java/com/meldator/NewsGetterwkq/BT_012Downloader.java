/*
 * Downloads one newspaper edition for one date and stores each article. run() builds the edition's
 * index URL, detects its encoding and asks the filters which links are page (版面) links.
 * getListOfContent() then saves each page's images and PDF and walks that page's article links,
 * and getContentByParser() fetches each article's text and images and saves it through dis. The
 * inherited dni must be set before run(), because run() and both helpers read its config, date,
 * flag and log. The ecoding field is set once in run() and reused by every later parser on this
 * thread.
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

/*
 * 版面下载器（同时下载版面pdf）
 * */
public class BT_012Downloader extends com.meldator.NewsGetter.InterfaceOfInfoDowloader{
	/**
	 * Starts as utf-8 but run() overwrites it with the detected encoding, so the helpers must only
	 * be called after that.
	 */
	private String ecoding = "utf-8";//网页的编码方式
	private BT_012DownloaderzhaoFilters filters ;
	/*
	 * tools 封装了解析网页需要的工具类方法<br/>
	 *  */
	private Tools tools = new Tools();
	
	public BT_012Downloader(){
		super();
		filters = new BT_012DownloaderzhaoFilters();
	}
	
	
	@Override
	/**
	 * 线程开始运行函数<br/>
	 * 下载网页图片，新闻文本信息和网页上的所有链接网址<br/>
	 */
	public void run() {
		// The filters need the newspaper config before isNodeLink, isPageImage and the other
		// checks can run.
		filters.setNc(dni.getNewspaperconfig());

		Date date = new Date();//刷新线程状态
		// The flag and start time are written to the database before any network work, so a crash
		// still leaves the node marked as downloading.
		dni.setFlag("downloading");//设置此线程为正在下载，防止以后重复下载 
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);//把新的线程状态更新到数据库
		//用新闻日期替换网址模板中的{linkdate}
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate());//通过时间信息，拼接一个网址
		System.out.println("将要下载："+url);
		//通过自动识别编码工具找到网页的编码方式
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		// Every Parser and urlconnector built later on this thread reuses this encoding.
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);
		try {
			//NodeList是htmlparser中的东西，目的是存放解析好的元素
			NodeList nodeList;
			Parser parser = new Parser();
			parser.setURL(url);//传递网址
			parser.setEncoding(ecoding);//设置网页编码方式
			nodeList = tools.getLinkTagsByParser(parser);
			int nodeListsize = nodeList.size();//总共有多少页（这里不准确）
			// The accepted links are joined into one string, and contains() tests for a substring,
			// so a link that is part of an earlier accepted link is also skipped.
			String noRepeatUrl = "";//页面中链接的网址记录（因为有很多无效的重复网址）
			PageNode pn = new PageNode();
			News news = new News();
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());
			//遍历这些节点，把那些正确的有内容的版面链接筛选出来
			for (int i=0; i<nodeListsize; i++) {
				Node tag = nodeList.elementAt(i);
				LinkTag link = (LinkTag) tag;
				if(!noRepeatUrl.contains(link.getLink())){
					Node tagPdf = null;
					try{
						// The element after a link is passed as the PDF candidate; if fetching it
						// throws, the link itself is used instead.
						tagPdf =  (Node) nodeList.elementAt(i+1);//取链接对应的标签后面的那个元素，期待是pdf网址
					}catch(Exception e){
						tagPdf = link;
					}
					// Returns null for anything that is not a page link; otherwise returns the
					// page URL, name, number and PDF URL.
					pn = filters.isNodeLink(link, (LinkTag)tagPdf);
					if(pn!=null){//所有的<链接>节点遍历筛选后得到的是<单条网址>而不是<PageNode>,所以过滤器除了挑选正确的网址之外还有具体封装成对象；
						//如果是个有效的版面链接，则分析链接版面链接内容，即一个版面所有版面图片和链接，此时需要封装版面号码到新闻中
						news.setNewsPageName(pn.getPageName());
						news.setPageNum(pn.getPageNum());
						getListOfContent(pn.getUrl(),news,pn.getPdfurl());//分析页面链接内容，第一参数是该页面链接，第二参数是该页面版面号（名）+所在报纸名,第三个参数是该页面的pdf链接
						// Only accepted links are recorded, so a rejected link that repeats is
						// tested again.
						noRepeatUrl += link.getLink();//将正确的链接连接起来
					}
				}
			}
		} catch (ParserException e) {
			// On an index parse error no page is processed, so the flag stays at downloading.
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);//记录该报纸的下载日志
			System.out.println(url+":页面不存在"+":"+e.getMessage());
		}
	}
	/**
	 * 遍历某个版面链接下的所有链接，抓取所有新闻正文<br/>
	 * @param url 某个版面链接
	 * @param newsTemplate 该新闻实体类对象是新闻的版面号码+所在报纸名
	 * @param urlOfPdf 版面pdf网址
	 */
	private void getListOfContent(String url,News newsTemplate,String urlOfPdf){
		// Carries this page's PDF folder and URL from article to article; getContentByParser
		// returns it, possibly updated, and it is reassigned at each call.
		News pdfNews = new News();//专门用来存放当前版面的pdf图片信息，包括版面名称，文件存储路径和pdf网址，用于框注新闻
		News news = null;
		try {
			// The clone keeps the image and PDF fields set below from leaking into the template
			// used for the next page.
			news = newsTemplate.clone();//关键！！！
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		urlconnector uc = new urlconnector();//网络连接类初始化，图片下载时会用到
		urlconnector ucpdf = new urlconnector();
		String Folder = dni.getNewspaperconfig().getImageLujingMoban();//获取图片存放的路径。每张图片存放路径都不一样
		Folder = Folder.replace("{date}", dni.getNewsDate());//将日期等信息添加到模板中，可根据需求拼接
		// Only the combined placeholder is replaced, so a template such as x/{pageNum}/{webSite}
		// becomes x/03 for page 03.
		Folder = Folder.replace("{pageNum}/{webSite}", news.getPageNum());
		Folder = routerProcesser(Folder);
		String routeOfPageImage="";//文件存储路径
		String routeOfPagePdf = "" ;//pdf存储路径
		String pdfFolderString = "";//pdf目录
		Parser parser = new Parser();
		try {
			parser.setURL(url);
			parser.setEncoding(ecoding);
			// 获取 <img> 和 <a> 标签
			NodeList imglist = tools.getImageTagByParser(parser);
			NodeList list = tools.getLinkTagsByParser(parser);
			int imglistsize = imglist.size(); // 获取版面图片数量
			String unrepeat = "";
			// 遍历所有的节点
			for (int j = 0; j < imglistsize; j++) {
				Node tag = imglist.elementAt(j);
				if (tag instanceof ImageTag) {
					ImageTag it = (ImageTag) tag;
					String imgUrl = filters.isPageImage(it);// 当前版面中的图片网址
					if (imgUrl != null && !unrepeat.contains(imgUrl)) {
						// 拼接存储路径
						routeOfPageImage = Folder.substring(2,Folder.length())+"/" + filters.getImgName(imgUrl);
						news.setPageImageLocal(routeOfPageImage);
						// The PDF folder is the image folder with /imagepage/ replaced by /bzpdf/;
						// if that segment is absent, the two folders are the same.
						pdfFolderString = Folder.replace("/imagepage/", "/bzpdf/");
						pdfNews.setPagePdfLocal(pdfFolderString);
						// This runs once for each new page image, so a page with two distinct
						// images downloads its PDF twice.
						if (urlOfPdf != null) {
							routeOfPagePdf = pdfFolderString.substring(2, pdfFolderString.length())+"/"
									+ filters.getImgName(urlOfPdf);
							news.setPagePdfLocal(routeOfPagePdf);
							news.setUrlOfPdf(urlOfPdf);// pdf网址
							pdfNews.setPagePdfLocal(routeOfPagePdf);
							pdfNews.setUrlOfPdf(urlOfPdf);

							// 下载pdf
							System.out.println("下载版面pdf：" + urlOfPdf
									+ " 中......");
							int pdfi = ucpdf.getSaveImage(urlOfPdf,
									pdfFolderString,
									filters.getImgName(urlOfPdf));
							// A negative result is only printed; the News still keeps the local
							// PDF path.
							if (pdfi < 0) 
								System.out.println("alpha   "
										+ "版面pdf下载不下来：" + pdfi + ":" + urlOfPdf
										+ ":" + pdfFolderString + ":"
										+ filters.getImgName(urlOfPdf));
						} else {
							news.setPagePdfLocal(null);
						}
						// 下载图片
						System.out.println("下载版面图片："+imgUrl+" 中......");
						int i = uc.getSaveImage(imgUrl, Folder,
								filters.getImgName(imgUrl));// 下载图片,放到指定文件夹
						news.setPageImageNet(imgUrl);
						if (i < 0)
							System.out.println("版面图片下载不下来：" + i + ":" + imgUrl + ":"
								+ Folder + ":" + filters.getImgName(imgUrl));
						// The seen-image check is also a substring test on this joined string.
						unrepeat = unrepeat + imgUrl;
					}// 图片为空或者前面已经下载过的不继续下载
				}
			}
			// 版面所有链接网址遍历筛选
			String noRepeatUrl = "";
			int listsize = list.size();
			for (int i = 0; i < listsize; i++) {
				LinkTag link = (LinkTag) list.elementAt(i);
				
				// isContentLink builds an article News from the link and the page news, or returns
				// null when the link is not an article.
				News n = filters.isContentLink(link,news);
				// 返回null说明不是正文链接
				if (n != null && !noRepeatUrl.contains(n.getWebSite())) {
					news.setWebSite(n.getWebSite());// 网址
					news.setTitle(n.getTitle());// 标题
					noRepeatUrl = noRepeatUrl+n.getWebSite();
					// Passing pdfNews back and forth lets a PDF link found on one article serve
					// the later articles of the same page.
					pdfNews = getContentByParser(news,pdfNews);//获取新闻正文并保存
				}
			}
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);// 记录该报纸下载不下来页面的日志
			System.out.println("无法从此连接获取到任何信息："
					+ e.getMessage() + ":" + url);// 解析时抛出异常信息到控制台
			// Returning here skips the status update below, so the node stays marked as
			// downloading.
			return;
		}
		// This runs at the end of every page that parses, so the first such page sets downloaded
		// and later pages only refresh the stop time.
		Date dateEnd = new Date();// 刷新最后的线程状态
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);// 把新的线程状态更新到数据库
	}
	/*
	 * 获取新闻正文、新闻图片和版面pdf，并将新闻保存到数据库<BR/>
	 * @param newsSource 普通版面新闻
	 * @param pdfNews pdf版面新闻
	 * @return pdf版面新闻
	 */
	private News getContentByParser(News newsSource,News pdfNews){
		News news = null;
		try {
			// Clone so the author, images and text of one article are not carried into the page
			// news used for the next article.
			news = newsSource.clone();//关键！！！
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		news.setUrlOflastImage(null);
		urlconnector uc = new urlconnector(ecoding);
		List listOfImageNum = new ArrayList();
		int imgSum = 0;//新闻中的附件个数，以图片形式多
		String Folder = dni.getNewspaperconfig().getImageLujingMoban();
		Folder = Folder.replace("{date}", dni.getNewsDate());
		Folder = Folder.replace("{pageNum}",news.getPageNum());
		Folder = Folder.replace("{webSite}", news.getWebSite().substring(news.getWebSite().lastIndexOf("/")+1, news.getWebSite().length()));
		// Removes ? * > < | and the double quote, characters that are not allowed in Windows file
		// names.
		Folder = Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(">", "").replaceAll("<", "").replaceAll("\\|", "").replaceAll("\\\"", "");
		Folder = routerProcesser(Folder);
		// Article images go to a /jt/ folder, separate from the /imagepage/ folder used for page
		// images.
		Folder = Folder.replace("/imagepage/", "/jt/");//新闻图片与版面图片
		news.setImageLocal("");
		// 只提取 <img> 标签
		NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);
		try {
			Parser parser = new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(ecoding);
			parser.extractAllNodesThatMatch(imgFilter);
			
			NodeList pdflist = tools.getLinkTagsByParser(parser);
			Page p = new Page();
			p.setBasePageUrl(parser.getURL(), ecoding);
			// The raw page text feeds the image scan and the author, subtitle and body extraction
			// below.
			p.setPageStream(parser.getLexer().getPage().getText());//用于得到所有<img>,然后自己筛选出正文中的(新闻内容的图片或者和作者信息)<img>
		    ImgFilter lf = new ImgFilter();
		    List list = lf.getAllNoNullLink(p);//得到页面中所有图片信息集合,TagImg里面包括了网址(String)和图片文件名(String) 
		    
			int listsize = list.size();
		    String sameUrlofImage = "";
			DeleteWaste dw = new DeleteWaste();
			news.setAuthor(filters.getAuthor(p.getPageStream()));
			news.setTitle(news.getTitle()+"    "+filters.getFuTitle(p.getPageStream()));
			String newsText = filters.getNewsText2(p.getPageStream(), listOfImageNum);
			
			// 遍历所有<img>节点
			for (int i = 0; i < listsize; i++) {
				TagImg imglink = (TagImg) (list.get(i));
				// 正文中的图片网址
				String imgUrl = filters.isContentImage(imglink);
				
				// Skips images that match the page image and images already handled for this
				// article.
				if (imgUrl != null
						&& !filters.isSame(news.getPageImageLocal(), imgUrl)
						&& !sameUrlofImage.contains(imgUrl)) {// 重复的在这里过滤，避免图片重复下载
					sameUrlofImage = sameUrlofImage + imgUrl;
					int re = uc.getSaveImage(imgUrl, Folder,
							filters.getImgName(imgUrl));
					// Only a positive result counts as success; the image is then linked in the
					// text and counted in imgSum.
					if (re > 0) {//下载成功
						//正文中的图片占位符替换成图片的路径
						String imgLocal = Folder+"/" + filters.getImgName(imgUrl);//imgLocal也是imgUrl和Folder按照格式和规则拼起来的
						// Drops the first two characters, matching how the page image path is
						// stored.
						imgLocal = imgLocal.substring(2);
						newsText = dw.ReplaceImageName(newsText,imgLocal);
						news.addImageLocal(imgLocal);// 新闻图片存储路径
						news.addImageNet(imgUrl);// 多张新闻图片网址
						news.setUrlOflastImage(imgUrl);//获取新闻配图的最后一张图片的网址
						imgSum++;
					}
				}
			}
			// The article page is searched for a PDF only when the page did not already provide
			// one.
			if(pdfNews.getUrlOfPdf() == null || pdfNews.getUrlOfPdf().trim().isEmpty()){//防止第一个有pdf而后面没有报错
				// 遍历所有<a>节点
				int pdflistsize = pdflist.size();
				String noPdfRepeatUrl = "";
				for (int i = 0; i < pdflistsize; i++) {
					LinkTag link = (LinkTag) pdflist.elementAt(i);
					News n = filters.isPdfLink(link,news);// 版面pdf图片连接，究竟是不是版面pdf图片连接.如果返回null是因为未满足条件
					// A PDF URL is accepted the second time it appears: with links A, B, A, A is
					// chosen at the third link.
					if (n != null && noPdfRepeatUrl.contains(n.getUrlOfPdf())) {
						// 同一pdf网址第二次出现时认定为版面pdf网址
						pdfNews.setUrlOfPdf(n.getUrlOfPdf());
						break;
					}else if(n != null){
						noPdfRepeatUrl += n.getUrlOfPdf();
					}
				}
				
				String routeOfPagePdf = "";// 文件存储路径
				String pdfFolderString = pdfNews.getPagePdfLocal();// pdf目录
				String urlOfPdf = pdfNews.getUrlOfPdf();
				// pdfFolderString is set only if getListOfContent found a page image, so with no
				// page image no PDF is saved here.
				if (urlOfPdf != null && pdfFolderString != null) {
				// After this, pdfNews holds a full file path and a URL, so later articles of this
				// page skip the search above.
				routeOfPagePdf = pdfFolderString.substring(2,pdfFolderString.length())+"/"+filters.getImgName(urlOfPdf);
				pdfNews.setPagePdfLocal(routeOfPagePdf);
				pdfNews.setUrlOfPdf(urlOfPdf);// pdf网址
				//下载pdf
				System.out.println("下载版面pdf："+urlOfPdf+" 中......");
				int pdfi = uc.getSaveImage(urlOfPdf, pdfFolderString,filters.getImgName(urlOfPdf));
				if(pdfi<0)
					System.out.println("beta    版面pdf下载不下来："+pdfi+"  网址 :"+urlOfPdf+" 目录 :"+pdfFolderString+":"+filters.getImgName(urlOfPdf));
				}
			}
			news.setPagePdfLocal(pdfNews.getPagePdfLocal());
			news.setUrlOfPdf(pdfNews.getUrlOfPdf());
			news.setNewsImageNum(String.valueOf(imgSum));
			news.addNewsText(dw.DeleteScript2(newsText));
			// An empty body is only logged; the check below decides whether the article is saved.
			if(newsText.trim().equals("") || newsText==null){
				String msg = "获取新闻正文未成功，新闻正文为空："+news.getWebSite();
				dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);// 记录该报纸下载不下来在新闻网页的新闻正文的错误信息
				System.out.println(msg);
			}
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+news.getWebSite());// 记录该报纸下载不下来在新闻网页的新闻正文的错误信息
			System.out.println("从此连接获取新闻正文错误："+ e.getMessage()+news.getWebSite());// 解析时抛出异常信息到控制台
			return pdfNews;
		}
		// A body that is empty or exactly 广告 is not saved, and pdfNews is still returned to the
		// caller.
		if(news.getNewsText().trim().equals("广告")||news.getNewsText().trim().equals("")||news.getNewsText().trim() == null){
			return pdfNews;//防止新闻正文为空
		}else{
			try {
				String dateString = news.getDate().trim().replace("/","").replace("-","");
				// Removes / and - and then reinserts slashes, so YYYY-MM-DD becomes YYYYMMDD and
				// then YYYY/MM/DD; a date shorter than eight characters throws and is caught
				// below.
				dateString = dateString.substring(0, 4)+"/"+dateString.substring(4,6)+"/"+dateString.substring(6,8);
				news.setDate(dateString);
				news.Convert();
				dis.save(news, dni.getNewspaperconfig().getTableName().trim());
			} catch (Exception e) {
				// Any exception, including a date format or conversion error, is reported with the
				// already-in-database message.
				e.printStackTrace();
				System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库...");
			}
		}
		return pdfNews;
	}

	
	@Override
	public DownloadNodeImpl getDni() {
		return dni;
	}
	
	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		// The thread name becomes newspaper name:date; this must be called before start() because
		// run() reads dni.
		this.setName(dni.getNewspapername() + ":"+ dni.getNewsDate());
		
	}
	/**
	 * 处理特殊路由名称<br/>
	 * @param url 原版路由地址
	 * @return 处理后路由地址
	 */
	private String routerProcesser(String url){
		// Removes every 第 and 版 from the path.
		String router = url.replace("第", "").replace("版", "");
		// The timestamp branch is taken only when the stripped path is empty; for example, an
		// input of 第版 becomes the current milliseconds.
		if(router!=null&&router.length()>0){
			return router;
		}else{
			String timestamp = String.valueOf(System.currentTimeMillis());
			String rou = url.replace("第", timestamp).replace("版", "");
			return rou;
		}
	}
}

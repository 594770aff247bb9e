/*
 * Downloads one newspaper edition for one date on its own thread and stores each article. run
 * fills the edition URL template with the date, detects the page encoding and walks its link tags.
 * For each page link that the filters accept, getListOfContent saves that page's image and
 * optional PDF. It then follows each article link, through getRealUrl's iframe unwrapping, to
 * getContentByParser, which extracts title, text and images and saves the news through dis.
 * Status, log and encoding are kept on the shared dni task node, and the ecoding field set in run
 * is read by every later parser and connector.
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
 * 子线程下载
 * 
 */
public class BT_018Downloader extends InterfaceOfInfoDowloader 
{
	/**
	 * Holds the default only until run replaces it with the detected encoding, which every later
	 * Parser and urlconnector reuses.
	 */
	private String ecoding = "utf-8";
	private BT_018DownloaderzhaoFilters filters;
	private Tools tools = new Tools();

	public BT_018Downloader() 
	{
		filters = new BT_018DownloaderzhaoFilters();
	}

	@Override
	public void run() 
	{
		// The filters need the newspaper config before isNodeLink, isPageImage or isContentLink
		// are called.
		filters.setNc(dni.getNewspaperconfig());
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// Separators are removed from the date, so "2015/03/08" or "2015-03-08" becomes "20150308"
		// in place of {linkdate}.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate().replace("/", "")
				.replace("-", ""));

		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);
		try 
		{
			Parser parser = new Parser();
			parser.setURL(url);
			parser.setEncoding(ecoding);

			NodeList nodeList = tools.getLinkTagsByParser(parser);
			int nodeListsize = nodeList.size();

			// Accepted links are appended here and a link is skipped when it is contained in this
			// string, so matching is by substring, not exact equality.
			String noRepeatUrl = ""; // 声明 一个变量用于去重
			PageNode pn = new PageNode();
			News news = new News();
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());
			for (int i = 0; i < nodeListsize; i++) 
			{
				Node tag = nodeList.elementAt(i);
				// The cast relies on getLinkTagsByParser returning only LinkTag nodes.
				LinkTag link = (LinkTag) tag;
				if (noRepeatUrl.contains(link.getLink()) == false) // 要添加的url不存在！去重！
				{
					Node tagPdf = null;
					// The following link is offered to the filter as the page's PDF link; past the
					// end of the list the exception is caught and the link itself is used instead.
					try 
					{
						tagPdf = nodeList.elementAt(i + 1);
					} catch (Exception e) 
					{
						tagPdf = link;
					}
					
					pn = filters.isNodeLink(link, (LinkTag) tagPdf);
					if (pn != null) 
					{
						
						// One News template is reused for every page; getListOfContent clones it,
						// so these page fields become each article's defaults.
						news.setNewsPageName(pn.getPageName());
						news.setPageNum(pn.getPageNum());
						getListOfContent(pn.getUrl(), news ,pn.getPdfurl());
						noRepeatUrl = noRepeatUrl + link.getLink();
					}

				}
			}

		} catch (ParserException e) 
		{
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage() + url);
			System.out.println(url + ":页面不存在" + ":" + e.getMessage());
			return;
		}
	}

	// 根据版面获取一个版面下的新闻信息
	private void getListOfContent(String url, News newsTemplate , String urlOfPdf) 
	{
		News news = null;
		try 
		{
			news = newsTemplate.clone();
		} 
		catch (CloneNotSupportedException e1)
		{
			e1.printStackTrace();
		}

		urlconnector uc = new urlconnector();
		urlconnector ucpdf = new urlconnector(); 
		
		// 获取本版的版面图片的存储路径
		String Folder = dni.getNewspaperconfig().getImageLujingMoban();
		// The page number fills "{pageNum}/{webSite}", giving one folder per page; for example
		// "./imagepage/{date}/{pageNum}/{webSite}" with date "2015-03-08" and page "01" becomes
		// "./imagepage/2015-03-08/01".
		Folder = Folder.replace("{date}", dni.getNewsDate()).replace("{pageNum}/{webSite}", news.getPageNum());
		Folder = routerProcesser(Folder);
		String routeOfPageImage = ""; // 版面图片目录
		String routeOfPagePdf = ""; // PDF目录
		String pdfFolderString ="";  //版面pdf本地目录
		
		Parser parser = new Parser();
		try {
			parser.setURL(url);
			parser.setEncoding(ecoding);
			
			NodeList imglist = tools.getImageTagByParser(parser);
			 // 提取链接
			  NodeList list = tools.getLinkTagsByParser(parser);
			int imglistsize = imglist.size();
			String unrepeat = "";
			for (int j = 0; j < imglistsize; j++) 
			{
				Node tag = imglist.elementAt(j);
				if (tag instanceof ImageTag) 
				{
					ImageTag it = (ImageTag) tag;
					
					// 判断是否是版面图片  判断链接是否合格
					String imgUrl = filters.isPageImage(it);
					if ((imgUrl != null) && (unrepeat.contains(imgUrl) == false)) 
					{
						
						// Dropping the first two characters turns a folder such as
						// "./imagepage/..." into the relative path stored on the news.
						routeOfPageImage = Folder.substring(2, Folder.length()) + '/' + filters.getImgName(imgUrl);
						news.setPageImageLocal(routeOfPageImage);
						
						
                         //版面PDF地址
						if(urlOfPdf != null){	// url不为空
							// The PDF goes in a sibling tree, made by swapping "/imagepage/" for
							// "/bzpdf/" in the image folder.
							pdfFolderString = Folder.replace("/imagepage/", "/bzpdf/");
							routeOfPagePdf = pdfFolderString.substring(2,pdfFolderString.length()) + '/' + filters.getImgName(urlOfPdf);
							news.setPagePdfLocal(routeOfPagePdf);
							// 设置版面pdf网址
							news.setUrlOfPdf(urlOfPdf);
							// 下载pdf......
							System.out.println("下载版面pdf："+urlOfPdf+" 中......");
							int pdfi = ucpdf.getSaveImage(urlOfPdf, pdfFolderString, filters.getImgName(urlOfPdf));
							// A negative result is only printed; the local PDF path has already
							// been set on the news.
							if (pdfi < 0) 
							{
								System.out.println("版面pdf下载不下来：" + pdfi + ":" + urlOfPdf + ":" + pdfFolderString + ":" + filters.getImgName(urlOfPdf));
							}
						}
						
						else
						{
							news.setPagePdfLocal(null);
						}
						
						
						// 下载版面图片
						System.out.println("下载版面图片：" + imgUrl + " 中......");
						int i = uc.getSaveImage(imgUrl, Folder, filters.getImgName(imgUrl));
						
						news.setPageImageNet(imgUrl);
						
						// 下载 版面图片 未成功
						if (i < 0) 
						{
							System.out.println("版面图片下载不下来：" + i + ":" + imgUrl + ":" + Folder + ":" + filters.getImgName(imgUrl));
						}
						unrepeat = unrepeat + imgUrl;
					}
				}
			}
			
			
			// 获取新闻链接
			String noRepeatUrl = "";
			int listsize = list.size();
			for (int i = 0; i < listsize; i++) 
			{
			   LinkTag link = (LinkTag)list.elementAt(i);
			   // Returns a News carrying the article URL and title, or null when the link is not
			   // an article link.
			   News n = filters.isContentLink(link,news);
			   if (n != null) 
			   {
				   
				   if (noRepeatUrl.contains(n.getWebSite()) == false) 
				   {
					    // The same news object is overwritten for each article; getContentByParser
					    // clones it before changing anything else.
					    news.setWebSite(n.getWebSite());
						news.setTitle(n.getTitle());
						
						noRepeatUrl = noRepeatUrl + n.getWebSite();
						String realurl = getRealUrl(n.getWebSite());
						this.getContentByParser(news,realurl);
				   }
			   }
		    }
		} 
		catch (ParserException e)
		{
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage() + url);
			System.out.println("无法从此连接获取到任何信息：" + e.getMessage() + ":" + url);
			return;
		}
			
		// 记录下载完成时间和状态
		Date dateEnd = new Date();
		// Runs at the end of each page, so the flag is written again per page; when no page passes
		// the filter, or parsing fails, it stays "downloading".
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni); // 更新任务列表
	}
	
/**
 * Returns the article URL to parse: if the fetched page holds an iframe, its src is resolved
 * against weburl; otherwise, or when nothing is fetched, weburl is returned.
 */
public String getRealUrl(String weburl){  //weburl+目标网地址
	String url = "";
	String text = null;
	urlconnector uc = new urlconnector();
	uc.setEcoding(ecoding);
	text = uc.getContent(weburl);
	if (text == null || text.indexOf("<iframe") < 0 || text.indexOf("</iframe>") < 0) {
		return weburl;
	}
	text = text.substring(text.indexOf("<iframe"),text.indexOf("</iframe>"));
	String text2 =null;
	String text3 =null;
	// Takes the text from "src" through the end of ".htm" and strips "=", "src" and quotes, so
	// `<iframe src="content_1.htm">` gives "content_1.htm".
	text2 =text.substring(text.indexOf("src"),text.indexOf(".htm")+4).replace("=", "").replace("src", "").replace("\"","").trim();
	text3 = text2; 
	url =new Tools().getJueduiPath(text3, weburl); // 相对路径转换
	return url;
}
	
private void getContentByParser(News newsq , String realurl)
{
	System.out.println("第二个网址 "+realurl); 
	News news = null ;
	try {
		news = newsq.clone();
	} catch (CloneNotSupportedException e1) {
		e1.printStackTrace();
	}
	// The clone can carry the previous article's last image, so it is cleared here.
	news.setUrlOflastImage(null);
	urlconnector uc = new urlconnector(ecoding);
	List listOfImageNum = new ArrayList();
	int imgSum = 0 ;
	//定义本地存储地址
	String Folder = dni.getNewspaperconfig().getImageLujingMoban().replace("{date}", dni.getNewsDate());
	Folder = Folder.replace("{pageNum}", news.getPageNum());
	// {webSite} becomes the last URL segment, e.g. ".../content_12.htm" gives "content_12.htm".
	Folder = Folder.replace("{webSite}", news.getWebSite().substring(news.getWebSite().lastIndexOf("/")+1, news.getWebSite().length()));
	// Removes ? * > < | and double quotes, which are not allowed in file names.
	Folder = Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(">", "").replaceAll("<", "").replaceAll("\\|", "").replaceAll("\\\"", "");
	Folder = routerProcesser(Folder);
	// Article images go under "/jt/" rather than the page-image tree.
	Folder = Folder.replace("/imagepage/","/jt/");
	news.setImageLocal("");
	NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);
	String	xiaobiaoti1=null;
	String xiaobiaoti2 = null ;
	String biaoti=null;
	String  newsText = "";
  
	try 
	{
		Parser parser = new Parser();
		parser.setURL(realurl);
		
		parser.setEncoding(ecoding);
		// Parsing loads the page into the lexer, whose text is handed to Page on the next lines.
		parser.extractAllNodesThatMatch(imgFilter);
		Page p = new Page();
		p.setBasePageUrl(parser.getURL(),ecoding);
		p.setPageStream(parser.getLexer().getPage().getText());
		ImgFilter lf = new ImgFilter();
		List list =lf.getAllNoNullLink(p);
		list.size();
		String sameUrlofImage = "";
		String imgLocal ="";
		DeleteWaste dw = new DeleteWaste();
		String zwhtml = p.getPageStream();
		System.out.println("正文页面源码："+zwhtml);
		// 提取 正文的 副标题*****************************************/
		xiaobiaoti1 = tools.getStrByREX(zwhtml, "<td[^>]+t1-18p28pnn[^>]*>.*?</td>");
		xiaobiaoti2 = tools.getStrByREX(zwhtml, "<td[^>]+hei-16p25pnn[^>]*>.+?</td>");
		// The title becomes subtitle one, title and subtitle two joined by four spaces, then
		// reduced to plain text.
		biaoti = tools.Html2Text(xiaobiaoti1+"    "+news.getTitle()+"    "+xiaobiaoti2);
		news.setTitle(biaoti);
	/*****************************************************************/
		// 获取正文
		newsText = filters.getNewsText2(zwhtml, listOfImageNum);
		
		// 获取图片 去重
		ArrayList<String> imgList2 = filters.getImgListWkq(newsText, realurl);
		if(imgList2 != null)
		{
			for(int i=0 ;i<imgList2.size(); i++)
			{
				String imgUrl2 = imgList2.get(i);
				// Skips the page image itself (isSame) and any URL already contained in
				// sameUrlofImage.
				if (imgUrl2 != null && (filters.isSame(news.getPageImageLocal(), imgUrl2) == false)
							&& !sameUrlofImage.contains(imgUrl2)) 
				{
					sameUrlofImage = sameUrlofImage + imgUrl2;
					int re = uc.getSaveImage(imgUrl2, Folder, filters.getImgName(imgUrl2));
					// Only a positive result counts as saved here, so imgSum and the image lists
					// grow only for files written.
					if (re > 0) 
					{
						imgLocal = (Folder + "/" + filters.getImgName(imgUrl2)).substring(2);
						// Rewrites the image reference in the text to the local path just saved.
						newsText = dw.ReplaceImageName(newsText, imgLocal);
						news.addImageLocal(imgLocal); // 本地存储加
						news.addImageNet(imgUrl2); // 网络图片链接
						news.setUrlOflastImage(imgUrl2);
						imgSum = imgSum + 1;
					}
				}
			}
		}
		news.setNewsImageNum(String.valueOf(imgSum));
		news.addNewsText(dw.DeleteScript2(newsText));  //去除正文的标签
		// An empty text is only logged; whether to save is decided below from the stored text.
		if (newsText.trim().equals("") || newsText == null)
		{
			String msg = "获取新闻正文未成功，新闻正文为空：" + news.getWebSite();
			dni.setDownloadlog(dni.getDownloadlog() + "#" + msg);
			System.out.println(msg);
		}
	} 
	catch (ParserException e) 
	{
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage() + news.getWebSite());
			System.out.println("从此连接获取新闻正文错误：" + e.getMessage() + news.getWebSite());
			
			return;
	}
	
	// Articles whose stored text is "广告" (advertisement) or empty are not saved.
	if (news.getNewsText().trim().equals("广告") 
			|| news.getNewsText().trim().equals("") || news.getNewsText().trim() == null) 
	{
	} 
	else 
	{
		// 插入数据库广告、链接处理
		try 
		{
			//处理时间 yyyy/MM/dd 或 yyyy-MM-dd --> yyyyMMdd --> yyyy/MM/dd
			String dateString = news.getDate().trim().replace("/", "").replace("-", "");
			// Normalises to yyyy/MM/dd: "2015-03-08" becomes "20150308" and then "2015/03/08";
			// fewer than eight characters throws, which the catch below handles like a failed
			// save.
			dateString = dateString.substring(0, 4) + "/" + dateString.substring(4, 6) + "/" + dateString.substring(6, 8);
			news.setDate(dateString);   //防止/与-混用
			news.Convert();
			// Removes the katakana middle dot U+30FB from the title.
			news.setTitle(news.getTitle().replace("\u30fb", "").trim());
			dis.save(news, dni.getNewspaperconfig().getTableName().trim());
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			System.out.println("数据库中已经存在" + news.getWebSite() + " 不再插入数据库...");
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
		// Names the thread "newspaper:date".
		this.setName(dni.getNewspapername() + ":" + dni.getNewsDate());
	}
	
	//防止文件中存在非法词语的处理
		private String routerProcesser(String url){
			
			// Removes "第" and "版" from the path; if nothing is left, the current milliseconds take
			// the place of "第" so the path is not empty.
			String router = url.replace("第","").replace("版","");
			if(router != null && router.length()>0){
				return router;
			}
			else{
				String millis = String.valueOf(System.currentTimeMillis());
				String rou = url.replace("第",millis).replace("版","");
				return rou;
			}
		}
	
	
	
}

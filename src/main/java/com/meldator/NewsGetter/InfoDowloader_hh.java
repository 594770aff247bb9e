/*
 * Downloads one day's issue of a configured newspaper. run builds the issue's index URL from the
 * date, detects its encoding and walks its links; every link the filters accept as a page starts
 * getListOfContent for that page. getListOfContent saves the page image and optional page PDF,
 * then passes each accepted article link to a CatchContent helper built with this object.
 * getContentByParser fetches an article's text and images and stores the article through dis. All
 * steps share the download node dni, whose status, times and log are written back through dns, and
 * the encoding detected once in run.
 */
package com.meldator.NewsGetter;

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

public class InfoDowloader_hh extends InterfaceOfInfoDowloader
{
	// 从网站结构中获取新闻的相关信息（版面、版面图片、新闻标题、新闻正文、新闻图片）的类
	private String ecoding = "utf-8";// 网站编码格式默认为utf-8
	/**
	 * Holds no newspaper config until run calls setNc, so run must come before any filter call.
	 */
	private zhaoFilters filters;// 新闻页面的一些过滤器
	
	private Tools tools = new Tools();
	public InfoDowloader_hh()
	{
		super();
		filters = new zhaoFilters();
	}

	/**
	 * Expects setDni to have been called first, since every step reads dni.
	 */
	@Override
	public void run() 
	{
		// Configures the filters before anything else so that isNodeLink, isPageImage and
		// isContentLink see this newspaper's rules.
		filters.setNc(dni.getNewspaperconfig());
		// 首先设置启动下载线程的时间
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		
		// 获得下载此新闻版面的所有连接的url，即主版下面的版面连接
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate());
		System.out.println("将要下载："+url);
		// 获得下载连接的编码格式
	    DetectEcoding de = new DetectEcoding();
	    de.setUrl(url);
	    // Overwrites the utf-8 default; the parsers and connectors used later for this issue all
	    // read this value.
	    ecoding = de.getEcoding();
	    dni.setEcoding(ecoding);
	    // 由url获得下载任务中的所有版面连接node和所有连接寄node
		try 
		{
			// 获得解析的必备
			Parser parser = new Parser();
			parser.setURL(url);
			parser.setEncoding(ecoding);
			
			// 获得所有的连接
			NodeList nodeList = tools.getLinkTagsByParser(parser);
			
			int nodeListsize = nodeList.size();
			// 不允许重复登陆同一个页面
			String noRepeatUrl = "";
			
			// 每个版面index对应的连接
			PageNode pn = new PageNode();
			
			// Carries the newspaper name and date; the page name and number set below are
			// overwritten for each page, and getListOfContent works on a clone.
			News news = new News();
			news.setNewspaperName(this.dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());

			// Seen links are joined into one string and checked by substring search, so an empty
			// href is always skipped and any href contained in an earlier one counts as seen.
			for (int i = 0; i < nodeListsize; i++)
			{
				Node tag = nodeList.elementAt(i);
				// 版面标题获取
				LinkTag link = (LinkTag) tag;
				// 不允许当前连接重复
				if (noRepeatUrl.contains(link.getLink())) continue;
				
				//获得一下个连接
				Node tagPdf = null;
				// Each link is judged together with the node that follows it; if reading that node
				// throws, the link itself is used as its partner.
				try{tagPdf = nodeList.elementAt(i+1);}
				catch(Exception e){tagPdf = link; }
				
				// A non-null result means this link opens a page and provides its name, number,
				// URL and possible PDF URL.
				pn = filters.isNodeLink(link, (LinkTag)tagPdf);
				
				
				
				if (pn != null)
				{
					// 设置当前版面节点的属性：名字，编号
					news.setNewsPageName(pn.getPageName());
					
					news.setPageNum(pn.getPageNum());
					// 获得新闻连接列表，并且下载里面的新闻
					getListOfContent(pn.getUrl(), news,pn.getPdfurl());
					// 不允许重复进入同一个连接
					noRepeatUrl = noRepeatUrl + link.getLink();
				}
			}
		} 
		catch (ParserException e) 
		{
			// A failure on the index page ends the whole download, and the status is not changed
			// to downloaded.
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println(url+":页面不存在"+":"+e.getMessage());
			// 如果元连接出问题，不用下载了，导致新闻下载失败
			return;
		}
	}

	// 对某一版的所有新闻的新闻页进行下载
	private void getListOfContent(String url, News source,String urlOfPdf)
	{
		// If cloning fails, the stack trace is printed and news stays null.
		News news = null;
		try {news = (News) source.clone();}
		catch (CloneNotSupportedException e1) {e1.printStackTrace();}
		// 图片下载器
		urlconnector uc = new urlconnector();
		urlconnector ucpdf = new urlconnector();
		
		// 第n个版面的版面图片的本地路径,传入：20130512/第n版
		String Folder =dni.getNewspaperconfig().getImageLujingMoban();
		// 本地路径替换"{date}","{pageNum}","{webSite}"
		Folder = Folder.replace("{date}", dni.getNewsDate()).replace("{pageNum}/{webSite}",pathSegment(news.getPageNum()));
		// The template's "{pageNum}/{webSite}" part collapses into one page-number segment, so for
		// example "第1版" becomes "1".
		Folder = routerProcesser(Folder);
		
		String routeOfPageImage = "";
		String routeOfPagePdf = "";
		String pdfFolderString="";
		Parser parser = new Parser();
		try
		{
			parser.setURL(url);
			parser.setEncoding(ecoding);
			// 获得所有的连接，imglist为了得到版面图片；list为了得到新闻连接
			NodeList imglist = tools.getImageTagByParser(parser);
			// Both lists come from the same parser: image tags for the page picture, link tags for
			// articles.
			NodeList list = tools.getLinkTagsByParser(parser);
			
			int imglistsize = imglist.size();
			// 已经下载或者获取到的图片地址
			String unrepeat = "";
			for (int j = 0; j < imglistsize; j++)
			{
				Node tag = imglist.elementAt(j);
				// 对每个节点进行图片提取
				if (!(tag instanceof ImageTag)) continue;
				// 获得每一个图片的标签
				ImageTag it = (ImageTag) tag;
				// 判断是否是版面图片
				String imgUrl = filters.isPageImage(it);
				// A null result means the image is not a page image.
				if (imgUrl == null) continue;
				// 判断是否已经获取过图片了
				if(unrepeat.contains(imgUrl))continue;
				
				// 新闻节点得到本地地址
				routeOfPageImage = Folder.substring(2, Folder.length()) + "/" +pathSegment(filters.getImgName(imgUrl));
				// The local path drops the first two characters of Folder, so a folder like
				// "./imagepage/x" is stored as "imagepage/x/name".
				news.setPageImageLocal(routeOfPageImage);
				
				// 是否需要下载PDF
				if(urlOfPdf!=null)
				{
					// The PDF sits beside the image, with "/imagepage/" replaced by "/bzpdf/". It
					// is downloaded once for each distinct page image that is found.
					pdfFolderString = Folder.replace("/imagepage/", "/bzpdf/");
					routeOfPagePdf = pdfFolderString.substring(2, pdfFolderString.length()) + "/" +pathSegment(filters.getImgName(urlOfPdf));
					news.setPagePdfLocal(routeOfPagePdf);
					
					news.setUrlOfPdf(urlOfPdf);
					// 下载版面pdf
					System.out.println("下载版面pdf："+urlOfPdf+" 中......");
					int pdfi = ucpdf.getSaveImage(urlOfPdf, pdfFolderString,pathSegment(filters.getImgName(urlOfPdf)));
					if(pdfi<0)System.out.println("版面pdf下载不下来："+pdfi+":"+urlOfPdf+":"+pdfFolderString+":"+
					filters.getImgName(urlOfPdf));
				}else news.setPagePdfLocal(null);
				
				// 下载版面图片
				System.out.println("下载版面图片："+imgUrl+" 中......");
				int i = uc.getSaveImage(imgUrl,Folder,pathSegment(filters.getImgName(imgUrl)));
				news.setPageImageNet(imgUrl);
				// A negative result from getSaveImage is only printed; the record still keeps the
				// local and remote image paths.
				if (i < 0 ) 
				{
					System.out.println("版面图片下载不下来："+i+":"+imgUrl+":"+Folder+":"+filters.getImgName(imgUrl));
				}
				// 以及获取过的连接存进去不再获取相同的版面
				unrepeat = unrepeat + imgUrl;
			}
			 // *******************************************************************************
			// 当前版面已获取过的新闻连接
			String noRepeatUrl = "";
			int listsize = list.size();
			// 新闻网页下载器
			CatchContent cc = new CatchContent(this);
			// 设置作者的起始点
			cc.zuozheX = dni.getNewspaperconfig().getAuthorStart();
			// The author, body, subtitle and intro boundaries come from the newspaper config;
			// CatchContent uses them to cut up each article page.
			cc.zuozheY = dni.getNewspaperconfig().getAuthorStop();
			// 设置新闻正文内容起始点
			cc.textX = dni.getNewspaperconfig().getStartText();
			cc.textY = dni.getNewspaperconfig().getStoptext();
			// 设置小标题的起始点
			cc.xiaobiaoti1X = dni.getNewspaperconfig().getSubtitleStart();
			cc.xiaobiaoti1Y = dni.getNewspaperconfig().getSubtitleStop();
			// 设置引子的起始点
			cc.xiaobiaoti2X = dni.getNewspaperconfig().getIntrotitleStart();
			cc.xiaobiaoti2Y = dni.getNewspaperconfig().getIntrotitleStop();
			
			for (int i = 0; i < listsize; i++)
			{
				// 获得每一个连接的标签
				LinkTag link = (LinkTag) list.elementAt(i);
				// 判断是否是新闻连接
				News n = filters.isContentLink(link, news);
				// Articles are deduplicated by substring search on the joined site URLs, in the
				// same way as pages.
				if( n!=null && (!noRepeatUrl.contains(n.getWebSite())) )
				{
					// 给News消息填充新闻标题和新闻链接
					news.setWebSite(n.getWebSite());
					// One News object is reused for all articles on this page, so cc.get sees the
					// title and site of the current link only.
					news.setTitle(n.getTitle());
					// 获取过的连接存进去不再获取
					noRepeatUrl = noRepeatUrl + n.getWebSite();
					// 获得新闻的其他相关信息
					cc.get(news,ecoding);
				}
			}
		}
		catch (ParserException e)
		{
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println("无法从此连接获取到任何信息："+e.getMessage()+":"+url);
			return;// 不在此抛异常，直接return
		}
		// 下载完成
		// 设置停止下载的时间
		Date dateEnd = new Date();
		// The stop time and the downloaded flag are written after every page that parses. A page
		// that fails returns before this point.
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

	
	// 新闻正文获取全过程的设计
	private void getContentByParser(News source)
	{
		// Like getListOfContent, it clones the source record and resets the last-image URL so that
		// nothing carries over from a previous article.
		News news = null;
		try {news = (News) source.clone();}
		catch (CloneNotSupportedException e1) {e1.printStackTrace();}
		
		news.setUrlOflastImage(null);
		
		urlconnector uc = new urlconnector(ecoding);
		List listOfImageNum = new ArrayList();
		int imgSum=0;
		// 新闻图片下载本地路径
		String Folder = dni.getNewspaperconfig().getImageLujingMoban().replace("{date}", dni.getNewsDate());
		Folder = Folder.replace("{pageNum}", pathSegment(news.getPageNum()));
		Folder = Folder.replace("{webSite}", pathSegment(news.getWebSite().substring(news.getWebSite().lastIndexOf("/")+1, news.getWebSite().length())));
		// Removes ? * > < | and double quotes so that the value can be used as a directory name.
		Folder = Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(">", "").replaceAll("<", "").replaceAll("\\|", "").replaceAll("\\\"", "");
		Folder = routerProcesser(Folder);
		// Article images go under "/jt/" rather than the page-image folder.
		Folder=Folder.replace("/imagepage/", "/jt/");
		
		news.setImageLocal("");
		
		NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);
		try
		{
			Parser parser = new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(ecoding);
			
			// The result is discarded; this pass makes the lexer read the whole page, so getText
			// below returns the full source.
			parser.extractAllNodesThatMatch(imgFilter);
			
			Page p = new Page();
			p.setBasePageUrl(parser.getURL(),ecoding);
			p.setPageStream(parser.getLexer().getPage().getText());
			
			ImgFilter lf = new ImgFilter();
			List list =  lf.getAllNoNullLink(p);
			
			int listsize = list.size();
			// 已经下载或者获取到的图片地址
			String sameUrlofImage = "";
			// 用于删除新闻正文中不需要的一些脚本和HTML标签
			DeleteWaste dw = new DeleteWaste();
			// 下载新闻内容页作者
			news.setAuthor(filters.getAuthor(p.getPageStream()));
			//下载新闻内容页副标题
			news.setTitle(news.getTitle()+"    "+filters.getFuTitle(p.getPageStream()));
			// 下载新闻内容页新闻文字
			String newsText = filters.getNewsText2(p.getPageStream(),listOfImageNum);
			
			// Each image that is kept is checked against the page image and against images already
			// saved, then downloaded.
			for (int i = 0; i < listsize; i++)
			{
				// 获得每一个连接的标签
				TagImg imglink = (TagImg) list.get(i);
				String imgUrl = filters.isContentImage(imglink);
				// 判断是否是图片
				if(imgUrl==null)continue;
				// 判断此次下载内容的图片和版面图片是同一张图，排除版面图片
				if(filters.isSame(news.getPageImageLocal(), imgUrl))continue;
				// 已经获取过的链接不再获取,使得同一个图片不获取两遍
				if(sameUrlofImage.contains(imgUrl))continue;
				sameUrlofImage = sameUrlofImage + imgUrl;
				
				// 下载相应的图片
				int re = uc.getSaveImage(imgUrl,Folder,pathSegment(filters.getImgName(imgUrl)));
				// Only a positive result counts as saved. Only then is the image link in the text
				// rewritten to the local path and the image counted.
				if (re>0)
				{
					// 并更换图片名字路径
					String imgLocal = (Folder+"/"+pathSegment(filters.getImgName(imgUrl))).substring(2);
					newsText = dw.ReplaceImageName(newsText,imgLocal);
					// 存入图片信息 
					news.addImageLocal(imgLocal);
					news.addImageNet(imgUrl);
					// 记录最后一张图片的地址
					news.setUrlOflastImage(imgUrl);
					imgSum++;
				}
			}
			news.setNewsImageNum(String.valueOf(imgSum));
			
			// 去除正文中的脚本后存入
			news.addNewsText(dw.DeleteScript2(newsText));
			
			// An empty body is only written to the log, and the record still goes on to the save
			// check below.
			if (newsText.trim().equals("") || newsText==null)
			{
				String msg = "获取新闻正文未成功，新闻正文为空："+news.getWebSite();
				dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);
				System.out.println(msg);
			}
		} 
		catch (ParserException e)
		{      
			// A parse failure logs the error and skips saving.
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+news.getWebSite());
			System.out.println("从此连接获取新闻正文错误："+e.getMessage()+news.getWebSite());
			return;// 不在此抛异常，直接return
		}
		// 存入数据库
		if (!news.getNewsText().trim().equals("广告") && !news.getNewsText().trim().equals("")
				&& news.getNewsText().trim() != null)
		{
			try
			{
				// The date is normalized to yyyy/MM/dd, for example "2013-05-12" becomes
				// "20130512" and then "2013/05/12". Shorter dates throw and land in the catch.
				String dateString = news.getDate().trim().replace("/", "").replace("-", "");
				dateString = dateString.substring(0, 4) + "/" + dateString.substring(4, 6) + "/"
						+ dateString.substring(6, 8);
				news.setDate(dateString);
				news.Convert();
				// Records whose text is empty or exactly "广告" are not saved.
				dis.save(news, dni.getNewspaperconfig().getTableName().trim());
			} 
			catch (Exception e)
			{  
				// Any exception here, from the date, from Convert or from save, prints the same
				// already-in-database message and drops the article.
				e.printStackTrace();
				System.out.println("数据库中已经存在" + news.getWebSite() + " 不再插入数据库...");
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
		// The name is the newspaper name and the news date joined by a colon.
		this.setName(dni.getNewspapername()+":"+dni.getNewsDate());
	}

	// 将网页中取得的值作为单级目录名或文件名使用
	private String pathSegment(String name)
	{
		if (name == null) return null;
		// Slashes of either kind become underscores, so "3/4" gives "3_4" and the value stays a
		// single path segment.
		String segment = name.replace("/", "_").replace("\\", "_");
		// The names "." and ".." would point at the current or parent directory, so they become
		// "_".
		if (segment.equals(".") || segment.equals("..")) return "_";
		return segment;
	}

	private String routerProcesser(String url)
	{
		// 将“第”,"版"去掉
		String router;
		router = url.replace("第", "").replace("版", "");

		// The result is never null; it is empty only when the input held nothing but "第" and "版",
		// or was empty.
		if(router!=null && router.length()>0) return router;

		// In that case "第" is replaced with the current time in milliseconds, so "第版" becomes a
		// numeric folder name.
		String timestamp = String.valueOf(System.currentTimeMillis());
		String rou = url.replace("第", timestamp).replace("版", "");
		
		return rou;
	}
}

/*
 * Downloads one newspaper issue and stores each article. run marks the download node as
 * downloading, detects the encoding from the front URL, then starts one worker thread per numbered
 * page URL, waiting while the JVM's active thread count is at the configured limit. Each worker
 * calls getListOfContent, which saves the page image (and the page PDF when a PDF URL is given)
 * and passes every content link the filters accept to getContentByParser. getContentByParser
 * fetches the article, downloads its images, rewrites image names in the text, normalizes the date
 * and hands the record to dis.save. All workers share the fields ecoding, filters and tools, and
 * the node dni; run1 is a second path that finds page links on a single front page.
 */
package com.meldator.NewsGetterwkq;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.pojo.News;
import com.meldator.pojo.PageNode;
import com.meldator.singlets.SingletThings;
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
 * 获取新法制报的新闻信息类  
 */

public class BT_001_01_DowloaderXinFaZhiBao extends InterfaceOfInfoDowloader
{
	/**
	 * Default encoding only; run and run1 overwrite it with the detected one before any parsing,
	 * and every worker thread reads it.
	 */
	private String ecoding = "utf-8";
	/**
	 * Decides which links and images count as pages, articles and page images; its config is set
	 * at the start of run and run1, before any parsing.
	 */
	private BT_001_01_zhaoFilters filters;
	private Tools tools = new Tools();
	public BT_001_01_DowloaderXinFaZhiBao()
	{
		filters = new BT_001_01_zhaoFilters();
	}

	@Override
	public void run()
	{
		// The filters need the newspaper config before the first worker starts, because workers
		// call them concurrently.
		filters.setNc(this.dni.getNewspaperconfig());
		Date date = new Date();
		this.dni.setFlag("downloading");
		this.dni.setThreadStartTime(date.toLocaleString());
		// Saves the downloading status and start time before any page is fetched.
		this.dns.udpate(this.dni);
		// 以“.html”结尾的地址去掉“.html”后拼接“_序号.html”得到各版面地址
		String url = this.dni.getNewspaperconfig().getPageUrlfront().trim();  
		
		
		
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		// Detected once from the front URL and then used for every page and article in this issue.
		ecoding = de.getEcoding();
		this.dni.setEcoding(ecoding);
		ArrayList<ArrayList<String>> XinFaPageList = new ArrayList<ArrayList<String>>();
		// 调用方法获取版面列表
		XinFaPageList = getPageList();
		// 按照每个版面链接建立一个线程
		for (int ilist = 0; ilist < 14; ilist++)
		{
			// For example, "a.html" with ilist 3 gives "a_3.html", so the loop requests pages _0
			// through _13. Every worker starts with the same page number and page name;
			// neibuThread clones the News so the workers do not share one object.
			String urlList = url.replace(".html", "") + "_" + ilist + ".html";
			News news = new News();
			news.setNewspaperName(this.dni.getNewspaperconfig().getNewspapername());
			news.setPageNum("第01版");
			news.setNewsPageName("第一看点");
			neibuThread nbThread = new neibuThread(urlList, news);
	        // 活动线程数达到上限时等待
	        while (true){
	        	// activeCount is a static method counting live threads in the current group; the
	        	// unstarted Thread is only used to reach it.
	        	Thread t = new Thread();
	        	int thNum = t.activeCount();
	        	// The check repeats every 10 seconds until the count falls below the configured
	        	// maximum, so run blocks here rather than starting extra workers.
	        	if(thNum<new SingletThings().getInstance().getMaxThreadNum()){
	        		break;
	        	}else{
	        		// 线程休眠，释放cpu资源，单位毫秒
	        		try
					{
						Thread.sleep(10000);
					} catch (InterruptedException e)
					{
						// An interrupt is only printed; the loop then checks the thread count
						// again.
						e.printStackTrace();
					}
	        	}
	        }

	        nbThread.start();
		}
	}

	// 返回版面编号与版面名称的列表
	public ArrayList<ArrayList<String>> getPageList()
	{
		// Builds seventeen two-element lists, each holding a code string at index 0 and a page
		// name at index 1, in the order they are added.
		ArrayList<ArrayList<String>> XinFaPageList = new ArrayList<ArrayList<String>>();
		ArrayList<String> XFPLone1 = new ArrayList<String>();
		ArrayList<String> XFPLone2 = new ArrayList<String>();
		ArrayList<String> XFPLone3 = new ArrayList<String>();
		ArrayList<String> XFPLone4 = new ArrayList<String>();
		ArrayList<String> XFPLone5 = new ArrayList<String>();
		ArrayList<String> XFPLone6 = new ArrayList<String>();
		ArrayList<String> XFPLone7 = new ArrayList<String>();
		ArrayList<String> XFPLone8 = new ArrayList<String>();
		ArrayList<String> XFPLone9 = new ArrayList<String>();
		ArrayList<String> XFPLone10 = new ArrayList<String>();
		ArrayList<String> XFPLone11 = new ArrayList<String>();
		ArrayList<String> XFPLone12 = new ArrayList<String>();
		ArrayList<String> XFPLone13 = new ArrayList<String>();
		ArrayList<String> XFPLone14 = new ArrayList<String>();
		ArrayList<String> XFPLone15 = new ArrayList<String>();
		ArrayList<String> XFPLone16 = new ArrayList<String>();
		ArrayList<String> XFPLone17 = new ArrayList<String>();
		//第一版
		XFPLone1.add("16180000");
		XFPLone1.add("第一看点");
		XinFaPageList.add(XFPLone1);
		//第二版
		XFPLone2.add("16050000");
		XFPLone2.add("法律援助");
		XinFaPageList.add(XFPLone2);
		//第三版
		XFPLone3.add("16030000");
		XFPLone3.add("维权热线");
		XinFaPageList.add(XFPLone3);

		XFPLone4.add("16130000");
		XFPLone4.add("公告栏");
		XinFaPageList.add(XFPLone4);

		XFPLone5.add("16200000");
		XFPLone5.add("政法要闻");
		XinFaPageList.add(XFPLone5);

		XFPLone6.add("16260000");
		XFPLone6.add("江西警方");
		XinFaPageList.add(XFPLone6);

		XFPLone7.add("16040000");
		XFPLone7.add("维权调查");
		XinFaPageList.add(XFPLone7);

		XFPLone8.add("16190000");
		XFPLone8.add("公益律师进社区 ");
		XinFaPageList.add(XFPLone8);

		XFPLone9.add("16240000");
		XFPLone9.add("法律圆桌");
		XinFaPageList.add(XFPLone9);

		XFPLone10.add("16170000");
		XFPLone10.add("综合新闻 ");
		XinFaPageList.add(XFPLone10);

		XFPLone11.add("16020000");
		XFPLone11.add("今日聚焦");
		XinFaPageList.add(XFPLone11);

		XFPLone12.add("16300000");
		XFPLone12.add("检察周刊");
		XinFaPageList.add(XFPLone12);

		XFPLone13.add("16070000");
		XFPLone13.add("法院连线周刊");
		XinFaPageList.add(XFPLone13);

		XFPLone14.add("16090000");
		XFPLone14.add("交通周刊");
		XinFaPageList.add(XFPLone14);

		XFPLone15.add("16270000");
		XFPLone15.add("特刊秀");
		XinFaPageList.add(XFPLone15);

		XFPLone16.add("16110000");
		XFPLone16.add("江西消防周刊");
		XinFaPageList.add(XFPLone16);

		XFPLone17.add("16280000");
		XFPLone17.add("平安江西周刊");
		XinFaPageList.add(XFPLone17);

		return XinFaPageList;
	}

	
	public void run1()
	{
		filters.setNc(this.dni.getNewspaperconfig());
		Date date = new Date();
		this.dni.setFlag("downloading");
		this.dni.setThreadStartTime(date.toLocaleString());
		this.dns.udpate(this.dni);
		// The config URL holds a {linkdate} placeholder that is filled with the issue date.
		String url = this.dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", this.dni.getNewsDate());
		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding = de.getEcoding();
		this.dni.setEcoding(ecoding);
		try
		{
			Parser parser = new Parser();
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList nodeList = tools.getLinkTagsByParser(parser);
			int nodeListsize = nodeList.size();

			// Accepted links are appended into one string, so the contains check also skips any
			// link that is a substring of an earlier accepted one.
			String noRepeatUrl = "";
			PageNode pn = new PageNode();
			News news = new News();
			news.setNewspaperName(this.dni.getNewspaperconfig().getNewspapername());
			news.setDate(this.dni.getNewsDate());
			for (int i = 0; i < nodeListsize; i++)
			{
				Node tag = nodeList.elementAt(i);
				LinkTag link = (LinkTag) tag;
				if (!noRepeatUrl.contains(link.getLink()))
				{
					// Each link is paired with the node that follows it, which isNodeLink may use
					// as the page PDF link; if reading the next element throws, the link itself is
					// used.
					Node tagPdf = null;
					try
					{
						tagPdf = nodeList.elementAt(i + 1);
					} catch (Exception e)
					{
						tagPdf = link;
					}
					// A null result means the link is not a page link and is skipped.
					pn = filters.isNodeLink(link, (LinkTag) tagPdf);
					if (pn != null)
					{
						news.setNewsPageName(pn.getPageName());
						news.setPageNum(pn.getPageNum());
						// The same News is reused for every page; getListOfContent clones it
						// before changing anything.
						this.getListOfContent(pn.getUrl(), news, pn.getPdfurl());
						noRepeatUrl += link.getLink();
					}
				}
			}

		} catch (ParserException e)
		{
			// Errors are appended to the node log with "#" separators; returning here leaves the
			// status as downloading.
			this.dni.setDownloadlog(this.dni.getDownloadlog() + "#" + e.getMessage() + url);
			System.out.println(url + ":页面不存在" + ":" + e.getMessage());
			return;
		}
	}
	/**
	 * Worker thread for one page; it runs the outer instance's getListOfContent with a null PDF
	 * URL, so no page PDF is downloaded on this path.
	 */
	public class neibuThread extends InterfaceOfInfoDowloader{
		public String url;
		public News news;
		public neibuThread(String threadUrl,News threadNews){
			this.url=threadUrl;
			try {
				// If cloning fails the worker keeps a null News.
				this.news = threadNews.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void run(){
			BT_001_01_DowloaderXinFaZhiBao.this.getListOfContent(this.url, this.news, null);
		}
	}

	
	/**
	 * Works on its own clone of newsIn, so callers can reuse their News across pages.
	 */
	private void getListOfContent(String url, News newsIn, String urlOfPdf)
	{
		News news = null;
		try
		{
			news = newsIn.clone();
		} catch (CloneNotSupportedException e1)
		{
			e1.printStackTrace();
		}
		urlconnector uc = new urlconnector();
		urlconnector ucpdf = new urlconnector();
		String Folder = this.dni.getNewspaperconfig().getImageLujingMoban();
		// Replaces "{pageNum}/{webSite}" as one unit with the page number, e.g. "第01版", which
		// routerProcesser then reduces to "01".
		Folder = Folder.replace("{date}", this.dni.getNewsDate()).replace("{pageNum}/{webSite}", news.getPageNum());
		// 去掉路径中的“第”“版”字
		Folder = routerProcesser(Folder);
		String routeOfPageImage = "";
  		String routeOfPagePdf = "";
		// pdfFolderString为版面pdf保存路径
		String pdfFolderString = "";
		Parser parser = new Parser();
		try
		{
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList imglist = tools.getImageTagByParser(parser);
			NodeList list = tools.getLinkTagsByParser(parser);
			int imglistsize = imglist.size();
			// Image URLs already handled are appended here so a repeated page image is downloaded
			// once.
			String unrepeat = "";//不重复
			for (int j = 0; j < imglistsize; j++)
			{
				Node tag = imglist.elementAt(j);
				if (tag instanceof ImageTag)
				{
					ImageTag it = (ImageTag) tag;
					String imgUrl = filters.isPageImage(it);
					if (imgUrl!= null && !unrepeat.contains(imgUrl) )
					{

						// substring(2) drops the first two characters of Folder, e.g. "./img/01"
						// becomes "img/01", giving the stored relative path while the download
						// itself uses the full Folder.
						routeOfPageImage = Folder.substring(2, Folder.length()) + "/" + filters.getImgName(imgUrl);
						news.setPageImageLocal(routeOfPageImage);
						// 下载版面PDF
						if(urlOfPdf != null){
							// The PDF folder mirrors the image folder with "/imagepage/" swapped
							// for "/bzpdf/".
							pdfFolderString = Folder.replace("/imagepage/", "/bzpdf/");
							routeOfPagePdf = pdfFolderString.substring(2, pdfFolderString.length()) + "/" + filters.getImgName(urlOfPdf);
							news.setPagePdfLocal(routeOfPagePdf);
							news.setUrlOfPdf(urlOfPdf);
							System.out.println("下载版面pdf："+ urlOfPdf + " 中......");
							int pdfi = ucpdf.getSaveImage(urlOfPdf, pdfFolderString, filters.getImgName(urlOfPdf));
							// A negative return means the save failed; it is only printed and the
							// record keeps the local path already set.
							if(pdfi<0){
								System.out.println("版面pdf下载不下来："+pdfi+":"+urlOfPdf+":"+pdfFolderString+":"+filters.getImgName(urlOfPdf));
							}
						}else{
							news.setPagePdfLocal(null);
						}
									System.out.println("下载版面图片："+ imgUrl +" 中......");
									int i = uc.getSaveImage(imgUrl, Folder, filters.getImgName(imgUrl));
									news.setPageImageNet(imgUrl);
									if(i<0)
									{
										System.out.println("版面图片下载不下来："+i+":"+imgUrl+":"+Folder+":"+filters.getImgName(imgUrl));
									}
						unrepeat += imgUrl;
					}
				}
			}
			// Each article URL accepted by isContentLink is fetched at most once per page.
			String noRepeatUrl = "";

			int listsize = list.size();
			for (int i = 0; i < listsize; i++)
			{
				LinkTag link = (LinkTag) list.elementAt(i);
				News n = filters.isContentLink(link, news);
				if (n != null)
				{
					if (!noRepeatUrl.contains(n.getWebSite()))
					{
						// The shared page News is overwritten per article; getContentByParser
						// clones it before filling in the article fields.
						news.setWebSite(n.getWebSite());
						news.setTitle(n.getTitle());
						noRepeatUrl += n.getWebSite();
						getContentByParser(news);
					}
				}
			}
		} catch (ParserException e)
		{

			this.dni.setDownloadlog(this.dni.getDownloadlog() + "#" + e.getMessage() + url);
			System.out.println("无法从此连接获取到任何信息：" + e.getMessage() + ":" + url);
			return;
		}
		// Each worker that finishes its page without a parse error writes this stop time and
		// status to the node.
		Date dateEnd = new Date();
		this.dni.setThreadStopTime(dateEnd.toLocaleString());
		this.dni.setFlag("downloaded");
		this.dns.udpate(this.dni);
	}

	/**
	 * Starts from a clone with the last-image URL cleared, so image data from a previous article
	 * is not carried over.
	 */
	private void getContentByParser(News newsIn)
	{
		News news = null;
		try
		{
			news = newsIn.clone();
		} catch (CloneNotSupportedException e1)
		{
			e1.printStackTrace();
		}
		news.setUrlOflastImage(null);
		urlconnector uc = new urlconnector(ecoding);
		List listOfImageNum = new ArrayList();
		int imgSum = 0;
		String url = news.getWebSite();
		// Folder为新闻正文图片URL根据路径模板进行转换得到的一级路径。
		String Folder = this.dni.getNewspaperconfig().getImageLujingMoban().replace("{date}", this.dni.getNewsDate());
		Folder = Folder.replace("{pageNum}", news.getPageNum());
		// Only the part after the last "/" of the article URL is used, e.g. "x/y/c.html" gives
		// "c.html".
		Folder = Folder.replace("{webSite}", news.getWebSite().substring(news.getWebSite().lastIndexOf("/") + 1, news.getWebSite().length()));
		// 去掉路径中的"?","*",">","<","|","\""
		Folder = Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(">", "").replaceAll("<", "").replaceAll("\\|", "").replaceAll("\\\"", "");
		// 去掉路径中的“第”“版”字
		Folder = routerProcesser(Folder);
		// Article images go under "/jt/" instead of the page-image folder.
		Folder = Folder.replace("/imagepage/", "/jt/");
		news.setImageLocal("");
		NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);
		try
		{
			Parser parser = new Parser();
			parser.setURL(url);
			parser.setEncoding(ecoding);
			// Running the extraction makes the parser read the whole page, so the lexer's page
			// text is complete when copied into Page below.
			parser.extractAllNodesThatMatch(imgFilter);
			Page p = new Page();
			p.setBasePageUrl(parser.getURL(), ecoding);
			p.setPageStream(parser.getLexer().getPage().getText());
			ImgFilter lf = new ImgFilter();
			List list = lf.getAllNoNullLink(p);
			int listsize = list.size();
			String sameUrlofImage = "";
			DeleteWaste dw = new DeleteWaste();
			// 由新闻页面内容获取作者，标题
			news.setAuthor(filters.getAuthor(p.getPageStream()));
			// The subtitle from the page is appended to the link title after four spaces.
			news.setTitle(news.getTitle() + "    " + filters.getFuTitle(p.getPageStream()));
			String newsText = filters.getNewsText2(p.getPageStream(), listOfImageNum);
			for (int i = 0; i < listsize; i++)
			{
				TagImg imglink = (TagImg) list.get(i);
				String imgUrl = filters.isContentImage(imglink);
				// Skips images that match the page image or were already downloaded for this
				// article.
				if (imgUrl != null && !filters.isSame(news.getPageImageLocal(), imgUrl) && !sameUrlofImage.contains(imgUrl))
				{
					
					sameUrlofImage += imgUrl;
					int re = uc.getSaveImage(imgUrl, Folder, filters.getImgName(imgUrl));
					// Only a positive return counts as saved; only then are the text, local and
					// net image lists and the image count updated.
					if (re > 0)
					{
						String imgLocal = (Folder + "/" + filters.getImgName(imgUrl)).substring(2);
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
			// An empty text is only logged here; the check below decides whether the record is
			// saved.
			if (newsText.trim().equals("") || newsText == null)
			{
				String msg = "获取新闻正文未成功，新闻正文为空：" + news.getWebSite();
				this.dni.setDownloadlog(this.dni.getDownloadlog() + "#" + msg);
				System.out.println(msg);
			}
		} catch (ParserException e)
		{
			this.dni.setDownloadlog(this.dni.getDownloadlog() + "#" + e.getMessage() + news.getWebSite());
			System.out.println("从此连接获取新闻正文错误：" + e.getMessage() + news.getWebSite());
			return;
		}
		// Articles whose text is empty or exactly "广告" are dropped without saving.
		if (news.getNewsText().trim().equals("广告") || news.getNewsText().trim().equals("") || news.getNewsText().trim() == null)
		{
			return;
		} else
		{
			try
			{
				String dateString = news.getDate().trim().replace("/", "").replace("-", "");
				// Normalizes dates like "yyyy-MM-dd" or "yyyy/MM/dd" to "yyyy/MM/dd"; fewer than
				// eight remaining characters throws and is caught below.
				dateString = dateString.substring(0, 4) + "/" + dateString.substring(4, 6) + "/" + dateString.substring(6, 8);
				news.setDate(dateString);
				news.Convert();
				// Any exception from conversion or saving, not just a duplicate row, prints the
				// stack trace and skips this article.
				dis.save(news, this.dni.getNewspaperconfig().getTableName().trim());
			} catch (Exception e)
			{
				e.printStackTrace();
				System.out.println("数据库中已经存在" + news.getWebSite() + " 不再插入数据库...");
				return;
			}
		}

	}


	/**
	 * 获取下载节点
	 * 
	 * @return 下载节点
	 */
	@Override
	public DownloadNodeImpl getDni()
	{
		return dni;
	}

	/**
	 * 设置下载节点，并以报纸名和日期命名线程
	 * 
	 * @param dni 下载节点
	 */
	@Override
	public void setDni(DownloadNodeImpl dni)
	{
		this.dni = dni;
		// Names the thread "newspaper name:issue date" so log output shows which issue it is
		// downloading.
		this.setName(dni.getNewspapername() + ":" + dni.getNewsDate());
	}

	/**
	 * Strips "第" and "版" from a path; if nothing is left, e.g. the input was "第版", "第" is replaced
	 * with the current millisecond time so the result is non-empty.
	 */
	private String routerProcesser(String url){
		String router = url.replace("第", "").replace("版", "");
		if(router!=null&&router.length()>0){
			return router;
		}else{
			long timeLong = System.currentTimeMillis();
			String time = String.valueOf(timeLong);
			router = url.replace("第", time).replace("版", "");
			return router;
		}
	}
	
}

/*
 * Downloads one newspaper issue for the date held in dni and stores each article as a News row.
 * run opens the issue's front page, finds the links to each printed page, and passes each one to
 * getListOfContent. getListOfContent saves the page image and any PDF, then sends each article
 * link to getContentByParser. getContentByParser fetches the article's text and images and saves
 * the record. The encoding detected in run, the config-loaded filters and a pdfNews object are
 * shared along this path, so setDni must be called before run.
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

public class BT_009Downloader extends InterfaceOfInfoDowloader
{

	/**
	 * Decides which links and images count as page links, article links, page images or PDFs; it
	 * gets the newspaper config at the start of run.
	 */
	private BT_009DownloaderzhaoFilters filters;
	/**
	 * Replaced in run by the encoding detected on the front page, and reused for every later
	 * parser and connector.
	 */
	private String ecoding="utf-8";
	private Tools tools=new Tools();
	public BT_009Downloader()
	{
		filters=new BT_009DownloaderzhaoFilters ();
	}
	@Override
	public void run()
	{
		
		filters.setNc( dni.getNewspaperconfig());
		Date date=new Date();
		// Marks the node as downloading with a start time and hands it to dns before any network
		// work.
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// The {linkdate} placeholder in the config's page URL template is filled with the node's
		// news date.
		String url=dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate());
		System.out.println("将要下载："+url);
		
		
		// 以下进入页面连接的url
		DetectEcoding de=new DetectEcoding();
		de.setUrl(url);
		// The encoding is detected once, from the front page only; page and article pages are
		// assumed to share it.
		ecoding=de.getEcoding();
		dni.setEcoding(ecoding);
		try
		{
			Parser parser = new Parser();
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList nodeList = tools.getLinkTagsByParser(parser);
			int nodeListsize=nodeList.size();
			Node tag;
			LinkTag link;
			Node tagPdf	;
			PageNode pn=new PageNode();
			// Seen links are concatenated into one string, so contains is a substring test: a link
			// that is a substring of an earlier processed link is also skipped.
			String noRepeatUrl="";
			News news=new News();
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());
			 for(int i=0;i<nodeListsize;i++)
			 {
				 tag=nodeList.elementAt(i);
				 link=(LinkTag)tag;
				 if(noRepeatUrl.contains(link.getLink()))
				 {					 
					 continue;
				 }
				// The following link is offered as the PDF partner of this page link; for the last
				// element the lookup throws and the link itself is used instead.
				try
				{
					tagPdf=nodeList.elementAt(i+1);
				}
				catch (Exception e)
				{
					tagPdf=link;
				}

				//要判断一下这个连接是否是这个版面的连接；
				pn=filters.isNodeLink(link,(LinkTag)tagPdf);
				 if(null!=pn)
				 {
		
						// The same News is reused for every page, but getListOfContent clones it,
						// so per-page changes made there do not leak back.
						news.setNewsPageName(pn.getPageName());
						news.setPageNum(pn.getPageNum());
						/**
						 * 接下来是再次进入版面的主页面，获取主要内容的连接，再次进入新闻内容链接；
						 */
						getListOfContent(pn.getUrl(),news,pn.getPdfurl());

						// Only links accepted as page links are recorded for de-duplication.
						noRepeatUrl+=link.getLink();
				}
						
			 }
		}
		catch (ParserException e)
		{
			// A front-page parse failure appends "#", the message and the URL to the log and ends
			// run without setting the downloaded flag.
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println(url+":页面不存在"+":"+e.getMessage());
			return;
		}

		

	}



	/**
	 * @param url
	 *            是已判断为是版面主要内容的链接, newsq传入的有版面名称和版号
	 */
	private void getListOfContent(String url,News newsq,String urlOfPdf)
	{ 
		News news = null;
		News pdfNews=new News();
		try {
			news = newsq.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		urlconnector uc=new urlconnector();
		urlconnector ucpdf=new urlconnector();
		String Folder = dni.getNewspaperconfig().getImageLujingMoban();
		// The "{pageNum}/{webSite}" pair is replaced as one token by the page number, so the page
		// folder stops at the page level.
		Folder = Folder.replace("{date}", dni.getNewsDate()).replace(
				"{pageNum}/{webSite}", news.getPageNum());
		Folder=routerProcesser(Folder);

		String routeOfPageImage = "";
		String routeOfPagePdf="";
		String pdfFolderString="";

		Parser parser = new Parser();
		try
		{
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList imglist = tools.getImageTagByParser(parser);
			NodeList list=tools.getLinkTagsByParser(parser);

			int imglistsize=imglist.size();
			int listsize=list.size();
			Node tag;

			ImageTag it;
			String imgUrl;
			
			/**
			 * 要下载报纸版面图片的；
			 */
			String unrepeat = "";
			for (int j = 0; j<imglistsize; j++) 
			{
				tag=imglist.elementAt(j);
				if (tag instanceof ImageTag)
				{
					it = (ImageTag) tag;
					imgUrl=filters.isPageImage(it);
					if(null!=imgUrl)
					{
						if (unrepeat.contains(imgUrl))
						{
							continue;
						}
						
						
						//这里得到的是图片的url，而不再是网页连接的url，为此下面的routeOfPageImage和routeOfPagePdf发生改变；设置routeOfPdf的目的是让服务器访问
						routeOfPageImage = Folder.substring(2, Folder.length())
								+ "/" + filters.getImgName(imgUrl);
						
						news.setPageImageLocal(routeOfPageImage);
						
						//路径规范下载；
						pdfFolderString=Folder.replace("/imagepage/", "/bzpdf/");
						pdfNews.setPagePdfLocal(pdfFolderString);
						
						// With a known PDF URL, the PDF is downloaded once for each distinct page
						// image accepted here.
						if(null!=urlOfPdf)
						{
							routeOfPagePdf = pdfFolderString.substring(2, pdfFolderString.length())+"/"+filters.getImgName(urlOfPdf);
							news.setPagePdfLocal(routeOfPagePdf);
							news.setUrlOfPdf(urlOfPdf);
							System.out.println("下载版面pdf：" +urlOfPdf+" 中......");
							int pdfi=ucpdf.getSaveImage(urlOfPdf, pdfFolderString, filters.getImgName(urlOfPdf));
							// A negative result is only logged; the page image download and the
							// article loop still run.
							if(pdfi<0)//小于0表示下载失败
							{
								System.out.println("alpha   版面pdf下载不下来："+pdfi+":"+urlOfPdf+":"+pdfFolderString+":"+filters.getImgName(urlOfPdf));
								
							}

						}
						else
						{
							news.setPagePdfLocal(null);
						}
						
						
						System.out.println("下载版面图片："+imgUrl+" 中......");
						int i=uc.getSaveImage(imgUrl, Folder, filters
								.getImgName(imgUrl));
						news.setPageImageNet(imgUrl);
						if(i<0)//小于0表示下载失败
						{
							System.out.println("版面图片下载不下来："+i+":"+imgUrl+":"+Folder+":"+ filters.getImgName(imgUrl));
						}
						// Like noRepeatUrl, this is a concatenated string checked by substring.
						unrepeat += imgUrl;
					}
				}
			}
			
			/**
			 * 接下来开始下载新闻正文
			 */

			LinkTag link; 
			String noRepeatUrl="";
			News n;
			// The returned pdfNews is passed into the next call, so a PDF found in one article is
			// reused by the following articles of the same page.
			for(int i=0;i<listsize;i++)
			{
				link=(LinkTag)list.elementAt(i);
				 n=filters.isContentLink(link, news);
				 if(null!=n&&!(noRepeatUrl.contains(n.getWebSite())))
				 {
						news.setWebSite(n.getWebSite());
						news.setTitle(n.getTitle());
						noRepeatUrl+=n.getWebSite();
						/******************************正式开始下载*********************************/
						pdfNews=getContentByParser(news,pdfNews);
				 }
			}
			
			
		}
		catch (ParserException e)
		{
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println("无法从此连接获取到任何信息："+e.getMessage()+":"+url);
			return;
		}
		// Reached after each page that parses without error, so the node is marked downloaded,
		// with a new stop time, once per such page.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}



	/**
	 * Fetches one article into a clone of newsq, saves its images under a per-article folder and
	 * rewrites the text to local paths. It looks up a page PDF only if pdfNews has none yet, then
	 * saves the record unless the text is empty or an advertisement. It always returns pdfNews for
	 * the next article.
	 */
	private News getContentByParser(News newsq,News pdfNews)
	{
		
		News news = null;
		try {
			news = newsq.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		// Cleared so the clone does not carry the last image URL of a previous article.
		news.setUrlOflastImage(null);
		urlconnector uc=new urlconnector(ecoding);

		List listOfImageNum = new ArrayList();
		int imgSum = 0;
		String Folder = dni.getNewspaperconfig().getImageLujingMoban()
				.replace("{date}", dni.getNewsDate());
		Folder = Folder.replace("{pageNum}", news.getPageNum());
		// The article folder uses the last path segment of the article URL; for a URL ending in
		// /content_12.htm the segment is content_12.htm.
		Folder = Folder.replace("{webSite}", news.getWebSite().substring(
				news.getWebSite().lastIndexOf("/") + 1,
				news.getWebSite().length()));
		// Each call removes one character that Windows forbids in paths; ?, * and | are regex
		// metacharacters and must be escaped.
		Folder = Folder.replaceAll("\\?", "");// windows文件不能有这几个字符？*<>|/
		Folder = Folder.replaceAll("\\*", "");
		Folder = Folder.replaceAll(">", "");
		Folder = Folder.replaceAll("<", "");
		Folder = Folder.replaceAll("\\|", "");
		Folder = Folder.replaceAll("\\\"", "");
		Folder=routerProcesser(Folder);
		// Article images go under /jt/ instead of the page-image folder /imagepage/.
		Folder = Folder.replace("/imagepage/", "/jt/");
		news.setImageLocal("");
		NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);

		try
		{
			Parser parser = new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(ecoding);

			parser.extractAllNodesThatMatch(imgFilter);
			NodeList pdflist=tools.getLinkTagsByParser(parser);
			// 采用自己写的一个特殊包装了的页面，可以获得所有img标签和a标签，这样就将本页面里的所有连接都放在一个list里,不过范型是object
			Page p = new Page();
			// The base URL lets the wrapped Page resolve relative src and href values against the
			// article address.
			p.setBasePageUrl(parser.getURL(), ecoding);// 设置此页面的地址，以便得到标签里的相对页面
			p.setPageStream((parser.getLexer().getPage().getText()));
			
			ImgFilter lf = new ImgFilter();
			List list = lf.getAllNoNullLink(p);// 获得页面中所有的img标签和a标签，get到的link已经是带页面的了；
			int listsize=list.size();

			TagImg imglink = null;

			String imgUrl;
			String sameUrlofImage = "";
			DeleteWaste dw = new DeleteWaste();
			news.setAuthor(filters.getAuthor((p.getPageStream())));
			news.setTitle(news.getTitle()+"    "+filters.getFuTitle((p.getPageStream())));
			String newsText = filters.getNewsText2(p.getPageStream(),
					listOfImageNum);// 这个方法能获得多个文章内的图片序号，需保证这里面的图片是要保存的图片，而不是广告的；
			for (int i = 0; i <listsize; i++)
			{
				imglink = (TagImg) list.get(i);
				imgUrl = filters.isContentImage(imglink);// 这个方法不仅是正文图片，还可能是版面图片，一定要判断后，在走下面的过程
				// An image is skipped if filters.isSame matches it to the page image already
				// stored, or if it was already handled for this article.
				if (null != imgUrl&&!(filters.isSame(news.getPageImageLocal(),imgUrl))&& !(sameUrlofImage.contains(imgUrl)))
				{
					sameUrlofImage += imgUrl;
					int re = uc.getSaveImage(imgUrl, Folder, filters
							.getImgName(imgUrl));
					// Only a positive result counts as saved; only then are the text, the image
					// lists and imgSum updated.
					if (re > 0)
					{
						String imgLocal = Folder + "/"
								+ filters.getImgName(imgUrl);
						imgLocal = imgLocal.substring(2);
						newsText = dw.ReplaceImageName(newsText, imgLocal);// 这只是将内容的图片替换成了本地地址
						news.addImageLocal(imgLocal);
						news.addImageNet(imgUrl);
						news.setUrlOflastImage(imgUrl);
						imgSum++;
					}
				}
			}
			// The article's links are searched for a PDF only while pdfNews lacks one; the first
			// match is taken because of the break.
			if (null == pdfNews.getUrlOfPdf() || ""==pdfNews.getUrlOfPdf().trim())
			{
				LinkTag link; 
				int pdflistsize=pdflist.size();
				String noRepeatUrl="";
				News n;
				for(int i=0;i<pdflistsize;i++)
				{
					link=(LinkTag)pdflist.elementAt(i);
					 n=filters.isPdfLink(link, news);
					 if(null!=n&&!(noRepeatUrl.contains(n.getUrlOfPdf())))
					 {
							noRepeatUrl+=n.getUrlOfPdf();
							pdfNews.setUrlOfPdf(n.getUrlOfPdf());
							break;
					 }
				}
				
				String routeOfPagePdf = "";
				String pdfFolderString = pdfNews.getPagePdfLocal();
				String urlOfPdf = pdfNews.getUrlOfPdf();
				int pdfi = 0;
				if (null != urlOfPdf && null != pdfFolderString)
				{
				routeOfPagePdf = pdfFolderString.substring(2, pdfFolderString.length())+"/"+filters.getImgName(urlOfPdf);
				pdfNews.setPagePdfLocal(routeOfPagePdf);
				pdfNews.setUrlOfPdf(urlOfPdf);
				
				System.out.println("下载版面pdf：" +urlOfPdf+" 中......");
				pdfi=uc.getSaveImage(urlOfPdf, pdfFolderString, filters.getImgName(urlOfPdf));
				}
				// pdfi stays 0 when no download was attempted, so nothing is logged in that case.
				if(pdfi<0)//小于0表示下载失败
				{
					System.out.println("beta    版面pdf下载不下来："+pdfi+"  网址 :"+urlOfPdf+" 目录 :"+pdfFolderString+":"+filters.getImgName(urlOfPdf));
					
				}
				
			}
			// Every article of a page carries the page PDF path and URL held in pdfNews.
			news.setPagePdfLocal(pdfNews.getPagePdfLocal());
			news.setUrlOfPdf(pdfNews.getUrlOfPdf());
			news.setNewsImageNum(String.valueOf(imgSum));
			// Scripts are removed from the stored text, but the emptiness check below tests
			// newsText before that removal.
			news.addNewsText(dw.DeleteScript2(newsText));//这里面的内容没有判断，内容是否与日期不符
			
			if(newsText.trim().equals("")||null==newsText)
			{
				String msg="获取新闻正文未成功，新闻正文为空："+news.getWebSite();
				dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);
				System.out.println(msg);
			}
		}
		catch (ParserException e)
		{
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+news.getWebSite());
			System.out.println("从此连接获取新闻正文错误："+e.getMessage()+news.getWebSite());
			// On a parse failure the article is logged and skipped; pdfNews goes back unchanged so
			// the page loop continues.
			return pdfNews;
		}

		// Articles whose text is empty or is exactly the word for advertisement are not saved.
		if (news.getNewsText().trim().equals("广告")||news.getNewsText().trim().equals("")||null==news.getNewsText().trim())
		{
			return pdfNews;
		}
		try
		{
			// Slashes and dashes are removed and the first eight digits are reformatted, so
			// YYYYMMDD becomes YYYY/MM/DD. Fewer than eight characters throws here and lands in
			// the catch below.
			String dateString=news.getDate().trim().replace("/", "").replace("-", "");
			dateString=dateString.substring(0,4)+"/"+dateString.substring(4,6)+"/"+dateString.substring(6, 8);
			news.setDate(dateString);
			news.Convert();

			// The record goes to the table named in the newspaper config, trimmed.
			dis.save(news, dni.getNewspaperconfig().getTableName().trim());
		}
		catch (Exception e)
		{
			// Every exception here, from date formatting or from saving, is printed and reported
			// as an article already in the database.
			e.printStackTrace();
			System.out.println("数据库中已经存在" + news.getWebSite() + " 不再插入数据库...");
		}
		return pdfNews;
	}

	@Override
	public DownloadNodeImpl getDni()
	{
		return dni;
	}

	@Override
	public void setDni(DownloadNodeImpl dni)
	{
		this.dni = dni;
		// The name is the newspaper name and the news date joined by a colon.
		this.setName(dni.getNewspapername()+":"+dni.getNewsDate());
	}
	
	/**
	 * Removes the characters 第 and 版, which surround page numbers in the folder text. If nothing
	 * is left, the input held only those characters, and 第 is replaced by the current time in
	 * milliseconds so the result is not empty.
	 */
	private String routerProcesser(String url)
	{
		String router=url.replace("第", "").replace("版", "");
		if(null!=router&&router.length()>0)
		{
			return router;
		}
		else
		{
			String a=String.valueOf(System.currentTimeMillis());
			String rou=url.replace("第", a).replace("版", "");
			return rou;
		}
		
	}
	
	

}

/*
 * Crawls one newspaper edition for one date and stores its articles. run reads every link on the
 * front page, and the filters object decides which links are pages; each distinct page goes to
 * getListOfContent. That method downloads the page image and optional PDF, then sends each article
 * link to getContentByParser. getContentByParser downloads the article's images, rewrites the text
 * to point at the local copies and saves the article through dis. dni must be set, as through
 * setDni, before run starts; the ecoding field detected in run is shared by every later parser.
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

import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class BT_015Downloader extends InterfaceOfInfoDowloader {
	/**
	 * Replaced in run by the encoding detected on the front page, and reused for every page and
	 * article parser afterwards.
	 */
	private String ecoding = "utf-8";
	private BT_015DownloaderzhaoFilters filters;
	private Tools tools = new Tools();

	public BT_015Downloader() {
		filters = new BT_015DownloaderzhaoFilters();
	}
	@Override
	public void run() {
		// filters needs the newspaper config before its first isNodeLink call below.
		filters.setNc(dni.getNewspaperconfig());
		Date date = new Date();// 格式化采集线程开始时间
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);// 更新此时的线程状态和开始运行时间
		// Every {linkdate} in the configured template becomes the edition date string taken from
		// dni.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate());// 即将获取的报纸首页版面的Url
		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		this.ecoding = de.getEcoding();// 获取首页页面的编码格式
		dni.setEcoding(ecoding);
		try {
			Parser parser = new Parser();
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList list = tools.getLinkTagsByParser(parser);// 获取首页版面的所有链接
			final int nodeListsize = list.size();
			// Holds all processed page links joined together, so the check below is a substring
			// match rather than an exact match.
			String noRepeatUrl = "";// 防止重复版面链接
			PageNode pn = new PageNode();
			News news = new News();
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());
			for (int i = 0; i < nodeListsize; i++) {
				org.htmlparser.Node tag = list.elementAt(i);
				LinkTag link = (LinkTag)tag;
				if (noRepeatUrl.contains(link.getLink()))
					continue;
				org.htmlparser.Node tagPdf = null; 
				// If reading the next element throws, the link itself is passed on as the PDF
				// candidate.
				try {
					/** 版面中包含pdf的链接与版面链接相邻 */
					tagPdf = list.elementAt(i+1);
				}catch (Exception e) {
					tagPdf = tag;
				}
				// A null result means the link is not a page link.
				pn = filters.isNodeLink(link, (LinkTag)tagPdf);
				if (pn == null){
					continue;
				}
				news.setNewsPageName(pn.getPageName());
				news.setPageNum(pn.getPageNum());
				getListOfContent(pn.getUrl(), news, pn.getPdfurl());//采集此版所有内容
				// Only links that produced a page are recorded, so rejected links are checked
				// again if they repeat.
				noRepeatUrl += link.getLink();
			}
		} catch (ParserException e) {
			// A failed front page is only logged with a '#' separator; the flag stays at
			// "downloading".
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
					+ url);
			System.out.println(url + ":页面不存在" + ":" + e.getMessage());
		}
	}

	private void getListOfContent(String url, News newsTemplate, String urlOfPdf) {
		News news = null;
		try {
			news = (News) newsTemplate.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		urlconnector uc = new urlconnector();
		urlconnector ucpdf = new urlconnector();
		String Folder = dni.getNewspaperconfig().getImageLujingMoban();
		// Replaces the literal "{pageNum}/{webSite}" with the page number. For example,
		// "./p/{date}/{pageNum}/{webSite}" with page "第03版" becomes "./p/<date>/03" after
		// routerProcesser.
		Folder = Folder.replace("{date}", dni.getNewsDate()).replace(
				"{pageNum}/{webSite}", news.getPageNum());// 替换获取当日相应版面本地存储路径
		/** 去掉路径中的“第”“版”字 */
		Folder = routerProcesser(Folder);
		String routeOfPageImage = "";
		String routeOfPagePdf = "";
		String pdfFolderString = "";
		Parser parser = new Parser();
		try {
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList imglist = tools.getImageTagByParser(parser);//获取某一版面中所有图片链接
			NodeList list = tools.getLinkTagsByParser(parser);//获取某一版面中所有链接
			// 遍历图片队列下载本版面图片
			final int imglistsize = imglist.size();
			String unrepeat = "";
			for (int j = 0; j < imglistsize; j++) {
				org.htmlparser.Node tag = imglist.elementAt(j);//通过htmlparser获取的页面链接
				if (!(tag instanceof ImageTag))
					continue;
				ImageTag it = (ImageTag)tag;
				String imgUrl = filters.isPageImage(it);
				if (imgUrl == null || unrepeat.contains(imgUrl))
					continue;
				// substring(2) drops the first two characters, so a folder written as "./p/x" is
				// stored as "p/x".
				routeOfPageImage = Folder.substring(2, Folder.length()) + "/"+ filters.getImgName(imgUrl);
				news.setPageImageLocal(routeOfPageImage);
				if (null != urlOfPdf) {
					/** pdf存放在bzpdf目录 */
					pdfFolderString = Folder.replace("/imagepage/", "/bzpdf/");
					routeOfPagePdf = pdfFolderString.substring(2, pdfFolderString.length()) + "/"+ filters.getImgName(urlOfPdf);
					news.setPagePdfLocal(routeOfPagePdf);
					news.setUrlOfPdf(urlOfPdf);
					// 下载此版PDF
					System.out.println("下载版面pdf："+ urlOfPdf + " 中......");
					// A negative result means the download failed; it is only printed, and the
					// local path set above is kept.
					int pdfi = ucpdf.getSaveImage(urlOfPdf, pdfFolderString, filters.getImgName(urlOfPdf));
					if (pdfi < 0) {
						System.out.println("版面pdf下载不下来：" 
							+ pdfi
							+ ":" + urlOfPdf
							+ ":" + pdfFolderString
							+ ":" + filters.getImgName(urlOfPdf));
					}								
				} else {
					news.setPagePdfLocal(null);
				}	
				// 下载此版图片
				System.out.println("下载版面图片：" + imgUrl+ " 中......");
				int i = uc.getSaveImage(imgUrl, Folder, filters.getImgName(imgUrl));// 下载图片
				news.setPageImageNet(imgUrl);
				if( i < 0 ) {
					System.out.println("版面图片下载不下来：" 
										+ i 
										+ ":" + imgUrl
										+ ":" + Folder
										+ ":" + filters.getImgName(imgUrl));						
				}
				unrepeat += imgUrl;
			}
			String noRepeatUrl = "";// 重复链接
			final int listsize = list.size();
			for (int i = 0; i < listsize; i++) {
				LinkTag link = (LinkTag) list.elementAt(i);
				// Returns a News carrying the article's URL and title, or null for non-article
				// links.
				News n = filters.isContentLink(link, news);
				if (n == null || noRepeatUrl.contains(n.getWebSite()))
					continue;
				// The shared page News is reused for each article; getContentByParser clones it,
				// so only URL and title need resetting here.
				news.setWebSite(n.getWebSite());
				news.setTitle(n.getTitle());
				noRepeatUrl += n.getWebSite();
				getContentByParser(news);
			}
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
					+ url);
			System.out.println("无法从此连接获取到任何信息：" + e.getMessage() + ":"
					+ url);
			// Returning here skips the stop-time and flag update below.
			return;
		}
		java.util.Date dateEnd = new java.util.Date();// 格式化采集线程结束时间
		// Runs once for each page that parsed, so the values left at the end are those of the last
		// such page.
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);// 更新此时的线程状态和结束时间
	}

	private void getContentByParser(News newsItem) {
		News news = null;
		try {
			news = (News) newsItem.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// The clone copies the previous value, so it is cleared before any images are counted.
		news.setUrlOflastImage(null);// 最后一张图片的url
		urlconnector uc = new urlconnector(ecoding);// urlconnector
		 List listOfImageNum = new ArrayList();//获取图片编号
		
		int imgSum = 0;// 图片计数器
		String Folder = dni.getNewspaperconfig().getImageLujingMoban();
		/** 根据 "/"切分版面中的文章进行新闻子路径分解*/
		Folder = Folder.replace("{date}", dni.getNewsDate());
		Folder = Folder.replace("{pageNum}", news.getPageNum());
		// Uses the last path segment of the article URL; for example, ".../content_7.htm" gives
		// "content_7.htm".
		Folder = Folder.replace("{webSite}", news.getWebSite().substring(news.getWebSite().lastIndexOf("/") + 1, news.getWebSite().length()));
		// Strips ? * > < | and the double quote, none of which Windows accepts in file names.
		Folder = Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(">", "").replaceAll("<", "").replaceAll("\\|", "").replaceAll("\\\"","");// 替换获取当日相应版面本地存储路径
		/** 去掉路径中的“第”“版”字 */
		Folder = routerProcesser(Folder);
		Folder = Folder.replace("/imagepage/", "/jt/");
		news.setImageLocal("");
		
		NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);
		try {
			Parser parser = new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(ecoding);
			// The result is discarded; the call makes the parser read the whole page so the
			// lexer's text below is complete.
			parser.extractAllNodesThatMatch(imgFilter);
			Page p = new Page();
			p.setBasePageUrl(parser.getURL(), ecoding);
			p.setPageStream(parser.getLexer().getPage().getText());
			ImgFilter lf = new ImgFilter();
			List list = lf.getAllNoNullLink(p);
			final int listsize = list.size();
			String sameUrlofImage = "";//除去相同的图片链接地址
			DeleteWaste dw = new DeleteWaste();
			news.setAuthor(filters.getAuthor(p.getPageStream()));//获取作者信息
			news.setTitle(news.getTitle() + "    " + filters.getFuTitle(p.getPageStream()));//获取副标题信息
			
			// listOfImageNum is filled or read only inside getNewsText2.
			String newsText = filters.getNewsText2(p.getPageStream(), listOfImageNum);//获取文章正文
			for (int i = 0; i < listsize; i++) {
				TagImg imglink = (TagImg) list.get(i);
				String imgUrl = filters.isContentImage(imglink);
				// Skips images that filters judges the same as the page image, and any URL already
				// seen (by substring match).
				if (imgUrl == null || filters.isSame(news.getPageImageLocal(),imgUrl) || sameUrlofImage.contains(imgUrl))
					continue;
				sameUrlofImage += imgUrl;
				int re = uc.getSaveImage(imgUrl, Folder, filters.getImgName(imgUrl));// 下载图片
				// Only a positive result counts, whereas the page-image code treats only negative
				// results as failure.
				if (re > 0) {
					String imgLocal = (Folder + "/" + filters.getImgName(imgUrl)).substring(2);
					newsText = dw.ReplaceImageName(newsText, imgLocal );//替换文章正文为图片链接的地方
					news.addImageLocal(imgLocal);
					news.addImageNet(imgUrl);
					news.setUrlOflastImage(imgUrl);
					imgSum++;
				}
			}
			news.setNewsImageNum(String.valueOf(imgSum));// 该新闻包含的图片数
			news.addNewsText(dw.DeleteScript2(newsText));// 过滤新闻中的script脚本
			// An empty body is logged, but processing goes on to the checks below.
			if (newsText.trim().equals("") || newsText == null) {
				String msg ="获取新闻正文未成功，新闻正文为空："+ news.getWebSite();
				dni.setDownloadlog(dni.getDownloadlog() +"#" +msg);
				System.out.println(msg);
			}
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
					+ news.getWebSite());
			System.out.println("从此连接获取新闻正文错误：" + e.getMessage()
					+ news.getWebSite());
			return;
		}
		// An article whose text is "广告" (advertisement) or blank is not saved.
		if ( news.getNewsText().trim().equals("广告")  || news.getNewsText().trim().equals("") || news.getNewsText().trim() == null ) //对是否Null和“空格”初步处理
			return;
		try {
			  //入库之前处理日期为YYYY/MM/DD输出方式
				String dateString = news.getDate().trim().replace("/", "").replace("-", ""); 
				// Removes separators and regroups the first eight digits: "1234-56-78" becomes
				// "12345678" and then "1234/56/78". Fewer than eight digits throws into the catch
				// below.
				dateString = dateString.substring(0, 4) + "/" + dateString.substring(4, 6) + "/" + dateString.substring(6, 8);
				news.setDate(dateString);
				news.Convert();
				/** 存储数据库 */
				dis.save(news,dni.getNewspaperconfig().getTableName().trim());
		} catch (Exception e) {
			e.printStackTrace();
			// Every exception in this block prints this message, including a short date, not only
			// a duplicate row.
			System.out.println("数据库中已经存在" + news.getWebSite() + " 不再插入数据库..."); 
		}
		
	}

	@Override
	public DownloadNodeImpl getDni() {
		return dni;
	}

	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		// The name combines newspaper name and date, which identifies each crawl in logs.
		this.setName(dni.getNewspapername()+":"+dni.getNewsDate());

	}
	/** 去掉路径中的“第”“版”字；结果为空时用时间戳代替“第” */
	private String routerProcesser(String url) {
		String router;
		// For example, "第03版" becomes "03".
		router = url.replace("第", "");
		router = router.replace("版", "");
		// router is never null here, so the else branch runs only when the input contained nothing
		// but "第" and "版". In that case "第" becomes the current millisecond timestamp.
		if (router != null && router.length() > 0) {
			return router;
		} else {
			String timestamp = String.valueOf(System.currentTimeMillis()); 
			String rou = url.replace("第", timestamp);
			rou = rou.replace("版", "");
			return rou;
		}
	}
}

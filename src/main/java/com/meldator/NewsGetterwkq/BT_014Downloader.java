/*
 * Downloads one newspaper issue described by the inherited dni node. run fills the configured page
 * URL with the issue date, detects its encoding and gets each page's link, number and name from
 * filters. For each page, getListOfContent saves the page image (and a PDF when one is given) and
 * follows each new article link into getContentByParser, which saves article images, extracts
 * author, subtitle and text, and passes the News to dis.save. The detected ecoding and dni are
 * shared by all three methods, so run must come first; status changes on dni go through
 * dns.udpate.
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

public class BT_014Downloader extends
		InterfaceOfInfoDowloader {

	/**
	 * 该程序用于下载相应DownNodeImpl dni对象规定日期的相应报纸
	 */

	private String ecoding = "utf-8";
	/**
	 * Holds the page, image, author and text extraction rules; run gives it the newspaper config
	 * before anything else calls it.
	 */
	private BT_014DownloaderzhaoFilters filters;
	private Tools tools = new Tools();

	public BT_014Downloader() {
		super();
		filters = new BT_014DownloaderzhaoFilters();
	}

	/**
	 * 链接网页，获取关键信息
	 */
	@Override
	public void run() {

		filters.setNc(dni.getNewspaperconfig());
		Date date = new Date();

		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		// The {linkdate} placeholder is filled with the issue date.
		String url = dni.getNewspaperconfig().getPageUrlfront()
				.replace("{linkdate}", dni.getNewsDate());
		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding = de.getEcoding();
		this.dni.setEcoding(ecoding);

		try {
			Parser parser = new Parser();
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList nodeList = tools.getLinkTagsByParser(parser);
			nodeList.size();

			String noRepeatUrl = "";

			new PageNode();
			// One News is reused for every page, with only page name and number changed each time;
			// getListOfContent clones it before adding page details.
			News news = new News();
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());

			urlconnector uc = new urlconnector();
			uc.setEcoding(ecoding);

			String htmlCode = uc.getContent(url);

			ArrayList<ArrayList<String>> wkqNodeList = filters.getNodeListWkq(
					htmlCode, url);
			// ArrayList<ArrayList<String>>中有三个对象。<0>页面链接，<1>版面<2>版面名称
			for (int ii = 0; ii < wkqNodeList.size(); ii++) {
				// Each inner list holds the page link at 0, the page number at 1 and the page name
				// at 2.
				news.setNewsPageName(wkqNodeList.get(ii).get(2));
				news.setPageNum(wkqNodeList.get(ii).get(1));
				// Passing null means the PDF branch in getListOfContent is not taken for these
				// calls.
				getListOfContent(wkqNodeList.get(ii).get(0), news, null);
			}

		} catch (ParserException e) {
			// Failures are appended to the node's log after a "#", followed by the URL.
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
					+ url);
			System.out.println(url + ":" + "页面不存在" + ":" + e.getMessage());
		}
	}

	/**
	 * 该程序用于获取 url 所指页面的内容连接。
	 * 
	 * @param url
	 * @param news1
	 * @param urlOfPdf
	 */
	// --------获取内容连接
	private void getListOfContent(String url, News news1, String urlOfPdf) {
		News news = null;
		try {
			// Works on the clone rather than the argument, since run keeps reusing its News for
			// the next page.
			news = news1.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		// -----------------------
		urlconnector uc = new urlconnector();
		urlconnector ucpdf = new urlconnector();
		String Folder = dni.getNewspaperconfig().getImageLujingMoban();
		// Replacing "{pageNum}/{webSite}" with just the page number puts page images one level
		// above the per-article folders built in getContentByParser.
		Folder = Folder.replace("{date}", dni.getNewsDate()).replace(
				"{pageNum}/{webSite}", news.getPageNum());
		Folder=this.routerProcesser(Folder);
		String routeOfPageImage = "";
		String routeOfPagePdf = "";
		String pdfFolderString = "";

		// ---------------
		Parser parser = new Parser();// 介于报纸具体新闻抽取处

		try {
			parser.setURL(url);
			parser.setEncoding(ecoding);

			NodeList imglist = tools.getImageTagByParser(parser);
			NodeList list = tools.getLinkTagsByParser(parser);
			int imglistsize = imglist.size();
			String unrepeat = "";
			for (int j = 0; j < imglistsize; j++) {
				Node tag = imglist.elementAt(j);
				if (tag instanceof ImageTag) {
					ImageTag it = (ImageTag) tag;
					String imgUrl = filters.isPageImage(it);
					// unrepeat concatenates handled image URLs, so a URL is skipped if it appears
					// anywhere in it, even inside a longer one.
					if (imgUrl!= null&& !unrepeat.contains(imgUrl)) {
						// Stored paths drop the folder's first two characters, e.g. "./img/3"
						// gives "img/3/name". With several matching images, news keeps the last
						// one's path.
						routeOfPageImage = Folder.substring(2, Folder.length())
								+ "/" + filters.getImgName(imgUrl);
						news.setPageImageLocal(routeOfPageImage);

						if (urlOfPdf != null) {// 有原报版面js格式的，输送pdf链接．
							// The PDF goes in the same path with "/imagepage/" swapped for
							// "/bzpdf/".
							pdfFolderString = Folder.replace("/imagepage/",
									"/bzpdf/");
							routeOfPagePdf = pdfFolderString.substring(2,
									pdfFolderString.length())
									+ "/"
									+ filters.getImgName(urlOfPdf);
							news.setPagePdfLocal(routeOfPagePdf);
							news.setUrlOfPdf(urlOfPdf);
							System.out.println("下载版面pdf：" + urlOfPdf+ " 中......");

							int pdfi = ucpdf.getSaveImage(urlOfPdf,
									pdfFolderString, filters.getImgName(urlOfPdf));
							// A negative result from getSaveImage means the download failed; it is
							// only printed and the PDF paths stay set.
							if (pdfi < 0) {
								System.out.println("版面pdf下载不下来：" + pdfi + ":"+ urlOfPdf + ":" + pdfFolderString + ":"+ filters.getImgName(urlOfPdf));
							}
						} else {// 无原始版面js格式的，不存储pdf的链接．
							news.setPagePdfLocal(null);
						}

						System.out.println("下载版面图片：" + imgUrl + " 中......");
						int i = uc.getSaveImage(imgUrl, Folder, filters.getImgName(imgUrl));
						news.setPageImageNet(imgUrl);
						if (i < 0) {
							System.out.println("版面图片下载不下来：" + i + ":"
									+ imgUrl + ":" + Folder + ":"
									+ filters.getImgName(imgUrl));
						}
						unrepeat=unrepeat+imgUrl;
					}
				}
			}

			String noRepeatUrl = "";
			int listsize = list.size();
			for (int i = 0; i < listsize; i++) {
				LinkTag link = (LinkTag) list.elementAt(i);
				// isContentLink returns null for non-article links; otherwise its site and title
				// are copied onto the page-level News, which getContentByParser clones.
				News n = filters.isContentLink(link, news);
				if (n != null) {
					if (!noRepeatUrl.contains(n.getWebSite())) {
						// 去除重复链接
						news.setWebSite(n.getWebSite());
						news.setTitle(n.getTitle());
						noRepeatUrl += n.getWebSite();
						getContentByParser(news);
					}
				}
			}
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
					+ url);
			System.out.println("无法从此连接获取到任何信息：" + e.getMessage() + ":" + url);
			return;
		}
		// Stop time and the "downloaded" flag are written after every page that parses, so they
		// reflect the latest finished page; a parse failure returns before this.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());

		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

	private void getContentByParser(News newsq) {
		News news = null;
		try {
			news = newsq.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		// Set again only for images that are actually saved.
		news.setUrlOflastImage(null);
		urlconnector uc = new urlconnector(this.ecoding);
		List listOfImageNum = new ArrayList();
		int imgSum = 0;

		String Folder = dni.getNewspaperconfig().getImageLujingMoban()
				.replace("{date}", dni.getNewsDate());
		Folder = Folder
				.replace("{pageNum}", news.getPageNum());
		// The folder uses the article URL's last path segment, e.g. ".../content_5.htm" gives
		// "content_5.htm".
		Folder = Folder
				.replace("{webSite}",
						(news.getWebSite().substring(
								news.getWebSite().lastIndexOf("/") + 1, news
										.getWebSite().length())));

		// Strips ? * > < | and " so the segment can be used in a file path.
		Folder = Folder.replaceAll("\\?", "").replaceAll("\\*", "")
				.replaceAll(">", "").replaceAll("<", "").replaceAll("\\|", "")
				.replaceAll("\\\"", "");

		Folder = this.routerProcesser(Folder);
		Folder = Folder.replace("/imagepage/", "/jt/");

		news.setImageLocal("");
		NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);
		try {
			Parser parser = new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(ecoding);
			parser.extractAllNodesThatMatch(imgFilter);

			Page p = new Page();
			// The HTML the parser fetched is handed to the Page so the image filter and the text
			// extractors read the same text.
			p.setBasePageUrl(parser.getURL(), ecoding);
			p.setPageStream(parser.getLexer().getPage().getText());
			ImgFilter lf = new ImgFilter();
			List list = lf.getAllNoNullLink(p);

			int listsize = list.size();
			String sameUrlofImage = "";
			DeleteWaste dw = new DeleteWaste();
			news.setAuthor(filters.getAuthor(p.getPageStream()));
			news.setTitle(news.getTitle()+"    "+filters.getFuTitle(p.getPageStream()));
			String newsText = filters.getNewsText2(p.getPageStream(),
					listOfImageNum);
			for (int i = 0; i < listsize; i++) {
				TagImg imglink = (TagImg) list.get(i);
				String imgUrl = filters.isContentImage(imglink);
				// Skips images that filters.isSame matches to the page image or that this article
				// already handled.
				if (imgUrl != null
						&& !filters.isSame(news.getPageImageLocal(), imgUrl)
						&& !sameUrlofImage.contains(imgUrl)) {
					sameUrlofImage = sameUrlofImage + imgUrl;
					int re = uc
							.getSaveImage(imgUrl, Folder,filters.getImgName(imgUrl));
					// Only a positive result counts: the image name in the text is rewritten,
					// local and remote URLs are recorded and imgSum grows.
					if (re > 0) {
						String imgLocal = Folder + "/" + filters.getImgName(imgUrl);
						imgLocal = imgLocal.substring(2);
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
			if (newsText.trim().equals("") || newsText == null) {
				String msg = "获取新闻正文未成功，新闻正文为空："+ news.getWebSite();
				dni.setDownloadlog(dni.getDownloadlog() + "#" + msg);
				System.out.println(msg);
			}
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
					+ news.getWebSite());
			System.out.println("从此连接获取新闻正文错误："+e.getMessage() + news.getWebSite());
			return;
		}
		// Articles whose text is empty or exactly "广告" are not saved.
		if (news.getNewsText().trim().equals("广告")
				|| news.getNewsText().trim().equals("") || news.getNewsText().trim() == null
				) {
			return;
		}
		try {
			// Normalises to yyyy/MM/dd: "yyyy-MM-dd" becomes "yyyyMMdd", then slashes go after
			// characters 4 and 6; a shorter string throws and is handled by the catch.
			String dateString = news.getDate().trim().replace("/", "").replace("-", "");
			dateString = dateString.substring(0, 4) + "/"+ dateString.substring(4, 6)
					+ "/" + dateString.substring(6, 8);
			news.setDate(dateString);
			news.Convert();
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
		// Must be called before run, which reads dni at once; the name is newspaper name and issue
		// date joined by ":".
		this.setName(dni.getNewspapername() + ":"
				+ dni.getNewsDate());
	}

	/**
	 * Removes every 第 and 版, e.g. "第3版" becomes "3"; only when that leaves an empty string is 第
	 * replaced by the current time in milliseconds, so a path containing 第 still yields a
	 * non-empty result.
	 */
	private String routerProcesser(String url) {
		String router = url.replace("第", "").replace("版", "");
		if (router != null && router.length() > 0) {
			return router;
		} else {
			String timeStamp = String.valueOf(System.currentTimeMillis());
			String rou = url.replace("第", timeStamp).replace("版", "");
			return rou;
		}
	}
}

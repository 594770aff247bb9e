/*
 * Downloads one day's edition of a newspaper site on its own thread and stores each article. run
 * fills the configured page-URL template with the date, detects the encoding and walks the page
 * links. Each recognised page goes to getListOfContent, which saves the page image and PDF and
 * then follows the article links. getContentByParser fetches each article, saves its images,
 * rewrites the image paths in the text and saves the News to the configured table. State is shared
 * through dni (flag, times, encoding, a log of "#"-separated messages) and through ecoding, so
 * setDni must be called before run.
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

public class BT_017Downloader extends InterfaceOfInfoDowloader {

	/**
	 * Site-specific recognisers for page, content, image and PDF links; run gives it the newspaper
	 * config before any link is checked.
	 */
	private BT_017DownloaderzhaoFilters filters;
	private Tools tools = new Tools();

	/**
	 * Replaced in run by the detected encoding, which every later Parser and urlconnector in this
	 * class reuses.
	 */
	private String ecoding = "utf-8";

	public BT_017Downloader() {
		filters = new BT_017DownloaderzhaoFilters();
	}

	@Override
	public void run() {

		filters.setNc(dni.getNewspaperconfig());
		Date date = new Date();
		// The node is marked "downloading" and persisted through dns before any network work
		// starts.
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// The date loses its "-" and "/" separators, so a yyyy-MM-dd date fills {linkdate} as
		// yyyyMMdd.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate().replace("-", "").replace("/", ""));
		System.out.println("将要下载：" + url);
		// 判断编码方式
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);
		// 判断链接是不是版面链接(版面名称、版面图片地址)，然后逐个处理每一个链接
		try {
			Parser parser = new Parser();
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList nodeList = tools.getLinkTagsByParser(parser);
			int nodeListsize = nodeList.size();
			// Holds the handled URLs joined into one string, so contains is a substring test; a
			// link whose URL appears inside an earlier one is skipped too.
			String noRepeatUrl = "";
			Node tag, tagPdf;
			LinkTag link;
			PageNode pn = new PageNode();
			News news = new News();
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());
			for (int i = 0; i < nodeListsize; i++) {
				tag = nodeList.elementAt(i);
				link = (LinkTag) tag;
				if (!noRepeatUrl.contains(link.getLink())) {
					// 判断是否是版面（版名，pdf版、版图片地址）
					try {
						// The following tag is offered as the page's PDF link; for the last link
						// there is no next element, and the catch passes the link itself instead.
						tagPdf = nodeList.elementAt(i + 1);
					} catch (Exception e) {
						tagPdf = link;
					}
					// Returns null for links that are not page links, and those are not recorded
					// as handled.
					pn = filters.isNodeLink(link, (LinkTag) tagPdf);
					if (pn != null) {
						news.setNewsPageName(pn.getPageName());
						news.setPageNum(pn.getPageNum());
						// 处理一个页面链接
						getListOfContent(pn.getUrl(), news, pn.getPdfurl());
						noRepeatUrl += link.getLink();
					}
				}
			}

		} catch (ParserException e) {

			// Parse failures are appended to the node's log with the URL and otherwise ignored.
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage() + url);
			System.out.println(url + ":页面不存在" + ":" + e.getMessage());
		}
	}

	/**
	 * 根据参数news中的版面名称获取“本版内容”列表里的链接，即新闻的url
	 * 
	 * @param url
	 */
	private void getListOfContent(String url, News news1, String urlOfPdf) {

		// Works on a copy, because run reuses one News for every page and this method sets
		// page-level fields on it.
		News news = null;
		try {
			news = (News) news1.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		urlconnector uc = new urlconnector();
		urlconnector ucpdf = new urlconnector(); // 版面pdf用的。

		String Folder = dni.getNewspaperconfig().getImageLujingMoban();
		// The whole "{pageNum}/{webSite}" segment becomes the page number, so page images sit in a
		// per-page folder with no article part.
		Folder = Folder.replace("{date}", dni.getNewsDate()).replace(
				"{pageNum}/{webSite}", news.getPageNum());
		Folder = this.routerProcesser(Folder); // 去掉路径中的“第”“版”字样。
		String routeOfPageImage = "";
		String routeOfPagePdf = "";
		String pdfFolderString = "";

		Parser parser = new Parser();
		try {
			parser.setURL(url);
			parser.setEncoding(ecoding);
			Node tag;
			LinkTag link;
			ImageTag it;
			NodeList imglist = this.tools.getImageTagByParser(parser);
			NodeList list = tools.getLinkTagsByParser(parser);
			int imglistsize = imglist.size();
			String unrepeat = "";
			// The PDF URL passed in is replaced by the one the filters derive from the page URL.
			urlOfPdf = this.filters.getPdfWkq(url);
			for (int j = 0; j < imglistsize; j++) {
				tag = imglist.elementAt(j);
				if (tag instanceof ImageTag) {
					it = (ImageTag) tag;
					String imgUrl;
					imgUrl = filters.isPageImage(it);
					// 保存到本地文件系统,把需要的版面图片保存到本地。
					// 保存版面图片
					if (imgUrl != null && !unrepeat.contains(imgUrl)) {
						/**
						 * 1、获取图片存到数据库那这个路径 route 2、保存图片（从imgUrl中下载，存储到Folder） 3、基础信息对新闻实例赋值
						 */
						routeOfPageImage = Folder.substring(2, Folder.length())
								+ "/" + this.filters.getImgName(imgUrl);
						news.setPageImageLocal(routeOfPageImage);

						// 获取版面pdf url ,获取两个值，pdf url，pdf 本地路径
						if (urlOfPdf == null || urlOfPdf.trim().equals("")) {
							news.setPagePdfLocal(null);
						} else {
							// PDFs go to a parallel folder in which "/imagepage/" becomes
							// "/bzpdf/".
							pdfFolderString = Folder.replace("/imagepage/",
									"/bzpdf/");
							routeOfPagePdf = pdfFolderString.substring(2,
									pdfFolderString.length())
									+ "/"
									+ this.filters.getImgName(urlOfPdf);
							news.setPagePdfLocal(routeOfPagePdf);

							news.setUrlOfPdf(urlOfPdf);
							System.out.println("下载版面pdf：" + urlOfPdf + " 中......");
							int pdfi = ucpdf.getSaveImage(urlOfPdf,
									pdfFolderString,
									this.filters.getImgName(urlOfPdf));
							// A negative result from getSaveImage means the save failed; it is
							// only printed, and the news keeps its local path anyway.
							if (pdfi < 0) {
								System.out.println("版面pdf下载不下来：" + pdfi + ":"
										+ urlOfPdf + ":" + pdfFolderString + ":"
										+ this.filters.getImgName(urlOfPdf));
							}
						}
						System.out.println("下载版面图片：" + imgUrl + " 中......");
						int i = uc.getSaveImage(imgUrl, Folder,
								this.filters.getImgName(imgUrl));
						news.setPageImageNet(imgUrl);

						if (i < 0) {

							System.out.println("版面图片下载不下来：" + i + ":" + imgUrl
									+ ":" + Folder + ":"
									+ this.filters.getImgName(imgUrl));
						}
						// Same substring-based de-duplication as noRepeatUrl in run.
						unrepeat += imgUrl;
					}

				}
			}

			// 获得主页面链接地址，每一篇新闻的
			String noRepeatUrl = "";
			int listsize = list.size();
			for (int i = 0; i < listsize; i++) {
				link = (LinkTag) list.elementAt(i);
				News n;
				n = filters.isContentLink(link, news);
				// Articles are de-duplicated by URL using the same substring test.
				if (n != null && !noRepeatUrl.contains(n.getWebSite())) {
					// 处理一个内容页面链接
					news.setWebSite(n.getWebSite());
					news.setTitle(n.getTitle());
					noRepeatUrl += n.getWebSite();
					getContentByParser(news);

				}

			}
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage() + url);
			System.out.println("无法从此连接获取到任何信息：" + e.getMessage() + ":" + url);
			return;
		}
		// Runs once per page, so the stop time and the "downloaded" flag reflect the latest page;
		// a parse failure returns before this point.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

	/**
	 * 获取新闻内容，保存图片并把新闻存入数据库
	 * 
	 * @param newsq 要插入数据库的新闻实例
	 */
	private void getContentByParser(News newsq) {
		News news = null;
		try {
			news = (News) newsq.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		// Clears the last-image URL inherited through the clone.
		news.setUrlOflastImage(null);
		urlconnector uc = new urlconnector(ecoding);
		List listOfImageNum = new ArrayList();
		int imgSum = 0;
		String Folder = dni.getNewspaperconfig().getImageLujingMoban().replace(
				"{date}", dni.getNewsDate());
		Folder = Folder.replace("{pageNum}", news.getPageNum());
		// The last path segment of the article URL names its image folder, e.g. ".../c_12.htm"
		// gives "c_12.htm".
		Folder = Folder.replace("{webSite}", news.getWebSite().substring(
				news.getWebSite().lastIndexOf("/") + 1,
				news.getWebSite().length()));
		// Strips ? * > < | and " so the segment is usable in a file path.
		Folder = Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(
				">", "").replaceAll("<", "").replaceAll("\\|", "").replaceAll(
				"\\\"", "");
		Folder = this.routerProcesser(Folder);
		// Article images go under "/jt/" rather than the page-image folder.
		Folder = Folder.replace("/imagepage/", "/jt/");
		news.setImageLocal("");
		// 只想把需要的新闻的图片保存起来，per页图就不要保存进来。
		// 保存就试试保存下来，如果失败，就不管。
		NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);
		try {
			Parser parser = new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(ecoding);
			// Running the filter makes the lexer read the page, whose raw text is then handed to
			// Page.
			parser.extractAllNodesThatMatch(imgFilter);
			Page p = new Page();
			p.setBasePageUrl(parser.getURL(), ecoding);
			p.setPageStream(parser.getLexer().getPage().getText());
			ImgFilter lf = new ImgFilter();

			List list = lf.getAllNoNullLink(p);
			int listsize = list.size();
			String imgUrl;
			String sameUrlofImage = "";
			// 获取新闻正文和图片
			DeleteWaste dw = new DeleteWaste();
			String newsText = filters.getNewsText2(p.getPageStream(),
					listOfImageNum);

			ArrayList<String> imgList = this.filters.getImgListWkq(newsText,
					news.getWebSite());
			if (imgList != null) {
				for (int i = 0; i < imgList.size(); i++) {
					imgUrl = imgList.get(i);// 取到了imgurl，然后去下载本地、此name在list中，同一个图片不管出现多少次都只算一张，故，记录在sameUrlofImage
					System.out.println("图片 网址   " + imgUrl);

					// Skips the page image itself and URLs already saved for this article.
					if (imgUrl != null && !filters.isSame(news.getPageImageLocal(), imgUrl) && !sameUrlofImage.contains(imgUrl)) {
						sameUrlofImage += imgUrl;
						int re = uc.getSaveImage(imgUrl, Folder, filters
								.getImgName(imgUrl));
						if (re > 0) {
							// 用本地路径替换文章内容中的图片路径
							String imgLocal = Folder + "/"
									+ filters.getImgName(imgUrl);
							imgLocal = imgLocal.substring(2);
							// Each saved image is swapped into the text and its tag is also put at
							// the front, so the last image saved ends up first.
							newsText = dw.ReplaceImageName(newsText, imgLocal);
							// 得到多条本地图片地址和新闻网址，存到数据库。
							news.addImageLocal(imgLocal);
							news.addImageNet(imgUrl);
							news.setUrlOflastImage(imgUrl);
							imgSum++;
							// 把图片路径放到新闻内容的开头。
							newsText = "<img src=" + imgLocal + "  >"
									+ newsText;
						}
					}
				}
			}
			// Counts only images whose save returned a positive result.
			news.setNewsImageNum(String.valueOf(imgSum));
			news.addNewsText(dw.DeleteScript2(newsText));
			if (newsText == null || newsText.trim().equals("")) {
				String msg = "获取新闻正文未成功，新闻正文为空：" + news.getWebSite();
				dni.setDownloadlog(dni.getDownloadlog() + "#" + msg);
				System.out.println(msg);
			}
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
					+ news.getWebSite());
			System.out.println("从此连接获取新闻正文错误：" + e.getMessage()
					+ news.getWebSite());
			return;
		}

		// insert db
		if (news.getNewsText().trim().equals("广告") || news.getNewsText().trim().equals("")
				|| news.getNewsText().trim() == null)
			return;
		try {
			// Turns the date into yyyy/MM/dd from its digits, for example "yyyy-MM-dd" to yyyyMMdd
			// to yyyy/MM/dd.
			String dateString = news.getDate().trim().replace("/", "").replace(
					"-", "");
			dateString = dateString.substring(0, 4) + "/"
					+ dateString.substring(4, 6) + "/"
					+ dateString.substring(6, 8);
			news.setDate(dateString);
			news.Convert();
			dis.save(news, dni.getNewspaperconfig().getTableName().trim());
		} catch (Exception e) {
			// Any failure here, from date slicing to the insert, is printed and the article is
			// skipped.
			e.printStackTrace();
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
		// The thread is named "newspapername:date" for its log output.
		super.setName(dni.getNewspapername() + ":" + dni.getNewsDate());
	}

	/**
	 * Removes "第" and "版" from the path; if nothing is left, e.g. "第版", it puts the current
	 * milliseconds where "第" was, so the path is not empty.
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

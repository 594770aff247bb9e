/*
 * Downloads one newspaper edition for the date held in dni. run reads the edition's index page and
 * pairs each link with the next one to find the pages. getListOfContent saves each page's image
 * and optional PDF, then walks that page's article links. getContentByParser fetches each
 * article's images and text and saves the result through dis. The encoding that run detects is
 * stored in a field and reused by every later parser, so setDni must be called before run starts.
 */
package com.meldator.newsbak;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.NewsGetter.PictureInsert2Text;
import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.pojo.News;
import com.meldator.pojo.PageNode;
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

public class InfoDowloader_jfjrb20100825 extends InterfaceOfInfoDowloader {

	/**
	 * Default encoding; run replaces it with the encoding detected for the index page, and all
	 * later parsers use it.
	 */
	private String ecoding = "utf-8";

	
	/**
	 * Decides which links and images are pages, articles or page images, and builds local file
	 * names from URLs.
	 */
	private zhaoFilters_jfjrb20100825 filters;

	private Tools tools = new Tools();// 工具

	public InfoDowloader_jfjrb20100825() {
		filters = new zhaoFilters_jfjrb20100825();
	}

	/**
	 * 首先去分析原版面节点，得到各个版面的url，这里要分开存储
	 * 
	 */

	public void run() {
		Date date = new Date();
		// The node is marked as downloading and persisted before any network work, so its status
		// is visible while the thread runs.
		this.dni.setFlag("downloading");
		this.dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// The index URL comes from the configured template, with {linkdate} replaced by the
		// edition date.
		String url = this.dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", this.dni.getNewsDate());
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
			int nodeListsize = nodeList.size();
			// Seen URLs are concatenated into one string and checked with contains, so any link
			// that is a substring of an earlier one is also skipped.
			String noRepeatUrl = "";
			PageNode pn = new PageNode();

			News news = new News();
			// 设置新闻内容
			news.setNewspaperName(this.dni.getNewspaperconfig()
					.getNewspapername());// 报纸名称
			news.setDate(this.dni.getNewsDate());// 报纸时间

			// The loop stops one short of the end because each link is judged together with the
			// link that follows it; the last link is only ever a partner.
			for (int i = 0; i + 1 < nodeListsize; i++) {
				org.htmlparser.Node tag = nodeList.elementAt(i);
				LinkTag link = (LinkTag)tag;
				if (!noRepeatUrl.contains(link.getLink())) {
					// isNodeLink returns the page's name, number, URL and PDF URL, or null when
					// the pair is not a page link.
					pn = filters.isNodeLink(link, (LinkTag) nodeList
							.elementAt(i + 1));
					if (pn != null) {
						// 设置版面
						news.setNewsPageName(pn.getPageName());// 设置版面名称

						news.setPageNum(pn.getPageNum());

						this.getListOfContent(pn.getUrl(), news, pn.getPdfurl());

						// A URL is recorded only after it was recognised as a page, so
						// unrecognised links can still be paired again later.
						noRepeatUrl += link.getLink();
					}
				}
			}
		} catch (ParserException e) {
			// Parse errors are appended to the download log, joined with '#'; the status is then
			// not changed to downloaded.
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
					+ url);
			System.out.println(url + ":页面不存在" + ":" + e.getMessage());
		}
	}

	/**
	 * 取得当前版面新闻内容列表
	 * 
	 * @param url
	 * @param news1
	 * @param urlOfPdf
	 */
	private void getListOfContent(String url, News news1, String urlOfPdf) {
		News news = null;
		try {
			// Works on a copy, so the page and article fields set below stay out of the News
			// object that run reuses.
			news = news1.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		urlconnector uc = new urlconnector();// 引用URL链接类
		urlconnector ucpdf = new urlconnector();// 下载版面PDF
		String Folder = this.dni.getNewspaperconfig().getImageLujingMoban();// 本地版面路径文件名
		// The combined "{pageNum}/{webSite}" placeholder is replaced by the cleaned page number
		// alone, giving one folder per page.
		Folder = Folder
				.replace("{date}", this.dni.getNewsDate())
				.replace("{pageNum}/{webSite}", pathSegment(news.getPageNum()));
		Folder = routerProcesser(Folder);
		String routeOfPageImage = "";// 版面图片本地路径
		String routeOfPagePdf = "";// 版面pdf本地路径
		String pdfFolderString = "";

		Parser parser = new Parser();
		try {
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList imglist = tools.getImageTagByParser(parser);// 取得图片列表
			NodeList list = tools.getLinkTagsByParser(parser);// 取得新闻列表
			int imglistsize = imglist.size();
			// 下载版面图片
			String unrepeat = "";

			for (int j = 0; j < imglistsize; j++) {
				org.htmlparser.Node tag = imglist.elementAt(j);
				if (tag instanceof ImageTag) {
					ImageTag it = (ImageTag) tag;
					String imgUrl = filters.isPageImage(it);
					if (imgUrl != null && !unrepeat.contains(imgUrl)) {
						// The stored path drops the folder's first two characters, so a folder
						// such as "./a/b" is recorded as "a/b/<image name>".
						routeOfPageImage = Folder.substring(2, Folder.length())
								+ "/" + filters.getImgName(imgUrl);
						news.setPageImageLocal(routeOfPageImage);
						if (urlOfPdf != null) {
							// The PDF folder is the image folder with its /imagepage/ segment
							// swapped for /bzpdf/; without that segment both use the same folder.
							pdfFolderString = Folder.replace("/imagepage/",
									"/bzpdf/");
							routeOfPagePdf = pdfFolderString.substring(2,
									pdfFolderString.length())
									+ "/" + filters.getImgName(urlOfPdf);
							news.setPagePdfLocal(routeOfPagePdf);// 设置版面pdf本地路径
							news.setUrlOfPdf(urlOfPdf);// 设置版面pdf网络路径
							// 下载
							System.out.println("下载版面pdf："
									+ urlOfPdf + " 中......");
							int pdfi = ucpdf.getSaveImage(urlOfPdf,
									pdfFolderString, filters
											.getImgName(urlOfPdf));
							// A negative result from getSaveImage counts as a failed download; it
							// is only printed, and processing goes on.
							if (pdfi < 0) {
								System.out.println("版面pdf下载不下来："
										+ pdfi + ":" + urlOfPdf + ":"
										+ pdfFolderString + ":"
										+ filters.getImgName(urlOfPdf));
							}
						}else{
							news.setPagePdfLocal(null);
						}
						// 下载
						System.out.println("下载版面图片："
								+ imgUrl + " 中......");
						int i = uc.getSaveImage(imgUrl, Folder, filters
								.getImgName(imgUrl));
						news.setPageImageNet(imgUrl);// 设置版面图片网络路径
						if (i < 0) {
							System.out.println("版面图片下载不下来："
									+ i + ":" + imgUrl + ":" + Folder
									+ ":" + filters.getImgName(imgUrl));
						}
						// When a page has several distinct page images, each one is downloaded,
						// and the last one's paths stay in news.
						unrepeat += imgUrl;
					}
				}
			}

			// 得到新闻链接
			String noRepeatUrl = "";// 过滤重复链接
			int listsize = list.size();
			for (int i = 0; i < listsize; i++) {
				LinkTag link = (LinkTag) list.elementAt(i);
				// isContentLink returns a News holding the article's URL and title, or null for
				// links that are not articles.
				News n = filters.isContentLink(link, news);
				if (n != null && !noRepeatUrl.contains(n.getWebSite())) {
					// 设置链接
					news.setWebSite(n.getWebSite());// 设置网站
					news.setTitle(n.getTitle());// 设置新闻标题
					noRepeatUrl += n.getWebSite();
					// Each article gets the page-level fields on news, including the page image
					// path that the next method uses to skip that image.
					getContentByParser(news);
				}
			}
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
					+ url);
			System.out.println("无法从此连接获取到任何信息：" + e.getMessage() + ":" + url);
			// Returning here skips the downloaded status update below.
			return;
		}
		// The stop time and downloaded flag are written after each page that parses, so every
		// later page overwrites them.
		Date dateEnd = new Date();
		this.dni.setThreadStopTime(dateEnd.toLocaleString());
		this.dni.setFlag("downloaded");
		dns.udpate(dni);
	}

	/**
	 * 下载得到新闻正文接口
	 * 
	 */
	private void getContentByParser(News newsq) {

		News news = null;
		try {
			news = newsq.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		// Cleared so that the copy does not keep the last image of an earlier article.
		news.setUrlOflastImage(null);// 设置最后一幅图的URL
		String newsText = null;
		urlconnector uc = new urlconnector(ecoding);// 引用下载图片类
		List listOfImageNum = new ArrayList();// 得到新闻图片的编号的列表
		int imgSum = 0;
		String Folder = this.dni.getNewspaperconfig().getImageLujingMoban();// 本地版面路径
		Folder = Folder.replace("{date}", this.dni.getNewsDate());
		// Each article gets its own folder, named from the page number and the last segment of its
		// URL, e.g. ".../content_12.htm" gives "content_12.htm".
		Folder = Folder.replace("{pageNum}", pathSegment(news.getPageNum()));
		Folder = Folder.replace("{webSite}", pathSegment(news.getWebSite().substring(
				news.getWebSite().lastIndexOf("/") + 1,
				news.getWebSite().length())));
		// Removes ? * > < | and double quotes, which Windows file names reject.
		Folder = Folder.replaceAll("\\?", "").replaceAll("\\*", "")
				.replaceAll(">", "").replaceAll("<", "").replaceAll("\\|", "")
				.replaceAll("\\\"", "");
		Folder = routerProcesser(Folder);
		// Article images are stored under /jt/ instead of the page image folder.
		Folder = Folder.replace("/imagepage/", "/jt/");
		news.setImageLocal("");

		NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);
		try {
			Parser parser = new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(ecoding);
			// The match result is unused; the call makes the parser read the page, whose source
			// text is then handed to Page.
			parser.extractAllNodesThatMatch(imgFilter);
			Page p = new Page();
			p.setBasePageUrl(parser.getURL(), ecoding);
			p.setPageStream(parser.getLexer().getPage().getText());
			ImgFilter lf = new ImgFilter();
			List list = lf.getAllNoNullLink(p);

			int listsize = list.size();
			String sameUrlofImage = "";
			PictureInsert2Text pit = new PictureInsert2Text();// 插空插入文章
			for (int i = 0; i < listsize; i++) {
				TagImg imglink = (TagImg) list.get(i);
				String imgUrl = filters.isContentImage(imglink);
				if (imgUrl != null) {
					// Images that isSame matches to the page image are not saved again as article
					// images.
					if (!filters.isSame(news.getPageImageLocal(), imgUrl)) {
						if (!sameUrlofImage.contains(imgUrl)) {
							sameUrlofImage += imgUrl;
							// Images are named by count plus extension, e.g. the second saved
							// image is "1.jpg"; imgSum only grows on a positive result, so a
							// failed save's number is reused by the next image.
							int re = uc.getSaveImage(imgUrl, Folder,imgSum
									+ filters.getImgExtenName(imgUrl));
							if (re > 0) {
								String imgLocal = (Folder + "/" + imgSum + filters
										.getImgExtenName(imgUrl)).substring(2);
								pit.addPic(imgLocal);// 先插上图片位置
								news.addImageLocal(imgLocal);
								news.addImageNet(imgUrl);
								news.setUrlOflastImage(imgUrl);// 设置最后一幅图的URL
								imgSum++;
							}
						}
					}
				}

			}
			newsText = filters.getNewsText(p.getPageStream(), listOfImageNum);// 取得新闻正文

			// 设置报纸新闻图片数：
			news.setNewsImageNum(String.valueOf(imgSum));
			// The image markers collected by pit come first and the article text is appended after
			// them.
			news.setNewsText(pit.getPic());
			news.addNewsText(newsText);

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

		// Articles whose text is empty or exactly "广告" are not saved.
		if (!news.getNewsText().trim().equals("广告")&&!news.getNewsText().trim().equals("")&&news.getNewsText().trim()!=null) {
			try {
				String dateString = news.getDate().trim().replace("/", "")
						.replace("-", "");
				// Normalises the date, e.g. "2010-08-25" becomes "20100825" and then "2010/08/25";
				// with fewer than eight digits substring throws, and the catch below handles it.
				dateString = dateString.substring(0, 4) + "/"
						+ dateString.substring(4, 6) + "/"
						+ dateString.substring(6, 8);
				news.setDate(dateString);
				news.Convert();
				this.dis.save(news, this.dni.getNewspaperconfig().getTableName()
						.trim());
			} catch (Exception e) {
				// Every exception here, including date errors, gets the same message that the
				// article already exists.
				e.printStackTrace();
				System.out.println("数据库中已经存在" + news.getWebSite()
						+ " 不再插入数据库...");
			}
		}

	}

	public DownloadNodeImpl getDni() {
		return dni;
	}

	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		// The thread name becomes "newspaper name:date".
		this.setName(dni.getNewspapername() + ":" + dni.getNewsDate());
	}

	private String pathSegment(String name) {
		if (name == null) {
			return null;
		}
		// Removes separators and "..", e.g. "a/../b" becomes "a..b" and then "ab".
		return name.replace("/", "").replace("\\", "").replace("..", "");
	}

	private String routerProcesser(String url) {
		String router = url.replace("第", "").replace("版", "");
		// router is empty only when the input held nothing but 第 and 版; the current time in
		// milliseconds then takes the place of 第.
		if (router == null || router.length() <= 0) {
			String a = String.valueOf(System.currentTimeMillis());
			String rou = url.replace("第", a).replace("版", "");
			return rou;
		} else {
			return router;
		}
	}
}

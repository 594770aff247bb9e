/*
 * Downloads one day's edition of a newspaper and stores its articles. run builds the edition URL
 * from the node's config, detects the encoding and scans the links, and each new page link goes to
 * getListOfContent. That method saves the page image and PDF, then hands each new article link to
 * getContentByParser, which saves the article images and text and writes the record through dis.
 * One News object is shared and overwritten along this path. Status and log text are kept on dni
 * and written through dns.
 */
package com.meldator.newsbak;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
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

/**
 * 信息下载器
 */
public class InfoDowloader_ycwb20100724 extends InterfaceOfInfoDowloader {
	/**
	 * InfoDowloader scrosse the class of InterfaceOfInfoDowloader<br>
	 * the method(interface) of run,getDni and setDni must be implemented
	 */

	private String ecoding = "utf-8";// 默认为utf-8编码，可以通过探测器得到
	/**
	 * Decides which links and images count and how saved file names are formed; built once in the
	 * constructor and used by every step.
	 */
	private zhaoFilters_ycwb20100724 filters;
	private Tools tools = new Tools();

	public InfoDowloader_ycwb20100724() {
		filters = new zhaoFilters_ycwb20100724();
	}// end cons

	@Override
	public void run() {
		Date date = new Date();
		// The node is marked downloading and persisted before any network access, so its status
		// shows while the thread works.
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate());
		System.out.println("将要下载：" + url);

		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		// The encoding is detected once and kept in the field; later parsers and the urlconnector
		// in getContentByParser reuse it, so run must set it first.
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);// 将编码方式传给downloadNodeImpl

		try {
			Parser parser = new Parser();
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList nodeList = tools.getLinkTagsByParser(parser);
			int nodeListsize = nodeList.size();
			// Handled link targets are concatenated and tested with contains, so a link whose href
			// is a substring of an earlier one is also skipped.
			String noRepeatUrl = "";
			PageNode pn = new PageNode();
			// A single News is reused for every page and article; its fields are overwritten each
			// time rather than a new record being built.
			News news = new News();
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());
			for (int i = 0; i < nodeListsize; i++) {
				Node tag = nodeList.elementAt(i);
				LinkTag link = (LinkTag) tag;
				if (!noRepeatUrl.contains(link.getLink())) {
					// isNodeLink sees the current link and the next one (null for the last) and
					// returns a PageNode only for a page link.
					pn = filters.isNodeLink(link, i + 1 < nodeListsize ? (LinkTag)nodeList.elementAt(i+1) : null);
					if (pn != null) {
						news.setNewsPageName(pn.getPageName());
						news.setPageNum(pn.getPageNum());
						getListOfContent(pn.getUrl(), news, pn
								.getPdfurl(),link);
						noRepeatUrl = noRepeatUrl + link.getLink();
					}

				}
			}
		} catch (ParserException e) {
			// A parse failure ends the whole run; the message is appended to the log with a "#"
			// separator, and the flag is not changed here.
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
					+ url);
			System.out.println(url + ":页面不存在" + ":" + e.getMessage());
		}

	}// end run

	/*
	 * 提取分页面的题目列表
	 */
	private void getListOfContent(String url, News news, String urlOfPdf,LinkTag pagelink) {
		urlconnector uc = new urlconnector();
		urlconnector ucpdf = new urlconnector();
		String Folder = dni.getNewspaperconfig().getImageLujingMoban();
		// Only the literal "{pageNum}/{webSite}" is replaced, so page files sit one folder above
		// the article folders. Example: "./img/{date}/{pageNum}/{webSite}" with date 20100724 and
		// page 第01版 gives "./img/20100724/第01版", then "./img/20100724/01".
		Folder = Folder.replace("{date}", dni.getNewsDate()).replace(
				"{pageNum}/{webSite}", news.getPageNum());
		Folder = this.routerProcesser(Folder);
		String routeOfPageImage = "";
		String routeOfPagePdf = "";
		String pdfFolderString = "";

		Parser parser = new Parser();
		try {
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList imglist = tools.getImageTagByParser(parser);
			NodeList list = tools.getLinkTagsByParser(parser);
			int imglistsize = imglist.size();
			String unrepeat = "";
			for (int j = 0; j < imglistsize; j++) {
				Node tag = imglist.elementAt(j);
				if (tag instanceof ImageTag) {// 对版面图片的处理
					ImageTag it = (ImageTag) tag;
					String imgUrl = filters.isPageImage(it);
					if (imgUrl != null
							&& !unrepeat.contains(imgUrl)) {
						// The first two characters (such as "./") are dropped to store a relative
						// path, e.g. "img/20100724/01/p1.jpg".
						routeOfPageImage = Folder.substring(2, Folder
								.length())
								+ "/" + filters.getImgName(imgUrl);
						news.setPageImageLocal(routeOfPageImage);
						if (urlOfPdf != null) {// 将版面pdf路径设置并下载
							// 版面pdf路径设置
							pdfFolderString = Folder.replace("/jt/", "/pdf/");
							routeOfPagePdf = pdfFolderString.substring(2,
									pdfFolderString.length())
									+ "/" + filters.getImgName(urlOfPdf);
							news.setPagePdfLocal(routeOfPagePdf);
							news.setUrlOfPdf(urlOfPdf);
							// 版面pdf下载
							System.out.println("下载版面pdf：" + urlOfPdf + " 中......");
							int pdfi = ucpdf.getSaveImage(urlOfPdf,
									pdfFolderString,
									filters.getImgName(urlOfPdf));
							// A negative result means the save failed; it is only printed, and the
							// path already stored on news stays set.
							if (pdfi < 0) {
								System.out.println("版面pdf下载不下来：" + pdfi + ":"
										+ urlOfPdf + ":" + pdfFolderString + ":"
										+ filters.getImgName(urlOfPdf));
							}
						}// end if
						else {
							news.setPagePdfLocal(null);
						}// 如果没有pdf处理的话，则pdf页面路径设为null
						// 版面图片下载
						System.out.println("下载版面图片：" + imgUrl + " 中......");
						int i = uc.getSaveImage(imgUrl, Folder,
								filters.getImgName(imgUrl));
						if (i < 0) {
							System.out.println("版面图片下载不下来：" + i + ":" + imgUrl
									+ ":" + Folder + ":"
									+ filters.getImgName(imgUrl));
						}
						unrepeat = unrepeat + imgUrl;
					}// end if not null
				}// end if link instanceof ImageTag
			}// end 版面图片片处理

			String noRepeatUrl = "";
			int listsize = list.size();
			for (int i = 0; i < listsize; i++) {
				LinkTag link = (LinkTag) list.elementAt(i);
				News n = filters.isContentLink(link, news,pagelink);
				if (n != null) {
					// Article links are deduplicated by URL within this page only, since
					// noRepeatUrl starts empty on each call.
					if (!noRepeatUrl.contains(n.getWebSite())) {
						news.setWebSite(n.getWebSite());
						news.setTitle(n.getTitle());
						noRepeatUrl = noRepeatUrl + n.getWebSite();
						// 从这个url里面获取新闻正文
						this.getContentByParser(news);
					}

				}
			}// end for
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
					+ url);
			System.out.println("无法从此连接获取到任何信息：" + e.getMessage() + ":" + url);
			// Returning here skips the stop time and downloaded flag, so a failed page leaves the
			// status unchanged.
			return;
		}
		Date dateEnd = new Date();
		// Stop time and the downloaded flag are written after every successful page, so the last
		// page's time is the one kept.
		dni.setThreadStopTime(dateEnd.toLocaleString());// 线程结束
		// Setting of the download Flag is downloaded
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}// end method
	
	/*
	 * 用parser方法，提取网页中的新闻正文
	 */
	private void getContentByParser(News newsq) {
		News news = newsq;
		// Reset because news is shared; otherwise the previous article's last image would carry
		// over.
		news.setUrlOflastImage(null);
		urlconnector uc = new urlconnector(ecoding);
		List listOfImageNum = new ArrayList();
		int imgSum = 0;

		String Folder = dni.getNewspaperconfig().getImageLujingMoban()
				.replace("{date}", dni.getNewsDate());
		Folder = Folder.replace("{pageNum}", news.getPageNum());
		// The last segment of the article URL names its folder, e.g. ".../content_123.htm" gives
		// "content_123.htm"; the next step strips characters not allowed in Windows file names.
		Folder = Folder.replace("{webSite}", news.getWebSite().substring(
				news.getWebSite().lastIndexOf("/") + 1,
				news.getWebSite().length()));
		Folder = Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(
				">", "").replaceAll("<", "").replaceAll("\\|", "").replaceAll(
				"\\\"", "");
		Folder = this.routerProcesser(Folder);
		news.setImageLocal("");
		NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);

		try {
			Parser parser = new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(ecoding);
			// The matched list is discarded; this pass makes the lexer read the page so its text
			// can be taken below.
			parser.extractAllNodesThatMatch(imgFilter);
			Page p = new Page();
			p.setBasePageUrl(parser.getURL(), ecoding);
			p.setPageStream(parser.getLexer().getPage().getText());
			ImgFilter lf = new ImgFilter();
			List list = lf.getAllNoNullLink(p);
			int listsize = list.size();
			String sameUrlofImage = "";
			// ==================================提取网页中的新闻图片==============================
			for (int i = 0; i < listsize; i++) {
				TagImg imglink = (TagImg) list.get(i);
				String imgUrl = filters.isContentImage(imglink);
				if (imgUrl != null
						&& (!filters.isSame(news.getPageImageLocal(), imgUrl))
						&& !sameUrlofImage.contains(imgUrl)) {
					sameUrlofImage += imgUrl;
					int re = uc.getSaveImage(imgUrl, Folder,
							 String.valueOf(imgSum)+filters.getImgExtenName(imgUrl));
					if (re > 0) {
						String imgLocal = Folder + "/"
								+ String.valueOf(imgSum)+filters.getImgExtenName(imgUrl);
						imgLocal = imgLocal.substring(2);
						// 多个图片的本地路径用分号分隔
						news.setImageLocal(news.getImageLocal() + ";"
								+ imgLocal);
						news.setUrlOflastImage(imgUrl);// 最后一个可以访问的图片
						imgSum++;
					}
				}
			}// end for
			// =================================提取新闻内容================================

			String newsText = filters.getNewsText(p.getPageStream(),
					listOfImageNum);

			news.setNewsImageNum(String.valueOf(imgSum));
			news.setNewsText(newsText);
			// An empty text is logged, but processing continues to the save check below.
			if (newsText == null || newsText.trim().equals("")) {
				String msg = "获取新闻正文未成功，新闻正文为空：" + news.getWebSite();
				dni.setDownloadlog(dni.getDownloadlog() + "#" + msg);
				System.out.println(msg);
			}

		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
					+ news.getWebSite());
			System.out.println("从此连接获取新闻正文错误：" + e.getMessage() + news.getWebSite());
			return;
		}
		// ================================存入新闻数据库===============================
		if (news.getNewsText() == null
				|| news.getNewsText().trim().equals("广告")
				|| news.getNewsText().trim().equals("")
				|| news.getNewsText().trim() == null) {
			// 如果新闻正文为“广告”或为空则不保存入数据库
		} else {
			try {
				// "2010-07-24" or "20100724" becomes "2010/07/24". "/" is stripped first because
				// news is shared, so a date already converted for an earlier article is handled
				// too. A date shorter than eight characters throws and is handled by the catch
				// below.
				String dateString = news.getDate().trim().replace("/", "")
						.replace("-", "");
				dateString = dateString.substring(0, 4)
						+ "/"
						+ dateString.substring(4, 6)
						+ "/"
						+ dateString.substring(6, 8);
				news.setDate(dateString);
				news.Convert();
				// Any exception from conversion or save is reported as an existing record, and the
				// article is skipped.
				dis.save(news, dni.getNewspaperconfig().getTableName().trim());// 存入相应数据库
			} catch (Exception e) {
				// 已经存在数据库中
				// 不再重复插入数据库（相应的连接页面）
				System.out.println("数据库中已经存在" + news.getWebSite() + " 不再插入数据库...");
			}

		}
	}// end method

	// get and set method

	@Override
	public DownloadNodeImpl getDni() {
		return this.dni;
	}

	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		// The name pairs newspaper and date, e.g. "name:20100724".
		this.setName(dni.getNewspapername() + ":" + dni.getNewsDate());
	}

	/**
	 * 路径处理器，去掉路径中的“第”“版”字；如果结果为空，则用当前时间替代“第”。
	 */
	private String routerProcesser(String url) {
		// Removes 第 and 版, e.g. "第01版" to "01"; the time-based fallback is used only when the
		// input contained nothing but these two characters.
		String router = url.replace("第", "").replace("版", "");
		if (router != null && router.length() > 0) {
			return router;
		} else {
			String timeString = String.valueOf(System.currentTimeMillis());
			String rou = url.replace("第", timeString).replace("版", "");
			return rou;
		}
	}
}

/*
 * Downloads one day's issue of a newspaper and stores each article. run fills the index URL
 * template with the date, detects the encoding, cuts out the page-navigation block and walks its
 * links. For each link the filters accept as a page, getListOfContent saves the page image and the
 * optional PDF, then gathers the article links. For each article, getContentByParser saves its
 * images, extracts the text and saves a News record through dis. Status, timestamps, encoding and
 * the error log live on the shared dni and are persisted through dns, so setDni must run before
 * run.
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

import java.io.IOException;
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

public class InfoDowloader_czwb20100822 extends InterfaceOfInfoDowloader {

	/**
	 * Default only; run replaces it with the encoding detected on the index page, and every later
	 * fetch and parser reuses that value.
	 */
	private String ecoding = "utf-8";
	/**
	 * Decides which links are pages or articles and which images are page or content images, and
	 * derives file names from URLs.
	 */
	private zhaoFilters_czwb20100822 filters;
	private Tools tools = new Tools();

	public InfoDowloader_czwb20100822() {
		filters = new zhaoFilters_czwb20100822();
	}

	@Override
	public void run() {

		Date d = new Date();
		// Marks the node as downloading and persists it before any network work, so the status is
		// visible while the thread runs.
		this.dni.setFlag("downloading");
		this.dni.setThreadStartTime(d.toLocaleString());
		this.dns.udpate(dni);

		String url = this.dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", this.dni.getNewsDate());
		System.out.println("将要下载：" + url);
		// 设置编码类型的代码要放在这里
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		// Detected once, from the index URL only, and also stored on dni.
		this.ecoding = de.getEcoding();
		dni.setEcoding(this.ecoding);
		// 结束设置代码
		try {
			Parser parser = new Parser();
			String htmlstr = tools.getContent(url, this.ecoding);

			// 截取版面导航部分
			htmlstr = this.tools.getMiddleStr(htmlstr,
					"版面导航</td>", "阅读PDF版需要下载 <br/>");
			System.out.println("###################:");

			parser.setInputHTML(htmlstr);
			// A base URL lets getLink resolve relative hrefs to absolute ones, which the dedup and
			// page lookups compare.
			parser.getLexer().getPage().setBaseUrl(url);
			parser.setEncoding(this.ecoding);

			NodeList nodeList = tools.getLinkTagsByParser(parser);
			int nodeListsize = nodeList.size();
			// Dedup works by substring search on one concatenated string, so a link that is
			// contained in an earlier one is also skipped.
			String noRepeatUrl = "";
			PageNode pn = new PageNode();
			// One template News carries paper name and date; page fields are overwritten each pass
			// and getListOfContent works on a clone of it.
			News news = new News();
			news.setNewspaperName(this.dni.getNewspaperconfig()
					.getNewspapername());
			news.setDate(this.dni.getNewsDate());

			for (int i = 0; i < nodeListsize; i++) {
				Node tag = nodeList.elementAt(i);
				LinkTag link = (LinkTag) tag;

				System.out.println("###################:" + link.getLink());
				if (noRepeatUrl.contains(link.getLink())) {
					continue;
				}
				// isNodeLink sees the current link together with the following one and returns the
				// page name, number, URL and PDF URL, or null to skip.
				pn = this.filters.isNodeLink(link, (LinkTag) nodeList
						.elementAt(i + 1));
				if (pn == null) {
					continue;
				}
				news.setNewsPageName(pn.getPageName());
				news.setPageNum(pn.getPageNum());
				this.getListOfContent(pn.getUrl(), news,
						pn.getPdfurl());
				noRepeatUrl = noRepeatUrl + link.getLink();
			}

		} catch (ParserException e) {
			// Errors are appended to the log with '#' as separator; the thread then ends without
			// setting the downloaded flag.
			this.dni.setDownloadlog(this.dni.getDownloadlog() + "#"
					+ e.getMessage() + url);
			System.out.println(url + ":页面不存在" + ":" + e.getMessage());
			return;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void getListOfContent(String url, News newsSource,
			String urlOfPdf) {
		News news = null;
		try {
			news = newsSource.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		urlconnector uc = new urlconnector();
		urlconnector ucpdf = new urlconnector();
		String Folder = this.dni.getNewspaperconfig().getImageLujingMoban();
		// The literal "{pageNum}/{webSite}" is replaced by the page number alone, so page images
		// land in a per-page folder rather than a per-article one.
		Folder = Folder.replace("{date}", this.dni.getNewsDate()).replace(
				"{pageNum}/{webSite}", news.getPageNum());

		// 剔除路径中的特殊字符
		Folder = this.routerProcesser(Folder);

		String routeOfPageImage = "";
		String routeOfPagePdf = "";
		String pdfFolderString = "";
		
		// 页内链接
		Parser parser = new Parser();
		try {
			String htmlString = this.tools.getContent(url, this.ecoding);
			int mapEnd = htmlString.indexOf("</MAP>");
			// Keeps the text from "</MAP>" onward; if the marker is missing, substring(-1) throws,
			// and the generic catch prints it and skips the whole page.
			htmlString = htmlString.substring(mapEnd);
			parser.setInputHTML(htmlString);
			parser.getLexer().getPage().setBaseUrl(url);
			parser.setEncoding(this.ecoding);
			NodeList imglist = this.tools.getImageTagByParser(parser);

			Parser linkParser = new Parser();
			String htmlstring = htmlString;
			// Article links come from a narrower slice between two table markers, so links
			// elsewhere on the page are ignored.
			htmlstring = this.tools
					.getMiddleStr(
							htmlstring,
							"<td><table width=\"100%\" border=\"0\">",
							"<td height=\"4\" colspan=\"4\" valign=\"top\" >");
			linkParser.setInputHTML(htmlstring);
			linkParser.setEncoding(this.ecoding);
			linkParser.getLexer().getPage().setBaseUrl(url);
			NodeList list = this.tools.getLinkTagsByParser(linkParser);

			// 先获取版面图片地址
			int imglistsize = imglist.size();
			String unrepeat = "";
			for (int j = 0; j < imglistsize; j++) {
				Node tag = imglist.elementAt(j);
				if (tag instanceof ImageTag) {
					ImageTag it = (ImageTag) tag;
					String imgUrl = this.filters.isPageImage(it);
					if (imgUrl == null || unrepeat.contains(imgUrl)) {
						continue;
					}

					// The first two characters of the folder are dropped to form the stored path;
					// the PDF and article image paths are trimmed the same way.
					routeOfPageImage = Folder.substring(2, Folder
							.length())
							+ "/" + this.filters.getImgName(imgUrl);
					news.setPageImageLocal(routeOfPageImage);
					//如果版面下载地址不为空
					if (urlOfPdf != null) {
						// The PDF folder swaps the "/imagepage/" segment for "/bzpdf/"; without
						// that segment the PDF goes into the image folder.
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
								pdfFolderString, this.filters
										.getImgName(urlOfPdf));
						// A negative result is only printed; the local PDF path stays set on the
						// News even when nothing was saved.
						if (pdfi < 0) {
							System.out.println("版面pdf下载不下来：" + pdfi + ":"
									+ urlOfPdf + ":" + pdfFolderString + ":"
									+ this.filters.getImgName(urlOfPdf));
						}
					} else {
						news.setPagePdfLocal(null);
					}

					System.out.println("下载版面图片：" + imgUrl + " 中......");
					int i = uc.getSaveImage(imgUrl, Folder, this.filters
							.getImgName(imgUrl));
					news.setPageImageNet(imgUrl);

					if (i < 0) {
						System.out.println("版面图片下载不下来：" + i + ":" + imgUrl
								+ ":" + Folder + ":"
								+ this.filters.getImgName(imgUrl));
					}
					unrepeat = unrepeat + imgUrl;
				}
			}
			// 获取版面中的新闻标题及下级新闻网页地址
			String noRepeatUrl = "";
			int listsize = list.size();
			// Every article inherits the page fields set above; with several page images, the last
			// accepted one is what each record carries.
			for (int i = 0; i < listsize; i++) {
				LinkTag link = (LinkTag) list.elementAt(i);
				News n = this.filters.isContentLink(link, news);
				if (n == null) {
					continue;
				}
				if (noRepeatUrl.contains(n.getWebSite())) {
					continue;
				}
				// The shared page News is changed here, but getContentByParser clones it, so
				// per-article image and text fields stay off this copy.
				news.setWebSite(n.getWebSite());
				news.setTitle(n.getTitle());
				noRepeatUrl = noRepeatUrl + n.getWebSite();

				this.getContentByParser(news);
			}
		} catch (ParserException e) {
			this.dni.setDownloadlog(this.dni.getDownloadlog() + "#"
					+ e.getMessage() + url);
			System.out.println("无法从此连接获取到任何信息：" + e.getMessage() + ":"
					+ url);
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}

		Date dateEnd = new Date();
		// Runs after each page, so the stop time ends up being that of the last page that finished
		// without a ParserException.
		this.dni.setThreadStopTime(dateEnd.toLocaleString());
		this.dni.setFlag("downloaded");
		this.dns.udpate(this.dni);
	}

	private void getContentByParser(News newsSource) {
		News news = null;
		try {
			news = newsSource.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// Cleared so the last-image URL can only come from this article's own images.
		news.setUrlOflastImage(null);

		urlconnector uc = new urlconnector(this.ecoding);
		List listOfImageNum = new ArrayList();
		int imgSum = 0;
		String Folder = this.dni.getNewspaperconfig().getImageLujingMoban()
				.replace("{date}", this.dni.getNewsDate());
		Folder = Folder.replace("{pageNum}", news.getPageNum());
		// {webSite} becomes the last path segment of the article URL, e.g. ".../content_12.htm"
		// gives "content_12.htm".
		Folder = Folder.replace("{webSite}", news.getWebSite().substring(
				news.getWebSite().lastIndexOf("/") + 1, news.getWebSite()
						.length()));
		// Strips ? * > < | and double quotes, which Windows does not allow in file names.
		Folder = Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(
				">", "").replaceAll("<", "").replaceAll("\\|", "").replaceAll(
				"\\\"", "");
		Folder = this.routerProcesser(Folder);
		// Article images go under "/jt/" instead of the page-image folder.
		Folder = Folder.replace("/imagepage/", "/jt/");
		news.setImageLocal("");

		NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);
		try {
			Parser parser = new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(this.ecoding);
			// The full parse runs first, so the lexer's page holds the fetched text read below.
			parser.extractAllNodesThatMatch(imgFilter);

			Page p = new Page();
			p.setBasePageUrl(parser.getURL(), this.ecoding);
			p.setPageStream(parser.getLexer().getPage().getText());
			ImgFilter contentImgFilter = new ImgFilter();
			List list = contentImgFilter.getAllNoNullLink(p);
			int listsize = list.size();
			String sameUrlofImage = "";

			PictureInsert2Text pit = new PictureInsert2Text();
			for (int i = 0; i < listsize; i++) {
				TagImg imglink = (TagImg) list.get(i);

				String imgUrl = this.filters.isContentImage(imglink);
				if (imgUrl == null) {
					continue;
				}
				// Skips an image that isSame matches against this page's stored page image.
				if (this.filters.isSame(news.getPageImageLocal(), imgUrl)) {
					continue;
				}
				if (sameUrlofImage.contains(imgUrl)) {
					continue;
				}
				sameUrlofImage = sameUrlofImage + imgUrl;

				// 图片按序号命名保存
				int imgResult = uc.getSaveImage(imgUrl, Folder, String
						.valueOf(imgSum)
						+ this.filters.getImgExtenName(imgUrl));
				if (imgResult > 0) {
					String imgLocal = (Folder + "/" + String.valueOf(imgSum)
							+ this.filters.getImgExtenName(imgUrl)).substring(2);
					// Collected paths become the image markup placed before the text below.
					pit.addPic(imgLocal);

					news.addImageLocal(imgLocal);
					news.addImageNet(imgUrl);
					news.setUrlOflastImage(imgUrl);
					imgSum++;
				}
			}

			// 处理网页新闻正文，其中会过滤掉图片
			String newsText = this.filters.getNewsText(p.getPageStream(),
					listOfImageNum);
			// 图片放在正文之前
			news.setNewsImageNum(String.valueOf(imgSum));
			news.setNewsText(pit.getPic());
			news.addNewsText(newsText);

			// An empty text is only logged; the record can still be saved if image markup was
			// added.
			if (newsText.trim().equals("") || newsText == null) {
				String msg = "获取新闻正文未成功，新闻正文为空：" + news.getWebSite();
				this.dni
						.setDownloadlog(this.dni.getDownloadlog() + "#" + msg);
				System.out.println(msg);
			}

		} catch (ParserException e) {
			this.dni.setDownloadlog(this.dni.getDownloadlog() + "#"
					+ e.getMessage() + news.getWebSite());
			System.out.println("从此连接获取新闻正文错误：" + e.getMessage()
					+ news.getWebSite());
			return;
		}

		// Records whose combined text is empty or just "广告" (advertisement) are not saved.
		if (news.getNewsText().trim().equals("广告")
				|| news.getNewsText().trim().equals("")
				|| news.getNewsText().trim() == null) {
			return;
		}

		try {
			// 将日期按指定格式重设值
			String dateString = news.getDate().trim().replace("/", "").replace(
					"-", "");
			// Normalises the date, e.g. "2010-08-22" becomes "20100822" and then "2010/08/22";
			// fewer than eight characters throws, and the catch below handles it.
			dateString = dateString.substring(0, 4) + "/"
					+ dateString.substring(4, 6) + "/"
					+ dateString.substring(6, 8);
			news.setDate(dateString);
			news.Convert();
			// 将新闻信息插入数据库
			this.dis.save(news, this.dni.getNewspaperconfig().getTableName()
					.trim());
		} catch (Exception e) {
			// Any failure, including the date step, Convert or the save, gets the same "already in
			// the database" message.
			e.printStackTrace();
			System.out.println("数据库中已经存在" + news.getWebSite() + " 不再插入数据库...");
		}

	}

	@Override
	public DownloadNodeImpl getDni() {
		return this.dni;
	}

	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		// Names the task "newspaper:date", which makes log lines traceable to one issue.
		this.setName(dni.getNewspapername() + ":" + dni.getNewsDate());
	}

	private String routerProcesser(String url) {
		// Removes the characters "第" and "版" from a path.
		String router = url.replace("第", "").replace("版", "");
		if (router != null && router.length() > 0) {
			return router;
		}

		// Reached only when the path was made up solely of those two characters; each "第" is then
		// replaced with the current millisecond time, so the path is not empty.
		String a = String.valueOf(System.currentTimeMillis());
		String rou = url.replace("第", a).replace("版", "");
		return rou;
	}
}

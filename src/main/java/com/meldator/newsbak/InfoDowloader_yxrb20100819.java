/*
 * Downloads one newspaper edition for one date. run reads the edition's index page, lets filters
 * pick the page links, and passes each page to getListOfContent. That method saves the page image
 * and an optional PDF, then follows each article link into getContentByParser, which saves article
 * images, extracts the text and stores a News record through dis. The encoding detected in run is
 * kept in ecoding and reused by every later request. Progress and errors are written into dni,
 * with log entries joined by '#'. News objects are cloned at each level, so page-level fields
 * reach each article while later changes stay out of the caller's object.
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

public class InfoDowloader_yxrb20100819 extends InterfaceOfInfoDowloader {
	/**
	 * Starts as "utf-8" but run replaces it with the detected encoding before any page is parsed,
	 * so both helper methods depend on run having set it.
	 */
	private String ecoding = "utf-8";
	/**
	 * Decides which links and images count as pages, articles or pictures, and derives file names
	 * from their URLs.
	 */
	private zhaoFilters_yxrb20100819 filters;
	private Tools tools = new Tools();

	public InfoDowloader_yxrb20100819() {
		filters = new zhaoFilters_yxrb20100819();
	}

	@Override
	public void run() {
		Date date = new Date();
		// The status is set to "downloading" and stored before any network work, so a failure
		// part-way through leaves that status in place.
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		
		// The "{linkdate}" placeholder in the configured page URL is filled with the edition date.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate());
		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		this.ecoding = de.getEcoding();
		dni.setEcoding(ecoding);
		Parser parser;
		try {
			parser = new Parser();
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList nodeList = tools.getLinkTagsByParser(parser);
			int nodeListsize = nodeList.size();
			LinkTag link;
			Node tag;
			// Accepted links are appended to one string, and repeats are found by substring match
			// against it.
			String noRepeatUrl = "";
			PageNode pn = new PageNode();
			News news = new News();
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());
			for (int i = 0; i < nodeListsize; i++) {
				tag = nodeList.elementAt(i);
				link = (LinkTag) tag;

				if (!noRepeatUrl.contains(link.getLink())) {
					// The following link is passed along as lookahead, or null when the current
					// link is the last one.
					pn = filters.isNodeLink(link, i + 1 < nodeListsize
							? (LinkTag) nodeList.elementAt(i + 1) : null);
					if (pn != null) {
						news.setNewsPageName(pn.getPageName());
						news.setPageNum(pn.getPageNum());
						this.getListOfContent(pn.getUrl(), news,pn.getPdfurl());
						// A link is recorded only after filters accepted it, so a rejected link
						// may still be accepted later at a different position.
						noRepeatUrl = noRepeatUrl + link.getLink();
					}
				}

			}
		} catch (ParserException e) {
			// On a parse failure the URL is appended to the log and run returns without ever
			// setting "downloaded".
			this.dni.setDownloadlog(this.dni.getDownloadlog() + "#"
					+ e.getMessage() + url);
			System.out.println(url + ":页面不存在" + ":" + e.getMessage());
			return;
		}

	}
 /*
  * 解析页面中的图片和 新闻条目
  */
	private void getListOfContent(String url, News news1,String urlOfPdf) {
		News news = null;
		try {
			// Cloned because the caller reuses one News for every page, resetting its page name
			// and number each time.
			news = (News) news1.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		// The page number becomes a folder segment, so anything that is not a single plain name
		// stops this page.
		if (!isPlainName(news.getPageNum())) {
			this.dni.setDownloadlog(this.dni.getDownloadlog() + "#"
					+ "invalid page number:" + url);
			System.out.println("invalid page number:" + url);
			return;
		}
		urlconnector uc = new urlconnector();
		urlconnector ucpdf=new urlconnector();
		String Folder = dni.getNewspaperconfig().getImageLujingMoban();
		// The whole "{pageNum}/{webSite}" part is replaced by the page number, which puts page
		// images one level above the per-article folders.
		Folder = Folder.replace("{date}", dni.getNewsDate()).replace(
				"{pageNum}/{webSite}", news.getPageNum());
		Folder=routerProcesser(Folder);
		String routeOfPageImage="";
		String routeOfPagePdf="";
		String pdfFolderString="";
		NodeList imglist;
		NodeList list;
		Parser parser = new Parser();
		try {
			parser.setURL(url);
			parser.setEncoding(ecoding);
			imglist = tools.getImageTagByParser(parser);
			list = tools.getLinkTagsByParser(parser);
			int imglistsize = imglist.size();
			String unrepeat = "";

			/*
			 * 下载版面图片
			 */
			for (int j = 0; j < imglistsize; j++) {
				Node tag = imglist.elementAt(j);
				if (tag instanceof ImageTag) {
					ImageTag it = (ImageTag) tag;
					String imgUrl = filters.isPageImage(it);

					if (imgUrl != null && !unrepeat.contains(imgUrl)
							&& isPlainName(filters.getImgName(imgUrl))) {
						// Drops the folder's first two characters, so a folder of "./d" gives a
						// stored path starting "d/".
						routeOfPageImage=Folder.substring(2, Folder.length())+"/"+filters.getImgName(imgUrl);
						news.setPageImageLocal(routeOfPageImage);//本地的图片路径
						
						if(urlOfPdf!=null && isPlainName(filters.getImgName(urlOfPdf))){
							// The PDF goes into a sibling folder, with "/imagepage/" swapped for
							// "/bzpdf/".
							pdfFolderString=Folder.replace("/imagepage/", "/bzpdf/");
							routeOfPagePdf=pdfFolderString.substring(2,pdfFolderString.length())+"/"+filters.getImgName(urlOfPdf);
							news.setPagePdfLocal(routeOfPagePdf);
							news.setUrlOfPdf(urlOfPdf);
							System.out.println("下载版面pdf：" + urlOfPdf + " 中......");
							int pdfi= ucpdf.getSaveImage(urlOfPdf,
									pdfFolderString, filters.getImgName(urlOfPdf));
							// A negative result is only printed, and the local PDF path stays set
							// on the news.
							if(pdfi<0){
								System.out.println("版面pdf下载不下来："+pdfi+":"+urlOfPdf+":"+pdfFolderString+":"
										+ filters.getImgName(urlOfPdf));
							}
						}else{
							news.setPagePdfLocal(null);
						}
						System.out.println("下载版面图片：" + imgUrl + " 中......");
						int i = uc.getSaveImage(imgUrl, Folder,
								filters.getImgName(imgUrl));
						news.setPageImageNet(imgUrl);
						if (i < 0) {
							System.out.println("版面图片下载不下来："+i+":"+imgUrl + ":" + Folder + ":"
									+ filters.getImgName(imgUrl));
						}

						unrepeat = unrepeat + imgUrl;
					}

				}
			}

			// 获取新闻节点链接集合
			LinkTag link;
			String noRepeatUrl = "";
			int listsize = list.size();
			for (int i = 0; i < listsize; i++) {
				link = (LinkTag) list.elementAt(i);
				News n;
				// Returns a News for an article link, or null for a link that is not one.
				n = (News) filters.isContentLink(link, news);
				if (n != null && !noRepeatUrl.contains(n.getWebSite())) {
					news.setWebSite(n.getWebSite());

					String htm = "";
					try {
						// If the fetch throws, htm stays empty and the title is built without the
						// page's headings.
						htm = tools.getContent(n.getWebSite(), ecoding);
					} catch (IOException e) {
						e.printStackTrace();
					}
					String title = "";
					String title1 = "";
					String title2 = "";
					title = tools.getStrByREX(htm, "<h1>.+?</h1>");//得到这样形式的字符串 “<h1>  33</h1>”
					title1 = tools.Html2Text(title);
					title = tools.getStrByREX(htm, "<h3>.*?</h3>");
					title2 = tools.Html2Text(title);
					// The title joins the h1 text, the link title and the h3 text. For example,
					// "Head", "Link" and "" give "Head  Link   ", which becomes "Head   Link"
					// after whitespace runs are replaced with three spaces and the result is
					// trimmed.
					title = title1 + "  " + n.getTitle() + "   " + title2;
					title = title.replaceAll("\\s+", "   ").trim();
					news.setTitle(title);
					noRepeatUrl = noRepeatUrl + n.getWebSite();
					// The shared page-level news is passed in, and getContentByParser clones it
					// before making any changes.
					getContentByParser(news);// 解析每一新闻条目内容
				}
			}
		} catch (ParserException e) {
			this.dni.setDownloadlog(this.dni.getDownloadlog() + "#"
					+ e.getMessage() + url);
			System.out.println("无法从此连接获取到任何信息："+e.getMessage() + ":" + url);
			return;
		}
		Date dateEnd = new Date();
		// This runs after every page, so the status is rewritten to "downloaded" once per
		// successful page.
		this.dni.setThreadStopTime(dateEnd.toLocaleString());
		this.dni.setFlag("downloaded");
		this.dns.udpate(this.dni);
	}
/*
 * 获得每篇文章文字，图片路径
 */
	private void getContentByParser(News newsq) {
		News news = null;
		try {
			news = (News) newsq.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		// The clone may still carry the previous article's last image, so it is reset here.
		news.setUrlOflastImage(null);
		
		urlconnector uc = new urlconnector(ecoding);
		List listOfImageNum = new ArrayList();
		int imgSum = 0;
		
		String Folder = dni.getNewspaperconfig().getImageLujingMoban().replace(
				"{date}", dni.getNewsDate());
		// The last path segment of the article URL, for example "content_12.htm" from
		// ".../content_12.htm", names the article's image folder.
		String webSiteName = news.getWebSite().substring(
				news.getWebSite().lastIndexOf("/") + 1,
				news.getWebSite().length());
		if (!isPlainName(news.getPageNum()) || !isPlainName(webSiteName)) {
			this.dni.setDownloadlog(this.dni.getDownloadlog() + "#"
					+ "invalid folder name:" + news.getWebSite());
			System.out.println("invalid folder name:" + news.getWebSite());
			return;
		}
		Folder = Folder.replace("{pageNum}", news.getPageNum());

		Folder = Folder.replace("{webSite}", webSiteName);
		// Removes the characters ? * > < | and " from the folder path.
		Folder = Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(">", "").replaceAll("<", "").replaceAll("\\|", "").replaceAll("\\\"", "");
		Folder =routerProcesser(Folder);
		// Article images go under "/jt/" instead of the page-image folder "/imagepage/".
		Folder = Folder.replace("/imagepage/", "/jt/");

		news.setImageLocal("");// 存放网页本地图片的字符串
		Parser parser = null;
		NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);
		try {
			parser = new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(ecoding);
			// The matches are discarded; the call makes the parser read the whole page, so the
			// lexer's page text below is complete.
			parser.extractAllNodesThatMatch(imgFilter);
			Page p = new Page();
			p.setBasePageUrl(parser.getURL(), ecoding);
			p.setPageStream(parser.getLexer().getPage().getText());//保存页面的各个Node信息

			ImgFilter lf = new ImgFilter();
			List list = lf.getAllNoNullLink(p);
			int listsize = list.size();
			TagImg imglink;
			String sameUrlofImage = "";
			PictureInsert2Text pit = new PictureInsert2Text();//文字中插入图片
			for (int i = 0; i < listsize; i++) {
				imglink = (TagImg) list.get(i);
				String imgUrl = filters.isContentImage(imglink);
				// An image is skipped if it is the page image, was already taken, or would give an
				// unsafe file name.
				if (imgUrl != null && !filters.isSame(news.getPageImageLocal(), imgUrl) && !sameUrlofImage.contains(imgUrl)
						&& isPlainName(String.valueOf(imgSum) + filters.getImgExtenName(imgUrl))) {
					sameUrlofImage = sameUrlofImage + imgUrl;
					// Files are named by a running count plus the extension, such as 0.jpg and
					// 1.jpg. imgSum rises only when a save succeeds, so a failed download's number
					// is reused.
					int re = uc.getSaveImage(imgUrl, Folder, String.valueOf(imgSum)
							+ filters.getImgExtenName(imgUrl));
					
					if (re > 0) {
						String imgLocal = Folder+"/" + String.valueOf(imgSum) + filters.getImgExtenName(imgUrl);
						imgLocal = imgLocal.substring(2);//图片本地路径
						pit.addPic(imgLocal);//往文字中插入的图片路径在前
						
						news.addImageLocal(imgLocal);// 图片本地路径在后
						news.addImageNet(imgUrl);

						news.setUrlOflastImage(imgUrl);//设置最后一张图片链接
						imgSum++;
					}
				}
			}
			String newsText = filters.getNewsText(p.getPageStream(), listOfImageNum);
			news.setNewsImageNum(String.valueOf(imgSum));
			// The text starts with the picture markup collected in pit, and the extracted article
			// text is appended after it.
			news.setNewsText(pit.getPic());
			news.addNewsText(newsText);
			if (newsText.trim().equals("") || newsText == null) {
				String msg = "获取新闻正文未成功，新闻正文为空：" + news.getWebSite();
				this.dni.setDownloadlog(this.dni.getDownloadlog() + "#" + msg);
				System.out.println(msg);
			}

		} catch (ParserException e) {
			this.dni.setDownloadlog(this.dni.getDownloadlog() + "#"
					+ e.getMessage() + news.getWebSite());
			System.out.println("从此连接获取新闻正文错误：" + e.getMessage()
					+ news.getWebSite());
			return;
		}
		// Articles whose text is empty or exactly "广告" are not stored.
		if (news.getNewsText().trim().equals("广告")
				|| news.getNewsText().trim().equals("")
				|| news.getNewsText().trim() == null) {
			return;
		}
		
		try {
			/*
			 * 去掉新闻日期中的(/、空白、-)
			 */
			String dateString=news.getDate().trim().replace("/", "").replace("-", "");
			/*
			 * 新闻日期的格式：2010/08/20
			 */
			dateString=dateString.substring(0,4)+"/"+dateString.substring(4,6)+"/"+dateString.substring(6,8);
			news.setDate(dateString);
			news.Convert();
			this.dis.save(news, dni.getNewspaperconfig().getTableName().trim());
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("数据库中已经存在" + news.getWebSite() + " 不再插入数据库...");
		}
		return;
	}

	@Override
	public DownloadNodeImpl getDni() {
		return dni;
	}

	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		// The thread is named after the newspaper and date, so console output can be matched to
		// its download.
		this.setName(dni.getNewspapername()+":"+dni.getNewsDate());
	}
	/**
	 * Accepts only a single path segment: no slash, no backslash, and not "." or "..".
	 */
	private boolean isPlainName(String name) {
		return name != null && !name.contains("/") && !name.contains("\\")
				&& !name.equals("..") && !name.equals(".");
	}

	/**
	 * Removes the characters 第 and 版. Only when that leaves an empty string is 第 replaced with the
	 * current millisecond time, so "第版" turns into a string of digits.
	 */
	private String routerProcesser(String url) {
		String router=url.replace("第", "").replace("版", "");
		if(router!=null&&router.length()>0){
			return router;
		}
		String a=String.valueOf(System.currentTimeMillis());
		String rou=url.replace("第", a).replace("版","");
		return rou;
	}

}

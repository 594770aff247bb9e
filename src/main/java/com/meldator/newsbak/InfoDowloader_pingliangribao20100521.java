/*
 * Downloads one newspaper issue for one date. run builds the issue's front page URL from the
 * configured template, detects its encoding, and passes each link that the filter accepts as a
 * page link to getListOfContent. That method saves the page image and an optional PDF, then passes
 * each accepted article link to getContentByParser, which saves the article's images, extracts its
 * text and stores the News record. One News object is shared by all pages and articles, so a field
 * keeps its last value until it is overwritten. setDni must supply dni before run, because every
 * step reads its configuration from it and writes its log and status to it.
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

public class InfoDowloader_pingliangribao20100521 extends
		InterfaceOfInfoDowloader {

	/**
	 * Starts as utf-8 but is replaced by the detected encoding in run; every later parser and the
	 * article image connector use it.
	 */
	private String ecoding = "utf-8";

	private zhaoFilters_pingliangribao20100521 filters;

	private Tools tools = new Tools();

	/**
	 * 主要管理类的构造方法
	 */
	public InfoDowloader_pingliangribao20100521() {
		filters = new zhaoFilters_pingliangribao20100521();
	}

	@Override
	public void run() {

		Date date = new Date();
		// The downloading flag and start time are written through dns.udpate so the run's state is
		// stored before any network work.
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString()); // 线程运行的时间!
		// 为了记录各个线程的状态，讲状态更新到数据库!
		dns.udpate(dni);

		int i = 0;
		String BasePageUrl = dni.getNewspaperconfig().getPageUrlfront();
		// The {linkdate} placeholder gets the issue date with '-' and '/' removed, so yyyy-MM-dd
		// becomes yyyyMMdd.
		BasePageUrl = BasePageUrl.replace("{linkdate}", dni
				.getNewsDate().replace("-", "").replace("/", ""));
		// 查询页面的编码。
		DetectEcoding de = new DetectEcoding();
		de.setUrl(BasePageUrl);
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);

		try {
			Parser parser = new Parser();
			// 设置解析器编码以及需要解析的URL
			parser.setURL(BasePageUrl);
			parser.setEncoding(ecoding);
			NodeList nodeList = this.tools.getLinkTagsByParser(parser);
			/** 版面链接，链接对应的图片的文件名提取* */
			int nodeListsize = nodeList.size();
			// Visited links are appended to one string and checked with contains, so a link counts
			// as seen if it occurs anywhere inside that string.
			String noRepeatUrl = ""; // 记录已经访问过的链接
			PageNode pn = new PageNode();
			News news = new News();
			news.setNewspaperName(dni.getNewspaperconfig()
					.getNewspapername());
			news.setDate(dni.getNewsDate());
			/** 获取这样的节点，链接中包含有特定的版面信息。* */
			for (i = 0; i < nodeListsize - 1; i++) {
				// The loop stops one short of the end because isNodeLink also receives the
				// following link at i + 1.
				Node tag = nodeList.elementAt(i);
				LinkTag link = (LinkTag) tag;
				if (noRepeatUrl.contains(link.getLink()))
					continue;

				/** 判断此链接是否是本次要获取新闻 的版面链接* */
				pn = this.filters.isNodeLink(link,
						(LinkTag) nodeList.elementAt(i + 1));
				if (pn == null)
					continue;
				news.setNewsPageName(pn.getPageName());
				news.setPageNum(pn.getPageNum());
				/**
				 * 在此收集版面信息，对版面内所有的新闻进行连接分析，按照新闻建立对应的新闻目录
				 * */
				this.getListOfContent(pn.getUrl(), news, pn.getPdfurl());
				// Only accepted links are recorded, so a rejected link is filtered again each time
				// it appears.
				noRepeatUrl += link.getLink();
			}
		} catch (ParserException e) {
			// A parse failure is appended to the download log with a '#' separator, and run ends
			// without changing the flag.
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
					+ BasePageUrl);
			System.out.println(BasePageUrl + ":页面不存在" + ":" + e.getMessage());
		}

	}

	/**
	 * 获取全部新闻链接
	 * 
	 * @param url
	 * @param news
	 */
	private void getListOfContent(String url, News news, String urlOfPdf) {

		urlconnector uc = new urlconnector();
		urlconnector ucpdf = new urlconnector();
		String Folder = dni.getNewspaperconfig()
				.getImageLujingMoban();
		// The literal "{pageNum}/{webSite}" collapses to the page number, so page images go into a
		// folder for each page.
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

			NodeList imglist = this.tools.getImageTagByParser(parser);
			NodeList list = this.tools.getLinkTagsByParser(parser);
			/** 版面图像获取并且进行保存* */

			int imglistsize = imglist.size();
			String unrepeat = ""; // 记录已经访问过的图片链接
			for (int j = 0; j < imglistsize; j++) {
				Node tag = imglist.elementAt(j);
				if (tag instanceof ImageTag) {
					ImageTag it = (ImageTag) tag;
					String imgUrl = this.filters.isPageImage(it);
					// 判断是否版面图像链接

					if (imgUrl == null) {
						continue;
					}

					// The stored local path is Folder without its first two characters, while the
					// download itself uses the full Folder.
					if (!unrepeat.contains(imgUrl)) {
						// 设置版面图像本地存储路径
						// 网站的图片下载下来之后保存的地址设置。
						routeOfPageImage = Folder.substring(2,
								Folder.length())
								+ "/" + this.filters.getImgName(imgUrl);
						news.setPageImageLocal(routeOfPageImage);

						if (urlOfPdf != null) {// 有包占pdf

							// PDFs are saved in a folder that mirrors the image folder, with
							// /imagepage/ swapped for /bzpdf/.
							pdfFolderString = Folder.replace("/imagepage/",
									"/bzpdf/");

							routeOfPagePdf = pdfFolderString.substring(2,
									pdfFolderString.length())
									+ "/" + this.filters.getImgName(urlOfPdf);
							news.setPagePdfLocal(routeOfPagePdf);
							news.setUrlOfPdf(urlOfPdf);

							System.out.println("下载版面pdf：" + urlOfPdf + " 中......");
							int pdfi = ucpdf.getSaveImage(urlOfPdf,
									pdfFolderString, this.filters
											.getImgName(urlOfPdf));
							// A negative result from getSaveImage is only printed; the News keeps
							// the local PDF path anyway.
							if (pdfi < 0) {
								System.out.println("版面pdf下载不下来：" + pdfi + ":"
										+ urlOfPdf + ":" + pdfFolderString + ":"
										+ this.filters.getImgName(urlOfPdf));
							}

						} else { // 没有包占pdf
							news.setPagePdfLocal(null);

						}

						System.out.println("下载版面图片：" + imgUrl + " 中......");
						System.out.println("########:" + Folder);

						int i = uc.getSaveImage(imgUrl, Folder,
								this.filters.getImgName(imgUrl));
						news.setPageImageNet(imgUrl);
						if (i < 0) {
							System.out.println("版面图片下载不下来：" + i + ":" + imgUrl
									+ ":" + Folder + ":"
									+ this.filters.getImgName(imgUrl));
						}
						unrepeat += imgUrl;
					}

				}
			}

			/** *进行对应新闻列表的解析并且获取相应的链接** */
			String noRepeatUrl = ""; // 记录已经访问过的链接
			News n = null;
			int listsize = list.size();
			// isContentLink returns a News holding the article URL and title. Duplicates are
			// detected by that URL before getContentByParser rewrites it on the shared news.
			for (int i = 0; i < listsize; i++) {
				LinkTag link = (LinkTag) list.elementAt(i);
				// 判断此链接是否是本次要获取新闻 的新闻链接*
				n = this.filters.isContentLink(link, news);
				if (n == null)
					continue;
				if (noRepeatUrl.contains(n.getWebSite()))// 此页面请求过了不再进行处理
					continue;
				news.setWebSite(n.getWebSite());
				news.setTitle(n.getTitle());
				noRepeatUrl += n.getWebSite();
				this.getContentByParser(news);

			}

		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
					+ url);
			System.out.println("无法从此连接获取到任何信息：" + e.getMessage() + ":"
					+ url);
			// On a parse error the method returns before the stop time and the downloaded flag are
			// written.
			return;
		}

		// The stop time and the downloaded flag are written after each page, not once for the
		// whole issue.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString()); // 线程运行的时间!
		dni.setFlag("downloaded");
		// 为了记录各个线程的状态，讲状态更新到数据库!
		dns.udpate(dni);
	}

	private void getContentByParser(News news) {
		String website = news.getWebSite();
		int wj = website.lastIndexOf("/");
		// Inserts "i" before the last path segment, so a/b.htm becomes a/ib.htm. Without a '/', wj
		// is -1 and "i" is put in front of the whole URL.
		website = website.substring(0, wj + 1)+ "i" + website.substring(wj + 1);
		news.setWebSite(website);
		// Cleared so that a value from the previous article on the shared News is not carried
		// over.
		news.setUrlOflastImage(null);

		urlconnector uc = new urlconnector(ecoding);
		System.out.println("@@@@@@@@@@@###############################"
				+ news.getWebSite());
		 // Passed to getNewsText empty and not read again here.
		 List listOfImageNum = new ArrayList();
		int imgSum = 0;

		String Folder = dni.getNewspaperconfig()
				.getImageLujingMoban().replace("{date}", news.getDate()); // 获取日期
		Folder = Folder.replace("{pageNum}", news.getPageNum());

		// {webSite} takes the last segment of the rewritten URL, for example ib.htm.
		Folder = Folder.replace(
				"{webSite}",
				news.getWebSite().substring(news.getWebSite().lastIndexOf("/") + 1,
						news.getWebSite().length()));
		
		// Removes ? * > < | and double quotes, characters that some file systems reject in folder
		// names.
		Folder = Folder.replaceAll("\\?", "");
		Folder = Folder.replaceAll("\\*", "");
		Folder = Folder.replaceAll(">", "");
		Folder = Folder.replaceAll("<", "");
		Folder = Folder.replaceAll("\\|", "");
		Folder = Folder.replaceAll("\\\"", "");

		Folder = this.routerProcesser(Folder);
		// Article images go under /jt/ instead of /imagepage/.
		Folder = Folder.replace("/imagepage/", "/jt/");
		news.setImageLocal(Folder.substring(2, Folder.length()));

		NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);
		try {

			Parser parser = new Parser();
			// 设置编码，然后可以进行解析链接
			parser.setURL(news.getWebSite());
			parser.setEncoding(ecoding);
			// The matched nodes are not kept. The call makes the parser read the page, and the
			// page text is then taken from the lexer.
			parser.extractAllNodesThatMatch(imgFilter);
			Page p = new Page();
			p.setBasePageUrl(parser.getURL(), ecoding); // 设置基础连接
			p.setPageStream(parser.getLexer().getPage().getText());
			/** ************去除重复链接之后的链接列表* */
			ImgFilter lf = new ImgFilter();
			List list = lf.getAllNoNullLink(p);
			int listsize = list.size();

			String sameUrlofImage = ""; // 记录已经访问过的链接
			PictureInsert2Text pit = new PictureInsert2Text();

			for (int i = 0; i < listsize; i++) {

				TagImg imglink = (TagImg) list.get(i);

				String imgUrl = this.filters.isContentImage(imglink);
				if (imgUrl == null) {
					continue;
				}

				// Skips images that isSame matches against the page image, so page-image content
				// is not saved as an article picture.
				if (this.filters.isSame(news.getPageImageLocal(), imgUrl)) {// 说明这个图片是版图里面的内容
					continue;
				}

				if (sameUrlofImage.contains(imgUrl)) {
					continue; // 如果有重复的连接就不在进行下载了
				}

				sameUrlofImage += imgUrl;

				// Files are named by sequence number plus the extension from getImgExtenName.
				// imgSum grows only when re > 0, so a failed download frees its number for the
				// next image.
				int re = uc.getSaveImage(imgUrl, Folder, imgSum + this.filters.getImgExtenName(imgUrl));
				if(re>0){
					
					String imgLocal = (Folder + "/" + imgSum + this.filters
						.getImgExtenName(imgUrl)).substring(2);
					pit.addPic(imgLocal);
					news.addImageLocal(imgLocal);
					news.addImageNet(imgUrl);
					news.setUrlOflastImage(imgUrl);
					imgSum++;
				}
				
			}

			String newsText = this.filters
					.getNewsText(p.getPageStream(), listOfImageNum);
			news.setNewsImageNum(String.valueOf(imgSum));
			// The text is first set to the picture markup collected by pit, and the extracted body
			// is then appended after it.
			news.setNewsText(pit.getPic());
			news.addNewsText(newsText);
			// An empty body is logged, but the method still goes on to the save check below.
			if (newsText == null || newsText.trim().equals("")) {
				String msg = "获取新闻正文未成功，新闻正文为空："  + news.getWebSite();
				dni.setDownloadlog(dni.getDownloadlog() + "#" + msg);
				System.out.println(msg);
			}
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
					+  news.getWebSite());
			System.out.println("从此连接获取新闻正文错误：" + e.getMessage()
					+  news.getWebSite());
			return;
		}
		/** 数据此存入库 */
		if (news.getNewsText().trim().equals("广告")
				|| news.getNewsText().trim().equals("")
				|| news.getNewsText().trim() == null){
			return ;
		}
			
		
		// The date is normalised to yyyy/MM/dd from its first eight digits. Any exception in this
		// block, including one from a shorter date, goes to the catch below and prints the
		// already-exists message.
		try {
			// 时间格式化
			String dateString = news.getDate().trim().replace("/", "")
					.replace("-", "");
			dateString = dateString.substring(0, 4)
					+ "/" + dateString.substring(4, 6) + "/"
					+ dateString.substring(6, 8);
			news.setDate(dateString);
			news.Convert();

			// 构造存入数据库的方法，并且存入数据库。
			dis.save(news, dni.getNewspaperconfig().getTableName().trim());

		} catch (Exception e) {
			// 如果数据库内已经存在
			System.out.println("数据库中已经存在" + news.getWebSite() + " 不再插入数据库...");
		}
	}

	/**
	 * 获取下载信息配置
	 * 
	 * @return
	 */
	@Override
	public DownloadNodeImpl getDni() {
		return dni;
	}

	/**
	 * 设置下载信息配置
	 * 
	 * @param dni
	 */
	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		// Names the thread after the newspaper and the issue date.
		this.setName(dni.getNewspapername() + ":" + dni.getNewsDate());
	}
	
	private String routerProcesser(String url){
		// Removes the characters 第 and 版 from the path, so a folder name keeps only the page
		// number. router is never null.
		String router = url.replace("第", "").replace("版", "");
		if ((router!=null)&&(router.length()>0)) {
			return router;
		}
		// Used only when the path consisted solely of those characters or was empty. 第 is then
		// replaced by the current time in milliseconds, so the result is the millisecond string
		// repeated once for each 第.
		String a = String.valueOf(System.currentTimeMillis());
		String rou = url.replace("第", a).replace("版", "");
		return rou;
		
	}
}

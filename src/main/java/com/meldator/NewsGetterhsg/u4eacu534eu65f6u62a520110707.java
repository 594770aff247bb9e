/*
 * Downloads one dated edition of a newspaper with HTML Parser and stores each article through
 * `dis`. `run` builds the front-page URL from the config, detects its encoding into `ecoding` and
 * walks the front page's link tags. It asks `filters` which link is a page link, pairing each link
 * with the next one as a possible pdf link, and passes each new page to `getListOfContent`. That
 * method saves the page image and pdf, then calls `getContentByParser` for each distinct article
 * link. `getContentByParser` clones the News, downloads the article images, rewrites the text and
 * saves the result. `run` must set `filters`' config and `ecoding` before the other two methods
 * parse anything.
 */
package com.meldator.NewsGetterhsg;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.newsbak3.zhaoFilters_jhsb20110308;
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

public class u4eacu534eu65f6u62a520110707 extends InterfaceOfInfoDowloader {
	/**
	 * Default encoding, replaced in run by the detected one; every later Parser and the article
	 * urlconnector reuse it.
	 */
	private String ecoding="utf-8";
	private zhaoFilters_jhsb20110308 filters;
	private Tools tools=new Tools();
 public u4eacu534eu65f6u62a520110707(){
	 filters=new zhaoFilters_jhsb20110308();
 }
	@Override
	public void run() {

		// filters needs the newspaper config before isNodeLink or any other filter call runs.
		filters.setNc(dni.getNewspaperconfig());
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		// Persists the downloading flag and start time before any network work.
		dns.udpate(dni);
		
		// The date is spliced into the template, e.g. ".../{linkdate}/node.htm" with "2011-07-07"
		// gives ".../2011-07-07/node.htm".
		String url =dni.getNewspaperconfig().
				getPageUrlfront().replace("{linkdate}", dni.getNewsDate());
		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding=de.getEcoding();
		dni.setEcoding(ecoding);
		try {
			Parser parser = new Parser();
			parser.setURL(url);

			parser.setEncoding(ecoding);
			tools.getLinkTagsByParser(parser);
			NodeList nodeList = tools.getLinkTagsByParser(parser);

			int nodeListsize = nodeList.size();
			LinkTag lTag;
			Node node;
			// 用来过滤LinkTag所用

			String noRepeatUrl = "";

			// One News template for the whole run; run overwrites its page name and number per
			// page and getListOfContent clones it.
			PageNode pn = new PageNode();
			News news = new News();
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());
			for (int i = 0; i < nodeListsize; i++) {
				node = nodeList.elementAt(i);
				lTag = (LinkTag) node;
				// 标志文章内容页面的基地址
				lTag.getPage().setBaseUrl(url);
				// 链接没有重复
				if(!noRepeatUrl.contains(lTag.getLink())){
				// The following link is offered to isNodeLink as the page's pdf link; if reading
				// it throws, the link itself stands in.
				Node tagPdf = null;
				try {
					tagPdf = nodeList.elementAt(i + 1);
				} catch (Exception e) {
					tagPdf = lTag;
				}

				// Returns a PageNode with name, number, URL and pdf URL, or null when the link is
				// not a page link.
				pn = filters.isNodeLink(lTag, (LinkTag) tagPdf);
				if (pn != null) {
				// All whitespace is removed, e.g. " 第 1 版 " becomes "第1版".
				news.setNewsPageName(pn.getPageName().replaceAll("\\s*",""));
				news.setPageNum(pn.getPageNum().replaceAll("\\s*",""));
             
				// 下载版面中的内容及图片

					getListOfContent(pn.getUrl(), news,pn.getPdfurl());

					// Only recognised pages are recorded, so an unrecognised link stays eligible
					// if it appears again.
					noRepeatUrl += lTag.getLink();

				}

			} }

		} catch (ParserException e) {
			// Errors accumulate in the node's download log, separated by "#", and run ends without
			// the downloaded flag.
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
					+ url);
			System.out.println(url + ":页面不存在" + ":" + e.getMessage());

		}

	}// run Method
/**
 * 下载版面图片、pdf及版面中的文章
 * @param url
 * @param news1
 * @param urlOfPdf
 */
	private void getListOfContent(String url, News news1, String urlOfPdf) {
		 
		// Cloned so the page fields set below do not change the caller's template.
		News news=null;
			try {
				 news = news1.clone();
			} catch (CloneNotSupportedException e1) {
			 
				e1.printStackTrace();
			}
		urlconnector uc = new urlconnector();
		urlconnector ucpdf = new urlconnector();

		// Example: template "./img/{date}/imagepage/{pageNum}/{webSite}", date 20110707, page
		// "第01版" gives "./img/20110707/imagepage/第01版", which routerProcesser turns into
		// ".../imagepage/01".
		String Folder = dni.getNewspaperconfig().getImageLujingMoban();
		Folder = Folder.replace("{date}", dni.getNewsDate()).replace(
				"{pageNum}/{webSite}", news.getPageNum());
		Folder=routerProcesser(Folder);
		 
	 
		String routeOfPageImage = "";
		String routeOfPagePdf = "";
		String pdfFolderString = "";

		/*
		 * 处理版面图片并下载，再遍历页面中的文章链接
		 */
		Node node;
		Parser parser = new Parser();
		try {
			parser.setURL(url);
			parser.setEncoding(ecoding);
			
/* ********************处理文章列表********************************** */
			tools.getImageTagByParser(parser);
			// Image tags and link tags come from the same parser for this page URL.
			NodeList imglist = tools.getImageTagByParser(parser);
			NodeList list = tools.getLinkTagsByParser(parser);
			
		 

			// 处理页面中所有的图片
			ImageTag it = null;
			int imglistsize = imglist.size();
			// 去掉重复的url
			String unrepeat = "";

			for (int j = 0; j < imglistsize; j++) {
				
				node = imglist.elementAt(j);

				if (node instanceof ImageTag) {

					it = (ImageTag) node;
					it.getPage().setBaseUrl(url);
					// Returns the page-image URL, or null for any other image.
					String imgUrl = filters.isPageImage(it);

					if (imgUrl != null && !unrepeat.contains(imgUrl)) {
 
						// 设置版面图片本地地址
						routeOfPageImage = Folder.substring(2, Folder.length())
								+ "/" + filters.getImgName(imgUrl);

						news.setPageImageLocal(routeOfPageImage);

						// 下载pdf，并设置当前pdf新闻信息中的url和本地路径
						if(urlOfPdf!=null){
						// The pdf goes to a sibling folder with "/imagepage/" swapped for
						// "/bzpdf/".
						pdfFolderString = Folder.replace("/imagepage/", "/bzpdf/");
						routeOfPagePdf = pdfFolderString.substring(2,
								pdfFolderString.length())
								+ "/" + filters.getImgName(urlOfPdf);
						news.setPagePdfLocal(routeOfPagePdf);
						news.setUrlOfPdf(urlOfPdf);
						System.out.println("下载版面pdf：" + urlOfPdf
								+ " 中......");
						// A negative return means the save failed; it is only logged and the local
						// paths stay set.
						int pdfi = ucpdf.getSaveImage(urlOfPdf,
								pdfFolderString, filters.getImgName(urlOfPdf));

						// 根据返回值得到pdf下载是否成功
						if (pdfi < 0) {

							System.out.println("版面pdf下载不下来：" + pdfi + ":"
									+ urlOfPdf + ":" + pdfFolderString + ":"
									+ filters.getImgName(urlOfPdf));

						}
						}
						else{
							// Without a pdf URL the local pdf path is cleared.
							news.setPagePdfLocal(null);
						}
						  

						System.out.println("下载版面图片：" + imgUrl + " 中......");
						
						int i = uc.getSaveImage(imgUrl, Folder, filters.getImgName(imgUrl));
						news.setPageImageNet(imgUrl);
						// 根据返回值得到版面图片下载是否成功
						if (i < 0) {

							System.out.println("版面图片下载不下来：" + i + ":" + imgUrl
									+ ":" + Folder+":"+filters.getImgName(imgUrl));

						}
						// Each distinct page image is saved once; if several pass the filter, the
						// last one sets the news' image fields.
						unrepeat += imgUrl;

					}

				}

			}

			// ----------------------遍历页面中文章列表--------------------------
			/*
			 * 处理同一版中所有专题 1、NodeList list已经获取，直接遍历；2、对于有多个相同文章地址的记录，跳过
			 */
			int n;
			int size = list.size();
			LinkTag lTag = null;
			News n1 = null;
			String noRepeatUrl = "";
			for (n = 0; n < size; n++) {
				lTag = (LinkTag) list.elementAt(n);

				// Returns a News carrying the article's URL and title, or null for non-article
				// links.
				n1 = filters.isContentLink(lTag, news);
				if (n1 != null && !noRepeatUrl.contains(n1.getWebSite())) {

					// The page-level news is mutated per article; getContentByParser clones it
					// again before filling in content.
					news.setWebSite(n1.getWebSite());
					news.setTitle(n1.getTitle());
				
					noRepeatUrl += n1.getWebSite();
					/*
					 * 获取新闻正文及图片并保存
					 */
					getContentByParser(news);
				}

			}

		} catch (ParserException e) {

			// A parse failure returns before the status update below.
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
					+ url);
			System.out.println("无法从此连接获取到任何信息：" + e.getMessage() + ":" + url);
			return;

		}
		// 下载已经完成
		Date dateEnd = new Date();
		// The node is marked downloaded after every page that parses, not once at the end of run.
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

	private void getContentByParser(News newsq) {
		News news=null;
		// 克隆news对象

			try {
				news=(News) newsq.clone();
			} catch (CloneNotSupportedException e1) {
				e1.printStackTrace();
			}
		
		// Clears the last-image URL inherited from the template.
		news.setUrlOflastImage(null);
		
		urlconnector uc = new urlconnector(ecoding);
		List listOfImageNum = new ArrayList();
		int imgSum = 0;
		String dateString = "";
		// 文章图片保存到Folder文件夹中
		String Folder =dni.getNewspaperconfig().getImageLujingMoban()
				.replace("{date}", dni.getNewsDate());

		Folder = Folder.replace("{pageNum}", news.getPageNum());

		// {webSite} becomes the last path segment of the article URL, e.g. ".../content_123.htm"
		// becomes "content_123.htm"; the characters ? * > < | " are then removed because Windows
		// file names reject them.
		Folder = Folder.replace(
				"{webSite}",
				news.getWebSite().substring(news.getWebSite().lastIndexOf("/") + 1,
						news.getWebSite().length()));
		// 去除非法字符
		Folder = Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(
				">", "").replaceAll("<", "").replaceAll("\\|", "").replaceAll(
				"\\\"", "");

		Folder=routerProcesser(Folder);
		// Article images go to "/jt/" instead of the page-image folder.
		Folder = Folder.replace("/imagepage/", "/jt/");
		news.setImageLocal("");
		NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);
		try {
			// 待下载网页链接
			Parser parser = new Parser();

			parser.setURL(news.getWebSite());
			parser.setEncoding(ecoding);

			// Walking every node makes the parser read the page, so its source text can be taken
			// next.
			parser.extractAllNodesThatMatch(imgFilter);

			// Wraps the raw HTML with its base URL for ImgFilter and the text filters.
			Page p = new Page();
			p.setBasePageUrl(parser.getURL(), ecoding);
			
			p.setPageStream(parser.getLexer().getPage().getText());

			ImgFilter lf = new ImgFilter();
			List list = lf.getAllNoNullLink(p);

			int listsize = list.size();
			// 已处理过的图片地址，用来去重
			String sameUrlofImage = "";

			String imgUrl = "";
			DeleteWaste dw = new DeleteWaste();

			news.setAuthor(filters.getAuthor(p.getPageStream()));
			// The subtitle is appended to the title after four spaces.
			news.setTitle(news.getTitle()+"    "+filters.getFuTitle(p.getPageStream()));
		 String newsText = filters.getNewsText2(p.getPageStream(), listOfImageNum);
			for (int i = 0; i < listsize; i++) {
				TagImg imglink = (TagImg) list.get(i);
				imgUrl = filters.isContentImage(imglink);

				// imglink是过滤了url为空的图片链接之后的图片链接
				if (imgUrl != null &&
						// 不重复下载版面图片
						!filters.isSame(news.getPageImageLocal(), imgUrl) &&
						// 是否与前面的链接相同
						!sameUrlofImage.contains(imgUrl)) {
				
					sameUrlofImage += imgUrl;

					// A positive return means success; only then is the text rewritten, the image
					// recorded and imgSum counted.
					int re  = uc.getSaveImage(imgUrl, Folder, filters.getImgName(imgUrl));
					// 根据返回值得到新闻中图片下载是否成功
					if (re > 0) {
						// The local path drops the folder's first two characters, as for page
						// images.
						String imgLocal = (Folder + "/" + filters
								.getImgName(imgUrl)).substring(2);
						// 图片下载成功才将新闻正文中的图片地址
						// 替换！！！！
						newsText = dw.ReplaceImageName(newsText,
								imgLocal);

						// 添加
						news.addImageLocal(imgLocal);
						news.addImageNet(imgUrl);
						news.setUrlOflastImage(imgUrl);
						imgSum++;
					}

				}

				// 从所有过滤之后的链接中找到imgUrl，否则执行下一个
			}//遍历文章中图片

			news.setNewsImageNum(String.valueOf(imgSum));
			news.addNewsText(dw.DeleteScript2(newsText));

			// Empty text is only logged; the checks below decide whether to save.
			if (newsText.trim().equals("") || newsText == null) {

				String msg = "获取新闻正文未成功，新闻正文为空：" + news.getWebSite();
				dni.setDownloadlog(dni.getDownloadlog() + "#" + msg);
				System.out.println(msg);

			}

		} catch (ParserException e) {
			// A parse failure returns without saving the article.
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
					+ news.getWebSite());
			System.out.println("从此连接获取新闻正文错误：" + e.getMessage() + news.getWebSite());

			return;

		}

		// -------------------------------------------------------判断新闻所属版面是否属于{广告},如果是，不下载--------------------------------------------------------------------------------------------------------------

		if (news.getNewsText().trim().equals("广告")) {

		} else if (news.getNewsText().trim().equals("")) {

		}
		else if (news.getNewsText().trim() == null) {

		} else {

			try {
				// 在数据库中保存新闻
				//处理为日期格式
				dateString=news.getDate().trim();
				// Example: "2011-03-14" becomes "20110314", then "2011/03/14". A date shorter than
				// eight digits throws into the catch below, so that news is not saved.
				dateString=dateString.replace("/","").replace("-","");
				//例如：如果是20110314，转化为：2011/03/14
				dateString=dateString.substring(0, 4)+"/"+dateString.substring(4, 6)+"/"+dateString.substring(6,8);
				news.setDate(dateString);

				news.Convert();
				// Rows go to the table named in the newspaper config.
				dis.save(news, dni.getNewspaperconfig().getTableName().trim());
			} catch (Exception e) {

				e.printStackTrace();
				// Every exception here, not just a duplicate, ends with this message and no row.
				System.out.println("数据库中已经存在" + news.getWebSite()
						+ " 不再插入数据库...");

			}

		}

	}

	@Override
	public DownloadNodeImpl getDni() {
		return dni;
	}

	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		// The name combines newspaper name and date, e.g. "name:2011-07-07".
		this.setName(dni.getNewspapername() + ":" + dni.getNewsDate());
	}

	/**
	 * Removes every 第 and 版. The timestamp branch is reached only when nothing else is left, e.g.
	 * "第版" gives the current milliseconds.
	 */
	private String routerProcesser(String url) {
		// 删除"第"和"版"
		String router = url.replace("第", "").replace("版", "");
		if (router != null && router.length() > 0) {
			return router;
		}

		// 加入时间戳作为路径
		String timeStamp = String.valueOf(System.currentTimeMillis());
		String rou = url.replace("第", timeStamp).replace("版", "");
		return rou;
	}
}// 类尾

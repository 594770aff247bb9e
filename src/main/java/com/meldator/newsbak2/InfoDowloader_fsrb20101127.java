/*
 * Downloads one newspaper issue and stores its articles. run fills the first-page URL template
 * with the issue date, detects the page encoding and picks out page links through the filters. For
 * each page, getListOfContent saves the page image and PDF, then passes each article link to
 * getContentByParser. That method saves the article's images, rewrites the image names in the text
 * and writes the article to the configured table. setDni must come before run, because every step
 * reads dni, and run sets the encoding that all later parsers reuse.
 */
package com.meldator.newsbak2;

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

public class InfoDowloader_fsrb20101127 extends InterfaceOfInfoDowloader {
	private Tools tools = new Tools();
	//得到过滤器
	private zhaoFilters_fsrb20101127 filters;
	//页面编码
	private String ecoding = "utf-8";
	
	public InfoDowloader_fsrb20101127(){
		filters = new zhaoFilters_fsrb20101127();
	}

	@Override
	public void run() {
		//将配置对象赋值给filters所封装的配置对象
		filters.setNc(dni.getNewspaperconfig());
		Date date=new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		//将日期替换下版首页的urlModelString
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}",dni.getNewsDate());
		System.out.println("将要下载："+url);
		//探测页面编码方式，然后赋值给页面的编码
		//获得编码的方式
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		// Later parsers reuse this encoding, and it is also recorded on the download node.
		this.ecoding = de.getEcoding();
		dni.setEcoding(this.ecoding);
		try {
			Parser parser = new Parser();
			parser.setURL(url);
			//设置解析器的编码
			parser.setEncoding(this.ecoding);
			//获得此版面上的所有LinkTag
			NodeList nodeList = tools.getLinkTagsByParser(parser);
			int nodeListsize = nodeList.size();
			// Accepted page links are joined into one string, and contains() does the duplicate
			// check. A link that appears inside an earlier accepted link is also skipped.
			String noRepeatUrl="";
			PageNode pn = new PageNode();
			News news = new News();
			news.setNewspaperName(this.dni.getNewspaperconfig().getNewspapername());
			news.setDate(this.dni.getNewsDate());
			for (int i = 0; i < nodeListsize; i++) {
				Node tag = nodeList.elementAt(i);
				LinkTag link = (LinkTag) tag;
				if(!noRepeatUrl.contains(link.getLink())){
					Node tagPdf = null;
					try {
						// The following node is passed as the possible PDF link. If getting it
						// throws, the link itself is used in its place.
						tagPdf = nodeList.elementAt(i+1);
					} catch (Exception e) {
						tagPdf = link;
					}
					// A non-null result means the filters accept this link as a page. It carries
					// the page name, page number, URL and PDF URL.
					pn = filters.isNodeLink(link,(LinkTag) tagPdf);
					if (pn!=null) {
						//设置所在版面的名称和版面号到news中
						news.setNewsPageName(pn.getPageName());
						news.setPageNum(pn.getPageNum());
						//获得一个版面中的所有链接列表
						getListOfContent(pn.getUrl(),news,pn.getPdfurl());
						noRepeatUrl+=link.getLink();
					}
				}
			}
		} catch (ParserException e) {
			this.dni.setDownloadlog(this.dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println(url+":页面不存在"+":"+e.getMessage());
		}
	}

	/**
	 * 获得一个版面中的所有链接列表,并为存到数据库做好属性设置
	 * @param url
	 * @param newsTemplate
	 * @param urlOfPdf
	 */
	private void getListOfContent(String url, News newsTemplate,String urlOfPdf) {
		News news = null;
		try {
			// The shared template is cloned, so the page fields set here do not change the
			// template that run passes to later pages.
			news = newsTemplate.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		urlconnector uc = new urlconnector();
		urlconnector ucpdf = new urlconnector();
		// 版面图片保存的本地目录
		String Folder = this.dni.getNewspaperconfig()
				.getImageLujingMoban().replace("{date}",this.dni.getNewsDate());
		// The page folder is the template with the date filled in and the page-number and article
		// segments collapsed to just the page number.
		Folder = Folder.replace("{pageNum}/{webSite}", news.getPageNum());
		//替换路径中的“第”字和“版”字
		Folder = routerProcesser(Folder);
		String routeOfPageImage = "";
		String routeOfPagePdf = "";
		String pdfFolderString = "";
		Parser parser = new Parser();
		try {
			parser.setURL(url);
			parser.setEncoding(this.ecoding);
			NodeList imglist = tools.getImageTagByParser(parser);
			//获得此版面上的所有LinkTag列表
			NodeList list = tools.getLinkTagsByParser(parser);
			for (int k = 0; k < list.size(); k++) {
				LinkTag lt = (LinkTag) list.elementAt(k);
				// A link whose text contains both "pdf" and "images" replaces the PDF URL passed
				// in. When several links match, the last one wins.
				if (lt.getText().contains("pdf")&&lt.getText().contains("images")) {
					urlOfPdf = lt.getLink();
				}
			}
			int imglistsize = imglist.size();
			String unrepeat = "";
			for (int j = 0; j < imglistsize; j++) {
				Node tag = imglist.elementAt(j);
				if (tag instanceof ImageTag) {
					ImageTag imageTag = (ImageTag) tag;
					String imgUrl = filters.isPageImage(imageTag);
					if (imgUrl != null && !unrepeat.contains(imgUrl)) {
						// The first two characters of the folder are dropped to form the stored
						// relative path. When several page images pass the filter, the last one is
						// kept on the news.
						routeOfPageImage = Folder.substring(2,Folder.length())+"/"+filters.getImgName(imgUrl);
						news.setPageImageLocal(routeOfPageImage);
						if (urlOfPdf!=null) {
							// The PDF goes in a sibling folder of the page image, with /imagepage/
							// swapped for /bzpdf/.
							pdfFolderString = Folder.replace("/imagepage/", "/bzpdf/");
							routeOfPagePdf = pdfFolderString.substring(2,pdfFolderString.length())+"/" + filters.getImgName(urlOfPdf);
							news.setPagePdfLocal(routeOfPagePdf);
							news.setUrlOfPdf(urlOfPdf);
							System.out.println("下载版面pdf："+ urlOfPdf + " 中......");
							// A negative result marks a failed download, which is only printed.
							// The local path has already been set on the news either way.
							int pdfi = ucpdf.getSaveImage(urlOfPdf,pdfFolderString, filters.getImgName(urlOfPdf));
							if (pdfi < 0) {
								System.out.println("版面pdf下载不下来："+pdfi+":"+ urlOfPdf+":"+pdfFolderString+":"+filters.getImgName(urlOfPdf));
							}
						}else{
							news.setPagePdfLocal(null);
						}
						System.out.println("下载版面图片：" + imgUrl+ " 中......");
						int i = uc.getSaveImage(imgUrl, Folder,filters.getImgName(imgUrl));
						news.setPageImageNet(imgUrl);
						if (i < 0) {
							System.out.println("版面图片下载不下来："+i+":"+ imgUrl+":"+Folder+":"+filters.getImgName(imgUrl));
						}
						unrepeat += imgUrl;
					}
				}
			}
			String noRepeatUrl="";
			//遍历此版面上的所有LinkTag
			int listsize = list.size();
			for (int i = 0; i < listsize; i++) {
				LinkTag link = (LinkTag) list.elementAt(i);
				// For each new article URL, the website and title are copied into the page-level
				// news, which getContentByParser then clones.
				News n = filters.isContentLink(link,news);
				if(n!=null&&(!noRepeatUrl.contains(n.getWebSite()))){
					news.setWebSite(n.getWebSite());
					news.setTitle(n.getTitle());
					noRepeatUrl+=n.getWebSite();
					//新闻内容部分
					getContentByParser(news);
				}
			}
		} catch (ParserException e) {
			this.dni.setDownloadlog(this.dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println("无法从此连接获取到任何信息："+e.getMessage()+":"+url);
			return;
		}
		Date dateEnd=new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		// The node is marked downloaded and stored once each page has been processed, not once at
		// the end of run.
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

	/**
	 * 得到新闻的正文、图片，并保存到数据库。
	 * 设置imagenum属性。
	 * @param newsToCopy
	 */
	private void getContentByParser(News newsToCopy) {
		News news = null;
		try {
			news = newsToCopy.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		// The clone carries the previous article's last image URL, so it is cleared first.
		news.setUrlOflastImage(null);
		urlconnector uc = new urlconnector(this.ecoding);
		List listOfImageNum = new ArrayList();
		int imgSum = 0; // 新闻中图片的数量
		// 新闻图片保存的本地目录
		String Folder = this.dni.getNewspaperconfig()
				.getImageLujingMoban().replace("{date}",this.dni.getNewsDate());
		Folder = Folder.replace("{pageNum}", news.getPageNum());
		//新闻名，即新闻uri最后一个'/'之后的字符串
		Folder = Folder.replace("{webSite}", news.getWebSite().substring(news.getWebSite().lastIndexOf("/")+1,news.getWebSite().length()));
		// Characters not allowed in file names are stripped: ? * > < | and the double quote.
		Folder = Folder.replaceAll("\\?", "").replaceAll("\\*", "")
		.replaceAll(">", "").replaceAll("<", "").
		replaceAll("\\|", "").replaceAll("\\\"", "");
		Folder = this.routerProcesser(Folder);
		// Article images go under /jt/ rather than the page-image folder.
		Folder = Folder.replace("/imagepage/","/jt/");
		news.setImageLocal("");
		NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);
		try {
			Parser parser = new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(this.ecoding);
			//获得本新闻页上的所有图片，先不用处理
			parser.extractAllNodesThatMatch(imgFilter);
			Page p = new Page();
			p.setBasePageUrl(parser.getURL(), this.ecoding);
			p.setPageStream(parser.getLexer().getPage().getText());
			ImgFilter lf = new ImgFilter();
			//获得本新闻页上的所有图片列表
			List list = lf.getAllNoNullLink(p);
			int listsize = list.size();
			String sameUrlofImage = "";
			DeleteWaste dw = new DeleteWaste();
			// 获取正文
			String newsText = filters.getNewsText2(p.getPageStream(),listOfImageNum);
			// 功能，将正文中的img对应项的name改成相应的图片本地地址
			for (int i = 0; i < listsize; i++) {
				TagImg imglink = (TagImg) list.get(i);
				String imgUrl = filters.isContentImage(imglink);
				// An image is skipped when it is null, matches the page image, or contains an URL
				// already handled, a substring test on the joined string.
				if (imgUrl != null&&(!filters.isSame(news.getPageImageLocal(),imgUrl)) &&(!sameUrlofImage.contains(imgUrl))) {
					sameUrlofImage += imgUrl;
					int re = uc.getSaveImage(imgUrl, Folder, filters.getImgName(imgUrl));
					// Only saved images count. Each saved image's local path is written into the
					// text, added to the image lists and counted in imgSum.
					if (re > 0) {
						String imgLocal = (Folder + "/"+ filters.getImgName(imgUrl)).substring(2);
						newsText = dw.ReplaceImageName(newsText,imgLocal);
						news.addImageLocal(imgLocal);
						news.addImageNet(imgUrl);
						news.setUrlOflastImage(imgUrl);
						imgSum++;
					}
				}
			}
			news.setNewsImageNum(String.valueOf(imgSum));
			//以上为取得新闻的图片列表及个数，已经获取新闻的newsImageLocal和newsImageNum属性，还有新闻实体中的图片部分
			//以下开始处理文字
			news.addNewsText(newsText);
			if(newsText.trim().equals("")||newsText==null){
				String msg = "获取新闻正文未成功，新闻正文为空："+news.getWebSite();
				this.dni.setDownloadlog(this.dni.getDownloadlog()+"#"+msg);
				System.out.println(msg);
			}
		} catch (ParserException e) {
			this.dni.setDownloadlog(this.dni.getDownloadlog()+"#"+e.getMessage()+news.getWebSite());
			System.out.println("从此连接获取新闻正文错误："+e.getMessage()+news.getWebSite());
			return;
		}
		// Articles whose text is empty or exactly "广告" are not saved.
		if (news.getNewsText().trim().equals("广告") || news.getNewsText().trim().equals("") ||
				news.getNewsText().trim() == null) {
			return;
		} else {
			try {
				// Separators are removed and the date is rebuilt as year/month/day. For example
				// YYYY-MM-DD becomes YYYYMMDD, then YYYY/MM/DD, which needs at least eight
				// characters.
				String dateString = news.getDate().trim().replace("/", "")
						.replace("-", "");
				dateString = dateString.substring(0, 4) + "/"
						+ dateString.substring(4, 6) + "/"
						+ dateString.substring(6, 8);
				news.setDate(dateString);
				news.Convert();
				this.dis.save(news, this.dni.getNewspaperconfig().getTableName().trim());
			} catch (Exception e) {
				// Any failure here, including date slicing, is reported as the article already
				// existing in the database.
				e.printStackTrace();
				System.out.println("数据库中已经存在" + news.getWebSite()
						+ " 不再插入数据库...");
			}
			return;
		}
	}

	@Override
	public DownloadNodeImpl getDni() {
		return dni;
	}

	@Override
	public void setDni(DownloadNodeImpl info) {
		this.dni = info;
		//传递一个时间参数，设置此子线程名字
		this.setName(info.getNewspapername() + ":" + info.getNewsDate());
	}
	
	/**
	 * 消除目录中的“第”字和“版”字，像第1版变成1，不然无法打开此路径。在编写代码时，一定要控制消除的尺度，否则可能造成不应有的错误
	 */
	private String routerProcesser(String url) {
		// For example 第3版 becomes 3. If removing both characters leaves nothing, 第 is instead
		// replaced by the current time in milliseconds.
		String router = url.replace("第", "").replace("版", "");
		if(router!=null&&router.length()>0){
			return router;
		}else{
			String a = String.valueOf(System.currentTimeMillis());
			String rou = url.replace("第", a).replace("版", "");
			return rou;
		}
	}
}

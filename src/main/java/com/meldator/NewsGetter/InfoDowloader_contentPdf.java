/*
 * Downloads one newspaper issue for the date held in dni. run builds the index URL from the config
 * template, detects its encoding, and walks the index links. Each link accepted as a page goes to
 * getListOfContent, which saves the page image and any page PDF, then walks that page's article
 * links and calls getContentByParser for each. getContentByParser saves the inline images and the
 * article text to the table named in the config. setDni must be called before run, and the
 * encoding found in run is reused by every later parser and connector.
 */
package com.meldator.NewsGetter;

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

/**
 * 按版面下载新闻，同时下载版面图片和版面pdf
 */
public class InfoDowloader_contentPdf extends InterfaceOfInfoDowloader {

	/**
	 * Overwritten in run before any download, so the helper methods rely on run having set it
	 * first.
	 */
	private String ecoding = "utf-8";//解码方式，初始化值为utf-8，若不是此方式，则在访问此网站之前会自动更改为所需要的

	private zhaoFilters filters;

	private Tools tools = new Tools();

	public InfoDowloader_contentPdf(){
		filters = new zhaoFilters();
		
	}
	@Override
	public void run() {
		// Must come before any filters call, because the matching rules are read from the
		// newspaper config.
		filters.setNc(dni.getNewspaperconfig());   //将报纸配置导入正则匹配规则
		// 记录下载开始时间
		Date date = new Date();
		dni.setFlag("downloading");// 为downloadnode对象赋值
		dni.setThreadStartTime(date.toLocaleString());// 为downloadnode对象赋值
		dns.udpate(dni);// 更新downloadnode表中的相关记录
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate());
		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();// 访问网站之前，判断网站属于哪种编码方式
		de.setUrl(url);
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);// 为downloadnode对象赋值；
		try{
			Parser parser = new Parser();
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList nodeList = tools.getLinkTagsByParser(parser);
			int nodeListsize = nodeList.size();
			// Accepted page links are concatenated here, and a link is skipped if its text occurs
			// anywhere inside this string.
			String noRepeatUrl = "";
			PageNode pn = new PageNode();
			// Shared template carrying newspaper name and date; page fields are overwritten for
			// each page, and getListOfContent clones it so each page works on its own copy.
			News news = new News();
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());
			Node tagPdf = null;
			Node nextNode = null;
			for (int i = 0; i < nodeListsize; i++) {
				Node tag = nodeList.elementAt(i);
				LinkTag link = (LinkTag) tag;
				if (!noRepeatUrl.contains(link.getLink())) {
					//下面的代码是为了获得版面的pdf链接
					try{
						// The following link is passed to isNodeLink to locate the page PDF; if
						// reading it throws, for example at the last link, the link itself is
						// passed instead.
						nextNode = nodeList.elementAt(i + 1);
					}catch(Exception e){
						nextNode = link;
					}
					pn = filters.isNodeLink(link, (LinkTag) nextNode);
					if (pn != null) {
						news.setNewsPageName(pn.getPageName());
						news.setPageNum(pn.getPageNum());
						getListOfContent(pn.getUrl(), news,pn.getPdfurl());
						// Only links that yielded a page are recorded, so a rejected link can be
						// tested again later with a different following node.
						noRepeatUrl += link.getLink();
					}
				}
			}
		}catch(ParserException e){
			// Errors are appended to the log with a '#' separator; dns.udpate is not called on
			// this path, so the stored record keeps the "downloading" flag set above.
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);//为downloadnode对象赋值；
			System.out.println(url+":页面不存在"+":"+e.getMessage());
			return;
		}
	}

	/**
	 * 从版面链接下载新闻
	 * @param url 版面网址
	 * @param newsInfo 版面的新闻信息
	 * @param urlOfPdf 当日报版面对应pdf链接
	 */
	private void getListOfContent(String url, News newsInfo,String urlOfPdf) {
		News news = null;
		try {
			// Cloned so per-page edits such as image paths, website and title stay out of run's
			// shared News.
			news = newsInfo.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		urlconnector uc = new urlconnector();
		
		//下载版面pdf
		urlconnector ucpdf = new urlconnector();
		String Folder = dni.getNewspaperconfig().getImageLujingMoban();
		// The "{pageNum}/{webSite}" part collapses to the page number, so page images share one
		// folder per page with no per-article subfolder.
		Folder = Folder.replace("{date}", dni.getNewsDate()).replace("{pageNum}/{webSite}", news.getPageNum());
		Folder = routerProcesser(Folder);
		int i = 0;
		
		String routeOfPageImage = "";//数据库中存储版面图片的本地链接
		String routeOfPagePdf = "";//数据库中存储版面pdf的本地链接 
		String pdfFolderString = "";//版面pdf存储地址
		Parser parser  = new Parser();
		try{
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
					if (imgUrl != null && unrepeat.contains(imgUrl) == false) {
						// The stored route drops the first two characters of the folder, so a
						// folder "./a/b" and image "p.jpg" give "a/b/p.jpg".
						routeOfPageImage = Folder.substring(2, Folder.length())+"/"+filters.getImgName(imgUrl);
						news.setPageImageLocal(routeOfPageImage);
						if(urlOfPdf != null){
							// PDFs go to a parallel tree by swapping "/imagepage/" for "/bzpdf/";
							// without that segment they land in the image folder.
							pdfFolderString = Folder.replace("/imagepage/", "/bzpdf/");
							routeOfPagePdf = pdfFolderString.substring(2, pdfFolderString.length())+"/"+filters.getImgName(urlOfPdf);
							news.setPagePdfLocal(routeOfPagePdf);
							news.setUrlOfPdf(urlOfPdf);
							System.out.println("下载版面pdf："+urlOfPdf+" 中......");
							int pdfi = ucpdf.getSaveImage(urlOfPdf, pdfFolderString, filters.getImgName(urlOfPdf));
							// A failed PDF save is only printed; the local PDF route already set
							// on news is kept.
							if(pdfi<0){
								System.out.println("版面pdf下载不下来："+pdfi+":"+urlOfPdf+":"+pdfFolderString+":"+filters.getImgName(urlOfPdf));
							}
						}else{
								news.setPagePdfLocal(null);
						}
						System.out.println("下载版面图片："+imgUrl+" 中......");
						i = uc.getSaveImage(imgUrl, Folder, filters.getImgName(imgUrl));
						news.setPageImageNet(imgUrl);
						if(i<0){
							System.out.println("版面图片下载不下来："+i+":"+imgUrl+":"+Folder+":"+filters.getImgName(imgUrl));
						}
						unrepeat = unrepeat+imgUrl;
					}
				}
			}
			//遍历版面中的新闻链接，逐条下载正文
			String noRepeatUrl = "";
			int listsize = list.size();
			for (int j = 0; j < listsize; j++) {
				LinkTag link = (LinkTag) list.elementAt(j);
				News n = filters.isContentLink(link,news);
				// Article links are deduplicated by their site URL with the same substring check
				// used for pages.
				if (n != null && noRepeatUrl.contains(n.getWebSite()) == false) {
					// 添加新闻链接；
					news.setWebSite(n.getWebSite());
					news.setTitle(n.getTitle());
					noRepeatUrl += n.getWebSite();
					getContentByParser(news);
				}
			}
		}catch(ParserException e){
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);//为downloadnode对象赋值；
			System.out.println("无法从此连接获取到任何信息："+e.getMessage()+":"+url);
			return;
		}
		// Reached once per page, so the stop time and "downloaded" flag are rewritten after every
		// page and the last page's time remains.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());// 为downloadnode对象赋值;
		dni.setFlag("downloaded");// 为downloadnode对象赋值;
		dns.udpate(dni);// 更新downloadnode表中的相关记录；
	}

	/**
	 * 下载新闻正文及其中的图片，并存入数据库
	 * @param newsInfo 新闻信息
	 */
	private void getContentByParser(News newsInfo) {
		News news = null;
		try {
			news = newsInfo.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		// The clone inherits fields from the page, so this is reset to reflect only this article's
		// images.
		news.setUrlOflastImage(null);
		urlconnector uc = new urlconnector(ecoding);
		List listOfImageNum = new ArrayList();
		int imgSum = 0;
		String Folder = dni.getNewspaperconfig().getImageLujingMoban().replace("{date}", dni.getNewsDate());
		Folder = Folder.replace("{pageNum}", news.getPageNum());
		// The folder gains the last path segment of the article URL, e.g. ".../content_12.htm"
		// adds "content_12.htm".
		Folder = Folder.replace("{webSite}", news.getWebSite().substring((news.getWebSite().lastIndexOf("/") + 1), news.getWebSite().length()));
		Folder = Folder.replaceAll("\\?", "").replaceAll("\\*", "");//这里去除了*号，但不能全面去除特殊字符
		Folder = Folder.replaceAll(">", "").replaceAll("<", "").replaceAll("\\|", "").replaceAll("\\\"", "");
		Folder = routerProcesser(Folder.toString());// 本地文件夹路径；
		// Swapping "/imagepage/" for "/jt/" keeps article images apart from page images.
		Folder = Folder.replace("/imagepage/", "/jt/");// 本地文件夹路径；
		news.setImageLocal("");
		String sameUrlofImage = "";
		NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);

		try{
			Parser parser = new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(ecoding);
			// Forces the whole page to be read so the lexer's page text holds the full source used
			// below; the matched nodes are not kept.
			parser.extractAllNodesThatMatch(imgFilter);//解析页面，使页面文本可供读取
			
			Page p = new Page();
			p.setBasePageUrl(parser.getURL(), ecoding);
			p.setPageStream(parser.getLexer().getPage().getText());
			
			ImgFilter lf = new ImgFilter();
			List list = lf.getAllNoNullLink(p);
			
			int listsize = list.size();
			DeleteWaste dw = new DeleteWaste();
			news.setAuthor(filters.getAuthor(p.getPageStream()).trim());
			news.setTitle(news.getTitle() + "    " + filters.getFuTitle(p.getPageStream()));
			String newsText = filters.getNewsText2(p.getPageStream(), listOfImageNum);
			for (int i = 0; i < listsize; i++) {
				TagImg imglink = (TagImg) list.get(i);
				
				String imgUrl = filters.isContentImage(imglink);
				// Skips images matching the page image and any URL already contained in
				// sameUrlofImage.
				if (imgUrl != null && !filters.isSame(news.getPageImageLocal(), imgUrl) && !sameUrlofImage.contains(imgUrl)) {
					sameUrlofImage += imgUrl;
					int re = uc.getSaveImage(imgUrl, Folder, filters.getImgName(imgUrl));
					// Only a positive return counts, so imgSum and the image lists cover saved
					// images alone and only those get their names rewritten in the text.
					if (re > 0) {
						String imgLocal = (Folder + "/" + filters.getImgName(imgUrl)).substring(2);
						newsText = dw.ReplaceImageName(newsText, imgLocal);
						news.addImageLocal(imgLocal);
						news.addImageNet(imgUrl);
						news.setUrlOflastImage(imgUrl);
						imgSum += 1;
					}
				}
			}
			news.setNewsImageNum(String.valueOf(imgSum));
			// The stored text has scripts removed, while the emptiness check below tests the text
			// before that removal.
			news.addNewsText(dw.DeleteScript2(newsText));
			if(newsText.trim().equals("") || newsText==null){
				String msg = "获取新闻正文未成功，新闻正文为空："+news.getWebSite();
				dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);//为downloadnode对象赋值；
				System.out.println(msg);
			}
		}	catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+news.getWebSite());//为downloadnode对象赋值；
			System.out.println("从此连接获取新闻正文错误："+e.getMessage()+news.getWebSite());
			return;
		}
		// Articles whose text is empty or exactly "广告" are not saved.
		if(news.getNewsText().trim().equals("广告")||news.getNewsText().trim().equals("")||news.getNewsText().trim()==null)return;
		// 放入数据库；
		try{
			String dateString = news.getDate().trim().replace("/", "").replace("-", "");
			// "yyyy-MM-dd" or "yyyy/MM/dd" becomes "yyyyMMdd" and then "yyyy/MM/dd"; a string
			// shorter than eight digits throws and is caught below.
			dateString = dateString.substring(0, 4) + "/" + dateString.substring(4, 6) + "/" + dateString.substring(6, 8);
			news.setDate(dateString);
			news.Convert();
			// Any failure here, including a malformed date, is reported as the news already
			// existing in the database.
			dis.save(news,dni.getNewspaperconfig().getTableName().trim());
		}catch(Exception e){
			/*
			 * 保存失败时打印错误，一般是数据库中已经存在该新闻，可以忽略。
			 */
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
		// Names the instance "newspapername:date" from the node.
		setName(dni.getNewspapername() + ":" + dni.getNewsDate());
	}

	/**
	 * Removes "第" and "版" from the path; only if that leaves an empty string is "第" replaced by
	 * the current millisecond timestamp instead, so "第版" becomes just the timestamp.
	 */
	private String routerProcesser(String url) {
		// 如果路径中带"第"、"版"，可能出现问题；
		String router = url.replace("第", "").replace("版", "");
		if (router != null && router.length() > 0) {
			return router;
		} else {
			String timestamp = String.valueOf(System.currentTimeMillis());
			String rou = url.replace("第", timestamp).replace("版", "");
			return rou;
		}

	}

}

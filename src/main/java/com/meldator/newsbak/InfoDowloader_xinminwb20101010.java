/*
 * Downloads one newspaper issue for the date held in the download node. run reads the issue's page
 * index and hands each page to getListOfContent. That method saves the page image and PDF and
 * passes each article to getContentByParser, which saves the article's pictures and stores the
 * article. A News object is filled step by step and cloned before each level changes it, so the
 * page fields set in run reach every article. The encoding detected in run is kept in a field for
 * the later parses, and the node's flag and times are written back through dns as work goes on.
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

public class InfoDowloader_xinminwb20101010 extends InterfaceOfInfoDowloader {

	/**
	 * Default charset. run replaces it with the detected one before any parse, and both helper
	 * methods read it, so they depend on run having set it first.
	 */
	private String ecoding = "utf-8";
	private zhaoFilters_xinminwb20101010  filters;
	private Tools tools = new Tools();
	public InfoDowloader_xinminwb20101010() {
		
		filters = new zhaoFilters_xinminwb20101010 ();
	}
	/**
	 * 获取版面列表
	 * */
	@Override
	public void run(){
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// The index URL is the configured template with {linkdate} replaced by the node's news
		// date.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate()) ;
		System.out.println("将要下载："+url);
		//检测编码
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);
		try {
			Parser parser = new Parser();
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList nodeList = tools.getLinkTagsByParser(parser);
			int nodeListsize = nodeList.size();
			// Seen links are kept in one concatenated string, so a link counts as seen if it
			// appears as a substring of the earlier accepted links joined together.
			String noRepeatUrl = "";
			PageNode pn=new PageNode();
			News news = new News();//根据pn获得新闻版面
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());
			// Stops one short of the end because each link is judged together with the link after
			// it, so a list with one or no links yields no pages.
			for (int i = 0; i < nodeListsize - 1; i++) {
				Node tag = nodeList.elementAt(i);
				LinkTag link = (LinkTag)tag;
				if (!noRepeatUrl.contains(link.getLink())) {
					// A non-null result is a page, and its name and number are written onto the
					// shared news before that page is processed.
					pn = filters.isNodeLink(link, (LinkTag)nodeList.elementAt(i+1));
					if (pn!=null) {
						news.setNewsPageName(pn.getPageName());
						news.setPageNum(pn.getPageNum());
						getListOfContent(pn.getUrl(), news,pn.getPdfurl());
						noRepeatUrl +=link.getLink();
					}
				}
			}
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println(url+":页面不存在"+":"+e.getMessage());
		}
	}
	/**
	 * 获得某版内新闻标题列表，图像列表
	 * */
	private void getListOfContent(String url,News baseNews,String urlOfPdf){//获得某版内新闻标题列表，图像列表
		News news=null;
		try {
			news = baseNews.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		urlconnector uc = new urlconnector();//版面图片下载
		urlconnector ucpdf = new urlconnector();
		String Folder = dni.getNewspaperconfig().getImageLujingMoban();
		//图片保存路径：
		Folder = Folder.replace("{date}",dni.getNewsDate()).replace("{pageNum}/{webSite}",news.getPageNum());
		Folder = routerProcesser(Folder);
		String routeOfPageImage = "";//图片本地化
		String routeOfPagePdf = "";//pdf本地化
		String pdfFolderString = "";//pdf“本地化”存储路径
		Parser parser = new Parser();
		try {
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList imglist = tools.getImageTagByParser(parser);//获取版面图片链接
			NodeList list=tools.getLinkTagsByParser(parser);//获取版面新闻列表。
			int imglistsize = imglist.size();
			String unrepeat="";
			for (int j = 0; j < imglistsize; j++) {
				Node tag = imglist.elementAt(j);
				if (tag instanceof ImageTag) {
					ImageTag it = (ImageTag)tag;
					String imgUrl = filters.isPageImage(it);
					if (imgUrl  != null && !unrepeat.contains(imgUrl)) {
						//图片本地化
						routeOfPageImage = Folder.substring(2,Folder.length())+"/"+filters.getImgName(imgUrl);
						news.setPageImageLocal(routeOfPageImage);
						//若有url of pdf ，则填入本地化pdf存储
						if (urlOfPdf != null) {
							// PDFs go to a sibling folder by swapping /imagepage/ for /bzpdf/; a
							// template without that segment leaves the PDF in the image folder.
							pdfFolderString = Folder.replace("/imagepage/", "/bzpdf/");
							routeOfPagePdf = pdfFolderString.substring(2, pdfFolderString.length())+"/"+filters.getImgName(urlOfPdf);
							news.setPagePdfLocal(routeOfPagePdf);
							news.setUrlOfPdf(urlOfPdf);
							//下载版面pdf：
							System.out.println("下载版面pdf："+urlOfPdf+" 中......");
							int pdfi = ucpdf.getSaveImage(urlOfPdf,pdfFolderString , filters.getImgName(urlOfPdf));
							if (pdfi<0) {
								System.out.println("版面pdf下载不下来："+pdfi+":"+urlOfPdf+":"+pdfFolderString+":"+filters.getImgName(urlOfPdf));
							}
						}
						else {
							news.setPagePdfLocal(null);
						}
						System.out.println("下载版面图片："+imgUrl+" 中......");
						int i = uc.getSaveImage(imgUrl, Folder, filters.getImgName(imgUrl));
						news.setPageImageNet(imgUrl);
						if (i<0) {
							System.out.println("版面图片下载不下来："+i+":"+imgUrl+":"+Folder+":"+filters.getImgName(imgUrl));
						}
						unrepeat+= imgUrl;
					}
				}
			}
			//新闻title，链接
			String noRepeatUrl ="";
			int listsize =list.size();
			for (int i = 0; i < listsize; i++) {
				LinkTag link = (LinkTag)list.elementAt(i);
				News n = filters.isContentLink(link, news);
				// The same news object receives each article's address and title in turn, and
				// getContentByParser clones it before making its own changes.
				if (n != null && !noRepeatUrl.contains(n.getWebSite())) {
					news.setWebSite(n.getWebSite());
					news.setTitle(n.getTitle());
					noRepeatUrl +=n.getWebSite();
					getContentByParser(news);//嵌套方法，获取新闻内容，并插入数据库
				}
			}
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println("无法从此连接获取到任何信息："+e.getMessage()+":"+url);
			return;
		}
		// Reached after every page that parses, so the node is marked downloaded and its stop time
		// refreshed once per page; a parse failure returns before this point.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
	/**
	 * 获取新闻正文字符串，若有图片则全部下载，文中香插图片,调用插值类
	 */
	private void getContentByParser(News source){
		News news = null;
		try {
			news = source.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		news.setUrlOflastImage(null);
		urlconnector uc = new urlconnector(ecoding);//新闻图片下载器
		//在新闻内插入图片
		List listOfImageNum =new ArrayList();//储存本新闻中包含的其他图片号
		int imgSum = 0;
		String Folder = dni.getNewspaperconfig().getImageLujingMoban().replace("{date}", dni.getNewsDate());
		Folder = Folder.replace("{pageNum}", news.getPageNum());
		Folder = Folder.replace("{webSite}",
				news.getWebSite().substring(news.getWebSite().lastIndexOf("/")+1, news.getWebSite().length()));
		// Strips ? * > < | and double quotes, which cannot appear in Windows file names.
		Folder =Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(">", "").replaceAll("<", "").replaceAll("\\|", "").replaceAll("\\\"","");
		Folder = routerProcesser(Folder);
		// Article pictures are kept under /jt/ instead of /imagepage/.
		Folder = Folder.replace("/imagepage/", "/jt/");
		news.setImageLocal("");
		NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);
		try {
			Parser parser = new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(ecoding);
			parser.extractAllNodesThatMatch(imgFilter);
			Page p = new Page();//自写网页工具类
			p.setBasePageUrl(parser.getURL(), ecoding);
			p.setPageStream(parser.getLexer().getPage().getText());
			ImgFilter lf = new ImgFilter();
			List list = lf.getAllNoNullLink(p);//获取新闻图片列表。
			int listsize =list.size();
			String sameUrlofImage="";
			//创建图片插值对象
			PictureInsert2Text pit = new PictureInsert2Text();
			for (int i = 0; i < listsize; i++) {
				TagImg imglink = (TagImg)list.get(i);
				String imgUrl = filters.isContentImage(imglink);//通过过滤器获取相应内容图片链接
				// Skips images the filter rejects, the page image itself, and URLs already seen in
				// this article.
				if (imgUrl != null && !filters.isSame(news.getPageImageLocal(), imgUrl)
						&& !sameUrlofImage.contains(imgUrl)) {
					sameUrlofImage += imgUrl;
					// Files are numbered from zero in save order, e.g. the third kept picture is 2
					// plus its extension. imgSum only advances when the save returns a positive
					// result, so a failed download's number is reused.
					int re = uc.getSaveImage(imgUrl, Folder, String.valueOf(imgSum) + filters.getImgExtenName(imgUrl));
					if (re>0) {
						String imgLocal = Folder +"/"+ String.valueOf(imgSum) + 
								filters.getImgExtenName(imgUrl);
						imgLocal = imgLocal.substring(2);
						//向图片插值对象添加图片
						pit.addPic(imgLocal);
						news.addImageLocal(imgLocal);
						news.addImageNet(imgUrl);
						news.setUrlOflastImage(imgUrl);
						imgSum ++;
					}
					
				}
			}
			//新闻文本
			String newsText =filters.getNewsText(p.getPageStream(),listOfImageNum).replace(" \ufffd?", "");
			news.setNewsImageNum(String.valueOf(imgSum));
			// The stored text is the picture markup collected by pit, followed by the article
			// text.
			news.setNewsText(pit.getPic());
			news.addNewsText(newsText);
			//有效性判断，如果不合格，则到下一个news
			if (newsText.trim().equals("") || newsText == null) {
				String msg ="获取新闻正文未成功，新闻正文为空："+news.getWebSite();
				dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);
				System.out.println(msg);
			}
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+news.getWebSite());
			System.out.println("从此连接获取新闻正文错误："+e.getMessage()+news.getWebSite());
			return;
		}
		// Articles whose combined text is empty or exactly 广告 are not saved.
		if (news.getNewsText().trim().equals("广告") 
				|| news.getNewsText().trim().equals("")|| news.getNewsText().trim() == null) {
			return;
		}
		//格式化日期并保存新闻
		try {
			String dateString =  news.getDate().trim().replace("/", "").replace("-", "");
			// Needs at least eight characters after the separators are removed: yyyy-mm-dd becomes
			// yyyymmdd and then yyyy/mm/dd. Shorter input throws and lands in the catch below.
			dateString = dateString.substring(0,4)+"/"+ dateString.substring(4,6) + "/" +dateString.substring(6,8);
			news.setDate(dateString);
			news.Convert();
			dis.save(news,dni.getNewspaperconfig().getTableName().trim());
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
		// The thread is named after the newspaper and date of the node it is given.
		this.setName(dni.getNewspapername()+":"+dni.getNewsDate());
	}
	private String routerProcesser(String url){
		String router="";
		// Removes the characters 第 and 版 from the path, e.g. 第3版 becomes 3.
		router = url.replace("第", "").replace("版", "");
		if (router!=null && router.length()>0) {
			return router;
		}
		// Reached only when nothing is left after removal. Then each 第 becomes the current time in
		// milliseconds, so 第版 gives just that timestamp, while an empty input stays empty.
		String a = String.valueOf(System.currentTimeMillis());
		String rou = url.replace("第", a).replace("版", "");
		return rou;
	}
}

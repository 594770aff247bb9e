/*
 * Downloads one newspaper issue in three stages. run() reads the issue's front page and picks out
 * page links; getListOfContent saves each page's image and optional PDF and then follows the
 * page's article links; getContentByParser saves each article's images, extracts its text and
 * stores the record through dis. Site-specific decisions about which links and images count are
 * delegated to zhaoFilters_qzrb20100821. All stages share the encoding that run() detects and the
 * download node dni, whose status, timestamps and log are written back through dns.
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

public class InfoDowloader_qzrb20100821 extends InterfaceOfInfoDowloader{
	private Tools tools;
	/**
	 * Site-specific rules: they decide which links are page links or article links, which images
	 * are page or article images, and how text and file names are derived.
	 */
	private zhaoFilters_qzrb20100821 filters;
	/**
	 * The default is overwritten in run() by the detected encoding, and both helper methods parse
	 * with that value, so they depend on run() having set it first.
	 */
	private String ecoding = "utf-8";
	public InfoDowloader_qzrb20100821(){
		tools = new Tools();
		filters = new zhaoFilters_qzrb20100821();
	}

	public void run() {
		Date date = new Date();
		// Marks the node as in progress and records its start time before any network work, so a
		// failure part-way leaves the "downloading" flag stored.
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);// 更新数据库
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate());
		System.out.println("将要下载：" + url);
		DetectEcoding de=new DetectEcoding();
		de.setUrl(url);
		this.ecoding=de.getEcoding();
		dni.setEcoding(ecoding);
		try {
			Parser parser = new Parser();
			parser.setURL(url);
			parser.setEncoding(ecoding);
			// 取出页面上的所有超链接，再判断每个链接是否是版面链接
			NodeList nodeList = this.tools.getLinkTagsByParser(parser);
			int nodeListsize = nodeList.size(); // 报纸主页面上的链接个数
			String noRepeatUrl = "";
			PageNode pn = new PageNode();
			News news = new News();
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());
			// The loop stops one short of the end because isNodeLink also receives the following
			// link. The last link is therefore only ever seen as a neighbour.
			for (int i = 0; i + 1 < nodeListsize; i++) {
				Node tag = nodeList.elementAt(i);
				LinkTag link = (LinkTag) tag;
				// Duplicate detection is a substring test against all page URLs handled so far,
				// joined into one string.
				if (!noRepeatUrl.contains(link.getLink())){
					// A non-null PageNode means this link opens a page. The same news object is
					// reused for every page, with its page name and number overwritten each time.
					pn = filters.isNodeLink(link, (LinkTag)nodeList.elementAt(i+1));
					if (pn != null) {
						news.setNewsPageName(pn.getPageName());
						news.setPageNum(pn.getPageNum());
						this.getListOfContent(pn.getUrl(), news,pn.getPdfurl());
						noRepeatUrl += link.getLink();
					}
				}
			}

		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()+url);
			System.out.println(url + ":页面不存在" + ":" + e.getMessage());
		}
	}

	private void getListOfContent(String url, News baseNews,String urlOfPdf) {
		News news = null;
		try {
			news = baseNews.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		urlconnector uc = new urlconnector();
		urlconnector ucpdf = new urlconnector();
		String Folder = this.dni.getNewspaperconfig().getImageLujingMoban();
		// Only the literal "{pageNum}/{webSite}" is replaced here, so page-level files go into a
		// per-page folder without an article part.
		Folder = Folder.replace("{date}", dni.getNewsDate()).replace(
					"{pageNum}/{webSite}", news.getPageNum());
		
		 Folder = routerProcesser(Folder);
		 String routeOfPageImage="";//版面图片的本地位置
		 String routeOfPagePdf="";//版面pdf的本地位置
		 String pdfFolderString="";//版面pdf存放的文件夹的位置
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
					if(tag instanceof ImageTag){
					ImageTag it = (ImageTag)tag;
					String imgUrl = filters.isPageImage(it);
					if (imgUrl != null &&!unrepeat.contains(imgUrl)){
					// The stored route drops the first two characters of the folder. For example,
					// "./data/imagepage/3" plus name "a.jpg" is stored as
					// "data/imagepage/3/a.jpg".
					routeOfPageImage=Folder.substring(2, Folder.length())+"/"+filters.getImgName(imgUrl);
					news.setPageImageLocal(routeOfPageImage);
		
					if(urlOfPdf!=null){
					// The PDF goes into a sibling folder, with "/imagepage/" swapped for
					// "/bzpdf/". When there is no PDF URL, the local PDF path is cleared instead.
					pdfFolderString=Folder.replace("/imagepage/","/bzpdf/");;
					routeOfPagePdf=pdfFolderString.substring(2, pdfFolderString.length())+"/"+filters.getImgName(urlOfPdf);
					news.setPagePdfLocal(routeOfPagePdf);
					news.setUrlOfPdf(urlOfPdf);
									
					System.out.println("下载版面pdf：" + urlOfPdf + " 中......");
					int pdfi = ucpdf.getSaveImage(urlOfPdf, pdfFolderString,
							filters.getImgName(urlOfPdf));
					if (pdfi < 0)
						System.out.println("版面pdf下载不下来："+pdfi+":"+urlOfPdf+":"+pdfFolderString+":"+filters.getImgName(urlOfPdf));
					}else
						news.setPagePdfLocal(null);
					System.out.println("下载版面图片：" + imgUrl + " 中......");
					// A negative result from getSaveImage is treated as a failed download. It is
					// only printed, and the page image URL is still recorded.
					int i = uc.getSaveImage(imgUrl, Folder, filters.getImgName(imgUrl));
					news.setPageImageNet(imgUrl);
									if (i < 0)
											System.out
													.println("版面图片下载不下来："+i+":"+ imgUrl + ":" + Folder + ":"
															+ filters.getImgName(imgUrl));
									unrepeat += imgUrl;
								}
						}
					}
	
				String noRepeatUrl = "";
				int listsize = list.size();
				for (int i = 0; i < listsize; i++) {
					LinkTag link = (LinkTag) list.elementAt(i);
					// isContentLink returns a News carrying the article's URL and title, or null.
					// Repeated article URLs are skipped using the same concatenated-string test as
					// in run().
					News n = filters.isContentLink(link, news);
					if (n != null && !noRepeatUrl.contains(n.getWebSite())) {
						news.setWebSite(n.getWebSite());
						news.setTitle(n.getTitle());
						noRepeatUrl += n.getWebSite();
						getContentByParser(news);
					}
				}
			} catch (ParserException e) {
				dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()+url);
				System.out.println("无法从此连接获取到任何信息："+e.getMessage()+":" + url);
				return;
			}

			// These lines run once for every page that parses. The node is therefore marked
			// "downloaded" after each page, not only after the last one, and a ParserException
			// returns before this point.
			Date dateEnd = new Date();
			dni.setThreadStopTime(dateEnd.toLocaleString());
			dni.setFlag("downloaded");
			dns.udpate(dni);// 更新数据库
		
	}

	/**
	 * 输入一个新闻，从新闻的相关网页中找出文字正文，并把图片插入到相关位置上，再把其他无关的东西去掉，只还原出真正的文字信息
	 * 
	 * @param source
	 */
	private void getContentByParser(News source) {
		News news = null;
		try {
			news = source.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		// The last-image URL is reset because the clone may still carry a value from a previous
		// article.
		news.setUrlOflastImage(null);
		urlconnector uc = new urlconnector(ecoding);
		List listOfImageNum = new ArrayList();
		int imgSum = 0; // 一篇新闻的图片总数
		
		String Folder = dni.getNewspaperconfig().getImageLujingMoban().replace(
				"{date}", dni.getNewsDate());
		Folder = Folder.replace("{pageNum}", news.getPageNum());
		// The {webSite} part becomes the text after the last "/" of the article URL. For example,
		// ".../content_12.htm" gives "content_12.htm". Characters that cannot appear in file names
		// are stripped next.
		Folder = Folder.replace("{webSite}", news.getWebSite().substring(
				news.getWebSite().lastIndexOf("/") + 1,
				news.getWebSite().length()));
		// 去掉路径中不能用作文件名的字符
		Folder=Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(">", "").replaceAll("<","").replaceAll("\\|","").replaceAll("\\\"","");
		 Folder = routerProcesser(Folder);
		Folder = Folder.replace("/imagepage/", "/jt/");
		// **********该方法针对来自一个页面的多张图片******************************
		news.setImageLocal("");// 得到一那张图片的存放位置与数据库相对应
		NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);
		try {
			Parser parser = new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(ecoding);
			// The matched nodes are not used. The call makes the lexer read the page, so that
			// getText() below returns the full page source.
			parser.extractAllNodesThatMatch(imgFilter);
			Page p = new Page();
			p.setBasePageUrl(parser.getURL(), ecoding);
			p.setPageStream(parser.getLexer().getPage().getText());
			ImgFilter lf = new ImgFilter();
			List list = lf.getAllNoNullLink(p);
			int listsize = list.size();
			String sameUrlofImage = ""; // 防止页面的图片有重复引用
			PictureInsert2Text pit = new PictureInsert2Text();
			for (int i = 0; i < listsize; i++) {
				TagImg imglink = (TagImg) list.get(i);
				String imgUrl = filters.isContentImage(imglink);
				// An image is skipped if the filters judge it the same as this page's image, or if
				// it was already handled in this article.
				if (imgUrl != null&&!filters.isSame(news.getPageImageLocal(),imgUrl)&&!sameUrlofImage.contains(imgUrl)) {
					sameUrlofImage += imgUrl;
					// Images are named by their order of successful saves. The second saved image
					// with extension ".jpg" becomes "1.jpg", because imgSum only rises when re >
					// 0.
					int re = uc.getSaveImage(imgUrl, Folder, new StringBuilder(
							String.valueOf(imgSum)).append(
							filters.getImgExtenName(imgUrl)).toString());
					if (re > 0) {
						String imgLocal = Folder + "/" + imgSum
								+ filters.getImgExtenName(imgUrl);
						imgLocal = imgLocal.substring(2);
						pit.addPic(imgLocal);
						news.addImageLocal(imgLocal);
						news.addImageNet(imgUrl);
						news.setUrlOflastImage(imgUrl);
						imgSum++;
					}
				}
			}
			String newsText = filters.getNewsText(p.getPageStream(),
					listOfImageNum);
			news.setNewsImageNum(String.valueOf(imgSum));
			// The stored text begins with whatever pit.getPic() builds from the saved images,
			// followed by the extracted body. The later emptiness check therefore tests this
			// combined text.
			news.setNewsText(pit.getPic());
			news.addNewsText(newsText);
			if(newsText.trim().equals("")||newsText==null)
			{
				String msg = "获取新闻正文未成功，新闻正文为空："+news.getWebSite(); 
				dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);
				System.out.println(msg);
			}
		} catch (ParserException e) {
			dni
					.setDownloadlog(dni.getDownloadlog()
									+ "#"+e.getMessage()
									+ news.getWebSite());
			System.out.println("从此连接获取新闻正文错误："+e.getMessage()+news.getWebSite());
			return;
		}
		// Text that is exactly "广告" (advertisement) or empty is not saved.
		if (!news.getNewsText().trim().equals("广告")&&!news.getNewsText().trim().equals("")&&news.getNewsText().trim()!=null){
			try {
			String dateString=news.getDate().trim().replace("/","").replace("-","");
			// The date is normalised to yyyy/MM/dd. For example, "2010-08-21" becomes "20100821"
			// and then "2010/08/21". A date shorter than eight characters throws here and is
			// caught below.
			dateString=dateString.substring(0, 4)+"/"+dateString.substring(4, 6)+"/"+dateString.substring(6, 8);
			news.setDate(dateString);
			news.Convert();
			dis.save(news, this.dni.getNewspaperconfig().getTableName().trim());
			}catch(Exception e){
				e.printStackTrace();
				System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库...");
			}
		}			
	}
   
	public DownloadNodeImpl getDni() {
		return dni;
	}

	public void setDni(DownloadNodeImpl dni){
		this.dni=dni;
		// Sets the name to "newspapername:newsDate" whenever the node is assigned.
		this.setName(dni.getNewspapername()+":"+dni.getNewsDate());
	}
	
	/**
	 * Removes the characters "第" and "版" from a path. For example, "第3版" becomes "3". If nothing
	 * remains, as with the input "第", the current time in milliseconds replaces "第" so the result
	 * is not empty.
	 */
	private String routerProcesser(String url){
		String router=url.replace("第","").replace("版","");
		if(router!=null&&router.length()>0){
			return router;
		}else{
			String millis =String.valueOf(System.currentTimeMillis());
			String rou=url.replace("第", millis).replace("版", "");
			return rou;
		}
		
	}
}

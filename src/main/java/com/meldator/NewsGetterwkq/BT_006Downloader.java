/*
 * Downloads one newspaper issue for the date held in the download node: it loads the issue's index
 * page, then every page linked from it, then every article linked from each page. run finds page
 * links through the filters object, getListOfContent saves each page's image and optional PDF and
 * walks its article links, and getContentByParser saves an article's images and text to the
 * database. The page encoding detected in run is kept in a field and reused by every later parser
 * and connector. News objects are cloned at each level, so changes made for one article do not
 * leak into its siblings. The node's flag and times are stored back through dns as work moves on.
 */
package com.meldator.NewsGetterwkq;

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

public class BT_006Downloader extends InterfaceOfInfoDowloader{
	/**
	 * Starts as utf-8 but is overwritten in run by the detected encoding before any parsing.
	 */
	private String ecoding="utf-8";
	/**
	 * Holds the site-specific rules for links, images, author and body text; it receives the
	 * newspaper config at the start of run.
	 */
	private BT_006DownloaderzhaoFilters filters;
	private Tools tools = new Tools();

	public BT_006Downloader(){
		filters=new BT_006DownloaderzhaoFilters();
	}

	@Override
	public void run() {

		// setDni must have been called before run, because every step here reads dni.
		filters.setNc(dni.getNewspaperconfig());
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// The date's dashes become slashes before filling {linkdate}, so a date written as
		// yyyy-MM-dd yields yyyy/MM/dd in the URL.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate().replace("-", "/"));
		System.out.println("将要下载："+url);
		//检测页面编码
		DetectEcoding de=new DetectEcoding();
		de.setUrl(url);
		ecoding=de.getEcoding();
		dni.setEcoding(ecoding);
		try {
			Parser parser=new Parser();
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList nodeList = tools.getLinkTagsByParser(parser);
			int nodeListsize=nodeList.size();
			// Seen page links are appended to one string, and a link is skipped when its URL
			// appears anywhere in it, including as part of a longer URL.
			String noRepeatUrl="";
			PageNode pn=new PageNode();
			News news=new News();
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());
			for(int i=0;i<nodeListsize;i++){
				Node tag=nodeList.elementAt(i);
				LinkTag link=(LinkTag) tag;
				if(!noRepeatUrl.contains(link.getLink())){
					Node tagPdf = null;
					// The next node is passed as the candidate PDF link; for the last node
					// elementAt throws, and the link itself is used instead.
					try{
						tagPdf=nodeList.elementAt(i+1);
					}catch(Exception e){
						tagPdf = link;
					}
					pn=filters.isNodeLink(link,(LinkTag)tagPdf);
					if(pn!=null){
						news.setNewsPageName(pn.getPageName());
						news.setPageNum(pn.getPageNum());
						getListOfContent(pn.getUrl(),news,pn.getPdfurl());
						noRepeatUrl+=link.getLink();
					}
				}
			}
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println(url+":页面不存在"+":"+e.getMessage());
			// Returns without marking the node downloaded, so the flag stays "downloading" when
			// the index page fails.
			return;
		}
	}



	private void getListOfContent(String url,News news1,String urlOfPdf)
	{
		News news=null;
		try {
			news = news1.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		urlconnector uc=new urlconnector();
		urlconnector ucpdf=new urlconnector();
		// A page number containing a slash, a backslash or equal to ".." is logged and the page is
		// skipped.
		if(!isPathSegment(news.getPageNum())){
			dni.setDownloadlog(dni.getDownloadlog()+"#"+news.getPageNum()+url);
			System.out.println("版面名称不能用作目录："+news.getPageNum()+":"+url);
			return;
		}
		String Folder=dni.getNewspaperconfig().getImageLujingMoban();
		// The whole "{pageNum}/{webSite}" part is replaced, so page images sit in the page folder
		// with no article subfolder.
		Folder=Folder.replace("{date}", dni.getNewsDate()).replace("{pageNum}/{webSite}", news.getPageNum());
		Folder = this.routerProcesser(Folder);

		String routeOfPageImage = "";
		String routeOfPagePdf = "";
		String pdfFolderString = "";

		Parser parser=new Parser();
		try {
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList imglist = tools.getImageTagByParser(parser);
			NodeList list = tools.getLinkTagsByParser(parser);

			int imglistsize=imglist.size();
			String unrepeat="";
			//在每一版面抽出标题连接，并由此进入二级连接，进而获得二级连接内的新闻文字和图片
			for(int j=0;j<imglistsize;j++){
				Node tag=imglist.elementAt(j);
				if(tag instanceof ImageTag){
					ImageTag it=(ImageTag) tag;
					String imgUrl=filters.isPageImage(it);
					if(imgUrl!=null&&!unrepeat.contains(imgUrl)&&isPathSegment(filters.getImgName(imgUrl))){
						// The first two characters of the folder are dropped for the stored path;
						// a folder such as "./x" is stored as "x".
						routeOfPageImage = Folder.substring(2,Folder.length())+"/"+filters.getImgName(imgUrl);
						news.setPageImageLocal(routeOfPageImage);
						//distingush the pdfurl
						if(urlOfPdf != null && isPathSegment(filters.getImgName(urlOfPdf))) {

							// The PDF goes beside the page image, in the folder with /imagepage/
							// swapped for /bzpdf/.
							pdfFolderString = Folder.replace("/imagepage/", "/bzpdf/");
							routeOfPagePdf = pdfFolderString.substring(2,pdfFolderString.length())+"/"+filters.getImgName(urlOfPdf);
							news.setPagePdfLocal(routeOfPagePdf);
							news.setUrlOfPdf(urlOfPdf);
							System.out.println("下载版面pdf："+urlOfPdf+" 中......");
							// A negative result only prints a message; the PDF paths already set
							// on the news stay in place.
							int pdfi=ucpdf.getSaveImage(urlOfPdf,pdfFolderString,filters.getImgName(urlOfPdf));
							if(pdfi < 0){
								System.out.println("版面pdf下载不下来："+pdfi+":"+urlOfPdf+":"+pdfFolderString+":"+filters.getImgName(urlOfPdf));
							}
						}else {
							news.setPagePdfLocal(null);
						}
						System.out.println("下载版面图片："+imgUrl+" 中......");
						int i=uc.getSaveImage(imgUrl,Folder,filters.getImgName(imgUrl));
						news.setPageImageNet(imgUrl);
						if(i<0){
							System.out.println("版面图片下载不下来："+i+":"+imgUrl+":"+Folder+":"+filters.getImgName(imgUrl));
						}
						unrepeat+=imgUrl;
					}
				}
			}

			// Articles are deduplicated by website in the same substring way as page links.
			String noRepeatUrl="";
			int listsize=list.size();
			for(int i=0;i<listsize;i++){
				LinkTag link=(LinkTag) list.elementAt(i);
				News n=filters.isContentLink(link,news);
				//filter the url prohibit getting the url many times
				//如果此截取的新闻标题已经记录过，就不再记录了
				if(n!=null&&!noRepeatUrl.contains(n.getWebSite())){
					news.setWebSite(n.getWebSite());
					news.setTitle(n.getTitle());
					noRepeatUrl+=n.getWebSite();
					// The shared news object passed here is cloned inside getContentByParser, so
					// each article starts from the page's data.
					getContentByParser(news);
				}
			}
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println("无法从此连接获取到任何信息："+e.getMessage()+":"+url);
			return;
		}

		// These lines run after every page that parses, so the node is marked downloaded after
		// each page, not only after the last.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}


	private void getContentByParser(News newsq){
		News news = null;
		try {
			news = newsq.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}

		news.setUrlOflastImage(null);
		urlconnector uc=new urlconnector(ecoding);

		List listOfImageNum = new ArrayList();
		int imgSum=0;

		String Folder = dni.getNewspaperconfig().getImageLujingMoban();
		//date pageNum webSite
		Folder = Folder.replace("{date}", dni.getNewsDate());
		Folder = Folder.replace("{pageNum}", news.getPageNum());
		// The article folder name is the URL text after its last slash.
		String webSite = news.getWebSite().substring(news.getWebSite().lastIndexOf("/")+1,news.getWebSite().length());
		if(!isPathSegment(news.getPageNum())||!isPathSegment(webSite)){
			dni.setDownloadlog(dni.getDownloadlog()+"#"+news.getWebSite());
			System.out.println("新闻连接不能用作目录："+news.getWebSite());
			return;
		}
		Folder = Folder.replace("{webSite}", webSite);

		//因为文件名称不能用 ? * > < | " 这些元素，这里把这些元素换掉
		Folder = Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(">", "").replaceAll("<", "").replaceAll("\\|", "").replaceAll("\\\"", "");
		Folder = this.routerProcesser(Folder);
		// Article images go in the /jt/ tree rather than /imagepage/.
		Folder = Folder.replace("/imagepage/", "/jt/");
		news.setImageLocal("");//有的可能不匹配上导致获取不到图片，就会连接错乱，所以在每次进新闻前，清空图片的连接

		NodeClassFilter imgFilter=new NodeClassFilter(ImageTag.class);
		try {
			Parser parser=new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(ecoding);
			// The matched nodes are discarded; the call drives the parser through the page before
			// its raw text is read below.
			parser.extractAllNodesThatMatch(imgFilter);
			Page p=new Page();
			p.setBasePageUrl(parser.getURL(), ecoding);
			p.setPageStream(parser.getLexer().getPage().getText());
			ImgFilter lf=new ImgFilter();
			List list=lf.getAllNoNullLink(p);
			int listsize=list.size();
			String sameUrlofImage = "";
			String imgLocal = "";

			DeleteWaste dw = new DeleteWaste();
			news.setAuthor(filters.getAuthor(p.getPageStream()));
			String fuTitle = filters.getFuTitle(p.getPageStream());
			news.setTitle(fuTitle == null ? news.getTitle() : news.getTitle() + "    " + fuTitle);
			// listOfImageNum is handed to the filter and not read again here.
			String newsText = filters.getNewsText2(p.getPageStream(),listOfImageNum);

			for(int i=0;i<listsize;i++){
				TagImg imglink=(TagImg) list.get(i);
				String imgUrl=filters.isContentImage(imglink);

				// An image is skipped when it matches the page image, was already saved for this
				// article, or its name is not a single path segment.
				if(imgUrl!=null&&!filters.isSame(news.getPageImageLocal(),imgUrl)&&!sameUrlofImage.contains(imgUrl)&&isPathSegment(filters.getImgName(imgUrl))){
					sameUrlofImage += imgUrl;
					int re = uc.getSaveImage(imgUrl,Folder,filters.getImgName(imgUrl));
					// Only a positive save result counts; zero or below adds nothing to the text,
					// the image lists or imgSum.
					if(re > 0){
						imgLocal=(Folder+"/"+filters.getImgName(imgUrl)).substring(2);
						newsText = dw.ReplaceImageName(newsText, imgLocal);
						news.addImageLocal(imgLocal);
						news.addImageNet(imgUrl);
						news.setUrlOflastImage(imgUrl);
						imgSum ++;
					}
				}
			}
			news.setNewsImageNum(String.valueOf(imgSum));
			news.addNewsText(dw.DeleteScript2(newsText));
			if(newsText.trim().equals("")||newsText==null){
				String msg="获取新闻正文未成功，新闻正文为空："+news.getWebSite();
				dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);
				System.out.println(msg);
			}

		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+news.getWebSite());
			System.out.println("从此连接获取新闻正文错误："+e.getMessage()+news.getWebSite());
			return;
		}
		// Empty articles and those whose text is exactly the marker 广告 are dropped without saving.
		if(news.getNewsText().trim().equals("广告")||news.getNewsText().trim().equals("")||news.getNewsText().trim()==null)return;//是广告就不要了,
		else{
			try {
				// The date is reduced to its digits and regrouped as 4/2/2; fewer than eight
				// digits throw, and the catch below treats that like a duplicate row.
				String dateString = news.getDate().trim().replace("/", "").replace("-", "");
				dateString = dateString.substring(0,4)+"/"+dateString.substring(4,6)+"/"+dateString.substring(6,8);
				news.setDate(dateString);
				news.Convert();
				dis.save(news,dni.getNewspaperconfig().getTableName().trim());
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库...");
				return;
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
		// Names this worker by newspaper and date.
		setName(dni.getNewspapername()+":"+dni.getNewsDate());
	}

	/**
	 * Accepts a name only when it has no slash or backslash and is not "..", so it cannot leave
	 * the folder it is joined to.
	 */
	private static boolean isPathSegment(String name){
		return name != null && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && !name.equals("..");
	}

	private String routerProcesser(String url){
		// Removes 第 and 版 from the path, so a segment 第3版 becomes 3.
		String router = url.replace("第", "").replace("版", "");
		if(router != null && router.length() > 0) return router;
		// Reached only when removing 第 and 版 leaves nothing; 第 is then replaced by the current
		// milliseconds so the result is not empty.
		String timestamp = String.valueOf(System.currentTimeMillis());
		String rou = url.replace("第", timestamp).replace("版",  "");
		return rou;
	}
}

/*
 * Downloads one newspaper issue for one date. run fills in the index page URL and detects its
 * encoding, then walks its links. For each link the filters accept as a page, getListOfContent
 * saves the page image and any PDF, then hands each accepted article link to getContentByParser.
 * getContentByParser fetches the article, saves its images, rewrites the text and stores the News.
 * Progress and errors are written to the download node dni and pushed through dns, and each level
 * works on a clone of the News template it receives.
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

public class aaaInfoDowloader extends InterfaceOfInfoDowloader{

	/**
	 * Default encoding until run replaces it with the detected one; both helper methods read this
	 * field, so they depend on run having set it first.
	 */
	private String ecoding="utf-8";
	/**
	 * Decides which links are pages or articles, which images to keep, and how names and text are
	 * extracted; run gives it the newspaper config before any other call.
	 */
	private aaazhaoFilters filters;
	private Tools tools=new Tools();
	
	public aaaInfoDowloader(){
		filters=new aaazhaoFilters();
	}
	
	@Override
	public void run(){

		// setDni must have been called before run, since every step here reads the node and its
		// config.
		filters.setNc(dni.getNewspaperconfig());
		
		Date date=new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		
		// The page URL template has {linkdate} replaced by the issue date.
		String url=(dni.getNewspaperconfig().getPageUrlfront()).replace("{linkdate}", dni.getNewsDate());
		System.out.println("将要下载："+url);
		
		DetectEcoding  de=new DetectEcoding();
		de.setUrl(url);
		// Detected once per issue and reused for every page and article fetched afterwards.
		ecoding=de.getEcoding();//获取此url对应的编码模式										
		dni.setEcoding(ecoding);
		
		try {
			Parser parser=new Parser();
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList nodeList=tools.getLinkTagsByParser(parser);
			int nodeListsize=nodeList.size();
			// Processed links are concatenated into one string, and duplicates are found by
			// substring containment. A link that occurs inside an earlier processed link is
			// therefore skipped as well.
			String noRepeatUrl = "";
			PageNode pn=new PageNode();
			News news=new News();
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());
			for(int i=0;i<nodeListsize;i++){
				Node tag=(Node)nodeList.elementAt(i);
				LinkTag link=(LinkTag)tag;
				//去重
				if(!noRepeatUrl.contains(link.getLink())){
					Node tagPdf = null;
					try {
						// The following link is offered to the filter as the possible PDF link; if
						// fetching it throws, the link itself is used instead.
						tagPdf=(Node)nodeList.elementAt(i+1);
					} catch (Exception e) {
						tagPdf=link;
					}
					
					// A null result means the link is not a page link and it is ignored.
					pn = filters.isNodeLink(link,(LinkTag)tagPdf );
					if(pn!=null){
						
						/*
						 *  接下来代码执行获得一个版面页面内的所有新闻
						 *  并构造新闻对象，包括保存图片，将图片路径，图片网址，版面路径，
						 *  版面网址，PDF版面网址，版面名称，版面编号保存到新闻web对象中，
						 *  并设置报纸名称和时间到该新闻对象中，但只是新闻模版
						 */
						news.setNewsPageName(pn.getPageName());
						news.setPageNum(pn.getPageNum());
						getListOfContent(pn.getUrl(),news,pn.getPdfurl());
						noRepeatUrl+=link.getLink();//每处理一个页面就把它保存到一个字符串中，作为不重复Url列表
					}
				}
			}
		} catch (ParserException e) {
			// A failed index parse only appends to the log; the flag stays "downloading" because
			// no page reached the status update.
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println(url+":页面不存在"+":"+e.getMessage());
		}
	}
	
	//通过一个新闻版面得到一个列表的新闻
	private void getListOfContent(String url,News newsTemplate,String urlOfPdf){

		News news = null;
		try {
			news = (News) newsTemplate.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		urlconnector uc=new urlconnector();
		urlconnector ucpdf=new urlconnector();//pdf文件获取，单独使用一个连接对象
		String Folder=dni.getNewspaperconfig().getImageLujingMoban();
		// {date} becomes the issue date and the literal "{pageNum}/{webSite}" becomes the page
		// number, so page images share one per-page folder.
		Folder=Folder.replace("{date}", dni.getNewsDate()).replace("{pageNum}/{webSite}", news.getPageNum());	
		Folder=routerProcesser(Folder);
		
		String routeOfPageImage="",routeOfPagePdf="",pdfFolderString="";//记录PDF版面保存文件夹路径
		
		Parser parser=new Parser();
		try {
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList imglist=tools.getImageTagByParser(parser);//获取版面中所有图像标签
			NodeList list=tools.getLinkTagsByParser(parser);//获取版面中所有链接标签
			int imglistsize=imglist.size();

			String unrepeat="";
			for(int j=0;j<imglistsize;j++){
				Node tag=(Node)imglist.elementAt(j);
				if(tag instanceof ImageTag){
					ImageTag it=(ImageTag)tag;
					String imgUrl=filters.isPageImage(it);
					
					//不重复
					if(imgUrl!=null&&!unrepeat.contains(imgUrl)){

						// The stored path drops the first two characters of the folder, so for a
						// folder "./x" the local path starts with "x/".
						routeOfPageImage = Folder.substring(2, Folder.length())+"/"+filters.getImgName(imgUrl);
						news.setPageImageLocal(routeOfPageImage);
						
						if(urlOfPdf!=null){
							// The PDF goes to a sibling folder, formed by swapping /imagepage/ for
							// /bzpdf/.
							pdfFolderString = Folder.replace("/imagepage/", "/bzpdf/");
							routeOfPagePdf = pdfFolderString.substring(2, pdfFolderString.length())+"/"+filters.getImgName(urlOfPdf);
							news.setPagePdfLocal(routeOfPagePdf);
							news.setUrlOfPdf(urlOfPdf);
							System.out.println("下载版面pdf："+urlOfPdf+" 中......");
							// A negative return means the save failed; it is only printed, and the
							// news still holds the local PDF path.
							int pdfi = ucpdf.getSaveImage(urlOfPdf, pdfFolderString, filters.getImgName(urlOfPdf));
							if(pdfi<0){
								System.out.println("版面pdf下载不下来："+pdfi+":"+urlOfPdf+":"+pdfFolderString+":"+filters.getImgName(urlOfPdf));
							}
						}else{
							news.setPagePdfLocal(null);
						}
								
						System.out.println("下载版面图片："+imgUrl+" 中......");
						int i=uc.getSaveImage(imgUrl, Folder, filters.getImgName(imgUrl));
						news.setPageImageNet(imgUrl);
						if(i<0){
							System.out.println("版面图片下载不下来："+i+":"+imgUrl+":"+Folder+":"+filters.getImgName(imgUrl));
						}
						unrepeat+=imgUrl;//不重复处理
					}
				}
			}
			
			// Article links are deduplicated with the same substring check as the page links.
			String noRepeatUrl = "";//不重复Url
			int listsize=list.size();
			for(int i=0;i<listsize;i++){
				LinkTag link=(LinkTag)list.elementAt(i);
				News n=filters.isContentLink(link,news);
				//去重
				if(n!=null&&!noRepeatUrl.contains(n.getWebSite())){
					news.setWebSite(n.getWebSite());
					news.setTitle(n.getTitle());
					noRepeatUrl+=n.getWebSite();//每处理一个页面就把它保存到一个字符串中，作为不重复Url列表
					
					// The same news object is overwritten for each article, and getContentByParser
					// clones it before adding article fields.
					getContentByParser(news);
				}
			}
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println("无法从此连接获取到任何信息："+e.getMessage()+":"+url);
			return;
		}
		
		// The node is marked downloaded after every page that parses, so a later failing page
		// leaves the flag as "downloaded".
		Date dateEnd=new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
	
	
	private void getContentByParser(News newsTemplate) {

		News news=null;
		try {
			news = (News)newsTemplate.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// Clears any last-image URL carried by the template, so only images saved for this article
		// set it.
		news.setUrlOflastImage(null);
		
		urlconnector uc=new urlconnector(ecoding);
		List listOfImageNum=new ArrayList();
		
		int imgSum = 0;
		String Folder=dni.getNewspaperconfig().getImageLujingMoban().replace("{date}", dni.getNewsDate());
		Folder=Folder.replace("{pageNum}", news.getPageNum());
		// {webSite} becomes the last path segment of the article URL. For ".../content_3.htm?id=1"
		// the segment is "content_3.htm?id=1", which becomes "content_3.htmid=1" once the next
		// line strips ? * > < | and quote characters.
		Folder=Folder.replace("{webSite}", news.getWebSite().substring(news.getWebSite().lastIndexOf("/")+1, news.getWebSite().length()));
		Folder=Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(">", "").replaceAll("<", "").replaceAll("\\|", "").replaceAll("\\\"", "");	
		Folder=routerProcesser(Folder);
		// Article images go to a /jt/ folder instead of the page-image folder.
		Folder=Folder.replace("/imagepage/", "/jt/");
		news.setImageLocal("");
		
    	NodeClassFilter imgFilter=new NodeClassFilter(ImageTag.class);

		try {
			Parser parser=new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(ecoding);
			// Parsing every node makes the lexer read the whole document, whose text is then
			// handed to Page.
			parser.extractAllNodesThatMatch(imgFilter);//将此页面的所有的图片节点过滤
			
			Page p=new Page();
			p.setBasePageUrl(parser.getURL(), ecoding);
			p.setPageStream(parser.getLexer().getPage().getText());
			
			ImgFilter lf=new ImgFilter();
			List list=lf.getAllNoNullLink(p);
			
			int listsize=list.size();
			String sameUrlofImage=""; 
			
			DeleteWaste dw=new DeleteWaste();
			
			news.setAuthor(filters.getAuthor(p.getPageStream()));
			news.setTitle(news.getTitle()+"    "+filters.getFuTitle(p.getPageStream()));
			
			String newsText=filters.getNewsText2(p.getPageStream(),listOfImageNum);
			
			for(int i=0;i<listsize;i++){
				TagImg imglink=(TagImg)list.get(i);
				String imgUrl=filters.isContentImage(imglink);
				if(imgUrl!=null){
					// Images matching the page image are skipped, and repeated URLs are skipped by
					// substring check.
					if(!filters.isSame(news.getPageImageLocal(), imgUrl)){
						if(!sameUrlofImage.contains(imgUrl)){
							sameUrlofImage+=imgUrl;//去掉重复URL
							int re=uc.getSaveImage(imgUrl, Folder,filters.getImgName(imgUrl) );
							// Only a positive result counts as saved; zero or negative leaves the
							// text, image lists and count unchanged.
							if(re >0){//图片下载成功
								String imgLocal=(Folder+"/"+filters.getImgName(imgUrl)).substring(2);
								newsText=dw.ReplaceImageName(newsText, imgLocal);
								news.addImageLocal(imgLocal);
								news.addImageNet(imgUrl);
								news.setUrlOflastImage(imgUrl);//设置最后一张图片的URL
								imgSum =imgSum+1;
							}
						}
					}
				}
			}
			news.setNewsImageNum(String.valueOf(imgSum));
			
			news.addNewsText(dw.DeleteScript2(newsText));
			
			// An empty text is only logged; the news is still checked below before saving.
			if(newsText.trim().equals("") || newsText == null){
				String msg = "获取新闻正文未成功，新闻正文为空："+news.getWebSite();
				dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);
				System.out.println(msg);
			}
		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+news.getWebSite());
			System.out.println("从此连接获取新闻正文错误："+e.getMessage()+news.getWebSite());
			return ;
		}
		
		// Articles whose text is empty or exactly "广告" (advertisement) are not saved.
		if(!(news.getNewsText().trim().equals("广告")
				|| news.getNewsText().trim().equals("") 
				|| news.getNewsText().trim() == null)){
			try {
				String dateString=news.getDate().trim().replace("/", "").replace("-", "");
				// The date is reduced to digits and reformatted as yyyy/MM/dd. Fewer than eight
				// characters make substring throw, which the catch below reports.
				dateString=dateString.substring(0,4)+"/"+dateString.substring(4, 6)+"/"+dateString.substring(6, 8);
				news.setDate(dateString);
				news.Convert();
				// Any exception here, including a failed insert or a bad date, is printed with the
				// already-exists message.
				dis.save(news, dni.getNewspaperconfig().getTableName().trim());
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库...");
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
		// The thread name is set from the newspaper name and issue date.
		setName(dni.getNewspapername()+":"+dni.getNewsDate());
	}

	
	//去掉路径中的“第”“版”字样，结果为空时用当前时间戳代替“第”
	private String routerProcesser(String url){
		// If the path is empty after removing 第 and 版, the timestamp replaces 第 instead, so a path
		// of just "第版" becomes the current millisecond value.
		String router=url.replace("第", "").replace("版", "");
		if(router==null||router.length()<=0){
			router=String.valueOf(System.currentTimeMillis());
			String rou=url.replace("第", router).replace("版", "");
			return rou;
		}
		return router;
	}
}

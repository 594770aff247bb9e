/*
 * Downloads one newspaper issue for one date. run builds the front-page URL from the config
 * template, detects its encoding and walks its links; each link the filters accept becomes a page
 * handled by getListOfContent. That method saves the page image and any PDF, then follows article
 * links into getContentByParser, which saves article images and text and stores the News record
 * through dis. One News object is reused and overwritten at each level, so page fields carry into
 * every article saved after them. The dni node's flag and times are written back through dns when
 * the download starts and after each page that parses.
 */
package com.meldator.newsbak;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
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

public class InfoDowloader_lzdxb20100522 extends InterfaceOfInfoDowloader {
	
	/**
	 * Decides which links and images count and how file names and article text are extracted.
	 */
	private zhaoFilters_lzdxb20100522 filters;
	/**
	 * Replaced in run by the detected encoding before any parsing; both helper methods read it for
	 * their parsers and connectors.
	 */
	private String ecoding="utf-8";
	private Tools tools=new Tools();
	
	public  InfoDowloader_lzdxb20100522(){
		filters=new zhaoFilters_lzdxb20100522();
	}
	
	@Override
	public void run() {
			//-------------开始时间
			Date date=new Date();
			// Marked as downloading and persisted before any network work, so the node shows as in
			// progress even if a later step fails.
			dni.setFlag("downloading");
			dni.setThreadStartTime(date.toLocaleString());
			dns.udpate(dni);
			
			String url=dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate());
			//获取页面编码
			DetectEcoding de = new DetectEcoding();
			de.setUrl(url);
			this.ecoding=de.getEcoding();
			dni.setEcoding(this.ecoding);
			//2 获取所有的连接
			try{
				Parser parser=new Parser();
				parser.setURL(url);
				parser.setEncoding(this.ecoding);
				NodeList nodeList=null;
				nodeList=tools.getLinkTagsByParser(parser);
				int nodeListsize=nodeList.size();
				
				// The check below tests substrings of one concatenated string. Only accepted page
				// links are appended to it, and a link contained in an earlier accepted link is
				// also skipped.
				String noRepeatUrl="";
				PageNode pn=new PageNode();
				News news=new News();
				news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
				news.setDate(dni.getNewsDate());
				for(int i=0;i<nodeListsize;i++){
					Node tag=nodeList.elementAt(i);
					// The cast relies on getLinkTagsByParser returning only link tags.
					LinkTag link=(LinkTag)tag;
					if(!noRepeatUrl.contains(link.getLink())){
						// The following link is passed as well, or null when this is the last
						// link.
						pn=filters.isNodeLink(link,(i+1<nodeListsize)?(LinkTag)nodeList.elementAt(i+1):null);
						if(pn!=null){
							news.setNewsPageName(pn.getPageName());
							news.setPageNum(pn.getPageNum());
							getListOfContent(pn.getUrl(),news,pn.getPdfurl());
							noRepeatUrl+=link.getLink();
						}
					}
				}
			}catch(ParserException e){
				// Failures go into the node's log separated by '#'; run itself sets no final flag
				// in this case.
				dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
				System.out.println(url+":页面不存在"+":"+e.getMessage());
			}
		
	}

	private void getListOfContent(String url,News news, String urlOfPdf) {
		urlconnector uc = new urlconnector();
		urlconnector ucpdf=new urlconnector();
		String Folder= dni.getNewspaperconfig().getImageLujingMoban();
		Folder=Folder.replace("{date}", dni.getNewsDate());
		// The combined "{pageNum}/{webSite}" is replaced by the page number alone, so the page
		// folder ends at the page number and has no article segment.
		Folder=Folder.replace("{pageNum}/{webSite}", news.getPageNum());
		Folder=routerProcesser(Folder);
		String routeOfPageImage="",routeOfPagePdf="",pdfFolderString="";
		Parser parser=new Parser();
		try{
			parser.setURL(url);
			parser.setEncoding(this.ecoding);
			NodeList imglist=null;
			NodeList list=null;
			imglist=tools.getImageTagByParser(parser);
			list=tools.getLinkTagsByParser(parser);
			int imglistsize=imglist.size();
			String unrepeat="";
			for(int j=0;j<imglistsize;j++){
				Node tag=imglist.elementAt(j);
				if(tag instanceof ImageTag){
					ImageTag it=(ImageTag)tag;
					String imgUrl=filters.isPageImage(it);
					if(imgUrl!=null){
						if(!unrepeat.contains(imgUrl)){
							////报纸版面的图片路径
							routeOfPageImage=(Folder.substring(2, Folder.length())+"/"+filters.getImgName(imgUrl));
							news.setPageImageLocal(routeOfPageImage);
							////报纸版面的PDF路径
							//将要下载的PDF文件的名字
							if(urlOfPdf!=null){
								// The PDF folder mirrors the image folder, with its /image/
								// segment swapped for /pdf/.
								pdfFolderString=Folder.replace("/image/", "/pdf/");
								routeOfPagePdf=(pdfFolderString.substring(2, pdfFolderString.length())+"/"+filters.getImgName(urlOfPdf));
								news.setPagePdfLocal(routeOfPagePdf);
								news.setUrlOfPdf(urlOfPdf);
								System.out.println("下载版面pdf："+urlOfPdf+" 中......");
								int pdfi=ucpdf.getSaveImage(urlOfPdf, pdfFolderString, filters.getImgName(urlOfPdf));
								// A negative result from getSaveImage means the save failed; it is
								// only printed and processing continues.
								if(pdfi<0){
									System.out.println("版面pdf下载不下来："+pdfi+":"+urlOfPdf+":"+pdfFolderString+":"+filters.getImgName(urlOfPdf));
								}
								
								
								
							}else{//urlOfPdf为空时，报纸版面的路径为空
								news.setPagePdfLocal(null);
								
							}
							
							
							System.out.println("下载版面图片："+imgUrl+" 中......");
							int i=uc.getSaveImage(imgUrl,Folder,filters.getImgName(imgUrl));
							if(i<0){
								System.out.println("版面图片下载不下来："+i+":"+imgUrl+":"+Folder+":"+filters.getImgName(imgUrl));
							}
							unrepeat+=imgUrl;//图片唯一性
						}
						
					}
				}
			}
			 
			String noRepeatUrl="";
			News n;
			int i=0;
			int listsize=list.size();
			for(i=0;i<listsize;i++){
				LinkTag link=(LinkTag)list.elementAt(i);
				// Article fields are written into the shared page News, so each saved article
				// inherits the current page's name, number, image and PDF paths.
				n=filters.isContentLink(link,news);
				if(n!=null){
					if(!noRepeatUrl.contains(n.getWebSite())){
						news.setWebSite(n.getWebSite());
						news.setTitle(n.getTitle());
						noRepeatUrl+=n.getWebSite();//网址唯一性
						//设置文章图片路径：以文章网址加日期
						getContentByParser(news);
						
					}
				}
			}
		}catch(ParserException e){
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println("无法从此连接获取到任何信息："+e.getMessage()+":"+url);
			return;
		}
	
		// Reached only when the page parsed, so the stop time and downloaded flag are rewritten
		// after every such page.
		Date dateEnd=new Date();
			
			//-------结束时间
			
			dni.setThreadStopTime(dateEnd.toLocaleString());
			dni.setFlag("downloaded");
			dns.udpate(dni);
	}
	
	private void getContentByParser(News newsq) {
		News news=newsq;      
		
		// Cleared so an image URL from the previous article is not carried over.
		news.setUrlOflastImage(null);
		urlconnector uc = new urlconnector(this.ecoding);
		List listOfImageNum=new ArrayList(); //存储正文中的图片顺序
		int imgSum=0;
		String Folder=dni.getNewspaperconfig().getImageLujingMoban().replace("{date}", dni.getNewsDate());
		Folder=Folder.replace("{pageNum}",news.getPageNum());
		// Uses the last path segment of the article URL as the folder name, e.g.
		// ".../content_12.htm" becomes "content_12.htm".
		Folder=Folder.replace("{webSite}", news.getWebSite().substring(news.getWebSite().lastIndexOf("/")+1,news.getWebSite().length()));
		
		// Removes the characters ? * > < | and " that file names cannot hold.
		Folder = Folder.replaceAll("\\?","").replaceAll("\\*","").replaceAll(">","").replaceAll("<","").replaceAll("\\|","").replaceAll("\\\"","");
		Folder=routerProcesser(Folder);
		news.setImageLocal(Folder.substring(2,Folder.length()));
		
		NodeClassFilter imgFilter=new NodeClassFilter(ImageTag.class);
		try{
			Parser parser=new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(this.ecoding);
			// The matched nodes are not used; the call makes the parser read the whole document,
			// so the lexer's page text read next holds the full HTML.
			parser.extractAllNodesThatMatch(imgFilter);
			
			//获取正文部分，是个String
			Page p=new Page();
			p.setBasePageUrl(parser.getURL(), this.ecoding);
			p.setPageStream(parser.getLexer().getPage().getText());
			ImgFilter lf=new ImgFilter();
			List list=lf.getAllNoNullLink(p);
			int listsize=list.size();
			String sameUrlofImage="";
			for(int i=0;i<listsize;i++){
				TagImg imglink=(TagImg) list.get(i);
				String imgUrl=filters.isContentImage(imglink);
				// Images judged the same as the page image are not saved again.
				if(imgUrl!=null&&!filters.isSame(news.getPageImageLocal(),imgUrl)){ //页面上的图片与当前显示图片就不同名保存一份
					if(!sameUrlofImage.contains(imgUrl)){
						sameUrlofImage+=imgUrl;
						// Files are named by the running count plus extension, e.g. the third
						// saved image becomes "2.jpg"; the count rises only on success, so names
						// stay contiguous.
						int re=uc.getSaveImage(imgUrl,Folder,imgSum+filters.getImgExtenName(imgUrl));
						
						if(re>0){//保持下载图片与命名一致！
							news.setUrlOflastImage(imgUrl);
							imgSum++;
						}
					}
				}
			}
			String newsText=filters.getNewsText(p.getPageStream(),listOfImageNum);
			news.setNewsImageNum(String.valueOf(imgSum));
			news.setNewsText(newsText);
			if(newsText==null||newsText.trim().equals("")){
				String msg="获取新闻正文未成功，新闻正文为空："+news.getWebSite();
				dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);
				System.out.println(msg);
			}
		}catch(ParserException e){
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+news.getWebSite());
			System.out.println("从此连接获取新闻正文错误："+e.getMessage()+news.getWebSite());
			return;
		}
		///控制广告和空间取值的页面。
		if(news.getNewsText()==null||news.getNewsText().trim().equals("广告")||news.getNewsText().trim().equals("")){
			return;
		}
		try{
			String dateString=news.getDate().trim().replace("/","").replace("-", "");
			// Normalises the date, e.g. "2010-05-22" becomes "20100522" and then "2010/05/22"; a
			// date shorter than eight digits throws here.
			dateString = dateString.substring(0,4)+"/"+dateString.substring(4,6)+"/"+dateString.substring(6,8);
			news.setDate(dateString);	
			dis.save(news,dni.getNewspaperconfig().getTableName().trim());
		}catch (Exception e) {
			// Any exception from formatting or saving ends up here and prints the same
			// already-in-database message.
			System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库...");
		}
		
	}
	
	@Override
	public DownloadNodeImpl getDni() {
		return dni;
	}

	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni=dni;
		// The thread is named newspaper:date so its output can be identified.
		this.setName(dni.getNewspapername()+":"+dni.getNewsDate());
	}
	/**
	 * Strips the characters 第 and 版 from the path; if nothing is left, a millisecond timestamp is
	 * put in place of 第, so "第版" gives a timestamp rather than an empty path.
	 */
	private String routerProcesser(String url){
		String router=url.replace("第","");
		router=router.replace("版", "");
		if(router==null||router.length()<=0){
			String a=String.valueOf(System.currentTimeMillis());
			String rou=url.replace("第", a).replace("版", "");
			return rou;
		}else{
			return router;
		}
	}
}

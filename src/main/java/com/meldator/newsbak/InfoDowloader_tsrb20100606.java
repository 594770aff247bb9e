/*
 * Downloads one day's edition of a newspaper site for the download node held in dni. run builds
 * the page-list URL from the node's date, detects its encoding and passes each page link that
 * filters accepts to getListOfContent. That method saves the page image and PDF, then hands each
 * article link to getContentByParser, which fetches the article, saves its images and stores a
 * News record through dis. A News template is filled in at each level and cloned before the next
 * level adds its own fields. The encoding that run detects is kept in ecoding and used by every
 * later parser and connector, so run must set it first.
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

public class InfoDowloader_tsrb20100606   extends InterfaceOfInfoDowloader{
	
	/**
	 * Only a default: run replaces it with the detected encoding before any parsing happens.
	 */
	private String ecoding="utf-8";  
	
	/**
	 * Makes every site-specific decision: which links are pages or articles, which images to keep,
	 * file names and article text.
	 */
	private zhaoFilters_tsrb20100606 filters;
	
	private Tools tools=new Tools();

	public InfoDowloader_tsrb20100606() {
		 filters=new zhaoFilters_tsrb20100606();
	}

	@Override
	public void run() {
		System.out.println("####################");
		Date date=new Date();
		//如果flag为指定字符串"downloading"，说明该结点正在下载中
		//如果flag为指定字符串"downloaded"，说明该结点已经下载完成
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// Strips date separators before filling the template, e.g. "2010-06-06" becomes "20100606"
		// in place of {linkdate}.
		String daString=dni.getNewsDate().replace("-", "").replace("/", "");
		String url=dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", daString);

		DetectEcoding de=new DetectEcoding();
		de.setUrl(url);
		ecoding=de.getEcoding();
		dni.setEcoding(ecoding);
		try {
			Parser parser=new Parser();
			parser.setURL(url);
			parser.setEncoding(ecoding);

			// The News built below is a shared template: page name and number are overwritten for
			// each page link, and getListOfContent clones it before adding page-level data.
			NodeList nodeList=tools.getLinkTagsByParser(parser);
			int nodeListsize=nodeList.size(); 
			String noRepeatUrl="";
			PageNode pn=new PageNode();
			News news=new News();
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());
			for (int i=0;i<nodeListsize;i++){
				Node tag=nodeList.elementAt(i);
				LinkTag link=(LinkTag)tag;
				// Duplicate check by substring on one concatenated string, so a link is also
				// skipped when it is part of a longer link already handled.
				if(noRepeatUrl.contains(link.getLink())){
					continue;
				}				
				// The next link is passed as well, or null at the end of the list, so the filter
				// can use the link that follows.
				pn=filters.isNodeLink(link, (i+1<nodeListsize)?(LinkTag)nodeList.elementAt(i+1):null);
				if(pn!=null){
					news.setNewsPageName(pn.getPageName());
					news.setPageNum(pn.getPageNum());
					getListOfContent(pn.getUrl(),news,pn.getPdfurl());
					// Only links that produced a page are recorded, so rejected links are tested
					// again if they appear later.
					noRepeatUrl+=link.getLink();
				}
			}
		}catch(ParserException e){
			// A failed list page only adds to the node log; the flag stays "downloading" because
			// dns.udpate is not called on this path.
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println(url+":页面不存在"+":"+e.getMessage());
			return;
		}		
	}
	
	private void getListOfContent(String url,News news1,String urlOfPdf){
		
		News news=null;
		try {
			// The clone keeps this page's image, PDF and article fields out of the template that
			// run reuses for the next page.
			news=(News)news1.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		urlconnector uc=new urlconnector();
		String routeOfPageImage="";
		urlconnector ucpdf=new urlconnector();
		String routeOfPagePdf="";
		String pdfFolderString="";
		
		String Folder=dni.getNewspaperconfig().getImageLujingMoban();
		Folder=Folder.replace("{date}",dni.getNewsDate());
		// Both the page and article segments of the template collapse into the sanitized page
		// number, so all images of one page share one folder.
		Folder=Folder.replace("{pageNum}/{webSite}", fileNamePart(news.getPageNum()));
		Folder=routerProcesser(Folder);
		
		Parser parser=new Parser();
		try{
			//开始从版面页面获取图片
			
			parser.setURL(url);
			parser.setEncoding(ecoding);	
			NodeList imglist=tools.getImageTagByParser(parser);
			NodeList list=tools.getLinkTagsByParser(parser);
			int imglistsize=imglist.size();
			String unrepeat="";
			for(int j=0;j<imglistsize;j++){
				
				Node tag=imglist.elementAt(j);
				if (tag instanceof ImageTag){					
					ImageTag it=(ImageTag)tag;
					String imgUrl=filters.isPageImage(it);
					if(imgUrl!=null && !unrepeat.contains(imgUrl)){
						
						String imgName=fileNamePart(filters.getImgName(imgUrl));
						// The first two characters of the folder are dropped to form the stored
						// relative path; the file itself is written under the full folder.
						routeOfPageImage=Folder.substring(2,Folder.length())+"/"+imgName;
						news.setPageImageLocal(routeOfPageImage);
						
						if(urlOfPdf!=null){
							//pdf文件存放在bzpdf目录下
							pdfFolderString=Folder.replace("/imagepage/", "/bzpdf/");
							String pdfName=fileNamePart(filters.getImgName(urlOfPdf));
							routeOfPagePdf=pdfFolderString.substring(2,pdfFolderString.length())+"/"+pdfName;
							
							news.setPagePdfLocal(routeOfPagePdf);
							news.setUrlOfPdf(urlOfPdf);
							System.out.println("下载版面pdf："+urlOfPdf+" 中......");
							//下载pdf文件
							int pdfi=ucpdf.getSaveImage(urlOfPdf, pdfFolderString, pdfName);
							if(pdfi<0){
								System.out.println("版面pdf下载不下来："+pdfi+":"+urlOfPdf+":"+pdfFolderString+":"+filters.getImgName(urlOfPdf));
							}
						}else{
							news.setPagePdfLocal(null);
						}
						System.out.println("下载版面图片："+imgUrl+" 中......"+Folder);
						//下载图片
						int i=uc.getSaveImage(imgUrl, Folder, imgName);
						news.setPageImageNet(imgUrl);
						if(i<0){
							System.out.println("版面图片下载不下来："+i+":"+imgUrl+":"+Folder+":"+filters.getImgName(imgUrl));
						}
						unrepeat+=imgUrl;
						
					}
				}
			}
			
			String noRepeatUrl="";
			int listsize=list.size();
			// A link whose text mentions pdf replaces any PDF passed in from run, so later
			// articles carry the last such PDF.
			for (int i=0;i<listsize;i++){
				
				LinkTag link=(LinkTag)list.elementAt(i);
				
				//如果链接文本中包含pdf关键字就下载该链接指向的pdf文件
				if(link.getText().contains("pdf")||link.getText().contains("PDF")){
					System.out.println("####################:"+link.getLink());
					pdfFolderString=Folder.replace("/imagepage/", "/bzpdf/");
					urlOfPdf=link.getLink();
					String pdfName=fileNamePart(filters.getImgName(urlOfPdf));
					routeOfPagePdf=pdfFolderString.substring(2,pdfFolderString.length())+"/"+pdfName;
					
					news.setPagePdfLocal(routeOfPagePdf);
					news.setUrlOfPdf(urlOfPdf);
					System.out.println("下载版面pdf："+urlOfPdf+" 中......"+routeOfPagePdf);
					int pdfi=ucpdf.getSaveImage(urlOfPdf, pdfFolderString, pdfName);
					if(pdfi<0){
						System.out.println("版面pdf下载不下来："+pdfi+":"+urlOfPdf+":"+pdfFolderString+":"+filters.getImgName(urlOfPdf));
					}
				}
				
				News n=filters.isContentLink(link,news);
				if(n!=null){
					// Articles are deduplicated by substring on their URLs, as in run; the
					// page-level news is reused and cloned again inside getContentByParser.
					if(!noRepeatUrl.contains(n.getWebSite())){
						news.setWebSite(n.getWebSite());
						news.setTitle(n.getTitle());
						noRepeatUrl+=n.getWebSite();
						getContentByParser(news);
					}
				}
			}
			
			
		}catch (ParserException e) {
			//网页错误记录到dni的日志中
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println("无法从此连接获取到任何信息："+e.getMessage()+":"+url);
			return;
		}

		// Reached at the end of every page, so the stop time and the "downloaded" flag are
		// rewritten once per page, with values from the last page that parsed.
		Date dateEnd=new Date();
		
		//update the node downloadging information
		dni.setThreadStopTime(dateEnd.toLocaleString());
		//如果flag为指定字符串"downloading"，说明该结点正在下载中
		//如果flag为指定字符串"downloaded"，说明该结点已经下载完成
		dni.setFlag("downloaded");
		
		dns.udpate(dni);
	}	

	private void getContentByParser(News news2){
		News news=null;
		try {
			news=(News)news2.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		// Cleared so the record only names an image saved for this article, not one inherited from
		// the template.
		news.setUrlOflastImage(null);
		urlconnector uc=new urlconnector(ecoding);
		List listOfImageNum=new ArrayList();
		
		int imgSum=0;
		String Folder=dni.getNewspaperconfig().getImageLujingMoban().replace("{date}",dni.getNewsDate());
		Folder=Folder.replace("{pageNum}",fileNamePart(news.getPageNum()));
		// Only the last segment of the article URL is used, e.g. ".../content_123.htm" gives
		// "content_123.htm".
		Folder=Folder.replace("{webSite}",fileNamePart(news.getWebSite().substring(news.getWebSite().lastIndexOf("/")+1, news.getWebSite().length())));
		//去掉路径中不允许出现的字符
		Folder=Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(">", "").replaceAll("<", "").replaceAll("\\|", "").replaceAll("\\\"","");
		Folder=routerProcesser(Folder);
		//将正文相关图片放置于jt目录下面，并且jt文件下面图片以正文顺序号命名
		Folder=Folder.replace("/imagepage/", "/jt/");
		
		NodeClassFilter imgFilter=new NodeClassFilter(ImageTag.class);
		try{
					Parser parser=new Parser();
					parser.setURL(news.getWebSite());
					parser.setEncoding(ecoding);	
					// The result is not used; the call makes the lexer read the whole document, so
					// getText below returns the full page source.
					parser.extractAllNodesThatMatch(imgFilter);
					Page p=new Page();
					p.setBasePageUrl(parser.getURL(),ecoding);
					p.setPageStream(parser.getLexer().getPage().getText());
					ImgFilter lf =new ImgFilter();
					List list=lf.getAllNoNullLink(p);
					int listsize=list.size();
					String sameUrlofImage="";
					PictureInsert2Text pit=new PictureInsert2Text();
					for (int i=0;i<listsize;i++){
						TagImg imglink =(TagImg)list.get(i);					
						String imgUrl=filters.isContentImage(imglink);
						
						if(imgUrl!=null){
							// Images equal to the page image or already handled are skipped.
							if(filters.isSame(news.getPageImageLocal(), imgUrl)||sameUrlofImage.contains(imgUrl)){
							}
							else{
							sameUrlofImage+=imgUrl;

							// Images are numbered by how many were saved so far, e.g. the third
							// saved ".jpg" is "2.jpg"; a failed download does not advance the
							// count, so its number is reused.
							String imgName=fileNamePart(imgSum+filters.getImgExtenName(imgUrl));
							int re=uc.getSaveImage(imgUrl, Folder, imgName);
							// Here only a positive result counts as success, so zero is also
							// treated as a failure.
							if(re>0){
							String imgLocal=Folder+"/"+imgName;
							imgLocal=imgLocal.substring(2);
							pit.addPic(imgLocal);
							news.addImageLocal(imgLocal);
							news.addImageNet(imgUrl);
							news.setUrlOflastImage(imgUrl);
							imgSum++;
							}
						}
					}
					}
			
					// listOfImageNum is always empty when passed here; nothing in this method adds
					// to it.
					String newsText=filters.getNewsText(p.getPageStream(),listOfImageNum);
					news.setNewsImageNum(String.valueOf(imgSum));
					// The stored text starts with the picture markup collected in pit, and the
					// extracted text is then added with addNewsText.
					news.setNewsText(pit.getPic());
					news.addNewsText(newsText);
					// An empty extracted text is only logged; the record may still be saved if the
					// picture markup makes the stored text non-empty.
					if(newsText.trim().equals("")||newsText==null){
						String msg="获取新闻正文未成功，新闻正文为空："+news.getWebSite();
						dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);
						System.out.println(msg);
					}
		}catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+news.getWebSite());
			System.out.println("从此连接获取新闻正文错误："+e.getMessage()+news.getWebSite());
			return;
		}
					//正文为广告或空白时不插入数据库
					if(news.getNewsText().trim().equals("广告")||news.getNewsText().trim().equals("")||news.getNewsText().trim()==null){
					}
					else{
						try{
							news.Convert();
							// Any exception from conversion or saving is reported as an existing
							// record, so other failures are printed under the same message.
							dis.save(news,dni.getNewspaperconfig().getTableName().trim());
						}catch(Exception e){
							System.out.println("数据库中已经存在"+news.getWebSite()
									+" 不再插入数据库...");
							e.printStackTrace();
						}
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
		// The instance is named by newspaper and date so its log lines can be told apart.
		setName(dni.getNewspapername()+":"+dni.getNewsDate());
		
	}

	private String routerProcesser(String url){
		// Removes the characters 第 and 版, e.g. "第01版" becomes "01".
		String router=url.replace("第", "").replace("版", "");
		// router is never null after replace; it is empty only when the input held nothing but
		// those characters, and then a millisecond timestamp takes the place of 第, e.g. "第版"
		// becomes the timestamp.
		if( router==null || router.length()<=0)
			{
			String timeStamp=String.valueOf(System.currentTimeMillis());
			String rou=url.replace("第", timeStamp).replace("版","");
			return rou;
			}
		else
			return router;
	}

	private String fileNamePart(String name){
		if(name==null)
			return null;
		// Turns any path separators into underscores so the value stays one path segment, e.g.
		// "a/b" becomes "a_b"; "." and ".." become "_" and "__".
		String part=name.replace("/", "_").replace("\\", "_");
		if(part.equals(".")||part.equals(".."))
			part=part.replace(".", "_");
		return part;
	}
	
}

/*
 * Downloads one day's edition of a newspaper and saves its pages and articles. run builds the
 * page-list URL from the config and the news date, detects its encoding and walks its link tags,
 * letting the filters object pick page links. For each page, getListOfContent saves the page image
 * and optional PDF, then gathers article links from the page's MAP region and passes each to
 * getContentByParser, which extracts the title, author, text and images and saves the article
 * through dis. A News template is cloned at each level, so per-page and per-article fields stay
 * off the level above. Status, times and log text go on dni, which dns.udpate stores when run
 * starts and again after each finished page.
 */
package com.meldator.NewsGetterwkq;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.WkqTools.wTools;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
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

public class minnanribao extends InterfaceOfInfoDowloader{
	/**
	 * Starts as utf-8 only until run replaces it with the detected encoding, which the page
	 * parser, the article parser and the article connector then reuse.
	 */
	private String ecoding="utf-8";
	/**
	 * Site-specific rules for choosing page links, images, titles and text; run hands it the
	 * newspaper config before any of them are used.
	 */
	private minnanribaoFilters filters;
	private Tools tools=new Tools();
	public minnanribao()
	{
		filters=new minnanribaoFilters();
	}

	/**
	 * dni must already be set, or the first line throws a NullPointerException.
	 */
	public void run(){
		filters.setNc(dni.getNewspaperconfig());
		Date date = new Date(); // 初始化Date对象
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		/////////////////////////////将数据更新到数据库//////////////////////////////////
		dns.udpate(dni);
		// The {linkdate} placeholder in the front template is replaced with dni's news date
		// exactly as stored.
		String url=dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate());
		System.out.println("将要下载："+url);
		DetectEcoding de=new DetectEcoding();
		de.setUrl(url);
		// Encoding is detected before parsing so the parser decodes the page correctly, and it is
		// also recorded on dni.
		ecoding=de.getEcoding();
		dni.setEcoding(ecoding);

		try{
			Parser parser=new Parser();
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList nodelist=tools.getLinkTagsByParser(parser);
			int nodeListsize=nodelist.size();
			// Handled links are joined into one string, so the contains check also skips a link
			// that is a substring of an earlier one.
			String noRepeatUrl="";
			PageNode pn=new PageNode();
			// One template for all pages: the page name and number are overwritten per page, and
			// getListOfContent works on a clone.
			News news=new News();/////////////新闻信息实例///////////////////////////////////////
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());
			for(int i=0;i<nodeListsize;i++){
				Node node=nodelist.elementAt(i);
				LinkTag linkTag=(LinkTag)node;
				if(noRepeatUrl.contains(linkTag.getLink()))continue;
				// isNodeLink is given the following link tag too; if fetching it throws, the tag
				// itself stands in.
				Node temp = null;
				try{
					temp=nodelist.elementAt(i+1);
				}catch(Exception e){
					temp=linkTag;
				}
				pn=filters.isNodeLink(linkTag, (LinkTag)temp);
				if(pn!=null){
					news.setNewsPageName(pn.getPageName());//版面名称
					news.setPageNum(pn.getPageNum());//版面编号
					getListOfContent(pn.getUrl(),news,pn.getPdfurl());
					noRepeatUrl+=linkTag.getLink();
				}
			}
		}catch (ParserException e) {
			// On this path dns.udpate is not called again, so the stored flag stays as it was set
			// at the start.
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()+url);
			System.out.println(url+":页面不存在"+":"+ e.getMessage());
		}
	}

	private void getListOfContent(String url,News news1,String urlOfPdf){
		News news = null;
		wTools wtools=new wTools();
		Tools tools=new Tools();
		try {
			news= news1.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		urlconnector uc=new urlconnector();
		urlconnector ucpdf=new urlconnector();
		String Folder=dni.getNewspaperconfig().getImageLujingMoban();
		// The whole "{pageNum}/{webSite}" segment becomes the pinyin of the page number, giving
		// one folder per page rather than per article.
		Folder=Folder.replace("{date}", dni.getNewsDate()).replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(news.getPageNum()));
		
		Folder=routerProcesser(Folder);
		String routeOfPageImage="";
		String routeOfPagePdf="";
		String pdfFolderString="";
		
		Parser parser=new Parser();
		try{
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList imglist=tools.getImageTagByParser(parser);
			NodeList list=tools.getLinkTagsByParser(parser);
			int imglistsize=imglist.size();
			String unrepeat="";
			for(int j=0;j<imglistsize;j++){
				Node node=imglist.elementAt(j);
				if(node instanceof ImageTag){
					ImageTag it=(ImageTag)node;
					String imgUrl=filters.isPageImage(it);
					if(imgUrl!=null&&!unrepeat.contains(imgUrl)){
						// Drops the first two characters of the folder, so "./x/y" is stored as
						// "x/y"; the folder must have at least two characters.
						routeOfPageImage=Folder.substring(2, Folder.length());
						routeOfPageImage+="/"+new hanzi2pinyin().toPinyin(filters.getImgName(imgUrl));
						news.setPageImageLocal(routeOfPageImage);
						if(urlOfPdf!=null){
							// The PDF goes to the image folder with "/imagepage/" swapped for
							// "/bzpdf/"; without that segment it is the same folder.
							pdfFolderString=Folder.replace("/imagepage/", "/bzpdf/");
							
							//设置pdf版
							routeOfPagePdf=pdfFolderString.substring(2, pdfFolderString.length());
							routeOfPagePdf+="/"+new hanzi2pinyin().toPinyin(filters.getImgName(urlOfPdf));
							news.setPagePdfLocal(routeOfPagePdf);
							news.setUrlOfPdf(urlOfPdf);
							
							System.out.println("下载版面pdf："+urlOfPdf+" 中......");
							int pdfi=ucpdf.getSaveImage(urlOfPdf,pdfFolderString, new hanzi2pinyin().toPinyin(filters.getImgName(urlOfPdf)));
							// A negative result from getSaveImage is only printed; the local and
							// net paths stay recorded on news.
							if(pdfi<0){
								System.out.println("版面pdf下载不下来："+pdfi+":"+urlOfPdf+":"+pdfFolderString+":"+filters.getImgName(urlOfPdf));
							}
						}else{
							news.setPagePdfLocal(null);
						}
						System.out.println("下载版面图片："+imgUrl+" 中......");
						int i=uc.getSaveImage(imgUrl,Folder, new hanzi2pinyin().toPinyin(filters.getImgName(imgUrl)));
						news.setPageImageNet(imgUrl);
						if(i<0){
							System.out.println("版面图片下载不下来："+i+":"+imgUrl+":"+Folder+":"+filters.getImgName(imgUrl));
						}
						unrepeat+=imgUrl;
					}
				}
			}

			String noRepeatUrl="";
			int linkSum=list.size();
			ArrayList< String> ArraysNode=new ArrayList<String>();
			// The raw HTML is fetched again through the connector because the MAP region is cut
			// from text, not from parser nodes.
			String textContent1 =uc.getContent(url);
			
			// 取出页面中 <MAP NAME ... </MAP> 区域内的正文链接
			String textContent = wtools.getmid(textContent1, "<MAP NAME", "</MAP>");
			ArraysNode = wtools.getArrays(textContent, "content" , ".htm");
			// When nothing is found this returns before the completion update below, so dni is not
			// marked downloaded for this page.
			if(ArraysNode==null){
				System.err.println("没有找见关键东西，content");
				return;
			}
			for (int i = 0; i < ArraysNode.size(); i++) {
				String urlZuZhuang = "";
				// Each collected link is turned into an absolute URL using the page URL as base.
				urlZuZhuang = tools.getJueduiPath(ArraysNode.get(i), url);
				ArraysNode.set(i, urlZuZhuang);
			}
			for(int i=0;i<ArraysNode.size();i++){
				News news21=new News();
				// The same page clone is reused with only its website changed; getContentByParser
				// clones it again for its article fields.
				news.setWebSite(ArraysNode.get(i));
				getContentByParser(news);
			}

		}
		catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println("无法从此连接获取到任何信息："+e.getMessage()+":"+url);
			return;
		}
		// Runs after each page parsed, so with several pages the flag reads downloaded once the
		// first page ends.
		Date dateEnd = new Date(); // 初始化Date对象
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		/////////////////////////////将数据更新到数据库//////////////////////////////////
		dns.udpate(dni);
	}

	private void getContentByParser(News newsq){
		News news=null;
		System.err.println("zhengwen" + newsq.getWebSite());
		try {
			news= newsq.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		// The clone may carry a last-image URL from its source, so it is cleared before this
		// article's images are counted.
		news.setUrlOflastImage(null);
		urlconnector uc=new urlconnector(ecoding);
		List listOfImageNum=new ArrayList();
		int imgSum=0;/////////////////////////////////////////得到图片数量
		//////////////////////////////得到图片保存路径///////////////////////////////////////
		String Folder=dni.getNewspaperconfig().getImageLujingMoban().replace("{date}", dni.getNewsDate());
		Folder=Folder.replace("{pageNum}", new hanzi2pinyin().toPinyin(news.getPageNum()));
		// The folder ends in the last path segment of the article URL, e.g. ".../content_12.htm"
		// gives "content_12.htm".
		Folder=Folder.replace("{webSite}", news.getWebSite().substring(news.getWebSite().lastIndexOf("/")+1, news.getWebSite().length()));
		// Removes ? * > < | and double quotes, which many file systems reject in names.
		Folder=Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(">", "").replaceAll("<", "").replaceAll("\\|", "").replaceAll("\\\"", "");
		Folder=routerProcesser(Folder);
		// Article images go under "/jt/" instead of the page-image folder "/imagepage/".
		Folder=Folder.replace("/imagepage/", "/jt/");
		news.setImageLocal("");
		NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class); 
		NodeList imglist;
		try {
			Parser parser=new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(ecoding);
			imglist = parser.extractAllNodesThatMatch(imgFilter);
			Page p=new Page();
			p.setBasePageUrl(parser.getURL(), ecoding);
			// The text already read by the parser's lexer is reused, so the article is not
			// downloaded a second time.
			p.setPageStream(parser.getLexer().getPage().getText());

			ImgFilter lf=new ImgFilter();
			List<?> list = lf.getAllNoNullLink(p);
			int listsize=list.size();
			String sameUrlofImage="";
			DeleteWaste dw=new DeleteWaste();
			news.setAuthor(filters.getAuthor(p.getPageStream()));
			news.setTitle(filters.getTitle(p.getPageStream()));
			if(news.getTitle()==null){
				System.err.println("没有找见标题 退出了。");
				// Articles without a title are dropped without a log entry.
				return;
			}
			news.setTitle(news.getTitle()+"    "+filters.getFuTitle(p.getPageStream()));
			String newsText=filters.getNewsText2(p.getPageStream(), listOfImageNum);
			for(int i=0;i<listsize;i++){
				TagImg imglink=(TagImg) list.get(i);
				String imgUrl = filters.isContentImage(imglink);
				
				// Skips images matching the page image and any URL already saved, again using a
				// substring check.
				if(imgUrl!=null&&!filters.isSame(news.getPageImageLocal(), imgUrl)&&!sameUrlofImage.contains(imgUrl)){
					sameUrlofImage+=imgUrl;
					int re=uc.getSaveImage(imgUrl, Folder, new hanzi2pinyin().toPinyin(filters.getImgName(imgUrl)));
					// Only saves returning a positive value are counted and recorded; zero or
					// negative results are silently skipped.
					if(re>0){
						String imgLocal=Folder+"/"+new hanzi2pinyin().toPinyin(filters.getImgName(imgUrl));
						imgLocal=imgLocal.substring(2);
						newsText=dw.ReplaceImageName(newsText, imgLocal);
						news.addImageLocal(imgLocal);
						news.addImageNet(imgUrl);
						news.setUrlOflastImage(imgUrl);
						imgSum++;/////////////////////////////////////////////////得到图片的数量
					}
					
					
				}
				
			}
			news.setNewsImageNum(String.valueOf(imgSum));/////////////////////////存入图片的数量
			// Script content is removed before the text is stored, but the emptiness check below
			// tests the unfiltered text.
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
		// Articles whose stored text is blank or exactly "广告" are not saved.
		if(news.getNewsText().trim().equals("广告")||news.getNewsText().trim().equals("")||news.getNewsText().trim()==null){
			return;
		}
		try{
			
			String dateString=news.getDate().trim().replace("/", "").replace("-", "");
			// Expects at least eight digits after removing separators: "yyyy-MM-dd" becomes
			// "yyyyMMdd" and then "yyyy/MM/dd"; a shorter date throws and is caught below.
			dateString=dateString.substring(0,4)+"/"+dateString.substring(4,6)+"/"+dateString.substring(6,8);
			news.setDate(dateString);
			news.Convert();
			dis.save(news, dni.getNewspaperconfig().getTableName().trim());

		}catch(Exception e){
			// Every exception here, including a failed date or save, is reported as the article
			// already existing.
			e.printStackTrace();
			System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库...");

		}

	}

	public DownloadNodeImpl getDni() {
		return dni;
	}

	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		// Names this downloader after the paper name and news date, e.g. "paper:date".
		setName(dni.getNewspapername()+":"+dni.getNewsDate());
	}
	/**
	 * Removes the characters "第" and "版", so "第3版" becomes "3"; if nothing is left, "第" is
	 * replaced with the current millisecond time, so "第版" becomes that number.
	 */
	private String routerProcesser(String url){
		String router=url.replace("第", "").replace("版", "");
		if(router==null||router.length()<=0){
			router=String.valueOf(System.currentTimeMillis());
			String rou=url.replace("第", router).replace("版", "");
			return rou;
		}
		return router;
		
	}
}

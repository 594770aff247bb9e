/*
 * Downloads one newspaper issue for the date held in dni: it fetches the issue's index page, finds
 * each page's section, saves that page's image and PDF, then opens every article link on the page.
 * For each article it saves the article's images, extracts the body text and stores the result
 * through dis. One News object is created in run and reused for every page and article, so each
 * step overwrites the fields the previous one set. Progress and errors go into dni's flag, times
 * and log, which are passed to dns.udpate.
 */
package com.meldator.newsbak;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.autoconfig.dto.myNode;
import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.pojo.News;
import com.meldator.pojo.PageNode;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;
import com.meldator.urlstream.urlconnector;
import com.zhao.cx.htmlparser.Tag.Page;
import com.zhao.cx.htmlparser.Tag.TagImg;
import com.zhao.cx.htmlparser.filters.ImgFilter;

import java.io.IOException;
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
 * 按日期下载报纸的版面图片、版面pdf和新闻正文，并保存到数据库。
 */
public class InfoDowloader_hxshb20100523 extends InterfaceOfInfoDowloader 

{	
	/**
	 * Replaced in run by the detected page encoding, which every later fetch and parse then uses.
	 */
	private String ecoding="utf-8";
	private zhaoFilters_hxshb20100522 filters;
	private Tools tools = new Tools();
	
	
	public InfoDowloader_hxshb20100523 ()
	{
		//设置过滤器
		filters= new zhaoFilters_hxshb20100522 ();
	}
	
	@Override
	public void run() 
	{
		Date date =new Date();
		this.dni.setFlag("downloading");
		this.dni.setThreadStartTime(date.toLocaleString());
		this.dns.udpate(dni);
		//查出下载地址
		String ddaString =this.dni.getNewsDate().replace("-","").replace("/","");
		String url = this.dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", ddaString);
		
		//检测网页编码方式，并设定类的默认编码 
		DetectEcoding de= new DetectEcoding();
		de.setUrl (url);
		this.ecoding=de.getEcoding();
		this.dni.setEcoding(this.ecoding);
		try
		{
			//只是为了得到链接的名称，如下：第01版要闻，第02版时事，第03版公司，版名就是其中的“第02版时事”
			String htmlStr = this.tools.getContent(url, this.ecoding);
			// Cuts the HTML into the fragments between each opening cell marker and the next
			// closing tag; each fragment is a candidate page link.
			ArrayList<myNode> nodeList =this.tools.getListOfSplit(htmlStr  ,"<TD class=9ptb3 width=\"82%\">", "</TD>");
			int nodeListsize=nodeList.size();		
			String noRepeatUrl="";
			PageNode pn = new PageNode();
			News news= new News();
			news.setNewspaperName(this.dni.getNewspaperconfig().getNewspapername());
			news.setDate(this.dni.getNewsDate());
			for (int i=0 ; i<nodeListsize;i++)
			{
				myNode tag = nodeList.get(i);
				//判断其是否满足所说的版面链接要求，还得在过滤器中当场赋值，版名和版号
				pn=filters.isNodeLink(tag);
				if (pn!=null)
				{
					//设定该值版面的版名和版号
					news.setNewsPageName(pn.getPageName());
					news.setPageNum(pn.getPageNum());
					//获得该版的所有新闻连接
					pn.setUrl(url);
					// tag.getTagEnd() is handed on as the boundary that the filters use to decide
					// which images and links belong to this page.
					this.getListOfContent(pn.getUrl(), news,pn.getPdfurl(),tag.getTagEnd());
					noRepeatUrl=noRepeatUrl+pn.getUrl();									
				}
			}
		}
		//当网页有问题时
		catch (IOException e)
		{
			// An unreachable index page ends the run with only the log entry; dni is not passed to
			// dns.udpate here.
			this.dni.setDownloadlog(this.dni.getDownloadlog() +"#"+e.getMessage()+url);
			System.out.println(url +":页面不存在"+":"+e.getMessage());
			return;
		}
	}
	/**
	 * 得到版面上所有的新闻连接
	 * @param url
	 * @param news 传入之前肯定得先确定版面的url和版号
	 * @param urlOfPdf
	 * @param end 版面的结尾位置
	 */
	private void getListOfContent(String url, News news,String urlOfPdf,int end)
	{
		String routeOfPageImage, routeOfPagePdf,pdfFolderString;
		urlconnector uc = new urlconnector();
		urlconnector ucpdf = new urlconnector ();
		//得到版面下载到本地的文件夹
		String Folder = this.dni.getNewspaperconfig().getImageLujingMoban();							
		// The page folder takes the date and replaces the combined "{pageNum}/{webSite}" part with
		// the page number alone.
		Folder=Folder.replace("{date}", this.dni.getNewsDate()).replace("{pageNum}/{webSite}", news.getPageNum());
		Folder=routerProcesser(Folder);
		routeOfPageImage="";
		routeOfPagePdf="";
		pdfFolderString="";
		//解析网页的所有图片，其中有版面的图片和文档中的图片
		Parser parser=new Parser();
		try {
			parser.setURL(url);
			parser.setEncoding(this.ecoding);
			//获得该连接中所有的图片
			NodeList imglist=tools.getImageTagByParser(parser);
			//获得该连接中所有的连接
			NodeList list=tools.getLinkTagsByParser(parser);
			int imglistsize=imglist.size();
			String unrepeat="";
			for (int j =0 ; j<imglistsize;j++)
			{
				Node tag = imglist.elementAt(j);
				if (tag instanceof ImageTag)
				{
					ImageTag it = (ImageTag)tag;
					String imgUrl=filters.isPageImage(it,end);
					// unrepeat is a concatenated string, so a URL is skipped if it appears
					// anywhere inside an earlier one.
					if (imgUrl !=null && !unrepeat.contains (imgUrl))
					{
						//为了方便排序，把版号中的“第”和“版”去掉
						String newChar= news.getPageNum().replace("第","").replace("版","");
						// Pads single-digit numbers so pages sort as text, e.g. "第3版" becomes "3"
						// and then "03".
						if (newChar.trim().length()<2)
						{
							newChar ="0"+newChar;
						}
						// Rewrites the last "01" in the image URL to this page's number, e.g.
						// ".../page01.jpg" on page 03 becomes ".../page03.jpg"; a URL without "01"
						// is left as is.
						int pageNumPos=imgUrl.lastIndexOf("01");
						if (pageNumPos>=0)
						{
							imgUrl=imgUrl.substring(0,pageNumPos)+newChar+imgUrl.substring(pageNumPos+2);
						}
						// The stored path drops the folder's first two characters, while the
						// download itself still uses the full Folder.
						routeOfPageImage=Folder.substring(2,Folder.length())+"/"+filters.getImgName(imgUrl);
						//设置版面图片路径Folder+"/"+filters.getImgName(imgUrl)
						news.setPageImageLocal(routeOfPageImage);	
						//判断pdf存在
						if (urlOfPdf!=null)
						{
							pdfFolderString=Folder.replace("/image/", "/pdf/");
							routeOfPagePdf= pdfFolderString.substring(2,pdfFolderString.length())+"/"+filters.getImgName(urlOfPdf);
							//设置版面pdf路径
							news.setPagePdfLocal(routeOfPagePdf);							
							news.setUrlOfPdf (urlOfPdf);
							System.out.println ("下载版面pdf："+urlOfPdf+" 中......");
							// A negative result is only printed; the PDF path already set on news
							// is kept.
							int pdfi=ucpdf.getSaveImage(urlOfPdf, pdfFolderString, filters.getImgName(urlOfPdf));	
							if (pdfi<0)
							{
								System.out.println ("版面pdf下载不下来："+pdfi+":"+urlOfPdf+":"+pdfFolderString+":"+filters.getImgName(urlOfPdf));
							}	
						}
						else 
						{
							news.setPagePdfLocal(null);	
						}
						
						System.out.println ("下载版面图片："+imgUrl+" 中......");
						//第二个和第三个字符串为路径名和文件名
						int i=uc.getSaveImage(imgUrl, Folder, filters.getImgName(imgUrl));
						//如果图片下载失败的话
						if (i< 0)
						{
							System.out.println ("版面图片下载不下来："+i+":"+imgUrl+":"+Folder+":"+filters.getImgName(imgUrl));
						}
						unrepeat=unrepeat+imgUrl;
					}
				}
			}			
			String noRepeatUrl="";
			int listsize=list.size();
			for (int i=0 ; i<listsize;i++)
			{
				// Each entry is cast to LinkTag, so the list must hold only link tags.
				LinkTag link = (LinkTag)list.elementAt(i);
				//对于每一个标签（每一则新闻），要根据版面初始地址和结束地址进行整理
				News n = filters.isContentLink(link,news,end);
				// Articles are deduplicated by URL within this page, using the same substring test
				// as the images.
				if (n!=null&&!noRepeatUrl.contains(n.getWebSite()))
				{
					news.setWebSite(n.getWebSite());
					news.setTitle(n.getTitle());
					noRepeatUrl=noRepeatUrl+n.getWebSite();
					this.getContentByParser(news);
				}
			}
		} 
		catch (ParserException e) 
		{
			this.dni.setDownloadlog(this.dni.getDownloadlog() +"#"+e.getMessage()+url);
			System.out.println ("无法从此连接获取到任何信息："+e.getMessage()+":"+url);
			return;
		}
		// Reached once each page finishes, so the stop time and "downloaded" flag are rewritten
		// and passed to dns.udpate after every page.
		Date dateEnd =new Date();
		this.dni.setThreadStopTime(dateEnd.toLocaleString());
		this.dni.setFlag("downloaded");
		this.dns.udpate(this.dni);
	}
	/**
	 * 下载新闻中的图片和正文，并保存到数据库
	 * @param newsq
	 */
	private void getContentByParser(News newsq) 
	{ 	
		News news= newsq;
		// Cleared because news is reused across articles and would otherwise keep the previous
		// article's last image.
		news.setUrlOflastImage(null);
		urlconnector uc = new urlconnector(this.ecoding);
		// Stays empty and is passed to getNewsText as is.
		List listOfImageNum = new ArrayList();
		int imgSum=0;
		//得到新闻图片下载到本地的文件夹
		String Folder = this.dni.getNewspaperconfig().getImageLujingMoban();							
		Folder=Folder.replace("{date}", this.dni.getNewsDate());
		Folder=Folder.replace("{pageNum}", news.getPageNum());
		// Uses the last path segment of the article URL, e.g. ".../content_12.htm" gives
		// "content_12.htm".
		Folder=Folder.replace("{webSite}", news.getWebSite().substring(news.getWebSite().lastIndexOf("/")+1,news.getWebSite().length()));							
		//路径中有可能出现了问号的等特殊字符，因此在这里要先得把它们过滤掉
		Folder=Folder.replaceAll("\\?", "");
		Folder=Folder.replaceAll("\\*", "");
		Folder=Folder.replaceAll(">", "");
		Folder=Folder.replaceAll("<", "");
		Folder=Folder.replaceAll("\\|", "");
		Folder=Folder.replaceAll("\\\"", "");
		Folder=routerProcesser(Folder);
		news.setImageLocal(Folder.substring(2,Folder.length()));
		NodeClassFilter imgFilter= new NodeClassFilter (ImageTag.class);
		try
		{
			Parser parser = new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(this.ecoding);
			// Runs the parser over the whole page so the lexer holds the full text, which is then
			// read on the next lines.
			parser.extractAllNodesThatMatch(imgFilter); 
			Page p = new Page ();
			p.setBasePageUrl(parser.getURL(), this.ecoding);
			p.setPageStream(parser.getLexer().getPage().getText());
			ImgFilter lf = new ImgFilter();
			List list =lf.getAllNoNullLink(p);
			
			int listsize=list.size();
			String sameUrlofImage="";
			for (int i=0 ; i<listsize;i++)
			{
				TagImg imglink = (TagImg)list.get(i);
				//对于每一个图片（每一张新闻图片），由过滤器判断是否为新闻图片
				String imgUrl=filters.isContentImage(imglink);
				//考虑第一个版面中的图片和文章中的第一张图片是同样的路径
				if ( imgUrl!=null )
				{
					// Skips images equal to the page image and any already fetched for this
					// article.
					if ( !filters.isSame(news.getPageImageLocal(), imgUrl )  && !sameUrlofImage.contains(imgUrl))
					{
						sameUrlofImage=sameUrlofImage+imgUrl;
						// Files are named by a running count plus extension, e.g. 0.jpg, 1.jpg;
						// the count rises only on success, so a failed name is reused by the next
						// image.
						int re=uc.getSaveImage(imgUrl, Folder, imgSum+filters.getImgExtenName(imgUrl));								
						//如果图片下载成功的话
						if (re>0)
						{
							news.setUrlOflastImage(imgUrl);
							imgSum++;
						}
					}					
				}
			}
			String newsText = filters.getNewsText(p.getPageStream(), listOfImageNum);
			news.setNewsImageNum(String.valueOf(imgSum));
			news.setNewsText(newsText);
			// An empty body is logged, but the image count and text are still set on news.
			if (newsText==null||newsText.trim().equals(""))
			{
				String msg="获取新闻正文未成功，新闻正文为空："+news.getWebSite();
				this.dni.setDownloadlog(this.dni.getDownloadlog() +"#"+msg);
				System.out.println (msg);
			}
		} 
		//当网页有问题时
		catch (ParserException e) 
		{
			this.dni.setDownloadlog(this.dni.getDownloadlog() +"#"+e.getMessage()+news.getWebSite());
			System.out.println ("从此连接获取新闻正文错误："+e.getMessage()+news.getWebSite());
			return;
		}
		//正文为广告或为空时不保存
		if (news.getNewsText()!=null&&!news.getNewsText().trim().equals("广告")&&!news.getNewsText().trim().equals(""))
		{
			try
			{
				// Turns "2010-05-23" into "20100523" and then into "2010/05/23"; a date shorter
				// than eight digits throws and lands in the catch below.
				String dateString = news.getDate().trim().replace("/", "").replace("-", "");
				dateString=dateString.substring(0,4)+"/"+dateString.substring(4,6)+"/"+dateString.substring(6,8);
				news.setDate(dateString);
				this.dis.save(news,this.dni.getNewspaperconfig().getTableName().trim());
			}
			catch (Exception e)
			{
				System.out.println ("数据库中已经存在"+news.getWebSite()+" 不再插入数据库...");
			}
		}
	}
	@Override
	public DownloadNodeImpl getDni()
	{
		return dni;
	}
	@Override
	public void setDni(DownloadNodeImpl dni)
	{
		this.dni = dni;
		DownloadNodeImpl dDownloadNodeImpl =dni;
		// Names this worker "newspapername:date" so its output can be told apart.
		this.setName(dDownloadNodeImpl.getNewspapername() + ":"+ dDownloadNodeImpl.getNewsDate());
	}
	/**
	 * 功能：将路径中的中文字符“第”和“版”过滤掉，以防路径中有汉字导致本地文件存不下来
	 * @param url
	 * @return
	 */
	private String routerProcesser (String url)
	{
		// url must not be null; replace never returns null, so only the length test matters.
		String  rou= url.replace("第", "").replace("版","");
		//如果其不为空，则直接返回
		if (rou!=null && rou.length()>0)
		{
			return rou;	
		}
		//如果其为空，则用当前时间替代“第”
		else
		{
			String a = String.valueOf(System.currentTimeMillis());
			// Only reached when the path was made solely of "第" and "版", e.g. "第版", which yields
			// the current time in milliseconds.
			rou= url.replace("第", a).replace("版","");	
		}
		return rou;		
	}	
	
	
	
}

/*
 * Downloads one newspaper issue for one date. run fills the configured page-list URL with the
 * date, detects the encoding and may move to a page holding "node_" or "content" links, then asks
 * filters which links are pages. For each page, getListOfContent saves the page image and PDF and
 * walks its article links, and getContentByParser saves each article's images and text through
 * dis. The shared dni must be set before run, and the ecoding field that run detects is read by
 * every helper; progress flags and log text go onto dni, which dns persists.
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

public class InfoDowloader_bdrb20101127 extends InterfaceOfInfoDowloader 
{
	/**
	 * Replaced by the detected encoding in run; all later parsers and downloads read this field.
	 */
	private String ecoding="utf-8";
	private zhaoFilters_bdrb20101127 filters;
	private Tools tools =new Tools();
	
	public InfoDowloader_bdrb20101127()
	{
		filters=new zhaoFilters_bdrb20101127();
	}
	
	@Override
	public void run() 
	{
		// The filters need the newspaper config before any isNodeLink, isPageImage or
		// isContentLink call.
		filters.setNc(dni.getNewspaperconfig());
		Date date = new Date(); 
		// The node is marked as downloading with a start time and persisted before any network
		// work starts.
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		String url=dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate());
		System.out.println("将要下载："+url);
		DetectEcoding de= new DetectEcoding();
		de.setUrl(url);
		// Detected once from the first URL, then reused for every page and article, even on other
		// URLs.
		ecoding=de.getEcoding();
		dni.setEcoding(ecoding);		
		try 
		{
			// If the lookup throws, the assignment is skipped and url keeps the date-filled
			// template.
			url=getContainsPDFurl(url);
		} 
		catch (Exception e2) 
		{
			System.err.println("貌似这个链接是空的："+url);
		}
		
		try 
		{
			// The first link whose text contains "content" replaces url; with no match url is
			// unchanged.
			NodeList nlss=tools.getLinkTags(url,ecoding);
			for(int l=0;l<nlss.size();l++)
			{
				LinkTag lt=(LinkTag)nlss.elementAt(l);
				if(lt.getText().contains("content"))
				{
					url=lt.getLink();
					break;
				}
			}
					
		} 
		catch (ParserException e1) 
		{
			e1.printStackTrace();
		}
		System.err.println("我们要从这个链接获取到版面信息：。。。："+url);
		try 
		{			
			Parser parser=new Parser();	
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList nodeList = tools.getLinkTagsByParser(parser);
			int nodeListsize=nodeList.size();
			// Visited page links are concatenated into one string and checked by substring
			// containment, so any link that appears inside the joined string counts as already
			// seen.
			String noRepeatUrl="";//去除不同文本框指向相同版面连接用;
			PageNode pn=new PageNode();		
			News news=new News();	
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());
			for(int i=0;i<nodeListsize;i++)
			{
				Node tag = nodeList.elementAt(i);	
				LinkTag link=(LinkTag) tag;
				if(!noRepeatUrl.contains(link.getLink()))
				{	
					Node tagPdf=null;
					// The next element is offered to isNodeLink as the candidate PDF link; if
					// reading it throws, the link itself is used.
					try 
					{
						tagPdf=nodeList.elementAt(i+1);
					} 
					catch (Exception e) 
					{
						tagPdf=link;
					}
					pn=filters.isNodeLink(link,(LinkTag)tagPdf);
					if(pn!=null)
					{
						// The same template is changed for each page; getListOfContent clones it,
						// so fields set there don't carry back.
						news.setNewsPageName(pn.getPageName());
						news.setPageNum(pn.getPageNum());
						getListOfContent(pn.getUrl(),news,pn.getPdfurl());			
						noRepeatUrl+=link.getLink();
					}						
				}//end of if
			}//end of for			
		}catch (ParserException e) 
		{
			// Parser failures are appended to the download log as "#", the message, then the URL.
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url );
			System.out.println(url+":页面不存在"+":"+e.getMessage());			
		}
	}
	
	/**
	 * 从单个版面，解析单个版面上所有的新闻链接并分级存储
	 * @param url:版面的网址
	 * @param newsTemplate 存储新闻的容器模板
	 * @param urlOfPdf:存放版面pdf的网址*/
	private void getListOfContent(String url,News newsTemplate,String urlOfPdf)
	{
		// A clone is used so page-specific fields set here stay out of the template run reuses.
		News news=null;
		try
		{
			news = newsTemplate.clone();
		} 
		catch (CloneNotSupportedException e1) 
		{
			e1.printStackTrace();
		}
		urlconnector uc=new urlconnector();
		urlconnector ucpdf=new urlconnector();
		String Folder=this.dni.getNewspaperconfig().getImageLujingMoban();
		// "{pageNum}/{webSite}" is replaced as one piece by the page number, so page images sit
		// one level above the per-article folders that getContentByParser builds.
		Folder=Folder.replace("{date}",dni.getNewsDate()).replace("{pageNum}/{webSite}", news.getPageNum());
		Folder=routerProcesser(Folder);
		String routeOfPageImage="";
		String routeOfPagePdf="";
		String pdfFolderString="";
		Parser parser=new Parser();		
		try 
		{
				parser.setURL(url);
				parser.setEncoding(ecoding);
				NodeList imglist = tools.getImageTagByParser(parser);
				NodeList list=tools.getLinkTagsByParser(parser);
				int imglistsize=imglist.size();
				String unrepeat="";
				for(int j=0;j<imglistsize;j++)
				{
					Node tag=imglist.elementAt(j);	
					if(tag instanceof ImageTag)
					{
						ImageTag it=(ImageTag) tag;
						String imgUrl=filters.isPageImage(it);
						if ((imgUrl!=null)&&(!unrepeat.contains(imgUrl)))
						{
							// The first two characters of the folder are dropped to form the
							// stored local path.
							routeOfPageImage=Folder.substring(2,Folder.length())+"/"+filters.getImgName(imgUrl);
							news.setPageImageLocal(routeOfPageImage);
							if(urlOfPdf!=null)
							{
								// The PDF folder is the image folder with "/imagepage/" swapped
								// for "/bzpdf/".
								pdfFolderString=Folder.replace("/imagepage/","/bzpdf/");	
								routeOfPagePdf=pdfFolderString.substring(2,pdfFolderString.length())+"/"+filters.getImgName(urlOfPdf);
								news.setPagePdfLocal(routeOfPagePdf);
								news.setUrlOfPdf(urlOfPdf);
								System.out.println("下载版面pdf："+urlOfPdf+" 中......");
								int pdfi=ucpdf.getSaveImage(urlOfPdf, pdfFolderString, filters.getImgName(urlOfPdf));
								// A negative result from getSaveImage is only printed; the local
								// PDF path stays set on news.
								if(pdfi<0)
								{
									System.out.println("版面pdf下载不下来："+pdfi+":"+urlOfPdf+":"+pdfFolderString+":"+filters.getImgName(urlOfPdf));
								}
							}
							else 
							{
								// Cleared so a PDF path from the template doesn't carry over to a
								// page without one.
								news.setPagePdfLocal(null);
							}	
							System.out.println("下载版面图片："+imgUrl+" 中......");
							int i = uc.getSaveImage(imgUrl, Folder,filters.getImgName(imgUrl));
							news.setPageImageNet(imgUrl);
							if(i<0)
							{
								System.out.println("版面图片下载不下来："+i+":"+imgUrl+":"+Folder+":"+filters.getImgName(imgUrl));
							}
							unrepeat+=imgUrl;
						}
					}	
				}
				String noRepeatUrl="";
				int listsize=list.size();
				for(int i=0;i<listsize;i++)
				{
					LinkTag link=(LinkTag) list.elementAt(i);		 
					// isContentLink returns a News with website and title for article links, or
					// null; articles are deduplicated by website with the same string-containment
					// check.
					News n=filters.isContentLink(link,news);
					if((n!=null)&&(!noRepeatUrl.contains(n.getWebSite())))
					{
						news.setWebSite(n.getWebSite());
						String htm="";
						try 
						{	
							htm=tools.getContent(n.getWebSite(),ecoding);
						} 
						catch (IOException e) 
						{
							e.printStackTrace();
						}
						String title="";
						String title1="";
						String title2="";
						// Intro title, link title and subtitle are joined, then whitespace runs
						// become three spaces and the ends are trimmed: intro "A", title "B",
						// empty subtitle gives "A  B   ", then "A   B".
						title=tools.getStrByREX(htm,"<founder-subtitle>.*?</founder-subtitle>");
						title1=tools.Html2Text(title);
						title=tools.getStrByREX(htm,"<founder-introtitle>.*?</founder-introtitle>");
						title2=tools.Html2Text(title);
						title=title2+"  "+n.getTitle()+"   "+title1;
						title=title.replaceAll("\\s+","   ").trim();
						news.setTitle(title);
						noRepeatUrl+=n.getWebSite();
						// Each article gets its own clone, carrying the title and website set just
						// above.
						getContentByParser(news);						
					}
				}				
		} 
		catch (ParserException e) 
		{
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println("无法从此连接获取到任何信息："+e.getMessage()+":"+url);
			// Returning here skips the "downloaded" update below.
			return;					
		}			
		Date dateEnd = new Date(); 
		// Set and persisted after every page that parses without error, so the stop time is the
		// last finished page's.
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}	
	/**
	 * 利用HTMLParser解析文本和图片并且下载图片
	 * @param newsTemplate：存储新闻的容器，此处是模板**/
	private void getContentByParser(News newsTemplate)
	{
		News news=null;
		try
		{
			news = newsTemplate.clone();
		} 
		catch (CloneNotSupportedException e1) 
		{
			e1.printStackTrace();
		}
		// Clears the last-image URL inherited from the template.
		news.setUrlOflastImage(null);
		//解析内容
		urlconnector uc=new urlconnector(ecoding);
		List listOfImageNum=new ArrayList();
		int imgSum=0;
		//Folder note:路由规则为：三级路由
		String Folder=this.dni.getNewspaperconfig().getImageLujingMoban().replace("{date}",dni.getNewsDate());
		Folder=Folder.replace("{pageNum}",news.getPageNum());
		Folder=Folder.replace("{webSite}",news.getWebSite().substring(news.getWebSite().lastIndexOf("/")+1, news.getWebSite().length()));
		// Removes ? * > < | and double quotes, characters not allowed in Windows file names.
		Folder=Folder.replaceAll("\\?","").replaceAll("\\*","").replaceAll(">","").replaceAll("<","").replaceAll("\\|","").replaceAll("\\\"","");
		Folder=routerProcesser(Folder);
		// Article images go under "/jt/" instead of the page-image "/imagepage/" folder.
		Folder=Folder.replace("/imagepage/", "/jt/");
		news.setImageLocal("");
		NodeClassFilter imgFilter=new NodeClassFilter(ImageTag.class);						
		try 
		{						
			Parser parser=new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(ecoding);
			// Parsing the whole document fills the lexer's page, whose text is read next.
			parser.extractAllNodesThatMatch(imgFilter);
			Page p=new Page();
			p.setBasePageUrl(parser.getURL(), ecoding);	
			p.setPageStream(parser.getLexer().getPage().getText( ));
			ImgFilter lf=new ImgFilter();
			List list = lf.getAllNoNullLink(p);
			int listsize=list.size();
			String sameUrlofImage="";
			DeleteWaste dw=new DeleteWaste();
			// Text is extracted before the image loop so each saved image's name can be replaced
			// in it by its local path.
			String newsText=filters.getNewsText2(p.getPageStream(),listOfImageNum);
			for(int i=0;i<listsize;i++)
			{
				TagImg imglink=(TagImg) list.get(i);
				String imgUrl=filters.isContentImage(imglink);
				//过滤掉版面图片
				if(imgUrl!=null&&(!filters.isSame(news.getPageImageLocal(),imgUrl)))
				{
					//过滤掉重复图片
					if(!sameUrlofImage.contains(imgUrl))
					{
						sameUrlofImage+=imgUrl;
						int re=uc.getSaveImage(imgUrl,Folder,filters.getImgName(imgUrl));//这里的Folder=folder+linkText
						// Only positive results count as saved; only these are rewritten in the
						// text, recorded, and counted in imgSum.
						if(re>0)
						{
							String imgLocal=(Folder+"/"+filters.getImgName(imgUrl)).substring(2);
							newsText=dw.ReplaceImageName(newsText,imgLocal);
							news.addImageLocal(imgLocal);
							news.addImageNet(imgUrl);
							news.setUrlOflastImage(imgUrl);
							imgSum++;
						}								
					}					
				}								
			}
			news.setNewsImageNum(String.valueOf(imgSum));			
			newsText=dw.DeleteScript2(newsText);
			news.addNewsText(newsText);
			//需要判断news的内容不能为空，若为空则要在log中记下来
			if(newsText.trim().equals("")||newsText==null)
			{
				String msg="获取新闻正文未成功，新闻正文为空："+news.getWebSite();
				dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);
				System.out.println(msg);	
			}
		} 
		catch (ParserException e) 
		{
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+news.getWebSite());
			System.out.println("从此连接获取新闻正文错误："+e.getMessage()+news.getWebSite());
			return;
		}
		//存入数据库
		if(news.getNewsText().trim().equals("广告")||news.getNewsText().trim().equals("")||news.getNewsText().trim()==null)
		{
			return;
		}
		else
		{
			try 
			{
				// The date must hold at least eight digits once slashes and dashes are removed:
				// "2010-11-27" becomes "20101127", then "2010/11/27". Any exception here, a
				// shorter date included, lands in the catch below.
				String dateString=news.getDate().trim().replace("/","").replace("-","");
				dateString=dateString.substring(0, 4)+"/"+dateString.substring(4,6)+"/"+dateString.substring(6, 8);
				news.setDate(dateString);
				news.Convert();//将news中的日期字符串换为日期数字
				dis.save(news,this.dni.getNewspaperconfig().getTableName().trim());
			} 
			catch (Exception e) 
			{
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
		// Thread name is newspaper name, a colon, then the news date.
		this.setName(dni.getNewspapername()+":"+dni.getNewsDate());
	}
	
	//strips 第 and 版 from the path; falls back to a timestamp placeholder if nothing is left
	private String routerProcesser(String url)
	{
		// For example "第01版" becomes "01"; only when nothing remains is 第 replaced by the current
		// millisecond time.
		String router=url.replace("第","").replace("版","");
		if(router!=null&&router.length()>0)
		{
			return router;
		}
		else
		{
			String a=String.valueOf(System.currentTimeMillis());
			String rou=url.replace("第",a).replace("版","");
			return rou;
		}		
	}

	private String getContainsPDFurl(String firstUrl) throws ParserException, IOException
	{
		// Each link whose text contains "node_" is downloaded, and the first whose HTML contains
		// "content_" is returned; with none, the given URL comes back unchanged.
		NodeList nlPage=tools.getLinkTags(firstUrl,ecoding);
		for(int i=0;i<nlPage.size();i++)
		{
			LinkTag lt=(LinkTag)nlPage.elementAt(i);
			if(lt.getText().contains("node_"))
			{
				//下载该链接来解析
				String html=tools.getContent(lt.getLink(), ecoding);
				if(html.contains("content_"))
				{
					return lt.getLink();
				}
			}
		}
		return firstUrl;
	}

}

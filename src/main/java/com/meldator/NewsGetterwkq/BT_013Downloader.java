/*
 * Crawls one newspaper edition for the date held in the download node. run builds the edition URL
 * and walks its links; each one the filters accept as a page leads to getListOfContent, which
 * saves the page image and PDF. Each article link on that page goes to getContentByParser, which
 * downloads the article's images, extracts the text and saves the record through dis. The detected
 * encoding and the filters object are shared by all three steps, and the node's flag, times and
 * log are updated on dni as work proceeds.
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

public class BT_013Downloader extends InterfaceOfInfoDowloader
{
	/**
	 * Replaced in run by the detected encoding before any parser or connector uses it, so the
	 * default only survives if detection returns it.
	 */
	private String ecoding= "utf-8";//默认编码方式
	/**
	 * Needs the newspaper config from setNc before any filter call, which is why run sets it
	 * first.
	 */
	private BT_013DownloaderzhaoFilters filters;//过滤器
	private Tools tools=new Tools();//工具方法
	public BT_013Downloader()
	{
		filters=new BT_013DownloaderzhaoFilters();
	}
	@Override
	public void run()
	{
		// Must run before the loop below, since every filter decision reads this config.
		filters.setNc(dni.getNewspaperconfig());//设置新闻报纸配置
		/* 标注起始运行时间*/
		Date date = new Date();
		dni.setFlag("downloading");//标注为正在运行
		dni.setThreadStartTime(date.toLocaleString());//标注起始时间
		dns.udpate(dni);//更新服务节点配置库
		// The date is substituted into the front-page template, so one instance fetches exactly
		// one edition.
		String url=dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate());
		System.out.println("将要下载："+url);
		DetectEcoding de=new DetectEcoding();
		de.setUrl(url);
		ecoding=de.getEcoding();
		dni.setEcoding(ecoding);//标记下连接地址编码方式
		try
		{
			Parser parser=new Parser();
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList nodeList=tools.getLinkTagsByParser(parser);//获得所有linktag列表
			int nodeListsize=nodeList.size();//获得标签列表个数
			String noRepeatUrl="";//去重自检用
			PageNode pn=new PageNode();//版面节点，用于处理
			News news=new News();
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());//设置报纸名字
			news.setDate(dni.getNewsDate());//设置报纸日期		
			for(int i=0;i<nodeListsize;i++)
			{
				Node tag=nodeList.elementAt(i);
				LinkTag link=(LinkTag)tag;
				// Deduplication is a substring search in a concatenated string, so a link that
				// appears inside any earlier accepted link is skipped as well.
				if(noRepeatUrl.contains(link.getLink()))
					continue;
				Node tagPdf=null;
				try 
				{
					// At i = 0 the lookup at index -1 throws, so the catch falls back to the link
					// itself as the PDF candidate.
					tagPdf = nodeList.elementAt(i-1);// 取前一个链接作为pdf链接候选
				}
				catch(Exception e)
				{
					tagPdf=link;
				}
			
				// Returns null for links that are not page entries, and those are simply passed
				// over.
				pn=filters.isNodeLink(link,(LinkTag)tagPdf);//试图获取版块信息和版块内容链接							
				if(pn!=null)//如果版面信息获取到
				{
					news.setNewsPageName(pn.getPageName());
					news.setPageNum(pn.getPageNum());								
					getListOfContent(pn.getUrl(),news,pn.getPdfurl());//抓取版块内容链接
					// Only accepted page links are recorded, so rejected links never block later
					// ones.
					noRepeatUrl=noRepeatUrl+link.getLink();//加入不重复容器
				}						
			}
		} 
		catch (ParserException e) 
		{
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println(url+":"+"页面不存在"+":"+e.getMessage());
		}
	}
	/*根据解析的url获取这个url下面的新闻内容*/
	private void getListOfContent(String url,News news1,String urlOfPdf)
	{
		News news = null;
		try {
			// Works on a copy so the page fields set here do not leak into the news object run
			// reuses for the next page.
			news = news1.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		urlconnector uc=new urlconnector();//图片下载器
		urlconnector ucpdf=new urlconnector();//pdf下载器
		String Folder=dni.getNewspaperconfig().getImageLujingMoban();//提取路径模板配置
		// The whole "{pageNum}/{webSite}" segment is replaced by the page number, so page images
		// sit in a per-page folder with no article part.
		Folder=Folder.replace("{date}", dni.getNewsDate()).replace("{pageNum}"+"/"+"{webSite}", news.getPageNum());
		Folder=routerProcesser(Folder);//获取正规的路径
		String routeOfPageImage="";
		String routeOfPagePdf="";
		String pdfFolderString="";
		
		Parser parser=new Parser();
		try 
		{
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList imglist=tools.getImageTagByParser(parser);//得到图片标签列表
			NodeList list=tools.getLinkTagsByParser(parser);//得到url连接列表
			int imglistsize=imglist.size();
			String unrepeat="";
			for (int j=0;j<imglistsize;j++)
			{
				Node tag=imglist.elementAt(j);
				if(tag instanceof ImageTag)
				{
					ImageTag it=(ImageTag)tag;
					String imgUrl=filters.isPageImage(it);//取得版面图片url,如果不是返回null

				/*如果不重复则下载*/
					if(imgUrl!=null&&(!unrepeat.contains(imgUrl)))
					{
						// Drops the first two characters of Folder; for a folder such as
						// "./x/imagepage/1" the stored path becomes "x/imagepage/1/name".
						routeOfPageImage=(Folder.substring(2, Folder.length()))+"/"+filters.getImgName(imgUrl);//提取图片路径
						news.setPageImageLocal(routeOfPageImage);//设置版面图片路径
						if(urlOfPdf!=null)
						{
							// The PDF goes to a sibling folder, with "/imagepage/" swapped for
							// "/bzpdf/".
							pdfFolderString=Folder.replace("/imagepage/", "/bzpdf/");
							routeOfPagePdf=pdfFolderString.substring(2, pdfFolderString.length())+"/"+filters.getImgName(urlOfPdf);
							news.setPagePdfLocal(routeOfPagePdf);//设置版面平pdf路径
							news.setUrlOfPdf(urlOfPdf);
							//下载版面pdf到本地
							System.out.println("下载版面pdf："+urlOfPdf+" 中......");		
							int pdfi=ucpdf.getSaveImage(urlOfPdf, pdfFolderString, filters.getImgName(urlOfPdf));
							// A negative result means the download failed; it is only printed, and
							// the local path is still stored.
							if(pdfi<0)
								System.out.println(
										"版面pdf下载不下来："+pdfi+":"+urlOfPdf+":"+pdfFolderString+":"+filters.getImgName(urlOfPdf));
						}else
						{
							news.setPagePdfLocal(null);
						}
						
						//下载该版面
						System.out.println("下载版面图片："+imgUrl+" 中......");
						int i=uc.getSaveImage(imgUrl, Folder, filters.getImgName(imgUrl));
						news.setPageImageNet(imgUrl);//设置版面网络地址
						
						if(i<0)//下载失败时提示
							System.out.println("版面图片下载不下来："+i+":"+imgUrl+":"+Folder+":"+filters.getImgName(imgUrl));
						// Same substring-based deduplication as in run, so the page image and PDF
						// are fetched once per distinct URL.
						unrepeat=unrepeat+imgUrl;//加入容器，去重
					}
				}
			}
			String noRepeatUrl="";
			int listsize=list.size();
			for(int i=0;i<listsize;i++)
			{
				LinkTag link=(LinkTag)list.elementAt(i);
				// Returns a News carrying the article URL and title, or null when the link is not
				// an article.
				News n=filters.isContentLink(link,news);					
				if(n!=null&&(!noRepeatUrl.contains(n.getWebSite())))
				{
					news.setWebSite(n.getWebSite());
					news.setTitle(n.getTitle());
					noRepeatUrl=noRepeatUrl+(n.getWebSite());
					// The cloned news is reused and overwritten for each article;
					// getContentByParser clones it again before adding article data.
					getContentByParser(news);
				}
				
			}
		} catch (ParserException e)
		{
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println("无法从此连接获取到任何信息："+e.getMessage()+":"+url);				
			// On a parse error the node is not marked downloaded by this call.
			return;
		}
		Date dateEnd = new Date(); 		
		// Runs at the end of every page call that parsed, so the stop time and flag reflect the
		// most recent page finished.
		dni.setThreadStopTime(dateEnd.toLocaleString());//标注结束时间
		dni.setFlag("downloaded");//标注为已结束
		dns.udpate(dni);//更新节点节点配置
	}

	private void getContentByParser(News newsq)
	{
		News news = null;
		try {
			news = newsq.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		// The clone carries fields from the page, so the last-image URL is reset here.
		news.setUrlOflastImage(null);//设置默认值
		urlconnector uc=new urlconnector(ecoding);
		List listOfImageNum=new ArrayList();
		int imgSum=0;
		String Folder=dni.getNewspaperconfig().getImageLujingMoban().replace("{date}", dni.getNewsDate());
		Folder=Folder.replace("{pageNum}", news.getPageNum());
		// Uses the part of the article URL after its last slash as the folder name, then strips
		// characters that are not allowed in file names.
		Folder=Folder.replace("{webSite}", news.getWebSite().substring(news.getWebSite().lastIndexOf("/")+1, news.getWebSite().length()));//去除image下载目录命名中不合规则的字符，
		Folder=Folder
				.replaceAll("\\?", "")
				.replaceAll("\\*","")
				.replaceAll(">", "")
				.replaceAll("<", "")
				.replaceAll("\\|", "")
				.replaceAll("\\\"", "");
		Folder=routerProcesser(Folder);
		// Article images go to a "/jt/" folder instead of the page-image folder.
		Folder=Folder.replace("/imagepage/", "/jt/");
		news.setImageLocal("");//设置默认值
		NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class); // 得到节点过滤器
		try
		{
			Parser parser=new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(ecoding);
			// Parses the whole article once so the lexer's page text is available to build the
			// Page below.
			parser.extractAllNodesThatMatch(imgFilter); // 提取IMG类型的节点
			Page p=new Page();
			p.setBasePageUrl(parser.getURL(),ecoding);
			// Backslashes become forward slashes before the filters and the image search read the
			// text.
			p.setPageStream(parser.getLexer().getPage().getText().replace("\\", "/"));
			ImgFilter lf = new ImgFilter();
			List list=lf.getAllNoNullLink(p);
			int listsize=list.size(); // 连接总数
			String sameUrlofImage="";//清除相同图片用
			DeleteWaste dw=new DeleteWaste();
			news.setAuthor(filters.getAuthor(p.getPageStream()));//获取作者
			// The subtitle is joined to the title with four spaces, even when it is empty.
			news.setTitle(news.getTitle()+"    "+filters.getFuTitle(p.getPageStream()));
			String newsText=filters.getNewsText2(p.getPageStream(), listOfImageNum);//获取新闻正文	
			String imgUrl;
			for(int i=0;i<listsize;i++)
			{			
				TagImg imglink=(TagImg)list.get(i);
				imgUrl=filters.isContentImage(imglink);//获取图片连接				
				// An image is skipped if it matches the page image or was already seen in this
				// article.
				if(imgUrl!=null&&!filters.isSame(news.getPageImageLocal(),imgUrl)&&(!sameUrlofImage.contains(imgUrl)))//图片本地地址不能和版面地址一样
				{									
					sameUrlofImage=(sameUrlofImage+imgUrl);
					int re=uc.getSaveImage(imgUrl, Folder, filters.getImgName(imgUrl));
					// Zero is treated like failure, so only a positive result adds the image and
					// updates the text.
					if(re>0)//表示图片可以被下载且不为0
					{
						// The first two characters are dropped, as for page paths, to form the
						// stored relative path.
						String imgLocal=(Folder+"/"+filters.getImgName(imgUrl)).substring(2);//获取图片本地路径
						newsText=dw.ReplaceImageName(newsText, imgLocal);//去除text中图片标签...
						news.addImageLocal(imgLocal);//添加本地新闻图片路径
						news.addImageNet(imgUrl);//添加网络新闻图片路径
						news.setUrlOflastImage(imgUrl);//设置最后一个图片地址
						imgSum++;
					}
				}
			}
			news.setNewsImageNum(String.valueOf(imgSum));//设置图片数量
			news.addNewsText(dw.DeleteScript2(newsText));
			if(newsText.equals("")||newsText==null||newsText.trim().equals(""))
			{
				String msg ="获取新闻正文未成功，新闻正文为空："+news.getWebSite();
				dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);
				System.out.println(msg);
			}
		} catch (ParserException e) 
		{
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+news.getWebSite());
			System.out.println("从此连接获取新闻正文错误："+e.getMessage()+news.getWebSite());
			return;
		}	
		// Articles whose text is exactly "广告" or blank are discarded without saving.
		if(news.getNewsText().trim().equals("广告")||news.getNewsText().trim().equals("")||news.getNewsText().trim()==null)//如果有广告，则不要这个新闻,或者新闻为空
		{
			return;
		}
		try
		{
			String dateString=news.getDate().trim().replace("/", "").replace("-", "");
			// A date such as yyyy-MM-dd becomes yyyyMMdd and then yyyy/MM/dd. A shorter value
			// throws here and falls into the catch below.
			dateString=dateString.substring(0, 4)+"/"+dateString.substring(4,6)+"/"+dateString.substring(6,8);
			news.setDate(dateString);
			news.Convert();
			
			// Any exception from conversion or save is reported as a duplicate row.
			dis.save(news, dni.getNewspaperconfig().getTableName().trim());
		

		}catch (Exception e) 
		{
			e.printStackTrace();
			System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库...");
			
		}
		
		
	}
	
	/**
	 * 去除路径中的“第”“版”字；若结果为空，则用当前时间戳代替“第”
	 */
	private String routerProcesser(String url)
	{
		// Removes every "第" and "版". Only when nothing is left, for example an input of "第版", is
		// "第" replaced by the current milliseconds, giving a name made of digits.
		String router=url.replace("第", "").replace("版", "");
		if(router!=null&&router.length()>0)
		{
			return router;
		}else 
		{
			String timeStamp=String.valueOf(System.currentTimeMillis());
			String rou=(url.replace("第", timeStamp).replace("版", ""));
			return rou;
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
		// Names this downloader "newspaper:date" through the inherited setName, so it is set
		// whenever a node is assigned.
		setName(dni.getNewspapername()+":"+dni.getNewsDate());//修改当前线程的命名
	}
}

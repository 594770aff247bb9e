/*
 * Downloads one newspaper issue for the node's date with htmlparser, going from the front page to
 * each page (版面) and then to each article. run() fills the front-page URL template with the date,
 * detects the page encoding and walks its links; each link the filters accept as a page link goes
 * to getListOfContent. That method saves the page image and pdf and passes each new article link
 * to getContentByParser. getContentByParser extracts the text, author, subtitle and images,
 * rewrites image references to local paths and stores the News. The detected encoding lives in a
 * field that run() sets before any parser reads it.
 */
package com.meldator.NewsGetter;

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

/**
 *         正式下载类。
 *         获取该版下文章的链接；
 *         获取该版面版图的链接；
 *         获取该版面pdf文件的链接；
 */

public class InfoDowloader_pagePdf extends InterfaceOfInfoDowloader
{
	/**
	 * Starts as utf-8 but run() overwrites it with the detected encoding, and every later parser
	 * in this object uses that value.
	 */
	private String ecoding="utf-8";// 页面的编码
	/**
	 * Decides which links and images belong to a page or an article; its newspaper config is set
	 * at the start of run().
	 */
	private zhaoFilters filters;// 过滤器
	private Tools tools=new Tools();// 解析器

	public InfoDowloader_pagePdf()
	{
		filters=new zhaoFilters();
	}

	/**
	 * 起始构造报纸的首先页面和新闻页面的url
	 */
	public void run()
	{
		// Must come before any filters call, because the filter rules read this config.
		filters.setNc(dni.getNewspaperconfig());

		Date date=new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni); // update FLAG

		// The {linkdate} placeholder in the configured front-page URL is replaced by the node's
		// news date.
		String url= dni.getNewspaperconfig().getPageUrlfront().
				replace("{linkdate}", dni.getNewsDate());
		System.out.println("将要下载："+url);

		DetectEcoding de=new DetectEcoding();
		de.setUrl(url);
		ecoding=de.getEcoding();
		dni.setEcoding(ecoding);// 设置一下编码的编码

		try
		{
			Parser parser=new Parser();
			parser.setURL(url);
			parser.setEncoding(ecoding);// 设置编码

			NodeList nodeList=tools.getLinkTagsByParser(parser);
			int nodeListsize=nodeList.size();
			// Holds every accepted page link joined into one string; the contains test is a
			// substring match, so a link contained in an earlier accepted link is skipped too.
			String noRepeatUrl="";
			PageNode pn=new PageNode();
			News news=new News();
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());
			
			for (int i=0;i < nodeListsize;i++)
			{
				Node tag=nodeList.elementAt(i);
				LinkTag link=(LinkTag) tag;

				if ((!noRepeatUrl.contains(link.getLink())))
				{
					Node tagPdf=null;
					try
					{
						// The link after the current one is passed with it, since isNodeLink takes
						// both; on the last link the lookup fails and the catch supplies the
						// current link.
						tagPdf=nodeList.elementAt(i + 1);
					}
					catch (Exception e)
					{
						tagPdf=link; // 取不到下一个链接时用当前链接代替。
					}
					// 获取该版的链接
					pn=filters.isNodeLink(link,(LinkTag) tagPdf);

					// A null result means the link is not a page link and is ignored.
					if (pn != null)
					{
						// The same News is reused for every page; getListOfContent clones it, so
						// each page's name and number are copied before the next page overwrites
						// them.
						news.setNewsPageName(pn.getPageName());
						news.setPageNum(pn.getPageNum());
						getListOfContent(pn.getUrl(),news,pn.getPdfurl());
						noRepeatUrl+=link.getLink();
					}// if
				}// if
			}// for
			
		}// try
		catch (ParserException e)
		{
			// Failures are appended to the download log with a '#' separator, and the method
			// returns before any further page is handled.
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println(url+":页面不存在"+":"+e.getMessage());
			return;
		}
	}

	/**
	 * 根据传入的版面url，构建该版面的新闻列表，并对版面的新闻进行
	 * 下载。
	 * 
	 * @param url 版面的链接
	 * @param news1 部分已经设置了的News类
	 * @param urlOfPdf 版面pdf的链接
	 */
	@SuppressWarnings("unchecked")
	private void getListOfContent(String url, News news1,String urlOfPdf)
	{
		// Works on a clone so article fields set below do not change the template passed in from
		// run().
		News news=null;
		try
		{
			news=news1.clone();
		}
		catch (CloneNotSupportedException e1)
		{
			e1.printStackTrace();
		}

		urlconnector uc=new urlconnector();
		urlconnector ucpdf=new urlconnector();
		// The "{pageNum}/{webSite}" part of the image path template collapses to the page number,
		// so page images go into one folder per page.
		String Folder=dni.getNewspaperconfig().getImageLujingMoban();
		Folder=Folder.replace("{date}",dni.getNewsDate()).
				replace("{pageNum}/{webSite}",news.getPageNum());
		Folder=routerProcesser(Folder);
		String routeOfPageImage="";
		String routeOfPagePdf="";
		String pdfFolderString="";

		Parser parser=new Parser();
		try
		{
			parser.setURL(url);
			parser.setEncoding(ecoding);

			NodeList imglist=tools.getImageTagByParser(parser);

			// 获取pdf地址
			NodeList list=tools.getLinkTagsByParser(parser);
			// The first link whose text contains ".pdf" replaces the pdf URL found in run();
			// without one, that earlier value stays.
			for (int k=0;k < list.size();k++)
			{
				LinkTag lt=(LinkTag) list.elementAt(k);
				if (lt.getText().contains(".pdf"))
				{
					urlOfPdf=lt.getLink();
					break;
				}
			}

			int imglistsize=imglist.size();
			String unrepeat="";
			for (int j=0;j < imglistsize;j++)
			{
				Node tag=imglist.elementAt(j);
				if (tag instanceof ImageTag)
				{
					ImageTag it=(ImageTag) tag;

					String imgUrl=filters.isPageImage(it);

					if (imgUrl != null && !unrepeat.contains(imgUrl))
					{
						// store the page image url and the page pdf url
						routeOfPageImage=Folder.substring(2,Folder.length())+"/"+
								filters.getImgName(imgUrl);
						news.setPageImageLocal(routeOfPageImage);

						if (urlOfPdf!=null)
						{
							// The pdf goes to a sibling folder where "/imagepage/" is replaced by
							// "/bzpdf/".
							pdfFolderString=Folder.replace("/imagepage/","/bzpdf/");
							routeOfPagePdf=pdfFolderString.substring(2,pdfFolderString.length())+
								"/"+filters.getImgName(urlOfPdf);
							news.setPagePdfLocal(routeOfPagePdf);
							news.setUrlOfPdf(urlOfPdf);

							// 保存版面上的那张pdf文件
							System.out.println("下载版面pdf："+urlOfPdf+" 中......");
							int pdfi=ucpdf.getSaveImage(urlOfPdf,pdfFolderString,
									filters.getImgName(urlOfPdf));
							// A negative return from getSaveImage is treated as a failed download
							// and is only printed.
							if (pdfi < 0)
							{
								System.out.println("版面pdf下载不下来："+pdfi+":"+urlOfPdf+":"+
										pdfFolderString+":"+filters.getImgName(urlOfPdf));
							}
						}
						else
						{
							news.setPagePdfLocal(null);
						}
						// 保存版面上的那张图片
						System.out.println("下载版面图片："+imgUrl+" 中......");
						int i=uc.getSaveImage(imgUrl,Folder,
							filters.getImgName(imgUrl));

						news.setPageImageNet(imgUrl);

						// 打印错误信息
						if (i < 0)
						{
							System.out.println("版面图片下载不下来："+i+":"+
								imgUrl+":"+Folder+":"+filters.getImgName(imgUrl));
						}
						// Saved image URLs are joined into one string, and later images are
						// skipped by a substring test against it.
						unrepeat+=imgUrl;
					}

				}
			}// 获取大图链接

			// Article links are deduplicated by website URL; each new one fills the page-level
			// News, which getContentByParser then clones.
			String noRepeatUrl="";
			int listsize=list.size();
			for (int i=0;i < listsize;i++)
			{
				LinkTag link=(LinkTag) list.elementAt(i);
				News n=filters.isContentLink(link,news);
				if (n == null)
				{
					continue;
				}
				if (!noRepeatUrl.contains(n.getWebSite()))
				{
					news.setWebSite(n.getWebSite());
					news.setTitle(n.getTitle());
					noRepeatUrl+=n.getWebSite();

					// 获取内容,传入装载好的News对象
					getContentByParser(news);
				}
			}// for 获取小链接
		}// try
		catch (ParserException e)
		{
			dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println("无法从此连接获取到任何信息："+e.getMessage()+":"+url);
			return;
		}

		// 下载结束之后设置状态为下载完成
		Date dateEnd=new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni); // update FLAG
	}

	/**
	 * 传入装载好的News对象，进行新闻
	 * 正式内容的提取和下载
	 * 
	 */
	private void getContentByParser(News newsq)
	{
		News news=null;
		try
		{
			news=newsq.clone();
		}
		catch (CloneNotSupportedException e1)
		{
			e1.printStackTrace();
		}
		// Cleared so that only images saved for this article set the last-image URL.
		news.setUrlOflastImage(null);

		urlconnector uc=new urlconnector(ecoding);
		List listOfImageNum=new ArrayList();
		int imgSum=0;

		String Folder=dni.getNewspaperconfig().getImageLujingMoban().replace("{date}",dni.getNewsDate());
		Folder=Folder.replace("{pageNum}",news.getPageNum());
		// {webSite} becomes the last path segment of the article URL, e.g. ".../content_12.htm"
		// gives "content_12.htm".
		Folder=Folder.replace("{webSite}",news.getWebSite().substring(news.getWebSite().lastIndexOf("/") + 1,news.getWebSite().length()));

		// Removes ? * > < | and " from the path, characters Windows does not allow in file names.
		Folder=Folder.replaceAll("\\?","").replaceAll("\\*","").replaceAll(">","").
				replaceAll("<","").replaceAll("\\|","").replaceAll("\\\"","");
		Folder=routerProcesser(Folder);

		// Article images go into a "/jt/" folder instead of the page-image folder.
		Folder=Folder.replace("/imagepage/","/jt/");

		String NewsText=""; // 新闻正文
		news.setImageLocal(""); // 小图片列表

		/*
		 * 使用解析器进行正文解析
		 */
		NodeClassFilter imgFilter=new NodeClassFilter(
				ImageTag.class);
		try
		{
			Parser parser=new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(ecoding);

			// Reads the whole document once, so the lexer's page holds its full text when it is
			// taken below.
			parser.extractAllNodesThatMatch(imgFilter);

			Page p=new Page();
			p.setBasePageUrl(parser.getURL(),ecoding);

			p.setPageStream(parser.getLexer().getPage().getText()); // 正式内容赋值

			ImgFilter lf=new ImgFilter();
			List list=lf.getAllNoNullLink(p);

			int listsize=list.size();
			int i=0;
			String sameUrlofImage="";// 一条新闻不能存在两张相同的图片连接
			DeleteWaste dw=new DeleteWaste();
			news.setAuthor(filters.getAuthor(p.getPageStream()));
			news.setTitle(news.getTitle()+"    "+filters.getFuTitle(p.getPageStream()));
			
			NewsText=filters.getNewsText2(p.getPageStream(),listOfImageNum);
			while (i < listsize)
			{
				TagImg imglink=((TagImg) list.get(i));

				String imgUrl=filters.isContentImage(imglink);

				// Skips images the filters report as the page image, as well as URLs already saved
				// for this article.
				if ((imgUrl != null) &&
						(!filters.isSame(news.getPageImageLocal(),imgUrl))
						&& !sameUrlofImage.contains(imgUrl))
				{
					// 保存图片
					sameUrlofImage+=imgUrl;
					int re=uc.getSaveImage(imgUrl,Folder,
							filters.getImgName(imgUrl));

					/*
					 * 图片下载保存成功后 1.文章中图片地址替换为本地 2.将图片地址添加到News的imglist中。
					 */
					if (re > 0)
					{
						// 文章中图片地址替换为本地
						String imgLocal=(Folder + "/" + filters.getImgName(imgUrl)).substring(2);
						NewsText=dw.ReplaceImageName(NewsText,imgLocal);

						// 将网络地址和本地地址装入list
						news.addImageLocal(imgLocal);

						news.addImageNet(imgUrl);
						news.setUrlOflastImage(imgUrl);
						imgSum++;
					}
				}

				i++;
			}
			// Records how many images were actually saved, not how many were found.
			news.setNewsImageNum(String.valueOf(imgSum));

			news.addNewsText(dw.DeleteScript2(NewsText));
			
			if (NewsText.trim().equals("")||NewsText==null)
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

		// Articles whose text is empty or only "广告" (advertisement) are not stored.
		if (news.getNewsText().trim().equals("广告")
				|| news.getNewsText().trim().equals(""))
		{
			// 如果新闻内容是空的话就直接让它返回。
			return;
		}

		// 插入数据库
		try
		{
			// Keeps only the digits of the date and regroups the first eight as yyyy/MM/dd, so
			// "yyyy-MM-dd" becomes "yyyy/MM/dd"; fewer than eight characters throws and is caught
			// below.
			String dateString=news.getDate().trim().replace("/","").replace("-","");
			dateString=dateString.substring(0,4)+"/"+
					dateString.substring(4,6)+
					"/"+dateString.substring(6,8);
			news.setDate(dateString);

			news.Convert();// 生成识别码
			dis.save(news,dni.getNewspaperconfig().getTableName().trim());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库...");
		}
	}// getrecontentbyjava

	/**
	 * 获取抓取信息，get
	 */
	public DownloadNodeImpl getDni()
	{
		return dni;
	}

	/**
	 * 设置抓取信息,set
	 * 
	 * @param dni
	 */
	public void setDni(DownloadNodeImpl dni)
	{
		this.dni=dni;
		// Also sets the name from the newspaper name and news date.
		setName(dni.getNewspapername()+":"+dni.getNewsDate());
	}

	/**
	 * 将一个地址中的中文“第”、“版”字去掉，返回
	 * 
	 */
	private String routerProcesser(String url)
	{
		// replace never returns null, so the else branch runs only when stripping leaves an empty
		// string; then "第" is replaced with the current millisecond time so the result is not
		// empty.
		String router=url.replace("第","").replace("版","");

		if (router != null && router.length() > 0)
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
}

/*
 * Downloads one newspaper edition for a configured date and stores each article. run fills the
 * date into the layout page URL, finds page links and hands each page to getListOfContent. That
 * method saves the page image and optional PDF, then passes each article link to
 * getContentByParser, which saves inline images, extracts author, subtitle and body, and writes
 * the record to the configured table. A News template flows down this chain, and each level works
 * on a clone of the template it receives. The detected encoding and the site rules in filters are
 * shared by all three steps, and every local path is checked with staysInside against the
 * template's fixed prefix before anything is written.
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

import java.io.File;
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
 * 此过程下载新闻，并且保存新闻
 */
public class BT_003Downloader extends InterfaceOfInfoDowloader
{
	/**
	 * Charset used by every parser and connector; run replaces the default with the encoding
	 * detected from the layout page and also stores it on dni.
	 */
	private String ecoding = "utf-8";
	private Tools tools=new Tools();
	/**
	 * Site-specific rules for links, images, author, subtitle and body; created empty and given
	 * the newspaper config at the start of run, before any other use.
	 */
	private BT_003DownloaderzhaoFilters filters;
	public BT_003Downloader()
	{
		filters = new BT_003DownloaderzhaoFilters();		
	}

	/**
	 * Marks the task as downloading and persists that state before any network work, then walks
	 * the layout page's links. A parser error on the layout page is appended to the download log
	 * and ends the run without changing the flag.
	 */
	public void run()
	{
		filters.setNc(dni.getNewspaperconfig());
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// 一开始就经日期进行替换
		String url = dni.getNewspaperconfig().getPageUrlfront();
		// Dashes and slashes are dropped from the date before substitution, so a date of
		// 2015-03-08 fills {linkdate} as 20150308.
		url = url.replace("{linkdate}", dni.getNewsDate().replace("-", "").replace("/", ""));
		System.out.println("将要下载：" + url);
		
		// The charset is detected once here and reused for the layout page and for every page and
		// article fetched afterwards.
		DetectEcoding de=new DetectEcoding();
		de.setUrl(url);
		ecoding=de.getEcoding();
		dni.setEcoding(ecoding);

		// 联合页面,目录显示页面链接，
		try
		{
			Parser parser = new Parser();
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList nodeList = tools.getLinkTagsByParser(parser);
			int nodeListsize = nodeList.size();
			// Links already handled are concatenated here, and the check below is a substring test
			// on this string, so a link contained in an earlier one is also skipped.
			String noRepeatUrl = "";
			PageNode pn = new PageNode();
			// Shared template for all pages: only page name and number change per page, and
			// getListOfContent clones it.
			News news = new News();
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());
			for (int i = 0; i < nodeListsize; i++)
			{
				Node tag = nodeList.elementAt(i);
				LinkTag link = (LinkTag) tag;
				// 如果链接中包含了此网页链接的新闻，就不在这里处理
					if (noRepeatUrl.contains(link.getLink()))
					{
						continue;
					}
				Node tagPdf = null;
				// Each link is paired with the next node as its PDF candidate; if reading that
				// node throws, the link is paired with itself.
				try
				{
					tagPdf = (Node) nodeList.elementAt(i + 1);
				} catch (Exception e)
				{
					tagPdf = (Node) link;
				}
				// A non-null PageNode carries the page name, number, page URL and optional PDF
				// URL.
				pn = filters.isNodeLink(link, (LinkTag) tagPdf);
				if (pn != null)
				{
					news.setNewsPageName(pn.getPageName());
					news.setPageNum(pn.getPageNum());
					getListOfContent(pn.getUrl(), news,pn.getPdfurl());
					noRepeatUrl += link.getLink();
				} // end if
			}// end for
		} catch (ParserException e)
		{
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage() + url);
			System.out.println(url + ":页面不存在" + ":" + e.getMessage());
			return;
		}// end try
	}// end run

	/**
	 * Handles one page: saves its page image and, when urlOfPdf is not null, its PDF, then
	 * processes each distinct article link. Afterwards it records the stop time, sets the flag to
	 * downloaded and persists dni. This happens once for each page that parses without error; a
	 * parser error is logged and returns before it.
	 */
	private void getListOfContent(String url, News newsTemplate,String urlOfPdf)
	{

		News news = null;
		try
		{
			news = (News) newsTemplate.clone();
		} catch (CloneNotSupportedException e1)
		{
			e1.printStackTrace();
		}
		urlconnector uc = new urlconnector();
		urlconnector ucpdf = new urlconnector();
		// 页面存储模版
		String Folder = dni.getNewspaperconfig().getImageLujingMoban();
		// The fixed prefix before the first placeholder is the root that every generated folder
		// must stay under.
		String baseFolder = baseFolderOf(Folder);
		// {date}与{pageNum}/{webSite}进行替换
		Folder = Folder.replace("{date}", dni.getNewsDate()).replace("{pageNum}/{webSite}", news.getPageNum());
		Folder=routerProcesser(Folder);
		// A folder that resolves outside the base, for example through .. in the page number, is
		// logged and the page is skipped.
		if (!staysInside(baseFolder, Folder))
		{
			String msg = "存储路径超出目录：" + Folder + ":" + url;
			dni.setDownloadlog(dni.getDownloadlog() + "#" + msg);
			System.out.println(msg);
			return;
		}
			String routeOfPageImage = "";
		String routeOfPagePdf = "";
		String pdfFolderString = "";
		// 利用httparser处理
		Parser parser = new Parser();
		try
		{
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList imglist = tools.getImageTagByParser(parser);
			NodeList list = tools.getLinkTagsByParser(parser);
			// 下载版面图片
			int imglistsize = imglist.size();
			String unrepeat = "";
			for (int j = 0; j < imglistsize; j++)
			{
				Node tag = imglist.elementAt(j);
				if (tag instanceof ImageTag)
				{
					ImageTag it = (ImageTag) tag;
					String imgUrl = filters.isPageImage(it);
					if (imgUrl != null)
					{
						if (unrepeat.contains(imgUrl))
						{
							continue;
						}
						// The first two characters of the folder are dropped for the stored
						// relative path, so ./img/3 becomes img/3.
						routeOfPageImage = Folder.substring(2, Folder.length()) + "/" + filters.getImgName(imgUrl);
						news.setPageImageLocal(routeOfPageImage);
						// 此版面有pdf
						if(urlOfPdf!=null)
						{
							// PDFs go to a sibling tree in which the /imagepage/ segment is
							// replaced by /bzpdf/.
							pdfFolderString=Folder.replace("/imagepage/", "/bzpdf/");
							routeOfPagePdf = pdfFolderString.substring(2, pdfFolderString.length())+ "/" + filters.getImgName(urlOfPdf);
							news.setPagePdfLocal(routeOfPagePdf);
							news.setUrlOfPdf(urlOfPdf);
							System.out.println("下载版面pdf："+urlOfPdf+" 中......");
							// The file name is checked against its folder too; a name that leaves
							// it gives -1 without a download, which is only printed.
							int pdfi = staysInside(pdfFolderString, pdfFolderString + "/" + filters.getImgName(urlOfPdf))
									? ucpdf.getSaveImage(urlOfPdf, pdfFolderString, filters.getImgName(urlOfPdf)) : -1;
							if(pdfi<0)
							{
								System.out.println("版面pdf下载不下来："+pdfi+":"+urlOfPdf+":"+pdfFolderString+":"+filters.getImgName(urlOfPdf));
							}
						}
						else
						{
							news.setPagePdfLocal(null);
						}
						System.out.println("下载版面图片："+imgUrl+" 中......");
						int i = staysInside(Folder, Folder + "/" + filters.getImgName(imgUrl))
								? uc.getSaveImage(imgUrl, Folder, filters.getImgName(imgUrl)) : -1;
						// The remote image URL is recorded on the news even when the download
						// failed.
						news.setPageImageNet(imgUrl);
						if (i < 0)
						{
							System.out.println("版面图片下载不下来："+i+":"+imgUrl+":"+Folder+":"+filters.getImgName(imgUrl));
						}
						unrepeat += imgUrl;
					} // end if isPageImage
				}
			}

			// 在此进行有关的新闻标题而不是图片获取以及入库处理
			String noRepeatUrl = "";
			int listsize = list.size();
			for (int i = 0; i < listsize; i++)
			{
				LinkTag link = (LinkTag) list.elementAt(i);
				// A non-null result holds the article URL and title; links that are not articles
				// give null.
				News n = filters.isContentLink(link, news);
				if (n != null)
				{
					// 如果已经存在，就不再处理
						if (noRepeatUrl.contains(n.getWebSite()))
						{
							continue;
						}
					news.setWebSite(n.getWebSite());
					news.setTitle(n.getTitle());
					noRepeatUrl += n.getWebSite();
					// The same page clone is reused for every article, with web site and title
					// overwritten before each call.
					getContentByParser(news);

				} // end if
			} // end for
		} catch (ParserException e)
		{
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage() + url);
			System.out.println("无法从此连接获取到任何信息：" + e.getMessage() + ":" + url);
			return;
		} // end try

		// 设置处理线程结束时间，以及修改线程状态
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
	/**
	 * Handles one article: builds its image folder, downloads inline images, extracts author,
	 * subtitle and body, and saves the record unless the body is empty or reads 广告.
	 */
	private void getContentByParser(News newsSource)
	{
		News news = null;
		try
		{
			news = (News) newsSource.clone();
		} catch (CloneNotSupportedException e1)
		{
			e1.printStackTrace();
		}
		// Cleared so the clone carries no last-image URL over from the template.
		news.setUrlOflastImage(null);
		urlconnector uc = new urlconnector(ecoding);
		List listOfImageNum = new ArrayList();
		int imgSum = 0;
		// 页面存储模版
		String Folder = dni.getNewspaperconfig().getImageLujingMoban();
		String baseFolder = baseFolderOf(Folder);
		// {date}/{pageNum}/{webSite}进行替换
		Folder = Folder.replace("{date}", dni.getNewsDate());
		Folder = Folder.replace("{pageNum}", news.getPageNum());
		Folder = Folder.replace("{webSite}",
				news.getWebSite().substring(news.getWebSite().lastIndexOf("/") + 1, news.getWebSite().length()));
		// Removes ? * > < | and the double quote, which Windows does not allow in file names.
		Folder = Folder.replaceAll("\\?", "");
		Folder = Folder.replaceAll("\\*", "");
		Folder = Folder.replaceAll(">", "");
		Folder = Folder.replaceAll("<", "");
		Folder = Folder.replaceAll("\\|", "");
		Folder = Folder.replaceAll("\\\"", "");
		Folder=routerProcesser(Folder);
		if (!staysInside(baseFolder, Folder))
		{
			String msg = "存储路径超出目录：" + Folder + ":" + news.getWebSite();
			dni.setDownloadlog(dni.getDownloadlog() + "#" + msg);
			System.out.println(msg);
			return;
		}
		// Containment is checked on the imagepage path; article images are then stored under a
		// /jt/ sibling of it.
		Folder=Folder.replace("/imagepage/", "/jt/");
		news.setImageLocal("");
		NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);
		try
		{
			Parser parser = new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(ecoding);
			// 得到页面所有节点，
			parser.extractAllNodesThatMatch(imgFilter);
			Page p = new Page();
			p.setBasePageUrl(parser.getURL(), ecoding);
			p.setPageStream(parser.getLexer().getPage().getText());
			ImgFilter lf = new ImgFilter();
			List list = lf.getAllNoNullLink(p);

			int listsize = list.size();
			String sameUrlofImage = "";
			// 图片或者其他标签的删除
			DeleteWaste dw = new DeleteWaste();
			news.setAuthor(filters.getAuthor(p.getPageStream()));
			// The subtitle is appended to the title after four spaces.
			news.setTitle(news.getTitle() + "    " + filters.getFuTitle(p.getPageStream()));

			// 获得新闻正文
			String newsText = filters.getNewsText2(p.getPageStream(), listOfImageNum);

			for (int i = 0; i < listsize; i++)
			{
				TagImg imglink = (TagImg) list.get(i);
				String imgUrl = filters.isContentImage(imglink);
				if (imgUrl != null)
				{
					// Images that filters.isSame matches against the stored page image path are
					// skipped, as are URLs already in sameUrlofImage.
					if (filters.isSame(news.getPageImageLocal(), imgUrl))
					{
						continue;
					}
					if (sameUrlofImage.contains(imgUrl))
					{
						continue;
					}
					sameUrlofImage += imgUrl;

					int re = staysInside(Folder, Folder + "/" + filters.getImgName(imgUrl))
							? uc.getSaveImage(imgUrl, Folder, filters.getImgName(imgUrl)) : -1;
					// Only a positive result rewrites the image reference in the body and counts
					// toward imgSum.
					if (re > 0)
					{
						String imgLocal = (Folder + "/" + filters.getImgName(imgUrl)).substring(2);
						newsText = dw.ReplaceImageName(newsText, imgLocal);
						news.addImageLocal(imgLocal);
						news.addImageNet(imgUrl);
						news.setUrlOflastImage(imgUrl);
						imgSum++;
					}
				} // end if imgUrl!=null
			} // end for
			news.setNewsImageNum(String.valueOf(imgSum));

			// The body is stored after DeleteScript2; the empty check below looks at the text
			// before that step.
			news.addNewsText(dw.DeleteScript2(newsText));
			if (newsText.trim().equals("") || newsText == null)
			{
				String msg="获取新闻正文未成功，新闻正文为空：" + news.getWebSite();
				dni.setDownloadlog(dni.getDownloadlog() + "#" + msg);
				System.out.println(msg);
			}
		} catch (ParserException e)
		{
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage() + news.getWebSite());
			System.out.println("从此连接获取新闻正文错误：" + e.getMessage() + news.getWebSite());
			return;
		} // end try

		// 进行数据库的存储
		if (news.getNewsText().trim().equals("广告") || news.getNewsText().trim().equals("")
				|| news.getNewsText().trim() == null)
		{

		} else
		{
			try
			{
				// 日期转化为yyyy/MM/dd
				String dateString = news.getDate().trim().replace("/", "").replace("-", "");
				// Separators are stripped and the first eight characters reformatted, so
				// 2015-03-08 becomes 20150308 and then 2015/03/08; a shorter date throws and ends
				// in the catch below.
				dateString = dateString.substring(0, 4) + "/" + dateString.substring(4, 6) + "/"
						+ dateString.substring(6, 8);
				news.setDate(dateString);
				news.Convert();
				dis.save(news, dni.getNewspaperconfig().getTableName().trim());
			} catch (Exception e)
			{
				e.printStackTrace();
				System.out.println("数据库中已经存在" + news.getWebSite() + " 不再插入数据库...");
			}
		}
	}

	public DownloadNodeImpl getDni()
	{
		return dni;
	}

	public void setDni(DownloadNodeImpl dni)
	{
		this.dni = dni;
		// The thread is named after the newspaper name and date joined by a colon.
		this.setName(dni.getNewspapername() + ":" + dni.getNewsDate());
	}
	/**
	 * Returns the template text before the first {, passed through routerProcesser, so
	 * ./data/imagepage/{date}/{pageNum} gives ./data/imagepage/; a template without placeholders
	 * is returned whole.
	 */
	private String baseFolderOf(String template)
	{
		int cut = template.indexOf('{');
		return routerProcesser(cut >= 0 ? template.substring(0, cut) : template);
	}

	/**
	 * Resolves both paths canonically, which removes . and .. segments, and accepts the target
	 * only if it equals the base or starts with the base plus a separator, so /data/img2 is not
	 * taken as inside /data/img. An IOException while resolving gives false.
	 */
	private boolean staysInside(String base, String path)
	{
		try
		{
			String basePath = new File(base).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return target.equals(basePath) || target.startsWith(prefix);
		} catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Removes every 第 and 版, so 第3版 becomes 3. If nothing is left, each 第 in the input is replaced
	 * by the current time in milliseconds and 版 is dropped, so a name made only of those
	 * characters still yields text; an empty input stays empty.
	 */
	private String routerProcesser(String url)
	{
		String router=url.replace("第", "").replace("版", "");
			if(router==null || router.length()<=0)
			{
				String millis=String.valueOf(System.currentTimeMillis());
				String rou=url.replace("第", millis).replace("版", "");
				return rou;
			}
			else
			{
				return router ;
			}
	}

}

/*
 * Downloads one newspaper issue for one date and stores its articles. run builds the index URL
 * from the node's date, detects the charset and walks the index links. Each distinct page link the
 * filters accept goes to getListOfContent, which saves the page image and PDF and passes each
 * article link to getContentByParser; that method saves article images, extracts the text and
 * writes the News to the configured table. setDni must run before run, because every method reads
 * dni, and ecoding set in run is reused by all later parsers.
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

public class BT_016Downloader extends InterfaceOfInfoDowloader
	{
		/**
		 * Starts as utf-8 but run replaces it with the detected charset, which every later Parser
		 * and the article urlconnector then use.
		 */
		private String ecoding = "utf-8";// 网页文本使用的字符集
		private BT_016DownloaderzhaoFilters filters;
		private Tools tools = new Tools();

		public BT_016Downloader()
		{
			// The filters get their newspaper config only in run (setNc), so no filter method may
			// be called before run starts.
			filters = new BT_016DownloaderzhaoFilters();
		}

		@Override
		public void run()
		{
				// 通过传递进来的每个线程，来获取将要准备下载的页面
				filters.setNc(dni.getNewspaperconfig());
			    Date date = new Date();
				// The node is marked downloading, stamped and persisted through dns before any
				// network access, so its status is visible while pages load.
				dni.setFlag("downloading");
				dni.setThreadStartTime(date.toLocaleString());
				dns.udpate(dni);
				 
				// Dashes and slashes are removed from the news date before it fills {linkdate}, so
				// a yyyy-MM-dd date becomes yyyyMMdd in the URL.
				String url = dni.getNewspaperconfig().getPageUrlfront().replace(("{linkdate}"), dni.getNewsDate().replace("-", "").replace("/", ""));
				System.out.println("将要下载：" + url);
				// 首先探测网页字符集
				DetectEcoding de = new DetectEcoding();
				de.setUrl(url);
				// The detected charset is recorded on the node and kept in the field for the page
				// and article parsers below.
				ecoding = de.getEcoding();/* 获得编码 */
				dni.setEcoding(ecoding);
				/* 解析url */
				try {
					/* 打开url连接 */
					Parser parser = new Parser();
					parser.setURL(url);
					parser.setEncoding(ecoding);
					NodeList nodeList = tools.getLinkTagsByParser(parser);
					int nodeListsize = nodeList.size();
					// Accepted page links are concatenated here; a link is skipped if its text
					// occurs anywhere in this string.
					String noRepeatUrl = "";
					PageNode pn = new PageNode();
					// Holds only newspaper name and date; each page gets its page name and number
					// set here and then works on its own clone in getListOfContent.
					News news = new News();
					news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
					news.setDate(dni.getNewsDate());
					for (int i = 0; i < nodeListsize; i++) {
						Node tag = nodeList.elementAt(i);
						LinkTag link = (LinkTag) tag;
						if (!noRepeatUrl.contains(link.getLink())) {
							// 根据过滤器获得网页版面链接，下一个链接作为pdf链接的候选
							Node tagPdf = null;
							// The following link is offered as the PDF candidate; if reading it
							// throws, the link itself is passed instead.
							try {
								tagPdf = nodeList.elementAt(i + 1);
							} catch (Exception e) {
								tagPdf = link;
							}
							pn = filters.isNodeLink(link, (LinkTag) tagPdf);
							if (pn != null) {
								// 如果找到网页链接则打开该网页链接
								news.setNewsPageName(pn.getPageName());
								news.setPageNum(pn.getPageNum());
								getListOfContent(pn.getUrl(),news,pn.getPdfurl());// 在该版面中找到所有新闻内容的链接和版面图片
								// The link is recorded only after its page has been fully
								// processed.
								noRepeatUrl = noRepeatUrl + link.getLink();
							}
						}
					}
				} catch (ParserException e1) {
					// A failed index parse is appended to the node log with a '#' separator, and
					// the node is not marked downloaded on this path.
					dni.setDownloadlog(dni.getDownloadlog()+"#"+e1.getMessage()+url);
					System.out.println(url + ":页面不存在" + ":" + e1.getMessage());
				}
		}

		private void getListOfContent(String url, News baseNews,String urlOfPdf)  {
			 
				// 初始化新闻页对象
				News news = null;
				try {
					// Working on a clone keeps per-page image and PDF fields off the base News
					// shared by all pages.
					news = baseNews.clone();
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
				urlconnector uc = new urlconnector();
				urlconnector ucpdf = new urlconnector();
				// 获取新闻版面图片保存地址
				String Folder = dni.getNewspaperconfig().getImageLujingMoban();// 获取模板
				// "{pageNum}/{webSite}" is replaced as one piece, so page images land in the
				// page-number folder, one level above the article folders.
				Folder = Folder.replace("{date}", dni.getNewsDate()).replace("{pageNum}/{webSite}", news.getPageNum());
				Folder = routerProcesser(Folder);
				// If the page number holds a ".." segment, no page image or PDF is saved for this
				// page.
				boolean folderInside = isPlainPathPart(news.getPageNum());
				// 本地版面图片相对路径
				String routeOfPageImage = "";
				String routeOfPagePdf="";
				String pdfFolderString="";
				// 先解析网页上所有的链接
				Parser parser = new Parser();
				try {
					parser.setURL(url);
					parser.setEncoding(ecoding);
					NodeList imglist = tools.getImageTagByParser(parser);
					NodeList list = tools.getLinkTagsByParser(parser);
					int imglistsize = imglist.size();
					String unrepeat = "";
					Page p = new Page();
					p.setBasePageUrl(parser.getURL(), ecoding);
					p.setPageStream(parser.getLexer().getPage().getText());
					// The incoming PDF candidate is overwritten by whatever getPdfWkq finds in
					// this page's source.
					urlOfPdf = filters.getPdfWkq(p.getPageStream(), url);
					for (int j = 0; j < imglistsize; j++) {
						Node tag = imglist.elementAt(j);
						if (tag instanceof ImageTag) {
							ImageTag it = (ImageTag) tag;
							String imgUrl = filters.isPageImage(it);
							if (imgUrl != null && !unrepeat.contains(imgUrl) && folderInside && isPlainPathPart(filters.getImgName(imgUrl))) {
								// 得到报刊版面相对路径地址
								routeOfPageImage = Folder.substring(2, Folder.length())
										+ "/" + filters.getImgName(imgUrl);
								news.setPageImageLocal(routeOfPageImage);
								//如果pdf版面的地址也不空的话
								if(urlOfPdf!=null && urlOfPdf.trim().length()>0 && isPlainPathPart(filters.getImgName(urlOfPdf))){
									//取代路径
									pdfFolderString = Folder.replace("/imagepage/", "/bzpdf/");
									routeOfPagePdf = pdfFolderString.substring(2, pdfFolderString.length())+"/" + filters.getImgName(urlOfPdf);
									news.setPagePdfLocal(routeOfPagePdf);
									//以下为添加PDF网络地址
									news.setUrlOfPdf(urlOfPdf);
									System.out.println("下载版面pdf："+urlOfPdf+" 中......");
									int pdfi = ucpdf.getSaveImage(urlOfPdf, pdfFolderString, filters.getImgName(urlOfPdf));
									// A negative result is only printed; the local and network PDF
									// paths stay set on the News.
									if(pdfi<0){System.out.println("版面pdf下载不下来："+pdfi+":"+urlOfPdf+":"+pdfFolderString+":"+filters.getImgName(urlOfPdf));}
								}else{
									// Clears any PDF path so a page without a usable PDF stores
									// none.
									news.setPagePdfLocal(null);
								}

								 // 将网页图片保存,并获得图片的本地相对地址
								System.out.println("下载版面图片：" + imgUrl + " 中......");
								int i = uc.getSaveImage(imgUrl, Folder,filters.getImgName(imgUrl));
								news.setPageImageNet(imgUrl);
								if(i<0){System.out.println("版面图片下载不下来："+i+":"+imgUrl+":"+Folder+":"+filters.getImgName(imgUrl));}
								// Downloaded image URLs are concatenated and checked by substring,
								// like the page links in run.
								unrepeat = unrepeat + imgUrl;
							}
						}
					}
					String noRepeatUrl = "";
					int listsize = list.size();
					for (int i = 0; i < listsize; i++) {
						LinkTag link = (LinkTag) list.elementAt(i);
						News n = filters.isContentLink(link, news);
						if (n != null && !noRepeatUrl.contains(n.getWebSite())) {
							// The same page News is reused for every article; getContentByParser
							// clones it, so each saved article gets its own copy.
							news.setWebSite(n.getWebSite());
							news.setTitle(n.getTitle());
							noRepeatUrl = noRepeatUrl + n.getWebSite();
							getContentByParser(news);
						}
					}
				} catch (ParserException e) {
					dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
					System.out.println("无法从此连接获取到任何信息：" + e.getMessage() + ":" + url);
					// On a parse failure the method returns before the node is stamped as
					// downloaded.
					return;
			}
		
			
			Date dateEnd = new Date();
			// This runs after each page handled, so with several pages the stop time and
			// downloaded flag are written again for each one.
			dni.setThreadStopTime(dateEnd.toLocaleString());
			dni.setFlag("downloaded");
			dns.udpate(dni);
		}

		private void getContentByParser(News newsSource)
		{
			/* 初始化新闻页对象 */
			News news = null;
			try {
				news = newsSource.clone();
			} catch (CloneNotSupportedException e1) {
				e1.printStackTrace();
			}

			// Clears the last-image URL inherited from the page copy so it only reflects this
			// article's images.
			news.setUrlOflastImage(null);
			urlconnector uc = new urlconnector(this.ecoding);
			List listOfImageNum = new ArrayList();
			int imgSum = 0;
			// 保存新闻图片的文件夹
			String Folder = dni.getNewspaperconfig().getImageLujingMoban();// 获取模板
			Folder = Folder.replace("{date}", dni.getNewsDate());// 将路径模板中日期替换为下载日期
			Folder = Folder.replace("{pageNum}", news.getPageNum());
			// Only the last path segment of the article URL names its image folder, e.g.
			// ".../c_12.htm" becomes "c_12.htm".
			Folder = Folder.replace("{webSite}", news.getWebSite().substring(news.getWebSite().lastIndexOf("/") + 1, news.getWebSite().length()));
			// Removes ? * > < | and double quotes, which cannot appear in file names on some file
			// systems.
			Folder = Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(">","").replaceAll("<","").replaceAll("\\|","").replaceAll("\\\"","");// 特殊字符过滤
			Folder = routerProcesser(Folder);
			// Article images are kept under "/jt/" instead of the page-image "/imagepage/" folder.
			Folder = Folder.replace("/imagepage/", "/jt/");
			boolean folderInside = isPlainPathPart(news.getPageNum())
					&& isPlainPathPart(news.getWebSite().substring(news.getWebSite().lastIndexOf("/") + 1, news.getWebSite().length()));
			/* 新闻图片相对路径地址 */
			news.setImageLocal("");
			/* 下面创建过滤器的目的是找出网页中所有的图片 */
			NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);
			/* 开始解析网页 */
			try {
				/* 初始化解析对象 */
				Parser parser = new Parser();
				parser.setURL(news.getWebSite());
				parser.setEncoding(ecoding);
				// Parsing the whole document first makes the lexer's page hold the full source,
				// which is then read as text.
				parser.extractAllNodesThatMatch(imgFilter);
				/* 通过改造Page对象才能在本类中返回这个网页的源代码 */
				com.zhao.cx.htmlparser.Tag.Page p = new Page();
				p.setBasePageUrl(parser.getURL(), this.ecoding);
				p.setPageStream(parser.getLexer().getPage().getText());
				ImgFilter lf = new ImgFilter();
				List list = lf.getAllNoNullLink(p);
				int listsize = list.size();
				String sameUrlofImage = "";
				DeleteWaste dw = new DeleteWaste();
				/* 取得新闻文本内容 */
				String newsText = this.filters.getNewsText2(p.getPageStream(), listOfImageNum);
				/* 获取新闻内容 */
				for (int i = 0; i < listsize; i++) 
				{
					/* 将页面所有链接都遍历检查，如果符合要求即是新闻内容图片链接 */
					TagImg imglink = (TagImg) list.get(i);
					/* 用新闻内容图片链接过滤器检查是否符合新闻内容图片的条件 */
					String imgUrl = this.filters.isContentImage(imglink);
					
					// Cuts from "content" up to "IMAGE", e.g. "h/a/content/b/IMAGE/p.jpg" becomes
					// "h/a/IMAGE/p.jpg"; this applies only when "IMAGE" follows "content".
					if(imgUrl != null && imgUrl.indexOf("content") >= 0 && imgUrl.indexOf("IMAGE") >= imgUrl.indexOf("content"))
					{
						// 去掉地址中从"content"到"IMAGE"之间的部分
						String imgUrlWaste = imgUrl.substring(imgUrl.indexOf("content"),imgUrl.indexOf("IMAGE"));
						imgUrl = imgUrl.replace(imgUrlWaste, "");
					}
					// Skips the page image itself, URLs already downloaded for this article, and
					// names or folders with ".." segments.
					if (imgUrl != null && !this.filters.isSame(news.getPageImageLocal(), imgUrl) && !sameUrlofImage.contains(imgUrl)
							&& folderInside && isPlainPathPart(this.filters.getImgName(imgUrl))) 
					{
						sameUrlofImage = sameUrlofImage + imgUrl;
						/* 将图片下载到指定的文件夹中 */
						int re = uc.getSaveImage(imgUrl, Folder,this.filters.getImgName(imgUrl));
						// Only a positive download result counts, so imgSum and the stored image
						// lists cover saved files only.
						if(re>0)
						{
							// 取得新闻图片相对地址并添加到新闻对象
							String imgLocal = (Folder + "/" + this.filters.getImgName(imgUrl)).substring(2);
							newsText = dw.ReplaceImageName(newsText, imgLocal);
							news.addImageLocal(imgLocal);
							news.addImageNet(imgUrl);
							news.setUrlOflastImage(imgUrl);
							imgSum++;
						}
						
					}
				}
				news.setNewsImageNum(String.valueOf(imgSum));
				news.addNewsText(dw.DeleteScript2(newsText));// 删除Script等无关信息
				// An empty text is only logged here; the check below decides whether the article
				// is saved.
				if (newsText.trim().equals("") || newsText == null) {
					String msg = "获取新闻正文未成功，新闻正文为空：" + news.getWebSite();
					dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);
					System.out.println(msg);
				}
			} catch (ParserException e) {
				dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+news.getWebSite());
				System.out.println("从此连接获取新闻正文错误：" + e.getMessage() + news.getWebSite());
				return;
			}
 
			// Articles whose text is empty or just "广告" are not saved.
			if (!news.getNewsText().trim().equals("广告") && !news.getNewsText().trim().equals("") && news.getNewsText().trim() != null) {
				try {
					/* 如果数据库中没有此新闻，将新闻对象插入数据库 */
					String dateString = news.getDate().trim().replace("/", "").replace("-", "");
					// Normalises the date to yyyy/MM/dd, e.g. "20190307" becomes "2019/03/07";
					// this needs at least eight characters after separators are removed.
					dateString = dateString.substring(0, 4) + "/" + dateString.substring(4, 6) + "/" + dateString.substring(6, 8);
					news.setDate(dateString);
					news.Convert();
					this.dis.save(news, dni.getNewspaperconfig().getTableName().trim());
				}
				catch (Exception e) {
					// Any exception in this block, including one from the date substrings, is
					// reported with the "already in database" message.
					e.printStackTrace();
					System.out.println("数据库中已经存在" + news.getWebSite() + " 不再插入数据库...");
				}
			}

		}

		@Override
		public DownloadNodeImpl getDni() {
			return dni;
		}

		/**
		 * 
		 * @param dni
		 *            要下载的对象
		 *  设置DNI对象时，同时设置每个线程的名字，便于管理控制
		 */
		@Override
		public void setDni(DownloadNodeImpl dni) { 
			// Must be called before the thread starts, since run and both helpers read dni.
			this.dni = dni;
			this.setName(dni.getNewspapername() + ":" + dni.getNewsDate());
		}

		// 检查路径片段中不含上级目录（".."）
		private boolean isPlainPathPart(String value) {
			// A null value counts as plain, so a missing page number or image name does not block
			// saving.
			if (value == null) {
				return true;
			}
			// Splits on both slash kinds; any segment made only of two or more dots after trimming
			// fails, e.g. "a/../b" fails while "a/.b" passes.
			for (String part : value.split("[/\\\\]")) {
				if (part.trim().matches("\\.{2,}")) {
					return false;
				}
			}
			return true;
		}

		// 去掉路径中的“第”“版”字样
		private String routerProcesser(String url) {
			// Removes both characters, e.g. "第03版" becomes "03".
			String router = url.replace("第","").replace("版","");
			if(router!=null&&router.length() > 0){
				return router;
			}
			// Reached only when stripping left nothing, e.g. "第版", which then becomes the current
			// millisecond time; an empty input stays empty.
			String timestamp = String.valueOf(System.currentTimeMillis());
			String rou = url.replace("第", timestamp).replace("版","");
			return rou;
		}
		
	}

/*
 * Downloads one day's edition of a newspaper configured in the download item. run builds the
 * edition's page-list URL from a template and the date, detects the encoding and hands each
 * recognised page link to getListOfContent. That method saves the page image and PDF, then passes
 * each article link to getContentByParser, which saves the article's images, rewrites its text to
 * local image paths and stores the record. All three methods share the download item, the filters
 * and the detected encoding, so setDni must run before run.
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

public class u5fb7u5ddeu65e5u62a520110321 extends InterfaceOfInfoDowloader {

	/**
	 * Decides which links, images and text count as pages, articles or content, and builds file
	 * names from URLs.
	 */
	private u5fb7u5ddeu65e5u62a520110321Filters filters;// 过滤器
	private Tools tools = new Tools();// 工具类
	/**
	 * Replaced in run by the detected encoding, which every later parser and the article image
	 * connector then use.
	 */
	private String ecoding = "utf-8";// 默认抓取页面及新闻的编码

	public u5fb7u5ddeu65e5u62a520110321() {
		filters = new u5fb7u5ddeu65e5u62a520110321Filters();
	}

	@Override
	public void run() {
		// Must happen before any filter call below, since the filters read the newspaper
		// configuration.
		filters.setNc(dni.getNewspaperconfig());// 为页面Url过滤器设置报纸配置信息

		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);// 更新下载状态

		// For example, a template ending in "{linkdate}/node.htm" with date "20110321" yields
		// ".../20110321/node.htm".
		String linkDate = dni.getNewspaperconfig().getPageUrlfront()// 获取抓取页面链接地址
				.replace("{linkdate}", dni.getNewsDate());// 设置当天的日期
		System.out.println("将要下载：" + linkDate);
		
		DetectEcoding de = new DetectEcoding();// 判断页面编码
		de.setUrl(linkDate);
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);// 设置此下载项目的编码

		try {
			/**
			 * 获取到报纸版面首页
			 */
			Parser parser = new Parser();
			parser.setURL(linkDate);
			parser.setEncoding(ecoding);
			NodeList nodeList = tools.getLinkTagsByParser(parser);// 提取当前页面的所有链接存入nodeList供后面检测链接的正确性及有效性
			int nodeListsize = nodeList.size();// 链接数
			// Seen links are joined into one string and checked with contains, so a link is
			// skipped whenever its text occurs anywhere in an earlier accepted link.
			String noRepeatUrl = ""; // 记录无重复的链接
			PageNode pn = new PageNode();// 版面
			// This one object carries page name and number into every page; getListOfContent
			// clones it before adding per-page data.
			News news = new News();// 新闻
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());// 设置报纸名称
			news.setDate(dni.getNewsDate());// 设置抓取新闻的时间
			/**
			 * 解析版面页面上的所有版面
			 */
			for (int i = 0; i < nodeListsize; i++) {
				Node tag = nodeList.elementAt(i);
				LinkTag link = (LinkTag) tag;
				if (!noRepeatUrl.contains(link.getLink())) {
					Node tagPdf = null;// 获取到此链接的前面一个
					/**
					 * 可能会抛出数组越界，加try..cache来处理
					 */
					try {
						// At i = 0 there is no previous node, so the catch passes the link itself
						// as its own predecessor.
						tagPdf = nodeList.elementAt(i - 1);
					} catch (Exception e) {
						tagPdf = (LinkTag) tag;
					}
					// Returns null for links that are not edition pages; otherwise the page holds
					// name, number, URL and PDF URL.
					pn = filters.isNodeLink(link, (LinkTag) tagPdf);
					if (pn != null) {
						news.setNewsPageName(pn.getPageName());// 获得版面名称
						news.setPageNum(pn.getPageNum());// 获得版面号
						getListOfContent(pn.getUrl(), news,pn.getPdfurl());// 获取当前版面上的新闻
						// Only accepted page links are recorded, so a rejected link can be tested
						// again if it reappears.
						noRepeatUrl = noRepeatUrl + link.getLink();// 加入记录重复链接的字符串中
					}
				}
			}

		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage() + linkDate);// 记录抛出的异常日志
			System.out.println(linkDate + ":页面不存在" + ":" + e.getMessage());
		}
	}

	@Override
	public DownloadNodeImpl getDni() {
		return dni;
	}

	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		setName(dni.getNewspapername() + ":" + dni.getNewsDate());
	}

	/**
	 * 获取当前版面上的所有新闻条目
	 * 
	 * @param url
	 *            下载新闻的链接
	 * @param news
	 *            带有版面信息的对象
	 * @param urlOfPdf
	 *            版面pdf的链接
	 * 
	 */
	private void getListOfContent(String url, News news, String urlOfPdf) {// 获取当前版面上的新闻列表
		News newsq = null;// 复制的新闻对象
		try {
			// Working on a copy keeps the per-page image, PDF, title and site values off the
			// shared object used for the next page.
			newsq = news.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}

		urlconnector uc = new urlconnector();
		urlconnector ucpdf = new urlconnector();
		String Folder = dni.getNewspaperconfig().getImageLujingMoban();// 获取下载页面图片模版
		Folder = Folder.replace("{date}", dni.getNewsDate());
		// The whole "{pageNum}/{webSite}" token is replaced, so page images share one folder per
		// page rather than per article.
		Folder = Folder.replace("{pageNum}/{webSite}", newsq.getPageNum());
		/*
		 * 去掉路径中的“第”和“版”两个字
		 */
		Folder = routerProcesser(Folder);
		

		String routeOfPageImage = "";
		String routeOfPagePdf = "";
		String pdfFolderString = "";
		Parser parser = new Parser();
		NodeList list = null;
		try {
			parser.setURL(url);// 设置页面链接
			parser.setEncoding(ecoding);
			/*
			 * 获取版面上的所有版面图片
			 */
			NodeList imglist = tools.getImageTagByParser(parser);// 提取所有的图片链接
			/*
			 * 获取版面上的所有新闻链接
			 */
			list = tools.getLinkTagsByParser(parser);// 提取所有的超链接
			int imglistsize = imglist.size();
			String unrepeat = "";// 无重复图片链接
			for (int j = 0; j < imglistsize; j++) {
				Node tag = imglist.elementAt(j);
				if (tag instanceof ImageTag) {
					ImageTag it = (ImageTag) tag;
					String imgUrl = filters.isPageImage(it);
					if (imgUrl != null && !unrepeat.contains(imgUrl)) {// 判断是否是想要的图片链接
						// 更改path 变为相对路径，当写入数据库时更方便
						routeOfPageImage = Folder.substring(2, Folder.length())
								+ "/" + filters.getImgName(imgUrl);
						newsq.setPageImageLocal(routeOfPageImage);// 设置本地版面图片地址
						
						/*
						 *  PDF链接发现与下载 
						 *  
						 *  */
						if (urlOfPdf != null) {
							// 设置pdf存储地址
							pdfFolderString = Folder.replace("/imagepage/", "/bzpdf/");
							// 设置本地地址
							routeOfPagePdf = pdfFolderString.substring(2,
									pdfFolderString.length())
									+ "/" + filters.getImgName(urlOfPdf);
							newsq.setPagePdfLocal(routeOfPagePdf);// 设置pdf文件本地
							newsq.setUrlOfPdf(urlOfPdf);// 设置网络地址

							System.out.println("下载版面pdf：" + urlOfPdf
									+ " 中......");

							int pdfi = ucpdf.getSaveImage(urlOfPdf,
									pdfFolderString, filters
											.getImgName(urlOfPdf));
							// A negative result only produces a log line; the page and its
							// articles are still processed.
							if (pdfi < 0) {
								System.out.println("版面pdf下载不下来：" + pdfi + ":"
										+ urlOfPdf + ":" + pdfFolderString + ":"
										+ filters.getImgName(urlOfPdf));
							}

						} else {
							newsq.setPagePdfLocal(null);// 设置pdf文件本地
						}

						System.out.println("下载版面图片：" + imgUrl + " 中......");
						int i = uc.getSaveImage(imgUrl, Folder, filters
								.getImgName(imgUrl));
						
						newsq.setPageImageNet(imgUrl); 

						
						if (i < 0) {
							System.out.println("版面图片下载不下来：" + i + ":" + imgUrl
									+ ":" + Folder + ":"
									+ filters.getImgName(imgUrl));
						}
						// Appended after the download attempt, so an image that failed is still
						// treated as seen.
						unrepeat = unrepeat + imgUrl;
					}
				}
			}

			/*
			 * 完成图片下载后接着解析list链接列表 获取新闻对象
			 * 
			 */
			String noRepeatUrl = "";// 无重复链接
			int listsize = list.size();// 种子链接的数量
			for (int i = 0; i < listsize; i++) {
				LinkTag link = (LinkTag) list.elementAt(i);
				News n = filters.isContentLink(link, newsq);// 识别与过滤
				// An article is handled once per page, keyed by its site URL, using the same
				// substring check as the page links.
				if (n != null && !noRepeatUrl.contains(n.getWebSite())) {// 不是重复链接
					newsq.setWebSite(n.getWebSite());// 设置链接
					newsq.setTitle(n.getTitle());
					noRepeatUrl = noRepeatUrl + n.getWebSite();
					// newsq keeps the last article's site and title, but getContentByParser clones
					// it before changing anything else.
					getContentByParser(newsq);//下载素材
				}
			}

		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
					+ url);
			System.out.println("无法从此连接获取到任何信息：" + e.getMessage() + ":" + url);
			return;
		}

		// Reached once per page, so the stop time and the "downloaded" flag reflect the last page
		// that parsed; a page that throws returns before this update.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());// 更新下载截止时间
		dni.setFlag("downloaded");// 已经下载

		dns.udpate(dni);// 更新下载对象

	}

	/**
	 * 知道了新闻的链接地址后就要下载其对应的文本及图片信息等素材了
	 * 
	 * @param newsq
	 * 
	 */
	private void getContentByParser(News newsq) {
		News news = null;
		try {
			news = newsq.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		
		// Cleared because the clone would otherwise carry a value into this article.
		news.setUrlOflastImage(null);// 在获取最后一张图片前必须清空
		
		urlconnector uc = new urlconnector(ecoding);// 图片下载
		
		List listOfImageNum = new ArrayList();

		int imgSum = 0;
		// {webSite} becomes the last URL segment, so ".../content_12.htm" gives a folder ending in
		// "content_12.htm".
		String Folder = dni
				.getNewspaperconfig()
				.getImageLujingMoban()
				.replace("{date}", dni.getNewsDate())
				.replace("{pageNum}", news.getPageNum())
				.replace(
						"{webSite}",
						news.getWebSite().substring(
								news.getWebSite().lastIndexOf("/") + 1,
								news.getWebSite().length()));
		// 过滤掉图片路径中的特殊符号
		Folder = Folder.replaceAll("\\?", "").replaceAll("\\*", "")
				.replaceAll(">", "").replaceAll("<", "").replaceAll("\\|", "")
				.replaceAll("\\\"", "");
		Folder = routerProcesser(Folder);
		// Article images go under "/jt/" instead of the page-image folder "/imagepage/".
		Folder = Folder.replace("/imagepage/", "/jt/");// 修改本地图片地址
		news.setImageLocal("");// 赋值为空为了以后数据库插入数据时方便
		NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);

		try {
			Parser parser = new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(ecoding);

			/*
			 * 先用HTMLParser提取页面中的图片标签
			 */
			parser.extractAllNodesThatMatch(imgFilter);

			Page p = new Page();
			p.setBasePageUrl(parser.getURL(), ecoding);
			
			// 清理掉页面上含有pub的图片标签
			String htmlcode = parser.getLexer().getPage()
					.getText().replaceAll("\\\\", "/");
			// Deletes each img tag whose attributes contain "pub", so those images are neither
			// downloaded nor counted.
			htmlcode = htmlcode.replaceAll("<img[^<>]+pub[^<>]+>","");
			
			p.setPageStream(htmlcode);			

			ImgFilter lf = new ImgFilter();
			List list = lf.getAllNoNullLink(p);
			int listsize = list.size();// 图片链接的数量
 
			String sameUrlofImage = "";// 存储相同的Url
			DeleteWaste dw = new DeleteWaste();
			String zuozhe = filters.getAuthor(p.getPageStream());// 获取作者

			if (zuozhe != null && zuozhe.trim().equals("")) {
				String r = "作者.+?$";
				zuozhe = tools.getStrByREX(zuozhe, r);
			}
			
			news.setAuthor(zuozhe);// 设置作者

			// Title and subtitle are joined by four spaces; trim removes them when the subtitle is
			// empty.
			news.setTitle((news.getTitle() + "    " //
					+ filters.getFuTitle(p.getPageStream())).trim());// 设置副标题
			
			/**
			 * 2.获取新闻文本
			 */
			String newsText = filters.getNewsText2(p.getPageStream(),//
					listOfImageNum);// 获取新闻文本内容

			for (int i = 0; i < listsize; i++) {
 
				TagImg imglink = (TagImg) list.get(i);
 
				String imgUrl = filters.isContentImage(imglink);// 判断是否是
																// 正文中的图片

				if (imgUrl != null && !filters.isSame(news.getPageImageLocal(), imgUrl)) // 图片链接不是版面图片
				{
					/*
					 * 去除重复图片（在本条新闻下）
					 */
					if (sameUrlofImage.contains(imgUrl)) {
						continue;
					}
					sameUrlofImage = sameUrlofImage + imgUrl;
					int re = uc.getSaveImage(imgUrl, Folder, filters
							.getImgName(imgUrl));
 
					// Only a positive result counts; on failure the text keeps its web image URL
					// and the count is not raised.
					if (re > 0) {
 
						String imgLocal = (Folder + "/" + filters
								.getImgName(imgUrl)).substring(2);
						newsText = dw.ReplaceImageName(newsText, imgLocal);// 替换正文中的图片为本地图片链接

						// 将本地图片链接保存到新闻图片中
						news.addImageLocal(imgLocal);
						news.addImageNet(imgUrl);// 存储网络图片链接

						news.setUrlOflastImage(imgUrl);// 记录最后一张图片
						imgSum++;
 
					}

				}
			}
			// Counts only images saved in this call, not images found on the page.
			news.setNewsImageNum(String.valueOf(imgSum));

			news.addNewsText(dw.DeleteScript2(newsText));// 清除script

			// Checks the text before script removal, so text made only of script is still stored
			// without this message.
			if (newsText.trim().equals("") || newsText == null) {
				String msg = "获取新闻正文未成功，新闻正文为空：" + news.getWebSite();
				dni.setDownloadlog(dni.getDownloadlog() + "#" + msg);
				System.out.println(msg);
			}

		} catch (ParserException e) {
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
					+ news.getWebSite());
			System.out.println("从此连接获取新闻正文错误：" + e.getMessage()
					+ news.getWebSite());
			return;
		}

		// 去掉广告和正文为空的新闻
		if (!news.getNewsText().trim().equals("广告")
				&& !news.getNewsText().trim().equals(""))

		{
			String dateString = "";
			try {
				/*
				 * 对日期信息进行处理，去掉/或-的符号，统一为yyyy/MM/dd格式
				 */
				dateString = news.getDate().trim().replace("/", "").replace("-",
						"");
				dateString = dateString.substring(0, 4) + "/"
						+ dateString.substring(4, 6) + "/"
						+ dateString.substring(6, 8);
				news.setDate(dateString);
				news.Convert();
				// Any exception in this block, whether from the date, the conversion or the save,
				// is caught below and reported as an existing record.
				dis.save(news, dni.getNewspaperconfig().getTableName().trim());

			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("数据库中已经存在" + news.getWebSite() + " 不再插入数据库...");
			}
		}

	}

	/**
	 * 去掉路径中的“第”和“版”字
	 * 
	 * @param url
	 * @return
	 */
	private String routerProcesser(String url) {
		// For example "img/第3版" becomes "img/3".
		String router = url.replace("第", "").replace("版", "");
		if (router != null && router.length() > 0) {// 为非空
			return router;
		}
		// 直接取当前时间的毫秒数
		String a = String.valueOf(System.currentTimeMillis());
		String rou = url.replace("第", a).replace("版", "");
		return rou;

	}

}

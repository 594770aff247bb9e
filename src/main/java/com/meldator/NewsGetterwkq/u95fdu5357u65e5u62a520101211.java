/*
 * Downloads one newspaper issue for the date held in the download node. run fetches the issue's
 * index page, asks the filters which links are pages (pairing each with the next link as a
 * possible PDF), and hands each page to getListOfContent. That method saves the page image and
 * PDF, collects article links from the page's MAP block and passes each to getContentByParser,
 * which extracts title, author, text and images and saves the article to the configured table. The
 * encoding that run detects is kept in a field and reused by every later parser and connector, so
 * run must start the chain. Each level works on a clone() of the News it receives.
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

public class u95fdu5357u65e5u62a520101211 extends InterfaceOfInfoDowloader
{
	private u95fdu5357u65e5u62a5Filters	filters;
	/**
	 * Defaults to utf-8 but is overwritten in run with the detected encoding before any page is
	 * parsed.
	 */
	private String						ecoding	= "utf-8";

	private Tools						tools	= new Tools();    // 工具类库

	public u95fdu5357u65e5u62a520101211()
	{
		// Filters get their newspaper config only in run, so they must not be used before run
		// starts.
		filters = new u95fdu5357u65e5u62a5Filters();
	}

	@Override
	public void run()
	{
		// Marks the node as downloading and persists it through dns.udpate before any network
		// work, so the start state is recorded even if the index page fails.
		filters.setNc(dni.getNewspaperconfig());
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// The index URL comes from the config's pageUrlfront template with {linkdate} replaced by
		// the node's news date.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate());

		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		// Stored both here and on the node; every Parser and urlconnector created later in this
		// class uses this value.
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);

		try
		{
			Parser parser = new Parser();
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList nodeList = tools.getLinkTagsByParser(parser);
			int nodeListsize = nodeList.size();
			String noRepeatUrl = "";
			PageNode pn = new PageNode();
			Node tag;
			Node tagPdf = null;
			LinkTag link;
			// One News carries the newspaper name and date; page name and number are overwritten
			// for each accepted page before it is passed on.
			News news = new News();
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());

			for (int i = 0; i < nodeListsize; i++)
			{
				tag = nodeList.elementAt(i);
				link = (LinkTag) tag;
				// A link is skipped when its URL text already occurs in the concatenation of
				// accepted links, so a page reached by several links is processed once.
				if (!noRepeatUrl.contains(link.getLink()))
				{
					// 下一个链接可能是本版的 pdf 链接，没有下一个时用本链接代替
					try
					{
						tagPdf = nodeList.elementAt(i + 1);
					}
					catch (Exception e)
					{
						tagPdf = link;
					}
	                // isNodeLink returns null for links that are not pages; only a non-null
	                // PageNode is downloaded and recorded as seen.
	                pn=filters.isNodeLink(link, (LinkTag)tagPdf);
					if (pn != null)
					{
						news.setNewsPageName(pn.getPageName());
						news.setPageNum(pn.getPageNum());
						getListOfContent(pn.getUrl(), news, pn.getPdfurl());
						noRepeatUrl = noRepeatUrl + link.getLink();
					}
				}
			}
		}
		catch (ParserException e)
		{
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage() + url);
			System.out.println(url + ":页面不存在" + ":" + e.getMessage());
		}
	}

	/**
	 * 获得版面列表：下载版面图片和 pdf，再逐条下载版面中的新闻正文
	 * 
	 * @param url 版面网址
	 * @param newsq 带有版面信息的新闻
	 * @param urlOfPdf 版面 pdf 网址，可为 null
	 */
	private void getListOfContent(String url, News newsq, String urlOfPdf)
	{
		News news = null;
		wTools wtools = new wTools();
		Tools tools = new Tools();
		urlconnector uc;
		urlconnector ucpdf;
		try
		{
			news = newsq.clone();
		}
		catch (CloneNotSupportedException e1)
		{
			e1.printStackTrace();
		}
		uc = new urlconnector();
		ucpdf = new urlconnector();

		// 直接给出文件下载路径
		String Folder = dni.getNewspaperconfig().getImageLujingMoban();
		// Builds the page folder from the image path template: {date} becomes the news date and
		// the literal {pageNum}/{webSite} becomes the pinyin of the page number.
		Folder = (Folder.replace("{date}", dni.getNewsDate())).replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(news
				.getPageNum()));

		Folder = routerProcesser(Folder);

		Node tag;
		String routeOfPageImage = "";
		String routeOfPagePdf = "";
		String pdfFolderString = "";
		Parser parser = new Parser();
		try
		{
			parser.setURL(url);
			parser.setEncoding(ecoding);
			NodeList imglist = tools.getImageTagByParser(parser);
			NodeList list = tools.getLinkTagsByParser(parser);
			String imgUrl;
			int imglistsize = imglist.size();
			String unrepeat = "";
			for (int j = 0; j < imglistsize; j++)
			{
				tag = (Node) imglist.elementAt(j);
				if (tag instanceof ImageTag)
				{
					ImageTag it = (ImageTag) tag;
					if ((imgUrl = filters.isPageImage( it)) != null)
					{
						// Skips an image URL already handled on this page, using a substring test
						// on the concatenated URLs.
						if (unrepeat.contains(imgUrl))
							continue;
						// substring(2) drops the first two characters of the folder for the stored
						// path, e.g. a folder of ./x/y is stored as x/y.
						routeOfPageImage = Folder.substring(2, Folder.length()) + "/"
								+ (new hanzi2pinyin().toPinyin(filters.getImgName(imgUrl)));
						news.setPageImageLocal(routeOfPageImage);

						if (urlOfPdf != null)
						{
							// The PDF goes to a sibling folder found by swapping /imagepage/ for
							// /bzpdf/ in the page-image folder.
							pdfFolderString = Folder.replace("/imagepage/", "/bzpdf/");
							routeOfPagePdf = pdfFolderString.substring(2, pdfFolderString.length()) + "/"
									+ (new hanzi2pinyin().toPinyin(filters.getImgName(urlOfPdf)));
							news.setPagePdfLocal(routeOfPagePdf);
							news.setUrlOfPdf(urlOfPdf);
							System.out.println("下载版面pdf：" + urlOfPdf + " 中......");
							int pdfi = ucpdf.getSaveImage(urlOfPdf, pdfFolderString, new hanzi2pinyin().toPinyin(filters
									.getImgName(urlOfPdf)));
							// A negative return from getSaveImage means the save failed; it is
							// only printed, and the local paths set above are kept.
							if (pdfi < 0)
								System.out.println("版面pdf下载不下来：" + pdfi + ":" + urlOfPdf + ":" + pdfFolderString + ":"
										+ (filters.getImgName(urlOfPdf)));
						}
						else
						{
							news.setPagePdfLocal(null);
						}

						System.out.println("下载版面图片：" + imgUrl + " 中......");
						int i = uc.getSaveImage(imgUrl, Folder, new hanzi2pinyin().toPinyin(filters.getImgName(imgUrl)));
						news.setPageImageNet(imgUrl);

						if (i < 0)
							System.out.println("版面图片下载不下来：" + i + ":" + imgUrl + ":" + Folder + ":"
									+ (filters.getImgName(imgUrl)));
						unrepeat= unrepeat + imgUrl;
					}

				}
			}
			String noRepeatUrl = "";

			int listsize = list.size();

			// 从版面的 MAP 区域取出新闻正文链接
			ArrayList<String> ArraysNode = new ArrayList<String>();
			// The page source is fetched again as text because article links are taken from the
			// raw MAP block rather than from the parsed link list.
			String str1 = uc.getContent(url);
			ArraysNode = wtools.getArrays(wtools.getmid(str1, "<MAP NAME", "</MAP>"), "content", ".htm");
			// Returning here skips the stop time and downloaded flag at the end of the method.
			if (ArraysNode == null)
			{
				System.err.println("没有找见关键东西，content");
				return;
			}
			for (int i = 0; i < ArraysNode.size(); i++)
			{
				String urlZuZhuang = "";
				// Each relative article link is resolved against the page URL and written back in
				// place, so the next loop sees absolute URLs.
				urlZuZhuang = tools.getJueduiPath(ArraysNode.get(i), url);

				ArraysNode.set(i, urlZuZhuang);

			}

			News newst;
			for (int i = 0; i < ArraysNode.size(); i++)
			{

				newst = new News();
				news.setWebSite(ArraysNode.get(i));
				// Every article starts from the same page-level News; getContentByParser clones it
				// again before filling article fields.
				getContentByParser(news);

			}

		}
		catch (ParserException e)
		{
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage() + url);
			System.out.println("无法从此连接获取到任何信息：" + e.getMessage() + ":" + url);
			return;
		}
		Date dateEnd = new Date();
		// Runs after each page, so the stop time and downloaded flag are rewritten for every page
		// processed, not once per issue.
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

	/**
	 * 从新闻正文网页获取标题、作者、正文和图片，并保存到数据库
	 */

	private void getContentByParser(News newsq)
	{
		System.err.println("zhengwen" + newsq.getWebSite());
		News news = null;
		try
		{
			news = newsq.clone();
		}
		catch (CloneNotSupportedException e1)
		{
			e1.printStackTrace();
		}
		// Cleared so the last-image URL reflects only images saved for this article.
		news.setUrlOflastImage(null);
		urlconnector uc = new urlconnector(ecoding);
		List listOfImageNum = new ArrayList();
		int imgSum = 0;
		// 直接给出文件下载路径
		String Folder = dni.getNewspaperconfig().getImageLujingMoban();
		Folder = Folder.replace("{date}", dni.getNewsDate());
		Folder = Folder.replace("{pageNum}", new hanzi2pinyin().toPinyin(news.getPageNum()));
		Folder = Folder.replace("{webSite}", news.getWebSite().substring(news.getWebSite().lastIndexOf("/") + 1,
				news.getWebSite().length()));

		// Removes the characters ? * > < | and " so the folder name is usable on the file system.
		Folder = Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(">", "").replaceAll("<", "").replaceAll("\\|", "")
				.replaceAll("\\\"", "");

		Folder = routerProcesser(Folder);
		// Article images go to a folder found by swapping /imagepage/ for /jt/.
		Folder = Folder.replace("/imagepage/", "/jt/");
		news.setImageLocal("");
		NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);
		try
		{
			Parser parser = new Parser();
			parser.setURL(news.getWebSite());
			parser.setEncoding(ecoding);
			parser.extractAllNodesThatMatch(imgFilter);
			Page p = new Page();
			p.setBasePageUrl(parser.getURL(), ecoding);
			// extractAllNodesThatMatch reads the whole document, so the lexer's page text
			// afterwards holds the full source that all the filters below read.
			p.setPageStream(parser.getLexer().getPage().getText());
			ImgFilter lf = new ImgFilter();
			List list1 = lf.getAllNoNullLink(p);
			String imgUrl;
			int listsize = list1.size();
			String sameUrlofImage = "";
			DeleteWaste dw = new DeleteWaste();

			news.setAuthor(filters.getAuthor(p.getPageStream()));

			news.setTitle(filters.getTitle(p.getPageStream()));
			// An article without a title is dropped with no log entry and is never saved.
			if (news.getTitle() == null)
			{
				System.err.println("没有找见标题 退出了。");
				return;
			}
			news.setTitle(news.getTitle() + "    " + filters.getFuTitle(p.getPageStream()));

			// 新闻正文
			String newsText = filters.getNewsText2(p.getPageStream(), listOfImageNum);

			for (int i = 0; i < listsize; i++)
			{
				TagImg imglink = (TagImg) list1.get(i);
				if ((imgUrl = (filters.isContentImage(imglink))) != null)
				{
					// Images matching the page image, or already saved for this article, are
					// skipped so each is stored once.
					if (filters.isSame(news.getPageImageLocal(), imgUrl))
						continue;
					if (sameUrlofImage.contains(imgUrl))
						continue;
					sameUrlofImage += imgUrl;
					int re = uc.getSaveImage(imgUrl, Folder, new hanzi2pinyin().toPinyin(filters.getImgName(imgUrl)));
					// Only a positive return counts as saved; then the image reference in the text
					// is replaced with the local path and the image count rises.
					if (re > 0)
					{
						String imgLocal = (Folder + "/" + new hanzi2pinyin().toPinyin(filters.getImgName(imgUrl))).substring(2);
						newsText = dw.ReplaceImageName(newsText, imgLocal);
						news.addImageLocal(imgLocal);
						news.addImageNet(imgUrl);
						news.setUrlOflastImage(imgUrl);
						imgSum++;
					}
				}

			}

			news.setNewsImageNum(String.valueOf(imgSum));
			news.addNewsText(dw.DeleteScript2(newsText));
			if (newsText.trim().equals("") || newsText == null)
			{
				String msg = "获取新闻正文未成功，新闻正文为空：" + news.getWebSite();
				dni.setDownloadlog(dni.getDownloadlog() + "#" + msg);
				System.out.println(msg);
			}
		}
		catch (ParserException e)
		{
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage() + news.getWebSite());
			System.out.println("从此连接获取新闻正文错误：" + e.getMessage() + news.getWebSite());
			return;
		}

		// Articles whose trimmed text is empty or equals 广告 are not saved.
		if (!(news.getNewsText().trim().equals("广告")) && !(news.getNewsText().trim().equals(""))
				&& !(news.getNewsText().trim() == null))
		{
			try
			{
				String dateString = news.getDate().trim().replace("/", "").replace("-", "");
				// Normalizes the date to yyyy/MM/dd, e.g. 1234-56-78 becomes 12345678 and then
				// 1234/56/78; a shorter value throws and falls into the catch below.
				dateString = dateString.substring(0, 4) + "/" + dateString.substring(4, 6) + "/" + dateString.substring(6, 8);

				news.setDate(dateString);
				news.Convert();

				dis.save(news, dni.getNewspaperconfig().getTableName().trim());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.out.println("数据库中已经存在" + news.getWebSite() + " 不再插入数据库...");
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
		// The name is the newspaper name and news date joined by a colon.
		this.setName(dni.getNewspapername() + ":" + dni.getNewsDate());
	}

	/**
	 * 去掉路径中的“第”和“版”；结果为空时用当前时间代替“第”
	 * @param url 路径
	 * @return 处理后的路径
	 */
	private String routerProcesser(String url)
	{
		String router = url.replace("第", "").replace("版", "");
		// The result is empty only when the input held nothing but those two characters; then 第 is
		// replaced by the current time in milliseconds, so the path is never empty.
		if (router != null && router.length() > 0)
			return router;
		String a = String.valueOf(System.currentTimeMillis());
		String rou = url.replace("第", a).replace("版", "");
		return rou;
	}
}

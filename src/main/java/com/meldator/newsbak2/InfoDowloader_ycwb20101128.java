/*
 * Downloads one day's edition of a newspaper site and stores its articles. run builds the
 * page-index URL from the configured template and the edition date, and uses the filters object to
 * pick the page links. For each page, getListOfContent saves the page image and an optional PDF,
 * then follows each article link into getContentByParser. That method saves the article's images
 * and writes the article record through dis. Each level clones the News it receives, so per-page
 * and per-article fields don't leak back. The shared dni record receives the encoding, status
 * flags, times and an appended log. run reads dni, so setDni must be called first.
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

public class InfoDowloader_ycwb20101128 extends InterfaceOfInfoDowloader
{

	/**
	 * Default encoding; run overwrites it with the detected one, and every parser and the article
	 * connector reuse it.
	 */
	private String ecoding = "utf-8";
	private zhaoFilters_ycwb20101128 filters;
	private Tools tools = new Tools();

	public InfoDowloader_ycwb20101128()
	{
		this.filters = new zhaoFilters_ycwb20101128();

	}

	@Override
	public void run()
	{

		// The filters need the newspaper config before isNodeLink, isPageImage and the other
		// checks are called.
		filters.setNc(dni.getNewspaperconfig());

		/**
		 * 获取创建当前线程时间，以便记入数据库中下载情况表单中
		 * */
		Date date = new Date();

		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		// Persists the "downloading" state through dns before any network work starts.
		dns.udpate(dni);

		// 版面链接名，将其中的{linkdate}替换为新闻日期
		String url = dni.getNewspaperconfig().getPageUrlfront()
				.replace("{linkdate}", dni.getNewsDate());
		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		// Encoding is detected once from the index page and assumed for all page and article pages
		// of the edition.
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);
		try
		{
			Parser parser = new Parser();
			parser.setURL(url);

			parser.setEncoding(ecoding);
			NodeList nl = tools.getLinkTagsByParser(parser);

			int nodeListsize = nl.size();
			// Accepted links are concatenated into one string and checked with contains, so a link
			// that is a substring of an earlier accepted link is also skipped.
			String noRepeatUrl = "";
			PageNode pn = new PageNode();
			// Template News holding paper name and date; the page name and number are overwritten
			// for each accepted page, and getListOfContent clones it.
			News news = new News();
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setDate(dni.getNewsDate());
			for (int i = 0; i < nodeListsize; i++)
			{

				Node node = (Node) nl.elementAt(i);
				LinkTag linkTag = (LinkTag) node;
				if (!noRepeatUrl.contains(linkTag.getLink()))
				{
					// 取前两个位置的链接作为PDF链接，取不到时用当前链接
					LinkTag linkTagPdf = null;
					try
					{
						// For i of 0 or 1 the index is negative, the lookup throws, and the
						// current link stands in as the PDF link.
						linkTagPdf = (LinkTag) nl.elementAt(i - 2);
					} catch (Exception e)
					{
						linkTagPdf = linkTag;
					}
					// A null result means the link is not a page link.
					pn = filters.isNodeLink(linkTag, linkTagPdf);
					System.err.println("$$$$$$$$$$$$padf;" + linkTagPdf.getLink()
							+ ":" + linkTag.getLink());
					if (pn != null)
					{

						news.setNewsPageName(pn.getPageName());
						news.setPageNum(pn.getPageNum());
						getListOfContent(pn.getUrl(), news, pn.getPdfurl());

						noRepeatUrl = noRepeatUrl + linkTag.getLink();

					}
				}
			}
			return;

		} catch (ParserException e)
		{
			// A parse failure is only appended to the download log; the flag stays "downloading".
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
					+ url);
			System.out.println(url + ":页面不存在" + ":" + e.getMessage());
			return;
		}

	}

	private void getListOfContent(String url, News news1, String urlOfPdf)
	{
		News news = null;
		try
		{
			news = (News) news1.clone();
		} catch (CloneNotSupportedException e1)
		{
			e1.printStackTrace();
		}
		urlconnector uc = new urlconnector();
		urlconnector ucpdf = new urlconnector();
		String Folder = dni.getNewspaperconfig().getImageLujingMoban();
		// "{pageNum}/{webSite}" collapses to the page number, so page-level files sit one level
		// above the article folders.
		Folder = Folder.replace("{date}", dni.getNewsDate()).replace(
				"{pageNum}/{webSite}", news.getPageNum());

		Folder = routerProcesser(Folder);

		String routeOfPageImage = "";
		String routeOfPagePdf = "";
		String pdfFolderString = "";

		Parser parser = new Parser();
		try
		{
			parser.setURL(url);

			parser.setEncoding(ecoding);
			NodeList nl2 = tools.getImageTagByParser(parser);
			NodeList nlLink = tools.getLinkTagsByParser(parser);
			int imglistsize = nl2.size();
			String unrepeat = "";
			for (int j = 0; j < imglistsize; j++)
			{
				Node node = (Node) nl2.elementAt(j);
				if (node instanceof ImageTag)
				{
					ImageTag imageTag1 = (ImageTag) node;
					String imgUrl = filters.isPageImage(imageTag1);
					if (imgUrl != null && !unrepeat.contains(imgUrl))
					{
						// The stored local path drops the first two characters of the folder.
						routeOfPageImage = Folder.substring(2, Folder.length())
								+ "/" + filters.getImgName(imgUrl);

						news.setPageImageLocal(routeOfPageImage);
						if (urlOfPdf != null)
						{
							// The PDF goes to a sibling folder, with "/imagepage/" swapped for
							// "/bzpdf/".
							pdfFolderString = Folder.replace("/imagepage/",
									"/bzpdf/");
							routeOfPagePdf = pdfFolderString.substring(2,
									pdfFolderString.length())
									+ "/" + filters.getImgName(urlOfPdf);
							news.setPagePdfLocal(routeOfPagePdf);
							news.setUrlOfPdf(urlOfPdf);

							System.out.println("下载版面pdf：" + urlOfPdf + " 中......");
							// If the page number or file name holds a ".." path segment, the
							// download is skipped and -1 is reported as a failure.
							int pdfi = (hasParentSegment(news.getPageNum()) || hasParentSegment(filters
									.getImgName(urlOfPdf))) ? -1 : ucpdf.getSaveImage(urlOfPdf,
									pdfFolderString,
									filters.getImgName(urlOfPdf));
							if (pdfi < 0)
							{
								System.out.println("版面pdf下载不下来：" + pdfi + ":" + urlOfPdf
										+ ":" + pdfFolderString + ":"
										+ filters.getImgName(urlOfPdf));
							}
						} else
						{
							news.setPagePdfLocal(null);
						}
						System.out.println("下载版面图片：" + imgUrl + " 中......");

						int i = (hasParentSegment(news.getPageNum()) || hasParentSegment(filters
								.getImgName(imgUrl))) ? -1 : uc.getSaveImage(imgUrl, Folder,
								filters.getImgName(imgUrl));
						news.setPageImageNet(imgUrl);
						if (i < 0)
						{

							System.out.println("版面图片下载不下来：" + i + ":" + imgUrl
									+ ":" + Folder + ":"
									+ filters.getImgName(imgUrl));
						}

						// Only images accepted by the filter are recorded for the repeat check.
						unrepeat = unrepeat + imgUrl;

					}
				}

			}

			String noRepeatUrl = "";
			int listsize = nlLink.size();
			for (int i = 0; i < listsize; i++)
			{
				LinkTag linkTag = (LinkTag) nlLink.elementAt(i);

				// isContentLink returns a News carrying the article URL and title, or null. Those
				// two fields are copied into the shared page News, which getContentByParser then
				// clones.
				News n = filters.isContentLink(linkTag, news);
				if (n != null && !noRepeatUrl.contains(n.getWebSite()))
				{
					news.setWebSite(n.getWebSite());
					news.setTitle(n.getTitle());
					noRepeatUrl = noRepeatUrl + n.getWebSite();
					getContentByParser(news);
				}
			}

		} catch (ParserException e1)
		{
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e1.getMessage()
					+ url);
			System.out.println("无法从此连接获取到任何信息：" + e1.getMessage() + ":" + url);
			return;
		}
		// Runs after each page that parses, so with several pages the stop time and "downloaded"
		// flag are rewritten, and the last page wins.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);

	}

	private void getContentByParser(News newsq)
	{ // 新闻详细内容和预览图片获取
		News news = null;
		try
		{
			news = (News) newsq.clone();
		} catch (CloneNotSupportedException e1)
		{
			e1.printStackTrace();
		}
		// Cleared so the last-image URL reflects only this article's images.
		news.setUrlOflastImage(null);
		urlconnector uc = new urlconnector(ecoding);
		List listOfImageNum = new ArrayList();
		int imgSum = 0;

		String Folder = dni.getNewspaperconfig().getImageLujingMoban()
				.replace("{date}", dni.getNewsDate());

		Folder = Folder.replace("{pageNum}", news.getPageNum());
		// Uses the last segment of the article URL as the folder name, e.g. ".../content_1.htm"
		// becomes "content_1.htm".
		Folder = Folder.replace("{webSite}", news.getWebSite().substring(
				news.getWebSite().lastIndexOf("/") + 1,
				news.getWebSite().length()));

		// Strips ? * > < | and double quotes, which Windows does not allow in file names.
		Folder = Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(
				">", "").replaceAll("<", "").replaceAll("\\|", "").replaceAll(
				"\\\"", "");

		Folder = routerProcesser(Folder);

		// Article images go under "/jt/" instead of "/imagepage/".
		Folder = Folder.replace("/imagepage/", "/jt/");

		news.setImageLocal("");
		NodeClassFilter filter = new NodeClassFilter(ImageTag.class);

		try
		{
			Parser parser = new Parser();
			parser.setURL(news.getWebSite());

			parser.setEncoding(ecoding);
			// The matched nodes are discarded; the call makes the parser read the page, so the
			// lexer's page text below holds it.
			parser.extractAllNodesThatMatch(filter);
			Page p = new Page();
			p.setBasePageUrl(parser.getURL(), ecoding);
			p.setPageStream(parser.getLexer().getPage().getText());
			ImgFilter lf = new ImgFilter();
			List list = lf.getAllNoNullLink(p);

			int listsize = list.size();
			String sameUrlofImage = "";
			DeleteWaste dw = new DeleteWaste();
			// Text is extracted before the image loop, so each saved image's local name can be
			// substituted into it with ReplaceImageName.
			String newsText = filters.getNewsText2(p.getPageStream(),
					listOfImageNum);
			for (int i = 0; i < listsize; i++)
			{
				TagImg imglink = (TagImg) list.get(i);

				String imgUrl = filters.isContentImage(imglink);
				// Skips images that match the page image or an image already handled for this
				// article.
				if (imgUrl != null
						&& !filters.isSame(news.getPageImageLocal(), imgUrl)
						&& !sameUrlofImage.contains(imgUrl))
				{

					sameUrlofImage = sameUrlofImage + imgUrl;

					int re = (hasParentSegment(news.getPageNum())
							|| hasParentSegment(news.getWebSite().substring(
									news.getWebSite().lastIndexOf("/") + 1))
							|| hasParentSegment(filters.getImgName(imgUrl))) ? -1 : uc
							.getSaveImage(imgUrl, Folder,
							filters.getImgName(imgUrl));

					// Only a positive result counts as saved, which feeds the image count and
					// local-path list.
					if (re > 0)
					{

						String imgLocal = (Folder + "/" + filters
								.getImgName(imgUrl)).substring(2);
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
		} catch (ParserException e1)
		{
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e1.getMessage()
					+ news.getWebSite());
			System.out.println("从此连接获取新闻正文错误：" + e1.getMessage()
					+ news.getWebSite());
			return;
		}
		// An article whose text is only "广告" or is empty is not saved.
		if (news.getNewsText().trim().equals("广告")
				|| news.getNewsText().trim().equals("")
				|| news.getNewsText().trim() == null)
		{
			return;
		}

		try
		{

			// 将日期格式转换为数据库日期格式 yyyy/MM/dd
			String date = news.getDate().trim().replace("/", "").replace("-",
					"");
			date = date.substring(0, 4) + "/" + date.substring(4, 6) + "/"
					+ date.substring(6, 8);
			news.setDate(date);
			news.Convert();
			// Any exception from conversion or saving, not only a duplicate row, prints the
			// "already in database" message.
			dis.save(news, dni.getNewspaperconfig().getTableName().trim());

		} catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("数据库中已经存在" + news.getWebSite() + " 不再插入数据库...");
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
		// The thread is named "paper:date" for its console output.
		this.setName(dni.getNewspapername() + ":" + dni.getNewsDate());
	}

	/**
	 * Splits on / or \ and returns true if any trimmed segment equals ".."; for example "a/../b"
	 * gives true, and null gives false.
	 */
	private boolean hasParentSegment(String part)
	{
		if (part == null)
			return false;
		for (String s : part.split("[/\\\\]"))
		{
			if (s.trim().equals(".."))
				return true;
		}
		return false;
	}

	/**
	 * Removes the characters 第 and 版. Only if that leaves an empty string is 第 replaced by the
	 * current milliseconds, so "第版" becomes a numeric name instead of "".
	 */
	private String routerProcesser(String url)
	{
		// 文件路径处理
		String router = url.replace("第", "").replace("版", "");

		if (router != null && router.length() > 0)
			return router;
		else
		{
			String millis = String.valueOf(System.currentTimeMillis());
			String rou = url.replace("第", millis).replace("版", "");
			return rou;
		}
	}
}

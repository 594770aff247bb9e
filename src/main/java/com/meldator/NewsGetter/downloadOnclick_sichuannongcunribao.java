/*
 * Downloads one day's issue of a newspaper by scraping its pages. run builds the front-page URL
 * from the node's date. banmian walks each page link on that page, biaoti lists the article links
 * on each page and saves the page image, and zhengwen extracts each article's text and images and
 * stores them. Each level clones the News it receives, fills in its own fields and passes the copy
 * down, so deeper changes never leak back to the caller's loop. setDni must be called before run,
 * which marks the node downloading at the start and downloaded at the end through the node
 * service.
 */
package com.meldator.NewsGetter;

import com.meldator.autoconfig.dto.myNode;
import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.pojo.News;
import com.meldator.services.DownloadInfoServices;
import com.meldator.services.DownloadNodeServices;
import com.meldator.singlets.SingletThings;
import com.meldator.tools.DeleteWaste;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class downloadOnclick_sichuannongcunribao extends InterfaceOfInfoDowloader {

	/**
	 * Set by setDni. It supplies the date, newspaper config and status for every step, so it must
	 * be set before run.
	 */
	private DownloadNodeImpl dni;
	/**
	 * run replaces this with the encoding detected on the front page and copies it onto the node;
	 * each page method detects its own encoding per URL.
	 */
	private String ecoding = "utf-8";
	final Log log = LogFactory.getLog(getClass());
	private DownloadInfoServices dis;
	private DownloadNodeServices dns;
	private zhaoFilters filters = (zhaoFilters) SingletThings.getInstance()
			.getBeanfactory().getBean("filter");

	/**
	 * Looks up both services from the shared bean factory, so the singleton must be configured
	 * before a downloader is built.
	 */
	public downloadOnclick_sichuannongcunribao() {
		dis = (DownloadInfoServices) SingletThings.getInstance()
				.getBeanfactory().getBean("downloadinfoservices");
		dns = (DownloadNodeServices) SingletThings.getInstance()
				.getBeanfactory().getBean("downloadnodeservices");
	}

	@Override
	public void run() {

		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		// Persists the downloading flag and start time before any fetching, so the status is
		// visible while the thread works.
		dns.udpate(dni);

		// The date loses its dashes and slashes to fill {linkdate}, e.g. 2012-05-03 becomes
		// 20120503.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}",
				dni.getNewsDate().replace("-", "").replace("/", ""));
		// 探测编码
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);

		News news = new News();
		news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
		// The stored date uses dots instead, e.g. 2012-05-03 becomes 2012.05.03.
		news.setDate(dni.getNewsDate().replace("-", ".").replace("/", "."));
		
		new downloadOnclick_sichuannongcunribao();
		String shouye = dni.getNewspaperconfig().getPageUrlfront()
				.replace("{linkdate}",
						dni.getNewsDate().replace("-", "").replace("/", ""));
		// A scraping failure is only printed, so the stop time and downloaded flag below are still
		// written.
		try {
			banmian(shouye, news);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Date date_end = new Date();
		dni.setThreadStopTime(date_end.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

	/**
	 * 获取版面 抓取所有版面链接, 得到版面编号, 得到此链接下的所有标题
	 * 
	 * @throws Exception
	 */
	public void banmian(String url, News newsInfo) throws Exception {
		News news = newsInfo.clone();
		Tools tools = new Tools();
		String Encoding = tools.getEcoding(url);
		String SourceCode = tools.getContent(url, Encoding);
		String banmianquyu = new String();
		String nodestart = dni.getNewspaperconfig().getNodeStart();
		String nodestop = dni.getNewspaperconfig().getNodeStop();
		// Custom markers are used only when both are configured; otherwise the default page-list
		// table is cut out.
		if (nodestart != null && nodestop != null) {
			banmianquyu = tools.getMiddleStr(SourceCode, nodestart, nodestop);
		} else {
			banmianquyu = tools.getMiddleStr(SourceCode,
					"<table cellpadding=\"3\"", "</table>");
		}
		ArrayList<myNode> xiangdui = tools.getListOfSplit(banmianquyu,
				"onclick=window.open('", "','_self')");
		ArrayList<myNode> ban = tools.getListOfSplit(banmianquyu,
				"self')><font color=#ffffff>", "</font>");

		// 版面链接为相对路径，需要转化为绝对路径
		for (int i = 0; i < xiangdui.size(); i++) {
			String jd_ban = tools.getJueduiPath(xiangdui.get(i).getText(), url);
			// The label is split at the colon into the part before it (page number) and the part
			// after it (page name).
			String bh = tools.getFrontStr(ban.get(i).getText(), ":");
			String bm = tools.getAftertStr(ban.get(i).getText(), ":");
			news.setNewsPageName(bm);
			news.setPageNum(bh);
			biaoti(jd_ban, news);
		}
	}

	/**
	 * 提取首页标题 entrance 用于获取首页标题。 标题，正文链接，版面号，版面名，下载版面图片。
	 * 
	 * @param url
	 *            从此链接提取相关信息
	 * @param newsInfo
	 *            ,首次提取，只有版面信息
	 * @throws Exception
	 */
	public void biaoti(String url, News newsInfo) throws Exception {
		News news = newsInfo.clone();
		Tools tools = new Tools();
		String Encoding = tools.getEcoding(url);
		String SourceCode = tools.getContent(url, Encoding);
		String biaotiquyu = tools.getMiddleStr(SourceCode,
				"<table cellpadding=\"4\"", "</table>");
		ArrayList<myNode> xiangdui = tools.getListOfSplit(biaotiquyu,
				"onclick=window.open('", "','_self')");
		ArrayList<myNode> biaoti = tools.getListOfSplit(biaotiquyu, "title='",
				"'>");
		// 抓取版图相关信息
		String bantu = tools.getMiddleStr(SourceCode, "<img src=\"", "jpg");
		// The cut text ends before the jpg marker, so the extension is put back.
		bantu = bantu + "jpg";
		String bantuURL = tools.getJueduiPath(bantu, url);
		String date = dni.getNewsDate();
		// Slashes, backslashes and .. are stripped so the page number can serve as a single folder
		// segment.
		String num = routerProcesser(news.getPageNum()).replace("/", "")
				.replace("\\", "").replace("..", "");
		// 下载版图
		String folder = dni.getNewspaperconfig().getImageLujingMoban();
		// E.g. template f:/imagepage/{date}/{pageNum}/ with 2012-05-03 and 01 gives
		// f:/imagepage/2012-05-03/01/; the template must end with a separator because the name is
		// appended directly.
		folder = folder.replace("{date}", date).replace("{pageNum}", num)
				.replace("{webSite}", "");
		String name = tools.getImgName(bantuURL);
		if (isPlainName(name)) {
			tools.saveFile(bantuURL, folder, name);
		}
		// The local path drops the folder's first two characters, such as a drive prefix f:.
		String fold = folder.trim().substring(2) + name;
		System.out.println("#################### " + fold);
		if (bantuURL != null) {
			news.setPageImageLocal(fold);
			news.setPageImageNet(bantuURL);
		}

		// 抓取标题
		for (int i = 0; i < xiangdui.size(); i++) {
			String jd_bt = tools.getJueduiPath(xiangdui.get(i).getText(), url);
			// --标题
			String bt = biaoti.get(i).getText();
			// 收集内容，放入新闻实体中
			news.setTitle(bt);
			news.setWebSite(jd_bt);
			zhengwen(jd_bt, news, folder);
		}
		System.out.println(fold);
	}

	/**
	 * 抓取正文.
	 * 
	 * @param url
	 *            包含链接的类，相对路径
	 * @throws Exception
	 */
	public void zhengwen(String url, News newsInfo, String fold)
			throws Exception {
		News news = newsInfo.clone();
		Tools tools = new Tools();
		String Encoding = tools.getEcoding(url);
		String SourceCode = tools.getContent(url, Encoding);
		String starttext = dni.getNewspaperconfig().getStartText();
		String text = new String();
		String stoptext = dni.getNewspaperconfig().getStoptext();
		// The default markers apply only when neither start nor stop text is configured.
		if (starttext != null || stoptext != null) {
			text = tools.getMiddleStr(SourceCode, starttext, stoptext);
		} else {
			text = tools.getMiddleStr(SourceCode,
					"<div align=center></div>", "<br></font>");
		}

		String fdlocal = "";
		ArrayList<myNode> tupian = tools.getListOfSplit(text, "<img src=",
				"border=");

		String tupian_net = new String();
		String tupianurl = "";
		String fd_del = "";

		if (!tupian.isEmpty()) {
			DeleteWaste deleWast = new DeleteWaste();
			for (int i = 0; i < tupian.size(); i++) {
				tupianurl = tools.getJueduiPath(tupian.get(i).getText(), url);
				tupian_net = tupian_net + tupianurl + ";";
				int nameStart = Math.max(tupianurl.lastIndexOf("\\"),
						tupianurl.lastIndexOf("/"));
				String tupianname = tupianurl.substring(nameStart + 1);
				tupianname = tupianname.replace("\\", "");

				// Images go into a folder named after the article page's last URL segment, placed
				// under the page folder with imagepage swapped for jt.
				int folderStart = url.lastIndexOf("/");
				String fdname = url.substring(folderStart);
				fdname = fdname.replace("/", "");
				String fd = fold.replace("imagepage", "jt") + fdname;
				// fd_del, without f:, is written into the text's img tags, while fdlocal collects
				// the paths minus their first two characters, separated by semicolons.
				fd_del = fd.replace("f:", "") + "/" + tupianname;
				fdlocal = fdlocal + fd.substring(2) + "/" + tupianname + ";";
				text = deleWast.ReplaceImageName(text, fd_del);
				if (isPlainName(fdname) && isPlainName(tupianname)) {
					tools.saveFile(tupianurl, fd, tupianname);
				}

			}
		}
		news.setImageLocal(fdlocal);
		news.setImageNet(tupian_net);
		news.setNewsImageNum(String.valueOf(tupian.size()));
		// Ends as the last image URL, or an empty string when the article has no images.
		news.setUrlOflastImage(tupianurl);
		news.setNewsText(text);
		news.Convert();
		// Articles whose converted text is empty or just the advertisement marker are not stored.
		if (!news.getNewsText().trim().equals("广告")
				&& !news.getNewsText().trim().equals("")
				&& news.getNewsText().trim() != null) {
			try {
				System.out.println("???????????" + news.getImageLocal());
				dis.save(news, dni.getNewspaperconfig().getTableName());
			} catch (Exception e) {
				System.out.println("数据库中已经存在" + news.getWebSite() + " 不再插入数据库...");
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
		// Names the thread after the newspaper and date.
		this.setName(dni.getNewspapername() + ":" + dni.getNewsDate());
	}

	/**
	 * Accepts a name only if it is not . or .. and has no path separator, since File.getName
	 * returns the whole string only then; e.g. a/b.jpg is rejected. A null name is accepted.
	 */
	private static boolean isPlainName(String name) {
		if (name == null) {
			return true;
		}
		return !name.equals(".") && !name.equals("..")
				&& new File(name).getName().equals(name);
	}

	/**
	 * Strips 第, 版, spaces and quotes from a page label, e.g. 第01版 becomes 01. If nothing is left,
	 * as with 第版, 第 is replaced by the current time in milliseconds so the folder segment is not
	 * empty.
	 */
	private String routerProcesser(String url) {
		String router = url.replace("第", "").replace("版", "").replace(" ", "")
				.replace("\"", "");
		if (router != null && router.length() > 0)
			return router;

		// 如果出现空版面，生成自已的版面号起始号码
		String timestamp = String.valueOf(System.currentTimeMillis());
		String rou = url.replace("第", timestamp).replace("版", "");
		return rou;

	}
}

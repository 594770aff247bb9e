/*
 * Crawls one newspaper issue, fetching every page as gbk, through three nested calls. banmian
 * reads the front page's Table1 for page links and names. biaoti reads each page's menu_2 for
 * article links and titles and saves the page image. zhengwen fetches each article, saves its
 * inline images and stores the News through the injected services. Each level clones the News it
 * receives and fills its fields on the clone, so the caller's object keeps its values. run
 * brackets the crawl with node status updates and marks the node downloaded even when the crawl
 * throws.
 */
package com.meldator.NewsGetterhsg;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.NewsGetter.zhaoFilters;
import com.meldator.autoconfig.dto.myNode;
import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.pojo.News;
import com.meldator.services.DownloadInfoServices;
import com.meldator.services.DownloadNodeServices;
import com.meldator.singlets.SingletThings;
import com.meldator.tools.DeleteWaste;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class u534au5c9bu6668u62a5_20110604_downloadOnclick extends
		InterfaceOfInfoDowloader {
	private DownloadNodeImpl dni;
	private String ecoding = "utf-8";

	final Log log = LogFactory.getLog(this.getClass());
	private DownloadInfoServices dis;
	private DownloadNodeServices dns;

	private zhaoFilters filters;

	/**
	 * Takes the filter, save and node services from the shared bean factory, so that factory must
	 * be set up before any instance is created.
	 */
	public u534au5c9bu6668u62a5_20110604_downloadOnclick() {
		// Spring工厂
		filters = (zhaoFilters) SingletThings.getInstance().getBeanfactory()
				.getBean("filter");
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
		dns.udpate(dni);
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}",
				dni.getNewsDate().replace("-", "").replace("/", ""));
		// 设置报纸编码格式
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);

		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);

		News news = new News();

		news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
		// The seed News carries the paper name and the dotted date, for example YYYY.MM.DD, into
		// every cloned level.
		news.setDate(dni.getNewsDate().replace("-", ".").replace("/", "."));
		new u534au5c9bu6668u62a5_20110604_downloadOnclick();
		String shouye = dni.getNewspaperconfig()
				.getPageUrlfront()
				.replace("{linkdate}",
						dni.getNewsDate().replace("-", "").replace("/", ""));
		try {
			banmian(shouye, news);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);

	}

	public void banmian(String url, News news1) throws Exception// 获取版面图片所在链接
	{

		News news = news1.clone();

		Tools tools = new Tools();

		String banmianquyu = new String();

		Document doc = Jsoup.parse(tools.getContentOld(url, "gbk"));
		Element content = doc.getElementById("Table1");
		banmianquyu = content.outerHtml();
		ArrayList<myNode> xiangdui = tools.getListOfSplit(banmianquyu,
				"onclick=\"window.open('", "','_self')\">");
		ArrayList<myNode> ban = tools.getListOfSplit(banmianquyu,
				"<font color=\"#ffffff\">", "</font>");
		System.out.println("获取到的版面个数：" + xiangdui.size() + "获取到的版名个数："
				+ ban.size());
		// Links and names are paired by index, so ban needs at least as many entries as xiangdui.
		for (int i = 0; i < xiangdui.size(); i++) {
			String xd = xiangdui.get(i).getText();

			ban.get(i).getText();
			// Any path that mentions bdcbA15 is replaced by the fixed name bdcbA15.html before it
			// is made absolute.
			if (xd.contains("bdcbA15"))
				xd = "bdcbA15.html";
			String jd_ban = tools.getJueduiPath(xd, url);
			// A label such as A1 : News splits around the ' : ' separator into page number A1 and
			// page name News.
			String bh = tools.getFrontStr(ban.get(i).getText(), " : ").replace(
					" :", "");
			String bm = tools.getAftertStr(ban.get(i).getText(), " : ");
			// The one clone is reused for every page. Each pass overwrites the page fields, and
			// biaoti then clones the object again.
			news.setNewsPageName(bm);
			news.setPageNum(bh);
			biaoti(jd_ban, news);

		}

	}

	public void biaoti(String url, News news1) throws Exception {
		News news = news1.clone();
		Tools tools = new Tools();
		String biaotiquyu = new String();
		Document doc = null;
		try {
			doc = Jsoup.parse(tools.getContentOld(url, "gbk"));
		} catch (Exception e) {
			System.err.println("无法从该页面获得任何内容$$$$$$$$$$$：" + url);
			// A page that cannot be fetched is skipped, and banmian goes on with the next page.
			return;
		}
		String SourceCode = doc.outerHtml();
		Element content = doc.getElementById("menu_2");
		biaotiquyu = content.outerHtml();
		ArrayList<myNode> xiangdui = tools.getListOfSplit(biaotiquyu,
				"onclick=\"window.open('", "','_self')");
		ArrayList<myNode> biaoti = tools.getListOfSplit(biaotiquyu,
				"title=\"", "\">");
		// 版图
		String bantu = tools.getMiddleStr(SourceCode, "<img src=\"",
				"jpg\" width=\"390\"");
		// bantu is the text between img src and the 390-wide jpg marker, which cuts off the
		// extension, so jpg is appended back.
		bantu += "jpg";
		String bantuURL = tools.getJueduiPath(bantu, url);

		String date = dni.getNewsDate();
		String num = routerProcesser(news.getPageNum());
		String folder = dni.getNewspaperconfig().getImageLujingMoban();
		// The page number, cleaned by routerProcesser, fills {pageNum}, and {webSite} is emptied,
		// so all articles of a page share this folder.
		String fold = folder.replace("{date}", date).replace("{pageNum}", num);
		fold = fold.replace("{webSite}", "");
		String name = tools.getImgName(bantuURL);
		tools.saveFile(bantuURL, fold, name);
		String fd = fold.trim().substring(2) + name;

		System.out.println("####################" + " " + fd);

		if (bantuURL != null)
		{
			news.setPageImageLocal(fd);
			news.setPageImageNet(bantuURL);
		}
		// 版图结束
		for (int i = 0; i < xiangdui.size(); i++) {
			String jd_bt = tools.getJueduiPath(xiangdui.get(i).getText(), url);
			String bt = biaoti.get(i).getText();
			news.setTitle(bt);
			news.setWebSite(jd_bt);
			zhengwen(jd_bt, news, fold);

		}
		System.out.println(fd);
	}

	public void zhengwen(String url, News news1, String fold) throws Exception {
		News news = news1.clone();
		Tools tools = new Tools();
		String xiaobiaoti1 = new String();
		String xiaobiaoti2 = new String();
		Document doc = Jsoup.parse(tools.getContentOld(url, "gbk"));
		xiaobiaoti1 = tools.getStrByREX(doc.outerHtml(),
				"<td align=\"center\" style=\"font-size:15px\">.*?</td>");
		xiaobiaoti2 = tools
				.getStrByREX(
						doc.outerHtml(),
						"<td align=\"center\" style=\"font-size:14px; color: #626262\" height=\"25\">.*?</td>");

		if (xiaobiaoti1 == null)
			xiaobiaoti1 = "";
		if (xiaobiaoti2 == null)
			xiaobiaoti2 = "";
		// The subtitles frame the link title, each separated by three spaces. Missing subtitles
		// become empty strings before the tags are stripped.
		String bt = xiaobiaoti1 + "   " + news.getTitle() + "   "
				+ xiaobiaoti2;
		bt = tools.Html2Text(bt).trim();
		news.setTitle(bt);
		Element content = doc.getElementById("copytext");
		String text = content.outerHtml();
		String fdlocal = "";
		ArrayList<myNode> tupian = tools.getListOfSplit(text, "<img src=\"",
				"\" border=");
		String tupian_net = new String();
		String tupianurl = "";
		String fd_del = "";
		if (!tupian.isEmpty()) {
			DeleteWaste deleWast = new DeleteWaste();
			// Images are named by position (0.jpg, 1.jpg and so on) and saved in fold, with
			// imagepage replaced by jt, plus the article's file name; for example, /content_3.htm
			// becomes content_3.htm. The text's image references are rewritten to the local path
			// without the f: prefix.
			for (int i = 0; i < tupian.size(); i++) {
				tupianurl = tools.getJueduiPath(tupian.get(i).getText(), url);
				tupian_net += tupianurl + ";";
				String tupianname = i + ".jpg";
				int y = url.lastIndexOf("/");
				String fdname = url.substring(y);
				fdname = pathSegment(fdname);
				String fd = fold.replace("imagepage", "jt") + fdname;
				fd_del = fd.replace("f:", "") + "/" + tupianname;
				fdlocal += fd.substring(2) + "/" + tupianname + ";";
				text = deleWast.ReplaceImageName(text, fd_del);
				tools.saveFile(tupianurl, fd, tupianname);

			}
		}
		news.setImageLocal(fdlocal);
		news.setImageNet(tupian_net);
		news.setNewsImageNum(String.valueOf(tupian.size()));
		// After the loop, tupianurl holds the last image's address, or stays empty when the
		// article has no images.
		news.setUrlOflastImage(tupianurl);
		news.setNewsText(text);
		news.Convert();
		// Articles whose converted text is empty or is only the 广告 marker are not saved.
		if (news.getNewsText().trim().equals("广告")
				|| news.getNewsText().trim().equals("")
				|| news.getNewsText().trim() == null) {
			return;
		}
		// Any save failure is reported as the article already existing, and the crawl continues.
		try {
			System.out.println("???????????" + news.getImageLocal());
			dis.save(news, dni.getNewspaperconfig().getTableName());
		} catch (Exception e) {
			System.out.println("数据库中已经存在" + news.getWebSite()
					+ " 不再插入数据库...");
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

	private String routerProcesser(String url) {
		// Strips 第, 版, spaces and quotes, so 第A1版 becomes A1.
		String router = pathSegment(url.replace("第", "").replace("版", "")
				.replace(" ", "").replace("\"", ""));
		if (router != null && router.length() > 0) {
			return router;
		}

		// 版号为空时用时间戳代替
		String timeStamp = String.valueOf(System.currentTimeMillis());
		// When nothing remains, the 第 in the original label is replaced by the current time in
		// milliseconds instead.
		String rou = url.replace("第", timeStamp).replace("版", "");
		return pathSegment(rou);
	}

	private String pathSegment(String s) {
		return s.replace("/", "").replace("\\", "").replace("..", "");
	}
}

/*
 * Downloads one day's edition of a newspaper into the database, using Jsoup to fetch each page and
 * string splitting to pull links and names out of the HTML. run marks the node from setDni as
 * downloading and calls banmian, which reads the page list in element Table1 and calls biaoti for
 * each page. biaoti reads article links and titles from element menu_2, saves the page image and
 * calls zhengwen for each article, which builds the full title, saves the images and stores the
 * record. A cloned News object carries the page and article fields down through these levels.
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

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * 【名称】: 济南日报获取器（one play）
 * 【功能】：获取某日济南日报的新闻
 *          
 * 【处理思路】：
 *         1、逐步分割html字符串，先获取页面名称和标题列表
 *         2、获取页面编号、名称、页面URL
 *         3、通过页面URL获取上平文的标题
 * 
 */
public class downloadOnclick_jinanribao extends InterfaceOfInfoDowloader {
	/**
	 * 下载节点
	 */
	private DownloadNodeImpl     dni;
	/**
	 * 网站编码
	 */
	private String               ecoding = "utf-8";
	/**
	 * 日志
	 */
	final Log                    log     = LogFactory.getLog(this.getClass());
	
	/**
	 * Stores each finished article in the table named by the newspaper config.
	 */
	private DownloadInfoServices dis;
	/**
	 * Persists the node's flag and timestamps before and after the download.
	 */
	private DownloadNodeServices dns;
	private zhaoFilters          filters = (zhaoFilters) SingletThings
	                                             .getInstance()
	                                             .getBeanfactory().getBean("filter");
	
	public downloadOnclick_jinanribao() {
		this.dis = (DownloadInfoServices) SingletThings.getInstance().getBeanfactory().getBean("downloadinfoservices");
		this.dns = (DownloadNodeServices) SingletThings.getInstance().getBeanfactory().getBean("downloadnodeservices");
	}
	
	@Override
	public void run() {
		
		// 设置开始时间
		Date date = new Date(); // 这里获取当前系统时间
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		// The node is saved as downloading before any page is fetched.
		dns.udpate(dni);
		
		// 设置网站编码
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate().replace("-", "").replace("/", ""));
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		this.ecoding = de.getEcoding();
		dni.setEcoding(ecoding);
		
		News news = new News(); // 这里新建一个news的对象，等于数据库中的一行数据，里面包含了新闻的所有内容
		news.setNewspaperName(this.dni.getNewspaperconfig().getNewspapername()); // 设置这个新闻的报纸名称
		news.setDate(this.dni.getNewsDate().replace("-", ".").replace("/", "."));
		
		new downloadOnclick_jinanribao(); // 新建一个ＯｎＣｌｉｃｋ的对象
		// The first page to fetch uses the date with its separators removed, so YYYY-MM-DD becomes
		// YYYYMMDD.
		String shouye = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate().replace("-", "").replace("/", ""));
		// An exception ends the remaining pages, but it is caught here, so the node is still
		// marked downloaded with a stop time.
		try {
			this.banmian(shouye, news);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		Date dateEnd = new Date(); // 这里获取当前系统时间
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
		
	}
	
	/**
	 * 获取某日济南日报的版面名称和URL
	 * 
	 * @param url
	 * @param news1
	 * @throws Exception
	 */
	public void banmian(String url, News news1) throws Exception {
		
		News news = news1.clone();
		
		Tools tools = new Tools();
		
		String banmianquyu = new String();
		
		// Jsoup fetches with a 3000 ms timeout. getElementById returns null when Table1 is
		// missing, and the next line would then throw and end the page walk.
		Document doc = Jsoup.parse(new URL(url), 3000);
		
		Element content = doc.getElementById("Table1");
		banmianquyu = content.outerHtml();
		
		// Links come from the window.open calls and names from the font text that follows them;
		// the two lists are paired by position.
		ArrayList<myNode> xiangdui = tools.getListOfSplit(banmianquyu, "onclick=\"window.open('", "','_self')"); // 获取相对链接字符串，并存入对象中
		ArrayList<myNode> ban = tools.getListOfSplit(banmianquyu, "self')\"><font color=\"#ffffff\">", "</font>");// 获取版面名称字符串，并存入对象中
		
		for (int i = 0; i < xiangdui.size(); i++) {
			String jd_ban = tools.getJueduiPath(xiangdui.get(i).getText(), url);// 绝对路径
			// The label is split at " : ", and any " :" left in the number part is removed.
			String bh = tools.getFrontStr(ban.get(i).getText(), " : ").replace(" :", "");// 版号
			String bm = tools.getAftertStr(ban.get(i).getText(), " : ");// 版面
			
			news.setNewsPageName(bm);
			news.setPageNum(bh);
			
			this.biaoti(jd_ban, news);
			
		}
		
	}
	
	/**
	 * 获取特定版面的各文章标题
	 * 
	 * @param url
	 * @param news1
	 * @throws Exception
	 */
	public void biaoti(String url, News news1) throws Exception {
		News news = news1.clone();
		Tools tools = new Tools();
		
		Document doc = Jsoup.parse(new URL(url), 3000);
		
		String SourceCode = doc.outerHtml();
		
		String biaotiquyu = doc.getElementById("menu_2").outerHtml();
		ArrayList<myNode> xiangdui = tools.getListOfSplit(biaotiquyu, "onclick=\"window.open('", "','_self')");// 文章链接
		ArrayList<myNode> biaoti = tools.getListOfSplit(biaotiquyu, "title=\"", "\">");// 文章标题
		
		// The end marker consumes the jpg extension, so it is added back before the path is made
		// absolute.
		String bantu = tools.getMiddleStr(SourceCode, "<img src=\"", "jpg\" width=\"390\"");// 版面图
		bantu = bantu + "jpg";
		String bantuURL = tools.getJueduiPath(bantu, url);
		
		// ///////////////// 版图保存逻辑 ////////////////////
		String date = this.dni.getNewsDate();// 获取日期字符串
		String num = pathPart(routerProcesser(news.getPageNum()));// 版块编号
		String folder = this.dni.getNewspaperconfig().getImageLujingMoban();// 图片本地存储路径模板
		// Colons are removed from the filled template, so f:/imagepage/D/3/ becomes
		// f/imagepage/D/3/; dropping two characters below then gives imagepage/D/3/ followed by
		// the image name.
		String fold = folder.replace("{date}", date).replace("{pageNum}", num).replace("{webSite}", "").replace(":", "");
		String name = pathPart(tools.getImgName(bantuURL));
		tools.saveFile(bantuURL, fold, name);// 版图尝试下载
		
		String fd = fold.trim().substring(2) + name;// 版图相对路径
		System.out.println("#################### " + fd);
		
		if (bantuURL != null) {
			news.setPageImageLocal(fd);
			news.setPageImageNet(bantuURL);
		}
		// ///////////////// 版图保存逻辑 ////////////////////
		
		for (int i = 0; i < xiangdui.size(); i++) {
			String jd_bt = tools.getJueduiPath(xiangdui.get(i).getText(), url);
			String bt = biaoti.get(i).getText();
			
			news.setTitle(bt);
			news.setWebSite(jd_bt);
			this.zhengwen(jd_bt, news, fold);
		}
		
		System.out.println(fd);
		
	}
	
	/**
	 * 获取新闻正文
	 * 
	 * @param url
	 * @param news1
	 * @throws Exception
	 */
	public void zhengwen(String url, News news1, String fold) throws Exception {
		News news = news1.clone();
		Tools tools = new Tools();
		
		Document doc = Jsoup.parse(new URL(url), 3000);
		
		// 小标题
		String xiaobiaoti1 = tools.getStrByREX(doc.outerHtml(), "<td align=\"center\" style=\"font-size:15px\">.*?</td>");// 标题1
		String xiaobiaoti2 = tools.getStrByREX(doc.outerHtml(), "<td align=\"center\" style=\"font-size:14px; color: #626262\" height=\"25\">.*?</td>");// 标题2
		if (xiaobiaoti1 == null) {
			xiaobiaoti1 = "";
		}
		if (xiaobiaoti2 == null) {
			xiaobiaoti2 = "";
		}
		// The title is subtitle one, the page's title and subtitle two joined by three spaces,
		// then stripped of HTML and trimmed, so with no subtitles only the trimmed title remains.
		String bt = xiaobiaoti1 + "   " + news.getTitle() + "   " + xiaobiaoti2;
		bt = (tools.Html2Text(bt)).trim();
		news.setTitle(bt);
		
		// The body is the copytext element's whole HTML, tags included, and it throws when that
		// element is missing.
		String text = doc.getElementById("copytext").outerHtml();
		
		// 处理图片
		String fdlocal = "";
		ArrayList<myNode> tupian = tools.getListOfSplit(text, "<img src=\"", "\" border=");
		String tupian_net = new String();
		String tupianurl = "";
		String fd_del = "";
		if (!tupian.isEmpty()) {
			DeleteWaste deleWast = new DeleteWaste();
			for (int i = 0; i < tupian.size(); i++) {
				tupianurl = tools.getJueduiPath(tupian.get(i).getText(), url);
				tupian_net = tupian_net + tupianurl + ";";
				
				// 下面三步得到图片的名称
				int x = Math.max(tupianurl.lastIndexOf("\\"), tupianurl.lastIndexOf("/"));
				String tupianname = tupianurl.substring(x);
				tupianname = pathPart(tupianname.replace("\\", ""));
				
				int y = url.lastIndexOf("/");
				String fdname = url.substring(y);
				fdname = pathPart(fdname.replace("/", ""));
				
				// For the folder f/imagepage/D/3/ and an article URL ending in c_12.htm, this
				// gives f/jt/D/3/c_12.htm; no f: is left to strip, and the local list gets
				// jt/D/3/c_12.htm/a.jpg; for the image a.jpg.
				String fd = fold.replace("imagepage", "jt") + fdname;
				
				fd_del = (fd.replace("f:", "") + "/" + tupianname);// 文章图片相对路径（这个相对路径是为了找出那些在数据库中没有用的图片，后面删除）
				
				fdlocal = fdlocal + fd.substring(2) + "/" + tupianname + ";";
				
				// 将图片标签删除。防止图片被登记双份，即在文本中登记一次，在图片本地路径和网络路径中登记一次
				text = deleWast.ReplaceImageName(text, fd_del);
				
				tools.saveFile(tupianurl, fd, tupianname);
			}
		}
		
		news.setImageLocal(fdlocal);
		news.setImageNet(tupian_net);
		// The count is the number of img matches; the last-image URL comes from the final pass and
		// stays empty when there are no images.
		news.setNewsImageNum(String.valueOf(tupian.size()));
		news.setUrlOflastImage(tupianurl);
		news.setNewsText(text);
		news.Convert();
		
		// An article is not saved when its trimmed text is empty or exactly 广告.
		if (news.getNewsText().trim().equals("广告") || news.getNewsText().trim().equals("") || news.getNewsText().trim() == null) {
		} else {
			// A failed save is reported as an existing record and swallowed, so the page's other
			// articles are still processed.
			try {
				System.out.println("???????????" + news.getImageLocal());// 调试信息
				this.dis.save(news, this.dni.getNewspaperconfig().getTableName());
				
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
		// run reads this node, so setDni has to come first; the thread is named newspaper:date.
		this.setName(dni.getNewspapername() + ":" + dni.getNewsDate());
	}
	
	/**
	 * 取路径中的单级名称
	 * 
	 * @param part
	 * @return
	 */
	private String pathPart(String part) {
		// Removes all slashes and backslashes and turns . or .. into an empty string, so /.. gives
		// empty; null is returned as is.
		if (part == null) {
			return part;
		}
		String p = part.replace("/", "").replace("\\", "");
		if (p.equals(".") || p.equals("..")) {
			return "";
		}
		return p;
	}
	
	/**
	 * 版面初步过滤
	 * 
	 * @param url
	 * @return
	 */
	private String routerProcesser(String url) {
		String router = url;
		router = router.replace("第", "");
		router = router.replace("版", "");
		router = router.replace(" ", "");
		router = router.replace("\"", "");
		// Removes 第, 版, spaces and quotes, so "第 12 版" gives 12. When nothing is left, 第 is
		// replaced by the current millisecond count and 版 is removed.
		if (router != null && router.length() > 0) {
			return router;
		}
		String a = String.valueOf(System.currentTimeMillis());
		String rou = url.replace("第", a);
		rou = rou.replace("版", "");
		return rou;
	}
	
}

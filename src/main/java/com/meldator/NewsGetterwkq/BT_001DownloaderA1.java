/*
 * Downloads one newspaper's A1 articles by walking numbered list pages. run() marks the download
 * node as downloading, detects the page encoding of the configured list URL, then starts one inner
 * thread for each guessed list page from "_0" to "_500", waiting while too many threads are
 * active. Each thread parses its list page, lets the filter pick article links, drops repeats,
 * stops at the first article dated outside a fixed range, and hands each article to CatchContent.
 * All these threads share the detected encoding and the download node, and each list page that
 * finishes writes its stop time and status back to the node.
 */
package com.meldator.NewsGetterwkq;

import com.meldator.NewsGetter.CatchContent;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.pojo.News;
import com.meldator.singlets.SingletThings;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.htmlparser.Parser;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class BT_001DownloaderA1 extends InterfaceOfInfoDowloader {
	/**
	 * Set in run() to the detected encoding before any list thread starts, so the threads read the
	 * detected value.
	 */
	private String ecoding = "utf-8";// 默认为utf-8

	private Tools tools = new Tools();

	private BT_001zhaoFilter filters;

	// 构造函数
	public BT_001DownloaderA1() {
		// 实例化链接分析的报刊个性化过滤类
		this.filters = new BT_001zhaoFilter();
	}

	/**
	 * 覆写run()函数
	 */
	public void run() {
		// 传递配置信息给处理类
		filters.setNc(this.dni.getNewspaperconfig());
		// 在开始下载之前获得的时间
		Date date = new Date();
		// The node is saved as downloading before any list thread starts; threads that finish
		// later overwrite the flag with downloaded.
		this.dni.setFlag("downloading");
		this.dni.setThreadStartTime(date.toLocaleString());
		this.dns.udpate(this.dni);

		// 获取前缀
		String url = this.dni.getNewspaperconfig().getPageUrlfront().trim();
		// 处理字符编码问题
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding = de.getEcoding();
		// 设置当前的网页文字编码
		this.dni.setEcoding(ecoding);
		
		// 猜测目录页数
		for (int ilist = 0; ilist <= 500; ilist++) {// 每页的列表页数
			// Every ".html" is removed and a page suffix appended, e.g. ".../list.html" with ilist
			// 3 gives ".../list_3.html"; all 501 pages are tried whether they exist or not.
			String urlList = url.replace(".html", "") + "_" + ilist + ".html";

			News news = new News();
			news.setNewspaperName(this.dni.getNewspaperconfig()
					.getNewspapername());
			news.setPageNum("第A1版");

			// 内部线程类,用于对列表页进行下载
			neibuThread nbThread = new neibuThread(urlList, news);
			// --------------------进行多线程管理-------------------------//
			while (true) {
				// 获得当前所有线程数量
				int thNum = (new Thread()).activeCount();
				// 与设定线程最大数量进行比较,并进行相应决策
				if (thNum < (new SingletThings()).getInstance().getMaxThreadNum()) {
					break;
				} else {
					// When the active thread count in this thread group has reached the configured
					// maximum, sleeps 10 seconds and checks again.
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// ---------------------------------------------------------//
			// 内部线程类开始处理,用于对于HTML原文进行处理
			nbThread.start();
		}// 结束列表页大循环
	}

	/**
	 * 内部类,用于声明线程对页面列表进行读取
	 */
	public class neibuThread extends InterfaceOfInfoDowloader {
		/**
		 * url is the list page this thread parses; news is its own clone of the template carrying
		 * the newspaper name and page label, or null if cloning failed.
		 */
		public String url;
		public News news;

		public neibuThread(String pageUrl, News pageNews) {
			this.url = pageUrl;
			try {
				this.news = pageNews.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}

		public void run() {
			getListOfContent(this.url, this.news, null);
		}

	}

	/**
	 * 用于获取列表页上所有URL
	 * 
	 */
	private void getListOfContent(String url, News news1, String urlOfPdf) {
		// The page-level copy is reused for every link on this page; getContentByParser clones it
		// again, so each article is handed on as its own copy.
		News news = null;
		try {
			news = news1.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		
		Parser parser = new Parser();
		try {
			parser.setURL(url);
			// 设置编码
			parser.setEncoding(this.ecoding);
			// 依据html原文内容抓取所有HTML链接标签,
			NodeList list = this.tools.getLinkTagsByParser(parser);
			// 用于存储所有已经处理过的链接地址
			String noRepeatUrl = "";
			int listsize = list.size();
			for (int i = 0; i < listsize; i++) {
				LinkTag link = (LinkTag) list.elementAt(i);
				News n = this.filters.isContentLink(link, news);
				// Repeats are found by substring search in the concatenated URLs already handled,
				// so a URL contained inside an earlier one is also skipped.
				if ((n != null) && (!noRepeatUrl.contains(n.getWebSite()))) {
					news.setWebSite(n.getWebSite());
					news.setTitle(n.getTitle());
					news.setDate(n.getDate());
					// 判断时间是否在范围内,超出范围则结束本列表页
					String GoORNo = panduanDate(n.getDate(), "2010-08/19",
							"2010-12/15");
					// The first article dated outside the range ends this page at once, so later
					// links on the page are never fetched and the stop time and status below are
					// not written.
					if (GoORNo.equals("no")) {
						return;
					}
					noRepeatUrl = noRepeatUrl + n.getWebSite();
					getContentByParser(news);
				}
			}

		} catch (ParserException e) {
			// A page that cannot be parsed is appended to the node's log as "#message url", and
			// the thread ends without a status update.
			dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
					+ url);
			System.out.println("无法从此连接获取到任何信息：" + e.getMessage() + ":" + url);
			return;
		}

		// Reached by every list page that gets through all its links, so the node's stop time and
		// downloaded flag reflect whichever such thread finished last.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

	/**
	 * 根据内容URL(News中),利用Htmlparser下载页面并得到内容
	 * 
	 * @param newsSource
	 *            含内容URL的新闻
	 */
	private void getContentByParser(News newsSource) {
		CatchContent cc = new CatchContent(this);
		cc.textX = this.dni.getNewspaperconfig().getStartText();
		cc.textY = this.dni.getNewspaperconfig().getStoptext();

		News news = new News();
		try {
			news = newsSource.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		String html = "";
		// 获取html原始文本
		try {
			// If fetching fails, html stays empty and cc.get is still called with the empty text.
			html = this.tools.getContent(news.getWebSite(), this.ecoding);
			html = html.replace("<input", "<img");
		} catch (IOException e) {
			e.printStackTrace();
		}

		cc.textX = this.dni.getNewspaperconfig().getStartText();
		cc.textX = this.dni.getNewspaperconfig().getStartText();
		cc.get(news, html, this.ecoding);
	}


	/**
	 * Returns "yes" when dateText lies within startDate to endDate inclusive, else "no". Each
	 * string is read by position, with characters 0-4 as year, 5-7 as month and 8-10 as day, so
	 * "2010-09/03" gives 3 September 2010; shorter strings throw StringIndexOutOfBoundsException
	 * and non-digits throw NumberFormatException.
	 */
	public String panduanDate(String dateText, String startDate, String endDate) {
		// One Calendar is reused and only its year, month and day are set, so all three dates
		// share the same time of day; a date equal to a bound is neither before nor after it, e.g.
		// "2010-12/15" against end "2010-12/15" returns "yes".
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Integer.valueOf(dateText.substring(0, 4))
				.intValue());
		cal.set(Calendar.MONTH, Integer.valueOf(dateText.substring(5, 7))
				.intValue() - 1);
		cal.set(Calendar.DATE, Integer.valueOf(dateText.substring(8, 10))
				.intValue());
		Date date = new Date();
		date = cal.getTime();

		cal.set(Calendar.YEAR, Integer.valueOf(startDate.substring(0, 4))
				.intValue());
		cal.set(Calendar.MONTH, Integer.valueOf(startDate.substring(5, 7))
				.intValue() - 1);
		cal.set(Calendar.DATE, Integer.valueOf(startDate.substring(8, 10))
				.intValue());
		Date date_start = new Date();
		date_start = cal.getTime();

		cal.set(Calendar.YEAR, Integer.valueOf(endDate.substring(0, 4))
				.intValue());
		cal.set(Calendar.MONTH, Integer.valueOf(endDate.substring(5, 7))
				.intValue() - 1);
		cal.set(Calendar.DATE, Integer.valueOf(endDate.substring(8, 10))
				.intValue());
		Date date_end = new Date();
		date_end = cal.getTime();

		if (date.before(date_start) || date.after(date_end)) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM/dd");
			String time = df.format(date);
			System.out.println("时间有问题 ，大于或者小雨         " + time);
			return "no";

		} else {
			return "yes";
		}

	}

	public DownloadNodeImpl getDni() {// 获取下载节点
		return this.dni;
	}

	/**
	 * Also names the thread "newspapername:newsDate" from the node.
	 */
	public void setDni(DownloadNodeImpl dni) {// 设置下载节点
		this.dni = dni;
		this.setName(this.dni.getNewspapername() + ":"
				+ this.dni.getNewsDate());
	}

	/**
	 * 去掉字符串中的"第"和"版"；结果为空时以时间戳替换"第"
	 * 
	 * @param url
	 * @return
	 */
	private String routerProcesser(String url) {
		// E.g. "第A1版" becomes "A1"; when nothing is left, as for "第版", the 第 is replaced by the
		// current millisecond timestamp instead, giving just the timestamp.
		String router = url.replace("第", "").replace("版", "");
		if ((router != null) && (router.length() > 0)) {
			return router;
		} else {
			String timestamp = String.valueOf(System.currentTimeMillis());
			String rou = url.replace("第", timestamp).replace("版", "");
			return rou;
		}
	}

}

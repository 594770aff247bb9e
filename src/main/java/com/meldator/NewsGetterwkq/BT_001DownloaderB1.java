/*
 * Downloads the articles of one newspaper section by walking its numbered list pages. run marks
 * the download node as downloading, detects the encoding from the configured front URL, then
 * starts one inner thread per list page, _0 through _500. Before each start it pauses in 10-second
 * steps while the active thread count is at or above the configured maximum. Each thread keeps the
 * links the filter accepts, skips repeated article URLs, stops at the first article dated outside
 * a fixed range, and hands each article page to CatchContent. The node is marked downloaded each
 * time a list page finishes its link loop.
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

public class BT_001DownloaderB1 extends InterfaceOfInfoDowloader{

	/**
	 * Starts as utf-8, is overwritten in run by the detected encoding, and is then shared by every
	 * inner thread for parsing and fetching.
	 */
	private String ecoding = "utf-8";
	private BT_001zhaoFilter filters;
	private Tools tools = new Tools();
	
	public BT_001DownloaderB1() {
		super();
		filters = new BT_001zhaoFilter();
	}
	 
	@Override
	public void run() {
		// The filter gets the newspaper config before any list thread is started.
		filters.setNc(dni.getNewspaperconfig());
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		
		String url = dni.getNewspaperconfig().getPageUrlfront().trim();
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		this.ecoding = de.getEcoding();
		
		dni.setEcoding(ecoding);
		// 依次处理列表页 xxx_0.html 到 xxx_500.html
		for(int ilist=0;ilist<=500;ilist++){
			// For a front URL ".../page.html" and ilist 3 this gives ".../page_3.html"; every
			// ".html" in the URL is removed, not only the last one.
			String urlList = url.replace(".html", "")+"_"+ilist+".html";
			News news = new News();
			news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			news.setPageNum("第B1版");
			neibuThread nbThread = new neibuThread(urlList,news);
			// 活动线程数达到上限时等待
			while (true) {
				Thread th = new Thread();
				// activeCount is a static count of live threads in the current thread's group, so
				// threads started elsewhere in that group also count toward the limit.
				int thNum = th.activeCount();
				SingletThings st = new SingletThings();
				if (thNum < st.getInstance().getMaxThreadNum()) {
					break;
				}
				try {
					Thread.currentThread().sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			nbThread.start();
		}
	}
	
	/**
	 * Each thread holds its own copy of the base News and runs the outer getListOfContent with no
	 * pdf address, so it shares the outer dni, filters and encoding.
	 */
	public class neibuThread extends InterfaceOfInfoDowloader {
		public String url;
		public News news;
		public neibuThread(String url,News news1){
			this.url = url;
			try {
				this.news = news1.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void run() {
			BT_001DownloaderB1.this.getListOfContent(url, news, null);
		}
	}
	
	/**
	 * 下载列表页中各文章的内容信息
	 * @param url 列表页的地址
	 * @param news1 新闻的基本信息
	 * @param urlOfPdf pdf版本的地址
	 */
	private void getListOfContent(String url,News news1,String urlOfPdf){
		News news = null;
		try {
			news = news1.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		Parser parser  = new Parser();
		
		try {
			parser.setURL(url);
			parser.setEncoding(this.ecoding);
			NodeList list = null;
			list = tools.getLinkTagsByParser(parser);
			// Seen URLs are appended into one string and checked with contains, so a link counts
			// as repeated if its URL appears anywhere in that string.
			String noRepeatUrl = "";
			int listsize = list.size();
			for(int i = 0 ; i < listsize ; i++){
				LinkTag link = (LinkTag)list.elementAt(i);
				// 过滤出内容页的链接
				News n = filters.isContentLink(link, news);
				if(n != null){
					if(!noRepeatUrl.contains(n.getWebSite())){
						news.setWebSite(n.getWebSite());
						news.setTitle(n.getTitle());
						news.setDate(n.getDate());
						
						// A "no" ends the whole list page, so later links are skipped and the
						// downloaded flag below is not set by this thread.
						String GoORNo = panduanDate(n.getDate(), "2010-08/19", "2010-12/15");
						if (GoORNo.equals("no")) {
							return;
						}
						
						noRepeatUrl += n.getWebSite();
						getContentByParser(news);
					}
				}
			}
		} catch (ParserException e) {
			// A parse failure appends the message and URL to the node's log and returns before the
			// node is marked downloaded.
			this.dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
			System.out.println("无法从此连接获取到任何信息："+e.getMessage()+":"+url);
			return;
		}
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
	/**
	 * 下载内容页并交给CatchContent处理
	 * @param newsq 新闻的信息
	 */
	private void getContentByParser(News newsq){
		// CatchContent is built with this downloader, and its start and stop markers come from the
		// newspaper config.
		CatchContent cc = new CatchContent(this);
		//初始化：
		cc.textX = this.dni.getNewspaperconfig().getStartText();
		cc.textY = this.dni.getNewspaperconfig().getStoptext();
		News news = new News();
		try {
			news = newsq.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
		String html = "";
		
			try {
				// If fetching throws IOException, html stays "" and cc.get still runs on the empty
				// page.
				html = tools.getContent(news.getWebSite(),this.ecoding).replace("<input","<img");
			} catch (IOException e) {
				e.printStackTrace();
			}
		
			cc.textX = this.dni.getNewspaperconfig().getStartText();
			cc.textX = this.dni.getNewspaperconfig().getStartText();
		cc.get(news, html, this.ecoding);
	}
	/**
	 * 验证时间段的方法
	 * @param Date1 要验证的时间
	 * @param DX 时间段的开始时间
	 * @param Dy 时间段的结束时间
	 * @return 在时间段内返回"yes"，否则返回"no"
	 */
	public String panduanDate(String Date1, String DX, String Dy) {
		
		// Dates are read by fixed positions, year 0-4, month 5-7, day 8-10, so "2010-09/03" gives
		// 2010, month index 8, day 3. All three dates share one Calendar, so they carry the same
		// time of day and compare by day.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Integer.valueOf(Date1.substring(0, 4)));	//获取年字符串值
		cal.set(Calendar.MONTH, Integer.valueOf(Date1.substring(5, 7)) - 1);//获取月字符串值
		cal.set(Calendar.DATE, Integer.valueOf(Date1.substring(8, 10)));	//获取日字符串值
		java.util.Date date = new java.util.Date();
		date = cal.getTime();
		
		cal.set(Calendar.YEAR, Integer.valueOf(DX.substring(0, 4)));	//获取年字符串值
		cal.set(Calendar.MONTH, Integer.valueOf(DX.substring(5, 7)) - 1);//获取月字符串值
		cal.set(Calendar.DATE, Integer.valueOf(DX.substring(8, 10)));	//获取日字符串值
		java.util.Date datex = new java.util.Date();
		datex = cal.getTime();
		
		cal.set(Calendar.YEAR, Integer.valueOf(Dy.substring(0, 4)));	//获取年字符串值
		cal.set(Calendar.MONTH, Integer.valueOf(Dy.substring(5, 7)) - 1);//获取月字符串值
		cal.set(Calendar.DATE, Integer.valueOf(Dy.substring(8, 10)));	//获取日字符串值
		java.util.Date datey = new java.util.Date();
		datey = cal.getTime();
		
		// Both ends are inclusive, so "2010-08/19" and "2010-12/15" return "yes".
		if(! date.before(datex) && !date.after(datey))
		{
			return "yes";
		}
		else{
			 SimpleDateFormat df = new SimpleDateFormat("yyyy-MM/dd");  
			 String time=df.format(date);   
			 System.out.println("时间有问题 ，大于或者小雨         "+time);
			 return "no";
			 
		}
	}
	
	@Override
	public DownloadNodeImpl getDni() {
		return dni;
	}
	@Override
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
		// The thread name is built from the node's newspaper name and date.
		this.setName(dni.getNewspapername()+":"+dni.getNewsDate());
	}
	
	/**
	 * 去掉url中的"第"和"版"，结果为空时用当前时间替换"第"
	 * @param url 要处理的字符串
	 * @return 处理之后获得的字符串
	 */
	private String routerProcesser(String url){
		// For example "第B1版" becomes "B1". Only when nothing remains, as for "第版", is "第" replaced
		// by the current milliseconds instead.
		String router = url.replace("第", "").replace("版", "");
		if(router!=null&&router.length()>0)
			return router;
		String a = String.valueOf(System.currentTimeMillis());
		String rou = url.replace("第", a).replace("版", "");
		return rou;
	}
	
}

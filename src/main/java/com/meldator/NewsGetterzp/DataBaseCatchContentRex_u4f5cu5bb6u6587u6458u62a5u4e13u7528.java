/*
 * Scrapes one article page into a cloned News object and stores it in a database table. A caller
 * sets the public regex fields, lujing and tableName, then calls one of the get overloads: it
 * fetches the page, fills date, author and title from regex matches, downloads each img tag found
 * in the body into a folder built from lujing, rewrites the body to the local paths and stores the
 * cleaned text in the news field. save then hands that same news field and tableName to the
 * DownloadInfoServices bean looked up in the constructor, so get has to run first. Image downloads
 * that throw are recorded in the savefilelog table through insertLog.
 */
package com.meldator.NewsGetterzp;

import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.services.DownloadInfoServices;
import com.meldator.singlets.SingletThings;
import com.meldator.tools.DeleteWaste;

import java.io.IOException;
import java.util.ArrayList;

import net.rile.sql.DataBase;

/**
 * 这个类是类CatchContentRex的一个改动版本,采集到的新闻通过DownloadInfoServices保存到指定的表中.<br/>
 * 这个类是《作家文摘报》专用
 */
public class DataBaseCatchContentRex_u4f5cu5bb6u6587u6458u62a5u4e13u7528
{
	/**
	 * Helper that does all page fetching, regex extraction, HTML-to-text conversion, URL name
	 * parsing and file saving for both get overloads.
	 */
	private Tools_u4f5cu5bb6u6587u6458u62a5 tools = new Tools_u4f5cu5bb6u6587u6458u62a5();
	
	/**
	 * Each regex stays null until the caller sets it; get skips a null regex for date, author and
	 * titles, but textREX is passed to getStrByREX without a check.
	 */
	public String zuozheREX = null;
	public String xiaobiaoti1REX = null;
	public String xiaobiaoti2REX = null;
	public String textREX = null;
	public String biaotiREX = null;
	public String dateREX = null;
	/**
	 * Filled by get with a clone of the incoming News; save persists whatever this holds, so it is
	 * null until a get call gets past cloning.
	 */
	public News news = null;
	/**
	 * Folder template with the placeholders {date}, {pageNum} and {webSite}; get dereferences it
	 * without a null check, so it must be set first.
	 */
	public String lujing = null;
	public String tableName = null;

	public DownloadInfoServices dis =null;
	public DataBaseCatchContentRex_u4f5cu5bb6u6587u6458u62a5u4e13u7528()
	{
		// Construction needs the SingletThings bean factory to return a DownloadInfoServices bean
		// under the name "downloadinfoservices", or the cast or lookup fails here.
		dis = (DownloadInfoServices) SingletThings.getInstance().getBeanfactory().getBean("downloadinfoservices");
	}
	
	/**
	 * 剥离正文和构造原文中图片的采集本地地址
	 * 
	 * @param news1
	 *            传入的原来的news对象
	 * @param ecoding
	 *            指定原来页面的网页编码
	 */
	public void get(News news1, String ecoding)
	{
		try
		{
			// All setters below act on the clone, while the original news1 is read again further
			// down as the base for the date.
			news = news1.clone();
			
		}
		catch (CloneNotSupportedException e1)
		{
			System.err.println("克隆news失败..." + news1.getWebSite());
			return;
		}
		// 获取页面源码
		String html = null;
		try
		{
			html = tools.getContent(news.getWebSite());
		}
		catch (IOException e1)
		{
			System.err.println("获取新闻页面源码失败，页面链接是：" + news.getWebSite());
			return;
		}
		// A fetch that throws or returns null both end get here, leaving news as a bare clone with
		// no body text.
		if (html == null)
		{
			System.err.println("获取新闻页面源码失败，页面链接是：" + news.getWebSite());
			return;
		}

		// 获取作者,小标题,标题等
		String zuozhe = "";
		String xiaobiaoti1 = "";
		String xiaobiaoti2 = "";
		String biaoti = "";
		String dateString = "";
		
		if (dateREX != null)
		{
			dateString = tools.getStrByREX(html, this.dateREX);
			// The matched date text is appended to the original date, e.g. "2011.03.17" plus "(2)"
			// gives "2011.03.17(2)", and this longer date then feeds the {date} part of the image
			// folder.
			dateString = tools.Html2Text(dateString);
			if (dateString == null)
				dateString = "";
			else
			{
				// 重新设置一下新闻的时间
				news.setDate(news1.getDate() + dateString);
			}
		}
		
		
		if (zuozheREX != null)
		{
			zuozhe = tools.getStrByREX(html, this.zuozheREX);
			zuozhe = tools.Html2Text(zuozhe);
			if (zuozhe == null)
				zuozhe = "";
			// When zuozheREX is set, the author is overwritten even with an empty string if
			// nothing matched.
			news.setAuthor(zuozhe);
		}
		if (xiaobiaoti1REX != null)
		{
			xiaobiaoti1 = tools.getStrByREX(html, this.xiaobiaoti1REX);
			xiaobiaoti1 = tools.Html2Text(xiaobiaoti1);
			if (xiaobiaoti1 == null)
				xiaobiaoti1 = "";
		}
		if (xiaobiaoti2REX != null)
		{
			xiaobiaoti2 = tools.getStrByREX(html, this.xiaobiaoti2REX);
			xiaobiaoti2 = tools.Html2Text(xiaobiaoti2);
			if (xiaobiaoti2 == null)
				xiaobiaoti2 = "";
		}
		if (biaotiREX != null)
		{
			biaoti = tools.getStrByREX(html, this.biaotiREX);
			biaoti = tools.Html2Text(biaoti);
			if (biaoti == null)
				biaoti = "";
		}
		// The main title and both subtitles are appended with two-space separators; title "A" with
		// only biaotiREX matching "B" becomes "AB" followed by four spaces.
		news.setTitle(news.getTitle() + biaoti + "  " + xiaobiaoti1 + "  " + xiaobiaoti2);

		// 获取正文
		String text = tools.getStrByREX(html, this.textREX);
		// A missing body is only printed; text stays null and is still passed to the image search
		// and to DeleteScript2 below.
		if (text == null)
		{
			System.err.println("正文为空。。:" + news.getWebSite());
		}

		// 采集正文中使用的图片
		ArrayList<String> imgList = new ArrayList<String>();
		// Collects each whole img tag in the body, such as <img src="a.jpg">, in document order.
		imgList = tools.getByREX(text, "<\\s*img[^<>]+>");

		// 保存图片并替换新闻中的图片路径
		DeleteWaste dw = new DeleteWaste();
		hanzi2pinyin hp = new hanzi2pinyin();

		// 图片保存的目录
		String folder = this.lujing.replace("{date}", news.getDate().replace("-", ".").replace("/", ".").trim());
		folder = folder.replace("{pageNum}", hp.toPinyin(news.getPageNum().replace("(", "").replace(")", "")).trim());
		folder = folder.replace("{webSite}", tools.getFileNameOfUrl(news.getWebSite().replace("rbPaperHandler.aspx?id=","")).trim());
		folder = folder.replace("/imagepage/", "/jt/");
		
		String localimg = "";// 图片保存的路径
		int imgsum = 0;// 图片的个数
		
		for (int i = 0; i < imgList.size(); i++)
		{

			// The src value is resolved against the article URL so relative image paths become
			// absolute.
			String ImageURL = tools.getSrcFromImgtag(imgList.get(i), news.getWebSite());
			System.out.println("下载图片:" + ImageURL);
			localimg = folder + "/" + tools.getImgName(ImageURL).trim();

			try
			{
				// A thrown IOException logs the image URL and intended local path and skips the
				// image, so it is not counted, not rewritten in the text and not added to the news
				// image lists.
				tools.saveFile(ImageURL, folder, tools.getImgName(ImageURL));
				
			}
			catch (IOException e)
			{
				e.printStackTrace();
				System.err.println("此图片下载失败：" + ImageURL);
				insertLog(ImageURL, localimg, "新闻图片");
				continue;
			}

			// Assumes the folder starts with a two-character drive prefix: "e:/jt/x/a.jpg" becomes
			// "/jt/x/a.jpg", and this shortened path is what goes into both the text and the news
			// object.
			localimg = localimg.substring(2);// 去除掉前面的盘符,如 e:
			text = dw.ReplaceImageName(text, localimg);
			news.addImageLocal(localimg);
			news.addImageNet(ImageURL);
			imgsum++;
			
		}
		// Counts only images that downloaded without an exception, stored as a string.
		news.setNewsImageNum("" + imgsum);// image的number

		// 摘取正文并保存
		String t = dw.DeleteScript2(text).trim();
		if (t == null)
		{
			System.err.println("此新闻为空...：" + news.getWebSite());
			return;
		}
		// Every single quote in the cleaned body becomes a double quote, e.g. it's becomes it"s,
		// before the text is stored.
		t = t.replace("'", "\"");

		news.setNewsText(t);

	}

	/**
	 * 剥离正文和构造原文中图片的采集本地地址
	 * 
	 * @param news1
	 *            传入的原来的news对象
	 */
	public void get(News news1)
	{
		// Runs the same steps as the two-argument get; the only difference is that a missing body
		// also prints the whole page source.
		try
		{
			news = news1.clone();
			
		}
		catch (CloneNotSupportedException e1)
		{
			System.err.println("克隆news失败..." + news1.getWebSite());
			return;
		}
		// 获取页面源码
		String html = null;
		try
		{
			html = tools.getContent(news.getWebSite());
		}
		catch (IOException e1)
		{
			System.err.println("获取新闻页面源码失败，页面链接是：" + news.getWebSite());
			return;
		}
		if (html == null)
		{
			System.err.println("获取新闻页面源码失败，页面链接是：" + news.getWebSite());
			return;
		}

		// 获取作者,小标题,标题等
		String zuozhe = "";
		String xiaobiaoti1 = "";
		String xiaobiaoti2 = "";
		String biaoti = "";
		String dateString = "";
		
		if (dateREX != null)
		{
			dateString = tools.getStrByREX(html, this.dateREX);
			dateString = tools.Html2Text(dateString);
			if (dateString == null)
				dateString = "";
			else
			{
				// 重新设置一下新闻的时间
				news.setDate(news1.getDate() + dateString);
			}
		}
		
		
		if (zuozheREX != null)
		{
			zuozhe = tools.getStrByREX(html, this.zuozheREX);
			zuozhe = tools.Html2Text(zuozhe);
			if (zuozhe == null)
				zuozhe = "";
			news.setAuthor(zuozhe);
		}
		if (xiaobiaoti1REX != null)
		{
			xiaobiaoti1 = tools.getStrByREX(html, this.xiaobiaoti1REX);
			xiaobiaoti1 = tools.Html2Text(xiaobiaoti1);
			if (xiaobiaoti1 == null)
				xiaobiaoti1 = "";
		}
		if (xiaobiaoti2REX != null)
		{
			xiaobiaoti2 = tools.getStrByREX(html, this.xiaobiaoti2REX);
			xiaobiaoti2 = tools.Html2Text(xiaobiaoti2);
			if (xiaobiaoti2 == null)
				xiaobiaoti2 = "";
		}
		if (biaotiREX != null)
		{
			biaoti = tools.getStrByREX(html, this.biaotiREX);
			biaoti = tools.Html2Text(biaoti);
			if (biaoti == null)
				biaoti = "";
		}
		news.setTitle(news.getTitle() + biaoti + "  " + xiaobiaoti1 + "  " + xiaobiaoti2);

		// 获取正文
		String text = tools.getStrByREX(html, this.textREX);
		if (text == null)
		{
			System.err.println("正文为空。。:" + news.getWebSite() + ":" + html);
		}

		// 采集正文中使用的图片
		ArrayList<String> imgList = new ArrayList<String>();
		imgList = tools.getByREX(text, "<\\s*img[^<>]+>");

		// 保存图片并替换新闻中的图片路径
		DeleteWaste dw = new DeleteWaste();
		hanzi2pinyin hp = new hanzi2pinyin();

		// 图片保存的目录
		String folder = this.lujing.replace("{date}", news.getDate().replace("-", ".").replace("/", ".").trim());
		folder = folder.replace("{pageNum}", hp.toPinyin(news.getPageNum().replace("(", "").replace(")", "")).trim());
		folder = folder.replace("{webSite}", tools.getFileNameOfUrl(news.getWebSite().replace("rbPaperHandler.aspx?id=","")).trim());
		
		folder = folder.replace("/imagepage/", "/jt/");
		
		String localimg = "";// 图片保存的路径
		int imgsum = 0;// 图片的个数
		
		for (int i = 0; i < imgList.size(); i++)
		{

			String ImageURL = tools.getSrcFromImgtag(imgList.get(i), news.getWebSite());
			System.out.println("下载图片:" + ImageURL);
			localimg = folder + "/" + tools.getImgName(ImageURL).trim();

			try
			{
				tools.saveFile(ImageURL, folder, tools.getImgName(ImageURL));
				
			}
			catch (IOException e)
			{
				e.printStackTrace();
				System.err.println("此图片下载失败：" + ImageURL);
				insertLog(ImageURL, localimg, "新闻图片");
				continue;
			}

			localimg = localimg.substring(2);// 去除掉前面的盘符,如 e:
			text = dw.ReplaceImageName(text, localimg);
			news.addImageLocal(localimg);
			news.addImageNet(ImageURL);
			imgsum++;
			
		}
		news.setNewsImageNum("" + imgsum);// image的number

		// 摘取正文并保存
		String t = dw.DeleteScript2(text).trim();
		if (t == null)
		{
			System.err.println("此新闻为空...：" + news.getWebSite());
			return;
		}
		t = t.replace("'", "\"");

		news.setNewsText(t);
	}
	
	/**
	 * 这个方法主要是保存新闻信息到表tableName中
	 */
	public void save()
	{
		try {
			// Every exception from the service, whatever its cause, is printed and reported with
			// the same "already in the database" message and then swallowed, so callers get no
			// signal of failure.
			dis.save(this.news,this.tableName);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("数据库中已经存在" + news.getWebSite() + " 不再插入数据库...");
			return;
		}
	}
	
	/**
	 * log日志
	 * @param website
	 * @param locals
	 * @param type
	 */
	private void insertLog(String website, String locals, String type)
	{
		DataBase db = new DataBase();
		// Each value has its single quotes doubled by escapeSql before being placed inside quotes
		// in the INSERT; a false result from execute prints the full SQL, and close runs once
		// execute has returned.
		String sql = "insert into savefilelog(website,locals,types) values('" + escapeSql(website) + "','" + escapeSql(locals) + "','" + escapeSql(type) + "')";
		db.setSql(sql);
		if (!db.execute())
			System.err.println("插入日志错误！sql：" + sql);
		db.close();
	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value)
	{
		// "a'b" becomes "a''b"; a null value stays null, and string concatenation then writes it
		// into the SQL as the text 'null'.
		return value == null ? null : value.replace("'", "''");
	}

	
}

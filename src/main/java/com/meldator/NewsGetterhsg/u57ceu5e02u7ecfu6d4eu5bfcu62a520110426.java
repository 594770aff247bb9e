/*
 * Runs as a download task for one newspaper issue. It marks the shared download record (dni, saved
 * through dns) as downloading and fetches the front page for the configured date in its detected
 * encoding. Each link on that page is followed to a layout page, whose map image is saved locally.
 * Each image-map area on the layout page becomes a News item, which CatchContentRex fills from the
 * article page, dates and saves. Finally the record is marked downloaded with a stop time.
 */
package com.meldator.NewsGetterhsg;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

/**
 * 功能说明：城市经济导报
 *          
 */
public class u57ceu5e02u7ecfu6d4eu5bfcu62a520110426 extends InterfaceOfInfoDowloader {

	/**
	 * Starts as utf-8 but is replaced by the detected encoding in run, and is then used for every
	 * fetch, article pages included.
	 */
	private String ecoding = "utf-8";
	private Tools tools = new Tools();
	public u57ceu5e02u7ecfu6d4eu5bfcu62a520110426() {

	}

	@Override
	public void run() {
		Date date = new Date();
		// The record is stored as downloading with a start time before any network work begins.
		this.dni.setFlag("downloading");
		this.dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(this.dni);

		// #########1.获取主页面的网页源码
		String url = this.dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", this.dni.getNewsDate());
		System.out.println("将要下载：" + url);
		
		DetectEcoding de=new DetectEcoding();
		de.setUrl(url);
		this.ecoding=de.getEcoding();
		de.getEcoding(this.ecoding);
		
		String html = null;
		try {
			html = tools.getContent(url, this.ecoding);
		} catch (Exception e) {
			System.err.println("无法从这个网址获取任何内容："+url);
			return ;
		}
		
		//############2.获取版面名称和版面图片链接
		ArrayList<String> al=tools.getByREX(html, "<\\s*a.+?<\\s*/a\\s*>");
		// Every anchor on the front page is treated as a layout page, and its linktxt attribute is
		// used as the page name.
		for(int i=0;i<al.size();i++){
			LinkTag lt=tools.getLinkTagFromLinkStr(al.get(i), url);
			String pageName=lt.getAttribute("linktxt");
			System.out.println("版次=="+pageName);
			String pageUrl=lt.getLink();//版面网址
			String pageHtml=null;
			try {
				pageHtml=tools.getContent(pageUrl, this.ecoding);
			} catch (Exception e1) {
				System.err.println("获取不到网址内容二二二二二二二二二"+pageUrl);
				continue;
			}
			String pageImg=null;//页面图片
			String fordel = null;//本地存储路径
			pageImg=tools.getStrByREX(pageHtml,"<img[^<>]+#Map[^<>]*>");
			// Builds the image directory from the template: {date} becomes the trimmed issue date,
			// and {pageNum}/{webSite} becomes the pinyin of the page name with parentheses
			// removed, cleaned by pathSegment.
			fordel=this.getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}", this.getDni().getNewsDate().trim());
			fordel=fordel.replace("{pageNum}/{webSite}", pathSegment(new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim()));
			if(pageImg!=null && !pageImg.trim().equals("")){
				pageImg=tools.getSrcFromImgtag(pageImg, pageUrl);
				System.out.println("下载--->版面图片："+pageImg);
				try{
					tools.saveFile(pageImg, fordel, pathSegment(tools.getFileNameOfUrl(pageImg)));//下载页面图片
				}catch(IOException e){
					System.err.println("获取版面图片下载失败________"+pageImg);
				}
			}
			
			
			//3获取每个版面的 新闻标题 和 新闻链接
			ArrayList<String> contentAL = tools.getByREX(pageHtml, "<\\s*area[^>]+[^>]+?/>");//contentAL是新闻地址等信息的集合
			//遍历获取的该版面的新闻集合
			/**
			 * 例如：
				 * <area shape="rect" alt="图片新闻" coords="513,98,554,128" href="t20130603_79527320.htm" target="_self" />  
				 */
			CatchContentRex ccr=new CatchContentRex(this);
			// Sets the body pattern once per layout page; it matches from a td with id starting
			// "bodys" up to the end-of-article marker.
			ccr.textREX="<\\s*td\\s*id=\"bodys.+?文章结束";
			for(int j=0;j<contentAL.size();j++){
				// Turns an area tag such as <area ... href="t1.htm" /> into <a ... href="t1.htm"
				// /></a>, so it can be parsed as a link and resolved against the layout page URL.
				String linkStr=contentAL.get(j).replace("area","a")+"</a>";//把热区标签转为链接标签
				System.out.println("获取到的热区连接："+contentAL.get(j));
				String title=tools.getStrByREX(contentAL.get(j), "alt\\s*=[^>]+?coords\\s*=");//获取新闻标题
				// For alt="图片新闻" coords= this leaves 图片新闻 followed by a space, which is not
				// trimmed.
				title=(title==null?"":title).replaceAll("alt\\s*=", "").replace("\"", "").replaceAll("coords\\s*=","");
				LinkTag ltp=tools.getLinkTagFromLinkStr(linkStr, pageUrl);
				News news=new News();//实例化新闻结构
				news.setPageNum(pageName);//设置版面
				news.setTitle(title);//设置新闻标题
				news.setWebSite(ltp.getLink());//设置新闻链接
				if(pageImg!=null && !pageImg.trim().equals("")){
					news.setPageImageNet(pageImg);
					// Drops the first two characters of the storage directory before appending the
					// image file name.
					news.setPageImageLocal(fordel.substring(2)+"/"+pathSegment(tools.getFileNameOfUrl(pageImg)));//设置页面图片本地路径
				}
				ccr.getContent(news,this.ecoding);//进入新闻正文页面抓取相应
				String zuiZhongYeMianSource=ccr.htmlSource;//最终网页源码
				ccr.get2();
			
				//提取版面页面上形如2013-6-28的日期
				String datime=tools.getStrByREX(pageHtml, "\\d{4}\\s*-\\s*\\d+\\s*-\\s*\\d+");
				datime=datime.replace("-", ".");//转换日期形式为：2013.6.28
				ccr.news.setDate(datime);//设置日期
				ccr.save();//数据保存
			}
		}

		Date dateEnd = new Date();
		this.dni.setThreadStopTime(dateEnd.toLocaleString());
		this.dni.setFlag("downloaded");
		dns.udpate(this.dni);
	}

	/**
	 * Strips / and \ and turns a bare ".." into an empty string, so "a/b" becomes "ab"; null is
	 * returned unchanged.
	 */
	private static String pathSegment(String name) {
		if (name == null) {
			return null;
		}
		String segment = name.replace("/", "").replace("\\", "");
		return segment.equals("..") ? "" : segment;
	}
}

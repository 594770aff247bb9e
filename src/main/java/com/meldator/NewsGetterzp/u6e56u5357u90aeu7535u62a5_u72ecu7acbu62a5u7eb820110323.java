/*
 * Crawls the Hunan posts and telecom newspaper in three stages. First it collects the anchor
 * markup of every edition link from the listing pages. Next it stores each link in updatelog with
 * flag 'un', so the table acts as a work queue. Last, for each pending row it follows the iframe
 * to the page-image document, downloads each page image and fetches each article area, which
 * DataBaseCatchContentRex extracts and saves, and then it marks the row 'ed'.
 */
package com.meldator.NewsGetterzp;

import com.meldator.NewsGetter.DataBaseCatchContentRex;
import com.meldator.pojo.News;
import com.meldator.services.DownloadInfoServices;
import com.meldator.singlets.SingletThings;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.io.IOException;
import java.util.ArrayList;

import net.rile.sql.DataBase;

import org.htmlparser.tags.LinkTag;

public class u6e56u5357u90aeu7535u62a5_u72ecu7acbu62a5u7eb820110323 {
	
	public static void main(String[] args) {
		String lujing = "e:/imagepage/hunanyoudianbao/{date}/{pageNum}/{webSite}";//版图保存路径
		Tools tools = new Tools();//使用的各种工具类
		String firstUrl = "http://www.hnydb.com/js/jsqk.asp?T_ID=&boardid=&page=2&ID=";//湖南邮电报主页
		DetectEcoding de = new DetectEcoding();
		// The encoding is detected once from the first listing page and reused for every later
		// fetch, including article pages.
		String ecoding  = de.getEcoding(firstUrl);
		System.out.println("编码方式是："+ecoding);
		ArrayList<String> als  = new ArrayList<String>();//将下一级链接插入到里面
		DownloadInfoServices dis = (DownloadInfoServices)SingletThings.getInstance().getBeanfactory().getBean("downloadinfoservices");//保存各种信息，主要用于日志保存
		String html = null;
		//查出所有版面
		try {
			html = tools.getContent(firstUrl, ecoding);//获取网页内容
		} catch (IOException e) {
			System.err.println("此链接获取不到任何东西："+firstUrl);
		}
		// Each anchor whose markup contains jsqk is one listing page, kept as raw tag text.
		ArrayList<String> alss = tools.getByREX(html, "<a[^<>]*jsqk.+?</a\\s*>");//获取下一级链接
		for(int i=0;i<alss.size();i++)
		{
			System.out.println("获取第"+i+"页");
			LinkTag nextUrl = tools.getLinkTagFromLinkStr(alss.get(i), firstUrl);//转换成linktag标签
			String htmlP = null;
			try {
				htmlP = tools.getContent(nextUrl.getLink(), ecoding);//获取内容
			} catch (IOException e) {
				System.err.println("此链接获取不到任何东西："+firstUrl);
			}
			// Anchors containing list are the edition links; they stay as raw anchor markup and
			// are resolved into URLs later.
			ArrayList<String> linkAl = tools.getByREX(htmlP, "<a[^<>]*list.+?</a\\s*>");
			als.addAll(linkAl);//添加到最终存储对象中
		}
		/////////////把所有的版面存入到数据库中//////////
		DataBase db = new DataBase();
		String sql = "insert into updatelog(website,flag,name) values('?1','?2','?3')";//插入到数据库中
		for(int p=0;p<als.size();p++)
		{
			//单引号转义，避免拼接的SQL被链接内容破坏
			String s = sql.replace("?1",als.get(p).replace("'", "''")).replace("?2", "un").replace("?3", "湖南邮电报");
			db.setSql(s);
			System.out.println(als.get(p)+db.execute());
		}
		System.out.println("#######获取所有版面结束############# 开始下载");
		// Reads back every pending row for this paper, so rows left 'un' by an earlier run are
		// picked up again.
		db.setSql("select * from updatelog where name='湖南邮电报' and flag='un'");
		if(!db.query()){
			System.err.println("查询数据库失败....请检查数据库连接");
			return;
		}
		while(db.next())
		{
			String ltstr = db.getString("website");//获取链接信息
			LinkTag lt = tools.getLinkTagFromLinkStr(ltstr, firstUrl);
			
			String htmlNews = null;
			try {
				htmlNews = tools.getContent(lt.getLink(), ecoding);
			} catch (IOException e) {
				System.out.println("此链接获取不到任何信息"+lt.getLink());
				continue;
			}
			// Only the first iframe tag's text is taken; its address expires quickly, so it must
			// be followed at once.
			String trueLink = tools.getStrByREX(htmlNews, "<iframe[^<>]*>");//此处需要区分是iframe标签还是采用旧方法（就是frame）
			if(trueLink==null){
				System.out.println("此链接获取不到任何信息"+lt.getLink());
				continue;
			}
			//iframe上的网址很快时间就会作废，只能实时使用，
			//需要注意的地方是图片的网址和网页的网址不是同一个，图片网址在网页的上级目录的一个路径
			trueLink = trueLink.replaceAll("(?i)iframe", "img");//替换名称
			trueLink = tools.getSrcFromImgtag(trueLink, lt.getLink());//获得src网址
			String htmlFinal = null;
			try {
				htmlFinal = tools.getContent(trueLink, ecoding);
			} catch (IOException e) {
				System.out.println("此链接获取不到任何信息"+lt.getLink());
				continue;
			}
			///////这个地方根据不同的网站情况进行调整///////////
			////获取到图片////
			ArrayList<String> bantuList = tools.getByREX(htmlFinal, "<img[^<>]*usemap[^<>]*>");
			System.out.println("#@@@@@@@@@@@@:"+bantuList.size());
			for(int b=0;b<bantuList.size();b++){
				String flag = bantuList.get(b);
				String bantuUrl = tools.getSrcFromImgtag(flag, trueLink);
				//下载版图
				System.out.println("######开始下载版图："+bantuUrl);
				// Removing the placeholder segment leaves "e:/imagepage/hunanyoudianbao/" as the
				// save folder.
				String fo = lujing.replace("{date}/{pageNum}/{webSite}", "");
				try {
					tools.saveFile(bantuUrl, fo, tools.getImgName(bantuUrl));
				} catch (IOException e) {
					System.err.println("版图下载失败："+bantuUrl);
					// A null fo means the download failed, so the image fields stay unset, but the
					// articles on that page are still processed.
					fo = null;
				}
				//设置news信息
				News news = new News();
				if(fo!=null){
					news.setPageImageNet(bantuUrl);
					// substring(2) drops the "e:" drive prefix, so the stored path starts at
					// "/imagepage/...".
					news.setPageImageLocal((fo+tools.getImgName(bantuUrl)).substring(2));
				}
				////根据版图获取笔序(用于进入下一级别标签点击)
				flag = tools.getStrByREX(flag, "#map[^<>]*\"").replace("#", "").replace("\"", "");////获取此图片对应的块标签
				///看看是链接还是位置图
				String rex = "<map[^<>]*name=\"{map}\".+?</map>".replace("{map}", flag);
				////获取所有具体的信息
				String partOfhtml = tools.getStrByREX(htmlFinal, rex);
				// Each rect area inside the matching map is one article hotspot whose href leads
				// to the article page.
				ArrayList<String> newsList = tools.getByREX(partOfhtml, "<area[^<>]*rect[^<>]*>");
				for(int z=0;z<newsList.size();z++){
					LinkTag ltf = tools.getLinkTagFromLinkStr(newsList.get(z),trueLink);
					String newsHtml = null;
					try {
						newsHtml = tools.getContent(ltf.getLink(), ecoding);
					} catch (IOException e) {
						System.out.println("此链接获取不到任何信息"+ltf.getLink());
						continue;
					}
					System.err.println(ltf.getLink());
					//获取日期
					String dateString = tools.getStrByREX(ltf.getLink(), "\\d{4}-\\d+-\\d+");
					if(dateString!=null){
						dateString = tools.DateFormat(dateString, "yyyy-MM-dd", "yyyy.MM.dd");
						news.setDate(dateString);
					}
					news.setWebSite(ltf.getLink());
					////////后期工作/////////////
					DataBaseCatchContentRex ccr = new DataBaseCatchContentRex();
					ccr.tableName = "湖南邮电报";
					ccr.lujing = lujing;
					ccr.biaotiREX = "<font size=\"3\"><strong>.+?</strong></font>";
					ccr.textREX = "<div align=\"left\">.+?</table>";
					ccr.zuozheREX = "作者:.+?<br>";
					ccr.get(news, ecoding);
					ccr.save();
				}
			}
			System.out.println("%%%%%%%%"+trueLink);
			/////下载完成后将此项目标记为已下载//////
			DataBase db2 = new DataBase();
			db2.setSql("update updatelog set flag='ed' where website='"+ltstr.replace("'", "''")+"'");
			System.out.println("设置标签:"+db2.execute()+":"+ltstr);
			db2.close();
		}
		db.close();
	}

}

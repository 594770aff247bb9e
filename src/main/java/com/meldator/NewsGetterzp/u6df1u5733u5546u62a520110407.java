/*
 * Downloads one day's issue of a paper. It follows the same record lifecycle: `dni` is marked
 * downloading and saved through `dns` at the start, then marked downloaded at the end. Page links
 * are taken only from the `bmdh` block of the front page. They are kept only if they contain
 * "node" or "pagelink", carry a colon in their text and have not been seen before. For each page
 * it saves the page image and PDF, records them on a `News` template, and then clones that
 * template for every article link in the `btdh` block. Each clone goes to one shared
 * `CatchContentRex`, which fetches and saves it.
 */
package com.meldator.NewsGetterzp;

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
 * 深圳商报数据获取器
 * 版面获取：选取包含node或者pagelink字段的<a>标签信息，获取将要获取的版面的文字、网址，然后到相应版面处获取版面图片
 * pdf、及该版面的所有文字信息入库、版面内容获取：访问到刚刚获取的版面网址，获取所有按钮信息，访问各按钮的链接，获取所需内容
 */
public class u6df1u5733u5546u62a520110407 extends InterfaceOfInfoDowloader{
	private String ecoding = "utf-8";
	private Tools tools = new Tools();//使用的各种工具类
	private hanzi2pinyin hp = new hanzi2pinyin();
	@Override
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");//设置标志，表示数据正在被下载中
		dni.setThreadStartTime(date.toLocaleString());//设置下载开始时间
		dns.udpate(dni);//更新到数据库
		String url = this.dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", this.dni.getNewsDate());
		System.out.println("将要下载："+url);
		//取得编码方式
		DetectEcoding de = new DetectEcoding();
		// The encoding is detected once from the front page and reused for every later request.
		this.ecoding = de.getEcoding(url);
		this.dni.setEcoding(this.ecoding);//将编码方式保存
		//如果使用正则表达式获取网页内容，需要知道网页的编码方式
		String html = null;//将要使用的网页内容保存到此字符串中
		try {
			html = tools.getContent(url,this.ecoding);//获取版面页面的内容
		} catch (IOException e) {
			System.err.println("无法从该网址获取到任何东西:"+url+":"+e.getMessage());
			return ;
		}
		//获取所有<a>标签
		String html_2 = tools.getStrByREX(html, "<div\\s*id=bmdh.+?</div>");
		ArrayList<String> als = tools.getByREX(html_2,"<a\\s+.+?>.+?</a\\s*>");
		CatchContentRex ccr = new CatchContentRex(this);
		// Only the body start pattern comes from configuration; the other three accept either the
		// `founder-`-prefixed tag or the plain tag.
		ccr.textREX = this.dni.getNewspaperconfig().getStartText();//设置抓取信息的配置（起始文字）
		ccr.xiaobiaoti1REX = "((<founder-introtitle\\s*>)|(<introtitle\\s*>)).+?((</introtitle\\s*>)|(</founder-introtitle\\s*>))";//设置抓取信息的配置
		ccr.xiaobiaoti2REX = "((<founder-subtitle\\s*>)|(<subtitle\\s*>)).+?((</subtitle\\s*>)|(</founder-subtitle\\s*>))";
		ccr.zuozheREX = "((<founder-author\\s*>)|(<author\\s*>)).+?((</author\\s*>)|(</founder-author\\s*>))";//设置抓取信息的配置
		// Links are appended as "#"+link and tested with `contains`, so a link that is a substring
		// of one already recorded is also treated as seen.
		String noRepate = "";//用于去重
		for(int i=0;i<als.size();i++){//遍历版面内容
			String pageStr = als.get(i);
			if(pageStr.contains("node")||pageStr.contains("pagelink")){//根据此段特征锁定版面所在的<a>标签
				LinkTag lt = tools.getLinkTagFromLinkStr(pageStr, url);
				String nodeName = lt.getAttribute("linktxt");
				String nodeLink = lt.getLink();
				// Anchors whose text has no half- or full-width colon are skipped, which filters
				// out page links that are not page names.
				if(!noRepate.contains(nodeLink)&&(nodeName.contains(":")||nodeName.contains("："))){//避免重复抓取获得各版的链接分页问题
					// Both colon forms become "(", spaces are removed and ")" is appended, so
					// "A01：要闻" becomes "A01(要闻)".
					nodeName = nodeName.replace(":", "(").replace("：", "(").replace(" ", "")+")";//处理版名
					System.out.println("###############版面:"+nodeName+":"+nodeLink);
					String nodeHtml = null;
					try {
						nodeHtml = tools.getContent(nodeLink, this.ecoding);//获取该版面的页面内容
					} catch (IOException e) {
						System.err.println("无法从该网址获取到任何东西2:"+url+":"+e.getMessage());
						continue;
					}
					// The link is recorded only after a successful fetch, so a page that failed
					// can still be tried again if the same link appears later.
					noRepate+="#"+nodeLink;
					News news = new News();//版面页面的信息，
					// Dashes and slashes in the issue date become dots, so "YYYY-MM-DD" becomes
					// "YYYY.MM.DD".
					news.setDate(this.dni.getNewsDate().replace("-", ".").replace("/", ".").trim());//设置日期
					news.setPageNum(nodeName);//设置版名
					String folder = this.dni.getNewspaperconfig().getImageLujingMoban().replace("{date}",
					this.dni.getNewsDate().trim()).replace("{pageNum}/{webSite}",
					hp.toPinyin(nodeName.replace("(", "").replace(")", "")).trim());//取得保存路径
					//获取图片网址
					String nodeImg = tools.getStrByREX(nodeHtml, "<img\\s+[^<>]*((PagePicMap)|(imgPage))[^<>]*>");
					// When no image tag matches, the page image fields are left unset on the
					// template.
					if(nodeImg!=null){//如果图片地址获取到（有时一些网站的某几个版面可能没有版面图片，比如广元日报）
						nodeImg = tools.getSrcFromImgtag(nodeImg, nodeLink);
						try {
							System.out.println("开始下载版面图片："+nodeImg);
							tools.saveFile(nodeImg, folder, tools.getFileNameOfUrl(nodeImg));
						} catch (IOException e) {
							System.err.println("下载版面图片失败："+nodeImg);
						}
						news.setPageImageNet(nodeImg);//设置版面图片网址
						news.setPageImageLocal(folder.substring(2)+"/"+tools.getFileNameOfUrl(nodeImg));//设置版面图片本地位置
					}
					//获取pdf网址，并且下载pdf到本地
					String nodePdf = tools.getStrByREX(nodeHtml, "<a\\s+[^<>]+\\.pdf[^<>]*>")+"</a>";//设置下载pdf的网址
					nodePdf = tools.getLinkTagFromLinkStr(nodePdf, nodeLink).getLink();
					try {
						System.out.println("开始下载pdf："+nodePdf);
						// The PDF goes to a sibling folder. The image was already saved, so
						// changing `folder` here does not affect it.
						folder = folder.replace("/imagepage/", "/bzpdf/");
						tools.saveFile(nodePdf, folder, tools.getFileNameOfUrl(nodePdf));//下载&&设置pdf下载本地位置以及网址
						// The PDF fields are set only when the save succeeds; otherwise the clones
						// carry no PDF data.
						news.setPagePdfLocal(folder.substring(2)+"/"+tools.getFileNameOfUrl(nodePdf));
						news.setUrlOfPdf(nodePdf);
					} catch (IOException e) {
						System.err.println("下载版面pdf失败："+nodePdf);
					}
					//获取文章标题及地址
					nodeHtml = tools.getStrByREX(nodeHtml, "<div\\s*id=btdh.+?</div>");
					ArrayList<String> newsAls = tools.getByREX(nodeHtml, "<a\\s+[^<>]+content[^<>]*>.+?</a\\s*>");
					// The same `news` template is reused, so each article overwrites its URL and
					// title before cloning. Each clone keeps this article's values and the shared
					// page fields, and a clone failure skips only that article.
					for(String newsStr:newsAls){
						LinkTag newsLt = tools.getLinkTagFromLinkStr(newsStr, nodeLink);
						news.setWebSite(newsLt.getLink());
						news.setTitle(newsLt.getAttribute("linktxt"));
						//对象拷贝
						News news1 = null;
						try {
							news1 = news.clone();
						} catch (CloneNotSupportedException e) {
							System.err.println("克隆nius失败："+news.getWebSite());
							continue;
						}
						//抓取并且入库
						ccr.get(news1, this.ecoding);
						ccr.save();
					}
				}
			}
		}
		// This point is reached even when some pages or articles failed, so the record is always
		// closed unless the front-page fetch failed.
		Date dateEnd = new Date();//设置结束时间
		this.dni.setThreadStopTime(dateEnd.toLocaleString());//设置结束时间到数据库
		this.dni.setFlag("downloaded");//设置下载标志为已下载
		this.dns.udpate(dni);//更新到数据库
	}
}

/*
 * Downloads one newspaper issue with jsoup. The run method fetches the front page and treats each
 * anchor whose markup has href starting with GR as a page, saving that page's image. For each
 * article anchor on the page it fills a clone of a shared News template and passes it to
 * CatchContentRex. The author is taken separately from the article HTML and set on the extractor's
 * news before saving. The dni record is marked downloading at the start and downloaded at the end,
 * both through dns.
 */
package com.meldator.NewsGetterhsg;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;

import java.io.IOException;
import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class u6c5fu82cfu5de5u4ebau62a5_20110603_InfoDowloaderjsoup extends
InterfaceOfInfoDowloader {

/**
 * Never changed here: pages are fetched with the one-argument getContent, but this value is passed
 * to the extractor.
 */
private String ecoding = "utf-8";
private Tools tools = new Tools();
private hanzi2pinyin hp = new hanzi2pinyin();

@Override
public void run() {

Date date = new Date();
dni.setFlag("downloading");
dni.setThreadStartTime(date.toLocaleString());
dns.udpate(dni);
String url = dni.getNewspaperconfig().getPageUrlfront()
		.replace("{linkdate}", dni.getNewsDate().replace("-", "_"));
System.out.println("将要下载eeeee：" + url);
String html = null;
Document doc = null;
try {
	
	doc = Jsoup.parse(tools.getContent(url));
	html = doc.outerHtml();
	System.out.println("经过处理的html:"+tools.Html2Text(html).replaceAll("\\s+","t"));
	String html2 = tools.Html2Text(html);
	// Empty text turns into exactly "t", which triggers one retry with GR0200.htm in place of
	// GR0100.htm; the retried page is not checked again.
	if (html2.replaceAll("\\s*","t").equals("t")) {
		url=url.replace("GR0100.htm", "GR0200.htm");
		System.out.println("再次获取到的url："+url);
		doc = Jsoup.parse(tools.getContent(url));
		html = doc.outerHtml();
	}
} catch (IOException e) {
	System.err.println("无法从该网址获取到任何东西11:"+url+":"+e.getMessage());
	// Returns before the downloaded flag is set.
	return;
}

Elements als = doc.getElementsByTag("a");
CatchContentRex ccr = new CatchContentRex(this);
ccr.textREX = "<DIV id=((\")|([^>]*)|('))ozoom((')|(\")|([^>]*))>.+?<div class=((')|(\")|([^>]*))box_c_r((')|(\")|([^>]*))>";
ccr.xiaobiaoti1REX = "<h3>.+?</h3>";
ccr.xiaobiaoti2REX = "<h2>.+?</h2>";
for (int i = 0; i < als.size(); i++) {
	Element link = als.get(i);
	// Setting the base makes abs:href resolve against the front page URL.
	link.setBaseUri(url);
	if(link.outerHtml().contains("a href=\"GR")){
	String nodeName = link.text();
	System.out.println("获取的版名==="+nodeName);
	String nodeLink = link.attr("abs:href");
	// Only the link text is wrapped; for example, A01 becomes 第A01版.
	nodeName = "第"+nodeName+"版";
	System.out.println("###############版面:" + nodeName + ":" + nodeLink);
	String nodeHtml = null;
	Document docs = null;
	try {
		docs = Jsoup.parse(tools.getContent(nodeLink));
		nodeHtml = docs.outerHtml();
	} catch (IOException e) {
		System.err.println("无法从该网址获取到任何东西2:"+nodeLink+":"+e.getMessage());
		e.printStackTrace();
		continue;
	}
		News news = new News();
		news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".")
				.trim());
		news.setPageNum(nodeName);
		String folder = dni.getNewspaperconfig().getImageLujingMoban()
				.replace("{date}", dni.getNewsDate().trim())
				.replace(
						"{pageNum}/{webSite}",
						hp.toPinyin(nodeName.replace("(", "").replace(")","")
								)
								.trim());
		// Takes the first img tag whose attributes mention #PagePicMap.
		String nodeImg = tools.getStrByREX(nodeHtml,
				"<img\\s+[^<>]*#PagePicMap[^<>]*>");
		//put data into news
		if (nodeImg!=null && !nodeImg.trim().equals("")) {
			nodeImg = tools.getSrcFromImgtag(nodeImg, nodeLink);
			try {
				System.out.println("开始下载版面图片：" + nodeImg);
				tools.saveFile(nodeImg, folder, tools
						.getFileNameOfUrl(nodeImg));
			} catch (IOException e) {
				System.err.println("下载版面图片失败：" + nodeImg);
			}
			news.setPageImageNet(nodeImg);
			news.setPageImageLocal(folder.substring(2) + "/" + tools.getFileNameOfUrl(nodeImg));
		}
		//得到当前版的新闻
		Elements newsAls = docs.getElementsByTag("a");
		for(int j=0;j<newsAls.size();j++){
		Element links = newsAls.get(j);
		links.setBaseUri(nodeLink);
		// Article anchors are the ones whose markup starts with id="GR.
		if(links.outerHtml().contains("a id=\"GR")){
		System.out.println("新闻标题的源码===="+links.outerHtml());
		System.out.println("新闻标题："+links.text()+"\n新闻链接："+links.attr("abs:href"));
		news.setWebSite(links.attr("abs:href"));
		news.setTitle(links.text());
		News news1 = null;
		try {
			news1 = news.clone();
		} catch (CloneNotSupportedException e) {
			System.err.println("克隆nius失败："+news.getWebSite());
			continue;
		}
		// getContent on the template captures the raw article HTML in htmlSource, and get then
		// fills the clone.
		ccr.getContent(news,ecoding);
		String htmlString = ccr.htmlSource;
		ccr.get(news1,ecoding);
		// The author is the text of the first div with lai in its attributes, minus any span
		// contents and all whitespace; when nothing matches, ccr.news is left as get filled it.
		String zuozhe = tools.getStrByREX(htmlString, "<div[^>]+lai[^>]*>.+?</div>");
		if (zuozhe != null) {
			zuozhe = zuozhe.replaceAll("(?i)<span>.*?</span>","");
			zuozhe = tools.Html2Text(zuozhe).replaceAll("\\s*", "");
			ccr.news.setAuthor(zuozhe);
		}
		ccr.save();
	}
	}
	}
	
}

Date dateEnd = new Date();
dni.setThreadStopTime(dateEnd.toLocaleString());
dni.setFlag("downloaded");
dns.udpate(dni);


}

}

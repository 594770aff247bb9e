/*
 * Downloads one day's issue by parsing pages with jsoup. run marks the dni record as downloading,
 * then scans every anchor on the index page; those whose HTML holds "node" or "pagelink" and whose
 * text holds a colon count as page links. Each new page is parsed, and its image and PDF are saved
 * into template-derived folders. Every "content" anchor on the page then gets a clone of a
 * page-level News, which one shared CatchContentRex fills and saves. An unreachable index returns
 * before the final update, leaving the downloading flag in place.
 */
package com.meldator.NewsGetterhsg;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;

import java.io.IOException;
import java.net.URL;
import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class u6c5fu5357u65f6u62a5_20110603_InfoDowloaderjsoup extends
		InterfaceOfInfoDowloader {
	
	// 解码 用这个：ecoding 那个保存网页的，可以不取解码
	private String ecoding = "utf-8";

	private Tools tools = new Tools();
	
	//汉字转拼音
	private hanzi2pinyin hp=new hanzi2pinyin();

	@Override
	public void run() {
		// 为保存到数据库做准备，先设置参数
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni); // 数据库中添加需要处理的报纸

		// Unlike the separator-stripping variant, the news date is substituted exactly as stored.
		String url = dni.getNewspaperconfig().getPageUrlfront()
				.replace("{linkdate}", dni.getNewsDate());

		System.out.println("将要下载：" + url);

		// 第一次下载 的 网页内容
		String html = null;
		Document doc = null;
		try {
			// The index page is parsed with a 3000 ms timeout.
			doc=Jsoup.parse(new URL(url), 3000);
			html=doc.outerHtml();
		} catch (IOException e) {
			System.err.println("无法从该网址获取到任何东西:"+url+":"+e.getMessage());
			return;
		}
		
		Elements als = doc.getElementsByTag("a");
		
		// One extractor serves the whole issue. The body regex comes from the newspaper config,
		// and the subtitle and author regexes accept both founder- prefixed and plain tags.
		CatchContentRex ccr=new CatchContentRex(this);
		ccr.textREX=dni.getNewspaperconfig().getStartText();
		ccr.xiaobiaoti1REX="((<founder-introtitle\\s*>)|(<introtitle\\s*>)).*?((</introtitle\\s*>)|(</founder-introtitle\\s*>))";
		ccr.xiaobiaoti2REX="((<founder-subtitle\\s*>)|(<subtitle\\s*>)).*?((</subtitle\\s*>)|(</founder-subtitle\\s*>))";
		ccr.zuozheREX="((<founder-author\\s*>)|(<author\\s*>)).*?((</author\\s*>)|(</founder-author\\s*>))";
		
		//看过的版去掉，有的的有可能有多篇同版链接
		String noRepate="";
		
		for (int i = 0; i < als.size(); i++) {
			Element link = als.get(i);
			
			if (link.outerHtml().contains("node")
					|| link.outerHtml().contains("pagelink")) {
				String nodeName = link.text();
				String nodeLink = link.attr("abs:href");//相对转绝对链接
				
				//先排重，再检测
				if(noRepate.contains(nodeLink)) continue;
				// Only anchors whose text holds an ASCII or full-width colon are treated as pages.
				if (nodeName.contains(":")||nodeName.contains("：")) {
					// 保存问版的名
					nodeName=nodeName.replace("第", "").replace("版:", ":").replace("版：", "：").replace("\\", ";");
					// Together with the line above, this turns "第01版:Front News" into "01:Front
					// News" and then into "第01版(FrontNews)".
					nodeName = "第"+nodeName.replace(":", "版(").replace("：", "版(").replace(" ", "").trim()+")";				
					System.out.println("###############版面:"+nodeName+":"+nodeLink);
					
					//去下载其中版面

					String nodeHtml=null;
					Document docs=null;
					try {
						// A failed page fetch moves on to the next anchor and the URL is not
						// recorded, so a later duplicate link will retry it.
						docs=Jsoup.parse(new URL(nodeLink), 30000);
						nodeHtml=docs.outerHtml();
					} catch (IOException e) {
						System.err.println("无法从该网址获取到任何东西2:"+url+":"+e.getMessage());
						continue;
					}
					
					//保存起来，排重
					noRepate=noRepate+"#"+nodeLink;

					//在这个取发布，日期，版名
					News news=new News();
					// This News holds page-level fields and is reused as the template for every
					// article on the page.
					news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
					news.setPageNum(nodeName);
					//要先处理，汉字转拼音
					String folder = dni.getNewspaperconfig()
							.getImageLujingMoban().replace("{date}",
									dni.getNewsDate().trim());
					folder = folder.replace("{pageNum}/{webSite}",
							hp.toPinyin(nodeName.replace("(", "").replace(")", "")).trim());
					//取第一张版面图片，同时下载它
					String nodeImg=tools.getStrByREX(nodeHtml, "<img\\s+[^<>]*((PagePicMap)|(imgPage))[^<>]*>");
					// Image fields are set only when the image regex matched non-blank text.
					if(nodeImg!=null&&!nodeImg.trim().equals("")){
						nodeImg=tools.getSrcFromImgtag(nodeImg, nodeLink);
						//下载它
						try {
							System.out.println("开始下载版面图片："+nodeImg);
							tools.saveFile(
									nodeImg,
									folder,
									tools.getFileNameOfUrl(nodeImg));
						} catch (IOException e) {
							System.err.println("下载版面图片失败："+nodeImg);
						}
						// 放到数据库
						news.setPageImageNet(nodeImg);
						news.setPageImageLocal(folder.substring(2)+ "/"
								+ tools.getFileNameOfUrl(nodeImg));
					}
					
					
					//在这个取为pdf，下载它
					String nodePdf=tools.getStrByREX(nodeHtml, "<a\\s+[^<>]+\\.pdf[^<>]*>");
					if(nodePdf!=null){
						// The closing tag is appended so the bare opening anchor parses as a link.
						nodePdf=tools.getLinkTagFromLinkStr(nodePdf+"</a>", nodeLink).getLink();
						try {
							System.out.println("开始下载pdf："+nodePdf);
							// folder is reassigned here, so it points at the bzpdf path when the
							// PDF location is stored.
							folder=folder.replace("/imagepage/", "/bzpdf/");
							tools.saveFile(nodePdf, folder, tools.getFileNameOfUrl(nodePdf));
						} catch (IOException e) {
							System.err.println("下载版面pdf失败："+nodePdf);
						}
						// 放到数据库
						news.setPagePdfLocal(folder.substring(2)+ "/"
								+ tools.getFileNameOfUrl(nodePdf));
						news.setUrlOfPdf(nodePdf);
					}
					
					
					//在这个取子连接里的文章，调用全网的那个分割再入库即可
					
					//有时候不一定全是在div内
					Elements newsAls=docs.getElementsByTag("a");
					for(int j=0;j<newsAls.size();j++){
						Element links=newsAls.get(j);
						String linktxt=null;
						String linkss=null;
						// Only anchors whose HTML contains "content" are taken as article links.
						if(links.outerHtml().contains("content")){
							//说明是内容链接
							System.out.println("新闻标题的源码===="+links.outerHtml());
							try{
							    // The title is the text between (" and ") in the anchor HTML, e.g.
							    // ("Headline") gives Headline; if the extraction throws, the
							    // anchor's text is used instead.
							    linktxt=tools.getStrByREX(links.outerHtml(), "\\(\".+?\"\\)");
							    linkss=linktxt.replaceAll("\\(\"", "").replaceAll("\"\\)", "");
							    news.setTitle(linkss);
							}catch(Exception e){
								linkss=links.text();
								news.setTitle(linkss);
							}
							System.out.println("新闻标题："+linkss+"\n新闻链接："+links.attr("abs:href"));
							news.setWebSite(links.attr("abs:href"));
							
							News news1=null;
							try {
								// Each article gets its own clone, because the template's title
								// and link are overwritten on the next anchor; a clone failure
								// skips only that article.
								news1=news.clone();//克隆对象，只处理持久对象分别从每次重新生成
							} catch (CloneNotSupportedException e) {
								System.err.println("克隆nius失败："+news.getWebSite());
								continue;
							}
							// The extractor is given the clone and then saves it.
							ccr.get(news1, ecoding);
							ccr.save();
						}
					}
				}
			}
		}

		// Completion is recorded once every anchor has been scanned.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni); // 数据库中更新处理成功的 报纸
	}
}

/*
 * Crawls one day's edition of a newspaper. The front page is split into per-page blocks, and each
 * block gives the page name, the page link and that page's article links. For each page it
 * downloads the page image and the page PDF into folders built from the image path template. It
 * then creates News records carrying both local and remote paths, and a CatchContentRex fetches
 * and saves them. As with the other downloaders, dni is flagged "downloading" at the start and
 * "downloaded" at the end, each passed to dns.udpate.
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

public class u91cdu5e86u65e5u62a5u519cu6751u724820110323 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	@Override
	public void run() {
		// 标志开始爬虫爬取了。记录初始值
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		// The news date fills {linkdate} unchanged.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate());
		System.out.println("将要下载："+url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		this.ecoding = de.getEcoding();
		dni.setEcoding(this.ecoding);
		String html = null;
		try {
			html = tools.getContent(url, this.ecoding);
		} catch (java.io.IOException e) {
			System.out.println("无法从这个网址获取任何内容："+url);
		}
		//各版面的区块
		ArrayList<String> al = tools.getByREX(html,"<span[^<>]+default\\s*>[^\\\\]+?</td> </TR> </table>");
		
		for(int y=0;y<al.size();y++){
			//版面名称
			String pageName1 = tools.getStrByREX(al.get(y), "<span[^<>]+default\\s*>[^<>]+[^>]+>[^>]+>[^<>]+</a>");
			String pageName2=pageName1.replace("：", "(").replace("</a>", ")");
			String pageName= tools.Html2Text(pageName2).replace(" ", "").replace("\r\n", "");
			// The page's own link is the anchor whose unquoted href starts with "node".
			String alu = tools.getStrByREX(al.get(y), "<a href=node[^<>]+>[^<>]+</a>");

			LinkTag lt=tools.getLinkTagFromLinkStr(alu, url);
				
			//版面链接
			String pageUrl = lt.getLink();
			String pageHtml = "";
			try {
				pageHtml = tools.getContent(pageUrl, this.ecoding);
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println("无法从这个网址获取任何内容："+pageUrl);
			}

			//版面大图
			ArrayList<String> sl = new Tools().getByREX(pageHtml, "<\\s*img\\s*[^<>]+#PagePicMap[^<>]*>");
			String pageImg = "";
			// Only the last #PagePicMap img tag is kept.
			for(int z=0;z<sl.size();z++){
				pageImg = sl.get(z);
			}
			
			//存放目录中的版面名称转成拼音
			pageImg =tools.getSrcFromImgtag(pageImg, pageUrl);
			String fordel =this.getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}", this.getDni().getNewsDate().trim());
			fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());
			
			System.out.println("下载图片："+pageImg);
			try {
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));		
			} catch (IOException e) {
				System.err.println("版面图片下载失败.."+pageImg);
			}
			
			//获取pdf
			String pagepdf = new Tools().getStrByREX(pageHtml, "<\\s*a\\s*[^<>]+\\.pdf[^<>]*>.+?<\\s*/\\s*a\\s*>");
			
			LinkTag pdflt =tools.getLinkTagFromLinkStr(pagepdf, pageUrl);
			//pdf链接
			String pdfurl = pdflt.getLink();
			
			// The PDF folder is the image folder with /imagepage/ swapped for /bzpdf/, keeping the
			// date and pinyin parts.
			String pdffordel =fordel.replace("/imagepage/", "/bzpdf/");
			System.out.println("下载pdf："+pagepdf);
			try {
				tools.saveFile(pdfurl, pdffordel, tools.getFileNameOfUrl(pdfurl));
			} catch (IOException e) {
				System.err.println("pdf下载失败.."+pdfurl);
			}
			
			//版面新闻
			ArrayList<String> alss = tools.getByREX(al.get(y), "<\\s*a\\s*[^<>]+content[^<>]+>[^>]+>[^>]+></a>");
			
			//设置爬虫规则。
			CatchContentRex cc= new CatchContentRex(this);
			cc.textREX="</tbody></table> </td>.+?<\\s*/\\s*founder-content\\s*>";//正文内容
			
			for(int j=0;j<alss.size();j++){
				String linkStr = alss.get(j);
				//将新闻链接分解到linkTag
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, url);
				
				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt").trim());
				news.setWebSite(ltp.getLink());
				news.setPageImageNet(pageImg);
				news.setPageImageLocal(fordel.substring(2)+"/"+tools.getFileNameOfUrl(pageImg));
				
				news.setUrlOfPdf(pdfurl);
				// As with the image path, the first two characters of the PDF folder are dropped
				// before the file name is appended.
				news.setPagePdfLocal(pdffordel.substring(2)+"/"+tools.getFileNameOfUrl(pdfurl));
				news.setDate(this.dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
				
				// Each article is fetched with the detected encoding and saved before the next
				// one.
				cc.get(news, this.ecoding);
				cc.save();	
			}
		}
		
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

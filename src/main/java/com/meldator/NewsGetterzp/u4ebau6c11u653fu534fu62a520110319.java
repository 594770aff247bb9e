/*
 * Downloads one day's issue of a newspaper, saving each page's image and PDF and handing every
 * article to CatchContent. The configured URL gets the compact date in {linkdate} and the
 * four-digit year in {year}. The index is then fetched with the detected encoding and split into
 * one table block per page. Each block supplies a page number, image and PDF addresses read from
 * its tablenode table, and the article links that become News objects for a CatchContent set up
 * with body and author markers. dns.udpate saves the dni status before fetching and again at the
 * end.
 */
package com.meldator.NewsGetterzp;

import com.meldator.NewsGetter.CatchContent;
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
 * 下载《人民政协报》数据.
 */
public class u4ebau6c11u653fu534fu62a520110319 extends
		InterfaceOfInfoDowloader {
	/**
	 * 网页编码
	 */
	private String ecoding ="utf-8";
	/**
	 * 工具包
	 */
	private Tools tools = new Tools();

	/**
	 * 下载方法线程入口<br>
	 * 
	 */
	public void run() {
		// The flag and start time are saved first, so an early return after a failed index fetch
		// leaves the flag at "downloading".
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		/*
		 * Get the year
		 */
		String year=tools.getStrByREX(dni.getNewsDate(), "\\d{4}");
		/*
		 * 这里需要替换日期字符串
		 */
		String url=dni.getNewspaperconfig().getPageUrlfront().
			replace("{linkdate}", dni.getNewsDate().replace("-", "").replace("/", ""));
		url=url.replace("{year}", year);
		System.out.println("将要下载："+url);
		DetectEcoding de=new DetectEcoding();		
		ecoding = de.getEcoding(url);
		dni.setEcoding(ecoding);
		String html = null;
		try {
			html  = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("无法从该网址获取到任何东西："+url);
			return;
		}
		//find the content of image page <table >
		ArrayList<String> als=tools.getByREX(html, "<table.+?</table></div></td>");
		for (int i = 0; i < als.size(); i++) {
			/*
			 * Get the page Num
			 */
			String pageNum=tools.getStrByREX(als.get(i), "<td[^<>]+class='9ptb3'[^<>]*>[^<>]+<[^<>]+>[^<>]+<[^<>]+>[^<>]+<\\/td>");
			pageNum=tools.Html2Text(pageNum);
			// Blocks without a page-number cell are skipped.
			if(pageNum==null)
				continue;
			// A full-width colon becomes "(" and ")" is appended, so "A：B" turns into "A(B)".
			pageNum=pageNum.replace("：", "(")+")";
			System.out.println("版号:"+pageNum);
			/*
			 * Get the page of Image Url and pdf. 对页面的图片进行下载
			 */
			String strImageHtml=tools.getStrByREX(als.get(i), "<table\\s*[^<>]+tablenode[^<>]+>");
			// Turning the table tag into an anchor lets getLinkTagFromLinkStr parse it, so its
			// picsrc and pdfsrc attributes can be read and then prefixed with the fixed host.
			strImageHtml=strImageHtml.replaceAll("(?i)<table", "<a")+"</a>";

			String pageImg="http://epaper.rmzxb.com.cn"+tools.getLinkTagFromLinkStr(strImageHtml, url).getAttribute("picsrc");
			String pagePdf="http://epaper.rmzxb.com.cn"+tools.getLinkTagFromLinkStr(strImageHtml, url).getAttribute("pdfsrc");
			String fordel=getDni().getNewspaperconfig().getImageLujingMoban().
				replace("{date}", getDni().getNewsDate().trim());
			fordel=fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageNum.replace("(", "").replace(")","")).trim());

			System.out.println("下载图片："+pageImg);
			try {
				tools.saveFile(pageImg,
						fordel,
						tools.getFileNameOfUrl(pageImg));
			} catch (IOException e) {
				System.err.println("下载版面图片失败："+pageImg);
			}			
			// The PDF folder is the image folder with /imagepage/ swapped for /bzpdf/; a template
			// without that segment puts both files in one folder.
			String fordelPdf=fordel.replace("/imagepage/", "/bzpdf/");
			System.out.println("下载pdf："+fordelPdf);
			try {
				tools.saveFile(pagePdf,
						fordelPdf,
						tools.getFileNameOfUrl(pagePdf));
			} catch (IOException e) {
				System.err.println("下载pdf失败："+pageImg);
			}
			
//get the current page's newslinks
			ArrayList<String> alss=tools.getByREX(als.get(i), "<a\\s*[^<>]+target='_blank'[^<>]+>[^<>]+</a>");
			/*
			 * 获取当前版面的新闻
			 */
			CatchContent cc = new CatchContent(this);	
			// textX/textY and zuozheX/zuozheY are set once per page on the CatchContent instance
			// that every get call in this loop shares.
			cc.textX="<table width='0' border='0' align='left' cellpadding='0' cellspacing='0'>";
			cc.textY="<td width='35' height='16'>";
			cc.zuozheX="<td align='center'><strong>";
			cc.zuozheY="</strong></td>";
			/*
			 * 对当前版面上的新闻进行下载
			 */
			for (int j = 0; j < alss.size(); j++) {
				String linkStr= alss.get(j);
				/*
				 * 获得链接地址
				 */
				LinkTag ltp=tools.getLinkTagFromLinkStr(linkStr, url);
				News news=new News();
				news.setPageNum(pageNum);
				// The characters ·, ? and ・ in the title are replaced by spaces.
				news.setTitle(ltp.getAttribute("linktxt").replace("·", " ").replace("?", " ").replaceAll("・", " "));
				news.setWebSite(ltp.getLink());			
				news.setPageImageNet(pageImg);
				news.setPageImageLocal(fordel.substring(2)+"/"+tools.getFileNameOfUrl(pageImg));
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", "."));
				
				/*
				 * the pagePdf link for news
				 */
				news.setUrlOfPdf(pagePdf);
				// As with the image path, substring(2) drops the first two characters of the
				// folder before the PDF file name is appended.
				news.setPagePdfLocal(fordelPdf.substring(2)+"/"+tools.getFileNameOfUrl(pagePdf));
				cc.get(news,ecoding);
			}			
		}
		// A failed image or PDF save is only logged, so every block is still processed before the
		// run is marked "downloaded".
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

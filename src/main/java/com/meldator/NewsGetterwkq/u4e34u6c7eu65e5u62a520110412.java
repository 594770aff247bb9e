/*
 * Downloads one newspaper issue for the date held in dni. It builds the front-page address from
 * the configured template and collects page links from table cells. For each page it fetches the
 * HTML, saves the page image and the first PDF it links to, then builds a News record for each
 * linked article and passes it to CatchContentRex to fetch, parse and save. The flag in dni is set
 * to downloading at the start and to downloaded at the end, and each change is pushed through
 * dns.udpate.
 */
package com.meldator.NewsGetterwkq;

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

public class u4e34u6c7eu65e5u62a520110412 extends InterfaceOfInfoDowloader {

	private String ecoding = "utf-8";
	private Tools tools = new Tools();
	@Override
	public void run() {
        Date date=new Date();  
        // A failed front-page fetch returns before the end of run, so the flag stays at
        // downloading.
        dni.setFlag("downloading");
        dni.setThreadStartTime(date.toLocaleString());
        dns.udpate(dni);
		//获取下载地址
        String url = dni.getNewspaperconfig().getPageUrlfront().replace( "{linkdate}", dni.getNewsDate().replace("-", "/") );
        System.out.println("将要下载："+url);
				
		//获取该网页的编码格式
		DetectEcoding de = new DetectEcoding();
		// The encoding is detected here for the front page only; each page and article below
		// detects its own.
		ecoding = de.getEcoding( url );		
		dni.setEcoding(ecoding);
			
		//获取网页内容
		String html = "";
		try {
			html = tools.getContent(url,ecoding);
		} catch (IOException e) {
			System.err.println("获取不到网址内容_______________"+url);
			return;
		}
		
		//存放各个版面名称
		ArrayList <String> al = tools.getByREX(html, "<\\s*td[^<>]+>[^<>]*<\\s*a[^<>]*>[^<>]*<\\s*/\\s*a\\s*>[^<>]*<\\s*/\\s*td\\s*>");
		
		//通过循环，迭代所有版面
		for(int i=0;i<al.size();i++){			
			String pageImg = "";
			String fordel = "";
			String pagepdf = "";
			String pdffordel = "";
			
			// Non-breaking spaces are removed and whitespace is collapsed so the anchor text
			// parses as one clean line.
			String pageLinkUrl = tools.getStrByREX(al.get(i), "<\\s*a[^<>]*>[^<>]*<\\s*/\\s*a\\s*>");
			pageLinkUrl = pageLinkUrl.replaceAll("&nbsp;", "").replaceAll("\\s+", " ").trim();
			LinkTag lt = tools.getLinkTagFromLinkStr(pageLinkUrl, url);
			// Both ASCII and full-width colons become "(" and a ")" is always appended, so "A:B"
			// becomes "A(B)" and "AB" becomes "AB)".
			String pageName = lt.getAttribute("linktxt").replaceAll("\\s+", "").trim()
            .replace(":", "(").replace("：", "(")+")";
			String pageUrl = lt.getLink();
			String pageHtml ="";
			try {
				// A page that cannot be fetched is skipped, and the loop goes on with the next
				// page.
				pageHtml = tools.getContent(pageUrl, de.getEcoding(pageUrl));
			} catch (IOException e) {
				System.err.println("获取不到网址内容二二二二二二二"+pageUrl);
				continue;
			}
					
			//获取版面图片链接
			pageImg = tools.getStrByREX(pageHtml, "<\\s*img[^<>]+pagepicmap[^<>]*>");
			
			//准备存入图片的文件目录
			fordel = getDni().getNewspaperconfig().getImageLujingMoban().replace(
	    			   "{date}", getDni().getNewsDate().trim());
				// The page name, with its parentheses removed, is converted to pinyin to fill the
				// directory template, which gives each page its own folder.
				fordel = fordel.replace(
					   "{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());

		   // When no page image is found, nothing is downloaded, and the article records below get
		   // no image fields.
		   if(pageImg == null || pageImg.trim().equals("")){
		   }else{
			   pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
			   System.out.println("下载--->版面图片："+pageImg);
			   try {
				   tools.saveFile(pageImg, fordel , tools.getFileNameOfUrl(pageImg) );
			   } catch (IOException e) {
				   System.err.println("获取版面图片下载失败________" + pageImg);
			   }
		   }
			
			//获取版面pdf链接
			ArrayList<String> pdfl = new Tools().getByREX(pageHtml, "<\\s*a[^<>]+\\.pdf[^<>]+>");

			for(int z=0;z<pdfl.size();z++){					
				LinkTag pdflintag = tools.getLinkTagFromLinkStr(pdfl.get(z), pageUrl);
				pagepdf = pdflintag.getLink();	
				// Only the first PDF link is used; pagepdf stays empty when the page has none.
				break;
			}

			//如果找到了pdf地址就下载保存pdf
			if(pagepdf == null || pagepdf.trim().equals("")){
			   }else{
				   // The PDF folder is the image folder with /imagepage/ swapped for /bzpdf/; a
				   // template without that segment keeps the same folder.
				   pdffordel = fordel.replace("/imagepage/", "/bzpdf/");	
				   System.out.println("下载--->pdf文件："+pagepdf);
				   try {
					   tools.saveFile(pagepdf, pdffordel , tools.getFileNameOfUrl(pagepdf) );
				   } catch (IOException e) {
					   System.err.println("pdf下载失败________" + pagepdf);
					}
			   }
			
			//获取该版面新闻列表
				ArrayList<String> contentAL =
					tools.getByREX(pageHtml, "<\\s*a[^<>]+>\\s*<\\s*div[^<>]*>[^<>]*<\\s*/\\s*div\\s*>\\s*<\\s*/\\s*a\\s*>") ;
				// One extractor per page carries the patterns for author, body (up to the
				// end-of-content marker) and two subtitle kinds.
				CatchContentRex ccr = new CatchContentRex(this);
                ccr.zuozheREX   = "<td\\s*align\\s*=\\s*\"*center\"*\\s*class\\s*=\\s*\"*others\"*\\s*>[^<>]+<\\s*/\\s*td\\s*>";
                ccr.textREX    = "<\\s*table[^<>]+tptable[^<>]*>.+?<!--内容结束-->";
                ccr.xiaobiaoti1REX = "<\\s*h5[^<>]*yinti_title[^<>]*>[^<>]*<\\s*/\\s*h5\\s*>";
                ccr.xiaobiaoti2REX = "<\\s*h3[^<>]*subtitle[^<>]*>[^<>]*<\\s*/\\s*h3\\s*>";
			
	            //循环提取标题和链接			
				for( int j = 0; j < contentAL.size(); j++ ){

					String linkStr = contentAL.get(j);
					// The div wrappers are removed so the anchor's text is just the headline.
					linkStr = linkStr.replaceAll("(?i)<div[^<>]+>", "").replaceAll("(?i)<\\s*/\\s*div\\s*>", "");
					LinkTag ltp = tools.getLinkTagFromLinkStr( linkStr, pageUrl);
					
					News news=new News(); //新建数据库数据
		        	news.setPageNum(pageName);
		        	news.setTitle(ltp.getAttribute("linktxt"));
		        	news.setWebSite(ltp.getLink());
                    if(pageImg == null || pageImg.trim().equals("")){
                    }else{
		            news.setPageImageNet( pageImg );
		            // substring(2) drops the first two characters of the folder path, for example
		            // turning ./a/b into a/b.
		            news.setPageImageLocal( fordel.substring(2)+ "/" + tools.getFileNameOfUrl(pageImg) );}
                    if(pagepdf == null || pagepdf.trim().equals("")){
                    }else{
		            news.setUrlOfPdf(pagepdf);
		            news.setPagePdfLocal(pdffordel.substring(2)+ "/" +tools.getFileNameOfUrl(pagepdf));}
		            news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());//获取时间数据库数据
					ccr.getContent( news, de.getEcoding(ltp.getLink()) );

					String zuiZhongYeMianSource = ccr.htmlSource;
					// An empty article source returns from run itself, so the remaining articles
					// and pages are not processed and the flag is not set to downloaded.
					if( zuiZhongYeMianSource == null || zuiZhongYeMianSource.trim().equals("") ){ return; }
                    // Anchor tags are stripped from the fetched source before get2 parses it and
                    // save stores it.
                    ccr.htmlSource = ccr.htmlSource.replaceAll("(?i)<a[^<>]+>", "").replaceAll("(?i)<\\s*/\\s*a\\s*>", "");
					ccr.get2();
					ccr.save();
				}
		}

			Date dateEnd = new Date();
		        dni.setThreadStopTime(dateEnd.toLocaleString());
		        dni.setFlag("downloaded");
		        dns.udpate(dni);
	}
}

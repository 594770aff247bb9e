/*
 * Downloads one dated issue. The date, stripped of dashes and slashes, fills the configured
 * front-page URL, the page encoding is detected, and each section link whose markup ends in
 * blank"> is followed. For each section page it saves the last PageMap layout image and the .pdf
 * link matched by getStrByREX under dated, pinyin-named folders. Every blank-target link on that
 * page is then treated as an article and passed, with body and subtitle patterns, to
 * CatchContentRex for reading and saving. The dni record shows downloading from the start and
 * downloaded once all sections finish.
 */
package com.meldator.NewsGetterxy;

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

public class u91d1u660cu65e5u62a520110322 extends InterfaceOfInfoDowloader{

	private String ecoding="utf-8";
	private Tools tools=new Tools();
	@Override
	public void run() {
		Date date = new Date();
		this.getDni().setFlag("downloading");
		this.getDni().setThreadStartTime(date.toLocaleString());
		dns.udpate(this.getDni());

		String theLinkStr=getDni().getNewspaperconfig().getPageUrlfront()
			.replace("{linkdate}",getDni().getNewsDate().replace("-", "").replace("/", ""));
		System.out.println("将要下载："+theLinkStr);
		//设置编码
		DetectEcoding de=new DetectEcoding();de.setUrl(theLinkStr);
		this.ecoding=de.getEcoding();
		this.getDni().setEcoding(this.ecoding);
		//获取主页面
		String html=null;
		try{
			html=tools.getContent(theLinkStr, this.ecoding);
		}
		catch(IOException e){
			System.out.println("无法从这个网址获取任何内容："+theLinkStr);
		}

		//获取所有版次要素
		ArrayList<String> al=tools.getByREX(html, "<\\s*a\\s+[^<>]+blank\">[^<>]+</A>");
		for(int y=0;y<al.size();y++){
			LinkTag lt=tools.getLinkTagFromLinkStr(al.get(y),theLinkStr);
			//获得版次、版次链接
			String pageName="第"+lt.getAttribute("linktxt").replace(":", "(")+")";
			System.out.println("版次=="+pageName);
			String pageUrl=lt.getLink();
			String pageHtml=null;
			try{
				pageHtml=tools.getContent(pageUrl, this.ecoding);
			}
			catch(IOException e){
				// The failure is only printed, and the loop carries on with this section.
				e.printStackTrace();
			}
			//获得版面图片网络链接地址
			String pageImg="";
			ArrayList<String> sl=new Tools().getByREX(pageHtml, "<\\s*img\\s*[^<>]+#PageMap[^<>]*>");
			for(int z=0;z<sl.size();z++){
				// Last matching img tag wins, and pageImg stays empty when none match.
				pageImg= sl.get(z);
			}
			pageImg=tools.getSrcFromImgtag(pageImg,pageUrl);
			String fordel=this.getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}",this.getDni().getNewsDate().trim());
			// Parentheses are stripped before pinyin conversion, and the result replaces
			// {pageNum}/{webSite} in the folder template.
			fordel=fordel.replace("{pageNum}/{webSite}",new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());
		System.out.println("下载图片："+pageImg);
			try{
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
			}
			catch(IOException e){
				System.err.println("版面图片下载失败.."+pageImg);
			}
			//下载pdf
			String pagepdf=new Tools().getStrByREX(pageHtml, "<\\s*a\\s*[^<>]+\\.pdf[^<>]*>.+?<\\s*/\\s*a\\s*>");
			// The PDF link is resolved against the section page URL.
			LinkTag pdflt=tools.getLinkTagFromLinkStr(pagepdf, pageUrl);
			String pdfurl=pdflt.getLink();
			// The PDF folder mirrors the image folder, with /imagepage/ swapped for /bzpdf/.
			String pdffordel=fordel.replace("/imagepage/", "/bzpdf/") ;
			try{
				tools.saveFile(pdfurl, pdffordel, tools.getFileNameOfUrl(pdfurl));
			}
			catch(IOException e){
				System.err.println("pdf下载失败.."+pdfurl);
			}
			//获取每篇新闻的链接
			ArrayList<String> alss=tools.getByREX(pageHtml, "<\\s*a\\s*[^<>]+blank\">[^<>]*</a>");
			CatchContentRex cc=new CatchContentRex(this);
			//<table border="0" align="center" cellpadding="0" cellspacing="0">
			cc.textREX="<\\s*table\\s*border[^<>]+center[^<>]*>.+?<BR>\\s*</SPAN>";
			cc.xiaobiaoti1REX="<\\s*TR\\s*vAlign[^<>]+display:\">[^>]+>[^>]+>[^>]+>[^<>]+</SPAN>";
			for(int j=0;j<alss.size();j++){
				String linkStr=alss.get(j);
				LinkTag ltp=tools.getLinkTagFromLinkStr(linkStr,pageUrl);
				//对要素内容进行处理
				News news=new News();
				news.setPageNum(pageName);
				System.out.println("版面号码=="+news.getPageNum());
				news.setTitle(ltp.getAttribute("linktxt").trim());
				news.setWebSite(ltp.getLink());
				news.setPageImageNet(pageImg);// 版面图片网络地址完整
				//版面图片本地地址
				news.setPageImageLocal(fordel.substring(2)+"/"+tools.getFileNameOfUrl(pageImg));
				news.setUrlOfPdf(pdfurl);// pdf网络地址完整
				//pdf本地地址
				news.setPagePdfLocal(pdffordel.substring(2)+"/"+tools.getFileNameOfUrl(pdfurl));
				// Separators become dots, so YYYY-MM-DD is stored as YYYY.MM.DD.
				news.setDate(this.getDni().getNewsDate().replace("-", ".").replace("/", ".").trim());
				cc.get(news, this.ecoding);
				cc.save();
			}
		}
		Date dateEnd = new Date();
		// The stop time and downloaded flag are set only after every section has been processed.
		this.getDni().setThreadStopTime(dateEnd.toLocaleString());
		this.getDni().setFlag("downloaded");
		dns.udpate(this.getDni());
	}

}

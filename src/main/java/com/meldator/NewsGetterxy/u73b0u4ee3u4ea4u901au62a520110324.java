/*
 * Downloads one dated issue. It fills the date into the configured front-page URL, detects the
 * page encoding, then walks each section entry found on the front page. For each section it
 * fetches the section page, saves its layout image and PDF under a dated, pinyin-named folder, and
 * passes each article link to CatchContentRex, which reads and saves the article. The shared dni
 * record is marked downloading with a start time before any fetch, and downloaded with a stop time
 * at the end. Each change is pushed through dns.udpate.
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

public class u73b0u4ee3u4ea4u901au62a520110324 extends InterfaceOfInfoDowloader{

	/**
	 * Overwritten by the detected encoding before the first fetch, and then used for every section
	 * and article request.
	 */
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
		//<SPAN class=banci><A target=_blank 
		ArrayList<String> al=tools.getByREX(html,"<SPAN class=banci[^<>]+>[^>]+>[^>]+>[^>]+>[^>]+>[^<>]+</a>");
		for(int y=0;y<al.size();y++){
			//获得版次名称
			String pageName1="第"+al.get(y).replace("]:", "版(")+")";
			String pageName=tools.Html2Text(pageName1).replace(" ", "").replace("\r\n", "");
			
			//自该要素中获得版次的链接地址
			String alu=tools.getStrByREX(al.get(y), "<a[^<>]+>[^<>]+</a>");
			LinkTag lt=tools.getLinkTagFromLinkStr(alu,theLinkStr);
			String pageUrl=lt.getLink();
			//获取此页面
			String pageHtml="";
			try{
				pageHtml=tools.getContent(pageUrl,this.ecoding);
			}
			catch(IOException e){
				e.printStackTrace();
				System.out.println("无法从这个网址获取任何内容："+pageUrl);
			}

			//获得版面图片网络链接地址
			ArrayList<String> sl=new Tools().getByREX(pageHtml,"<\\s*img\\s*[^<>]+#PageMap[^<>]*>");
			String pageImg="";
			// Only the last matching img tag is kept, and pageImg stays empty when none match.
			for(int z=0;z<sl.size();z++){
				pageImg= sl.get(z);
			}
			pageImg=tools.getSrcFromImgtag(pageImg,pageUrl);
			String fordel=this.getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}",this.getDni().getNewsDate().trim());
			// Parentheses are removed before the section name is turned into pinyin, which
			// replaces the {pageNum}/{webSite} part of the folder template.
			fordel=fordel.replace("{pageNum}/{webSite}",new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());
		System.out.println("下载图片："+pageImg);
			try{
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
			}
			catch(IOException e){
				System.err.println("版面图片下载失败.."+pageImg);
			}
			//下载pdf
			String pagepdf=new Tools().getStrByREX(pageHtml, "<\\s*a\\s*[^<>]+pdf\\s*\"\\s*[^<>]+>[^\\\\]+</a>");
			LinkTag pdflt=tools.getLinkTagFromLinkStr(pagepdf,theLinkStr);
			String pdfurl=pdflt.getLink();
			// The PDF folder is the image folder with its /imagepage/ segment swapped for /bzpdf/.
			String pdffordel=fordel.replace("/imagepage/", "/bzpdf/") ;

		System.out.println("下载pdf："+pagepdf);
			try{
				tools.saveFile(pdfurl, pdffordel, tools.getFileNameOfUrl(pdfurl));
			}
			catch(IOException e){
				System.err.println("pdf下载失败.."+pdfurl);
			}

			ArrayList<String> alss=tools.getByREX(pageHtml, "LI><A[^<>]+>[^<>]+</a>");
			CatchContentRex cc=new CatchContentRex(this);
			//<div width="520px"> <!--新闻正文结束-->
			cc.textREX="<div\\s*width=\"520px\">.+?<!--新闻正文结束-->";
			for(int j=0;j<alss.size();j++){
				// Stripping the leading LI> leaves a bare anchor for getLinkTagFromLinkStr to
				// parse against the front-page URL.
				String linkStr=alss.get(j).replace("LI>", "");
				LinkTag ltp=tools.getLinkTagFromLinkStr(linkStr,theLinkStr);
				//对要素内容进行处理
				News news=new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt").trim());
				news.setWebSite(ltp.getLink());
				news.setPageImageNet(pageImg);// 版面图片网络地址完整
				//版面图片本地地址
				news.setPageImageLocal(fordel.substring(2)+"/"+tools.getFileNameOfUrl(pageImg));
				news.setUrlOfPdf(pdfurl);// pdf网络地址完整
				//pdf本地地址
				news.setPagePdfLocal(pdffordel.substring(2)+"/"+tools.getFileNameOfUrl(pdfurl));
				news.setDate(this.getDni().getNewsDate().replace("-", ".").replace("/", ".").trim());
				// get receives the News already filled with page data and is given the detected
				// encoding, and save follows for each article.
				cc.get(news, this.ecoding);
				cc.save();
			}
		}
		Date dateEnd = new Date();
		// The stop time and downloaded flag are written only after every section, so the record
		// reads downloading for the whole loop.
		this.getDni().setThreadStopTime(dateEnd.toLocaleString());
		this.getDni().setFlag("downloaded");
		dns.udpate(this.getDni());
	}

}

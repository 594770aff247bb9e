/*
 * Downloads one newspaper edition for the date held by the shared download-info object (getDni).
 * The front-page URL comes from a configured template, and its detected encoding is used for every
 * later fetch. The front page is split into page sections by regex. For each page it fetches the
 * page HTML, saves the page image and PDF under paths built from the image-path template, then
 * builds a News object per article link for CatchContentRex to fetch and save. The info object's
 * flag goes from "downloading" to "downloaded", and it is pushed through dns.udpate before and
 * after the work.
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

public class u91cdu5e86u65e5u62a5u519cu6751u724820110323 extends InterfaceOfInfoDowloader{

	private String ecoding="utf-8";
	private Tools tools=new Tools();
	@Override
	public void run() {
		Date date = new Date();
		this.getDni().setFlag("downloading");
		this.getDni().setThreadStartTime(date.toLocaleString());
		// Persisted right away so the start time and "downloading" flag are stored before the long
		// download begins.
		dns.udpate(this.getDni());

		String theLinkStr=getDni().getNewspaperconfig().getPageUrlfront()
			.replace("{linkdate}",getDni().getNewsDate());
		System.out.println("将要下载："+theLinkStr);
		//设置编码
		DetectEcoding de=new DetectEcoding();de.setUrl(theLinkStr);
		// The encoding is detected once from the front page and reused for page fetches and
		// article extraction.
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
		// <span style="font-weight: bold; font-style: normal;" default>01版：重要新闻：</span> </td> </TR> </table>
		ArrayList<String> al=tools.getByREX(html, "<span[^<>]+default\\s*>[^\\\\]+?</td> </TR> </table>");
		for(int y=0;y<al.size();y++){
			//获得版次名称:01版：重要新闻：
			String pageName1=tools.getStrByREX(al.get(y),"<span[^<>]+default\\s*>[^<>]+[^>]+>[^>]+>[^<>]+</a>");
			// Full-width colons become "(" and the closing anchor becomes ")", then tags, spaces
			// and CRLF are stripped to give the page name.
			String pageName2=pageName1.replace("：", "(").replace("</a>", ")");
			String pageName=tools.Html2Text(pageName2).replace(" ", "").replace("\r\n", "");

			//获取版次链接:<a href=node_160.htm>第01版：新闻</a>
			String alu=tools.getStrByREX(al.get(y), "<a href=node[^<>]+>[^<>]+</a>");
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
			//<img   id=PagePicMap src="/magazine/upload/picture/2010-10/30/node_224/28141288435930.gif"	useMap=#PageMap border=0>
			ArrayList<String> sl=new Tools().getByREX(pageHtml,"<\\s*img\\s*[^<>]+#PagePicMap[^<>]*>");
			String pageImg="";
			// Only the last matching page-image tag is kept; with no match pageImg stays empty.
			for(int z=0;z<sl.size();z++){
				pageImg= sl.get(z);
			}
			pageImg=tools.getSrcFromImgtag(pageImg,pageUrl);
			String fordel=this.getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}",this.getDni().getNewsDate().trim());
			// Parentheses are removed before the pinyin conversion, and the result fills the
			// "{pageNum}/{webSite}" placeholder of the local folder.
			fordel=fordel.replace("{pageNum}/{webSite}",new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());
		System.out.println("下载图片："+pageImg);
			try{
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
			}
			catch(IOException e){
				System.err.println("版面图片下载失败.."+pageImg);
			}
			//下载pdf
			//href="/pdf/20101031bz02.pdf"
			String pagepdf=new Tools().getStrByREX(pageHtml, "<\\s*a\\s*[^<>]+\\.pdf[^<>]*>.+?<\\s*/\\s*a\\s*>");
			LinkTag pdflt=tools.getLinkTagFromLinkStr(pagepdf,pageUrl);
			String pdfurl=pdflt.getLink();
			// The PDF folder is the image folder with "/imagepage/" swapped for "/bzpdf/".
			String pdffordel=fordel.replace("/imagepage/", "/bzpdf/") ;

		System.out.println("下载pdf："+pagepdf);
			try{
				tools.saveFile(pdfurl, pdffordel, tools.getFileNameOfUrl(pdfurl));
			}
			catch(IOException e){
				System.err.println("pdf下载失败.."+pdfurl);
			}

			//获取每篇新闻的链接
			ArrayList<String> alss=tools.getByREX(al.get(y), "<\\s*a\\s*[^<>]+content[^<>]+>[^>]+>[^>]+></a>");
			// One extractor per page, with its text regex set before the article loop and reused
			// for each article.
			CatchContentRex cc=new CatchContentRex(this);
			//</tbody></table> </td>	   <founder-content>
			cc.textREX="</tbody></table> </td>.+?<\\s*/\\s*founder-content\\s*>";
			for(int j=0;j<alss.size();j++){
				String linkStr=alss.get(j);
				// Article links are resolved against the front-page URL, not the page URL.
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
				// "-" and "/" in the news date are turned into ".".
				news.setDate(this.getDni().getNewsDate().replace("-", ".").replace("/", ".").trim());
				cc.get(news, this.ecoding);
				cc.save();
			}
		}
		Date dateEnd = new Date();
		this.getDni().setThreadStopTime(dateEnd.toLocaleString());
		this.getDni().setFlag("downloaded");
		dns.udpate(this.getDni());
	}

}

/*
 * Downloads one dated issue. Its front-page URL keeps the date with slashes, and section names
 * come straight from each section link's text. No PDF is fetched. Each section page yields a
 * layout image saved under a pinyin-named dated folder. Article links on that page go to
 * CatchContentRex with title, subtitle, body and author patterns, and 来源 is removed from the
 * author before each save. The dni record is flagged downloading at the start and downloaded at
 * the end, each pushed through dns.udpate.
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

public class u8fdeu4e91u6e2fu65e5u62a520110317 extends InterfaceOfInfoDowloader{

	private String ecoding="utf-8";
	private Tools tools=new Tools();
	@Override
	public void run() {
		Date date = new Date();
		this.getDni().setFlag("downloading");
		this.getDni().setThreadStartTime(date.toLocaleString());
		dns.udpate(this.getDni());

		String theLinkStr=getDni().getNewspaperconfig().getPageUrlfront()
			.replace("{linkdate}",getDni().getNewsDate().replace("-", "/"));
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
			System.err.println("无法从该链接获取到任何东西:"+theLinkStr);
		}

		//获得版次要素
		ArrayList<String> als=tools.getByREX(html,"<\\s*a\\s*href\\s*=\\s*[^<>]+target=\"_top\">[^<>]+<\\/a>");
		for(int i=0;i<als.size();i++){
			LinkTag lt=tools.getLinkTagFromLinkStr(als.get(i), theLinkStr);
			// A full-width colon opens a parenthesis and one is appended, so link text A：B becomes
			// A(B).
			String pageName=lt.getAttribute("linktxt").replace("：", "(")+")";
			String pageUrl=lt.getLink();
			String pageHtml=null;
			try{
				pageHtml=tools.getContent(pageUrl, this.ecoding);
			}
			catch(IOException e){
				System.err.println("无法从该版面获取到任何东西;"+pageUrl);
				// A section whose page cannot be fetched is skipped entirely, with no image and no
				// articles.
				continue;
			}
			//获得版面图片网络链接地址
			String pageImg="";
			ArrayList<String> sl=new Tools().getByREX(pageHtml,"<\\s*img[^<>]+#pagepicmap[^>]+>");
			// Last match wins, and pageImg stays empty when no img tag matches.
			for(int z=0;z<sl.size();z++){
				pageImg= sl.get(z);
			}
			pageImg=tools.getSrcFromImgtag(pageImg,pageUrl);
			String fordel=this.getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}",this.getDni().getNewsDate().trim());
			fordel=fordel.replace("{pageNum}/{webSite}",new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());
		System.out.println("下载图片："+pageImg);
			try{
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
			}
			catch(IOException e){
				System.err.println("下载版面图片失败"+pageImg);
			}
			//无pdf下载

			//获取每篇新闻的链接
			ArrayList<String> alss=tools.getByREX(pageHtml, "<\\s*a\\s*id=\"mp_32\"[^\\+]+?<\\/a>");
			CatchContentRex cc=new CatchContentRex(this);
			//<h5   class=yinti_title >卫生部：超规格销售感冒药将受处罚</h5>
			cc.xiaobiaoti1REX="<\\s*h5[^>]+yinti_title[^>]*>.+?<\\s*/h5\\s*>";
			//<h3 class=subtitle>一次性医用材料同一基本单元内耗材不合理集中</h3>
			cc.xiaobiaoti2REX="<\\s*h3[^>]*subtitle[^>]*>.+?<\\s*/h3\\s*>";
			cc.textREX="<td[^>]*580[^>]*center[^>]*>.+?<!--内容结束-->";
			// The pattern runs up to and includes 来源, which is why the author is cleaned after get
			// below.
			cc.zuozheREX="作者.+?来源";
			for(int j=0;j<alss.size();j++){
				String linkStr=alss.get(j).replace("<li>", "").replace("</li>", "");
				// Article links are resolved against the section page URL, not the front page.
				LinkTag ltp=tools.getLinkTagFromLinkStr(linkStr,pageUrl);
				//对要素内容进行处理
				News news=new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt"));
				news.setWebSite(ltp.getLink());
				news.setPageImageNet(pageImg);// 版面图片网络地址完整
				//版面图片本地地址
				news.setPageImageLocal(fordel.substring(2)+"/"+tools.getFileNameOfUrl(pageImg));
				news.setDate(this.getDni().getNewsDate().replace("/", ".").replace("-", ".").trim());
				cc.get(news, this.ecoding);

				// Reads the author from the News that get filled on cc and strips 来源 so that save
				// stores the cleaned name.
				String zuoz=cc.news.getAuthor().replace("来源", "");
				cc.news.setAuthor(zuoz);
				cc.save();
			}
		}
		Date dateEnd = new Date();
		this.getDni().setThreadStopTime(dateEnd.toLocaleString());
		this.getDni().setFlag("downloaded");
		dns.udpate(this.getDni());
	}

}

/*
 * Runs as the download thread for one newspaper issue. It marks the node as downloading, builds
 * the issue's page-list URL from the configured front URL and the news date, and detects that
 * page's encoding. Each link with target="_top" on the list is treated as a newspaper page: its
 * HTML is fetched, its last small image is saved under a pinyin-named folder, and each link with
 * id mp_32 becomes a News handed to CatchContent with the subtitle, text and author markers set.
 * Exceptions are only printed, and the node is then marked downloaded either way.
 */
package com.meldator.newsbak3;

import com.meldator.NewsGetter.CatchContent;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class InfoDowloader_hbrb20110315 extends InterfaceOfInfoDowloader {
	
	private String ecoding = "utf-8";
	private Tools tools = new Tools();
	
	@Override
	public void run() {
		//下载线程开始
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		// Dashes in the date become slashes, so 2011-03-15 fills {linkdate} as 2011/03/15.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate().replace("-", "/"));
		System.out.println("将要下载："+url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		this.ecoding = de.getEcoding();
		dni.setEcoding(ecoding);//设置编码

		try {
			
			NodeList nl = tools.getLinkTags(url, ecoding);
			for (int i = 0; i < nl.size(); i++) {
				LinkTag lt = (LinkTag) nl.elementAt(i);
				if (lt.getText().contains("target=\"_top\"")) {
					// The link text becomes a page label: "A1：News" turns into "A1(News)", with
					// &nbsp; removed, the full-width colon replaced by "(" and ")" appended.
					String pageName = lt.getLinkText().replace("&nbsp;", "").replace("：", "(").trim()+")";
					String pageUrl = lt.getLink();
					
					//去获得版面图片
					String pageHtml = tools.getContent(pageUrl, ecoding);
					String pageImg =  "";
					// Every small image tag is matched but the loop below keeps only the last one;
					// with no match pageImg stays empty when passed to getSrcFromImgtag.
					ArrayList<String> sl = new Tools().getByREX(pageHtml, "<img\\s*src\\s*=\\s*images\\/small[^>]+>");
					for (int z = 0; z < sl.size(); z++) {
						pageImg  = sl.get(z); //只取最后一个值
					}
					pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
					
					//存储图片到本地
					String fordel = this.getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}", this.getDni().getNewsDate().trim());
					// The page label without its parentheses is turned into pinyin, and that
					// replaces the {pageNum}/{webSite} part of the folder template.
					fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(","").replace(")","")).trim());
					System.out.println("下载图片："+pageImg);
					tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));

									
					/*这里对一个版面对parser的访问是一次的 后面对版面新闻的操作都是通过这个parser进行*/
					NodeList nlp = tools.getLinkTagsByHtmlSource(pageHtml, pageUrl, ecoding);
					// One CatchContent with these markers serves every article on this page.
					CatchContent cc = new CatchContent(this);
					/*初始化截取内容的标记对标记*/
					cc.xiaobiaoti1X = "<h3 class=\"subtitle\">";
					cc.xiaobiaoti1Y = "</h3>";
					
					cc.textX = "<div class=\"content_sro\">";
					cc.textY = "<!--内容结束-->";

					cc.zuozheX = "作者";
					cc.zuozheY = "来源";

					for (int j = 0; j < nlp.size(); j++) {
						LinkTag ltp = (LinkTag) nlp.elementAt(j);
						if (ltp.getText().contains("id=\"mp_32\"")) {
							News news = new News();
							news.setPageNum(pageName);
							news.setTitle(ltp.getAttribute("title"));
							news.setWebSite(ltp.getLink());
							news.setPageImageNet(pageImg);
							// The first two characters of the folder are dropped, and the image
							// file name from the URL is appended to form the stored local path.
							news.setPageImageLocal(fordel.substring(2)+"/"+ tools.getFileNameOfUrl(pageImg));
							news.setDate(this.dni.getNewsDate().replace("-", ".").trim());//统一格式
							cc.get(news, ecoding);
							System.out.println(news.getPageNum()+":"+news.getTitle()+":"+news.getWebSite()+":"+news.getPageImageNet()+":"+news.getDate());
						}
					}
					
				}
				
			}

		} catch (ParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		//下载线程结束
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

}

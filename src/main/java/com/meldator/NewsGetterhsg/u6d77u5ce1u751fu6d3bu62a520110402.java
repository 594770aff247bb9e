/*
 * Downloads one dated issue whose index page holds all page sections. The HTML is fetched with a
 * detected encoding and split on "tableNode", one piece per section. Each piece yields a page name
 * and the image and PDF named in its table tag, which are saved under a folder built from the
 * configured template. Its article links are then fetched, cleaned and saved through a
 * CatchContentRex. The flag "downloading" and the start time are stored through dns.udpate before
 * the work, and "downloaded" and the stop time after it.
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

public class u6d77u5ce1u751fu6d3bu62a520110402 extends InterfaceOfInfoDowloader
{
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	@Override
	public void run()
	{
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		
		String url = getDni().getNewspaperconfig().getPageUrlfront()
		.replace("{linkdate}", getDni().getNewsDate().replace("-", "").replace("/", ""));
		System.out.println("将要下载："+url);
		DetectEcoding detectEcoding = new DetectEcoding();
		detectEcoding.setUrl(url);
		ecoding = detectEcoding.getEcoding();
		dni.setEcoding(ecoding);
		String html = null;
		try
		{
			html = tools.getContent(url, ecoding);
		}
		catch (IOException e)
		{
			System.out.println("无法从这个网址获取任何内容："+url);
			return;
		}
		// Text before the first "tableNode" is a piece too; when it has no title cell, the
		// extraction below throws and is caught.
		String[] pages = html.split("tableNode");
		for (int i = 0; i < pages.length; i++)//循环一个版面
		{
			News news = new News();
			
			String pageName = "";
			String zuozhe = "";
			String pageImg = "";
			try//提取版面名称
			{
				String titleTag = tools.getStrByREX(pages[i],"<td[^<>]+9ptb3[^>]*>[^\\\\]+?</td>");
				// The full-width colon opens a bracket and a closing one is appended, so a title
				// "A：B" gives "A(B)".
				pageName = tools.Html2Text(
							titleTag.replace("：", "(").replace(" ", ""))+")";
				pageName = pageName.replace("\u30fb", ".");
				// The split cut off the table tag's opening, so "<TABLE" is put back. The rebuilt
				// tag carries picsrc and pdfsrc attributes and is rewritten below into an img tag
				// and an anchor, so the Tools helpers can read its URLs.
				ArrayList<String> mapTags = new Tools().getByREX("<TABLE" + pages[i],"<[^>]+#map[^>]+>");
				pageImg = "";
				for (int j = 0; j < mapTags.size(); j++)// 只有一个图片地址
				{
					pageImg = mapTags.get(j).replace("TABLE", "img").replace("picsrc","src");
				}
				pageImg = tools.getSrcFromImgtag(pageImg, url);
				System.out.println("版图============"+pageImg);
					//制定文件保存路径
				String folder = getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}", getDni().getNewsDate().trim());
				// The page part of the path becomes the pinyin of the page name without brackets,
				// one folder segment per page.
				folder = folder.replace("{pageNum}/{webSite}",
						new hanzi2pinyin().toPinyin(
								pageName.replace("(", "").replace(")", "")).trim());
				folder = folder.replaceAll("\n", "");
				String pagePdf = null;
				for(int k=0;k<mapTags.size();k++)//只有一个pdf地址
				{
					pagePdf = mapTags.get(k).replace("TABLE", "a").replace("pdfsrc","href")+"</a>";
					pagePdf = tools.getLinkTagFromLinkStr(pagePdf,url).getLink();
					System.out.println("pdf============="+pagePdf);
				}
				/*
				 * 下载图片到本地
				 */
				try
				{
					if (pageImg.trim() != null)
					{
						tools.saveFile(pageImg, folder, tools
								.getFileNameOfUrl(pageImg));
						news.setPageImageNet(pageImg);
						news.setPageImageLocal(folder.substring(2) + "/"
								+ tools.getFileNameOfUrl(pageImg));
					}
					if (pagePdf.trim() != null)
					{
						folder = folder.replace("/imagepage", "/bzpdf");
						tools.saveFile(pagePdf, folder, tools
								.getFileNameOfUrl(pagePdf));
						news.setUrlOfPdf(pagePdf);
						news.setPagePdfLocal(folder.substring(2) + "/"
								+ tools.getFileNameOfUrl(pagePdf));
					}
				}
				catch (IOException e)
				{
					System.err.println("版面图片下载失败.." + pageImg);
				}
			}
			catch(Exception e)//不存在匹配的版面图片
			{
				System.err.println("不存在匹配的字符串");
			}
			news.setDate(
					getDni().getNewsDate().
					replace("-", ".").
					replace("/", ".").trim());
			ArrayList<String> links = tools.getByREX(pages[i],"<\\s*a\\s*href\\s*=\\s*\"\\.[^>]+target=\"_blank\">[^<]+?</a>");
			for (int y = 0; y < links.size(); y++)//一个版面的新闻
			{
				LinkTag lt = tools.getLinkTagFromLinkStr(links.get(y),url);
							
				CatchContentRex ccr = new CatchContentRex(this);				
				ccr.xiaobiaoti2REX = "temSubDocTitle=\".*?\"";//副标题
				ccr.zuozheREX = "temDOCAUTHOR=\".*?\"";//作者REX
				ccr.textREX = "<!--正文内容开始-->[^\\\\]+?<TD vAlign=\"top\" align=\"middle\">";//正文结束点
				
				// One News object serves every article of the piece, so image, PDF and date fields
				// carry over while title and link are overwritten.
				news.setPageNum(pageName);
				news.setTitle(lt.getAttribute("linktxt").trim());
				news.setWebSite(lt.getLink());
				ccr.getContent(news,ecoding);
				ccr.get2();//子标题
				//作者
				zuozhe =
					ccr.news.getAuthor().replace("temDOCAUTHOR=\"", "").replace("\"", "");
				ccr.news.setAuthor(zuozhe);
				//副标题
				String xiaobiaoti =
				ccr.news.getTitle().replace("temSubDocTitle=\"", "").replace("\"", "");
				ccr.news.setTitle(xiaobiaoti);
				ccr.save();
			}
		}
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

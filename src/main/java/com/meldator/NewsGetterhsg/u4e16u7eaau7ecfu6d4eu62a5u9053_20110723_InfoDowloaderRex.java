/*
 * Downloads one day's edition by fetching its index page as UTF-8 and walking each "<h5>…</ul>"
 * block. Within a block, anchors containing "node" or "pagelink" whose text holds a colon are
 * treated as sections, and each section link is visited only once. For each section the page image
 * and PDF are saved under a pinyin-named folder, and a News template is filled with the date,
 * section name and file paths. Every article link in the same block gets a clone of that template,
 * which CatchContentRex fetches, parses with the configured patterns and saves. dni's flag and
 * times go through dns at the start and end.
 */
package com.meldator.NewsGetterhsg;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

// 世纪经济报道
public class u4e16u7eaau7ecfu6d4eu62a5u9053_20110723_InfoDowloaderRex extends
		InterfaceOfInfoDowloader
{
	private String ecoding = "utf-8";
	private Tools tools = new Tools();
	private hanzi2pinyin hp = new hanzi2pinyin();

	@Override
	public void run()
	{
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// The news date fills {linkdate} unchanged here, while the News date below has its
		// separators turned into dots.
		String url = dni.getNewspaperconfig().getPageUrlfront()
				.replace("{linkdate}", dni.getNewsDate());
		System.out.println("将要下载：" + url);

		String html = null;
		try
		{
			System.out.println("编码格式====" + ecoding);
			// No encoding detection is done, so ecoding keeps its utf-8 default for every request.
			html = tools.getContent(url, ecoding);
		}
		catch (IOException e)
		{
			System.err.println("无法从该网址获取到任何东西:" + url
					+ ":" + e.getMessage());
			return;
		}
		CatchContentRex ccr = new CatchContentRex(this);

		// The article body pattern comes from the newspaper config. The subtitle and author
		// patterns accept both the plain and the founder- prefixed tags.
		ccr.textREX = dni.getNewspaperconfig().getStartText();
		ccr.xiaobiaoti1REX = "((<founder-introtitle\\s*>)|(<introtitle\\s*>)).*?((</introtitle\\s*>)|(</founder-introtitle\\s*>))";
		ccr.xiaobiaoti2REX = "((<founder-subtitle\\s*>)|(<subtitle\\s*>)).*?((</subtitle\\s*>)|(</founder-subtitle\\s*>))";
		ccr.zuozheREX = "((<founder-author\\s*>)|(<author\\s*>)).*?((</author\\s*>)|(</founder-author\\s*>))";

		// 具体报纸结点
		//标记已经走过的版面
		String noRepate="";
		ArrayList<String> htmls = tools.getByREX(html, "<h5>.+?</ul>");
		for (int t = 0; t < htmls.size(); t++)
		{
			ArrayList<String> als = tools.getByREX(htmls.get(t),
					"<a\\s+.+?>.+?</a\\s*>");
			for (int i = 0; i < als.size(); i++)
			{
				String pageStr = als.get(i);
				if (!pageStr.contains("node") && !pageStr.contains("pagelink"))
				{
					continue;
				}
				
				LinkTag lt = tools.getLinkTagFromLinkStr(pageStr, url);
				//版面名字
				String nodeName = lt.getAttribute("linktxt").replaceAll("\\s*", "");
				//版面链接地址
				String nodeLink = lt.getLink();
				
				//首先排除一遍重复版面
				if(noRepate.contains(nodeLink))
				{
					continue;
				}
				
				// Names with neither an ASCII nor a full-width colon are not section headings and
				// are skipped.
				if(!nodeName.contains(":")&&!nodeName.contains("："))
				{
					continue;
				}
				//版名首先左右加括号，里面加：
				nodeName=nodeName.replace("第", "").replace("版:", ":").replace("版：", "：").replace("\\", ";");
				
				nodeName="第"+nodeName.replace(":", "版(").replace("：", "版(").replace(" ", "").trim()+")";
				System.out.println("###############版面:"+nodeName+":"+nodeLink);
				String nodeHtml = null;
				try
				{
					nodeHtml = tools.getContent(nodeLink, ecoding);
				}
				catch (IOException e)
				{
					System.err.println("无法从该网址获取到任何东西2:" + url
							+ ":" + e.getMessage());
					continue;
				}
				//添加版面，防重复
				noRepate=noRepate+"#"+nodeLink;
				// One News per section holds the shared fields, and each article works on its own
				// clone of it.
				News news=new News();
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
				news.setPageNum(nodeName);
				//版面图片地址储存
				String folder=dni.getNewspaperconfig().getImageLujingMoban()
						.replace("{date}", dni.getNewsDate().trim());
				folder=folder.replace("{pageNum}/{webSite}", hp.toPinyin(nodeName.replace("(", "").replace(")", "")).trim());
				
				//下载版面图片
				String nodeImg=tools.getStrByREX(nodeHtml, "<img\\s+[^<>]*((PagePicMap)|(imgPage))[^<>]*>");
				// Without a page image, the image fields of this section's News stay unset.
				if(nodeImg!=null&&!nodeImg.trim().equals(""))
				{
					nodeImg=tools.getSrcFromImgtag(nodeImg, nodeLink);
					try 
					{
						System.out.println("开始下载版面图片："+nodeImg);
						tools.saveFile(nodeImg, folder, tools.getFileNameOfUrl(nodeImg));
					} catch (IOException e) {
						System.err.println("下载版面图片失败："+nodeImg);
					}
					news.setPageImageNet(nodeImg);
					news.setPageImageLocal(folder.substring(2)+"/"+tools.getFileNameOfUrl(nodeImg));
				}
				
				
				//下载版面pdf
				String nodePdf=tools.getStrByREX(nodeHtml, "<a\\s+[^<>]+\\.pdf[^<>]*>");
				if(nodePdf!=null)
				{
					// The matched opening tag is closed with "</a>" so it can be parsed as a link
					// relative to the section page.
					nodePdf=tools.getLinkTagFromLinkStr(nodePdf+"</a>", nodeLink).getLink();
					try
					{
						System.out.println("开始下载pdf："+nodePdf);
						// Only the PDF goes to the "/bzpdf/" folder, because the image path has
						// already been stored. folder is rebuilt for each section.
						folder=folder.replace("/imagepage/", "/bzpdf/");
						tools.saveFile(nodePdf, folder, tools.getFileNameOfUrl(nodePdf));
					}
					catch (IOException e)
					{
						System.err.println("下载版面pdf失败："+nodePdf);
					}
					// The local PDF path and URL are recorded even when the save failed.
					news.setPagePdfLocal(folder.substring(2)+"/"+tools.getFileNameOfUrl(nodePdf));
					news.setUrlOfPdf(nodePdf);
				}
				
				
				//提取新闻
				ArrayList<String> newsAls = tools.getByREX(htmls.get(t), "<a\\s+[^<>]+content[^<>]*>.+?</a\\s*>");
				// This string holds the article links already handled for this section, using the
				// same substring check as noRepate.
				String norepateString="";
				for (String newsStr : newsAls) 
				{
					LinkTag newsLt = tools.getLinkTagFromLinkStr(newsStr, nodeLink);
					if(norepateString.contains(newsLt.getLink()))
					{
						continue;
					}
					norepateString=norepateString+newsLt.getLink();
					news.setWebSite(newsLt.getLink());
					news.setTitle(newsLt.getAttribute("linktxt"));
					
					//克隆一个news避免混乱
					News news1=null;
					try 
					{
						news1=news.clone();
					} catch (CloneNotSupportedException e)
					{
						System.err.println("克隆nius失败："+news.getWebSite());
						continue;
					}
					// get fills and parses the clone, and save stores the article it holds.
					ccr.get(news1, ecoding);
					
					ccr.save();
				}
			}
		}
		
	
		Date dateEnd = new Date();
		// After all blocks have been processed, the stop time is recorded and the flag set to
		// "downloaded".
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

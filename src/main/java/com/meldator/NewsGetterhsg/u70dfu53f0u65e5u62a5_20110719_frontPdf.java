/*
 * Downloads one dated issue whose index lists page links among other anchors. An anchor mentioning
 * "node" or "pagelink" is a page, and the anchor just before it is taken as that page's PDF. Each
 * unseen page link whose text holds a colon is fetched once, its name is normalized, and its image
 * and PDF are saved under folders built from the configured template. Its news list is then cut
 * out, and each distinct article link is fetched through one shared CatchContentRex, given a
 * caption list built from its images' titles, and saved. Status and start time are stored through
 * dns.udpate before the work, and "downloaded" and the stop time after it.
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

public class u70dfu53f0u65e5u62a5_20110719_frontPdf extends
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

		// The news date fills the placeholder as it stands, separators kept.
		String url = getDni().getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", getDni().getNewsDate());
		System.out.println("将要下载：" + url);
		// 测试网址编码
		DetectEcoding detectEcoding = new DetectEcoding();
		ecoding = detectEcoding.getEcoding(url);
		dni.setEcoding(ecoding);
		String html = null;
		try
		{
			html = tools.getContent(url, ecoding);
		}
		catch (IOException e2)
		{
			System.err.println("无法从该网址获取到任何东西:" + url + ":" + e2.getMessage());
			return;
		}
		// 获取页面中全部a标签
		ArrayList<String> links = tools.getByREX(html,
				"<a\\s+.+?>.+?</a\\s*>");
		//下载一篇新闻的正文
		CatchContentRex ccr = new CatchContentRex(this);
		// Both patterns accept attribute values with or without quotes; this extractor is shared
		// by every page and article.
		ccr.textREX = "<hr\\s*size=((2)|(\"2\"))\\s*class=((fg)|(\"fg\"))\\s*/>.+?</div>\\s*</div>\\s*</div>\\s*</div>";
		ccr.biaotiREX = "<div align=((center)|(\"center\"))\\s*class=((title1)|(\"title1\"))\\s*>.+?</div>";
		
		// Seen page links, each prefixed by "#"; the check below is a substring test on this
		// string.
		String noRepate = "";
		for (int i = 0; i < links.size(); i++)// 遍历所有a标签
		{
			String pageStr = links.get(i);// 过滤掉所有版面图片和pdf链接
			if (pageStr.contains("node") ||
					pageStr.contains("pagelink")
			)
			{
				String nodePdf = null;
				/*
				 * node前的一个链接便是pdf
				 */
				if (i > 0)
				{
					String strPdf = links.get(i - 1);
					if (strPdf != null)
					{
						LinkTag pdfLt = tools.getLinkTagFromLinkStr(strPdf, url);
						nodePdf = pdfLt.getLink().replace("\\", "/");
					}
				}
				LinkTag lt = tools.getLinkTagFromLinkStr(pageStr, url);
				String nodeName = lt.getAttribute("linktxt");
				String nodeLink = lt.getLink();
				
				// 只处理未重复且名称含冒号的链接
				if (!noRepate.contains(nodeLink) && (nodeName.contains(":") || nodeName.contains("：")))
				{	
					// Example: "第3版：A" loses "第" and "版", giving "3：A", and then becomes "第3版(A)".
					nodeName = nodeName.replace("第","").replace("版", "").replace("\\", ";");
					nodeName = "第"+nodeName.replace(":", "版(").replace("：", "版(").replace(" ","").trim()+")";
					System.out.println("###############版面:" + nodeName+":"+nodeLink);
					/*
					 * 开始下载一个版面
					 */
					String nodeHtml = null;
					try
					{
						nodeHtml = tools.getContent(nodeLink, ecoding);
					}
					catch (IOException e1)
					{
						System.err
								.println("无法从该网址获取到任何东西2:" + url + ":" + e1.getMessage());
						continue;
					}
					// 处理过的连接放入norepate
					noRepate += "#" + nodeLink;
					News news = new News();
					news.setDate(getDni().getNewsDate().replace("-", ".")
							.replace("/", ".").trim());
					// The katakana middle dot is replaced by the Latin middle dot in the stored
					// page name.
					news.setPageNum(nodeName.replace("\u30fb", "\u00b7"));
					
					String folder = getDni().getNewspaperconfig()
							.getImageLujingMoban().replace("{date}",
									getDni().getNewsDate().trim()).replace(
									"{pageNum}/{webSite}",
									hp.toPinyin(
											nodeName.replace("(", "").replace(
													")", "")).trim());
					// 图片url
					String nodeImg = tools.getStrByREX(nodeHtml,
							"<img\\s+[^<>]*((PagePicMap)|(#newspaperImgMap))[^<>]*>");
					if (nodeImg != null && !nodeImg.trim().equals(""))
					{
						nodeImg = tools.getSrcFromImgtag(nodeImg, nodeLink).replace("\\", "/");
						try
						{
							System.out.println("开始下载版面图片：" + nodeImg);
							tools.saveFile(nodeImg, folder, tools
									.getFileNameOfUrl(nodeImg));
						}
						catch (IOException e)
						{
							System.err
									.println("下载版面图片失败：" + nodeImg);
						}
						news.setPageImageNet(nodeImg);
						news.setPageImageLocal(folder.substring(2) + "/"
								+ tools.getFileNameOfUrl(nodeImg));
					}

					// pdf地址
					if (nodePdf != null && !nodePdf.trim().equals(""))
					{
						try
						{
							System.out.println("开始下载pdf：" + nodePdf);
							// The folder is swapped before the save, so the local PDF path stored
							// below uses the PDF folder even when the download fails.
							folder = folder.replace("/imagepage/", "/bzpdf/");// 注意输入的图片配置里开始要有这个区分
							tools.saveFile(nodePdf, folder, tools
									.getFileNameOfUrl(nodePdf));
						}
						catch (IOException e)
						{
							System.err
									.println("下载版面pdf失败：" + nodePdf);
						}
						news.setPagePdfLocal(folder.substring(2) + "/"
								+ tools.getFileNameOfUrl(nodePdf));
						news.setUrlOfPdf(nodePdf);
					}

					//截取新闻列表部分html
					nodeHtml = tools.getStrByREX(nodeHtml,
							"<div class=((title)|(\"title\"))>.+?<div[^>]+liebiao[^>]*>");
					//获取全部新闻链接
					ArrayList<String> newsLinks = tools.getByREX(nodeHtml,
							"<a\\s+[^<>]+content[^<>]*>.+?</a\\s*>");
					// Article links already handled on this page, concatenated into one string; a
					// link contained in it is skipped.
					String norepateString = "";
					for (String newsStr:newsLinks)
					{
						LinkTag newsLt = tools.getLinkTagFromLinkStr(newsStr, nodeLink);
						if (norepateString.contains(newsLt.getLink()))
						{
							continue;
						}
						norepateString += newsLt.getLink();
						news.setWebSite(newsLt.getLink());
						News clonedNews = null;
						try
						{
							clonedNews = news.clone();
						}
						catch(CloneNotSupportedException e)
						{
							System.err.println("克隆nius失败："+news.getWebSite());
							continue;
						}
						//提取正文
						ccr.getContent(news, ecoding);
						
						// The raw source kept by the extractor is searched again with the body
						// pattern to reach the article's image tags.
						String htmlStr = ccr.htmlSource;
						ccr.get2();
						String zhengwen = tools.getStrByREX(htmlStr, "<hr\\s*size=((2)|(\"2\"))\\s*class=((fg)|(\"fg\"))\\s*/>.+?</div>\\s*</div>\\s*</div>\\s*</div>");
						ArrayList<String> imglist = tools.getByREX(zhengwen, "<\\s*img[^<>]+>");
						String imgtitle = "";
						// Each image's title attribute, quotes kept, is numbered from zero; two
						// images give "<br />图【0】"x"<br />图【1】"y"".
						for (int t=0;t<imglist.size();t++)
						{
							String tt = imglist.get(t);
							tt = tools.getStrByREX(tt, "title=\".+?\"");
							tt = tt.replace("title=\"", "\"");
							imgtitle+="<br />图【"+t+"】"+tt;
						}
						// Drops the divider and the content-div opener, and unhides elements
						// styled display:none.
						String text = ccr.news.getNewsText()
									  .replaceAll("<hr size=\"2\" class=\"fg\" />\\s*<div class=\"content\">", "")
									  .replace("display:none", "display:");
						// Any remaining divider is replaced by the caption list.
						text = text.replaceAll("<hr[^>]*fg[^>]*>", imgtitle+"<br />");
						ccr.news.setNewsText(text);
						ccr.save();//保存
					}
				}
			}
		}
	
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

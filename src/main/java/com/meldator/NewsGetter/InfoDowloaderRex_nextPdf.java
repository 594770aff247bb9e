/*
 * Downloads every page and article of one newspaper issue for one date. The issue's front page URL
 * comes from the configured template. Each page link found there is fetched, along with the page
 * image and any PDF linked right after it. Each article link on the page is passed to
 * CatchContentRex as a copy of a shared News object that carries the page fields. Status on dni
 * goes to "downloading" at the start and "downloaded" at the end, both via dns. If the front page
 * can't be fetched, the run returns early and the status stays "downloading".
 */
package com.meldator.NewsGetter;

import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.htmlparser.tags.LinkTag;

/**
 * 运用RegExp+HTMLparser 工具下载某日/某个报纸的所有资讯信息
 */

public class InfoDowloaderRex_nextPdf extends InterfaceOfInfoDowloader{
    /**
     * Overwritten by the detected encoding in run, which then uses it for every fetch.
     */
    private String ecoding = "utf-8";    
    private Tools tools = new Tools();
	private hanzi2pinyin hp = new hanzi2pinyin();    
    @Override
    public void run() {
    	java.util.Date date = new java.util.Date();
    	this.dni.setFlag("downloading");
    	this.dni.setThreadStartTime(date.toLocaleString());
    	this.dns.udpate(dni);
		// The {linkdate} placeholder in the configured URL is replaced by the news date.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate());
		System.out.println("将要下载：" + url);
	    DetectEcoding de = new DetectEcoding();
	    ecoding = de.getEcoding(url);
	    dni.setEcoding(this.ecoding);
		String html = null;
		try {
			html = tools.getContent(url, ecoding);
        } catch (IOException e) {
        	System.err.println("无法从该网址获取到任何东西:" + url + ":" + e.getMessage());
        	return;
        }  
		// Each match is one whole anchor element, kept in page order; the PDF pairing below relies
		// on that order.
		ArrayList<String> als = tools.getByREX(html, "<a\\s+.+?>.+?</a\\s*>");//筛选出所有的<a></a>

		// One extractor is shared by all articles, and each rule accepts both the founder-prefixed
		// tag and the plain tag.
		CatchContentRex ccr = new CatchContentRex(this);
		ccr.textREX = dni.getNewspaperconfig().getStartText();
		ccr.xiaobiaoti1REX = "((<founder-introtitle\\s*>)|(<introtitle\\s*>)).*?((</introtitle\\s*>)|(</founder-introtitle\\s*>))";
		ccr.xiaobiaoti2REX = "((<founder-subtitle\\s*>)|(<subtitle\\s*>)).*?((</subtitle\\s*>)|(</founder-subtitle\\s*>))";
		ccr.zuozheREX = "((<founder-author\\s*>)|(<author\\s*>)).*?((</author\\s*>)|(</founder-author\\s*>))";
		// Holds "#" plus each page link already fetched; the check is a substring match, so a link
		// contained in an earlier one is also skipped.
		String noRepate = "";
		for (int i = 0; i < als.size(); i++){
			String pageStr = als.get(i);
			if (!(pageStr.contains("node")) && !(pageStr.contains("pagelink")))continue;
				// 版面链接后面紧跟的pdf链接视为该版面的pdf
				String nodePdf = null;
				// The first anchor is never paired, and the next anchor counts as the PDF only if
				// it contains ".pdf".
				if (i > 0 && i + 1 < als.size()){
					String strPdf = als.get(i + 1);
					if (strPdf != null && strPdf.contains(".pdf")) {
						LinkTag pdfLt = tools.getLinkTagFromLinkStr(strPdf, url);//得到一个a形式的LinkTag对象
						nodePdf = pdfLt.getLink();
					}
				}
				LinkTag lt = tools.getLinkTagFromLinkStr(pageStr, url);
				String nodeName = lt.getAttribute("linktxt");
				String nodeLink = lt.getLink();
				// Pages whose link text has neither an ASCII nor a full-width colon are skipped.
				if ((noRepate.contains(nodeLink))||((!nodeName.contains(":") )&& !nodeName.contains("：")))continue;
				nodeName = nodeName.replace("第", "").replace("版", "").replace("\\", ";");
				// Example: "第01版：要闻" loses 第 and 版 to become "01：要闻", then turns into "第01版(要闻)";
				// spaces are removed.
				nodeName = "第" + nodeName.replace(":", "版(").replace("：", "版(").replace(" ", "").trim() + ")";
				System.out.println("###############版面:" + nodeName + ":" + nodeLink);
				String nodeHtml = null;
				try {
					nodeHtml = tools.getContent(nodeLink, ecoding);
				} catch (IOException e) {
		        	System.err.println("无法从该网址获取到任何东西2:" + url + ":" + e.getMessage());
		        	continue;
				}
				// A page is recorded only after its fetch succeeds, so a failed page can be tried
				// again if its link appears later.
				noRepate += "#" + nodeLink;
			    News news = new News();
			    // Dashes and slashes in the date become dots.
			    news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
			    news.setPageNum(nodeName);
			    // "{pageNum}/{webSite}" is replaced by the pinyin of the page name with its
			    // parentheses stripped.
			    String folder = dni.getNewspaperconfig().getImageLujingMoban().replace("{date}", dni.getNewsDate().trim()).
								replace("{pageNum}/{webSite}", hp.toPinyin(nodeName.replace("(", "").replace(")", "")).trim());
			    String folderMoban = dni.getNewspaperconfig().getImageLujingMoban().replace("{date}", dni.getNewsDate().trim());
			    // The part of the template before {pageNum} is the root that every save path must
			    // stay under.
			    String baseFolder = folderMoban.contains("{pageNum}") ? folderMoban.substring(0, folderMoban.indexOf("{pageNum}")) : folderMoban;

				String nodeImg = tools.getStrByREX(nodeHtml, "<img\\s+[^<>]*((PagePicMap)|(imgPage))[^<>]*>");//获取某个版面链接的图片
				if (!(nodeImg == null || nodeImg.trim().equals(""))) {
				    nodeImg = tools.getSrcFromImgtag(nodeImg, nodeLink);
					try {
						System.out.println("开始下载版面图片：" + nodeImg);
						// A rejected path raises an IOException that is only logged, so the image
						// fields below are still set.
						if (!isInsideFolder(baseFolder, folder, tools.getFileNameOfUrl(nodeImg))) {
							throw new IOException("目标路径不在目录内：" + folder);
						}
						tools.saveFile(nodeImg, folder, tools.getFileNameOfUrl(nodeImg));
					} catch (IOException e) {
						System.err.println("下载版面图片失败：" + nodeImg);
					}
					news.setPageImageNet(nodeImg);
					// The first two characters of folder are dropped for the stored local path.
					news.setPageImageLocal(folder.substring(2) + "/" + tools.getFileNameOfUrl(nodeImg));
			    }
			    if (!(nodePdf == null || nodePdf.trim().equals(""))){//上面获取到了nodePdf
					try {
						System.out.println("开始下载pdf：" + nodePdf);
						// The PDF goes to a sibling folder, and the root gets the same
						// substitution so the check still lines up.
						folder = folder.replace("/imagepage/", "/bzpdf/");
						if (!isInsideFolder(baseFolder.replace("/imagepage/", "/bzpdf/"), folder, tools.getFileNameOfUrl(nodePdf))) {
							throw new IOException("目标路径不在目录内：" + folder);
						}
						tools.saveFile(nodePdf, folder, tools.getFileNameOfUrl(nodePdf));
					} catch (IOException e) {
						System.err.println("下载版面pdf失败：" + nodePdf);
					}	                    	
					news.setPagePdfLocal(folder.substring(2) + "/" + tools.getFileNameOfUrl(nodePdf));
					news.setUrlOfPdf(nodePdf);
				}					
				// Article links are anchors whose attributes mention "content" and ".htm".
				ArrayList<String> newsAls = tools.getByREX(nodeHtml, "<a\\s+[^<>]+content[^<>]+.htm[^<>]*>.+?</a\\s*>");
				String norepateString = "";
				for (String newsStr : newsAls) {
					LinkTag newsLt = tools.getLinkTagFromLinkStr(newsStr, nodeLink);
					if (norepateString.contains(newsLt.getLink())) continue;
					norepateString += newsLt.getLink();
					System.out.println("新闻路径：" + newsLt.getLink());
					// The shared News is updated for each article, and the clone gives the
					// extractor its own copy.
					news.setWebSite(newsLt.getLink());
					news.setTitle(newsLt.getAttribute("linktxt"));
					News news1 = null;
					try {
						news1 = news.clone();
					} catch (CloneNotSupportedException e) {
						System.err.println("克隆nius失败：" + news.getWebSite());
						continue;
					}
					ccr.get(news1, ecoding);
					ccr.save();	
				}
		}
		java.util.Date dateEnd = new java.util.Date();
		this.dni.setThreadStopTime(dateEnd.toLocaleString());
		this.dni.setFlag("downloaded");
		this.dns.udpate(dni);
	}

	/**
	 * Both paths are made canonical, which resolves "..", and the root gets a trailing separator
	 * so a root of "/a/b" does not accept "/a/bc/x". Returns false on IOException.
	 */
	private boolean isInsideFolder(String baseFolder, String folder, String fileName) {
		try {
			String basePath = new File(baseFolder).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			String targetPath = new File(folder, fileName).getCanonicalPath();
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
}

/*
 * Downloads one newspaper issue with jsoup and hands each article to a CatchContentRex. run()
 * fetches the front page and treats anchors whose HTML contains "node" or "pagelink", and whose
 * text has a colon, as page links. For each page it normalises the page name, saves the page image
 * and pdf under a pinyin folder, and fills a News template. Every anchor containing "content" on
 * that page is cloned from the template and passed to ccr.get and then ccr.save. The node's status
 * flag is set before and after the work.
 */
package com.meldator.NewsGetter;

import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;

import java.io.IOException;
import java.net.URL;
import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
* 使用jsoup方式获取信息
 */

public class InfoDowloaderjsoup extends InterfaceOfInfoDowloader
{
	/**
	 * Fixed at utf-8 here; it is never detected and is passed as is to ccr.get.
	 */
	private String ecoding="utf-8";// 页面的编码
	private Tools tools=new Tools();//一切所需的解析
	private hanzi2pinyin hp=new hanzi2pinyin();
	
	/**
	 * 起始构造报纸的首先页面和新闻页面的url
	 */
	public void run()
	{
		Date date=new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni); // update FLAG

		String url= dni.getNewspaperconfig().getPageUrlfront().
				replace("{linkdate}", dni.getNewsDate());
		System.out.println("将要下载："+url);

		String html=null;
		Document doc= null;
		try {
            // The front page gets a 3-second timeout, while each page below gets 30 seconds.
            doc = Jsoup.parse(new URL(url), 3000);
            html = doc.outerHtml();
        } catch (IOException e) {
            System.err.println("无法从该网址获取到任何东西:"+url+":"+e.getMessage());
            return;
        }
        
        Elements als=doc.getElementsByTag("a");//a标签
        // One CatchContentRex serves the whole run; its text pattern comes from the newspaper
        // config, and the others match both founder- prefixed and plain tags.
        CatchContentRex ccr=new com.meldator.NewsGetter.CatchContentRex(this);
        ccr.textREX=this.dni.getNewspaperconfig().getStartText();
        ccr.xiaobiaoti1REX="((<founder-introtitle\\s*>)|(<introtitle\\s*>)).*?((</introtitle\\s*>)|(</founder-introtitle\\s*>))";
        ccr.xiaobiaoti2REX="((<founder-subtitle\\s*>)|(<subtitle\\s*>)).*?((</subtitle\\s*>)|(</founder-subtitle\\s*>))";
        ccr.zuozheREX="((<founder-author\\s*>)|(<author\\s*>)).*?((</author\\s*>)|(</founder-author\\s*>))";

        String noRepate="";
        /*
         * 获取所有的版面节点信息。
         */
        for (int i=0;i < als.size();i++)
        {
        	Element link=als.get(i);
            
        	if (link.outerHtml().contains("node")||link.outerHtml().contains("pagelink"))     //含node或pagelink的链接视为版面链接
        	{
        		String nodeName=link.text();
        		String nodeLink=link.attr("abs:href");
        		
        		// Skips links already handled and names lacking an ASCII or full-width colon.
        		if (noRepate.contains(nodeLink)||
        				!(nodeName.contains(":")||nodeName.contains("：")))
        		{
        			continue;
        		}else{
        			// Normalises the page name, e.g. "第01版：要闻" becomes "01：要闻" here and then
        			// "第01版(要闻)".
        			nodeName=nodeName.replace("第","").replace("版:",":").
        					replace("版：","：").replace("\\", ";");
        			nodeName="第"+nodeName.replace(":","版(").
        					replace("：","版(").replace(" ", "").trim()+")";
        			System.out.println("###############版面:"+nodeName+":"+nodeLink);
        		}
        		
        		String nodeHtml=null;
    			Document docs=null;
    			try {
    				docs = Jsoup.parse(new URL(nodeLink), 30000);
    				nodeHtml = docs.outerHtml();
    			} catch (IOException e) {
    				System.err.println("无法从该网址获取到任何东西2:"+url+":"+e.getMessage());
    				continue;
    			}
    			
    			// A link is recorded only after its fetch succeeds, so a failed page is tried
    			// again if the link recurs.
    			noRepate+="#"+nodeLink;
    			
    			News news=new News();
    			news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());//每一个版面的时间日期
    			news.setPageNum(nodeName); // 版面名字
    			
    			// The {pageNum}/{webSite} part of the path becomes the pinyin of the page name
    			// without parentheses.
    			String folder=dni.getNewspaperconfig().
    					getImageLujingMoban().replace("{date}", dni.getNewsDate().trim()).
    					replace("{pageNum}/{webSite}", hp.toPinyin(nodeName.replace("(", "").replace(")", "")).trim());
    			
    			//获取版面图片的相对地址
    			String nodeImg=tools.getStrByREX(nodeHtml, 
    					"<img\\s+[^<>]*((PagePicMap)|(imgPage))[^<>]*>");
    			
    			if (nodeImg != null && !nodeImg.trim().equals(""))	//获取版面图片地址
    			{
    				nodeImg=tools.getSrcFromImgtag(nodeImg,nodeLink);
    				try {
    					System.out.println("开始下载版面图片："+nodeImg);
    					// A failed download is only logged; the News still gets the image's
    					// network and local paths.
    					tools.saveFile(nodeImg, folder, tools.getFileNameOfUrl(nodeImg));
    				} catch (IOException e) {
    					System.err.println("下载版面图片失败："+nodeImg);
    				}
    				news.setPageImageNet(nodeImg);
    				news.setPageImageLocal(folder.substring(2)+"/"+tools.getFileNameOfUrl(nodeImg));
    			}
    			
    			String nodePdf=tools.getStrByREX(nodeHtml, 
    					"<a\\s+[^<>]+\\.pdf[^<>]*>");
    			if (nodePdf != null)
    			{
    				// "</a>" is appended so the matched opening tag parses as a link, resolved
    				// against the page URL.
    				nodePdf=tools.getLinkTagFromLinkStr(nodePdf+"</a>", nodeLink).getLink();
    				try {
    					System.out.println("开始下载pdf："+nodePdf);
    					// This changes folder for the rest of the loop body, so the pdf path below
    					// uses "/bzpdf/".
    					folder=folder.replace("/imagepage/", "/bzpdf/");
    					tools.saveFile(nodePdf, folder, tools.getFileNameOfUrl(nodePdf));
    				} catch (IOException e) {
    					System.err.println("下载版面pdf失败："+nodePdf);
    				}
    				news.setPagePdfLocal(folder.substring(2)+"/"+tools.getFileNameOfUrl(nodePdf));
    				news.setUrlOfPdf(nodePdf);
    			}
    			
    			Elements newsAls=docs.getElementsByTag("a");
    			
    			//进行每个新闻的下载
    			for (int j=0;j<newsAls.size();j++)
    			{
    				Element links=newsAls.get(j);
    				if (links.outerHtml().contains("content"))
    				{
    					System.out.println("新闻标题："+links.text()+
    							"\n新闻链接："+links.attr("abs:href"));
    					
    					// The template's URL and title are overwritten for each article, and the
    					// clone gives ccr.get its own copy.
    					news.setWebSite(links.attr("abs:href"));
    					news.setTitle(links.text());
    					
    					News news1=null;
    					try {
							news1=news.clone();
						} catch (CloneNotSupportedException e) {
							System.err.println("克隆nius失败："+news.getWebSite());
							continue;
						}
    					
    					// get must run before save, since both act on the one shared
    					// CatchContentRex.
    					ccr.get(news1,ecoding);
    					ccr.save();
    				}    				
    			}
        	}        	
        }
        
        // 下载结束之后设置状态为下载完成
       	Date dateEnd = new Date();
       	dni.setThreadStopTime(dateEnd.toLocaleString());
       	dni.setFlag("downloaded");
       	dns.udpate(dni); // update FLAG
	}
}

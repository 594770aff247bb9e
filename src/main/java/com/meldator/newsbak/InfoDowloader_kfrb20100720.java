/*
 * Downloads one newspaper issue for the date held in dni. It fills the listing-page URL template
 * with that date and reads each page link from the page list. For each page it saves the page
 * image, then builds a News record for every article link on that page. catchNews then fetches the
 * article, saves its images and stores the record through dis. The shared dni record is marked
 * downloading at the start of run and downloaded with a stop time only if run gets past both catch
 * blocks.
 */
package com.meldator.newsbak;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.autoconfig.dto.myNode;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

public class InfoDowloader_kfrb20100720 extends InterfaceOfInfoDowloader{
	/**
	 * Applies only to the listing page fetched in run; catchPage and catchNews pass "gb2312" on
	 * their own.
	 */
	private String ecoding="gb2312";
	private zhaoFilters_smxrb20100717 filters = new zhaoFilters_smxrb20100717();
	private Tools tools=new Tools();
	
	/**
	 * 首先去分析原版面节点，得到各个版面的url，这里要分开存储
	 * 
	 */
	public void run() {
		Date date = new Date();
		this.dni.setFlag("downloading");
		this.dni.setThreadStartTime(date.toLocaleString());
		// Persists the downloading state before any network work, so a run that fails below is
		// left in this state.
		dns.udpate(dni);
		
		this.dni.setEcoding(ecoding);
		
		// Strips date separators, e.g. "2010-07-20" or "2010/07/20" becomes "20100720" for the
		// {linkdate} placeholder.
		String dnidate=this.dni.getNewsDate().replace("-", "").replace("/", "");
		String url = this.dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dnidate);
		System.out.println("将要下载的报纸："+url);
		
		String htmlPage=null;
		String pageStr=null;
		try {
			htmlPage=tools.getContent(url, ecoding);
			pageStr=tools.getMiddleStr(htmlPage, "<div style=\"height:300px; width:300px; overflow-y:auto;overflow-x:hidden;\">", "<!-- 版面显示结束 -->");
			ArrayList<myNode> strs=tools.getListOfSplit(pageStr, "<a", "</a>");
			for(myNode mn:strs){
				this.getPageBymyNode(mn,url);
			}
		} catch (IOException e) {
			System.out.println("无法从初始版次获取源码..."+url);
			e.printStackTrace();
			// Returning here skips the downloaded update at the end, so dni keeps the downloading
			// flag.
			return;
		} catch (Exception e) {
			System.out.println("无法从初始版面获取到版面截取的关键字..."+url);
			e.printStackTrace();
			return;
		}
		
		date = new Date();
		this.dni.setFlag("downloaded");
		this.dni.setThreadStopTime(date.toLocaleString());
		dns.udpate(dni);
	}
	
	/**
	 * 得到mn中的关键信息，并抓取对应的版面
	 * @param mn
	 * @param motherUrl：该MyNode的母URL
	 */
	private void getPageBymyNode(myNode mn,String motherUrl){
		String folder=this.dni.getNewspaperconfig().getImageLujingMoban();
		// Puts back the "<a" separator so the fragment is a complete anchor again for the "<a
		// href=\"" search below.
		String linkStrs="<a"+mn.getText();
		// Text before the first colon holds the page number and text after it the page name; a
		// link with no colon makes strs[1] throw outside the try below, and that exception ends
		// run.
		String[] strs=linkStrs.split(":");
		
		// Removes brackets, then slashes, backslashes and ".." so the page number can be used as a
		// single folder name.
		String pageNum=pathSegment(tools.Html2Text(strs[0]).replace("[", "").replace("]", "").trim());//得到版面编号
		//得到图片存储文件夹
		String newsImgFolder=folder.replace("{pageNum}", pageNum).replace("{date}", this.dni.getNewsDate());
		
		// Runs after newsImgFolder is built from the raw template: the page-image folder drops the
		// {webSite} level, while newsImgFolder keeps {webSite} for catchNews to fill per article.
		folder=folder.replace("{pageNum}/{webSite}", pageNum).replace("{date}", this.dni.getNewsDate());
		
		// E.g. "2010-07-20" becomes "2010.07.20".
		String newsInfoDate=this.dni.getNewsDate().replace("/", ".").replace("-", ".");
		
		String newsinfo=newsInfoDate+" 第"+tools.Html2Text(strs[0]).trim()+"版"+" "+tools.Html2Text(strs[1]);
		try {
			String pageLink=tools.getMiddleStr(linkStrs, "<a href=\"", "\">");
			pageLink=tools.getJueduiPath(pageLink, motherUrl);//得到完全路径
			catchPage(newsinfo,pageLink,folder,newsImgFolder);
		} catch (Exception e) {
			System.out.println("找不到关键字："+linkStrs);
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * 抓取指定的版面
	 * @param newsInfoString :新闻信息名称
	 * @param url ：版面连接
	 * @param folder：图片存储文件夹模板 
	 * @param newsimgFolder：新闻池图片文件夹模板
	 */
	private void catchPage(String newsInfoString,String url,String folder,String newsimgFolder) {
		try {
			String htmlstr=tools.getContent(url, "gb2312");
			// Expects the src attribute to come after usemap="#pagePicMap" in the same img tag,
			// ending at "\" />".
			String imageUrl=tools.getMiddleStr(htmlstr, "usemap=\"#pagePicMap\"", "\" />").replace("src=\"", "").trim();
			imageUrl=imageUrl.replace("&#xA;", "").trim();
			imageUrl=tools.getJueduiPath(imageUrl, url);//得到大图的绝对路径
			
			tools.saveFile(imageUrl, folder, filters.getImgName(imageUrl));

			// Drops the first two characters of the folder, e.g. "./a/01" gives "a/01/" plus the
			// image name.
			String routeOfPageImage = folder.substring(2) + "/"+ filters.getImgName(imageUrl);
			
			String temphtml=tools.getMiddleStr(htmlstr, "<!-- 版面标题显示开始 -->", "<!-- 版面标题显示结束 -->");
			ArrayList<myNode> newsMn=tools.getListOfSplit(temphtml, "<a", "</a>");
			for(myNode md:newsMn){
				// The base URL set on the tag's page is the page link, so getLink can resolve a
				// relative href against it.
				LinkTag lt=new LinkTag();
				String te="<a "+md.getText().trim()+"</a>";
				lt.setText(te);
				lt.getPage().setBaseUrl(url);
				
				News news=new News();
				news.setTitle(tools.Html2Text(te));
				news.setNewspaperName(this.dni.getNewspapername());
				news.setNewsinfo(newsInfoString);
				news.setWebSite(lt.getLink());
				news.setPageImageLocal(routeOfPageImage);
			
				catchNews(news,newsimgFolder);
			}
		} catch (IOException e) {
			System.out.println("无法从此链接获取到新闻正文页面："+url);
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println("找不到关键字：<!-- 版面标题显示开始 -->"+url);
			e.printStackTrace();
		}
	}
	
	private void catchNews(News news ,String newsImgFolder){
		// Starts empty so that each saved image path can be appended after a ";" separator.
		news.setImageLocal("");
		try {
			// Fills {webSite} with the last path segment of the article URL, cleaned by
			// pathSegment.
			newsImgFolder=newsImgFolder.replace("{webSite}", pathSegment(news.getWebSite().substring(
					news.getWebSite().lastIndexOf("/") + 1,
					news.getWebSite().length())));
			String htmlstr=tools.getContent(news.getWebSite(), "gb2312");
			String text=tools.getMiddleStr(htmlstr, "<!--#transxml news ContentShow.xsl-->", "<td bgcolor=\"#CCCCCC\" class=\"mud\">");
			
			news.setNewsText(text);
			
			ArrayList<myNode> mns=tools.getListOfSplit(text, "<IMG", ">");
			int sum=0;
			for(myNode mn:mns){
				// Only IMG tags whose text contains "images" are downloaded and counted.
				if(mn.getText().contains("images")){
					
					// Takes the text from the first ".." up to the next quote and puts the ".."
					// back in front of it.
					String imageurl=".."+tools.getMiddleStr(mn.getText(), "..", "\"").trim();
					imageurl=tools.getJueduiPath(imageurl, news.getWebSite());
					System.out.println("%%%%%%%%%%%%%%图片链接:"+imageurl.toString());
					// Names files by counter, so the first image becomes 0 plus its extension, the
					// next 1 plus its extension.
					tools.saveFile(imageurl, newsImgFolder, sum+tools.getImgExtenName(imageurl));
					
					String imgLocal = (newsImgFolder + "/"+ sum + tools.getImgExtenName(imageurl)).substring(2);			
					// With two images the value grows from "" to ";p0" to ";p0;p1".
					news.setImageLocal(news.getImageLocal()+";"+imgLocal);
					news.setUrlOflastImage(imageurl);// 设置最后一幅图的URL
					sum++;
				}
			}
			
			news.setNewsImageNum(String.valueOf(sum));
			if(sum>0){
				// Drops the leading ";" once at least one image was added, e.g. ";p0;p1" becomes
				// "p0;p1".
				news.setImageLocal(news.getImageLocal().trim().substring(1));// 设置本地新闻图片路径名称集
			}
			try {
				this.dis.save(news, this.dni.getNewspaperconfig().getTableName().trim());
			} catch (Exception e) {
				System.out.println("已存在此新闻："+news.getWebSite());
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null for null; otherwise removes path separators and ".." so the value cannot add
	 * directory levels.
	 */
	private String pathSegment(String name){
		if(name==null){
			return null;
		}
		return name.replace("/", "").replace("\\", "").replace("..", "");
	}
	
	/**
	 * Prints title, link, issue info and page-image path on one line.
	 */
	private void show(News news){
		System.out.println("##:"+news.getTitle()+" : "+news.getWebSite()+" : "+news.getNewsinfo()+" : "+news.getPageImageLocal());
	}
}

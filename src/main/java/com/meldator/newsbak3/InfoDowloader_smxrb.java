/*
 * Scrapes one day's issue of a newspaper site and stores each article. run fills the configured
 * page URL template with the date, cuts the article list out of the index page, and turns each
 * list item into a News record with section, title, date and link. It then passes each record to
 * get, which sets author and body delimiters on a CatchContent and hands it the record. getContent
 * fetches an article page directly, downloads its images into a folder built from the image path
 * template, rewrites the image references in the body, and saves the record to the configured
 * table.
 */
package com.meldator.newsbak3;

import com.meldator.NewsGetter.CatchContent;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.autoconfig.dto.myNode;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.DeleteWaste;
import com.meldator.tools.Tools;

import java.io.IOException;
import java.util.ArrayList;

import org.htmlparser.tags.ImageTag;
import org.htmlparser.util.NodeList;

public class InfoDowloader_smxrb extends InterfaceOfInfoDowloader{
	
	private Tools tools=new Tools();
	

	public void run() { 
		
		//1.先根据日期和报纸名称得到该报的网址的页面，然后得到其中一个待处理节点；
		String datedown=dni.getNewsDate().trim().replace("-","/");
		// The dashed date becomes slash-separated, so yyyy-MM-dd fills {linkdate} as yyyy/MM/dd.
		String url=dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}",datedown);
		System.out.println(url);
		
		
		
		
		try {
			String htmls=tools.getContent(url, "gb2312");
			
			htmls=tools.getMiddleStr(htmls, "<div class=\"main_list\">", "<div id=\"sider\">");
			
			
			ArrayList<myNode> als=tools.getListOfSplit(htmls, "<li>", "</li>");
			
			myNode node=null;
			for(int i=0;i<als.size();i++){
				node=als.get(i);
				
				String node1=node.getText();
				String banming=tools.getMiddleStr(node1, "[", "]");
				
				String title=tools.getMiddleStr(node1, " title=", ">").replace("\"","");
				// The "http" prefix is added back because it is part of the start delimiter, and
				// quotes are stripped from the captured text.
				String link="http"+tools.getMiddleStr(node1, "href=\"http", "title=").replace("\"","");
				
				News news=new News();
				news.setBanci(banming);
				news.setPageNum("("+banming+")");  
				// The stored date uses dots, as yyyy.MM.dd.
				news.setDate(datedown.replace("/","."));
				news.setWebSite(link);
				news.setTitle(title);
				
				get(news); 
			}
			

		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		}
		
		
	}
	
	public void get(News news1){
		CatchContent cc=new CatchContent(this);
		 cc.zuozheX="<span class=\"author\">";
		 cc.zuozheY="</span>";
		 cc.textX="<div class=\"content\">";
		 cc.textY="<div class=\"misc\">";
		 cc.get(news1, "gb2312");
	}
	
	public void getContent(News news1){
		try {
			
			// Works on a clone, so the caller's record is left unchanged.
			News news=news1.clone();
			
			String html=tools.getContent(news.getWebSite(), "gb2312");
			
			String zuozhe="";
			// The author is optional; if it cannot be extracted, it stays empty.
			try{
			zuozhe=tools.getMiddleStr(html, "<span class=\"author\">", "</span>").replace("作者：", "");
			}catch(Exception e){
				zuozhe="";
			}
				
			
			
			String text=tools.getMiddleStr(html, "<div class=\"content\">", "<div class=\"misc\">");
			
			
			NodeList imgList=tools.getImageTagList(text, news.getWebSite(), "gb2312");
			
			
			DeleteWaste dw=new DeleteWaste();
			hanzi2pinyin hp=new hanzi2pinyin();
			 
			String folder = dni.getNewspaperconfig().getImageLujingMoban().replace("{date}", news.getDate().trim());
			folder = folder.replace("{pageNum}", hp.toPinyin(news.getBanci()).trim());
			folder = folder.replace("{webSite}",tools.getFileNameOfUrl( news.getWebSite()).trim());
			
			int imgsum=0;
			for(int i=0;i<imgList.size();i++){
				ImageTag lt=(ImageTag) imgList.elementAt(i);
				System.out.println("下载图片:"+lt.getImageURL());
				try {
					tools.saveFile(lt.getImageURL(),folder, tools.getImgName(lt.getImageURL()));
					
					String localimg=folder+"/"+tools.getImgName(lt.getImageURL()).trim();
					// Drops the first two characters of the path, so "./img/a.jpg" becomes
					// "img/a.jpg".
					localimg=localimg.substring(2);

					text=dw.ReplaceImageName(text, localimg);
					news.addImageLocal(localimg);
					news.addImageNet(lt.getImageURL());
					imgsum++; 
				} catch (IOException e) {
					// A failed image is skipped, so imgsum counts only images that were saved.
					System.err.println("此图片下载失败："+lt.getImageURL());
					
				}
			}
			news.setNewsImageNum(imgsum+"");
			news.setNewsText(text.replace("'","\""));
			
			dis.save(news, (dni.getNewspaperconfig().getTableName()).trim());
			
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		} catch(Exception e1){
			System.err.println("危险问题：找不到正文关键字和其他问题："+news1.getWebSite());
			e1.printStackTrace();
		}
	}
	
}

/*
 * Downloads one day's issue of a newspaper and saves each article. run fills the configured index
 * URL template with the task's date, cuts out the news list between two markers and passes each
 * list item to getNews. getNews reads the title, article link and page name from the item's
 * anchors and builds an image directory from the configured path template. getNewsText then
 * fetches the article page, saves its news images, extracts the text, moves the date back one day
 * and saves the record through dis. The inherited dni carries the task state: it is flagged as
 * downloading before the loop and as downloaded after it, and each change is written through dns.
 */
package com.meldator.newsbak;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.NewsGetter.PictureInsert2Text;
import com.meldator.autoconfig.dto.myNode;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.htmlparser.Parser;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class InfoDowloader_smxrb20100717 extends InterfaceOfInfoDowloader {
	
	private zhaoFilters_smxrb20100717 filters;
	private Tools tools = new Tools();
	private String ecoding = "gb2312";
	private hanzi2pinyin hp = new hanzi2pinyin();
	public InfoDowloader_smxrb20100717(){
		filters = new zhaoFilters_smxrb20100717();
	}
	
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);// 更新数据库
		// The encoding must be stored on dni first, because the fetch below reads it back from
		// dni.
		dni.setEcoding(ecoding);
		// Dashes in the task date become slashes to match the {linkdate} placeholder.
		String dnidate = dni.getNewsDate().replace("-", "/");
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dnidate);
		System.out.println("将要下载的报纸：" + url);
		String htmlStr = null;
		try {
			htmlStr = tools.getContent(url, dni.getEcoding());
		} catch (IOException e) {
			System.out.println("无法从此连接获取源码：" + url);
			e.printStackTrace();
			return;
		}
		try {
			//截取新闻列表部分；
			htmlStr =this.tools.getMiddleStr(htmlStr, "class=\"main_list\">", "class=\"sider_ad\">");
		} catch (Exception e) {
			System.out.println("找不到关键字：class=\"main_list\"");
			e.printStackTrace();
			return;
		}
		ArrayList<myNode> nodelist = this.tools.getListOfSplit(htmlStr, "<li>", "</li>");
		for(myNode mn:nodelist){
			getNews(mn,url);
		}
		dni.setFlag("downloaded");
		dni.setThreadStopTime((new Date().toLocaleString()));
		dns.udpate(dni);
	}
	
	private void getNews(myNode mn, String url) {
		News news = new News();
		news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
		// Splitting on "</a>" strips each anchor's closing tag, so it is added back before LinkTag
		// parses the fragment. If several anchors match, the last one wins.
		String[] strs = mn.getText().split("</a>");
		String newsTitle =null,newsTextLink = null,pageName = null;
		for(String newsLink:strs)
		{
			if (newsLink.contains("title="))
			{
				String tag = newsLink + "</a>";
				LinkTag lt = new LinkTag();
				lt.setText(tag.trim());
				newsTextLink=lt.getLink();
				newsTitle=lt.getAttribute("title");
			}else if(newsLink.contains("class=\"link\"")){
				
				pageName=tools.Html2Text(newsLink);
				
			}
		}
		String newsinfo = (dni.getNewsDate().replace("-", ".").replace("/", ".")+" "+ pageName);
		news.setDate(dni.getNewsDate().replace("-", ".").replace("/", "."));
		news.setTitle(newsTitle);
		news.setNewsinfo(newsinfo);
		news.setWebSite(newsTextLink);
		// Brackets are stripped from the page name, e.g. "[A1]" becomes "A1", and the result is
		// then turned into pinyin for the path.
		String pageNum = pageName.replace("[", "").replace("]", "").trim();
		news.setPageNum(pageNum);
		//构建本地路径;
		pageNum = hp.toPinyin(pageNum);
		// {webSite} takes the last path segment of the article URL, e.g. ".../content_12.htm"
		// gives "content_12.htm".
		String mobanLocal = dni.getNewspaperconfig().getImageLujingMoban()
		.replace("{date}", dni.getNewsDate()).replace("{pageNum}",
				pageNum).replace(
						"{webSite}",
						news.getWebSite().substring(
								news.getWebSite().lastIndexOf("/") + 1,
								news.getWebSite().length()));
		getNewsText(news,mobanLocal);
	}
	

	private void getNewsText(News news, String lujing) {
		news.setImageLocal("");// 得到一那张图片的存放位置与数据库相对应
		PictureInsert2Text pit = new PictureInsert2Text();
		Parser parser = new Parser();
		// Images go into a "/jt/" directory instead of "/imagepage/".
		lujing = lujing.replace("/imagepage/", "/jt/");
		NodeList nl = null;
		try {
			parser.setURL(news.getWebSite());
			nl=tools.getImageTagByParser(parser);
		} catch (ParserException e2) {
			System.out.println("无法获取到新闻页面:"+news.getWebSite());
			e2.printStackTrace();
			return;
		}
		int sum=0;
		for(int i=0;i<nl.size();i++){
			ImageTag it = (ImageTag)nl.elementAt(i);
			// Only images whose URL contains "NewsImages_" are saved, as 0, 1, 2... in page order.
			// sum grows even when a save fails, so the count includes failed images.
			if(it.getImageURL().contains("NewsImages_")){
				try {
					tools.saveFile(it.getImageURL(), lujing, String.valueOf(sum) + filters.getImgExtenName(it.getImageURL()));
					String imgLocal = lujing + "/" + sum
							+ filters
									.getImgExtenName(it.getImageURL());
					// The stored path drops its first two characters.
					imgLocal = imgLocal.substring(2);
					news.addImageNet(it.getImageURL());
					news.addImageLocal(imgLocal);
					pit.addPic(imgLocal);
					news.setUrlOflastImage(it.getImageURL());
				} catch (IOException e) {
					e.printStackTrace();
				}
				sum++;
			}
		}
		news.setNewsImageNum(String.valueOf(sum));
		// The text is read from the page the parser has already loaded, so no second request is
		// made.
		String zhengwen=filters.getNewsText(parser.getLexer().getPage().getText(), null);
		news.setNewsText(pit.getPic());
		// Single quotes become double quotes before the text is saved.
		news.addNewsText(zhengwen.replace("'", "\""));
		// Removes the first ';' from the accumulated local image list.
		news.setImageLocal(news.getImageLocal().replaceFirst(";", ""));
		news.Convert();
		news.setDate(frontDay(news.getDate()));
		this.dis.save(news, this.dni.getNewspaperconfig().getTableName().trim());
	}

	/**
	 * Returns the day before a "yyyy.MM.dd" or "yyyy-MM-dd" date as "yyyy.MM.dd". Calendar.add
	 * rolls over month and year borders, so the first of a month gives the last day of the
	 * previous month.
	 */
	public static String frontDay(String date){
		
		date=date.replace(".", "-");
		String[] d = date.split("-");
		Calendar ca = Calendar.getInstance();
		ca.set(Calendar.YEAR, Integer.parseInt(d[0]));
		// Calendar months are zero-based, hence the minus one.
		ca.set(Calendar.MONTH, Integer.parseInt(d[1])-1);
		ca.set(Calendar.DAY_OF_MONTH, Integer.parseInt(d[2]));
		ca.add(Calendar.DATE, -1);
		Date redate=ca.getTime();
		String re = new SimpleDateFormat("yyyy.MM.dd").format(redate);
		return re;
	}
}

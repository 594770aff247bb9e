/*
 * Downloads one dated issue in three steps using utf-8 throughout. run splits the front page on
 * the d.gif image path and passes each page link with its formatted page name to getCountList.
 * getCountList fetches the page, saves its picture, and builds a News record for each anchor split
 * on arrow.gif. getCount runs regex extraction on a clone of each record and then saves it. Each
 * method catches its own checked exceptions, so a failing page is printed and skipped while run's
 * loop goes on.
 */
package com.meldator.newsbak3;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.autoconfig.dto.myNode;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;

import java.io.IOException;
import java.util.ArrayList;

import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;

public class InfoDowloader_u9a7bu9a6cu5e97u65e5u62a520110111 extends InterfaceOfInfoDowloader {

	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	public void run() {
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate());
		try {
			System.out.println("###############正在下载的.." + url);
			String html = tools.getContent(url, ecoding); //获得该页面的HTML代码
			ArrayList<myNode> mns = tools.getListOfSplit(html, "Images/d.gif", "</a>");
			
			for (myNode m : mns) {
				// replaceAll repeats the lazy match, so everything up to the last &nbsp; on the
				// line is removed; text without &nbsp; is kept as is.
				String nodelink = m.getText().replaceAll(".+?&nbsp;", "").trim();
				nodelink += "</a>";
				LinkTag lt = new LinkTag();
				lt.setText(nodelink);
				lt.getPage().setBaseUrl(url);
				// 获得版名替换符
				String banming = tools.getMiddleStr(nodelink, ">", "</a>").replace("：", "(");
				banming += ")";
				banming = "第" + banming.trim().replace("第", "");
				getCountList(lt.getLink(), banming);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getCountList(String url, String banming) {
		try {
			String htmls = tools.getContent(url, ecoding);
			String pageImgUrl = tools.getMiddleStr(htmls, "id=\"dlTuPian\" cellspacing=\"0\" border=\"0\">", "<map name=\"wind\" id=\"wind\">");
			// Each <tr> … <td> run with no ">" between the two tags is removed, leaving the img
			// tag for ImageTag to parse.
			pageImgUrl = pageImgUrl.replaceAll("<tr>[^>]*<td>", "").trim();
			ImageTag it = new ImageTag();
			it.setText(pageImgUrl);
			it.getPage().setBaseUrl(url);
			pageImgUrl = it.getAttribute("src");
			pageImgUrl = tools.getJueduiPath(pageImgUrl, url);

			ArrayList<myNode> mn = tools.getListOfSplit(htmls, "Images/arrow.gif", "</a>");

			// **********下载版图片************
			String date = tools.getFileNameOfUrl(pageImgUrl).substring(0, 10); //获得版的日期,格式如：2011-01-31
			String feldor = dni.getNewspaperconfig().getImageLujingMoban(); // 获得版图片保存路径模板
			feldor = feldor.replace("{date}", date); // 替换模板为日期
			feldor = feldor.replace("{pageNum}", new hanzi2pinyin().toPinyin(banming.replace("(","").replace(")", "")))
					.replace("{webSite}", "").replace(" ", "").trim();
			// No separator is added between folder and file name, so the template must supply the
			// trailing one.
			String local = feldor + tools.getFileNameOfUrl(pageImgUrl); //这个就是图片的保存路径
			tools.saveFile(pageImgUrl, feldor, tools.getFileNameOfUrl(pageImgUrl)); // 保存本版图片到本地

			for (myNode m : mn) {
				String xinwenLink = m.getText().replaceAll(".+?&nbsp;", "").trim();
				xinwenLink += "</a>";
				LinkTag lt = new LinkTag();
				lt.setText(xinwenLink);
				lt.getPage().setBaseUrl(url);
				// A missing id attribute throws, and the remaining articles on this page are
				// skipped.
				String newsId = lt.getAttribute("id").trim(); // 当前新闻的ID
				String newsTitle = lt.getAttribute("title"); // 当前新闻标题
				String newsLink = "http://epaper.zmdnews.cn/rbPaperHandler.aspx?id=" + newsId; // 当前新闻的网址，网址模板，把这个新闻的id填入，就是链接
				News news = new News(); 
				// 把上面下载下来的数据都存入news对象
				news.setPageNum(banming);
				news.setTitle(newsTitle);
				news.setWebSite(newsLink);
				news.setPageImageNet(pageImgUrl);
				news.setPageImageLocal(local.substring(2));	// 去掉路径开头的两个字符
				news.setDate(date.replace("-", ".").trim());
				getCount(news); // 把news对象传入此函数准备去下载内容
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getCount(News news1) {
		try {
			News news = news1.clone();

			CatchContentRex ccr = new CatchContentRex(this);
			// The pattern matches an hr tag containing a 1, then whitespace, then a <p and every
			// following character up to the first backslash, newlines included.
			ccr.textREX = "<hr[^>]+1[^>]*>\\s+<p[^\\\\]+";
			ccr.get(news);
			// get and save are called in that order on the same CatchContentRex, once per article.
			ccr.save();

		} catch (CloneNotSupportedException e) {
			// Only clone failures are caught here; any other exception from ccr goes up to
			// getCountList and ends that page's loop.
			e.printStackTrace();
		}
	}
}

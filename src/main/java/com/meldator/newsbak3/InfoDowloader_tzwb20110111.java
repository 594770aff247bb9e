/*
 * Downloads one dated issue at three levels, always using utf-8. run splits the front page into
 * page links and passes each one to getCountList. getCountList fetches a page, saves its picture
 * and builds a News record for each article anchor. getCount hands a clone of that record to
 * CatchContent. Exceptions raised inside getCountList are caught there, so the page loop in run
 * continues. getCount catches only clone and IO failures; anything else ends the article loop for
 * that page through getCountList's catch.
 */
package com.meldator.newsbak3;

import com.meldator.NewsGetter.CatchContent;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.autoconfig.dto.myNode;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;

import java.io.IOException;
import java.util.ArrayList;

import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;

public class InfoDowloader_tzwb20110111 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	public void run() {
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate());
		try {
			System.out.println("###############正在下载的.." + url);
			String html = tools.getContent(url, ecoding);
			// Each node is split on the d.gif image tag and </a>; the closing tag is added back
			// before the text is parsed.
			ArrayList<myNode> mns = tools.getListOfSplit(html,
					"<img src=\"Images/d.gif\"/>", "</a>");

			for (myNode m : mns) {
				// Removing &nbsp; entities and appending </a> turns the node text into a complete
				// anchor that LinkTag can read.
				String nodelink = m.getText().replace("&nbsp;", "").trim();
				nodelink += "</a>";
				LinkTag lt = new LinkTag();
				lt.setText(nodelink);
				// The base URL lets getLink resolve a relative href against the front page.
				lt.getPage().setBaseUrl(url);
				// 获得版名替换符
				String banming = tools.getMiddleStr(nodelink, ">", "</a>")
						.replace("：", "(");
				// Page name example: "第01版：要闻" becomes "第01版(要闻", gets ")" appended, then has
				// every 第 removed and one put back in front, giving "第01版(要闻)".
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
			String pageImgUrl = tools
					.getMiddleStr(htmls,
							"id=\"dlTuPian\" cellspacing=\"0\" border=\"0\">",
							"<map name=\"wind\" id=\"wind\">");
			pageImgUrl = pageImgUrl.replace("<tr>", "").replace("<td>", "")
					.trim();
			ImageTag it = new ImageTag();
			it.setText(pageImgUrl);
			it.getPage().setBaseUrl(url);
			pageImgUrl = it.getAttribute("src");
			pageImgUrl = tools.getJueduiPath(pageImgUrl, url);

			ArrayList<myNode> mn = tools.getListOfSplit(htmls,
					"<img src='Images/arrow.gif'/>", "</a>");

			// **********下载版图片************
			String date = tools.getFileNameOfUrl(pageImgUrl).substring(0, 10);
			String feldor = dni.getNewspaperconfig().getImageLujingMoban();
			feldor = feldor.replace("{date}", date);
			// {pageNum} becomes the pinyin of the page name without parentheses, {webSite} is
			// emptied, and all spaces are removed.
			feldor = feldor
					.replace("{pageNum}", new hanzi2pinyin().toPinyin(banming
							.replace("(", "").replace(")", ""))).replace(
							"{webSite}", "").replace(" ", "").trim();
			// The folder and file name are joined with no separator, so the template has to end
			// with one for local to be a proper path.
			String local = feldor + tools.getFileNameOfUrl(pageImgUrl);
			tools.saveFile(pageImgUrl, feldor, tools
					.getFileNameOfUrl(pageImgUrl));

			System.out.println(feldor);

			for (myNode m : mn) {
				String xinwenLink = m.getText().replace("&nbsp;", "").trim();
				xinwenLink += "</a>";
				LinkTag lt = new LinkTag();
				lt.setText(xinwenLink);
				lt.getPage().setBaseUrl(url);
				// The id is trimmed with no null check; an anchor without an id throws and ends
				// the rest of this page's articles.
				String newsId = lt.getAttribute("id").trim();
				String newsTitle = lt.getAttribute("title");
				// The article address is built from the anchor's id, not from its href.
				String newsLink = "http://epaper.zmdnews.cn/rbPaperHandler.aspx?id="
						+ newsId;
				News news = new News();
				news.setPageNum(banming);
				news.setTitle(newsTitle);
				news.setWebSite(newsLink);
				news.setPageImageNet(pageImgUrl);
				news.setPageImageLocal(local.substring(2));
				news.setDate(date.replace("-", ".").trim());
				getCount(news);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getCount(News news1) {
		try {
			// CatchContent receives a clone rather than the object created in the caller's loop.
			News news = news1.clone();
			tools.getContent(news.getWebSite(), ecoding);
			CatchContent cc = new CatchContent(this);
			cc.textX = "</div><hr size=\"1\">";
			cc.textY = "</html>";
			cc.get(news, ecoding);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

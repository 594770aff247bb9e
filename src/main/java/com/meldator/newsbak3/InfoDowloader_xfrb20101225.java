/*
 * Handles a gb2312-encoded paper in two separate methods. run fills {linkdate} with the date
 * written using slashes, fetches the front page, keeps the part from the tpdh_text div onward, and
 * splits it into list items. getContent takes one News record and fetches its article. It collects
 * the author and body, downloads the body's images into a folder built from the date, page and
 * article file name, and saves the record through dis into the configured table.
 */
package com.meldator.newsbak3;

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

public class InfoDowloader_xfrb20101225 extends InterfaceOfInfoDowloader {
	private Tools tools = new Tools();

	public void run() {
		// Dashes become slashes for the URL, e.g. 2010-12-25 becomes 2010/12/25.
		String datedown = dni.getNewsDate().trim().replace("-", "/");
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", datedown);
		System.out.println(url);
		try {
			String htmls = tools.getContent(url, "gb2312");
			// Cutting from the tpdh_text div to </html> means the <li> split sees only that part
			// of the page.
			htmls = tools.getMiddleStr(htmls,
					"<div id=\"tpdh_text\">", "</html>");
			ArrayList<myNode> als = tools
					.getListOfSplit(htmls, "<li>", "</li>");

			for (int i = 0; i < als.size(); i++) {
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getContent(News news1) {
		try {
			News news = news1.clone();
			String html = tools.getContent(news.getWebSite(), "gb2312");
			// 获得文章作者
			String zuozhe = "";
			// The author lookup has its own catch, so a page without the author span does not stop
			// the article.
			try {
				zuozhe = tools
						.getMiddleStr(html,
								"<span class=\"author\">", "</span>")
						.replace("作者：", "");
			} catch (Exception e) {
				zuozhe = "";
			}
			// An exception from here on is reported by the last catch, and the article is not
			// saved.
			String text = tools
					.getMiddleStr(html, "<div class=\"content\">",
							"<div class=\"misc\">");
			NodeList imgList = tools.getImageTagList(text, news.getWebSite(),
					"gb2312");
			DeleteWaste dw = new DeleteWaste();
			hanzi2pinyin hp = new hanzi2pinyin();
			// The folder template takes the trimmed date, the pinyin of the page number, and the
			// article URL's file name.
			String folder = dni.getNewspaperconfig().getImageLujingMoban()
					.replace("{date}", news.getDate().trim());
			folder = folder.replace("{pageNum}", hp.toPinyin(news.getBanci())
					.trim());
			folder = folder.replace("{webSite}", tools
					.getFileNameOfUrl(news.getWebSite()).trim());
			int imgsum = 0;
			for (int i = 0; i < imgList.size(); i++) {
				ImageTag lt = (ImageTag) imgList.elementAt(i);
				System.out.println("下载图片:" + lt.getImageURL());
				// Each image has its own try, so a failed download is logged and skipped without
				// adding to imgsum, and the remaining images still download.
				try {
					tools.saveFile(lt.getImageURL(), folder, tools
							.getImgName(lt.getImageURL()));
					String localimg = folder + "/"
							+ tools.getImgName(lt.getImageURL()).trim();
					// The first two characters of the joined path are dropped before it is stored
					// and written into the text.
					localimg = localimg.substring(2);
					text = dw.ReplaceImageName(text, localimg);
					news.addImageLocal(localimg);
					news.addImageNet(lt.getImageURL());
					imgsum++;
				} catch (IOException e) {
					System.err.println("此图片下载失败：" + lt.getImageURL());
				}
			}
			// Only images that were saved successfully are counted, and the count is stored as a
			// string.
			news.setNewsImageNum(imgsum + "");
			// 把所有的单引号替换为双引号
			news.setNewsText(text.replace("'", "\""));
			// The record goes to the table named in the newspaper config, trimmed.
			dis.save(news, dni.getNewspaperconfig().getTableName().trim());
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			System.err.println("危险问题：找不到正文关键字和其他问题："
					+ news1.getWebSite());
			e.printStackTrace();
		}
	}
}

/*
 * Downloads one issue from the configured page URL, with the news date's slashes changed to
 * dashes. The index is split into one text block per page, running from "height=21>" to a
 * PADDING-RIGHT style. From each block, the page name and image are taken and the image is saved.
 * The links inside the block are then read into a single News, which a CatchContentRex fetches and
 * saves. Because each link overwrites the title and address, each page yields one saved News that
 * carries the last matched link.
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

/**
 * 法制时报网络版 2011-04-02日
 */
public class u6cd5u5236u65f6u62a5u7f51u7edcu724820110402 extends InterfaceOfInfoDowloader {

	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	@Override
	public void run() {

		// 获取系统时间
		Date date = new Date();
		dni.setFlag("downloading");
		// 开始时间
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate().replace("/", "-"));
		System.out.println("将要下载：" + url);

		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);

		// html stays null if the fetch throws, and that null is passed on to getByREX.
		String html = null;
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e1) {
			System.out.println("无法从这个网址获取任何内容：" + url);
		}

		// The "[^\\\\]+?" part matches any text without a backslash, including line breaks, up to
		// the nearest ending style.
		ArrayList<String> al = tools.getByREX(html, "height=21>[^\\\\]+?style=\"PADDING-RIGHT: 10px;");

		// 处理每一版
		for (int y = 0; y < al.size(); y++) {
			News news = new News();
			CatchContentRex cc = new CatchContentRex(this);
			// 获取版面标识
			String pageName1 = "<" + tools.getStrByREX(al.get(y), "height=21>[^\\\\]+?</font>");
			System.out.println("pageName1" + pageName1);
			String pageName2 = pageName1.replace("：", "(") + ")";
			String pageName = tools.Html2Text(pageName2).replace(" ", "").replace("\r\n", "");
			String pageImg = "";
			String fordel = "";

			// Any failure here, including a block with no image, is only logged; the page is still
			// processed, but it may be left without image fields.
			try {
				// 获取版面图片
				pageImg = tools.getStrByREX(al.get(y), "<IMG src=\"http://[^>]+>");
				pageImg = tools.getSrcFromImgtag(pageImg, url);
				fordel = getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}", getDni().getNewsDate().trim());
				fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());
				System.out.println("下载图片：" + pageImg);
				// 设置图片相关信息
				news.setPageImageNet(pageImg);
				news.setPageImageLocal(fordel.substring(2) + "/" + tools.getFileNameOfUrl(pageImg));
				// 设置版面信息
				news.setPageNum(pageName);
				System.out.println("diyiban" + pageName);
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
			} catch (Exception e) {
				System.err.println("版面图片下载失败.." + pageImg);
				System.err.println("该版不存在图片");
			}

			ArrayList<String> sl = new Tools().getByREX(al.get(y),
					"<\\s*a\\s*title='\\{[^<>]*pd_shuom[^<>]*\\}'[^\\\\]+?</a>");

			for (int z = 0; z < sl.size(); z++) {
				LinkTag lt = tools.getLinkTagFromLinkStr(sl.get(z), url);
				cc.textREX = " <td align=\"left\"[^\\\\]+?<\\s*td\\s*height[^>]+>";
				news.setPageNum(pageName);
				System.out.println("版面号码==" + news.getPageNum());
				news.setTitle(lt.getAttribute("linktxt").trim());
				news.setWebSite(lt.getLink());

			}
			news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
			// get and save run once per page, after the loop, even when no link matched. The index
			// page's encoding is used for the article.
			cc.get(news, ecoding);
			cc.save();
		}

		// 获取系统时间
		Date dateEnd = new Date();
		// 结束时间
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

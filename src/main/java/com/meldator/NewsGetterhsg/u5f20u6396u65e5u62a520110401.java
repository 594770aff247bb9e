/*
 * Downloads one day's edition of a paper. It builds the index URL from a template and the date,
 * detects the page encoding and fetches the page. For each page-name cell it saves that page's
 * image, then turns each article link in the matching section into a News record that
 * CatchContentRex fetches and saves. Status is marked "downloading" before and "downloaded" after,
 * each written through dns.udpate.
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

public class u5f20u6396u65e5u62a520110401 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";// 默认编码类型
	private Tools tools = new Tools();

	@Override
	public void run() {
		Date start = new Date();
		this.getDni().setFlag("downloading");
		this.getDni().setThreadStartTime(start.toLocaleString());
		dns.udpate(getDni());
		// 构造链接地址
		String url = getDni().getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", getDni().getNewsDate().replace("/", "-"));
		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		// The detected encoding replaces the utf-8 default and is used both for the index fetch
		// and for the article fetches.
		ecoding = de.getEcoding();
		getDni().setEcoding(ecoding);
		String html = null;

		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e1) {
			System.out.println("无法从这个网址获取任何内容：" + url);
		}
		// 获取到版名index（因为要查找索引）
		ArrayList<String> al = tools.getByREX(html,
				"<td width=\"70[^>]+>[^<>]+</td>");
		// 获取版面名称
		for (int y = 0; y < al.size(); y++) {
			String pageName = tools.Html2Text(al.get(y));
			System.out.println("版名=" + pageName);
			// 获取版面图片地址
			ArrayList<String> sl = new Tools().getByREX(html,
					"<\\s*IMG\\s*src=\"/Editor[^<>]+>");
			String pageImg = "";
			News news = new News();
			for (int z = 0; z < sl.size(); z++) {
				// Pairs images with page names by position. For y=2 the third image is taken; if
				// there are fewer images than names, pageImg stays empty.
				if (z == y) pageImg = sl.get(z);
			}
			pageImg = tools.getSrcFromImgtag(pageImg, url);
			// 下载版面图片
			String fordel = getDni().getNewspaperconfig()
					.getImageLujingMoban().replace("{date}",
							getDni().getNewsDate().trim());
			// Replaces the template segment with the pinyin of the page name with its parentheses
			// removed, giving one image folder per page.
			fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin()
					.toPinyin(pageName.replace("(", "").replace(")", "")).trim());
			System.out.println("下载图片：" + pageImg);
			try {
				tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
			} catch (IOException e) {
				System.err.println("版面图片下载失败.." + pageImg);
			}
			// Takes "v_" plus a single digit from the name cell; this is the id of the div that
			// holds that page's article list.
			String gjz = tools.getStrByREX(al.get(y), "v_\\d");
			String alhtml = tools.getStrByREX(html, "<div id=\"" + gjz
					+ "\" [^>]*>[^\\\\]+?<div class=\"clear\">");
			ArrayList<String> alu = tools.getByREX(alhtml,
					"<li>[^\\\\]+?</li>");
			String gy = "http://www.zyrb.com/";
			for (int i = 0; i < alu.size(); i++) {
				news = new News();
				String pageUrl = "";
				// The article path is the single-quoted text inside the list item, appended to the
				// fixed base in gy.
				String ul = tools
						.getStrByREX(alu.get(i), "\'[^<>]+\'")
						.replace("\'", "");
				pageUrl = gy + ul;
				String linkStr = alu.get(i).replace("<li>", "")
						.replace("</li>", "");
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, url);
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt").trim());
				news.setWebSite(pageUrl);
			CatchContentRex cc = new CatchContentRex(this);// 自动抓取正文的实现
			cc.textREX = "<div id=\"page_detail\">.+?<div id=\"page_tool\">";
			news.setPageImageNet(pageImg);
			// Drops the first two characters of the save path to form the stored local image path.
			news.setPageImageLocal(fordel.substring(2) + "/"
					+ tools.getFileNameOfUrl(pageImg));
			// Slashes and dashes in the date both become dots.
			news.setDate(getDni().getNewsDate().replace("-", ".").replace("/", ".").trim());

			// 保存到数据库
			cc.get(news, ecoding);
			cc.save();
			}
		}

		Date dateEnd = new Date();
		this.getDni().setThreadStopTime(dateEnd.toLocaleString());
		this.getDni().setFlag("downloaded");
		dns.udpate(getDni());
	}
}

/*
 * Downloads one day's edition of a second newspaper. Each page block on the front page carries
 * area links to its articles. For every area link the page image and the edition PDF are saved,
 * the shared News is filled in, and the article is fetched through a CatchContentRex. Author and
 * title are then cut from the article source before saving. The download record is marked
 * downloading at the start and downloaded at the end, and each change is persisted.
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

public class u7533u6c5fu670du52a1u5bfcu62a520110430 extends InterfaceOfInfoDowloader {
	// 申江服务导报
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	@Override
	public void run() {
		Date date = new Date();
		this.dni.setFlag("downloading");
		this.dni.setThreadStartTime(date.toLocaleString());
		this.dns.udpate(dni);
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}",
				dni.getNewsDate().replace("-", "").replace("/", ""));
		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding = de.getEcoding();
		dni.setEcoding(ecoding);
		String html = null;
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e1) {
			System.out.println("无法从这个网址获取任何内容：" + url);
			// Unlike the other downloaders, a failed front-page fetch ends the run here, leaving
			// the record marked downloading.
			return;
		}

		// Each match runs from a "mulu" class div to the end of its table row and is treated as
		// one page.
		ArrayList<String> al = tools.getByREX(html,
				"<div [^>]+class=\"mulu\">.+?</tr>");
		for (int y = 0; y < al.size(); y++) { // 遍历版面
			String pageName = tools.getStrByREX(al.get(y),
					"<\\s*div[^>]+>[^+>]+<\\s*/div\\s*>");
			// The full-width colon becomes "(" and all whitespace is removed, so 01版：要闻 becomes
			// 第01版(要闻).
			pageName = "第"
					+ tools.Html2Text(pageName).replace("：", "(")
							.replaceAll("\\s", "").replace(" ", "") + ")";
			System.out.println("版次===" + pageName);
			// One extractor and one News object serve every area link of the page; each pass
			// overwrites their fields before fetching.
			CatchContentRex cc = new CatchContentRex(this);
			News news = new News();
			ArrayList<String> alu = tools.getByREX(al.get(y),
					"<\\s*area.+?>");
			for (int i = 0; i < alu.size(); i++) {
				// Every "area" substring is rewritten to "a", so an area tag parses as an anchor
				// with the same href.
				String alt = alu.get(i).replace("area", "a");
				LinkTag lt = tools.getLinkTagFromLinkStr(alt, url); // 文章链接地址

				news.setWebSite(lt.getLink());
				cc.textREX = "<\\s*!-{1,}content-{1,}>.+?<\\s*!-{1,}/\\s*content-{1,}>";// 寻找正文
				// The image is taken from the page block's areaEl div, keeping the last match; it
				// depends only on the page, yet it is re-saved for every article.
				ArrayList<String> sl = new Tools().getByREX(al.get(y),
						"<\\s*div[^+>]+areaEl[^>]+>");
				String pageImg = "";
				for (int z = 0; z < sl.size(); z++) {
					pageImg = sl.get(z); // 版面图片
				}
				pageImg = tools.getSrcFromImgtag(pageImg, url);
				String fordel = this
						.getDni()
						.getNewspaperconfig()
						.getImageLujingMoban()
						.replace("{date}", this.getDni().getNewsDate().trim());
				fordel = fordel.replace("{pageNum}/{webSite}",
						new hanzi2pinyin().toPinyin(
								pageName.replace("(", "").replace(")", ""))
								.trim()); // 图片存储文件夹

				System.out.println("下载图片：" + pageImg);
				try {
					tools.saveFile(pageImg, fordel, tools
							.getFileNameOfUrl(pageImg));
				} catch (IOException e) {
					System.err.println("版面图片下载失败.." + pageImg);
				}
				// The PDF link is searched in the whole front page, so the first .pdf anchor there
				// is used for every page.
				String pagepdf = new Tools().getStrByREX(html,
						"<\\s*a[^>]+\\.pdf[^>]+>"); // pdf超链接
				LinkTag pdflt = tools.getLinkTagFromLinkStr(pagepdf, url);
				String pdfurl = pdflt.getLink(); // pdf的url
				String pdffordel = fordel.replace("/imagepage/", "/bzpdf/");

				System.out.println("下载pdf：" + pagepdf);
				try {
					tools.saveFile(pdfurl, pdffordel,
							tools.getFileNameOfUrl(pdfurl));
				} catch (IOException e) {
					System.err.println("pdf下载失败.." + pdfurl);
				}
				news.setPageNum(pageName);
				news.setPageImageNet(pageImg);
				news.setPageImageLocal(fordel.substring(2)
						+ "/"
						+ tools.getFileNameOfUrl(pageImg));
				news.setUrlOfPdf(pdfurl);
				news.setPagePdfLocal(pdffordel.substring(2) + "/"
						+ tools.getFileNameOfUrl(pdfurl));
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim()); //发稿日期
				cc.getContent(news, ecoding);
				String hs = cc.htmlSource;
				// get2 runs before author and title are set, and those values go onto cc.news just
				// before save.
				cc.get2();
				// The author is the text between the title end marker and the centered font tag;
				// ">" is appended so the cut tag is closed before conversion to text.
				String zuoz = tools.getStrByREX(hs,
						"<!--/title-->.*?<div align=\"center\"><font") + ">";
				zuoz = tools.Html2Text(zuoz);
				zuoz = zuoz.replaceAll("\\s", "");
				cc.news.setAuthor(zuoz);
				System.out.println("作者===" + zuoz);
				String zbt = tools.Html2Text(tools.getStrByREX(hs,
						"<!--title-->.+?<!--/title-->"));
				cc.news.setTitle(zbt);
				cc.save();
			}
		}
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		this.dns.udpate(dni);
	}

}

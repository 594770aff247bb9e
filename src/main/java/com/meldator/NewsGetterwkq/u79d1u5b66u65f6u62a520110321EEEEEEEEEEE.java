/*
 * Downloads one date's edition of a paper. It marks the shared `dni` task record as downloading
 * and reads that date's index page as UTF-8. Regexes then pull the edition date and one HTML block
 * per page from the index. For each page block it saves the first PDF link to a local folder.
 * Every article link in the block becomes a `News`, which a regex-configured `CatchContentRex`
 * fills and saves. At the end the same record is marked downloaded.
 */
package com.meldator.NewsGetterwkq;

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
 * 获取科学时报
 * 
 */
public class u79d1u5b66u65f6u62a520110321EEEEEEEEEEE extends
		InterfaceOfInfoDowloader {
	private String ecoding = "gb2312";

	private Tools tools = new Tools();

	@Override
	public void run() {
		Date date = new Date();
		// 开始改变数据库状态,及记录开始时间
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		// 获取该日期的相应版面内容
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate());
		System.out.println("将要下载：" + url);

		// 检测编码方式
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding = "utf-8";
		dni.setEcoding(ecoding);

		// 进入该日期版目录
		String html = "";
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("获取不到网址内容_______________" + url);
			return;
		}

//		 读取时间
		String currenTime = "";
		// Tolerates spaces around the hyphens; they are stripped, then the value is reformatted
		// from yyyy-MM-dd to yyyy.MM.dd so it matches the dot form stored on each `News`.
		currenTime = tools.getStrByREX(html, "\\d{4}\\s*-\\s*\\d+\\s*-\\s*\\d+");
		currenTime=currenTime.replaceAll("\\s*", "");
		currenTime = tools.DateFormat(currenTime, "yyyy-MM-dd", "yyyy.MM.dd");
		System.out.println("时间  "+currenTime);

//		 读取版次
		ArrayList<String> als = tools
				.getByREX(
						html,
						"<\\s*td[^<>]+align[^<>]+valign[^<>]+bgcolor[^<>]+class[^<>]+style[^<>]+onclick[^<>]+>.+?<\\s*/\\s*div\\s*>\\s*<\\s*/\\s*td\\s*>\\s*<\\s*/\\s*tr\\s*>");
		for (int i = 0; i < als.size(); i++) {
			String banmingzi=tools.getStrByREX(als.get(i), "<td[^<>]+align[^<>]+valign[^<>]+bgcolor[^<>]+class[^<>]+style[^<>]+onclick[^<>]+>[^<>]+</td>");
			banmingzi = banmingzi.replaceAll("<[^<>]+>", "").trim();
			System.out.println("版次===="+banmingzi);
			// Only the first whitespace run is replaced, so a cell text of "A1 News" becomes
			// "第A1版(News)".
			banmingzi = "第"
					+ banmingzi.replaceFirst("\\s+", "版(") + ")";

			String quyu = als.get(i);
			String pageName = banmingzi;
			String pageHtml = quyu;
			String pagepdf="";
//			获取版面pdf（只取第一个链接）
			ArrayList<String> pdfl = new Tools()
					.getByREX(
							pageHtml,
							"<\\s*a[^<>]+\\.pdf[^<>]+>[^<>]+<\\s*/\\s*a\\s*>");
			int z=0;
			// Only the first PDF link is used; if the block has none, `pagepdf` stays empty.
			if(z<pdfl.size()){
				LinkTag pdflintag = tools.getLinkTagFromLinkStr(pdfl.get(z), url);
				pagepdf=pdflintag.getLink();
			}
			String pdffordel=getDni().getNewspaperconfig()
					.getImageLujingMoban().replace("{date}",
							getDni().getNewsDate().trim());
				// The page name, minus its parentheses, is turned into pinyin to give each page
				// its own folder, and "/imagepage/" is swapped for "/bzpdf/" so PDFs land apart
				// from page images.
				pdffordel = pdffordel.replace("{pageNum}/{webSite}",
						new hanzi2pinyin().toPinyin(pageName.replace("(",
								"").replace(")", "")).trim());
				pdffordel=pdffordel.replace("/imagepage/", "/bzpdf/");
				System.out.println("下载pdf："+pagepdf);
				try {
					tools.saveFile(pagepdf, pdffordel,
					tools.getFileNameOfUrl(pagepdf));
				} catch (IOException e) {
					System.err.println("pdf下载失败________" + pagepdf);
				}
			ArrayList<String> alss = tools
					.getByREX(
							pageHtml,
							"<\\s*a[^<>]+sbhtmlnews[^<>]+>[^<>]+<\\s*/\\s*a\\s*>");
			// 获取文章内容
			CatchContentRex ccr = new CatchContentRex(this);
			// These regexes locate body text, author and two subtitle lines in each article page;
			// they are set once per page and reused for every article in the loop.
			ccr.textREX="<\\s*td[^<>]+align[^<>]+valign[^<>]+class[^<>]+style[^<>]+color[^<>]+font-family[^<>]+>[^>]+>[^>]+>[^>]+>[^>]+>[^<>]+<\\s*/\\s*table\\s*>.+?<\\s*td\\s*align=\"*right\"*\\s*valign\\s*=\\s*\"*middle\"*\\s*>";
			ccr.zuozheREX="作者[^>]*来源";
			ccr.xiaobiaoti1REX="<\\s*td[^<>]+line-height:30px[^<>]+>[^\\\\]+?<\\s*/td\\s*>";
			ccr.xiaobiaoti2REX="<\\s*td[^<>]+line-height:20px[^<>]+>[^\\\\]+?<\\s*/td\\s*>";
			
			for (int j = 0; j < alss.size(); j++) {
				String linkStr = alss.get(j);
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr,
						url);
				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt"));
				news.setWebSite(ltp.getLink());
				news.setUrlOfPdf(pagepdf);
				// The first two characters of the folder path are dropped before the stored local
				// path is built.
				news.setPagePdfLocal(pdffordel.substring(2) + "/"
						+ tools.getFileNameOfUrl(pagepdf));
				news.setDate(currenTime);
				String Currentecoding = "";
				// Encoding is detected per article, separately from the UTF-8 forced on the index
				// page.
				DetectEcoding Currentde = new DetectEcoding();
				Currentde.setUrl(news.getWebSite());
				Currentecoding = Currentde.getEcoding();

				ccr.get(news, Currentecoding);
				// `zuozheREX` captures text from "作者" through "来源", so both markers are removed to
				// leave only the name before saving.
				String zuozhe=ccr.news.getAuthor().replace("来源", "").replace("作者：", "");
				ccr.news.setAuthor(zuozhe);
				ccr.save();
			}
		}
		Date dateEnd = new Date();
		// Reached even when pages had failed downloads, so the task is marked downloaded in either
		// case.
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

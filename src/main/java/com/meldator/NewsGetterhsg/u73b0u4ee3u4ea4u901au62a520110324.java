/*
 * Downloads one day's edition for the task in dni from an index page whose banci span blocks each
 * name a page and link to it. Encoding is detected once for the index and reused for every page
 * and article. For each block it builds a page name and saves the page image and PDF, without
 * checking whether either was found. Each LI link then becomes a News record whose body and author
 * CatchContentRex fills in. The title is widened with the h2 subtitles from the article body.
 * Status and times are written through dns at the start and the end.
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

public class u73b0u4ee3u4ea4u901au62a520110324 extends InterfaceOfInfoDowloader {

	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	@Override
	public void run() {

		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		// The date loses its '-' and '/' separators, so YYYY-MM-DD fills {linkdate} as YYYYMMDD.
		String url = dni
				.getNewspaperconfig()
				.getPageUrlfront()
				.replace("{linkdate}",
						dni.getNewsDate().replace("-", "").replace("/",
								""));

		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding = de.getEcoding();

		dni.setEcoding(ecoding);

		// If the fetch fails, html stays null and run carries on to the regex below.
		String html = null;
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.out.println("无法从这个网址获取任何内容：" + url);
		}

		// <SPAN class="banci-3">➷版 七 尚 书 日 记</SPAN>
		// <SPAN class="banci-3">[B13]:</SPAN> <span><a
		// href="yhcbsrb20110324B13.htm">读书</A>、<A
		// href="yhcbsrb20110324B13.htm">广告</A> </span>
		ArrayList<String> al = tools
				.getByREX(html,
						"<\\s*span[^>]+banci-.+?<\\s*/a\\s*>.+?<\\s*/a\\s*>");

		for (int y = 0; y < al.size(); y++) {

			// The ']:' after the page code becomes '版(' and a closing ')' is appended, so the
			// titles that follow end up inside the parentheses. Html2Text then yields the text,
			// with spaces and CRLF removed.
			String pageName1 = "第" + al.get(y).replace("]:", "版(") + ")";

			String pageName = tools.Html2Text(pageName1).replace(" ", "")
					.replace("\r\n", "");

			// 把alu标签简化成那个a签开头结尾的标签
			// <a href="yhcbsrb20110520A01.htm">A</a>
			String alu = tools.getStrByREX(al.get(y), "<\\s*a\\s*.+?<\\s*/a\\s*>");
			// The page link uses the index URL as its base.
			LinkTag lt = tools.getLinkTagFromLinkStr(alu, url);

			String pageUrl = lt.getLink();

			String pageHtml = "";

			try {
				pageHtml = tools.getContent(pageUrl, ecoding);
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println("无法从这个网址获取任何内容：" + pageUrl);
			}

			// 版面图片
			// <IMG name=pagePicMap id=pagePicMap src="yhcbsrb20110502/images/A09m.jpg" useMap=#pagePicMap
			ArrayList<String> sl = new Tools().getByREX(pageHtml,
					"<\\s*img[^<>]+((#pagePicMap)|(#PageMap))[^<>]*>");
			String pageImg = "";
			// Each match overwrites pageImg, so the last pagePicMap or PageMap img wins. With no
			// match, an empty string goes to getSrcFromImgtag.
			for (int z = 0; z < sl.size(); z++) {
				pageImg = sl.get(z);
			}
			pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);

			// 存储地址
			String fordel = getDni().getNewspaperconfig()
					.getImageLujingMoban().replace("{date}",
							getDni().getNewsDate().trim());
			fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin()
					.toPinyin(pageName.replace("(", "").replace(")", "")).trim());

			System.out.println("下载图片：" + pageImg);
			try {
				tools.saveFile(pageImg, fordel, tools
						.getFileNameOfUrl(pageImg));
			} catch (IOException e) {
				System.err.println("版面图片下载失败.." + pageImg);
			}

			// 下载pdf
			// <P><A id=pdf href="yhcbsrb20110520/A10m.pdf"
			// target=_blank><<PDF下载阅读>></A></P>
			String pagepdf = new Tools().getStrByREX(pageHtml,
					"<\\s*a\\s*[^<>]+pdf\\s*\"\\s*[^<>]+>[^\\\\]+</a>");
			// The PDF link is resolved with the index URL as its base, not pageUrl.
			LinkTag pdflt = tools.getLinkTagFromLinkStr(pagepdf, url);
			String pdfurl = pdflt.getLink();

			String pdffordel = fordel.replace("/imagepage/", "/bzpdf/");

			System.out.println("下载pdf：" + pdflt);
			try {
				tools.saveFile(pdfurl, pdffordel, tools
						.getFileNameOfUrl(pdfurl));
			} catch (IOException e) {
				System.err.println("pdf下载失败.." + pdfurl);
			}

			// html正文url
			// 把多余的html标签去掉，变成简单的a 标签地址
			// <LI><A id=btemp_25 
			//   href="yhcbsrb20110502/A09/201105/t20110502_3646.htm" 
			//   target=_blank>羽编故事：爱的羽书</A></LI>
			ArrayList<String> alss = tools
					.getByREX(pageHtml,
							"LI><A[^<>]+>[^<>]+</a>");

			// The body runs from the xiangxi marker to the benbannews marker. The author match is
			// 作者 followed by everything up to the next '>'.
			CatchContentRex cc = new CatchContentRex(this);
			// 获取正文
			cc.textREX = "<[^<>]+xiangxi\\s*>.+?<[^<>]+benbannews\\s*>";

			// 获取作者
			cc.zuozheREX = "作者[^>]+>";
			for (int j = 0; j < alss.size(); j++) {
				// Dropping 'LI>' leaves a bare a tag for getLinkTagFromLinkStr.
				String linkStr = alss.get(j).replace("LI>", "");

				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, url);

				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt").trim());
				news.setWebSite(ltp.getLink());

				news.setPageImageNet(pageImg);
				news.setPageImageLocal(fordel.substring(2) + "/"
						+ tools.getFileNameOfUrl(pageImg));

				news.setUrlOfPdf(pdfurl);
				news.setPagePdfLocal(pdffordel.substring(2) + "/"
						+ tools.getFileNameOfUrl(pdfurl));

				news.setDate(dni.getNewsDate().replace("-", ".").replace("/",
						".").trim());

				cc.getContent(news, ecoding);
				String htmlsString = cc.htmlSource;
				// An empty source ends run at once, skipping the remaining articles and pages and
				// the status update at the end.
				if (htmlsString == null || htmlsString.trim().equals("")) {
					return;
				}

				// Img tags containing '**' are removed from the source. htmlsString is then
				// refreshed so the subtitle search sees the cleaned text.
				cc.htmlSource = cc.htmlSource.replaceAll(
						"(?i)<img[^<>]+\\*\\*[^<>]+>", "");

				htmlsString = cc.htmlSource;
				cc.get2();

				// 正文中的小标题：
				// <H2 style="MARGIN-TOP: 1.2em" align=center> 
				//   <FONT color=#ff0000>PM<SUP>2.5</SUP>成为权威的空气质量新指标</FONT> </H2>
				// <H2 style="FONT-SIZE: 1.5em" align=center> 
				//   <FONT color=#33aa22>3月22日全球污水日</FONT> </H2>
				String zhengbiaoti1 = "";
				String zhengbiaoti2 = "";
				String zhengbiaotiString = ltp.getAttribute("linktxt").trim();
				ArrayList<String> xiaobiaoti = tools.getByREX(htmlsString,
						"<\\s*h2\\s*style.+?<\\s*/h2\\s*>");
				// The first h2 becomes the lead subtitle, and each later one overwrites the
				// trailing subtitle. So h2s A, B and C around link title T give 'A   T   C'.
				// Whitespace runs collapse to three spaces, and a missing subtitle leaves only
				// trimmed ends, e.g. 'T   C'.
				for (int i = 0; i < xiaobiaoti.size(); i++) {
					if (i == 0)
						zhengbiaoti1 = tools.Html2Text(xiaobiaoti.get(i));
					else
						zhengbiaoti2 = tools.Html2Text(xiaobiaoti.get(i));
				}
				zhengbiaotiString = (zhengbiaoti1 + "   " + zhengbiaotiString
						+ "   " + zhengbiaoti2).replaceAll("\\s+", "   ").trim();
				System.out.println("完整篇名=" + zhengbiaotiString);
				cc.news.setTitle(zhengbiaotiString);
				// The '作者：' label is stripped from the author that CatchContentRex extracted.
				String zuozhe = cc.news.getAuthor().replace("作者：", "");
				cc.news.setAuthor(zuozhe);

				// cc.get runs only after the title and author have been rewritten, and save comes
				// last.
				cc.get(news, ecoding);
				cc.save();

			}

		}
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
		
	}

}

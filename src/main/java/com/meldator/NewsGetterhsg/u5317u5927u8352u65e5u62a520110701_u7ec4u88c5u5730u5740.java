/*
 * Downloads one newspaper issue and stores its articles. It marks the inherited download node as
 * downloading, fetches the issue's front page, and follows each submit-style anchor first to a
 * page frame and then to the page that holds the image map. For every map area it points one
 * shared News and CatchContentRex at the article link, fetches the article, downloads its images,
 * extracts a title and saves the result. The node's flag and stop time are updated only after all
 * pages have been walked.
 */
package com.meldator.NewsGetterhsg;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class u5317u5927u8352u65e5u62a520110701_u7ec4u88c5u5730u5740 extends InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	public void run() {
		// 在启动该线程后将其状态修改为“正在下载”
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// The issue date fills {linkdate} with its slashes turned into dashes, so YYYY/MM/DD
		// becomes YYYY-MM-DD.
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate().replace("/", "-"));
System.out.println("将要下载："+url);
		Document docs = null;
		try {
			docs = Jsoup.parse(tools.getContent(url, ecoding));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 获取所有a元素
		Elements als = docs.getElementsByTag("a");
		for (int i = 0; i < als.size(); i++) {
			// Only anchors whose markup calls F_submit lead to pages; every other link is skipped
			// by the check below.
			Element al = als.get(i);
			// 构建版面url
			if (!(al.outerHtml().contains("javascript:F_submit")))
				continue;
			String pageName = al.text();
			String href = al.attr("href");
			// The digits before the first comma in href become the page id. After those digits are
			// removed, the first remaining run of digits is taken as the date for the frame
			// address.
			String banc = tools.getStrByREX(href, "\\d+?,").replace(",", "");
			String rq = tools.getStrByREX(href.replace(banc, ""), "\\d+");
			String urls = "http://www.chinabdh.com/bdhrb/mainleft.aspx?cid="
					+ banc + "&date=" + rq;

			// 下载版面
			Document doc = null;
			try {
				doc = Jsoup.parse(tools.getContent(urls, ecoding));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			News news = new News();
			CatchContentRex ccr = new CatchContentRex(this);
			news.setPageNum(pageName);

			// The frame address sits in an iframe's src. Renaming the tag to a lets
			// getSrcFromImgtag read it, with urls as the base.
			String ifr = tools.getStrByREX(doc.outerHtml(),
					"<iframe[^>]+></iframe>");
			ifr = ifr.replace("iframe", "a");
			String lt = tools.getSrcFromImgtag(ifr, urls);
System.out.println("新闻热区连接的版面路径:"+lt);
			// 下载新闻热区所在的版面页
			try {
				doc = Jsoup.parse(tools.getContent(lt, ecoding));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The page image is the img tag that references #Map, the map whose area tags are
			// walked below.
			String bmimg = tools.getStrByREX(doc.outerHtml(),
					"<img[^>]+#Map[^>]+>");
			bmimg = tools.getSrcFromImgtag(bmimg, lt);

			CatchImg(news, bmimg);

			// 获得area标签
			Elements alss = doc.getElementsByTag("area");
			for (int z = 0; z < alss.size(); z++) {
				// The same News and ccr serve every area on this page, so a value set for one
				// article, such as the page image, carries into the next unless it is overwritten.
				ccr.textREX = "((<br />\\s*<p>)|(<p>&nbsp;)|(<p[^>]+text-align: center[^>]*>[^>]*<img)|(<div[^>]+text-indent: 21[^>]*>)).+?</td>";
				ccr.zuozheREX = "<p[^>]+text-align: center[^>]*>[^>]+?</p>";

				// 链接
				Element link = alss.get(z);
				// The area's href is renamed to an img src so that the same helper can read it
				// against lt.
				String zwurl = link.outerHtml().replace("area", "img")
						.replace("href", "src");
				zwurl = tools.getSrcFromImgtag(zwurl, lt);
System.out.println("新闻web连接:"+zwurl);
				news.setWebSite(zwurl);

				news.setDate(dni.getNewsDate().replace("-", ".")
						.replace("/", ".").trim());
				// 获得新闻内容
				ccr.getContent(news, ecoding);
				// htmlSource is read only after getContent has filled it for this article.
				String htmlsource = ccr.htmlSource;
				// 下载图片
				ccr.get2();

				// 从页面源码中提取标题
				String title = tools.getStrByREX(htmlsource,
						"<span[^>]+STYLE24[^>]*>.+?</span>").replace("<br />",
						"   ");
				title = tools.Html2Text(title);

				ccr.news.setTitle(title);

				ccr.save();

			}

		}

		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

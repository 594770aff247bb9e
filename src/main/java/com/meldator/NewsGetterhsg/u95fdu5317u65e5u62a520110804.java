/*
 * Downloads one day's edition of a newspaper and saves its page images and articles. The
 * configured front-page URL gets the date filled in, and its encoding is detected. Only the
 * anchors between the page-list marker comments are treated as pages. For each page it saves the
 * page image into a pinyin-named folder, then fetches each article through one CatchContentRex,
 * fixes the title and author, and saves it. The shared dni record is set to "downloading" at the
 * start and "downloaded" at the end, but an early return skips the final update.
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
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class u95fdu5317u65e5u62a520110804 extends InterfaceOfInfoDowloader{
    private String ecoding = "utf-8"; // 字符编码
	private Tools tools = new Tools();
	public String dataString = "";
	@Override
	public void run() {
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		
		dataString = dni.getNewsDate();// 获取当前日期
		// 获取每日的链接地址
		String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dataString);
		System.out.println("将要下载："+url);
		// 自动识别网页编码格式
		DetectEcoding de = new DetectEcoding();
		// This replaces the default field value for the front page only; each page and article URL
		// runs its own encoding detection later.
		ecoding = de.getEcoding(url);
		dni.setEcoding(ecoding);
		// 从连接中获取每日的内容
		String html = "";
		try {
			html = tools.getContent(url,ecoding);
		} catch (IOException e2) {
			System.err.println("获取不到网址内容_______________" + url);
			// Returning here leaves the status flag at "downloading", because the end-of-run
			// update is never reached.
			return;
		}
		// 切割出跟版名相关的部分,html
		String htmls = tools.getStrByREX(html, "<!-- 显示版面列表 -->.+?<!-- 结束版面列表 -->");
		
        Elements als = Jsoup.parse(htmls).getElementsByTag("a");
        for(int i = 0;i<als.size();i ++){
            Element el = als.get(i);
            // The anchor's plain text is used both as the News page number and, in pinyin, as the
            // image folder name.
            String pageName = tools.Html2Text(el.outerHtml());
            // 获取每版标题和链接字符串
            System.out.println("##############"+el.outerHtml());
            String pageImg = ""; // 版面图片地址
            String fordel = ""; // 最终存储路径

            // 跟据 版名 ，获取某一个版的页面url
            
            String pageUrl=tools.getLinkTagFromLinkStr(el.outerHtml(), url).getLink();
            // 获取每版的网页内容
            String pageHtml = "";
            try {
                pageHtml = tools.getContent(pageUrl,de.getEcoding(pageUrl));
            } catch (IOException e1) {
                System.err.println("获取不到网址内容二二二二二二二" + pageUrl);
                continue;
            }
            pageImg = tools.getStrByREX(pageHtml, "<img[^>]+#PagePicMap[^>]*>");
            // 准备图片存放在本地的地址
            fordel = getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}", getDni().getNewsDate().trim());
            // 版名转为拼音作为目录名
            fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());
            if (pageImg != null && !pageImg.trim().equals("")) {
                pageImg = tools.getSrcFromImgtag(pageImg, pageUrl);
                System.out.println("下载--->版面图片："+pageImg);
                try {
                    tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg)); // 下载版面图片
                } catch (IOException e) {
                    System.err.println("获取版面图片下载失败________" + pageImg);
                }
            }

            // 取文章链接地址
            ArrayList<String> contentAL = tools.getByREX(pageHtml, "<a[^>]+jryw[^>]*>[^>]+?</a>");
            CatchContentRex ccr = new CatchContentRex(this);// 去正文用的规定
            ccr.textREX = "<[^>]+enpcontent[^>]+>.+?<[^>]+/enpcontent[^>]+>";
            ccr.zuozheREX = "作者.+?</font>";
            // The bound is size-1, so the last match is skipped; with zero or one match, no
            // article is processed.
            for (int j = 0; j < (contentAL.size() - 1); j++) {// -1，去掉最后一条
                String linkStr = contentAL.get(j);
                LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, pageUrl); // 文章链接

                News news = new News();
                news.setPageNum(pageName);
                news.setWebSite(ltp.getLink());
                if (pageImg != null && !pageImg.trim().equals("")) {
                    news.setPageImageNet(pageImg); 
                    // 设置版面图片路径
                    news.setPageImageLocal(fordel.substring(2) + "/" + tools.getFileNameOfUrl(pageImg));
                }
                // Dashes and slashes become dots, so "x-y/z" is stored as "x.y.z".
                news.setDate(dni.getNewsDate().replace("-", ".").replace("/",".").trim());
                
                // getContent fills ccr.news and ccr.htmlSource, which the following lines read
                // back.
                ccr.getContent(news,de.getEcoding( ltp.getLink()));
                
                
                String zuiZhongYeMianSource = ccr.htmlSource;
                // 取完整标题，即角标和小标题
                String zhengbiaoti1 = "";
                String zhengbiaoti2 = "";
                String zhengbiaotiString = ltp.getAttribute("linktxt");
                // An empty article source ends the whole run, so the remaining articles and pages
                // are abandoned and no "downloaded" status is written.
                if (zuiZhongYeMianSource == null || zuiZhongYeMianSource.trim().equals("")) {
                    // 如果访问不到正文连接，终止本次下载业务
                    return;
                }
                ccr.get2();
                // 去网页的小标题地址
                ArrayList<String> xiaobiaoti = tools.getByREX(zuiZhongYeMianSource, "<FONT[^>]+BROWN[^>]+3[^>]*>[^\\\\]+?</FONT>");
                // The first FONT match becomes the leading part of the title, and each later match
                // overwrites the trailing part. With three matches, match 0 leads, match 2 trails,
                // and match 1 is lost.
                for (int c = 0; c < xiaobiaoti.size(); c++) {
                    if (c == 0) {
                        zhengbiaoti1 = tools.Html2Text(xiaobiaoti.get(c));
                    } else {
                        zhengbiaoti2 = tools.Html2Text(xiaobiaoti.get(c));
                    }
                }
                // Runs of whitespace collapse to three spaces, and trim removes the separators
                // left by empty subtitles. For example, "" + "   T   " + "" becomes "T".
                zhengbiaotiString = (zhengbiaoti1 + "   " + zhengbiaotiString + "   " + zhengbiaoti2).replaceAll("\\s+", "   ").trim();
                System.out.println("完整篇名=" + zhengbiaotiString);
                ccr.news.setTitle(zhengbiaotiString);
                // 去掉作者中可能的对作者的标记
                String zuozhe = ccr.news.getAuthor().replace("作者：", "").replace("作者:", "");
                ccr.news.setAuthor(zuozhe);
                // save runs only after the title and author on ccr.news have been corrected.
                ccr.save();
            }

        }
        Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
}

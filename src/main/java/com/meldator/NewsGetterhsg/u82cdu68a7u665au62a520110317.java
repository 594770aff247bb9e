/*
 * Downloads one day's edition of a second newspaper layout: the date fills the front-page URL, the
 * encoding is detected, and the page links in the navigation are followed one by one. Each page's
 * image is saved under a folder named from the pinyin of the page name, and each article link
 * becomes a News record that CatchContentRex fetches, parses and saves using the title, subtitle,
 * body and author patterns set here. Status goes onto dni and through dns.udpate before
 * downloading starts and again after the last page.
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

public class u82cdu68a7u665au62a520110317 extends InterfaceOfInfoDowloader {

    private String ecoding = "utf-8";
    private Tools tools = new Tools();

    @Override
    public void run() {
        Date date = new Date();
        dni.setFlag("downloading");
        dni.setThreadStartTime(date.toLocaleString());
        dns.udpate(dni);

        // Dashes in the news date become slashes, so "yyyy-mm-dd" fills {linkdate} as
        // "yyyy/mm/dd".
        String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate().replace("-", "/"));
        System.out.println("将要下载：" + url);
        DetectEcoding de = new DetectEcoding();
        de.setUrl(url);
        this.ecoding = de.getEcoding();
        dni.setEcoding(ecoding);
        String html = "";

        try {
            html = this.tools.getContent(url, this.ecoding);
        } catch (IOException e) {

            System.err.println("获取不到网址内容_______________" + url);
            return;
        }

        // Only anchors with target="_top" are taken as page links.
        ArrayList<String> als = tools.getByREX(html, "<\\s*a\\s*href[^<>]+target=\\\"_top\\\"[^<>]*>[^<>]+<\\/a>");
        for (int i = 0; i < als.size(); i++) {

            LinkTag lt = this.tools.getLinkTagFromLinkStr(als.get(i), url);
            // The link text becomes the page name, e.g. "第1版：News" gives "第1版(News)", the form the
            // folder name below is built from.
            String pageName = lt.getAttribute("linktxt").replaceAll("&nbsp;", "").replaceAll("：", "(") + ")";
            String pageUrl = lt.getLink();
            String pageHtml = "";

            try {
                pageHtml = this.tools.getContent(pageUrl, this.ecoding);
            } catch (IOException e) {
                System.err.println("获取不到网址内容二二二二二二二" + pageUrl);
                continue;
            }

            String pageImg = "";
            ArrayList<String> sl = new Tools().getByREX(pageHtml, "<\\s*img\\s*[^<>]+PagePicMap[^<>]*>");
            // The last img tag with PagePicMap wins; with no match the source is taken from an
            // empty tag.
            for (int z = 0; z < sl.size(); z++) {
                pageImg = sl.get(z);
            }

            pageImg = this.tools.getSrcFromImgtag(pageImg, pageUrl);
            String fordel = this.getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}", this.getDni().getNewsDate().trim());
            fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());
            System.out.println("下载图片：" + pageImg);

            try {
                this.tools.saveFile(pageImg, fordel, this.tools.getFileNameOfUrl(pageImg));
            } catch (IOException e) {
                System.err.println("版面图片下载失败________" + pageImg);
            }

            // Article links are anchors wrapping a div that holds the title text.
            ArrayList<String> alss = tools.getByREX(pageHtml, "<\\s*a[^<>]+>[^<>]*<\\s*div[^<>]+>[^<>]+<\\/div>\\s*<\\/a>");
            CatchContentRex ccr = new CatchContentRex(this);
            ccr.xiaobiaoti1REX = "<h5 class=\"yinti_title\">.+?</h5>";
            ccr.xiaobiaoti2REX = "<h3 class=\"subtitle\">.+?</h3>";
            ccr.textREX = "<td width=\"580\" align=\"center\">.+?<!--内容结束-->";
            ccr.zuozheREX = "作者：.+?来源";

            for (int j = 0; j < alss.size(); j++) {

                String linkStr = alss.get(j);
                // Article links are resolved against the page URL, since they appear on the page
                // rather than the front page.
                LinkTag ltp = this.tools.getLinkTagFromLinkStr(linkStr, pageUrl);
                News news = new News();
                news.setPageNum(pageName);
                news.setTitle(ltp.getAttribute("linktxt"));
                news.setWebSite(ltp.getLink());
                news.setPageImageNet(pageImg);
                news.setPageImageLocal(fordel.substring(2) + "/" + this.tools.getFileNameOfUrl(pageImg));
                news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
                ccr.getContent(news, ecoding);
                // get2 works on what getContent just fetched, so it must follow it for each
                // article.
                ccr.get2();

                // The author pattern captures from the label up to the source label, so both ends
                // are stripped, e.g. "作者：Li  来源" gives "Li".
                String author = ccr.news.getAuthor().replace("作者：", "").replaceAll("\\s+来源", "").trim();
                ccr.news.setAuthor(author);
                ccr.save();

            }


        }

        // Reached only when the front page loaded; a failed page fetch skips that page but still
        // ends here.
        Date dateEnd = new Date();
        dni.setThreadStopTime(dateEnd.toLocaleString());

        dni.setFlag("downloaded");
        dns.udpate(dni);


    }
}

/*
 * Downloads one day's edition of a newspaper: it fills the date into the configured front-page
 * URL, detects the page encoding and splits the page navigation into one entry per page. For each
 * page it fetches the page HTML, saves the page image and the matching PDF under folders built
 * from the configured image path template, then follows every article link, filling a News record
 * and handing it to CatchContentRex to fetch, parse and save. Status goes onto dni and is passed
 * to dns.udpate before downloading starts and again after all pages are done.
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

public class u7ecfu6d4eu5bfcu62a520110426 extends InterfaceOfInfoDowloader {
    private String ecoding = "utf-8";
    private Tools tools = new Tools();

    @Override
    public void run() {
        Date date = new Date();
        dni.setFlag("downloading");
        dni.setThreadStartTime(date.toLocaleString());
        dns.udpate(dni);

        // Dashes and slashes are removed from the news date, so "yyyy-mm-dd" becomes "yyyymmdd"
        // before it replaces {linkdate}.
        String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate().replace("-", "").replace("/", ""));
        System.out.println("将要下载：" + url);
        DetectEcoding de = new DetectEcoding();
        de.setUrl(url);
        // The detected encoding is kept in the field and on dni, and every later page and article
        // fetch uses it.
        this.ecoding = de.getEcoding();
        dni.setEcoding(ecoding);
        String html = null;
        try {
            html = this.tools.getContent(url, this.ecoding);
        } catch (IOException e) {
            System.err.println("无法从这个网址获取任何内容：" + url);
            return;
        }
        //取出大的总的分根据版面
        String dhang = tools.getStrByREX(html, "<\\s*li\\s*[^<>]+banci.+?<!-- 版面版次显示结束 -->");
        //取出每个版面的名字
        ArrayList<String> al = tools.getByREX(dhang, "<\\s*span\\s*.+?<\\s*/a\\s*.+?<\\s*/a\\s*>");

        for (int y = 0; y < al.size(); y++) {
            // Each nav fragment is relabelled before its tags are stripped, e.g. "01]:News"
            // becomes "第01版(News)".
            String pageName1 = "第" + al.get(y).replace("]:", "版(") + ")";
            String pageName = tools.Html2Text(pageName1).replace(" ", "").replace("\r\n", "");
            String alu = tools.getStrByREX(al.get(y), "<a[^<>]+>[^<>]+</a>");
            LinkTag lt = this.tools.getLinkTagFromLinkStr(alu, url);
            String pageUrl = lt.getLink();
            String pageHtml = "";
            try {
                pageHtml = this.tools.getContent(pageUrl, this.ecoding);
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("无法从这个网址获取任何内容：" + pageUrl);
                continue;
            }

            //取图片
            ArrayList<String> sl = new Tools().getByREX(pageHtml, "<\\s*img\\s*[^<>]+#pagePicMap[^<>]*>");
            String pageImg = "";
            // Only the last matching image tag is kept; if none match, pageImg stays empty.
            for (int z = 0; z < sl.size(); z++) {
                pageImg = sl.get(z);
            }
            pageImg = this.tools.getSrcFromImgtag(pageImg, pageUrl);
            String fordel = this.getDni().getNewspaperconfig().getImageLujingMoban().replace("{date}", this.getDni().getNewsDate().trim());
            // The "{pageNum}/{webSite}" part of the path becomes the pinyin of the page name
            // without its parentheses, giving one folder per page.
            fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());
            System.out.println("下载图片：" + pageImg);

            try {
                this.tools.saveFile(pageImg, fordel, this.tools.getFileNameOfUrl(pageImg));
            } catch (IOException e) {
                System.err.println("版面图片下载失败.." + pageImg);
            }

            ///取pdf
            String str = tools.getStrByREX(pageHtml, "'经济导报','\\d{4}-\\d{2}-\\d{2}','\\d{0,}'");

            String date1 = tools.getStrByREX(str, "\\d{4}-\\d{2}-\\d{2}");
            str = str.replace(date1, "");
            date1 = date1.replace("-", "");
            String banc = tools.getStrByREX(str, "\\d{1,2}");//版次  如：1版


            String pdfxml = "http://paper.dzwww.com/jjdb/data/" + date1 + "/xml/list.xml";
            String pdfurl = "";
            String xmlStr = "";
            try {
                xmlStr = tools.getContent(pdfxml, de.getEcoding());
            } catch (IOException e) {
                e.printStackTrace();
            }

            ArrayList<String> pdfal = tools.getByREX(xmlStr, "<pdf>.+?</pdf>");


            // The first PDF entry whose path holds "date/page/" is used; if none match, pdfurl
            // stays empty and only the base path is left below.
            for (int t = 0; t < pdfal.size(); t++) {

                if (pdfal.get(t).contains(date1 + "/" + banc + "/")) {
                    pdfurl = tools.Html2Text(pdfal.get(t));
                    break;
                }
            }

            // Turns "./" with any whitespace before it into "/" and drops all remaining whitespace
            // before adding the base path.
            pdfurl = "http://paper.dzwww.com/jjdb/data" + pdfurl.replaceAll("\\s*\\./", "/").replaceAll("\\s*", "");


            // The PDF folder is the image folder with "/imagepage/" swapped for "/bzpdf/".
            String pdffordel = fordel.replace("/imagepage/", "/bzpdf/");
            System.out.println("下载pdf：" + pdfurl);


            try {

                tools.saveFile(pdfurl, pdffordel, tools.getFileNameOfUrl(pdfurl));
            } catch (IOException e) {
                System.err.println("pdf下载失败.." + pdfurl);

            }

            // The pattern starts inside "<li>", so each match begins with "li>", which is cut off
            // below to leave just the anchor tag.
            ArrayList<String> alss = tools.getByREX(pageHtml, "li><A[^<>]+>[^<>]+</a>");
            CatchContentRex cc = new CatchContentRex(this);
            cc.textREX = "<!--新闻正文开始-->.+?<!--新闻正文结束-->";
            cc.zuozheREX = "作者[^>]+>";

            for (int j = 0; j < alss.size(); j++) {

                String linkStr = alss.get(j).replace("li>", "");
                LinkTag ltp = this.tools.getLinkTagFromLinkStr(linkStr, url);
                News news = new News();
                news.setPageNum(pageName);
                news.setTitle(ltp.getAttribute("linktxt").trim());
                news.setWebSite(ltp.getLink());
                news.setPageImageNet(pageImg);
                // substring(2) drops the first two characters of the folder path before the file
                // name is added.
                news.setPageImageLocal(fordel.substring(2) + "/" + this.tools.getFileNameOfUrl(pageImg));
                news.setUrlOfPdf(pdfurl);
                news.setPagePdfLocal(pdffordel.substring(2) + "/" + tools.getFileNameOfUrl(pdfurl));
                news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
                // getContent fills cc.htmlSource, which is cleaned of images whose attributes
                // contain "**" before get2 parses it, so get2 must stay after the cleanup.
                cc.getContent(news, ecoding);

                String htmlsString = cc.htmlSource;

                if (htmlsString == null || htmlsString.trim().equals("")) {
                    // An empty article leaves run entirely, so later articles and pages are
                    // skipped and no stop time or "downloaded" flag is written.
                    return;
                }

                htmlsString = htmlsString.replaceAll("(?i)<img[^<>]+\\*\\*[^<>]+>", "");
                cc.htmlSource = htmlsString;
                cc.get2();


                String zhengbiaoti1 = "";
                String zhengbiaoti2 = "";
                String zhengbiaotiString = ltp.getAttribute("linktxt").trim();

                ArrayList<String> xiaobiaoti = tools.getByREX(htmlsString, "<\\s*h2\\s*[^>]+text-align:center[^>]+>.+?<\\s*/h2\\s*>");

                // The first centred h2 goes before the link title and the last of the rest after
                // it; with h2s A, B, C the title is "A   title   C".
                for (int i = 0; i < xiaobiaoti.size(); i++) {
                    if (i == 0) {
                        zhengbiaoti1 = tools.Html2Text(xiaobiaoti.get(i));
                    } else {
                        zhengbiaoti2 = tools.Html2Text(xiaobiaoti.get(i));
                    }
                }
                zhengbiaotiString = (zhengbiaoti1 + "   " + zhengbiaotiString + "   " + zhengbiaoti2).replaceAll("\\s+", "   ").trim();
                cc.news.setTitle(zhengbiaotiString);


                String zuozhe = cc.news.getAuthor();
                // Both the full-width and the ASCII colon forms of the author label are removed.
                zuozhe = zuozhe.replace("作者：", "").replace("作者:", "");
                cc.news.setAuthor(zuozhe);

                cc.save();
            }
        }
        Date dateEnd = new Date();
        dni.setThreadStopTime(dateEnd.toLocaleString());

        dni.setFlag("downloaded");
        dns.udpate(dni);

    }


}

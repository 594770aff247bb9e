/*
 * Downloads one edition of a newspaper site, building the index URL from the config template and
 * the date held in dni. It detects the charset, then treats each regex-matched page link as one
 * page: it fetches that page, saves its image and PDF into folders built from the image path
 * template, and passes each article link to CatchContentRex to fetch and save. Progress is written
 * to dni's flag and timestamps and pushed through dns.udpate at the start and the end.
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

public class u8d35u5ddeu5546u62a520110329 extends InterfaceOfInfoDowloader {
    private String ecoding = "utf-8";
    private Tools tools = new Tools();

    @Override
    public void run() {

        Date date = new Date();
        // The flag and start time are set before the first update, so the stored record shows the
        // thread as active.
        dni.setFlag("downloading");
        dni.setThreadStartTime(date.toLocaleString());
        // 通知数据库
        dns.udpate(dni);
        // these is the infomation which this thread want to download
        String url = dni.getNewspaperconfig().getPageUrlfront()
                .replace("{linkdate}", dni.getNewsDate());
        System.out.println("将要下载：" + url);
        DetectEcoding de = new DetectEcoding();//先设置探测器
        de.setUrl(url);
        // The detected charset replaces the utf-8 default and is reused for the page and article
        // requests in this run.
        ecoding = de.getEcoding();
        dni.setEcoding(ecoding);

        String html = null;
        try {
            html = tools.getContent(url, ecoding);
        } catch (IOException e) {
            System.out.println("无法从这个网址获取任何内容：" + url);
            // The method returns here without setting the downloaded flag or stop time.
            return;
        }
        // Each match is a span with a default class holding the page name plus its pageLink
        // anchor, giving one loop pass per page.
        ArrayList<String> al = tools
                .getByREX(html, "<span[^<>]+default\\s*>[^<>]+[^>]+>[^>]+pageLink[^<>]+>[^<>]+</a>");
        for (int y = 0; y < al.size(); y++) {
            String pageName1 = tools.getStrByREX(al.get(y), "<span[^<>]+default\\s*>[^<>]+[^>]+>[^>]+>[^<>]+</a>");
            // A name like "X：Y</a>" becomes "X(Y)" before tags, spaces and line breaks are
            // stripped.
            String pageName2 = pageName1.replace("：", "(").replace("</a>", ")");
            String pageName = tools.Html2Text(//版面名称
                    pageName2).replace(" ", "").replace("\r\n", "");
            //版面链接
            String alu = tools.getStrByREX(al.get(y),
                    "<a href=node[^<>]+>[^<>]+</a>");
            LinkTag lt = tools.getLinkTagFromLinkStr(alu, url);
            String pageUrl = lt.getLink();
            String pageHtml = "";
            try {
                // If this fetch fails, pageHtml stays empty and processing of this page still
                // continues.
                pageHtml = tools.getContent(pageUrl, ecoding);
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("无法从这个网址获取任何内容：" + pageUrl);
            }

            ArrayList<String> sl =
                    new Tools().getByREX(pageHtml, "<\\s*img\\s*[^<>]+#PagePicMap[^<>]*>");//版面图片链接
            String pageImg = "";
            // When several image tags match, the last one wins.
            for (int z = 0; z < sl.size(); z++) {//读取大版图片
                pageImg = sl.get(z);//这里折中使用最后一个
            }
            pageImg = tools.getSrcFromImgtag(pageImg,//取地址
                    pageUrl);
            //下载版面图片
            String fordel = getDni().getNewspaperconfig().getImageLujingMoban()
                    .replace("{date}", getDni().getNewsDate().trim());
            //例如 97-{date}/imagepage/{pageNum}/{webSite}/
            fordel = fordel.replace("{pageNum}/{webSite}",
                    new hanzi2pinyin().toPinyin(pageName.replace("(", "").replace(")", "")).trim());
            // Both placeholders are replaced by the pinyin of the page name without parentheses,
            // so a page's image and PDF folders share that name.
            System.out.println("下载图片：" +
                    pageImg);
            try {
                tools.saveFile(pageImg, fordel, tools.getFileNameOfUrl(pageImg));
            } catch (IOException e) {

                System.err.println("版面图片下载失败.." + pageImg);
            }
            // 下载pdf
            String pagepdf = new Tools().getStrByREX(pageHtml, "<\\s*a\\s*[^<>]+\\.pdf[^<>]*>.+?<\\s*/\\s*a\\s*>");
            LinkTag pdflt = tools.getLinkTagFromLinkStr(pagepdf, pageUrl);//从这个地址找 链接地址
            String pdfurl = pdflt.getLink();
            // The PDF folder mirrors the image folder, swapping only imagepage for bzpdf.
            String pdffordel = fordel.replace("/imagepage/", "/bzpdf/");
            System.out.println("下载pdf：" +
                    pagepdf);
            try {
                tools.saveFile(pdfurl, pdffordel, tools.getFileNameOfUrl(pdfurl));
            } catch (IOException e) {

                System.err.println("pdf下载失败.." + pdfurl);
            }


            //版面类目
            ArrayList<String> alss = tools
                    .getByREX(pageHtml, "<\\s*a\\s*[^<>]+content[^<>]+>[^>]+>[^>]+></a>");
            CatchContentRex cc = new CatchContentRex(this);
            // The body regex runs from the closing table to the founder-content close tag, and one
            // CatchContentRex serves every article on this page.
            cc.textREX = "</tbody></table> </td>.+?<\\s*/\\s*founder-content\\s*>";
            for (int j = 0; j < alss.size(); j++) {
                String linkStr = alss.get(j);
                // Article links are resolved against the index url, not pageUrl.
                LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, url);//从这个地址找 链接地址

                News news = new News();
                news.setPageNum(pageName);
                news.setTitle(ltp.getAttribute("linktxt").trim());
                news.setWebSite(ltp.getLink());
                news.setPageImageNet(pageImg);
                // The first two characters of the folder path are dropped before the file name is
                // appended.
                news.setPageImageLocal(fordel.substring(2) + "/" + tools.getFileNameOfUrl(pageImg));
                news.setUrlOfPdf(pdfurl);
                news.setPagePdfLocal(pdffordel.substring(2) + "/" + tools.getFileNameOfUrl(pdfurl));
                // A date such as "Y-M-D" or "Y/M/D" is stored as "Y.M.D".
                news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());

                //进入内容页 获得内容 并保存
                cc.get(news, ecoding);
                // get fills the news from the article page first, and save then persists it, so
                // this order is needed for each article.
                cc.save();
            }

        }


        Date dateEnd = new Date();
        dni.setThreadStopTime(dateEnd.toLocaleString());
        // The completion flag and stop time are set only after every page has been processed.
        dni.setFlag("downloaded");
        // 通知数据库
        dns.udpate(dni);
    }

}

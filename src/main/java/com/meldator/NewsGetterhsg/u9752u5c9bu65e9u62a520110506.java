/*
 * Downloads one day's edition of a newspaper using a fixed gb2312 encoding. Anchors on the front
 * page are kept as pages only if they contain "node" or "pagelink", have a colon in their text and
 * were not seen before. Each kept page is fetched once, its image and PDF are downloaded, and a
 * page-level News object is filled. Every unique article link on that page gets a clone of that
 * object, which the shared CatchContentRex fills and saves. The status record moves from
 * "downloading" to "downloaded", except when the front-page fetch fails.
 */
package com.meldator.NewsGetterhsg;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

/**
 *
 * 青岛早报版面与新闻下载
 */
public class u9752u5c9bu65e9u62a520110506 extends InterfaceOfInfoDowloader {

    /**
     * No encoding detection is done here; this value is used for the front page, every page and
     * every article.
     */
    private String ecoding = "gb2312";
    private Tools tools = new Tools();
    private hanzi2pinyin hp = new hanzi2pinyin();

    @Override
    public void run() {
        Date date = new Date();
        dni.setFlag("downloading");
        dni.setThreadStartTime(date.toLocaleString());
        dns.udpate(dni);

        // 获取每日的链接地址
        String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate());
        System.out.println("将要下载：" + url);

        // 从连接中获取每日某一版面的内容
        String html = null;
        try {
            System.out.println("编码格式====" + ecoding);
            html = tools.getContent(url, ecoding);
        } catch (IOException e1) {
            System.err.println("无法从该网址获取到任何东西:" + url + ":" + e1.getMessage());
            return;
        }
        ArrayList<String> als = tools.getByREX(html,
                "<a\\s+.+?>.+?</a\\s*>");
        // One extractor serves every article of every page. Its body regex comes from the
        // newspaper config, while the subtitle and author regexes are fixed.
        CatchContentRex ccr = new CatchContentRex(this);
        ccr.textREX = dni.getNewspaperconfig().getStartText();
        ccr.xiaobiaoti1REX = "<\\s*span[^<>]+height:23[^>]+>.*?<\\s*/span\\s*>";
        ccr.xiaobiaoti2REX = "<\\s*span[^<>]+height:30[^>]+>.*?<\\s*/span\\s*>";
        ccr.zuozheREX = "((<founder-author\\s*>)|(<author\\s*>)).*?((</author\\s*>)|(</founder-author\\s*>))";
        // Each visited page link is appended after a '#'. Because the check is a substring test,
        // any link contained in an earlier recorded link is also skipped.
        String noRepate = ""; // 防止repate抓取
        for (int i = 0; i < als.size(); i++) {
            String pageStr = als.get(i);

            // 对于与正文无关的而去除
            if (!pageStr.contains("node") && !pageStr.contains("pagelink")) {
                continue;
            }
            //<--- repate 准备 --->
            LinkTag lt = tools.getLinkTagFromLinkStr(pageStr, url);
            String nodeName = lt.getAttribute("linktxt"); // 版名
            System.out.println("获取的版名===" + nodeName);
            String nodeLink = lt.getLink(); // 版链
            if (noRepate.contains(nodeLink)) { // noRepate
                continue;
            } else if (!(nodeName.contains(":") || nodeName.contains("："))) { // 去掉版名中不含冒号的链接
                continue;
            } else {
                nodeName = nodeName.replace("第", "").replace("版", "").replace("\\", ";");
                // Worked example: "第01版：要闻" loses 第 and 版 to give "01：要闻". The colon then becomes
                // "版(", and the result is wrapped as "第01版(要闻)". Any literal backslash becomes
                // ';'.
                nodeName = "第" + nodeName.replace(":", "版(").replace("：", "版(").replace(" ", "").trim() + ")";
            }
            System.out.println("###############版面:" + nodeName + ":" + nodeLink);
            //<--- repate 准备end --->

            String nodeHtml = null;
            try {
                nodeHtml = tools.getContent(nodeLink, ecoding);
            } catch (IOException e1) {
                System.err.println("无法从该网址获取到任何东西2:" + url + ":" + e1.getMessage());
                continue;
            }
            // A link is recorded only after a successful fetch, so a page that failed can still be
            // tried if its link appears again later.
            noRepate = noRepate + "#" + nodeLink; // 记录已抓取的版地址，避免同一版地址再次被抓取
            // Page-level fields are set once on this object; each article works on its own clone,
            // so the per-article fields do not leak between saved records.
            News news = new News(); // 版面对象
            news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
            news.setPageNum(nodeName); // 版面名称
            String folder = dni.getNewspaperconfig().getImageLujingMoban().replace("{date}", dni.getNewsDate().trim());
            // 版名转为拼音作为目录名
            folder = folder.replace("{pageNum}/{webSite}", hp.toPinyin(nodeName.replace("(", "").replace(")", "")).trim());
            String nodeImg = tools.getStrByREX(nodeHtml, "<img\\s+[^<>]*((PagePicMap)|(imgPage))[^<>]*>");
            if (nodeImg != null && !nodeImg.trim().equals("")) {
                nodeImg = tools.getSrcFromImgtag(nodeImg, nodeLink);
                try {
                    System.out.println("开始下载版面图片：" + nodeImg);
                    tools.saveFile(nodeImg, folder, tools.getFileNameOfUrl(nodeImg)); // 下载版面图片
                } catch (IOException e) {
                    System.err.println("下载版面图片失败：" + nodeImg);
                }
                news.setPageImageNet(nodeImg); // 版面图片的原始地址
                // The local path drops the first two characters of the folder, and it is recorded
                // even if the download failed.
                news.setPageImageLocal(folder.substring(2) + "/" + tools.getFileNameOfUrl(nodeImg));
            }
            String nodePdf = tools.getStrByREX(nodeHtml, "<a\\s+[^<>]+\\.pdf[^<>]*>");
            if (nodePdf != null) {
                // The regex captures only the opening tag, so "</a>" is appended to make a
                // parsable link.
                nodePdf = tools.getLinkTagFromLinkStr(nodePdf + "</a>", nodeLink).getLink(); // 补上结尾的</a>再解析链接
                try {
                    System.out.println("开始下载pdf：" + nodePdf);
                    // folder is reassigned only after the image path was recorded, so the PDF goes
                    // to the "/bzpdf/" variant without changing the image path.
                    folder = folder.replace("/imagepage/", "/bzpdf/");
                    tools.saveFile(nodePdf, folder, tools.getFileNameOfUrl(nodePdf)); // 下载pdf
                    // Unlike the image, the PDF paths are set only when saveFile succeeds.
                    news.setPagePdfLocal(folder.substring(2) + "/" + tools.getFileNameOfUrl(nodePdf));
                    news.setUrlOfPdf(nodePdf);
                } catch (IOException e) {
                    System.err.println("下载版面pdf失败：" + nodePdf);
                }
            }
            // 抓取页面上的所有新闻类链接
            ArrayList<String> newsAls = tools.getByREX(nodeHtml, "<\\s*a\\s+[^<>]+content[^>]+><\\s*div[^p]+title\\s*>.+?<\\s*/a\\s*>");
            // This de-duplication string is reset for each page and joins links without a
            // separator, so the substring check also matches across link boundaries.
            String norepateString = "";
            for (String newsStr : newsAls) {
                LinkTag newsLt = tools.getLinkTagFromLinkStr(newsStr, nodeLink);
                if (norepateString.contains(newsLt.getLink())) { // 跳过重复链接
                    continue;
                } else {
                    norepateString += newsLt.getLink();
                }
                news.setWebSite(newsLt.getLink());
                news.setTitle(newsLt.getAttribute("linktxt")); // 篇名  
                News news1 = null;
                try {
                    // The clone copies the page fields together with this article's link and
                    // title. A failed clone skips only this article.
                    news1 = news.clone();  // 克隆版面对象
                } catch (CloneNotSupportedException e) {
                    System.err.println("克隆nius失败：" + news.getWebSite());
                    continue;
                }
                // get fills the clone using the fixed encoding, and save stores it before the next
                // article reuses the same extractor.
                ccr.get(news1, ecoding);
                ccr.save();
            }


        }

        // This is reached after every page has been tried; failed pages or downloads do not stop
        // the run.
        Date dateEnd = new Date();
        dni.setThreadStopTime(dateEnd.toLocaleString());
        dni.setFlag("downloaded");
        dns.udpate(dni);
    }
}

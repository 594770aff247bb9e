/*
 * Downloads one day's page list with jsoup. For each page link whose text holds a colon, it
 * fetches that page, saves its page image and the PDF behind the next anchor, and hands every
 * article link to one CatchContentRex. The URL template, start-text pattern and image folder
 * template come from dni's newspaper config. dni is flagged "downloading" and written through dns
 * before any fetch, and flagged "downloaded" after the loop. One News per page carries the date,
 * page name, image and PDF fields, and each article gets its own clone of it.
 */
package com.meldator.NewsGetterhsg;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;

import java.io.IOException;
import java.util.Date;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/*
 * 证券时报 版面下载，使用jsoup解析
 */
public class u8bc1u5238u65f6u62a520110530_InfoDowloaderjsoup extends InterfaceOfInfoDowloader {
    /**
     * Character set passed to CatchContentRex.get for every article page; the list and page
     * documents come from Tools.getDocument, which is not given it.
     */
    private String ecoding = "utf-8";
    private Tools tools = new Tools();
    private hanzi2pinyin hp = new hanzi2pinyin();

    @Override
    public void run() {

        Date date = new Date();
        dni.setFlag("downloading");
        dni.setThreadStartTime(date.toLocaleString());
        // 通知数据库
        dns.udpate(dni);

        // these is the infomation which this thread want to download
        String url = dni.getNewspaperconfig().getPageUrlfront()
                .replace("{linkdate}", dni.getNewsDate());
        System.out.println("将要下载：" + url);
        String html = null;
        Document doc = null;
        try {
            doc = tools.getDocument(url);
            html = doc.outerHtml();
        } catch (IOException e) {
            System.err.println("无法从该网址获取到任何东西:" + url + ":" + e.getMessage());
            // Returning here skips the closing update, so the stored flag stays "downloading" when
            // the list page cannot be fetched.
            return;
        }
        // Anchor order matters: the anchor right after a page link is taken as that page's PDF.
        Elements als = doc.select("#bmdh a[href]");//this is a list of pages
        // The same extractor and patterns serve every article; each pattern accepts
        // founder-prefixed tags, plain tags, or a tag containing pretitle or subtitle.
        CatchContentRex ccr = new CatchContentRex(this);
        ccr.textREX = dni.getNewspaperconfig().getStartText();
        ccr.xiaobiaoti1REX = "((<founder-introtitle\\s*>)|(<introtitle\\s*>)|(<[^>]+pretitle)).*?" +
                "((</introtitle\\s*>)|(pretitle[^<]+>)|(</founder-introtitle\\s*>))";
        ccr.xiaobiaoti2REX = "((<founder-introtitle\\s*>)|(<introtitle\\s*>)|(<[^>]+subtitle)).*?" +
                "((</introtitle\\s*>)|(subtitle[^<]*>)|(</founder-introtitle\\s*>))";
        ccr.zuozheREX = "((<founder-author\\s*>)|(<author\\s*>)).*?" +
                "((</author\\s*>)|(</founder-author\\s*>))";
        // '#'-joined page links already fetched, checked by substring test.
        String noRepate = "";
        for (int i = 0; i < als.size(); i++) {
            Element link = als.get(i);
            if (link.outerHtml().contains("node") || link.outerHtml().contains("pagelink")) {
                String nodeName = link.text();
                String nodeLink = link.attr("abs:href");
                // The colon, ASCII or full-width, separates page number from page name and is what
                // the renaming below splits on.
                if (!noRepate.contains(nodeLink) && (nodeName.contains(":") || nodeName.contains("："))) {
                    int n = i + 1;
                    Element nodePdf = null;
                    // If the page link is the last anchor, nodePdf stays null and no PDF is saved.
                    if (n < als.size())
                        nodePdf = als.get(i + 1);//pdf are on the next line

                    nodeName = nodeName.replace("第", "").replace("版:", ":").replace("版：", "：").replace("\\", ";");
                    nodeName = nodeName.replaceAll("（.+?）", "");
                    // Example: "第01版:综合·要闻" loses "第" to give "01版:综合·要闻", then "版:" becomes ":",
                    // and ":" becomes "版(", ending as "第01版(综合·要闻)".
                    nodeName = "第" + nodeName.replace(":", "版(").replace("：", "版(").replace(" ", "").trim() + ")"; //规范命名
                    System.out.println("###############版面:" + nodeName + ":" + nodeLink);

                    //开始解析每一个版面了
                    String nodeHtml = null;
                    Document docs = null;
                    try {
                        docs = tools.getDocument(nodeLink);
                        nodeHtml = docs.outerHtml();
                    } catch (IOException e) {
                        System.err.println("无法从该网址获取到任何东西2:" + url + ":" + e.getMessage());
                        continue;
                    }
                    // Recorded only after a successful fetch, so a page that failed can still be
                    // fetched if its link appears again.
                    noRepate = noRepate + "#" + nodeLink;//标记 链接 防止重复
                    News news = new News();
                    news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
                    news.setPageNum(nodeName);
                    // The "{pageNum}/{webSite}" part is replaced by the pinyin of the page name
                    // without parentheses, so the page gets one folder level.
                    String folder = dni.getNewspaperconfig().getImageLujingMoban()
                            .replace("{date}", dni.getNewsDate().trim())
                            .replace("{pageNum}/{webSite}",
                                    hp.toPinyin(nodeName.replace("(", "").replace(")", "")).trim());
                    // First img tag whose attributes mention PagePicMap or imgPage; its src is
                    // then resolved against the page link.
                    String nodeImg = tools.getStrByREX(nodeHtml, "<img\\s+[^<>]*((PagePicMap)|(imgPage))[^<>]*>");
                    if (nodeImg != null && !nodeImg.trim().equals("")) {
                        nodeImg = tools.getSrcFromImgtag(nodeImg, nodeLink);
                        try {
                            System.out.println("开始下载版面图片：" + nodeImg);
                            tools.saveFile(nodeImg, folder, tools.getFileNameOfUrl(nodeImg));
                        } catch (IOException e) {
                            System.err.println("下载版面图片失败：" + nodeImg);
                        }
                        // The image URL and local path are set even when saving failed.
                        news.setPageImageNet(nodeImg);
                        // Drops the first two characters of the folder, so "./x" would be stored
                        // as "x".
                        news.setPageImageLocal(folder.substring(2) + "/" + tools.getFileNameOfUrl(nodeImg));
                    }
                    //here is pdf
                    if (nodePdf != null) {
                        try {
                            System.out.println("开始下载pdf：" + nodePdf);
                            // Switches folder from the image directory to the PDF directory;
                            // folder is not used for images again on this page.
                            folder = folder.replace("/imagepage/", "/bzpdf/");
                            tools.saveFile(nodePdf.attr("abs:href"), folder, tools.getFileNameOfUrl(nodePdf.attr("abs:href")));
                        } catch (IOException e) {
                            System.err.println("下载版面pdf失败：" + nodePdf.attr("abs:href"));
                        }
                        news.setPagePdfLocal(folder.substring(2) + "/" + tools.getFileNameOfUrl(nodePdf.attr
                                ("abs:href")));
                        news.setUrlOfPdf(nodePdf.attr("abs:href"));
                    }
                    //本版文章链接

                    Elements newsAls = docs.select("#btdh a[href]");//save all news
                    for (int j = 0; j < newsAls.size(); j++) {
                        Element links = newsAls.get(j);
                        // Only anchors whose HTML contains "content" count as articles.
                        if (links.outerHtml().contains("content")) {
                            news.setWebSite(links.attr("abs:href"));//here is the news link in other website
                            news.setTitle(links.text());
                            //进入内容页 获得内容 并保存
                            News news1 = null;
                            try {
                                // Cloning keeps the page fields shared while each article gets its
                                // own copy for get to fill.
                                news1 = news.clone();
                            } catch (CloneNotSupportedException e) {
                                System.err.println("克隆nius失败：" + news.getWebSite());
                                continue;
                            }
                            // get fills the clone from the article page and save then stores it,
                            // so they must run in this order.
                            ccr.get(news1, ecoding);
                            ccr.save();
                        }
                    }
                }
            }
        }


        // Reached once every page is processed; stop time and "downloaded" are stored together.
        Date dateEnd = new Date();
        dni.setThreadStopTime(dateEnd.toLocaleString());
        dni.setFlag("downloaded");
        // 通知数据库
        dns.udpate(dni);
    }

}

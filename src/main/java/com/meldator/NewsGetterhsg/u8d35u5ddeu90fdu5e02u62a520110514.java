/*
 * Downloads one day's page list as raw text and walks it with regexes and htmlparser LinkTags.
 * Each list item pairs a PDF anchor with a node_ page anchor. For each page it saves the page
 * image and that PDF, and passes every distinct article link to one CatchContentRex. The URL
 * template, start-text pattern and folder template come from dni's newspaper config. dni is
 * flagged "downloading" and written through dns before fetching and "downloaded" after the loop.
 * One News per page carries the shared fields, and each article gets its own clone.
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

public class u8d35u5ddeu90fdu5e02u62a520110514 extends InterfaceOfInfoDowloader {
    /**
     * Character set used both for raw page fetches and for article extraction.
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
        try {
            System.out.println("编码格式====" + ecoding);
            html = tools.getContent(url, ecoding);
        } catch (IOException e) {
            System.err.println("无法从该网址获取到任何东西:" + url + ":" + e.getMessage());
            // Returning here skips the closing update, so the stored flag stays "downloading".
            return;
        }
        // Each match is one list item: a pdf-class anchor followed by a node_ anchor; [^$] matches
        // any character, newlines included.
        ArrayList<String> als = tools.getByREX(html, "<li><a[^<>]+?class=\"pdf\"[^$]+?</a>[^$]+?node_[^$]+?</a>");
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

            //<a href="node_3774.htm" class="pagelink"> <span
            // style="color:#b8b8b8;" default>版面：</span>02：封一</a>
            String pageStr = tools.getStrByREX(als.get(i), "<a[^<>]+htm.+?>.+?<\\s*/a\\s*>");

            if (pageStr.contains("node") || pageStr.contains("pagelink")) {

                // The anchor is parsed into a LinkTag resolved against the list URL; its text is
                // read from the "linktxt" attribute.
                LinkTag lt = tools.getLinkTagFromLinkStr(pageStr, url);

                String nodeName = lt.getAttribute("linktxt");//第01版:综合·要闻 链接用{pageNum}代替
                String nodeLink = lt.getLink();
                // The colon, ASCII or full-width, separates page number from page name.
                if (!noRepate.contains(nodeLink) && (nodeName.contains(":") || nodeName.contains("："))) {

                    nodeName = nodeName.replace("第", "").replace("版:", ":").replace("版：", "：").replace("\\", ";");
                    // Example: "01版：封一" becomes "01：封一", then "01版(封一", then "第01版(封一)".
                    nodeName = "第" + nodeName.replace(":", "版(").replace("：", "版(").replace(" ", "").trim() + ")"; //规范命名
                    System.out.println("###############版面:" + nodeName + ":" +
                            nodeLink);

                    //开始解析版面图片内容
                    String nodeHtml = null;
                    try {
                        nodeHtml = tools.getContent(nodeLink, ecoding);
                    } catch (IOException e) {
                        System.err.println("无法从该网址获取到任何东西2:" + url + ":" + e.getMessage());
                        continue;
                    }
                    // Recorded only after a successful fetch, so a failed page can be fetched
                    // again if it reappears.
                    noRepate = noRepate + "#" + nodeLink;//标记 链接 防止重复
                    News news = new News();
                    news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
                    news.setPageNum(nodeName);
                    // The "{pageNum}/{webSite}" part becomes the pinyin of the page name without
                    // parentheses.
                    String folder = dni.getNewspaperconfig().getImageLujingMoban()
                            .replace("{date}", dni.getNewsDate().trim())
                            .replace("{pageNum}/{webSite}",
                                    hp.toPinyin(nodeName.replace("(", "").replace(")", "")).trim());
                    // First img tag mentioning PagePicMap or imgPage; its src is resolved against
                    // the page link.
                    String nodeImg = tools.getStrByREX(nodeHtml, "<img\\s+[^<>]*((PagePicMap)|(imgPage))[^<>]*>");
                    if (nodeImg != null && !nodeImg.trim().equals("")) {
                        nodeImg = tools.getSrcFromImgtag(nodeImg, nodeLink);
                        try {
                            System.out.println("开始下载版面图片：" + nodeImg);
                            tools.saveFile(nodeImg, folder, tools.getFileNameOfUrl(nodeImg));
                        } catch (IOException e) {
                            System.err.println("下载版面图片失败：" + nodeImg);
                        }
                        news.setPageImageNet(nodeImg);
                        // Drops the first two characters of the folder, so "./x" would be stored
                        // as "x".
                        news.setPageImageLocal(folder.substring(2) + "/" + tools.getFileNameOfUrl(nodeImg));
                    }
                    //here is pdf may be null
                    String nodePdf = tools.getStrByREX(als.get(i), "<a\\s+[^<>]+\\.pdf[^<>]*>");
                    if (nodePdf != null) {
                        // A closing tag is added so the bare opening tag parses as a link,
                        // resolved against the page URL.
                        nodePdf = tools.getLinkTagFromLinkStr(nodePdf + "</a>", nodeLink).getLink();
                        try {
                            System.out.println("开始下载pdf：" + nodePdf);
                            // The PDF goes to the PDF directory instead of the image directory.
                            folder = folder.replace("/imagepage/", "/bzpdf/");
                            tools.saveFile(nodePdf, folder, tools.getFileNameOfUrl(nodePdf));
                        } catch (IOException e) {
                            System.err.println("下载版面pdf失败：" + nodePdf);
                        }
                        news.setPagePdfLocal(folder.substring(2) + "/" + tools.getFileNameOfUrl(nodePdf));
                        news.setUrlOfPdf(nodePdf);
                    }
                    //本版文章链接
                    ArrayList<String> newsAls = tools.getByREX(nodeHtml, "<a\\s+[^<>]+content[^<>]*>.+?</a\\s*>");

                    // Per-page string of article links seen, joined without a separator and
                    // checked by substring test, so a repeated link on the page is skipped.
                    String norepateString = "";
                    for (String newsStr : newsAls) {
                        //保存每一个链接
                        LinkTag newsLt = tools.getLinkTagFromLinkStr(newsStr, nodeLink);
                        if (norepateString.contains(newsLt.getLink())) continue;
                        norepateString += newsLt.getLink();
                        news.setWebSite(newsLt.getLink());
                        news.setTitle(newsLt.getAttribute("linktxt"));
                        //进入内容页 获得内容 并保存
                        News news1 = null;
                        try {
                            // Cloning keeps page fields shared while each article gets its own
                            // copy.
                            news1 = news.clone();
                        } catch (CloneNotSupportedException e) {
                            System.err.println("克隆nius失败：" + news.getWebSite());
                            continue;
                        }
                        // get fills the clone from the article page and save then stores it.
                        ccr.get(news1, ecoding);
                        ccr.save();

                    }


                }

            }
        }

        // Reached after all list items; stop time and "downloaded" are stored together.
        Date dateEnd = new Date();
        dni.setThreadStopTime(dateEnd.toLocaleString());
        dni.setFlag("downloaded");
        // 通知数据库
        dns.udpate(dni);
    }

}

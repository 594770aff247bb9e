/*
 * Downloads one day's issue of a newspaper from raw link-tag text and regular expressions. run
 * fetches the front page and treats each link whose tag text contains "node_" or "pagelink" and
 * whose link text has a colon as a page. For each page it saves the page image and PDF found by
 * pattern in that page's HTML, then gives a copy of a per-page News for every link on the page to
 * CatchContentRex through get and save, using the title, subtitle and author patterns set here.
 * Status and times go onto dni and through dns at the start and the end of run.
 */
package com.meldator.NewsGetter;

import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.htmlparser.tags.LinkTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class InfoDowloaderParser extends InterfaceOfInfoDowloader {
    /**
     * Fixed at utf-8; no encoding detection is done here.
     */
    private String ecoding = "utf-8";
    private Tools tools = new Tools();// 使用工具类
    private hanzi2pinyin hp = new hanzi2pinyin();

    /**
     * 覆盖标准父类的方法
     */
    @Override
    public void run() {
        Date date = new Date();
        dni.setFlag("downloading");
        dni.setThreadStartTime(date.toLocaleString());
        dns.udpate(dni);
        String url = dni.getNewspaperconfig().getPageUrlfront().replace(
                "{linkdate}", dni.getNewsDate());
        System.out.println("将要下载：" + url);
        // 获得所有的版-文章链接（页面）
        NodeList als = null;
        try {
            als = tools.getLinkTags(url, ecoding);
        } catch (ParserException e1) {
            e1.printStackTrace();
            System.err.println("无法从此网址获取到链接：" + url);
        }

        // One extractor serves the whole run; it is given this downloader, and its patterns are
        // set once before the loop.
        CatchContentRex ccr = new CatchContentRex(this);
        ccr.textREX = dni.getNewspaperconfig().getStartText();
        // Each pattern matches, non-greedily, from one of the listed opening tag forms to one of
        // the listed closing forms.
        ccr.xiaobiaoti1REX = "((<founder-introtitle\\s*>)|(<introtitle\\s*>)|(<[^>]+pretitle)).*?((</introtitle\\s*>)|(pretitle[^<]+>)|(</founder-introtitle\\s*>))";
        ccr.xiaobiaoti2REX = "((<founder-introtitle\\s*>)|(<introtitle\\s*>)|(<[^>]+subtitle)).*?((</introtitle\\s*>)|(subtitle[^<]*>)|(</founder-introtitle\\s*>))";
        ccr.zuozheREX = "((<founder-author\\s*>)|(<author\\s*>)).*?((</author\\s*>)|(</founder-author\\s*>))";
        // Page links are joined with "#" and tested with contains, so a link contained in an
        // earlier one counts as seen.
        String noRepate = "";
        for (int i = 0; i < als.size(); i++) {
            LinkTag lt = (LinkTag) als.elementAt(i);
            if (lt.getText().contains("node_")
                    || lt.getText().contains("pagelink")) {
                String nodeName = lt.getLinkText();
                System.out.println("获取的版名===" + nodeName);

                String nodeLink = lt.getLink();
                // 去除相同的版面链接下载、，或失败的链接
                if (noRepate.contains(nodeLink)
                        || !(nodeName.contains(":") || (nodeName
                                .contains("：")))) {
                    // A page is skipped if already seen or if its link text has neither an ASCII
                    // nor a full-width colon.
                    continue;
                }

                // E.g. "第01版：要闻" loses 第 and 版 to give "01：要闻", then becomes "第01版(要闻)";
                // backslashes turn into semicolons.
                nodeName = nodeName.replace("第", "").replace("版", "").replace(
                        "\\", ";");
                nodeName = "第"
                        + nodeName.replace(":", "版(").replace("：", "版(")
                                .replace(" ", "").trim() + ")";
                System.out.println("###############版面:" + nodeName + ":" + nodeLink);
                NodeList newsAls = null;
                try {
                    // 组建版面新闻链接
                    newsAls = tools.getLinkTags(nodeLink, ecoding);
                } catch (ParserException e1) {
                    e1.printStackTrace();
                    System.err.println("无法从此版面链接获取到任何东西：" + nodeLink);
                }
                // Pages that fail to fetch or yield no links are skipped and not recorded as seen.
                if (newsAls == null || newsAls.size() == 0) {
                    continue;
                }
                // The page HTML is taken from the first link's page, for the pattern searches
                // below.
                String nodeHtml = newsAls.elementAt(0).getPage().getText();
                noRepate += "#" + nodeLink;
                // The folder name is the pinyin of the page name without its parentheses, and must
                // be a plain file name.
                String pageDir = hp.toPinyin(
                        nodeName.replace("(", "").replace(")", "")).trim();
                if (!isFileName(pageDir)) {
                    System.err.println("版面名称不能作为文件夹名：" + pageDir);
                    continue;
                }
                News news = new News();
                // The record date uses dots, e.g. "2010-05-03" becomes "2010.05.03", while the
                // folder uses the raw date.
                news.setDate(dni.getNewsDate().replace("-", ".").replace("/",
                        ".").trim());
                news.setPageNum(nodeName);
                String folder = dni.getNewspaperconfig().getImageLujingMoban();
                folder = folder.replace("{date}", dni.getNewsDate().trim())
                        .replace("{pageNum}/{webSite}", pageDir);
                // 获取版面的大图
                String nodeImg = tools.getStrByREX(nodeHtml,
                        "<img\\s+[^<>]*((PagePicMap)|(imgPage))[^<>]*>");
                if (nodeImg != null && !nodeImg.trim().equals("")) {
                    // The page image is an img tag naming PagePicMap or imgPage; its src is
                    // resolved against the page link.
                    nodeImg = tools.getSrcFromImgtag(nodeImg, nodeLink);// 获取去掉路径相对性的src全路径地址
                    if (isFileName(tools.getFileNameOfUrl(nodeImg))) {
                        try {
                            System.out.println("开始下载版面图片："+nodeImg);
                            tools.saveFile(nodeImg, folder, tools
                                    .getFileNameOfUrl(nodeImg));
                        } catch (IOException e) {
                            System.err.println("下载版面图片失败：" + nodeImg);
                        }
                        // The local path is set even when saving throws; it drops the folder's
                        // first two characters.
                        news.setPageImageLocal((folder.substring(2) + "/")
                                + tools.getFileNameOfUrl(nodeImg));
                    } else {
                        System.err.println("下载版面图片失败：" + nodeImg);
                    }
                    news.setPageImageNet(nodeImg);
                }

                // 获取版面的pdf文件
                String nodePdf = tools.getStrByREX(nodeHtml,
                        "<a\\s+[^<>]+\\.pdf[^<>]*>");
                if (nodePdf != null && !nodePdf.trim().equals("")) {
                    // A closing tag is appended so the PDF anchor can be parsed as a link and
                    // resolved against the page link.
                    nodePdf = tools.getLinkTagFromLinkStr(
                            (nodePdf) + "</a>", nodeLink).getLink();

                    if (isFileName(tools.getFileNameOfUrl(nodePdf))) {
                        try {
                            System.out.println("开始下载pdf："+nodePdf);
                            // The folder switches to "/bzpdf/" only here, after the page image was
                            // saved under the image folder.
                            folder = folder.replace("/imagepage/", "/bzpdf/");
                            tools.saveFile(nodePdf, folder, tools
                                    .getFileNameOfUrl(nodePdf));
                            // PDF paths are recorded only if the save did not throw.
                            news.setPagePdfLocal((folder.substring(2) + "/")
                                    + tools.getFileNameOfUrl(nodePdf));
                            news.setUrlOfPdf(nodePdf);
                        } catch (IOException e) {
                            System.err.println("下载版面pdf失败：" + nodePdf);
                        }
                    } else {
                        System.err.println("下载版面pdf失败：" + nodePdf);
                    }
                }

                String norepateString = "";
                for (int j = 0; j < newsAls.size(); j++) {
                    LinkTag newsLt = (LinkTag) newsAls.elementAt(j);
                    // Article links are deduplicated per page with the same substring test; every
                    // link on the page is passed on, titled from its "linktxt" attribute.
                    if (norepateString.contains(newsLt.getLink()))
                        continue;
                    norepateString = norepateString + newsLt.getLink();
                    news.setWebSite(newsLt.getLink());
                    news.setTitle(newsLt.getAttribute("linktxt"));
                    News newsCopy = null;
                    try {
                        // Each article gets its own clone because news is overwritten for the next
                        // link.
                        newsCopy = news.clone();
                    } catch (CloneNotSupportedException e) {
                        System.err.println("克隆nius失败：" + news.getWebSite());
                        continue;
                    }

                    ccr.get(newsCopy, ecoding);
                    ccr.save();
                }
            }

        }

        Date dateEnd = new Date();
        dni.setThreadStopTime(dateEnd.toLocaleString());
        dni.setFlag("downloaded");
        dns.udpate(dni);
    }

    /**
     * 判断字符串是否为单一的文件或文件夹名称
     */
    private boolean isFileName(String name) {
        // Unlike the InfoDowloader version, nothing is stripped first; the name passes only if
        // File reports it as its own name and it is not "." or "..".
        return name != null && new File(name).getName().equals(name)
                && !name.equals(".") && !name.equals("..");
    }

}

/*
 * Downloads one day's issue of a configured newspaper. run builds the front-page URL from the
 * config template and the news date, detects its encoding, and walks its links, letting
 * zhaoFilters pick the ones that lead to a page of the paper. Each page goes to getListOfContent,
 * which saves the page image and any PDF under folders built from the image path template, then
 * hands each article link to getContentByParser. That method fetches the article, saves its
 * images, adjusts its text and stores the record through dis. Progress and errors are written onto
 * the shared dni record and pushed through dns.
 */
package com.meldator.NewsGetter;

import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.pojo.News;
import com.meldator.pojo.PageNode;
import com.meldator.tools.DeleteWaste;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;
import com.meldator.urlstream.urlconnector;
import com.zhao.cx.htmlparser.Tag.Page;
import com.zhao.cx.htmlparser.Tag.TagImg;
import com.zhao.cx.htmlparser.filters.ImgFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

/**
 * Worker for one newspaper and date; dni must hold a download node before run, since run reads its
 * config and date first thing.
 */
public class InfoDowloader extends InterfaceOfInfoDowloader {
    private zhaoFilters filters;
    private Tools tools = new Tools();// 使用工具类
    /**
     * Starts as utf-8, but run replaces it with the detected encoding, and both helper methods
     * reuse it for every page and article they parse.
     */
    private String ecoding = "utf-8";// 网页编码

    public InfoDowloader() {
        filters = new zhaoFilters();
    }

    /**
     * 覆盖标准父类的方法
     */
    @Override
    public void run() {
        // The filters need the newspaper config before any link or image is tested.
        filters.setNc(dni.getNewspaperconfig());

        Date date = new Date();
        // Marks the node as in progress and stores it at once; the matching "downloaded" flag and
        // stop time are written by getListOfContent at the end of each page, not here.
        dni.setFlag("downloading");
        dni.setThreadStartTime(date.toLocaleString());
        dns.udpate(dni);
        String url = dni.getNewspaperconfig().getPageUrlfront().replace(
                "{linkdate}", dni.getNewsDate());
        System.out.println("将要下载：" + url);

        // 探测网页编码
        DetectEcoding de = new DetectEcoding();
        de.setUrl(url);
        // Also stored on dni, so the detected encoding is kept with the download record.
        ecoding = de.getEcoding();
        dni.setEcoding(ecoding);
        try {
            // 获得所有的版-文章链接（页面）
            Parser parser = new Parser();
            parser.setURL(url);
            parser.setEncoding(ecoding);
            NodeList nodeList = tools.getLinkTagsByParser(parser);

            int nodeListsize = nodeList.size();
            // Seen links are joined into one string and tested with contains, so a link that is a
            // substring of the joined text is also skipped as a repeat.
            String noRepeatUrl = "";// 去掉每个页面下的重复链接
            PageNode pn = new PageNode();
            // Shared base for every page: paper name and date are set once, page fields are
            // overwritten per page, and getListOfContent works on a clone.
            News news = new News();
            news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
            news.setDate(dni.getNewsDate());
            // 下载每个版面上的图片和每张图片资讯
            for (int i = 0; i < nodeListsize; i++) {
                Node tag = nodeList.elementAt(i);
                LinkTag link = (LinkTag) tag;
                if (!noRepeatUrl.contains(link.getLink())) {
                    Node tagPdf = null;
                    // The next link in the list is offered as this page's PDF link; if fetching it
                    // throws, the current link is passed in its place.
                    try {
                        tagPdf = nodeList.elementAt(i + 1);
                    } catch (Exception e) {
                        tagPdf = link;
                    }
                    // Yields a PageNode with page name, number, URL and PDF URL when the link is
                    // accepted as a page, or null otherwise.
                    pn = filters.isNodeLink(link, (LinkTag) tagPdf);

                    if (pn != null) {
                        news.setNewsPageName(pn.getPageName());
                        news.setPageNum(pn.getPageNum());
                        getListOfContent(pn.getUrl(), news, pn.getPdfurl());
                        // Only links accepted as pages are recorded as seen, so a rejected link is
                        // tested again if it recurs.
                        noRepeatUrl += link.getLink();
                    }
                }
            }
        } catch (ParserException e) {
            // The error is appended to the log after a "#" separator, and the method returns
            // without setting the downloaded flag.
            dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
                    + url);
            System.out.println(url + ":页面不存在" + ":" + e.getMessage());
            return;
        }
    }

    /**
     * 用htmlparser解析的方法获得一天所有详细内容，整理到NEWS类中
     * 
     * @param url
     * @param newsBase
     * @param urlOfPdf
     */
    private void getListOfContent(String url, News newsBase, String urlOfPdf) {
        News news = null;
        try {
            // Works on a copy so page fields set here don't leak into the base News that run
            // reuses.
            news = (News) newsBase.clone();
        } catch (CloneNotSupportedException e1) {
            e1.printStackTrace();
        }
        urlconnector uc = new urlconnector();
        urlconnector ucpdf = new urlconnector();

        String Folder = dni.getNewspaperconfig().getImageLujingMoban();

        // Spaces are removed from the page number, e.g. "A 1" becomes "A1", which must pass
        // isFileName before it is used as a folder.
        String pageDir = news.getPageNum().replace(" ", "").trim();
        if (!isFileName(pageDir)) {
            dni.setDownloadlog(dni.getDownloadlog() + "#" + pageDir + url);
            System.out.println("版面名称不能作为文件夹名：" + pageDir + ":" + url);
            return;
        }
        // At page level the "{pageNum}/{webSite}" part of the template collapses to the page
        // folder alone, and {date} becomes the news date.
        Folder = Folder.replace("{date}", dni.getNewsDate()).replace(
                "{pageNum}/{webSite}", pageDir);
        Folder = routerProcesser(Folder);
        String routeOfPageImage = "";
        String routeOfPagePdf = "";
        String pdfFolderString = "";

        Parser parser = new Parser();
        try {
            parser.setURL(url);
            parser.setEncoding(ecoding);// 设置页面编码格式
            NodeList imglist = tools.getImageTagByParser(parser);// 获取当前界面的图片对象列表
            NodeList list = tools.getLinkTagsByParser(parser);// 获取当前界面的所有连接对象列表

            int imglistsize = imglist.size();
            String unrepeat = "";// 用于下载当前界面的图片时去重复连接
            for (int j = 0; j < imglistsize; j++) {
                Node tag = imglist.elementAt(j);
                // Setting the base URL lets relative image sources resolve against this page.
                tag.getPage().setBaseUrl(url);
                if (tag instanceof ImageTag) {
                    ImageTag it = (ImageTag) tag;
                    String imgUrl = filters.isPageImage(it);// 过滤当前图片对象是否是目标图片地址
                    // An image is taken only if the filter returns a URL, that URL is not in the
                    // seen string, and its file name is a plain name.
                    if (imgUrl != null && !unrepeat.contains(imgUrl)
                            && isFileName(filters.getImgName(imgUrl))) {// 如果是页面上的大图片：
                        // 先组建本地存储路径
                        routeOfPageImage = Folder.substring(2, Folder.length())
                                + "/" + filters.getImgName(imgUrl);
                        // The stored path drops the folder's first two characters, e.g. folder
                        // "./x/A1" and image "p.jpg" give "x/A1/p.jpg"; if several images pass,
                        // the later one overwrites this field.
                        news.setPageImageLocal(routeOfPageImage);
                        // 如果有pdf版面链接
                        if (urlOfPdf != null
                                && isFileName(filters.getImgName(urlOfPdf))) {
                            // 先组建本地pdf的存储路径
                            pdfFolderString = Folder
                                    .replace("/imagepage/", "/bzpdf/");
                            // The PDF goes in a sibling folder with "/imagepage/" swapped for
                            // "/bzpdf/", and the same two-character trim gives its stored path.
                            routeOfPagePdf = pdfFolderString.substring(2,
                                    pdfFolderString.length())
                                    + "/" + filters.getImgName(urlOfPdf);
                            news.setPagePdfLocal(routeOfPagePdf);

                            news.setUrlOfPdf(urlOfPdf);

                            System.out.println("下载版面pdf：" + urlOfPdf + " 中......");
                            // 开始下载版面pdf
                            int pdfi = ucpdf.getSaveImage(urlOfPdf,
                                    pdfFolderString,
                                    filters.getImgName(urlOfPdf));
                            // A negative result is only logged; the local and network PDF paths
                            // stay set on the record.
                            if (pdfi < 0) {
                                System.out
                                        .println("版面pdf下载不下来：" + pdfi + ":" + urlOfPdf
                                                + ":" + pdfFolderString + ":"
                                                + filters.getImgName(urlOfPdf));
                            }
                        } else {
                            news.setPagePdfLocal(null);
                        }

                        System.out.println("下载版面图片：" + imgUrl + " 中......");
                        // 开始下载图片
                        int i = uc.getSaveImage(imgUrl, Folder,
                                filters.getImgName(imgUrl));
                        news.setPageImageNet(imgUrl);
                        // As with the PDF, a failed download is only logged and the image paths
                        // remain on the record.
                        if (i < 0) {
                            System.out.println("版面图片下载不下来：" + i + ":" + imgUrl
                                    + ":" + Folder + ":"
                                    + filters.getImgName(imgUrl));
                        }

                        // Recorded as seen after the download attempt, with the same substring
                        // test used in run.
                        unrepeat += imgUrl;
                    }
                }

            }

            String noRepeatUrl = "";
            int listsize = list.size();
            for (int i = 0; i < listsize; i++) {
                LinkTag link = (LinkTag) list.elementAt(i);
                // Yields a News holding the article URL and title, or null for links that are not
                // articles.
                News n = filters.isContentLink(link, news);// 过滤当前对象连接类是否是新闻类

                if (n != null && !noRepeatUrl.contains(n.getWebSite())) {
                    // 组建news对象实体：
                    news.setWebSite(n.getWebSite());
                    news.setTitle(n.getTitle());
                    noRepeatUrl += n.getWebSite();
                    getContentByParser(news);
                }
            }

        } catch (ParserException e) {
            dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
                    + url);
            System.out.println("无法从此连接获取到任何信息：" + e.getMessage() + ":" + url);
            return;
        }

        // Reached after each page that parses, so the stop time and "downloaded" flag are
        // rewritten once per page and reflect the last one.
        Date dateEnd = new Date();
        dni.setThreadStopTime(dateEnd.toLocaleString());
        dni.setFlag("downloaded");
        dns.udpate(dni);
    }

    /**
     * 从新闻连接获取新闻正文和图片并存入数据库
     * 
     * @param newsBase
     */
    private void getContentByParser(News newsBase) {
        News news = null;
        try {
            news = (News) newsBase.clone();
        } catch (CloneNotSupportedException e1) {
            e1.printStackTrace();
        }
        // Cleared so only images saved from this article can become its last image.
        news.setUrlOflastImage(null);
        urlconnector uc = new urlconnector(ecoding);

        List listOfImageNum = new ArrayList();
        int imgSum = 0;// 当前新闻中图片总数
        String Folder = dni.getNewspaperconfig().getImageLujingMoban();
        String pageDir = news.getPageNum().replace(" ", "").trim();
        // siteDir is the last segment of the article URL, e.g. "content_12.htm" for
        // ".../a/content_12.htm"; both it and the page folder must pass isFileName.
        String siteDir = news.getWebSite().substring(
                news.getWebSite().lastIndexOf("/") + 1,
                news.getWebSite().length());
        if (!isFileName(pageDir) || !isFileName(siteDir)) {
            String msg = "版面或新闻链接不能作为文件夹名：" + news.getWebSite();
            dni.setDownloadlog(dni.getDownloadlog() + "#" + msg);
            System.out.println(msg);
            return;
        }
        // Here the template keeps both levels: {pageNum} becomes the page folder and {webSite} the
        // last URL segment, giving one folder per article.
        Folder = Folder.replace("{date}", dni.getNewsDate());
        Folder = Folder.replace("{pageNum}", news.getPageNum().replace(" ", "")
                .trim());
        Folder = Folder.replace("{webSite}", news.getWebSite().substring(
                news.getWebSite().lastIndexOf("/") + 1,
                news.getWebSite().length()));
        Folder = Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(
                ">", "").replaceAll("<", "").replaceAll("\\|", "").replaceAll(
                "\\\"", "");// 去掉Folder里文件夹名称带有不合法字符的问题
        Folder = routerProcesser(Folder);
        // Article images go under "/jt/" instead of "/imagepage/".
        Folder = Folder.replace("/imagepage/", "/jt/");

        // Starts empty; addImageLocal adds one entry per saved image.
        news.setImageLocal("");
        NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);
        try {
            Parser parser = new Parser();
            parser.setURL(news.getWebSite());
            parser.setEncoding(ecoding);// 设置页面编码格式
            // The matched nodes are not kept; running the filter makes the lexer read the page, so
            // its text can be taken below.
            parser.extractAllNodesThatMatch(imgFilter);

            Page p = new Page();
            // p gets the page URL and encoding as its base and the raw HTML as its stream, which
            // ImgFilter and the text filters then read.
            p.setBasePageUrl(parser.getURL(), ecoding);
            p.setPageStream(parser.getLexer().getPage().getText());
            // 获取文章里的标题，作者，图片仍在设置为空。
            ImgFilter lf = new ImgFilter();
            List list = lf.getAllNoNullLink(p);// 获取当前界面的所有图片对象列表

            int listsize = list.size();
            String sameUrlofImage = "";// 记录已下载的图片地址，用于去重

            DeleteWaste dw = new DeleteWaste();
            // 解析文本内容
            news.setAuthor(filters.getAuthor(p.getPageStream()));
            // The subtitle found in the page is appended to the link title after four spaces.
            news.setTitle(news.getTitle() + "    "
                    + filters.getFuTitle(p.getPageStream()));
            // getNewsText2 also receives listOfImageNum; the list is not read again in this
            // method.
            String newsText = filters.getNewsText2(p.getPageStream(),
                    listOfImageNum);// 解析出没有span的新闻正文content

            for (int i = 0; i < listsize; i++) {
                TagImg imglink = (TagImg) list.get(i);
                String imgUrl = filters.isContentImage(imglink);// 过滤当前对象连接类是否是新闻中的图片
                // An image is taken only if the filter accepts it, it differs from the stored page
                // image, it hasn't been seen in this article, and its name is a plain file name.
                if (imgUrl != null
                        && !filters.isSame(news.getPageImageLocal(), imgUrl)
                        && !sameUrlofImage.contains(imgUrl)
                        && isFileName(filters.getImgName(imgUrl))) {

                    sameUrlofImage += imgUrl;
                    // 开始下载图片
                    int re = uc
                            .getSaveImage(imgUrl, Folder,
                                    filters.getImgName(imgUrl));
                    // Only a positive result counts as saved; then the text is passed to
                    // ReplaceImageName with the local path, both paths are recorded and the count
                    // rises.
                    if (re > 0) {
                        String imgLocal = (Folder + "/" + filters
                                .getImgName(imgUrl)).substring(2);
                        newsText = dw.ReplaceImageName(newsText, imgLocal);
                        news.addImageLocal(imgLocal);
                        news.addImageNet(imgUrl);
                        news.setUrlOflastImage(imgUrl);
                        imgSum++;
                    }
                }
            }

            news.setNewsImageNum(String.valueOf(imgSum));
            // Script is removed from the text before it is appended to the record.
            news.addNewsText(dw.DeleteScript2(newsText));// 但插入的阅读原文连接不能去掉script脚本
            // An empty body is only logged here; the check below is what keeps it out of the
            // database.
            if (newsText.trim().equals("") || newsText == null) {
                String msg = "获取新闻正文未成功，新闻正文为空：" + news.getWebSite();
                dni.setDownloadlog(dni.getDownloadlog() + "#" + msg);
                System.out.println(msg);
            }
        } catch (ParserException e) {
            dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
                    + news.getWebSite());
            System.out.println("从此连接获取新闻正文错误：" + e.getMessage() + news.getWebSite());
            return;
        }

        // 广告或正文为空的新闻不存到数据库
        if (!news.getNewsText().trim().equals("广告")
                && !news.getNewsText().trim().equals("")
                && news.getNewsText().trim() != null) {
            try {
                // 日期统一为 yyyy/MM/dd 格式
                String dateString = news.getDate().trim().replace("/", "")
                        .replace("-", "");
                // The date is reshaped to yyyy/MM/dd after dropping slashes and dashes, e.g.
                // "2010-05-03" to "20100503" to "2010/05/03"; fewer than eight characters makes
                // substring throw.
                dateString = dateString.substring(0, 4) + "/"
                        + dateString.substring(4, 6) + "/"
                        + dateString.substring(6, 8);
                news.setDate(dateString);
                news.Convert();
                // Single quotes in the text become double quotes before the save.
                news.setNewsText(news.getNewsText().replace("'", "\""));// 换单引号为双引好，防止数据库插入错误
                // Stored in the table named in the newspaper config.
                dis.save(news, dni.getNewspaperconfig().getTableName().trim());
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("数据库中已经存在" + news.getWebSite()
                        + " 不再插入数据库...");
            }
        }
    }

    @Override
    public DownloadNodeImpl getDni() {
        return dni;
    }

    @Override
    public void setDni(DownloadNodeImpl dni) {
        this.dni = dni;
        // The worker is named "<paper name>:<date>" from the node.
        this.setName(dni.getNewspapername() + ":" + dni.getNewsDate());
    }

    /**
     * 去掉图片路径中的“第”“版”字
     * 
     * @param url
     *            网页中得到的字符串路径
     * @return 处理后的路径
     */
    private String routerProcesser(String url) {
        // Removes every 第 and 版; if nothing is left, e.g. for "第版", the current time in
        // milliseconds takes the place of 第, so the path is not empty.
        String router = url.replace("第", "").replace("版", "");
        if (router == null || router.length() <= 0) {
            String a = String.valueOf(System.currentTimeMillis());
            String rou = url.replace("第", a).replace("版", "");
            return rou;
        }
        return router;
    }

    /**
     * 判断字符串处理后是否为单一的文件或文件夹名称
     */
    private boolean isFileName(String name) {
        if (name == null) {
            return false;
        }
        // The name is accepted only if, after stripping those characters and ? * < > | ", File
        // reports it as its own name and it is not "." or ".."; e.g. "A1" passes, "a/b" fails.
        String n = name.replace("第", "").replace("版", "").replaceAll(
                "[?*<>|\"]", "");
        return new File(n).getName().equals(n) && !n.equals(".")
                && !n.equals("..");
    }

}

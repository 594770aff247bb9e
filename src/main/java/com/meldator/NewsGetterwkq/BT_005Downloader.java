/*
 * Downloads one day's issue of a newspaper site into local files and passes each article to
 * `dis.save`. `run` builds the index URL from the configured template and date, detects its
 * encoding and walks its links; each link the filters accept as a page goes to `getListOfContent`.
 * That method saves the page image and any PDF, then follows only the article links inside that
 * page's section of the source, and hands each one to `getContentByParser`. `getContentByParser`
 * fetches the article, saves its images, rewrites the text and stores the record. The encoding
 * found in `run` is kept in a field and reused by every later parser, and `setDni` must be called
 * before `run`, since every step reads the node's config and date.
 */
package com.meldator.NewsGetterwkq;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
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
 * A thread that downloads one newspaper issue, with the node, its config and its log shared
 * through the inherited `dni` field.
 */
public class BT_005Downloader extends InterfaceOfInfoDowloader
{
    /**
     * Decides which links and images count as pages, articles and images, and extracts author,
     * subtitle and text; it needs the newspaper config from `run` before use.
     */
    private aaazhaoFilters filters;
    private Tools tools = new Tools();
    /**
     * Starts as utf-8 but is overwritten by detection in `run` before any parsing, and is then
     * shared by all three download steps.
     */
    private String ecoding = "utf-8";

    public BT_005Downloader()
    {
        filters = new aaazhaoFilters();
    }

    @Override
    public void run()
    {

        // The filters must have the config before the first `isNodeLink` call below.
        filters.setNc(dni.getNewspaperconfig());
        Date date = new Date();
        // The node is marked downloading and its start time is pushed through `dns.udpate` before
        // any network work, so the state is visible while the index is fetched.
        dni.setFlag("downloading");
        dni.setThreadStartTime(date.toLocaleString());
        dns.udpate(dni);

        // Only the `{linkdate}` placeholder is filled; for date 2007-08-20 a template ending
        // `/{linkdate}/node.htm` becomes `/2007-08-20/node.htm`.
        String url = dni.getNewspaperconfig().getPageUrlfront()
                .replace("{linkdate}", dni.getNewsDate());
        System.out.println("将要下载：" + url);
        // 检测页面编码
        DetectEcoding de = new DetectEcoding();
        de.setUrl(url);
        // Stored on the node as well as in the field, so the saved record and the later parsers
        // agree on one charset.
        ecoding = de.getEcoding();
        dni.setEcoding(ecoding);
        // 得到所有的LinkTag与isNodeLink()比较，判断是否有满足条件的。
        try
        {
            Parser parser = new Parser();
            parser.setURL(url);
            parser.setEncoding(ecoding);
            NodeList nodeList = tools.getLinkTagsByParser(parser);
            int nodeListsize = nodeList.size();
            // Accepted page URLs are concatenated here, and a later link is skipped when its URL
            // occurs anywhere in this string.
            String noRepeatUrl = "";
            PageNode pn = new PageNode();
            News news = new News();
            news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
            news.setDate(dni.getNewsDate());
            for (int i = 0; i < nodeListsize; i++)
            {
                Node node = nodeList.elementAt(i);
                LinkTag link = (LinkTag) node;
                if (!noRepeatUrl.contains(link.getLink()))
                {
                    Node tagPdf = null;
                    try
                    {
                        // 取下一个标签，取不到时用当前链接代替。
                        tagPdf = nodeList.elementAt(i + 1);
                    }
                    catch (Exception e)
                    {
                        tagPdf = link;
                    }

                    // The following link tag is passed as the PDF candidate; the filter returns a
                    // PageNode with URL, name, number and PDF URL, or null for links that are not
                    // pages.
                    pn = filters.isNodeLink(link, (LinkTag) tagPdf);
                    if (pn != null)
                    {

                        news.setNewsPageName(pn.getPageName());
                        news.setPageNum(pn.getPageNum());

                        getListOfContent(pn.getUrl(), news, pn.getPdfurl());
                        // Only accepted links are recorded, so links the filter rejects are tested
                        // again each time they recur.
                        noRepeatUrl += link.getLink();
                    }
                }

            }
        }
        catch (ParserException e)
        {
            // An index that cannot be parsed is appended to the log as `#message` plus URL; the
            // flag set to downloading above is not changed here.
            dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
                    + url);
            System.out.println(url + ":页面不存在" + ":" + e.getMessage());

            return;
        }
    }

    /**
     * Handles one layout page: saves its image and PDF, then selects the article links that belong
     * to this page.
     */
    private void getListOfContent(String url, News baseNews, String urlOfPdf)
    {
        News news = null;
        try
        {
            news = baseNews.clone();
        }
        catch (CloneNotSupportedException e1)
        {

            e1.printStackTrace();
        }
        urlconnector uc = new urlconnector();
        urlconnector ucpdf = new urlconnector();
        String Folder = dni.getNewspaperconfig().getImageLujingMoban();
        // The literal `{pageNum}/{webSite}` is replaced as a whole, so page files go in the page
        // folder. For example, `./img/{date}/imagepage/{pageNum}/{webSite}` with 20070820 and 第3版
        // becomes `./img/20070820/imagepage/3` after `routerProcesser`.
        Folder = Folder.replace("{date}", dni.getNewsDate()).replace(
                "{pageNum}/{webSite}", news.getPageNum());
        Folder = routerProcesser(Folder);
        String routeOfPageImage = "";
        String routeOfPagePdf = "";
        String pdfFolderString = "";
        Parser parser = new Parser();

        try
        {
            parser.setURL(url);
            parser.setEncoding(ecoding);

            NodeList imglist = tools.getImageTagByParser(parser);
            NodeList list = tools.getLinkTagsByParser(parser);

            int imglistsize = imglist.size();
            String unrepeat = "";
            // 先下载图片。
            for (int j = 0; j < imglistsize; j++)
            {
                Node tag = imglist.elementAt(j);

                // 符合条件则下载
                if (tag instanceof ImageTag)
                {

                    ImageTag it = (ImageTag) tag;

                    String imgUrl = "";
                    imgUrl = filters.isPageImage(it);

                    if (imgUrl != null)
                    {
                        if (!unrepeat.contains(imgUrl))
                        {
                            // The first two characters (the leading `./` in the example) are
                            // dropped, so the stored path is relative: `img/20070820/imagepage/3/`
                            // plus the name from `getImgName`.
                            routeOfPageImage = Folder.substring(2,
                                    Folder.length())
                                    + "/" + filters.getImgName(imgUrl);
                            news.setPageImageLocal(routeOfPageImage);
                            if (urlOfPdf != null)
                            {
                                // 预处理字符串。
                                pdfFolderString = Folder.replace(
                                        "/imagepage/", "/bzpdf/");
                                routeOfPagePdf = pdfFolderString.substring(
                                        2,
                                        pdfFolderString
                                                .length())
                                        + "/" + filters.getImgName(urlOfPdf);
                                news.setPagePdfLocal(routeOfPagePdf);
                                news.setUrlOfPdf(urlOfPdf);
                                System.out.println("下载版面pdf：" + urlOfPdf
                                        + " 中......");
                                int pdfi = ucpdf
                                        .getSaveImage(urlOfPdf,
                                                pdfFolderString, filters
                                                        .getImgName(urlOfPdf));
                                // A negative result from `getSaveImage` is only printed, and the
                                // local PDF path set above stays on the record.
                                if (pdfi < 0)
                                {
                                    System.out.println("版面pdf下载不下来：" + pdfi
                                            + ":" + urlOfPdf + ":"
                                            + pdfFolderString + ":"
                                            + filters.getImgName(urlOfPdf));
                                }
                            }
                            else
                            {
                                // Clears any PDF path, so a page without a PDF link carries null.
                                news.setPagePdfLocal(null);
                            }
                            System.out.println("下载版面图片：" + imgUrl + " 中......");
                            int i = uc.getSaveImage(imgUrl, Folder, filters
                                    .getImgName(imgUrl));
                            news.setPageImageNet(imgUrl);
                            if (i < 0)
                            {
                                System.out.println("版面图片下载不下来：" + i + ":"
                                        + imgUrl + ":" + Folder + ":"
                                        + filters.getImgName(imgUrl));
                            }
                            // Same substring-based duplicate check as in `run`, here over image
                            // URLs.
                            unrepeat += imgUrl;
                        }
                    }
                }
            }

            // 下载新闻
            String noRepeatUrl = "";
            int listsize = list.size();
            for (int i = 0; i < listsize; i++)
            {
                LinkTag link = (LinkTag) list.elementAt(i);

                // Returns a News holding the article URL and title, or null when the link is not
                // an article.
                News n = filters.isContentLink(link, news);
                if (n != null)
                {
                    if (!noRepeatUrl.contains(n.getWebSite()))
                    {

                        // 版面号在页面源码中的位置。
                        int fenXiA = link.getPage().getText().indexOf(
                                news.getPageNum().replace("版", "").trim() + " ");
                        // 其后第一个<span的位置：
                        int fenXiB = link.getPage().getText().indexOf("<span",
                                fenXiA);
                        // link的起始位置：

                        int nowA = link.getStartPosition();
                        // Only links starting inside this window are taken as articles of the
                        // current page.
                        if (nowA >= fenXiA && nowA <= fenXiB)
                        {
                            // The shared page-level clone is updated per article;
                            // `getContentByParser` clones it again before adding article data.
                            news.setWebSite(n.getWebSite());
                            news.setTitle(n.getTitle());
                            noRepeatUrl += n.getWebSite();
                            // 获取内容
                            getContentByParser(news);
                        }
                    }
                }
            }
        }
        catch (ParserException e)
        {
            dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
                    + url);
            System.out.println("无法从此连接获取到任何信息：" + e.getMessage() + ":"
                    + url);
            return;
        }
        // Reached after each page that parses without error, so the node is marked downloaded
        // after the first page and updated again for every later one.
        Date dateEnd = new Date();
        // 设置下载结束时间
        dni.setThreadStopTime(dateEnd.toLocaleString());
        dni.setFlag("downloaded");
        dns.udpate(dni);
    }

    /**
     * Fetches one article, saves its images under a per-article folder, builds the text and stores
     * the record.
     */
    private void getContentByParser(News sourceNews)
    {
        News news = null;
        try
        {
            news = sourceNews.clone();
        }
        catch (CloneNotSupportedException e1)
        {
            e1.printStackTrace();
        }
        // Reset so the field only reflects images saved for this article, not a value copied from
        // the page.
        news.setUrlOflastImage(null);
        urlconnector uc = new urlconnector(ecoding);
        List listOfImageNum = new ArrayList();
        int imgSum = 0;
        String Folder = dni.getNewspaperconfig().getImageLujingMoban().replace(
                "{date}", dni.getNewsDate());

        Folder = Folder.replace("{pageNum}", news.getPageNum());
        // `{webSite}` becomes the last path segment of the article URL; for an article URL ending
        // in `/content_123.htm`, the segment is `content_123.htm`.
        Folder = Folder
                .replace(
                        "{webSite}",
                        news
                                .getWebSite()
                                .substring(
                                        news.getWebSite().lastIndexOf("/") + 1,
                                        news.getWebSite().length()));
        // Strips ? * > < | and double quotes, which are not allowed in Windows file names, since
        // the URL segment becomes a folder name.
        Folder = Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(
                ">", "").replaceAll("<", "").replaceAll("\\|", "").replaceAll(
                "\\\"", "");
        Folder = routerProcesser(Folder);
        // Article images go under `/jt/` instead of the page-image folder.
        Folder = Folder.replace("/imagepage/", "/jt/");
        news.setImageLocal("");

        NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);
        try
        {

            Parser parser = new Parser();
            parser.setURL(news.getWebSite());
            parser.setEncoding(ecoding);
            parser.extractAllNodesThatMatch(imgFilter);
            Page p = new Page();

            // The page source is given to a Page with its base URL so `ImgFilter` can list the
            // image tags found in it.
            p.setBasePageUrl(parser.getURL(), ecoding);
            p.setPageStream(parser.getLexer().getPage().getText());
            ImgFilter lf = new ImgFilter();
            List list = lf.getAllNoNullLink(p);
            int listsize = list.size();
            String sameUrlofImage = "";
            DeleteWaste dw = new DeleteWaste();
            news.setAuthor(filters.getAuthor(p.getPageStream()));
            // The subtitle is appended to the link title, separated by four spaces.
            news.setTitle(news.getTitle() + "    "+filters.getFuTitle(p.getPageStream()));
            // 添加正文内容。
            String newsText = "";
            newsText = filters.getNewsText2(p.getPageStream(),
                    listOfImageNum);

            // 下载正文图片
            for (int i = 0; i < listsize; i++)
            {
                TagImg imglink = (TagImg) list.get(i);
                String imgUrl = filters.isContentImage(imglink);

                // Images that `isSame` matches against the page image are skipped, along with URLs
                // already saved for this article.
                if (imgUrl != null
                        && !filters.isSame(news.getPageImageLocal(), imgUrl))
                {
                    if (!sameUrlofImage.contains(imgUrl))
                    {
                        sameUrlofImage += imgUrl;
                        int re = uc.getSaveImage(imgUrl, Folder, filters
                                .getImgName(imgUrl));
                        // Only a positive result counts as saved. The local path drops the first
                        // two characters, like the page paths, and `ReplaceImageName` rewrites the
                        // text to use it.
                        if (re > 0)
                        {
                            String imgLocal = (Folder + "/" + filters
                                    .getImgName(imgUrl)).substring(2);
                            newsText = dw.ReplaceImageName(newsText,
                                    imgLocal);
                            
                            news.addImageLocal(imgLocal);
                            news.addImageNet(imgUrl);
                            news.setUrlOflastImage(imgUrl);
                            imgSum++;
                        }
                    }
                }
            }
            // Counts only the images saved successfully, not all candidates.
            news.setNewsImageNum(String.valueOf(imgSum));

            // The text is passed through `DeleteScript2` when stored, but the emptiness check
            // below uses the text before that pass.
            news.addNewsText(dw.DeleteScript2(newsText));

            if (newsText.trim().equals("") || newsText == null)
            {

                String msg = "获取新闻正文未成功，新闻正文为空："
                        + news.getWebSite();
                dni.setDownloadlog(dni.getDownloadlog() + "#" + msg);
                System.out.println(msg);
            }
        }
        catch (ParserException e)
        {
            dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
                    + news.getWebSite());
            System.out.println("从此连接获取新闻正文错误：" + e.getMessage()
                    + news.getWebSite());
            return;
        }
        // 添加以上信息至数据库。
        if (news.getNewsText().trim().equals("广告")
                || news.getNewsText().trim().equals("")
                || news.getNewsText().trim() == null)
        {
            // Articles whose stored text is empty or exactly 广告 are not saved.
            return;
        }
        try
        {
            // 对日期进行处理，将类似于2007-08-20或20070820的日期处理为2007/08/20的形式。
            String dateString = news.getDate().trim().replace("/", "").replace(
                    "-", "");

            // Any exception in this block, including a date under eight characters, ends in the
            // catch below.
            dateString = dateString.substring(0, 4) + "/"
                    + dateString.substring(4, 6) + "/"
                    + dateString.substring(6, 8);
            news.setDate(dateString);
            // 执行其他转化原则
            news.Convert();
            // 插入数据库。
            dis.save(news, dni.getNewspaperconfig().getTableName().trim());
        }
        catch (Exception e)
        {
            // Every failure here, not only a duplicate key, prints the already-in-database message
            // and skips the record.
            e.printStackTrace();
            System.out.println("数据库中已经存在" + news.getWebSite() + " "
                    + "不再插入数据库...");
            return;
        }
    }

    @Override
    public DownloadNodeImpl getDni()
    {
        return dni;
    }

    @Override
    public void setDni(DownloadNodeImpl dni)
    {
        // The thread name combines newspaper name and date so concurrent downloads can be told
        // apart.
        this.dni = dni;
        // 设置线程名，以便区别
        this.setName(dni.getNewspapername() + ":" + dni.getNewsDate());
    }

    /**
     * Removes every 第 and 版 from a path, e.g. `./img/x/第3版` becomes `./img/x/3`. Only a string
     * made entirely of these characters becomes empty; in that case 第 is replaced by the current
     * time in milliseconds, so the result is never empty.
     */
    private String routerProcesser(String url)
    {
        // 去掉“第”和“版”。
        String router = url.replace("第", "").replace("版", "");
        if (router != null && router.length() > 0)
        {
            return router;
        }
        // 结果为空时，将“第”替换成时间戳（精确到毫秒）
        String millis = String.valueOf(System.currentTimeMillis());
        String rou = url.replace("第", millis).replace("版", "");
        return rou;

    }

}

/*
 * Downloads one newspaper issue. run loads the issue's index page and pairs each link with the
 * next one to find page entries. For each page, getListOfContent saves the page image and an
 * optional PDF, then follows every article link into getContentByParser, which saves article
 * images, extracts the text and stores the record. A single News object is shared and changed
 * along the whole walk, so page fields carry into every article saved from that page. Progress and
 * errors go to the node in dni, which is persisted through dns, and articles are saved through
 * dis. The encoding detected in run is kept in ecoding for all later parsing, so run must come
 * before the helpers.
 */
package com.meldator.newsbak;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.pojo.News;
import com.meldator.pojo.PageNode;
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
 * dni, dns and dis are inherited rather than declared here; setDni must be called before run,
 * because run uses dni at once.
 */
public class InfoDowloader_zgzqb20100723 extends InterfaceOfInfoDowloader {
    /**
     * This is only a default: run replaces it with the encoding detected for the index page, and
     * the page parsers, article parser and article image connector all reuse it.
     */
    private String ecoding = "utf-8";
    /**
     * Site-specific rules that decide which links are pages or articles and which images belong to
     * a page or an article, and that derive file names and article text.
     */
    private zhaoFilters_zgzqb20100723 filters;
    private Tools tools = new Tools();

    public InfoDowloader_zgzqb20100723() {
        super();
        filters = new zhaoFilters_zgzqb20100723();
    }

    @Override
    public void run() {
        Date date = new Date();
        // The node is marked in progress and persisted before any network access, so that state is
        // visible even if the index parse fails.
        dni.setFlag("downloading");
        dni.setThreadStartTime(date.toLocaleString());
        dns.udpate(dni);

        String url = dni.getNewspaperconfig().getPageUrlfront().replace(
                "{linkdate}",
                dni.getNewsDate());
        System.out.println("将要下载：" + url);

        DetectEcoding de = new DetectEcoding();
        de.setUrl(url);
        ecoding = de.getEcoding();
        dni.setEcoding(ecoding);

        try {
            Parser parser = new Parser();
            parser.setURL(url);
            parser.setEncoding(ecoding);
            NodeList nodeList = tools.getLinkTagsByParser(parser);
            int nodeListsize = nodeList.size();
            String noRepeatUrl = "";
            PageNode pn = new PageNode();
            News news = new News();
            news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
            news.setDate(dni.getNewsDate());
            for (int i = 0; i < nodeListsize; i++) {
                Node tag = nodeList.elementAt(i);
                LinkTag link = (LinkTag) tag;
                // A link is tested only when its URL does not already occur in the accumulated
                // string and a following link exists, because isNodeLink judges each link together
                // with the next one; the last link is therefore never tested.
                if (!noRepeatUrl.contains(link.getLink()) && i + 1 < nodeListsize) {
                    pn = this.filters.isNodeLink(link, (LinkTag) nodeList
                            .elementAt(i + 1));
                    if (pn != null) {
                        news.setNewsPageName(pn.getPageName());
                        news.setPageNum(pn.getPageNum());
                        // Page name and number are written onto the shared News before descending,
                        // so every article saved from this page carries them.
                        getListOfContent(pn.getUrl(), news, pn.getPdfurl());
                        noRepeatUrl += link.getLink();
                    }
                }

            }
        } catch (ParserException e) {
            // Failures are appended to the log with a '#' separator; the flag stays "downloading",
            // and this entry is not persisted through dns here.
            dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
                    + url);
            System.out.println(url + ":页面不存在" + ":" + e.getMessage());
            return;
        }

    }

    /**
     * 下载版面图片和版面pdf，并逐条处理版面中的新闻链接
     * 
     * @param url
     * @param news
     * @param urlOfPdf
     */
    private void getListOfContent(String url, News news, String urlOfPdf) {
        urlconnector uc = new urlconnector();

        urlconnector ucpdf = new urlconnector();

        String Folder = dni.getNewspaperconfig().getImageLujingMoban();

        Folder = Folder.replace("{date}", dni.getNewsDate());
        // The whole "{pageNum}/{webSite}" part is replaced by the page number, so page files go in
        // a per-page folder one level above the article folders that getContentByParser builds
        // from the same template.
        Folder = Folder.replace("{pageNum}/{webSite}", pathSegment(news.getPageNum()));
        Folder = this.routerProcesser(Folder);

        String routeOfPageImage = "";
        String routeOfPagePdf = "";
        String pdfFolderString = "";

        Parser parser = new Parser();
        try {
            parser.setURL(url);
            parser.setEncoding(ecoding);
            NodeList imglist = tools.getImageTagByParser(parser);
            NodeList list = tools.getLinkTagsByParser(parser);

            int imglistsize = imglist.size();
            // Image URLs already handled are concatenated here, and a later URL is skipped if it
            // occurs anywhere inside this string.
            String unrepeat = "";
            for (int j = 0; j < imglistsize; j++) {
                Node tag = imglist.elementAt(j);
                if (tag instanceof ImageTag) {
                    ImageTag it = (ImageTag) tag;
                    String imgUrl = this.filters.isPageImage(it);
                    if (imgUrl != null && !unrepeat.contains(imgUrl)) {

                        // substring(2) drops the first two characters of the folder to form the
                        // stored relative path; for a folder "./a/b" and image name "p.jpg" it
                        // stores "a/b/p.jpg", while the file itself is written under the full
                        // folder.
                        routeOfPageImage = Folder.substring(2,Folder.length()) + "/" + pathSegment(this.filters.getImgName(imgUrl));
                        news.setPageImageLocal(routeOfPageImage);

                        if (urlOfPdf != null) {
                            // The PDF folder swaps the "/jt/" segment for "/pdf/"; when the folder
                            // has no such segment, the PDF lands in the image folder.
                            pdfFolderString = Folder.replace("/jt/","/pdf/");

                            routeOfPagePdf = pdfFolderString.substring(2,pdfFolderString.length()) + "/" + pathSegment(this.filters.getImgName(urlOfPdf));
                            news.setPagePdfLocal(routeOfPagePdf);
                            news.setUrlOfPdf(urlOfPdf);

                            System.out.println("下载版面pdf：" + urlOfPdf + " 中......");
                            // The local PDF path was recorded before this download; a negative
                            // result is only printed and does not undo that path.
                            int pdfi = ucpdf.getSaveImage(urlOfPdf, pdfFolderString,
                                    pathSegment(this.filters.getImgName(urlOfPdf)));
                            if (pdfi < 0) {
                                System.out.println("版面pdf下载不下来：" + pdfi + ":" + urlOfPdf + ":"
                                        + pdfFolderString + ":"
                                        + this.filters.getImgName(urlOfPdf));
                            }
                            
                        } else {
                            // Clearing the value here stops a previous page's PDF path from
                            // carrying over through the shared News.
                            news.setPagePdfLocal(null);
                        }

                        System.out.println("下载版面图片：" + imgUrl + " 中......");
                        int i = uc.getSaveImage(imgUrl, Folder, pathSegment(this.filters
                                .getImgName(imgUrl)));
                        if (i < 0) {
                            System.out.println("版面图片下载不下来：" + i + ":" + imgUrl + ":"
                                    + Folder + ":"
                                    + this.filters.getImgName(imgUrl));
                        }

                        unrepeat += imgUrl;
                    }
                }
            }

            String noRepeatUrl = "";
            int listsize = list.size();
            for (int i = 0; i < listsize; i++) {
                LinkTag link = (LinkTag) list.elementAt(i);
                // Articles are de-duplicated by URL, and the accepted link's URL and title are
                // copied onto the shared News before the article is fetched.
                News n = this.filters.isContentLink(link, news);
                if (n != null && !noRepeatUrl.contains(n.getWebSite())) {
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
        Date dateEnd = new Date();
        // This runs at the end of every page that parsed, so the node is marked downloaded after
        // the first page and saved again after each later one; a page whose parse fails returns
        // before reaching it.
        dni.setThreadStopTime(dateEnd.toLocaleString());// 下载结束
        dni.setFlag("downloaded");// 完毕
        dns.udpate(dni);
    }

    /**
     * 使用htmlparser分析news正文内容
     * 
     * @param newsq
     */
    private void getContentByParser(News newsq) {
        News news = newsq;
        // The shared News still holds the previous article's image data, so both image fields are
        // reset before this article is processed.
        news.setUrlOflastImage(null);
        urlconnector uc = new urlconnector(ecoding);
        List listOfImageNum = new ArrayList();
        // 新闻连接页所有图片总数
        int imgSum = 0;
        String Folder = dni.getNewspaperconfig().getImageLujingMoban().replace(
                "{date}", dni.getNewsDate());
        Folder = Folder.replace("{pageNum}", pathSegment(news.getPageNum()));

        // The article folder is named after the last path segment of the article URL, e.g.
        // ".../content_5.htm" gives "content_5.htm".
        Folder = Folder.replace("{webSite}", pathSegment(news.getWebSite().substring(
                news.getWebSite().lastIndexOf("/") + 1,
                news.getWebSite().length())));

        // Removes ? * > < | and double quotes, which many file systems reject in names.
        Folder = Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(
                ">", "").replaceAll("<", "").replaceAll("\\|", "").replaceAll(
                "\\\"", "");
        Folder = this.routerProcesser(Folder);

        news.setImageLocal("");

        // 页面图片排除即可，剩下的就是新闻图片
        NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);

        try {
            Parser parser = new Parser();
            parser.setURL(news.getWebSite());
            parser.setEncoding(ecoding);

            // Parsing every node makes the lexer read the whole document; the page text is then
            // taken from it to build the Page below.
            parser.extractAllNodesThatMatch(imgFilter);

            Page p = new Page() ;
            p.setBasePageUrl(parser.getURL(),ecoding);
            p.setPageStream(parser.getLexer().getPage().getText());

            ImgFilter lf = new ImgFilter();
            List list = lf.getAllNoNullLink(p);

            // 图片可能有多张
            int listsize = list.size();
            String sameUrlofImage = "";
            for (int i = 0; i < listsize; i++) {
                TagImg imglink = (TagImg) list.get(i);
                String imgUrl = this.filters.isContentImage(imglink);
                // An image is skipped when the filter rejects it, when it matches the page image,
                // or when its URL occurs in the accumulated string of handled URLs.
                if (imgUrl == null
                        || this.filters.isSame(news.getPageImageLocal(),
                                imgUrl)
                        || sameUrlofImage.contains(imgUrl)) {
                    continue;
                } else {

                    sameUrlofImage += imgUrl;
                    // Files are named by the counter plus the extension, e.g. "0.jpg" and then
                    // "1.jpg"; the counter only advances on success, so names stay consecutive.
                    int re = uc.getSaveImage(imgUrl, Folder, imgSum
                            + pathSegment(this.filters.getImgExtenName(imgUrl)));
                    if (re > 0) {// 只有下载成功才将图片添加到图片本地目录中去，下载失败则丢弃
                        String imgLocal = (Folder + "/" + imgSum + pathSegment(this.filters
                                .getImgExtenName(imgUrl))).substring(2);

                        // Paths are joined with a leading ';', so two images give
                        // ";x/0.jpg;x/1.jpg".
                        news.setImageLocal(news.getImageLocal() + ";"
                                + imgLocal);

                        news.setUrlOflastImage(imgUrl);

                        imgSum++;
                    } else {
                        continue;
                    }

                }

            }

            // 得正文
            String newsText = this.filters.getNewsText(p.getPageStream(),
                    listOfImageNum);

            // The count is the number of images actually saved, not the number found on the page.
            news.setNewsImageNum(String.valueOf(imgSum));
            news.setNewsText(newsText);

            // An empty text is only logged here; the check below then skips saving.
            if (newsText.trim().equals("") || newsText == null) {
                String msg = "获取新闻正文未成功，新闻正文为空：" + news.getWebSite();
                dni.setDownloadlog(dni.getDownloadlog() + "#" + msg);
                System.out.println(msg);
            }
        } catch (ParserException e) {
            dni
                    .setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage()
                            + news.getWebSite());
            System.out.println("从此连接获取新闻正文错误：" + e.getMessage()
                    + news.getWebSite());
            return;
        }
        // Articles whose text is empty or exactly "广告" are not stored.
        if (news.getNewsText().trim().equals("广告")
                || news.getNewsText().trim().equals("")
                || news.getNewsText().trim() == null) {

        } else {
            try {
                // Separators are stripped and the first eight digits regrouped, so "yyyy-MM-dd"
                // becomes "yyyy/MM/dd"; an already converted value gives the same result, which
                // matters because the date lives on the shared News.
                String dateString = news.getDate().trim().replace("/", "")
                        .replace("-", "");
                dateString = dateString.substring(0, 4) + "/"
                        + dateString.substring(4, 6) + "/"
                        + dateString.substring(6, 8);
                news.setDate(dateString);
                news.Convert();

                // The table name comes from the paper's configuration; any exception in this
                // block, including a date shorter than eight digits, is reported as an existing
                // row.
                dis.save(news, dni.getNewspaperconfig().getTableName().trim());
            } catch (Exception e) {
                System.out.println("数据库中已经存在" + news.getWebSite()
                        + " 不再插入数据库...");
                return;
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
        // The name combines paper name and issue date, which makes concurrent downloads
        // distinguishable.
        this.setName(dni.getNewspapername() + ":" + dni.getNewsDate());
    }

    /**
     * Turns a value into a single path component by removing both slash kinds; a result made only
     * of dots, such as "..", becomes underscores ("__"), so it cannot refer to the current or
     * parent folder. Null stays null.
     */
    private String pathSegment(String name) {
        if (name == null) {
            return null;
        }
        String segment = name.replace("/", "").replace("\\", "");
        if (segment.length() > 0 && segment.replace(".", "").length() == 0) {
            return segment.replace(".", "_");
        }
        return segment;
    }

    /**
     * Removes the characters 第 and 版 from the path; only when nothing remains (e.g. input "第版") is
     * 第 replaced by the current millisecond time, so the result is a non-empty name.
     */
    private String routerProcesser(String url) {
        String router = url.replace("第", "").replace("版", "");
        if (router != null && router.length() > 0) {
            return router;
        } else {
            String a = String.valueOf(System.currentTimeMillis());
            String rou = url.replace("第", a).replace("版", "");
            return rou;
        }

    }

}

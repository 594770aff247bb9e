/*
 * Downloads one newspaper issue for one date. run() reads the issue's index page and hands each
 * page link the filters accept to getListOfContent(), which saves that page's image and PDF and
 * follows each article link into getContentByParser(). That method saves the article's images,
 * cleans its text and stores the record through dis. A News object passes down this chain and is
 * cloned at each level, so fields set for one page or article do not leak into the next one. The
 * charset found in run is reused for all later requests, and each download target must lie inside
 * the folder fixed by the configured path template.
 */
package com.meldator.newsbak2;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.pojo.News;
import com.meldator.pojo.PageNode;
import com.meldator.tools.DeleteWaste;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;
import com.meldator.urlstream.urlconnector;
import com.zhao.cx.htmlparser.Tag.Page;
import com.zhao.cx.htmlparser.filters.ImgFilter;

import java.io.File;
import java.io.IOException;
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

public class InfoDowloader_xwhb20101127 extends InterfaceOfInfoDowloader {

    

    /**
     * Replaced in run by the charset detected from the index page, then reused for every page,
     * article and image request; utf-8 applies only before run sets it.
     */
    private String ecoding = "utf-8";

    /**
     * Holds the site-specific rules for page links, page images, article links, article images and
     * text; run gives it the newspaper config before any of them is called.
     */
    private zhaoFilters_xwhb20101127 filters ;

    private Tools tools = new Tools();

    public InfoDowloader_xwhb20101127() {
        filters = new zhaoFilters_xwhb20101127();
    }

    /*
     * 1 get all pagelink by filter1 2 get all image by filter2 3 get all
     * contentlink by filter3
     */
    @Override
    public void run() {
        // Must happen before any filter call below.
        filters.setNc(dni.getNewspaperconfig());
        // set downloading log of this thread

        Date date = new Date();
        dni.setFlag("downloading");
        dni.setThreadStartTime(date.toLocaleString());
        // Saves the downloading state before network work starts, so a later failure still leaves
        // a record of the attempt.
        dns.udpate(dni); // save the log .

        // page 1 -----------filter1
        String url = dni.getNewspaperconfig().getPageUrlfront().replace(
                "{linkdate}", dni.getNewsDate());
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
            PageNode pn = new PageNode(); // useless
            News news = new News();
            news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
            news.setDate(dni.getNewsDate());
            for (int i = 0; i < nodeListsize; i++) {
                Node tag = (Node) nodeList.elementAt(i);
                LinkTag link = (LinkTag) tag;
                // Seen links are kept in one concatenated string, so a link that is a substring of
                // an earlier accepted link is also skipped.
                if (noRepeatUrl.contains(link.getLink())) {
                    continue;
                }

                // the following link (or this one, if there is none) may point to the page pdf
                Node tagPdf = null;
                // The next link in the list is offered to the filter as the page PDF candidate; if
                // reading it throws, the current link is used instead.
                try {
                    tagPdf = nodeList.elementAt(i + 1);
                } catch (Exception e) {
                    tagPdf = tag;
                }
                // A null result marks a non-page link; such links are skipped and are not added to
                // noRepeatUrl.
                pn = filters.isNodeLink((LinkTag) tag, (LinkTag) tagPdf);
                if (pn == null) {
                    continue;
                }
                // The shared news is changed in place, but getListOfContent clones it, so each
                // page works on its own copy.
                news.setNewsPageName(pn.getPageName());
                news.setPageNum(pn.getPageNum());
                // page n -----------filter2
                getListOfContent(pn.getUrl(), news, pn.getPdfurl());

                noRepeatUrl += link.getLink();
            }
        } catch (ParserException e) {
            // On failure the log is extended and the flag stays at "downloading".
            dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage() + url);
            System.out.println(url + ":页面不存在" + ":" + e.getMessage());
            return;
        }
    }

    /*
     * get All ContentLink ,image,pagePdf and imagePdf of current page used by
     * filter 2
     */
    private void getListOfContent(String url, News source, String urlOfPdf) {
        News news = null;
        try {
            // Cloned so the page-level fields set below stay out of the caller's object, which is
            // reused for the next page.
            news = source.clone();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }
        urlconnector uc = new urlconnector();
        urlconnector ucpdf= new urlconnector();
        String Folder = dni.getNewspaperconfig().getImageLujingMoban();
        // For example, a template "./img/imagepage/{date}/{pageNum}/{webSite}" with date 20101127
        // and page 01 becomes "./img/imagepage/20101127/01".
        Folder = Folder.replace("{date}", dni.getNewsDate()).replace(
                "{pageNum}/{webSite}", news.getPageNum());
        Folder = routerProcesser(Folder);
        // The fixed prefix of the template, used to reject image paths that would resolve outside
        // it.
        String baseFolder = baseFolderOf(dni.getNewspaperconfig().getImageLujingMoban());
        String routeOfPageImage = "";
        String routeOfPagePdf = "";
        String pdfFolderString="";
        
        Parser parser = new Parser();
        try {
            parser.setURL(url);
            parser.setEncoding(ecoding);
            NodeList imglist = tools.getImageTagByParser(parser);
            // imgbiaoqian start

            NodeList list = tools.getLinkTagsByParser(parser);

            // The last link whose text contains ".pdf" overrides the PDF URL passed in from run.
            for (int k = 0; k < list.size(); k++) {
                LinkTag lt = (LinkTag) list.elementAt(k);
                if (lt.getText().contains(".pdf")) {
                    urlOfPdf = lt.getLink();
                }
            }

            // imgbiaoqian end
            int imglistsize = imglist.size();
            String unrepeat = "";

            for (int j = 0; j < imglistsize; j++) {
                Node tag = (Node) imglist.elementAt(j);
                if (tag instanceof ImageTag) {
                    ImageTag it = (ImageTag) tag;
                    String imgUrl = filters.isPageImage(it);
                    if (imgUrl == null) {
                        continue;
                    }
                    if (unrepeat.contains(imgUrl)) {
                        continue;
                    }
                    // Paths that resolve outside the base folder are skipped without downloading.
                    if (!staysInside(baseFolder, Folder + "/" + filters.getImgName(imgUrl))) {
                        continue;
                    }
                    // Drops the first two characters of the folder, so
                    // "./img/imagepage/20101127/01" gives the stored route
                    // "img/imagepage/20101127/01/a.jpg".
                    routeOfPageImage = Folder.substring(2, Folder.length())
                            + "/" + filters.getImgName(imgUrl);
                    news.setPageImageLocal(routeOfPageImage);
                    // The PDF folder mirrors the image folder with /imagepage/ swapped for
                    // /bzpdf/, and the base is swapped the same way so the containment check
                    // compares matching trees.
                    if (urlOfPdf != null && staysInside(baseFolder.replace("/imagepage/", "/bzpdf/"),
                            Folder.replace("/imagepage/", "/bzpdf/") + "/" + filters.getImgName(urlOfPdf))) {
						pdfFolderString=Folder.replace("/imagepage/", "/bzpdf/");
                        routeOfPagePdf = pdfFolderString.substring(2, pdfFolderString.length())
                                + "/" + filters.getImgName(urlOfPdf);
                        news.setPagePdfLocal(routeOfPagePdf);
                        news.setUrlOfPdf(urlOfPdf);
                        System.out.println("下载版面pdf：" + urlOfPdf + " 中......");
                        int pdfi=ucpdf.getSaveImage(urlOfPdf, pdfFolderString, filters.getImgName(urlOfPdf));
                        // A negative return marks a failed download; it is only printed, and the
                        // PDF route is still kept in news.
                        if(pdfi<0) System.out.println("版面pdf下载不下来："+pdfi+":"+urlOfPdf+":"+pdfFolderString+":"+filters.getImgName(urlOfPdf));
                    } else {
                        // Clears any PDF route from an earlier image on this page.
                        news.setPagePdfLocal(null);
                    }
                    System.out.println("下载版面图片：" + imgUrl + " 中......");
                    int i = uc
                             .getSaveImage(imgUrl, Folder, filters.getImgName(imgUrl));
                    news.setPageImageNet(imgUrl);

                    if (i < 0) {
                        System.out.println("版面图片下载不下来：" + i + ":" + imgUrl +":"+Folder+":"+ filters.getImgName(imgUrl));
                    }

                    unrepeat += imgUrl;
                }
            }

            /*
			 * 以下针对正文处理
			 */
            String noRepeatUrl = "";

            int listsize = list.size();
            // Each new article URL triggers a full article fetch; duplicates are matched by
            // substring against the URLs already handled.
            for (int i = 0; i < listsize; i++) {
                LinkTag link = (LinkTag) list.elementAt(i);
                News n = filters.isContentLink(link, news);
                if (n == null || noRepeatUrl.contains(n.getWebSite())) {
                    continue;
                }
                news.setWebSite(n.getWebSite());
                news.setTitle(n.getTitle());
                noRepeatUrl += n.getWebSite();
                // connect to webSite and extract informationion
                getContentByParser(news);
            }
        } catch (ParserException e) {
            dni.setDownloadlog(dni.getDownloadlog() + "#" + e.getMessage() + url);
            System.out.println("无法从此连接获取到任何信息："+e.getMessage() + ":" + url);
            return;
        }
        // Marks the node downloaded after each page that parses; a parse failure returns before
        // this point and leaves the earlier flag in place.
        Date dateEnd = new Date();
        dni.setThreadStopTime(dateEnd.toLocaleString());
        dni.setFlag("downloaded");
        dns.udpate(dni); // save this log
    }

    private void getContentByParser(News newsIn) {
        News news = null;
        try {
            news = newsIn.clone();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }
        // The article starts with no last image; only a successful download below sets one.
        news.setUrlOflastImage(null);
        urlconnector uc = new urlconnector(ecoding);
        List listOfImageNum = new ArrayList();
        int imgSum = 0;

        String Folder = dni.getNewspaperconfig().getImageLujingMoban().replace(
                "{date}", dni.getNewsDate());

        // strip characters that are not allowed in folder names
        Folder = Folder.replace("{pageNum}", news.getPageNum());
        Folder = Folder
                .replace(
                "{webSite}",
                news
                .getWebSite()
                .substring(
                news.getWebSite().lastIndexOf("/") + 1,
                news.getWebSite().length()));
        Folder = Folder.replaceAll("\\?","").replaceAll("\\*","").replaceAll(">","").replaceAll("<","").replaceAll("\\|","").replaceAll("\\\"","");
        Folder = routerProcesser(Folder);
        // Article images go under /jt/ instead of /imagepage/, and the base folder is swapped the
        // same way so staysInside checks the matching tree.
        Folder = Folder.replace("/imagepage/", "/jt/");
        String baseFolder = baseFolderOf(dni.getNewspaperconfig().getImageLujingMoban())
                .replace("/imagepage/", "/jt/");
        news.setImageLocal("");
        NodeClassFilter imgtag = new NodeClassFilter(ImageTag.class);
        try {
            Parser parser = new Parser();
            parser.setURL(news.getWebSite());
            parser.setEncoding(ecoding);
            NodeList list1 = tools.getLinkTagsByParser(parser);
			// Wraps the fetched HTML with its base URL so ImgFilter and getNewsText2 can work on
			// it.
			Page p=new Page();
			p.setBasePageUrl(parser.getURL(), ecoding);
			p.setPageStream(parser.getLexer().getPage().getText());
			ImgFilter lf=new ImgFilter();
			lf.getAllNoNullLink(p);
			
            int listsize = list1.size();
            String sameUrlofImage = "";
			DeleteWaste dw = new DeleteWaste();
			// The text is extracted before the image loop, and each saved image then rewrites its
			// reference in this text.
			String newsText = filters.getNewsText2(p.getPageStream(),listOfImageNum);
			for (int i = 0; i < listsize; i++) {
                LinkTag imglink = (LinkTag) list1.elementAt(i);
                String imgUrl = filters.isContentImage(imglink);
                // Skips non-images, the page image itself, and URLs already seen.
                if (imgUrl == null||filters.isSame(news.getPageImageLocal(),imgUrl)||sameUrlofImage.contains(imgUrl)) {
                    continue;
                }
                // Recorded as seen before the folder check, so a rejected image is not tried
                // again.
                sameUrlofImage+=imgUrl;
                if (!staysInside(baseFolder, Folder + "/" + filters.getImgName(imgUrl))) {
                    continue;
                }
                int re = uc.getSaveImage(imgUrl, Folder, filters
                         .getImgName(imgUrl));
                // Only a positive return counts as saved; failed images are left out of the text,
                // the lists and imgSum.
                if (re > 0) {
					String imgLocal = (Folder + "/" + filters
					  .getImgName(imgUrl)).substring(2);
					newsText = dw.ReplaceImageNameLink(newsText, imgLocal);
                    news.addImageLocal(imgLocal);
                    news.addImageNet(imgUrl);
                    news.setUrlOflastImage(imgUrl);
                    imgSum++;
                }
            }
            news.setNewsImageNum(String.valueOf(imgSum));
			newsText = dw.DeleteScript2(newsText);
			news.addNewsText(newsText);
			// An empty text is logged but not saved, because the check below skips it.
			if (newsText.trim().equals("") || newsText == null){ 
				String msg="获取新闻正文未成功，新闻正文为空："+news.getWebSite();
				dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);
				System.out.println(msg);
			}
            
        } catch (ParserException e) {
            dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+news.getWebSite());
            System.out.println("从此连接获取新闻正文错误："+e.getMessage()+news.getWebSite());
            return;
        }

        // Articles whose text is empty or exactly "广告" (advertisement) are not stored.
        if (news.getNewsText().trim().equals("广告") || news.getNewsText().trim().equals("") || news.getNewsText().trim() == null) {

        } else {

            try {
                // Normalises the date to yyyy/MM/dd, for example "2010-11-27" becomes "20101127"
                // and then "2010/11/27"; a date shorter than eight characters throws here.
                String dateString = news.getDate().trim().replace("/", "")
                        .replace("-", "");
                dateString = dateString.substring(0, 4) + "/"
                        + dateString.substring(4, 6) + "/"
                        + dateString.substring(6, 8);
                news.setDate(dateString);
                news.Convert();
                dis.save(news, dni.getNewspaperconfig().getTableName().trim());
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("数据库中已经存在" + news.getWebSite() + " 不再插入数据库...");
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
        // The thread name combines the newspaper name and the issue date, so each issue's thread
        // can be told apart.
        this.setName(dni.getNewspapername() + ":" + dni.getNewsDate()); // set
        // the
        // Thread
        // name
    }

    /**
     * Cuts the template at its first '{' and then after the last '/', so
     * "./img/imagepage/{date}/x" gives "./img/imagepage/"; a template with no '/' gives "", which
     * canonicalises to the working directory.
     */
    private String baseFolderOf(String template) {
        int brace = template.indexOf('{');
        String prefix = brace < 0 ? template : template.substring(0, brace);
        return routerProcesser(prefix.substring(0, prefix.lastIndexOf('/') + 1));
    }

    /**
     * Compares canonical paths; the appended separator stops "/a/b" from accepting "/a/bc", and an
     * IOException counts as outside, so that file is skipped.
     */
    private boolean staysInside(String base, String path) {
        try {
            String b = new File(base).getCanonicalPath();
            String p = new File(path).getCanonicalPath();
            return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Removes every "第" and "版"; if nothing is left, for example with "第版", each "第" is replaced
     * by the current millisecond time instead, so the result is not empty.
     */
    private String routerProcesser(String url) {
       String router = url.replace("第", "").replace("版", "");
		if (null == router || router.length() <= 0) {
			String timestamp = String.valueOf(System.currentTimeMillis());
			String rou = url.replace("第", timestamp).replace("版", "");
			return rou;
		}else return router;
    }
}

/*
 * Downloads one newspaper edition published as a Flash page index and stores each article in the
 * database. run marks the download node as downloading, builds the edition's base URL from the
 * node's date and the paper's URL template, and passes it to getCfgInfo. getCfgInfo reads the page
 * list from the edition's config file and calls getXMLInfo once per page. getXMLInfo saves the
 * page image, cuts the page XML into article segments and hands each one to getEveryNews, which
 * fills a News copy and passes it to saveNews. The node is shared by every step, so setDni must be
 * called before run, and the filter's marker pairs drive every text cut.
 */
package com.meldator.flash;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.NewsGetter.PictureInsert2Text;
import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.pojo.News;
import com.meldator.services.DownloadInfoServices;
import com.meldator.services.DownloadNodeServices;
import com.meldator.singlets.SingletThings;
import com.meldator.urlstream.urlconnector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>报纸分版介绍处的 flash 解析
 * <p/>
 */
public class flashahfzb extends InterfaceOfInfoDowloader {
    /**
     * the download node being processed
     * @see DownloadNodeImpl
     * */
    private DownloadNodeImpl dni;

    /**
     * save news into the database by DownloadInfoServices
     * @see DownloadInfoServices
     * */
    private DownloadInfoServices dis;

    /**
     * updates the node's state in the database at start and end of a download
     *@see DownloadNodeServices
     * */
    private DownloadNodeServices dns;

    /**
     * Looks up both services by bean name in the shared bean factory; the node itself arrives
     * later through setDni.
     */
    public flashahfzb() {
        dis = (DownloadInfoServices) SingletThings.getInstance().getBeanfactory().getBean("downloadinfoservices");
        dns = (DownloadNodeServices) SingletThings.getInstance().getBeanfactory().getBean("downloadnodeservices");
    }

    /** xml news's filter tags
     * @see xmlFilter*/
    xmlFilter filter = new xmlFilter();
    /**
     * Holds start and end marker pairs used with indexOf to slice the XML: X marks where a value
     * begins and Y where it ends. cutX and cutY bound one article, and the other pairs bound its
     * title, its content text and each image path inside that article.
     */
    public class xmlFilter implements Cloneable, Serializable {
        private String titleTagX;
        private String titleTagY;
        private String imageTagX;
        private String imageTagY;
        private String textTagX;
        private String textTagY;
        private String cutX = "<IntroTitle";
        private String cutY = "<SoundList/>";

        public xmlFilter(){
            imageTagX = "<Image";
            imageTagY = ".jpg";
            textTagX = "<Content>";
            textTagY = "</Content>";
            titleTagX = "<Title>";
            titleTagY = "</Title>";
        }


        /**
         * Object.clone copies the field references, and since every field is a String this gives
         * an independent copy of the marker settings.
         */
        @Override
        public xmlFilter clone() throws CloneNotSupportedException {
            return (xmlFilter) super.clone();
        }

        public String getTitleTagX() {
            return titleTagX;
        }

        public void setTitleTagX(String titleTagX) {
            this.titleTagX = titleTagX;
        }

        public String getTitleTagY() {
            return titleTagY;
        }

        public void setTitleTagY(String titleTagY) {
            this.titleTagY = titleTagY;
        }

        public String getImageTagX() {
            return imageTagX;
        }

        public void setImageTagX(String imageTagX) {
            this.imageTagX = imageTagX;
        }

        public String getImageTagY() {
            return imageTagY;
        }

        public void setImageTagY(String imageTagY) {
            this.imageTagY = imageTagY;
        }

        public String getTextTagX() {
            return textTagX;
        }

        public void setTextTagX(String textTagX) {
            this.textTagX = textTagX;
        }

        public String getTextTagY() {
            return textTagY;
        }

        public void setTextTagY(String textTagY) {
            this.textTagY = textTagY;
        }

        public String getCutX() {
            return cutX;
        }

        public void setCutX(String cutX) {
            this.cutX = cutX;
        }

        public String getCutY() {
            return cutY;
        }

        public void setCutY(String cutY) {
            this.cutY = cutY;
        }
    }

    @Override
    public void run() {
        //record start time
        Date date = new Date();
        // The flag and start time are written through dns before any parsing, so the node shows as
        // in progress while getCfgInfo runs.
        dni.setFlag("downloading");
        dni.setThreadStartTime(date.toLocaleString());
        dns.udpate(dni);

        //make url
        String urlDate = dni.getNewsDate().replace("-", "").replace("/", "");
        // Dashes and slashes are removed so a date like yyyy-MM-dd becomes yyyyMMdd in place of
        // {linkdate}; the result serves as a base to which file names are appended directly.
        String url = dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", urlDate);

        //to analyze the info.cfg
        getCfgInfo(url);

        //record the stop time
        date = new Date();
        // The stop time and the downloaded flag are stored only after every page of the edition
        // has gone through getCfgInfo.
        dni.setThreadStopTime(date.toLocaleString());
        dni.setFlag("downloaded");
        dns.udpate(dni);
    }

    /**
     * get cfg file info, then get xml and img address
     */
    public void getCfgInfo(String BASEURL){
        System.out.println("检查 cfg, 来自 " + BASEURL);
        String baseUrl = BASEURL;
        // The edition's Flash entry is index.swf under the base URL, and its content is searched
        // for the config file name.
        String urlString = baseUrl + "index.swf";
        getFlashSource t = new getFlashSource();
        String strFlashData = t.getFlashInfo(urlString);
        String ccfg = null;
        int numOfXml = 0;
        ArrayList<cfgNews> cfgNewsList = new ArrayList<cfgNews>();
        ArrayList<String> exchange_pageNum = new ArrayList<String>();
        ArrayList<String> exchange_newsPageName = new ArrayList<String>();
        ArrayList<String> exchange_urlxml = new ArrayList<String>();
        ArrayList<String> exchange_urlimg = new ArrayList<String>();

        //Get the configuration file url
        java.util.regex.Pattern pCFG = java.util.regex.Pattern.compile("info.cfg", 34);
        // Flag 34 is CASE_INSENSITIVE plus UNICODE_CASE, and the dot in the pattern matches any
        // character.
        java.util.regex.Matcher mCFG = pCFG.matcher(strFlashData);
        if (!mCFG.find()){
            System.out.println("没找到 需求。");
        } else {
            ccfg = mCFG.group();
        }
        // The first find and this loop together leave ccfg holding the last match in the Flash
        // data.
        while (mCFG.find()) {
            ccfg = mCFG.group();
        }
        strFlashData = null;

        //analyze the cfg file
        urlconnector urlcfg = new urlconnector();
        String code = null;
        code = urlcfg.getContent(baseUrl + ccfg);
        // Each Number="..." value of one to four characters gives a page number, and the count of
        // these matches sets how many pages are processed.
        java.util.regex.Pattern f1p = java.util.regex.Pattern.compile("Number=\".{1,4}\"");
        java.util.regex.Matcher f1m = f1p.matcher(code);
        while (f1m.find()) {
            exchange_pageNum.add(f1m.group().replace("Number=", "").replace("\"", "").trim());
            numOfXml++;
        }
        // Page names, XML paths and image paths are gathered in document order, so entry j of
        // every list is taken to belong to the same page.
        java.util.regex.Pattern f2p = java.util.regex.Pattern.compile("Name=.*?XML");
        java.util.regex.Matcher f2m = f2p.matcher(code);
        while (f2m.find()) {
            exchange_newsPageName.add(f2m.group().replace("Name=\"", "").replace("XML", "").replace("\"", "").trim());
        }
        java.util.regex.Pattern f3p = java.util.regex.Pattern.compile("XML=\".*?.xml");
        java.util.regex.Matcher f3m = f3p.matcher(code);
        while (f3m.find()) {
            exchange_urlxml.add(f3m.group().replace("XML=\"", "").trim());
        }
        java.util.regex.Pattern f4p = java.util.regex.Pattern.compile("Image=\".*?.jpg");
        java.util.regex.Matcher f4m = f4p.matcher(code);
        while (f4m.find()) {
            exchange_urlimg.add(f4m.group().replace("Image=\"", "").trim());
        }
        // Each list must hold at least numOfXml entries, otherwise get throws
        // IndexOutOfBoundsException; since all pages are assembled before the download loop, no
        // page is processed in that case.
        for (int j = 0; j < numOfXml; j++) {
            cfgNews news = new cfgNews();
            news.setNum(exchange_pageNum.get(j));
            news.setTitle(exchange_newsPageName.get(j));
            news.setUrlima(exchange_urlimg.get(j));
            news.setUrlxml(exchange_urlxml.get(j));
            cfgNewsList.add(news);
        }

        //loop to deal with news
        for (int j = 0; j < numOfXml; j++) {
            cfgNews cnews = cfgNewsList.get(j);

            getXMLInfo(cnews, baseUrl);
        }
    }

    /**
     * get xml info, one page
     * */
    public void getXMLInfo(cfgNews CNEWS, String BASEURL){
        System.out.println("检查  xml ");
        String baseUrl = BASEURL;
        cfgNews cNews = null;
        try {
            cNews = CNEWS.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // baseNews carries the page-level fields shared by every article on this page;
        // getEveryNews clones it once per article.
        News baseNews = new News();

        urlconnector newscode = new urlconnector();
        urlconnector downloadPageImage = new urlconnector();

        //get the xml's content
        String xmlSource = newscode.getContent(baseUrl + cNews.getUrlxml());
        baseNews.setNewsPageName(cNews.getTitle());
        baseNews.setPageNum(cNews.getNum());
        baseNews.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
        baseNews.setDate(dni.getNewsDate());

        //get page image
        String PageImageFolder = dni.getNewspaperconfig().getImageLujingMoban();
        // The image path template receives the node's date and the page number, and
        // routerProcesser then removes any 第 and 版 characters from the whole path.
        PageImageFolder = PageImageFolder.replace("{date}", dni.getNewsDate()).replace("{pageNum}/{webSite}", cNews.getNum());
        PageImageFolder = this.routerProcesser(PageImageFolder);
        downloadPageImage.getSaveImage(baseUrl + cNews.getUrlima(), PageImageFolder, "page.jpg");
        // pageImageLocal keeps the /page.jpg suffix because getEveryNews derives each article's
        // image folder from it.
        baseNews.setPageImageLocal(PageImageFolder + "/page.jpg");
        baseNews.setPageImageNet(baseUrl + cNews.getUrlima());

        int x = 0;
        int y = 0;
        int shuliang = 0;

        //loop to get every news
        while (true) {
            // Searching from x + 1 skips the marker just found, so each pass finds the next
            // article; a marker at index 0 is never matched, and the loop ends when either marker
            // is absent.
            x = xmlSource.indexOf(this.filter.getCutX(), x + 1);
            y = xmlSource.indexOf(this.filter.getCutY(), x + 1);
            if (x <= 0 || y <= 0) {
                break;
            }
            shuliang++;
            String everySource = null;
            // Removing ImageList turns the list's wrapper tags into bare brackets, so the <Image
            // marker afterwards matches only the individual image entries.
            everySource = xmlSource.substring(x, y).replace("ImageList", "");
            System.out.println(cNews.getNum());
            // shuliang is the 1-based article index on this page and names the article's image
            // subfolder.
            getEveryNews(cNews, baseNews, everySource, baseUrl, shuliang);
        }
    }

    /**
     * get every news from the xml
     * */
    public void getEveryNews(cfgNews CNEWS, News baseNews, String everySource, String BASEURL, int shuliang){
        PictureInsert2Text pit = new PictureInsert2Text();
        News lastNews = null;
        try {
            // Each article works on its own clone of baseNews, and the image fields are reset
            // below before being filled.
            lastNews = baseNews.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        String baseUrl = BASEURL;
        cfgNews cNews = null;
        try {
            cNews = CNEWS.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        lastNews.setImageLocal("");
        lastNews.setNewsImageNum("0");
        lastNews.setUrlOflastImage("");

        //get news text and strip its CDATA markers
        int xx = everySource.indexOf(this.filter.getTextTagX()) + this.filter.getTextTagX().length();
        int yy = everySource.indexOf(this.filter.getTextTagY());
        if (xx > 0 && yy > 0) {
            String newsText = everySource.substring(xx, yy);
            newsText = newsTextCut(newsText);
            lastNews.setNewsText(newsText);
            //log when the news text is empty
            if (newsText.trim().equals("") || newsText == null) {
                String msg = "获取新闻正文未成功，新闻正文为空："+baseUrl + cNews.getUrlxml();
                dni.setDownloadlog(dni.getDownloadlog() + "#" + msg);
                System.out.println(msg);
            }
        }

        //get the news text's title
        xx = 0;
        yy = 0;
        // Every title match overwrites the previous one, so the last <Title> in the segment wins.
        while (true) {
            xx = everySource.indexOf(this.filter.getTitleTagX(), xx + 1);
            yy = everySource.indexOf(this.filter.getTitleTagY(), xx + 1);
            if (xx <= 0 || yy <= 0) {
                break;
            }
            String title = everySource.substring(xx + this.filter.getTitleTagX().length(), yy);
            title = title.replace("<![CDATA[", ""); //替换掉基本的标签
            title = title.replace("]]>", "");
            title = title.trim();

            lastNews.setTitle(title);
        }

        //get every news's images url collection
        xx = 0;
        yy = 0;
        int numOfImage = 0;
        String lastImageUrl = null;
        // The folder comes from the page image path: X/page.jpg with shuliang 3 gives
        // X/page.jpg/3, which becomes X/3 once /page.jpg is removed.
        String XinwenTupianLujing = lastNews.getPageImageLocal() + "/" + shuliang;
        XinwenTupianLujing = XinwenTupianLujing.replace("/page.jpg", "");
        while (true) {
            xx = everySource.indexOf(this.filter.getImageTagX(), xx + 1);
            yy = everySource.indexOf(this.filter.getImageTagY(), xx + 1);
            if (xx <= 0 || yy <= 0) {
                break;
            }
            // The slice runs from <Image through the end of .jpg, and stripping the Name attribute
            // prefix leaves the relative image path.
            lastImageUrl = everySource.substring(xx, yy + this.filter.getImageTagY().length());
            lastImageUrl = lastImageUrl.replace("<Image Name=\"", "");
            lastImageUrl = lastImageUrl.trim();

            urlconnector newsImageDownladrUrlconnector = new urlconnector();

            if (lastImageUrl == null) {
            } else {
                // Images are saved to the article folder with imagepage replaced by jt and named
                // 0.jpg, 1.jpg and so on; numOfImage only advances when getSaveImage returns a
                // positive value, so failed downloads leave no gaps in the numbering.
                int re = newsImageDownladrUrlconnector.getSaveImage(baseUrl + lastImageUrl, XinwenTupianLujing.replace("imagepage","jt"),numOfImage + ".jpg");
                if (re > 0) {
                    // substring(2) drops the first two characters of the local path before it is
                    // stored and inserted into the text.
                    String imgLocal = (XinwenTupianLujing.replace("imagepage","jt") + "/" + String.valueOf(numOfImage) + ".jpg").substring(2);
                    pit.addPic(imgLocal);

                    //设置新闻属性
                    lastNews.addImageLocal(imgLocal);
                    lastNews.addImageNet(baseUrl + lastImageUrl);
                    lastNews.setUrlOflastImage(baseUrl + lastImageUrl);
                    numOfImage++;
                }
            }
            lastNews.setNewsImageNum(String.valueOf(numOfImage));
        }
        //all the news is ready here
        lastNews.Convert();
        //deal the page image address
        if(lastNews.getPageImageLocal().length() > 5){
            lastNews.setPageImageLocal(lastNews.getPageImageLocal().substring(2));
        }
        //将图片html转换的字符串 加到新闻正文之前
        String a = lastNews.getNewsText();
        // The image markup built up by PictureInsert2Text goes in front of the article text.
        a = pit.getPic() + a;
        lastNews.setNewsText(a);
        lastNews.setWebSite(baseUrl);

        //save the news to the database
        saveNews(lastNews);

        lastNews = null;
    }

    /**
     * save news to database
     */
    public void saveNews(News NEWS) {
        News news = NEWS;
        // Articles whose trimmed text is empty or exactly 广告 are not stored.
        if (!news.getNewsText().trim().equals("广告") && !news.getNewsText().trim().equals("") && news.getNewsText().trim() != null) {
            //保存这个新闻
            try {
                // The target table comes from the node's newspaper config. Any exception from save
                // is printed as an already-present entry and swallowed, so processing continues
                // with the next article.
                this.dis.save(news, dni.getNewspaperconfig().getTableName().trim());
                news = null;
            } catch (Exception e) {
                System.out.println("数据库中已经存在" + news.getWebSite() + " 不再插入数据库..."+e.getMessage());
            }
        }
        else {
            news = null;
        }
    }

    /**
     * strip the CDATA markers from the news content
     */
    public String newsTextCut(String NEWSTEXT){
        // Every CDATA opening and closing marker is removed, not only the outer pair.
        String newsText = NEWSTEXT;
        String acdta = "<![CDATA[";
        newsText = newsText.replace(acdta, "");
        acdta = "]]>";
        newsText = newsText.replace(acdta, "");
        return newsText;
    }

    /**
     * get the node
     */
    @Override
    public DownloadNodeImpl getDni() {
        return dni;
    }

    /**
     * set the node and name the thread after it
     */
    @Override
    public void setDni(DownloadNodeImpl dni) {
        this.dni = dni;
        // run reads this node throughout, so this setter has to be called first; the name is the
        // newspaper name and date joined by a colon.
        this.setName(dni.getNewspapername()+ ":" + dni.getNewsDate());
    }

    /**
     * 去掉路径中 “第xxx版” 的 “第” 和 “版”，
     * 结果为空时用当前时间戳代替 “第”
     * */
    private String routerProcesser(String url){
        String router = url.replace("第","").replace("版","");
        // The result is empty only when the path consists solely of 第 and 版 characters; in that
        // case 第 is replaced by the current millisecond timestamp, so 第版 becomes the timestamp
        // alone.
        if( router == null || router.length() <= 0 ){
            String millis = String.valueOf(System.currentTimeMillis());
            String rou = url.replace("第",millis).replace("版","");
            return rou;
        }
        return router;
    }
}

/*
 * Picks article content out of newspaper HTML pages, using the boundary markers in the
 * NewnewspaperConfig held in nc. It decides which images, article links, page-node links and page
 * images belong to the content, and strips markup to get plain text. isNodeLink splits a link's
 * visible title on a colon through getPageNum and getPageName, then pairs the link with a PDF link
 * when one is given. getNewsText tries three fixed marker pairs in turn, and TextFilter then
 * removes anchor tags from the chosen slice. setNc must be called before any method that reads nc,
 * otherwise those methods throw NullPointerException.
 */
package com.meldator.NewsGetterwkq;

import com.meldator.interfaces.pojo.Filters;
import com.meldator.pojo.NewnewspaperConfig;
import com.meldator.pojo.News;
import com.meldator.pojo.PageNode;
import com.meldator.tools.Tools;
import com.zhao.cx.htmlparser.Tag.Page;
import com.zhao.cx.htmlparser.Tag.TagImg;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;

public class BT_004DownloaderzhaoFilters implements Filters {

    /**
     * The only shared state: the start, stop, node, author, intro-title and subtitle markers that
     * the extraction methods read.
     */
    private NewnewspaperConfig nc;
    private Tools tools = new Tools();

    /**
     * 判断图片
     *
     * @param tagimg
     */
    @Override
    public String isContentImage(TagImg tagimg) {
        // An image counts as content only if its offset getX lies between the first start marker
        // and the first stop marker after it; if the stop marker is absent, z is -1 and no image
        // at a non-negative offset passes.
        Page page = tagimg.getPage();
        String startTag = nc.getStartText().trim();
        String stopTag = nc.getStoptext().trim();
        //确定文章的起始位置和终止位置
        int y = page.getPageStream().indexOf(startTag);
        int z = page.getPageStream().indexOf(stopTag, y);
        if (tagimg.getX() >= y && tagimg.getX() <= z) {
            String t = tagimg.getHtmlSource();
            // Icons found by file name are rejected even when they sit inside the article range.
            if (t.contains("fenxiang.jpg") || t.contains("msnqq.gif") || t.contains("logo.jpg") || t.contains("rss.png") || t.contains("brass.gif")) {
                return null;
            }
            return tagimg.getImgUrl().trim();
        } else {
            return null;
        }
    }

    /**
     * 判断文字
     *
     * @param link
     */
    @Override
    public News isContentLink(LinkTag link, News n) {
        // One fixed link is always skipped before any other test.
        if (link.getLink().contains("2009-06/05/content_1893585.htm")) {
            //特殊资源处理
            return null;
        }
        News news;
        // && binds tighter than ||, so a link is rejected when its text has neither "content" nor
        // "renmrb", or whenever it has "pageLink"; for example, text with both "content" and
        // "pageLink" gives null.
        if (!link.getText().contains("content") && !link.getText().contains("renmrb") || link.getText().contains("pageLink")) {
            //文字处理
            return null;
        }
        String title = "";
        int start = link.getTagBegin();
        // The title is the raw page text from the tag's start up to the next "</a>", so a closing
        // anchor must follow the tag.
        int end = link.getPage().getText().indexOf("</a>", start);
        title = Html2Text(link.getPage().getText().substring(start, end));
        // Strips the leftover document.write(view("...")) wrapper that tag removal leaves around
        // script-written titles.
        title = title.replace("<script>document.write(view(\"", "").replace("\"))</script>", "").trim();
        news = new News();
        news.setTitle(title);
        news.setWebSite(link.getLink().trim());
        // A link whose title or URL is blank after trimming is dropped.
        if (isNull(news.getTitle()) || isNull(news.getWebSite())) {
            return null;
        }
        return news;
    }

    /**
     * 解析所有的版面链接和pdf文件整合
     *
     * @param tag
     * @param pdfurl
     */
    @Override
    public PageNode isNodeLink(LinkTag tag, LinkTag pdfurl) {
        int y;
        int z;
        // When a node start marker is configured, only links lying wholly between it and the next
        // stop marker are kept.
        if (nc.getNodeStart() != null && nc.getNodeStart().trim() != null) {
            y = tag.getPage().getText().indexOf(nc.getNodeStart());
            z = tag.getPage().getText().indexOf(nc.getNodeStop(), y);
            if (tag.getTagBegin() < y || tag.getTagEnd() > z) {
                return null;
            }
        }
        PageNode pn = new PageNode();
        // Node links must mention "pageLink" or "node_" in their tag text.
        if (!tag.getText().contains("pageLink") && !tag.getText().contains("node_")) {
            return null;
        }
        String title = "";
        String text = tag.getPage().getText();
        int start = tag.getTagBegin();
        int end = text.indexOf("</a>", start);
        title = Html2Text(text.substring(start, end));
        // The separate pdfurl link is stored only if its text contains ".pdf" in any letter case;
        // otherwise the node gets a null PDF URL.
        if (isPdfUrl(pdfurl.getText())) {
            pn.setPdfurl(pdfurl.getLink());
        } else {
            pn.setPdfurl(null);
        }
        pn.setUrl(tag.getLink());
        // A title such as "A1: News" gives page number "A1" and page name "News".
        pn.setPageName(getPageName(title.trim()));
        pn.setPageNum(getPageNum(title.trim()));
        // The page name may be null, but the URL and the page number must not be blank.
        if (isNull(pn.getUrl()) || isNull(pn.getPageNum())) {
            return null;
        }
        return pn;
    }

    @Override
    public String isPageImage(ImageTag url) {
        // Only image tags whose text contains "PagePicMap" or "imgPage" count as page images.
        if (!(url.getText().contains("PagePicMap") || url.getText().contains("imgPage"))) {
            return null;
        }
        return url.getImageURL().trim();
    }

    /**
     * 通过传入的字符串link，获得版面名称
     *
     * @param link
     */
    @Override
    public String getPageName(String link) {
        // The full-width colon is looked for first and the ASCII colon only if it is absent; the
        // first occurrence splits the string, so "A1:News:x" gives "News:x".
        int x = (link.indexOf("："));
        if (x < 0) {
            x = (link.indexOf(":"));
        }
        if (x < 0) {
            System.out.println("1截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！" + link + " @@@");
            return null;
        }
        return link.substring(x + 1, link.length()).trim();
    }

    @Override
    public String getPageNum(String link) {
        // Uses the same separator search as getPageName but returns the trimmed text before it.
        int y = (link.indexOf("："));
        if (y < 0) {
            y = (link.indexOf(":"));
        }
        if (y < 0) {
            System.out.println("2截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！" + link + " @@@");
            return null;
        }
        return link.substring(0, y).trim();
    }

    /**
     * 此方法可以将str字符串的html元素清除，最终得到文本内容
     *
     * @param inputString
     * @return String
     */
    @Override
    public String Html2Text(String inputString) {
        // Paragraph boundaries become CRLF before the tag regex runs; in the other order they
        // would be deleted as ordinary tags.
        String htmlStr = inputString; //含html标签的字符串
        htmlStr = htmlStr.replace("<P></P>", "\r\n");
        htmlStr = htmlStr.replace("</P><P>", "\r\n");
        htmlStr = htmlStr.replace("&nbsp;", "");
        htmlStr = htmlStr.trim();
        String textStr = "";
        java.util.regex.Pattern p_html1, p_html;
        java.util.regex.Matcher m_html1, m_html;

        try {
            String regEx_html = "<[^>]+>"; //定义HTML标签的正则表达式
            // The second pattern removes a tag cut off without its closing '>', so "abc<span cla"
            // becomes "abc".
            String regEx_html1 = "<[^>]+";
            p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
            m_html = p_html.matcher(htmlStr);
            htmlStr = m_html.replaceAll(""); //过滤
            p_html1 = Pattern.compile(regEx_html1, Pattern.CASE_INSENSITIVE);
            m_html1 = p_html1.matcher(htmlStr);
            htmlStr = m_html1.replaceAll(""); //过滤

            textStr = htmlStr;
            // Text from "if(pi" onward is cut off, but only when it appears after the first
            // character.
            int i = textStr.indexOf("if(pi");
            if (i > 0) {
                textStr = textStr.substring(0, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Single quotes become a full-width quote mark.
        textStr = textStr.replace("'", "‘");
        return textStr;//返回文本字符串
    }

    @Override
    public int getDatesum(String startDate, String stopDate) {
        String start, stop;
        // Dashes become slashes so that the Date(String) constructor can parse "2009-06-05". The
        // millisecond difference is cut to whole days, so 2009-06-01 to 2009-06-05 gives 4.
        // Unparseable input gives 0.
        start = startDate.replace("-", "/");
        stop = stopDate.replace("-", "/");
        int sum = 0;
        try {
            Date dt1 = new Date(start);
            Date dt2 = new Date(stop);
            long l = dt2.getTime() - dt1.getTime();
            sum = (int) (l / 60 / 60 / 1000 / 24);
        } catch (Exception e) {
            return 0;
        }
        return sum;
    }

    @Override
    public String getLinkdate(Calendar cal, String format) {
        // The format needs "yy", "mm" and "dd" in that order, and the separators are taken from
        // between them. For "yyyy-mm/dd" the separators are "-" and "/", so 5 June 2009 gives
        // "2009-06/05". The year is always written in full from cal.
        int x = format.indexOf("yy"), y = format.indexOf("mm"), z = format.indexOf("dd");
        String xx = format.substring(x, y).replace("yy", "").trim(),
                yy = format.substring(y, z).replace("mm", "").trim();
        int year = cal.get(Calendar.YEAR),
                month = 1 + cal.get(Calendar.MONTH),
                day = cal.get(Calendar.DATE);
        String linkDate = Integer.toString(cal.get(Calendar.YEAR));
        // Month and day are zero-padded to two digits.
        if (month < 10) {
            linkDate += xx;
            linkDate += "0";
            linkDate += String.valueOf(month);
        } else {
            linkDate += xx;
            linkDate += String.valueOf(month);
        }
        if (day < 10) {
            linkDate += yy;
            linkDate += "0";
            linkDate += String.valueOf(day);
        } else {
            linkDate += yy;
            linkDate += String.valueOf(day);
        }
        return linkDate.trim();
    }

    /**
     * 按配置的左右边界截取新闻正文
     *
     * @param page
     */
    public String getNewsText2(String page, List listOfImageNum) {
        String HtmlStream = page,//整个页面内容
                newsText;//最终获取的新闻内容
        // Uses the configured markers, unlike getNewsText. The slice runs from the start marker
        // through the end of the stop marker, and "" is returned if either marker is missing.
        String l = nc.getStartText().trim(),
                r = nc.getStoptext().trim();//传入 新闻的左右边界标记
        //处理

        if (!HtmlStream.contains(l) || !HtmlStream.contains(r)) {
            //判断该页是否含有左右边界 标志
            System.err.println("##%$$%%:非常严重的信息！！！！！ 找不到关键字  请查看");
            return "";
        }

        int px = 0,
                py = 0;
        px = HtmlStream.indexOf(l);
        // The stop marker is searched only after the start marker, so a stop marker that appears
        // only earlier yields "".
        py = HtmlStream.indexOf(r, px);
        if (px < 0 || py < 0) {
            return "";
        }
        String link = HtmlStream.substring(px, py + r.length());

        // After anchor removal, single quotes become double quotes.
        newsText = TextFilter(link).trim().replace("'", "\"");//初步过滤后的新闻
        return newsText;
    }


    @Override
    public String getNewsText(String page, List listOfImageNum) {
        String HtmlStream = page,//整个页面内容
                newsText;//最终获取的新闻内容
        ArrayList list = new ArrayList();
        // The three marker pairs are stored as consecutive left/right entries, which is why the
        // loop steps by two. The first pair whose two markers both occur on the page wins.
        String oneL = "<!--enpcontent-->",
                oneR = "<!--/enpcontent-->";
        String twoL = "<founder-content>",
                twoR = "</founder-content>";
        String threeL = "<content>",
                threeR = "</content>";
        list.add(oneL);
        list.add(oneR);
        list.add(twoL);
        list.add(twoR);
        list.add(threeL);
        list.add(threeR);
        //以防万一  无类匹配的时候使用founder-content作为关键字来处理
        for (int i = 0; i < list.size(); i += 2) {

            String l = ((String) list.get(i)).trim(),
                    r = ((String) list.get(i + 1)).trim();//传入 新闻的左右边界标记
            //处理

            if (!HtmlStream.contains(l) || !HtmlStream.contains(r)) {
                //判断该页是否含有左右边界 标志
                continue;
            }

            int px = 0,
                    py = 0;
            px = HtmlStream.indexOf(l);
            py = HtmlStream.indexOf(r, px);
            // If the stop marker occurs only before the start marker, "" is returned at once and
            // the later pairs are not tried.
            if (px < 0 || py < 0) {
                return "";
            }
            // The slice includes the opening marker but stops before the closing one.
            String link = HtmlStream.substring(px, py);

            newsText = TextFilter(link).trim().replace("'", "\"");//初步过滤后的新闻
            return newsText;

        }

        return "";

    }

    public String getAuthor(String text) {
        String author = null;
        // Returns null without searching only when both author markers are unset.
        if (nc.getAuthorStart() == null && nc.getAuthorStop() == null) {
            return null;
        }
        try {
            author = tools.getMiddleStr(text, nc.getAuthorStart(), nc.getAuthorStop());
        } catch (Exception e) {
            // If the first extraction throws, it is retried with "founder-" removed from both
            // markers; a second failure is logged and the result stays null.
            try {
                author = tools.getMiddleStr(text, nc.getAuthorStart().replace("founder-", ""), nc.getAuthorStop().replace("founder-", ""));
            } catch (Exception eq) {
                eq.printStackTrace();
                System.err.println("获取作者的部分有问题！请检查是否存在问题！！");
            }
        }
        return author;
    }

    public String getFuTitle(String text) {
        String title = null;
        // The intro title and the subtitle are each extracted with the same "founder-" fallback.
        // When both succeed they are joined by three spaces; otherwise whichever one succeeded is
        // returned.
        if (nc.getIntrotitleStart() != null && nc.getIntrotitleStop() != null) {
            try {
                title = tools.getMiddleStr(text, nc.getIntrotitleStart().trim(), nc.getIntrotitleStop().trim());
            } catch (Exception e) {
                try {
                    title = tools.getMiddleStr(text, nc.getIntrotitleStart().trim().replace("founder-", ""), nc.getIntrotitleStop().trim().replace("founder-", ""));
                } catch (Exception eq) {
                    eq.printStackTrace();
                    System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
                }
            }
        }
        if (nc.getSubtitleStart() != null && nc.getSubtitleStop() != null) {
            try {
                title = (title == null ? "" : title + "   ") + tools.getMiddleStr(text, nc.getSubtitleStart().trim(), nc.getSubtitleStop().trim());
            } catch (Exception e) {
                try {
                    title = (title == null ? "" : title + "   ") + tools.getMiddleStr(text, nc.getSubtitleStart().trim().replace("founder-", ""), nc.getSubtitleStop().trim().replace("founder-", ""));
                } catch (Exception eq) {
                    eq.printStackTrace();
                    System.err.println("获取副标题的部分有问题！请检查是否存在问题！！");
                }
            }
        }
        return title;
    }

    public String getImgName(String url) {
        // Returns the last path segment, for example "/img/p1.jpg" gives "p1.jpg", and
        // "pageImage.jpg" when the URL has no slash.
        if (!url.contains(".") && !url.contains("/")) {
            return "pageImage.jpg";
        }

        int x = url.lastIndexOf("/");
        if (x < 0) {
            return "pageImage.jpg";
        }
        return url.substring(x + 1, url.length());
    }

    public String getImgExtenName(String url) {
        if (url.contains(".")) {
            // Returns the extension from the last dot, including the dot ("p1.png" gives ".png");
            // ".jpg" is the default.
            int x = url.lastIndexOf(".");
            if (x < 0) {
                return ".jpg";
            }
            return url.substring(x, url.length());
        }
        return ".jpg";
    }

    /**
     * 判断url相同否
     *
     * @param url1
     * @param url2
     */
    public boolean isSame(String url1, String url2) {
        // Compares only the last path segments, so "x/a.jpg" and "y/a.jpg" match. The result is
        // false when neither URL has a slash; when only one has a slash, the other is compared
        // whole.
        if (!url1.contains("/") && !url2.contains("/")) {
            return false;
        }
        url1 = url1.substring(url1.lastIndexOf("/") + 1, url1.length());
        url2 = url2.substring(url2.lastIndexOf("/") + 1, url2.length());
        if (url1.equals(url2)) {
            return true;
        } else {
            return false;
        }
    }

    //判断String是否为空！
    private boolean isNull(String str) {
        // True for null, empty or whitespace-only strings.
        if (str == null) {
            return true;
        }
        str = str.trim();
        if (str.equals("") || str == null) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isPdfUrl(String str) {
        if (str.toLowerCase().contains(".pdf")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 过滤文本文字
     *
     * @param text
     */
    public String TextFilter(String text) {
        // Only lowercase opening anchors and "</a>" are replaced, each by a space so that the
        // neighbouring words stay apart; all other tags are kept.
        String regEx_html = "<a[^>]+>"; //定义HTML标签的正则表达式
        return text.replaceAll(regEx_html, " ").replace("</a>", " ");
    }

    public NewnewspaperConfig getNc() {
        return nc;
    }

    /**
     * Must be called before the extraction methods, all of which read nc.
     */
    public void setNc(NewnewspaperConfig nc) {
        this.nc = nc;
    }
}

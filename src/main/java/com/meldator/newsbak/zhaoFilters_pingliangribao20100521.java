/*
 * Implements the Filters callbacks for one newspaper site. Given an HTML-parser tag or raw page
 * text, the matching callbacks return an image URL, a News, a PageNode or article text, or null
 * when the input does not fit this site's patterns. isContentLink and isNodeLink both cut the
 * anchor's markup from the page text up to the next "</a>" and strip it with Html2Text. isNodeLink
 * then splits that text into page number and name through getPageNum and getPageName. No fields
 * are kept, so the calls need no particular order.
 */
package com.meldator.newsbak;

import com.meldator.interfaces.pojo.Filters;
import com.meldator.pojo.News;
import com.meldator.pojo.PageNode;
import com.zhao.cx.htmlparser.Tag.TagImg;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;

public class zhaoFilters_pingliangribao20100521 implements Filters {

    @Override
    public String isContentImage(TagImg tagimg) {
        String t = tagimg.getHtmlSource();
        // Only sources with a /res/ path or a pic_ name count as article images, and the three
        // site images listed next are rejected even when they match.
        if (t.contains("/res/") || t.contains("pic_")) {
            if (!t.contains("images/logo.jpg")
                    && !t.contains("images/rss.png")
                    && !t.contains("images/brass.gif")) {
                return tagimg.getImgUrl().trim();
            }
        }
        return null;
    }

    @Override
    public News isContentLink(LinkTag link, News n) {
        if (link.getText().contains("/content_")) {
            String title = "";
            // The title runs from the anchor's start to the next "</a>", tags included, and
            // Html2Text then strips it; with no later "</a>", end is -1 and substring throws.
            int start = link.getTagBegin();
            int end = link.getPage().getText().indexOf("</a>", start);
            title = link.getPage().getText().substring(start, end);
            title = Html2Text(title);

            News news = new News();

            news.setTitle(title); //新闻标题


            news.setWebSite(link.getLink().trim());
            // A blank or whitespace-only title or URL rejects the link, so the caller gets either
            // a complete News or null.
            if (isNull(news.getTitle()) || isNull(news.getWebSite())) {
                return null;
            } else {
                return news;
            }
        } else {
            return null;
        }
    }

    @Override
    public PageNode isNodeLink(LinkTag tag, LinkTag pdfurl) {
        PageNode pn = new PageNode();

        // Page-index links carry /index.html, and their text is split at a colon: "A01：Headlines"
        // gives number "A01" and name "Headlines".
        if (tag.getText().contains("/index.html")) {
            String title = "";
            String text = tag.getPage().getText();
            int start = tag.getTagBegin();
            int end = text.indexOf("</a>", start);
            title = text.substring(start, end);
            title = Html2Text(title);

            // pdfurl's link is kept only when its raw tag text contains .pdf, matched
            // case-sensitively here.
            if (isPdfUrl(pdfurl.getText())) {
                pn.setPdfurl(pdfurl.getLink());
            } else {
                pn.setPdfurl(null);
            }
            pn.setUrl(tag.getLink());
            pn.setPageName(getPageName(title.trim()));
            pn.setPageNum(getPageNum(title.trim()));
            // No colon, or an empty part before it, rejects the node; an empty page name does not.
            if (isNull(pn.getUrl()) || isNull(pn.getPageNum())) {
                return null;
            } else {
                return pn;
            }
        } else {
            return null;
        }
    }

    @Override
    public String isPageImage(ImageTag url) {
        if (url.getText().contains("PagePicMap") || url.getText().contains("image/")) {
            return url.getImageURL().trim();
        } else {
            return null;
        }
    }

    @Override
    public String getPageName(String link) {
        // The full-width colon is searched first, so in "A01：B:C" the split falls at "：" and the
        // name is "B:C".
        int x = link.indexOf("：");
        if (x < 0) {
            x = link.indexOf(":");
        }
        if (x < 0) {
            System.out.println("1截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！" + link + " @@@");
            return null;
        }
        return link.substring(x + 1, link.length()).trim();
    }

    @Override
    public String getPageNum(String link) {
        int y = link.indexOf("：");
        if (y < 0) {
            y = link.indexOf(":");
        }
        if (y < 0) {
            System.out.println("2截取版面号码和版面名称时发生错误！似乎分隔符既不是英文也不是中文的冒号！！" + link + " @@@");
            return null;
        }
        return link.substring(0, y).trim();
    }

    @Override
    public String Html2Text(String inputString) {
        String htmlStr = inputString; // 含html标签的字符串
        // Paragraph boundaries become CRLF before tags are stripped; otherwise the tag regex would
        // remove them without leaving a line break.
        htmlStr = htmlStr.replace("<P></P>", "\r\n");
        htmlStr = htmlStr.replace("</P><P>", "\r\n");
        htmlStr = htmlStr.replace("&nbsp;", "");
        htmlStr = htmlStr.trim();
        String textStr = "";
        Pattern p_html;
        Matcher m_html;

        try {
            String regEx_html = "<[^>]+>"; //定义HTML标签的正则表达式
            // The second pattern removes a tag cut off without its closing ">", such as a trailing
            // "<img src=x" left after slicing page text mid-tag.
            String regEx_html1 = "<[^>]+";
            p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
            m_html = p_html.matcher(htmlStr);
            htmlStr = m_html.replaceAll(""); // 过滤html标签

            p_html = Pattern.compile(regEx_html1, Pattern.CASE_INSENSITIVE);
            m_html = p_html.matcher(htmlStr);
            htmlStr = m_html.replaceAll(""); // 过滤html标签
            textStr = htmlStr;
            // Text from the first "if(pi" onward is dropped, but only when it does not start the
            // string.
            int index = textStr.indexOf("if(pi");
            if (index > 0) {
                textStr = textStr.substring(0, index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return textStr.replace("'", "‘");// 返回文本字符串
    }

    @Override
    public int getDatesum(String startDate, String stopDate) {

        // Dashes become slashes, so "2010-05-21" reaches Date(String) as "2010/05/21"; any parse
        // failure lands in the catch and returns 0.
        startDate = startDate.replace("-", "/");
        stopDate = stopDate.replace("-", "/");
        int sum = 0;

        try {
            Date dt1 = new Date(startDate);
            Date dt2 = new Date(stopDate);
            long l = dt2.getTime() - dt1.getTime();
            // The chained integer divisions equal dividing by 86,400,000 and truncating:
            // 2010/05/21 to 2010/05/23 is 172,800,000 ms, giving 2.
            sum = (int) ((((l / 60) / 60) / 1000) / 24);

            return sum;
        } catch (Exception e) {

            return 0;
        }
        // sum  出的差值就是我想要的天数
    }

    @Override
    public String getLinkdate(Calendar cal, String format) {
        // format must hold yy, mm and dd in that order, or substring throws; the text between them
        // becomes the trimmed separators.
        int x = format.indexOf("yy");
        int y = format.indexOf("mm");
        int z = format.indexOf("dd");
        String xx = format.substring(x, y).replace("yy", "").trim();
        String yy = format.substring(y, z).replace("mm", "").trim();
        cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // The year is always written in full: "yy/mm/dd" with 5 December 2010 gives "2010/12/05",
        // with the day padded and the month not.
        String linkDate = Integer.toString(cal.get(Calendar.YEAR));

        if (month < 10) {
            linkDate += (xx + "0" + month);
        } else {
            linkDate += (xx + month);
        }


        if (day < 10) {
            linkDate += (yy + "0" + day);
        } else {
            linkDate += (yy + day);
        }

        return linkDate.trim();
    }

    @Override
    public String getNewsText(String page, List listOfImageNum) {
        // The body is the first cell with this exact class and style, up to the next "</td>" or
        // the page end; with no such cell the result is "".
        int index = page.indexOf("<td class=\"hei-14p23pnn\" style=\"padding-bottom:4px;\">");
        if (index < 0) {
            return "";
        }
        int end = page.indexOf("</td>", index);
        if (end < 0) {
            end = page.length();
        }
        return Html2Text(page.substring(index, end));

    }

    public String getImgName(String url) {
        // The name is whatever follows the last slash; with no slash, even for "c.jpg", the
        // default pageImage.jpg is returned.
        if (url.contains(".") || url.contains("/")) {
            int x = url.lastIndexOf("/");
            if (x < 0) {
                return "pageImage.jpg";
            }
            return url.substring(x + 1, url.length());
        }
        return "pageImage.jpg";
    }

    /**
     * 获的图片链接的扩展名 带.号
     */
    public String getImgExtenName(String url) {
        if (url.contains(".") ) {
            int x = url.lastIndexOf(".");
            if (x < 0) {
                return ".jpg";
            }
            return url.substring(x , url.length());
        }
        return ".jpg";
    }

    public boolean isSame(String url1, String url2) {
        // Only the parts after each last slash are compared, so "a/p1.jpg" and "b/p1.jpg" match,
        // while two equal strings with no slash give false.
        if (url1.contains("/") || url2.contains("/")) {
            url1 = url1.substring(url1.lastIndexOf("/") + 1, url1.length());
            url2 = url2.substring(url2.lastIndexOf("/") + 1, url2.length());
            if (url1.equals(url2)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    private boolean isNull(String str) {
        if (str == null) {
            return true;
        } else {
            str = str.trim();
            if (str.equals("") || str == null) {
                return true;
            } else {
                return false;
            }
        }

    }

    private boolean isPdfUrl(String str) {
        if (str.contains(".pdf")) {
            return true;
        }
        return false;
    }
}

/*
 * Filters the parsed HTML of newspaper pages and pulls out the pieces a crawler keeps: content
 * images, article links below a page offset, PDF links, page number and name pairs, and plain
 * article text found between known marker pairs. The class holds no state, so one instance can
 * serve any number of pages. Most extractors pass raw HTML through Html2Text and test results with
 * isNull. Date, file-name and URL helpers round out the class for building dated links and naming
 * saved images.
 */
package com.meldator.newsbak;

import com.meldator.autoconfig.dto.myNode;
import com.meldator.pojo.News;
import com.meldator.pojo.PageNode;
import com.meldator.tools.Tools;
import com.zhao.cx.htmlparser.Tag.TagImg;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;

public class zhaoFilters_xmwb20100522
{

    public zhaoFilters_xmwb20100522()
    {
    }

    /**
     * Keeps an image only if its raw tag source carries the attribute text OLDSRC in all caps or
     * all lower case, then drops three site images by path; returns the trimmed URL or null.
     */
    public String isContentImage(TagImg tagimg)
    {
        String t = tagimg.getHtmlSource();
        if (!t.contains("OLDSRC") && !t.contains("oldsrc"))
            return null;
        if (t.contains("images/logo.jpg") || t.contains("images/rss.png") || t.contains("images/brass.gif"))
            return null;
        else
            return tagimg.getImgUrl().trim();
    }

    /**
     * endl is an offset into the page text, and links starting before it are rejected. If the text
     * between endl and the link contains the 82% TD cell marker, the link is also rejected.
     * Otherwise the tag must have both href= and target="_blank"; the title is the text from the
     * tag start to the next closing anchor, stripped by Html2Text. A News is returned only when
     * both title and link are non-blank.
     */
    public News isContentLink(LinkTag link, News n, int endl)
    {
        if (link.getTagBegin() < endl)
            return null;
        String jjString = link.getPage().getText();
        jjString = jjString.substring(endl, link.getTagBegin());
        if (jjString.contains("<TD class=9ptb3 width=\"82%\">"))
            return null;
        if (link.getText().contains("href=") && link.getText().contains("target=\"_blank\""))
        {
            String title = "";
            int start = link.getTagBegin();
            // The search runs on a lowercased copy so that an upper-case </A> also matches; the
            // index found is then used on the original text.
            int end = link.getPage().getText().toLowerCase().indexOf("</a>", start);
            title = Html2Text(link.getPage().getText().substring(start, end));
            News news = new News();
            news.setTitle(title);
            news.setWebSite(link.getLink().trim());
            if (!isNull(news.getTitle()) && !isNull(news.getWebSite()))
                return news;
            else
                return null;
        } else
        {
            return null;
        }
    }

    /**
     * The "pdf" substring check comes first as the cheapest test; the endl offset and the 82% cell
     * marker then apply exactly as in isContentLink.
     */
    public boolean isPdf(LinkTag link, int endl)
    {
        if (!link.getLink().contains("pdf"))
            return false;
        if (link.getTagBegin() < endl)
            return false;
        String jjString = link.getPage().getText();
        jjString = jjString.substring(endl, link.getTagBegin());
        if (jjString.contains("<TD class=9ptb3 width=\"82%\">"))
            return false;
        else
            return true;
    }

    /**
     * The PDF URL comes from the first "<A" opening tag after the node's end, up to its closing
     * ">", resolved against pageUrl by Tools. The node's stripped text is split at its colon: for
     * "01:Headline" the number is "01" and the name is "Headline". Returns null when no number
     * results.
     */
    public PageNode isNodeLink(myNode tag, String pageUrl)
    {
        PageNode pn = new PageNode();
        Tools tools = new Tools();
        int nextAx = tag.getSourceText().indexOf("<A", tag.getTagEnd());
        int nextAy = tag.getSourceText().indexOf(">", nextAx);
        pn.setPdfurl(tools.getJueduiPathByTag(tag.getSourceText().substring(nextAx, nextAy + 1), pageUrl));
        String tt = Html2Text(tag.getText());
        pn.setPageName(getPageName(tt.trim()));
        pn.setPageNum(getPageNum(tt.trim()));
        if (isNull(pn.getPageNum()))
            return null;
        else
            return pn;
    }

    /**
     * The match is on PagePicMap or picsrc in the tag text; endl is not consulted here.
     */
    public String isPageImage(ImageTag url, int endl)
    {
        if (!url.getText().contains("PagePicMap") && !url.getText().contains("picsrc"))
            return null;
        else
            return url.getImageURL().trim();
    }

    /**
     * Splits at the first full-width colon U+FF1A, falling back to the first ASCII colon, and
     * returns the trimmed text after it. When neither is present, it prints a diagnostic that ends
     * with the input and returns null.
     */
    public String getPageName(String link)
    {
        int x = link.indexOf("\uFF1A");
        if (x < 0)
            x = link.indexOf(":");
        if (x < 0)
        {
            System.out.println((new StringBuilder("1\u622A\u53D6\u7248\u9762\u53F7\u7801\u548C\u7248\u9762\u540D\u79F0\u65F6\u53D1\u751F\u9519\u8BEF\uFF01"))
.append("\u4F3C\u4E4E\u5206\u9694\u7B26\u65E2\u4E0D\u662F\u82F1\u6587\u4E5F\u4E0D\u662F\u4E2D\u6587\u7684\u5192\u53F7\uFF01\uFF01").append(link).append(" @@@").toString());
            return null;
        } else
        {
            return link.substring(x + 1, link.length()).trim();
        }
    }

    /**
     * Mirrors getPageName, but returns the trimmed text before the separator.
     */
    public String getPageNum(String link)
    {
        int y = link.indexOf("\uFF1A");
        if (y < 0)
            y = link.indexOf(":");
        if (y < 0)
        {
            System.out.println((new StringBuilder("2\u622A\u53D6\u7248\u9762\u53F7\u7801\u548C\u7248\u9762\u540D\u79F0\u65F6\u53D1\u751F\u9519\u8BEF\uFF01"))
.append("\u4F3C\u4E4E\u5206\u9694\u7B26\u65E2\u4E0D\u662F\u82F1\u6587\u4E5F\u4E0D\u662F\u4E2D\u6587\u7684\u5192\u53F7\uFF01\uFF01").append(link).append(" @@@").toString());
            return null;
        } else
        {
            return link.substring(0, y).trim();
        }
    }

    /**
     * Empty paragraphs and paragraph boundaries become CRLF, and &nbsp; is dropped. Complete tags
     * are then removed, and a second pass removes an unterminated "<..." tail, so "ab<span"
     * becomes "ab". Pattern flag 2 is CASE_INSENSITIVE.
     */
    public String Html2Text(String inputString)
    {
        String htmlStr = inputString;
        htmlStr = htmlStr.replace("<P></P>", "\r\n");
        htmlStr = htmlStr.replace("</P><P>", "\r\n");
        htmlStr = htmlStr.replace("&nbsp;", "");
        htmlStr = htmlStr.trim();
        String textStr = "";
        try
        {
            String regEx_html = "<[^>]+>";
            String regEx_html1 = "<[^>]+";
            Pattern p_html = Pattern.compile(regEx_html, 2);
            Matcher m_html = p_html.matcher(htmlStr);
            htmlStr = m_html.replaceAll("");
            p_html = Pattern.compile(regEx_html1, 2);
            m_html = p_html.matcher(htmlStr);
            htmlStr = m_html.replaceAll("");
            textStr = htmlStr;
            // Text from "if(pi" onward is cut, but only when it occurs after position 0.
            int i = textStr.indexOf("if(pi");
            if (i > 0)
                textStr = textStr.substring(0, i);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // If a step above threw, textStr is still "", so the result is "". Apostrophes are
        // replaced with U+2018.
        return textStr.replace("'", "\u2018");
    }

    /**
     * Dashes become slashes so that Date(String) can parse values like "2010/05/22". The
     * millisecond difference is truncated to whole days, so "2010-05-01" to "2010-05-22" gives 21.
     * Any parse failure returns 0.
     */
    public int getDatesum(String startDate, String stopDate)
    {
        String start = startDate.replace("-", "/");
        String stop = stopDate.replace("-", "/");
        int sum = 0;
        try
        {
            Date dt1 = new Date(start);
            Date dt2 = new Date(stop);
            long l = dt2.getTime() - dt1.getTime();
            sum = (int)(l / 60L / 60L / 1000L / 24L);
        }
        catch (Exception e)
        {
            return 0;
        }
        return sum;
    }

    /**
     * The format must contain yy, mm and dd in that order. The text between yy and mm becomes the
     * year–month separator, and the text between mm and dd the month–day separator; anything after
     * dd is ignored. With "yy-mm-dd" and 22 May 2010, the result is "2010-05-22".
     */
    public String getLinkdate(Calendar cal, String format)
    {
        int x = format.indexOf("yy");
        int y = format.indexOf("mm");
        int z = format.indexOf("dd");
        String xx = format.substring(x, y).replace("yy", "").trim();
        String yy = format.substring(y, z).replace("mm", "").trim();
        // Calendar fields 1, 2 and 5 are YEAR, MONTH (zero-based, hence the +1) and DAY_OF_MONTH.
        int year = cal.get(1);
        int month = cal.get(2) + 1;
        int day = cal.get(5);
        String linkDate = Integer.toString(cal.get(1));
        if (month < 10)
            linkDate = (new StringBuilder(String.valueOf(linkDate))).append(xx).append("0").append(String.valueOf(month)).toString();
        else
            linkDate = (new StringBuilder(String.valueOf(linkDate))).append(xx).append(String.valueOf(month)).toString();
        if (day < 10)
            linkDate = (new StringBuilder(String.valueOf(linkDate))).append(yy).append("0").append(String.valueOf(day)).toString();
        else
            linkDate = (new StringBuilder(String.valueOf(linkDate))).append(yy).append(String.valueOf(day)).toString();
        return linkDate.trim();
    }

    public String getNewsText(String page, List listOfImageNum)
    {
        String HtmlStream = page;
        List list = new ArrayList();
        String oneL = "<!--enpcontent-->";
        String oneR = "<!--/enpcontent-->";
        String twoL = "<founder-content>";
        String twoR = "</founder-content>";
        String threeL = "<content>";
        String threeR = "</content>";
        String forL = "<P style=\"MARGIN: 0px\">";
        String forR = "<TD vAlign=top align=middle>";
        String fiveL = "<TD align=middle height=0 id=zoom>";
        String fiveR = "<TD class=detail1 id=zoom vAlign=top align=left width=708>";
        String sixL = "<content>";
        String sixR = "</content>";
        list.add(oneL);
        list.add(oneR);
        list.add(twoL);
        list.add(twoR);
        list.add(threeL);
        list.add(threeR);
        list.add(forL);
        list.add(forR);
        list.add(fiveL);
        list.add(fiveR);
        list.add(sixL);
        list.add(sixR);
        // marker pairs: left and right bounds of the article body
        for (int i = 0; i < list.size(); i += 2)
        {
            String l = ((String)list.get(i)).trim();
            String r = ((String)list.get(i + 1)).trim();
            if (HtmlStream.contains(l) && HtmlStream.contains(r))
            {
                int px = 0;
                int py = 0;
                px = HtmlStream.indexOf(l);
                py = HtmlStream.indexOf(r, px);
                // py is -1 when the right marker appears only before the left one; the method then
                // returns "" at once.
                if (px >= 0 && py >= 0)
                {
                    String link = HtmlStream.substring(px, py);
                    String newsText = Html2Text(link).trim();
                    return newsText;
                } else
                {
                    return "";
                }
            }
        }

        return "";
    }

    /**
     * Returns the last path segment, so "a/b/c.jpg" gives "c.jpg". The default "pageImage.jpg" is
     * used when there is no slash, and a trailing slash yields "".
     */
    public String getImgName(String url)
    {
        if (!url.contains(".") && !url.contains("/"))
            return "pageImage.jpg";
        int x = url.lastIndexOf("/");
        if (x < 0)
            return "pageImage.jpg";
        else
            return url.substring(x + 1, url.length());
    }

    /**
     * Returns everything from the last dot, dot included, so "x.tar.gz" gives ".gz"; ".jpg" is the
     * default.
     */
    public String getImgExtenName(String url)
    {
        if (url.contains("."))
        {
            int x = url.lastIndexOf(".");
            if (x < 0)
                return ".jpg";
            else
                return url.substring(x, url.length());
        } else
        {
            return ".jpg";
        }
    }

    /**
     * Compares only the last path segments. When exactly one URL has a slash, the other is
     * compared whole.
     */
    public boolean isSame(String url1, String url2)
    {
        if (!url1.contains("/") && !url2.contains("/"))
            return false;
        url1 = url1.substring(url1.lastIndexOf("/") + 1, url1.length());
        url2 = url2.substring(url2.lastIndexOf("/") + 1, url2.length());
        if (url1.equals(url2))
            return true;
        else
            return false;
    }

    /**
     * True for null or whitespace-only text.
     */
    private boolean isNull(String str)
    {
        if (str == null)
            return true;
        str = str.trim();
        if (str.equals("") || str == null)
            return true;
        else
            return false;
    }

    /**
     * Requires the dotted ".pdf", unlike isPdf, which accepts "pdf" anywhere.
     */
    private boolean isPdfUrl(String str)
    {
        if (str.contains(".pdf"))
            return true;
        else
            return false;
    }
}

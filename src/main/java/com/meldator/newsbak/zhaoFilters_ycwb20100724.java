/*
 * Classifies tags from a parsed HTML page as article links, page (node) links, page images or
 * content images, and extracts article body text, file names and date strings. Each `is...` method
 * takes htmlparser tags and returns an extracted value, or null when the tag does not match. The
 * link methods slice the raw page text by tag offsets and turn that slice into a title with
 * Html2Text. The class has no fields, so calls need no particular order and share no state.
 */
package com.meldator.newsbak;

import com.meldator.pojo.News;
import com.meldator.pojo.PageNode;
import com.zhao.cx.htmlparser.Tag.TagImg;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;

public class zhaoFilters_ycwb20100724
{

    public zhaoFilters_ycwb20100724()
    {
    }

    /**
     * Returns the trimmed image URL only when the tag's raw HTML contains "/res/" or "images";
     * otherwise returns null.
     */
    public String isContentImage(TagImg tagimg)
    {
        String t = tagimg.getHtmlSource();
        if (t.contains("/res/") || t.contains("images"))
            return tagimg.getImgUrl().trim();
        else
            return null;
    }

    public News isContentLink(LinkTag link, News n, LinkTag pageLink)
    {
        // pageLink must come before link in the page, because the slice below runs from the end of
        // pageLink to the start of link.
        if (pageLink.getTagBegin() > link.getTagBegin())
            return null;
        String testHtml = link.getPage().getText().substring(pageLink.getTagEnd(), link.getTagBegin());
        System.out.println((new StringBuilder("@@:")).append(testHtml).toString());
        // If a "node_" link appears between pageLink and this link, the link belongs to a later
        // page node, so it is rejected.
        if (testHtml.contains("node_"))
            return null;
        if (link.getText().contains("content"))
        {
            String title = "";
            int start = link.getTagBegin();
            // The title is the stripped text from this tag's start to the next "</a>", so it
            // includes the anchor's inner markup before Html2Text removes it.
            int end = link.getPage().getText().indexOf("</a>", start);
            title = Html2Text(link.getPage().getText().substring(start, end));
            News news = new News();
            news.setTitle(title);
            news.setWebSite(link.getLink().trim());
            // Returns null when the title or the URL is blank after trimming.
            if (!isNull(news.getTitle()) && !isNull(news.getWebSite()))
                return news;
            else
                return null;
        } else
        {
            return null;
        }
    }

    public PageNode isNodeLink(LinkTag tag, LinkTag pdfurl)
    {
        PageNode pn = new PageNode();
        if (tag.getText().contains("node_"))
        {
            String title = "";
            String text = tag.getPage().getText();
            int start = tag.getTagBegin();
            int end = text.indexOf("</a>", start);
            title = Html2Text(text.substring(start, end));
            // Sets the PDF URL only when the companion tag's text contains ".pdf"; otherwise it is
            // null.
            if (isPdfUrl(pdfurl.getText()))
                pn.setPdfurl(pdfurl.getLink());
            else
                pn.setPdfurl(null);
            pn.setUrl(tag.getLink());
            // A title such as "A1:Local" gives page number "A1" and page name "Local".
            pn.setPageName(getPageName(title.trim()));
            pn.setPageNum(getPageNum(title.trim()));
            // A node without a URL or a page number is dropped; a missing page name is allowed.
            if (isNull(pn.getUrl()) || isNull(pn.getPageNum()))
                return null;
            else
                return pn;
        } else
        {
            return null;
        }
    }

    public String isPageImage(ImageTag url)
    {
        // Accepts the image when its tag text contains either "PagePicMap" or "imgPage".
        if (!url.getText().contains("PagePicMap") && !url.getText().contains("imgPage"))
            return null;
        else
            return url.getImageURL().trim();
    }

    public String getPageName(String link)
    {
        // Looks first for the escaped separator character and then for an ASCII colon. Only the
        // first occurrence counts, so "A1:x:y" gives name "x:y".
        int x = link.indexOf("\uFF1A");
        if (x < 0)
            x = link.indexOf(":");
        if (x < 0)
        {
            System.out.println((new StringBuilder("1\u622A\u53D6\u7248\u9762\u53F7\u7801\u548C\u7248\u9762\u540D\u79F0\u65F6\u53D1\u751F\u9519\u8BEF\uFF01"))
.append("\u4F3C\u4E4E\u5206\u9694\u7B26\u65E2\u4E0D\u662F\u82F1\u6587\u4E5F\u4E0D\u662F\u4E2D\u6587\u7684\u5192\u53F7\uFF01\uFF01")
.append(link).append(" @@@").toString());
            return null;
        } else
        {
            return link.substring(x + 1, link.length()).trim();
        }
    }

    public String getPageNum(String link)
    {
        // Uses the same separator search as getPageName and returns the trimmed text before it, or
        // null when there is no separator.
        int y = link.indexOf("\uFF1A");
        if (y < 0)
            y = link.indexOf(":");
        if (y < 0)
        {
            System.out.println((new StringBuilder("2\u622A\u53D6\u7248\u9762\u53F7\u7801\u548C\u7248\u9762\u540D\u79F0\u65F6\u53D1\u751F\u9519\u8BEF\uFF01"))
.append("\u4F3C\u4E4E\u5206\u9694\u7B26\u65E2\u4E0D\u662F\u82F1\u6587\u4E5F\u4E0D\u662F\u4E2D\u6587\u7684\u5192\u53F7\uFF01\uFF01")
.append(link).append(" @@@").toString());
            return null;
        } else
        {
            return link.substring(0, y).trim();
        }
    }

    public String Html2Text(String inputString)
    {
        String htmlStr = inputString;
        // Empty or adjacent paragraph pairs become line breaks before the tags are stripped.
        htmlStr = htmlStr.replace("<P></P>", "\r\n");
        htmlStr = htmlStr.replace("</P><P>", "\r\n");
        htmlStr = htmlStr.replace("&nbsp;", "");
        htmlStr = htmlStr.trim();
        String textStr = "";
        try
        {
            String regEx_html = "<[^>]+>";
            String regEx_html1 = "<[^>]+";
            // Flag 2 is Pattern.CASE_INSENSITIVE. The first pass removes complete tags. The second
            // pass removes a trailing "<..." fragment that has no closing ">", such as a tag cut
            // off by the slice.
            Pattern p_html = Pattern.compile(regEx_html, 2);
            Matcher m_html = p_html.matcher(htmlStr);
            htmlStr = m_html.replaceAll("");
            p_html = Pattern.compile(regEx_html1, 2);
            m_html = p_html.matcher(htmlStr);
            htmlStr = m_html.replaceAll("");
            textStr = htmlStr;
            // Cuts off script text starting at "if(pi", but only when it is not at the very start
            // of the string.
            int i = textStr.indexOf("if(pi");
            if (i > 0)
                textStr = textStr.substring(0, i);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Single quotes are replaced with the escaped character. If stripping throws, the result
        // is an empty string.
        return textStr.replace("'", "\u2018");
    }

    /**
     * Returns the whole number of days from startDate to stopDate, truncated toward zero. For
     * example, 36 hours gives 1, a stop date before the start gives a negative count, and an
     * unparsable date gives 0.
     */
    public int getDatesum(String startDate, String stopDate)
    {
        // Dashes are converted to slashes before the strings are passed to the Date(String)
        // constructor.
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

    public String getLinkdate(Calendar cal, String format)
    {
        // The format must contain "yy", "mm" and "dd" in that order. The text between them becomes
        // the separators: "yy-mm-dd" gives "-" and "-", so month 7 and day 4 become the year
        // followed by "-07-04".
        int x = format.indexOf("yy");
        int y = format.indexOf("mm");
        int z = format.indexOf("dd");
        String xx = format.substring(x, y).replace("yy", "").trim();
        String yy = format.substring(y, z).replace("mm", "").trim();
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

    /**
     * The marker pairs are tried in list order, and the first pair whose markers both appear in
     * the page decides the result. The slice keeps the left marker and stops before the right one,
     * and its anchor tags are replaced with spaces. If the right marker only occurs before the
     * left one, the method returns "" without trying later pairs.
     */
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
        list.add(oneL);
        list.add(oneR);
        list.add(twoL);
        list.add(twoR);
        list.add(threeL);
        list.add(threeR);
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
                if (px >= 0 && py >= 0)
                {
                    String link = HtmlStream.substring(px, py);
                    String newsText = TextFilter(link).trim();
                    return newsText;
                } else
                {
                    return "";
                }
            }
        }

        return "";
    }

    public String getImgName(String url)
    {
        // Example: "a/b/c.jpg" gives "c.jpg". A URL with no "/" falls back to "pageImage.jpg".
        if (!url.contains(".") && !url.contains("/"))
            return "pageImage.jpg";
        int x = url.lastIndexOf("/");
        if (x < 0)
            return "pageImage.jpg";
        else
            return url.substring(x + 1, url.length());
    }

    public String getImgExtenName(String url)
    {
        if (url.contains("."))
        {
            // Returns the text from the last dot onward, so "x/p.png" gives ".png". For "a.b/c",
            // the result is ".b/c".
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

    public boolean isSame(String url1, String url2)
    {
        // Compares only the text after the last "/", so "x/a.jpg" and "y/a.jpg" count as the same.
        // A URL without "/" is compared whole, unless neither URL has a "/".
        if (!url1.contains("/") && !url2.contains("/"))
            return false;
        url1 = url1.substring(url1.lastIndexOf("/") + 1, url1.length());
        url2 = url2.substring(url2.lastIndexOf("/") + 1, url2.length());
        if (url1.equals(url2))
            return true;
        else
            return false;
    }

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

    private boolean isPdfUrl(String str)
    {
        if (str.contains(".pdf"))
            return true;
        else
            return false;
    }

    public String TextFilter(String text)
    {
        // Opening anchor tags and "</a>" are each replaced by a space, so surrounding words stay
        // separated while other markup is kept.
        String regEx_html = "<a[^>]+>";
        return text.replaceAll(regEx_html, " ").replace("</a>", " ");
    }
}

/*
 * Builds an htmlparser LinkTag over a page made from a literal anchor string, sets a text
 * attribute by hand and prints what getLink and getText return.
 */
package com.meldator.tools;

import org.htmlparser.lexer.Page;
import org.htmlparser.tags.LinkTag;

public class testLinktag
{
    public static void main(String[] args)
    {
        String aa = "<a id=\"GR0115\"  href=\"GR0115.htm\">民俗美食一样不少 元旦旅游丰富多彩 </a>";
        LinkTag lt = new LinkTag();
        Page page = new Page(aa);
        lt.setPage(page);
        lt.setAttribute("text", "民俗美食一样不少 元旦旅游丰富多彩");

        System.out.println("1" + lt.getLink());
        System.out.println("3" + lt.getText());
    }
}

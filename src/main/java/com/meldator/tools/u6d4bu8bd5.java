/*
 * Loads a page while emulating an older Internet Explorer with JavaScript on, sets the value of
 * the input named d, clicks the element named a and prints the raw response of the page that
 * follows.
 */
package com.meldator.tools;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.ElementNotFoundException;
import com.gargoylesoftware.htmlunit.FailingHttpStatusCodeException;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import java.io.IOException;
import java.net.MalformedURLException;

public class u6d4bu8bd5
{

    public static void main(String[] args) throws ElementNotFoundException,
            IOException
    {
        
        WebClient wc = new WebClient(BrowserVersion.INTERNET_EXPLORER_7);
        wc.setJavaScriptEnabled(true); // 启用JS解释器
        HtmlPage hp=null;
        try
        {
            hp = (HtmlPage)wc.getPage("http://dz.jjsdb.com/Qpaper.asp?ID=2970");
        }
        catch (FailingHttpStatusCodeException e)
        {
            e.printStackTrace();
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        hp.getElementByName("d").setAttribute("value", "2011-04-21");
        System.out.println("fds#########################################################");
        // getElementByName returns the first element with that name; the click yields the next
        // page, typed here as HtmlPage.
        HtmlPage hh = hp.getElementByName("a").click();
        System.out.println(hh.getWebResponse().getContentAsString());
    }

}

/*
 * Wraps one WebClient together with a map of visited pages keyed by string, so a caller can open a
 * start page and then walk links step by step. The URL constructor loads its page and stores it
 * under the key default. Each click method looks up a stored page by key, clicks an anchor found
 * on it by id or name, and stores the new page under that same id or name, which then serves as
 * the key for the next click.
 */
package com.meldator.tools;

import com.gargoylesoftware.htmlunit.FailingHttpStatusCodeException;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlAnchor;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

/**
 * 模仿浏览器
 */
public class MyBrowser
{

    public WebClient wc;
    public HashMap<String, Object> pageTags;
    public String defalutUrl = null;

    public MyBrowser()
    {
        wc = new WebClient();
        pageTags = new HashMap<String, Object>();
    }

    public MyBrowser(String defaultUrl)
            throws FailingHttpStatusCodeException, MalformedURLException,
            IOException
    {
        this.defalutUrl = defaultUrl;
        wc = new WebClient();
        pageTags = new HashMap<String, Object>();
        HtmlPage page = wc.getPage(defaultUrl);
        pageTags.put("default", page);
    }

    // 获取某个页面
    public Page getHtmlPage(String key)
    {
        return (Page) this.pageTags.get(key);
    }

    // 模拟onclick事件
    public boolean onclickById(String key, String id)
    {
        HtmlPage hp = (HtmlPage) getHtmlPage(key);
        // The element must be an anchor; any other element type fails this cast.
        HtmlAnchor anchor = (HtmlAnchor) hp.getElementById(id);
        try
        {
            HtmlPage hp2 = anchor.click();
            pageTags.put(id, hp2);
        }
        catch (IOException e)
        {
            return false;
        }
        return true;
    }

    // 模拟onclick事件
    public boolean onclickByName(String key, String name)
    {
        HtmlPage hp = (HtmlPage) getHtmlPage(key);
        HtmlAnchor anchor = (HtmlAnchor) hp.getElementByName(name);
        try
        {
            HtmlPage hp2 = anchor.click();
            pageTags.put(name, hp2);
        }
        catch (IOException e)
        {
            return false;
        }
        return true;
    }
}

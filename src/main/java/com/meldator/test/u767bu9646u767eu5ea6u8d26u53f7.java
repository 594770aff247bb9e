/*
 * Scripts a sign-in in a headless browser with JavaScript enabled: it loads a login page, writes a
 * username and password into two inputs by their value attributes, submits by clicking a button in
 * the first form, then follows a link on the resulting page and prints that page's raw response.
 */
package com.meldator.test;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.FailingHttpStatusCodeException;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlAnchor;
import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import java.io.IOException;
import java.net.MalformedURLException;

public class u767bu9646u767eu5ea6u8d26u53f7
{
    public static void main(String[] args) throws FailingHttpStatusCodeException,
            MalformedURLException, IOException
    {
        WebClient wc = new WebClient(BrowserVersion.FIREFOX_3_6);
        wc.setJavaScriptEnabled(true); // 启用JS解释器
        HtmlPage hp = wc
                .getPage("https://passport.baidu.com/?login&tpl=mn");
        hp.getElementById("username").setAttribute("value", "example_user"); // 获取id="username"的输入框，设值
        hp.getElementById("normModPsp").setAttribute("value", "YOUR_PASSWORD");
        HtmlForm hf = (HtmlForm) hp.getForms().get(0);
        // The button is matched by its exact value text, surrounding spaces included, and click
        // returns the page loaded after the form is sent.
        HtmlPage hhs = hf.getInputByValue(" 登录 ").click();
        HtmlAnchor hatie = hhs.getAnchorByHref("http://tieba.baidu.com");
        HtmlPage hptieba = hatie.click();
        System.out.println(hptieba.getWebResponse().getContentAsString());
    }
}

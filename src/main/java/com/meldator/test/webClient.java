/*
 * Loads a newspaper page with JavaScript on, finds the element named pdfimage, clicks it and
 * prints the raw body of the page the click leads to.
 */
package com.meldator.test;

import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlImage;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import java.io.IOException;

public class webClient
{
    public static void main(String[] args) throws IOException
    {
        WebClient wc = new WebClient();
        wc.setJavaScriptEnabled(true);
        HtmlPage hp;
        hp = wc
                .getPage("http://paper.dzwww.com/jjdb/data/20110627/html/2/partindex.html");
        HtmlImage htImage = (HtmlImage) hp.getElementByName("pdfimage");
        // The click result is cast to HtmlPage, so the target must load as an HTML page.
        HtmlPage hpImg = (HtmlPage) htImage.click();
        System.out.println(hpImg.getWebResponse().getContentAsString());
    }
}

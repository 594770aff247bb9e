/*
 * Fetches one fixed URL through Tools.getContent and prints the returned HTML; an IOException from
 * the fetch ends main.
 */
package com.meldator.tools;

import java.io.IOException;

public class testRex {
    
    public static void main(String[] args) throws IOException {
        Tools tools=new Tools();
        String url="http://yirui.jxlib.com:8000/rewriter/HKDZH/http/bmmdvr9vhrdmdvr9mds9bm/sescn/content.do?wp_dispatch=menu-content&narrow-publication-scope=type:print&menu-id=/[^9999^6e2f]am730&ad-brand=&clusterId=&srp_save&cp&cp_s=60&cp_e=79";
        String html=tools.getContent(url);
        System.out.println("获取到的Html源码："+html);

    }

}

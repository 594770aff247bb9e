/*
 * Creates a storage table for one newspaper. It then walks the numbered listing pages 122 through
 * 235 of one site, fetching each page as gb2312 and pulling out the list items whose class is y.
 * Each item becomes a News record holding its link, its title, a date read from the article's file
 * name and page number "0". Each record is handed to a new thread that is started for that item.
 * When more than 40 threads are alive, the loop pauses for two seconds before starting the next
 * one.
 */
package com.meldator.NewsGetterzp;

import com.meldator.console.CreateTableSql;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;

import java.io.IOException;
import java.util.ArrayList;

import net.rile.sql.DataBase;

import org.htmlparser.tags.LinkTag;

/**
 * 下载中国汽车报
 */
public class u4e2du56fdu6c7du8f66u62a5_u72ecu7acbu62a5u7eb820110506 {
    public static void main(String[] args) {
        CreateTableSql ct = new CreateTableSql();
        String sql = ct.CreateTable("中国汽车报");
        DataBase db = new DataBase();
        db.setSql(sql);
        System.out.println(db.execute());
        db.close();
        // 创建表格

        String url = "http://www.cnautonews.com/plus/list.php?tid=30&TotalResult=10322&PageNo={no}";
        int startNo = 122;
        int stopNo = 235;
        Tools tools = new Tools();
        String ecoding = "gb2312";
        for (int i = startNo; i <= stopNo; i++) {
            // The {no} placeholder is replaced by the loop counter, so page 122 yields
            // ...PageNo=122; both bounds are inclusive.
            String link = url.replace("{no}", i + "");
            System.out.println(link);
            String html = "";
            try {
                html = tools.getContent(link, ecoding);
            } catch (IOException e) {
                System.err.println("无法从此链接获取到任何东西" + link);
                continue;
            }
            ArrayList<String> als = tools.getByREX(html, "<li[^<>]*class=\"y\"[^<>]*\\s*><a[^<>]*.+?</a\\s*>");

            // 开始进入多线程模式
            for (int ii = 0; ii < als.size(); ii++) {
                // 线程数量太多，就停止
                int sumThread = Thread.activeCount();
                System.out.println("###############当前线程数量" + sumThread);
                // Thread.activeCount counts the threads in the current thread group. The pause
                // happens once, and the loop then goes on whether or not the count has dropped.
                if (sumThread > 40) {
                    try {
                        System.out.println("@@@@@@@@@@@@@@@@@@@@@@线程数量过多，休息两秒钟");
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                String urlStr = als.get(ii).replace("<li class=\"y\">", "");
                LinkTag lt = tools.getLinkTagFromLinkStr(urlStr, url);
                String newsUrl = lt.getLink();

                // The first eight characters of the file name are read as yyyyMMdd, so a name
                // starting 20110506 becomes 2011.05.06; a name shorter than eight characters makes
                // substring throw.
                String datee = tools.getFileNameOfUrl(newsUrl).trim().substring(0, 8);
                datee = tools.DateFormat(datee, "yyyyMMdd", "yyyy.MM.dd");

                System.out.println(datee + ":" + "#:" + newsUrl + ":" + lt.getAttribute("linktxt"));
                News news = new News();
                news.setDate(datee);
                news.setWebSite(newsUrl);
                news.setPageNum("0");
                news.setTitle(lt.getAttribute("linktxt"));

                try {
                    myThread_u4e2du56fdu6c7du8f66u62a5 mt = new myThread_u4e2du56fdu6c7du8f66u62a5(news);
                    mt.start();

                } catch (CloneNotSupportedException e) {
                    System.err.println("初始化线程时发生错误：" + news.getWebSite());
                }

            }
        }
    }
}

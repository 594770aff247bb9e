/*
 * Clones a news item and downloads its page image and page PDF into folders built from the
 * newspaper config's path template, with the date and a pinyin form of the page number filled in.
 * Before each save, the target path is checked against the template's fixed root. A failed
 * download is logged to the savefilelog table, but the local path is still set. The clone is
 * returned, or null if cloning fails or the PDF path leaves its root.
 */
package com.meldator.NewsGetter;

import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;

import java.io.File;
import java.io.IOException;

import net.rile.sql.DataBase;

/**
 * 读取版面图片，一般和读取新闻正文是相通的，所以此类实现读取版面图片
 * 
 */
public class CatchPageImg {
    /**
     * Its dni config supplies the path template that every folder and root check here depends on.
     */
    private InterfaceOfInfoDowloader ifo = null;// 调用接口处理的业务层对象
    private Tools tools = new Tools();
    
    public CatchPageImg(InterfaceOfInfoDowloader ifo) {
        this.ifo = ifo;
    }

    /**
     * 下载此文件
     * @param original
     * @param ecoding
     * @return
     */
    public News get(News original,String ecoding) {
        News news=null;
        try {
            // Edits go to the clone, so a clone failure ends the call with null.
            news = original.clone();
        } catch (CloneNotSupportedException e1) {
            System.err.println("克隆news失败..."+original.getWebSite());
            return null;
        }
        // The labelled block lets break header skip only the image step, so the PDF step still
        // runs.
        String pagImgLocal = "";header:{
            if(news.getPageImageNet()==null){//不需要下载版面网址图片
                 System.err.println("版面链接为空:"+news.getPageImageNet());
                break header;
            }
                hanzi2pinyin hp = new hanzi2pinyin();
            String folder = ifo.dni
                    .getNewspaperconfig()
                    .getImageLujingMoban()
                    .replace("{date}",news.getDate().replace("-", ".").replace("/", ".").trim());
                
            // The whole "{pageNum}/{webSite}" segment becomes the pinyin of the page number with
            // parentheses removed, so the site name does not appear in the path.
            folder = folder.replace("{pageNum}/{webSite}", hp.toPinyin(news.getPageNum()
                    .replace("(", "").replace(")", "")).trim());
            String pagImgUrl = news.getPageImageNet();//图片URL
            if (!isInsideFolder(folder, tools.getImgName(pagImgUrl), "/imagepage/")) {
                 System.err.println("版面图片保存路径超出目录："+pagImgUrl);
                 break header;
            }
            pagImgLocal = folder + "/"+ tools.getImgName(pagImgUrl);//版面图片的本地地址
            try {
                 tools.saveFile(pagImgUrl, folder,tools.getImgName(pagImgUrl));
            } catch (IOException e) {
                 System.err.println("此版面图片下载失败："+news.getPageImageNet());
                 // The local path is still recorded below even though the file may not exist.
                 insertLog(pagImgUrl, pagImgLocal, "版面图片");
            }
            // Drops the first two characters, so a path beginning with "./" is stored without
            // them.
            pagImgLocal = pagImgLocal.substring(2);
            news.setPageImageLocal(pagImgLocal);
        }
        
        //下载并设置版面PDF文件        
        if(news.getUrlOfPdf()==null){//不需要下载版面pdf
            System.err.println("版面pdf链接为空:"+news.getUrlOfPdf());    
        }else{    
            hanzi2pinyin hp = new hanzi2pinyin();
        String folder = ifo.dni
            .getNewspaperconfig()
            .getImageLujingMoban()
            .replace("{date}",news.getDate().replace("-", ".").replace("/", ".").trim());
            
        folder = folder.replace("{pageNum}/{webSite}", hp.toPinyin(news.getPageNum()
             .replace("(", "").replace(")", "")).trim());
        // The PDF folder is the image folder with /imagepage/ swapped for /bzpdf/.
        folder=folder.replace("/imagepage/", "/bzpdf/");//替换成pdf格式目录
        String pagImgUrl = news.getUrlOfPdf();//pdf的URL
        if (!isInsideFolder(folder, tools.getImgName(pagImgUrl), "/bzpdf/")) {
              System.err.println("版面pdf保存路径超出目录："+pagImgUrl);
              // Unlike the image step, this discards the whole result, including any image path
              // already set.
              return null;
        }
        pagImgLocal = folder + "/"+ tools.getImgName(pagImgUrl);//版面pdf的本地地址
        try {
              tools.saveFile(pagImgUrl, folder,tools.getImgName(pagImgUrl));
        } catch (IOException e) {
              System.err.println("此pdf图片下载失败："+news.getUrlOfPdf());
              insertLog(pagImgUrl, pagImgLocal, "版面pdf");
        }
        pagImgLocal = pagImgLocal.substring(2);
        // Writes the same field as the image step, so a PDF path replaces the image path.
        news.setPageImageLocal(pagImgLocal);
        }
        return news;
    }

    /**
     * Opens its own connection and closes it even when the insert fails.
     */
    private void insertLog(String website, String locals, String type) {
        DataBase db = new DataBase();
        String sql = "insert into savefilelog(website,locals,types) values('"
                + escapeSql(website) + "','" + escapeSql(locals) + "','" + escapeSql(type) + "')";
        db.setSql(sql);
        if (!db.execute()) {
            System.err.println("插入日志错误！sql：" + sql);
        }
        db.close();
    }

    // 转义SQL字符串中的单引号
    private static String escapeSql(String s) {
        // Doubles each quote, so it's becomes it''s; null stays null.
        return s == null ? null : s.replace("'", "''");
    }

    // 判断文件是否位于路径模板的固定目录之内
    private boolean isInsideFolder(String folder, String name, String dir) {
        String moban = ifo.dni.getNewspaperconfig().getImageLujingMoban();
        int p = moban.indexOf('{');
        // The root is the template up to its first '{'. For "./img/imagepage/{date}" it is
        // "./img/imagepage/", or "./img/bzpdf/" for PDFs.
        String base = (p < 0 ? moban : moban.substring(0, p)).replace("/imagepage/", dir);
        try {
            String root = new File(base).getCanonicalPath();
            String target = new File(folder, name).getCanonicalPath();
            // Canonical paths resolve "..", and the added separator stops a sibling such as
            // "bzpdf2" from matching.
            return target.startsWith(root.endsWith(File.separator) ? root : root + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

}

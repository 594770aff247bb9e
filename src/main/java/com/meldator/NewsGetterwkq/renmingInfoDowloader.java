/*
 * Downloads one newspaper issue for the date held in the download record dni, running as a thread.
 * run detects the front page's encoding, walks its links, and for each page link that the filters
 * accept calls getListOfContent. getListOfContent saves that page's image and optional PDF, then
 * passes each distinct article link to getContentByParser. getContentByParser fetches the article,
 * saves its images, cleans the text and stores the result through dis. The detected encoding in
 * the ecoding field and the shared dni record link the three steps, and dni is persisted through
 * dns as its status changes.
 */
package com.meldator.NewsGetterwkq;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.pojo.News;
import com.meldator.pojo.PageNode;
import com.meldator.tools.DeleteWaste;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;
import com.meldator.urlstream.urlconnector;
import com.zhao.cx.htmlparser.Tag.Page;
import com.zhao.cx.htmlparser.Tag.TagImg;
import com.zhao.cx.htmlparser.filters.ImgFilter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

/**
 * 报纸下载器 继承线程类
 *线程启动后，开始分析给定URL，获取所有的链接，判断出版面链接后
 *将此URL发给getListOfContent方法进行下载
 */
public class renmingInfoDowloader extends InterfaceOfInfoDowloader
{
 /**
  * Holds the detected encoding; run overwrites it before any parsing, and every later Parser and
  * urlconnector reads it.
  */
 private String ecoding="utf-8";;
 private renmingzhaoFilters filters;//过滤封装类
 private Tools tools;
 
 public renmingInfoDowloader()
 {
  this.tools = new Tools();
  this.filters = new renmingzhaoFilters();
 }

 @Override
 public void run()
 {filters.setNc( dni.getNewspaperconfig());  Date date=new Date();
 dni.setFlag("downloading");
 dni.setThreadStartTime(date.toLocaleString());
 this.dns.udpate(dni);//修改下载管理信息
 // The issue date is placed into the front-page URL template at its {linkdate} placeholder.
 String url=dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate());
 System.out.println("将要下载："+url);
   //为了判断采集网站页面的具体编码还是自动检测工具类方便
   DetectEcoding de=new DetectEcoding();
   de.setUrl(url);
   // The detected encoding is also stored on dni, so the download record shows which charset was
   // used.
   this.ecoding=de.getEcoding();  dni.setEcoding(ecoding);
  try {
    Parser parser = new Parser();
    parser.setURL(url);
    parser.setEncoding(this.ecoding);
    NodeList nodeList = this.tools.getLinkTagsByParser(parser);

    int nodeListsize = nodeList.size();
    // Page links already handled are appended to this string; a link is skipped when its text
    // already occurs anywhere inside it.
    String noRepeatUrl = "";
    PageNode pn=new PageNode();
    News news=new News();
    news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
    news.setDate(dni.getNewsDate());
    for (int i = 0; i < nodeListsize; i++) {
     Node tag = nodeList.elementAt(i);
     LinkTag link = (LinkTag)tag;
     if (noRepeatUrl.contains(link.getLink())) continue; Object o = null;
     // The next link is handed to isNodeLink with the current one; if fetching it throws, the
     // current link is passed in its place.
     try{o=nodeList.elementAt(i +1);}catch(Exception e){o=link;}
     pn=this.filters.isNodeLink(link,(LinkTag)o);
     if (pn==null) continue;
     news.setNewsPageName(pn.getPageName());
     news.setPageNum(pn.getPageNum());
     // The same news object carries paper name, date, page name and number into each page;
     // getListOfContent works on a clone of it.
     this.getListOfContent(pn.getUrl(),news,pn.getPdfurl());
     noRepeatUrl = noRepeatUrl + link.getLink();
    }
   }catch (ParserException e) {
   	dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
   System.out.println(url + ":页面不存在" + ":" + e.getMessage());
  }
 }

 /**
  * 版面图片链接和大标题链接获取，获取后下载版面图片，然后取图片名称、大标题、链接存入各自的数据库对象中
  * @param url 版面URL;news新闻对象部分数据装载;urlOfPdf 报纸版面pdf的地址
  */
 private void getListOfContent(String url, News news1,String urlOfPdf)
 {
  News news=null;
  try {
   // Cloning keeps per-page fields such as image paths from changing the template object that run
   // reuses for later pages.
   news=(News)news1.clone();
  }catch (CloneNotSupportedException e1) {
   e1.printStackTrace();
  }
  urlconnector uc = new urlconnector();
  urlconnector ucpdf = new urlconnector();
  String Folder = dni.getNewspaperconfig().getImageLujingMoban();
  // Page images go into a page-level folder: the "{pageNum}/{webSite}" part of the template is
  // replaced by the page number alone, so a template ending "{date}/{pageNum}/{webSite}" with page
  // "第03版" becomes "{date}/第03版", and routerProcesser then makes it "{date}/03".
  Folder=Folder.replace("{date}", dni.getNewsDate()).replace("{pageNum}/{webSite}",news.getPageNum());
  Folder=routerProcesser(Folder);
  String routeOfPageImage="";
  String routeOfPagePdf="";//版面pdf在本地的位置，存到数据库
  String pdfFolderString="";

  Parser parser = new Parser();
  try
  {
   parser.setURL(url);
   parser.setEncoding(this.ecoding);
   NodeList imglist = this.tools.getImageTagByParser(parser);
   NodeList list = this.tools.getLinkTagsByParser(parser);
   //获取页面中所有图片比较集合的大小，循环取出满足条件的图片地址，并将图片下载下来，在数据库中设置url对象的网络首页图片地址和本地地址
   int imglistsize = imglist.size();
   String unrepeat = "";//判断和保存所有的网络首页图片地址的集合
   for (int j = 0; j < imglistsize; j++)
   {
    Node tag = imglist.elementAt(j);
    if ((tag instanceof ImageTag))
    {
     ImageTag it = (ImageTag)tag;
     String imgUrl = this.filters.isPageImage(it);

     if (imgUrl != null && !unrepeat.contains(imgUrl))
     {
      // substring(2) drops the first two characters of the folder, which turns a path such as
      // "./a/b" into the relative "a/b" stored on the news.
      routeOfPageImage = Folder.substring(2, Folder.length()) + "/" + this.filters.getImgName(imgUrl); 
      news.setPageImageLocal(routeOfPageImage);
      if (urlOfPdf!=null)
      {
       // The PDF goes into a sibling folder by swapping "/imagepage/" for "/bzpdf/" in the
       // page-image folder.
       pdfFolderString=Folder.replace("/imagepage/", "/bzpdf/");
       routeOfPagePdf = pdfFolderString.substring(2, pdfFolderString.length()) + "/" + this.filters.getImgName(urlOfPdf); 
       news.setPagePdfLocal(routeOfPagePdf);
       news.setUrlOfPdf(urlOfPdf);
       System.out.println("下载版面pdf："+urlOfPdf+" 中......");
       // getSaveImage returns a negative number on failure; the failure is only printed, and the
       // local path set above stays on the news.
       int pdfi=ucpdf.getSaveImage(urlOfPdf, pdfFolderString, this.filters.getImgName(urlOfPdf));
       if (pdfi<0)
       {
        System.out.println("版面pdf下载不下来："+pdfi+":"+urlOfPdf+":"+pdfFolderString+":"+this.filters.getImgName(urlOfPdf));
       }
      }else news.setPagePdfLocal(null);
      System.out.println("下载版面图片："+imgUrl+" 中......");
     //返回小于0则表示不成功
      int i=uc.getSaveImage(imgUrl, Folder, this.filters.getImgName(imgUrl));
       news.setPageImageNet(imgUrl);
       if (i<0)
       {
     System.out.println("版面图片下载不下来："+i+":"+imgUrl+":"+Folder+":"+this.filters.getImgName(imgUrl));
       }
      unrepeat = unrepeat + imgUrl;
        
     }
    }
   }
   //获取页面中所有内容新闻的链接新闻名称等信息进行分析，判断真实有效的链接，存入新闻对象的数组中
   String noRepeatUrl = "";
   int listsize = list.size();
   for (int i = 0; i < listsize; i++)
   {
      LinkTag link = (LinkTag)list.elementAt(i);
      // isContentLink returns null for links that are not articles, or a News whose website and
      // title are copied onto the page's news object.
      News n=this.filters.isContentLink(link,news);
      if(n==null)continue;
      if (!noRepeatUrl.contains(n.getWebSite()))
      {
       news.setWebSite(n.getWebSite());
       news.setTitle(n.getTitle());
       noRepeatUrl = noRepeatUrl + n.getWebSite();
       // getContentByParser clones the news, so changing website and title here for the next
       // article leaves the earlier one intact.
       this.getContentByParser(news);
      }
   }
  }  
  catch (ParserException e){ 
   dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
   System.out.println("无法从此连接获取到任何信息：" + e.getMessage() + ":" + url);
   return;
  }
  // Each page that parses without error stamps the stop time, sets the flag to "downloaded" and
  // saves dni; a parse error returns before this.
  Date dateEnd=new Date();
  dni.setThreadStopTime(dateEnd.toLocaleString());
  dni.setFlag("downloaded");
  this.dns.udpate(dni);//修改下载管理信息
 }
 /**
  * 通过页面的URL，用parser获取页面的内容对新闻获取的各项进行处理然后传递到各层
  * @param newsq 新闻对象，其网址为内容URL
  */
 private void getContentByParser(News newsq)
 {
  News news=null;
  try {
   news=(News)newsq.clone();
  }catch (CloneNotSupportedException e1) {
   e1.printStackTrace();
  }
  news.setUrlOflastImage(null);
  urlconnector uc = new urlconnector(this.ecoding);
  List listOfImageNum=new ArrayList();//记录有图片的段落位置
  int imgSum=0;//记录一个文章中共有多少个图片
  String Folder = dni.getNewspaperconfig().getImageLujingMoban().replace("{date}", dni.getNewsDate());
  Folder=Folder.replace("{pageNum}",news.getPageNum());
  // The last segment of the article URL names the image folder, so a URL ending in "/a.htm" yields
  // "a.htm".
  Folder=Folder.replace("{webSite}",news.getWebSite().substring(news.getWebSite().lastIndexOf("/")+1,news.getWebSite().length()));  
  // Removes ?, *, >, <, | and double quotes, characters Windows does not allow in file names.
  Folder=Folder.replaceAll("\\?","").replaceAll("\\*","").replaceAll(">","").replaceAll("<","").replaceAll("\\|","").replaceAll("\\\"","");
  Folder=routerProcesser(Folder);
  // Article images go under "/jt/", apart from the page images under "/imagepage/".
  Folder=Folder.replace("/imagepage/", "/jt/");
  news.setImageLocal("");

  NodeClassFilter nc=new NodeClassFilter(ImageTag.class);

  try
  {
   Parser parser = new Parser();
   parser.setURL(news.getWebSite());
   parser.setEncoding(this.ecoding);
   // The result is not kept; extraction makes the parser read the page, so the lexer's page text
   // used below holds the fetched HTML.
   parser.extractAllNodesThatMatch(nc);
   Page p = new Page();
   p.setBasePageUrl(parser.getURL(), this.ecoding);
   p.setPageStream(parser.getLexer().getPage().getText());
   ImgFilter lf = new ImgFilter();
   List list = lf.getAllNoNullLink(p);

   int listsize = list.size();
   String sameUrlofImage = "";
   DeleteWaste dw=new DeleteWaste();
   news.setAuthor(filters.getAuthor(p.getPageStream()));
   news.setTitle(news.getTitle()+"    "+filters.getFuTitle(p.getPageStream()));
   // getNewsText2 fills listOfImageNum, so it is called before the image loop.
   String newsText=filters.getNewsText2(p.getPageStream(),listOfImageNum);
   for (int i = 0; i < listsize; i++)
   {
    TagImg imglink = (TagImg)list.get(i);
    String imgUrl = this.filters.isContentImage(imglink);
    // Skips images the filter rejects, the page image itself, and any URL already present in
    // sameUrlofImage.
    if ((imgUrl == null) || (this.filters.isSame(news.getPageImageLocal(), imgUrl)) || (sameUrlofImage.contains(imgUrl))) continue;
    sameUrlofImage = sameUrlofImage + imgUrl;

    // ----------图片路径要用相对路径去掉最前面的'./'
    int re = uc.getSaveImage(imgUrl, Folder, this.filters.getImgName(imgUrl));
      // Only a positive return counts as a saved image, and only then does the text point at the
      // local copy and imgSum grow.
      if (re>0)
      {
       String imgLocal=(Folder + "/" + this.filters.getImgName(imgUrl)).substring(2);
       newsText=dw.ReplaceImageName(newsText, imgLocal);
       news.addImageLocal(imgLocal);
       news.addImageNet(imgUrl);
       news.setUrlOflastImage(imgUrl);//记录最后一幅下载成功的内容图片
       imgSum++;
      }
   }

   news.setNewsImageNum(String.valueOf(imgSum));
   //修改正文中所有图片在页面的路径，用相对地址的方法，排除高级html标签php标签和js标签及样式，同时修改正文中的图片路径让其指向下载的图片
   news.addNewsText(dw.DeleteScript2(newsText));
   if (newsText.trim().equals("")||newsText==null)
   { String msg="获取新闻正文未成功，新闻正文为空："+news.getWebSite();
     dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);
     System.out.println(msg);
   }
  }catch (ParserException e){
   dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+news.getWebSite());
   System.out.println("从此连接获取新闻正文错误："+ e.getMessage()+news.getWebSite());
   return;
  }
  /**处理后插入数据库*/
  if(news.getNewsText().trim().equals("广告")||news.getNewsText().trim().equals("")||news.getNewsText().trim()==null)
  {
   return;
  }
  try{
   String dateString=news.getDate().trim().replace("/", "");
   dateString=dateString.replace("-", "");//去掉日期中的斜杠和横杠
       // The date loses slashes and dashes and is rebuilt as "YYYY/MM/DD", e.g. "YYYY-MM-DD"
       // becomes "YYYYMMDD" and then "YYYY/MM/DD"; it needs at least eight digits.
       dateString = dateString.substring(0, 4) + "/" + dateString.substring(4, 6) + "/" + dateString.substring(6, 8);
   news.setDate(dateString);
   news.Convert();//转码
   this.dis.save(news,dni.getNewspaperconfig().getTableName().trim());
  }catch(Exception e){
    e.printStackTrace();
   System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库...");
  }

 }//截止getContentByParser

 @Override
 public DownloadNodeImpl getDni() {

  return dni;
 }

 @Override
 public void setDni(DownloadNodeImpl dni) {
  this.dni = dni;
  // The thread is named after paper and date, e.g. "name:date", which marks its output among
  // parallel downloads.
  this.setName(dni.getNewspapername()+":"+dni.getNewsDate());
 }
 
 private String routerProcesser(String url)
 {
  // Removes the page markers "第" and "版" from a path; only when nothing is left, e.g. for "第版", is
  // "第" replaced by the current millisecond time so the path is not empty.
  String router=url.replace("第", "").replace("版", "");
  if (router!=null&&router.length()>0)
   return router;
  else {
   String timeStamp=String.valueOf(System.currentTimeMillis());
   String rou=url.replace("第", timeStamp).replace("版", "");
   return rou;
  }
 }
}

/*
 * Downloads one newspaper issue for the date held in dni. run builds the layout URL from the
 * configured template, detects its encoding and walks its links; each link the filters accept as a
 * page leads to getListOfContent. That method saves the page image and optional PDF, then follows
 * each accepted article link into getContentByParser, which saves article images, builds the text
 * and stores the article through dis. Progress and errors are written to dni (flag, times,
 * '#'-separated log) and pushed through dns.udpate. run must detect the encoding first, because
 * every later parser reuses the ecoding field.
 */
package com.meldator.newsbak;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.NewsGetter.PictureInsert2Text;
import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.pojo.News;
import com.meldator.pojo.PageNode;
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

public class InfoDowloader_pywb20100824 extends InterfaceOfInfoDowloader
{
	/**
	 * Replaced in run by the detected encoding and then reused by every Parser and by the
	 * urlconnector in getContentByParser.
	 */
	private String ecoding="utf-8";
	private Tools tools=new Tools();
	/**
	 * Decides which links are pages, articles or images, and derives local file names; one
	 * instance serves the whole run.
	 */
	private zhaoFilters_pywb20100824 filters;
	
	public InfoDowloader_pywb20100824()
	{
		filters=new zhaoFilters_pywb20100824();
		
	}
	
	@Override
	public void run()
	{
		Date date=new Date();
		// The node is marked as downloading and pushed to dns before any network work, so a
		// failure below leaves it in this state.
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);
		// The {linkdate} placeholder in the configured page URL takes the issue date.
		String url=dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate());
		System.out.println("将要下载："+url);
		DetectEcoding de=new DetectEcoding();
		de.setUrl(url);
		ecoding=de.getEcoding();
		dni.setEcoding(ecoding);
		try
		{
			Parser parser=new Parser();
            parser.setURL(url); 
            parser.setEncoding(ecoding);
            NodeList nodeList=tools.getLinkTagsByParser(parser);
		    int nodeListsize=nodeList.size();		    
		    // Accepted links are concatenated and checked with contains, so a link that is a
		    // substring of an earlier accepted link is also treated as seen.
		    String noRepeatUrl="";//去重的依据
		    PageNode pn=new PageNode();
		    News news=new News();
		    news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
		    news.setDate(dni.getNewsDate());
            for(int i=0;i<nodeListsize;i++)
            {
                Node tag =nodeList.elementAt(i);           
                // Relies on getLinkTagsByParser returning only LinkTag nodes; any other node type
                // would throw ClassCastException here.
                LinkTag link =(LinkTag)tag;
                if(!noRepeatUrl.contains(link.getLink()))
                {                    
                    // The following link is passed as lookahead for the page decision, with null
                    // for the last link.
                    pn=filters.isNodeLink(link,(i+1<nodeListsize)?(LinkTag)nodeList.elementAt(i+1):null); //处理每个PageNode
                    if(pn!=null)
                    {
                        // The same News template is overwritten for each page; getListOfContent
                        // clones it, so per-page changes do not leak back.
                        news.setNewsPageName(pn.getPageName());
                        news.setPageNum(pn.getPageNum());
                        getListOfContent(pn.getUrl(),news,pn.getPdfurl());
                        // Only links that produced a page are recorded, so a rejected link can be
                        // examined again if it repeats.
                        noRepeatUrl+=link.getLink();                                              
                    }
                }                
            } 
		}
		catch (ParserException e)
		{
            // A parse failure only appends to the log; the flag stays "downloading" unless some
            // page already completed.
            dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
            System.out.println(url+":页面不存在"+":"+e.getMessage());
		}	
	}
	
	/**
	 * 获取此版面下所有的新闻链接，并根据新闻链接获取新闻。
	 * @param url 版面的url
	 * @param source 版面的新闻信息
	 * @param urlOfPdf 版面的pdf的url，如果没有pdf，则为null
	 */
	private void getListOfContent(String url,News source,String urlOfPdf) 
	{	
		News news = null;
		try
		{
			// Cloned so image, PDF and article fields set below stay local to this page.
			news = source.clone();
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
		}
		urlconnector uc =new urlconnector();
		urlconnector ucpdf =new urlconnector();
		String Folder=dni.getNewspaperconfig().getImageLujingMoban();
        // Only the combined "{pageNum}/{webSite}" placeholder is replaced here, so page folders
        // stop at the page number.
        Folder=Folder.replace("{date}", dni.getNewsDate()).replace("{pageNum}/{webSite}",news.getPageNum());
        Folder=routerProcesser(Folder);
        
        String routeOfPageImage ="";
        String routeOfPagePdf ="";
        String pdfFolderString="";
		Parser parser = new Parser();
		try
		{
            parser.setURL(url); 
            parser.setEncoding(ecoding); 
		    NodeList imglist=tools.getImageTagByParser(parser);
		    NodeList list=tools.getLinkTagsByParser(parser);
		    int imglistsize=imglist.size();
		    String unrepeat="";
		    
		    for(int j=0;j<imglistsize;j++) //遍历图片
		    {
		        Node tag =imglist.elementAt(j); 
		        if(tag instanceof ImageTag)//如果是图像
		        {
		            ImageTag it=(ImageTag)tag; 	            
		            String imgUrl=filters.isPageImage(it); //得到版面图片的地址
		            if(imgUrl!=null&&!unrepeat.contains(imgUrl))
		            {   
		                // The first two characters of the folder are dropped to form the stored
		                // path, e.g. "./imagepage/1" becomes "imagepage/1".
		                routeOfPageImage=Folder.substring(2,Folder.length()) +"/"+filters.getImgName(imgUrl);			            
		                news.setPageImageLocal(routeOfPageImage);
		                if(urlOfPdf!=null)
		                {
		                    // The PDF folder mirrors the image folder with /imagepage/ swapped for
		                    // /bzpdf/; the PDF is fetched once per distinct accepted page image.
		                    pdfFolderString=Folder.replace("/imagepage/", "/bzpdf/");
		                    routeOfPagePdf=pdfFolderString.substring(2,pdfFolderString.length()) +"/"+filters.getImgName(urlOfPdf);
		                    news.setPagePdfLocal(routeOfPagePdf);
			                news.setUrlOfPdf(urlOfPdf);
		                    System.out.println("下载版面pdf："+urlOfPdf+" 中......");
		                    int pdfi=ucpdf.getSaveImage(urlOfPdf, pdfFolderString,filters.getImgName(urlOfPdf)); 
		                    if(pdfi<0) System.out.println("版面pdf下载不下来："+pdfi+":"+urlOfPdf+":"+pdfFolderString+":"+filters.getImgName(urlOfPdf));
		                }
		                else
		                {
		                    news.setPagePdfLocal(null); 
		                }
		                System.out.println("下载版面图片："+imgUrl+" 中......");
		                // A negative result is only printed; the network URL is still recorded on
		                // the news.
		                int i=uc.getSaveImage(imgUrl, Folder,filters.getImgName(imgUrl)); 
		                news.setPageImageNet(imgUrl); 
		                if(i<0) System.out.println("版面图片下载不下来："+i+":"+imgUrl+":"+Folder+":"+filters.getImgName(imgUrl));
		                unrepeat+=imgUrl;
		            }		            
		        }		        
		    }
		    
            String noRepeatUrl="";		    
            int listsize=list.size();	            
            for(int i=0;i<listsize;i++)
            {             
                LinkTag link =(LinkTag)list.elementAt(i);
                // Returns a News carrying the article URL and title when the link is an article,
                // otherwise null.
                News n=filters.isContentLink(link,news); //判断是否为新闻链接
                if(n!=null&&!noRepeatUrl.contains(n.getWebSite()))
                {
                    news.setWebSite(n.getWebSite());
                    news.setTitle(n.getTitle());
                    noRepeatUrl+=n.getWebSite();
                    // news is reused across articles, but getContentByParser clones it before
                    // changing it.
                    getContentByParser(news);//开始进入新闻详细页面并下载新闻
                }         
            }     
		}
		catch (ParserException e)
		{
            dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
            System.out.println("无法从此连接获取到任何信息："+e.getMessage()+":"+url);
            return;
		}
		// Reached after every successfully parsed page, so the node is marked downloaded once the
		// first page finishes and again for each later page.
		Date dateEnd =new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}
	
	/**
	 * 进入新闻详细页面，下载新闻图片和正文，并保存到数据库
	 * @param source 新闻信息
	 */
	private void getContentByParser(News source) 
	{
		News news = null;
		try
		{
			news = source.clone();
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
		}
		// Cleared because the clone may carry the last image of a previous article.
		news.setUrlOflastImage(null);
		urlconnector uc =new urlconnector(ecoding);
		List<Integer> listOfImageNum =new ArrayList<Integer>();
		int imgSum=0; 
		String Folder=dni.getNewspaperconfig().getImageLujingMoban().replace("{date}", dni.getNewsDate());
		Folder=Folder.replace("{pageNum}", news.getPageNum());
		// The {webSite} placeholder takes the last path segment of the article URL, e.g.
		// ".../content_5.htm" gives "content_5.htm".
		Folder=Folder.replace("{webSite}", news.getWebSite().substring(news.getWebSite().lastIndexOf("/")+1,news.getWebSite().length()));
		// Strips ? * > < | and " so the segment can be used as a folder name.
		Folder=Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(">", "").replaceAll("<", "").replaceAll("\\|", "").replaceAll("\\\"", "");
		Folder=routerProcesser(Folder);
		Folder=Folder.replace("/imagepage/", "/jt/");
	
	    news.setImageLocal("");
	    NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);
	    try
		{
            Parser parser = new Parser();
            parser.setURL(news.getWebSite()); 
            parser.setEncoding(ecoding);
            // Called to make the parser fetch the page so the lexer text is available below; the
            // matched nodes are not used.
            parser.extractAllNodesThatMatch(imgFilter);                       
            Page p= new Page();
            p.setBasePageUrl(parser.getURL(), ecoding);
            p.setPageStream(parser.getLexer().getPage().getText());
            ImgFilter lf= new ImgFilter();
            
            List list=lf.getAllNoNullLink(p);
            int listsize=list.size();
            String sameUrlofImage="";//url相同的图片的标记
            PictureInsert2Text pit=new PictureInsert2Text();//此类负责将图片位置写入正文
            
            //图片下载部分
            for(int i = 0; i < listsize; i++)
            {
                TagImg imglink = (TagImg) list.get(i);  

                String imgUrl=filters.isContentImage(imglink);//得到图片的URL
                if(imgUrl!=null)//该图片的实际链接地址
                {
                    // Skips images matching the page image and ones already downloaded for this
                    // article.
                    if(!filters.isSame(news.getPageImageLocal(), imgUrl)&&!sameUrlofImage.contains(imgUrl))//不和版面图片相同
                    {
                        sameUrlofImage+=imgUrl;//记录下来，避免重复下载
		                // Files are named by running index plus extension (0.jpg, 1.jpg, ...);
		                // imgSum advances only when re>0, so failures leave no gaps and 0 counts
		                // as failure.
		                int re=uc.getSaveImage(imgUrl,Folder,imgSum+filters.getImgExtenName(imgUrl));
		                if(re>0)
		                {
		                    //提取图片相对路径
		                    String imgLocal=(Folder+"/"+String.valueOf(imgSum)+filters.getImgExtenName(imgUrl)).substring(2);
		                    // Collected paths become image markup that is placed ahead of the
		                    // text.
		                    pit.addPic(imgLocal);	
		                    news.addImageLocal(imgLocal);
		                    news.addImageNet(imgUrl);
		                    news.setUrlOflastImage(imgUrl);	                    
		                    imgSum++;
		                }
                    }		                                            
                }
            }
            
            String newsText=filters.getNewsText(p.getPageStream(), listOfImageNum);
            news.setNewsImageNum(String.valueOf(imgSum));
            // Stored text is the image markup followed by the extracted text.
            news.setNewsText(pit.getPic());//正文部分
            news.addNewsText(newsText);//正文部分
   
            // An empty text part is only logged; the article can still be saved because the image
            // markup keeps the stored text non-empty.
            if(newsText.trim().equals("")||newsText==null) //比较正文的文字部分是否为空白
            {
                String msg="获取新闻正文未成功，新闻正文为空："+news.getWebSite();
                dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);
                System.out.println(msg);
            }
	    }
	    catch (ParserException e)
		{
	        dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+news.getWebSite());
            System.out.println("从此连接获取新闻正文错误："+e.getMessage()+news.getWebSite()); 
            return;
		}
		// Saved unless the whole trimmed text is empty or exactly "广告".
		if(!news.getNewsText().trim().equals("广告")&&!news.getNewsText().trim().equals("")&&news.getNewsText().trim()!=null)
		{//将内容保存到数据库中
		    try
		    {
                String dateString=news.getDate().trim().replace("/", "").replace("-", "");//格式化日期，如果不是全数字，则处理之
                // A date like yyyy-mm-dd becomes yyyymmdd and then yyyy/mm/dd; fewer than eight
                // characters makes substring throw, caught below.
                dateString=dateString.substring(0, 4)+"/"+dateString.substring(4, 6)+"/"+dateString.substring(6, 8);
                news.setDate(dateString);
		        news.Convert();
			    dis.save(news,dni.getNewspaperconfig().getTableName().trim());	
		    }
            catch (Exception e)
			{
                e.printStackTrace();
				System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库...");
			} 
		}
	}
	
	@Override
	public DownloadNodeImpl getDni()
	{
		return dni;
	}
	
	@Override
	public void setDni(DownloadNodeImpl dni)
	{
		this.dni = dni;
        // The name combines newspaper name and issue date, so logs can tell concurrent downloads
        // apart.
        setName(dni.getNewspapername()+":"+dni.getNewsDate());
	}
	
	/**
	 * 将路径中"第"、"版"字符过滤掉，若结果为空则以时间戳代替"第"
	 * @param url
	 * @return
	 */
    private String routerProcesser(String url)
    {
        // Drops "第" and "版"; if nothing remains, as for "第版", the second branch puts the
        // millisecond timestamp in place of "第" so the path is not empty.
        String router=url.replace("第", "").replace("版", "");
        if(router!=null&&router.length()>0) return router;
        
        String timestamp=String.valueOf(System.currentTimeMillis());
        String rou=url.replace("第",timestamp).replace("版", "");                
        return rou;
    }
	
}

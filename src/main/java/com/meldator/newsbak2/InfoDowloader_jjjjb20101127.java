/*
 * Downloads one newspaper issue and stores its articles. run fills the index-page URL with the
 * issue date, detects the encoding and passes each link the filters accept as a page link to
 * getListOfContent. That method saves the page image and any PDF, then hands each article link to
 * getContentByParser, which saves article images, extracts the text and writes the record through
 * dis. A News template is cloned at each level so article fields stay out of the page-level
 * template. The dni record holds status, encoding and an error log, and run must set ecoding
 * before the other methods reuse it.
 */
package com.meldator.newsbak2;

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

public class InfoDowloader_jjjjb20101127 extends  InterfaceOfInfoDowloader {
		/**
		 * Starts as utf-8 but run replaces it with the detected encoding, which every later Parser
		 * and urlconnector uses.
		 */
		private String ecoding="utf-8";
		private zhaoFilters_fsrb20101127 filters;
		private Tools tools=new Tools();

		public InfoDowloader_jjjjb20101127(){
			filters=new zhaoFilters_fsrb20101127();
		}

		@Override
		public void run(){
            filters.setNc(dni.getNewspaperconfig());
			Date date=new Date();
			dni.setFlag("downloading");
			dni.setThreadStartTime(date.toLocaleString());
			// The downloading flag and start time are stored before any network work begins.
			dns.udpate(dni);//设置下载标志，更正下载时间
			String url=dni.getNewspaperconfig().getPageUrlfront().replace("{linkdate}", dni.getNewsDate());
			System.out.println("将要下载："+url);
			DetectEcoding de=new DetectEcoding();
			de.setUrl(url);
			ecoding=de.getEcoding();
			dni.setEcoding(ecoding);
			try{
			     Parser parser=new Parser();
			     parser.setURL(url);
			     parser.setEncoding(ecoding);
			     NodeList nodeList=tools.getLinkTagsByParser(parser);
			     int nodeListsize=nodeList.size();
			     // Visited page links are kept as one concatenated string, so the check is
			     // substring containment: once "a/p1.htm" is visited, a later link "p1.htm" is
			     // skipped too.
			     String noRepeatUrl="";
			     Node tag=null;
			     PageNode pn=new PageNode();
			     News news=new News();
			     news.setNewspaperName(dni.getNewspaperconfig().getNewspapername());
			     news.setDate(dni.getNewsDate());
			     for(int i=0;i<nodeListsize;i++){
			      tag=nodeList.elementAt(i);
			      LinkTag lt=(LinkTag)tag;
				  if(!noRepeatUrl.contains(lt.getLink())){
				  Node nextTag=null;
				  // The following link is passed as context to isNodeLink; for the last link
				  // elementAt(i+1) throws, so the link is passed as its own neighbour.
				  try{
					  nextTag=nodeList.elementAt(i+1);
				  }catch(Exception e){
					  nextTag=lt;
				  }
			      pn=filters.isNodeLink(lt,(LinkTag)nextTag);
			      if(pn!=null){//是页面链接
			    	  // The same News template is reused for every page, so these fields are
			    	  // overwritten before each getListOfContent call clones it.
			    	  news.setNewsPageName(pn.getPageName());
			    	  news.setPageNum(pn.getPageNum());
			    	  getListOfContent(pn.getUrl(),news,pn.getPdfurl());//得到了页面中的新闻列表
			    	  noRepeatUrl=noRepeatUrl+lt.getLink();
			      }
				  }
			     }
			}catch(ParserException e){
				 dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
				 System.out.println(url+":页面不存在"+":"+e.getMessage());
			 }
		}
		
		private void getListOfContent(String url,News newsTemplate,String urlOfPdf){
			News news=null;
			try{
			    news=(News)newsTemplate.clone();//利用网址相关的一些基本信息初始化一条新闻
			}catch(CloneNotSupportedException cloneException){
				cloneException.printStackTrace();
			}
			urlconnector uc=new urlconnector();
			urlconnector ucpdf=new urlconnector();
			String Folder=dni.getNewspaperconfig().getImageLujingMoban();
			// Here "{pageNum}/{webSite}" is replaced as one token by the cleaned page number, so
			// page images share one folder per page.
			Folder=Folder.replace("{date}", dni.getNewsDate()).replace("{pageNum}/{webSite}", segmentOf(news.getPageNum()));
			Folder=routerProcesser(Folder);//得到版面图片的存放文件夹名称,2为木有用的rootfolder名字
			String routeOfPageImage="";
			String routeOfPagePdf="";
			String pdfFolderString="";
			Parser parser=new Parser();
			
			try{
				parser.setURL(url);
				parser.setEncoding(ecoding);
				NodeList imglist=tools.getImageTagByParser(parser);
				NodeList list=tools.getLinkTagsByParser(parser);
				// The last link whose text contains both ".pdf" and "images" replaces the PDF URL
				// passed in from the index page.
				for(int k=0;k<list.size();k++){
					LinkTag lt=(LinkTag)list.elementAt(k);
					if(lt.getText().contains(".pdf")&&lt.getText().contains("images")){
						urlOfPdf=lt.getLink();
					}
				}
			     int imglistsize=imglist.size();
			     String unrepeat="";
			     for(int j=0;j<imglistsize;j++){
			      Node tag=imglist.elementAt(j);
			      if(tag instanceof ImageTag){
			          ImageTag it=(ImageTag)tag;
				      String imgUrl=filters.isPageImage(it);//描述：产生新的链接地址
				
				      
				      if(imgUrl!=null&&!unrepeat.contains(imgUrl)){
				    	  //下载版面图片地址存入数据库
				    	  routeOfPageImage=Folder.substring(2,Folder.length())+"/"+fileNameOf(imgUrl);
				    	  news.setPageImageLocal(routeOfPageImage);
				    	  //下载差版面图片和版面pdf，同时如果有pdf路径也将路径存入数据库
				    	  if(urlOfPdf!=null){
				    		  // The PDF goes to a sibling folder with /imagepage/ swapped for
				    		  // /bzpdf/.
				    		  pdfFolderString=Folder.replace("/imagepage/","/bzpdf/");
				    		  routeOfPagePdf=pdfFolderString.substring(2,pdfFolderString.length())+"/"+fileNameOf(urlOfPdf);
				    		  news.setPagePdfLocal(routeOfPagePdf);
				    		  news.setUrlOfPdf(urlOfPdf);
				    		  System.out.println("下载版面pdf："+ urlOfPdf +" 中......");
				    		  int pdfi=ucpdf.getSaveImage(urlOfPdf, pdfFolderString, fileNameOf(urlOfPdf));//保存版面pdf
				    		  // A negative result only prints a message; the local PDF path set
				    		  // above stays on the record.
				    		  if(pdfi<0)
				    		        System.out.println("版面pdf下载不下来："+pdfi+":"+urlOfPdf+":"+pdfFolderString+":"+filters.getImgName(urlOfPdf));
				    	  }else{
				    		  news.setPagePdfLocal(null);
				    	  }
				    	  System.out.println("下载版面图片："+ imgUrl +" 中......");
				          int i=uc.getSaveImage(imgUrl, Folder, fileNameOf(imgUrl));//保存版面图片
					      news.setPageImageNet(imgUrl);
					      if(i<0){
					           System.out.println("版面图片下载不下来："+i+":"+imgUrl+":"+Folder+":"+filters.getImgName(imgUrl));
					           
					      }
					      // Image URLs are deduplicated by substring containment in one growing
					      // string.
					      unrepeat=unrepeat+imgUrl;
				       }
				   }
			     }

			     String noRepeatUrl="";
			     Node tag=null;
			     
			     int listsize=list.size();//得到页面中的新闻链接列表
			     for (int i=0;i<listsize;i++){
			      tag=list.elementAt(i);
			      LinkTag lt=(LinkTag)tag;
			      
			      // A non-null result carries the article's URL and title.
			      News n=filters.isContentLink(lt,news);//判断链接中是否包含新闻的标题
			      if(n!=null){//是新闻链接
			    	  // The page-level news object is overwritten for each new article and then
			    	  // cloned inside getContentByParser.
			    	  if(!noRepeatUrl.contains(n.getWebSite())){
			    		  news.setWebSite(n.getWebSite());
			    		  news.setTitle(n.getTitle());
			    		  noRepeatUrl=noRepeatUrl+n.getWebSite();//避免重复
			    		  getContentByParser(news);
			    	  }
			      }
			     }
			}catch(ParserException e){
				 dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+url);
				 System.out.println("无法从此连接获取到任何信息："+e.getMessage()+":"+url);
				 return;
			 }
			// The downloaded flag and stop time are written each time a page finishes; a parse
			// error returns early and leaves them unchanged.
			Date dateEnd=new Date();
	    	dni.setThreadStopTime(dateEnd.toLocaleString());
	    	dni.setFlag("downloaded");
	    	dns.udpate(dni);
		}

		
		//根据给定的url，定位新闻内容，将其放入news
		private void getContentByParser(News newsq){
			News news=null;
			try{
			    news=(News)newsq.clone();//利用网址相关的一些基本信息初始化一条新闻
			}catch(CloneNotSupportedException cloneException){
				cloneException.printStackTrace();
			}
			// Clears the value copied from the template so only this article's images set it.
			news.setUrlOflastImage(null);
			urlconnector uc=new urlconnector(ecoding);
			List listOfImageNum=new ArrayList<Integer>();
			int imgSum=0;
			String Folder=dni.getNewspaperconfig().getImageLujingMoban().replace("{date}", dni.getNewsDate());
			Folder=Folder.replace("{pageNum}", segmentOf(news.getPageNum()));
			Folder=Folder.replace("{webSite}", segmentOf(news.getWebSite().substring(news.getWebSite().lastIndexOf("/")+1,news.getWebSite().length())));
			// Removes the characters ? * > < | and the double quote so the folder name is usable
			// on common file systems.
			Folder=Folder.replaceAll("\\?", "").replaceAll("\\*", "").replaceAll(">", "")
			.replaceAll("<", "").replaceAll("\\|", "").replaceAll("\\\"", "");
			Folder=routerProcesser(Folder);
		    // Article images go under /jt/ instead of the page-image folder.
		    Folder=Folder.replace("/imagepage/", "/jt/");
		    news.setImageLocal("");
		    NodeClassFilter imgFilter = new NodeClassFilter(ImageTag.class);

			try{
			     Parser parser=new Parser();
			     parser.setURL(news.getWebSite());
			     parser.setEncoding(ecoding);
			     // The match result is discarded; this call reads the document so the lexer's page
			     // text can be copied into p below.
			     parser.extractAllNodesThatMatch(imgFilter);
			     Page p=new Page();
			     p.setBasePageUrl(parser.getURL(),ecoding);
			     p.setPageStream(parser.getLexer().getPage().getText());
			     ImgFilter lf=new ImgFilter();
			     List list=lf.getAllNoNullLink(p);
			     int listsize=list.size();
			     String sameUrlofImage="";
			     DeleteWaste dw=new DeleteWaste();
			     // The text is extracted before images are downloaded so each saved image name can
			     // be written into it afterwards.
			     String newsText=filters.getNewsText2(p.getPageStream(),listOfImageNum);
			     for (int i=0;i<listsize;i++){
			      TagImg imglink=(TagImg)list.get(i);
			      String imgUrl=filters.isContentImage(imglink);
			      // Images equal to the page image are skipped.
			      if(imgUrl!=null&&!filters.isSame(news.getPageImageLocal(), imgUrl)){
			    	  if(!sameUrlofImage.contains(imgUrl)){
			    	  sameUrlofImage=sameUrlofImage+imgUrl;
				      int re=uc.getSaveImage(imgUrl, Folder, fileNameOf(imgUrl));
				      // Only a positive result rewrites the text and adds the image to the lists,
				      // so imgSum counts saved images only.
				      if(re>0){
				    	  String imgLocal=(Folder+ "/" +fileNameOf(imgUrl)).substring(2);
				          newsText=dw.ReplaceImageName(newsText,imgLocal);
				    	  news.addImageLocal(imgLocal);
					      news.addImageNet(imgUrl);
					      news.setUrlOflastImage(imgUrl);
					      imgSum++;
				      }
			    	  }
			       }
			      }
			     news.setNewsImageNum(String.valueOf(imgSum));
			    news.addNewsText(newsText);
			    if(newsText.trim().equals("")||newsText==null){
		    	    String msg="获取新闻正文未成功，新闻正文为空："+news.getWebSite();
			        dni.setDownloadlog(dni.getDownloadlog()+"#"+msg);
			        System.out.println(msg);
			    }
			}catch(ParserException e){
				 dni.setDownloadlog(dni.getDownloadlog()+"#"+e.getMessage()+news.getWebSite());
				 System.out.println("从此连接获取新闻正文错误："+e.getMessage()+news.getWebSite());
				 return;
			 }
		     //正文为"广告"或为空的新闻不入库
		     if(news.getNewsText().trim().equals("广告")||news.getNewsText().trim().equals("")||news.getNewsText().trim()==null){
			    	  return;
		     }else{
		    	 try{
					// Separators are stripped and slashes inserted: "1234-56-78" becomes
					// "12345678" then "1234/56/78"; fewer than eight characters make substring
					// throw into the catch below.
					String dateString=news.getDate().trim().replace("/", "").replace("-", "");
			    	dateString=dateString.substring(0,4)+"/"+dateString.substring(4,6)+"/"+dateString.substring(6,8);
			    	news.setDate(dateString);
			        news.Convert();
			        dis.save(news,dni.getNewspaperconfig().getTableName().trim());
				 }catch(Exception e){
					 e.printStackTrace();
					 System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库...");
				 }
		        return;
		     }
		}

		@Override
		public DownloadNodeImpl getDni() {
			return dni;
		}

		@Override
		public void setDni(DownloadNodeImpl dni) {
			this.dni = dni;
			// Names the worker after the paper name and issue date.
			this.setName(dni.getNewspapername()+":"+dni.getNewsDate());
		}

		/**
		 * Removes "/", "\" and ".." so a value can be one path segment: "a/../b" becomes "a..b"
		 * then "ab"; null passes through.
		 */
		private String segmentOf(String s){
			if(s==null){
				return s;
			}
			return s.replace("/", "").replace("\\", "").replace("..", "");
		}

		private String fileNameOf(String url){
			return segmentOf(filters.getImgName(url));
		}

		/**
		 * Removes 第 and 版; only when nothing remains, such as for "第版", 第 is replaced by the
		 * current milliseconds so the name is not empty.
		 */
		private String routerProcesser(String url){
			String router=url.replace("第", "").replace("版","");
			if(router!=null&&router.length()>0){
				return router;
			}else{
				 String a=String.valueOf(System.currentTimeMillis());
			     String rou=url.replace("第",a).replace("版","");
			     return rou;
			}
		}
}

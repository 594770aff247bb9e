/*
 * Loads the page at a News record's web address and pulls the date, author, title parts and body
 * out of its HTML with regular expressions set by the caller. It then downloads the images in the
 * body into a folder built from a path template and points the body at the local copies. The regex
 * fields, lujing and tableName are public and must be set before get is called. get fills the news
 * field with an edited clone, which save() then writes into tableName through a service bean
 * looked up in the constructor.
 */
package com.meldator.NewsGetter;

import com.meldator.NewsGetterzp.Tools_u4f5cu5bb6u6587u6458u62a5;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.services.DownloadInfoServices;
import com.meldator.singlets.SingletThings;
import com.meldator.tools.DeleteWaste;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.rile.sql.DataBase;

/**
 * 
 * 处理数据库中含有正则表达式匹配的文章
 * 
 *
 */


public class DataBaseCatchContentRex//页面上的日期(注：有些文摘没有日期，以备补充)标题、正文和作者都要获取
{
	private Tools_u4f5cu5bb6u6587u6458u62a5 tools=new Tools_u4f5cu5bb6u6587u6458u62a5();
	/**
	 * Each of these patterns is optional: when one is null, that part of the page is skipped.
	 * textREX is the exception, since it is always passed to getStrByREX.
	 */
	public String zuozheREX=null;
	public String xiaobiaoti1REX=null;
	public String xiaobiaoti2REX=null;
	public String textREX=null;
	public String biaotiREX=null;
	public String dateREX=null;//匹配页面上的时间，注：有些文章没有日期，以备补充
	
	public News news=null;//新闻
	/**
	 * Path template whose {date}, {pageNum} and {webSite} placeholders are filled in for each
	 * article; get calls replace on it without a null check.
	 */
	public String lujing=null;//存储路径
	
	public String tableName=null;//表名
	
	public DownloadInfoServices dis=null;
	
	public DataBaseCatchContentRex()
	{
		// The service is fetched once, under the bean name "downloadinfoservices", and is used
		// only by save().
		dis=(DownloadInfoServices)SingletThings.getInstance().getBeanfactory().getBean("downloadinfoservices");
	}
	
	/**
	 * 经过正则匹配到正文、标题等信息，然后再从正文中获取图片信息
	 * @param news1
	 * @param ecoding 未使用
	 */
	public void get(News news1,String ecoding)
	{
		try
		{
			// All edits go to this.news. news1 is still read below for its original date, so a
			// repeated call does not stack page dates.
			this.news=news1.clone();
		}catch(CloneNotSupportedException e1)
		{
			System.err.println("克隆news失败..."+news1.getWebSite());
			return;
		}

		
		String html=null;

		try
		{
			html=tools.getContent(news.getWebSite());
		}catch (IOException e1)
		{
			System.err.println("获取新闻页面源码失败，页面链接是："+news.getWebSite());
			return;
		}
		
		if(html==null)
		{
			System.err.println("获取新闻页面源码失败，页面链接是："+news.getWebSite());
			return;
		}
		
		String zuozhe="";
		String xiaobiaoti1="",xiaobiaoti2="",biaoti="";
		String dateString="";

		if(dateREX!=null)//从页面上匹配日期
		{
			dateString=tools.getStrByREX(html, dateREX);
			
			dateString=tools.Html2Text(dateString);//去掉html标签
			
			if(dateString==null)
			{
				dateString="";
			}
			else
			{
				// No separator is added: an original date "A" and a page date "B" give "AB".
				news.setDate(news1.getDate()+dateString);//在原日期后拼接页面上的日期
			}
		}
		
		if(zuozheREX!=null)
		{
			zuozhe=tools.getStrByREX(html, zuozheREX);		
			zuozhe=tools.Html2Text(zuozhe);
			if(zuozhe==null)
			{
				zuozhe="";
			}
			news.setAuthor(zuozhe);
		}
		
		//标题可能有小标题1，小标题2
		if(xiaobiaoti1REX!=null)
		{
			xiaobiaoti1=tools.getStrByREX(html, xiaobiaoti1REX);
			xiaobiaoti1=tools.Html2Text(xiaobiaoti1);
			
			if(xiaobiaoti1==null)
			{
				xiaobiaoti1="";
			}
		}	
		
		if(xiaobiaoti2REX!=null)
		{
			xiaobiaoti2=tools.getStrByREX(html, xiaobiaoti2REX);
			xiaobiaoti2=tools.Html2Text(xiaobiaoti2);
			
			if(xiaobiaoti2==null)
			{
				xiaobiaoti2="";
			}
		}
		
		if(biaotiREX!=null)
		{
			biaoti=tools.getStrByREX(html, biaotiREX);
			biaoti=tools.Html2Text(biaoti);
			
			if(biaoti==null)
			{
				biaoti="";
			}
		}
		
		// Parts are joined with two spaces each, so title "T", main title "M" and no subtitles
		// give "TM" followed by four spaces.
		news.setTitle(news.getTitle()+biaoti+"  "+xiaobiaoti1+"  "+xiaobiaoti2);
		
		
		String text=tools.getStrByREX(html, textREX);


		if(text==null)
		{
			System.err.println("正文为空。。:"+news.getWebSite());
		}
		
		//处理正文中的图片
		ArrayList<String> imgList=new ArrayList<String>();
		// The pattern needs at least one character between "img" and ">", so a bare "<img>" tag is
		// not found.
		imgList=tools.getByREX(text, "<\\s*img[^<>]+>");//找到图片标签
		
		DeleteWaste dw=new DeleteWaste();
		hanzi2pinyin hp=new hanzi2pinyin();

		// Dashes and slashes in the date become dots, so "a-b/c" fills {date} as "a.b.c".
		// Parentheses are removed from the page number before it is turned into pinyin.
		String folder=lujing.replace("{date}", news.getDate().replace("-", ".").replace("/", ".").trim());
		folder=folder.replace("{pageNum}",hp.toPinyin(news.getPageNum().replace("(", "").replace(")", "")).trim());
		folder=folder.replace("{webSite}", tools.getFileNameOfUrl(news.getWebSite().replace("rbPaperHandler.aspx?id=", "")).trim());
		
		// Any "/imagepage/" segment in the built folder becomes "/jt/".
		folder=folder.replace("/imagepage/", "/jt/");
		
		int imgsum=0;//统计图片个数

		for (int i=0;i<imgList.size();i++)
		{
			//得到图片的链接
			String ImageURL = tools.getSrcFromImgtag(imgList.get(i),news.getWebSite());// 获得图片的绝对地址 
			System.out.println("下载图片:"+ImageURL);
			String localimg=folder+"/"+tools.getImgName(ImageURL).trim();//保存到本地后的路径
			
			// The check runs before any download, so a name that resolves outside the folder is
			// neither saved nor counted.
			if(!isInsideFolder(folder, tools.getImgName(ImageURL)))
			{
				System.err.println("图片路径不在保存目录中，跳过："+ImageURL);
				continue;
			}
			
			try//下载图片
			{
				tools.saveFile(ImageURL, folder, tools.getImgName(ImageURL));
			}catch (IOException e)
			{
				e.printStackTrace();
				System.err.println("此图片下载失败："+ImageURL);
				
				// After a failed download is logged, the loop still rewrites the body and records
				// both paths for that image.
				insertLog(ImageURL, localimg, "新闻图片");
			}
			
			// For a folder such as "./out", the path "./out/p.jpg" becomes "out/p.jpg". This
			// assumes the template starts with a two-character prefix.
			localimg=localimg.substring(2);//去掉开始的两个字符
			text=dw.ReplaceImageName(text, localimg);//替换正文中的图片路径(本地下载)
			news.addImageLocal(localimg);//本地图片链接
			news.addImageNet(ImageURL);//网上真实链接
			
			imgsum++;
		}	
		
		//保存图片个数
		news.setNewsImageNum(imgsum+"");

		String t=dw.DeleteScript2(text).trim();//删除<script>等标签
		if(t==null)//如果删除了网页标签最后什么也没有剩下，则表明去掉html标签有问题
		{
			System.err.println("此新闻为空...："+news.getWebSite());
			return;
		}
		
		// Single quotes become double quotes before the text is stored.
		t=t.replace("'", "\"");//单引号替换为双引号
		news.setNewsText(t);
	}
	
	/**
	 * 经过正则匹配到正文、标题等信息
	 * 然后再从正文中获取图片信息
	 */
	public void get(News news1)
	{
		try
		{
			this.news=news1.clone();
		}catch(CloneNotSupportedException e1)
		{
			System.err.println("克隆news失败..."+news1.getWebSite());
			return;
		}

		
		String html=null;

		try
		{
			html=tools.getContent(news.getWebSite());
		}catch (IOException e1)
		{
			System.err.println("获取新闻页面源码失败，页面链接是："+news.getWebSite());
			return;
		}
		
		if(html==null)
		{
			System.err.println("获取新闻页面源码失败，页面链接是："+news.getWebSite());
			return;
		}
		
		String zuozhe="";
		String xiaobiaoti1="",xiaobiaoti2="",biaoti="";
		String dateString="";

		if(dateREX!=null)//从页面上匹配日期
		{
			dateString=tools.getStrByREX(html, dateREX);
			
			dateString=tools.Html2Text(dateString);//去掉html标签
			
			if(dateString==null)
			{
				dateString="";
			}
			else
			{
				news.setDate(news1.getDate()+dateString);//在原日期后拼接页面上的日期
			}
		}
		
		if(zuozheREX!=null)
		{
			zuozhe=tools.getStrByREX(html, zuozheREX);		
			zuozhe=tools.Html2Text(zuozhe);
			if(zuozhe==null)
			{
				zuozhe="";
			}
			news.setAuthor(zuozhe);
		}
		
		//标题可能有小标题1，小标题2
		if(xiaobiaoti1REX!=null)
		{
			xiaobiaoti1=tools.getStrByREX(html, xiaobiaoti1REX);
			xiaobiaoti1=tools.Html2Text(xiaobiaoti1);
			
			if(xiaobiaoti1==null)
			{
				xiaobiaoti1="";
			}
		}	
		
		if(xiaobiaoti2REX!=null)
		{
			xiaobiaoti2=tools.getStrByREX(html, xiaobiaoti2REX);
			xiaobiaoti2=tools.Html2Text(xiaobiaoti2);
			
			if(xiaobiaoti2==null)
			{
				xiaobiaoti2="";
			}
		}
		
		if(biaotiREX!=null)
		{
			biaoti=tools.getStrByREX(html, biaotiREX);
			biaoti=tools.Html2Text(biaoti);
			
			if(biaoti==null)
			{
				biaoti="";
			}
		}
		
		news.setTitle(news.getTitle()+biaoti+"  "+xiaobiaoti1+"  "+xiaobiaoti2);
		
		
		String text=tools.getStrByREX(html, textREX);


		if(text==null)
		{
			System.err.println("正文为空。。:"+news.getWebSite()+":"+html);
		}
		
		//处理正文中的图片
		ArrayList<String> imgList=new ArrayList<String>();
		imgList=tools.getByREX(text, "<\\s*img[^<>]+>");//找到图片标签
		
		DeleteWaste dw=new DeleteWaste();
		hanzi2pinyin hp=new hanzi2pinyin();

		String folder=lujing.replace("{date}", news.getDate().replace("-", ".").replace("/", ".").trim());
		folder=folder.replace("{pageNum}",hp.toPinyin(news.getPageNum().replace("(", "").replace(")", "")).trim());
		folder=folder.replace("{webSite}", tools.getFileNameOfUrl(news.getWebSite().replace("rbPaperHandler.aspx?id=", "")).trim());
		
		folder=folder.replace("/imagepage/", "/jt/");
		
		int imgsum=0;//统计图片个数

		for (int i=0;i<imgList.size();i++)
		{
			//得到图片的链接
			String ImageURL = tools.getSrcFromImgtag(imgList.get(i),news.getWebSite());// 获得图片的绝对地址 
			System.out.println("下载图片:"+ImageURL);
			String localimg=folder+"/"+tools.getImgName(ImageURL).trim();//保存到本地后的路径
			
			if(!isInsideFolder(folder, tools.getImgName(ImageURL)))
			{
				System.err.println("图片路径不在保存目录中，跳过："+ImageURL);
				continue;
			}
			
			try//下载图片
			{
				tools.saveFile(ImageURL, folder, tools.getImgName(ImageURL));
			}catch (IOException e)
			{
				e.printStackTrace();
				System.err.println("此图片下载失败："+ImageURL);
				
				insertLog(ImageURL, localimg, "新闻图片");
			}
			
			localimg=localimg.substring(2);//去掉开始的两个字符
			text=dw.ReplaceImageName(text, localimg);//替换正文中的图片路径(本地下载)
			news.addImageLocal(localimg);//本地图片链接
			news.addImageNet(ImageURL);//网上真实链接
			
			imgsum++;
		}	
		
		//保存图片个数
		news.setNewsImageNum(imgsum+"");

		String t=dw.DeleteScript2(text).trim();//删除<script>等标签
		if(t==null)//如果删除了网页标签最后什么也没有剩下，则表明去掉html标签有问题
		{
			System.err.println("此新闻为空...："+news.getWebSite());
			return;
		}
		
		t=t.replace("'", "\"");//单引号替换为双引号
		news.setNewsText(t);
	}
	
	/**
	 * 将新闻信息保存到数据库中
	 */
	public void save()
	{
		try
		{
			// Any exception from the service is caught and reported with the "already exists"
			// message, whatever its cause.
			dis.save(news, this.tableName);
		}catch(Exception e)
		{
			e.printStackTrace();
			System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库...");
		}
	}
 
	/**
	 * 保存日志
	 */
	private void insertLog(String website,String locals,String type)
	{
		DataBase db=new DataBase();
		// The SQL is built by string concatenation, with each value passed through escapeSql
		// first.
		String sql="insert into savefilelog(website,locals,types) values('"+escapeSql(website)+"','"+escapeSql(locals)+"','"+escapeSql(type)+"')";
		db.setSql(sql);
		if(!db.execute())
		{
			System.err.println("插入日志错误！sql："+sql);
		}
		// The connection is closed whether or not the insert succeeded.
		db.close();
	}
	
	//判断文件名拼接后是否仍位于保存目录之内
	private static boolean isInsideFolder(String folder, String name)
	{
		try
		{
			// Canonical paths resolve "." and ".." before the comparison.
			File base=new File(folder).getCanonicalFile();
			File target=new File(base, name).getCanonicalFile();
			// A name like "../x.jpg" resolves above the base and is rejected. An empty name or "."
			// resolves to the base itself and is also rejected by the equals test.
			return !target.equals(base) && target.toPath().startsWith(base.toPath());
		}catch(IOException e)
		{
			// If a path cannot be resolved, the image is treated as outside the folder and
			// skipped.
			return false;
		}
	}
	
	//转义SQL字符串中的单引号
	private static String escapeSql(String value)
	{
		if(value==null)
		{
			return null;
		}
		// Each quote is doubled, so "it's" becomes "it''s". A null input comes back as null, and
		// the concatenation in insertLog then writes it as the text "null".
		return value.replace("'", "''");
	}
	
}

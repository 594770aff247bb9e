/*
 * Thread that scrapes one article with DataBaseCatchContentRex using a fixed table name, folder
 * template and body and author regexes. After scraping it removes "&#160;" from the author, blanks
 * the page number and saves. The constructor clones the given News, so the thread works on its own
 * copy.
 */
package com.meldator.NewsGetterzp;

import com.meldator.NewsGetter.DataBaseCatchContentRex;
import com.meldator.pojo.News;

public class myThread_u4e2du56fdu6c7du8f66u62a5 extends Thread
{
	public News news = null;
	public myThread_u4e2du56fdu6c7du8f66u62a5(News news1) throws CloneNotSupportedException
	{
		this.news=news1.clone();
	}
	
	@Override
	public void run()
	{
		 DataBaseCatchContentRex ccr=new DataBaseCatchContentRex();
		 ccr.tableName = "中国汽车报";
		 ccr.lujing= "e:/imagepage/zhongguoqichebao/{date}/{pageNum}/{webSite}";
		 ccr.textREX="<div[^<>]*inle-cont[^<>]*>.+?<div[^<>]*inle-pag[^<>]*>";
		 ccr.zuozheREX = "</font\\s*>.+?</div\\s*>";
		 
		 ccr.get(news,"gb2312");
		 
		 String author = ccr.news.getAuthor().replace("&#160;", "");
		 ccr.news.setAuthor(author);
		 ccr.news.setPageNum("");
		 ccr.save();
	}

}

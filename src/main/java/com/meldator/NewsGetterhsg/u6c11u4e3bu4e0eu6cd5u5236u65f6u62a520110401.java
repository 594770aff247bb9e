/*
 * Downloads one dated newspaper issue and hands each article link to a CatchContentRex for
 * extraction and saving. The job record dni is written through dns at the start with flag
 * downloading and at the end with flag downloaded. The index URL comes from the configured front
 * template, and its detected encoding is reused for every article page. If the index fetch fails,
 * run returns early and the record keeps the downloading flag.
 */
package com.meldator.NewsGetterhsg;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

/**
 * @description 民主与法制时报 链接那种 ，html中包含链接，第一次获取内容，然后去掉无用的符号再获取首尾两个标题中的内容
 */
public class u6c11u4e3bu4e0eu6cd5u5236u65f6u62a520110401 extends
		InterfaceOfInfoDowloader {

	// 解码 用这个：ecoding 那个保存网页的，可以不取解码
	private String ecoding = "utf-8";

	private Tools tools = new Tools();

	@Override
	public void run() {
		// 为保存到数据库做准备，先设置参数
		Date date = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni); // 数据库中添加需要处理的报纸

		// Slashes in the issue date become dashes before filling {linkdate}.
		String url = dni.getNewspaperconfig().getPageUrlfront()
				.replace("{linkdate}", dni.getNewsDate().replace("/", "-"));

		System.out.println("将要下载：" + url);
		DetectEcoding de = new DetectEcoding();
		de.setUrl(url);
		ecoding = de.getEcoding();
		// 保存到dni中
		dni.setEcoding(ecoding);

		// 第一次下载 的 网页内容
		String html = null;
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.out.println("无法从这个网址获取任何内容：" + url);
			return;
		}
		
		
		//按 <p align="right"> 分割，每段对应一个版
		String[] ht=html.split("<p align=\"right\">");
		// The chunk before the first marker is processed too; with no links it adds nothing.
		for(int x=0;x<ht.length;x++){
			
			//获取首个title形式，做为版数名称
			String tl=tools.getStrByREX(ht[x], "<font color=\"#ffffff\"[^<>]+>[^\\\\]+?</font>");
			//去除无用的符号
			String pageName=tools.Html2Text(tl).replace(" ", "(").replace("&nbsp;", "(");
			// Each space or &nbsp; became "(", so a heading text "A B" ends as "第A(B)".
			pageName="第"+pageName+")";
			
			//取某一个版中所有链接
			ArrayList<String> al=tools.getByREX(ht[x], "<a class=\"list_link\"[^\\\\]+?</a>");
			
			//循环这些版中各个链接
			for(int y=0;y<al.size();y++){
				//链接完整地址
				LinkTag lt=tools.getLinkTagFromLinkStr(al.get(y), url);
				//内容页面的地址
				String pageUrl=lt.getLink();
				//保存页面内容
				String pageHtml=null;
				try {
					pageHtml=tools.getContent(pageUrl, ecoding);
				} catch (IOException e) {
					e.printStackTrace();
				}
				//按正文的首尾标记做出第二次分割
				CatchContentRex cc=new CatchContentRex(this);
				// textREX is set before get runs, so extraction uses this pattern between the 操作
				// span and the page-list div.
				cc.textREX="操作</span>[^\\\\]+<div class=\"gov_article_article_pagelist page";
				
				LinkTag ltp=tools.getLinkTagFromLinkStr(al.get(y), url);
				
				News news=new News();
				news.setPageNum(pageName);	
				news.setTitle(ltp.getAttribute("linktxt").trim());
				news.setWebSite(ltp.getLink());
				// Dashes and slashes in the issue date both become dots.
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/", ".").trim());
				
				cc.get(news, ecoding);
				cc.save();
			}
		}
		

		// Reached whenever the index loaded, even if some article fetches failed.
		Date dateEnd = new Date();
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni); // 数据库中更新处理成功的 报纸
	}

}

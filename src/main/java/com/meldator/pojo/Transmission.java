/*
 * Plain holder that carries a raw List, a DownloadNodeImpl and a News together between callers,
 * storing each by reference with no checks.
 */
package com.meldator.pojo;

import java.util.List;

/**
 * 
 * 承载列表、下载节点和新闻的传递对象
 * 
 */
public class Transmission {
	private List list;
	private DownloadNodeImpl dni;
	private News news;
	
	public List getList() {
		return list;
	}
	public void setList(List list) {
		this.list = list;
	}
	
	public DownloadNodeImpl getDni() {
		return dni;
	}
	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
	}
	public News getNews() {
		return news;
	}
	public void setNews(News news) {
		this.news = news;
	}
	
	
}

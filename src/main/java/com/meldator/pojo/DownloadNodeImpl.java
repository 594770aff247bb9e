/*
 * Mutable bean holding string fields (paper name, date, flag, log, thread start and stop times,
 * encoding), an int id and a reference to a NewnewspaperConfig. Each field is read and written
 * only through its accessors, with no checks or conversion.
 */
package com.meldator.pojo;

import com.meldator.interfaces.pojo.DownloadNode;

public class DownloadNodeImpl extends DownloadNode {
	private String newspapername;
	private String newsDate;
	private String flag;//标志位
	private String downloadlog;//日志
	/**
	 * Times are kept as strings, and nothing here parses them or checks that the start comes
	 * before the stop.
	 */
	private String threadStartTime;//线程启动时间
	private String threadStopTime;//记录线程结束时间
	private String ecoding;
	
	public String getEcoding() {
		return ecoding;
	}
	public void setEcoding(String ecoding) {
		this.ecoding = ecoding;
	}
	/**
	 * Unlike the other fields this one is package-private, so classes in com.meldator.pojo can
	 * read it without the getter.
	 */
	int id;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getNewspapername() {
		return newspapername;
	}
	public void setNewspapername(String newspapername) {
		this.newspapername = newspapername;
	}
	public String getNewsDate() {
		return newsDate;
	}
	public void setNewsDate(String newsDate) {
		this.newsDate = newsDate;
	}
	public String getFlag() {
		return flag;
	}
	public void setFlag(String flag) {
		this.flag = flag;
	}
	public String getDownloadlog() {
		return downloadlog;
	}
	public void setDownloadlog(String downloadlog) {
		this.downloadlog = downloadlog;
	}
	public String getThreadStartTime() {
		return threadStartTime;
	}
	public void setThreadStartTime(String threadStartTime) {
		this.threadStartTime = threadStartTime;
	}
	public String getThreadStopTime() {
		return threadStopTime;
	}
	public void setThreadStopTime(String threadStopTime) {
		this.threadStopTime = threadStopTime;
	}
	/**
	 * Held by reference: the setter stores the given object, so changes made to it elsewhere show
	 * through this node.
	 */
	private NewnewspaperConfig newspaperconfig;

	public NewnewspaperConfig getNewspaperconfig() {
		return newspaperconfig;
	}
	public void setNewspaperconfig(NewnewspaperConfig newspaperconfig) {
		this.newspaperconfig = newspaperconfig;
	}
	

}

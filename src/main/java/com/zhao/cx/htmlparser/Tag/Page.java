/*
 * Holds a page's address and HTML as set by callers. Both start null, and setPageStream must be
 * called before the page is scanned for images.
 */
package com.zhao.cx.htmlparser.Tag;

/**
 * 一个已下载的页面：页面地址和HTML源码（ImgFilter查找图片只用这两者）
 */
public class Page {
	private String basePageUrl;
	private String pageStream;

	public void setBasePageUrl(String basePageUrl, String ecoding) {
		this.basePageUrl = basePageUrl;
	}
	public String getBasePageUrl() {
		return basePageUrl;
	}
	public String getPageStream() {
		return pageStream;
	}
	public void setPageStream(String pageStream) {
		this.pageStream = pageStream;
	}
}

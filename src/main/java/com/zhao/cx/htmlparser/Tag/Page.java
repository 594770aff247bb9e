package com.zhao.cx.htmlparser.Tag;

/**
 * 一个已下载的页面：页面地址、编码和HTML源码，供ImgFilter查找图片
 */
public class Page {
	private String basePageUrl;
	private String ecoding;
	private String pageStream;

	public void setBasePageUrl(String basePageUrl, String ecoding) {
		this.basePageUrl = basePageUrl;
		this.ecoding = ecoding;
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

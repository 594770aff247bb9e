/*
 * Mutable bean for one newspaper page, filled through setters; all four values are kept as
 * strings, the page number included.
 */
package com.meldator.pojo;

/**
 * 报纸的一个版面：版名、版号、版面地址和版面pdf地址
 */
public class PageNode {
	private String pageName;
	private String pageNum;
	private String url;
	/**
	 * Address of the page's PDF, separate from url, which is the page's HTML address.
	 */
	private String pdfurl;

	public String getPageName() {
		return pageName;
	}
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}
	public String getPageNum() {
		return pageNum;
	}
	public void setPageNum(String pageNum) {
		this.pageNum = pageNum;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getPdfurl() {
		return pdfurl;
	}
	public void setPdfurl(String pdfurl) {
		this.pdfurl = pdfurl;
	}
}

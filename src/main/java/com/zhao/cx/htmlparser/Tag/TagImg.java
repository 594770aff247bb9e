/*
 * Immutable record of one image tag found in a page, filled only through the constructor.
 */
package com.zhao.cx.htmlparser.Tag;

/**
 * 页面中的一个img标签：在页面源码中的位置、标签源码、图片绝对地址和所在页面
 */
public class TagImg {
	/**
	 * Offset in the page source where the tag starts, as found by ImgFilter's matcher.
	 */
	private int x;
	private String htmlSource;
	private String imgUrl;
	private Page page;

	public TagImg(int x, String htmlSource, String imgUrl, Page page) {
		this.x = x;
		this.htmlSource = htmlSource;
		this.imgUrl = imgUrl;
		this.page = page;
	}
	public int getX() {
		return x;
	}
	public String getHtmlSource() {
		return htmlSource;
	}
	public String getImgUrl() {
		return imgUrl;
	}
	public Page getPage() {
		return page;
	}
}

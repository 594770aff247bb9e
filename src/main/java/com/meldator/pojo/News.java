/*
 * Entity for one scraped news item, carrying paper, page, date, title, text, author and image or
 * PDF locations as strings, most of them defaulting to empty. Setting the text also refreshes the
 * md5 of text plus title. Convert normalizes page number, date, title and text in place, and the
 * add methods grow the semicolon-separated image lists or append text. clone gives a
 * field-by-field copy, which is enough because every field is a String or an int.
 */
package com.meldator.pojo;

import com.meldator.interfaces.pojo.DownloadInfo;
import com.meldator.tools.Tools;

import java.io.Serializable;

/**
 * 报纸内容实体类。描述报纸内容的属性以及各类内容信息，News类实现了Clone接口，所以能够实现自我复制，并且实现了序列化接口。
 * 克隆在Object类的基础上进行了类型强转。
 * 
 */
public class News extends DownloadInfo implements Cloneable, Serializable {
	/**
	 * 为了在进行反序列化的时候，两个类的序列话ID保持一致
	 */
	private static final long serialVersionUID = 1L;
	private String tableName; // 存储的表名
	private int id;// 数据库中存储的id
	private String md5 = ""; // 新闻内容和标题的md5
	private String newspaperName = ""; // 报纸名
	private String newsinfo = ""; // 新闻来源
	private String banci = ""; // 版次
	private String date = ""; // 日期
	private String title = ""; // 标题
	private String newsPageName = ""; // 版名
	private String newsText = ""; // 新闻内容
	private String webSite = "";
	private String pageNum = ""; // 版号
	private String author = ""; // 作者
	private String newsImageNum = ""; // 新闻图片/表格/广告数量
	private String ImageLocal = ""; // 新闻图片存储的本地路径列表，以分号分隔
	private String ImageNet = ""; // 新闻图片在网络上面的路径，以分号分隔
	private String pageImageLocal = ""; // 新闻版面图在本地的路径
	private String PageImageNet = ""; // 新闻版面图在网络上的路径
	private String pagePdfLocal = ""; // 新闻pdf文件在本地的路径
	private String urlOflastImage = ""; // 当前新闻版面的最后一篇新闻的url，构造时为null
	private String urlOfPdf = ""; // 版面Pdf的下载链接

	public String getNewsinfo() {
		return newsinfo;
	}

	public void setNewsinfo(String newsinfo) {
		this.newsinfo = newsinfo;
	}

	public String getUrlOflastImage() {
		return urlOflastImage;
	}

	public void setUrlOflastImage(String urlOflastImage) {
		this.urlOflastImage = urlOflastImage;
	}

	// 新闻的默认构造函数
	public News() {
		urlOflastImage = null;
	}

	/**
	 * 新闻存储到数据库中的表名
	 * 
	 * @return tableName //表名
	 */
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getNewspaperName() {
		return newspaperName;
	}

	public void setNewspaperName(String newspaperName) {
		this.newspaperName = newspaperName;
	}

	/**
	 * 获得当前报纸内容的时间
	 * 
	 * @return date //内容的时间
	 */
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNewsPageName() {
		return newsPageName;
	}

	public void setNewsPageName(String newsPageName) {
		this.newsPageName = newsPageName;
	}

	/**
	 * 获得新闻内容的文本信息
	 * 
	 * @return newsText //新闻内容
	 */
	public String getNewsText() {
		return newsText;
	}

	/**
	 * The md5 uses the title as it is now, so set the title first; a later setTitle does not
	 * refresh md5.
	 */
	public void setNewsText(String newsText) {
		// 根据新闻内容和当前标题一起生成当前新闻的md5
		this.newsText = newsText;
		this.md5 = Tools.md5(newsText + this.title);
	}

	public String getWebSite() {
		return webSite;
	}

	public void setWebSite(String webSite) {
		this.webSite = webSite;

		this.webSite.length();
	}

	/**
	 * 新闻内容所在版次
	 * 
	 * @return pageNum //版号
	 */
	public String getPageNum() {
		return pageNum;
	}

	public void setPageNum(String pageNum) {
		this.pageNum = pageNum;
	}

	public String getNewsImageNum() {
		return newsImageNum;
	}

	public void setNewsImageNum(String newsImageNum) {
		this.newsImageNum = newsImageNum;
	}

	public String getPageImageLocal() {
		return pageImageLocal;
	}

	public void setPageImageLocal(String pageImageLocal) {
		this.pageImageLocal = pageImageLocal;
	}

	public String getImageLocal() {
		return ImageLocal;
	}

	public void setImageLocal(String imageLocal) {
		ImageLocal = imageLocal;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPagePdfLocal() {
		return pagePdfLocal;
	}

	public void setPagePdfLocal(String pagePdfLocal) {
		this.pagePdfLocal = pagePdfLocal;
	}

	public String getUrlOfPdf() {
		return urlOfPdf;
	}

	public void setUrlOfPdf(String urlOfPdf) {
		this.urlOfPdf = urlOfPdf;
	}

	public String getImageNet() {
		return ImageNet;
	}

	public void setImageNet(String imageNet) {
		ImageNet = imageNet;
	}

	/**
	 * 将页面上面读取到的文字对其进行过滤，使其更加规范
	 */
	public void Convert() {
		// This runs before the title is cleaned, so the md5 computed by setNewsText covers the
		// trimmed text and the title as it stood before cleanup.
		this.setNewsText(this.getNewsText().trim()); // 去除新闻内容首尾的空白字符
		// Strips any 第 and 版 and wraps the result again with the page name: pageNum "3" or "第3版"
		// with page name "要闻" both become "第3版 (要闻)". A second run gives "第3 (要闻)版 (要闻)", so call
		// Convert only once per item.
		this.setPageNum("第" + this.getPageNum().replace("第", "").replace("版", "")
				.trim() + "版 (" + getNewsPageName() + ")"); // 规范版次
		// Both slash and dash separators become dots, so "yyyy/mm/dd" and "yyyy-mm-dd" both end up
		// as "yyyy.mm.dd".
		this.setDate(this.getDate().replace("/", ".").replace("-", ".").trim()); // 规范日期格式
		// 去除标题中的/r,/n
		this.setTitle(this.getTitle().trim().replaceAll("\r", "")
				.replaceAll("\n", "").trim());

	}

	// 新闻的克隆函数
	@Override
	public News clone() throws CloneNotSupportedException {
		// Object.clone copies each field value; sharing the String references does no harm because
		// Strings are immutable.
		return (News) super.clone();
	}

	public void addImageNet(String imgUrl) {
		// A null or blank list is replaced rather than appended to, so the first URL has no
		// leading separator: adding "a.jpg" then "b.jpg" to "" yields "a.jpg;b.jpg".
		if (this.ImageNet == null || this.ImageNet.trim().equals("")) {
			this.ImageNet = imgUrl;
		} else {
			this.ImageNet += ";" + imgUrl;
		}
	}

	/**
	 * 标记下载到本地后本地的存储路径列表
	 * 
	 * @param imgLocal
	 */
	public void addImageLocal(String imgLocal) {
		// Same rule as addImageNet: a blank list takes the path as is, and otherwise the path is
		// joined with ";".
		if (this.ImageLocal == null || this.ImageLocal.trim().equals("")) {
			this.ImageLocal = imgLocal;
		} else {
			this.ImageLocal += ";" + imgLocal;
		}
	}

	/**
	 * Appends with no separator and, unlike setNewsText, leaves md5 unchanged. Existing text that
	 * is only whitespace is thrown away rather than kept.
	 */
	public void addNewsText(String newsText) {
		if (this.newsText == null || this.newsText.trim().equals("")) {
			this.newsText = newsText;
		} else {
			this.newsText += newsText;
		}
	}

	public String getPageImageNet() {
		return PageImageNet;
	}

	public void setPageImageNet(String pageImageNet) {
		PageImageNet = pageImageNet;
	}

	public String getBanci() {
		return banci;
	}

	public void setBanci(String banci) {
		this.banci = banci;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

}

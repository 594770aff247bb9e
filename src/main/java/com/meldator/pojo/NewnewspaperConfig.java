/*
 * Mutable configuration bean extending DownloadConfig: a paper name, start and stop times, an int
 * id, a download count, a table name, URL and image template strings, and five start/stop string
 * pairs for text, node, author, subtitle and intro title. Every accessor only stores or returns
 * its field, with no validation. Callers must therefore supply matching pairs and well-formed
 * values themselves.
 */
package com.meldator.pojo;

import com.meldator.interfaces.pojo.DownloadConfig;

public class NewnewspaperConfig extends DownloadConfig  {
	private String newspapername;
	/**
	 * Start and stop times are stored as text, and no format is checked or parsed here.
	 */
	private String startTime;
	private String stopTime;
	private int id;
	/**
	 * Kept as a String even though it names a count, so any numeric use needs parsing by the
	 * caller, which fails on non-digit text.
	 */
	private String downloadnum;
	private String pageUrlfront;
	private String imageLujingMoban;
	private String tableName;
	/**
	 * Each start field below pairs with a matching stop field. The setters are independent, so one
	 * half can be set while the other stays null.
	 */
	private String startText;
	private String stoptext;
	private String nodeStart;
	private String nodeStop;
	private String authorStart;
	private String authorStop;
	private String subtitleStart;
	private String subtitleStop;
	private String introtitleStart;
	private String introtitleStop;
	
	
	public String getNewspapername() {
		return newspapername;
	}
	public void setNewspapername(String newspapername) {
		this.newspapername = newspapername;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getStopTime() {
		return stopTime;
	}
	public void setStopTime(String stopTime) {
		this.stopTime = stopTime;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getDownloadnum() {
		return downloadnum;
	}
	public void setDownloadnum(String downloadnum) {
		this.downloadnum = downloadnum;
	}
	public String getPageUrlfront() {
		return pageUrlfront;
	}
	public void setPageUrlfront(String pageUrlfront) {
		this.pageUrlfront = pageUrlfront;
	}
	public String getImageLujingMoban() {
		return imageLujingMoban;
	}
	public void setImageLujingMoban(String imageLujingMoban) {
		this.imageLujingMoban = imageLujingMoban;
	}
	/**
	 * The table name getter and its setter sit apart in the class but act on the same field.
	 */
	public String getTableName() {
		return tableName;
	}
	public String getStartText() {
		return startText;
	}
	public void setStartText(String startText) {
		this.startText = startText;
	}
	public String getStoptext() {
		return stoptext;
	}
	public void setStoptext(String stoptext) {
		this.stoptext = stoptext;
	}
	public String getNodeStart() {
		return nodeStart;
	}
	public void setNodeStart(String nodeStart) {
		this.nodeStart = nodeStart;
	}
	public String getNodeStop() {
		return nodeStop;
	}
	public void setNodeStop(String nodeStop) {
		this.nodeStop = nodeStop;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public String getAuthorStart() {
		return authorStart;
	}
	public void setAuthorStart(String authorStart) {
		this.authorStart = authorStart;
	}
	public String getAuthorStop() {
		return authorStop;
	}
	public void setAuthorStop(String authorStop) {
		this.authorStop = authorStop;
	}
	public String getSubtitleStart() {
		return subtitleStart;
	}
	public void setSubtitleStart(String subtitleStart) {
		this.subtitleStart = subtitleStart;
	}
	public String getSubtitleStop() {
		return subtitleStop;
	}
	public void setSubtitleStop(String subtitleStop) {
		this.subtitleStop = subtitleStop;
	}
	public String getIntrotitleStart() {
		return introtitleStart;
	}
	public void setIntrotitleStart(String introtitleStart) {
		this.introtitleStart = introtitleStart;
	}
	public String getIntrotitleStop() {
		return introtitleStop;
	}
	public void setIntrotitleStop(String introtitleStop) {
		this.introtitleStop = introtitleStop;
	}
	
}

/*
 * Plain holder pairing a newspaper name with a URL, exposed through getters and setters that do no
 * checking.
 */
package com.meldator.autoconfig.dto;

public class newspaperdecr {
	private String newspapername;
	private String url;
	public String getNewspapername() {
		return newspapername;
	}
	public void setNewspapername(String newspapername) {
		this.newspapername = newspapername;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
}

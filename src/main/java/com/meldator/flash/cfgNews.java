/*
 * Holds five String fields in a plain bean, reached through getters and setters, that can be
 * cloned and serialized.
 */
package com.meldator.flash;

import java.io.Serializable;

public class cfgNews implements Cloneable,Serializable {
	private String urlxml;
	private String urlima;
	private String urlpdf;
	private String num;
	private String title;
	
	/**
	 * Object.clone makes a shallow field copy, and Implementing Cloneable keeps it from throwing;
	 * since every field is an immutable String, setters on the copy leave the original unchanged.
	 */
	@Override
	public cfgNews clone() throws CloneNotSupportedException {
		return (cfgNews) super.clone();
	}
public String getUrlxml() {
		return urlxml;
	}
	public void setUrlxml(String urlxml) {
		this.urlxml = urlxml;
	}
	public String getUrlima() {
		return urlima;
	}
	public void setUrlima(String urlima) {
		this.urlima = urlima;
	}
	
	public String getNum() {
		return num;
	}
	public void setNum(String num) {
		this.num = num;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getUrlpdf() {
		return urlpdf;
	}
	public void setUrlpdf(String urlpdf) {
		this.urlpdf = urlpdf;
	}

}

/*
 * Immutable record of one segment returned by the splitter; every field is set once in the
 * constructor.
 */
package com.meldator.autoconfig.dto;

/**
 * Tools.getListOfSplit 切分出的一段文字：文字、结束标记之后的位置、被切分的原文
 */
public class myNode {
	private String text;
	/**
	 * Index in sourceText of the first character after the end marker, where the splitter resumes
	 * searching.
	 */
	private int tagEnd;
	private String sourceText;

	public myNode(String text, int tagEnd, String sourceText) {
		this.text = text;
		this.tagEnd = tagEnd;
		this.sourceText = sourceText;
	}
	public String getText() {
		return text;
	}
	public int getTagEnd() {
		return tagEnd;
	}
	public String getSourceText() {
		return sourceText;
	}
}

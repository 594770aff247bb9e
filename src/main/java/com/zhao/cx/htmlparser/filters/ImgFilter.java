/*
 * Scans a page's HTML with a regex for img tags and lets htmlparser read each tag's src. Tags with
 * a non-blank src are kept as TagImg, in source order.
 */
package com.zhao.cx.htmlparser.filters;

import com.zhao.cx.htmlparser.Tag.Page;
import com.zhao.cx.htmlparser.Tag.TagImg;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.tags.ImageTag;

/**
 * 得到页面中所有src不为空的图片，地址已按页面地址转为绝对地址
 */
public class ImgFilter {
	/**
	 * The \b keeps tags such as <imgx> out, and [^>]* stops at the first '>'.
	 */
	private static final Pattern IMG = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE);

	public List<TagImg> getAllNoNullLink(Page page) {
		List<TagImg> list = new ArrayList<TagImg>();
		Matcher m = IMG.matcher(page.getPageStream());
		while (m.find()) {
			ImageTag it = new ImageTag();
			it.setText(m.group());
			String src = it.getAttribute("SRC");
			if (src != null && src.trim().length() > 0) {
				it.getPage().setBaseUrl(page.getBasePageUrl());
				// The base URL is set before getImageURL, so the stored address is absolute, and
				// the tag's start offset is kept with it.
				list.add(new TagImg(m.start(), m.group(), it.getImageURL(), page));
			}
		}
		return list;
	}
}

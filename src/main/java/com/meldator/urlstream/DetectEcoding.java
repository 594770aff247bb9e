/*
 * Finds a page's charset by opening its URL. A charset in the Content-Type header is used first;
 * otherwise the first 4096 bytes of the body are searched for one; otherwise the ecoding field is
 * returned. The same fallback is returned when the request fails, and the no-argument getEcoding
 * uses the url given to setUrl.
 */
package com.meldator.urlstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 判断页面编码：先看HTTP头的Content-Type，再看页面中的meta charset，都没有则用默认编码
 */
public class DetectEcoding {
	/**
	 * Captures the name after charset=, quoted or not; for example, text/html; charset="GBK" gives
	 * GBK.
	 */
	private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*[\"']?([\\w-]+)", Pattern.CASE_INSENSITIVE);
	private String url;
	private String ecoding = "utf-8";

	public void setUrl(String url) {
		this.url = url;
	}

	public void setEcoding(String ecoding) {
		this.ecoding = ecoding;
	}

	public String getEcoding() {
		return getEcoding(url);
	}

	/**
	 * 获取当前网页的编码
	 */
	public String getEcoding(String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(30000);
			con.setReadTimeout(60000);
			String type = con.getContentType();
			Matcher m = CHARSET.matcher(type == null ? "" : type);
			if (!m.find()) {
				InputStream in = con.getInputStream();
				byte[] head = new byte[4096];
				int len = 0;
				// Loops because one read may return fewer bytes than asked; it stops at 4096 bytes
				// or at end of stream.
				for (int n; len < head.length && (n = in.read(head, len, head.length - len)) > 0;) {
					len += n;
				}
				in.close();
				// ISO-8859-1 maps each byte to one char, so an ASCII meta tag is readable whatever
				// the page's real encoding.
				m = CHARSET.matcher(new String(head, 0, len, "ISO-8859-1"));
				if (!m.find()) {
					return ecoding;
				}
			}
			return m.group(1);
		} catch (IOException e) {
			System.err.println("判断页面编码失败：" + url + ":" + e.getMessage());
		}
		return ecoding;
	}
}

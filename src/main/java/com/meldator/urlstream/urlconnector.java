/*
 * Wraps Tools so network failures become return values instead of exceptions. Text is decoded with
 * a set encoding, utf-8 unless changed, and files are saved to disk.
 */
package com.meldator.urlstream;

import com.meldator.tools.Tools;

import java.io.IOException;

/**
 * 简单的http客户端：取文本，下载图片/pdf等二进制文件
 */
public class urlconnector {
	private String ecoding = "utf-8";
	private Tools tools = new Tools();

	public urlconnector() {
	}

	public urlconnector(String ecoding) {
		this.ecoding = ecoding;
	}

	public void setEcoding(String ecoding) {
		this.ecoding = ecoding;
	}

	/**
	 * 取得网址的文本内容，失败时为空串
	 */
	public String getContent(String url) {
		try {
			// No detection happens here. An unknown charset name is also an IOException, so it too
			// yields the empty string.
			return tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("无法从该网址获取到任何东西:" + url + ":" + e.getMessage());
			return "";
		}
	}

	/**
	 * 下载到folder/fileName；成功返回字节数(>0)，失败返回-1
	 */
	public int getSaveImage(String url, String folder, String fileName) {
		try {
			return tools.saveFile(url, folder, fileName);
		} catch (IOException e) {
			System.err.println("下载失败:" + url + ":" + e.getMessage());
			// -1 also covers a folder or file that cannot be created or written.
			return -1;
		}
	}
}

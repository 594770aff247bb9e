/*
 * Pulls text out of a Flash file, finds config file names in it, fetches each config from the same
 * directory and prints it.
 */
package com.meldator.tools;

import com.meldator.flash.getFlashSource;

import java.io.IOException;
import java.util.ArrayList;

public class test {

	public static void main(String[] args) {

		Tools tools = new Tools();
		String url = "http://epaper.tznews.cn/tzwb/20110531/index.swf";
		getFlashSource t = new getFlashSource();
		String strFlashData = t.getFlashInfo(url);
		// Each match is 32 characters followed by .cfg; a match holding info.cfg also carries
		// leading text, so it is trimmed below.
		ArrayList<String> als = tools.getByREX(strFlashData, ".{32}\\.cfg");
		for (String a : als) {
			if (a.contains("info.cfg")) {
				a = "info.cfg";
			}
			url = "http://epaper.tznews.cn/tzwb/20110531/" + a;
			System.out.println(url);
			String html = null;
			try {
				html = tools.getContentOld(url, "utf-8");
			} catch (IOException e) {
				System.err.println("无法从此链接获取到任何信息：" + url);
				continue;
			}
			System.out.println(html);
		}
	}

}

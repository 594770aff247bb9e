/*
 * Fetches one wallpaper listing page and downloads every linked picture into a local folder. Each
 * description paragraph's text becomes the file name, and the extension comes from the link.
 */
package com.meldator.NewsGetterzp;

import com.meldator.tools.Tools;

import java.io.IOException;
import java.util.ArrayList;

public class u5faeu8f6fu684cu9762u4e0bu8f7d_u72ecu7acbu7a0bu5e8f {
	public static void main(String[] args) throws IOException {
		Tools tools = new Tools();
		String url = "http://windows.microsoft.com/zh-cn/windows/downloads/personalize/wallpaper-desktop-background?T1=all";
		String html = tools.getContent(url, "utf-8");
		ArrayList<String> als = tools.getByREX(html,
				"<p class=\"description\">.+?<a[^<>]*>");
		for (int i = 0; i < als.size(); i++) {
			String name = tools.Html2Text(als.get(i)).trim();
			// The match stops at the opening anchor tag, so "</a>" is appended before the anchor
			// can be extracted and resolved.
			String link = tools.getLinkTagFromLinkStr(
					tools.getStrByREX(als.get(i) + "</a>", "<a.+?</a\\s*>"),
					url).getLink();
			System.out.println(name + ":" + link);
			tools.saveFile(link, "d:/微软图片", name
					+ tools.getImgExtenName(link));
		}
	}
}

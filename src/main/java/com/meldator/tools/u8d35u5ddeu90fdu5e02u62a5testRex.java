/*
 * Scrapes one issue index page: a regex collects each list item that holds a pdf anchor followed
 * by a node link. For each item, the page link is turned into a LinkTag, its target is fetched,
 * and the item's pdf anchor is printed.
 */
package com.meldator.tools;

import java.io.IOException;
import java.util.ArrayList;

import org.htmlparser.tags.LinkTag;

public class u8d35u5ddeu90fdu5e02u62a5testRex {

	public static void main(String[] args) throws IOException {
		Tools tools = new Tools();
		String url = "http://dsb.gzdsw.com/html/2011-03/26/node_1.htm";
		String str = null;
		LinkTag lt = null;
		str = tools
				.getContent(url);
		ArrayList<String> als = tools
				.getByREX(
						str,
						"<li><a[^<>]+?class=\"pdf\"[^$]+?</a>[^$]+?node_[^$]+?</a>");
		// Needs at least two matches, or get(1) throws.
		System.out.println("@@@@@@@@@@@@@@@@@@@@"+als.get(1));
		for (int i = 0; i < als.size(); i++) {
			String pageStr = tools.getStrByREX(als.get(i),
					"<a\\s+.+htm.+?>.+?</a\\s*>");

			if (pageStr.contains("node") || pageStr.contains("pagelink")) {
				lt = tools.getLinkTagFromLinkStr(pageStr, url);
				
				String linktxt = lt.getAttribute("linktxt");

				String nodeLink = lt.getLink();
				String nodeHtml = null;
				try {
					nodeHtml = tools.getContent(nodeLink,
							"utf-8");
				} catch (IOException e) {
					System.err.println("无法从该网址获取到任何东西2:"+ url+":"+e.getMessage());
					continue;
				}
				// 获取PDF
				String nodePdf = tools
						.getStrByREX(als.get(i),
								"<a\\s+[^<>]+\\.pdf[^<>]*>");
				System.out.println("\n<a\\s+[^<>]+"+i+"_pdf\\.pdf[^<>]*>\npdfffffffffffffffffffffff==="+nodePdf);
				
				
			}

		}
	}

}

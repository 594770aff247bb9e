/*
 * Walks a newspaper index page and, for each link whose HTML contains javascript:F_submit, pulls
 * two numbers from its href, builds the section page URL, follows that page's iframe to a layout
 * page, prints every area element's value and absolute link, then prints the section summary.
 */
package com.meldator.tools;

import java.io.IOException;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class testJosup {

	public static void main(String[] args) throws IOException {
		
		Tools tools=new Tools();
		
		String url="http://www.chinabdh.com/bdhrb/mainright.aspx?date=2011-06-10";
		Document docs=Jsoup.parse(new URL(url),30000);
		
		Elements als = docs.getElementsByTag("a");
		for (int i = 0; i < als.size(); i++) {
			Element al = als.get(i);
			
			if(al.outerHtml().contains("javascript:F_submit")){
				String pageName=al.text();
				String href=al.attr("href");
				
				// banc is the first run of digits ending in a comma, with the comma removed; rq is
				// the first run of digits left after banc is cut out. For an href holding 12,345
				// this gives 12 and 345.
				String banc=tools.getStrByREX(href, "\\d+?,").replace(",", "");
				String rq=tools.getStrByREX(href.replace(banc, ""), "\\d+");
				
				String urls="http://www.chinabdh.com/bdhrb/mainleft.aspx?cid="+banc+"&date="+rq;
				
				Document doc=Jsoup.parse(new URL(urls),30000);
				String ifr = tools.getStrByREX(doc.outerHtml(),
						"<iframe[^>]+></iframe>").replace("iframe", "a");
				String lt = tools.getSrcFromImgtag(ifr, urls);
				
				doc=Jsoup.parse(new URL(lt),30000);
				Elements alss = doc.getElementsByTag("area");
				for (int z = 0; z < alss.size(); z++) {
					Element link = alss.get(z);
					String title = link.attr("value");
					String zwurl = link.attr("abs:href");// 转换成绝对路径

					System.out.println("获取到的新闻标题：" + title + "\n获取到的新闻的连接：" + zwurl);
				}
				System.out.println("获取到的版名：" + pageName + "\n获取到的班次：" + banc
						+ "\n获取到的riqi：" + rq + "\n获取到的版面url：" + lt);
			}
			
		}

	}

}

/*
 * Crawls ten newspaper sections page by page and saves each article whose listing date falls
 * inside a fixed date range. The table is created first. Each page is narrowed to the region
 * between two HTML comment markers. Links in that region give the date, the title and the article
 * address, and a News clone goes to ccr.get. Author and text are cleaned on ccr.news before
 * saving. The next page is the address in that region's "下一页" link, so a section ends when that
 * link is missing.
 */
package com.meldator.NewsGetterzp;

import com.meldator.NewsGetter.DataBaseCatchContentRex;
import com.meldator.console.CreateTableSql;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.rile.sql.DataBase;

import org.htmlparser.tags.LinkTag;

public class GuizhouCityNewsGetter {

	public static void main(String[] args) {

		// Listing dates in this source use slashes, so parsing uses the same separator.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		// 建表
		CreateTableSql ct = new CreateTableSql();
		String sql = ct.CreateTable("贵州都市报");
		DataBase db = new DataBase();
		db.setSql(sql);
		System.out.println(db.execute());

		// 准备开始日期和结束日期
		java.util.Date beginDate = null, dayGet = null;
		try {
			beginDate = sdf.parse("2010/10/08");
			// dayGet is the upper bound; before/after keep dates equal to either bound.
			dayGet = sdf.parse("2011/02/11");
		} catch (ParseException e1) {
			e1.printStackTrace();
			return;
		}

		Tools tools = new Tools();
		// 需要获取的内容
		String[] webs = { "要闻@http://gzdsb.gog.com.cn/yaow/",
				"省内要闻@http://gzdsb.gog.com.cn/shengnyw/",
				"贵阳新闻@http://gzdsb.gog.com.cn/guiyxw/",
				"经济新闻@http://gzrb.gog.com.cn/jingjxx/",
				"地方新闻@http://gzdsb.gog.com.cn/difxw/",
				"民生@http://gzdsb.gog.com.cn/mins/",
				"娱乐@http://gzdsb.gog.com.cn/yul/",
				"体育@http://gzdsb.gog.com.cn/tiy/",
				"周刊·专栏·专刊@http://gzdsb.gog.com.cn/zhoukzlzk/",
				"其他@http://gzdsb.gog.com.cn/qit/" };

		DataBaseCatchContentRex ccr = new DataBaseCatchContentRex();
		ccr.textREX = "<!--function content\\(\\) parse begin-->.*?<!--function: content\\(\\) parse end  0ms cost! -->";
		ccr.lujing = "e:/imagepage/guizhoudushibao/{date}/{pageNum}/{webSite}";
		ccr.zuozheREX = "<td width=\"443\" align=\"left\" valign=\"middle\">.*?<td width=\"177\" align=\"right\" valign=\"middle\">";
		ccr.tableName = "贵州都市报";

		for (String web : webs) {
			String[] ss = web.split("@");
			String url = ss[1];
			String pageNum = ss[0].replace(" ", "").trim();
			System.out.println(pageNum + ":" + url);

			// 逐页获取，直到没有下一页
			while (url != null) {
				String page = null;
				try {
					// No charset is passed for the listing page, while ccr.get below is given
					// gb2312.
					page = tools.getContent(url);
				} catch (IOException e) {
					System.err.println("无法从此链接获取到任何东西:" + url);
				}

				// From here on, page holds only the listing region, so both the link search and
				// the next-page search look inside it.
				page = tools.getStrByREX(page,
						"<!--function: position\\(\\) parse end  0ms cost! -->.*?<!--function: selectpage\\(\\) parse end  0ms cost! -->");
				ArrayList<String> nlinks = tools.getByREX(page,
						"<a[^<>]*_blank.*?</a>");
				for (int i = 0; i < nlinks.size(); i++) {

					System.out.println("##:" + nlinks.get(i));
					String tdate = tools.getStrByREX(nlinks.get(i),
							"\\d{4}/\\d{1,2}/\\d{1,2}");
					Date now = null;
					try {
						now = sdf.parse(tdate);
					} catch (ParseException e) {
						System.err.println("%%%%%%%% 非常严重的问题，格式化时间失败:" + tdate);
					}

					// 不在日期范围内的新闻跳过
					if (now.before(beginDate) || now.after(dayGet)) {
						System.err.println("已经达到指定的那一天：" + tdate);
						// continue rather than break: an out-of-range article is skipped, and the
						// rest of the page and later pages are still read.
						continue;
					}
					String linkstr = nlinks.get(i);
					// The link is resolved against the current page's url, which changes as paging
					// moves on.
					LinkTag lt = tools.getLinkTagFromLinkStr(linkstr, url);
					News news = new News();
					news.setPageNum(pageNum);
					news.setWebSite(lt.getLink());
					news.setTitle(lt.getAttribute("linktxt").replace(" ", "").trim());

					news.setDate(tools.DateFormat(tdate.replace("/", "."),
							"yyyy.M.d", "yyyy.MM.dd"));
					News news1 = null;
					try {
						news1 = (News) news.clone();
					} catch (CloneNotSupportedException e) {
						System.err.println("非常罕见的错误，克隆失败"
								+ news.getWebSite());
						return;
					}

					ccr.get(news1, "gb2312" );
					// ccr.news is read after ccr.get, and it receives these edits before save.
					ccr.news.setAuthor(ccr.news.getAuthor().replace("&nbsp;", ""));
					// The (?i) flag makes the match case-insensitive. Each "<p align=center>…</p>"
					// paragraph is cut from the text, matched lazily up to its own closing tag.
					ccr.news.setNewsText(ccr.news.getNewsText().replaceAll("(?i)<p align=center>.+?</p>", ""));

					ccr.save();
					System.out.println(news.getPageNum() + ":" + news.getDate()
							+ ":" + news.getTitle() + ":" + news.getWebSite());
				}
				String nextp = tools.getStrByREX(page,
						"<a[^<>]*>\\s*下\\s*一\\s*页\\s*</a>"); // ">下 一 页</a>"
				
				if(nextp!=null){
					LinkTag lt  = tools.getLinkTagFromLinkStr(nextp, url);
					// The next-page address is resolved against the current url, and it ends the
					// while loop only when no such link is found.
					url = lt.getLink();
				}else{
					url = null;
				}
			}
		}
	}

}

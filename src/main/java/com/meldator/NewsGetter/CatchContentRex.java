/*
 * Scrapes one news article page with configurable regular expressions and fills a cloned News
 * object with its author, title parts, body text and image lists. It can run in one call,
 * get(News) or get(News, encoding), which fetches the HTML and parses it. It can also run in two
 * steps: getContent stores the clone in news and the page in htmlSource, then get2 parses them. In
 * every parse path each img tag in the body is downloaded into a folder built from the newspaper's
 * image-path template, and its local path is written back into the text. save() then writes news
 * to the table named in the newspaper config, but only when the body text is not blank.
 */
package com.meldator.NewsGetter;

import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.DeleteWaste;
import com.meldator.tools.Tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.rile.sql.DataBase;

/**
 * 利用正则表达式去抓取每篇新闻的正文,作者,小标题,插图,标题以及网页地址就是最基本的信息构成
 */
public class CatchContentRex {
	/**
	 * Supplies the newspaper config through ifo.dni (image-path template, table name) and the
	 * store through ifo.dis; it is never null-checked, so the constructor argument must be
	 * non-null.
	 */
	private InterfaceOfInfoDowloader ifo = null;// 调用接口处理的业务层对象
	private Tools tools = new Tools();
	/**
	 * 抓取作者的正则表达式
	 */
	public String zuozheREX = null;
	/**
	 * 抓取小标题1的正则表达式
	 */
	public String xiaobiaoti1REX = null;
	/**
	 * 抓取小标题2的正则表达式
	 */
	public String xiaobiaoti2REX = null;
	/**
	 * 正文正则表达式
	 */
	public String textREX = null;
	/**
	 * 标题正则表达式
	 */
	public String biaotiREX = null;

	/**
	 * Result of the last get, get2 or getContent call; every parse path writes into this clone,
	 * never into the caller's object.
	 */
	public News news = null;// 新闻类对象

	/**
	 * Raw page HTML kept between getContent and get2; only the getContent methods set it.
	 */
	public String htmlSource = null;// 此新闻源码

	public CatchContentRex(InterfaceOfInfoDowloader ifo) {
		this.ifo = ifo;
	}

	/**
	 * 从原新闻信息对象获取新闻的作者，小标题，正文，标题等
	 * @param original 复制原有的新闻对象
	 * @param ecoding 此新闻的编码,一般为gb2312等
	 */
	public void get(News original,String ecoding){
		// If the clone fails, the method returns and leaves news as it was from any earlier call.
		try {
			this.news = original.clone();
		} catch (CloneNotSupportedException e1) {
			System.err.println("克隆news失败..."+original.getWebSite());
			return ;
		}
		String html = null;
		try {
			html = tools.getContent(news.getWebSite(),ecoding);
		} catch (IOException e1) {
			System.err.println("第一次获取新闻页面源码失败，页面链接是："
					+ news.getWebSite());
			// One retry with the same URL and encoding; a second failure abandons the article
			// after news has already been replaced by the clone.
			try {
				html = tools.getContent(news.getWebSite(),ecoding);
			} catch (IOException e) {
				System.err.println("第二次获取新闻页面源码失败，页面链接是："
						+ news.getWebSite());
				e.printStackTrace();
				return ;
			}
		}
		// 以上此新闻的html源码已经获取,下面抓取此新闻的作者
		String zuozhe = "", xiaobiaoti1 = "", xiaobiaoti2 = "", biaoti = "";
		// Each optional regex is skipped while null, leaving its part as ""; a null Html2Text
		// result also becomes "", so the title concatenation below never contains "null".
		if (zuozheREX != null) {// 获取并规则作者
			zuozhe = tools.getStrByREX(html, this.zuozheREX);
			zuozhe = tools.Html2Text(zuozhe);
			if (zuozhe == null)
				zuozhe = "";
			news.setAuthor(zuozhe);
		}
		if (xiaobiaoti1REX != null) {// 获取并规则小标题1
			xiaobiaoti1 = tools.getStrByREX(html, this.xiaobiaoti1REX);
			xiaobiaoti1 = tools.Html2Text(xiaobiaoti1);
			if (xiaobiaoti1 == null)
				xiaobiaoti1 = "";
		}
		if (xiaobiaoti2REX != null) {// 获取并规则小标题2
			xiaobiaoti2 = tools.getStrByREX(html, this.xiaobiaoti2REX);
			xiaobiaoti2 = tools.Html2Text(xiaobiaoti2);
			if (xiaobiaoti2 == null)
				xiaobiaoti2 = "";
		}
		if (biaotiREX != null) {// 获取并规则标题
			biaoti = tools.getStrByREX(html, this.biaotiREX);
			biaoti = tools.Html2Text(biaoti);
			if (biaoti == null)
				biaoti = "";
		}
		// Title is subtitle1 + four spaces + existing title + extracted title + two spaces +
		// subtitle2, trimmed; with only the existing title "T" and no regexes set, the result is
		// "T".
		news.setTitle((xiaobiaoti1 + "    " + news.getTitle() + biaoti + "  "
				+ xiaobiaoti2).trim());
		// textREX, unlike the other regexes, is used even when null.
		String text = tools.getStrByREX(html, this.textREX);
		// 以上正文部分已经获取,下面抓取正文中的连接等
		if (text == null)
			System.err.println("正文为空。。:" + news.getWebSite());
		ArrayList<String> imgList = new ArrayList<String>();
		// 获取见所有图片行
		imgList = tools.getByREX(text, "<\\s*img[^<>\\*]+>");
		DeleteWaste dw = new DeleteWaste();
		hanzi2pinyin hp = new hanzi2pinyin();
		// The date must contain at least two dots: "a.b.c" becomes "a-b/c" for the {date}
		// placeholder, and fewer parts throw ArrayIndexOutOfBoundsException.
		String[] aa = news.getDate().split("\\.");
		String atime = aa[0] + "-" + aa[1] + "/" + aa[2];
		// Placeholders filled: {date}; {pageNum}, the pinyin of the page number with parentheses
		// removed; {webSite}, the URL's file name after removing "rbPaperHandler.aspx?id=". Then
		// "/imagepage/" becomes "/jt/" and newlines are dropped.
		String folder = ifo.dni.getNewspaperconfig()
				.getImageLujingMoban()
				.replace("{date}", atime.trim());
		folder = folder.replace("{pageNum}", hp.toPinyin(news.getPageNum()
				.replace("(", "").replace(")", "")).trim());
		
		folder = folder
				.replace("{webSite}",
						tools.getFileNameOfUrl(news.getWebSite().replace(
								"rbPaperHandler.aspx?id=", "")).trim());
		folder=folder.replace("/imagepage/", "/jt/").replaceAll("\n", "");
		int imgsum = 0;// 正文中的有效图片数量
		String norepate = "";// 不要重复的图片
		// Duplicates are found by substring search in one concatenated string, so a URL that
		// appears inside an earlier URL's text is also treated as already seen.
		for (int i = 0; i < imgList.size(); i++) {
			String ImageURL = tools.getSrcFromImgtag(imgList.get(i),
					news.getWebSite());
			if (!norepate.contains(ImageURL)) {
				norepate += ImageURL;
				// Skips any image whose name would resolve outside the template's fixed root
				// directory.
				if (!isInsideImageFolder(folder, tools.getImgName(ImageURL))) {
					System.err.println("图片保存路径超出图片目录：" + ImageURL);
					continue;
				}
				System.out.println("下载图片:" + ImageURL);
				String localimg = folder + "/"
						+ tools.getImgName(ImageURL).trim();
				// A failed download is written to the savefilelog table but still counted and
				// recorded as if saved.
				try {
					tools.saveFile(ImageURL, folder,
							tools.getImgName(ImageURL));

				} catch (IOException e) {
					e.printStackTrace();
					System.err.println("此图片下载失败：" + ImageURL);
					insertLog(ImageURL, localimg, "新闻图片");
				}
				// Drops the first two characters of the folder path, so "./x/a.jpg" is stored as
				// "x/a.jpg".
				localimg = localimg.substring(2);
				text = dw.ReplaceImageName(text, localimg);
				news.addImageLocal(localimg);
				news.addImageNet(ImageURL);
				imgsum++;
			}
		}
		news.setNewsImageNum(imgsum + "");
		// Single quotes in the cleaned body are turned into double quotes before the text is
		// stored.
		String t = dw.DeleteScript2(text).trim();
		if (t == null) {
			System.err.println("此新闻为空...：" + news.getWebSite());
			return ;
		} else {
			t = t.replace("'", "\"");
			news.setNewsText(t);
		}
		return ;
	}
	
	/**
	 * 从原新闻信息对象获取新闻的作者，小标题，正文，标题等,需要保证原有新闻对象的网址没有改变
	 * @param original 复制原有的新闻对象
	 */
	public void get(News original){
		try {
			this.news = original.clone();
		} catch (CloneNotSupportedException e1) {
			System.err.println("克隆news失败..."+original.getWebSite());
			return ;
		}
		String html = null;
		try {
			// A single attempt with no explicit encoding and no retry.
			html = tools.getContent(news.getWebSite());
		} catch (IOException e1) {
			System.err.println("获取新闻页面源码失败，页面链接是："
					+ news.getWebSite());
			e1.printStackTrace();
			return ;
		}
		// 以上此新闻的html源码已经获取,下面抓取此新闻的作者
		String zuozhe = "", xiaobiaoti1 = "", xiaobiaoti2 = "", biaoti = "";
		if (zuozheREX != null) {// 获取并规则作者
			zuozhe = tools.getStrByREX(html, this.zuozheREX);
			zuozhe = tools.Html2Text(zuozhe);
			if (zuozhe == null)
				zuozhe = "";
			news.setAuthor(zuozhe);
		}
		if (xiaobiaoti1REX != null) {// 获取并规则小标题1
			xiaobiaoti1 = tools.getStrByREX(html, this.xiaobiaoti1REX);
			xiaobiaoti1 = tools.Html2Text(xiaobiaoti1);
			if (xiaobiaoti1 == null)
				xiaobiaoti1 = "";
		}
		if (xiaobiaoti2REX != null) {// 获取并规则小标题2
			xiaobiaoti2 = tools.getStrByREX(html, this.xiaobiaoti2REX);
			xiaobiaoti2 = tools.Html2Text(xiaobiaoti2);
			if (xiaobiaoti2 == null)
				xiaobiaoti2 = "";
		}
		if (biaotiREX != null) {// 获取并规则标题
			biaoti = tools.getStrByREX(html, this.biaotiREX);
			biaoti = tools.Html2Text(biaoti);
			if (biaoti == null)
				biaoti = "";
		}
		news.setTitle((xiaobiaoti1 + "    " + news.getTitle() + biaoti + "  "
				+ xiaobiaoti2).trim());
		String text = tools.getStrByREX(html, this.textREX);
		// 以上正文部分已经获取,下面抓取正文中的连接等
		if (text == null)
			System.err.println("正文为空。。:" + news.getWebSite());
		ArrayList<String> imgList = new ArrayList<String>();
		// 获取见所有图片行
		imgList = tools.getByREX(text, "<\\s*img[^<>]+>");
		DeleteWaste dw = new DeleteWaste();
		hanzi2pinyin hp = new hanzi2pinyin();
		// The date is normalised by turning '-' and '/' into '.', so "a-b/c" becomes "a.b.c"; no
		// split, so any format is accepted.
		String folder = ifo.dni.getNewspaperconfig()
				.getImageLujingMoban()
				.replace("{date}","" + news.getDate().replace("-", ".").replace("/", ".").trim());
		folder = folder.replace("{pageNum}", hp.toPinyin(news.getPageNum()
				.replace("(", "").replace(")", "")).trim());
		folder = folder
				.replace("{webSite}",
						tools.getFileNameOfUrl(news.getWebSite().replace(
								"rbPaperHandler.aspx?id=", "")).trim());
		folder=folder.replace("/imagepage/", "/jt/").replaceAll("\n", "");
		int imgsum = 0;// 正文中的有效图片数量
		String norepate = "";// 不要重复的图片
		for (int i = 0; i < imgList.size(); i++) {
			String ImageURL = tools.getSrcFromImgtag(imgList.get(i),
					news.getWebSite());
			if (!norepate.contains(ImageURL)) {
				norepate += ImageURL;
				if (!isInsideImageFolder(folder, tools.getImgName(ImageURL))) {
					System.err.println("图片保存路径超出图片目录：" + ImageURL);
					continue;
				}
				System.out.println("下载正文图片:" + ImageURL);
				String localimg = folder + "/"
						+ tools.getImgName(ImageURL).trim();
				try {
					tools.saveFile(ImageURL, folder,
							tools.getImgName(ImageURL));

				} catch (IOException e) {
					e.printStackTrace();
					System.err.println("此图片下载失败：" + ImageURL);
					insertLog(ImageURL, localimg, "新闻图片");
				}
				localimg = localimg.substring(2);
				text = dw.ReplaceImageName(text, localimg);
				news.addImageLocal(localimg);
				news.addImageNet(ImageURL);
				imgsum++;
			}
		}
		news.setNewsImageNum(imgsum + "");
		String t = dw.DeleteScript2(text).trim();
		if (t == null) {
			System.err.println("此新闻为空...：" + news.getWebSite());
			return ;
		} else {
			t = t.replace("'", "\"");
			news.setNewsText(t);
		}
		return ;
	}

	/**
	 * 获取此新闻的html源码
	 * @param original
	 * @param ecoding
	 * @return 是否获取源码成功
	 */
	public boolean getContent(News original,String ecoding){
		try {
			this.news = original.clone();
		} catch (CloneNotSupportedException e1) {
			System.err.println("克隆news失败..."+original.getWebSite());
			return false;
		}
		try {
			// No retry; returns false and leaves htmlSource as it was on failure.
			htmlSource = tools.getContent(news.getWebSite(),ecoding);
		} catch (IOException e1) {
			System.out.println("##########################============"+ecoding);
			System.err.println("获取新闻页面源码失败，页面链接是："
					+ news.getWebSite());
			return false;
		}
		return true;
	}
	
	/**
	 * 获取此新闻的html源码
	 * @param original
	 * @return 是否获取源码成功
	 */
	public boolean getContent(News original){
		try {
			this.news = original.clone();
		} catch (CloneNotSupportedException e1) {
			System.err.println("克隆news失败..."+original.getWebSite());
			return false;
		}
		try {
			htmlSource = tools.getContent(news.getWebSite());
		} catch (IOException e1) {
			System.err.println("获取新闻页面源码失败，页面链接是："+ news.getWebSite());
			e1.printStackTrace();
			return false;
		}
		return true;
	}
	
	
	
	
	/**
	 * 处理已获取的源码
	 */
	public void get2(){
		// 以上此新闻的html源码已经获取,下面抓取此新闻的资料 作者，小标题1，小标题2，标题 等
		String html=htmlSource;
		// Needs a prior successful getContent, since it reads both news and htmlSource from that
		// call.
		String  zuozhe = "", xiaobiaoti1 = "", xiaobiaoti2 = "", biaoti = "";
		if (zuozheREX != null){// 获取并规则作者
			zuozhe = tools.getStrByREX(html, this.zuozheREX);
			zuozhe = tools.Html2Text(zuozhe);
			if (zuozhe == null)
				zuozhe = "";
			news.setAuthor(zuozhe);
		}
		if (xiaobiaoti1REX != null) {// 获取并规则小标题1
			xiaobiaoti1 = tools.getStrByREX(html, this.xiaobiaoti1REX);
			xiaobiaoti1 = tools.Html2Text(xiaobiaoti1);
			if (xiaobiaoti1 == null)
				xiaobiaoti1 = "";
		}
		if (xiaobiaoti2REX != null) {// 获取并规则小标题2
			xiaobiaoti2 = tools.getStrByREX(html, this.xiaobiaoti2REX);
			xiaobiaoti2 = tools.Html2Text(xiaobiaoti2);
			if (xiaobiaoti2 == null)
				xiaobiaoti2 = "";
		}
		if (biaotiREX != null) {// 获取并规则标题
			biaoti = tools.getStrByREX(html, this.biaotiREX);
			biaoti = tools.Html2Text(biaoti);
			if (biaoti == null)
				biaoti = "";
		}
		// Unlike get, every run of whitespace in the title is collapsed to exactly four spaces.
		news.setTitle((xiaobiaoti1 + "    " + news.getTitle() + biaoti + "  "
				+ xiaobiaoti2).replaceAll("\\s+", "    ").trim());
		// 以上资料已经获取
		String text = tools.getStrByREX(html, this.textREX);
		// 以上正文部分已经获取并且,下面抓取正文中的连接等
		if (text == null)
			System.err.println("正文为空。。:" + news.getWebSite());
		ArrayList<String> imgList = new ArrayList<String>();
		// 获取见所有图片行
		imgList = tools.getByREX(text, "(?i)<\\s*img[^<>\\*]+\\.\\w{2,3}[^>]*>");
		DeleteWaste dw = new DeleteWaste();
		hanzi2pinyin hp = new hanzi2pinyin();
		String folder = ifo.dni.getNewspaperconfig()
				.getImageLujingMoban()
				.replace("{date}", news.getDate().replace("-", ".").replace("/", ".").trim());
		folder = folder.replace("{pageNum}", hp.toPinyin(news.getPageNum()
				.replace("(", "").replace(")", "")).trim());
		folder = folder
				.replace("{webSite}",
						tools.getFileNameOfUrl(news.getWebSite().replace(
								"rbPaperHandler.aspx?id=", "")).trim());
		folder=folder.replace("/imagepage/", "/jt/").replaceAll("\n", "");
		int imgsum = 0;// 正文中的有效图片数量
		String norepate = "";// 不要重复的图片
		for (int i = 0; i < imgList.size(); i++) {
			// Backslashes in the tag become slashes before the src is resolved. Any "&#xA;" run up
			// to a ".../digits/digits/" segment and any "#2" are then removed from the resolved
			// URL.
			String ImageURL = tools.getSrcFromImgtag(imgList.get(i).replace(
					"\\", "/"), news.getWebSite())
					.replaceAll("&#xA;.+?/\\d{1,8}/\\d{1,3}/", "")
					.replace("#2", "");
			if (!norepate.contains(ImageURL)) {
				norepate += ImageURL;
				if (!isInsideImageFolder(folder, tools.getImgName(ImageURL))) {
					System.err.println("图片保存路径超出图片目录：" + ImageURL);
					continue;
				}
				System.out.println("下载图片:" + ImageURL);
				String localimg = folder + "/"
						+ tools.getImgName(ImageURL).trim();
				try {
					tools.saveFile(ImageURL, folder,
							tools.getImgName(ImageURL));
				} catch (IOException e) {
					e.printStackTrace();
					System.err.println("此图片下载失败：" + ImageURL);
					insertLog(ImageURL, localimg, "新闻图片");
				}
				localimg = localimg.substring(2);
				text = dw.ReplaceImageName(text, localimg);
				news.addImageLocal(localimg);
				news.addImageNet(ImageURL);
				imgsum++;
			}
		}
		news.setNewsImageNum(imgsum + "");
		String t = dw.DeleteScript2(text).trim();
		if (t == null) {
			System.err.println("此新闻为空...：" + news.getWebSite());
			return;
		} else {
			t = t.replace("'", "\"");
			news.setNewsText(t);
		}

	}

	/**
	 * 将此新闻保存如数据库
	 */
	public void save(){
		// Any exception from the store is reported as an already-present article and swallowed.
		if (news.getNewsText() != null &&!news.getNewsText().trim().equals("")) {
			try {
				ifo.dis.save(news, ifo.dni.getNewspaperconfig().getTableName()
						.trim());
			} catch (Exception e) {
				System.out.println("数据库中已经存在"+news.getWebSite()+" 不再插入数据库:"
						+ e.getMessage());
			}
		} else {
			System.out.println("正文为空" + news.getWebSite() + " 不插入数据库###:");
		}
	}


	/**
	 * Builds the SQL text by concatenation, with each value passed through escapeSql, and always
	 * closes the connection after executing.
	 */
	private void insertLog(String website, String locals, String type) {
		DataBase db = new DataBase();
		String sql = "insert into savefilelog(website,locals,types) values('"
				+ escapeSql(website) + "','" + escapeSql(locals) + "','" + escapeSql(type) + "')";
		db.setSql(sql);
		if (!db.execute()) {
			System.err.println("插入日志错误！sql：" + sql);
		}
		db.close();
	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String s) {
		// Doubles each single quote, so "a'b" becomes "a''b"; null passes through unchanged.
		return s == null ? null : s.replace("'", "''");
	}

	// 判断图片文件是否位于图片路径模板的固定目录之内
	private boolean isInsideImageFolder(String folder, String name) {
		// The root is the template up to its first '{' (or the whole template if it has none),
		// with the same "/imagepage/" and newline rewrites that are applied to folder.
		String moban = ifo.dni.getNewspaperconfig().getImageLujingMoban();
		int p = moban.indexOf('{');
		String base = (p < 0 ? moban : moban.substring(0, p))
				.replace("/imagepage/", "/jt/").replaceAll("\n", "");
		try {
			String root = new File(base).getCanonicalPath();
			String target = new File(folder, name).getCanonicalPath();
			// Appending the separator keeps a sibling such as "/img2/x" from passing for root
			// "/img"; a canonicalisation error counts as outside.
			return target.startsWith(root.endsWith(File.separator) ? root : root + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

}

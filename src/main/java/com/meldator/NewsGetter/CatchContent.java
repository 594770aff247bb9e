/*
 * Extracts a news article from page HTML by cutting out the text between configured start and end
 * markers, then stores its images and the article. Each public get clones the given News and pulls
 * out author, subtitles, title and body with tools.getMiddleStr. It downloads each image in the
 * body into a directory built from the newspaper config's path template, points the body's image
 * links at local paths, and saves the News through ifo.dis into the configured table. The two get
 * methods differ in where the HTML comes from and in how author and title are cleaned. textX and
 * textY must be set before get is called; the other marker pairs are optional.
 */
package com.meldator.NewsGetter;

import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.DeleteWaste;
import com.meldator.tools.Tools;

import java.io.File;
import java.io.IOException;

import net.rile.sql.DataBase;

import org.htmlparser.tags.ImageTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class CatchContent {
	private InterfaceOfInfoDowloader ifo;

	private Tools tools = new Tools();

	/**
	 * Start (X) and end (Y) markers for each part of the page; a part is extracted only when both
	 * of its markers are non-null, otherwise it stays empty.
	 */
	public String zuozheX = null;
	public String xiaobiaoti1X = null;
	public String xiaobiaoti2X = null;
	public String biaotiX = null;

	public String zuozheY = null;
	public String xiaobiaoti1Y = null;
	public String xiaobiaoti2Y = null;
	public String biaotiY = null;

	public String textX = null;
	public String textY = null;

	public CatchContent(InterfaceOfInfoDowloader ifo) {
		this.ifo = ifo;
	}

	/**
	 * 当没有给入源码的时候使用此方法获取正文
	 * 
	 * @param in_news
	 * @param ecoding
	 */

	public void get(News in_news, String ecoding) {
		// The check only logs and does not return.
		if (textX == null || textY == null || in_news.getWebSite() == null) {
			System.err.println("正文关键字、页面链接似乎为空，请检查....：" + textX
					+ " : " + textY);
		}
		News news = null;
		try {
			// All setters below act on the clone, not on in_news.
			news = in_news.clone();
		} catch (CloneNotSupportedException e1) {
			System.err.println("克隆news失败..." + in_news.getWebSite());
			return;
		}
		String html = null;
		try {
			// Fetch the page with the given encoding; if that fails, nothing is extracted or
			// saved.
			html = tools.getContent(news.getWebSite(), ecoding);
		} catch (IOException e1) {
			System.err.println("获取新闻页面源码失败，页面链接是：" + news.getWebSite());
			return;
		}
		// 获取作者
		String zuozhe = "";
		String xiaobiaoti1 = "";
		String xiaobiaoti2 = "";
		String biaoti = "";
		if (zuozheX != null && zuozheY != null) {
			try {
				zuozhe = tools.getMiddleStr(html, zuozheX, zuozheY)
						.replace("作者：", "").replace("作者", "");
			} catch (Exception e) {
				zuozhe = "";
				System.err.println("截取作者的标志不为空，但是截取的时候发生错误："
						+ news.getWebSite());
			}
		}

		// Unlike the three-argument get, the author here is only stripped of the prefix words and
		// a closing SPAN tag, not passed through Html2Text.
		zuozhe = zuozhe.replace("</SPAN>", "");
		news.setAuthor(zuozhe);

		// 获取小标题1
		if (xiaobiaoti1X != null && xiaobiaoti1Y != null) {
			try {
				xiaobiaoti1 = tools.getMiddleStr(html, xiaobiaoti1X,
						xiaobiaoti1Y).trim();
			} catch (Exception e) {
				xiaobiaoti1 = "";
				System.err.println("截取副标题1的标志不为空，但是截取的时候发生错误："
						+ news.getWebSite());
			}
		}

		// 获取小标题2
		if (xiaobiaoti2X != null && xiaobiaoti2Y != null) {
			try {
				xiaobiaoti2 = tools.getMiddleStr(html, xiaobiaoti2X,
						xiaobiaoti2Y).trim();
			} catch (Exception e) {
				xiaobiaoti2 = "";
				System.err.println("截取副标题2的标志不为空，但是截取的时候发生错误："
						+ news.getWebSite());
			}
		}

		// 获取标题
		if (biaotiX != null && biaotiY != null) {
			try {
				biaoti = tools.getMiddleStr(html, biaotiX, biaotiY).trim();
			} catch (Exception e) {
				biaoti = "";
				System.err.println("截取作者的标题不为空，但是截取的时候发生错误："
						+ news.getWebSite());
			}
		}

		// With subtitle1 "A", stored title "T", no extracted title and subtitle2 "B", this gives
		// "A  T  B"; the next line turns every whitespace run into four spaces and trims, giving
		// "A    T    B".
		String title = xiaobiaoti1 + "  " + news.getTitle() + biaoti + "  "
				+ xiaobiaoti2;
		title = title.replaceAll("\\s+", "    ").trim();
		news.setTitle(title);
		// ////获取标题end

		// /获取正文
		String text = "";
		try {
			// If the body markers are missing or not found, text stays "" and processing continues
			// with an empty body.
			text = tools.getMiddleStr(html, textX, textY);
		} catch (Exception e) {
			System.err
					.println("截取正文失败..原因可能是正文关键字没找对，或者这个页面没有正文,页面链接是:"
							+ news.getWebSite());
		}

		// 获取正文中的图片
		NodeList imgList = new NodeList();
		try {
			imgList = tools
					.getImageTagList(text, news.getWebSite(), "gb2312");// 获取正文里面的img列表
		} catch (ParserException e) {
			System.err.println("获取正文中包含的图片失败，原因可能是图片关键字不正确..链接是："
					+ news.getWebSite());
		}
		DeleteWaste deleteWaste = new DeleteWaste();
		hanzi2pinyin hzpy = new hanzi2pinyin();

		// Build the image directory from the config's template: each placeholder gets a single
		// directory name passed through pathSegment, so a value cannot add or climb directory
		// levels. For example a date "a-b/c" becomes "a.b.c", and a page number "(x)" loses its
		// parentheses before pinyin conversion.
		String limgLujingMoban = ((InterfaceOfInfoDowloader) this.ifo).dni
				.getNewspaperconfig().getImageLujingMoban();// 图片存放的路径模板
		// 将date替换
		limgLujingMoban = limgLujingMoban
				.replace(
						"{date}",
						pathSegment(news.getDate().replace("-", ".").replace("/", ".")
								.trim()));
		// 设置版名
		limgLujingMoban = limgLujingMoban
				.replace(
						"{pageNum}",
						pathSegment(hzpy.toPinyin(
								news.getPageNum().replace("(", "").replace(")",
										"")).trim()));

		// 设置名称
		limgLujingMoban = limgLujingMoban.replace("{webSite}",
				pathSegment(tools.getFileNameOfUrl(news.getWebSite()
								.replace("rbPaperHandler.aspx?id=", "")).trim()));
		// This replacement runs after the placeholders are filled, so it applies to the whole
		// path.
		limgLujingMoban = limgLujingMoban.replace("/imagepage/", "/jt/");

		String realImgPathNameLocal = "";
		int i = 0;
		// Each image is recorded in the text and in the News even if its download failed; failures
		// are only logged to the savefilelog table.
		for (int i1 = 0; i1 < imgList.size(); i1++) {
			ImageTag imageTag = (ImageTag) imgList.elementAt(i1);
			System.out.println("下载图片:" + imageTag.getImageURL());
			// 进行图片下载
			realImgPathNameLocal = limgLujingMoban + "/"
					+ tools.getImgName(imageTag.getImageURL()).trim();
			try {
				String imgName = tools.getImgName(imageTag.getImageURL());
				// Reject names whose canonical path falls outside the image directory, such as
				// "../x.jpg"; the rejection goes through the same catch as a failed download.
				if (!isInsideDir(limgLujingMoban, imgName)) {
					throw new IOException("图片路径不在图片目录内：" + imgName);
				}
				tools.saveFile(imageTag.getImageURL(), limgLujingMoban, imgName);
			} catch (IOException e) {
				e.printStackTrace();
				System.err.println("此图片下载失败：" + imageTag.getImageURL());
				this.insertLog(imageTag.getImageURL(), realImgPathNameLocal,
						"新闻图片");
			}
			// Drop the first two characters of the local path, e.g. "./img/a.jpg" becomes
			// "img/a.jpg"; this shortened path is what replaces the image link in text and is
			// stored in News.
			realImgPathNameLocal = realImgPathNameLocal.substring(2);
			// 文本中的图片地址替换成本地地址
			text = deleteWaste.ReplaceImageName(text, realImgPathNameLocal);
			// 将图片网络路径、本地路径的集合都保存到news中
			news.addImageLocal(realImgPathNameLocal);
			news.addImageNet(imageTag.getImageURL());
			i++;
		}
		// i ends equal to the number of images in the list and is stored as a string.
		news.setNewsImageNum(i + "");

		text = deleteWaste.DeleteScript2(text).trim();

		if (text == null) {
			System.err.println("此新闻为空...：" + news.getWebSite());
		}
		// Single quotes in the body become double quotes before saving.
		news.setNewsText(text.replace("'", "\""));

		// Any save failure is reported as the article already existing in the table; the News is
		// not retried.
		try {
			((InterfaceOfInfoDowloader) ifo).dis
					.save(news,
							((InterfaceOfInfoDowloader) ifo).dni
									.getNewspaperconfig().getTableName().trim());
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("数据库中已经存在" + news.getWebSite()
					+ " 不再插入数据库...");

		}

	}

	/**
	 * 当获取页面的源码的时候才会使用到此方法
	 * 
	 * @param in_news
	 * @param htmlSource
	 * @param ecoding
	 */
	public void get(News in_news, String htmlSource ,String ecoding) {
		// 判断n中的正文关键字、页面链接等是否为空
		if (textX == null || textY == null || in_news.getWebSite() == null) {
			System.err.println("正文关键字、页面链接似乎为空，请检查....：" + textX
					+ " : " + textY);
		}

		News news = null;
		try {
			news = in_news.clone();
		} catch (CloneNotSupportedException e1) {

			System.err.println("克隆news失败..." + in_news.getWebSite());
			return;
		}
		// The supplied source is used as is; ecoding is not used in this method.
		String html = htmlSource;

		// 获取作者
		String zuozhe = "";
		String xiaobiaoti1 = "";
		String xiaobiaoti2 = "";
		String biaoti = "";

		if (zuozheX != null && zuozheY != null) {
			try {
				zuozhe = tools.getMiddleStr(html, zuozheX, zuozheY)
						.replace("作者：", "").replace("作者", "").replace("来源","");
			} catch (Exception e) {
				zuozhe = "";
				System.err.println("截取作者的标志不为空，但是截取的时候发生错误："
						+ news.getWebSite());
			}
		}	

		// Here "来源" is also removed, and the author fragment is then passed through
		// tools.Html2Text.
		zuozhe = this.tools.Html2Text(zuozhe);
		news.setAuthor(zuozhe);
		// ////获取作者end

		// 获取小标题1
		if (xiaobiaoti1X != null && xiaobiaoti1Y != null) {
			try {
				xiaobiaoti1 = tools.getMiddleStr(html, xiaobiaoti1X,
						xiaobiaoti1Y).trim();
			} catch (Exception e) {
				xiaobiaoti1 = "";
				System.err.println("截取副标题1的标志不为空，但是截取的时候发生错误："
						+ news.getWebSite());
			}
		}
		// ////获取小标题1end

		// 获取小标题2
		if (xiaobiaoti2X != null && xiaobiaoti2Y != null) {
			try {
				xiaobiaoti2 = tools.getMiddleStr(html, xiaobiaoti2X,
						xiaobiaoti2Y).trim();
			} catch (Exception e) {
				xiaobiaoti2 = "";
				System.err.println("截取副标题2的标志不为空，但是截取的时候发生错误："
						+ news.getWebSite());
			}
		}
		// ////获取小标题2end

		// 获取标题
		if (biaotiX != null && biaotiY != null) {
			try {
				biaoti = tools.getMiddleStr(html, biaotiX, biaotiY).trim();
			} catch (Exception e) {
				biaoti = "";
				System.err.println("截取作者的标题不为空，但是截取的时候发生错误："
						+ news.getWebSite());
			}
		}

		// Same composition as the two-argument get, but whitespace is not normalized here, so the
		// two-space separators stay as they are.
		news.setTitle(xiaobiaoti1 + "  " + news.getTitle() + biaoti + "  "
				+ xiaobiaoti2);
		// ////获取标题end

		// /获取正文
		String text = "";
		try {
			text = tools.getMiddleStr(html, textX, textY);
		} catch (Exception e) {
			System.err
					.println("截取正文失败..原因可能是正文关键字没找对，或者这个页面没有正文,页面链接是:"
							+ news.getWebSite());
		}

		// 获取正文中的图片
		NodeList imgList = new NodeList();
		try {
			imgList = tools
					.getImageTagList(text, news.getWebSite(), "gb2312");// 获取正文里面的img列表
		} catch (ParserException e) {
			System.err.println("获取正文中包含的图片失败，原因可能是图片关键字不正确..链接是："
					+ news.getWebSite());
		}
		DeleteWaste deleteWaste = new DeleteWaste();
		hanzi2pinyin hzpy = new hanzi2pinyin();

		String limgLujingMoban = ((InterfaceOfInfoDowloader) this.ifo).dni
				.getNewspaperconfig().getImageLujingMoban();// 图片存放的路径模板
		// 将date替换
		limgLujingMoban = limgLujingMoban
				.replace(
						"{date}",
						pathSegment(news.getDate().replace("-", ".").replace("/", ".")
								.trim()));
		// 设置版名
		limgLujingMoban = limgLujingMoban
				.replace(
						"{pageNum}",
						pathSegment(hzpy.toPinyin(
								news.getPageNum().replace("(", "").replace(")",
										"")).trim()));

		// 设置名称
		limgLujingMoban = limgLujingMoban.replace("{webSite}",
				pathSegment(tools.getFileNameOfUrl(news.getWebSite()).trim()));
		limgLujingMoban = limgLujingMoban.replace("/imagepage/", "/jt/");
		String realImgPathNameLocal = "";
		int i = 0;
		for (int i1 = 0; i1 < imgList.size(); i1++) {
			ImageTag imageTag = (ImageTag) imgList.elementAt(i1);
			System.out.println("下载图片:" + imageTag.getImageURL());
			// 进行图片下载
			realImgPathNameLocal = limgLujingMoban + "/"
					+ tools.getImgName(imageTag.getImageURL()).trim();
			try {
				String imgName = tools.getImgName(imageTag.getImageURL());
				if (!isInsideDir(limgLujingMoban, imgName)) {
					throw new IOException("图片路径不在图片目录内：" + imgName);
				}
				tools.saveFile(imageTag.getImageURL(), limgLujingMoban, imgName);
			} catch (IOException e) {
				e.printStackTrace();
				System.err.println("此图片下载失败：" + imageTag.getImageURL());
				this.insertLog(imageTag.getImageURL(), realImgPathNameLocal,
						"新闻图片");
			}
			// Same two-character trim as in the other get, applied whether or not the save
			// succeeded.
			realImgPathNameLocal = realImgPathNameLocal.substring(2);
			// 文本中的图片地址替换成本地地址
			text = deleteWaste.ReplaceImageName(text, realImgPathNameLocal);
			// 将图片网络路径、本地路径的集合都保存到news中
			news.addImageLocal(realImgPathNameLocal);
			news.addImageNet(imageTag.getImageURL());
			i++;
		}
		news.setNewsImageNum(i + "");

		// 在新闻文本中去掉<script></script>内容
		text = deleteWaste.DeleteScript2(text).trim();

		// Unlike the other get, this returns before saving when text is null.
		if (text == null) {
			System.err.println("正文为空：" + news.getWebSite());
			return;
		}
		news.setNewsText(text.replace("'", "\"").trim());

		try {
			((InterfaceOfInfoDowloader) ifo).dis
					.save(news,
							((InterfaceOfInfoDowloader) ifo).dni
									.getNewspaperconfig().getTableName().trim());
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("数据库中已经存在" + news.getWebSite()
					+ " 不再插入数据库...");

		}
	}
	/**
	 * Logs one failed file save in savefilelog using a new DataBase that is closed afterwards;
	 * values are quoted with sqlEscape, so "it's" is written as 'it''s'. A failed insert is only
	 * printed.
	 */
	private void insertLog(String website,String locals,String type){
		String sql="";
		DataBase db = new DataBase();
		sql="insert into savefilelog(website,locals,types) values('"+sqlEscape(website)+"','"+sqlEscape(locals)+"','"+sqlEscape(type)+"')";
		db.setSql(sql);
		if (!db.execute()){
			System.err.println("插入日志错误！sql："+sql);
		}
		db.close();
	}
	// 转义SQL字符串中的单引号
	private String sqlEscape(String value){
		// A null value returns null, which the string concatenation in insertLog writes as the
		// text null.
		return value == null ? null : value.replace("'", "''");
	}
	// 路径模板中的单级目录名，不含目录分隔符
	private String pathSegment(String value){
		// Removes both separators rather than rejecting the value, so "../a" becomes "..a", a
		// single name; only an exact "." or ".." is emptied.
		String s = value.replace("/", "").replace("\\", "");
		return (s.equals(".") || s.equals("..")) ? "" : s;
	}
	// 判断文件是否位于指定目录之内
	private boolean isInsideDir(String dir, String name) throws IOException{
		// A null name is never inside the directory.
		if (name == null) {
			return false;
		}
		File base = new File(dir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		// Comparing against base plus a separator rules out sibling directories that share a
		// prefix, e.g. base "/img" and target "/img2/a.jpg"; a name that resolves to the base
		// itself, such as ".", also fails.
		return target.getPath().startsWith(base.getPath() + File.separator);
	}
}

/*
 * Reads an XML news feed from a URL with dom4j, turns each Article element into a News record
 * copied from a template, and saves each record through the downloader's data service into the
 * configured table. Callers must call setNews with the template and set url before calling
 * CatchNews. CatchNews records the root Version attribute, which getNews then uses to pick one of
 * two image layouts. Both image parsers download pictures into a folder built from the configured
 * path template, record network and local paths, and put picture markup before the article text.
 * Failed downloads are written to the savefilelog table.
 */
package com.meldator.flashzhao;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.rile.sql.DataBase;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 解析新闻细节
 */
public class CatchFlashNews {

	public ArrayList<News> newsarraylList = new ArrayList<News>();
	public String url;

	private Tools tools = new Tools();
	private hanzi2pinyin hp = new hanzi2pinyin();

	private InterfaceOfInfoDowloader info;
	/**
	 * Template record set only through setNews; CatchNews dereferences it, so setNews must run
	 * first.
	 */
	private News news = null;

	/**
	 * Root Version attribute set by CatchNews; getNews reads it to choose the image layout, so
	 * getNews depends on CatchNews having run.
	 */
	private String version = null;

	public News getNews() {
		return news;
	}

	public void setNews(News news) {
		try {
			// Stores a clone, so later changes to the caller's object do not reach the template;
			// if cloning fails, the previous template stays.
			this.news = news.clone();
		} catch (CloneNotSupportedException e) {
			System.err.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@克隆失败");
			e.printStackTrace();
		}
	}

	public CatchFlashNews(InterfaceOfInfoDowloader ifo) {
		info = ifo;
	}

	/**
	 * 分析当前的新闻列表并且把他们的名字，内容，图片提取出来
	 * 
	 * @return
	 * @throws DocumentException
	 */
	public boolean CatchNews() throws DocumentException {
		if (url == null || !url.startsWith("http://") || !url.endsWith(".xml")
				|| url.trim().equals("")) {
			System.err
					.println("################################## 链接格式有问题:" + url);
			return false;
		}

		SAXReader reader = new SAXReader();
		Document document = reader.read(url);

		Element rootElm = document.getRootElement();// 获得版本

		version = rootElm.attributeValue("Version");

		// Version 2.0 feeds nest the Article elements inside ArticleList; other versions keep them
		// directly under the root.
		if (version.equals("2.0"))
			rootElm = rootElm.element("ArticleList");

		news.setWebSite(url);

		List<Element> elementsList = rootElm.elements("Article");
		Iterator<Element> iterator = elementsList.iterator();

		while (iterator.hasNext()) {
			Element article = (Element) iterator.next();
			News news2=null;
			try {
				// Each article starts from its own copy of the template, so fields set for one
				// article do not carry into the next.
				news2 = this.news.clone();
			} catch (Exception e) {
				e.printStackTrace();
			}
			getNews(news2, article);
			try {
				news2.Convert();
				info.getDis().save(news2,
						info.getDni().getNewspaperconfig().getTableName());
			} catch (Exception e) {
				// Any exception from Convert or save is printed with site and title, and the loop
				// goes on with the next article.
				e.printStackTrace();
				System.err.println("重复所以不能插入:"+ news2.getWebSite() + ":" + news2.getTitle());
			}
		}
		return true;
	}

	/**
	 * 通过一个Article元素节点解析新闻
	 * 
	 * @param newst
	 * @param element
	 * @return
	 */
	private boolean getNews(News newst, Element element) {
		String IntroTitle = element.elementText("IntroTitle");
		String Title = element.elementText("Title");
		String SubTitle = element.elementText("SubTitle");
		String Author = element.elementText("Author");
		String Content = element.elementText("Content");

		Content = "<p>" + Content + "</p>";
		// Newlines become paragraph breaks: "a\r\nb" turns into "<p>a</p> <p></p> <p>b</p>" after
		// the first two replacements, and the last replaceAll drops the empty pair.
		Content = Content.replaceAll("\n", "</p> <p>")
				.replaceAll("\r", "</p> <p>").replaceAll("\r\n", "</p> <p>")
				.replaceAll("<p>\\s*</p>", "");

		newst.setTitle((IntroTitle + "   " + Title + "   " + SubTitle).trim());
		newst.setAuthor(Author);
		newst.setNewsText(Content);

		Element imgElement = element.element("ImageList");
		// An article without ImageList keeps its text as is and gets no image count.
		if (imgElement == null)
			return true;

		if (!version.equals("2.0")) {
			if (!getNewsImage(newst, imgElement)) {
				System.err.println("图片下载失败:" + url);
			}
		} else {
			if (!getNewsImage2(newst, imgElement)) {
				System.err.println("图片下载失败:" + url);
			}
		}
		return true;
	}

	/**
	 * 解析新闻版面的图片
	 * 
	 * @param news
	 * @param element
	 * @return
	 */
	private boolean getNewsImage2(News news, Element element) {

		int sum = 0;
		List<Element> imgList = element.elements("Image");
		PictureInsert2Text pic = new PictureInsert2Text();

		// In the path template, "{date}" becomes the news date with dashes and slashes turned into
		// dots, so a-b/c becomes a.b.c.
		String folder = info.getDni().getNewspaperconfig()
				.getImageLujingMoban()
				.replace("{date}", news.getDate().replace("-", ".").replace("/", ".").trim());
		// "{pageNum}/{webSite}" becomes the pinyin of the page number with parentheses removed,
		// and "imagepage" becomes "jt".
		folder = folder.replace("{pageNum}/{webSite}",
				hp.toPinyin(
						news.getPageNum().replace("(", "").replace(")", ""))
						.trim()).replace("imagepage", "jt");

		Iterator iterator2 = imgList.iterator();
		while (iterator2.hasNext()) {

			Element element2 = (Element) iterator2.next();

			// In the 2.0 layout each Image holds its URL, relative to the feed URL, in PathName,
			// and its text is the caption.
			String imgUrl = element2.attributeValue("PathName");
			String zhushi = element2.getText();

			imgUrl = tools.getJueduiPath(imgUrl, url);
			try {
				tools.saveFile(imgUrl, folder, tools.getImgName(imgUrl));
			} catch (IOException e) {
				e.printStackTrace();
				System.err.println("此图片下载失败：" + imgUrl);
				insertLog(imgUrl, folder + "/" + tools.getImgName(imgUrl),
						"新闻图片");
			}
			// The count and the recorded paths include images whose download failed; those
			// failures only add a savefilelog row.
			sum++;
			// The local path drops the first two characters of folder + "/" + image name, and the
			// same string goes into the news record and the picture markup.
			String localimg = (folder + "/" + tools.getImgName(imgUrl))
					.substring(2);
			news.addImageNet(imgUrl);
			news.addImageLocal((folder + "/" + tools.getImgName(imgUrl))
					.substring(2));

			pic.addPic(localimg);

			if (zhushi != null && !zhushi.trim().equals("")) {
				pic.addZhu(zhushi);
			}
		}
		// Picture markup is placed before the article text.
		news.setNewsText(pic.getPic() + news.getNewsText());
		news.setNewsImageNum(sum + "");
		return true;
	}

	/**
	 * 解析新闻版面的图片
	 * 
	 * @param news
	 * @param element
	 * @return
	 */
	private boolean getNewsImage(News news, Element element) {
		int sum = 0;
		// In the older layout, ImageList holds Article children, each with ImageList elements
		// whose first Image carries the URL in Url.
		List<Element> elementsList = element.elements("Article");
		PictureInsert2Text pic = new PictureInsert2Text();

		String folder = info.getDni().getNewspaperconfig()
				.getImageLujingMoban()
				.replace("{date}", news.getDate().replace("-", ".").replace("/", ".").trim());
		folder = folder.replace("{pageNum}/{webSite}",
				hp.toPinyin(
						news.getPageNum().replace("(", "").replace(")", ""))
						.trim()).replace("imagepage", "jt");

		Iterator iterator = elementsList.iterator();
		while (iterator.hasNext()) {
			Element article = (Element) iterator.next();
			String IntroTitle = article.elementText("IntroTitle");
			String Title = article.elementText("Title");
			String SubTitle = article.elementText("SubTitle");

			String title = "";
			if (IntroTitle != null && !IntroTitle.trim().equals("")) {
				title = "<p>" + IntroTitle + "</p>";
			}

			if (Title != null && !Title.trim().equals("")) {
				title += "<p>" + Title + "</p>";
			}

			if (SubTitle != null && !SubTitle.trim().equals("")) {
				title += "<p>" + SubTitle + "</p>";
			}

			List<Element> imgList = article.elements("ImageList");
			Iterator iterator2 = imgList.iterator();
			while (iterator2.hasNext()) {
				Element element2 = (Element) iterator2.next();

				Element img = element2.element("Image");
				String imgUrl = img.attributeValue("Url");

				imgUrl = tools.getJueduiPath(imgUrl, url);
				try {
					tools.saveFile(imgUrl, folder, tools.getImgName(imgUrl));
				} catch (IOException e) {
					e.printStackTrace();
					System.err.println("此图片下载失败：" + imgUrl);
					insertLog(imgUrl, folder + "/" + tools.getImgName(imgUrl),
							"新闻图片");
				}
				sum++;
				String localimg = (folder + "/" + tools.getImgName(imgUrl))
						.substring(2);
				news.addImageNet(imgUrl);
				news.addImageLocal((folder + "/" + tools.getImgName(imgUrl))
						.substring(2));

				pic.addPic(localimg);
			}
			// A non-empty article Title becomes the caption added after that article's pictures.
			if (Title != null && !Title.equals("")) {

				pic.addZhu(Title);
			}

		}

		news.setNewsText(pic.getPic() + news.getNewsText());

		news.setNewsImageNum(sum + "");
		return true;
	}

	public ArrayList<News> getNewsarraylList() {
		return newsarraylList;
	}

	public void setNewsarraylList(ArrayList<News> newsarraylList) {
		this.newsarraylList = newsarraylList;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	private String routerProcesser(String url) {
		// Removes every 第 and 版; if nothing is left, as with "第版", it returns the current time in
		// milliseconds instead.
		String router = url.replace("第", "").replace("版", "");
		if (router == null || router.length() <= 0) {
			String timeMillis = String.valueOf(System.currentTimeMillis());
			String rou = url.replace("第", timeMillis).replace("版", "");
			return rou;
		}
		return router;
	}

	private void insertLog(String website, String locals, String type) {
		// 插入图片下载失败日志
		DataBase db = new DataBase();
		// Values go straight into the SQL text after sqlValue doubles their single quotes.
		String sql = "insert into savefilelog(" + "website,locals,types"
				+ ") values('" + sqlValue(website) + "','" + sqlValue(locals)
				+ "','" + sqlValue(type) + "')";

		db.setSql(sql);
		if (!db.execute()) {
			System.err.println("插入日志错误！sql：" + sql);
		}
		// The connection is closed whether or not the insert succeeded.
		db.close();
	}

	// 转义单引号，防止拼接SQL出错
	private String sqlValue(String s) {
		// "it's" becomes "it''s"; null stays null, and concatenation then writes the word null
		// into the SQL.
		return s == null ? null : s.replace("'", "''");
	}
}

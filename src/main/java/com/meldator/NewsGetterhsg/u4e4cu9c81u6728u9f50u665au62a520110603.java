/*
 * Downloads one issue of a newspaper and records its articles, with page images and PDFs, by page.
 * run builds the issue URL from the configured template and the issue date, then visits one URL
 * per letter in a fixed list. From each page it downloads the page image and the first PDF link,
 * and turns each image-map area into a News object. CatchContentRex then fetches each article,
 * which is cleaned, reparsed and saved. Progress is written to dni and stored through dns both
 * before and after the work.
 */
package com.meldator.NewsGetterhsg;

import com.meldator.NewsGetter.CatchContentRex;
import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.News;
import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.htmlparser.tags.LinkTag;

// 乌鲁木齐晚报
public class u4e4cu9c81u6728u9f50u665au62a520110603 extends
		InterfaceOfInfoDowloader {
	private String ecoding = "utf-8";

	private Tools tools = new Tools();

	@Override
	public void run() {

		// 开始时间
		java.util.Date date = new java.util.Date();
		// The downloading flag and start time are stored before any fetch, so the status shows the
		// run while it is in progress.
		dni.setFlag("downloading");
		dni.setThreadStartTime(date.toLocaleString());
		dns.udpate(dni);

		// 报纸主页面地址，多个版面在同一个页面内，用URL中的版面字母（如/a/）依次构造各版面地址
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate().replace("-", "").replace("/", ""));
		System.out.println("将要下载：" + url);
		// The order of these letters sets the order in which pages are visited, and the letter
		// also becomes part of each page name.
		String[] abc = { "fm", "a", "b", "c", "d", "tk", "e", "f", "g" };// 做一个对应实际的版面的字母数组
		int i =0;
		for(i=0;i<abc.length;i++){
			// url keeps the value from the previous pass, so each pass swaps the letter it
			// inserted for the next one. For example, "/a/" becomes "/b/". Every segment of one or
			// two word characters between slashes is replaced.
			url = url.replaceAll("/\\w{1,2}/", "/"+abc[i]+"/");

		// 获取页面编码
		DetectEcoding de = new DetectEcoding();
		ecoding = de.getEcoding(url);
		dni.setEcoding(ecoding);

		// 主页面内容
		String html = "";
		try {
			html = tools.getContent(url, ecoding);
		} catch (IOException e) {
			System.err.println("获取不到网址内容_______________" + url);

			// A page that cannot be fetched skips to the next letter, so the other pages are still
			// tried.
			continue;// 获取不到url时
		}
		// 解析出版名：如第1版要闻：
		// <td valign="top" align="left" class="text1"><div
		// align="center">喜撒德</div></td>
		ArrayList<String> quYuAls = tools.getByREX(html,
				"<\\s*td[^<>]+text1[^<>]*>.+?</div>");
		// 解析出版版面图片地址
		// <td><script>init_picurl('page1.jpg');</script></td>
		ArrayList<String> banTuAls = tools.getByREX(html,
				"init_picurl\\s*\\([^()]+?page[^()]+?.jpg[^()]*?\\)");

		// Page names and image calls are paired by index, and the loop stops at the end of the
		// shorter list.
		for (int quyuI = 0; quyuI < quYuAls.size()
				&& quyuI < banTuAls.size(); quyuI++) {
			//规划为先获取版面然后获取版面图片，版面图片地址解析出来后就直接保存
			String pageImg = "";
			String fordel = "";
			String pagepdf = "";
			String pdffordel = "";
			// 第1版要闻：
			// <td valign="top" align="left"
			// class="text1"><div align="center">第1版要闻</div></td>
			String quyuString = quYuAls.get(quyuI);
			// This is then rebuilt as "第", the letter and the cleaned name, with the colon turned
			// into "(" and ")" appended. For example, letter "a" and "第1版要闻：" give "第a1版要闻()".
			String pageName = tools.getStrByREX(quyuString, "<\\s*td[^<>]+text1[^<>]*>.+?<\\s*/\\s*div\\s*>");
			System.out.println(pageName);
			// 为了和pdf版面名字一样就用前面数组中的对应的字母表示版面
			pageName = "第" + abc[i] + tools.Html2Text(pageName)
					.replace("第", "").replaceAll("\\s+","").trim()
					.replace(":", "(").replace("：", "(")+")";
				
			
			// <script>init_picurl('page1.jpg');</script>
			String pageHtml = html;
			// 组合出版面图片地址
			pageImg = banTuAls.get(quyuI).replaceAll("init_picurl\\s*\\(",
					"").replaceAll("((')|(\")|(\\))|(\\s+))", "").trim();
			
			// 组合出保存文件名的路径+文件名
			fordel = this.getDni().getNewspaperconfig()
					.getImageLujingMoban().replace("{date}",
							this.getDni().getNewsDate().trim());
			// The parentheses are removed before the name is converted to pinyin, which then fills
			// the {pageNum}/{webSite} part of the folder template.
			fordel = fordel.replace("{pageNum}/{webSite}", new hanzi2pinyin()
					.toPinyin(pageName.replace("(", "").replace(")", "")).trim());
			
			if(pageImg == null||pageImg.trim().equals("")){
			}else{
				// The bare file name is wrapped in an img tag so that the helper can resolve it
				// against the page URL.
				pageImg = tools.getSrcFromImgtag("<img src=" + pageImg + " />", url);
				// 下载图片
				System.out.println("下载--->版面图片：" + pageImg);
				try {
					tools.saveFile(pageImg, fordel, tools
							.getFileNameOfUrl(pageImg));
				} catch (IOException e) {
					System.err.println("获取版面图片下载失败________" + pageImg);
					
				}
					
			}//end版面图片不为和“”-------------
			
			
			
			//pdf页面<div class="sell1" ><a
			//href="u/cms/www/201106/03112523trr8.pdf"
			//><img src="images/icobtn01.gif" width="9" height="9" align="absmiddle" alt="右键点击可以将链接另存为！"
			//border="0" />下载PDF</a></div>
			//解析pdf文件，取第一个
			ArrayList<String> pdfl = new Tools().getByREX(pageHtml,
					"<\\s*a[^<>]+\\.pdf[^<>]*>");
			int z = 0;
			// Only the first PDF link on the page is used.
			if (z < pdfl.size()) {
				LinkTag pdflintag = tools.getLinkTagFromLinkStr(pdfl.get(z), url);
				pagepdf = pdflintag.getLink();
			}
			if(pagepdf == null||pagepdf.trim().equals("")){
			}else{
				// The PDF folder is the image folder with /imagepage/ replaced by /bzpdf/. It
				// changes only if the template contains that segment.
				pdffordel = fordel.replace("/imagepage/", "/bzpdf/");
				// 下载pdf
				System.out.println("下载--->pdf文件：" + pagepdf);
				try {
					tools.saveFile(pagepdf, pdffordel, tools
							.getFileNameOfUrl(pagepdf));
				} catch (IOException e) {
					System.err.println("pdf下载失败________" + pagepdf);
				}
				
			}//end pdf文件不为和“”-------------
			

			// 解析area标签
			//------------------------------------------------乌鲁木齐晚报具体的正式开始
			//<area shape = "rect" coords="x1,y1,x2,y2" href="#top"/>
			ArrayList<String> contentAL = tools.getByREX(pageHtml,
					"<\\s*Area[^<>]*>");
			
			
			//获取页面有效内容
			CatchContentRex ccr = new CatchContentRex(this);
			// These patterns tell CatchContentRex where the body text and the two subtitles sit in
			// each article page.
			ccr.textREX = "<div[^<>]*center[^<>]*text4[^<>]*>.+?</div>[^<>]*</div>[^<>]*</td>";	
			// 定义标题1属性
			ccr.xiaobiaoti1REX = "<div[^<>]+yinti[^<>]*>[^<>]*</div>";
			// 定义标题2属性
			ccr.xiaobiaoti2REX = "<div[^<>]+subtitle[^<>]*>[^<>]*</div>";
			
			for (int j = 0; j < contentAL.size(); j++) {
				//<Area shape="rect" coords="131,430,293,472" href="#top" alt="危安危" title="危安危"/>
				String linkStr = contentAL.get(j);
				String href="";
				//获取href属性
				href = tools.getStrByREX(linkStr, "(?i)href\\s*=\\s*((')|(\")).+?((')|(\"))");
				if(href != null)href = href.replaceAll("(?i)href\\s*=\\s*", "").replaceAll("((')|(\")|(\\s+))", "").trim();				
				
				String title="";
				//获取title属性
				title = tools.getStrByREX(linkStr, "(?i)((title)|(_alt))\\s*=\\s*((')|(\")).+?((')|(\"))");
				if(title != null)title = title.replaceAll("(?i)((title)|(_alt))\\s*=\\s*", "").replaceAll("((')|(\")|(\\s+))", "").trim();

				//把上面的一组碎片处理成一个a标签，协议文法为 <a href="" ***>***</a>，其中***均为文本字符
				linkStr = "<a href=\""+href+"\" >"+title+"</a>";
				
				// The synthetic anchor lets the shared link parser resolve a relative href against
				// the page URL. Its text comes back as the linktxt attribute.
				LinkTag ltp = tools.getLinkTagFromLinkStr(linkStr, url);
		
				// 填充新闻对象
				News news = new News();
				news.setPageNum(pageName);
				news.setTitle(ltp.getAttribute("linktxt"));
				news.setWebSite(ltp.getLink());
				if(pageImg == null||pageImg.trim().equals("")){
				}else{
					news.setPageImageNet(pageImg);
					// Drops the first two characters of the folder path before the file name is
					// appended.
					news.setPageImageLocal(fordel.substring(2) + "/"
						+ tools.getFileNameOfUrl(pageImg));
				}
				if(pagepdf == null||pagepdf.trim().equals("")){
				}else{
					news.setUrlOfPdf(pagepdf);
					news.setPagePdfLocal(pdffordel.substring(2) + "/"
							+ tools.getFileNameOfUrl(pagepdf));
				}
				
				//a0/imagepage/131953.jpg
				// imagepage
				news.setDate(dni.getNewsDate().replace("-", ".").replace("/",
						".").trim());

				//获取新闻
				
				ccr.getContent(news, de.getEcoding(ltp.getLink()));
				//保存前的操作：去除gif广告图片，并把脚本中的jpg地址追加为img标签
//<script language="javascript">
//var m4 = "u/cms/20110603/2008.jpg";
//document.write("<img src="+m4+" border=0></img>");
//</script>
				String zuiZhongYeMianSource;
				//去除gif广告
				zuiZhongYeMianSource = ccr.htmlSource;
				// An empty article source returns from run itself. Later areas and pages are then
				// skipped, and the final status below is not written.
				if(zuiZhongYeMianSource == null||zuiZhongYeMianSource.trim().equals("")){
					return;
				}//不为空做去除gif图片的操作
				// Removes every img tag whose text contains "gif" anywhere.
				zuiZhongYeMianSource = zuiZhongYeMianSource.replaceAll("(?i)<\\s*img[^<>]*gif[^<>]*>", "");
				//找出脚本，把其中的jpg地址追加为img标签
				ArrayList<String> scriptAL = tools.getByREX(zuiZhongYeMianSource, "<\\s*script[^<>]*>.+?<\\s*/\\s*script\\s*>");
				// Acts as a flag, so a script is replaced in the source only if it held at least
				// one jpg variable.
				String xiugaiString = "0";
				for(int scriptI = 0;scriptI < scriptAL.size();scriptI++){
					//获取脚本中的jpg地址
					String scriptRecord = scriptAL.get(scriptI);
					ArrayList<String> scriptImgAL = tools.getByREX(scriptAL.get(scriptI), "var[^;]+.jpg[^;]*;");
					for(int SImgI = 0;SImgI < scriptImgAL.size();SImgI++){
						String simgOne =scriptImgAL.get(SImgI);
						// For example, var m4 = "u/x.jpg"; becomes u/x.jpg, which is then wrapped
						// as <img src=u/x.jpg />.
						simgOne = simgOne.replaceAll("(?i)var[^;]*=", "").replaceAll("((')|(\")|(\\s+)|(;))", "").trim();
						simgOne="<img src=" + simgOne + " />";
						scriptAL.set(scriptI, scriptAL.get(scriptI)+
								simgOne);
						xiugaiString = "1";
					}
					// The original script text, saved before it was changed, is what gets replaced
					// in the source by the script plus its appended img tags.
					if(xiugaiString.equals("1"))zuiZhongYeMianSource = zuiZhongYeMianSource.replace(scriptRecord, scriptAL.get(scriptI));
					// The flag is reset for each script, so one change does not carry over to the
					// next script.
					xiugaiString = "0";
				}
				// The cleaned source must be written back before get2 and save, which work on
				// ccr.htmlSource.
				ccr.htmlSource = zuiZhongYeMianSource;
				ccr.get2();
				// 保存
				ccr.save();
			}
			//------------------------------------------------乌鲁木齐晚报具体业务结束
			
		}//end  for(int quyuI=0;quyuI<quYuAls.size();quyuI++)------------------
		
		}

		// 结束时间
		java.util.Date dateEnd = new java.util.Date();
		// These lines are reached only after every letter has been processed. The stop time and
		// the downloaded flag are then stored.
		dni.setThreadStopTime(dateEnd.toLocaleString());
		dni.setFlag("downloaded");
		dns.udpate(dni);
	}

}

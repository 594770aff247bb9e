/*
 * Thread base for downloaders. The constructor takes the two services by bean name from
 * SingletThings' factory, and subclasses override the empty run using dni, which must be set
 * through setDni before start. CatchPdf and CatchImg build the same folder from dni's path
 * template and the News page name, save the file there, and record its remote and local locations
 * on the News.
 */
package com.meldator.NewsGetter;

import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.pojo.News;
import com.meldator.services.DownloadInfoServices;
import com.meldator.services.DownloadNodeServices;
import com.meldator.singlets.SingletThings;
import com.meldator.tools.Tools;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 下载线程的基类，提供下载服务以及版面图片和pdf的下载
 */
public class InterfaceOfInfoDowloader extends Thread {
	protected DownloadNodeImpl dni;
	final Log log = LogFactory.getLog(getClass());
	protected DownloadInfoServices dis;// 下载信息集合
	protected DownloadNodeServices dns;
	protected Tools tools = new Tools();
	private hanzi2pinyin hp = new hanzi2pinyin();

	public InterfaceOfInfoDowloader() {
		super();
		// Beans are fetched by name and cast, so a bean of another type throws ClassCastException
		// here.
		this.dis = (DownloadInfoServices) SingletThings.getInstance()
				.getBeanfactory().getBean("downloadinfoservices");
		this.dns = (DownloadNodeServices) SingletThings.getInstance()
				.getBeanfactory().getBean("downloadnodeservices");

	}

	/**
	 * Starting this base class directly runs nothing.
	 */
	public void run() {

	}

	public DownloadNodeImpl getDni() {
		return dni;
	}

	public void setDni(DownloadNodeImpl dni) {
		this.dni = dni;
	}

	public DownloadInfoServices getDis() {
		return dis;
	}

	public void setDis(DownloadInfoServices dis) {
		this.dis = dis;
	}

	public DownloadNodeServices getDns() {
		return dns;
	}

	public void setDns(DownloadNodeServices dns) {
		this.dns = dns;
	}
	
	//获得pdf
	public void  CatchPdf(News news, String nodePdf) {
		// news.getPageNum() must be set; the placeholder takes the pinyin of the page name with
		// parentheses removed.
		String folder = dni
				.getNewspaperconfig()
				.getImageLujingMoban()
				.replace("{date}",
						dni.getNewsDate().trim())
				.replace(
						"{pageNum}/{webSite}",
						hp.toPinyin(
								news.getPageNum().replace("(", "")
										.replace(")", "")).trim());

		try {
			System.out.println("开始下载pdf：" + nodePdf);
			// If the template has no "/imagepage/", the PDF lands in the image folder.
			folder = folder.replace("/imagepage/", "/bzpdf/");
			tools.saveFile(nodePdf, folder, tools.getFileNameOfUrl(nodePdf));
		} catch (IOException e) {
			System.err
					.println("下载版面pdf失败："
							+ nodePdf);
		}
		// Recorded even when the download failed; substring(2) drops the first two characters of
		// the folder.
		news.setPagePdfLocal(folder.substring(2) + "/"
				+ tools.getFileNameOfUrl(nodePdf));
		news.setUrlOfPdf(nodePdf);
	}
	
	//获得版面图片
	public void  CatchImg(News news,String nodeImg) {
		String folder = dni
				.getNewspaperconfig()
				.getImageLujingMoban()
				.replace("{date}",
						dni.getNewsDate().trim())
				.replace(
						"{pageNum}/{webSite}",
						hp.toPinyin(
								news.getPageNum().replace("(", "")
										.replace(")", "")).trim());
		// Unlike CatchPdf, the folder is not switched, and failure is only logged.
		try {
			System.out.println("开始下载版面图片："
					+ nodeImg);

			tools.saveFile(nodeImg, folder,
					tools.getFileNameOfUrl(nodeImg));
		} catch (IOException e) {
			System.err.println("下载版面图片失败："
					+ nodeImg);
		}
		news.setPageImageNet(nodeImg);
		news.setPageImageLocal(folder.substring(2) + "/"
				+ tools.getFileNameOfUrl(nodeImg));
	}
	

}

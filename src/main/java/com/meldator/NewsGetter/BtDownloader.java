/*
 * Runs the download for one newspaper date. It marks the dni record as downloading with a start
 * time and saves it through dns. It fills {linkdate} in the page URL template with the news date,
 * detects that page's encoding and stores it on dni. It then follows page links until none is
 * returned or one repeats.
 */
package com.meldator.NewsGetter;

import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.util.Date;

public class BtDownloader extends InterfaceOfInfoDowloader {
	private String ecoding="utf-8";
	private zhaoFilters filters;
	private Tools tools = new Tools();
	public BtDownloader() {
		super();
		filters=new zhaoFilters();
	}

	@Override
	public void run() {
		filters.setNc(dni.getNewspaperconfig());
		
		Date d = new Date();
		dni.setFlag("downloading");
		dni.setThreadStartTime(d.toLocaleString());
		dns.udpate(dni);
		String url = dni.getNewspaperconfig().getPageUrlfront().replace(
				"{linkdate}", dni.getNewsDate());// 将要下载的版面首页的超级链接
		System.out.println("将要下载：" + url);
		DetectEcoding de =new DetectEcoding();
		de.setUrl(url);
		ecoding=de.getEcoding();
		dni.setEcoding(ecoding);

		// 已处理过的版面链接，遇到重复链接时停止
		String noRepate = "";
		while (true) {
			String nextPageUrl = this.getContent(url);

			// Seen links are concatenated into one string, so a link counts as seen when it
			// appears anywhere in that string.
			if ((nextPageUrl == null) || noRepate.contains(nextPageUrl)) {
				break;
			}

			noRepate += nextPageUrl;
			System.out.println("######## 即将下载的版面：" + nextPageUrl);
		}
	}
	private String getContent(String url){
		return null;
	}
}

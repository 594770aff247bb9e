/*
 * Turns each newspaperdecr into a NewnewspaperConfig, in list order, deriving a table name, a
 * page-URL template and an image-path template from its name and URL. getStartTime finds the URL's
 * date, which getUrlFrontOfPage swaps for {linkdate}.
 */
package com.meldator.autoconfig;

import com.meldator.autoconfig.dto.newspaperdecr;
import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.NewnewspaperConfig;

import java.util.ArrayList;
import java.util.List;

public class dec2Config {
	private hanzi2pinyin hp=new hanzi2pinyin();
	private String stopTime="2009-08/01";

	
	public List<NewnewspaperConfig> vonvert2config(List<newspaperdecr> list) {

		List<NewnewspaperConfig> configs=new ArrayList<NewnewspaperConfig> ();
		
		for (int i = 0; i < list.size(); i++) {
			NewnewspaperConfig config=new NewnewspaperConfig();
			// The suffix i keeps download numbers distinct within one call.
			config.setDownloadnum("userTest"+i);
			config.setNewspapername(list.get(i).getNewspapername());
			/*the start time read from the url is only used for the page url template*/
			String startTime=this.getStartTime(list.get(i).getUrl());
			config.setStartTime("2006-01/01");
			
			config.setStopTime(stopTime);
			config.setTableName("news_"+hp.toPinyin(list.get(i).getNewspapername()).trim());
			config.setPageUrlfront(this.getUrlFrontOfPage(startTime,list.get(i).getUrl()));
			config.setImageLujingMoban(this.getLujingmoban(list.get(i).getNewspapername()));
			configs.add(config);
		}
		
		return configs;
	}
	private String getStartTime(String url){
		// Takes the 10 characters before "/node_": ".../2009-08/01/node_2.htm" gives "2009-08/01".
		// Null if the marker is missing or too close to the start.
		int stop=url.indexOf("/node_");
		int start=stop-10;
		if (stop>=0 && start>=0) {
			System.out.println("test!debug!@@@#####:"+url.substring(start,stop));
			return url.substring(start,stop).trim();
		}
		else {
			System.out.println("发生错误！未找到nod关键字，请查看是否符合"+url);
		}
		return null;
	}
	private String getUrlFrontOfPage(String startTime,String url){
		
		// Replaces every occurrence of the date; a null date leaves the URL as is, trimmed.
		return startTime==null ? url.trim() : url.replace(startTime,"{linkdate}").trim();
		
	}
	private String getLujingmoban(String newspapername){
		String template="e:/jt/{papername}/{date}/{pageNum}/{webSite}";
		System.out.println("*********************");
		String papername=hp.toPinyin(newspapername).trim();
		// Only {papername} is filled; the other placeholders stay in the returned path.
		return template.replace("{papername}", papername).trim();
	}
}

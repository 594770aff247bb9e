/*
 * Generates download nodes for newspapers. For each matching NewnewspaperConfig it creates the
 * content table, then saves one node flagged "undownload" per day, walking a calendar forward from
 * the start date, with each date formatted by the filters using the given format. The services and
 * the table creator are pulled from the shared bean factory when the object is built.
 */
package com.meldator.console;

import com.meldator.NewsGetter.zhaoFilters;
import com.meldator.interfaces.pojo.Filters;
import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.pojo.NewnewspaperConfig;
import com.meldator.services.DownloadConfigServices;
import com.meldator.services.DownloadNodeServices;
import com.meldator.singlets.SingletThings;

import java.util.Calendar;
import java.util.List;

import org.hibernate.SessionFactory;

public class CreateStackNode{
	private SessionFactory sessionfactory;
	private Filters filters;
	private String dateFormat;
	private String newspapername;
	/**
	 * One calendar is shared across all configs; each config resets its date with set(), while the
	 * time-of-day fields carry over.
	 */
	private Calendar cal = Calendar.getInstance();
	private DownloadConfigServices dcs = (DownloadConfigServices) SingletThings.getInstance().getBeanfactory().getBean("downloadconfigservices");
	private DownloadNodeServices dns = (DownloadNodeServices) SingletThings.getInstance().getBeanfactory().getBean("downloadnodeservices");
	private CreateTable ct = (CreateTable) SingletThings.getInstance().getBeanfactory().getBean("CreateTable");
	public CreateStackNode(String dateformat ,String newspapername){
		this.newspapername = newspapername;
		filters = new zhaoFilters();
		this.dateFormat = dateformat;
	}
	public void create(){
		// The argument is appended directly after "id", so it must supply the comparison itself.
		String sql = "from NewnewspaperConfig where id"+newspapername;
		System.out.println(sql);
		List newsList = dcs.find(sql);
		if(newsList.size()<1){
			System.out.println("没有找到配置文件类######################严重错误,未生成节点");
			return;
		}
		for(int ii = 0 ; ii < newsList.size(); ii++){
			NewnewspaperConfig nc = (NewnewspaperConfig)newsList.get(ii);
			//建立正文表
			ct.createTable(nc.getTableName());
			// Calendar months are zero-based, hence the minus one; for example, "2012-03-05" gives
			// year 2012, month index 2 and day 5.
			cal.set(getY(nc.getStartTime()), (getM(nc.getStartTime())-1), getD(nc.getStartTime()));
			int daySum = filters.getDatesum(nc.getStartTime(),nc.getStopTime());
			System.out.println(nc.getNewspapername()+"总共需要下载的天数："+daySum);
			// The loop runs daySum + 1 times, so a daySum of 2 produces 3 nodes.
			for(int i = 0;i<=daySum;i++){
				DownloadNodeImpl downnode = new DownloadNodeImpl();
				downnode.setNewspapername(nc.getNewspapername());
				downnode.setFlag("undownload");
				downnode.setNewsDate(filters.getLinkdate(cal, dateFormat));
				dns.save(downnode);
				cal.add(Calendar.DATE, 1);//cal日期增加一
			}
		}
	}
	/**
	 * Dates are parsed by fixed positions (0–4, 5–7, 8–10), so a string shorter than 10 characters
	 * throws StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
	 */
	private int getY(String d){
		return Integer.valueOf(d.substring(0, 4));
	}
	private int getM(String d){
		return Integer.valueOf(d.substring(5, 7));
		
	}
	private int getD(String d){
		return Integer.valueOf(d.substring(8, 10));
	}
}

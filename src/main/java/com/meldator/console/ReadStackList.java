/*
 * Gathers the pending download nodes for every config matched by sqlStr. For each
 * NewnewspaperConfig it queries that newspaper's nodes whose flag is not "downloaded", attaches
 * the config to each one, and appends them in config order. It returns null when no config
 * matches, and an empty list when configs match but have no pending nodes.
 */
package com.meldator.console;

import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.pojo.NewnewspaperConfig;
import com.meldator.services.DownloadConfigServices;
import com.meldator.services.DownloadNodeServices;

import java.util.ArrayList;
import java.util.List;

public class ReadStackList {
	/**
	 * sqlStr and both services are injected through setters and must be set before read() is
	 * called.
	 */
	private String sqlStr;
	private DownloadConfigServices dcs;
	private DownloadNodeServices dns;
	

	public List read(){
		List dcList = new ArrayList();
		List stackList = new ArrayList();
		dcList = dcs.find(sqlStr);
		if(dcList.size()==0){
			System.out.println("没有找到指定的任务......");
			return null;
		}
		for(int i = 0 ;i< dcList.size(); i++){
			NewnewspaperConfig dni = (NewnewspaperConfig) dcList.get(i);
			List sl = dns.find("from DownloadNodeImpl where newspapername='"+dni.getNewspapername()+"'" +" and flag!='downloaded'");
			List end =  new ArrayList();
			for(int j = 0 ; j <sl.size();j ++){
				DownloadNodeImpl d = (DownloadNodeImpl)sl.get(j);
				// The config is attached so that Console can read the downloader class name from
				// the node.
				d.setNewspaperconfig(dni);
				end.add(d);
			}
			stackList.addAll(end);
		}
		return stackList;
	}
	public String getSqlStr() {
		return sqlStr;
	}
	public void setSqlStr(String sqlStr) {
		this.sqlStr = sqlStr;
	}
	public DownloadConfigServices getDcs() {
		return dcs;
	}
	public void setDcs(DownloadConfigServices dcs) {
		this.dcs = dcs;
	}
	public DownloadNodeServices getDns() {
		
		return dns;
	}
	public void setDns(DownloadNodeServices dns) {
		this.dns = dns;
	}
	
}

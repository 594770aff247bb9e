/*
 * Thin service that forwards queries, saves into a caller-named table and raw SQL updates to a
 * DownloadInfoDao. That DAO must be set through setDownloadinfodao before use.
 */
package com.meldator.services;

import com.meldator.dao.DownloadInfoDao;
import com.meldator.interfaces.pojo.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

public class DownloadInfoServices {
	private DownloadInfoDao downloadinfodao;


	public List find(String sqlStr){
		// The empty list is thrown away, and the DAO's result is returned as is.
		List list=new ArrayList();
		list=downloadinfodao.find(sqlStr);
		return list;
	}

	
	public void save(DownloadInfo dn,String tablename){
		downloadinfodao.save(dn, tablename);
	}


	public DownloadInfoDao getDownloadinfodao() {
		return downloadinfodao;
	}


	public void setDownloadinfodao(DownloadInfoDao downloadinfodao) {
		this.downloadinfodao = downloadinfodao;
	}

	public  void  excuteUpdate(String sql){
		downloadinfodao.excuteUpdate(sql);
	
	}
	
}

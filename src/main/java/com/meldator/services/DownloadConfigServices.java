/*
 * Thin service that forwards finds, saves, updates and raw SQL updates for download configs to a
 * downloadConfigDao. That DAO must be injected through setDownloadConfigDao before any call.
 */
package com.meldator.services;

import com.meldator.dao.downloadConfigDao;
import com.meldator.interfaces.pojo.DownloadConfig;

import java.util.ArrayList;
import java.util.List;

public class DownloadConfigServices {
	private downloadConfigDao downloadConfigDao;


	public List find(String sqlStr){
		// The new ArrayList is replaced by whatever the DAO returns, so the result is exactly the
		// DAO's list.
		List list=new ArrayList();
		list=downloadConfigDao.find(sqlStr);
		return list;
	}

	
	public void save(DownloadConfig dn){
		downloadConfigDao.save(dn);
	}


	public downloadConfigDao getDownloadConfigDao() {
		return downloadConfigDao;
	}


	public void setDownloadConfigDao(downloadConfigDao downloadConfigDao) {
		this.downloadConfigDao = downloadConfigDao;
	}
	public void excuteUpdate(String sql){
		downloadConfigDao.excuteUpdate(sql);
	}

	public void update(DownloadConfig dn){
		downloadConfigDao.update(dn);
	}
	
}

/*
 * Thin service that forwards find, save, update and delete-all calls for download nodes to a
 * DownloadNodeDao. That DAO must be set through setDownloadNodeDao first.
 */
package com.meldator.services;

import com.meldator.dao.DownloadNodeDao;
import com.meldator.interfaces.pojo.DownloadNode;

import java.util.ArrayList;
import java.util.List;

public class DownloadNodeServices {
	private DownloadNodeDao downloadNodeDao;

	public List find(String sqlStr){
		List list=new ArrayList();
		list=downloadNodeDao.find(sqlStr);
		return list;
	}

	
	public void save(DownloadNode dn){
		downloadNodeDao.save(dn);
	}
	/**
	 * Callers use this name, and it forwards to the DAO's update method.
	 */
	public void udpate(DownloadNode dn){
		downloadNodeDao.update(dn);
	}


	public DownloadNodeDao getDownloadNodeDao() {
		return downloadNodeDao;
	}


	public void setDownloadNodeDao(DownloadNodeDao downloadNodeDao) {
		this.downloadNodeDao = downloadNodeDao;
	}
	/**
	 * Forwards to the DAO's deleteALL with no filter or confirmation step here.
	 */
	public void deleteALL(){
		 downloadNodeDao.deleteALL();
	}
}

/*
 * Passes DownloadConfig objects and HQL strings to HibernateTemplate for save, delete, update and
 * find. excuteUpdate runs raw SQL text on the session's JDBC connection through
 * myHibernateCallback and returns nothing.
 */
package com.meldator.dao;

import com.meldator.interfaces.pojo.DownloadConfig;

import java.util.ArrayList;
import java.util.List;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class downloadConfigDao extends HibernateDaoSupport {
	public void save(DownloadConfig dn) {

		getHibernateTemplate().save(dn);
	}

	public void delete(DownloadConfig dn) {
		getHibernateTemplate().delete(dn);
	}

	public void update(DownloadConfig dn) {
		getHibernateTemplate().update(dn);
	}

	public List find(String sqlStr) {
		List list = new ArrayList();
		list = getHibernateTemplate().find(sqlStr);

		return list;

	}

	/*
	 * 使用sql语句操作数据库
	 */
	public void excuteUpdate(String sql) {
		myHibernateCallback mc = new myHibernateCallback();
		mc.setSqlString(sql);
		getHibernateTemplate().execute(mc);
	}
}

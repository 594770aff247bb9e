/*
 * Passes DownloadNode objects and HQL strings to HibernateTemplate for save, delete, update and
 * find. deleteALL clears the DownloadNodeImpl entity in its own transaction, on a session that it
 * opens and closes itself.
 */
package com.meldator.dao;

import com.meldator.interfaces.pojo.DownloadNode;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * 
 *DownloadNode持久类，用于操作DownloadNodeImpl表
 *
 */
public class DownloadNodeDao extends HibernateDaoSupport {
	public void save(DownloadNode dn) {

		getHibernateTemplate().save(dn);
	}

	public void delete(DownloadNode dn) {
		getHibernateTemplate().delete(dn);
	}

	public void update(DownloadNode dn) {
		getHibernateTemplate().update(dn);
	}

	public List find(String sqlStr) {
		List list = new ArrayList();
		list = getHibernateTemplate().find(sqlStr);

		return list;

	}
	/*
	 * 删除DownloadNodeImpl表中的全部记录
	 */
	public void deleteALL() {
		Session se = getSession();

		se.beginTransaction();
		// The HQL bulk delete removes every row whose id is zero or more, in one statement.
		se.createQuery(" delete DownloadNodeImpl where id>-1").executeUpdate();
		se.getTransaction().commit();
		se.close();
	}
}

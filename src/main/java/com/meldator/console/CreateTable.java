/*
 * Creates a per-newspaper content table through the Hibernate template. Names containing "flash"
 * get the DDL variant with a unique md5 index, and all others get a unique index on 地址1. Failures
 * are printed and swallowed.
 */
package com.meldator.console;

import com.meldator.dao.myHibernateCallback;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class CreateTable extends HibernateDaoSupport{
	public void createTable(String tableName){
		CreateTableSql cts = new CreateTableSql();
		myHibernateCallback mc = new myHibernateCallback();
		if(tableName.contains("flash")){
			mc.setSqlString(cts.CreateTableNoIndex(tableName));
		}else{
			mc.setSqlString(cts.CreateTable(tableName));
		}
		try{
			this.getHibernateTemplate().execute(mc);
		}catch(Exception e){
			System.out.println("创建失败:CREATE TABLE "+tableName+" LIKE news "+e.getMessage());
			return;
		}
		System.out.println("创建成功:CREATE TABLE "+tableName+" LIKE news");
	}
}

/*
 * Lets DAOs run a raw SQL string inside HibernateTemplate.execute: the caller sets sqlString
 * first, and doInHibernate then runs it with a plain JDBC Statement.
 */
package com.meldator.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateCallback;

// 通过当前会话的连接直接执行sql语句的回调
public class myHibernateCallback implements HibernateCallback {
	String sqlString = ""; // 需要执行的sql语句

	public Object doInHibernate(Session session) throws HibernateException,
			SQLException {
		Connection con = session.connection();
		Statement ste = con.createStatement();
		// The flag is true when the statement yields a result set, which is never read.
		boolean result = ste.execute(sqlString);
		ste.close();
		return result;
	}

	public String getSqlString() {
		return sqlString;
	}

	public void setSqlString(String sqlString) {
		this.sqlString = sqlString;
	}
}

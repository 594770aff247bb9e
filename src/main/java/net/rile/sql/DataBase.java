/*
 * Wraps one JDBC connection, opened in the constructor from properties read off the classpath, and
 * holds at most one open statement and result set at a time. Every query or execute first closes
 * the previous statement and result set, so rows read with next/getString/getInt must be finished
 * before the next call. Failures are printed to stderr and reported as false, null or 0 instead of
 * being thrown.
 */
package net.rile.sql;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * 数据库访问：连接参数取自类路径上的 forfuture.properties（与Hibernate使用同一个库）
 */
public class DataBase {
	private Connection con;
	private Statement stmt;
	private ResultSet rs;
	private String sql;

	/**
	 * If loading the properties or connecting fails, con stays null and each later query or
	 * execute prints an error and returns false.
	 */
	public DataBase() {
		try {
			Properties p = new Properties();
			InputStream in = DataBase.class.getResourceAsStream("/forfuture.properties");
			p.load(in);
			in.close();
			Class.forName(p.getProperty("driver"));
			con = DriverManager.getConnection(p.getProperty("url"), p.getProperty("user"), p.getProperty("password"));
		} catch (IOException e) {
			System.err.println("读取数据库配置失败：" + e.getMessage());
		} catch (ClassNotFoundException e) {
			System.err.println("找不到数据库驱动：" + e.getMessage());
		} catch (SQLException e) {
			System.err.println("连接数据库失败：" + e.getMessage());
		}
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	/**
	 * 执行查询，成功返回true，之后用next/getString/getInt读取
	 */
	public boolean query() {
		closeStatement();
		try {
			if (con == null) {
				System.err.println("查询失败：" + sql + ":数据库未连接");
				return false;
			}
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			return true;
		} catch (SQLException e) {
			System.err.println("查询失败：" + sql + ":" + e.getMessage());
			return false;
		}
	}

	public boolean query(String sql) {
		setSql(sql);
		return query();
	}

	public boolean next() {
		try {
			// Returns false before any successful query, because rs is null then, and also when
			// reading the next row fails.
			return rs != null && rs.next();
		} catch (SQLException e) {
			return false;
		}
	}

	public String getString(String column) {
		try {
			return rs.getString(column);
		} catch (SQLException e) {
			System.err.println("读取字段失败：" + column + ":" + e.getMessage());
			return null;
		}
	}

	public int getInt(String column) {
		try {
			return rs.getInt(column);
		} catch (SQLException e) {
			System.err.println("读取字段失败：" + column + ":" + e.getMessage());
			return 0;
		}
	}

	/**
	 * 执行插入、更新、建表等语句，成功返回true
	 */
	public boolean execute() {
		closeStatement();
		try {
			if (con == null) {
				System.err.println("执行失败：" + sql + ":数据库未连接");
				return false;
			}
			stmt = con.createStatement();
			// Uses execute rather than executeUpdate, so any statement kind, including table
			// creation, is accepted; whether it produced a result set is not checked.
			stmt.execute(sql);
			return true;
		} catch (SQLException e) {
			System.err.println("执行失败：" + sql + ":" + e.getMessage());
			return false;
		}
	}

	public boolean execute(String sql) {
		setSql(sql);
		return execute();
	}

	/**
	 * 单值查询，返回第一行第一列的整数，没有或出错为0
	 */
	public int executeInt(String sql) {
		String s = executeStr(sql);
		// Whitespace around the value is removed first, so " 12 " gives 12, while a value such as
		// "12a" makes parseInt throw NumberFormatException.
		return s == null ? 0 : Integer.parseInt(s.trim());
	}

	/**
	 * 单值查询，返回第一行第一列，没有或出错为null
	 */
	public String executeStr(String sql) {
		if (query(sql) && next()) {
			try {
				// Only the first row is read; the result set stays open until the next query,
				// execute or close.
				return rs.getString(1);
			} catch (SQLException e) {
				System.err.println("读取结果失败：" + sql + ":" + e.getMessage());
			}
		}
		return null;
	}

	private void closeStatement() {
		try {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			System.err.println("关闭语句失败：" + e.getMessage());
		}
		// Cleared even when closing failed, so a later call never reuses a closed statement or
		// result set.
		rs = null;
		stmt = null;
	}

	public void close() {
		closeStatement();
		try {
			if (con != null) {
				con.close();
			}
		} catch (SQLException e) {
			System.err.println("关闭连接失败：" + e.getMessage());
		}
	}
}

package com.meldator.dataprocess;

import net.rile.sql.DataBase;

/*
 * 
 * 删除数据库中表名不包含down、new、save、update的表
 * 
 */
public class u5220u9664u6570u636eu5e93u62a5u7eb8u8868u7684u7c7b {

	/**
	 * Walks the user tables in sysobjects with one DataBase object and issues each DROP TABLE
	 * through a second one, then closes both.
	 */
	public static void main(String[] args) {
		// 查询所有的表
		DataBase db = new DataBase();
		db.setSql("select * from sysobjects where xtype='U'and name<>'dtproperties' ");
		if (db.query()) {
			DataBase db1 = new DataBase();
			while (db.next()) {
				String tableName = db.getString("name");
				// contains is case-sensitive and matches substrings, so newspaper_a or
				// downloadnode is kept while Down_a is dropped.
				if (!tableName.contains("down") && !tableName.contains("new")
						&& !tableName.contains("save")
						&& !tableName.contains("update")) {
					db1.setSql("drop table " + tableName);
					db1.execute();
				}

			}
			db1.close();
			// This message is printed only when the table listing query succeeded.
			System.out.println("删除完毕！！！");
		}
		db.close();

	}

}

/*
 * Adds up the row counts of every user table whose name does not contain "save", printing each
 * table's count and then the grand total.
 */
package com.meldator.dataprocess;

import java.util.ArrayList;

import net.rile.sql.DataBase;

/**
 * 统计各个数据表中的数据条数
 */
public class DownloadCountStat {
public static void main(String[] args){
	 DataBase db = new DataBase();
	 int sum=0;
	 ArrayList<String> arr = new ArrayList<String>();
	 db.setSql("select * from sysobjects where xtype='U'and name<>'dtproperties' ");
	 if (db.query()){
		 while (db.next()){
			 String j =db.getString("name");
			 arr.add(j);
		 }
	 }
	
	
	 for (String a:arr){
		 
		 // The empty if-branch skips the save tables.
		 if (a.contains("save"));
		 else {
		 db.setSql("select count(*) as sum from "+a);
		 db.query();
		 db.next();
		 int j = db.getInt("sum");
		 sum+=j;
		 System.out.println(a+"        " +a+" : "+j);
		 }
	 }
	 System.out.println(sum);
}
}

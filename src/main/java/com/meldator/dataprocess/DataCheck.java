/*
 * Builds a spreadsheet of data-quality counts with one row per table. It reads the user-table
 * names from sysobjects and skips any name containing update, news, save or downloadnode. For each
 * remaining table it runs one query per heading and inserts the result, using the heading's
 * position in setTitles as the first argument and the table's row as the second. The workbook is
 * written once, after the loop.
 */
package com.meldator.dataprocess;

import java.io.IOException;
import java.util.ArrayList;

import jxl.write.WriteException;

import net.exexcel.excels.Excel;
import net.rile.sql.DataBase;

public class DataCheck {
 public static void main(String[] args) throws WriteException, IOException{
	 Excel e = new Excel("下载检查结果", "d:/数据初步检查结果.xls");
	 e.setTitles(new String[]{"报纸名称","总数","版次为空","不规范版次",
			 "篇名为空","图片数量","正文不规范数量","开始与结束日期","日期不规范","本地版图不规范","本地新闻图片不规范","本地pdf不规范",
			 "版次包含问号","标题中带问号","版面图片或pdf本地路径有空格"});
	 DataBase db = new DataBase();
	 int sum=0;
	 ArrayList<String> arr = new ArrayList<String>();
	 // In SQL Server's sysobjects, xtype 'U' selects user tables, and dtproperties is left out.
	 db.setSql("select * from sysobjects where xtype='U'and name<>'dtproperties' ");
	 if (db.query()){
		 while (db.next()){
			 String j =db.getString("name");
			 // The empty statement after the if means matching names are dropped; only the other
			 // names go into arr.
			 if (j.contains("update") || j.contains("news") || j.contains("save")||j.contains("downloadnode"));
			 else
			 arr.add(j);
		 }
	 }
	 // i is incremented before its first use, so the first table lands in row 2 and the third in
	 // row 4.
	 int i=1;
	 for (String a:arr){
		 i++;
		 
		 System.out.println(a);
		 e.insert(0,i,a);
		 e.insert(1,i,db.executeInt("select count(*) from "+a)+"");
		 e.insert(2,i,db.executeInt("select count(*) from "+a+" where  版次 like ''")+"");
		 // Counts rows whose 版次 does not fit the shape 第…版…(…).
		 e.insert(3,i,db.executeInt("select count(*) from "+a+" where 版次 not like '第%版%(%)%'")+"");
		 e.insert(4,i,db.executeInt("select count(*) from "+a+" where 篇名 like ''")+"");
		 // count(column) counts non-null values of 图片数量; it does not add them up.
		 e.insert(5,i,db.executeInt("select count(图片数量) from "+a+" ")+"");
		 e.insert(6,i,db.executeInt("select count(*) from "+a+" where 全文 like '%src=\"http://%' or 全文 like '%<script%' or 全文  like '%../%'")+"");
		 String dates = db.executeStr("select min(出版日期) from "+a)+"-"+db.executeStr("select max(出版日期) from "+a);
		 // Removing every dot turns "2011.03.02-2011.04.20" into "20110302-20110420".
		 e.insert(7,i,dates.replace(".", ""));
		 e.insert(8,i,db.executeInt("select count(*) from "+a+" where 出版日期 not like '%.%.%'")+"");
		 // Empty paths are excluded, so only non-empty paths outside /imagepage/ are counted.
		 e.insert(9,i,db.executeInt("select count(*) from "+a+"  where 本地版面图片 not like '/imagepage/%' and 本地版面图片 not like ''")+"");
		 e.insert(10,i,db.executeInt("select count(*) from "+a+"  where 本地图片 not like '/jt/%' and 本地图片  not like ''")+"");
		 e.insert(11,i,db.executeInt("select count(*) from "+a+"  where 本地pdf文档  not like '/bzpdf/%' and 本地pdf文档  not like ''")+"");
		 e.insert(12,i,db.executeInt("select count(*) from "+a+" where 版次  like '%?%'")+"");
		 e.insert(13,i,db.executeInt("select count(*) from "+a+" where 篇名  like '%?%'")+"");
		 e.insert(14,i,db.executeInt("select count(*) from "+a+" where 本地版面图片  like '% %' or 本地pdf文档  like '% %'")+"");
	 }
	 System.out.println("完毕");
	 e.write();
 }
}

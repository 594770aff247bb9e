/*
 * Produces a spreadsheet with one row per qualifying table. Each row holds the table name, the
 * configured start and end values returned by gc.getConfig, the actual first and last 出版日期 with
 * dots removed, and the row count. A 总数 total row follows the data rows.
 */
package com.meldator.dataprocess;

import java.io.IOException;
import java.util.ArrayList;

import jxl.write.WriteException;

import net.exexcel.excels.Excel;
import net.rile.sql.DataBase;

public class ReportGenerator {
 public static void main(String[] args) throws WriteException, IOException{
	 Excel e = new Excel("下载记录", "d:/数据统计表格.xls");
	 e.setTitles(new String[]{"报纸名称","配置的开始时间","配置的结束时间","实际下载的开始时间",
			 "实际下载的结束时间","数量"});
	 DataBase db1 = new DataBase();
	  GetConfig gc = new GetConfig();
	 ArrayList<String> arr = new ArrayList<String>();
	 db1.setSql("select * from sysobjects where xtype='U'and name<>'dtproperties' ");
	 if (db1.query()){
		 while (db1.next()){
			 String j =db1.getString("name");
			
			 arr.add(j);
		 }
	 }
	 // The catalog connection is closed once the names are collected; each table then opens its
	 // own DataBase, which is closed after its row is inserted.
	 db1.close();
	 
	 int ii=0,summ=0;
	 for (String a:arr){
		 if (a.contains("downloadnode") || a.contains("config") || a.contains("news")||a.contains("save")||a.contains("log"));
		 else {
			 DataBase db = new DataBase();
		 db.setSql("select *  from "+a+"  order by 出版日期");
		 db.query();
		 String shijikaishishijian="";
		 int i=0;
		 // An empty table still gets a row, with empty dates and a count of 0.
		 if (db.next()) { 
			  shijikaishishijian = db.getString("出版日期");
			 i++;
		 }
		 String shijijieshushijian="";
		 while (db.next()){
			 
			 shijijieshushijian = db.getString("出版日期");
			 i++;
			 
		 }
		 Baozhi bz = new Baozhi();
		 bz.baozhiming = a.replace("flash", "");
		 // Removing dots turns "2011.03.02" into "20110302".
		 bz.shijikaishishijian = shijikaishishijian.replace(".", "");
		 bz.shijijieshushijian = shijijieshushijian.replace(".", "");
		 summ+=i;
		 bz.shuliang = i+"";
		
		 bz = gc.getConfig(bz);
		 
		 e.insert(0, ii+2, bz.baozhiming);
		 e.insert(1, ii+2, bz.peizhikaishishijian);
		 e.insert(2, ii+2, bz.peizhijieshushijian);
		 e.insert(3, ii+2, bz.shijikaishishijian);
		 e.insert(4, ii+2, bz.shijijieshushijian);
		 e.insert(5, ii+2, bz.shuliang);
		 ii++;
		 db.close();
		 System.out.println(bz.baozhiming+":"+bz.peizhikaishishijian+":"+bz.peizhijieshushijian+":"+bz.shijikaishishijian+":"+bz.shijijieshushijian+":"+bz.shuliang);
		 }
		
	 }
	 // ii equals the number of data rows, so with 3 tables the data fills rows 2 to 4 and the
	 // total goes in row 7.
	 e.insert(2, ii+4, "总数");
	 e.insert(3, ii+4, summ+"");
	 e.write();
	 System.out.println("完毕");
 }
}

/*
 * For each qualifying table, reads the rows in 出版日期 order to get the first date, the last date and
 * the row count, and fills a Baozhi with them. The Baozhi is passed through gc.getConfig and the
 * returned object is used from then on. From its wangzhimoban template, {linkdate} is filled to
 * build a start and an end URL. The name, both URLs and the count are then written to a text file,
 * followed by two blank lines.
 */
package com.meldator.dataprocess;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import jxl.write.WriteException;

import net.rile.sql.DataBase;

/**
 * 生产登记用报表数据
 *
 */
public class RegisterReportGenerator {
 public static void main(String[] args) throws WriteException, IOException{
	 DataBase db = new DataBase();
	 GetConfig gc = new GetConfig();
	   FileWriter fw = new FileWriter("d:/登记报表.txt");
	 
	 ArrayList<String> arr = new ArrayList<String>();
	 db.setSql("select * from sysobjects where xtype='U'and name<>'dtproperties' ");
	 if (db.query()){
		 while (db.next()){
			 String j =db.getString("name");
			 arr.add(j);
		 }
	 }
	 int ii=0,summ=0;
	 for (String a:arr){
		 if (a.contains("downloadnode") || a.contains("config") || a.contains("news") || a == null || a.contains("test") || a.contains("2")||a.contains("log")|| a.contains("news"));
		 else {
		 db.setSql("select *  from "+a+"  order by 出版日期");
		 db.query();
		 String shijikaishishijian="";
		 int i=0;
		 // The first row gives the start date and the last row read in the loop below gives the
		 // end date; with a single row, the end date stays empty.
		 if (db.next()) { 
			  shijikaishishijian = db.getString("出版日期");
			 i++;
		 }
		 // Tables with no rows are skipped entirely.
		 if (i==0) continue;
		 String shijijieshushijian="";
		 while (db.next()){
			 shijijieshushijian = db.getString("出版日期");
			 i++;
		 }
		 Baozhi bz = new Baozhi();
		 bz.baozhiming = a.replace("flash", "");
		 System.out.println(shijikaishishijian+" : "+shijijieshushijian);
		 // dd turns "2011.03.02" into "2011-03/02".
		 bz.shijikaishishijian = dd(shijikaishishijian).trim();
		 bz.shijijieshushijian = dd(shijijieshushijian).trim();
		 summ+=i;
		 bz.shuliang = i+"";

		 bz = gc.getConfig(bz);
		 // A null result from getConfig prints the table name to stderr, and the table is skipped.
		 if (bz == null) {System.err.println(a);continue;}
		 if (bz.biaoming == null) continue;
		 // Templates whose biaoming contains flash get the date with - and / removed, for example
		 // "20110302"; the others keep "2011-03/02".
		 if (bz.biaoming.contains("flash")) {
			 bz.kaishiwangzhi= bz.wangzhimoban.replace("{linkdate}", bz.shijikaishishijian.replace("-", "").replace("/", "").trim());
			 bz.jieshuwangzhi =  bz.wangzhimoban.replace("{linkdate}", bz.shijijieshushijian.replace("-", "").replace("/", "").trim());
		 }
		 else{
		 
		 bz.kaishiwangzhi= bz.wangzhimoban.replace("{linkdate}", bz.shijikaishishijian.trim());
		 bz.jieshuwangzhi =  bz.wangzhimoban.replace("{linkdate}", bz.shijijieshushijian.trim());
		 }
		 ii++;
		 fw.write(bz.baozhiming+"\r\n");
		 fw.write(bz.kaishiwangzhi+"\r\n");
		 fw.write(bz.jieshuwangzhi +"\r\n");
		 fw.write(bz.shuliang+"\r\n");
		 fw.write("\r\n");
		 fw.write("\r\n");
		 System.out.println(bz.baozhiming);
		 }
		
	 }
	 fw.flush();
	 fw.close();
	 System.out.println("完毕");
 }
 /**
  * Only the first dot becomes a hyphen and any later dots become slashes: index 4 gives
  * "2011-03.02", then "2011-03/02".
  */
 public static String dd(String a){
	 int i = a.indexOf(".");
	 // 没有日期分隔符（如空串）时原样返回
	 if (i < 0) return a;
	 a=a.substring(0,i)+"-"+a.substring(i+1);
	 a = a.replace(".","/");
	 return a;
 }
}

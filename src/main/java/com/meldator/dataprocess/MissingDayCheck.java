/*
 * For one fixed table and date range, counts rows per 出版日期 and writes each calendar day's count,
 * or a missing marker, to the console and a text file. cha gives the number of whole days in the
 * range, and nextDate produces each day as a yyyy.MM.dd string. That string must match the stored
 * 出版日期 text exactly, or the map lookup misses.
 */
package com.meldator.dataprocess;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.rile.sql.DataBase;

public class MissingDayCheck {
 public static void main(String[] args) throws ParseException, IOException{
	 
	 String tableName = "遵义日报";
	 String startDate = "2011.03.02";
	 String stopDate = "2011.04.20";
	 
	 int cha= cha(startDate,stopDate);
	 
	 FileWriter fw = new FileWriter(new File("d:/检查"+tableName+"缺失情况.txt"));
	 
	 DataBase db = new DataBase();
	 String sql = "SELECT COUNT(*) AS sum, 出版日期 FROM "+tableName+" GROUP BY 出版日期 ORDER BY 出版日期 asc";
	 HashMap<String,String> hm = new HashMap<String,String>();
	 if (db.query(sql)){
		 while (db.next()){
			 hm.put(db.getString("出版日期"),db.getString("sum"));
		 }
	 }
	 // Running cha+1 times includes both end dates: 2011.03.02 to 2011.04.20 gives cha 49, so 50
	 // days.
	 for (int i=0;i<cha+1;i++){
		 String nd = nextDate(startDate, i);
		 // A day with no rows has no map entry, so the line prints "null" followed by the missing
		 // marker.
		 if (hm.get(nd)==null){
			 System.out.println(nd+ " : "+hm.get(nd)+"此天缺失：");
			 fw.write(nd+" : "+hm.get(nd)+"  此天缺失：\r\n");
			 
		 }
		 else {
			 System.out.println(nd + " : "+hm.get(nd));
			 fw.write(nd+" : "+hm.get(nd)+"\r\n");
		 }
	 }
	 fw.flush();
	 fw.close();
 }
 /**
	 * 根据输入日期，获取其后指定天数的日期
	 * @param mDate 日期
	 * @param days 天数
	 * @return 之后第days天的日期
	 * @throws ParseException
	 */
	
public static  String nextDate(String mDate,int days) throws ParseException {
		
        SimpleDateFormat df =new SimpleDateFormat("yyyy.MM.dd");
        
        Date mDate2 = df.parse(mDate);
        
        Calendar cd = Calendar.getInstance();
        
        cd.setTime(mDate2);
        
        // Calendar.add rolls over months and years, so 2011.03.31 plus one day gives 2011.04.01.
        cd.add(Calendar.DAY_OF_MONTH, days);
        
        Date time = cd.getTime();
        
        return df.format(time);
}
public  static int cha(String start,String stop) throws ParseException{
	SimpleDateFormat df =new SimpleDateFormat("yyyy.MM.dd");
    
	Date startDate = df.parse(start);
	Date stopDate = df.parse(stop);
	
	// The millisecond difference is divided down to whole days, and any fraction is dropped.
	long dates =(stopDate.getTime()- startDate.getTime())/(long)24/(long)60/(long)60/(long)1000;
	return (int)dates;
}
}

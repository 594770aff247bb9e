/*
 * Strips every img tag from rows of one table whose full text holds remote image links, script
 * tags or relative paths, then writes each cleaned text back by its id.
 */
package com.meldator.tools;

import net.rile.sql.DataBase;

public class ReplaceImg {
	
	    public static void main(String[] args) {
	    	DataBase db=new DataBase();
	    	DeleteWaste dw=new DeleteWaste();
	        String tablename="都市周报";
	        if(db.query("select * from "+tablename+" where 全文 like '%src=\"http://%' or 全文 like" +
	        		" '%<script%' or 全文  like '%../%'")){
	            
	            while(db.next()){
	            int id=db.getInt("编号");
	            // A second connection runs each update while the first still walks the query
	            // results.
	            DataBase db2=new DataBase();
	            String tmp="";            
	            tmp=db.getString("全文");
	            
	            tmp=tmp.replaceAll("(?i)<img.+?>", "");
	            // 转义单引号，防止拼接到 SQL 中出错
	            tmp=tmp.replace("'", "''");
	            System.out.println(db2.execute("update 都市周报 set 全文='"+tmp+"' where 编号="+id));
	            }
	        }
	        
	    }
}

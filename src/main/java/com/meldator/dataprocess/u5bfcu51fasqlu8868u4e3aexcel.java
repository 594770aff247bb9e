/*
 * Gathers user table names from sysobjects, leaving out those that contain update, news, save or
 * downloadnode. It then runs a set of count, min and max queries on each table and writes one
 * spreadsheet row per table under the columns set by setTitles. The workbook reaches disk only at
 * the end.
 */
package com.meldator.dataprocess;

import java.io.IOException;
import java.util.ArrayList;

import jxl.write.WriteException;

import net.exexcel.excels.Excel;
import net.rile.sql.DataBase;

/*
 * 
 * 用于将数据库中的报纸表数据，以excel表格的方式导出
 * 主要内容：包括每种报纸的总数量
 * 版次，篇名的数量；不规范数量；
 * 其他数量
 */
public class u5bfcu51fasqlu8868u4e3aexcel {

	public static void main(String[] args) throws WriteException, IOException {
		Excel excel = new Excel("下载检查结果", "d:/数据初步检查结果.xls");
		excel.setTitles(new String[] { "报纸名称", "总数", "版次为空", "不规范版次","篇名为空","图片数量","正文不规范数量","开始与结束日期","日期不规范","本地版面图不规范","本地新闻图片不规范","本地pdf不规范","版次包含问号","标题中带问号" });
		DataBase db = new DataBase();
		int sum=0;
		ArrayList<String > arr = new ArrayList<String>();
		db.setSql("select * from sysobjects where xtype='U'and name<>'dtproperties' ");
		if(db.query())
		{
			while(db.next())
			{
				String tableName=db.getString("name");
//				排除这些表
				if(!tableName.contains("update")&&!tableName.contains("news")&&!tableName.contains("save")&&!tableName.contains("downloadnode"))
				{
					arr.add(tableName);
				}
			}
			
		}		
	 // i is incremented before use, so the first table lands on row 2.
	 int i=1;
		for(String s:arr)
		{
			i++;
			System.out.println(s);
			excel.insert(0,i,s);
			
			excel.insert(1,i,""+db.executeInt("select count(*) from "+s));
			// like '' without a wildcard matches only empty strings, not NULL.
			excel.insert(2, i, ""+db.executeInt("select count(*) from "+s+" where  版次 like ''"));	
			// 第3版(要闻) fits the pattern, while 3 or 第3版 with no parentheses counts as nonstandard.
			excel.insert(3, i, ""+db.executeInt("select count(*) from "+s+" where 版次 not like '第%版%(%)%'"));
			excel.insert(4, i, ""+db.executeInt("select count(*) from "+s+" where 篇名 like ''"));			
			// count(column) counts non-NULL values, so this is the number of rows with an image
			// count, not their sum.
			excel.insert(5, i, ""+db.executeInt("select count(图片数量) from "+s+" "));	
			// src="http://这类数据判别为问题数据
			excel.insert(6, i, ""+db.executeInt("select count(*) from "+s+" where 全文 like '%src=\"http://%' or 全文 like '%<script%' or 全文  like '%../%'"));
			// min and max compare the dates as text; after the dots are removed, 2010.01.01 and
			// 2010.12.31 give 20100101-20101231.
			String dates=db.executeStr("select min(出版日期) from "+s)+"-"+db.executeStr("select max(出版日期) from "+s);
			excel.insert(7,i,dates.replace(".", ""));	
			// A date needs at least two dots, as in 2010.1.5, to count as standard.
			excel.insert(8,i,""+db.executeInt("select count(*) from "+s+" where 出版日期 not like '%.%.%'"));	
			// A non-empty path that does not start with /imagepage/ counts as nonstandard; the
			// next two columns apply the same rule with /jt/ and /bzpdf/.
			excel.insert(9,i,""+db.executeInt("select count(*) from "+s+"  where 本地版面图片 not like '/imagepage/%' and 本地版面图片 not like ''"));	
			excel.insert(10,i,""+db.executeInt("select count(*) from "+s+"  where 本地图片 not like '/jt/%' and 本地图片  not like ''"));	
			excel.insert(11,i,""+db.executeInt("select count(*) from "+s+"  where 本地pdf文档  not like '/bzpdf/%' and 本地pdf文档  not like ''"));	
			excel.insert(13,i,""+db.executeInt("select count(*) from "+s+" where 篇名  like '%?%'"));	
			excel.insert(12,i,""+db.executeInt("select count(*) from "+s+" where 版次  like '%?%'"));	
		}		
		System.out.println("完毕");
		// Until this call the cells are only held by the Excel object, so a failure earlier means
		// no file is written.
		excel.write();
	}
}

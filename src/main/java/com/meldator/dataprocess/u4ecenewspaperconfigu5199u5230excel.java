/*
 * Reads paper names from column 1 of the sheet, from row 1 on, and prints each name with the id of
 * every matching newnewspaperconfig row. A name with no match prints nothing.
 */
package com.meldator.dataprocess;

import java.io.IOException;

import jxl.read.biff.BiffException;

import net.exexcel.readexcels.ReadExcel;
import net.rile.sql.DataBase;

public class u4ecenewspaperconfigu5199u5230excel {

	public static void main(String[] args) throws BiffException, IOException {
		ReadExcel re = new ReadExcel("e:/20110517次数据下载.xls");
		DataBase db = new DataBase();
		String sql = "select * from newnewspaperconfig where newspapername='?'";
		for (int i = 1; i < re.getSheetY(); i++) {
			String name = re.read(1, i).trim();		
			// replace swaps every ?, and the template holds just one, inside the quotes.
			String query=sql.replace("?", name);	
			db.setSql(query);
			if(db.query())
			{
				while(db.next()){
					System.out.println(name+" : "+db.getString("id"));
				}
			}	
		}
	}
}

/*
 * Reads paper names from column 1 and date ranges from column 2 of the sheet, from row 1 on. For
 * each name it updates starttime and stoptime in newnewspaperconfig and prints the name with the
 * result of execute.
 */
package com.meldator.dataprocess;

import java.io.IOException;

import jxl.read.biff.BiffException;

import net.exexcel.readexcels.ReadExcel;
import net.rile.sql.DataBase;

public class u4eceexcelu914du7f6enewspaperconfig {

	public static void main(String[] args) throws BiffException, IOException {
		ReadExcel re = new ReadExcel("e:/20110228次数据下载.xls");
		DataBase db = new DataBase();
		String sql = "update newnewspaperconfig set starttime='?1' , stoptime='?2' where newspapername='?3'";
		for (int i = 1; i < re.getSheetY(); i++) {
			String name = re.read(1, i).trim();
			String date = re.read(2, i).trim();
			// 只处理带有“--”的日期范围
			if (date.contains("--")) {
				String[] sts = date.split("--");
				// For the cell 2010.01.01--2010.12.31, starttime becomes 2010.01.01 and stoptime
				// becomes 2010.12.31; the values are put in by text replacement, not JDBC binding.
				String statement = sql.replace("?1", sts[0].trim()).replace("?2", sts[1].trim()).replace("?3",
						name.trim());
				db.setSql(statement);
				System.out.println(name+":"+db.execute());

			}
		}

	}
}

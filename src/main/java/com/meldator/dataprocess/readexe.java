/*
 * Prints a DROP TABLE statement for each user table whose name is not listed in column 7 of the
 * spreadsheet. It only prints the statements and runs none of them.
 */
package com.meldator.dataprocess;

import java.io.IOException;
import java.util.ArrayList;

import jxl.read.biff.BiffException;

import net.exexcel.readexcels.ReadExcel;
import net.rile.sql.DataBase;

public class readexe {

	public static void main(String[] args) throws BiffException, IOException {
		ReadExcel re = new ReadExcel("d:/重下统计.xls");
		ArrayList<String> als = new ArrayList<String>();
		String sql = "drop table [tablename]";
		String helo = "";
		// Reading starts at row 2, so the first two rows never count as names to keep.
		for (int i = 2; i < re.getSheetY(); i++) {
			als.add(re.read(7, i).trim());

		}
		DataBase db = new DataBase();
		db
				.setSql("select * from sysobjects where xtype='U'and name<>'dtproperties' ");
		System.err.println(helo);
		if (db.query()) {
			while (db.next()) {
				String tbname = db.getString("name").trim();
				if (!check(tbname, als)) {
					System.out.println(sql.replace("[tablename]",
							tbname));
				}
			}
		}
	}

	/**
	 * Returns true on the first list entry equal to name once both are trimmed; an empty list
	 * always gives false.
	 */
	public static boolean check(String name, ArrayList<String> al) {
		for (int i = 0; i < al.size(); i++) {
			String item = al.get(i).trim();
			name = name.trim();
			if (item.equals(name)) {
				return true;
			}
		}
		return false;

	}
}

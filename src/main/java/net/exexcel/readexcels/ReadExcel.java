/*
 * Opens a spreadsheet with jxl and keeps only its first sheet, for counting rows and reading
 * cells.
 */
package net.exexcel.readexcels;

import java.io.File;
import java.io.IOException;

import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

/**
 * 读取excel文件的第一个工作表
 */
public class ReadExcel {
	private Sheet sheet;

	public ReadExcel(String path) throws IOException, BiffException {
		sheet = Workbook.getWorkbook(new File(path)).getSheet(0);
	}

	/**
	 * 工作表的行数
	 */
	public int getSheetY() {
		return sheet.getRows();
	}

	/**
	 * 第x列第y行单元格的内容
	 */
	public String read(int x, int y) {
		// x is the column and y the row, both counted from 0; the contents come back as text.
		return sheet.getCell(x, y).getContents();
	}
}

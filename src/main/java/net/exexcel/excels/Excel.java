/*
 * Builds a one-sheet spreadsheet with the jxl library. The constructor creates the file, setTitles
 * and insert fill cells in memory, and write must be called last to save and close the workbook.
 */
package net.exexcel.excels;

import java.io.File;
import java.io.IOException;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * 生成只有一个工作表的excel文件
 */
public class Excel {
	private WritableWorkbook book;
	private WritableSheet sheet;

	public Excel(String sheetName, String path) throws IOException {
		File file = new File(path);
		// A bare file name has no parent, so no folder is made.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		book = Workbook.createWorkbook(file);
		sheet = book.createSheet(sheetName, 0);
	}

	/**
	 * 第一行写表头
	 */
	public void setTitles(String[] titles) throws WriteException {
		for (int i = 0; i < titles.length; i++) {
			// insert takes the column first and then the row, so the titles fill row 0 from column
			// 0.
			insert(i, 0, titles[i]);
		}
	}

	public void insert(int x, int y, String text) throws WriteException {
		sheet.addCell(new Label(x, y, text));
	}

	public void write() throws IOException, WriteException {
		book.write();
		// After close, the workbook cannot be written again.
		book.close();
	}
}

/*
 * Runs the data-checking and report programs as separate processes against a fresh workspace
 * database and checks the workbooks, text reports, printed output and table rows they leave
 * behind. setUp builds one paper table with CreateTableSql, fills it with three articles chosen so
 * that each fault the checkers count turns up a known number of times, and adds a matching config
 * row. Each test then starts a program with Workspace.run and reads its result back. Paths such as
 * d:/ and e:/ resolve inside the workspace folder, because that folder is each program's working
 * directory.
 */
package com.meldator.dataprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldator.Workspace;
import com.meldator.console.CreateTableSql;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.Before;
import org.junit.Test;

/** The data-checking and report tools, on paper tables made the way the crawler makes them. */
public class DataProcessTest {
	/**
	 * A new Workspace per test gives each test its own temporary folder, database file and output
	 * log.
	 */
	private Workspace ws;

	@Before
	public void setUp() throws Exception {
		ws = new Workspace();
		ws.exec(new CreateTableSql().CreateTable("金融投资报"));
		// Row 1 is clean apart from the ? in its title. Row 2 has a dashed date, an empty 版次 and
		// 篇名, upper-case SCRIPT, and a page image without a leading slash. Row 3 has ? in both 版次
		// and title and no page image.
		article("金融投资报", "2011.03.01", "第01版(要闻)", "好新闻?", "<p>正文</p>", "/imagepage/jr/1.jpg", "http://a/1");
		article("金融投资报", "2011-03-02", "", "", "<SCRIPT>x</SCRIPT>", "imagepage/jr/2.jpg", "http://a/2");
		article("金融投资报", "2011.03.05", "第?版", "问号?", "<p>正文</p>", "", "http://a/3");
		// startTime and stopTime come back unchanged in ReportGenerator's sheet, and the
		// {linkdate} template is what RegisterReportGenerator fills with dates.
		ws.config("金融投资报", "com.meldator.NewsGetter.InfoDowloaderRex", "http://jr.example.cn/{linkdate}/node_1.htm", "2011-01/01",
				"2011-12/31");
	}

	/**
	 * Values are pasted into the SQL without quote doubling, unlike Workspace.insert, so none may
	 * contain a single quote. The two local-file columns get empty strings, not null.
	 */
	private void article(String table, String date, String pageNum, String title, String text, String pageImage, String url)
			throws Exception {
		ws.exec("insert into " + table + "(出版日期,版次,篇名,全文,本地版面图片,地址1,本地图片,本地pdf文档) values('" + date + "','" + pageNum + "','"
				+ title + "','" + text + "','" + pageImage + "','" + url + "','','')");
	}

	/**
	 * Each string becomes a text Label at column x, row y. An empty inner array leaves that row
	 * blank, which is how a test puts data on row 3 only. Parent folders are made first because
	 * d:/ and e:/ are plain subfolders of the workspace.
	 */
	private void xls(String path, String[][] rows) throws Exception {
		File f = ws.file(path);
		f.getParentFile().mkdirs();
		WritableWorkbook book = Workbook.createWorkbook(f);
		WritableSheet sheet = book.createSheet("s", 0);
		for (int y = 0; y < rows.length; y++) {
			for (int x = 0; x < rows[y].length; x++) {
				sheet.addCell(new Label(x, y, rows[y][x]));
			}
		}
		book.write();
		book.close();
	}

	private Sheet sheet(String path) throws Exception {
		return Workbook.getWorkbook(ws.file(path)).getSheet(0);
	}

	private String text(String path) throws Exception {
		return new String(Files.readAllBytes(ws.file(path).toPath()), Charset.forName("UTF-8"));
	}

	@Test
	public void checkWorkbooksCountTheFaults() throws Exception {
		// Both programs must produce the same workbook. The old file is deleted first, so the
		// second program can't pass on the first one's output.
		for (String program : new String[] { "DataCheck", "u5bfcu51fasqlu8868u4e3aexcel" }) {
			ws.file("d:/数据初步检查结果.xls").delete();
			ws.run("com.meldator.dataprocess." + program);
			Sheet s = sheet("d:/数据初步检查结果.xls");
			assertEquals("报纸名称", s.getCell(0, 0).getContents());
			assertEquals(program, "金融投资报", s.getCell(0, 2).getContents());
			assertEquals("3", s.getCell(1, 2).getContents());
			assertEquals("1", s.getCell(2, 2).getContents()); // empty 版次
			assertEquals("2", s.getCell(3, 2).getContents()); // 版次 not 第..版(..)
			assertEquals("1", s.getCell(4, 2).getContents()); // empty 篇名
			assertEquals("1", s.getCell(6, 2).getContents()); // dirty 全文, in upper case
			// Text order puts '-' before '.', so 2011-03-02 sorts below 2011.03.01 and becomes the
			// minimum, while 2011.03.05 is the maximum.
			assertEquals("2011-03-02-20110305", s.getCell(7, 2).getContents()); // min and max compare as text
			assertEquals("1", s.getCell(8, 2).getContents()); // bad date
			assertEquals("1", s.getCell(9, 2).getContents()); // page image outside /imagepage/
			// 版次 holds one ? (row 3); 篇名 holds two, in rows 1 and 3.
			assertEquals(program, "1|2", s.getCell(12, 2).getContents() + "|" + s.getCell(13, 2).getContents()); // ? in 版次|篇名
			// Only one paper table gets a data row, below rows 0 and 1.
			assertEquals(3, s.getRows());
		}
	}

	@Test
	public void countsPerTable() throws Exception {
		String out = ws.run("com.meldator.dataprocess.DownloadCountStat");
		assertTrue(out, out.contains("金融投资报        金融投资报 : 3"));
		assertTrue(out, out.contains("newnewspaperconfig        newnewspaperconfig : 1"));
		// The last line is the grand total: 3 articles plus 1 config row, so every other counted
		// table is empty.
		assertTrue(out, out.trim().endsWith("\n4"));
	}

	/**
	 * Articles fall on 03.02 (two) and 03.04 (one). The report must list 03.03 as missing, with
	 * null in place of a count.
	 */
	@Test
	public void missingDaysOfAPaper() throws Exception {
		ws.exec(new CreateTableSql().CreateTable("遵义日报"));
		article("遵义日报", "2011.03.02", "第01版(要闻)", "a", "t", "", "http://z/1");
		article("遵义日报", "2011.03.02", "第01版(要闻)", "b", "t", "", "http://z/2");
		article("遵义日报", "2011.03.04", "第01版(要闻)", "c", "t", "", "http://z/3");
		// The program writes under d:, which has to exist before it runs.
		ws.file("d:").mkdirs();
		ws.run("com.meldator.dataprocess.MissingDayCheck");
		String report = text("d:/检查遵义日报缺失情况.txt");
		assertTrue(report, report.startsWith("2011.03.02 : 2\r\n2011.03.03 : null  此天缺失：\r\n2011.03.04 : 1\r\n"));
		// The report runs on to 2011.04.20, far past the last article.
		assertTrue(report, report.endsWith("2011.04.20 : null  此天缺失：\r\n"));
	}

	@Test
	public void reportsJoinTheConfigs() throws Exception {
		ws.file("d:").mkdirs();
		ws.run("com.meldator.dataprocess.RegisterReportGenerator");
		// The expected text has the name, a page URL for the minimum date, a URL for the maximum
		// date, the count and two blank lines. The maximum 2011.03.05 is filled in as 2011-03/05.
		assertEquals("金融投资报\r\nhttp://jr.example.cn/2011-03-02/node_1.htm\r\nhttp://jr.example.cn/2011-03/05/node_1.htm\r\n3\r\n\r\n\r\n",
				text("d:/登记报表.txt"));
		ws.run("com.meldator.dataprocess.ReportGenerator");
		Sheet s = sheet("d:/数据统计表格.xls");
		// Columns hold the name, the config's startTime and stopTime, the minimum date, the
		// maximum date without its dots, and the count.
		String[] expected = { "金融投资报", "2011-01/01", "2011-12/31", "2011-03-02", "20110305", "3" };
		for (int x = 0; x < expected.length; x++) {
			assertEquals(expected[x], s.getCell(x, 2).getContents());
		}
		// Row 5 is the total row: the label sits in column 2 and the summed count in column 3.
		assertEquals("总数", s.getCell(2, 5).getContents());
		assertEquals("3", s.getCell(3, 5).getContents());
	}

	@Test
	public void workbookTools() throws Exception {
		// Only column 7 of row 3 holds a value, the paper name.
		xls("d:/重下统计.xls", new String[][] { {}, {}, { "", "", "", "", "", "", "", "金融投资报" } });
		String out = ws.run("com.meldator.dataprocess.readexe");
		assertTrue(out, out.contains("drop table downloadnode"));
		assertFalse(out, out.contains("drop table 金融投资报"));

		// The name is in column 1 and the range in column 2. For the configured paper, splitting
		// at -- gives startTime 2010-10/01 and stopTime 2010-12/31. The second row has no config
		// and no valid range.
		xls("e:/20110228次数据下载.xls", new String[][] { { "", "名称", "日期" }, { "", "金融投资报", "2010-10/01--2010-12/31" },
				{ "", "其他报", "不是范围" } });
		ws.run("com.meldator.dataprocess.u4eceexcelu914du7f6enewspaperconfig");
		Map<String, String> config = ws.query("select * from newnewspaperconfig").get(0);
		assertEquals("2010-10/01", config.get("startTime"));
		assertEquals("2010-12/31", config.get("stopTime"));

		xls("e:/20110517次数据下载.xls", new String[][] { { "", "名称" }, { "", "金融投资报" } });
		out = ws.run("com.meldator.dataprocess.u4ecenewspaperconfigu5199u5230excel");
		// The printed id must match the id of the config row updated above.
		assertTrue(out, out.contains("金融投资报 : " + config.get("id")));
	}

	@Test
	public void dropToolKeepsTheInfrastructureTables() throws Exception {
		ws.run("com.meldator.dataprocess.u5220u9664u6570u636eu5e93u62a5u7eb8u8868u7684u7c7b");
		// User tables are the sysobjects rows with xtype 'U'. Exactly four remain, and by name
		// order the first is downloadnode and the last is updatelog.
		List<Map<String, String>> tables = ws.query("select name from sysobjects where xtype='U' order by name");
		assertEquals(4, tables.size());
		assertEquals("downloadnode", tables.get(0).get("name"));
		assertEquals("updatelog", tables.get(3).get("name"));
	}

	@Test
	public void replaceImgCleansTheFirstDirtyArticle() throws Exception {
		ws.exec(new CreateTableSql().CreateTable("都市周报"));
		article("都市周报", "2011.03.01", "第01版(要闻)", "a", "<p>干净</p>", "", "http://d/1");
		// The IMG tag is in upper case with an upper-case scheme. Only this second article is
		// dirty, so the first one must be passed over.
		article("都市周报", "2011.03.01", "第01版(要闻)", "b", "<p>图<IMG SRC=\"HTTP://d/x.jpg\">文</p>", "", "http://d/2");
		String out = ws.run("com.meldator.tools.ReplaceImg");
		assertTrue(out, out.trim().endsWith("true"));
		// Only the tag is removed; the text on both sides of it stays joined.
		assertEquals("<p>图文</p>", ws.query("select 全文 from 都市周报 where 篇名='b'").get(0).get("全文"));
	}
}

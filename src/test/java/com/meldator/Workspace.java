package com.meldator;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * A scratch working folder in which the programs run as separate processes, the way a user starts
 * them: their own database file (forfuture) and their e:/, d:/ folders land here.
 */
public class Workspace {
	/**
	 * A fresh temporary folder per Workspace, so tests never share a database file or downloaded
	 * files.
	 */
	public final File dir;
	private Integer proxyPort;

	public Workspace() throws IOException {
		dir = Files.createTempDirectory("meldator").toFile();
	}

	/** Sends the programs' http requests through the loopback server. */
	public Workspace proxy(Loopback server) {
		proxyPort = server.port();
		return this;
	}

	public Process start(String mainClass, String... args) throws IOException {
		List<String> cmd = new ArrayList<String>();
		// The same JVM and class path as the tests, so programs see the test classes and the JDBC
		// driver.
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		// output() decodes out.log as UTF-8, so the programs must print in UTF-8 for Chinese text
		// to compare.
		cmd.add("-Dfile.encoding=UTF-8");
		// Only the http.* properties are set, so only plain http requests reach the loopback
		// server.
		if (proxyPort != null) {
			cmd.add("-Dhttp.proxyHost=127.0.0.1");
			cmd.add("-Dhttp.proxyPort=" + proxyPort);
		}
		cmd.add(mainClass);
		for (String a : args) {
			cmd.add(a);
		}
		// Errors are merged into the output and appended, so out.log grows across every program
		// this workspace starts.
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(file("out.log"))).start();
	}

	/** Runs a program to its end and returns what it printed. */
	public String run(String mainClass, String... args) throws Exception {
		// run() returns only the text added after this length, which relies on out.log only ever
		// growing.
		int from = output().length();
		Process p = start(mainClass, args);
		// A program still running after 120 s is killed, and the test fails with the whole log.
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			fail(mainClass + " did not end:\n" + output());
		}
		return output().substring(from);
	}

	public String output() throws IOException {
		File f = file("out.log");
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), Charset.forName("UTF-8")) : "";
	}

	/**
	 * Joins the path under dir, so a program's "e:/..." path is looked up inside the workspace;
	 * the file need not exist.
	 */
	public File file(String path) {
		return new File(dir, path);
	}

	private Connection connect() throws Exception {
		Class.forName("sqlserverstandin.SqlServerDriver");
		return DriverManager.getConnection("jdbc:sqlserverstandin:" + dir + "/forfuture", "sa", "");
	}

	public void exec(String sql) throws Exception {
		Connection con = connect();
		try {
			Statement st = con.createStatement();
			st.execute(sql);
		} finally {
			con.close();
		}
	}

	/** Inserts a row and returns its id (for tables with an identity id). */
	public int insert(String table, String... columnsAndValues) throws Exception {
		StringBuilder cols = new StringBuilder(), vals = new StringBuilder();
		// The array holds name-value pairs; an odd length throws ArrayIndexOutOfBoundsException at
		// i + 1.
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			cols.append(i == 0 ? "" : ",").append(columnsAndValues[i]);
			// Single quotes in values are doubled to fit a SQL literal; column names go in as
			// given.
			vals.append(i == 0 ? "'" : ",'").append(columnsAndValues[i + 1].replace("'", "''")).append("'");
		}
		exec("insert into " + table + "(" + cols + ") values(" + vals + ")");
		// max(id) is the new row's id only while nothing else inserts into the table at the same
		// time.
		return Integer.parseInt(query("select max(id) as id from " + table).get(0).get("id"));
	}

	public List<Map<String, String>> query(String sql) throws Exception {
		Connection con = connect();
		try {
			ResultSet rs = con.createStatement().executeQuery(sql);
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			while (rs.next()) {
				Map<String, String> row = new LinkedHashMap<String, String>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// Keys are column labels, so a repeated label keeps only its last value; SQL
					// NULL stays null.
					row.put(rs.getMetaData().getColumnLabel(i), rs.getString(i));
				}
				rows.add(row);
			}
			return rows;
		} catch (SQLException e) {
			// A failed query fails the test with the programs' output attached, which usually
			// shows the cause.
			throw new AssertionError(sql + ": " + e.getMessage() + "\n" + output());
		} finally {
			con.close();
		}
	}

	/** A newspaper config row: table = paper name, folders under e:/imagepage/<pinyin>. Returns its id. */
	public int config(String paper, String downloader, String pageUrlfront, String start, String stop, String... more) throws Exception {
		// The image template holds the paper's pinyin: "测试日报" gives
		// "e:/imagepage/ceshiribao/{date}/{pageNum}/{webSite}".
		String[] cols = new String[] { "newspapername", paper, "tableName", paper, "downloadnum", downloader, "pageUrlfront", pageUrlfront,
				"startTime", start, "stopTime", stop, "imageLujingMoban",
				"e:/imagepage/" + new com.meldator.hanzi2pinyin.hanzi2pinyin().toPinyin(paper) + "/{date}/{pageNum}/{webSite}" };
		// Extra name-value pairs go after the fixed columns; repeating one of those names would
		// name a column twice in the insert.
		String[] all = Arrays.copyOf(cols, cols.length + more.length);
		System.arraycopy(more, 0, all, cols.length, more.length);
		return insert("newnewspaperconfig", all);
	}

	/** Runs the crawl service until the condition holds, then stops it. */
	public void crawl(String what, Callable<Boolean> done) throws Exception {
		Process p = start("com.meldator.console.Start");
		try {
			await(what, done);
		} finally {
			// The service is killed even when the wait fails, and waitFor ensures it has ended
			// before the next step or test.
			p.destroyForcibly();
			p.waitFor();
		}
	}

	/** Runs the crawl service until every node of the paper is marked downloaded. */
	public void crawl(final String paper) throws Exception {
		crawl(paper + " downloaded", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// A null flag counts as not downloaded; a paper with no nodes at all meets the
				// condition at once.
				return query("select id from downloadnode where newspapername='" + paper + "' and (flag is null or flag<>'downloaded')").isEmpty();
			}
		});
	}

	/** Waits (at most 90 s) until the condition holds. */
	public void await(String what, Callable<Boolean> condition) throws Exception {
		// Polled every 300 ms; the condition is checked once more before each timeout check.
		long end = System.currentTimeMillis() + 90000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + "\n" + output());
			}
			Thread.sleep(300);
		}
	}
}

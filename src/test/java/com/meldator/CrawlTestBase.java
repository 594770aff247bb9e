package com.meldator;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;

/** A loopback server for the fixture pages and a fresh working folder for each test. */
public abstract class CrawlTestBase {
	/**
	 * Each test gets a new server and a new working folder. After the test only the server is
	 * stopped.
	 */
	protected Loopback server;
	protected Workspace ws;

	@Before
	public void setUpServerAndWorkspace() throws Exception {
		server = new Loopback();
		ws = new Workspace();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Date nodes for the config, made by the crawl service's start. */
	protected void dateNodes(int configId) throws Exception {
		// This runs Start with two arguments: the date format and the id condition, for example
		// "=7".
		ws.run("com.meldator.console.Start", "yy-mm/dd", "=" + configId);
	}

	/** The only row of a table. */
	protected Map<String, String> onlyRow(String table) throws Exception {
		List<Map<String, String>> rows = ws.query("select * from " + table);
		// On failure the message is the program's output.
		assertEquals(ws.output(), 1, rows.size());
		return rows.get(0);
	}

	/** The one file of that name under the working folder, as a path relative to it, or null. */
	protected String find(String name) {
		return find(ws.dir, name);
	}

	private String find(File dir, String name) {
		File[] files = dir.listFiles();
		// An unreadable folder or a non-folder gives null from listFiles and is treated as empty.
		// The search is depth-first, and the first match wins.
		for (File f : files == null ? new File[0] : files) {
			if (f.isDirectory()) {
				String found = find(f, name);
				if (found != null) {
					return found;
				}
			} else if (f.getName().equals(name)) {
				// The +1 skips the separator. For example "<dir>/e:/jt/x.jpg" gives "e:/jt/x.jpg".
				return f.getPath().substring(ws.dir.getPath().length() + 1);
			}
		}
		return null;
	}
}

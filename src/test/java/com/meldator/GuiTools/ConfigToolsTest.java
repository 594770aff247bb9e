package com.meldator.GuiTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldator.CrawlTestBase;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.rile.sql.DataBase;

import org.junit.Assume;
import org.junit.Test;

/** The configuration window ("配置"), and the config and node tools. */
public class ConfigToolsTest extends CrawlTestBase {
	/**
	 * The window's controls are private fields, read through reflection by name.
	 */
	private start window;

	private JComponent field(String name) throws Exception {
		Field f = start.class.getDeclaredField(name);
		f.setAccessible(true);
		return (JComponent) f.get(window);
	}

	private void type(String field, String text) throws Exception {
		((JTextField) field(field)).setText(text);
	}

	private String text(String field) throws Exception {
		return ((JTextField) field(field)).getText();
	}

	private void click(String name) throws Exception {
		final JComponent c = field(name);
		// The click is dispatched on the event thread. The empty invokeAndWait returns only after
		// the queued click has run.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
			}
		});
		// A modal dialog opened by the click pumps events itself, so this still returns while the
		// dialog is open.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/** Clicks and returns the message of the dialog that the click opens, closing it. */
	private String clickForMessage(String name) throws Exception {
		click(name);
		// The dialog is polled 100 times, 100 ms apart, so for about 10 seconds.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					// The dialog built by JOptionPane holds the option pane as the first component
					// of its content pane.
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					String message = String.valueOf(pane.getMessage());
					w.dispose();
					return message;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog after clicking " + name);
	}

	/**
	 * Only the first row with that paper name is read, and only these columns.
	 */
	private Map<String, String> config(String paper) {
		DataBase db = new DataBase();
		db.query("select * from newnewspaperconfig where newspapername='" + paper + "'");
		db.next();
		Map<String, String> row = new java.util.HashMap<String, String>();
		for (String c : new String[] { "id", "startTime", "stopTime", "pageUrlfront", "downloadnum", "imageLujingMoban", "tableName" }) {
			row.put(c, db.getString(c));
		}
		db.close();
		return row;
	}

	@Test
	public void windowAddsPapersAndSetsTheirTimes() throws Exception {
		// The test is skipped without a display, since the window, its dialogs and the clipboard
		// need one.
		Assume.assumeFalse("needs a display (Xvfb)", GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window = new start();
				window.setVisible(true);
			}
		});
		// A random suffix keeps reruns against the same database from hitting "已存在" on the first
		// save.
		String paper = "窗口晚报" + System.nanoTime() % 100000;
		type("jTextField10", paper);
		click("jButton4");
		String pinyin = new com.meldator.hanzi2pinyin.hanzi2pinyin().toPinyin(paper);
		assertEquals(pinyin, text("jTextField16"));
		// The class name joins the pinyin and today's date as yyyyMMdd.
		click("jButton3");
		assertEquals("com.meldator.NewsGetter.InfoDowloader_" + pinyin + "_" + new SimpleDateFormat("yyyyMMdd").format(new Date()),
				text("jTextField11"));
		// Clicking the pinyin field copies its text to the clipboard.
		click("jTextField16");
		assertEquals(pinyin, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

		type("jTextField9", "http://paper.example.cn/html/2011-03/01/node_1.htm");
		type("jTextField12", "2011-03/01");
		type("jTextField13", "2011-03/31");
		assertEquals("ok", clickForMessage("jButton2"));
		Map<String, String> row = config(paper);
		// The date part of the typed URL, "2011-03/01", becomes {linkdate}.
		assertEquals("http://paper.example.cn/html/{linkdate}/node_1.htm", row.get("pageUrlfront"));
		assertEquals("e:/imagepage/" + pinyin + "/{date}/{pageNum}/{webSite}", row.get("imageLujingMoban"));
		assertEquals(paper, row.get("tableName"));
		// A second save of the same paper is refused.
		assertEquals("已存在", clickForMessage("jButton2"));

		String id = row.get("id");
		type("jTextField0", id);
		type("jTextField1", id);
		type("jTextField2", "2011-04/30");
		// jButton0 sets the new stop time, and the old stop time "2011-03/31" becomes the start
		// time.
		click("jButton0");
		assertEquals("2011-03/31", config(paper).get("startTime"));
		assertEquals("2011-04/30", config(paper).get("stopTime"));
		type("jTextField3", id);
		type("jTextField4", id);
		type("jTextField5", "2011-05/01");
		type("jTextField6", "2011-05/31");
		click("jButton1");
		assertEquals("2011-05/01", config(paper).get("startTime"));
		assertEquals("2011-05/31", config(paper).get("stopTime"));
		// An id range that names no config, or a non-number, gives "数字有问题" and leaves the times
		// unchanged.
		type("jTextField3", id + "9");
		assertEquals("数字有问题", clickForMessage("jButton1"));
		type("jTextField0", "x");
		assertEquals("数字有问题", clickForMessage("jButton0"));
		assertEquals("2011-05/31", config(paper).get("stopTime"));
		window.dispose();
	}

	@Test
	public void configsFromATextFile() throws Exception {
		// Paths with a drive letter land in folders of that name under the working folder.
		ws.file("d:").mkdirs();
		FileOutputStream out = new FileOutputStream(ws.file("d:/t.txt"));
		out.write("人民日报\nhttp://paper.people.com.cn/rmrb/html/2011-03/01/node_1.htm\n".getBytes(Charset.forName("UTF-8")));
		out.close();
		ws.run("com.meldator.autoconfig.autoCreateNewsConfig");
		Map<String, String> config = onlyRow("newnewspaperconfig");
		// The file gives a name line, then a URL line. The rest of the config takes these
		// defaults.
		assertEquals("userTest0", config.get("downloadnum"));
		assertEquals("news_renminribao", config.get("tableName"));
		assertEquals("http://paper.people.com.cn/rmrb/html/{linkdate}/node_1.htm", config.get("pageUrlfront"));
		assertEquals("e:/jt/renminribao/{date}/{pageNum}/{webSite}", config.get("imageLujingMoban"));
		assertEquals("2006-01/01", config.get("startTime"));
	}

	@Test
	public void issueNodesThroughTheThreePartName() throws Exception {
		ws.run("com.meldator.newsbak3.CreateDownNode_zmdrb");
		List<Map<String, String>> rows = ws.query("select * from downloadnode order by id");
		// Issue numbers 2361 to 2804, both included, give 444 nodes. newsDate holds the issue
		// number.
		assertEquals(ws.output(), 2804 - 2361 + 1, rows.size());
		assertEquals("天中晚报", rows.get(0).get("newspapername"));
		assertEquals("2361", rows.get(0).get("newsDate"));
		assertEquals("2804", rows.get(rows.size() - 1).get("newsDate"));
		assertEquals("", rows.get(0).get("flag"));
	}
}

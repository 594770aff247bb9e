/*
 * Fills a Baozhi's start time, stop time, page URL template and table name from the
 * newnewspaperconfig row whose newspapername equals its baozhiming, then returns the same object.
 */
package com.meldator.dataprocess;

import net.rile.sql.DataBase;

public class GetConfig {
	public Baozhi getConfig(Baozhi bz) {
		DataBase db = new DataBase();
		String sql = "select * from newnewspaperconfig where newspapername='"
				+ bz.baozhiming + "'";

		int i = 0;
		db.setSql(sql);
		if (db.query()) {
			while (db.next()) {
				i++;
				// If several rows match, the last one wins; the "" + prefix turns a null column
				// into the text "null".
				bz.peizhikaishishijian = "" + db.getString("startTime");
				bz.peizhijieshushijian = "" + db.getString("stopTime");
				bz.wangzhimoban = "" + db.getString("pageUrlfront");
				bz.biaoming = "" + db.getString("tableName");
			}
		}
		db.close();
		return bz;
	}
}

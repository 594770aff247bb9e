/*
 * Inserts one downloadnode row per issue number from startqi to stopqi inclusive, writing each
 * number where the [qishu] placeholder stands and leaving the other columns empty.
 */
package com.meldator.newsbak3;

import net.rile.sql.DataBase;

public class CreateDownNode_zmdrb {
	public static void main(String[] args) {
		
		int startqi = 2361;
		int stopqi = 2804;

		
		DataBase db = new DataBase();
		String sql = "INSERT INTO [forfuture].[dbo].[downloadnode]"
				+ "([newspapername]"
				+ ",[newsDate] "
				+ ",[flag]"
				+ ",[threadStartTime] "
				+ ",[threadStopTime]"
				+ ",[downloadlog])"
				+ " VALUES"
				+ "('天中晚报','[qishu]','','' ,'','');";
		for (int i = startqi; i <= stopqi; i++) {
			db.setSql(sql.replace("[qishu]", i+""));
			db.execute();
		}
		db.close();
	}
}

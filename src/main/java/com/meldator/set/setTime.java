/*
 * Rewrites startTime and stopTime for every config row whose id lies in an inclusive range, in one
 * SQL update run through the downloadconfigservices bean.
 */
package com.meldator.set;

import com.meldator.services.DownloadConfigServices;
import com.meldator.singlets.SingletThings;

/**
 * 按id范围设置报纸配置的开始、结束时间
 */
public class setTime {

	/**
	 * startTime为null时，开始时间取原来的结束时间
	 */
	public void freshCfg(String startId, String endId, String startTime, String endTime) {
		// The bare column name stopTime sets each row's new start to its old stop time, because
		// the database reads the old value on the right side.
		String start = startTime == null ? "stopTime" : "'" + startTime.replace("'", "''") + "'";
		DownloadConfigServices dcs = (DownloadConfigServices) SingletThings.getInstance().getBeanfactory().getBean("downloadconfigservices");
		// Ids are parsed to int first, so a non-numeric id throws NumberFormatException before any
		// update runs.
		dcs.excuteUpdate("update newnewspaperconfig set startTime=" + start + ", stopTime='" + endTime.replace("'", "''")
				+ "' where id between " + Integer.parseInt(startId.trim()) + " and " + Integer.parseInt(endId.trim()));
	}
}

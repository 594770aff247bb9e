/*
 * Adds a newspaper config through the downloadconfigservices bean, after a query shows no config
 * with the same name exists.
 */
package com.meldator.set;

import com.meldator.pojo.NewnewspaperConfig;
import com.meldator.services.DownloadConfigServices;
import com.meldator.singlets.SingletThings;

/**
 * 增加一份报纸的配置
 */
public class setPaperCfg {

	/**
	 * 该报纸已配置过时抛出异常
	 */
	public void addNewPaper(NewnewspaperConfig nc) throws Exception {
		DownloadConfigServices dcs = (DownloadConfigServices) SingletThings.getInstance().getBeanfactory().getBean("downloadconfigservices");
		// Single quotes in the name are doubled before it goes into the query string, so a name
		// such as a'b stays one literal.
		if (dcs.find("from NewnewspaperConfig where newspapername='" + nc.getNewspapername().replace("'", "''") + "'").size() > 0) {
			throw new Exception(nc.getNewspapername() + "已存在");
		}
		dcs.save(nc);
	}
}

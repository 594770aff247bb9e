/*
 * Command-line tool that reads newspaper descriptions from a fixed file and turns them into
 * download configurations with dec2Config. It prints each configuration's fields and saves it
 * through the "downloadconfigdao" bean taken from the singleton bean factory.
 */
package com.meldator.autoconfig;

import com.meldator.autoconfig.dto.newspaperdecr;
import com.meldator.dao.downloadConfigDao;
import com.meldator.pojo.NewnewspaperConfig;
import com.meldator.singlets.SingletThings;

import java.util.List;

public class autoCreateNewsConfig {
	public static void main(String[] args) {
		downloadConfigDao dao=(downloadConfigDao) SingletThings.getInstance().getBeanfactory().getBean("downloadconfigdao");
		autoConfigReader reader=new autoConfigReader("d:/t.txt");
		// Each entry comes from two consecutive lines of the file, as read by autoConfigReader.
		List<newspaperdecr> decs=reader.getList();
		dec2Config converter=new dec2Config();
		List<NewnewspaperConfig> configs=converter.vonvert2config(decs);
		for (int i = 0; i < configs.size(); i++) {
			System.out.println(configs.get(i).getDownloadnum());
			System.out.println(configs.get(i).getImageLujingMoban());
			System.out.println(configs.get(i).getNewspapername());
			System.out.println(configs.get(i).getPageUrlfront());
			System.out.println(configs.get(i).getStartTime());
			System.out.println(configs.get(i).getStopTime());
			System.out.println(configs.get(i).getTableName());
			// The separator marks the end of one configuration's printed fields.
			System.out.println("##########");
			// Each configuration is saved right after it is printed, one call per entry.
			dao.save(configs.get(i));
		}
	}
}

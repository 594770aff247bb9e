/*
 * Looks up one newspaper's configuration row by id, inserts an 'undownload' node record for each
 * integer from its startTime to its stopTime, then has the factory's CreateTable bean create a
 * table for that newspaper name.
 */
package com.meldator.GuiTools;

import com.meldator.console.CreateTable;
import com.meldator.singlets.SingletThings;

import net.rile.sql.DataBase;

public class CreadeNodeByID {
	/**
	 * @param baozhiID 报纸在配置表中的id
	 */
	public void create(int baozhiID){
		//从配置表中找到id的起始日期
		DataBase db = new DataBase();
		db.setSql("select * " +
				" from newnewspaperconfig where id="+baozhiID);
		String newspapername="";
		int idX=0,idY=0;
		if(db.query()){
			// If several rows match, the last one's values are kept; if none match, the name stays
			// empty and range 0..0 still inserts one row.
			while(db.next()){
				newspapername=db.getString("newspapername");
				idX = db.getInt("startTime");
				idY = db.getInt("stopTime");
			}
		}
		System.out.println("要生成节点的报纸是："+newspapername);
		//循环生成未download的节点记录
		for(int i=idX;i<=idY;i++){
			db.setSql("insert into downloadnode(newspapername,newsdate,flag) values('"
				+newspapername+"','"+i+"','undownload')");
		if(!db.execute()){
			System.out.println("该id出错："+i);
		}
		}
		
		/**
		 * 加入自动生成数据库功能
		 */
		CreateTable ct = new CreateTable();
		// The bean from the shared factory replaces the instance just constructed.
		ct = (CreateTable) SingletThings.getInstance().getBeanfactory().getBean("CreateTable");
		ct.createTable(newspapername);
		
		System.out.println(newspapername+"生成成功");
		db.close();
	}
}

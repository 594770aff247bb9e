/*
 * Builds SQL Server DDL text for a news content table by substituting a table name into fixed
 * templates. The constructor fills three templates: the table with an identity primary key on 编号,
 * a unique index on 地址1, and a unique index on md5. Every occurrence of the placeholder [news] is
 * replaced, including the one nested in the constraint name.
 */
package com.meldator.console;

import java.sql.Connection;

public class CreateTableSql {
	private Connection con;
	private String sqlModel;
	private String sqlMode2;
	private String sqlMode4;
	public CreateTableSql(){
		Init();
	}
	public String CreateTable(String tableName) {
		// Two statements are joined by ";"; for example, "abc" yields CREATE TABLE
		// [dbo].[abc](...) followed by a unique index on [dbo].[abc].
		return sqlModel.replace("[news]", tableName)+";"+sqlMode2.replace("[news]", tableName);
	}
	public String CreateTableNoIndex(String tableName) {
		// The md5 index statement is appended directly after the table statement.
		return sqlModel.replace("[news]", tableName)+sqlMode4.replace("[news]", tableName);
	}	
	public Connection getCon() {
		return con;
	}
	private void Init(){
	    // After replacement, the constraint name [PK_[news]] becomes [PK_abc] for table "abc".
	    sqlModel = "CREATE TABLE [dbo].[news]("+
			"[编号] [int] IDENTITY(1,1) NOT NULL,"+
			"[md5] [varchar](32) NULL,"+
			"[作者] [varchar](500) NULL,"+
			"[出版日期] [varchar](500) NULL,"+
			"[版次] [varchar](500) NULL,"+
			"[版面图片] [varchar](500) NULL,"+
			"[本地版面图片] [varchar](500) NULL,"+
			"[地址1] [varchar](500) NULL,"+
			"[篇名] [varchar](500) NULL,"+
			"[图片数量] [varchar](500) NULL,"+
			"[图片] [varchar](max) NULL,"+
			"[本地图片] [varchar](max) NULL,"+
			"[pdf文档] [varchar](500) NULL,"+
			"[本地pdf文档] [varchar](500) NULL,"+
			"[全文] [nvarchar](max) NULL,"+
		 " CONSTRAINT [PK_[news]] PRIMARY KEY CLUSTERED "+
		"(" +
		"[编号] ASC"+
		")WITH (PAD_INDEX  = OFF, STATISTICS_NORECOMPUTE  = OFF, IGNORE_DUP_KEY = OFF, ALLOW_ROW_LOCKS  = ON, ALLOW_PAGE_LOCKS  = ON) ON [PRIMARY]"+
		") ON [PRIMARY] TEXTIMAGE_ON [PRIMARY]";
		
		// The index name [weiyi] holds no placeholder, so every table gets an index with that same
		// name.
		sqlMode2 = "CREATE UNIQUE NONCLUSTERED INDEX [weiyi] ON [dbo].[news] "+
		"("+
		"[地址1] ASC"+
		")WITH (PAD_INDEX  = OFF, STATISTICS_NORECOMPUTE  = OFF, SORT_IN_TEMPDB = OFF, IGNORE_DUP_KEY = OFF, DROP_EXISTING = OFF, ONLINE = OFF, ALLOW_ROW_LOCKS  = ON, ALLOW_PAGE_LOCKS  = ON) ON [PRIMARY]";
		sqlMode4 = "CREATE UNIQUE NONCLUSTERED INDEX [weiyi] ON [dbo].[news] "+
		"("+
		"[md5] ASC"+
		")WITH (PAD_INDEX  = OFF, STATISTICS_NORECOMPUTE  = OFF, SORT_IN_TEMPDB = OFF, IGNORE_DUP_KEY = OFF, DROP_EXISTING = OFF, ONLINE = OFF, ALLOW_ROW_LOCKS  = ON, ALLOW_PAGE_LOCKS  = ON) ON [PRIMARY]";
		
		
	}
	public void setCon(Connection con) {
		this.con = con;
	}
}

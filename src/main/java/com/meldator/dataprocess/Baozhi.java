package com.meldator.dataprocess;

public class Baozhi {
	// 数据库中的名字
	public String baozhiming;
	// 采集器统计的开始时间
	public String shijikaishishijian;
	// 采集器的结束时间
	public String shijijieshushijian;
	// 采集器统计的数量
	public String shuliang;
	// 数据库配置的开始时间
	public String peizhikaishishijian;
	// 数据库配置的结束时间
	public String peizhijieshushijian;
	// 数据库配置的开始网址
	public String kaishiwangzhi;
	// 数据库配置的结束网址
	public String jieshuwangzhi;
	// 数据库配置的网址模板
	public String wangzhimoban;
	// 数据库配置的表名
	public String biaoming;

}

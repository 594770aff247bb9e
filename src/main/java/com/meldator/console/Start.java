/*
 * Picks the startup path from the argument count, and with no arguments keeps this thread blocked
 * on the Console thread.
 */
package com.meldator.console;

import com.meldator.GuiTools.CreadeNodeByID;

/**
 * 启动下载服务。
 * 无参数：启动Console（类仓库目录取系统属性classstore，默认classstore）；
 * 两个参数 日期格式 id条件（如 yyyy-mm/dd "=3"）：按日期生成下载节点；
 * 一个参数 配置id：按期号生成下载节点。生成节点后退出。
 */
public class Start {
	public static void main(String[] args) throws InterruptedException {
		if (args.length == 0) {
			// Console统计创建它的线程所在线程组的线程数：本线程要一直存活
			Console console = new Console(System.getProperty("classstore", "classstore"));
			console.start();
			console.join();
			return;
		}
		if (args.length == 2) {
			new CreateStackNode(args[0], args[1]).create();
		} else {
			// Any count other than zero or two reaches here; only args[0] is read, and a
			// non-integer value throws NumberFormatException.
			new CreadeNodeByID().create(Integer.parseInt(args[0]));
		}
	}
}

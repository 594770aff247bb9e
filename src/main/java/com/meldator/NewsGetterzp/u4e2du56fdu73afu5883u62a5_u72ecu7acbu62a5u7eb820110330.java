/*
 * Builds a Tools helper and an array of twenty-two section-listing URLs on one news site. No
 * request is made, and nothing is printed or stored.
 */
package com.meldator.NewsGetterzp;

import com.meldator.tools.Tools;

public class u4e2du56fdu73afu5883u62a5_u72ecu7acbu62a5u7eb820110330 {
	public static void main(String[] args) {
		Tools tools = new Tools();
		// Every entry is a directory URL ending in a slash; the xwzx/mtsj/qt/ section appears
		// twice.
		String[] bans = { "http://www.cenews.com.cn/xwzx/zhxw/qt/",
				"http://www.cenews.com.cn/xwzx/fz/qt/",
				"http://www.cenews.com.cn/xwzx/yz/yzqt/",
				"http://www.cenews.com.cn/xwzx/cysc/cyqs/",
				"http://www.cenews.com.cn/xwzx/gd/",
				"http://www.cenews.com.cn/xwzx/hq/qt/",
				"http://www.cenews.com.cn/xwzx/cysc/sk/",
				"http://www.cenews.com.cn/wzgg/zx/",
				"http://www.cenews.com.cn/xwzx/jcxw/qt/",
				"http://www.cenews.com.cn/xwzx/sj/",
				"http://www.cenews.com.cn/xwzx/cysc/qk/",
				"http://www.cenews.com.cn/xwzx/mtsj/qt/",
				"http://www.cenews.com.cn/xwzx/gz/",
				"http://www.cenews.com.cn/xwzx/cysc/gfk/",
				"http://www.cenews.com.cn/xwzx/rw/",
				"http://www.cenews.com.cn/xwzx/mtsj/qt/",
				"http://www.cenews.com.cn/xwzx/wh/qt/",
				"http://www.cenews.com.cn/xwzx/cysc/qygm/",
				"http://www.cenews.com.cn/xwzx/cs/",
				"http://www.cenews.com.cn/xwzx/dfxw/qt/",
				"http://www.cenews.com.cn/xwzx/jy/qt/",
				"http://www.cenews.com.cn/xwzx/st/"

		};

	}
}

package com.meldator.interfaces.pojo;

import com.meldator.pojo.News;
import com.meldator.pojo.PageNode;
import com.zhao.cx.htmlparser.Tag.TagImg;

import java.util.Calendar;
import java.util.List;

import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;

	/**
	 * 这里需要提供数据
	 * 接口
	 */ 
	public interface Filters {
		
		/**
		 * 过滤节点新闻链接
		 * @param linkTag
		 * @param next
		 * @return  <版,新闻>
		 */
		public  PageNode isNodeLink(LinkTag linkTag, LinkTag next);
	
		/**
		 * 过滤内容新闻链接
		 * @param linkTag
		 * @param news
		 * @return
		 */
		public  News isContentLink(LinkTag linkTag, News news);

		/**
		 * 判断内容图片路径
		 * @param imgTag
		 * @return
		 */
		public  String isContentImage(TagImg imgTag);
		/**
		 * 判断图片路径
		 * @param imgTag
		 * @return
		 */
		public  String isPageImage(ImageTag imgTag);
		
			
		/**
		 * 获取页名称
		 * @param s
		 * @return
		 */
		public  String getPageName(String s);
		
		/**
		 * 获取页版号
		 * @param s
		 * @return
		 */
		public  String getPageNum(String s);
	
		/**
		 * 将HTML转换成文本
		 * @param s
		 * @return
		 */
		public String Html2Text(String s);
		
		/**
		 * 获取两个日期差值
		 * @param datebegin
		 * @param dateend
		 * @return
		 */
		public int getDatesum(String datebegin,String dateend);
		
		/**
		 * 获取url中的时间
		 * @param date
		 * @param source
		 * @return
		 */
		public String getLinkdate(Calendar date, String source);
		
		/**
		 * 分析每一版的新闻内容
		 */
		public String getNewsText(String parserUrl, List newsNodeList);

}

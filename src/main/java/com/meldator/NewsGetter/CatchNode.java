/*
 * Fetches a web page and runs a regular expression over it: set url, call getHtml (which detects
 * the encoding, replacing the gb2312 default, and fills html, leaving it unchanged on failure),
 * then getNode to walk the pageREX matches.
 */
package com.meldator.NewsGetter;

import com.meldator.tools.Tools;
import com.meldator.urlstream.DetectEcoding;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 使用正则表达式解析得到网页所有内容，包括Html fonts等等内容的一个对象
 *需要一个很底层的Html结构读取类！
 */
public class CatchNode {

	public  String url=null;//待分析的网页
	public  String html=null;//网页源码
	public  Tools tools=new Tools();//工具类
	public  String pageREX="";//页码子项的正则表达式
	public  String ecoding="gb2312";//编码；	
	
	public void getHtml(){
		DetectEcoding de=new DetectEcoding();
		ecoding=de.getEcoding(url);//获取此网页的编码类型
		try {
			html=tools.getContent(this.url,this.ecoding);
		} catch (IOException e) {
			System.err.println("无法从该链接获取到任何东西："+this.url);
		}
	}
	
	/**
	 * 实现具体的分析过程
	 */
	public void getNode(){
		ArrayList<String> als=tools.getByREX(this.html, this.pageREX);
		for(int i=0;i<als.size();i++){
			String s=als.get(i);
			
		}
		
		
	}
	
	
}

/*
 * Fetches one fixed web page with the htmlparser library, decoding it as UTF-8, and prints the
 * text of every link tag found in it. A fetch or parse failure only prints a stack trace.
 */
package com.meldator.urlstream;

import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class testAnode {

	public static void main(String[] args) {
		Parser parser=new Parser();
		try {
			parser.setURL("http://www.qdnrb.cn/site1/qdnrb/html/2010-04/22/node_3.htm");
			parser.setEncoding("utf-8");
			NodeClassFilter nodefilter=new NodeClassFilter(LinkTag.class);
			// extractAllNodesThatMatch searches the whole node tree, so links nested inside tables
			// or other tags are included, not just top-level nodes.
			NodeList nodeList=parser.extractAllNodesThatMatch(nodefilter);
			for(int i=0;i<nodeList.size();i++){
				 Node tag=nodeList.elementAt(i);
					 // The cast cannot fail because the filter only admits LinkTag instances.
					 LinkTag t=(LinkTag)tag;
				 
				 System.out.println(t.getText());
		
			 }
				
		} catch (ParserException e) {
			e.printStackTrace();
		}

	}

}

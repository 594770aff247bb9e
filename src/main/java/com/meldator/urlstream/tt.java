/*
 * Prints whatever urlconnector.getContent returns for one fixed page address, as a manual run of
 * that method.
 */
package com.meldator.urlstream;

public class tt {

	public static void main(String[] args) {
		urlconnector ucUrlconnector=new urlconnector();
		
		System.out.println(ucUrlconnector.getContent("http://www.citygf.com/szb/html/2010-04/05/node_4347.asp"));
	
	}

}

/*
 * Collects image rows and getPic wraps them in a table, giving an empty string when no picture was
 * added.
 */
package com.meldator.NewsGetter;

public class PictureInsert2Text {
	private String Head="<table>";
	private String Rear=" </table>";
	private String temp="";
	
	public PictureInsert2Text() {
		
	}
	
	public void addPic(String imgLocal) {
		temp+="<tr> <td>"+"<img src=\""+imgLocal+"\">"+"</td> </tr>";
	}
	
	public String getPic( ) {
		if(temp==null||temp.equals("")) {
			return "";
		}
		return Head+temp+Rear;
	}
	
}

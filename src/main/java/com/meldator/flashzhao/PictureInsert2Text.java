/*
 * Builds an HTML table one row at a time: addZhu adds a caption row, addPic an image row, and
 * getPic wraps the stored rows.
 */
package com.meldator.flashzhao;

/**
 * 在新闻正文中插入图片
 */
public class PictureInsert2Text {
	private String Head = "<table>";
	private String Rear = " </table>";
	private String temp = "";

	public void addZhu(String zhushi) {
		temp += "<tr> <td>" + zhushi + "</td> </tr>";
	}

	public void addPic(String imgLocal) {
		temp += "<tr> <td>" + "<img src=\"" + imgLocal + "\"></td> </tr>";
	}

	/**
	 * Returns an empty string when no row was added, so no empty table is produced.
	 */
	public String getPic() {
		if (temp == null || temp.equals(""))
			return "";
		else {
			return Head + temp + Rear;
		}
	}
}

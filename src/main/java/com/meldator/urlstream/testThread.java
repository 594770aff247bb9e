/*
 * A thread that calls getSaveImage a hundred times for one fixed image address, passing a new file
 * name each pass.
 */
package com.meldator.urlstream;

public class testThread extends Thread {
 oldurlconnector uc=new oldurlconnector();
	@Override
	public void run() {
		for(int i=0;i<100;i++){
		// The file name joins the thread name and the index: a thread with the default name
		// Thread-0 passes Thread-05.jpg when i is 5.
		uc.getSaveImage("http://blog.cctv.com/attachments/upfiles/images/00/00/7F/57.jpg", "d:/\ufffd\ufffd\ufffd\ufffd\u037c\u01acold", getName()+i+".jpg");
		}
	}

}

/*
 * Downloads a SWF file and returns its decompressed content as a String so callers can search it
 * with regular expressions. getFlashInfo reads the bytes with getDataByUrl, retrying once after
 * any exception, then decompresses them with SWFDecompressor. It returns null when both reads fail
 * or the data cannot be decompressed.
 */
package com.meldator.flash;

import com.brooksandrus.utils.swf.SWFDecompressor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.DataFormatException;

/**
 * 
 * @Description: 返回Flash源码info
 * 
 * 
 */
public class getFlashSource {
	public String getFlashInfo(String url) {
		String strFlashData;
		byte[] falshData = null;
		byte[] uncompressFalshData = null;
		try {
			falshData = this.getDataByUrl(url);
		} catch(Exception e){
			try {
				falshData = this.getDataByUrl(url);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		if (falshData == null) {
			return null;
		}
		try {
			uncompressFalshData = new SWFDecompressor()
					.uncompress(falshData);
		} catch (DataFormatException e) {
			e.printStackTrace();
			return null;
		}
		// The bytes are decoded with the platform default charset; binary content becomes
		// arbitrary characters, while ASCII file names stay searchable.
		strFlashData = new String(uncompressFalshData);
		falshData = null;
		uncompressFalshData = null;
		return strFlashData;
	}

	public byte[] getDataByUrl(String url) throws MalformedURLException,
			IOException {
		ByteArrayOutputStream out = null;
		InputStream in = new URL(url).openStream();
		out = new ByteArrayOutputStream();
		byte[] bs = new byte[1024];
		while (true) {
			int len = in.read(bs);
			// read returns -1 at the end of the stream, which ends the loop; the whole body is
			// held in memory.
			if (len <= 0)
				break;
			out.write(bs, 0, len);
		}
		in.close();
		return out.toByteArray();
	}
}

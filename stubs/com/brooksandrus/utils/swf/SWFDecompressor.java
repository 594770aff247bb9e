/*
 * Stand-in for com.brooksandrus.utils.swf.SWFDecompressor, a third party's SWF
 * utility that no package registry serves. Written from its one caller
 * (flash.getFlashSource): it turns a zlib-compressed Flash file (CWS) into the
 * uncompressed one (FWS) with java.util.zip.Inflater.
 */
package com.brooksandrus.utils.swf;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class SWFDecompressor {

	public byte[] uncompress(byte[] swf) throws DataFormatException {
		if (swf.length < 8 || swf[0] != 'C' || swf[1] != 'W' || swf[2] != 'S') {
			throw new DataFormatException("not a compressed (CWS) swf");
		}
		// bytes 4-7: length of the whole uncompressed file, little-endian
		int size = (swf[4] & 0xff) | (swf[5] & 0xff) << 8 | (swf[6] & 0xff) << 16 | (swf[7] & 0xff) << 24;
		byte[] out = new byte[size];
		out[0] = 'F';
		out[1] = 'W';
		out[2] = 'S';
		System.arraycopy(swf, 3, out, 3, 5);
		Inflater inflater = new Inflater();
		inflater.setInput(swf, 8, swf.length - 8);
		int n = 8;
		while (n < size && !inflater.finished()) {
			int r = inflater.inflate(out, n, size - n);
			if (r == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
				break;
			}
			n += r;
		}
		inflater.end();
		if (n < size) {
			throw new DataFormatException("swf body is shorter than its header says");
		}
		return out;
	}
}

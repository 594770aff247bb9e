/*
 * Reads a text file as pairs of lines, a newspaper name followed by its URL, and returns them as a
 * list of newspaperdecr entries.
 */
package com.meldator.autoconfig;

import com.meldator.autoconfig.dto.newspaperdecr;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class autoConfigReader {
	/**
	 * These fields hold the most recently read pair of lines between loop steps.
	 */
	private String name=null;
	private String value=null;
	private String filename=null;
	
	
	public autoConfigReader(String filename) {
		this.filename=filename;
	}


	public List<newspaperdecr> getList(){
		List<newspaperdecr> list=new ArrayList<newspaperdecr> ();
		try {
			BufferedReader in = new BufferedReader(new FileReader(this.filename));
			name=in.readLine();
			value=in.readLine();
			// The loop ends when a name line is missing, and with an odd line count the last entry
			// gets a null URL.
			while (name!=null) {
				newspaperdecr nd=new newspaperdecr();
				nd.setNewspapername(name);
				nd.setUrl(value);
				list.add(nd);
				name=in.readLine();
				value=in.readLine();
			}		
			return list;
		} catch (IOException e) {			
			// Any read error returns null instead of the entries read so far.
			return null;
		}
	}
}

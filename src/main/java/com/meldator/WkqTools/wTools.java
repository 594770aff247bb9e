package com.meldator.WkqTools;

import com.meldator.urlstream.urlconnector;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.tags.ImageTag;

public class wTools {
	/**
	 * Collects every substring between an occurrence of frontFlag and the following afterFlag.
	 */
	public ArrayList<String> getListOfSplitstr(String string ,String frontFlag,String afterFlag){
		int x=0,y=0;
		ArrayList<String> al=new ArrayList<String>();
		while (true) {
			// Each search starts one past the previous hit, so a frontFlag at index 0 is never
			// taken and overlapping flags give overlapping pieces.
			x=string.indexOf(frontFlag, x+1);
			y=string.indexOf(afterFlag, x);
			try{
				if (x>0 && y>0) {
					al.add(string.substring(x+frontFlag.length(),y));
				}
				else {
					break;
				}
			}
			catch (Exception e) {
				break;
			}
		}
		return al;
	}
	public ArrayList<String > getImageUrlOfCCHWB(String BaseUrl){
		urlconnector rdhtml=new urlconnector();
		String temp=rdhtml.getContent(BaseUrl);
		Pattern patt=Pattern.compile("HREF=\"../../../res/(\\d+/)(\\d+/)(\\d+.jpg)",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher mat=patt.matcher(temp);
		ArrayList<String> sss=new ArrayList<String>();
		while (mat.find()) {
			// group() is the whole match, with the HREF="../../../res/ prefix included.
			sss.add(mat.group());
		}
		return sss;
	}
	public String getImageJueduiPath(String node,String baseurl){
		String temp="<img src=\"{link}\"  border=0 >";
		ImageTag tag=new ImageTag();
		tag.setText(temp.replace("{link}", node));
		// getImageURL resolves a relative node against this base URL.
		tag.getPage().setBaseUrl(baseurl);
		return tag.getImageURL();
	}
	/**
	 * Text from the first xx up to (not including) the following yy; "" means start or end.
	 */
	public String getleft(String BASESTRING, String xx, String yy) {

		if (BASESTRING == null || BASESTRING == null) {
			return null;
		}
		// For "a[b]c" with "[" and "]": x=1, y=3, giving "[b"; getright gives "b]", getall "[b]",
		// getmid "b".
		int x = BASESTRING.indexOf(xx);
		int y = BASESTRING.indexOf(yy, x + xx.length());
		if ("".equals(xx)) {
			x = 0;
		}
		if ("".equals(yy)) {
			y = BASESTRING.length();
		}
		// x<0 means xx is missing; y<=x means yy is missing or, with xx empty, sits at index 0.
		if (x < 0 || y <= x) {
			return null;
		}
		else {
			return BASESTRING.substring(x, y).trim();
		}

	}

	/**
	 * Text after the first xx up to and including the following yy; "" means start or end.
	 */
	public String getright(String BASESTRING, String xx, String yy) {
		if (BASESTRING == null || BASESTRING == null) {
			return null;
		}
		int x = BASESTRING.indexOf(xx);
		int y = BASESTRING.indexOf(yy, x + xx.length());
		if ("".equals(xx)) {
			x = 0;
		}
		if ("".equals(yy)) {
			y = BASESTRING.length();
		}
		if (x < 0 || y <= x) {
			return null;
		}
		else {
			return BASESTRING.substring(x + xx.length(), y + yy.length()).trim();
		}

	}

	/**
	 * Text from the first xx up to and including the following yy; "" means start or end.
	 */
	public String getall(String BASESTRING, String xx, String yy) {
		if (BASESTRING == null || BASESTRING == null) {
			return null;
		}
		int x = BASESTRING.indexOf(xx);
		int y = BASESTRING.indexOf(yy, x + xx.length());
		if ("".equals(xx)) {
			x = 0;
		}
		if ("".equals(yy)) {
			y = BASESTRING.length();
		}
		if (x < 0 || y <= x) {
			return null;
		}
		else {
			System.err.println("2222222222  " + BASESTRING.substring(x, y + yy.length()).trim());
			return BASESTRING.substring(x, y + yy.length()).trim();
		}

	}

	/**
	 * Text between the first xx and the following yy, both excluded; "" means start or end.
	 */
	public String getmid(String BASESTRING, String xx, String yy) {
		if (BASESTRING == null || BASESTRING == null) {
			return null;
		}
		int x = BASESTRING.indexOf(xx);
		int y = BASESTRING.indexOf(yy, x + xx.length());
		if ("".equals(xx)) {
			x = 0;
		}
		if ("".equals(yy)) {
			y = BASESTRING.length();
		}
		if (x < 0 || y <= x) {
			return null;
		}
		else {
			return BASESTRING.substring(x + xx.length(), y).trim();
		}
	}

	/**
	 * Checks that ixx occurs and iyy occurs after it; returns "ok" or an error message.
	 */
	public String panduanshunxu(String basecode, String ixx, String iyy) {
		String result = "";
		if (basecode.contains(ixx)) {
			if (basecode.contains(iyy)) {
				// The search starts one character after ixx begins, so iyy may overlap it: "ab"
				// with ixx "ab" and iyy "b" is ok.
				if (basecode.indexOf(iyy, basecode.indexOf(ixx)+1 ) > 0) {
					result = "ok";
				}
				else {
					result = "第二个关键字位置错误，22222222222222222____________EEEEEEEEEEEEEEE";
					System.err.println(result);
				}
			}
			else {
				result = "没有找见第二个关键字，2222222222222222222222222";
				System.err.println(result);
			}
		}
		else {
			result = "没有找见第一个关键字，11111111111111111111111111";
			System.err.println(result);
		}
		return result;
	}

	/**
	 * All matches of xx, up to 100 characters, then yy; null if there is none.
	 */
	public ArrayList<String> getArrays(String code, String xx, String yy) {
		ArrayList<String> Arrays = new ArrayList<String>();
		// xx and yy are used as regex syntax, not escaped; the lazy .{1,100}? takes the shortest
		// gap of 1 to 100 characters, so xx directly followed by yy never matches.
		Pattern pattern = Pattern
				.compile(xx + ".{1,100}?" + yy, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(code);
		if (matcher.find()) {
			pattern = Pattern.compile(xx + ".{1,100}?" + yy, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
			matcher = pattern.matcher(code);
			while (matcher.find()) {
				Arrays.add(matcher.group().trim());
			}
			for (int i = 0; i < Arrays.size(); i++) {
				Arrays.set(i, Arrays.get(i).trim());
			}
			return Arrays;
		}
		else {
			System.err.println("Arrays————————唯恐");
			// When nothing matches, callers get null, not an empty list.
			return null;
		}
	}

}

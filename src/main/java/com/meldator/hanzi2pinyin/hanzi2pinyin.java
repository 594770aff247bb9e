/*
 * Converts a string to pinyin one character at a time with pinyin4j and keeps any character
 * without a reading unchanged. The output format is fixed once in the constructor and reused on
 * every call.
 */
package com.meldator.hanzi2pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转换成拼音（小写，不带声调），其它字符原样保留，用来作为文件夹名称的一部分
 */
public class hanzi2pinyin {
	private HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	public hanzi2pinyin() {
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// ü is written as v, so the output stays ASCII letters.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public String toPinyin(String hanzi) {
		StringBuilder sb = new StringBuilder();
		for (char c : hanzi.toCharArray()) {
			String[] py = null;
			try {
				py = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// Only a bad format combination throws here, so it is rethrown unchecked.
				throw new IllegalStateException(e);
			}
			// Polyphonic characters take the first reading only. A null or empty result means
			// there is no reading, so the character itself is kept.
			sb.append(py == null || py.length == 0 ? String.valueOf(c) : py[0]);
		}
		return sb.toString();
	}
}

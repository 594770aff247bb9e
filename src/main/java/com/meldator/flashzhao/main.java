/*
 * Reads an XML page from a remote address with dom4j, prints the whole document, then finds its
 * Article elements and prints each one after a separator line.
 */
package com.meldator.flashzhao;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class main {

	public static void main(String[] args) throws DocumentException {
		SAXReader reader = new SAXReader();
		String url = "http://epaper.anhuinews.com/files/ahrb/20110528/page_43587.xml";
		Document document = reader.read(url);
		Element rootElm = document.getRootElement();// 获得版本

		System.out.println(rootElm.asXML());

		String version = rootElm.attributeValue("Version");

		// In version 2.0 documents the Article elements sit under an ArticleList child; otherwise
		// they are read directly from the root.
		if (version.equals("2.0"))
			rootElm = rootElm.element("ArticleList");

		List<Element> elementsList = rootElm.elements("Article");
		Iterator<Element> iterator = elementsList.iterator();

		while (iterator.hasNext()) {
			System.out.println("#############################################");
			Element article = (Element) iterator.next();
			System.out.println(article.asXML());
		}
	}
}

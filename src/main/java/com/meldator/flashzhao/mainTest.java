/*
 * A JUnit 3 test case whose only test method has an empty body.
 */
package com.meldator.flashzhao;

import junit.framework.TestCase;

import org.dom4j.DocumentException;

public class mainTest extends TestCase {

	public void test1() throws DocumentException {
	}
}

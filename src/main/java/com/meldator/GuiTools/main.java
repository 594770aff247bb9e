/*
 * Entry point whose main method does nothing when run.
 */
package com.meldator.GuiTools;

public class main {

	public static void main(String[] args) {
	}
}

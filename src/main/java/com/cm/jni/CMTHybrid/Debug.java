/*
 * Prints log lines, output to standard output, warning and error to standard error behind a label.
 */
package com.cm.jni.CMTHybrid;

public class Debug {
	static void output(String s) {
		System.out.println(s);
	}

	static void warning(String s) {
		System.err.print("WARNING: ");
		System.err.println(s);
	}

	static void error(String s) {
		System.err.print("ERROR: ");
		System.err.println(s);
	}
}

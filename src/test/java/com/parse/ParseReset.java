package com.parse;

/**
 * Parse keeps static state that a second CeneApp.onCreate in one JVM would trip over.
 */
public class ParseReset {
	public static void destroy() {
		Parse.destroy();
	}
}

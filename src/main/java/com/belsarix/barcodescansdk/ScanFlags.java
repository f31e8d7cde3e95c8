/*
 * Holds process-wide switches; only enabled can be read or set from outside.
 */
package com.belsarix.barcodescansdk;

public class ScanFlags {

	private static boolean strictMode = false;
	private static boolean debugMode = false;
	public static boolean enabled = false;

}

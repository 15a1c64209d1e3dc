/*
 * Checked exception type holding a public static mutable integer flag.
 */
package com.fendetra.exception;

public class USToolkitException extends Exception {

	public static int flowFlag = 0;
}

/*
 * Mutable holder of four public string fields, with no behavior of its own.
 */
package com.Fenravo;

public class advertisement {
	public advertisement() {

	}
	public String pid;
	public String id;
	public String c;
	public String ty;
}

/*
 * Implements HeaderSource and holds a public static counter, count, which starts at zero.
 */
package com.dalralin.util.safe;

public class SafeSettings implements HeaderSource {

	public static int count = 0;
	
}

/*
 * Holds eighteen string constants, each decoded by xor when the class loads. Two arrays then
 * gather them: one with all eighteen in numeric order, and one with a chosen pair. Only ready is
 * mutable.
 */
package com.dalralin.util.safe;

public class StringConstants {

	/**
	 * The arrays below read these fields during static initialization, so the fields must stay
	 * declared above them.
	 */
	public static final String constant01 = xor("");
	public static final String constant02 = xor("");
	public static final String constant03 = xor("");
	public static final String constant04 = xor("");
	public static final String constant05 = xor("");
	public static final String constant06 = xor("");
	public static final String constant07 = xor("");
	public static final String constant08 = xor("");
	public static final String constant09 = xor("");
	public static final String constant10 = xor("");
	public static final String constant11 = xor("");
	public static final String constant12 = xor("");
	public static final String constant13 = xor("");
	public static final String constant14 = xor("");
	public static final String constant15 = xor("");
	public static final String constant16 = xor("");
	public static final String constant17 = xor("");
	public static final String constant18 = xor("");
	
	
	
	/**
	 * Index i holds constant number i+1; for example, allConstants[10] is constant11.
	 */
	public static final String[] allConstants = { constant01, constant02, constant03, constant04, constant05, constant06, constant07, constant08, constant09, constant10, constant11, constant12, constant13,constant14, constant15, constant16, constant17, constant18};
	/**
	 * Element 0 is constant11 and element 1 is constant16, the same references that allConstants
	 * holds.
	 */
	public static final String[] selectedConstants = { constant11, constant16};
	
	public static boolean ready = false;

	// Decodes a string stored with this class's XOR scheme.
	private static String xor(String value) {
		// Each char is XORed with the key for its position mod 5, and the result is interned, so
		// equal decoded values share one String instance.
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 91;
					break;
				case 1:
					key = 12;
					break;
				case 2:
					key = 76;
					break;
				case 3:
					key = 116;
					break;
				default:
					key = 9;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}

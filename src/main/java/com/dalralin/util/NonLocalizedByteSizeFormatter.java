/*
 * Turns a byte count into text by dividing by 1024 until the value drops below 1024 or the largest
 * unit, PB, is reached. Locale.US keeps the decimal point a dot.
 */
package com.dalralin.util;

import java.util.Locale;

/**
 * Formats byte counts for people, the same way whatever the locale (e.g. "1.50 GB").
 */
public class NonLocalizedByteSizeFormatter {
	private static final String[] units = { "B", "KB", "MB", "GB", "TB", "PB" };

	private NonLocalizedByteSizeFormatter() {
	}

	public static String getFriendlyString(Number bytes) {
		double value = bytes.doubleValue();
		int unit = 0;
		// Uses the absolute value, so negative counts scale the same way; 1536 divides once into
		// 1.5 and prints "1.50 KB".
		while (Math.abs(value) >= 1024d && unit < units.length - 1) {
			value /= 1024d;
			unit++;
		}
		// Below 1024 the count is printed as a whole number, for example "1023 B".
		if (unit == 0) {
			return String.format(Locale.US, "%d %s", Long.valueOf(bytes.longValue()), units[0]);
		}
		return String.format(Locale.US, "%.2f %s", Double.valueOf(value), units[unit]);
	}
}

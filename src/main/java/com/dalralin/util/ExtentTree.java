package com.dalralin.util;

/**
 * A tree of block extents over the range [start, start + count); a new tree holds no extent.
 */
public class ExtentTree {

	private final long start;
	private final long count;

	public ExtentTree(long start, long count) {
		if (start < 0 || count < 0) {
			throw new IllegalArgumentException(start + "+" + count);
		}
		this.start = start;
		this.count = count;
	}
}

package com.dalralin.backup.server.fs;

import mazz.i18n.annotation.I18NMessage;

/**
 * One bit per block of a device: set when the block is allocated.
 */
public class BlockBitmap {

	@I18NMessage("Extent of {1} blocks at block {0} lies outside the {2} blocks of the bitmap")
	public static final String extentOutOfRangeMessage = "fs.bitmap.extent.out.of.range";

	private final long blockCount;
	private final long[] words;

	public BlockBitmap(long blockCount) {
		this.blockCount = blockCount;
		this.words = new long[(int) ((blockCount + 63) >>> 6)];
	}

	/**
	 * Marks count blocks from start as allocated.
	 */
	public void setAllocated(long start, long count) throws FsException {
		if (start < 0 || count < 0 || start > blockCount - count) {
			throw new FsException(extentOutOfRangeMessage, start, count, blockCount);
		}
		for (long block = start; block < start + count; block++) {
			words[(int) (block >>> 6)] |= 1L << block;
		}
	}

	/**
	 * True when the block is allocated; blocks outside the bitmap are not.
	 */
	public boolean isAllocated(long block) {
		return block >= 0 && block < blockCount
				&& (words[(int) (block >>> 6)] & (1L << block)) != 0;
	}
}

/*
 * Declares what a block store of recovery point blocks offers: header counts, page figures,
 * opening and deleting recovery points, a vacuum run in steps, destroy and close. HeaderStats
 * carries the two header counts as an immutable pair. readBlockBitmap builds, from an opened
 * recovery point, a bitmap of the blocks that its store's allocation extents mark as allocated.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import com.dalralin.backup.server.fs.BlockBitmap;
import com.dalralin.backup.server.fs.FsException;

import java.io.IOException;

import javax.crypto.Cipher;

/**
 * A store of the blocks of recovery points.
 */
public interface BlockStore {

	/**
	 * Block count and block bytes held by a store.
	 */
	class HeaderStats {
		private final long blocksInStore;
		private final long blockBytesInStore;

		public HeaderStats(long blocksInStore, long blockBytesInStore) {
			this.blocksInStore = blocksInStore;
			this.blockBytesInStore = blockBytesInStore;
		}

		public long getBlocksInStore() {
			return blocksInStore;
		}

		public long getBlockBytesInStore() {
			return blockBytesInStore;
		}
	}

	HeaderStats getHeaderStats() throws BlockStoreException;

	long getFreeListCount() throws BlockStoreException;

	long getPageCount() throws BlockStoreException;

	long getPageSize() throws BlockStoreException;

	RecoveryPoint openRecoveryPoint(long rpId, Cipher cipher) throws BlockStoreException;

	void deleteRecoveryPoint(long rpId, Cipher cipher, InterruptChecker interrupt,
			DeleteMonitor monitor) throws BlockStoreException, InterruptedException;

	VacuumOperation startVacuum(int pageCount) throws BlockStoreException;

	boolean destroy() throws BlockStoreException;

	void close() throws BlockStoreException;

	/**
	 * The blocks allocated in a recovery point, read from its allocation extents.
	 */
	static BlockBitmap readBlockBitmap(RecoveryPoint rp)
			throws BlockStoreException, FsException, IOException {
		// The bitmap spans the point's whole block count, and each extent read below marks its run
		// of blocks, so blocks in no extent stay unallocated.
		BlockBitmap bitmap = new BlockBitmap(rp.getTotalBlockCount());
		AllocationExtentReader reader = rp.getStore().readAllocationExtents(rp.getId());
		try {
			while (reader.next()) {
				bitmap.setAllocated(reader.getStartBlock(), reader.getBlockCount());
			}
		} finally {
			// Closing in finally releases the extent reader even when next or setAllocated throws.
			reader.close();
		}
		return bitmap;
	}
}

package com.dalralin.backup.server.disksafe.blockstore;

/**
 * Follows the stages of a recovery point delete.
 */
public interface DeleteMonitor {

	void startedDelete();

	void startedUnallocated();

	void finishedUnallocated();

	void startedResized();

	void finishedResized();

	void startedOverwritten();

	void finishedOverwritten();

	void deletedBlocks(long blocks, long blockBytes);

	void finishedDelete(boolean success);
}

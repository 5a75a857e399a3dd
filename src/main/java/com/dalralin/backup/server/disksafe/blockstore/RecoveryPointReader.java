package com.dalralin.backup.server.disksafe.blockstore;

/**
 * Reads the blocks of a device in a recovery point; closed when done.
 */
public interface RecoveryPointReader {

	/**
	 * @return the bytes of the block, or null when the recovery point holds no such block
	 */
	byte[] readBlock(long block) throws BlockStoreException;

	void close() throws BlockStoreException;
}

package com.dalralin.backup.server.disksafe.blockstore;

/**
 * Reads the blocks of a device in a recovery point; closed when done.
 */
public interface RecoveryPointReader {

	void close() throws BlockStoreException;
}

package com.dalralin.backup.server.disksafe.blockstore;

import java.util.concurrent.locks.Lock;

/**
 * A recovery point opened in a block store. It holds the read lock of its id from
 * BaseBlockStore.openRecoveryPoint until close(), which the opening thread calls.
 */
public class RecoveryPoint {

	private final BaseBlockStore store;
	private final long id;
	private final long totalBlockCount;
	private Lock readLock;

	RecoveryPoint(BaseBlockStore store, long id, long totalBlockCount, Lock readLock) {
		this.store = store;
		this.id = id;
		this.totalBlockCount = totalBlockCount;
		this.readLock = readLock;
	}

	BaseBlockStore getStore() {
		return store;
	}

	long getId() {
		return id;
	}

	public long getTotalBlockCount() {
		return totalBlockCount;
	}

	public synchronized void close() {
		if (readLock != null) {
			readLock.unlock();
			readLock = null;
		}
	}
}

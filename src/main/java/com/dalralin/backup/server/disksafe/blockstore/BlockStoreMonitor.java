package com.dalralin.backup.server.disksafe.blockstore;

/**
 * Watches a block store. The store keeps the monitor it was opened with.
 */
public interface BlockStoreMonitor {
}

package com.dalralin.backup.server.disksafe.blockstore;

/**
 * Lets a long block store operation stop when its caller is interrupted.
 */
public interface InterruptChecker {

	void checkInterrupt() throws InterruptedException;
}

package com.dalralin.backup.server.disksafe.blockstore;

/**
 * A vacuum of a block store run in steps.
 */
public interface VacuumOperation {

	/**
	 * Runs the next step; false when the vacuum is done.
	 */
	boolean continueVacuum() throws BlockStoreException;

	void close() throws BlockStoreException;
}

/*
 * Signals a failed block store operation by handing a message key, its arguments and, in the
 * second form, a cause to LocalizedException.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import com.dalralin.util.LocalizedException;

/**
 * Thrown when a block store operation fails.
 */
public class BlockStoreException extends LocalizedException {

	private static final long serialVersionUID = 1L;

	public BlockStoreException(String key, Object... args) {
		super(key, args);
	}

	public BlockStoreException(Throwable cause, String key, Object... args) {
		super(cause, key, args);
	}
}

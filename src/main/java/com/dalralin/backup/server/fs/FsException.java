package com.dalralin.backup.server.fs;

import com.dalralin.util.LocalizedException;

/**
 * Thrown when file system data (such as a block bitmap) is wrong.
 */
public class FsException extends LocalizedException {

	private static final long serialVersionUID = 1L;

	public FsException(String key, Object... args) {
		super(key, args);
	}
}

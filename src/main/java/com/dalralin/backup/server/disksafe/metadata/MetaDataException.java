package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.util.LocalizedException;

/**
 * A failure of the disk safe metadata.
 */
public class MetaDataException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public MetaDataException(String key, Object... args) {
		super(key, args);
	}
}

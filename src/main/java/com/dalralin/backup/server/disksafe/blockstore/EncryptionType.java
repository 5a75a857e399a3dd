package com.dalralin.backup.server.disksafe.blockstore;

/**
 * How the blocks of a store are encrypted; kept in the store header by name.
 */
public enum EncryptionType {
	NONE,
	AES
}

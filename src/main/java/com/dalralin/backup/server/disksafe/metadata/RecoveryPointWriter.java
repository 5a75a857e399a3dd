/*
 * Sets the block count of one device's recovery point membership and stores that device's blocks
 * in the membership's block map, keyed by block number.
 */
package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;

import mazz.i18n.annotation.I18NMessage;

/**
 * Writes the blocks of one device into its membership of a recovery point.
 */
public class RecoveryPointWriter {
	@I18NMessage("Invalid block number {0}")
	public static final String msgBadBlock = "metadata.block.invalid";

	private final RecoveryPointMembership member;

	public RecoveryPointWriter(RecoveryPointMembership member) {
		this.member = member;
	}

	public void setBlockCount(long blocks) {
		member.setBlockCount(blocks);
	}

	public void writeBlock(long block, byte[] data) throws BlockStoreException {
		// Negative block numbers are refused, with the number passed as the message argument.
		if (block < 0) {
			throw new BlockStoreException(msgBadBlock, Long.valueOf(block));
		}
		// The data is cloned, so a caller reusing its buffer does not change a stored block;
		// writing the same number again replaces it.
		member.getBlocks().put(Long.valueOf(block), data.clone());
	}
}

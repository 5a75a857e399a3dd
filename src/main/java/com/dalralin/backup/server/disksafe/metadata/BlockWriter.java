package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;

/**
 * A device being added to a recovery point, until the recovery point finishes adding it.
 */
public class BlockWriter {
	private final RecoveryPointMembership member;
	private final RecoveryPointWriter writer;

	public BlockWriter(RecoveryPointMembership member) {
		this.member = member;
		this.writer = new RecoveryPointWriter(member);
	}

	public RecoveryPointMembership getMember() {
		return member;
	}

	public RecoveryPointWriter getRecoveryPointWriter() {
		return writer;
	}
}

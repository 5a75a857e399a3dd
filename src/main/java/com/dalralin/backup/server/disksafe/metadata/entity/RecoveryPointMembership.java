package com.dalralin.backup.server.disksafe.metadata.entity;

import java.util.Map;
import java.util.TreeMap;

/**
 * A device's part of a recovery point: the blocks that changed since the device's previous point.
 */
public class RecoveryPointMembership {

	public enum MemberState {
		ADDING, COMPLETE, INCOMPLETE
	}

	public enum BackupType {
		SEED, CHANGE_TRACKING, CHECKSUM
	}

	private final String uniqueID;
	private final BackupType backupType;
	private MemberState state = MemberState.ADDING;
	private long blockCount;
	private byte[] sessionKey;
	private final Map<Long, byte[]> blocks = new TreeMap<Long, byte[]>();

	public RecoveryPointMembership(String uniqueID, BackupType backupType) {
		this.uniqueID = uniqueID;
		this.backupType = backupType;
	}

	public String getUniqueID() {
		return uniqueID;
	}

	public BackupType getBackupType() {
		return backupType;
	}

	public MemberState getState() {
		return state;
	}

	public void setState(MemberState state) {
		this.state = state;
	}

	/**
	 * @return the number of blocks of the device at this point
	 */
	public long getBlockCount() {
		return blockCount;
	}

	public void setBlockCount(long blockCount) {
		this.blockCount = blockCount;
	}

	public byte[] getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(byte[] sessionKey) {
		this.sessionKey = sessionKey;
	}

	/**
	 * @return the blocks this membership holds, by block number
	 */
	public Map<Long, byte[]> getBlocks() {
		return blocks;
	}
}

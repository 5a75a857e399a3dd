package com.dalralin.backup.server.disksafe.metadata.entity;

import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPointReader;
import com.dalralin.backup.server.disksafe.metadata.BlockWriter;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeMetaData;
import com.dalralin.backup.server.om.entity.Agent;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import mazz.i18n.annotation.I18NMessage;

/**
 * A point in time of the devices of a disk safe; each device added to it is a membership.
 */
public class RecoveryPoint {

	public enum RecoveryPointState {
		BACKINGUP, AVAILABLE, LOCKED, DELETING, MERGED
	}

	@I18NMessage("Device {0} is not being added to recovery point #{1}")
	public static final String msgNotAdding = "recoverypoint.member.notadding";

	private final DiskSafeMetaData dsmd;
	private final Long id;
	private final Long createdOnTimestamp = Long.valueOf(System.currentTimeMillis());
	private final Agent.AgentOSType osType;
	private RecoveryPointState state = RecoveryPointState.BACKINGUP;
	private final List<RecoveryPointMembership> memberships = new ArrayList<RecoveryPointMembership>();

	public RecoveryPoint(DiskSafeMetaData dsmd, Long id, Agent.AgentOSType osType) {
		this.dsmd = dsmd;
		this.id = id;
		this.osType = osType;
	}

	public Long getId() {
		return id;
	}

	public Long getCreatedOnTimestamp() {
		return createdOnTimestamp;
	}

	public Agent.AgentOSType getOsType() {
		return osType;
	}

	public RecoveryPointState getState() {
		return state;
	}

	public void setState(RecoveryPointState state) {
		this.state = state;
	}

	public List<RecoveryPointMembership> getRecoveryPointMemberships() {
		return memberships;
	}

	public RecoveryPointMembership getMembership(String deviceID) {
		for (RecoveryPointMembership m : memberships) {
			if (m.getUniqueID().equals(deviceID)) {
				return m;
			}
		}
		return null;
	}

	/**
	 * @return true when no older recovery point holds a complete copy of the device
	 */
	public boolean wouldNewDeviceBeSeed(String deviceID) {
		return dsmd.findLastComplete(deviceID, id) == null;
	}

	public byte[] getLastSessionKey(String deviceID) {
		RecoveryPoint last = dsmd.findLastComplete(deviceID, id);
		return last == null ? null : last.getMembership(deviceID).getSessionKey();
	}

	public BlockWriter startAddMember(String deviceID, String deviceType, Device.ContentType contentType,
			Long deviceSize, String devicePath, String diskInfo, FileSystemProperties fsp,
			RecoveryPointMembership.BackupType backupType) throws BlockStoreException {
		RecoveryPointMembership m = new RecoveryPointMembership(deviceID, backupType);
		synchronized (dsmd) {
			memberships.remove(getMembership(deviceID));
			memberships.add(m);
		}
		return new BlockWriter(m);
	}

	/**
	 * @return a reader of the device as the newest older complete recovery point holds it, null when none does
	 */
	public RecoveryPointReader getLastRecoveryPointReader(String deviceID, Cipher cipher) throws BlockStoreException {
		final RecoveryPoint last = dsmd.findLastComplete(deviceID, id);
		if (last == null) {
			return null;
		}
		return dsmd.openReader(deviceID, last.getId());
	}

	public void finishAddNewMember(boolean completed, String deviceID, BlockWriter bw, byte[] sessionKey)
			throws BlockStoreException {
		if (!memberships.contains(bw.getMember())) {
			throw new BlockStoreException(msgNotAdding, deviceID, id);
		}
		bw.getMember().setSessionKey(sessionKey);
		bw.getMember().setState(completed ? RecoveryPointMembership.MemberState.COMPLETE
				: RecoveryPointMembership.MemberState.INCOMPLETE);
	}

	public void backupFinished() {
		if (state == RecoveryPointState.BACKINGUP) {
			state = RecoveryPointState.AVAILABLE;
		}
	}

	/** The stand-in metadata lives in memory; there is nothing to write. */
	public void save() {
	}

	/** The stand-in metadata lives in memory; there is nothing to release. */
	public void close() {
	}
}

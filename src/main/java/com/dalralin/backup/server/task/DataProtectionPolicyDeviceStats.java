/*
 * Progress of one device during one policy run. Every mutable field is read and written under the
 * object's lock, so worker threads can update the block count and state while other threads read
 * them. startedDevice and finishedDevice stamp wall-clock millis and move the state through
 * RUNNING to COMPLETE or FAILED.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;

import java.io.Serializable;

/**
 * What one run of a data protection policy did with one device.
 */
public class DataProtectionPolicyDeviceStats implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String deviceID;
	/**
	 * Null until a setter or startedDevice sets it.
	 */
	private DataProtectionPolicyDeviceState state;
	private RecoveryPointMembership.BackupType backupType;
	/**
	 * Both timestamps are null until the matching started or finished call.
	 */
	private Long startedOn;
	private Long finishedOn;
	private long blocksTransferred;

	public DataProtectionPolicyDeviceStats(String deviceID) {
		this.deviceID = deviceID;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public synchronized DataProtectionPolicyDeviceState getState() {
		return state;
	}

	public synchronized void setState(DataProtectionPolicyDeviceState state) {
		this.state = state;
	}

	public synchronized void setBackupType(RecoveryPointMembership.BackupType backupType) {
		this.backupType = backupType;
	}

	public synchronized void startedDevice() {
		startedOn = Long.valueOf(System.currentTimeMillis());
		state = DataProtectionPolicyDeviceState.RUNNING;
	}

	/**
	 * completed true gives COMPLETE, and false gives FAILED.
	 */
	public synchronized void finishedDevice(boolean completed) {
		finishedOn = Long.valueOf(System.currentTimeMillis());
		state = completed ? DataProtectionPolicyDeviceState.COMPLETE : DataProtectionPolicyDeviceState.FAILED;
	}

	/**
	 * Adds to the running total. AgentBackupWorker calls it once per copied block.
	 */
	public synchronized void addBlocksTransferred(long blocks) {
		blocksTransferred += blocks;
	}

	public synchronized long getBlocksTransferred() {
		return blocksTransferred;
	}
}

/*
 * Result record of one policy run: the run's context id, the recovery point it produced and
 * per-device stats keyed by device unique ID. All mutators are synchronized so device workers can
 * share one instance.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * What one run of a data protection policy did: its recovery point and the stats of each device.
 */
public class DataProtectionPolicyStats implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Read once from the context in the constructor, so a context that is still unsaved then
	 * leaves this null for good.
	 */
	private final Long contextID;
	private Long recoveryPointID;
	private Long createdOnTimestamp;
	private ArrayList<String> defaultPathsExcluded = new ArrayList<String>();
	/**
	 * Insertion-ordered, so devices keep the order in which they were first added.
	 */
	private final LinkedHashMap<String, DataProtectionPolicyDeviceStats> devices =
		new LinkedHashMap<String, DataProtectionPolicyDeviceStats>();

	public DataProtectionPolicyStats(TaskExecutionContext ctx) {
		this.contextID = ctx.getId();
	}

	/**
	 * @return the device's stats, made when the device has none yet
	 */
	public synchronized DataProtectionPolicyDeviceStats addDevice(Device device) {
		DataProtectionPolicyDeviceStats stats = devices.get(device.getUniqueID());
		if (stats == null) {
			stats = new DataProtectionPolicyDeviceStats(device.getUniqueID());
			devices.put(device.getUniqueID(), stats);
		}
		return stats;
	}

	public synchronized DataProtectionPolicyDeviceStats getStatsForDevice(String deviceID) {
		return devices.get(deviceID);
	}

	public synchronized void setRecoveryPointID(Long recoveryPointID) {
		this.recoveryPointID = recoveryPointID;
	}

	public synchronized void setCreatedOnTimestamp(Long createdOnTimestamp) {
		this.createdOnTimestamp = createdOnTimestamp;
	}

	/**
	 * Keeps the caller's list itself rather than a copy.
	 */
	public synchronized void setDefaultPathsExcluded(ArrayList<String> defaultPathsExcluded) {
		this.defaultPathsExcluded = defaultPathsExcluded;
	}
}

package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPointReader;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.om.entity.Agent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mazz.i18n.annotation.I18NMessage;

/**
 * STAND-IN: the disk safe metadata (devices, recovery points and their memberships) kept in memory, one
 * instance per disk safe path, in place of the encrypted, compressed, SQLite-backed disk safe whose SQL is hidden.
 * Nothing survives the process.
 */
public class DiskSafeMetaData {
	@I18NMessage("Recovery point #{0} does not exist")
	public static final String msgNoRecoveryPoint = "metadata.recoverypoint.missing";
	@I18NMessage("Recovery point #{0} is the newest and cannot be merged")
	public static final String msgNewest = "metadata.recoverypoint.newest";

	private static final Map<String, DiskSafeMetaData> safes = new HashMap<String, DiskSafeMetaData>();

	private final String path;
	private final List<Device> devices = new ArrayList<Device>();
	private final List<RecoveryPoint> recoveryPoints = new ArrayList<RecoveryPoint>();
	private boolean backupAllFoundDevices = true;
	private long nextId = 1;

	private DiskSafeMetaData(String path) {
		this.path = path;
	}

	public static synchronized DiskSafeMetaData getInstance(String path) {
		DiskSafeMetaData d = safes.get(path);
		if (d == null) {
			d = new DiskSafeMetaData(path);
			safes.put(path, d);
		}
		return d;
	}

	public static synchronized Collection<DiskSafeMetaData> getInstances() {
		return new ArrayList<DiskSafeMetaData>(safes.values());
	}

	public String getPath() {
		return path;
	}

	public EncryptionType getEncryptionType() {
		return EncryptionType.NONE;
	}

	public String getCompType() {
		return "NONE";
	}

	public int getCompLevel() {
		return 0;
	}

	public synchronized boolean getBackupAllFoundDevices() {
		return backupAllFoundDevices;
	}

	public synchronized void setBackupAllFoundDevices(boolean backupAllFoundDevices) {
		this.backupAllFoundDevices = backupAllFoundDevices;
	}

	public synchronized List<Device> getAllDevices() {
		return new ArrayList<Device>(devices);
	}

	/** Devices are never removed from the stand-in, so these are all of them. */
	public synchronized List<Device> getNonremovedDevices() {
		return new ArrayList<Device>(devices);
	}

	public synchronized boolean allSelectedDevicesDisabled() {
		for (Device d : devices) {
			if (d.isEnabled()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds a new device, or updates a known one with what was last seen of it, keeping its enabled flag.
	 */
	public synchronized void mergeDevice(Device device) {
		int i = devices.indexOf(device);
		if (i < 0) {
			devices.add(device);
		} else if (devices.get(i) != device) {
			devices.get(i).updateFrom(device);
		}
	}

	public synchronized RecoveryPoint newRecoveryPoint(Agent.AgentOSType osType) throws MetaDataException {
		RecoveryPoint rp = new RecoveryPoint(this, Long.valueOf(nextId++), osType);
		recoveryPoints.add(rp);
		return rp;
	}

	public synchronized List<RecoveryPoint> getNondeletedRecoveryPoints() {
		List<RecoveryPoint> out = new ArrayList<RecoveryPoint>();
		for (RecoveryPoint rp : recoveryPoints) {
			if (rp.getState() != RecoveryPoint.RecoveryPointState.MERGED) {
				out.add(rp);
			}
		}
		return out;
	}

	/**
	 * Deletes the recovery point when no device was completed into it.
	 *
	 * @return true when it was deleted
	 */
	public synchronized boolean cleanupRecoveryPoint(Long id, boolean onlyIfEmpty) throws MetaDataException {
		RecoveryPoint rp = find(id);
		if (onlyIfEmpty) {
			for (RecoveryPointMembership m : rp.getRecoveryPointMemberships()) {
				if (m.getState() == RecoveryPointMembership.MemberState.COMPLETE) {
					return false;
				}
			}
		}
		recoveryPoints.remove(rp);
		return true;
	}

	/**
	 * Merges a recovery point into the next newer one: each of its complete devices gives the newer point the
	 * blocks that point does not hold (or its whole membership when the newer point lacks the device or holds
	 * only an incomplete copy of it).
	 * The merged point is then gone from the list of recovery points.
	 */
	public synchronized void mergeRecoveryPoint(Long id) throws MetaDataException {
		RecoveryPoint rp = find(id);
		RecoveryPoint next = null;
		for (RecoveryPoint r : getNondeletedRecoveryPoints()) {
			if (r.getId().longValue() > id.longValue() && (next == null || r.getId().compareTo(next.getId()) < 0)) {
				next = r;
			}
		}
		if (next == null) {
			throw new MetaDataException(msgNewest, id);
		}
		for (RecoveryPointMembership m : rp.getRecoveryPointMemberships()) {
			if (m.getState() != RecoveryPointMembership.MemberState.COMPLETE) {
				continue;
			}
			RecoveryPointMembership newer = next.getMembership(m.getUniqueID());
			if (newer == null || newer.getState() != RecoveryPointMembership.MemberState.COMPLETE) {
				next.getRecoveryPointMemberships().remove(newer);
				next.getRecoveryPointMemberships().add(m);
			} else {
				for (Map.Entry<Long, byte[]> e : m.getBlocks().entrySet()) {
					if (e.getKey().longValue() < newer.getBlockCount() && !newer.getBlocks().containsKey(e.getKey())) {
						newer.getBlocks().put(e.getKey(), e.getValue());
					}
				}
			}
		}
		rp.setState(RecoveryPoint.RecoveryPointState.MERGED);
		recoveryPoints.remove(rp);
	}

	/**
	 * @return the newest recovery point older than the given id holding a complete copy of the device
	 */
	public synchronized RecoveryPoint findLastComplete(String deviceID, Long beforeId) {
		RecoveryPoint last = null;
		for (RecoveryPoint rp : recoveryPoints) {
			RecoveryPointMembership m = rp.getMembership(deviceID);
			if (rp.getId().longValue() < beforeId.longValue() && m != null
					&& m.getState() == RecoveryPointMembership.MemberState.COMPLETE
					&& (last == null || rp.getId().compareTo(last.getId()) > 0)) {
				last = rp;
			}
		}
		return last;
	}

	/**
	 * @return a reader of the device as it was at the recovery point: each block from the newest complete
	 *         membership at or before it that holds the block
	 */
	public RecoveryPointReader openReader(final String deviceID, final Long id) {
		return new RecoveryPointReader() {
			@Override
			public byte[] readBlock(long block) throws BlockStoreException {
				synchronized (DiskSafeMetaData.this) {
					RecoveryPoint at = findLastComplete(deviceID, Long.valueOf(id.longValue() + 1));
					if (at == null || block >= at.getMembership(deviceID).getBlockCount()) {
						return null;
					}
					for (RecoveryPoint rp = at; rp != null; rp = findLastComplete(deviceID, rp.getId())) {
						byte[] data = rp.getMembership(deviceID).getBlocks().get(Long.valueOf(block));
						if (data != null) {
							return data;
						}
					}
					return null;
				}
			}

			@Override
			public void close() {
			}
		};
	}

	/**
	 * @return {number of blocks, bytes of blocks} the recovery points hold
	 */
	public synchronized long[] getBlockTotals() {
		long count = 0;
		long bytes = 0;
		for (RecoveryPoint rp : recoveryPoints) {
			for (RecoveryPointMembership m : rp.getRecoveryPointMemberships()) {
				for (byte[] b : m.getBlocks().values()) {
					count++;
					bytes += b.length;
				}
			}
		}
		return new long[] { count, bytes };
	}

	private RecoveryPoint find(Long id) throws MetaDataException {
		for (RecoveryPoint rp : recoveryPoints) {
			if (rp.getId().equals(id)) {
				return rp;
			}
		}
		throw new MetaDataException(msgNoRecoveryPoint, id);
	}
}

/*
 * Mutable holder for everything needed to back up one device. It is filled through setters and
 * read by the workers, and it is not synchronized, so one thread should fill it before it is
 * handed on. Reference values such as lastSessionKey and exclusions are stored as passed, not
 * copied.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.FileSystemProperties;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.backup.server.om.entity.DiskSafePointer;

import java.util.List;

/**
 * What to back up of one device, and how: the policy's settings, the disk safe and what is known of the device.
 */
public class AgentBackupSpec {
	/**
	 * Disk safe fields that are set only through setters.
	 */
	private DiskSafePointer diskSafePointer;
	private String diskSafePath;
	/**
	 * compressionLevel is a primitive, so it reads 0 until it is set.
	 */
	private int compressionLevel;
	private String compressionType;
	private EncryptionType encryptionType;
	private Long recoveryPointID;
	/**
	 * Primitive, so false until set.
	 */
	private boolean seed;
	/**
	 * Stored by reference, so later changes to the caller's array show here.
	 */
	private byte[] lastSessionKey;
	private boolean encryptNet;
	/**
	 * These three policy flags may be null. AgentBackupRequestWorker treats a null forceMD5 as
	 * false.
	 */
	private Boolean forceMD5;
	private Boolean skipAllVSSWriters;
	private Boolean excludeKnownDiskSafes;
	/**
	 * The caller's list itself, not a copy.
	 */
	private List<FileExclusion> exclusions;
	/**
	 * The device id that AgentBackupRequestWorker puts in its request and that AgentBackupWorker
	 * uses to fetch checksums and blocks.
	 */
	private String deviceID;
	/**
	 * These last* fields, like lastFileSystemProperties, are kept as given and may be null until
	 * set.
	 */
	private String lastDevicePath;
	private Long lastDeviceSize;
	private String deviceType;
	/**
	 * Content type of the device, taken from Device.ContentType.
	 */
	private Device.ContentType contentType;
	private String lastDiskInfo;
	private FileSystemProperties lastFileSystemProperties;
	/**
	 * Backup type recorded for this device's recovery point membership.
	 */
	private RecoveryPointMembership.BackupType backupType;

	public void setDiskSafePointer(DiskSafePointer diskSafePointer) {
		this.diskSafePointer = diskSafePointer;
	}

	public void setDiskSafePath(String diskSafePath) {
		this.diskSafePath = diskSafePath;
	}

	public void setCompressionLevel(int compressionLevel) {
		this.compressionLevel = compressionLevel;
	}

	public void setCompressionType(String compressionType) {
		this.compressionType = compressionType;
	}

	public void setEncryptionType(EncryptionType encryptionType) {
		this.encryptionType = encryptionType;
	}

	public void setRecoveryPointID(Long recoveryPointID) {
		this.recoveryPointID = recoveryPointID;
	}

	public void setSeed(boolean seed) {
		this.seed = seed;
	}

	public boolean getSeed() {
		return seed;
	}

	public void setLastSessionKey(byte[] lastSessionKey) {
		this.lastSessionKey = lastSessionKey;
	}

	public void setEncryptNet(boolean encryptNet) {
		this.encryptNet = encryptNet;
	}

	public void setForceMD5(Boolean forceMD5) {
		this.forceMD5 = forceMD5;
	}

	public Boolean getForceMD5() {
		return forceMD5;
	}

	public void setSkipAllVSSWriters(Boolean skipAllVSSWriters) {
		this.skipAllVSSWriters = skipAllVSSWriters;
	}

	public void setExcludeKnownDiskSafes(Boolean excludeKnownDiskSafes) {
		this.excludeKnownDiskSafes = excludeKnownDiskSafes;
	}

	public void setExclusions(List<FileExclusion> exclusions) {
		this.exclusions = exclusions;
	}

	public List<FileExclusion> getExclusions() {
		return exclusions;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setLastDevicePath(String lastDevicePath) {
		this.lastDevicePath = lastDevicePath;
	}

	public String getLastDevicePath() {
		return lastDevicePath;
	}

	public void setLastDeviceSize(Long lastDeviceSize) {
		this.lastDeviceSize = lastDeviceSize;
	}

	public Long getLastDeviceSize() {
		return lastDeviceSize;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setContentType(Device.ContentType contentType) {
		this.contentType = contentType;
	}

	public Device.ContentType getContentType() {
		return contentType;
	}

	public void setLastDiskInfo(String lastDiskInfo) {
		this.lastDiskInfo = lastDiskInfo;
	}

	public String getLastDiskInfo() {
		return lastDiskInfo;
	}

	public void setLastFileSystemProperties(FileSystemProperties lastFileSystemProperties) {
		this.lastFileSystemProperties = lastFileSystemProperties;
	}

	public FileSystemProperties getLastFileSystemProperties() {
		return lastFileSystemProperties;
	}

	public void setBackupType(RecoveryPointMembership.BackupType backupType) {
		this.backupType = backupType;
	}

	public RecoveryPointMembership.BackupType getBackupType() {
		return backupType;
	}
}

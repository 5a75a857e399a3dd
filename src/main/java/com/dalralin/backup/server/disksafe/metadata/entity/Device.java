/*
 * Holds what the disk safe last saw of one agent device (path, size, type, content kind, disk info
 * and file system properties), plus an enabled flag and a state string that are set separately.
 * Identity rests only on the unique id, because equals and hashCode compare nothing else. A lookup
 * such as indexOf therefore finds the kept device from a freshly reported copy, and updateFrom
 * then copies the reported fields onto it.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import java.io.Serializable;

/**
 * A device of an agent as the disk safe knows it; devices are the same when their unique ids are.
 */
public class Device implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum ContentType {
		FILE_SYSTEM, PARTITION_TABLE, UNKNOWN
	}

	private final String uniqueID;
	private String lastDevicePath;
	private Long lastDeviceSize;
	private String deviceType;
	private ContentType contentType;
	private String lastDiskInfo;
	private FileSystemProperties lastFileSystemProperties;
	/**
	 * New devices start enabled; updateFrom never touches this flag, so the setting survives later
	 * reports of the same device.
	 */
	private boolean enabled = true;
	private String state;

	public Device(String uniqueID, String lastDevicePath, Long lastDeviceSize, String deviceType,
			ContentType contentType, FileSystemProperties lastFileSystemProperties) {
		this.uniqueID = uniqueID;
		this.lastDevicePath = lastDevicePath;
		this.lastDeviceSize = lastDeviceSize;
		this.deviceType = deviceType;
		this.contentType = contentType;
		this.lastFileSystemProperties = lastFileSystemProperties;
	}

	/**
	 * Takes what was last seen of the other device, keeping this one's enabled flag and state.
	 */
	public void updateFrom(Device other) {
		// Every reported field is copied as it is, so a null in the other device, such as a null
		// device type, clears the kept value.
		lastDevicePath = other.lastDevicePath;
		lastDeviceSize = other.lastDeviceSize;
		deviceType = other.deviceType;
		contentType = other.contentType;
		lastDiskInfo = other.lastDiskInfo;
		lastFileSystemProperties = other.lastFileSystemProperties;
	}

	public String getUniqueID() {
		return uniqueID;
	}

	public String getLastDevicePath() {
		return lastDevicePath;
	}

	public Long getLastDeviceSize() {
		return lastDeviceSize;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public ContentType getContentType() {
		return contentType;
	}

	public String getLastDiskInfo() {
		return lastDiskInfo;
	}

	public FileSystemProperties getLastFileSystemProperties() {
		return lastFileSystemProperties;
	}

	public boolean isFileSystemContentType() {
		return contentType == ContentType.FILE_SYSTEM;
	}

	public boolean isPartitionTableContentType() {
		return contentType == ContentType.PARTITION_TABLE;
	}

	public boolean isMounted() {
		// A device counts as mounted only when it has file system properties whose first mount
		// point is non-null; an empty mount list gives false.
		return lastFileSystemProperties != null && lastFileSystemProperties.getPrimaryMountPoint() != null;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	@Override
	public boolean equals(Object o) {
		// A null or non-Device argument gives false; uniqueID must be non-null, since both equals
		// and hashCode call methods on it.
		return o instanceof Device && uniqueID.equals(((Device) o).uniqueID);
	}

	@Override
	public int hashCode() {
		return uniqueID.hashCode();
	}
}

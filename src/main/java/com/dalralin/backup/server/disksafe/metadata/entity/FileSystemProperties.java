package com.dalralin.backup.server.disksafe.metadata.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What was last seen of a device's file system: its mount points and block counts.
 */
public class FileSystemProperties implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<String> mountPoints = new ArrayList<String>();
	private long numberOfBlocks;
	private long allocatedBlocks;

	public FileSystemProperties(List<String> mountPoints) {
		this.mountPoints.addAll(mountPoints);
	}

	public List<String> getMountPointsList() {
		return mountPoints;
	}

	/**
	 * @return the first mount point, null when the file system is not mounted
	 */
	public String getPrimaryMountPoint() {
		return mountPoints.isEmpty() ? null : mountPoints.get(0);
	}

	public void setNumberOfBlocks(long numberOfBlocks) {
		this.numberOfBlocks = numberOfBlocks;
	}

	public void setAllocatedBlocks(long allocatedBlocks) {
		this.allocatedBlocks = allocatedBlocks;
	}
}

/*
 * Holds the devices an agent reports. Each device has a unique id, a path, a size, whether it
 * holds a file system, and where it is mounted. A device list wraps them in a list that can be
 * changed.
 */
package com.dalralin.backup.server.net;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices an agent reports.
 */
public class DeviceProto {

	public static class Device {
		private final String uniqueId;
		private final String path;
		private final long size;
		private final boolean fileSystem;
		private final String mountPoint;

		/**
		 * @param mountPoint where the device's file system is mounted, null when it is not mounted
		 */
		public Device(String uniqueId, String path, long size, boolean fileSystem, String mountPoint) {
			this.uniqueId = uniqueId;
			this.path = path;
			this.size = size;
			this.fileSystem = fileSystem;
			this.mountPoint = mountPoint;
		}

		public String getUniqueId() {
			return uniqueId;
		}

		public String getPath() {
			return path;
		}

		public long getSize() {
			return size;
		}

		public boolean getFileSystem() {
			return fileSystem;
		}

		public String getMountPoint() {
			return mountPoint;
		}
	}

	public static class DeviceList {
		/**
		 * The list starts empty and getDevicesList returns it directly, so devices are added by
		 * calling add on the returned list.
		 */
		private final List<Device> devices = new ArrayList<Device>();

		public List<Device> getDevicesList() {
			return devices;
		}
	}
}

/*
 * Counts the users of each open disk safe by path and hands out the shared DiskSafeMetaData
 * instance for a pointer's full path. Each openDiskSafe is matched by a returnDiskSafe, which
 * lowers the count. The counting methods are static synchronized, so they share one lock. The
 * class also finds an agent's disk safe pointers and turns reported device lists and OS flags into
 * server entities.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.disksafe.metadata.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.FileSystemProperties;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.DeviceProto;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Opens and returns disk safes, finds the disk safes of an agent and converts what agents report.
 */
public class DiskSafeFacade {
	/** open disk safes by path, with the number of users of each */
	private static final Map<String, Integer> open = new HashMap<String, Integer>();

	private DiskSafeFacade() {
	}

	public static synchronized DiskSafeMetaData openDiskSafe(DiskSafePointer pointer) {
		String path = pointer.getFullDiskSafePath();
		Integer users = open.get(path);
		open.put(path, Integer.valueOf(users == null ? 1 : users.intValue() + 1));
		return DiskSafeMetaData.getInstance(path);
	}

	public static synchronized void returnDiskSafe(DiskSafeMetaData dsmd) {
		Integer users = open.get(dsmd.getPath());
		// A path that was never opened, or that has one user left, is removed rather than set to
		// zero; the DiskSafeMetaData instance itself stays registered under its path.
		if (users == null || users.intValue() <= 1) {
			open.remove(dsmd.getPath());
		} else {
			open.put(dsmd.getPath(), Integer.valueOf(users.intValue() - 1));
		}
	}

	/**
	 * Closes every open disk safe.
	 */
	public static synchronized void closeAllDiskSafes() {
		open.clear();
	}

	public static List<DiskSafePointer> getDiskSafePointers(Agent agent) {
		return EntityManagerFacade.findByQueryParameter(DiskSafePointer.class,
				new QueryParameter("agent", "agent", agent, QueryComparisonOperator.EQUAL));
	}

	public static List<Device> convertDeviceList(DeviceProto.DeviceList deviceList) {
		if (deviceList == null) {
			return new ArrayList<Device>();
		}
		List<Device> devices = new ArrayList<Device>();
		for (DeviceProto.Device d : deviceList.getDevicesList()) {
			// A reported mount point becomes a one-entry list and a null one becomes an empty
			// list, which makes Device.isMounted false.
			List<String> mounts = d.getMountPoint() == null ? Collections.<String>emptyList()
					: Collections.singletonList(d.getMountPoint());
			// The device type is left null, and only file system devices get FILE_SYSTEM; all
			// others become UNKNOWN, never PARTITION_TABLE.
			devices.add(new Device(d.getUniqueId(), d.getPath(), Long.valueOf(d.getSize()), null,
					d.getFileSystem() ? Device.ContentType.FILE_SYSTEM : Device.ContentType.UNKNOWN,
					new FileSystemProperties(mounts)));
		}
		return devices;
	}

	public static Agent.AgentOSType convertOSType(CommonProto.SystemVersionInfo.OsFlags osFlags) {
		// Any flag other than Windows, including null, maps to LINUX.
		return osFlags == CommonProto.SystemVersionInfo.OsFlags.Windows ? Agent.AgentOSType.WINDOWS
				: Agent.AgentOSType.LINUX;
	}
}

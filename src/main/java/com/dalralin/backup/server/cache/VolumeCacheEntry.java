/*
 * Holds the usage of one volume. It records the byte size of the files under the volume's
 * canonical path, and the block count and block bytes summed over each DiskSafeMetaData instance
 * whose path lies under that root. update computes all three figures and stores them together
 * under the entry's monitor, so the synchronized getters never mix old and new figures. All three
 * are zero until the first successful update.
 */
package com.dalralin.backup.server.cache;

import com.dalralin.backup.server.disksafe.metadata.DiskSafeMetaData;
import com.dalralin.backup.server.om.entity.Volume;

import java.io.File;
import java.io.IOException;

import mazz.i18n.annotation.I18NMessage;

/**
 * The usage of a volume: bytes of the files under it, and the blocks (count and bytes) its disk safes hold.
 */
public class VolumeCacheEntry implements CacheEntry<Volume> {
	@I18NMessage("Could not read the usage of volume {0}")
	public static final String msgReadFailed = "volume.read.failed";

	private final Volume volume;
	private Long onDiskSize = Long.valueOf(0);
	private Long totalDeltaSize = Long.valueOf(0);
	private Long totalDeltaCount = Long.valueOf(0);

	public VolumeCacheEntry(Volume volume) {
		this.volume = volume;
	}

	@Override
	public void update() throws CacheUpdateException {
		File root;
		try {
			root = new File(volume.getPath()).getCanonicalFile();
		} catch (IOException e) {
			throw new CacheUpdateException(e, msgReadFailed, volume.getName());
		}
		long count = 0;
		long bytes = 0;
		for (DiskSafeMetaData dsmd : DiskSafeMetaData.getInstances()) {
			// Appending the separator keeps a root of /data/vol1 from matching a safe at
			// /data/vol10. A safe at the root path itself does not match.
			if (dsmd.getPath().startsWith(root.getPath() + File.separator)) {
				// Element 0 holds the block count and element 1 holds the block bytes.
				long[] totals = dsmd.getBlockTotals();
				count += totals[0];
				bytes += totals[1];
			}
		}
		synchronized (this) {
			// sizeOf walks the tree while the monitor is held, so the getters wait until the walk
			// ends.
			onDiskSize = Long.valueOf(sizeOf(root));
			totalDeltaCount = Long.valueOf(count);
			totalDeltaSize = Long.valueOf(bytes);
		}
	}

	/**
	 * Recursively sums the file lengths. A path that does not exist or a directory that cannot be
	 * listed gives null from listFiles and so adds 0.
	 */
	private static long sizeOf(File f) {
		if (f.isFile()) {
			return f.length();
		}
		long size = 0;
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				size += sizeOf(c);
			}
		}
		return size;
	}

	public synchronized Long getOnDiskSize() {
		return onDiskSize;
	}

	public synchronized Long getTotalDeltaSize() {
		return totalDeltaSize;
	}

	public synchronized Long getTotalDeltaCount() {
		return totalDeltaCount;
	}
}

/*
 * A singleton cache of volume usage built on BaseCache and keyed by Volume. getNewCacheEntry reads
 * each new entry at once so it has figures from the start. update reads every entry present again.
 * A CacheUpdateException is logged as a warning under the volume's name rather than thrown.
 */
package com.dalralin.backup.server.cache;

import com.dalralin.backup.server.om.entity.Volume;

import java.util.ArrayList;
import java.util.List;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * The usage of volumes, one entry per volume, read when the entry is made and again by the update thread.
 */
public class VolumeCache extends BaseCache<Volume> {
	@I18NMessage("Could not update the usage of volume {0}")
	public static final String msgUpdateFailed = "volume.update.failed";

	private static final Logger log = LoggerFactory.getLogger(VolumeCache.class);
	private static final VolumeCache instance = new VolumeCache();

	private VolumeCache() {
	}

	public static VolumeCache getInstance() {
		return instance;
	}

	@Override
	public void update() {
		List<Volume> volumes;
		// The keys are copied while cacheMap's lock is held, so the slow per-volume reads, which
		// walk the file tree, run without that lock.
		synchronized (cacheMap) {
			volumes = new ArrayList<Volume>(cacheMap.keySet());
		}
		for (Volume volume : volumes) {
			try {
				updateCacheEntry(volume);
			} catch (CacheUpdateException e) {
				log.warn(e, msgUpdateFailed, volume.getName());
			}
		}
	}

	@Override
	protected CacheEntry<Volume> getNewCacheEntry(Volume volume) {
		VolumeCacheEntry entry = new VolumeCacheEntry(volume);
		try {
			// If the first read fails, the entry keeps its zero totals and is still returned.
			entry.update();
		} catch (CacheUpdateException e) {
			log.warn(e, msgUpdateFailed, volume.getName());
		}
		return entry;
	}
}

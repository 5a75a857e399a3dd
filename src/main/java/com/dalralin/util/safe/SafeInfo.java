/*
 * A read-only view of a safe: its id, UUID, size, state flags and feature lookup by numeric id.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.util.CDP3Feature;

public interface SafeInfo {

	boolean isEnabled();
	
	CDP3Feature getFeature(long featureId);
	long getId();
	UUID getUuid();
	long getSize();
	boolean isActive();
	boolean isLocked();
	boolean isReadOnly();
}

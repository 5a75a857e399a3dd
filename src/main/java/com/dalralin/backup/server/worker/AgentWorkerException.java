package com.dalralin.backup.server.worker;

import com.dalralin.util.LocalizedException;

/**
 * A failure of a worker talking to an agent or the disk safe; the cause is kept.
 */
public class AgentWorkerException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public AgentWorkerException(String key, Object... args) {
		super(key, args);
	}

	public AgentWorkerException(Throwable cause, String key, Object... args) {
		super(cause, key, args);
	}
}

/*
 * Holds the two messages of a backup exchange in objects with final fields. The request names one
 * device by its id, a mode and whether MD5s are forced. The answer gives the device's total and
 * allocated block counts, whether MD5s are needed and a session key.
 */
package com.dalralin.backup.server.net;

/**
 * The backup conversation with an agent: a request for one device and the agent's answer.
 */
public class BackupProto {

	public static class BackupRequest {
		public enum BackupMode {
			/**
			 * This is the only constant, so every request carries this mode.
			 */
			AllBlocks
		}

		private final String deviceId;
		private final BackupMode mode;
		private final boolean forceMd5;

		public BackupRequest(String deviceId, BackupMode mode, boolean forceMd5) {
			this.deviceId = deviceId;
			this.mode = mode;
			this.forceMd5 = forceMd5;
		}

		public String getDeviceId() {
			return deviceId;
		}

		public BackupMode getMode() {
			return mode;
		}

		public boolean getForceMd5() {
			return forceMd5;
		}
	}

	public static class BackupResponse {
		private final long numBlocks;
		private final long allocatedBlocks;
		private final boolean needMd5s;
		private final byte[] sessionKey;

		public BackupResponse(long numBlocks, long allocatedBlocks, boolean needMd5s, byte[] sessionKey) {
			this.numBlocks = numBlocks;
			this.allocatedBlocks = allocatedBlocks;
			this.needMd5s = needMd5s;
			// The array is kept as passed, so later changes by the caller show through
			// getSessionKey.
			this.sessionKey = sessionKey;
		}

		public long getNumBlocks() {
			return numBlocks;
		}

		public long getAllocatedBlocks() {
			return allocatedBlocks;
		}

		public boolean getNeedMd5s() {
			return needMd5s;
		}

		public byte[] getSessionKey() {
			return sessionKey;
		}
	}
}

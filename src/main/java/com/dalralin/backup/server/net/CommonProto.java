/*
 * Holds the system version message, which reports through a single flag whether an agent's machine
 * runs Windows or Linux.
 */
package com.dalralin.backup.server.net;

/**
 * Messages every agent conversation uses.
 */
public class CommonProto {

	public static class SystemVersionInfo {
		public enum OsFlags {
			Windows, Linux
		}

		private final OsFlags osFlags;

		public SystemVersionInfo(OsFlags osFlags) {
			this.osFlags = osFlags;
		}

		public OsFlags getOsFlags() {
			return osFlags;
		}
	}
}

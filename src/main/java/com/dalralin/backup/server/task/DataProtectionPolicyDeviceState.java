package com.dalralin.backup.server.task;

/**
 * Where a device stands in one run of a data protection policy.
 */
public enum DataProtectionPolicyDeviceState {
	TODO, RUNNING, COMPLETE, FAILED, ERROR, NOT_MOUNTED, DISABLED_IN_DISK_SAFE, EXPECTED_AND_NOT_FOUND
}

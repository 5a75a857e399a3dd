/*
 * Policy settings stored with a task instance. The three Boolean flags default to FALSE rather
 * than null, and both exclusion lists start empty, so readers need no null checks on them.
 * recoveryPointLimit is taken as given and may be null.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.facade.FileExclusion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings of a data protection policy, kept in its task instance's data.
 */
public class DataProtectionPolicySpec implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer recoveryPointLimit;
	private Boolean excludeKnownDiskSafes = Boolean.FALSE;
	private Boolean forceMD5 = Boolean.FALSE;
	private Boolean skipAllVSSWriters = Boolean.FALSE;
	private ArrayList<FileExclusion> fileAndFolderExcludes = new ArrayList<FileExclusion>();
	private ArrayList<FileExclusion> advancedExcludes = new ArrayList<FileExclusion>();

	public DataProtectionPolicySpec(Integer recoveryPointLimit) {
		this.recoveryPointLimit = recoveryPointLimit;
	}

	public Integer getRecoveryPointLimit() {
		return recoveryPointLimit;
	}

	public Boolean getExcludeKnownDiskSafes() {
		return excludeKnownDiskSafes;
	}

	public Boolean getForceMD5() {
		return forceMD5;
	}

	public Boolean getSkipAllVSSWriters() {
		return skipAllVSSWriters;
	}

	/**
	 * Returns the live list, not a copy, so changes made by callers change the spec and go with it
	 * when it is serialized.
	 */
	public List<FileExclusion> getFileAndFolderExcludes() {
		return fileAndFolderExcludes;
	}

	public List<FileExclusion> getAdvancedExcludes() {
		return advancedExcludes;
	}
}

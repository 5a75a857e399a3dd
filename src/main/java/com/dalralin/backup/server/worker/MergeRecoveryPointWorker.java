/*
 * Asks the disk safe metadata to merge one recovery point, given by id, and records the result as
 * a MergedRecoveryPoint. State goes NEW, then RUNNING, then SUCCESS or FAILED, and the result
 * stays null unless the merge succeeds.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.disksafe.metadata.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.om.entity.MergedRecoveryPoint;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;

import mazz.i18n.annotation.I18NMessage;

/**
 * Merges one recovery point of a disk safe into the next newer one.
 */
public class MergeRecoveryPointWorker implements IAgentWorker {
	@I18NMessage("Could not merge recovery point #{0}")
	public static final String msgMergeFailed = "worker.merge.failed";

	private final DiskSafeMetaData dsmd;
	private final Long id;
	private MergedRecoveryPoint merged;
	private WorkerState state = WorkerState.NEW;

	public MergeRecoveryPointWorker(TaskExecutionContext ctx, DiskSafeMetaData dsmd, Long id) {
		this.dsmd = dsmd;
		this.id = id;
	}

	@Override
	public void run() throws AgentWorkerException {
		state = WorkerState.RUNNING;
		try {
			// The result is built only after the merge returns, so a MetaDataException leaves
			// merged null.
			dsmd.mergeRecoveryPoint(id);
			merged = new MergedRecoveryPoint(id);
			state = WorkerState.SUCCESS;
		} catch (MetaDataException e) {
			state = WorkerState.FAILED;
			throw new AgentWorkerException(e, msgMergeFailed, id);
		}
	}

	public MergedRecoveryPoint getMergedRecoveryPoint() {
		return merged;
	}

	@Override
	public WorkerState getWorkerState() {
		return state;
	}
}

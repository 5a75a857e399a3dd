/*
 * Sends one backup request for a device to the agent and keeps the agent's response. run sends the
 * request; the getters then read the session key, block counts and MD5 need from that response.
 * State goes NEW, then RUNNING, then SUCCESS or FAILED.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.agent.AgentConnection;
import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;

import java.io.IOException;
import java.util.ArrayList;

import mazz.i18n.annotation.I18NMessage;

/**
 * Asks the agent to start backing up one device and keeps its answer.
 */
public class AgentBackupRequestWorker implements IAgentWorker {
	@I18NMessage("The agent refused the backup of device {0}")
	public static final String msgRequestFailed = "worker.request.failed";

	private final AgentConnection channel;
	private final BackupProto.BackupRequest.BackupMode mode;
	private final AgentBackupSpec spec;
	private BackupProto.BackupResponse response;
	private WorkerState state = WorkerState.NEW;

	public AgentBackupRequestWorker(TaskExecutionContext ctx, AgentConnection channel,
			BackupProto.BackupRequest.BackupMode mode, AgentBackupSpec spec, DataProtectionPolicyDeviceStats stats) {
		this.channel = channel;
		this.mode = mode;
		this.spec = spec;
	}

	@Override
	public void run() throws AgentWorkerException {
		// forceMD5 is sent as true only when the spec holds Boolean.TRUE, so a null flag counts as
		// false.
		state = WorkerState.RUNNING;
		try {
			response = channel.requestBackup(new BackupProto.BackupRequest(spec.getDeviceID(), mode,
					Boolean.TRUE.equals(spec.getForceMD5())));
			state = WorkerState.SUCCESS;
		} catch (IOException e) {
			state = WorkerState.FAILED;
			throw new AgentWorkerException(e, msgRequestFailed, spec.getDeviceID());
		}
	}

	/** The agent stand-in excludes no default paths. */
	public ArrayList<String> getDefaultPathsExcluded() {
		return new ArrayList<String>();
	}

	/**
	 * response is set only when run succeeds. Before that, and after a failed run, these getters
	 * find it null.
	 */
	public byte[] getNewSessionKey() {
		return response.getSessionKey();
	}

	public long getFileSystemNumBlocks() {
		return response.getNumBlocks();
	}

	public long getFileSystemNumAllocatedBlocks() {
		return response.getAllocatedBlocks();
	}

	public boolean getNeedMd5s() {
		return response.getNeedMd5s();
	}

	@Override
	public WorkerState getWorkerState() {
		return state;
	}
}

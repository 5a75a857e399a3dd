package com.dalralin.backup.server.worker;

/**
 * One unit of work with an agent or a disk safe.
 */
public interface IAgentWorker {

	enum WorkerState {
		NEW, RUNNING, SUCCESS, FAILED
	}

	void run() throws AgentWorkerException, InterruptedException;

	WorkerState getWorkerState();
}

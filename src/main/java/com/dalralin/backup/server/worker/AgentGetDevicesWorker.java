/*
 * Fetches the agent's device list once. run sets RUNNING, stores the list and sets SUCCESS, or
 * sets FAILED and throws on an IOException. getDevices stays null until run succeeds.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.agent.AgentConnection;
import com.dalralin.backup.server.net.DeviceProto;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;

import java.io.IOException;

import mazz.i18n.annotation.I18NMessage;

/**
 * Asks the agent for its devices.
 */
public class AgentGetDevicesWorker implements IAgentWorker {
	@I18NMessage("Could not get the device list from the agent")
	public static final String msgDevicesFailed = "worker.devices.failed";

	private final AgentConnection channel;
	private DeviceProto.DeviceList devices;
	private WorkerState state = WorkerState.NEW;

	public AgentGetDevicesWorker(TaskExecutionContext ctx, AgentConnection channel) {
		this.channel = channel;
	}

	/**
	 * The state moves to FAILED before the exception is thrown, so callers see it either way.
	 */
	@Override
	public void run() throws AgentWorkerException {
		state = WorkerState.RUNNING;
		try {
			devices = channel.getDevices();
			state = WorkerState.SUCCESS;
		} catch (IOException e) {
			state = WorkerState.FAILED;
			throw new AgentWorkerException(e, msgDevicesFailed);
		}
	}

	public DeviceProto.DeviceList getDevices() {
		return devices;
	}

	@Override
	public WorkerState getWorkerState() {
		return state;
	}
}

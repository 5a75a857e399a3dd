/*
 * Base for tasks that act on the disk safe of their task instance through one execution context.
 * setUp copies the agent, task instance and disk safe pointer out of the context; openDiskSafe and
 * connectAndAuthenticate depend on those fields, so setUp must run first. Each open or connect is
 * paired with returnDiskSafe or closeConnection, which null the field so a second call does
 * nothing. Alerts go onto the context and are logged at their severity, and
 * saveTaskExecutionContext writes the context, alerts included, to the database. runningStatus
 * keeps the last status message text for callers to read.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.agent.AgentConnection;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeMetaData;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.TaskAlert;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.util.LocalizedException;

import java.io.IOException;
import java.io.Serializable;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.Msg;
import mazz.i18n.annotation.I18NMessage;

/**
 * A task that works on the disk safe of its task instance: it raises alerts on its execution context, saves
 * that context, opens the disk safe and talks to the agent.
 */
public abstract class BaseDiskSafeTask implements Serializable {
	private static final long serialVersionUID = 1L;

	@I18NMessage("Could not connect to the agent on {0}")
	public static final String msgConnectFailed = "task.agent.connect.failed";
	@I18NMessage("Could not save the task execution context")
	public static final String msgSaveFailed = "task.context.save.failed";

	private static final Logger log = LoggerFactory.getLogger(BaseDiskSafeTask.class);

	/**
	 * Shared with every alert and save; it is set once in the constructor.
	 */
	protected TaskExecutionContext ctx_;
	protected Agent agent;
	protected TaskInstance diskSafeTaskInstance;
	protected DiskSafePointer diskSafePointer;
	/**
	 * Transient, like channel: neither is serialized with the task, so both are null after
	 * deserialization until they are opened again.
	 */
	protected transient DiskSafeMetaData dsmd;
	protected transient AgentConnection channel;
	protected CommonProto.SystemVersionInfo.OsFlags osFlags;
	private String runningStatus;

	public BaseDiskSafeTask(TaskExecutionContext context) {
		this.ctx_ = context;
	}

	public abstract boolean scheduleable();

	public abstract void run() throws InterruptedException;

	/**
	 * Takes the agent, the task instance and its disk safe from the execution context.
	 */
	protected void setUp() {
		agent = ctx_.getAgent();
		diskSafeTaskInstance = ctx_.getTaskInstance();
		diskSafePointer = diskSafeTaskInstance.getDiskSafePointer();
	}

	public TaskExecutionContext getTaskExecutionContext() {
		return ctx_;
	}

	public String getRunningStatus() {
		return runningStatus;
	}

	/**
	 * An id of null means the context was never stored, so it is persisted; otherwise it is
	 * merged. A PersistenceException is only logged, so the task keeps running with an unsaved
	 * context.
	 */
	protected void saveTaskExecutionContext() {
		try {
			if (ctx_.getId() == null) {
				EntityManagerFacade.persist(ctx_);
			} else {
				EntityManagerFacade.merge(ctx_);
			}
		} catch (PersistenceException e) {
			log.error(e, msgSaveFailed);
		}
	}

	/**
	 * isInterrupted leaves the thread's interrupt flag set, so later checks see the interrupt as
	 * well.
	 */
	protected void checkInterrupt() throws InterruptedException {
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException();
		}
	}

	/**
	 * Returns false when the facade gives no metadata, and dsmd is then null. Every true result
	 * needs a later returnDiskSafe.
	 */
	protected boolean openDiskSafe() {
		dsmd = DiskSafeFacade.openDiskSafe(diskSafePointer);
		return dsmd != null;
	}

	protected void returnDiskSafe() {
		if (dsmd != null) {
			DiskSafeFacade.returnDiskSafe(dsmd);
			dsmd = null;
		}
	}

	/**
	 * Uses agent, so setUp must have run. Only IOException is caught: it raises an error alert
	 * whose alert key and message key are both msgConnectFailed, with the host as the argument,
	 * and then returns false. On success osFlags holds the agent's OS flags.
	 */
	protected boolean connectAndAuthenticate() {
		try {
			channel = AgentConnection.connect(agent.getHost());
			osFlags = channel.getSystemVersionInfo().getOsFlags();
			return true;
		} catch (IOException e) {
			alertErrorWithException(e, msgConnectFailed, msgConnectFailed, agent.getHost());
			return false;
		}
	}

	protected void closeConnection() {
		if (channel != null) {
			channel.close();
			channel = null;
		}
	}

	protected void alertError(String key, String msgKey, Object... args) {
		addAlert(TaskAlert.Severity.ERROR, null, key, msgKey, args);
	}

	protected void alertErrorWithException(Throwable e, String key, String msgKey, Object... args) {
		addAlert(TaskAlert.Severity.ERROR, e, key, msgKey, args);
	}

	protected void assureAlertError(String key, String msgKey, Object... args) {
		assureAlert(TaskAlert.Severity.ERROR, null, key, msgKey, args);
	}

	protected void assureAlertErrorWithException(Throwable e, String key, String msgKey, Object... args) {
		assureAlert(TaskAlert.Severity.ERROR, e, key, msgKey, args);
	}

	protected void assureAlertWarn(String key, String msgKey, Object... args) {
		assureAlert(TaskAlert.Severity.WARNING, null, key, msgKey, args);
	}

	protected void assureAlertWarnWithException(Throwable e, String key, String msgKey, Object... args) {
		assureAlert(TaskAlert.Severity.WARNING, e, key, msgKey, args);
	}

	protected void info(String msgKey, Object... args) {
		log.info(msgKey, args);
	}

	protected void warn(String msgKey, Object... args) {
		log.warn(msgKey, args);
	}

	protected void logErrorException(LocalizedException e, String msgKey, Object... args) {
		log.error(e, msgKey, args);
	}

	protected void setRunningStatus(String msgKey, Object... args) {
		runningStatus = Msg.createMsg(msgKey, args).toString();
		log.debug(msgKey, args);
	}

	protected void setRunningStatusAndLogInfo(String msgKey, Object... args) {
		runningStatus = Msg.createMsg(msgKey, args).toString();
		log.info(msgKey, args);
	}

	protected void setVerboseRunningStatus(String msgKey, Object... args) {
		setRunningStatus(msgKey, args);
	}

	/**
	 * Adds the alert only when the context reports no alert with this key, so repeated calls with
	 * one key leave a single alert.
	 */
	private void assureAlert(TaskAlert.Severity severity, Throwable e, String key, String msgKey, Object... args) {
		if (ctx_.containsAlertWithKey(key) == null) {
			addAlert(severity, e, key, msgKey, args);
		}
	}

	/**
	 * Builds the text from the message key and then appends the exception's message when that is
	 * non-empty. For example "Could not connect to the agent on h1" and a cause reading "refused"
	 * give "Could not connect to the agent on h1: refused". When the built text is empty, the
	 * cause's message is used alone.
	 */
	private void addAlert(TaskAlert.Severity severity, Throwable e, String key, String msgKey, Object... args) {
		String message = Msg.createMsg(msgKey, args).toString();
		if (e != null && e.getMessage() != null && !e.getMessage().isEmpty()) {
			message = message.isEmpty() ? e.getMessage() : message + ": " + e.getMessage();
		}
		if (severity == TaskAlert.Severity.ERROR) {
			log.error(e, msgKey, args);
		} else {
			log.warn(e, msgKey, args);
		}
		ctx_.addAlert(new TaskAlert(severity, key, message));
	}
}

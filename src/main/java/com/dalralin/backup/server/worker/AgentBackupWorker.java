/*
 * Copies one device's blocks from the agent into a recovery point writer. It fetches the agent's
 * MD5 for every block and sizes the writer to that count. It then copies only the blocks whose
 * previous content, read from the optional reader, does not hash to the same MD5. Progress goes
 * into the optional device stats, and the thread's interrupt is checked before each block.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.agent.AgentConnection;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPointReader;
import com.dalralin.backup.server.disksafe.metadata.RecoveryPointWriter;
import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import mazz.i18n.annotation.I18NMessage;

/**
 * Copies one device from the agent into a recovery point: every block whose checksum differs from the
 * device's previous recovery point (all blocks when there is none).
 */
public class AgentBackupWorker implements IAgentWorker {
	@I18NMessage("Could not copy device {0} from the agent")
	public static final String msgBackupFailed = "worker.backup.failed";

	private final AgentConnection channel;
	private final AgentBackupSpec spec;
	private final RecoveryPointWriter writer;
	/**
	 * May be null, and then every block is copied.
	 */
	private final RecoveryPointReader reader;
	/**
	 * May be null, and then no progress is counted.
	 */
	private final DataProtectionPolicyDeviceStats stats;
	private WorkerState state = WorkerState.NEW;

	public AgentBackupWorker(TaskExecutionContext ctx, AgentConnection channel,
			BackupProto.BackupRequest.BackupMode mode, AgentBackupSpec spec, RecoveryPointWriter writer,
			RecoveryPointReader reader, DataProtectionPolicyDeviceStats stats) {
		this.channel = channel;
		this.spec = spec;
		this.writer = writer;
		this.reader = reader;
		this.stats = stats;
	}

	@Override
	public void run() throws AgentWorkerException, InterruptedException {
		// FAILED is set first and changed only after the loop ends, so an interrupt or any
		// exception leaves FAILED; this worker never reports RUNNING.
		state = WorkerState.FAILED;
		String id = spec.getDeviceID();
		try {
			List<byte[]> sums = channel.getBlockMd5s(id);
			writer.setBlockCount(sums.size());
			for (int i = 0; i < sums.size(); i++) {
				// Thread.interrupted clears the interrupt flag while it reports it.
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				// Example: with 3 blocks where only block 1's old content hashes to the agent's
				// sum, blocks 0 and 2 are read and written and the stats grow by 2.
				byte[] old = reader == null ? null : reader.readBlock(i);
				if (old != null && Arrays.equals(AgentConnection.md5(old), sums.get(i))) {
					continue;
				}
				writer.writeBlock(i, channel.readBlock(id, i));
				if (stats != null) {
					stats.addBlocksTransferred(1);
				}
			}
			state = WorkerState.SUCCESS;
		} catch (IOException e) {
			throw new AgentWorkerException(e, msgBackupFailed, id);
		} catch (BlockStoreException e) {
			throw new AgentWorkerException(e, msgBackupFailed, id);
		}
	}

	@Override
	public WorkerState getWorkerState() {
		return state;
	}
}

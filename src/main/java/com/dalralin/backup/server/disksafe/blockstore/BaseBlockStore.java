/*
 * Abstract base for block stores kept in an SQLite file. The constructor opens the JDBC
 * connection. Subclasses supply the SQL text and the schema work, while this class prepares and
 * runs the recovery-point queries, wraps transactions and hands out a read/write lock for each
 * recovery point. createStatements must run before any recovery-point lookup or openRecoveryPoint,
 * because those use the prepared statements. Use of the statements is serialised on the instance
 * monitor, which close also takes.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.Cipher;

import mazz.i18n.Msg;
import mazz.i18n.annotation.I18NMessage;

/**
 * A block store in an SQLite file. The subclass gives the SQL; this class runs the
 * connection, its transactions and the read/write lock of each recovery point.
 */
public abstract class BaseBlockStore implements BlockStore {

	@I18NMessage("Failed to open block store {0}")
	public static final String openFailedMessage = "blockstore.open.failed";

	@I18NMessage("Failed to close block store {0}")
	public static final String closeFailedMessage = "blockstore.close.failed";

	@I18NMessage("Failed to begin a transaction")
	public static final String beginFailedMessage = "blockstore.transaction.begin.failed";

	@I18NMessage("Failed to commit a transaction")
	public static final String commitFailedMessage = "blockstore.transaction.commit.failed";

	@I18NMessage("Failed to roll back a transaction")
	public static final String rollbackFailedMessage = "blockstore.transaction.rollback.failed";

	@I18NMessage("Failed to read a recovery point ID near {0}")
	public static final String readRecoveryPointIdFailedMessage = "blockstore.recoverypoint.id.failed";

	@I18NMessage("Failed to open recovery point {0}")
	public static final String openRecoveryPointFailedMessage = "blockstore.recoverypoint.open.failed";

	@I18NMessage("Recovery point {0} does not exist")
	public static final String noRecoveryPointMessage = "blockstore.recoverypoint.missing";

	/**
	 * The connection is opened in the constructor and shared with subclasses. beginTransaction,
	 * commitChanges and rollbackChanges switch its auto-commit mode.
	 */
	protected Connection connection;
	/**
	 * This class does not set name, blockSize or encryptionType; subclasses set them.
	 */
	protected String name;
	protected int blockSize;
	protected EncryptionType encryptionType;

	/**
	 * This class only stores the monitor; subclasses use it.
	 */
	protected final BlockStoreMonitor monitor;

	private final String path;
	/**
	 * A lock is added on the first request for an id, and this class never removes one. All access
	 * goes through the synchronized getRecoveryPointRWLock.
	 */
	private final Map<Long, ReentrantReadWriteLock> recoveryPointLocks = new HashMap<Long, ReentrantReadWriteLock>();
	/**
	 * The statements are null until createStatements runs and again after close.
	 */
	private PreparedStatement newestRecoveryPointStmt;
	private PreparedStatement olderRecoveryPointStmt;
	private PreparedStatement newerRecoveryPointStmt;
	private PreparedStatement readRecoveryPointStmt;

	protected BaseBlockStore(String path, BlockStoreMonitor monitor) {
		this.path = path;
		this.monitor = monitor;
		try {
			// For example, a path of /safes/a.db gives the URL jdbc:sqlite:/safes/a.db.
			connection = DriverManager.getConnection("jdbc:sqlite:" + path);
		} catch (SQLException e) {
			// The failure is wrapped in an unchecked exception because the constructor declares no
			// checked one.
			throw new IllegalStateException(Msg.createMsg(openFailedMessage, path).toString(), e);
		}
	}

	protected abstract void createDB(String dbName, int blockSize, EncryptionType et)
			throws BlockStoreException;

	protected abstract void loadDB() throws BlockStoreException;

	/**
	 * The arguments are deltas; deletedBlocks passes negative values.
	 */
	protected abstract void updateHeaderStats(long addedBlocks, long addedBlockBytes)
			throws BlockStoreException;

	protected abstract ResultSet readAllBlockSums(long rpId) throws BlockStoreException;

	/**
	 * The returned reader owns its statement and result set, and the caller closes it.
	 */
	protected abstract AllocationExtentReader readAllocationExtents(long rpId)
			throws BlockStoreException;

	protected abstract String getReadBlockSQL();

	protected abstract String getReadBlockSumSQL();

	protected abstract String getReadAllocationExtentSQL();

	protected abstract String getInsertBlockSQL();

	protected abstract String getInsertChecksumSQL();

	protected abstract String getInsertAllocatedExtentSQL();

	protected abstract String getCreateBlockTableSQL();

	protected abstract String getCreateAllocationTableSQL();

	protected abstract String getDropAllocationTableSQL();

	protected abstract String getNewestRecoveryPointSQL();

	protected abstract String getNewerRecoveryPointSQL();

	protected abstract String getOlderRecoveryPointSQL();

	protected abstract String getInsertRecoveryPointSQL();

	protected abstract String getReadRecoveryPointSQL();

	/**
	 * Prepares the recovery point queries of the subclass.
	 */
	protected synchronized void createStatements() throws SQLException {
		// Closing first means a second call does not leave the previous statements open.
		closeStatements();
		newestRecoveryPointStmt = connection.prepareStatement(getNewestRecoveryPointSQL());
		olderRecoveryPointStmt = connection.prepareStatement(getOlderRecoveryPointSQL());
		newerRecoveryPointStmt = connection.prepareStatement(getNewerRecoveryPointSQL());
		readRecoveryPointStmt = connection.prepareStatement(getReadRecoveryPointSQL());
	}

	protected void beginTransaction() throws BlockStoreException {
		try {
			// Auto-commit stays off until commitChanges or rollbackChanges turns it back on.
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			throw new BlockStoreException(e, beginFailedMessage);
		}
	}

	protected void commitChanges() throws BlockStoreException {
		try {
			connection.commit();
			// If commit throws, this line is skipped and the connection stays in manual-commit
			// mode.
			connection.setAutoCommit(true);
		} catch (SQLException e) {
			throw new BlockStoreException(e, commitFailedMessage);
		}
	}

	protected void rollbackChanges() throws BlockStoreException {
		try {
			connection.rollback();
			connection.setAutoCommit(true);
		} catch (SQLException e) {
			throw new BlockStoreException(e, rollbackFailedMessage);
		}
	}

	/**
	 * The lock of one recovery point: readers hold its read lock while the point is open,
	 * a delete holds its write lock.
	 */
	protected synchronized ReentrantReadWriteLock getRecoveryPointRWLock(long rpId) {
		// The same id always gets the same lock object, so the readers and the deleter of a point
		// contend on one lock. The method is synchronized so that two threads cannot create two
		// locks for one id.
		ReentrantReadWriteLock lock = recoveryPointLocks.get(rpId);
		if (lock == null) {
			lock = new ReentrantReadWriteLock();
			recoveryPointLocks.put(rpId, lock);
		}
		return lock;
	}

	protected synchronized long getNewestRecoveryPointID() throws BlockStoreException {
		// The newest query takes no parameter. The -1 only fills the error message.
		return readRecoveryPointID(newestRecoveryPointStmt, -1, false);
	}

	protected synchronized long getOlderRecoveryPointID(long rpId) throws BlockStoreException {
		// The id is bound as parameter 1. For example, asking for a point older than the oldest
		// gives no row and so -1.
		return readRecoveryPointID(olderRecoveryPointStmt, rpId, true);
	}

	protected synchronized long getNewerRecoveryPointID(long rpId) throws BlockStoreException {
		return readRecoveryPointID(newerRecoveryPointStmt, rpId, true);
	}

	// Column 1 of the first row, -1 when there is no row or it is null
	private long readRecoveryPointID(PreparedStatement stmt, long rpId, boolean bind)
			throws BlockStoreException {
		try {
			if (bind) {
				stmt.setLong(1, rpId);
			}
			ResultSet rs = stmt.executeQuery();
			try {
				if (!rs.next()) {
					return -1;
				}
				long id = rs.getLong(1);
				// getLong returns 0 for SQL NULL, which an aggregate over no rows can produce, so
				// wasNull maps that case to -1.
				return rs.wasNull() ? -1 : id;
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, readRecoveryPointIdFailedMessage, rpId);
		}
	}

	/**
	 * Opens a recovery point, holding its read lock until it is closed.
	 */
	@Override
	public RecoveryPoint openRecoveryPoint(long rpId, Cipher cipher) throws BlockStoreException {
		// The read lock is taken outside the monitor, so a thread waiting here while a delete
		// holds the write lock does not block other calls on the store.
		Lock lock = getRecoveryPointRWLock(rpId).readLock();
		lock.lock();
		// Ownership of the read lock passes to the RecoveryPoint only once it is built. In every
		// other case the finally block releases the lock.
		boolean opened = false;
		try {
			long totalBlockCount;
			synchronized (this) {
				readRecoveryPointStmt.setLong(1, rpId);
				ResultSet rs = readRecoveryPointStmt.executeQuery();
				try {
					if (!rs.next()) {
						// BlockStoreException is not an SQLException, so it passes the catch
						// below, and finally still unlocks.
						throw new BlockStoreException(noRecoveryPointMessage, rpId);
					}
					// Column 1 holds the point's total block count.
					totalBlockCount = rs.getLong(1);
				} finally {
					rs.close();
				}
			}
			RecoveryPoint rp = new RecoveryPoint(this, rpId, totalBlockCount, lock);
			opened = true;
			return rp;
		} catch (SQLException e) {
			throw new BlockStoreException(e, openRecoveryPointFailedMessage, rpId);
		} finally {
			if (!opened) {
				lock.unlock();
			}
		}
	}

	/**
	 * Takes deleted blocks off the header stats.
	 */
	protected void deletedBlocks(long blocks, long blockBytes) throws BlockStoreException {
		// For example, deleting 10 blocks of 4096 bytes calls updateHeaderStats(-10, -40960).
		updateHeaderStats(-blocks, -blockBytes);
	}

	@Override
	public synchronized void close() throws BlockStoreException {
		try {
			// The statements are closed before the connection. If one throws, the connection stays
			// open and the error is reported with the path.
			closeStatements();
			connection.close();
		} catch (SQLException e) {
			throw new BlockStoreException(e, closeFailedMessage, path);
		}
	}

	private void closeStatements() throws SQLException {
		PreparedStatement[] statements = { newestRecoveryPointStmt, olderRecoveryPointStmt,
				newerRecoveryPointStmt, readRecoveryPointStmt };
		for (PreparedStatement stmt : statements) {
			// The null check covers a close that happens before createStatements.
			if (stmt != null) {
				stmt.close();
			}
		}
		// Nulling the fields means a later closeStatements does not close the same statements
		// again.
		newestRecoveryPointStmt = olderRecoveryPointStmt = newerRecoveryPointStmt = readRecoveryPointStmt = null;
	}
}

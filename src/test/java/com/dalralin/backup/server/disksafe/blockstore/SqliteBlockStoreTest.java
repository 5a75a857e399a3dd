/*
 * Tests SqliteBlockStore directly on database files under target. It covers createDB failing
 * inside SQLite, argument checks made before any SQL, rollback and commit as seen from a second
 * JDBC connection, and per-recovery-point locks. Each store is built through newStore, which
 * remembers it so that the After method can close it.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Test;

public class SqliteBlockStoreTest {

	private File file;
	private SqliteBlockStore store;

	private SqliteBlockStore newStore(String fileName) {
		file = new File("target", fileName);
		// Deleting any leftover file gives each test an empty database.
		file.delete();
		store = new SqliteBlockStore(file, 4096, SqliteBlockStore.VacuumMode.VACUUM_MODE_NONE, null) {
		};
		return store;
	}

	@After
	public void closeStore() throws Exception {
		// Tests that already closed their store are closed here a second time, so close must
		// accept a repeated call.
		if (store != null) {
			store.close();
		}
	}

	@Test
	public void createReachesSqliteAndStopsOnHiddenSql() throws Exception {
		SqliteBlockStore s = newStore("blockstore-create.db");
		try {
			s.createDB("safe", 4096, EncryptionType.NONE);
			fail("created a store with hidden SQL");
		} catch (BlockStoreException e) {
			// The failure must come from SQLite, carried as the cause, not from a check done in
			// Java.
			assertTrue(e.getCause() instanceof SQLException);
		}
		s.close();
		assertTrue(s.connection.isClosed());
	}

	@Test
	public void badArgumentsAreRefusedBeforeAnySql() throws Exception {
		SqliteBlockStore s = newStore("blockstore-args.db");
		s.close(); // from here any SQL would fail with BlockStoreException
		try {
			// Only IllegalArgumentException counts as a pass, which shows that the negative id is
			// rejected before the closed connection is touched.
			s.deleteRecoveryPoint(-1, null, null, null);
			fail("negative recovery point id accepted");
		} catch (IllegalArgumentException expected) {
		}
		try {
			s.startVacuum(0);
			fail("vacuum of 0 pages accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void rollbackLeavesNothingCommitKeepsAndLocksArePerRecoveryPoint() throws Exception {
		SqliteBlockStore s = newStore("blockstore-tx.db");
		// The table is created on the store's own connection so that the inserts take part in its
		// transactions.
		s.connection.createStatement().execute("CREATE TABLE t (v INTEGER)");
		s.beginTransaction();
		insert(s, 1);
		s.rollbackChanges();
		// Counting over a separate connection shows what actually reached the file: 0 rows after
		// rollback and 1 after commit.
		assertEquals(0, countFromOtherConnection());
		s.beginTransaction();
		insert(s, 2);
		s.commitChanges();
		assertEquals(1, countFromOtherConnection());

		// The same id must give back the same lock object each time, and different ids must give
		// different ones.
		assertSame(s.getRecoveryPointRWLock(1), s.getRecoveryPointRWLock(1));
		assertNotSame(s.getRecoveryPointRWLock(1), s.getRecoveryPointRWLock(2));
	}

	private static void insert(SqliteBlockStore s, int value) throws SQLException {
		PreparedStatement ps = s.connection.prepareStatement("INSERT INTO t (v) VALUES (?)");
		ps.setInt(1, value);
		ps.executeUpdate();
		ps.close();
	}

	private int countFromOtherConnection() throws SQLException {
		// A fresh connection per count, closed in finally, holds no hold on the file between
		// calls.
		Connection other = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
		try {
			ResultSet rs = other.createStatement().executeQuery("SELECT COUNT(*) FROM t");
			rs.next();
			return rs.getInt(1);
		} finally {
			other.close();
		}
	}
}

/*
 * An abstract SQLite-backed block store built on BaseBlockStore: it hands the base class the SQL
 * for blocks, checksums, allocation extents and recovery points, creates or loads the database and
 * its header row, and keeps block and byte counters in a stats row. Deleting a recovery point
 * takes that recovery point's write lock and opens one transaction. Three stages then each fill
 * per-recovery-point temporary tables and repeatedly run batched statements through
 * deleteBlocksInSteps. After that the recovery point's rows and allocation extents are removed,
 * and the whole operation is committed, or rolled back if any step throws. Every SQL text comes
 * from the static strings table, which must be filled before any instance is built.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import com.dalralin.backup.server.fs.BlockBitmap;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.util.ExtentTree;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.locks.Lock;

import javax.crypto.Cipher;

import mazz.i18n.annotation.I18NMessage;

import org.apache.commons.lang.time.StopWatch;
import org.apache.log4j.Logger;

/**
 * Both constructors are package-private, so instances come from subclasses in this package; the
 * connection, name, blockSize and encryptionType fields used below belong to the base class.
 */
abstract public class SqliteBlockStore extends BaseBlockStore {

	/**
	 * Debug level makes several methods run extra queries (page counts, header stats, query plans)
	 * just to log them; trace level adds per-statement timing for calls that pass a message.
	 */
	private static Logger logger = Logger.getLogger(SqliteBlockStore.class.getName());
	/**
	 * The numeric value, not the ordinal, is appended to one of the creation statements in
	 * configCreatePragmas, so the mode only matters when a new database is created.
	 */
	public enum VacuumMode {
		VACUUM_MODE_NONE(0),
		VACUUM_MODE_FULL(1),
		VACUUM_MODE_INCREMENTAL(2);
		private int numericValue;
		private VacuumMode(int value){
			numericValue = value;
		}
		public int getNumericValue(){
			return numericValue;
		}
		
	}

	/**
	 * Appended as the last term of the insert statements built by deleteBlocksInRangeAndList and
	 * deleteRecoveryPointStage2; deleteBlocksInSteps reruns that insert once per loop step.
	 */
	private final int deleteBatchSize = 500; 
	
	/**
	 * Kept so destroy can delete the file after close; the base class only receives its absolute
	 * path.
	 */
	private File storeFile;
	
	/**
	 * Each message constant is passed to BlockStoreException; the ones with a {0} placeholder are
	 * given a second argument such as the recovery point ID or the temp table name.
	 */
	@I18NMessage("Failed to create block safe")
	public final static String createBlockStoreFailedMessage = decode("");

	@I18NMessage("Failed to get page size")
	public final static String getPageSizeFailedMessage = decode("");

	@I18NMessage("Failed to read block safe header")
	public final static String readHeaderFailedMessage = decode("");

	@I18NMessage("Failed to load block safe")
	public final static String loadBlockStoreFailedMessage = decode("");

	@I18NMessage("Failed to save block safe header stats")
	public final static String saveHeaderStatsFailedMessage = decode("");

	@I18NMessage("Failed to read block safe header stats")
	public final static String readHeaderStatsFailedMessage = decode("");

	@I18NMessage("Failed to set temp table type to {0}")
	public final static String setTempTableTypeFailedMessage = decode("");

	@I18NMessage("Failed to get block store page free list count")
	public final static String getFreeListCountFailedMessage = decode("");

	@I18NMessage("Failed to get block store page count")
	public final static String getPageCountFailedMessage = decode("");

	@I18NMessage("Failed to get block store max page count")
	public final static String getMaxPageCountFailedMessage = decode("");

	@I18NMessage("Failed to get block store page size")
	public final static String getBlockStorePageSizeFailedMessage = decode("");

	@I18NMessage("Failed to create temporary table {0}")
	public final static String createTempTableFailedMessage = decode("");

	@I18NMessage("Failed to insert blocks into temporary table for delete")
	public final static String insertTempTableFailedMessage = decode("");

	@I18NMessage("Failed to delete blocks that were overwritten in newer recovery points")
	public final static String deleteOverwrittenBlocksFailedMessage = decode("");

	@I18NMessage("Failed to delete blocks that were unallocated in newer recovery points")
	public final static String deleteUnallocatedBlocksFailedMessage = decode("");

	@I18NMessage("Failed to delete temporary block table")
	public final static String deleteTempTableFailedMessage = decode("");

	@I18NMessage("Failed to truncate temporary block table")
	public final static String truncateTempTableFailedMessage = decode("");

	@I18NMessage("Failed to explain query")
	public final static String explainQueryFailedMessage = decode("");

	@I18NMessage("Cannot delete newest recovery point")
	public final static String newestRecoveryPointDeleteMessage = decode("");

	@I18NMessage("Invalid recovery point ID ({0})")
	public final static String invalidRecoveryPointIdMessage = decode("");

	@I18NMessage("Failed to create statement for temporary table")
	public final static String createTempStatementFailedMessage = decode("");

	@I18NMessage("Failed to delete blocks that were past the end of the newer recovery points")
	public final static String deletePastEndBlocksFailedMessage = decode("");

	@I18NMessage("Failed to delete recovery point {0} from recovery points")
	public final static String removeRecoveryPointFailedMessage = decode("");

	@I18NMessage("Failed to delete allocation extents from recovery point {0}")
	public final static String deleteAllocationExtentsFailedMessage = decode("");

	@I18NMessage("Failed to delete recovery point {0}")
	public final static String deleteRecoveryPointFailedMessage = decode("");

	@I18NMessage("Failed to perform an incremental vacuum")
	public final static String vacuumIncrementalFailedMessage = decode("");

	@I18NMessage("Failed to get block sums for recovery point {0}")
	public final static String getBlockSumsFailedMessage = decode("");

	@I18NMessage("Failed to vacuum block store")
	public final static String vacuumFailedMessage = decode("");
	
	
	/**
	 * Set only by the four-argument constructor; the two-argument constructor leaves it 0 and
	 * vacuumMode null, so createDB must only be used on instances built with the four-argument
	 * one, because configCreatePragmas dereferences vacuumMode.
	 */
	private int blockSizeBytes;
	private VacuumMode vacuumMode;
	public final static int maxTempBlockCount = 4000;
	/**
	 * Column and label names spliced into the SQL text of the temp-table statements; the block
	 * number, block bytes and recovery point ID columns must appear in the same order in the
	 * CREATE and in every insert that fills the table.
	 */
	private final static String tempTableNameColumn = decode("");
	private final static String blockNumColumn = decode("");
	private final static String blockBytesColumn = decode("");
	private final static String tempBlockTableColumn = decode("");
	private final static String recoveryPointColumn = decode("");
	private final static String rowLabel = decode("");
	public final static String headerStatsLabel = decode("");
	private final static String recoveryPointIdColumn = decode("");
	public final static String getPageSizeLabel = decode("");
	public final static String loadHeaderLabel = decode("");
	public final static long maxLongValue = Integer.MAX_VALUE;
	
	/**
	 * Instance initializers run after the super constructor returns, so until then these fields,
	 * and the getters that return them, are null; the static strings table is already filled by
	 * then.
	 */
	private final String createBlockTableSQL = strings[38];
	private final String createIndexSQL = strings[44];
	private final String createAllocationTableSQL = strings[30];
	private final String dropAllocationTableSQL = strings[29];
	private final String createRecoveryPointTableSQL = strings[33];
	private final String createBlockTableSQLVariant = strings[36];
	private final String createPragmaTableSQL = strings[35];
	private final String createStatsTableSQL = strings[28];
	private final String insertBlockSQL = strings[43];
	private final String insertChecksumSQL = strings[40];
	private final String insertAllocatedExtentSQL = strings[11];
	private final String readBlockSQL = strings[39];
	private final String readBlockSumSQL = strings[31];
	private final String readAllocationExtentSQL = strings[37];
	private final String newestRecoveryPointSQL = strings[32];
	private final String insertRecoveryPointSQL = strings[27];
	private final String readRecoveryPointSQL = strings[34];
	private final String newerRecoveryPointSQL = strings[41];
	private final String olderRecoveryPointSQL = strings[42];

	/**
	 * Constructor for creating a new store: block size and vacuum mode are needed by
	 * configCreatePragmas.
	 */
	SqliteBlockStore(File storeFile, int blockSizeBytes, VacuumMode vacuumMode,
			BlockStoreMonitor monitor) {
		super(storeFile.getAbsolutePath(), monitor);
		this.storeFile = storeFile;
		this.blockSizeBytes = blockSizeBytes;
		setVacuumMode(vacuumMode);
	} 
	
	/**
	 * Constructor for opening an existing store, where loadDB reads the header instead of
	 * configCreatePragmas setting sizes.
	 */
	SqliteBlockStore(File storeFile, BlockStoreMonitor monitor) {
		super(storeFile.getAbsolutePath(), monitor);
		this.storeFile = storeFile;
	}
	
	private void setVacuumMode(VacuumMode vacuumMode) {
		this.vacuumMode = vacuumMode;
	}
	
	/**
	 * These overrides only hand the base class SQL taken from the strings table; the base class
	 * prepares and runs them.
	 */
	@Override
	protected String getReadBlockSQL() {
		return readBlockSQL;
	}

	@Override
	protected String getReadBlockSumSQL() {
		return readBlockSumSQL;
	}

	@Override
	protected String getReadAllocationExtentSQL() {
		return readAllocationExtentSQL;
	}

	@Override
	protected String getInsertBlockSQL() {
		return insertBlockSQL;
	}

	@Override
	protected String getInsertChecksumSQL() {
		return insertChecksumSQL;
	}

	@Override
	protected String getInsertAllocatedExtentSQL() {
		return insertAllocatedExtentSQL;
	}

	@Override
	protected String getCreateBlockTableSQL() {
		return createBlockTableSQL;
	}

	@Override
	protected String getCreateAllocationTableSQL() {
		return createAllocationTableSQL;
	}

	@Override
	protected String getDropAllocationTableSQL() {
		return dropAllocationTableSQL;
	}

	@Override
	protected String getNewestRecoveryPointSQL() {
		return newestRecoveryPointSQL;
	}

	@Override
	protected String getNewerRecoveryPointSQL() {
		return newerRecoveryPointSQL;
	}

	@Override
	protected String getOlderRecoveryPointSQL() {
		return olderRecoveryPointSQL;
	}

	@Override
	protected String getInsertRecoveryPointSQL() {
		return insertRecoveryPointSQL;
	}

	@Override
	protected String getReadRecoveryPointSQL() {
		return readRecoveryPointSQL;
	}

	

	/**
	 * Runs on both create and load, so these two statements hold settings that must be applied on
	 * every connection; createDB runs configCreatePragmas first.
	 */
	private synchronized void configPragmas(Statement stmt)
			throws SQLException {
		stmt.execute(strings[61]);
		stmt.execute(strings[62]);
	}

	/**
	 * Runs only from createDB, before createTables, on a fresh file: the first statement takes
	 * blockSizeBytes and the fourth takes the vacuum mode's numeric value appended as text.
	 */
	private synchronized void configCreatePragmas(Statement stmt)
			throws SQLException {
		stmt.execute(strings[104] + blockSizeBytes);
		stmt.execute(strings[101]);
		stmt.execute(strings[100]);
		stmt.execute(strings[102] + vacuumMode.getNumericValue());
		stmt.execute(strings[103]);
	}
	
	/**
	 * Reads the first column of the first row as a long, which can be compared with
	 * VacuumMode.getNumericValue; the result of rs.next is not checked, so an empty result
	 * surfaces as an SQLException from getLong.
	 */
	public synchronized long getVacuumModeFromSqlite() throws SQLException {
		try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(strings[107])) {
			rs.next();
			return rs.getLong(1);
		}
	}
	
	/**
	 * Order matters: settings first, then tables, then the single header row, and only then
	 * createStatements, so every statement is prepared against tables that already exist.
	 */
	@Override
	protected synchronized void createDB(String dbName, int blockSize,
			EncryptionType et) throws BlockStoreException {
		this.name = dbName;
		this.blockSize = blockSize;
		this.encryptionType = et;
		try {
			try (Statement stmt = connection.createStatement()) {
				configCreatePragmas(stmt);
				configPragmas(stmt);
			}

			createTables();

			// Header row parameters: store name, block size, the encryption type's toString text
			// (read back with valueOf in loadDB), and two longs starting at 0.
			PreparedStatement ps = connection
					.prepareStatement(strings[76]);
			ps.setString(1, this.name);
			ps.setInt(2, this.blockSize);
			ps.setString(3, this.encryptionType.toString());
			ps.setLong(4, 0L);
			ps.setLong(5, 0L);
			ps.executeUpdate();

			createStatements();

			// Perform the following statements so that the loggers print out
			// the values
			if (logger.isDebugEnabled()) {
				// Called only for their debug logging; the returned values are ignored.
				getMaxPageCount();
				getPageSize();
				getHeaderStats();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, createBlockStoreFailedMessage);
		}
	}
	
	private synchronized void createTables() throws SQLException {
		try (Statement createStmt = connection.createStatement()) {
			createStmt.execute(createPragmaTableSQL);
			createStmt.execute(createBlockTableSQL);
			createStmt.execute(createRecoveryPointTableSQL);
			createStmt.execute(createIndexSQL);
			createStmt.execute(createBlockTableSQLVariant);
			createStmt.execute(createAllocationTableSQL);
			createStmt.execute(createStatsTableSQL);
		}
	}
	
	/**
	 * Loads the header from the first row of one query; an empty result throws
	 * readHeaderFailedMessage directly, and createStatements runs only after the header was read.
	 */
	@Override
	protected synchronized void loadDB() throws BlockStoreException {
		try {
			Statement stmt = connection.createStatement();
			try {
				configPragmas(stmt);
				ResultSet rs = stmt.executeQuery(strings[75]);
				try {
					if (rs.next()) {
						this.name = rs.getString(1);
						this.blockSize = rs.getInt(2);
						// valueOf must match the toString text stored by createDB; an unknown
						// value throws IllegalArgumentException, which the SQLException handler
						// below does not wrap.
						this.encryptionType = EncryptionType.valueOf(rs.getString(3));
						
						if (logger.isDebugEnabled()) {
							getMaxPageCount();
							getPageSize();
							getHeaderStats();
						}

					} else {
						throw new BlockStoreException(readHeaderFailedMessage);
					}

				} finally {
					rs.close();
				}
			} finally {
				stmt.close();
			}
			createStatements();
		} catch (SQLException e) {
			throw new BlockStoreException(e,
					loadBlockStoreFailedMessage);
		}
	}

	/**
	 * Not synchronized itself; the query runs through the synchronized executeQueryPS. Column 1 is
	 * the block count and column 2 the byte count, and a missing row is reported with the same
	 * message as a failed query.
	 */
	@Override
	public BlockStore.HeaderStats getHeaderStats() throws BlockStoreException {
		try {
			PreparedStatement stmt = connection.prepareStatement(strings[68]);
			try {
				ResultSet rs = executeQueryPS(stmt);
				try {
					if (rs.next()) {
						BlockStore.HeaderStats headerStats = new BlockStore.HeaderStats(rs.getLong(1), rs.getLong(2));
						
						if (logger.isDebugEnabled()) {
							logger.debug(strings[69]
									+ headerStats.getBlocksInStore()
									+ strings[0]
									+ headerStats.getBlockBytesInStore()
									+ "");
						}
						return headerStats;
					} else {
						throw new BlockStoreException(readHeaderStatsFailedMessage);
					}

				} finally {
					rs.close();
				}
			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, readHeaderStatsFailedMessage);
		}
	}

	/**
	 * Read-modify-write over two separate calls: the deltas are added as given, so a negative
	 * delta lowers the totals. Example: 100 blocks and 409600 bytes with deltas -10 and -40960
	 * writes 90 and 368640. Callers running this concurrently must serialize it themselves.
	 */
	@Override
	protected void updateHeaderStats(long addedBlocks, long addedBlockBytes)
			throws BlockStoreException {
		BlockStore.HeaderStats headerStats = getHeaderStats();
		long newBlocksInStore = headerStats.getBlocksInStore() + addedBlocks;
		long newBlockBytesInStore = headerStats.getBlockBytesInStore()
				+ addedBlockBytes;
		if (logger.isDebugEnabled()) {
			logger.debug(strings[1]
					+ headerStats.getBlocksInStore()
					+ strings[3]
					+ newBlocksInStore + strings[0]
					+ headerStats.getBlockBytesInStore()
					+ strings[3] + newBlockBytesInStore
					+ "");
		}

		try {
			PreparedStatement stmt = connection
					.prepareStatement(strings[2]);
			try {
				stmt.setLong(1, newBlocksInStore);
				stmt.setLong(2, newBlockBytesInStore);
				executeUpdatePS(stmt);
			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, saveHeaderStatsFailedMessage);
		}
	}

	/**
	 * Closes first so the file is no longer held open; returns File.delete's result, so failure to
	 * remove the file shows up as false rather than an exception.
	 */
	@Override
	public boolean destroy() throws BlockStoreException {
		close();
		return storeFile.delete();
	}

	/**
	 * Times the query only when trace logging is on and a message is given, logging the message
	 * followed by the elapsed milliseconds; otherwise the query runs untimed.
	 */
	private synchronized ResultSet executeQueryPS(PreparedStatement stmt, String message)
			throws SQLException {
		ResultSet rs = null;
		if (logger.isTraceEnabled() && message != null) {
			StopWatch watch = new StopWatch();
			watch.start();
			rs = stmt.executeQuery();
			watch.stop();
			StringBuilder traceMessage = new StringBuilder(message);
			traceMessage.append(strings[12]).append(watch.getTime());
			logger.trace(traceMessage.toString());
		} else {
			rs = stmt.executeQuery();
		}
		return rs;
	}
	
	
	/**
	 * Passing a null message means the query is never timed, even at trace level.
	 */
	private ResultSet executeQueryPS(PreparedStatement stmt)
			throws SQLException {
		return executeQueryPS(stmt, null);
	}
	
	/**
	 * Same timing rule as executeQueryPS, for statements whose result is not needed.
	 */
	private synchronized void executePS(PreparedStatement stmt, String message)
			throws SQLException {
		if (logger.isTraceEnabled() && message != null) {
			StopWatch watch = new StopWatch();
			watch.start();
			stmt.execute();
			watch.stop();
			StringBuilder traceMessage = new StringBuilder(message);
			traceMessage.append(strings[12]).append(watch.getTime());
			logger.trace(traceMessage.toString());
		} else {
			stmt.execute();
		}

	}
	
	
	private void executePS(PreparedStatement stmt) throws SQLException {
		executePS(stmt, null);
	}

	/**
	 * Same timing rule; returns the driver's update count, which callers may also read later
	 * through getUpdateCount.
	 */
	private synchronized int executeUpdatePS(PreparedStatement stmt, String message)
			throws SQLException {
		if (logger.isTraceEnabled() && message != null) {
			StopWatch watch = new StopWatch();
			watch.start();
			int updates = stmt.executeUpdate();
			watch.stop();
			StringBuilder traceMessage = new StringBuilder(message);
			traceMessage.append(strings[12]).append(watch.getTime());
			logger.trace(traceMessage.toString());
			return updates;
		} else {
			return stmt.executeUpdate();
		}
	}

	private int executeUpdatePS(PreparedStatement stmt) throws SQLException {
		return executeUpdatePS(stmt, null);
	}

	
	/**
	 * Switches where SQLite keeps temporary tables; on failure the message is filled with the
	 * mode's name from the strings table.
	 */
	private synchronized void setTempTableTypeMemory() throws BlockStoreException {
		try {
			Statement stmt = connection.createStatement();
			try {
					stmt.execute(strings[57]);
			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, setTempTableTypeFailedMessage,  strings[58]);
		}
	}
	
	/**
	 * deleteRecoveryPoint calls this before opening its transaction, so the temp tables built by
	 * the delete stages use this mode.
	 */
	private synchronized void setTempTableTypeFile() throws BlockStoreException {
		try {
			Statement stmt = connection.createStatement();
			try {
					stmt.execute(strings[105]);
			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, setTempTableTypeFailedMessage,  strings[106]);
		}
	}

	/**
	 * Single-value query: the first column of the first row. As in the similar methods below,
	 * rs.next is not checked, so an empty result becomes an SQLException from getLong and is
	 * wrapped.
	 */
	@Override
	public synchronized long getFreeListCount() throws BlockStoreException {
		long pageCount = 0;
		try {
			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(strings[48]);
			try {
				rs.next();
				pageCount = rs.getLong(1);
			} finally {
				rs.close();
				stmt.close();
			}
			return pageCount;
		} catch (SQLException e) {
			throw new BlockStoreException(e, getFreeListCountFailedMessage);
		}
	}

	@Override
	public synchronized long getPageCount() throws BlockStoreException {
		long pageCount = 0;
		try {
			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(strings[26]);
			try {
				rs.next();
				pageCount = rs.getLong(1);
			} finally {
				rs.close();
				stmt.close();
			}
			return pageCount;
		} catch (SQLException e) {
			throw new BlockStoreException(e, getPageCountFailedMessage);
		}
	}

	/**
	 * Not an override; createDB and loadDB call it at debug level only for its log line.
	 */
	public synchronized long getMaxPageCount() throws BlockStoreException {
		long maxPageCount = 0;
		try {
			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(strings[50]);
			try {
				rs.next();
				maxPageCount = rs.getLong(1);
			} finally {
				rs.close();
				stmt.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, getMaxPageCountFailedMessage);
		}
		if (logger.isDebugEnabled()) {
			logger.debug(strings[49] + maxPageCount);
		}
		return maxPageCount;
	}

	/**
	 * Reads the value reported by the database rather than the blockSize field, and logs it at
	 * debug level.
	 */
	@Override
	public synchronized long getPageSize() throws BlockStoreException {
		long pageSize = 0;
		try {
			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(strings[126]);
			try {
				rs.next();
				pageSize = rs.getLong(1);
			} finally {
				rs.close();
				stmt.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e,
					getBlockStorePageSizeFailedMessage);
		}
		if (logger.isDebugEnabled()) {
			logger.debug(strings[125] + pageSize);
		}
		return pageSize;
	}

	// Create the temp table that collects the blocks to delete
	private synchronized void createToDeleteTempTable(String tempTableName)
			throws BlockStoreException {
		// Builds a CREATE for the table deleteBlocksInSteps fills: the block number, block bytes
		// and recovery point ID columns, then block number and block bytes named again in a
		// trailing clause.
		String sql = strings[51]
				+ tempTableName + ""
				+ strings[54] + blockNumColumn
				+ strings[52] + blockBytesColumn
				+ strings[52] + recoveryPointIdColumn
				+ strings[52] + strings[53]
				+ blockNumColumn
				+ strings[55] + blockBytesColumn
				+ strings[56];
		try {
			PreparedStatement stmt = connection.prepareStatement(sql);
			try {
				stmt.executeUpdate();
			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, createTempTableFailedMessage, tempTableName);
		}
	}

	/**
	 * Builds the list table that deleteBlocksInRangeAndList reads as listTableName; stage 1 fills
	 * it one block at a time and stage 3 fills it with a single insert-select.
	 */
	private synchronized void createBlockNumTempTable(String tempTableName)
			throws BlockStoreException {
		String sql = strings[51] + tempTableName
				+ strings[74] + strings[73];
		try {
			PreparedStatement stmt = connection.prepareStatement(sql);
			try {
				stmt.executeUpdate();
			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, createTempTableFailedMessage, tempTableName);
		}
	}

	/**
	 * Reuses the caller's prepared insert, binding only parameter 1 for each block number.
	 */
	private synchronized void insertUnAllocatedBlockInTempTable(
			PreparedStatement stmt, long blockNum) throws BlockStoreException {
		try {

			stmt.setLong(1, blockNum);
			stmt.executeUpdate();

		} catch (SQLException e) {
			throw new BlockStoreException(e,
					insertTempTableFailedMessage);
		}
	}

	/**
	 * Called from finally blocks, so it runs on both success and failure; the table name is
	 * spliced into the SQL text, not bound.
	 */
	private synchronized void dropTempTable(String tempTableName) throws BlockStoreException {
		try (PreparedStatement stmt = connection.prepareStatement(strings[13] + tempTableName)) {
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new BlockStoreException(e, deleteTempTableFailedMessage);
		}
	}

	/**
	 * Empties the temp table between steps of deleteBlocksInSteps so each step starts from an
	 * empty table; timed at trace level through executeUpdatePS.
	 */
	private void truncateTempTable(String tempTableName) throws BlockStoreException {
		try (PreparedStatement stmt = connection
					.prepareStatement(strings[20] + tempTableName)) {
			executeUpdatePS(stmt, strings[124]);
		} catch (SQLException e) {
			throw new BlockStoreException(e, truncateTempTableFailedMessage);
		}
	}

	/**
	 * Prefixes the query with the explain command and a space, then renders each result row with
	 * its columns appended in order and rows separated by the line separator; there is no trailing
	 * separator, and an empty result gives an empty string.
	 */
	private synchronized String doExplainQuery(String explainCommand, String sql)
			throws BlockStoreException {
		try {
			StringBuilder fullSql = new StringBuilder(explainCommand);
			fullSql.append(" ").append(sql);
			StringBuilder returnString = new StringBuilder();
			try (PreparedStatement ps = connection.prepareStatement(fullSql.toString());
					ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				int columnCount = meta.getColumnCount();
				String newline = System.getProperty(strings[67]);
				while (rs.next()) {
					if (!rs.isFirst()) {
						returnString.append(newline);
					}
					for (int i = 1; i <= columnCount; i++) {
						if (i != 1) {
							returnString.append("");
						}
						returnString.append(rs.getString(i));
					}
				}
			}
			return returnString.toString();
		} catch (SQLException e) {
			throw new BlockStoreException(e, explainQueryFailedMessage);
		}
	}

	private String explainQueryPlan(String sql) throws BlockStoreException {
		return doExplainQuery(strings[72], sql);
	}

	private String explainQuery(String sql) throws BlockStoreException {
		return doExplainQuery(strings[66], sql);
	}

	/**
	 * Only called when debug logging is on; logs the plan text after a header naming the query.
	 */
	private void printExplainQueryDebug(String sql) throws BlockStoreException {
		String qp = explainQueryPlan(sql);
		explainQuery(sql);
		logger.debug(strings[59] + sql + strings[60]);
		logger.debug(qp);
		logger.debug("");
	}

	
	/**
	 * Runs one batched delete loop. Each step runs the caller's insert into the temp table, reads
	 * the byte total from it, runs a statement on the temp table whose update count is the step's
	 * block count, and reports both to the monitor. The loop stops on a zero count; otherwise it
	 * runs the cleanup statement, the optional delete and a truncate before the next step. Totals
	 * go to deletedBlocks only when the loop ends normally.
	 */
	private long deleteBlocksInSteps(String tempTableName, String tempInsertSql,
			String tempDeleteSql, InterruptChecker interrupt, DeleteMonitor monitor)
			throws SQLException, BlockStoreException, InterruptedException {
		if (interrupt != null)
			interrupt.checkInterrupt();

		PreparedStatement tempInsertPS = null;
		PreparedStatement tempTableReadPS = null;
		PreparedStatement tempDeletePS = null;
		PreparedStatement tempInsertDeletePS = null;
		PreparedStatement tempTableCleanup = null;
		StopWatch insertWatch = null;
		if (logger.isDebugEnabled()) {
			insertWatch = new StopWatch();
		}
		long steps = 0;
		long blocksDeletedInProgress = 0;
		long blockBytesDeletedInProgress = 0;
		// Created before the try, so a failed creation leaves no table for the finally block to
		// drop.
		createToDeleteTempTable(tempTableName);
		try {
			// The Insert query
			if (logger.isDebugEnabled())
				printExplainQueryDebug(tempInsertSql);
			// Every statement is prepared once before the loop and reused in each step.
			tempInsertPS = connection.prepareStatement(tempInsertSql);
			// The query to read the temp table
			String tempTableReadSql = strings[89]
					+ tempTableName;
			if (logger.isDebugEnabled())
				printExplainQueryDebug(tempTableReadSql);
			tempTableReadPS = connection.prepareStatement(tempTableReadSql);

			// The optional delete query
			if (tempDeleteSql != null) {
				if (logger.isDebugEnabled())
					printExplainQueryDebug(tempDeleteSql);
				tempDeletePS = connection.prepareStatement(tempDeleteSql);
			}

			// The query whose update count is the number of blocks deleted per step
			String tempDeleteInsertSql = strings[83]
					+ tempTableName + "";
			if (logger.isDebugEnabled())
				printExplainQueryDebug(tempDeleteInsertSql);
			tempInsertDeletePS = connection
					.prepareStatement(tempDeleteInsertSql);

			// The query to clean up the temp table after operations
			String tempTableCleanupSql = strings[98]
					+ tempTableName + strings[91]
					+ strings[87]
					+ tempTableName
					+ strings[93]
					+ strings[99] + tempTableName
					+ strings[90] + "";
			if (logger.isDebugEnabled())
				printExplainQueryDebug(tempTableCleanupSql);
			tempTableCleanup = connection.prepareStatement(tempTableCleanupSql);

			long blockBytesRead;
			long blocksCopied;
			if (insertWatch != null) {
				insertWatch.start();
			}
			// Example: if the count statement reports 500, 500, 200 and then 0, the loop runs four
			// steps, returns 1200, and the monitor gets four calls, the last one with 0 blocks.
			while (true) {
				// Checked at the top of every step, so an interrupt stops the loop between
				// batches; the InterruptedException propagates and deleteRecoveryPoint rolls the
				// transaction back.
				if (interrupt != null)
					interrupt.checkInterrupt();
				steps++;
				// Copy blocks to the temp table. These copies are blocks that
				// must be deleted
				executePS(tempInsertPS, strings[82]);

				// Get the sum of the blocks about to be deleted
				ResultSet rsBlocks = executeQueryPS(tempTableReadPS, strings[92]);
				try {
					rsBlocks.next();
					blockBytesRead = rsBlocks.getLong(1);
				} finally {
					rsBlocks.close();
				}
				blockBytesDeletedInProgress += blockBytesRead;
				if (logger.isDebugEnabled()) {
					logger.debug(strings[84]
							+ blockBytesRead);
				}

				executeUpdatePS(tempInsertDeletePS, strings[96]);
				// The count is read back from the statement after the update; it is this count,
				// not the byte total, that ends the loop.
				blocksCopied = tempInsertDeletePS.getUpdateCount();
				blocksDeletedInProgress += blocksCopied;
				if (logger.isDebugEnabled()) {
					logger.debug(strings[94]
							+ blocksCopied);
				}
				// Called before the zero check, so the monitor also sees the final empty step.
				if (monitor != null)
					monitor.deletedBlocks(blocksCopied, blockBytesRead);

				// We are done once a step deletes no more blocks
				if (blocksCopied == 0) {
					if (insertWatch != null) {
						insertWatch.stop();
					}
					if (logger.isDebugEnabled()) {
						if (insertWatch != null && steps != 0) {
							logger.debug(strings[97]
									+ (insertWatch.getTime() / steps));
						}
					}
					break;
				}

				executeUpdatePS(tempTableCleanup, strings[86]);
				if (logger.isDebugEnabled())
					logger.debug(strings[95] + tempTableCleanup.getUpdateCount());

				if (tempDeletePS != null) {
					executeUpdatePS(tempDeletePS, strings[85]);
					if (logger.isDebugEnabled())
						logger.debug(strings[88] + tempDeletePS.getUpdateCount());
				}
				// Clears the temp table so the next step's byte total and count cover only the
				// next batch.
				truncateTempTable(tempTableName);
			}
		} finally {
			// Drops the temp table and closes every prepared statement even when a step throws;
			// statements never prepared are still null and are skipped.
			if (tempTableName != null)
				dropTempTable(tempTableName);
			if (tempInsertPS != null)
				tempInsertPS.close();
			if (tempTableReadPS != null)
				tempTableReadPS.close();
			if (tempDeletePS != null)
				tempDeletePS.close();
			if (tempInsertDeletePS != null)
				tempInsertDeletePS.close();
			if (tempTableCleanup != null)
				tempTableCleanup.close();
		}
		// Skipped when an exception leaves the loop, so only completed loops reach deletedBlocks.
		this.deletedBlocks(blocksDeletedInProgress, blockBytesDeletedInProgress);
		return blocksDeletedInProgress;
	}
	
	/**
	 * Builds a batched insert that copies rows tied to the older and newer recovery point IDs and
	 * to the block numbers in listTableName into a per-recovery-point temp table, then hands it to
	 * deleteBlocksInSteps. Stage 1 and stage 3 both use the same temp table name, which works
	 * because deleteBlocksInSteps drops it before it returns.
	 */
	private long deleteBlocksInRangeAndList(long rpId, long olderRpId,
			long newerRpId, String listTableName, InterruptChecker interrupt,
			DeleteMonitor monitor) throws SQLException, BlockStoreException, InterruptedException {

		// Name of the temp table that collects the blocks to delete
		String tableName = strings[14] + rpId;

		// Query to insert from the block table into the temp table
		// from the range and from the given list
		String tempInsertSql = strings[6]
		                          + tableName
		                          + strings[18]
		                          + strings[24]
		                          + blockNumColumn
		                          + strings[24]
		                          + blockBytesColumn
		                          + strings[24]
		                          + recoveryPointIdColumn
		                          + strings[15]
		                          + strings[16]
		                          + olderRpId
		                          + strings[23]
		                          + newerRpId
		                          + strings[19]
		                          + strings[17]
		                          + listTableName
		                          + strings[21]
		                          + deleteBatchSize;

		// Uses the same statement prefix as truncateTempTable on the list table, with a clause
		// referring to the temp table; it runs after each step as the optional delete.
		String tempInsertTableDeleteSql = strings[20] + listTableName
				+ strings[22] + strings[25]
				+ tableName + "";

		return deleteBlocksInSteps(tableName, tempInsertSql,
				tempInsertTableDeleteSql,
				interrupt, monitor);

	}
	
	// Copy unallocated blocks to the temp table
	private long buildUnAllocatedBlocksTempTable(long rpId, RecoveryPoint olderRP,
			RecoveryPoint newerRP, String tempTableName, InterruptChecker interrupt)
			throws BlockStoreException, InterruptedException {
		if (interrupt != null)
			interrupt.checkInterrupt();
		long unAllocatedBlocks = 0;
		StopWatch findWatch = null;
		StopWatch writeWatch = null;
		try {
			BlockBitmap olderBlockBitmap = BlockStore
					.readBlockBitmap(olderRP);
			BlockBitmap newerBlockBitmap = BlockStore
					.readBlockBitmap(newerRP);
			// Limiting the scan to the smaller count keeps both bitmap lookups inside their
			// ranges.
			long maxBlockCount = Math.min(olderRP.getTotalBlockCount(),
					newerRP.getTotalBlockCount());
			long currentBlock = 0;

			// Statistics
			if (logger.isDebugEnabled()) {
				// Started and at once suspended so each watch later accumulates only the time
				// spent between its resume and suspend calls.
				findWatch = new StopWatch();
				writeWatch = new StopWatch();
				findWatch.start();
				findWatch.suspend();
				writeWatch.start();
				writeWatch.suspend();
			}
			PreparedStatement insertStmt = null;
			try {
				insertStmt = connection.prepareStatement(strings[6]
						+ tempTableName + strings[4]);
			} catch (SQLException e) {
				throw new BlockStoreException(e, createTempStatementFailedMessage);
			}
			if (logger.isDebugEnabled()) {
				logger.debug(strings[10]);
			}

			while (currentBlock < maxBlockCount) {
				if (interrupt != null)
					interrupt.checkInterrupt();
				if (logger.isDebugEnabled() && findWatch != null)
					findWatch.resume();
				// Find the next block that is allocated in the older recovery
				// point but not in the newer one
				while (currentBlock < maxBlockCount
						&& (!olderBlockBitmap.isAllocated(currentBlock) || newerBlockBitmap.isAllocated(currentBlock))) {
					// Skip blocks that are not allocated in the older recovery point
					while (currentBlock < maxBlockCount && !olderBlockBitmap.isAllocated(currentBlock)) {
						currentBlock++;
					}
					// Skip blocks that are still allocated in the newer recovery point
					while (currentBlock < maxBlockCount && newerBlockBitmap.isAllocated(currentBlock)) {
						currentBlock++;
					}
				}
				if (logger.isDebugEnabled() && findWatch != null) {
					findWatch.suspend();
				}

				// If we still have a block then
				// copy it to the unallocated table
				if (currentBlock < maxBlockCount) {
					if (logger.isDebugEnabled() && writeWatch != null) {
						writeWatch.resume();
					}
					insertUnAllocatedBlockInTempTable(insertStmt, currentBlock);
					if (logger.isDebugEnabled() && writeWatch != null) {
						writeWatch.suspend();
					}
					currentBlock++;
					unAllocatedBlocks++;
				}
			}
			if (logger.isDebugEnabled() && findWatch != null
					&& writeWatch != null) {
				logger.debug(strings[7]);
				logger.debug(strings[5] + findWatch.getTime());
				logger.debug(strings[8] + writeWatch.getTime());
				logger.debug(strings[9] + unAllocatedBlocks);
			}

			return unAllocatedBlocks;
		} catch (FsException e) {
			throw new BlockStoreException(e, deleteRecoveryPointFailedMessage, rpId);
		} catch (IOException e) {
			throw new BlockStoreException(e, deleteRecoveryPointFailedMessage, rpId);
		}
	}
	
	// Delete blocks that are allocated on the recovery point being deleted
	// but are not allocated on the newer recovery point
	private long deleteRecoveryPointStage1(long rpId, long olderRpId, long newerRpId, 
			RecoveryPoint olderRP, RecoveryPoint newerRP, InterruptChecker interrupt, DeleteMonitor monitor) throws BlockStoreException,
			InterruptedException {

		// Stage 1: the list table is built in Java from the bitmaps, and the batched delete runs
		// only when at least one block was found, so an empty list skips deleteBlocksInSteps and
		// reports 0.
		if (interrupt != null)
			interrupt.checkInterrupt();

		if (monitor != null)
			monitor.startedUnallocated();
		// Create empty extent tree
		new ExtentTree(0,
				olderRP.getTotalBlockCount());

		long rs1Deleted = 0;
		String tempTableName = strings[71] + rpId;
		createBlockNumTempTable(tempTableName);
		try {
			long unAllocatedBlocks = buildUnAllocatedBlocksTempTable(rpId,
					olderRP, newerRP, tempTableName, interrupt);

			// Delete rows from unallocated list and block range
			if (unAllocatedBlocks > 0) {
				try {
					rs1Deleted = deleteBlocksInRangeAndList(rpId,
							olderRpId, newerRpId, tempTableName, interrupt,
							monitor);
				} catch (SQLException e) {
					throw new BlockStoreException(e,
							deleteUnallocatedBlocksFailedMessage);
				}
			}
		} finally {
			// The list table is dropped even when the build or delete throws; on that path
			// finishedUnallocated is not called.
			dropTempTable(tempTableName);
		}
		if (logger.isDebugEnabled())
			logger.debug(strings[70]);
		if (monitor != null)
			monitor.finishedUnallocated();
		return rs1Deleted;
	}
	
	// Delete blocks past the end of the newer recovery point
	private long deleteRecoveryPointStage2(long rpId, long olderRpId, long newerRpId, 
			long olderMaxBlock, long newerMaxBlock, InterruptChecker interrupt,
			DeleteMonitor monitor) throws BlockStoreException, InterruptedException {

		// Stage 2 only does work when the newer recovery point has fewer blocks. Example: older
		// 1000 and newer 800 appends 800 into the insert; with 800 and 1000, or equal counts, it
		// returns 0 and only notifies the monitor.
		if (monitor != null)
			monitor.startedResized();
		long rs2Deleted = 0;
		if (newerMaxBlock < olderMaxBlock) {
			String tempTableName = strings[79]
					+ rpId;
			String tempInsertSql = strings[6]
					+ tempTableName + strings[18]
					+ strings[24] + blockNumColumn
					+ strings[24] + blockBytesColumn
					+ strings[24] + recoveryPointIdColumn
					+ strings[15] + strings[16] + olderRpId
					+ strings[23] + newerRpId
					+ strings[81] + newerMaxBlock
					+ strings[80] + deleteBatchSize;
			try {

				// No optional delete statement here, because this stage works from a block-number
				// bound instead of a list table.
				rs2Deleted = deleteBlocksInSteps(tempTableName, tempInsertSql, null,
						interrupt, monitor);

				if (logger.isDebugEnabled())
					logger.debug(strings[78]);

			} catch (SQLException e) {
				throw new BlockStoreException(e, deletePastEndBlocksFailedMessage);
			}
		}
		if (monitor != null)
			monitor.finishedResized();
		return rs2Deleted;
	}
	
	
	// Delete blocks that are both allocated in the recovery point being deleted
	// and allocated in the newer recovery point
	private long deleteRecoveryPointStage3(long rpId, long olderRpId, long newerRpId, 
			InterruptChecker interrupt, DeleteMonitor monitor) throws BlockStoreException, InterruptedException {

		// Stage 3 fills its list table with one insert-select built around newerRpId, then reuses
		// deleteBlocksInRangeAndList; its list table name differs from stage 1's, so both can use
		// the same recovery point ID.
		if (monitor != null)
			monitor.startedOverwritten();
		long rs3Deleted = 0;
		String tempTableName = strings[64]
				+ rpId;
		try {
			createBlockNumTempTable(tempTableName);

			String tempInsertSql = strings[6]
					+ tempTableName + strings[63]
					+ newerRpId;
			if (logger.isDebugEnabled())
				printExplainQueryDebug(tempInsertSql);
			PreparedStatement tempInsertPS = connection
					.prepareStatement(tempInsertSql);
			executePS(tempInsertPS, strings[65]);
			tempInsertPS.close();
			rs3Deleted = deleteBlocksInRangeAndList(rpId,
					olderRpId, newerRpId, tempTableName, interrupt, monitor);
		} catch (SQLException e) {
			throw new BlockStoreException(e, deleteOverwrittenBlocksFailedMessage);
		} finally {
			// Runs whether or not creation succeeded, since creation is inside the try.
			dropTempTable(tempTableName);
		}
		if (monitor != null)
			monitor.finishedOverwritten();
		return rs3Deleted;
	}

	/**
	 * Removes the recovery point's own row; called only after all three stages, inside the same
	 * transaction.
	 */
	private synchronized void removeRecoveryPointFromRPS(long rpId)
			throws BlockStoreException {
		try (PreparedStatement deleteRpStmt = connection
					.prepareStatement(strings[77])) {
			deleteRpStmt.setLong(1, rpId);
			deleteRpStmt.executeUpdate();
		} catch (SQLException e) {
			throw new BlockStoreException(e,
					removeRecoveryPointFailedMessage, rpId);
		}
	}
	
	/**
	 * Removes the allocation extents stored for rpId, after its row is removed and before the
	 * commit.
	 */
	private synchronized void removeAllocationExtents(long rpId)
			throws BlockStoreException {
		try (PreparedStatement deleteAllocStmt = connection
					.prepareStatement(strings[45])) {
			deleteAllocStmt.setLong(1, rpId);
			deleteAllocStmt.executeUpdate();
		} catch (SQLException e) {
			throw new BlockStoreException(e,
					deleteAllocationExtentsFailedMessage, rpId);
		}
	}
	
	/**
	 * Deletes recovery point rpId while keeping its newer neighbour usable: under rpId's write
	 * lock and inside one transaction, the three stages remove blocks by comparing rpId with the
	 * next newer recovery point, then its row and extents are removed. Everything is committed
	 * only if every step finishes; any exception, including an interrupt, rolls all of it back.
	 */
	@Override
	public void deleteRecoveryPoint(long rpId, Cipher cipher,
			InterruptChecker interrupt, DeleteMonitor monitor) throws BlockStoreException, InterruptedException {
		// Checked before taking any lock or touching the database.
		if (rpId < 0) {
			throw new IllegalArgumentException(strings[123]);
		}

		if (interrupt != null)
			interrupt.checkInterrupt();

		long rpBlocksDeleted = 0;

		StopWatch watch = new StopWatch();
		watch.start();
		// Size before DELETE statistics
		if (logger.isDebugEnabled())
			logger.debug(strings[110]
					+ getPageCount()
					+ strings[119]
					+ getPageSize()
					+ strings[114]
					+ getFreeListCount() + "");

		// The write lock from the base class is held for the whole delete, including the commit or
		// rollback, and released in the outer finally even if setup throws.
		Lock lock = getRecoveryPointRWLock(rpId).writeLock();
		lock.lock();
		try {
			setTempTableTypeFile();

			beginTransaction();
			boolean success = false;
			if (monitor != null)
				monitor.startedDelete();
			try {
				// Retrieve the newest rp ID to determine if we are deleting the
				// the newest
				long newestRpId = getNewestRecoveryPointID();
				// The newest recovery point has no newer one to compare against, so it cannot be
				// deleted.
				if (rpId == newestRpId) {
					throw new BlockStoreException(newestRecoveryPointDeleteMessage);
				}
				// Check the recovery point ID. If it is out of range throw an
				// exception
				if (rpId > newestRpId || newestRpId < 0) {
					throw new BlockStoreException(invalidRecoveryPointIdMessage, rpId);
				}
				// Get older and newer rps as they will define what we delete
				long olderRpId = getOlderRecoveryPointID(rpId);
				long newerRpId = getNewerRecoveryPointID(rpId);
				if (logger.isDebugEnabled()) {
					logger.debug(strings[117]
							+ rpId
							+ strings[111]
							+ olderRpId
							+ strings[118]
							+ newerRpId + "");
				}

				long rs1Deleted = 0;
				long rs2Deleted = 0;
				long rs3Deleted = 0;
				long olderMaxBlock;
				long newerMaxBlock;

				// Get information about the recovery point that is being
				// deleted
				RecoveryPoint olderRP = this.openRecoveryPoint(rpId, cipher);
				try {
					// Get information about the newer recovery point
					RecoveryPoint newerRp = this.openRecoveryPoint(newerRpId, cipher);
					try {
						// Block counts are captured before both recovery points are closed,
						// because stage 2 needs only these numbers.
						olderMaxBlock = olderRP.getTotalBlockCount();
						newerMaxBlock = newerRp.getTotalBlockCount();

						rs1Deleted = deleteRecoveryPointStage1(rpId, olderRpId, newerRpId, olderRP, newerRp, interrupt, monitor);

					} finally {
						newerRp.close();
					}
				} finally {
					olderRP.close();
				}
				rs2Deleted = deleteRecoveryPointStage2(rpId, olderRpId, newerRpId, olderMaxBlock, newerMaxBlock, interrupt, monitor);
				rs3Deleted = deleteRecoveryPointStage3(rpId, olderRpId, newerRpId, interrupt, monitor);
				// Total for the debug log; each stage has already passed its own totals to
				// deletedBlocks.
				rpBlocksDeleted = rs1Deleted + rs2Deleted + rs3Deleted;

				removeRecoveryPointFromRPS(rpId);
				removeAllocationExtents(rpId);

				watch.stop();
				if (logger.isDebugEnabled()) {
					logger.debug(strings[112]
							+ rpId
							+ strings[121]
							+ watch.getTime() / 1000
							+ strings[108]
							+ strings[113]
							+ rpBlocksDeleted
							+ strings[115]);
					logger.debug(strings[110]
							+ getPageCount()
							+ strings[119]
							+ getPageSize()
							+ strings[114]
							+ getFreeListCount()
							+ "");
				}
				// Set only after every stage and removal returned, so any exception above leads to
				// rollback.
				success = true;
			} finally {
				if (success) {
					if (logger.isDebugEnabled())
						logger.debug(strings[122]);
					commitChanges();
					if (logger.isDebugEnabled())
						logger.debug(strings[120]);
				} else {
					if (logger.isDebugEnabled())
						logger.debug(strings[116]);
					rollbackChanges();
					if (logger.isDebugEnabled())
						logger.debug(strings[109]);
				}
				// Always called, with the outcome, whether the transaction was committed or rolled
				// back.
				if (monitor != null)
					monitor.finishedDelete(success);
			}

		} finally {
			lock.unlock();
		}
	

	}

	/**
	 * Returns an operation whose statement and query are created as soon as the anonymous object
	 * is built, using a query built around pageCount; a pageCount of 0 or less is refused first.
	 * Callers call continueVacuum until it returns false, then close.
	 */
	@Override
	public VacuumOperation startVacuum(final int pageCount) throws BlockStoreException {
		if (pageCount <= 0) {
			throw new IllegalArgumentException(strings[47]);
		}
		try {
			return new VacuumOperation() {
				Statement stmt = connection.createStatement();
				ResultSet rs = stmt.executeQuery("" + pageCount + "");

				@Override
				public boolean continueVacuum() throws BlockStoreException {
					try {
						// Each call advances the result by one row; false means the query has no
						// more rows.
						return rs.next();
					} catch (SQLException e) {
						throw new BlockStoreException(e, "");
					}
				}

				@Override
				public void close() throws BlockStoreException {
					try {
						// Closing the statement also closes its result set under JDBC rules.
						stmt.close();
					} catch (SQLException e) {
						throw new BlockStoreException(e, "");
					}
				}
			};
		} catch (SQLException e) {
			e.printStackTrace();
			throw new BlockStoreException(e, strings[46]);

		}
	}

	

	/**
	 * Returns the open ResultSet to the caller, who owns it; the statement behind it stays open
	 * and is reachable through getStatement for closing.
	 */
	@Override
	protected ResultSet readAllBlockSums(final long rpId)
			throws BlockStoreException {
		try {
			final PreparedStatement stmt = connection
					.prepareStatement(strings[127]);
			stmt.setLong(1, rpId);

			return stmt.executeQuery();
		} catch (SQLException e) {
			throw new BlockStoreException(e, getBlockSumsFailedMessage,
					rpId);
		}
	}
	
	/**
	 * Both the statement and its result set are handed to the reader, which holds them after this
	 * method returns; failures reuse the block-sums message.
	 */
	@Override
	protected AllocationExtentReader readAllocationExtents(final long rpId) throws BlockStoreException {
		try {
			final PreparedStatement stmt = connection.prepareStatement(readAllocationExtentSQL);
			stmt.setLong(1, rpId);
			final ResultSet rs = stmt.executeQuery();
			return new AllocationExtentReader(rpId, stmt, rs);
		} catch (SQLException e) {
			throw new BlockStoreException(e, getBlockSumsFailedMessage, rpId);
		}
	}

	// XOR-decodes an obfuscated string literal
	private static String decode(String encoded) {
		// Each character is XORed with one of five keys chosen by its index modulo 5, so the key
		// pattern repeats every five characters; XOR with the same key twice restores a character,
		// and the result is interned so equal texts share one instance.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 23;
				break;
			case 1:
				key = 50;
				break;
			case 2:
				key = 112;
				break;
			case 3:
				key = 76;
				break;
			default:
				key = 86;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Filled in the static initializer, which runs when the class is initialized and so before any
	 * instance field initializer reads it.
	 */
	static private final String[] strings;
	static {
		String[] decoded = new String[128];
		// Only the first 127 slots are filled
		for (int index = 0; index < 127; index++) {
			decoded[index] = decode("");
		}
		strings = decoded;
	}
}

package com.dalralin.backup.server.disksafe.blockstore;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import mazz.i18n.Msg;
import mazz.i18n.annotation.I18NMessage;

/**
 * Reads the allocated extents of a recovery point, one row each: first block in column 1,
 * block count in column 2. Closing it closes the query.
 */
public class AllocationExtentReader {

	@I18NMessage("Failed to read the allocation extents of recovery point {0}")
	public static final String readExtentsFailedMessage = "blockstore.extents.read.failed";

	private final long rpId;
	private final PreparedStatement stmt;
	private final ResultSet rs;

	public AllocationExtentReader(long rpId, PreparedStatement stmt, ResultSet rs) {
		this.rpId = rpId;
		this.stmt = stmt;
		this.rs = rs;
	}

	/**
	 * Moves to the next extent; false when there is none.
	 */
	public boolean next() throws IOException {
		try {
			return rs.next();
		} catch (SQLException e) {
			throw failed(e);
		}
	}

	public long getStartBlock() throws IOException {
		return column(1);
	}

	public long getBlockCount() throws IOException {
		return column(2);
	}

	public void close() throws IOException {
		try {
			rs.close();
			stmt.close();
		} catch (SQLException e) {
			throw failed(e);
		}
	}

	private long column(int index) throws IOException {
		try {
			return rs.getLong(index);
		} catch (SQLException e) {
			throw failed(e);
		}
	}

	private IOException failed(SQLException e) {
		return new IOException(Msg.createMsg(readExtentsFailedMessage, rpId).toString(), e);
	}
}

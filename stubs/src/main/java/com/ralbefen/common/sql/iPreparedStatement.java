// Stand-in for the maker's com.ralbefen.common.sql.iPreparedStatement (JDBC prepared statement with a string codec), written from its callers.
package com.ralbefen.common.sql;

import java.io.InputStream;
import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Wraps a JDBC PreparedStatement from iConnection: String parameters, also via setObject, go
 * through the connection's toDB before binding, executeQuery wraps results in an iResultSet on the
 * same connection, and the other calls except toString delegate directly.
 */
public class iPreparedStatement implements AutoCloseable {
	private final iConnection con;
	private final PreparedStatement pstmt;
	private final String sql;

	iPreparedStatement(iConnection con, PreparedStatement pstmt, String sql) {
		this.con = con;
		this.pstmt = pstmt;
		this.sql = sql;
	}

	public void setString(int index, String value) throws SQLException {
		pstmt.setString(index, con.toDB(value));
	}

	public void setInt(int index, int value) throws SQLException {
		pstmt.setInt(index, value);
	}

	public void setLong(int index, long value) throws SQLException {
		pstmt.setLong(index, value);
	}

	public void setNull(int index, int sqlType) throws SQLException {
		pstmt.setNull(index, sqlType);
	}

	public void setTimestamp(int index, Timestamp value) throws SQLException {
		pstmt.setTimestamp(index, value);
	}

	public void setObject(int index, Object value) throws SQLException {
		if (value instanceof String)
			pstmt.setObject(index, con.toDB((String) value));
		else
			pstmt.setObject(index, value);
	}

	public void setAsciiStream(int index, InputStream in, int length) throws SQLException {
		pstmt.setAsciiStream(index, in, length);
	}

	public void setCharacterStream(int index, Reader reader, int length) throws SQLException {
		pstmt.setCharacterStream(index, reader, length);
	}

	public iResultSet executeQuery() throws SQLException {
		return new iResultSet(con, pstmt.executeQuery());
	}

	public int executeUpdate() throws SQLException {
		return pstmt.executeUpdate();
	}

	public boolean execute() throws SQLException {
		return pstmt.execute();
	}

	public void addBatch() throws SQLException {
		pstmt.addBatch();
	}

	public int[] executeBatch() throws SQLException {
		return pstmt.executeBatch();
	}

	public void clearParameters() throws SQLException {
		pstmt.clearParameters();
	}

	/** Spelled as the callers spell it: clears the batch. */
	public void clearBacth() throws SQLException {
		pstmt.clearBatch();
	}

	@Override
	public void close() throws SQLException {
		pstmt.close();
	}

	/** The SQL text as given, for logging. */
	@Override
	public String toString() {
		return sql;
	}
}

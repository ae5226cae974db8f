// Stand-in for the maker's com.ralbefen.common.sql.iResultSet (JDBC result set with a string codec), written from its callers.
package com.ralbefen.common.sql;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Wraps a JDBC ResultSet: both getString forms and getClobString decode text through the
 * connection's fromDB; all other calls go straight to the wrapped set.
 */
public class iResultSet implements AutoCloseable {
	private final iConnection con;
	private final ResultSet rs;

	iResultSet(iConnection con, ResultSet rs) {
		this.con = con;
		this.rs = rs;
	}

	public boolean next() throws SQLException {
		return rs.next();
	}

	public boolean first() throws SQLException {
		return rs.first();
	}

	public String getString(int index) throws SQLException {
		return con.fromDB(rs.getString(index));
	}

	public String getString(String column) throws SQLException {
		return con.fromDB(rs.getString(column));
	}

	public int getInt(int index) throws SQLException {
		return rs.getInt(index);
	}

	public int getInt(String column) throws SQLException {
		return rs.getInt(column);
	}

	public long getLong(int index) throws SQLException {
		return rs.getLong(index);
	}

	public byte[] getBytes(int index) throws SQLException {
		return rs.getBytes(index);
	}

	/** The whole CLOB as text, null for SQL NULL. */
	public String getClobString(int index) throws SQLException {
		Clob clob = rs.getClob(index);
		if (clob == null)
			return null;
		return con.fromDB(clob.getSubString(1, (int) clob.length()));
	}

	public int getFetchSize() throws SQLException {
		return rs.getFetchSize();
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return rs.getMetaData();
	}

	@Override
	public void close() throws SQLException {
		rs.close();
	}
}

// Stand-in for the maker's com.ralbefen.common.sql.iConnection (JDBC connection with a string codec), written from its callers.
package com.ralbefen.common.sql;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class iConnection implements AutoCloseable {
	private final Connection con;
	/** null when no codec is set or the name is not a Java charset: strings then pass as they are */
	private final Charset charset;

	iConnection(Connection con, String codec) {
		this.con = con;
		Charset cs = null;
		if (codec != null && codec.trim().length() > 0) {
			try {
				cs = Charset.forName(codec.trim());
			} catch (Exception e) {
				cs = null;
			}
		}
		this.charset = cs;
	}

	/**
	 * Outgoing text: its bytes in the codec's charset, carried one byte per char (ISO-8859-1).
	 */
	String toDB(String s) {
		if (s == null || charset == null)
			return s;
		return new String(s.getBytes(charset), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Incoming text: the reverse of toDB.
	 */
	String fromDB(String s) {
		if (s == null || charset == null)
			return s;
		return new String(s.getBytes(StandardCharsets.ISO_8859_1), charset);
	}

	public iPreparedStatement prepareStatement(String sql) throws SQLException {
		return new iPreparedStatement(this,
				con.prepareStatement(toDB(sql), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY), sql);
	}

	public iStatement createStatement() throws SQLException {
		return new iStatement(this, con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY));
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		return con.prepareCall(toDB(sql));
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		con.setAutoCommit(autoCommit);
	}

	public boolean getAutoCommit() throws SQLException {
		return con.getAutoCommit();
	}

	public void commit() throws SQLException {
		con.commit();
	}

	public void rollback() throws SQLException {
		con.rollback();
	}

	@Override
	public void close() throws SQLException {
		con.close();
	}
}

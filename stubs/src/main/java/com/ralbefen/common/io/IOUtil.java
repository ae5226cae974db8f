// Stand-in for the maker's com.ralbefen.common.io.IOUtil (quiet close, commit and rollback helpers), written from its callers.
package com.ralbefen.common.io;

import java.sql.SQLException;

import com.ralbefen.common.sql.iConnection;

public class IOUtil {

	private IOUtil() {
	}

	/**
	 * Closes any resource the callers pass (streams, readers, writers, sockets, files, channels,
	 * JDBC objects, the i* wrappers, class loaders); null-safe, swallows every exception.
	 */
	public static void closeQuietly(AutoCloseable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (Exception e) {
		}
	}

	/** Commits when the connection is not in auto-commit mode. */
	public static void commit(iConnection con) throws SQLException {
		if (con != null && !con.getAutoCommit())
			con.commit();
	}

	public static void commitQuietly(iConnection con) {
		try {
			commit(con);
		} catch (Exception e) {
		}
	}

	/** Rolls back when the connection is not in auto-commit mode; never throws. */
	public static void rollback(iConnection con) {
		try {
			if (con != null && !con.getAutoCommit())
				con.rollback();
		} catch (Exception e) {
		}
	}
}

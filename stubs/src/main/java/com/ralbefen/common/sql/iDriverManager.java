// Stand-in for the maker's com.ralbefen.common.sql.iDriverManager (codec-aware JDBC connection factory), written from its callers.
package com.ralbefen.common.sql;

import java.sql.DriverManager;
import java.sql.SQLException;

public class iDriverManager {

	private iDriverManager() {
	}

	/**
	 * Opens a connection through java.sql.DriverManager (the caller has loaded the driver class).
	 * codec is a charset name; null or empty means strings pass unchanged.
	 */
	public static iConnection getConnection(String url, String user, String password, String codec) throws SQLException {
		return new iConnection(DriverManager.getConnection(url, user, password), codec);
	}
}

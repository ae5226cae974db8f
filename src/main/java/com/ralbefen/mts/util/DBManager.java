/*
 * Opens JDBC connections through the library's driver manager, one to the main database and one to
 * the UMS database, each with auto-commit on. The main database settings are read from Config
 * once, in the constructor, while the UMS settings are read again on every call. If the first
 * connect fails and Config reports a dual database, both methods retry once against the main
 * database's second URL; otherwise the failure is rethrown.
 */
package com.ralbefen.mts.util;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iDriverManager;
import com.ralbefen.mts.Config;

public class DBManager {
	private String m_sDriver = null;
	private String m_sUrl = null;
	private String m_sUser = null;
	private String m_sPassword = null;
	private String m_sCodec = null;

	public DBManager() {
		this.m_sDriver = Config.getJdbcDriver();
		this.m_sUrl = Config.getJdbcUrl();
		this.m_sUser = Config.getJdbcUser();
		this.m_sPassword = Config.getJdbcPassword();
		this.m_sCodec = Config.getJdbcCodec();
	}

	public iConnection getConnection() throws Exception {
		iConnection con = null;

		try {
			// Loads the driver class so it can register itself before the connect; a missing class
			// goes straight to the outer catch.
			Class.forName(m_sDriver);
			try { // SQL Connect Error일때 DB2 Connect Try
				con = iDriverManager.getConnection(m_sUrl, m_sUser, m_sPassword, m_sCodec);
				con.setAutoCommit(true);
			} catch (Exception ex) {
				if (!Config.isDbDual()) {
					throw ex;
				} else {
					con = iDriverManager.getConnection(Config.getJdbcUrl2(), m_sUser, m_sPassword, m_sCodec);
					con.setAutoCommit(true);
				}
			}
		} catch( Exception e ) {
			// con is still null if the first connect threw, or it holds a connection whose
			// setAutoCommit failed; closing it quietly stops a half-opened connection from leaking
			// before the error is passed on.
			IOUtil.closeQuietly(con);
			throw e;
		}

		return con;
	}
	
	public iConnection getUmsConnection() throws Exception {
		iConnection con = null;
		try {
			Class.forName(Config.getUmsJdbcDriver());
			try { // SQL Connect Error일때 DB2 Connect Try
				con = iDriverManager.getConnection(Config.getUmsJdbcUrl(), Config.getUmsJdbcUser(), Config.getUmsJdbcPassword(), Config.getUmsJdbcCodec());
				con.setAutoCommit(true);
			} catch (Exception ex) {
				// XURE가 DB2를 사용하는 경우 DB2로 Fail-Over
				if (Config.isDbDual()) {
					// The fallback uses the main database's second URL with the main user,
					// password and codec, not the UMS ones.
					con = iDriverManager.getConnection(Config.getJdbcUrl2(), m_sUser, m_sPassword, m_sCodec);
					con.setAutoCommit(true);
				} else {
					throw ex;
				}
			}
		} catch( Exception e ) {
			IOUtil.closeQuietly(con);
			throw e;
		}
		return con;
	}
	
	public void close() {
	}

	public static void closeQuietly(DBManager dbManager) {
		if (dbManager != null)
			dbManager.close();

	}
}

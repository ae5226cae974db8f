// Stand-in for the maker's com.ralbefen.sw.lib.data.BaseDao (named queries on the main database), written from its callers.
package com.ralbefen.sw.lib.data;

import com.ralbefen.common.security.aria.Aria;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Takes the main database's JDBC settings from global.conf (jdbc.driver, jdbc.url, jdbc.user,
 * jdbc.password; with cipher=on the password is Aria-decrypted under encrypted.key, as Config
 * does). The statements are plain JDBC; the sql map name is kept for the log only.
 */
public class BaseDao {
	private static String m_sSqlMap;
	private static String m_sUrl;
	private static String m_sUser;
	private static String m_sPassword;

	public static synchronized void init(String _sSqlMap, String _sGlobalConf) throws Exception {
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(_sGlobalConf), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		String sDriver = p.getProperty("jdbc.driver", "").trim();
		String sUrl = p.getProperty("jdbc.url", "").trim();
		String sUser = p.getProperty("jdbc.user", "").trim();
		String sPassword = p.getProperty("jdbc.password", "");
		if (sDriver.equals("") || sUrl.equals("") || sUser.equals("")) {
			throw new Exception("jdbc.driver, jdbc.url and jdbc.user must be set in " + _sGlobalConf);
		}
		if (p.getProperty("cipher", "off").trim().equalsIgnoreCase("on")) {
			Aria.setWiseuKey(p.getProperty("encrypted.key", "wiseu"));
			sPassword = Aria.wiseuDecrypt(sPassword);
		}
		Class.forName(sDriver);
		m_sSqlMap = _sSqlMap;
		m_sUrl = sUrl;
		m_sUser = sUser;
		m_sPassword = sPassword;
	}

	/** a new connection to the main database; the caller closes it */
	public static Connection getConnection() throws SQLException {
		if (m_sUrl == null) {
			throw new SQLException("BaseDao not initialized");
		}
		return DriverManager.getConnection(m_sUrl, m_sUser, m_sPassword);
	}

	/**
	 * Runs the named statement. "selectTraceUrlList" gives a Map of open_url, reject_url and
	 * link_url (non-null values only) from the one row of nvtraceurl, an empty Map without a row.
	 */
	public static Object queryForObject(String _sId) throws SQLException {
		if (!"selectTraceUrlList".equals(_sId)) {
			throw new SQLException("unknown statement " + _sId + " in " + m_sSqlMap);
		}
		Map<String, String> map = new HashMap<String, String>();
		try (Connection con = getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT open_url, reject_url, link_url FROM nvtraceurl");
				ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				String[] saKeys = { "open_url", "reject_url", "link_url" };
				for (int i = 0; i < saKeys.length; i++) {
					String s = rs.getString(i + 1);
					if (s != null) map.put(saKeys[i], s);
				}
			}
		}
		return map;
	}
}

// Stand-in for the maker's com.ralbefen.common.security.DataSecurity (column encryption before DB writes), written from its callers; encryption by Aria.
package com.ralbefen.common.security;

import com.ralbefen.common.security.aria.Aria;

/**
 * The flag is on when the setting security.data (SecurityConfig) is "on"; it is read once. When on,
 * every column is handled the same way: "ENCRYPT" gives Aria.wiseuEncrypt of the value, "DECRYPT"
 * gives Aria.wiseuDecrypt. When off, or for a null value, the value is returned unchanged.
 */
public class DataSecurity {
	private static DataSecurity m_instance;

	private final boolean m_bSecurity;

	private DataSecurity() {
		m_bSecurity = "on".equalsIgnoreCase(SecurityConfig.getProperty("security.data", "off").trim());
	}

	public static synchronized DataSecurity getInstance() {
		if (m_instance == null) {
			m_instance = new DataSecurity();
		}
		return m_instance;
	}

	public boolean getSecurityFlag() {
		return m_bSecurity;
	}

	public String securityWithColumn(String value, String column, String mode) {
		if (!m_bSecurity || value == null) {
			return value;
		}
		if ("ENCRYPT".equalsIgnoreCase(mode)) {
			return Aria.wiseuEncrypt(value);
		} else if ("DECRYPT".equalsIgnoreCase(mode)) {
			return Aria.wiseuDecrypt(value);
		}
		throw new IllegalArgumentException("unknown security mode " + mode + " for column " + column);
	}
}

// Stand-in for the maker's com.ralbefen.common.security.SecurityConfig (security settings), written from its callers; the settings are the JVM's system properties (-Dsecurity.class=..., -Dsecurity.default.password=...).
package com.ralbefen.common.security;

import java.util.Properties;

public class SecurityConfig {

	public static String getProperty(String key) {
		return System.getProperty(key);
	}

	public static String getProperty(String key, String def) {
		return System.getProperty(key, def);
	}

	/** A copy, so that a MailSecurity cannot change the JVM's properties. */
	public static Properties getProperties() {
		return (Properties) System.getProperties().clone();
	}
}

// Stand-in for the maker's com.ralbefen.common.util.StringUtil (blank/default/replace helpers), written from its callers.
package com.ralbefen.common.util;

import org.apache.commons.lang.StringUtils;

public class StringUtil {

	public static boolean isBlank(String s) {
		return StringUtils.isBlank(s);
	}

	public static boolean isNotBlank(String s) {
		return StringUtils.isNotBlank(s);
	}

	public static String defaultIfBlank(String s, String def) {
		return StringUtils.isBlank(s) ? def : s;
	}

	public static String defaultIfEmpty(String s, String def) {
		return StringUtils.defaultIfEmpty(s, def);
	}

	public static String trimToEmpty(String s) {
		return StringUtils.trimToEmpty(s);
	}

	/** Replaces every occurrence of from; null text stays null. */
	public static String replace(String text, String from, String to) {
		return StringUtils.replace(text, from, to);
	}
}

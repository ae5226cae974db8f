// Stand-in for the maker's com.ralbefen.common.util.LoggerAid (exception as one log line), written from its callers.
package com.ralbefen.common.util;

public class LoggerAid {

	/** The exception's class and message and where it was thrown, on one line. */
	public static String onlyOneLine(Throwable e) {
		if (e == null) return "null";
		StringBuilder sb = new StringBuilder(e.toString());
		StackTraceElement[] st = e.getStackTrace();
		if (st != null && st.length > 0) {
			sb.append(" at ").append(st[0]);
		}
		return sb.toString().replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ');
	}
}

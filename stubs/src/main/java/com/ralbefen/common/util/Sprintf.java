// Stand-in for the maker's com.ralbefen.common.util.Sprintf (fixed-width text like C's sprintf), written from its callers.
package com.ralbefen.common.util;

public class Sprintf {

	/** Right-aligned in width spaces; a negative width left-justifies. Never cut. */
	public static String format(long n, int width) {
		return pad(String.valueOf(n), width, ' ', false);
	}

	/** Right-aligned in width spaces; a negative width left-justifies and cuts to that width. */
	public static String format(String s, int width) {
		return pad(s == null ? "" : s, width, ' ', width < 0);
	}

	/** Right-aligned, filled on the left with pad (e.g. 7, 6, '0' gives "000007"). */
	public static String format(long n, int width, char pad) {
		return pad(String.valueOf(n), width, pad, false);
	}

	public static String format(String s, int width, char pad) {
		return pad(s == null ? "" : s, width, pad, false);
	}

	private static String pad(String s, int width, char pad, boolean cut) {
		boolean left = width < 0;
		int w = Math.abs(width);
		if (s.length() >= w) {
			return cut ? s.substring(0, w) : s;
		}
		StringBuilder sb = new StringBuilder(w);
		if (left) sb.append(s);
		for (int i = s.length(); i < w; i++) sb.append(pad);
		if (!left) sb.append(s);
		return sb.toString();
	}
}

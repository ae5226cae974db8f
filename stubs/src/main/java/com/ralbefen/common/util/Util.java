// Stand-in for the maker's com.ralbefen.common.util.Util (config text, padding, elapsed time, ids), written from its callers.
package com.ralbefen.common.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.Properties;

public class Util {

	private static long s_lLastSeq = 0;
	private static long s_lMsgCount = 0;
	private static String s_sHost = null;

	/** Java-properties text to Properties. */
	public static Properties stringToProperties(String text) {
		Properties p = new Properties();
		try {
			p.load(new StringReader(text));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return p;
	}

	/** Left-pads s with pad to width (e.g. "12", 5, '0' gives "00012"); longer text stays whole. */
	public static String format(String s, int width, char pad) {
		return Sprintf.format(s, width, pad);
	}

	/** Time from start to end as HHmmss (hours may pass 99). */
	public static String getElapsedHHmmss(Date start, Date end) {
		long sec = Math.max(0, (end.getTime() - start.getTime()) / 1000);
		return String.format("%02d%02d%02d", sec / 3600, (sec / 60) % 60, sec % 60);
	}

	/** A new RFC 5322 Message-ID, "<time.count.pid@host>". */
	public static String getMessageId() {
		long n;
		synchronized (Util.class) {
			n = ++s_lMsgCount;
			if (s_sHost == null) {
				try {
					s_sHost = InetAddress.getLocalHost().getCanonicalHostName();
				} catch (Exception e) {
					s_sHost = "localhost";
				}
			}
		}
		return "<" + System.currentTimeMillis() + "." + n + "." + ProcessHandle.current().pid() + "@" + s_sHost + ">";
	}

	/** A number unique within this process, rising: the current time in ms, or one past the last. */
	public static synchronized long getResultSeq() {
		long now = System.currentTimeMillis();
		s_lLastSeq = (now > s_lLastSeq) ? now : s_lLastSeq + 1;
		return s_lLastSeq;
	}
}

// Stand-in for the maker's com.ralbefen.common.util.DateUtil (date formatting), written from its callers.
package com.ralbefen.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	public static String dateToString(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/** Now plus days (negative for the past), in the pattern. */
	public static String addDays(int days, String pattern) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return dateToString(pattern, c.getTime());
	}

	/** Now plus seconds, in the pattern. */
	public static String addSeconds(int seconds, String pattern) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.SECOND, seconds);
		return dateToString(pattern, c.getTime());
	}

	/** Now as an RFC 822 date for a mail's Date header, e.g. "Tue, 02 Jan 2024 09:05:00 +0900". */
	public static String getNowMimeDateTime() {
		return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date());
	}
}

/*
 * Times an interval in wall-clock milliseconds. start and stop record timestamps and return them
 * as time of day, while toString and getElepasedTime report the gap. stop must follow start for a
 * meaningful, non-negative value.
 */
package com.ralbefen.ASE.agent.util;

import com.ralbefen.common.util.DateUtil;

import java.util.Date;

public class StopWatch {

	private long m_lStart = 0;
	private long m_lEnd   = 0;

	public String start()
	{
		m_lStart = System.currentTimeMillis();

		return DateUtil.dateToString("HH:mm:ss:SSS", new Date(m_lStart));
	}

	public String stop()
	{
		m_lEnd = System.currentTimeMillis();
	
		return DateUtil.dateToString("HH:mm:ss:SSS", new Date(m_lEnd));
	}

	public String toString()
	{
		long lET = 0L;

		lET = m_lEnd - m_lStart;

		// 3723004 ms gives "01:02:03:004"; the hours are not wrapped at 24.
		return String.format("%02d:%02d:%02d:%03d", lET / 3600000, lET / 60000 % 60, lET / 1000 % 60, lET % 1000);
	}

	public String getSystemInfo()
	{
		String sOS = null, sJAVA = null;
		String sLS = System.getProperty("line.separator");

		sOS = System.getProperty("os.name") +
		             " " + 
			     System.getProperty("os.version") +
			     "  " +
			     System.getProperty("os.arch");

		sJAVA = System.getProperty("java.vendor") +
 			    "  Java " +
			    System.getProperty("java.version");

		// The OS line comes first, then the Java line, joined by the platform line separator.
		return sOS + sLS + sJAVA;
	}

	public long getElepasedTime()
	{
		return (m_lEnd  - m_lStart);
	}
}

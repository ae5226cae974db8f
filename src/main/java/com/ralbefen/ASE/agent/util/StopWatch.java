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

		// 32400000 ms is 9 hours. The difference is shifted by that amount before being formatted
		// as a time of day.
		lET = m_lEnd - m_lStart - 32400000; // UTC 로 변환

		return DateUtil.dateToString("HH:mm:ss:SSS", new Date(lET));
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

		return sOS + sLS + sJAVA;
	}

	public long getElepasedTime()
	{
		// Returns the same shifted value, not the raw end minus start. For example, a 1000 ms span
		// returns 1000 - 32400000.
		return (m_lEnd  - m_lStart - 32400000L);
	}
}

// Stand-in for the maker's com.ralbefen.sw.tms.tm.MtsServerInfo (MTS status answered to getServerInfo), written from its callers.
package com.ralbefen.sw.tms.tm;

public class MtsServerInfo extends ServerInfo {
	private final String m_sStartTime;
	private final int m_iJobCount;
	private final int m_iThreadCount;
	private final int m_iSmtpThreadCount;
	private final long m_lOpenFdCount;
	private final int m_iMaxMemoryMB;
	private final long m_lUsedMemoryMB;
	private final double m_dLoadAverage;
	private final int m_iMaxQueueSize;
	private final int m_iTotalQueueSize;

	public MtsServerInfo(String _sStartTime, int _iJobCount, int _iThreadCount, int _iSmtpThreadCount, long _lOpenFdCount,
			int _iMaxMemoryMB, long _lUsedMemoryMB, double _dLoadAverage, int _iMaxQueueSize, int _iTotalQueueSize) {
		m_sStartTime = _sStartTime;
		m_iJobCount = _iJobCount;
		m_iThreadCount = _iThreadCount;
		m_iSmtpThreadCount = _iSmtpThreadCount;
		m_lOpenFdCount = _lOpenFdCount;
		m_iMaxMemoryMB = _iMaxMemoryMB;
		m_lUsedMemoryMB = _lUsedMemoryMB;
		m_dLoadAverage = _dLoadAverage;
		m_iMaxQueueSize = _iMaxQueueSize;
		m_iTotalQueueSize = _iTotalQueueSize;
	}

	/** one line of name=value pairs separated by spaces */
	public String toString() {
		return new StringBuilder("start=").append(m_sStartTime == null ? "" : m_sStartTime.trim())
			.append(" jobs=").append(m_iJobCount)
			.append(" threads=").append(m_iThreadCount)
			.append(" smtpThreads=").append(m_iSmtpThreadCount)
			.append(" openFd=").append(m_lOpenFdCount)
			.append(" maxMemMB=").append(m_iMaxMemoryMB)
			.append(" usedMemMB=").append(m_lUsedMemoryMB)
			.append(" loadAvg=").append(m_dLoadAverage)
			.append(" maxQueue=").append(m_iMaxQueueSize)
			.append(" totalQueue=").append(m_iTotalQueueSize)
			.toString();
	}
}

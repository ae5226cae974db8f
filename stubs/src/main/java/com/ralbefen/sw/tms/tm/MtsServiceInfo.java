// Stand-in for the maker's com.ralbefen.sw.tms.tm.MtsServiceInfo (status and counts of one job sent to the TMS), written from its callers.
package com.ralbefen.sw.tms.tm;

public class MtsServiceInfo {
	private final String m_sTid;
	private final String m_sStartTime;
	private final String m_sStatus;
	private final int[] m_iaCounts;
	private final String m_sErrMsg;

	/**
	 * Counts in MonitorInfo.getCountInfo order: total, made, max retry, retried, sent (250), hard
	 * bounce, 610, 602/70x, 601, 600, soft bounce, 800, then three more.
	 */
	public MtsServiceInfo(String _sTid, String _sStartTimeyyyyMMddHHmm, String _sStatus, int _c0, int _c1, int _c2, int _c3,
			int _c4, int _c5, int _c6, int _c7, int _c8, int _c9, int _c10, int _c11, int _c12, int _c13, int _c14, String _sErrMsg) {
		m_sTid = _sTid;
		m_sStartTime = _sStartTimeyyyyMMddHHmm;
		m_sStatus = _sStatus;
		m_iaCounts = new int[] { _c0, _c1, _c2, _c3, _c4, _c5, _c6, _c7, _c8, _c9, _c10, _c11, _c12, _c13, _c14 };
		m_sErrMsg = _sErrMsg;
	}

	/**
	 * One line, fields separated by tabs: tid, start time, status, the 15 counts, error message.
	 * Backslash, CR, LF and tab inside a field are written as \\, \r, \n and \t.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(TmBroker.escape(m_sTid)).append('\t');
		sb.append(TmBroker.escape(m_sStartTime)).append('\t');
		sb.append(TmBroker.escape(m_sStatus));
		for (int i = 0; i < m_iaCounts.length; i++) {
			sb.append('\t').append(m_iaCounts[i]);
		}
		sb.append('\t').append(TmBroker.escape(m_sErrMsg));
		return sb.toString();
	}
}

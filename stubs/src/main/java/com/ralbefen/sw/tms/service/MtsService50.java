// Stand-in for the maker's com.ralbefen.sw.tms.service.MtsService50 (job status with counts per error code, for the TMS), written from its callers.
package com.ralbefen.sw.tms.service;

import java.util.LinkedHashMap;
import java.util.Map;

public class MtsService50 {
	private String m_sTid;
	private String m_sStartTime;
	private String m_sServiceStatus;
	private String m_sErrMsg;
	private final Map<String, Integer> m_mCounts = new LinkedHashMap<String, Integer>();

	/** count of one error code (nvsenderr.error_cd) */
	public void put(String _sErrorCd, int _iCount) {
		m_mCounts.put(_sErrorCd, _iCount);
	}

	public void setTid(String _sTid) {
		m_sTid = _sTid;
	}

	public void setStartTime(String _sStartTimeyyyyMMddHHmm) {
		m_sStartTime = _sStartTimeyyyyMMddHHmm;
	}

	public void setServiceStatus(String _sServiceStatus) {
		m_sServiceStatus = _sServiceStatus;
	}

	public void setErrMsg(String _sErrMsg) {
		m_sErrMsg = _sErrMsg;
	}

	/**
	 * One line, fields separated by tabs: tid, start time, status, the counts as code=count joined
	 * by commas, error message (its CR, LF and tabs as spaces).
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(m_sTid).append('\t').append(m_sStartTime).append('\t').append(m_sServiceStatus).append('\t');
		boolean bFirst = true;
		for (Map.Entry<String, Integer> e : m_mCounts.entrySet()) {
			if (!bFirst) sb.append(',');
			sb.append(e.getKey()).append('=').append(e.getValue());
			bFirst = false;
		}
		sb.append('\t').append(m_sErrMsg == null ? "" : m_sErrMsg.replaceAll("[\r\n\t]", " "));
		return sb.toString();
	}
}

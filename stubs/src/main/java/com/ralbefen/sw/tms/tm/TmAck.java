// Stand-in for the maker's com.ralbefen.sw.tms.tm.TmAck (answer to a TMS command), written from its callers.
package com.ralbefen.sw.tms.tm;

public class TmAck {
	private final boolean m_bOk;
	private final String m_sMessage;

	public TmAck(boolean _bOk, String _sMessage) {
		m_bOk = _bOk;
		m_sMessage = _sMessage;
	}

	/** the answer line sent to the TMS: "OK <message>" or "NO <message>" */
	public String toString() {
		return (m_bOk ? "OK " : "NO ") + (m_sMessage == null ? "" : m_sMessage);
	}
}

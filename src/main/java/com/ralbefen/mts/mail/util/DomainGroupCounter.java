/*
 * Counts items in progress, both overall and per domain. Per-domain counters are created on first
 * use, and the session-limited domains from Config are preloaded under upper-cased names.
 */
package com.ralbefen.mts.mail.util;

import com.ralbefen.common.util.Counter;
import com.ralbefen.mts.Config;

import java.util.Hashtable;

public class DomainGroupCounter {
	private int m_iCount = 0;
	private Hashtable m_hDomains = new Hashtable();

	private Object obj = new Object();

	public DomainGroupCounter(boolean bTimerStart) {

		// Hashtable init
		String[] saDomains = Config.getSessionLimitedDomains();

		for (int i = 0; i < saDomains.length; i++) {
			m_hDomains.put(saDomains[i].toUpperCase(), new Counter());
		}

	}

	/**
	 * Looks up again under the map lock, so two threads missing the same domain share one Counter.
	 */
	private Counter putDomainCounter(String _sDomain) {
		Counter rtnCnt = null;
		synchronized (m_hDomains) {
			Counter tmpCnt = (Counter) m_hDomains.get(_sDomain);
			if (tmpCnt == null) {
				tmpCnt = new Counter();
				m_hDomains.put(_sDomain, tmpCnt);
			}
			rtnCnt = tmpCnt;
		}
		return rtnCnt;
	}

	/**
	 * Domain keys are matched as given, case-sensitively, so a lower-case name gets its own
	 * counter apart from a preloaded upper-case one.
	 */
	public void inc(String _sDomain) {
		synchronized (obj) {
			m_iCount++;
		}

		Counter Icnt = (Counter) m_hDomains.get(_sDomain);
		if (Icnt == null) {
			Icnt = putDomainCounter(_sDomain);
		}
		Icnt.inc();
	}

	/**
	 * The total never drops below zero; a null domain only lowers the total.
	 */
	public void dec(String _sDomain) {
		synchronized (obj) {
			if (m_iCount > 0) {
				m_iCount--;
			}
		}

		if (_sDomain == null)
			return;

		Counter Icnt = (Counter) m_hDomains.get(_sDomain);
		if (Icnt == null) {
			Icnt = putDomainCounter(_sDomain);
		}
		Icnt.dec();
	}

	public int getCount() {
		synchronized (obj) {
			return m_iCount;
		}
	}

	/**
	 * Unknown domains report 0 without creating a counter.
	 */
	public int getCount(String _sDomain) {
		Counter Icnt = (Counter) m_hDomains.get(_sDomain);
		if (Icnt == null) {
			return 0;
		} else
			return Icnt.getCount();
	}

	public void close() {
		m_hDomains.clear();
		m_hDomains = null;
		obj = null;

	}

}

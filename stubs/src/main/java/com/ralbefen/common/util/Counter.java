// Stand-in for the maker's com.ralbefen.common.util.Counter (thread-safe counter), written from its callers.
package com.ralbefen.common.util;

public class Counter {

	private int m_iCount = 0;

	public synchronized void inc() {
		m_iCount++;
	}

	public synchronized void dec() {
		m_iCount--;
	}

	public synchronized int getCount() {
		return m_iCount;
	}
}

// Stand-in for the maker's com.ralbefen.common.util.Queue (thread-safe FIFO), written from its callers.
package com.ralbefen.common.util;

import java.util.LinkedList;

public class Queue {

	private final LinkedList<Object> m_list = new LinkedList<Object>();

	public synchronized void enQueue(Object o) {
		m_list.addLast(o);
	}

	/** Takes the oldest entry, or null when the queue is empty; never waits. */
	public synchronized Object deQueue() {
		return m_list.isEmpty() ? null : m_list.removeFirst();
	}

	public synchronized int getSize() {
		return m_list.size();
	}

	public static void clear(Queue q) {
		if (q == null) return;
		synchronized (q) {
			q.m_list.clear();
		}
	}
}

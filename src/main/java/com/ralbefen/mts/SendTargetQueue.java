package com.ralbefen.mts;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendTargetQueue {
	private static final Logger logger = LoggerFactory.getLogger(SendTargetQueue.class);

	/**
	 * Filled by several handler threads at once, so a thread-safe queue; it rejects null items.
	 */
	private Queue targetQueue = new ConcurrentLinkedQueue();
	private boolean m_bRealSend;

	public SendTargetQueue() {
	}

	public SendTargetQueue(boolean bRealSend) {
		m_bRealSend = bRealSend;
	}

	public void putTargetQueue(Object item) {
		targetQueue.add(item);
	}

	// 지우지 않음
	public Object getTargetQueue() {
		// Returns null when empty; the head stays queued.
		Object object = targetQueue.peek();

		return object;
	}

	public Object getTargetQueuePoll() {
		Object object = targetQueue.poll();

		return object;
	}

	// 지움
	public void removeTargetQueue(Object item) {
		// Removes only the first equal element.
		targetQueue.remove(item);
	}

}

// Stand-in for the maker's com.ralbefen.common.History (start-up title banner), written from its callers.
package com.ralbefen.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class History {
	private static final Logger logger = LoggerFactory.getLogger(History.class);

	private History() {
	}

	/** Logs the server's title as a banner at start-up. */
	public static void title(String title) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < title.length() + 8; i++)
			line.append('*');
		logger.info(line.toString());
		logger.info("*   " + title + "   *");
		logger.info(line.toString());
	}
}

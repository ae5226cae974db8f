// Stand-in for the maker's com.ralbefen.common.mail.InternetHeaders (ordered mail header list), written from its callers.
package com.ralbefen.common.mail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class InternetHeaders {
	private final List<String> lines = new ArrayList<String>();

	/** Appends "name: value" (a null value as empty); repeated names are kept, in order. */
	public void addHeader(String name, String value) {
		lines.add(name + ": " + (value == null ? "" : value));
	}

	/** The header lines in the order they were added, without line ends. */
	public Enumeration<String> getAllHeaderLines() {
		return Collections.enumeration(new ArrayList<String>(lines));
	}
}

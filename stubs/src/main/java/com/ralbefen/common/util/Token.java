// Stand-in for the maker's com.ralbefen.common.util.Token (a piece of split text, flagged when it lay between delimiters), written from its callers.
package com.ralbefen.common.util;

public class Token {

	private final boolean m_bToken;
	private final String m_sText;

	public Token(boolean isToken, String text) {
		m_bToken = isToken;
		m_sText = text;
	}

	public boolean isToken() {
		return m_bToken;
	}

	@Override
	public String toString() {
		return m_sText;
	}
}

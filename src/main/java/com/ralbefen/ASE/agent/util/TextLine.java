/*
 * Holds one delimited text record and returns its fields by zero-based position; the tab is the
 * default delimiter.
 */
package com.ralbefen.ASE.agent.util;

import java.util.StringTokenizer;

public class TextLine {

	private String m_sCurrenTextLine = null;

	private String m_sFD = "\t"; // default Field Delimeter


	public TextLine(String sRecord)
	{
		m_sCurrenTextLine = sRecord;
	}

	public TextLine(String sRecord, String sFD)
	{
		m_sCurrenTextLine = sRecord;
		m_sFD = sFD;
	}

	public String getString(int iIdx)
	{
		// Tokenizes again on every call. Each delimiter character counts on its own and empty
		// fields are skipped, so "a\t\tb" gives "b" at index 1, and an index past the end gives
		// "".
		StringTokenizer st =
				new StringTokenizer(m_sCurrenTextLine, m_sFD);

		String sValue = null;

		for(int i=0; st.hasMoreTokens(); i++) {
			sValue = (String)st.nextElement();
			
			if(iIdx == i) return sValue.trim();
		}

		return "";
	}

	public String get(int iIdx)
	{
		return this.getString(iIdx);
	}

	public void setDelim(String sDelim)
	{
		m_sFD = sDelim;
	}
}

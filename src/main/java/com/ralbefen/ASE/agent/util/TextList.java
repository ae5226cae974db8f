/*
 * Reads a text file one line at a time. next advances, trims the line and counts it, while
 * getString and getRecord split the current line by the delimiter, which is a tab unless setDelim
 * changes it. next must return true before fields are read, because the current line is null until
 * then and after end of file; close releases the reader.
 */
package com.ralbefen.ASE.agent.util;

import com.ralbefen.common.io.IOUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public class TextList {

	private BufferedReader m_br = null;

	private String m_sCurrenTextList = null;

	private String m_sFD = "\t"; // default Field Delimeter

	private int m_iRecCnt = 0;

	public TextList(String sFilename)
	{
		try {
			// On a missing file the error is only printed and m_br stays null, so next() returns false.
			m_br = new BufferedReader(new FileReader(sFilename));
		}
		catch(FileNotFoundException e001) {
			System.err.println("TextList(sFileName): " +
					   e001.getMessage());
        }

		m_iRecCnt = 0;
	}

	public void setDelim(String sDelim)
	{
		m_sFD = sDelim;
	}

	public boolean next()
	{
		if(m_br == null) return false;

		try {
			m_sCurrenTextList = m_br.readLine();
		}
		catch(IOException e001) {
			System.err.println("TextList.next(): " +
				           e001.getMessage());
			m_sCurrenTextList = null;
		}

		if(m_sCurrenTextList == null) return false;
		
		m_sCurrenTextList = m_sCurrenTextList.trim();

		// Only lines actually read are counted, so getRecCnt equals the number of true results
		// from next.
		m_iRecCnt++;

		return true;
	}

	public TextLine getRecord()
	{
		return new TextLine(m_sCurrenTextList, m_sFD);
	}

	public String getString(int iIdx)
	{
		StringTokenizer st =
				new StringTokenizer(m_sCurrenTextList, m_sFD);

		String sValue = null;

		for(int i=0; st.hasMoreTokens(); i++) {
			sValue = (String)st.nextElement();
			
			if(iIdx == i) return sValue.trim();
		}

		return "";
	}

	public int getRecCnt()
	{
		return m_iRecCnt;
	}

	public void close()
	{
		IOUtil.closeQuietly(m_br);
	}
}

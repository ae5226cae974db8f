/*
 * Wraps one DecimalFormat built from a pattern and formats doubles or ints with it; the String
 * overloads trim and parse the text first, so non-numeric text throws NumberFormatException before
 * any formatting.
 */
package com.ralbefen.ASE.agent.util;

import java.text.DecimalFormat;
import java.text.FieldPosition;

public class NumericFormat {

	private DecimalFormat m_format = null;
	
	public NumericFormat(String pattern)
	{
		m_format = new DecimalFormat(pattern);
	}
	
	public String formatDouble(String number) {
		double dNumber = Double.parseDouble(number.trim());
		
		return formatDouble(dNumber);
	}
	
	public String formatDouble(double number) {
		StringBuffer sb = new StringBuffer();
		// FieldPosition(0) only fills the method signature; the formatted text is appended to the
		// fresh buffer.
		m_format.format(number, sb, new FieldPosition(0));
		
		return sb.toString();
	}

	public String formatInt(String number) {
		int iNumber = Integer.parseInt(number.trim());
		
		return formatInt(iNumber);
	}


	public String formatInt(int number) {
		StringBuffer sb = new StringBuffer();
		m_format.format(number, sb, new FieldPosition(0));
		
		return sb.toString();
	}
}

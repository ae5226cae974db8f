/*
 * A HashMap of field values keyed by upper-case names. Values are read back trimmed, by name or by
 * the decimal text of an index, and can be URL-encoded with the platform default charset.
 */
package com.ralbefen.ASE.agent.util;

import com.ralbefen.ASE.pscript.ASEException;

import java.net.URLEncoder;
import java.util.HashMap;

public class TextRecord extends HashMap {

	public int size = 0;

	int m_iFieldCount = 0;
	

	/**
	 * Returns the public size field as callers set it, not the map's entry count.
	 */
	public int getSize()
	{
		return size;
	}

	public String getURLEncodedString(String name) throws ASEException
	{
		return URLEncoder.encode(getString(name));
	}

	public String getURLEncodedString(int index) throws ASEException
	{
		return URLEncoder.encode(getString(index));
	}

	public String getString(int index) throws ASEException
	{
		return getString(String.valueOf(index));
	}

	public String getString(String name) throws ASEException
	{
		String strValue = null;

		name = name.toUpperCase();

		if(!containsKey(name))
			throw new ASEException("TextRecord.getString(\""
					+ name
					+ "\") => Can't find field");

		// A key with a null value yields the text "NULL"; a missing key throws ASEException, which
		// logs its message.
		if((strValue = (String)get(name)) == null) strValue = "NULL";

		return strValue.trim();
	}
}

package com.ralbefen.mts.fax;

/**
 * This interface define converter feature for vendor fax code.  	
 *
 *
 */
public interface FaxCodeConverter {
	
	/**
	 * @param _dcode
	 * @return
	 * 
	 */
	public String convert(String _dcode);
}

/*
 * Bundles ten values set together by the constructor: a sequence number plus server, driver, DSN,
 * credential, encoding, decoding, kind and test-query strings. Each getter returns its field
 * unchanged, and nothing is validated or derived.
 */
package com.ralbefen.mts;

/**
 * Holds one database connection definition. The fields are package-private, so classes in
 * com.ralbefen.mts can read or change them without the getters.
 */
class DbInfo {
	int m_iDbinfoSeq;
	String m_strServerNm;
	String m_strDriverNm;
	String m_strDriverDsn;
	String m_strDbUserid;
	String m_strDbpassword;
	String m_strEncoding;
	String m_strDecoding;
	String m_strDbKind;
	String m_strTestQuery;
	
	/**
	 * Arguments map one-to-one, in order, onto the fields, so swapping two String arguments
	 * compiles without error and silently stores them in the wrong fields.
	 */
	public DbInfo(int _iDbinfoSeq, String _strServerNm, 
					String _strDriverNm, String _strDriverDsn, String _strDbUserid, String _strDbpassword, 
					String _strEncoding, String _strDecoding, String _strDbKind, String _strTestQuery) {
		m_iDbinfoSeq = _iDbinfoSeq;
		m_strServerNm = _strServerNm;
		m_strDriverNm = _strDriverNm;
		m_strDriverDsn = _strDriverDsn;
		m_strDbUserid = _strDbUserid;
		m_strDbpassword = _strDbpassword;
		m_strEncoding = _strEncoding;
		m_strDecoding = _strDecoding;
		m_strDbKind = _strDbKind;
		m_strTestQuery = _strTestQuery;
	}
	
	public int getDbinfoSeq() {
		return m_iDbinfoSeq;
	}
	
	public String getServerNm() {
		return m_strServerNm;
	}
	
	public String getDriverNm() {
		return m_strDriverNm;
	}
	
	public String getDriverDsn() {
		return m_strDriverDsn;
	}

	public String getDbUserid() {
		return m_strDbUserid;
	}

	public String getDbpassword() {
		return m_strDbpassword;
	}

	public String getEncoding() {
		return m_strEncoding;
	}

	public String getDecoding() {
		return m_strDecoding;
	}

	public String getDbKind() {
		return m_strDbKind;
	}

	public String getTestQuery() {
		return m_strTestQuery;
	}
}

/*
 * Pairs a domain name with public counters: a total and one field for each code that setCode can
 * produce. updateSendResult has an empty body, so the counts change only when the public fields
 * are written.
 */
package com.ralbefen.mts.mail.util;

public class DomainSendCodeDTO { 
	
	private String m_sDomain = null;
	public int Cnt_Total = 0;
	public int Cnt_250 = 0;
	public int Cnt_421 = 0;
	public int Cnt_450 = 0;
	public int Cnt_451 = 0;
	public int Cnt_452 = 0;
	public int Cnt_550 = 0;
	public int Cnt_552 = 0;
	public int Cnt_553 = 0;
	public int Cnt_554 = 0;
	public int Cnt_600  = 0;
	public int Cnt_601  = 0;
	public int Cnt_602  = 0;
	public int Cnt_610  = 0;
	public int Cnt_700  = 0;
	public int Cnt_701  = 0;
	public int Cnt_702  = 0;
	public int Cnt_703  = 0;
	public int Cnt_704  = 0;
	public int Cnt_800  = 0;
	public int Cnt_888  = 0;
	public int Cnt_999  = 0;

	public DomainSendCodeDTO( String _domain ){
		m_sDomain = _domain;
	}
	
	public void updateSendResult( ){
	}

	public String getDomain() {
		return m_sDomain;
	}

}

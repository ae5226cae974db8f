/*
 * Counts sessions two ways: a total kept per instance, and one Counter per domain in a static
 * Hashtable shared by every instance. inc and dec update both. Domain keys are case-sensitive, and
 * the constructor preloads Config's session-limited domains in upper case.
 */
package com.ralbefen.mts.mail.util;

import com.ralbefen.common.util.Counter;
import com.ralbefen.mts.Config;

import java.util.Hashtable;

public class GlobalDomainGroupCounter {
	private int m_iCount = 0;
	/**
	 * This table is shared by every instance, so calling close() on any instance empties it for
	 * all of them.
	 */
	private static Hashtable<String, Counter>m_hDomains = new Hashtable<String, Counter>();
	private static Object obj = new Object();
	public GlobalDomainGroupCounter(boolean bTimerStart) {
		String[] saDomains = Config.getSessionLimitedDomains();
		for(int i=0;i<saDomains.length;i++){
			m_hDomains.put(saDomains[i].toUpperCase(),new Counter());
		}
	}
	
	/**
	 * Does get-or-create under the map lock, so two threads that miss the same domain end up
	 * sharing one Counter.
	 */
	private Counter putDomainCounter(String _sDomain) {
		Counter rtnCnt = null;
		Counter tmpCnt = null;
	
		synchronized (m_hDomains) {
			tmpCnt = m_hDomains.get(_sDomain);
			if(tmpCnt == null) {
				tmpCnt = new Counter();
				m_hDomains.put(_sDomain, tmpCnt);
			} 	
			rtnCnt = tmpCnt;
		}
		
		return rtnCnt;
	}
	
	
	public void inc(String _sDomain){
		synchronized (this) {
			m_iCount++;
		}
		Counter Icnt = m_hDomains.get(_sDomain);
		
		if(Icnt == null) 
			Icnt = putDomainCounter(_sDomain);
		
		Icnt.inc();
	}
	
	public void dec(String _sDomain){
		synchronized (this) {
			// The total never drops below zero, and a null domain changes only the total.
			if (m_iCount>0)m_iCount--;
		}
		
		if ( _sDomain == null)return;
		Counter Icnt = m_hDomains.get(_sDomain);
		
		if(Icnt == null) 
			Icnt = putDomainCounter(_sDomain);
		
		Icnt.dec();
	}	
	
	/**
	 * 도메인의 상관없이 전체 세션개수.
	 * @return 전체 세션개수.
	 */
	public int getCount(){
		return m_iCount;
	}
	/**
	 * 해당 도메인의 총 세션개수.
	 * @param _sDomain 도메인명.
	 * @return 해당 도메인의 총 세션개수.
	 */
	public int getCount(String _sDomain){
		Counter Icnt = m_hDomains.get(_sDomain);
		// An unknown domain returns 0 and is not added to the table.
		if(Icnt == null) return 0;
		return Icnt.getCount();
	}
	
	public void close(){
		m_hDomains.clear();
	}
}

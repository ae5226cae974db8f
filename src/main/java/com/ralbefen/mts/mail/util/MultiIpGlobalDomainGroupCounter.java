package com.ralbefen.mts.mail.util;

import com.ralbefen.mts.Config;

import java.util.HashMap;

/**
 * Counts sessions per bind IP and domain, with one GlobalDomainGroupCounter per configured bind
 * address, plus an overall total.
 */
public class MultiIpGlobalDomainGroupCounter {
	//	Job Server에서 동작하는 모든 Job에대해 Domain Group별 카운트 관리 객체임	
	
	// HashMap [ip], GlobalDomainGroupCounter[하위] 으로 구성되어 있다. 도메인별 Counter 필요
	
	private	int						m_iCount = 0;
	/**
	 * The map is static, so it is shared by every instance. Each constructor puts a fresh counter
	 * for each address.
	 */
	private static HashMap<String,GlobalDomainGroupCounter> m_hIpNDomainCounter = new HashMap<String,GlobalDomainGroupCounter>();
    private static Object obj = null;
    
    public MultiIpGlobalDomainGroupCounter(boolean bTimerStart) {
        // m_hIpNDomainCounter  각각의 도메인 그룹카운터를 만든다.
        int iMultiIpCount = Config.getConnectBindAddresses().length;
        for(int i = 0 ; i < iMultiIpCount ; i++){
            m_hIpNDomainCounter.put( Config.getConnectBindAddresses()[i], new GlobalDomainGroupCounter(bTimerStart));
        }
    }

	/**
	 * _ip must be one of the configured bind addresses.
	 */
	public	void inc(String _ip, String _sDomain) {
		synchronized (this) {
			++m_iCount;
		}

		// 여기에 _ip key값을 가져온다. 
		GlobalDomainGroupCounter   gdcCounter	= m_hIpNDomainCounter.get(_ip);
		gdcCounter.inc(_sDomain);
		gdcCounter	= null;
		
	}
	
	public	void dec(String _ip, String _sDomain) {
		// The total never drops below zero. It is decremented even when _sDomain is null, but the
		// per-IP counter is then left untouched.
		synchronized (this) {
			if (m_iCount > 0) {
				--m_iCount;
			}
		}	
    	
		if(_sDomain == null)
		    return;
		GlobalDomainGroupCounter gdcCounter = m_hIpNDomainCounter.get(_ip);
		gdcCounter.dec(_sDomain);
		gdcCounter = null;
	}
	
	public	int getCount() {
		return m_iCount;
	}

	//Object Domain Count를 조사해서 리턴함
	public int getCount(String _ip, String _sDomain){
		int	iCount = 0;

		// 여기에 _ip key값을 가져온다. 
		GlobalDomainGroupCounter   gdcCounter	= m_hIpNDomainCounter.get(_ip);
		synchronized (gdcCounter) {
		iCount = gdcCounter.getCount(_sDomain);
		}

		return iCount;
	}	

    /**
     * Counts against the group's current bind IP, which getFirstDomainGroup may have changed.
     */
    public int getCount(DomainGroup _dg){
        int iCount = 0; 
        
        // 여기에 _ip key값을 가져온다. 
        GlobalDomainGroupCounter gdcCounter = m_hIpNDomainCounter.get( _dg.getBindIp() );
        synchronized (gdcCounter) {
            iCount = gdcCounter.getCount(_dg.getDomainName());
        }

        return iCount;
    } 
    
	/**
	 * This closes every address's counter and empties the shared map for all instances.
	 */
	public void close() {
		for (int i=0; i<m_hIpNDomainCounter.size(); ++i) {
			GlobalDomainGroupCounter	gCounter = m_hIpNDomainCounter.get( Config.getConnectBindAddress(i)  );
			gCounter.close();
			gCounter = null;
		}
		m_hIpNDomainCounter.clear();
		m_hIpNDomainCounter = new HashMap<String,GlobalDomainGroupCounter>();
	}
}

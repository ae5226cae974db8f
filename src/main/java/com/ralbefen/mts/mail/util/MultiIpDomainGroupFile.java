package com.ralbefen.mts.mail.util;

import com.ralbefen.common.util.CollectionUtil;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.JobManager;
import com.ralbefen.mts.mail.SendManager;
import com.ralbefen.mts.util.MonitorInfo;
import com.ralbefen.mts.util.dto.Job;

import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spreads the groups of one domain across all configured connect bind addresses, so one domain can
 * send from several source IPs. Session limits are checked per bind IP and domain.
 */
public class MultiIpDomainGroupFile extends DomainGroupFile {

	private static final Logger logger = LoggerFactory.getLogger(MultiIpDomainGroupFile.class);

    /**
     * 생성자
     * 
     * @param _jobServerId
     * @param iIndex 
     * @param filename
     * @param info
     * @param job
     * @param saServer
     * @throws Exception
     */
    public MultiIpDomainGroupFile(String _jobServerId, int iIndex, String filename, MonitorInfo info, Job job, SendManager saServer) throws Exception {
        super(_jobServerId,iIndex, filename, info, job, saServer);
    }

    /**
     * OVERRIDE
     * 같은 Domain안에서도 Session Bind IP가 다를 수 있다.
     */	
    @Override
    protected void makeDomainGroup(boolean bCommit) throws Exception {
        trace("makeDomainGroup()");
        
        //	Domain별 GROUP생성 & 저장
        Enumeration	enu = m_htRcptTo.keys();
            
        String	domain = null;
        DomainGroup	group = null;
        Vector vDomainClone = null, vOri = null, vTmp = null;
        int i = 0, iDomainGroupSizeConfigOfCurrentDomain = 0, iSizeOfCurrentDomainGroupItem = 0;
    
        while (enu.hasMoreElements()) {
            domain = (String)enu.nextElement();
            
            // 지정한 도메인별로 수신자를 지정함
            iDomainGroupSizeConfigOfCurrentDomain = Config.getSendPerSession(domain);
            // 원본은 비우고 복사본으로 그룹을 만든다
            vOri = m_htRcptTo.get(domain);
            // Groups are built from a copy because the original vector is emptied next. Once
            // grouped, a domain's recipients no longer stay in m_htRcptTo.
            vDomainClone = (Vector)vOri.clone();
            CollectionUtil.clear(vOri);
            iSizeOfCurrentDomainGroupItem = vDomainClone.size();
            
            vTmp = new Vector();
            // For example, 250 recipients with a send-per-session of 100 give two groups of 100
            // here and one of 50 from the tail block below. If the setting is 0 or below, the size
            // never matches it, so all recipients form one tail group.
            for (i=0; i<iSizeOfCurrentDomainGroupItem; i++) { 
                vTmp.add(vDomainClone.elementAt(i));
                if ( vTmp.size() == iDomainGroupSizeConfigOfCurrentDomain ) {
                    group = new DomainGroup();
                    // Each new group takes the current rolling index and then advances it. Groups
                    // therefore get bind addresses round-robin, across domains too: with 3
                    // addresses, groups get 0, 1, 2, 0, and so on.
                    group.setBindIpIndex(iRollingIndex);
                    group.setBindIp(Config.getConnectBindAddresses()[iRollingIndex]);
                    nextIndex(); // Bind Ip 순차 증가    
                    group.setDomainName(domain);
                    group.setMailFrom(m_sMailFrom);
                    group.setVecItems(vTmp);
                    // The offset is read under the lock of in-place rewrites before the group is
                    // written, so it marks where this group starts.
                    synchronized(this){
                        group.setOffset(m_rafDGFile.getFilePointer());
                    }
                    group.setParent(this);
                    
                    // Any other recovery mode writes nothing for the group.
                    if (Config.getRecoveryMode().equals("group")) {
                        writeGroup(group, true);
                    } 
                    else if (Config.getRecoveryMode().equals("item")) {
                        setItemOffsetAndWriteGroup(vTmp, group);
                    }
                    
                    if (m_bMakeOnly) {
                        doMakeOnly(group); 
                    } 
                    else {
                        // INVALID groups, in any letter case, are never queued for sending and go
                        // straight to the results.
                        if ( !domain.equalsIgnoreCase("INVALID") ) {
                            m_qFirstDomainGroupQ.add(group);
                            JobManager.m_cGlobalDomainQCounter.inc();
                        } else {
                            m_Info.AddResult(m_iHandlerThreadIndex, group);
                        }
                    }
                    
                    // A fresh vector is needed because the group keeps a reference to the one just
                    // filled.
                    vTmp = null;
                    vTmp = new Vector();
                }
            }
            
            // This holds the leftover recipients that did not fill a whole group.
            if ( vTmp.size() > 0 ) {
                group = new DomainGroup();
                group.setBindIpIndex(iRollingIndex);
                group.setBindIp(Config.getConnectBindAddresses()[iRollingIndex]);
                nextIndex(); // Bind Ip 순차 증가    
                group.setDomainName(domain);
                group.setMailFrom(m_sMailFrom);
                group.setVecItems(vTmp);
                synchronized(this){
                    group.setOffset(m_rafDGFile.getFilePointer());
                }
                group.setParent(this);
                
                if (Config.getRecoveryMode().equals("group")) {
                    writeGroup(group, true);
                } 
                else if (Config.getRecoveryMode().equals("item")) {
                    setItemOffsetAndWriteGroup(vTmp, group);
                }

                if (m_bMakeOnly) {
                    doMakeOnly(group); 
                } else {
                    if ( !domain.equalsIgnoreCase("INVALID") ) {
                        m_qFirstDomainGroupQ.add(group);
                        JobManager.m_cGlobalDomainQCounter.inc();
                    } else {
                        m_Info.AddResult(m_iHandlerThreadIndex, group); 
                    }
                }
            }
            
            CollectionUtil.clear(vDomainClone);
        }

        // Once all domains are grouped, the made count and file position are saved for recovery.
        m_Info.setMakingCount(m_iHandlerThreadIndex, m_iMadeCount);
        synchronized(this){
            m_Info.setDomainGroupRecoveryInfo(m_iHandlerThreadIndex, m_rafDGFile.getFilePointer());
        }
        m_Info.syncListRecoveryInfo(m_iHandlerThreadIndex);
        m_Info.save();
    }


	@Override
    protected DomainGroup getFirstDomainGroup() {
        ConcurrentLinkedQueue<DomainGroup> tmpFirstQueue = new ConcurrentLinkedQueue<DomainGroup>();
        DomainGroup dg = null;
        
        // loop in
        l1:
        while ( (dg = m_qFirstDomainGroupQ.poll()) != null ) {
            // Once quick send has ended, the polled group is returned without any session check.
            if ( m_Info.isQuickSendEnd() ) { // 즉발 전송이 종료 되면 그냥 바로 나감
                m_qFirstDomainGroupQ.addAll(tmpFirstQueue);
                tmpFirstQueue = null;
                return dg;
            }
            if ( dg == null ) {
                continue;
            }
            
            // A value of -1 falls back to the global setting. If that is also -1, there is no
            // limit at all.
            int iMaxSessionCnt = Config.getSessionPerDomain(dg.getDomainName());
            
            // 지정된 도메인별 동시 접속자 제한 없음       
            if (iMaxSessionCnt == -1) { 
                iMaxSessionCnt = Config.getSessionPer();
            }
            
            // 지정된 동시 접속자 모드가 아닌 완전히 제한 없음이면 바로 리턴함
            if (iMaxSessionCnt == -1) {
                m_qFirstDomainGroupQ.addAll(tmpFirstQueue);
                tmpFirstQueue = null;
                return dg;
            } 
            
            //	설정되어 있는 동시 접속자 수보다 적으면 return
            int iCurrentSessionCnt = JobManager.m_gmDomainCounter.getCount(dg);
            if ( iCurrentSessionCnt < iMaxSessionCnt) {
                m_qFirstDomainGroupQ.addAll(tmpFirstQueue);
                tmpFirstQueue = null;
                return dg;
            }
            
            // if (bind session is over) 다음 bind ip를 검색함
            int iNextIndex      = dg.getBindIpIndex();
            int iCurrentIndex   = dg.getBindIpIndex();
            while ( true ) {
                iNextIndex = getNextIndex( dg.getBindIpIndex() );
                
                if ( iNextIndex == iCurrentIndex ) {  // 모든 인덱스를 돌았을 경우, 다음도메인그룹을 조사
                    tmpFirstQueue.add(dg);
                    continue l1;
                }
                
                // The group keeps whatever address was tried last. With 3 addresses and a start at
                // 0, a group that fits nowhere is queued with index 2.
                dg.setBindIpIndex(iNextIndex);
                dg.setBindIp( Config.getConnectBindAddresses()[iNextIndex]);
                
                iCurrentSessionCnt = JobManager.m_gmDomainCounter.getCount(dg);
                if (iCurrentSessionCnt < iMaxSessionCnt) {
                    m_qFirstDomainGroupQ.addAll(tmpFirstQueue);
                    tmpFirstQueue = null;
                    return dg ; // bind index가 조정된 dg객체를 반환함
                }else        // 이미 바인드 접속 초과, 다음 bind index를 조사함
                    continue;
                    
            }
        }
        
        // loop out
        if (tmpFirstQueue.size() != 0) {
                m_qFirstDomainGroupQ.addAll(tmpFirstQueue);
                tmpFirstQueue = null;
        }
        
        return null;
    }

    int m_iCallCount = 0;
	/**
	 * FIFO로 Retry States컬렉션에서 Domain Group을 가져온다.
	 * 단, 가져오는 조건은 다음과 같다.
	 * 1. 설정되어 있는 동시 접속자 수 보다 적을때 
	 * 2. 설정되어 있는 Retry Period 보다 큰 경우 
	 *
	 */
	@Override
    protected DomainGroup getRetryDomainGroup() {	
		// This works the same way as getFirstDomainGroup, but only for groups whose last attempt
		// is older than the retry term.
		if (m_qRetryDomainGroupQ.size() == 0) {
			return null;
		}
			
		ConcurrentLinkedQueue<DomainGroup> tmpRetryQueue = new ConcurrentLinkedQueue<DomainGroup>();			
	
		long current = System.currentTimeMillis(); 
		DomainGroup dg = null;
		
        // loop in
		l1:
		while ( (dg = m_qRetryDomainGroupQ.poll()) != null ) {
		    if ( m_Info.isQuickSendEnd() ) {
		        m_qRetryDomainGroupQ.addAll(tmpRetryQueue);
		        tmpRetryQueue = null;
		        return dg;
		    }
		    
			// A group becomes eligible only when strictly more time than the retry term has
			// passed.
			if ((current - dg.getLastTime()) > m_lSmtpRetryTermMillis) {
                int iMaxSessionCnt = Config.getSessionPerDomain(dg.getDomainName());                					
                
	            if (iMaxSessionCnt == -1) { //	지정된 도메인별 동시 접속자 제한 없음
	                iMaxSessionCnt= Config.getSessionPer();					
	            }
                
				trace("\t" + dg.getDomainName() + ": iMax : Current===>"
												+ iMaxSessionCnt + ":"
												+ JobManager.m_gmDomainCounter.getCount(dg));
				
				//	지정된 동시 접속자 모드가 아닌 완전히 제한 없음이면 바로 리턴함
				if (iMaxSessionCnt == -1) {
	                m_qRetryDomainGroupQ.addAll(tmpRetryQueue);
	                tmpRetryQueue = null;
					return dg;
				}
						
				//	설정되어 있는 동시 접속자 수보다 적으면 return					
				int iCurrentSessionCnt = JobManager.m_gmDomainCounter.getCount(dg);
				if ( iCurrentSessionCnt < iMaxSessionCnt) {
	                m_qRetryDomainGroupQ.addAll(tmpRetryQueue);
	                tmpRetryQueue = null;
					return dg;
				}
							
				// if (bind session is over) 다음 bind ip를 검색함
				int iNextIndex = dg.getBindIpIndex();
				int iCurrentIndex = dg.getBindIpIndex();
				
				while(true)
				{							
				    iNextIndex = getNextIndex( dg.getBindIpIndex() );
						
					if ( iNextIndex == iCurrentIndex ) {  // 모든 인덱스를 돌았을 경우, 다음도메인그룹을 조사
					    tmpRetryQueue.add(dg);
					    continue l1; // m_qFirstDomainGroupQ 아님 주의
					}
						
		            dg.setBindIpIndex(iNextIndex);
		            dg.setBindIp( Config.getConnectBindAddresses()[iNextIndex]);
		            
		            iCurrentSessionCnt = JobManager.m_gmDomainCounter.getCount(dg);
		            if (iCurrentSessionCnt < iMaxSessionCnt) {
		                m_qRetryDomainGroupQ.addAll(tmpRetryQueue);
		                tmpRetryQueue = null;
		                return dg ; // bind index가 조정된 dg객체를 반환함
		            } else      // 이미 바인드 접속 초과, 다음 bind index를 조사함
		                continue;
										
				}
			}

            // Groups still inside the retry term are set aside and re-queued in the same order.
            tmpRetryQueue.add(dg);
			
		}
		
		// loop out
        if (tmpRetryQueue.size() != 0) {
                m_qRetryDomainGroupQ.addAll(tmpRetryQueue);    
                tmpRetryQueue = null;
        }
        
		return null;
	}	
	
	/**
	 * Wraps to 0 after the last address, so with 3 addresses, 2 becomes 0. At least one bind
	 * address must be configured.
	 */
	public int getNextIndex(int _iCurrentIndex) {
		int	iNextIndex = _iCurrentIndex;
		if (_iCurrentIndex == (Config.getConnectBindAddresses().length-1))
			iNextIndex = 0;
		else
			iNextIndex++;
		
		return iNextIndex;
	}
    
    // 다음 DomainGroup 생성 시 사용됨
    private int iRollingIndex = 0; 
    
    /**
     * NextIndex를 증가 시킨다. 
     * 배열의 사용 범위를 벗어 나면 reset
     *
     */
    public void nextIndex() {
        
        // The index wraps back to 0 after the last configured address.
        if (iRollingIndex == (Config.getConnectBindAddresses().length-1)) {
            iRollingIndex = 0;
        } else {
            iRollingIndex++;
        }
    }
}

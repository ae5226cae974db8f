/*
 * Runs one handler thread of a mail job. Records fed in through send() are written into a
 * per-handler domain group file under the spool directory, while run() takes domain groups from
 * that file and hands each to a pooled SMTP agent started on its own thread. send() blocks in
 * two-second steps while the group file reports full. run() loops until commit() has been called,
 * the handler's local thread counter is zero and the local queue is empty, or until a stop or
 * cancel() ends it early. For divided sends, the constructor loads the job's division rows from
 * nv_svc_divide, and records counted in send() can suspend the manager and move to the next
 * division, writing statuses back to that table; close() then cleans spool files and runs or
 * queues the result upload.
 */
package com.ralbefen.mts.mail;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iDriverManager;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.JobManager;
import com.ralbefen.mts.MtsStart;
import com.ralbefen.mts.mail.util.DomainGroup;
import com.ralbefen.mts.mail.util.DomainGroupCounter;
import com.ralbefen.mts.mail.util.DomainGroupFile;
import com.ralbefen.mts.mail.util.MultiIpDomainGroupFile;
import com.ralbefen.mts.mail.util.UploaderConnector;
import com.ralbefen.mts.util.MonitorInfo;
import com.ralbefen.mts.util.SpoolFileUtil;
import com.ralbefen.mts.util.dto.Job;
import com.ralbefen.mts.util.dto.UploadJob;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;

/**
 * <p>제      목 : MTS 발송 Manager 클래스 </p>
 */
public class SendManager extends Thread {

    /**	로그 출력 객체 */
	private static final Logger logger = LoggerFactory.getLogger(SendManager.class);

	/** MTS 관리 객체 */
	protected MailManager 	m_Manager;
	/** 발송 작업 종료 플래그 */
	protected boolean		m_bIsCommit = false;
	/**
	 * Job command table: the constructor reads _MONITOR_INFO, _CLIENT and _SEND_MODE from it, and
	 * close() copies _RESEND_YN and further entries into the upload job.
	 */
	protected Hashtable 	m_htCommand;
	protected String 		m_sTid;
	/**
	 * Tid joined with the handler index, e.g. tid T100 and index 2 give "T100_2"; it names the
	 * spool file base and prefixes trace output.
	 */
	protected String 		m_sTid_Index;
	protected boolean		m_bSchedule = true;
	protected boolean 		m_bInfomail = true;
	protected String		m_sClient;
	protected DomainGroupFile m_dgfDGFile;
	protected Date 			m_dtEndDate;
	protected boolean		m_bRealSend = true;	
	protected Exception		exception;
	protected DomainGroupCounter m_domainLocalThreadCntPerHandlerThread;
	protected MonitorInfo	m_Info;
	protected boolean		m_bSmtpRealSend = true;
	protected boolean		m_bDebug = false;
	protected boolean       m_bMimeSave = Config.isMimeSave();
	protected int			m_iMaxAgentPoolSize;
	/**
	 * Count of current schedule or realtime jobs, refreshed by run() before each agent request and
	 * passed to the group file's fullness check in send(); it is 1 until run() first updates it.
	 */
	protected int			m_iWorkingJobCnt;
	protected int			m_iHandlerThreadIndex = -1;
	protected Object		m_Lock = new Object();
	/**
	 * Spool base path "<spool>/<tid>_<index>"; the group file is built on it, and
	 * deleteSendingSpoolFilesExceptDG() appends the client and ".dg_bad" to it.
	 */
	protected String		m_sFilename;
	private boolean m_bUseSmtpAgentSend = true;
	/**
	 * The initializer reads the system property sid, but the constructor always overwrites it with
	 * the job server id argument.
	 */
	protected String  m_sServerSidOfCurrentJob= System.getProperty("sid");
	
	/**
	 * Division rows in divide_seq order, each a map with TARGET_CNT (Integer) and START_DT
	 * (yyyyMMddHHmmss string); built only for divided sends.
	 */
	protected ArrayList<Map<String, Object>> m_divideSuspendList;
	/**
	 * Index of the current division in that list; it stays -1 when there is no list or the list is
	 * empty, which turns off the division checks in send().
	 */
	protected int m_divideSuspendNo = -1;
	/**
	 * Records counted toward the current division; reset to 0 whenever a division is closed.
	 */
	protected int m_divideSendCount = 0;
	/**
	 * Raised by send() when a division fills, and cleared by the first isDivideBufferSend() call
	 * that reads it.
	 */
	protected boolean divideBufferSend = false;
	
	protected String m_sDriver;
	protected String m_sUrl;
	protected String m_sUser;
	protected String m_sPassword;
	protected String m_sCodec;
	
	/**
	 * Derives the handler's identity and spool path from the job, builds the group file, and for
	 * divided sends loads the JDBC settings, registers the driver and loads the division list. A
	 * missing _MONITOR_INFO or _SEND_MODE entry makes the constructor throw a
	 * NullPointerException.
	 */
	public SendManager(MailManager mManager, String _sJobServerId, int iIndex, Job job) throws Exception{
		m_Manager = mManager;
		this.m_htCommand = job.getJobCommand();
		this.m_sServerSidOfCurrentJob = _sJobServerId;
		m_sTid = job.getTid();
		m_iHandlerThreadIndex = iIndex;
		m_sTid_Index = job.getTid() + "_" + m_iHandlerThreadIndex;
		
		// The monitor info is shared state: suspend, stop, error and end are checked or set
		// through it, addressed by this handler's index where a per-handler status exists.
		m_Info = (MonitorInfo)m_htCommand.get("_MONITOR_INFO");
		m_bSchedule = m_Info.isSchedule();
		m_sClient = (String)m_htCommand.get("_CLIENT");
		// Only the mode "R", in any case, counts as a real send; any other value makes close()
		// take the test-send upload path.
		m_bRealSend = ((String)m_htCommand.get("_SEND_MODE")).equalsIgnoreCase("R");
		m_bInfomail = m_Info.isInfomail();
		
		m_domainLocalThreadCntPerHandlerThread = new DomainGroupCounter(false);
		
		//set m_sFilename
		StringBuffer sbDGFileName = new StringBuffer(Config.getMTSSpool(m_sServerSidOfCurrentJob));
		sbDGFileName.append("/").append(m_sTid_Index);
		m_sFilename = sbDGFileName.toString();

		// The variant is chosen once here; both branches of the later enableMultiIpBinding()
		// checks make the same call on this one instance, which decides the behaviour.
		if(Config.enableMultiIpBinding())
			m_dgfDGFile = new MultiIpDomainGroupFile(m_sServerSidOfCurrentJob, iIndex, m_sFilename, m_Info, job, this);
		else
			m_dgfDGFile = new DomainGroupFile(m_sServerSidOfCurrentJob, iIndex, m_sFilename, m_Info, job, this);

		if(m_bSchedule)
			m_iMaxAgentPoolSize = MtsStart.ScheduleAgentPool.getMaxCount();
		else 
			m_iMaxAgentPoolSize = MtsStart.RealtimeAgentPool.getMaxCount();

		m_iWorkingJobCnt = 1;
		
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 3);

		if(m_Info.isDivideSend()) {
			m_sDriver   = Config.getJdbcDriver();
			m_sUrl      = Config.getJdbcUrl();
			m_sUser     = Config.getJdbcUser();
			m_sPassword = Config.getJdbcPassword();
			m_sCodec    = Config.getJdbcCodec();
			
			// Registers the driver for the division queries; an unknown class makes the
			// constructor throw.
			Class.forName (m_sDriver);
			getDivideTargetCntList();
		}
	}
	
	/**
	 * Closes the current division as "E" with its send count, moves to the next one and decides
	 * how to continue. Past the last division the manager resumes. A division whose start time has
	 * already passed resumes at once and is marked "W". A zero-target division is closed in turn
	 * by a recursive call. Otherwise the next division is marked "V" with a null end date and the
	 * manager stays suspended.
	 */
	public void setDivideSuspendInfo() {
		updateDivideInfo(m_divideSuspendNo, "E", m_divideSendCount);
		
		m_divideSuspendNo++;
		m_divideSendCount = 0;
		
		if(m_divideSuspendList.size() <= m_divideSuspendNo) {
			m_Manager.setResume();
		} else if(((String)m_divideSuspendList.get(m_divideSuspendNo).get("START_DT")).compareToIgnoreCase(DateUtil.dateToString("yyyyMMddHHmmss", new Date())) < 0){ 
			m_Manager.setResume();
			updateDivideInfo(m_divideSuspendNo, "W", m_divideSendCount);
		} else if(((Integer)m_divideSuspendList.get(m_divideSuspendNo).get("TARGET_CNT")).intValue() == 0) {
			// Each recursive call marks one empty division "E" with count 0, so a run of empty
			// divisions is skipped up to the next non-empty or past-start division or the end of
			// the list.
			setDivideSuspendInfo();
		} else {
			updateDivideInfo(m_divideSuspendNo, "V", m_divideSendCount);
		}
	}
	
	/**
	 * Loads the job's divisions for this server and client in divide_seq order. When the monitor
	 * reports records already made, it then restores the position in the list. For targets 100, 50
	 * and 200 and a making count of 120, the sums reach 100 and then 150, so index 1 becomes
	 * current with 120 - (150 - 50) = 20 records already counted.
	 */
	private void getDivideTargetCntList() throws Exception {
		m_divideSuspendList = new ArrayList<Map<String, Object>>();
		
        iConnection con     = null;
        iPreparedStatement pstmt   = null;
        iResultSet rs   = null;

        // SQL
        String selectQuery = "SELECT target_cnt, start_dt FROM nv_svc_divide WHERE task_id=? AND server_id=? AND client=? ORDER BY divide_seq";
        
        //sql 실행
        try {
            con    = iDriverManager.getConnection(m_sUrl, m_sUser, m_sPassword, m_sCodec);
            pstmt  = con.prepareStatement (selectQuery);
            
            pstmt.setString(1, m_sTid);
            pstmt.setString(2, Config.getSID().toUpperCase());
            pstmt.setString(3, m_sClient.toUpperCase());
            
            rs = pstmt.executeQuery();
            while (rs.next()) {
            	Map<String, Object> divideMap = new HashMap<String, Object>();
            	divideMap.put("TARGET_CNT", rs.getInt("target_cnt"));
            	divideMap.put("START_DT", rs.getString("start_dt"));
            	m_divideSuspendList.add(divideMap);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            // Query failures are logged and rethrown, so the constructor fails instead of running
            // with a partial list.
            throw e;
        } finally {
            IOUtil.closeQuietly(rs);
            IOUtil.closeQuietly(pstmt);
            IOUtil.closeQuietly(con);
        }
        
        if (m_divideSuspendList.size() != 0 )m_divideSuspendNo = 0;
        //상태 복구
    	if(m_Info.getMakingCount() != 0){
    		int sumTargetCnt = 0;
    		int divideTargetCnt;
    		for(int i = 0; i < m_divideSuspendList.size(); i++) {
    			// The index follows the loop even across zero-target rows, so a making count above
    			// the total leaves the last division current with a count of 0.
    			m_divideSuspendNo = i ;
    			divideTargetCnt = ((Integer)m_divideSuspendList.get(i).get("TARGET_CNT")).intValue();
    			if(divideTargetCnt != 0) {
    				sumTargetCnt += divideTargetCnt;
    				// An exact match means the division was already filled. When a later division
    				// exists, the manager is suspended and the filled one is closed through
    				// setDivideSuspendInfo() with a send count of 0; at the last division nothing
    				// more happens. With the targets above and a making count of 150, index 1 is
    				// closed and index 2 becomes current.
    				if(m_Info.getMakingCount() == sumTargetCnt) {
    					if(m_divideSuspendNo + 1 < m_divideSuspendList.size()) {
    						m_Manager.setDivideSuspend();
    						setDivideSuspendInfo();
    					}
    					break;
    				} else if(m_Info.getMakingCount() < sumTargetCnt) {
    					m_divideSendCount = m_Info.getMakingCount() - (sumTargetCnt - divideTargetCnt);
    					break;
    				}
    			}
    		}
    	}
	}

	/**
	 * Writes send count, status and end time to one division row, matched by task, upper-cased
	 * server id and client, and divide_seq; callers pass the list index as divideSeq. The end time
	 * is now as yyyyMMddHHmmss, except for "V", which stores null. Returns the number of rows
	 * updated; a failure is only logged and yields 0, so callers go on either way.
	 */
	private int updateDivideInfo(int divideSeq, String status, int sendCnt){
        Date updateDt = new Date();
        int updateCnt = 0;
        
        iConnection con     = null;
        iPreparedStatement pstmt   = null;
        
        // SQL
        String updateQuery = "UPDATE nv_svc_divide SET send_cnt = ?, end_dt = ?, status = ? WHERE task_id = ? AND server_id =? AND client = ? AND divide_seq = ?";
        
        //sql 실행
        try {
            con    = iDriverManager.getConnection(m_sUrl, m_sUser, m_sPassword, m_sCodec);
            pstmt  = con.prepareStatement (updateQuery);
            pstmt.setInt(1, sendCnt);
            pstmt.setString(2, "V".equals(status)?null:DateUtil.dateToString("yyyyMMddHHmmss", updateDt));
            pstmt.setString(3, status);
            pstmt.setString(4, m_sTid);
            pstmt.setString(5, Config.getSID().toUpperCase());
            pstmt.setString(6, m_sClient.toUpperCase());
            pstmt.setInt(7, divideSeq);
            updateCnt = pstmt.executeUpdate();
        } catch (Exception e) {
           logger.error(e.getMessage());
           return updateCnt;
        } finally {
            IOUtil.closeQuietly(pstmt);
            IOUtil.closeQuietly(con);
        }
        return updateCnt;
	}
	
	
	/**
	 * 발송 관련 클래스 
	 */	
	public DomainGroupFile getDGFile() {
		return m_dgfDGFile;
	}

	/**
	 * 스풀파일 삭제 안 함 여부 set
	 */	
	public void setUndeleteSpool(boolean _bUndeleteSpool) {
		// Stored on the monitor info, where close() reads it when deciding whether to keep spool
		// files.
		m_Info.setUndeleteSpool(_bUndeleteSpool);
	}
	
	/**
	 * Mime 저장 여부 set
	 */	
	public void setMimeSave(boolean _bMimeSave) throws Exception{
		m_bMimeSave = _bMimeSave;		
		m_dgfDGFile.setMimeSave(_bMimeSave);
	}
	
	/**
	 * 이메일 전송 여부 set
	 */	
	public void setSmtpSendMode(boolean _mode) {
		m_bSmtpRealSend = _mode;
	}
	
	// for overwrite retry count
	public void setRetry(int count) {
		// The count goes to both the monitor info and the group file.
		m_Info.setRetry(count);
		
		if(Config.enableMultiIpBinding())
			m_dgfDGFile.setRetry(count);
		else
			m_dgfDGFile.setRetry(count);
	}
		
	public void setHelo(String domain) {
		m_dgfDGFile.setHelo(domain);
		m_Info.setHelo(domain);
	}
	
	public void setMailFrom(String sMailFrom) {
		if(Config.enableMultiIpBinding())
			m_dgfDGFile.setMailFrom(sMailFrom);
		else
			m_dgfDGFile.setMailFrom(sMailFrom);
		
		m_Info.setMailFrom(sMailFrom);
	}
	
	/**
	 * 대기열 적재가 불가능한 시스템 상태인지 체크한 후 체크 결과에 따라 대기
	 * @param sMessageEmail	메시지 상세 이메일 주소
	 * @param content	적재할 발송 건의 데이터
	 * @param seq	 발송 순번
	 * @param reocrdSeq	수신자 순번
	 * @param sendcode	발송 코드
	 * @param email		수신 이메일 주소
	 * @param id		수신자 아이디
	 * @param name		수신자 명
	 * @param slot1		슬롯1 변수값
	 * @param slot2		슬롯2 변수값
	 * @param requestDeptId	요청 부서 아이디
	 * @param requestUserId	요청 사용자 아이디
	 * @param realtimeAcceptSeq	실시간 발송 요청 일련번호
	 * @param additionalDataMap	추가 데이터 정보를 담고 있는 Map
	 */	
	public void send(String sMessageEmail, String content, String seq, String reocrdSeq, String sendcode, String email, String id, String name, String slot1, String slot2, String requestDeptId, String requestUserId, String realtimeAcceptSeq, Map<String, Object> additionalDataMap)
	{	
		// Division accounting comes first: each record counts toward the current division before
		// it is written.
		if(m_Info.isDivideSend()) {
			m_divideSendCount++;
			if(m_divideSuspendNo != -1) {
				int divideTargetCnt = ((Integer)m_divideSuspendList.get(m_divideSuspendNo).get("TARGET_CNT")).intValue();
				// If the group file has made nothing yet and the division holds more than one
				// record, the manager is suspended and row 0 is marked "V" with count 0. A
				// one-record division, or one whose count has just reached its target, suspends
				// the manager, raises the buffer-send flag and is closed through
				// setDivideSuspendInfo(); for a target of 3, the third record closes it. The
				// record itself is still written below.
				if(divideTargetCnt > 1 && m_dgfDGFile.getMakeCount() == 0) {
					m_Manager.setDivideSuspend();
					updateDivideInfo(0, "V", 0);
				} else if(divideTargetCnt == 1 || m_divideSendCount == divideTargetCnt){
					m_Manager.setDivideSuspend();
					divideBufferSend = true;
					setDivideSuspendInfo();
				}
			}
		}
		try{	
			if(!Config.isMakeOnly()){
				// Back-pressure: the size uses the platform default charset, and the check repeats
				// every two seconds until the group file has room for that size at the current job
				// count or the job is stopped; make-only mode skips the wait.
				int iSize = content.getBytes().length;
				if(Config.enableMultiIpBinding())
					while(m_dgfDGFile.isFull(iSize, m_iWorkingJobCnt) && !m_Info.isStatusStop())
						Thread.sleep(2000);
				else
					while(m_dgfDGFile.isFull(iSize, m_iWorkingJobCnt) && !m_Info.isStatusStop())
						Thread.sleep(2000);			
			}
			
			trace("send()");			
			if(Config.enableMultiIpBinding())
				m_dgfDGFile.send(sMessageEmail, content, seq, reocrdSeq, sendcode, email, id, name, slot1, slot2, requestDeptId, requestUserId, realtimeAcceptSeq, additionalDataMap);
			else
				m_dgfDGFile.send(sMessageEmail, content, seq, reocrdSeq, sendcode, email, id, name, slot1, slot2, requestDeptId, requestUserId, realtimeAcceptSeq, additionalDataMap);
							
			
		} catch (Exception e){
			// On failure the record goes to the group file's bad output instead, and both this
			// handler's status and the overall status become error; a failure while writing the
			// bad record is only logged.
			exception = e;

			if(Config.enableMultiIpBinding()){
				try {
					m_dgfDGFile.sendBad(content, seq, reocrdSeq, sendcode, email, id, name, slot1, slot2, requestDeptId, requestUserId, realtimeAcceptSeq, additionalDataMap);
				} catch(Exception ex) {
					logger.error("[TID] "+m_sTid, ex);
				}
			} else {
				try {
					m_dgfDGFile.sendBad(content, seq, reocrdSeq, sendcode, email, id, name, slot1, slot2, requestDeptId, requestUserId, realtimeAcceptSeq, additionalDataMap);
				} catch(Exception ex) {
					logger.error("[TID] "+m_sTid, ex);
				}
			}
			
			logger.error("[TID] "+m_sTid + "SendManager.send(): ", e);
			m_Info.setStatusError(m_iHandlerThreadIndex);
			m_Info.setStatusError();
		}
	}

	/**
	 * DomainGroupFile commit 을 수행하고 commit 완료로 표시
	 */	
	public void commit() {
		try {
			trace("commit()");

			if(Config.enableMultiIpBinding())
				m_dgfDGFile.commit();
			else
				m_dgfDGFile.commit();

		} catch (Exception e) {
			logger.error("[TID] "+m_sTid + "SendManager.commit(): ", e);
		} finally {
			// Set in finally, so a failed commit still lets isCompleted() report completion and
			// run() end.
			m_bIsCommit = true;
		}
	}

	public boolean isCommit() {
		return m_bIsCommit;
	}

	boolean m_bErrorCommit = false;

	public void cancel() {
		// From now on getDomainGroup() hands out no groups, isCompleted() only waits for the local
		// thread counter to reach zero, and close() does not take the bDeleteSpool path.
		m_bErrorCommit = true;
		logger.info("Error cancel");
	}

	/**
	* 발송 Agent 에 도메인 그룹을 받아 전달함
	*/
	@Override
	public void run() {
		// The outer loop waits two seconds, then the inner block hands out groups until no agent
		// or no group is available; only then is isCompleted() checked. m_dtEndDate is set in
		// finally whichever way the method ends, which is what isEnd() reports.
		SMTPAgent agent = null;
		DomainGroup group = null;
		boolean bFirst = true;

		try {
			if(Config.getUseGateway())
				checkGatewayConnection();

			while(true) {
				try {
					Thread.sleep(2000);
				} catch(Exception de) {}
				
				while(true) {
					try {
						// 가져올 agent 나 도메인 그룹이 없을 때까지 연속 할당
						while(true) {
							// Refreshed before every agent request; send() reads it for the group
							// file's fullness check.
							m_iWorkingJobCnt = (m_bSchedule? JobManager.getCurrentScheduleJobCount():JobManager.getCurrentRealtimeJobCount());
							if(m_bSchedule)
								agent = MtsStart.ScheduleAgentPool.get(m_sTid);
							else 
								agent = MtsStart.RealtimeAgentPool.get(m_sTid);

							// Agents are requested by tid; a null result means no agent is
							// available for now.
							if(agent == null){
								trace("agent==null");
								break;
							}

							group = getDomainGroup();

							if(group == null) {
								trace("group==null");
								// The agent is given back to the pool when no group is ready, so
								// it is not held while idle.
								agent.setFree();
								break;
							} else {
								if(m_bUseSmtpAgentSend) {
									trace("agent.setAll");
									agent.setAll(group, m_Info, this);

									// Each group runs on a new thread with the agent as its task;
									// this loop does not wait for it.
									Thread t = new Thread(agent);
									t.setPriority(Thread.NORM_PRIORITY + 3);
									t.start();
								} else {
									agent.setFree();
								}
								// Cleared so the exception handler below does not return a group
								// that an agent already holds.
								group = null;
							}
						}
						
					} catch (OutOfMemoryError er) {
						// An OutOfMemoryError pauses five seconds and retries allocation without
						// checking completion.
						try {	sleep(5000);	} catch(Exception e){};
						continue;
					} catch (Exception e){
						logger.error(null, e);
						// A group taken but not yet handed to an agent is given back to the group
						// file before the retry.
						if(group != null){
							try {
								if(Config.enableMultiIpBinding())
									m_dgfDGFile.returnDomainGroup(group);
								else 
									m_dgfDGFile.returnDomainGroup(group);
							} catch(Exception ex) {
								logger.error(ex.getMessage());
							}
						}
						group = null;
						
						try {
							Thread.sleep(2000);
						} catch(Exception ex) {}
						continue;
					}

					if (isCompleted()) {
						trace(".... run() end...............");
						return;
					}
					// Not complete yet: fall back to the outer loop, which waits two seconds
					// before the next pass.
					break;
				}

			}
		} catch (Exception e) {
			exception = e;
			m_Info.setStatusError(m_iHandlerThreadIndex);
			logger.error("[TID] "+m_sTid + "SendManager.run(): ", e);
		} finally {
			m_dtEndDate = new Date();
		}
	}

	/**
	* @return 실발송 여부
	*/
	public boolean isRealSend() {
		// Answered by the manager's isReadSend().
		return m_Manager.isReadSend();
	}

	/**
	 * 전체 thread 갯수 조회
	 * @return  전체 thread 갯수
	 */	
	public int getTotalSMTPThreadCount() {
		return m_Manager.getLocalTotalThreadCount();
	}

	/**
	 * 발송 엔진 suspend or stop
	 * @return 발송할 DomainGroup
	 */	
	protected DomainGroup getDomainGroup() {
		if(m_bErrorCommit)
			return null;

		// Waits on the m_Info monitor while this thread is suspended. Afterwards the stop check
		// below still applies.
		if(m_Info.isStatusSuspend(m_iHandlerThreadIndex)) {
			logger.info("suspend or stop..................");
			synchronized(m_Info) {
				try {
					while(m_Info.isStatusSuspend(m_iHandlerThreadIndex))
						m_Info.wait();
				} catch (InterruptedException e) {
					logger.error(e.getMessage());
				}
			}
		} else if(m_Info.isStatusSuspend(m_iHandlerThreadIndex))
			return null;

		if(m_Info.isStatusStop())
			return null;

		// run() treats a null result as nothing to send for now.
		if(Config.enableMultiIpBinding())
			return m_dgfDGFile.getDomainGroup();
		else 
			return m_dgfDGFile.getDomainGroup();
	}

	/**
	 * 발송 완료 판단
	 * @return 발송 완료 여부
	 */	
	protected boolean isCompleted() {
		// After cancel(), completion only needs the local thread counter at zero; queue and commit
		// state are ignored.
		if(m_bErrorCommit) {
			if(m_domainLocalThreadCntPerHandlerThread.getCount() == 0)
				return true;
			else
				return false;
		}

		int iLocalThreadCount = m_domainLocalThreadCntPerHandlerThread.getCount();
		int QueueSize=0;
		if(Config.enableMultiIpBinding())
			QueueSize = m_dgfDGFile.getLocalQueueSize();
		else 
			QueueSize = m_dgfDGFile.getLocalQueueSize();

		// Normal completion needs all three: commit() called, the local thread counter at zero and
		// an empty local queue.
		boolean bResult = m_bIsCommit&&(iLocalThreadCount==0) && (QueueSize==0);

		// The handler is marked ended unless stopped in stop-recovery mode. A stopped handler also
		// counts as complete once committed with the counter at zero, even with groups still
		// queued, and is then not marked ended. E.g. stopped, recovery mode on, committed, counter
		// 0 and 4 queued groups: bResult starts false, the first branch is skipped and the second
		// sets it true.
		if(bResult && !(m_Info.isStatusStop() && Config.isStopRecoveryMode()))
			m_Info.setStatusEnd(m_iHandlerThreadIndex);
		else if(m_bIsCommit&&(iLocalThreadCount==0) && m_Info.isStatusStop()){
			bResult = true;
		}

		return bResult;
	}

	/**
	 * 쓰레드 내부 에러 리턴
	 * @return 에러 Exception
	 */	
	public Exception getException() {
		return exception;
	}

	/**
	 * 쓰레드 종료 여부 리턴
	 * @return Run 메소드 완료 여부
	 */	
	public boolean isEnd() {
		// True from the end of run() until close() clears the end date again.
		if(m_dtEndDate != null)
			return true;
		else
			return false;
	}

	private void deleteDgFile() {
		try {
			// The name the DomainGroupFile writes, "<spool>/<tid>_<index><client>.dg". A failed
			// delete goes unnoticed.
			File f = new File(SpoolFileUtil.getDgFileName(m_sServerSidOfCurrentJob, m_sTid, m_sClient, m_iHandlerThreadIndex));
			f.delete();
		} catch (Exception e) {
		}		
	}

	/**
	 * Closes and drops the group file, cleans spool files, hands off the result upload and closes
	 * the counter. Afterwards the group file and counter are null and getException() and isEnd()
	 * are reset.
	 */
	public void close() {
		logger.info("close...");
		
		if(Config.enableMultiIpBinding()) {
			try {
				m_dgfDGFile.close();
			} catch(Exception ex) {
			}
			m_dgfDGFile = null;
		} else {
			try {
				m_dgfDGFile.close();
			} catch (Exception e) {
			}
			m_dgfDGFile = null;
		}
		
		
		// Spool files are kept when the job asked for it, after cancel() or, for a resume, on a
		// stop in stop-recovery mode. Even then, a stop without stop-recovery mode deletes them.
		boolean bStopRecover = m_Info.isStatusStop() && Config.isStopRecoveryMode();
		// True only when the job did not ask to keep files, cancel() was not called and this is
		// not a stop in stop-recovery mode.
		boolean bDeleteSpool = !(m_Info.isUndeleteSpool()||m_bErrorCommit||bStopRecover);

		//전송 중 에러가 있을경우 처리
		if(bDeleteSpool){
			deleteSendingSpoolFilesExceptDG();
		} else if(m_Info.isStatusStop() || m_Info.isStatusError(m_iHandlerThreadIndex) || m_Info.isUndeleteSpool()) {
			if((m_Info.isStatusStop() && !Config.isStopRecoveryMode())){
				deleteSendingSpoolFilesExceptDG();
			}
		} else {
			// Reached when files were to be kept but none of stop, error or the keep request
			// holds, as after cancel() alone; the files are deleted anyway.
			deleteSendingSpoolFilesExceptDG();
		}

		if(m_bSchedule) {
			if(m_bRealSend) { //작업완료
				// Scheduled real sends upload results when ended, when neither in error nor
				// stopped, or when stopped without recovery. Make-only mode skips the upload and
				// only deletes the dg file.
				if(m_Info.isStatusEnd(m_iHandlerThreadIndex) || !(m_Info.isStatusError(m_iHandlerThreadIndex) || m_Info.isStatusStop())
						|| (m_Info.isStatusStop() && !Config.isStopRecoveryMode()) ) {
					//MAKE_ONLY시 DB업데이트작업 하지 않도록
					if(Config.isMakeOnly()){
						if(bDeleteSpool)
							deleteDgFile();
					} else {
						// Stand-alone uploader mode runs the upload here, synchronously, with send
						// mode, type, job class and channel type added to the job; otherwise the
						// job goes onto the shared upload queue. An upload failure is only logged.
						if(Config.useUploaderStandAloneMode()){
							UploaderConnector connector=null;
							try {
								connector = new UploaderConnector(new UploadJob(m_bSchedule, m_sClient, m_sServerSidOfCurrentJob, m_sTid, m_sTid_Index, (String)m_htCommand.get("_RESEND_YN"), (String)m_htCommand.get("_SEND_MODE"),(String)m_htCommand.get("_TYPE"), (String)m_htCommand.get("_JOB_CLASS"), (String)m_htCommand.get("_CHANNEL_TYPE") ));
								connector.execute();
							} catch(Exception ex){
								logger.error(ex.getMessage());
							}
							connector = null;
						} else
							MtsStart.Upload.enQueue(new UploadJob(m_bSchedule, m_sClient, m_sServerSidOfCurrentJob, m_sTid, m_sTid_Index, (String)m_htCommand.get("_RESEND_YN")) );
					}
				}
			} else { //테스트 발송
				// 발송로그 업로드
				if(!Config.uploadTestLog() || m_Info.isStatusError(m_iHandlerThreadIndex) || m_Info.isStatusSuspend() || m_Info.isStatusDivideSuspend() || bStopRecover) {
				} else {
					// Test sends upload their log only when test-log upload is on and the handler
					// is not in error, suspended, divide-suspended or stopped for recovery; queued
					// uploads go to the test upload queue, not the main one.
					if(Config.useUploaderStandAloneMode()){
						UploaderConnector connector = null;
						try{
							connector = new UploaderConnector(new UploadJob(m_bSchedule, m_sClient, m_sServerSidOfCurrentJob, m_sTid, m_sTid_Index, (String)m_htCommand.get("_RESEND_YN"), (String)m_htCommand.get("_SEND_MODE"),(String)m_htCommand.get("_TYPE"), (String)m_htCommand.get("_JOB_CLASS"), (String)m_htCommand.get("_CHANNEL_TYPE")));
							connector.execute();
						} catch (Exception e){
							logger.error(e.getMessage());
						}
						connector = null;
					}else
						MtsStart.TestSendUpload.enQueue(new UploadJob(m_bSchedule, m_sClient, m_sServerSidOfCurrentJob, m_sTid, m_sTid_Index, (String)m_htCommand.get("_RESEND_YN")) );
				}
				
				//테스트 발송의 경우 dg 파일 삭제 (an uploaded dg file is moved away by its Uploader)
				if(bDeleteSpool && !Config.uploadTestLog() && !m_Info.isStatusError(m_iHandlerThreadIndex) && !m_Info.isStatusSuspend() && !m_Info.isStatusDivideSuspend())
					deleteDgFile();
			}
		} else {
			//MAKE_ONLY시 DB업데이트작업 하지 않도록
			if(Config.isMakeOnly()){
				// Make-only realtime jobs upload nothing and drop the dg file only when spool
				// files are being deleted; otherwise realtime jobs always use the shared upload
				// queue, stand-alone uploader mode or not.
				if(bDeleteSpool)
					deleteDgFile();
			} else
				MtsStart.Upload.enQueue(new UploadJob(m_bSchedule, m_sClient, m_sServerSidOfCurrentJob, m_sTid, m_sTid_Index, (String)m_htCommand.get("_RESEND_YN")) );
		}
		
		try {
			// The counter is closed last, after the upload has been handed off; close failures are
			// ignored.
			m_domainLocalThreadCntPerHandlerThread.close();
		} catch(Exception ex) {
		}
		m_domainLocalThreadCntPerHandlerThread = null;
		// Clearing these makes getException() return null and isEnd() return false after close().
		exception = null;
		m_dtEndDate = null;
	}

	private void deleteSendingSpoolFilesExceptDG() {
		// Deletes this handler's list and MIME spool files, and the "<base><client>.dg_bad" file
		// only when it is empty, so a bad file holding failed records stays; the dg file is left
		// to the upload step or deleteDgFile().
		logger.info("[TID] "+m_sTid + " DeleteSendingSpoolFilesExceptDG ......");
		String name = null;
		File f = null;

		SpoolFileUtil.deleteListFileByIndex(m_sTid, m_iHandlerThreadIndex);		
		SpoolFileUtil.deleteMimeFile(m_sTid, m_iHandlerThreadIndex);

		name = new StringBuffer(m_sFilename).append(m_Info.getClient()).append(".dg_bad").toString();

		try {
			f = new File(name);
			if(f.exists() && f.length()==0)
				f.delete();
		} catch (Exception e) {
			logger.error("[TID] "+m_sTid, e);
		}
		name = null;
	}

	public DomainGroupCounter getLocalDomainThreadCnt() {
		// The counter isCompleted() must see at zero; null after close().
		return m_domainLocalThreadCntPerHandlerThread;
	}

	public int getHandlerThreadIndex() {
		return m_iHandlerThreadIndex;
	}

	public boolean isMimeSave() {
		return m_bMimeSave;
	}

	public boolean isInfoMail() {
		return m_bInfomail;
	}

	public boolean isSmtpRealSend() {
		return m_bSmtpRealSend;
	}

	public String getTid() {
		return m_sTid;
	}

	public String getClient() {
		return m_sClient;
	}

	public boolean isSchedule() {
		return m_bSchedule;
	}
	
	public void trace(String msg) {
		// The message is built and logged only when tracing is enabled in Config.
		if(Config.isTrace())
			logger.info(new StringBuffer().append("[SendManager:").append(m_sTid_Index).append("] ").append(msg).toString());
	}
	
	public void trace2(String msg){
		if(Config.isTrace())
			logger.info("[TID] "+m_sTid + " " + msg);
	}
	
	protected boolean checkCanSendGroupCurrentSessionStatus(DomainGroup dg) {
		// Takes the group's domain limit, falls back to the global limit when the domain has none
		// (-1), and treats a global -1 as unlimited. The current count comes from the shared
		// multi-IP counter keyed by group, or from the plain counter keyed by domain name. With a
		// limit of 5, a count of 4 allows sending and 5 does not.
		int iMaxSessionCnt = Config.getSessionPerDomain(dg.getDomainName());
		
		if(iMaxSessionCnt == -1) // 설정되지 않음.
			iMaxSessionCnt = Config.getSessionPer();
		
		if(iMaxSessionCnt == -1) // 무한대.
			return true;
			
		int iCurrentSessionCnt = -1;
		
		if(Config.enableMultiIpBinding())
			iCurrentSessionCnt = JobManager.m_gmDomainCounter.getCount(dg);
		else 
			iCurrentSessionCnt = JobManager.m_gDomainCounter.getCount(dg.getDomainName());
		
		if(iCurrentSessionCnt < iMaxSessionCnt)
			return true;
		else
			return false;
	}
	
	public void setUseSmtpAgentSend(boolean arg) {
		m_bUseSmtpAgentSend = arg;
	}
	
	public boolean isDivideBufferSend() {
		// Read-and-clear: returns true once for each time send() raised the flag, then false until
		// it is raised again.
		boolean returnFlag = divideBufferSend;
		if(returnFlag) divideBufferSend = false;
		return returnFlag;
	}

	public int getDivideSuspendNo() {
		return m_divideSuspendNo;
	}

	private void checkGatewayConnection() {
		// Probes the configured gateways in list order and stores the first that answers into
		// Config; when none answers, the Config gateway values are not changed here. An empty list
		// is logged and skipped, and a port that does not parse ends the search through the catch
		// below.
		List<HashMap<String, String>> gatewayInfoList = Config.getGatewayInfoList();
		try {
			if(ObjectUtils.isEmpty(gatewayInfoList)) {
				logger.info("[CHKGW] gateway connection fail!");
				return;
			}

			for(int i=0; i < gatewayInfoList.size(); i++) {
				HashMap<String, String> map = gatewayInfoList.get(i);
				String gatewayIp = map.get("ip");
				int gatewayPort = Integer.parseInt(map.get("port"));
				if(checkGatewayConnect(gatewayIp, gatewayPort, 5)) {
					logger.info("[SendManager] gateway connection success. connection num: " + i);
					logger.info("[SendManager] gatewayIp : " + gatewayIp + " , gatewayPort : "+ gatewayPort);
					Config.setGatewayIp(gatewayIp);
					Config.setGatewayPort(gatewayPort);
					break;
				}
			}
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	private boolean checkGatewayConnect(String p_sIp, int p_nPort, int p_nTimeout) {
		// Returns true once a greeting line is read, whatever it says; the HEALTH CHECK line is
		// sent only after a greeting starting with 220. Connect and read each wait up to
		// p_nTimeout seconds, 5 from the caller, so 5000 ms. A refused connection, a timeout or a
		// stream closed before any line (readLine gives null) all return false.
		Socket sc = null;
		PrintWriter pw = null;
		BufferedReader br = null;

		try {
			sc = new Socket();
			sc.connect(new InetSocketAddress(p_sIp, p_nPort), p_nTimeout * 1000);
			sc.setSoTimeout( p_nTimeout * 1000 );
			if( Config.isTrace() )
				logger.debug("connect socket.");

			pw = new PrintWriter(sc.getOutputStream(), false);
			br = new BufferedReader(new InputStreamReader(sc.getInputStream()));
			String rcvMessage = br.readLine();
			if( Config.isTrace() )
				logger.debug("received data.");

			if( rcvMessage.startsWith("220")) {
				pw.print("HEALTH CHECK");
				pw.print("\r\n");
				pw.flush();
			}
			logger.debug("[CHKGW] " + p_sIp + ":" + p_nPort + " health check complate.");
		} catch( ConnectException ce ) {
			logger.info("[CHKGW] " + p_sIp + ":" + p_nPort + " connect fail!");
			return false;
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			IOUtil.closeQuietly(pw);
			IOUtil.closeQuietly(br);
			IOUtil.closeQuietly(sc);
			if( Config.isTrace() )
				logger.debug("[CHKGW] health check end.");
		}
		return true;
	} 
}

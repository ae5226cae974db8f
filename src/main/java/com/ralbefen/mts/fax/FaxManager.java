/*
 * Runs one fax job from start to finish on its own thread. It copies the job command table into a
 * script context and starts a handler thread. That thread evaluates the job's handler as a Groovy
 * script, or, for handler type "S", as a compiled pscript. Then a provider-specific sender uploads
 * the generated fax items. The job's MonitorInfo is shared by the manager, the handler, the
 * periodic monitoring Task and the sender, and carries status, counts and suspend/stop requests
 * between them. Handlers are joined before the data file is committed and sending begins, and
 * run's finally block reports the result, deletes spool files and unregisters the job.
 */
package com.ralbefen.mts.fax;

import com.ralbefen.ASE.pscript.ASEConsole;
import com.ralbefen.ASE.pscript.CompileFrontEndNewBackup;
import com.ralbefen.ASE.pscript.PCode;
import com.ralbefen.ASE.pscript.PscriptVM;
import com.ralbefen.ASE.pscript.ScrProperties;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.CollectionUtil;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.Util;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.JobManager;
import com.ralbefen.mts.util.Log;
import com.ralbefen.mts.util.MonitorInfo;
import com.ralbefen.mts.util.MonitorInfoSender;
import com.ralbefen.mts.util.SpoolFileUtil;
import com.ralbefen.mts.util.UploadUtil;
import com.ralbefen.mts.util.dto.Job;
import com.ralbefen.sw.tms.service.ServiceUtils;
import com.ralbefen.sw.tms.tm.Const;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.StringWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FAX 매니저.
 */
public class FaxManager extends Thread {

	private static final Logger logger = LoggerFactory.getLogger(FaxManager.class);
	/**
	 * Written by the handler thread from "_HANDLER_TYPE" and read by the banner methods;
	 * printStart runs in the constructor before any handler, so it always shows "G".
	 */
	private String m_sHandlerType = "G";  
	
    /**
     * <p><b>Handler Class</b></p>
     *
     * <p>FAX 생성기의 쓰레드이다. </p>
     *
     */
    protected class _Handler extends Thread {
        /**
         * "RUNNING" from construction, "END" after a Groovy script returns, or "ERROR: " plus the
         * throwable text.
         */
        private String m_sStatus;
        private int m_iHandlerID;
        private ScrProperties m_scrContext;
        private String m_sTid;
        /**
         * Set when the script throws anything, with an Error wrapped in an Exception;
         * FaxManager.run reads it after join and rethrows the first one found.
         */
        private Exception m_exception;
        
        public Exception getException() {
            return m_exception;
        }
        
        /**
         * _Handler 생성자
         * @param scrContext ScrProperties
         */
        public _Handler(ScrProperties scrContext) {
        	// Stays -1 until run parses "_HANDLER_ID" from the context.
        	m_iHandlerID = -1;
            m_scrContext = scrContext;
            m_sTid = (String)scrContext.get("_TID");
            m_sStatus="RUNNING";
        }
            
        /**
         * FAX 생성
         */
        public void run() {
            CompileFrontEndNewBackup parser = null;
            PCode pcode = null;
            PscriptVM pvm = null;
            StringWriter swOut = null;
            GroovyShell gs = null;
            Binding binding = null;
            
            // Assigns the enclosing manager's field, so later banners show the handler type from
            // this context.
            m_sHandlerType = (String)m_scrContext.get("_HANDLER_TYPE");
            // FaxManager.run stores the id as a String, e.g. "0", hence the parse.
            m_iHandlerID = Integer.parseInt((String)m_scrContext.get("_HANDLER_ID"));
            //_Handler 시작
            try {
            	// "S" compiles the handler source to PCode and runs it in a PscriptVM bound to the
            	// context, with output going to a StringWriter; any other type is evaluated as
            	// Groovy.
            	if (m_sHandlerType.equals("S")) {
	            	parser = new CompileFrontEndNewBackup();
	            	pcode = parser.processFrontEnd((String)m_scrContext.get("_HANDLER"));
	            	pvm = new PscriptVM(pcode);
	            	swOut = new StringWriter();
	                pvm.setContext(m_scrContext);
	            	pvm.exec(swOut);
                } else {
		    	    binding = new Binding();
					// The script sees the context as "context", which also carries the FaxManager
					// and the fax data file the script writes items into.
					binding.setProperty("context", m_scrContext);
					binding.setProperty("Console",new ASEConsole());
                    
					gs = new GroovyShell(binding);
		            logger.info("["+m_sTid+"]["+m_iHandlerID+"] EXEC START ");
                    gs.evaluate((String)m_scrContext.get("_HANDLER"));
		            m_sStatus = "END";
                    logger.info("["+m_sTid+"]["+m_iHandlerID+"] EXEC END ");	            
                }
			} catch (Exception e) {
    			m_sStatus = "ERROR: "+e.toString();
				// Marks this handler as failed in the shared monitor; the finally block below
				// still runs before returning.
				m_Info.setStatusError(m_iHandlerID);
	    		logger.error("", e);
	    		m_exception = e;
	    		return;
			} catch (Error ee) {
    			m_sStatus = "ERROR: "+ee.toString();
				m_Info.setStatusError(m_iHandlerID);
	    		logger.error("", ee);
	    		m_exception = new Exception(ee);
	    		return;
			} finally {
	    		// Runs on success and failure alike; each resource is closed quietly, including
	    		// the ones never created on the path taken. The context is then freed and dropped
	    		// so this handler holds no job data.
	    		printMakeTime(m_iHandlerID);
				PCode.closeQuietly(pcode);
				CompileFrontEndNewBackup.closeQuietly(parser);
				PscriptVM.closeQuietly(pvm);
				IOUtil.closeQuietly(swOut);
				ScrProperties.freeQuietly(m_scrContext);
				m_scrContext = null;

			}
         
        }
    }
    /**
     * 매니저에서 돌아가는 TASK 역할, 주기적으로 모니터링 정보를 전송함.
     */    
    public class Task extends TimerTask {
        public void run() {
            // Reports only for scheduled jobs; the Timer in run calls this at a fixed period until
            // it is cancelled in run's finally.
            if(m_Info.isSchedule()) {
                MonitorInfoSender.informServiceStatus(m_Info.getStatus(), m_sStartTimeyyyyMMddHHmm, m_bSchedule, m_Job);
            }
        }        
    }
    
    // job 정보
    protected Hashtable m_htCommand = null;
    // 핸들러 쓰레드(쓰레드풀)
    protected _Handler[] handlers = null;

    // FAX 실행에 필요한 정보들
    protected String m_sTid = null;
    /**
     * m_iNo and m_lResultSeq are both parsed from the TID in the constructor.
     */
    protected int    m_iNo = 0;
    protected long   m_lResultSeq = 0;
    protected String m_sClient = null;   //EC / EM 구분자
    protected boolean m_bSchedule = true;
    protected boolean m_bRealSend = true;

    /**
     * Sizes the contexts and handlers arrays; the cleanup loop at the end of run walks this many
     * entries.
     */
    protected int m_iMessageThreadNum = 1;

    // 결과 메세지 생성
    protected Date m_dStartTime = null;
    protected Date m_dMakeTime = null;
    protected Date m_dSendTime = null;
    protected String m_sStartTimeyyyyMMddHHmm = null;
    protected MonitorInfo m_Info = null;
    
    protected Job m_Job = null;
    // 현재 실행한 잡의 서버의 SID를 읽는다.(RecoveryJobCheckTask에서 구동된 것인지, Spool에 남아있는 recovery에서 구동된것인지 판단한다.)
    protected String m_sServerSidOfCurrentJob = System.getProperty("sid");
    
    /**
     * FaxManager 생성자
     * @param job Job
     * @param bIsSchedule boolean
     */
    public FaxManager(Job job, boolean bIsSchedule) {
    	super();
    	logger.info("* FaxManager Start");
    	this.m_Job = job;
    	// The command table is read here, copied into the handler context in run, and cleared in
    	// run's finally.
    	m_htCommand = m_Job.getJobCommand();
    	
    	//RecoverySpoolJobCheckTask에서 넘어온 경우에는 현재 실행좌 잡을 등록한 server_info와 실제 서버가 다를 수 있으므로 보정처리한다. 
    	//그래야지 현재 실행자 서버가 죽지 않은 상태에서 끝까지 수행처리여부를 판단할 수 있어서 Job 완료후 recovery poolling을 위한 spool file 삭제가 가능해진다.... 
    	if((String)m_htCommand.get("_RECOVER_SERVER_SID") != null) {
    		m_sServerSidOfCurrentJob = (String)m_htCommand.get("_RECOVER_SERVER_SID");
    	}
    	
    	this.m_bSchedule = bIsSchedule;
    	
        // The command must carry its MonitorInfo, because every later status call goes through it.
        m_Info = (MonitorInfo)m_htCommand.get("_MONITOR_INFO");
    	
        m_sTid = (String)m_htCommand.get("_TID");
        // The first 15 characters of the TID are the job number and the rest is the result
        // sequence. For example, "000000000001234" followed by "56" gives m_iNo 1234 and
        // m_lResultSeq 56. A shorter or non-numeric TID, or a first part too large for an int,
        // throws here.
        m_iNo = Integer.parseInt(m_sTid.substring(0, 15));
        m_lResultSeq = Long.parseLong(m_sTid.substring(15));
        
        m_sClient = (String)m_htCommand.get("_CLIENT");
        // "_SEND_MODE" must be present; "R" in any case means a real send, and any other value a
        // test send.
        m_bRealSend = ((String)m_htCommand.get("_SEND_MODE")).equalsIgnoreCase("R");
        
        printStart();
		
    }
    /**
     * FaxManager 쓰레드 실행 시작
     */
    public void run() {
        FaxDgFileInterface dgFile = null;    	
    	AbstractFaxSendManager sendManager = null;
    	Exception exception = null;
        ScrProperties[] contexts = null;
        Enumeration enu = null;
        String sKey = null;
        
        // Created before the try so the finally block can cancel it.
        Timer timer = new Timer();
		logger.info(" * Timer initialize...");        

        try {
        	m_dStartTime = new Date();
        	m_sStartTimeyyyyMMddHHmm = DateUtil.dateToString("yyyyMMddHHmm", m_dStartTime);
        	
            contexts = new ScrProperties[m_iMessageThreadNum];
            handlers = new _Handler[m_iMessageThreadNum];
            m_Info.setStatusWork();
            
            // The configured provider picks the data file implementation; both write under
            // <spool>/fax/<TID>, and only "incom" and "hansol" are handled.
            if(Config.getFaxServiceProvider().equals("incom"))
            	dgFile = new com.ralbefen.mts.fax.incom.FaxDgFile(
            			m_bRealSend,
            			new StringBuffer(Config.getMTSSpool()).append("/fax/").append(m_sTid).toString(),
            			m_Info
            	);
            else if(Config.getFaxServiceProvider().equals("hansol")){
            	dgFile = new com.ralbefen.mts.fax.hansol.FaxDgFile(
            			m_bRealSend,
            			new StringBuffer(Config.getMTSSpool()).append("/fax/").append(m_sTid).toString(),
            			m_Info
            	);
            }
            //핸들러 만듬(VM)
            for (int i=0; i<1; i++) {
                // Every command entry is copied first, then the manager's own keys are put over
                // them, so these keys win over same-named command entries.
                contexts[i] = new ScrProperties();
                enu = m_htCommand.keys();
                while (enu.hasMoreElements()) {
                    sKey = (String)enu.nextElement();
                    contexts[i].put(sKey, m_htCommand.get(sKey));
                }
                contexts[i].put("_FAX_MANAGER", this);
                contexts[i].put("_FAX_DG_FILE", dgFile);
                contexts[i].put("_HANDLER_ID", String.valueOf(i));
                
                contexts[i].put("_HANDLER_ID", String.valueOf(i));
                contexts[i].put("_RECOVER_SERVER_SID", m_sServerSidOfCurrentJob);
                contexts[i].put("_SERVER_ROOT", Config.getServerRoot());
                contexts[i].put("_SPOOL", Config.getMTSSpool());
                contexts[i].put("_TID", m_sTid);
                contexts[i].put("_BUFFERING_SIZE", String.valueOf(Config.getMakeBuffering()));
                contexts[i].put("_MAX_USERS_PER_DOMAIN", String.valueOf(Config.getSendPerSession()));
                
				//jdbc connection을 맺기위한 value 
				contexts[i].put("_jdbc.driver",Config.getJdbcDriver());
				contexts[i].put("_jdbc.url",Config.getJdbcUrl());
				contexts[i].put("_jdbc.user",Config.getJdbcUser());
				contexts[i].put("_jdbc.password",Config.getJdbcPassword());
				contexts[i].put("_jdbc.encoding",Config.getJdbcCodec());
				
				// Ecare 관련 추가 정보 
				if ("EC".equalsIgnoreCase(m_sClient)) {
					contexts[i].put("_QUERY_LIST", ServiceUtils.findQueryList(m_iNo));
					Map ecareInfo = ServiceUtils.findEcareAdditionalInfo(m_iNo);
					Set set = ecareInfo.keySet();
					for (Object key : set) {
						Object value = ecareInfo.get(key);
						if (value != null) {
							contexts[i].put("_"+((String) key).toUpperCase(), value);
						}
					}
				}
                handlers[i] = new _Handler(contexts[i]);
                handlers[i].setPriority(Thread.MAX_PRIORITY);
                handlers[i].start();
            }
			//------------------------------------------------------------------------------------------------------------		
			// TimerTask 시작
			//------------------------------------------------------------------------------------------------------------
			timer.schedule(new Task(), 0, Config.getMonitorRefreshTime());

            // All handlers must finish before results are checked, so the data file is complete
            // before any error or commit decision.
            for (int i=0; i<1; i++) {
                if (handlers[i] != null) {
                    handlers[i].join();
                }
            }
            // Only the first handler exception found is thrown; the catch block below records it.
            for (int i=0; i<1; i++) {
                exception = handlers[i].getException();
                if (exception != null) {
                    break;
                }
            }
            if (exception != null) {
                throw exception;
            }            

            // The data file can fail on its own, apart from the script, and that fails the job the
            // same way.
            exception = dgFile.getException();
            if (exception != null) {
                throw exception;
            }
            // A handler that did not call FaxAgent.close() left no ".end", which the sender waits for.
            if (!new java.io.File(Config.getMTSSpool() + "/fax/" + m_sTid + m_sClient + ".end").exists()) dgFile.commit();

            // Marks the end of generation, before sending starts.
            m_dMakeTime = new Date();
            
            // The same provider setting picks the sender, so it reads the format the data file
            // wrote.
            if(Config.getFaxServiceProvider().equals("incom"))
            	sendManager = new com.ralbefen.mts.fax.incom.FaxSendManager(m_bRealSend, dgFile, m_Info);
            else if(Config.getFaxServiceProvider().equals("hansol")){
                sendManager = new com.ralbefen.mts.fax.hansol.FaxSendManager(m_bRealSend, dgFile, m_Info);
            }
            // start followed at once by join runs the sender on its own thread while this thread
            // waits; the sender's exception is read afterwards.
            sendManager.setPriority(Thread.MIN_PRIORITY);
            sendManager.start();
            sendManager.join();
			sendManager.printStatus();

			exception = sendManager.getException();
            if (exception != null) {
                throw exception;
            }

            m_dSendTime = new Date();

            // Moves to END only if still WORK, so a suspend, stop or error set through the monitor
            // in the meantime is kept and logged.
            if (m_Info.isStatusWork()) {
            	m_Info.setStatusEnd();
            }
            log(m_Info.getStatus(), null);
            printResult();


        }
        catch (Exception e) {
        	// job로그 처리시 NPE가 될 수 있으므로 채워 넣는다.
        	if(m_dMakeTime == null)m_dMakeTime = new Date(); 
        	if(m_dSendTime == null)m_dSendTime = new Date();	        	
	    	
    		logger.error("", e);

            // Any failure from generation, the data file or sending ends here: the status becomes
            // error with the exception text, and both the result log and the error log are
            // written.
            m_Info.setStatusError();
            m_Info.setErrorMsg(e.toString());
            log(m_Info.getStatus(), e);
            Log.logErr(m_bSchedule, m_bRealSend, m_Info.getJobClass(), "F", m_iNo, m_lResultSeq,  e);
        }
        finally {
            // Realtime jobs store the send time split into date (yyyyMMdd) and time (HHmmss);
            // scheduled jobs send one last monitoring report.
            if (!m_bSchedule) {
                UploadUtil.updateEcareRealtimeSendResult(m_Info, DateUtil.dateToString("yyyyMMdd", m_dSendTime), DateUtil.dateToString("HHmmss", m_dSendTime));
            }
            else {
				MonitorInfoSender.informServiceStatus(m_Info.getStatus(), m_sStartTimeyyyyMMddHHmm, m_bSchedule, m_Job);
            }
                
            // Stops further Task reports after the final one above.
            if (timer != null)
				timer.cancel();
            
            // Each close is wrapped on its own, so a failure, or a reference never assigned,
            // cannot stop the cleanup below.
            try { dgFile.close(); } catch (Exception ig) {}
            try { sendManager.close(); } catch (Exception ig) {}

            // The monitor can ask for spool files to be kept.
            boolean bDeleteSpool = !m_Info.isUndeleteSpool();

            // A scheduled job keeps its spool on error or suspend; a realtime job deletes it
            // whatever the status, unless the monitor asks to keep it.
            if (m_bSchedule) {
                if (!m_Info.isStatusError() && !m_Info.isStatusSuspend()) {
                    if (bDeleteSpool) {
                        deleteFiles();
                    }
                }
            }
            else {
                if (bDeleteSpool) {
                    deleteFiles();
                }
            }
            
            JobManager.delJob(m_Job);
            
            // deleteFiles reads "_HANDLER_TYPE" and the keys from m_htCommand, so the table is
            // cleared only after spool handling.
            CollectionUtil.clear(m_htCommand);

            m_htCommand = null;
            m_sTid = null;
            m_sClient = null;
            m_dStartTime = null;
            m_dMakeTime = null;
            m_dSendTime = null;
            m_sStartTimeyyyyMMddHHmm = null;
            m_Info = null;

            // Clears and drops each handler and context reference so the finished job holds
            // nothing.
            for (int i=0; i<m_iMessageThreadNum; i++) {
                handlers[i] = null;
                contexts[i].clear();
                contexts[i] = null;
            }
        }
    }
    
    /**
     * Suspend.
     */
    public void setSuspend() {
    	// Only changes the shared monitor status; senders check m_Info.isContinue per item, and a
    	// suspended scheduled job keeps its spool files.
    	m_Info.setStatusSuspend();
    }    
    /**
     * Stop.
     */
    
    public void setStop() {
        // Works the same way as setSuspend, through the shared monitor status.
        m_Info.setStatusStop();
    }

    /**
     * 결과로그 파일 생성.
     * <p>
     * _Handler 쓰레드가 모두 끝났을 때.
     */
    protected void log(String _sStatus, Exception _ex) {
        // The send count comes from the monitor, "F" is passed as the channel code, and the three
        // times are the ones set in run.
        int iSendCount = m_Info.getSendCount();
        
        Log.log(
            m_bSchedule, m_bRealSend, m_Info.getJobClass(), "F", m_iNo, m_lResultSeq,
            iSendCount,
            "",
            m_dStartTime, m_dMakeTime, m_dSendTime,
            _sStatus, _ex
        );
    }

    protected void printStart() {
        StringBuffer sb;
        sb = new StringBuffer();
        sb.append("\r\n\r\n==================================================");
        sb.append("\r\n - AbstractFaxManager Start");
        sb.append("\r\n - Handler Type  : "+m_sHandlerType);
        sb.append("\r\n - CAMPAIGN NAME : "+(String)m_htCommand.get("_CAMPAIGN_NAME"));
        sb.append("\r\n - TID           : "+m_sTid);
        sb.append("\r\n - TYPE          : "+(m_bSchedule?"SCHEDULE":"REALTIME") );
        sb.append("\r\n - CLIENT        : "+m_sClient);
        sb.append("\r\n - SEND MODE     : "+(m_bRealSend?"REAL":"TEST") );
        sb.append("\r\n - CHANNEL       : FAX");
        sb.append("\r\n--------------------------------------------------");
        sb.append("\r\n");
        logger.info(sb.toString());
        sb = null;            
    }
		
    /**
     * Called from each handler's finally, so it logs on failure too; the make time line appears
     * only once m_dMakeTime is set.
     */
    protected void printMakeTime(int iHandlerId) {
        StringBuffer sb;
        sb = new StringBuffer();
        sb.append("\r\n\r\n==================================================");
        sb.append("\r\n - AbstractFaxManager MAKE END");
        sb.append("\r\n - Handler Type  : "+m_sHandlerType);
        sb.append("\r\n - CAMPAIGN NAME : "+(String)m_htCommand.get("_CAMPAIGN_NAME"));
        sb.append("\r\n - TID           : "+m_sTid+"_"+iHandlerId);
        sb.append("\r\n - TYPE          : "+(m_bSchedule?"SCHEDULE":"REALTIME"));
        sb.append("\r\n - START TIME    : "+DateUtil.dateToString("yyyyMMdd HHmmss", m_dStartTime));
        if (m_dMakeTime != null) {
            sb.append("\r\n - MAKE TIME     : "+DateUtil.dateToString("yyyyMMdd HHmmss", m_dMakeTime));
        }
        sb.append("\r\n - CHANNEL       : FAX");
        sb.append("\r\n--------------------------------------------------");
        sb.append("\r\n - Make Count   : "+m_Info.getMakingCount());
        sb.append("\r\n==================================================");
        sb.append("\r\n");
        logger.info(sb.toString());
        sb = null;
	}    

    /**
     * Called only after a successful send, when m_dStartTime and m_dSendTime are both set for the
     * elapsed time.
     */
    protected void printResult() {
        StringBuffer sb = new StringBuffer();
        sb.append("\r\n==================================================");
        sb.append("\r\n - AbstractFaxManager Send END");
        sb.append("\r\n - Handler Type  : "+m_sHandlerType);
        sb.append("\r\n - SERVICE NAME  : "+(String)m_htCommand.get("_CAMPAIGN_NAME"));
        sb.append("\r\n - TID           : "+m_sTid);
        sb.append("\r\n - TYPE          : "+(m_bSchedule?"SCHEDULE":"REALTIME"));
        sb.append("\r\n - START TIME    : "+DateUtil.dateToString("yyyyMMdd HHmmss", m_dStartTime));
        sb.append("\r\n - END TIME      : "+DateUtil.dateToString("yyyyMMdd HHmmss", m_dSendTime));
        sb.append("\r\n - ELAPSED TIME  : "+Util.getElapsedHHmmss(m_dStartTime, m_dSendTime));
        sb.append("\r\n - CHANNEL       : FAX");
        sb.append("\r\n--------------------------------------------------");
        sb.append("\r\n - Total Count   : "+m_Info.getTotalCount());
        sb.append("\r\n - Send Count    : "+m_Info.getSendCount());
        sb.append("\r\n==================================================");
        sb.append("\r\n");
        logger.info(sb.toString());
    }
    /**
     * 모니터링 정보를 반환한다.
     *
     * @return 모니터링 정보
     */
    public MonitorInfo getMonitorInfo() {
        return m_Info;
    }
    /**
     * 메세지 생성 후 삭제할 대상 파일.
     * <p>
     * _listfile<br>
     * _arguments<br>
     * _&lt;handler file&gt;<br>
     * _&lt;template file&gt;<br>
     * _&lt;recovery file&gt;<br>
     * _&lt;mime list file&gt;<br>
     * _&lt;fax recipients list file&gt;<br>
     * 
     */    
    protected void deleteFiles() {
	        
        // Removes the job's spool files: list, arguments, handler and template files by handler
        // type, recovery, MIME list and fax recipient files.
        SpoolFileUtil.deleteListFile(m_sTid,1);
        SpoolFileUtil.deleteArgFile(m_sTid);
        SpoolFileUtil.deleteHandlerFile(m_sTid, (String)m_htCommand.get("_HANDLER_TYPE"));
        SpoolFileUtil.delTemplateFile(m_sTid, (String)m_htCommand.get("_HANDLER_TYPE"), m_htCommand.keys(),1);
        SpoolFileUtil.deleteRecoveryFile(m_sTid);
        SpoolFileUtil.deleteMimeFile(m_sTid, 1);
        // The last flag is true when the lower-cased client code equals Const._EM.
        SpoolFileUtil.deleteFaxFile(m_sTid, 3, m_sClient, m_sClient.toLowerCase().equals(Const._EM), m_iNo);
        
    }

}

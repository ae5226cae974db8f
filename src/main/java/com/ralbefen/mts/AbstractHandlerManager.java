/*
 * Drives one job through script handlers. The constructor unpacks identifiers and modes from the
 * job's command table, and setContext builds a per-handler context from that table plus server
 * configuration. Each _Handler thread then runs the handler text from that context, either as a
 * compiled pscript program or as a Groovy script, and records failures on the shared MonitorInfo,
 * which also feeds the periodic Task, the log and the printed summaries. getMessageSendManager
 * creates a channel-specific sender by reflection. jobEnd reports the outcome, deletes spool files
 * when allowed, removes the job and releases the command table and monitor info, so it must be the
 * last call on an instance.
 */
package com.ralbefen.mts;

import com.ralbefen.ASE.pscript.ASEConsole;
import com.ralbefen.ASE.pscript.CompileFrontEndNewBackup;
import com.ralbefen.ASE.pscript.PCode;
import com.ralbefen.ASE.pscript.PscriptVM;
import com.ralbefen.ASE.pscript.ScrProperties;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.CollectionUtil;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.Util;
import com.ralbefen.mts.util.Log;
import com.ralbefen.mts.util.MonitorInfo;
import com.ralbefen.mts.util.MonitorInfoSender;
import com.ralbefen.mts.util.SpoolFileUtil;
import com.ralbefen.mts.util.UploadUtil;
import com.ralbefen.mts.util.dto.Job;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractHandlerManager extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(AbstractHandlerManager.class);

	protected Job m_Job = null;
	protected Hashtable m_htCommand = null;
	protected boolean m_bSchedule = true;
	protected MonitorInfo m_Info = null;
	
	protected String m_sTid = null;
	protected int m_iNo = 0;
	protected long m_lResultSeq = 0;
    protected String m_sClient = null;
	protected boolean m_bRealSend = true;
    /**
     * Defaults to the JVM system property "sid" and is replaced in the constructor when the
     * command carries _RECOVER_SERVER_SID; setContext passes it on to handlers.
     */
    protected String m_sFailServerSidOfCurrentJob = System.getProperty("sid");
	
    protected Date m_dStartTime = null;
	protected String m_sStartTimeyyyyMMddHHmm = null;
	/**
	 * Count of per-thread spool indices that deleteFiles walks; with the default 0, no list or
	 * MIME files are deleted.
	 */
	protected int m_iMessageThreadNum = 0;
	protected Date m_dMakeTime = null;
	protected Date m_dSendTime = null;
	/**
	 * Written by each _Handler thread from its context, so with several handlers it holds
	 * whichever wrote last; until then it is "G".
	 */
	private String m_sHandlerType = "G";
	
	public class Task extends TimerTask {

		@Override
		public void run() {
			// Reports status only while the monitor info says the job is scheduled.
			if(m_Info.isSchedule()) {
				MonitorInfoSender.informServiceStatus(m_Info.getStatus(), m_sStartTimeyyyyMMddHHmm, m_bSchedule, m_Job);
			}
		}
	}
	
	public AbstractHandlerManager(Job job, boolean bIsSchedule) {
		m_Job = job;
		m_htCommand = m_Job.getJobCommand();
		m_bSchedule = bIsSchedule;

		m_Info = (MonitorInfo)m_htCommand.get("_MONITOR_INFO");

		m_sTid = (String)m_htCommand.get("_TID");
		// The TID must be longer than 15 characters. The first 15 must parse as an int, so their
		// value can be at most 2147483647 (e.g. "000000000000042" gives 42), and the rest must
		// parse as a long.
		m_iNo = Integer.parseInt(m_sTid.substring(0, 15));
		m_lResultSeq = Long.parseLong(m_sTid.substring(15));

        m_sClient = (String)m_htCommand.get("_CLIENT");
		// _SEND_MODE must be present; "R" in any case means a real send, and anything else a test
		// send.
		m_bRealSend = ((String)m_htCommand.get("_SEND_MODE")).equalsIgnoreCase("R");

        if( (String)m_htCommand.get("_RECOVER_SERVER_SID") != null )
            m_sFailServerSidOfCurrentJob = (String)m_htCommand.get("_RECOVER_SERVER_SID");
        // Runs before any handler can set the type, so this banner shows the default "G".
        printStart();

	}

	/**
	 * Copies every command entry first and then puts the fixed keys, so a command value under a
	 * key such as _TID or _RECOVER_SERVER_SID is replaced by the manager's value. The index
	 * becomes the string _HANDLER_ID that _Handler.run parses back, e.g. 3 becomes "3".
	 */
	protected void setContext(ScrProperties contexts, int index) {
		Enumeration enu = null;
		String sKey = null;

		enu = m_htCommand.keys();
		while (enu.hasMoreElements()) {
			sKey=(String)enu.nextElement();
			contexts.put(sKey, m_htCommand.get(sKey));
		}

		contexts.put("_MESSAGE_TYPE", m_htCommand.get("_CHANNEL_TYPE"));
		contexts.put("_MESSAGE_MANAGER", this);
		contexts.put("_M_INFO", m_Info);
		contexts.put("_HANDLER_ID", String.valueOf(index));
        contexts.put("_RECOVER_SERVER_SID", m_sFailServerSidOfCurrentJob);

		contexts.put("_SERVER_ROOT", Config.getServerRoot());
		contexts.put("_SPOOL", Config.getSpool());
		contexts.put("_LOG", Config.getLog());
		contexts.put("_TID", m_sTid);
		contexts.put("_BUFFERING_SIZE", String.valueOf(Config.getMakeBuffering()));
		contexts.put("_MAX_USERS_PER_DOMAIN", String.valueOf(Config.getSendPerSession()));

		contexts.put("_jdbc.driver", Config.getJdbcDriver());
		contexts.put("_jdbc.url", Config.getJdbcUrl());
		contexts.put("_jdbc.user", Config.getJdbcUser());
		contexts.put("_jdbc.password", Config.getJdbcPassword());
		contexts.put("_jdbc.encoding", Config.getJdbcCodec());

	}

	protected void jobEnd() {
		if(!m_bSchedule){
			// Realtime jobs write their send result with the send time split into a yyyyMMdd date
			// and an HHmmss time; scheduled jobs report their status instead.
			UploadUtil.updateEcareRealtimeSendResult(m_Info,  DateUtil.dateToString("yyyyMMdd", m_dSendTime), DateUtil.dateToString("HHmmss", m_dSendTime));			
		}else{
			MonitorInfoSender.informServiceStatus(m_Info.getStatus(), m_sStartTimeyyyyMMddHHmm, m_bSchedule, m_Job);
		}
	
		boolean bDeleteSpool = !m_Info.isUndeleteSpool();

		// Scheduled jobs keep their spool files after an error or suspension; realtime jobs lose
		// them whenever the undelete flag is off.
		if (m_bSchedule) {
			if (!m_Info.isStatusError() && !m_Info.isStatusSuspend() && bDeleteSpool) {
				deleteFiles();
			}
		} else {
			if (bDeleteSpool) {
				deleteFiles();
			}
		}
		
		// This cleanup runs after deleteFiles because that method still needs m_htCommand and
		// m_Info. After this point, log, printResult and the other helpers that read them would
		// throw a NullPointerException.
		JobManager.delJob(m_Job);
		MonitorInfo.closeQuietly(m_Info);
		CollectionUtil.clear(m_htCommand);
		
		m_htCommand = null;
		m_sTid = null;
        m_sClient = null;
		m_dStartTime = null;
		m_dMakeTime = null;
		m_dSendTime = null;
		m_Info = null;
		m_sStartTimeyyyyMMddHHmm = null;
	}

	/**
	 * Runs one handler script from its own context on a separate thread. The context is freed when
	 * run ends, so each instance runs once.
	 */
	protected class _Handler extends Thread {
		private Exception m_exception = null;
		private ScrProperties m_scrContext = null;
		private String m_sTid = null;
		private int m_iHandlerID = -1;
		private String m_sStatus = "RUNNING";

        public Exception getException() {
    		return m_exception;
    	}

		public _Handler(ScrProperties scrContext) {
			m_scrContext = scrContext;
		}

		@Override
		public void run() {
			CompileFrontEndNewBackup parser = null;			
			PCode pcode = null;
			PscriptVM pvm = null;
			StringWriter swOut = null;
			GroovyShell gs = null;
			Binding binding = null;
			
			try {
				// context에서 정보 params
				m_sHandlerType = (String)m_scrContext.get("_HANDLER_TYPE");
				// If parsing fails, m_iHandlerID is still -1, and the error is recorded against
				// -1.
				m_iHandlerID = Integer.parseInt((String)m_scrContext.get("_HANDLER_ID"));
				m_sTid = (String)m_scrContext.get("_TID");

				// Type "S" compiles the handler text to p-code and runs it in the pscript VM with
				// output into a StringWriter. Any other type, including "G", evaluates it as a
				// Groovy script with the context bound as "context" and an ASEConsole as
				// "Console". A null type throws here and is caught below.
				if (m_sHandlerType.equals("S")){
					
					parser = new CompileFrontEndNewBackup();
					pcode = parser.processFrontEnd((String)m_scrContext.get("_HANDLER"));

					pvm = new PscriptVM(pcode);

					swOut = new StringWriter();

					pvm.setContext(m_scrContext);
					pvm.exec(swOut);
					
				}else{
					
					binding = new Binding();
					binding.setProperty("context", this.m_scrContext);
					binding.setProperty("Console", new ASEConsole());
					
					gs = new GroovyShell(binding);
					 
					logger.info("[ " + m_sTid + "][" + m_iHandlerID + "] EXEC Start ");

					gs.evaluate((String)m_scrContext.get("_HANDLER"));

					m_sStatus = "END";

					logger.info("[ " + m_sTid + "][" + m_iHandlerID + "] EXEC END ");
				}

			} catch (Exception e) {
				m_sStatus = "ERROR: " + e.toString();
				m_Info.setStatusError(m_iHandlerID);
				logger.error("[TID] " +  m_Info.getTid(), e);
				m_exception = e;				
			} catch (Error ee) {
				m_sStatus = "ERROR: " + ee.toString();
				m_Info.setStatusError(m_iHandlerID);				
				logger.error("[TID] " + m_Info.getTid(), ee);
				m_exception = new Exception(ee);
			} finally {
				// Runs on success and failure alike: it prints the summary, releases the compiler,
				// VM, output and context, and drops the context reference. A second run would
				// therefore throw on the null context and be recorded as an error with id -1.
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
	 * Chooses the provider class name from configuration by channel: S and T use the SMS provider,
	 * A, B and C the talk provider, and P the push object; other channels return null. A null
	 * channel makes the String switch throw a NullPointerException.
	 */
	protected SendProcessManager getMessageSendManager(Job job, MonitorInfo monitorInfo,SendTargetQueue sendTargetQueue) {
        SendProcessManager sendManager = null;
        String provider = "";
        
        String channel = (String)m_htCommand.get("_CHANNEL_TYPE");
        switch (channel) {
        	case "S":
        	case "T":
        		provider = Config.getSmsServiceProvider();
        		break;
        	case "A":
        	case "B":
        	case "C":
        		provider = Config.getTalkServiceProvider();
        		break;
        	case "P":
        		provider = Config.getPushInterfaceObject();
        		break;
        	default:
        		return null;
        }
        
        try {
            // The class needs a public constructor taking (Job, MonitorInfo, SendTargetQueue). Any
            // lookup or construction failure is logged and null is returned, so callers must check
            // for null.
            Class clazz = Class.forName(provider);
            Constructor constructor = clazz.getConstructor(new Class[] { Job.class, MonitorInfo.class, SendTargetQueue.class });
            sendManager = (SendProcessManager)constructor.newInstance(new Object[]{ job, monitorInfo, sendTargetQueue });
        } catch (Exception e) {
        	logger.error(e.getMessage(), e);
        }

        return sendManager;
    }



	// run은 Override되어 별도 작업을 한다.
	public void run(){
	}

	public void setSuspend(){
		m_Info.setStatusSuspend();
	}

	public void setStop(){
		m_Info.setStatusStop();
	}

	/**
	 * Passes the fixed values "S" and an empty string alongside the job's counters and timestamps;
	 * the send count is read at call time.
	 */
	protected void log(String _sStatus, Exception _ex) {
		int iSendCount = m_Info.getSendCount();
		Log.log(m_bSchedule, m_bRealSend, m_Info.getJobClass(), "S", m_iNo,
				m_lResultSeq, iSendCount, "", m_dStartTime, m_dMakeTime, m_dSendTime, _sStatus, _ex);
	}

	private void printStart() {
		StringBuffer sb = new StringBuffer();
		sb.append("\r\n\r\n==================================================");
		sb.append("\r\n - AbstractHandlerManager MAKE END");
		sb.append("\r\n - CAMPAIGN NAME : " + m_htCommand.get("_CAMPAIGN_NAME"));
		sb.append("\r\n - Handler Type  : " + m_sHandlerType);
		sb.append("\r\n - TID           : " + m_sTid);
		sb.append("\r\n - TYPE          : " + (m_bSchedule ? "SCHEDULE" : "REALTIME"));
        sb.append("\r\n - CLIENT        : " + m_sClient);
		sb.append("\r\n - SEND MODE     : " + (m_bRealSend ? "REAL" : "TEST"));
		sb.append("\r\n - CHANNEL       : " + m_htCommand.get("_CHANNEL_TYPE"));
		sb.append("\r\n--------------------------------------------------");
		sb.append("\r\n");
		logger.info(sb.toString());
	}

	/**
	 * The TID is suffixed with the handler id, e.g. handler 2 prints the TID followed by "_2". The
	 * make time line appears only once m_dMakeTime is set.
	 */
	protected void printMakeTime(int iHandlerId) {
		StringBuffer sb = new StringBuffer();
		sb.append("\r\n\r\n==================================================");
		sb.append("\r\n - AbstractHandlerManager MAKE END");
		sb.append("\r\n - CAMPAIGN NAME : " + (String)m_htCommand.get("_CAMPAIGN_NAME"));
		sb.append("\r\n - Handler Type  : " + m_sHandlerType);
		sb.append("\r\n - TID           : " + m_sTid + "_" + iHandlerId);
		sb.append("\r\n - TYPE          : " + (m_bSchedule ? "SCHEDULE" : "REALTIME"));
		sb.append("\r\n - START TIME    : " + DateUtil.dateToString("yyyyMMdd HHmmss", m_dStartTime));
		if(m_dMakeTime != null)
			sb.append("\r\n - MAKE TIME     : " + DateUtil.dateToString("yyyyMMdd HHmmss", m_dMakeTime));
		sb.append("\r\n - CHANNEL       : " + m_htCommand.get("_CHANNEL_TYPE"));
		sb.append("\r\n--------------------------------------------------");
		sb.append("\r\n - Make Count   : " + m_Info.getMakingCount());
		sb.append("\r\n==================================================");
		sb.append("\r\n");
		logger.info(sb.toString());
		
		sb = null;
	}
	
	/**
	 * Elapsed time is computed from m_dStartTime to m_dSendTime, so this needs both to be set.
	 */
	protected void printResult() {
		StringBuffer sb = new StringBuffer();
		sb.append("\r\n==================================================");
		sb.append("\r\n - AbstractHandlerManager SEND END");
		sb.append("\r\n - SERVICE NAME  : " + (String)m_htCommand.get("_CAMPAIGN_NAME"));
		sb.append("\r\n - Handler Type  : " + m_sHandlerType);
		sb.append("\r\n - TID           : " + m_sTid);
		sb.append("\r\n - TYPE          : " + (m_bSchedule ? "SCHEDULE" : "REALTIME"));
		sb.append("\r\n - START TIME    : " + DateUtil.dateToString("yyyyMMdd HHmmss", m_dStartTime));
		sb.append("\r\n - END TIME      : " + DateUtil.dateToString("yyyyMMdd HHmmss", m_dSendTime));
		sb.append("\r\n - ELAPSED TIME  : " + Util.getElapsedHHmmss(m_dStartTime, m_dSendTime));
		sb.append("\r\n - CHANNEL       : " + m_htCommand.get("_CHANNEL_TYPE"));
		sb.append("\r\n--------------------------------------------------");
		sb.append("\r\n - Total Count   : " + m_Info.getTotalCount());
		sb.append("\r\n - Send Count    : " + m_Info.getSendCount());
		sb.append("\r\n==================================================");
		sb.append("\r\n");
		logger.info(sb.toString());

		sb = null;
	}

	public MonitorInfo getMonitorInfo() {
		return m_Info;
	}

	/**
	 * Per-index list and MIME files are removed for indices 0 to m_iMessageThreadNum - 1, e.g. 0
	 * to 2 when it is 3. Handler, template and recovery files are removed once per TID, and the
	 * file handled by deleteAlimtalkFile only for channel "A".
	 */
	protected void deleteFiles() {
		int i;

		for (i=0; i<m_iMessageThreadNum; i++) {
			SpoolFileUtil.deleteListFileByIndex(m_sTid, i);
		}

		SpoolFileUtil.deleteHandlerFile(m_sTid, (String)m_htCommand.get("_HANDLER_TYPE"));
		
		SpoolFileUtil.delTemplateFile(m_sTid, (String)m_htCommand.get("_HANDLER_TYPE"), m_htCommand.keys(), m_iMessageThreadNum);
		SpoolFileUtil.deleteRecoveryFile(m_sTid);


        for( i = 0; i < m_iMessageThreadNum; i++ ) {
            SpoolFileUtil.deleteMimeFile(m_sTid, i);
        }
        if ( "A".equals( m_htCommand.get("_CHANNEL_TYPE") )) {
			SpoolFileUtil.deleteAlimtalkFile(m_sTid, m_Info.getClient());
		}
	}

}

/*
 * Runs one send job in two phases. It builds one ScrProperties context per configured thread, each
 * holding the same send manager and SendTargetQueue plus job data, starts a handler thread on each
 * and waits for all of them; then it runs the send manager thread to completion. A Timer runs a
 * Task from time zero at the monitor refresh interval until the job ends. Success sets END status
 * and prints the result; any exception sets ERROR status and logs it, and the finally block
 * cancels the timer, closes the send manager and calls jobEnd.
 */
package com.ralbefen.mts.kakao;

import com.ralbefen.ASE.pscript.ScrProperties;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.mts.AbstractHandlerManager;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.SendProcessManager;
import com.ralbefen.mts.SendTargetQueue;
import com.ralbefen.mts.util.Log;
import com.ralbefen.mts.util.dto.Job;
import com.ralbefen.sw.tms.service.ServiceUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalkManager extends AbstractHandlerManager {
	private static final Logger logger = LoggerFactory.getLogger(TalkManager.class);
	private _Handler[] handlers;
	
	public TalkManager(Job job, boolean bIsSchedule) {
		super(job, bIsSchedule);
	}
	
	public void run() {
		Exception       exception = null;
		SendProcessManager msgSendManager = null;
		ScrProperties[]   contexts        = null;
		Timer                            timer   = new Timer();

		logger.info("[TID] " + m_Info.getTid() + " * Timer initialize...");

		try {
			m_dStartTime            = new Date();
			m_sStartTimeyyyyMMddHHmm = DateUtil.dateToString("yyyyMMddHHmm", m_dStartTime);
			// A missing or non-numeric _MESSAGE_THREAD_NUM throws NumberFormatException before any
			// thread starts; finally then runs with msgSendManager null, and that close failure is
			// caught and printed.
			m_iMessageThreadNum = Integer.parseInt((String)m_htCommand.get("_MESSAGE_THREAD_NUM"));
			
			contexts        = new ScrProperties[m_iMessageThreadNum];
			handlers = new _Handler[m_iMessageThreadNum];
			m_Info.setStatusWork();
			
			SendTargetQueue  sendTargetQueue = new SendTargetQueue(m_bRealSend);
			msgSendManager = getMessageSendManager(m_Job, m_Info, sendTargetQueue);
			for (int i = 0; i < m_iMessageThreadNum; i++) {
				contexts[i] = new ScrProperties();
				setContext(contexts[i], i);
            	// Every context shares one send manager and one queue, so all handlers feed the
            	// same target queue.
            	contexts[i].put("_SEND_MANAGER", msgSendManager);
            	contexts[i].put("_MESSAGE_TARGET_QUEUE", sendTargetQueue);
            	
				// For client EC the query list is added, and each non-null extra info entry is
				// stored under its key uppercased with a leading underscore, so key sender_name
				// becomes _SENDER_NAME; null values are skipped.
				if("EC".equalsIgnoreCase(m_sClient)) {
            		contexts[i].put("_QUERY_LIST", ServiceUtils.findQueryList(m_iNo));
            		Map ecareInfo = ServiceUtils.findEcareAdditionalInfo(m_iNo);
            		Set set = ecareInfo.keySet();
            		for(Object key: set) {
            			Object value =  ecareInfo.get(key);
            			if(value != null)
            				contexts[i].put("_" + ((String)key).toUpperCase(), value);
            		}
            	}
            	
            	// Channel type A adds the template info for the content number from getContentsNo,
            	// keyed the same way; it is looked up again for every thread.
            	if("A".equals(m_htCommand.get("_CHANNEL_TYPE"))) {
            		Map alimtalkTemplateInfo = ServiceUtils.findAlimtalkTemplateInfo(getContentsNo());
            		Set set = alimtalkTemplateInfo.keySet();
            		for(Object key: set) {
            			Object value =  alimtalkTemplateInfo.get(key);
            			if(value != null)
            				contexts[i].put("_" + ((String)key).toUpperCase(), value);
            		}
            	}
			}

			// Handlers start only after every context is complete and run at maximum priority,
			// while the send manager later runs at minimum.
			for (int i = 0; i < m_iMessageThreadNum; i++) {
                handlers[i] = new _Handler(contexts[i]);
                handlers[i].setPriority(Thread.MAX_PRIORITY);
                handlers[i].start();
			}

			timer.schedule(new Task(), 0, Config.getMonitorRefreshTime());

			// Every handler is joined before any failure is checked.
			for (int i = 0; i < m_iMessageThreadNum; i++) {
            	if(handlers[i] != null)
					handlers[i].join();
			}
			
			// Only the first handler exception in array order is thrown; others are dropped.
			for (int i = 0; i < m_iMessageThreadNum; i++) {
            	exception = handlers[i].getException();
            	if(exception != null) {
            		break;
            	}
            }

            if(exception != null) {
            	throw exception;
            }
			
            m_dMakeTime = new Date();

			// The send manager starts only after all handlers have finished, so sending begins
			// once making is complete; m_dMakeTime marks that boundary.
			msgSendManager.setPriority(Thread.MIN_PRIORITY);
			msgSendManager.start();
			msgSendManager.join();
			msgSendManager.printStatus();

            exception = msgSendManager.getException();

            if(exception != null) {
            	throw exception;
            }

            m_dSendTime = new Date();

            // END is set only while the status is still WORK, so a status changed during the run
            // is kept.
            if(m_Info.isStatusWork()) {
            	m_Info.setStatusEnd();
            }

            log(m_Info.getStatus(), null);

            // print MESSAGE completed information
            printResult();

		} catch (Exception e) {
            // Times not reached before the failure take the failure time, so the log always has
            // both.
            if(m_dMakeTime == null) {
            	m_dMakeTime = new Date();
            }

            if(m_dSendTime == null) {
            	m_dSendTime = new Date();
            }

            logger.error("[TID] " + m_Info.getTid(), e);
            m_Info.setStatusError();
            m_Info.setErrorMsg(e.toString());
            log(m_Info.getStatus(), e);

            Log.logErr(m_bSchedule, m_bRealSend, m_Info.getJobClass(),
            		"S", m_iNo, m_lResultSeq, e);
        } finally {
        	if(timer != null) {
        		timer.cancel();
        	}
            try{
            	msgSendManager.close();
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            
            jobEnd();

            // setup may have failed before the arrays were filled
            for(int i=0  ; i<m_iMessageThreadNum ; i++){
            	if(handlers != null && i < handlers.length) {
            		handlers[i]                    = null;
            	}
            	if(contexts != null && i < contexts.length && contexts[i] != null) {
            		contexts[i].clear();
            		contexts[i]                    = null;
            	}
            }
		}
	}

	/**
	 * With _RESEND_YN set to Y the previous content number for the given template version is used,
	 * and a missing _TMPL_VER throws NullPointerException; otherwise the current content number
	 * for the job number is looked up.
	 */
	private int getContentsNo() throws SQLException {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ECARE_NO", m_iNo);
		if("Y".equals(m_htCommand.get("_RESEND_YN"))) {
			if(m_htCommand.get("_TMPL_VER") == null) throw new NullPointerException("template version is null");
			map.put("TMPL_VER", m_htCommand.get("_TMPL_VER"));
			return ServiceUtils.findPreviousContentsNo(map);
		} else {
			return ServiceUtils.findEcareContentsNo(map);
		}
	}
}

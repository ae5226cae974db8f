/*
 * Runs one push job in two phases. First it starts the number of handler threads given by the
 * _MESSAGE_THREAD_NUM command value. Each handler gets its own ScrProperties context, but all of
 * them share one SendProcessManager and one SendTargetQueue. Once every handler has finished
 * without an exception, the send manager thread runs to completion. A Timer runs Task periodically
 * while the job is in progress. Any exception marks the job as an error and is logged. The finally
 * block always cancels the timer, closes the send manager, calls jobEnd and clears the contexts.
 */
package com.ralbefen.mts.push;

import com.ralbefen.ASE.pscript.ScrProperties;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.mts.AbstractHandlerManager;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.SendProcessManager;
import com.ralbefen.mts.SendTargetQueue;
import com.ralbefen.mts.util.Log;
import com.ralbefen.mts.util.dto.Job;
import com.ralbefen.sw.tms.service.ServiceUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>PushManager</code> 클래스는 PUSH 서비스의 일 메시지 총괄(메시지 생성, 전송, Hummingbird 결과처리) 관련 작업을 처리한다.
 *
 */
public class PushManager extends AbstractHandlerManager {
	private static final Logger logger = LoggerFactory.getLogger(PushManager.class);
	private _Handler[] handlers = null;

	/**
	 * <code>PushManager</code> 생성자
	 * 
	 * @param job
	 * @param isSchedule true이면 자동, false이면 수동
	 */
	public PushManager(Job job, boolean isSchedule) {
		super(job, isSchedule);
	}

	/**
	 * PushManager Thread 구동 메소드
	 */
	@Override
	public void run() {
		SendProcessManager sendManager = null;
		Exception exception = null;
		ScrProperties[] contexts = null;

		Timer timer = new Timer();
		logger.info("[TID] " + m_Info.getTid() + " * Timer initialize...");

		try {
			m_dStartTime = new Date();
			m_sStartTimeyyyyMMddHHmm = DateUtil.dateToString("yyyyMMddHHmm", m_dStartTime);
			// A missing or non-numeric value throws here and is handled by the catch below. The
			// parsed value sizes both arrays.
			m_iMessageThreadNum = Integer.parseInt((String) m_htCommand.get("_MESSAGE_THREAD_NUM"));
			
			contexts = new ScrProperties[m_iMessageThreadNum];
			handlers = new _Handler[m_iMessageThreadNum];
			m_Info.setStatusWork();

			SendTargetQueue sendTargetQueue = new SendTargetQueue(m_bRealSend);
			sendManager = getMessageSendManager(m_Job, m_Info, sendTargetQueue);

			for (int i = 0; i < m_iMessageThreadNum; i++) {
				contexts[i] = new ScrProperties();
				setContext(contexts[i], i);
				contexts[i].put("_SEND_MANAGER", sendManager);
				contexts[i].put("_MESSAGE_TARGET_QUEUE", sendTargetQueue);
				// For client EC, each context also gets the query list and every non-null extra
				// entry, keyed as an underscore plus the uppercased name, for example "sender"
				// becomes "_SENDER".
				if ("EC".equalsIgnoreCase(m_sClient)) {
					contexts[i].put("_QUERY_LIST", ServiceUtils.findQueryList(m_iNo));
					// 고객사 별 추가관련 변수 처리
					Map ecareInfo = ServiceUtils.findEcareAdditionalInfo(m_iNo);
					Set set = ecareInfo.keySet();
					Iterator iter =  set.iterator();
					while(iter.hasNext()){
						Object key = iter.next();
						Object val = ecareInfo.get(key);
						if(val != null)contexts[i].put("_"+((String)key).toUpperCase(),val);
					}
				}

			}

			for (int i = 0; i < m_iMessageThreadNum; i++) {
				handlers[i] = new _Handler(contexts[i]);
				// NORM_PRIORITY + 3 is 8, above the default priority of 5.
				handlers[i].setPriority(Thread.NORM_PRIORITY + 3);
				handlers[i].start();
			}

			// The first run is immediate, and later runs repeat every
			// Config.getMonitorRefreshTime() milliseconds until the finally block cancels the
			// timer.
			timer.schedule(new Task(), 0, Config.getMonitorRefreshTime());

			for (int i = 0; i < m_iMessageThreadNum; i++) {
				if (handlers[i] != null)
					handlers[i].join();
			}

			// Only the first exception, in handler index order, is rethrown, and it skips the send
			// phase.
			for (int i = 0; i < m_iMessageThreadNum; i++) {
				exception = handlers[i].getException();
				if (exception != null)
					break;
			}

			if (exception != null)
				throw exception;

			m_dMakeTime = new Date();

			// Sending starts only after all handlers have joined without error.
			sendManager.setPriority(Thread.MIN_PRIORITY);
			sendManager.start();
			sendManager.join();
			
			sendManager.printStatus();

			exception = sendManager.getException();
			if (exception != null)
				throw exception;

			m_dSendTime = new Date();

			// Only a status that is still "work" changes to "end"; any other status stays as it
			// is.
			if (m_Info.isStatusWork())
				m_Info.setStatusEnd();

			log(m_Info.getStatus(), null);

			printResult();
		}

		catch (Exception e) {
			// Fills in the phase timestamps the job did not reach, so the error log always has
			// values.
			if (m_dMakeTime == null)
				m_dMakeTime = new Date();
			if (m_dSendTime == null)
				m_dSendTime = new Date();
			logger.error("[TID] " + m_Info.getTid(), e);
			m_Info.setStatusError();
			m_Info.setErrorMsg(e.toString());
			log(m_Info.getStatus(), e);
			Log.logErr(m_bSchedule, m_bRealSend, m_Info.getJobClass(), "S", m_iNo, m_lResultSeq, e);
		}

		finally {
			if (timer != null)
				timer.cancel();
			SendProcessManager.closeQuietly(sendManager);
			jobEnd();

			// Drops the handler references and empties each context so the shared objects are no
			// longer held.
			for (int i = 0; i < m_iMessageThreadNum; i++) {
				if (handlers != null)
					handlers[i] = null;
				if (contexts != null && contexts[i] != null) {
					contexts[i].clear();
					contexts[i] = null;
				}
			}
		}
	}
}// end class

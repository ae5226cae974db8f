/*
 * Runs one message job. It reads the handler thread count from the job command table and gives
 * each handler its own property context, and every context shares a single send manager and target
 * queue. The handlers start with a monitor timer running. Once every handler has joined without
 * error, it starts the send manager thread and waits for it. Status, make and send times and logs
 * are recorded on success or failure. The finally block always stops the timer, closes the send
 * manager, ends the job and clears the contexts.
 */
package com.ralbefen.mts.message;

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
 * MESSAGE Sending class<br>
 * send sms message perform.<br>
 * 
 *
 */
public class MessageManager extends AbstractHandlerManager {
    private static final Logger logger = LoggerFactory.getLogger(MessageManager.class);
    /**
     * One handler thread per configured slot; filled in run and nulled again in its finally block.
     */
    private AbstractHandlerManager._Handler[] handlers = null;

    /**
     * call by main thread
     * 
     * @param _job Job object contains job metaInfo
     */
    public MessageManager(Job _job, boolean bIsSchedule) {
        super(_job, bIsSchedule);
    }

    /**
     * 실행부
     * 
     */
    public void run() {
        SendProcessManager sendManager = null;
        Exception exception = null;
        ScrProperties[] contexts = null;

        Timer timer = new Timer();
        logger.info("[TID] " + m_Info.getTid() + " * Timer initialize...");
        try { // job init...
            m_dStartTime = new Date();
            m_sStartTimeyyyyMMddHHmm = DateUtil.dateToString("yyyyMMddHHmm", m_dStartTime);
            // The value must be a decimal string; a missing or non-numeric entry makes parseInt
            // throw, which the catch below reports as a job error.
            m_iMessageThreadNum = Integer.parseInt((String) m_htCommand.get("_MESSAGE_THREAD_NUM"));
            contexts = new ScrProperties[m_iMessageThreadNum];
            handlers = new AbstractHandlerManager._Handler[m_iMessageThreadNum];
            m_Info.setStatusWork();

            // A single queue and send manager are created and handed to every context, so all
            // handler threads share them.
            SendTargetQueue sendTargetQueue = new SendTargetQueue(m_bRealSend);
            sendManager = getMessageSendManager(m_Job, m_Info, sendTargetQueue);
            for (int i = 0; i < m_iMessageThreadNum; i++) {
                contexts[i] = new ScrProperties();
                setContext(contexts[i], i);
                contexts[i].put("_SEND_MANAGER", sendManager); // 메시지 전송 쓰레드 삽입
                contexts[i].put("_MESSAGE_TARGET_QUEUE", sendTargetQueue);

                // set query list when server is ecare
                if ("EC".equalsIgnoreCase(m_sClient)) {
                    contexts[i].put("_QUERY_LIST", ServiceUtils.findQueryList(m_iNo));

                    Map ecareInfo = ServiceUtils.findEcareAdditionalInfo(m_iNo);

                    Set set = ecareInfo.keySet();
                    Iterator iterator = set.iterator();
                    while (iterator.hasNext()) {
                        Object key = iterator.next();
                        Object value = ecareInfo.get(key);
                        if (value != null) {
                            contexts[i].put("_" + ((String) key).toUpperCase(), value);
                        }
                    }
                }
            }
            // All contexts are built before the first handler starts, so a failure while building
            // them leaves no handler threads running.
            for (int i = 0; i < m_iMessageThreadNum; i++) {
                handlers[i] = new AbstractHandlerManager._Handler(contexts[i]);
                handlers[i].setPriority(Thread.MAX_PRIORITY); // priority 높임.
                handlers[i].start();
            }
            // timer setting
            timer.schedule(new AbstractHandlerManager.Task(), 0, Config.getMonitorRefreshTime());
            // waiting
            for (int i = 0; i < m_iMessageThreadNum; i++) {
                if (handlers[i] != null) {
                    handlers[i].join();
                }
            }
            // Only the first handler exception, in index order, is rethrown; any later ones are
            // dropped.
            for (int i = 0; i < m_iMessageThreadNum; i++) { // exception
                exception = handlers[i].getException();
                if (exception != null) {
                    break;
                }
            }
            if (exception != null) {
                throw exception;
            }
            // The make time marks the moment all handlers finished; the send manager is started
            // only after that, so it runs after the handlers, not alongside them.
            m_dMakeTime = new Date();

            sendManager.setPriority(Thread.MIN_PRIORITY);
            sendManager.start();
            sendManager.join();
            sendManager.printStatus();
            exception = sendManager.getException();
            if (exception != null) {
                throw exception;
            }
            m_dSendTime = new Date();

            // The status moves to end only if it is still in the work state, so a status changed
            // elsewhere during the run is kept.
            if (m_Info.isStatusWork()) {
				m_Info.setStatusEnd();
			}
            log(m_Info.getStatus(), null);
            printResult();
        } catch (Exception e) {
            // Times not reached before the failure are set to the failure moment so neither is
            // left null when the error is logged.
            if (m_dMakeTime == null) {
				m_dMakeTime = new Date();
			}
            if (m_dSendTime == null) {
				m_dSendTime = new Date();
			}
            logger.error("[TID] " + m_Info.getTid(), e);
            m_Info.setStatusError();
            m_Info.setErrorMsg(e.toString());
            log(m_Info.getStatus(), e);
            Log.logErr(m_bSchedule, m_bRealSend, m_Info.getJobClass(), "S", m_iNo, m_lResultSeq, e);
        } finally {
            // Timer cancel, send manager close and jobEnd run on success and failure alike.
            if (timer != null) {
                timer.cancel();
            }
            SendProcessManager.closeQuietly(sendManager);
            jobEnd();
            for (int i = 0; i < m_iMessageThreadNum; i++) {
                handlers[i] = null;
                if (contexts[i] != null) {
                    contexts[i].clear();
                }
                contexts[i] = null;
            }
        }
    }
}

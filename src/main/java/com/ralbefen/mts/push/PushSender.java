/*
 * Runs one job's push sending on its own thread. run wraps sendPushData: for send mode R it sets
 * the "LW" upload-start status first and the "LE" upload-end status last, keeps any exception in
 * m_exception, and always sets m_bThreadDeath in the end. sendPushData takes items from the shared
 * target queue until getTargetQueue returns null or m_Info stops the job.
 */
package com.ralbefen.mts.push;

import com.ralbefen.ASE.agent.pushagent.PushData;
import com.ralbefen.ASE.agent.util.RestfulSender;
import com.ralbefen.common.util.JsonUtil;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.SendProcessManager;
import com.ralbefen.mts.SendTargetQueue;
import com.ralbefen.mts.util.MonitorInfo;
import com.ralbefen.mts.util.dto.Job;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The push send manager named by push.interface.object: drains the queue of PushData items that
 * PushAgent filled, POSTs each as JSON to push.interface.restful.url and logs its result code
 * ("250" on HTTP 200, else "700").
 */
public class PushSender extends SendProcessManager {

	private static final Logger logger = LoggerFactory.getLogger(PushSender.class);

	public PushSender(Job _job, MonitorInfo _info, SendTargetQueue sendTargetQueue) throws Exception {
		super(_job, _info, sendTargetQueue);
	}

	public void run() {
		if (!m_bUpdateLogSts && "R".equals(m_Info.getSendMode().toUpperCase())) {
			updateResultStatus("LW", "upload start");
		}

		try {
			sendPushData();
		} catch (Exception e) {
			logger.error("[TID] " + m_Info.getTid(), e);
			m_exception = e;
		} finally {
			if (m_bUpdateLogSts && "R".equals(m_Info.getSendMode().toUpperCase())) {
				updateResultStatus("LE", "upload end");
			}
			m_bThreadDeath = true;
		}
	}

	private void sendPushData() throws Exception {
		PushData item = null;
		RestfulSender sender = new RestfulSender();
		sender.setRequest(Config.getPushInterfaceRestfulUrl(), RestfulSender.METHOD.POST);

		while (m_Info.isContinue() && (item = (PushData) m_sendTargetQueue.getTargetQueue()) != null) {
			m_Info.updateUMSResult();

			// An item that isCompleted() already reports as done is only logged and is not posted
			// again.
			if (!item.isCompleted()) {
				String answer = sender.send(JsonUtil.toJson(item, false), Config.getPushRetryCount());
				// The first three characters of the answer become the result code, and only "250"
				// counts as a success.
				item.setCode(answer.substring(0, 3));
				if ("250".equals(item.getCode())) {
					m_Info.updateSuccessCnt();
				}
			}
			item.setPartMessage(item.getContent());

			insertSendLog(item);

			// The item is removed only after its log entry, so if insertSendLog throws, the loop
			// ends with the item still queued.
			m_sendTargetQueue.removeTargetQueue(item);
		}
	}
}

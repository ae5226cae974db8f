/*
 * Turns each TalkData handed in by a scenario into a queued send, or in preview mode only records
 * its text. The constructor pulls the target queue, send manager, monitor info and preview flag
 * from the shared ScrProperties once. send then stamps the message with campaign identifiers from
 * that same context plus a per-agent counter, and picks the preview or queue path.
 */
package com.ralbefen.ASE.agent.kakaoagent;

import com.ralbefen.ASE.agent.util.TextReader;
import com.ralbefen.ASE.pscript.ScrProperties;
import com.ralbefen.common.util.StringUtil;
import com.ralbefen.mts.SendProcessManager;
import com.ralbefen.mts.SendTargetQueue;
import com.ralbefen.mts.util.MonitorInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalkAgent {

	private static final Logger logger = LoggerFactory.getLogger(TalkAgent.class);
	private ScrProperties m_context;
	private TextReader textReader;
	private MonitorInfo m_info;
	private SendTargetQueue sendTargetQueue;
	private boolean m_bPreviewYN = false;
	private SendProcessManager sendManager;
	private int index;

	/**
	 * 채널별 Agent Constructor
	 *
	 * @param context - 시나리오 컨텍스트
	 */
	public TalkAgent(ScrProperties context) {
		m_context = context;
		sendTargetQueue = (SendTargetQueue) m_context.get("_MESSAGE_TARGET_QUEUE");
		sendManager = (SendProcessManager) m_context.get("_SEND_MANAGER");

		// 시나리오 정보를 저장하고 있는 객체
		m_info = (MonitorInfo) m_context.get("_M_INFO");
		// The "_PREVIEW_YN" entry has to be present, and preview turns on only for "Y" in any
		// case.
		m_bPreviewYN = ((String) m_context.get("_PREVIEW_YN")).equalsIgnoreCase("Y");

		index = 0;
	}

	/**
	 * 시나리오 오류 발생시 스풀파일 삭제를 하지 않게하기 위해 스풀이 삭제되면 안되는 경우 에이전트에서 설정을 해주면된다.
	 */
	public void undeleteSpool() {
		m_info.setUndeleteSpool(true);
	}

	public void send(TalkData ad) throws Exception {
		try {
			ad.setTid((String) m_context.get("_TID"));
			// A missing or non-numeric "_CAMPAIGN_NO" or "_RESULT_SEQ" throws here, and the catch
			// below logs it and rethrows it.
			ad.setServiceNo(Integer.parseInt((String) m_context.get("_CAMPAIGN_NO")));
			ad.setResultSeq(Long.parseLong((String) m_context.get("_RESULT_SEQ")));
			ad.setServiceType((String) m_context.get("_CLIENT"));
			ad.setListSeq("1");// listSeq=1
			ad.setChannel((String) m_context.get("_CHANNEL_TYPE"));// 채널 이름
			ad.setAdFlag(StringUtil.defaultIfBlank((String) m_context.get("_AD_FLAG"), ""));
			ad.setImagePath(StringUtil.defaultIfBlank((String) m_context.get("_IMAGE_PATH"), ""));
			// The counter goes up before it is assigned, so the first message gets 1. TalkData
			// builds it into its generated sn, which keeps sn apart per message within one agent.
			index++;
			ad.setIndex(index);

			if (m_bPreviewYN) {
				previewSend(ad);
			} else {
				// instanceof is false for a null record, so without a TextReader the listSeq stays
				// at the "1" set above and the code is left untouched.
				if (m_context.get("record") instanceof TextReader) {
					textReader = (TextReader) m_context.get("record");
					// 모수에 대상자가 있을때만 listSeq를 세팅한다.
					if (textReader != null && textReader.getSeq() != null) {
						ad.setListSeq(textReader.getSeq());
						ad.setCode(textReader.getSendCode());
					} else {
						ad.setListSeq("1");
					}
				}

				// 발송 대상 큐에 적재
				sendTargetQueue.putTargetQueue(ad);
				// Only queued messages are counted; preview sends never reach this line.
				m_info.setMakingCount();

			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		}
	}

	public void close() throws Exception {
		textReader = null;
	}

	/**
	 * method: previewSend 미리 보기
	 *
	 */
	public void previewSend(TalkData ad) throws Exception {
		m_context.put("contents", ad.getSndMsg());
	}
}

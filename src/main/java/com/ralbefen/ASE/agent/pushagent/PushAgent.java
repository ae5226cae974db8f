/*
 * Fills a PushData from the script context's campaign and push settings, then either writes its
 * JSON to a preview file or puts it on the send target queue and counts it. send returns the JSON
 * form in both cases, so callers get the payload that was written or queued.
 */
package com.ralbefen.ASE.agent.pushagent;

import com.ralbefen.ASE.agent.util.TextReader;
import com.ralbefen.ASE.pscript.ScrProperties;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.JsonUtil;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.SendProcessManager;
import com.ralbefen.mts.SendTargetQueue;
import com.ralbefen.mts.util.MonitorInfo;

import java.io.FileOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushAgent {
	private static final Logger logger = LoggerFactory.getLogger(PushAgent.class);
	private SendProcessManager sendManager;
	private ScrProperties m_context;
	/**
	 * Current record reader, reloaded on each non-preview send and cleared by close.
	 */
	private TextReader textReader;

	private MonitorInfo m_info;
	private SendTargetQueue sendTargetQueue;
	
	public PushAgent(ScrProperties context){
		m_context = context;
		sendTargetQueue = (SendTargetQueue)m_context.get("_MESSAGE_TARGET_QUEUE");
		sendManager = (SendProcessManager) m_context.get("_SEND_MANAGER");
		m_info = (MonitorInfo) m_context.get("_M_INFO");
	}
	
	public void undeleteSpool() {
		m_info.setUndeleteSpool(true);
	}

	public void close() throws Exception {
		textReader = null;
	}
	
	public String send(PushData pushData) throws Exception{
		try {
			pushData.setServiceType((String)m_context.get("_CLIENT"));
			pushData.setServiceNo((String)m_context.get("_CAMPAIGN_NO"));
			pushData.setJobSeq((String)m_context.get("_RESULT_SEQ"));
			// The defaults "1" and "701" stand unless a record reader with a non-null sequence
			// supplies its own values below; preview output always carries these defaults.
			pushData.setListSeq("1");
			pushData.setSendcode("701");
			// Every _PUSH_* key must be present, because toString on a missing value throws
			// NullPointerException, which the catch below logs and rethrows.
			pushData.setPushInfo(m_context.get("_PUSH_APP_ID").toString(), m_context.get("_PUSH_MSG_TYPE").toString(), m_context.get("_PUSH_MENU_ID").toString());
			pushData.setEtcInfo(m_context.get("_PUSH_POP_IMG_USE").toString(), m_context.get("_PUSH_IMG_URL").toString(),
					m_context.get("_PUSH_POP_BIG_IMG_USE").toString(), m_context.get("_PUSH_BIG_IMG_URL").toString(), m_context.get("_PUSH_CLICK_LINK").toString());

			if("Y".equals(m_context.get("_PREVIEW_YN"))) {
				return previewSend(JsonUtil.toJson(pushData, false));
			}else {
				if(m_context.get("record") instanceof TextReader) {
					textReader = (TextReader)m_context.get("record");
					if (textReader != null && textReader.getSeq() != null){
						pushData.setListSeq(textReader.getSeq());
						pushData.setSendcode(textReader.getSendCode());
						pushData.setCode(textReader.getSendCode());
					}
				}
				sendTargetQueue.putTargetQueue(pushData);
				m_info.setMakingCount();
				return JsonUtil.toJson(pushData, false);
			}
		}catch(Exception ex) {
			logger.error(ex.getMessage(),ex);	
			throw ex;
		}
		
	}

	public String previewSend(String msg) throws Exception{
		FileOutputStream fos = null;
		StringBuffer bfFileFullPathName = new StringBuffer();
		StringBuffer FileName = new StringBuffer();
		try {
			FileName
			.append(m_context.get("_TID"))
			.append("_")
			.append((String)m_context.get("_CUSTOMER_NIC"));

			bfFileFullPathName
			.append(Config.getSpool())
			.append("/preview/")
			.append(FileName.toString());			
			logger.trace(new StringBuilder("previewSend.... ").append(bfFileFullPathName).toString());
			// Example: spool "/sp", _TID "7" and _CUSTOMER_NIC "abc" give
			// "/sp/preview/7_abc.mime"; an existing file of that name is overwritten.
			fos = new FileOutputStream(bfFileFullPathName.toString()+".mime", false);
			fos.write(msg.getBytes());
			fos.flush();		
			// Stored only after the write succeeded; the finally block closes the stream on both
			// the success and failure paths.
			m_context.put("_PREVIEW_MSG", msg);
			
			return msg;
		}catch(Exception ex) {
			logger.error("",ex);	
			throw ex;
		}finally {
			IOUtil.closeQuietly(fos);
		}
	}
}

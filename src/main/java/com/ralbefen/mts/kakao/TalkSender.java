/*
 * Drains a queue of talk messages into a send table through one reused prepared INSERT, then logs
 * each message and removes it from the queue. run() wraps sendTalkData() with upload start and end
 * status updates. sendTalkData() picks the brand or talk query from the _CHANNEL_TYPE command and
 * hands each pending TalkData to insertTalkSendData(). That method binds the row and either
 * executes it at once or adds it to a JDBC batch committed every Config.getTalkBatchCnt() rows.
 * The cnt field, shared by both methods, counts rows bound since the last credit to m_Info's
 * success count.
 */
package com.ralbefen.mts.kakao;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralbefen.ASE.agent.kakaoagent.TalkData;
import com.ralbefen.common.security.DataSecurity;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.StringUtil;
import com.ralbefen.common.util.Util;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.SendProcessManager;
import com.ralbefen.mts.SendTargetQueue;
import com.ralbefen.mts.util.MonitorInfo;
import com.ralbefen.mts.util.dto.Job;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalkSender extends SendProcessManager {

	private static final Logger logger = LoggerFactory.getLogger(TalkSender.class);
	/**
	 * Rows bound since the last commit was credited; reset to 0 by sendTalkData() after each
	 * "_010" result and, in batch mode, by a failed full-batch run.
	 */
	private int cnt = 0;
	private int seq = 1;
	/**
	 * Encrypts the phone number, message text and SMS sender number before they are bound.
	 */
	private DataSecurity security = DataSecurity.getInstance();

	public TalkSender(Job _job, MonitorInfo _info, SendTargetQueue sendTargetQueue) throws Exception {
		super(_job, _info, sendTargetQueue);
	}

	public void run() {
		// Start status LW is written only in send mode R while m_bUpdateLogSts is still unset; the
		// end status in finally requires the flag to be set by then.
		if (!m_bUpdateLogSts && "R".equals(m_Info.getSendMode().toUpperCase())) {
			updateResultStatus("LW", "upload start");
		}

		try {
			sendTalkData();
		} catch (Exception e) {
			logger.error("[TID] " + m_Info.getTid(), e);
			// The failure is kept in m_exception instead of being rethrown, so run() still reaches
			// finally and ends normally.
			m_exception = e;
		} finally {
			if (m_bUpdateLogSts && "R".equals(m_Info.getSendMode().toUpperCase())) {
				updateResultStatus("LE", "upload end");
			}
			// Set in finally so the thread is marked finished even after an exception.
			m_bThreadDeath = true;
		}
	}

	private void sendTalkData() {
		String rtnMsg = "";
		TalkData item = null;
		String channel = (String)m_htCommand.get("_CHANNEL_TYPE");
		try {

			if (m_pstmtSendInsert == null) {
				// Prepared once and reused for every item; the query chosen here must match the
				// binder insertTalkSendData() picks, or the placeholders and columns will not line
				// up.
				m_pstmtSendInsert = m_con.prepareStatement("B".equalsIgnoreCase(channel)?getBrandTalkSendQuery():getTalkSendQuery());
			}

			// The loop ends when m_Info.isContinue() turns false or the queue yields null; an item
			// leaves the queue only after its log row is written.
			while (m_Info.isContinue() && (item = (TalkData) m_sendTargetQueue.getTargetQueue()) != null) {

				m_Info.updateUMSResult();

				// Items already completed skip the insert but are still logged with the code they
				// carry.
				if (!item.isCompleted()) {
					rtnMsg = insertTalkSendData(item);
					// "_010" means rows were committed, so cnt rows are credited and cnt restarts;
					// for example, with a batch size of 100 the 100th item credits 100. Stripping
					// the underscore gives "010", the same code as rows still waiting in the
					// batch.
					if ("_010".equals(rtnMsg)) {
						m_Info.updateSuccessCnt(cnt);
						cnt = 0;
						rtnMsg = rtnMsg.replaceAll("_", "");
					}
					item.setCode(rtnMsg);
				}
				item.setPartMessage(item.getSndMsg());

				insertSendLog(item);

				m_sendTargetQueue.removeTargetQueue(item);
			}

			// Flushes the last partial batch. For example, 250 items with a batch size of 100
			// leave 50 rows here. They are credited, but cnt is not reset.
			if (Config.getTalkBatchCnt() > 0) {
				m_pstmtSendInsert.executeBatch();
				logger.debug(m_pstmtSendInsert.toString());
				dbCommit(m_con);
				m_Info.updateSuccessCnt(cnt);
			}
		} catch (SQLException e) {
			// Reached when preparing the statement or the final flush fails; the open transaction
			// is rolled back and any items not yet taken stay in the queue.
			logger.error(e.getMessage(), e);
			m_exception = e;
			dbRollback(m_con);
		}
	}

	private String insertTalkSendData(TalkData item) {
		// "010" means the row is bound but not yet committed, "_010" means this call committed,
		// and "020" means the call failed.
		String rtnMsg = "010";
		int alimTalkBatchCnt = Config.getTalkBatchCnt();
		try {
			if ("B".contentEquals((String)m_htCommand.get("_CHANNEL_TYPE"))) {
				setPrepareBrandTalkStatement(item);
			} else {
				setPrepareStatement(item);
			}

			// Counted only after binding succeeds, so a bind failure leaves cnt unchanged.
			cnt++;

			if (alimTalkBatchCnt > 0) {

				m_pstmtSendInsert.addBatch();
				// Clears the bound values so the next row starts with fresh parameters.
				m_pstmtSendInsert.clearParameters();

				if (cnt % alimTalkBatchCnt == 0) {
					m_pstmtSendInsert.executeBatch();
					m_pstmtSendInsert.clearBacth();
					dbCommit(m_con);
					rtnMsg = "_" + rtnMsg;
				}
			} else {
				// With a batch size of 0 or less, each row is committed alone, so every success
				// returns "_010" and the caller credits cnt, which is 1.
				m_pstmtSendInsert.execute();
				dbCommit(m_con);
				rtnMsg = "_" + rtnMsg;
			}
		} catch (SQLException e) {
			logger.error(e.getSQLState(), e);
			m_exception = e;
			rtnMsg = "020";
			// A failed batch run is rolled back whole, so the rows counted for it are not credited.
			if (alimTalkBatchCnt > 0 && cnt % alimTalkBatchCnt == 0) cnt = 0;

			dbRollback(m_con);
		}

		return rtnMsg;
	}

	private String getJsonData(String kakaoButton) {
		Map<String, Object> map = new HashMap<>();

		// An image block is added only when _IMAGE_URL is set. The same method builds the
		// quick-reply supplement, so that JSON also gets the image when one is configured.
		String imageUrl = (String) m_htCommand.get("_IMAGE_URL");
		if (StringUtil.isNotBlank(imageUrl)) {
			Map<String, String> imageMap = new HashMap<>();
			imageMap.put("img_url", imageUrl);
			imageMap.put("img_link", (String)m_htCommand.get("_IMAGE_LINK"));

			map.put("image", imageMap);
		}

		ObjectMapper objectMapper = new ObjectMapper();
		String json = "";

		try {
			if (StringUtil.isNotBlank(kakaoButton)) {
				// Renames the incoming button keys to the names written out. For example,
				// [{"ordering":1,"linkType":"WL","linkMo":"m"}] becomes
				// [{"type":"WL","url_mobile":"m"}]. The ordering and linkTypeName keys are dropped
				// together with their value and the comma that follows.
				kakaoButton = kakaoButton.replaceAll("\\\"linkType\\\":", "\"type\":");
				kakaoButton = kakaoButton.replaceAll("\\\"linkPc\\\":", "\"url_pc\":");
				kakaoButton = kakaoButton.replaceAll("\\\"linkMo\\\":", "\"url_mobile\":");
				kakaoButton = kakaoButton.replaceAll("\\\"linkAnd\\\":", "\"scheme_android\":");
				kakaoButton = kakaoButton.replaceAll("\\\"linkIos\\\":", "\"scheme_ios\":");
				//ordering, linkTypeName 파라미터 삭제
				kakaoButton = kakaoButton.replaceAll("\\\"ordering\\\":[^,]+(,)", "");
				kakaoButton = kakaoButton.replaceAll("\\\"linkTypeName\\\":[^,]+(,)", "");
				// Text that does not parse as a list of objects throws an IOException, which the
				// catch turns into "".
				map.put("button", objectMapper.readValue(kakaoButton, new TypeReference<List<Map<String, Object>>>() {}));
			}

			// With neither an image nor buttons, the result is "" rather than "{}".
			json = map.isEmpty() ? "" : objectMapper.writeValueAsString(map);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			return "";
		}

		// The written JSON is returned with its escape backslashes kept.
		return json;
	}

	/**
	 * 브랜드메시지 쿼리
	 */
	private String getBrandTalkSendQuery() {
		StringBuilder sbQuery = new StringBuilder();
		// Lists 19 columns for 19 placeholders. The column order must match the binding order in
		// setPrepareBrandTalkStatement().
		sbQuery.append( " INSERT INTO ")
			   .append("mzbtsendtran")
			   .append(" ( sn, sender_key, channel, phone_num, tmpl_cd ")
			   .append(" , msg_type , req_dept_cd, req_usr_id, req_dtm, tran_sts ")
			   .append(" ,  service_type, service_no, result_seq , slot1 ,slot2 ")
			   .append(" ,  cont_type, tmpl_type, snd_msg, attachment");

		// The flag is read again for the placeholders, so the column list and the value list both
		// grow by two together.
		if (Config.getLstResendUse())
			sbQuery.append(" , customer_key, list_seq ");

		sbQuery.append(" ) ")
			   .append(" VALUES (?, ?, ?, ?, ? ")
			   .append(" , ?, ?, ?, ?, ? ")
			   .append(" , ?, ?, ?, ?, ?  ")
			   .append(" , ?, ?, ?, ? ");

		if (Config.getLstResendUse())
			sbQuery.append(" , ?, ? ");

		sbQuery.append(" ) ");

		return sbQuery.toString();
	}

	private String getTalkSendQuery() {

		StringBuilder sbQuery = new StringBuilder();

		String channelType = (String)m_htCommand.get("_CHANNEL_TYPE");

		// Channel C writes to mzftsendtran and every other value writes to mzsendtran. The base
		// list is 21 columns, which the channel-specific and resend extras can raise to 27.
		sbQuery.append(" INSERT INTO ").append("C".equals(channelType)?"mzftsendtran":"mzsendtran")
			   .append(" (sn, sender_key, channel, phone_num, tmpl_cd, snd_msg ")
			   .append(" , sms_snd_num, req_dept_cd, req_usr_id, req_dtm ")
			   .append(" , tran_sts, sms_snd_yn, service_type, service_no, result_seq, snd_type ")
			   .append(" , subject , attachment , sms_gb , slot1 ,slot2");

		if (Config.getLstResendUse())
			sbQuery.append(" , customer_key, list_seq ");

		// The extra columns for channel C come after the resend pair, matching the binding order
		// in setPrepareStatement().
		if ("C".equals(channelType)) {
			sbQuery.append(" , ad_flag , image_path , msg_grp_cd , user_key ");
		}

		if ("A".equals(channelType)) {
			sbQuery.append(" , title, supplement, message_type, tr_type_cd ");
		}

		sbQuery.append(" ) ")
			   .append(" VALUES (?, ?, ?, ?, ?, ? ")
			   .append(" , ?, ?, ?, ? ")
			   .append(" , ?, ?, ?, ?, ?, ? ")
			   .append(" , ? , ? , ? , ? , ? ");

		if (Config.getLstResendUse())
			sbQuery.append(" , ?, ? ");

		// Each optional column group has an equal group of placeholders in the same order.
		if ("C".equals(m_htCommand.get("_CHANNEL_TYPE"))) {
			sbQuery.append(" , ? , ? , ? , ? ");
		}

		if ("A".equals(channelType)) {
			sbQuery.append(" , ?, ?, ?, ? ");
		}

		sbQuery.append(" ) ");

		return sbQuery.toString();
	}

	private void setPrepareBrandTalkStatement(TalkData item) throws SQLException {
		int index = 1;
		String dateString = DateUtil.dateToString("yyyyMMddHHmmss", new Date());
		StringBuilder sb = new StringBuilder();
		// The sn value joins the result sequence, the client and m_sSid with no separator.
		sb.append(String.valueOf(Util.getResultSeq()))
				.append(m_Info.getClient())
				.append(m_sSid);

		m_pstmtSendInsert.setString(index++, sb.toString());
		m_pstmtSendInsert.setString(index++, item.getSenderKey());
		m_pstmtSendInsert.setString(index++, item.getChannel());
		m_pstmtSendInsert.setString(index++, security.securityWithColumn(item.getPhoneNo(), "PHONENUM", "ENCRYPT"));
		m_pstmtSendInsert.setString(index++, item.getTmplCd());
		m_pstmtSendInsert.setString(index++, "B"+item.getMessageType());
		m_pstmtSendInsert.setString(index++, StringUtil.defaultIfBlank(item.getReqDeptId(), "admin"));
		m_pstmtSendInsert.setString(index++, StringUtil.defaultIfBlank(item.getReqUserId(), "admin"));
		// A blank request time falls back to the current time in yyyyMMddHHmmss.
		m_pstmtSendInsert.setString(index++, StringUtil.defaultIfBlank(item.getReqDtm(), dateString));
		m_pstmtSendInsert.setString(index++, item.getTranSts());
		m_pstmtSendInsert.setString(index++, item.getServiceType());
		m_pstmtSendInsert.setLong(index++, item.getServiceNo());
		m_pstmtSendInsert.setLong(index++, item.getResultSeq());
		m_pstmtSendInsert.setString(index++, item.getSlot1());
		m_pstmtSendInsert.setString(index++, item.getSlot2());
		m_pstmtSendInsert.setString(index++, item.getContentType());
		// For content type F, the template type, message and attachment are bound as a single
		// space. Otherwise they are "J", the encrypted text and the button JSON.
		m_pstmtSendInsert.setString(index++, item.getContentType().equalsIgnoreCase("F")?" ":"J");
		m_pstmtSendInsert.setString(index++, item.getContentType().equalsIgnoreCase("F")?" ":security.securityWithColumn(item.getSndMsg(), "SNDMSG", "ENCRYPT"));
		m_pstmtSendInsert.setString(index++, item.getContentType().equalsIgnoreCase("F")?" ":getJsonData(item.getKakaoButton()));

		if (Config.getLstResendUse()) {
			m_pstmtSendInsert.setString(index++, item.getUserId());
			m_pstmtSendInsert.setString(index++, Util.format(item.getListSeq(), 10, '0'));	//리스트 일련번호
		}
	} 

	private void setPrepareStatement(TalkData item) throws SQLException {
		int index = 1;
		String dateString = DateUtil.dateToString("yyyyMMddHHmmss", new Date());
		StringBuilder sb = new StringBuilder();
		sb.append(String.valueOf(Util.getResultSeq()))
				.append(m_Info.getClient())
				.append(m_sSid);

		m_pstmtSendInsert.setString(index++, sb.toString());
		m_pstmtSendInsert.setString(index++, item.getSenderKey());
		m_pstmtSendInsert.setString(index++, item.getChannel());
		m_pstmtSendInsert.setString(index++, security.securityWithColumn(item.getPhoneNo(), "PHONENUM", "ENCRYPT"));
		m_pstmtSendInsert.setString(index++, item.getTmplCd());
		// Unlike the brand row, the message is stored here in place of a message type, and the SMS
		// sender number is also encrypted.
		m_pstmtSendInsert.setString(index++, security.securityWithColumn(item.getSndMsg(), "SNDMSG", "ENCRYPT"));
		m_pstmtSendInsert.setString(index++, security.securityWithColumn(item.getSmsSndNum(), "SMSSNDNUM", "ENCRYPT"));
		m_pstmtSendInsert.setString(index++, StringUtil.defaultIfBlank(item.getReqDeptId(), "admin"));
		m_pstmtSendInsert.setString(index++, StringUtil.defaultIfBlank(item.getReqUserId(), "admin"));
		m_pstmtSendInsert.setString(index++, StringUtil.defaultIfBlank(item.getReqDtm(), dateString));
		m_pstmtSendInsert.setString(index++, item.getTranSts());
		m_pstmtSendInsert.setString(index++, item.getSmsSndYn());
		m_pstmtSendInsert.setString(index++, item.getServiceType());
		m_pstmtSendInsert.setLong(index++, item.getServiceNo());
		m_pstmtSendInsert.setLong(index++, item.getResultSeq());
		m_pstmtSendInsert.setString(index++, item.getSndType());
		m_pstmtSendInsert.setString(index++, item.getSubject());
		m_pstmtSendInsert.setString(index++, getJsonData(item.getKakaoButton()));
		m_pstmtSendInsert.setString(index++, checkSmsGb(item.getSndMsg()));
		m_pstmtSendInsert.setString(index++, item.getSlot1());
		m_pstmtSendInsert.setString(index++, item.getSlot2());
		if (Config.getLstResendUse()) {
			m_pstmtSendInsert.setString(index++, item.getUserId());
			m_pstmtSendInsert.setString(index++, Util.format(item.getListSeq(), 10, '0'));	//리스트 일련번호
		}

		// Reads the ad flag and image path from the command map, not from the item.
		if ("C".equals(m_htCommand.get("_CHANNEL_TYPE"))) {
			m_pstmtSendInsert.setString(index++, (String)m_htCommand.get("_AD_FLAG"));
			m_pstmtSendInsert.setString(index++, (String)m_htCommand.get("_IMAGE_PATH"));
			m_pstmtSendInsert.setString(index++, item.getMsgGrpCd());
			m_pstmtSendInsert.setString(index++, item.getUserKey());
		}

		if ("A".equals(m_htCommand.get("_CHANNEL_TYPE"))) {
			m_pstmtSendInsert.setString(index++, StringUtil.defaultIfBlank(item.getEmTitle(), ""));	//TITLE
			m_pstmtSendInsert.setString(index++, getJsonData(item.getQuickReplies()));//SUPPLEMENT
			m_pstmtSendInsert.setString(index++, item.getMessageType());	//MESSAGE_TYPE
			// As the last placeholder, it uses index without incrementing it. _SUB_TYPE "N" maps
			// to "1" and every other value maps to "9".
			m_pstmtSendInsert.setString(index, "N".equals(m_htCommand.get("_SUB_TYPE"))?"1":"9");//TR TYPE CD
		}
	}

	public String checkSmsGb(String msg) {
		if (StringUtil.isBlank(msg)) {
			return "";
		}

		String imageUrl = (String) m_htCommand.get("_IMAGE_URL");
		// Counts bytes in the platform default charset, so the same text can size differently
		// across platforms. In UTF-8, 30 Korean characters are 90 bytes and give "S" when no image
		// URL is set. Any image URL forces "L".
		if (msg.getBytes().length <= 90 && !StringUtil.isNotBlank(imageUrl)) {
			return "S";
		} else {
			return "L";
		}
	}
}

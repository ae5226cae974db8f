package com.ralbefen.mts;

import com.ralbefen.common.util.DateUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

/**
 * One send-log entry: the recipient, the request and the result code of one message. The send
 * managers insert it with insertSendLog; a failed insert writes toString() to the bad file.
 */
public class SendLog {
	/** Result code that means "not sent yet" (MessageBaseItem's first code, TextReader's default). */
	private static final String NOT_SENT = "701";

	private String code;
	private String listSeq;
	private String recordSeq;
	private String phoneNo;
	private String userId;
	private String userName;
	private String slot1;
	private String slot2;
	private String slot3;
	private String slot4;
	private String slot5;
	private String slot6;
	private String slot7;
	private String slot8;
	private String slot9;
	private String slot10;
	private String reqDeptId;
	private String reqUserId;
	private String partMessage;
	private String key;
	private String seq;
	private String tmplCd;
	private String sendDate;
	private String sendTime;

	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getListSeq() {
		return listSeq;
	}
	public void setListSeq(String listSeq) {
		this.listSeq = listSeq;
	}
	public String getRecordSeq() {
		return recordSeq;
	}
	public void setRecordSeq(String recordSeq) {
		this.recordSeq = recordSeq;
	}
	public String getPhoneNo() {
		return phoneNo;
	}
	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getSlot1() {
		return slot1;
	}
	public void setSlot1(String slot1) {
		this.slot1 = slot1;
	}
	public String getSlot2() {
		return slot2;
	}
	public void setSlot2(String slot2) {
		this.slot2 = slot2;
	}
	public String getSlot3() {
		return slot3;
	}
	public void setSlot3(String slot3) {
		this.slot3 = slot3;
	}
	public String getSlot4() {
		return slot4;
	}
	public void setSlot4(String slot4) {
		this.slot4 = slot4;
	}
	public String getSlot5() {
		return slot5;
	}
	public void setSlot5(String slot5) {
		this.slot5 = slot5;
	}
	public String getSlot6() {
		return slot6;
	}
	public void setSlot6(String slot6) {
		this.slot6 = slot6;
	}
	public String getSlot7() {
		return slot7;
	}
	public void setSlot7(String slot7) {
		this.slot7 = slot7;
	}
	public String getSlot8() {
		return slot8;
	}
	public void setSlot8(String slot8) {
		this.slot8 = slot8;
	}
	public String getSlot9() {
		return slot9;
	}
	public void setSlot9(String slot9) {
		this.slot9 = slot9;
	}
	public String getSlot10() {
		return slot10;
	}
	public void setSlot10(String slot10) {
		this.slot10 = slot10;
	}
	public String getReqDeptId() {
		return reqDeptId;
	}
	public void setReqDeptId(String reqDeptId) {
		this.reqDeptId = reqDeptId;
	}
	public String getReqUserId() {
		return reqUserId;
	}
	public void setReqUserId(String reqUserId) {
		this.reqUserId = reqUserId;
	}
	public String getPartMessage() {
		return partMessage;
	}
	public void setPartMessage(String partMessage) {
		this.partMessage = partMessage;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getSeq() {
		return seq;
	}
	public void setSeq(String seq) {
		this.seq = seq;
	}
	public String getTmplCd() {
		return tmplCd;
	}
	public void setTmplCd(String tmplCd) {
		this.tmplCd = tmplCd;
	}

	/**
	 * yyyyMMdd of the first time date or time was read; later reads return the same moment.
	 */
	public String getSendDate() {
		fixSendTime();
		return sendDate;
	}

	/**
	 * HHmmss of the same moment as getSendDate().
	 */
	public String getSendTime() {
		fixSendTime();
		return sendTime;
	}

	private synchronized void fixSendTime() {
		if (sendDate == null || sendTime == null) {
			String now = DateUtil.dateToString("yyyyMMddHHmmss", new Date());
			sendDate = now.substring(0, 8);
			sendTime = now.substring(8);
		}
	}

	/**
	 * True when the entry already has a result, i.e. a code other than the not-sent "701".
	 */
	public boolean isCompleted() {
		return code != null && !NOT_SENT.equals(code);
	}

	/**
	 * The bad-file line: tab-separated fields, user text URL-encoded so that no tab or line break
	 * splits it, null written as empty.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(text(listSeq)).append("\t");
		sb.append(text(recordSeq)).append("\t");
		sb.append(getSendDate()).append("\t");
		sb.append(getSendTime()).append("\t");
		sb.append(encode(phoneNo)).append("\t");
		sb.append(encode(userId)).append("\t");
		sb.append(encode(userName)).append("\t");
		sb.append(text(code)).append("\t");
		sb.append(encode(slot1)).append("\t");
		sb.append(encode(slot2)).append("\t");
		sb.append(encode(reqDeptId)).append("\t");
		sb.append(encode(reqUserId)).append("\t");
		sb.append(text(seq)).append("\t");
		sb.append(encode(getTmplCd())).append("\t");
		sb.append(encode(key));
		return sb.toString();
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(text(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text(value);
		}
	}
}

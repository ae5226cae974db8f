/*
 * Holds one talk message's fields on top of SendLog's recipient data, and renders them as one
 * tab-separated line for the channel DB. TalkAgent fills the campaign identifiers and the index.
 * toString adds SendLog getters for the message code, user, phone, department and slots.
 * Serializing changes state: a blank sn is generated and kept, and getReqDtm stores the current
 * time the first time it finds the field blank. Repeated toString calls therefore give the same sn
 * and timestamp.
 */
package com.ralbefen.ASE.agent.kakaoagent;

import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.Sprintf;
import com.ralbefen.common.util.StringUtil;
import com.ralbefen.mts.SendLog;

import java.net.URLEncoder;
import java.util.Date;

public class TalkData extends SendLog {

	/**
	 * TalkAgent sets this from 1 upward, and it only feeds the generated sn.
	 */
	private int index;		// dto 리스트 에서 현재 객체의 위치
	private int serviceNo;
	private long resultSeq;
	private String tid;
	/**
	 * Used as the first column and as the prefix of a generated sn. TalkAgent overwrites it from
	 * the "_CLIENT" context entry.
	 */
	private String serviceType = "ec";
	private String svcId;
	/**
	 * Left blank, toString generates it once and keeps it, so a later index change does not alter
	 * it.
	 */
	private String sn;
	private String senderKey;
	private String channel;
	private String tmplCd;
	private String sndMsg;
	private String smsSndNum;
	private String reqDtm;
	private String tranSts;
	private String smsSndYn = "N";
	private String subject;
	private String sndType = "P";
	/**
	 * These two start empty rather than null, unlike most fields here, which print as "null" when
	 * unset.
	 */
	private String msgGrpCd = "";	// 발송 그룹 코드
	private String userKey = ""; 	// push 수신자별 구분값
	private String kakaoButton = "";
	private String adFlag;
	private String imagePath;
	private String messageType;
	private String contentType;
	private String emTitle;
	private String quickReplies;
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getServiceNo() {
		return serviceNo;
	}
	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setServiceNo(int serviceNo) {
		this.serviceNo = serviceNo;
	}

	public long getResultSeq() {
		return resultSeq;
	}
	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public void setResultSeq(long resultSeq) {
		this.resultSeq = resultSeq;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public String getSvcId() {
		return svcId;
	}

	public void setSvcId(String svcId) {
		this.svcId = svcId;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getSenderKey() {
		return senderKey;
	}

	public void setSenderKey(String senderKey) {
		this.senderKey = senderKey;
	}


	public String getChannel() {
		return channel;
	}


	public void setChannel(String channel) {
		this.channel = channel;
	}

	/**
	 * Overriding SendLog's accessors keeps the template code in this class's own field, which
	 * toString reads directly.
	 */
	@Override
	public String getTmplCd() {
		return tmplCd;
	}

	@Override
	public void setTmplCd(String tmplCd) {
		this.tmplCd = tmplCd;
	}

	public String getSndMsg() {
		return sndMsg;
	}

	public void setSndMsg(String sndMsg) {
		this.sndMsg = sndMsg;
	}

	public String getSmsSndNum() {
		return smsSndNum;
	}

	public void setSmsSndNum(String smsSndNum) {
		this.smsSndNum = smsSndNum;
	}

	/**
	 * 요청 일시가 비어 있으면 현재 시각으로 채운다.
	 */
	public String getReqDtm() {
		// The getter writes the current time back into the field, so every later call, including
		// each toString, returns the same fourteen-character yyyyMMddHHmmss value.
		reqDtm = StringUtil.defaultIfBlank(reqDtm, DateUtil.dateToString("yyyyMMddHHmmss", new Date()));
		return reqDtm;
	}

	public void setReqDtm(String reqDtm) {
		this.reqDtm = reqDtm;
	}

	public String getSmsSndYn() {
		return smsSndYn;
	}

	public void setSmsSndYn(String smsSndYn) {
		this.smsSndYn = smsSndYn;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSndType() {
		return sndType;
	}

	public void setSndType(String sndType) {
		this.sndType = sndType;
	}

	public String getTranSts() {
		// Defaults to "1" when the field was never set. toString also reads this getter.
		return tranSts != null && !"".equals(tranSts) ? tranSts : "1";
	}

	public void setTranSts(String tranSts) {
		this.tranSts = tranSts;
	}
	
	public String getMsgGrpCd() {
		return msgGrpCd;
	}
	
	public void setMsgGrpCd(String msgGrpCd) {
		this.msgGrpCd = msgGrpCd;
	}
	
	public String getUserKey() {
		return userKey;
	}
	
	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public String getKakaoButton() {
		return kakaoButton;
	}

	public void setKakaoButton(String kakaoButton) {
		this.kakaoButton = kakaoButton;
	}
	
	public String getAdFlag() {
		return adFlag;
	}
	
	public void setAdFlag(String adFlag) {
		this.adFlag = adFlag;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getEmTitle() {
		return emTitle;
	}

	public void setEmTitle(String emTitle) {
		this.emTitle = emTitle;
	}

	public String getQuickReplies() {
		return quickReplies;
	}

	public void setQuickReplies(String quickReplies) {
		this.quickReplies = quickReplies;
	}

	/**
	 * 채널DB로 보내기 위한 String 값을 생성시켜 주는 메소드
	 */
	@Override
	public String toString() {

		// set sn
		if (sn == null || sn.trim().equals("")) {
			// serviceNo and index go through Sprintf.format with widths 6 and 8 and fill '0',
			// while resultSeq is appended as plain decimal with no fixed width. An all-whitespace
			// sn counts as blank and is replaced as well.
			sn = serviceType + Sprintf.format(serviceNo, 6, '0') + resultSeq + Sprintf.format(index, 8, '0');
		}

		// The column order is fixed, and unset fields print as "null". Only slot1, slot2 and
		// sndMsg are URL-encoded, with the platform default charset, so tabs inside them cannot
		// split columns. tranSts and reqDtm come from their getters, which supply the defaults.
		StringBuffer sb = new StringBuffer();
		// serviceType
		sb.append(serviceType).append("\t");
		// serviceNo
		sb.append(serviceNo).append("\t");
		// resultSeq
		sb.append(resultSeq).append("\t");
		// svcId
		sb.append(svcId).append("\t");
		// msgId
		sb.append(getCode()).append("\t");
		// sn
		sb.append(sn).append("\t");
		// tranSts
		sb.append(getTranSts()).append("\t");
		// senderKey
		sb.append(senderKey).append("\t");
		// channel
		sb.append(channel).append("\t");
		// userId
		sb.append(getUserId()).append("\t");
		// phoneNo
		sb.append(getPhoneNo()).append("\t");
		// tmplCd
		sb.append(tmplCd).append("\t");
		// smsSndNum
		sb.append(smsSndNum).append("\t");
		// reqDtm
		sb.append(getReqDtm()).append("\t");
		// reqDeptId
		sb.append(getReqDeptId()).append("\t");
		// reqUserId
		sb.append(getReqUserId()).append("\t");
		// slot1
		sb.append(URLEncoder.encode((String) StringUtil.defaultIfEmpty(getSlot1(), ""))).append("\t");
		// slot2
		sb.append(URLEncoder.encode((String) StringUtil.defaultIfEmpty(getSlot2(), ""))).append("\t");
		// sndMsg
		sb.append(URLEncoder.encode((String) StringUtil.defaultIfEmpty(sndMsg, "")));

		// Nineteen columns joined by eighteen tabs, with no trailing tab or line break, so the
		// caller adds any record separator.
		return sb.toString();
	}

}

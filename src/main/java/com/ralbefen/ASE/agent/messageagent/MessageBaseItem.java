/*
 * Holds one message send request on top of SendLog fields: text, subject, callback numbers,
 * schedule flags, attachment names and the sms/lms/mms type. MessageAgent sets the type from the
 * channel and fileCnt, splits the text and clones the item so every text piece travels as its own
 * object; a non-null arrPrevFileName turns on image preview there.
 */
package com.ralbefen.ASE.agent.messageagent;

import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.StringUtil;
import com.ralbefen.mts.SendLog;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageBaseItem extends SendLog implements Cloneable {
	private static final Logger logger = LoggerFactory.getLogger(MessageBaseItem.class);
	private int retryCount = 0;
	private String flag;
	private String msg;
	/**
	 * Default initial result code, the same "701" that PushAgent uses as its starting send code.
	 */
	private String initCode = "701"; // channel별 최초 결과코드
	private String callBackNo;
	private String callback="";
	private String subject="";
	private String svcId;                // 서비스 번호
	private String reservedTime;
	private boolean bSchedule = true;
	private boolean bRealSend;          // 수기발송 여부
	private long messageSeq = 0;
	/**
	 * A count above zero makes a "T" channel message mms instead of lms.
	 */
	private int fileCnt=0;
	private String[] arrFileName;
	private String[] arrPrevFileName;
	private String type;

	public String[] getArrPrevFileName() {
		return arrPrevFileName;
	}
	public void setArrPrevFileName(String[] arrPrevFileName) {
		this.arrPrevFileName = arrPrevFileName;
	}

	public int getRetryCount() {
		return retryCount;
	}
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
	public String getFlag() {
		return flag;
	}
	public void setFlag(String flag) {
		this.flag = flag;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public String getInitCode() {
		return initCode;
	}
	public void setInitCode(String initCode) {
		this.initCode = initCode;
	}
	public String getCallBackNo() {
		return callBackNo;
	}
	public void setCallBackNo(String callBackNo) {
		this.callBackNo = callBackNo;
	}
	public String getCallback() {
		return callback;
	}
	public void setCallback(String callback) {
		this.callback = callback;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getSvcId() {
		return svcId;
	}
	public void setSvcId(String svcId) {
		this.svcId = svcId;
	}
	public String getReservedTime() {
		// A blank value is replaced by the current time as a fourteen-digit yyyyMMddHHmmss string
		// and stored, so later calls return the same stamp rather than a fresh time.
		reservedTime = StringUtil.defaultIfBlank(reservedTime, DateUtil.dateToString("yyyyMMddHHmmss", new Date()));
		return reservedTime;
	}
	public void setReservedTime(String reservedTime) {
		this.reservedTime = reservedTime;
	}
	public boolean isbSchedule() {
		return bSchedule;
	}
	public void setbSchedule(boolean bSchedule) {
		this.bSchedule = bSchedule;
	}
	public boolean isbRealSend() {
		return bRealSend;
	}
	public void setbRealSend(boolean bRealSend) {
		this.bRealSend = bRealSend;
	}
	public int getFileCnt() {
		return fileCnt;
	}
	public void setFileCnt(int fileCnt) {
		this.fileCnt = fileCnt;
	}
	public String[] getArrFileName() {
		return arrFileName;
	}
	public void setArrFileName(String[] arrFileName) {
		this.arrFileName = arrFileName;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public long getMessageSeq() {
		return messageSeq;
	}
	public void setMessageSeq(long messageSeq) {
		this.messageSeq = messageSeq;
	}
	/**
	 * Public so MessageAgent.send can copy the item for each text piece after the first; the
	 * copying itself is delegated to super.clone.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}

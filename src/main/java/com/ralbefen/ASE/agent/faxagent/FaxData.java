package com.ralbefen.ASE.agent.faxagent;

import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.StringUtil;
import com.ralbefen.mts.SendLog;

import java.util.Date;

/**
 * One fax, filled by the handler script and FaxAgent.send(FaxData). The receiver's id, name and
 * fax number are the send log's user id, user name and phone number; uid is the requesting user.
 * A FaxData made with only a file name marks the ".lst" or ".end" file of a job.
 */
public class FaxData extends SendLog {
	private int index;
	private String tid;
	private int serviceNo;
	private long resultSeq;
	private String serviceType;
	private String svcId;
	private String content;
	private String attachFile;
	private String reservedTime;
	private String senderNm;
	private String senderFaxNum;
	private String subject;

	public FaxData() {
	}

	public FaxData(String attachFile) {
		this.attachFile = attachFile;
	}

	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public String getTid() {
		return tid;
	}
	public void setTid(String tid) {
		this.tid = tid;
	}
	public int getServiceNo() {
		return serviceNo;
	}
	public void setServiceNo(int serviceNo) {
		this.serviceNo = serviceNo;
	}
	public long getResultSeq() {
		return resultSeq;
	}
	public void setResultSeq(long resultSeq) {
		this.resultSeq = resultSeq;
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
	/**
	 * Never null: no content gives "".
	 */
	public String getContent() {
		return content == null ? "" : content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getAttachFile() {
		return attachFile;
	}
	public void setAttachFile(String attachFile) {
		this.attachFile = attachFile;
	}
	public String getReceiverId() {
		return getUserId();
	}
	public void setReceiverId(String receiverId) {
		setUserId(receiverId);
	}
	public String getReceiverNm() {
		return getUserName();
	}
	public void setReceiverNm(String receiverNm) {
		setUserName(receiverNm);
	}
	public String getReceiverFaxNum() {
		return getPhoneNo();
	}
	public void setReceiverFaxNum(String receiverFaxNum) {
		setPhoneNo(receiverFaxNum);
	}
	public String getUid() {
		return getReqUserId();
	}
	public void setUid(String uid) {
		setReqUserId(uid);
	}
	/**
	 * yyyyMMddHHmmss. A blank time becomes the current time, kept for later reads.
	 */
	public String getReservedTime() {
		reservedTime = StringUtil.defaultIfBlank(reservedTime, DateUtil.dateToString("yyyyMMddHHmmss", new Date()));
		return reservedTime;
	}
	public void setReservedTime(String reservedTime) {
		this.reservedTime = reservedTime;
	}
	public String getSenderNm() {
		return senderNm;
	}
	public void setSenderNm(String senderNm) {
		this.senderNm = senderNm;
	}
	public String getSenderFaxNum() {
		return senderFaxNum;
	}
	public void setSenderFaxNum(String senderFaxNum) {
		this.senderFaxNum = senderFaxNum;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * The ".lst" line of this fax: tab-separated, without line break; tabs and line breaks inside
	 * values become spaces and null is written as empty.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(field(getListSeq())).append("\t");
		sb.append(field(attachFile)).append("\t");
		sb.append(field(getReceiverFaxNum())).append("\t");
		sb.append(field(getReceiverId())).append("\t");
		sb.append(field(getReceiverNm())).append("\t");
		sb.append(field(getReservedTime())).append("\t");
		sb.append(field(senderNm)).append("\t");
		sb.append(field(senderFaxNum)).append("\t");
		sb.append(field(subject)).append("\t");
		sb.append(field(getSlot1())).append("\t");
		sb.append(field(getSlot2())).append("\t");
		sb.append(field(getUid())).append("\t");
		sb.append(field(getSeq()));
		return sb.toString();
	}

	private static String field(String value) {
		return value == null ? "" : value.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
	}
}

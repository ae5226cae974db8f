/*
 * Holds one recipient record of a mail send job with its delivery result, and converts it to and
 * from a tab-separated result line. getParseItem reads a line in the column order that toString
 * writes, and the same Config flags decide whether the seq, record-seq and realtime-accept-seq
 * columns are present. setCode turns an SMTP reply into a send code, message and timestamp, and
 * isComplete then tests those against fixed code and phrase rules. getDomain checks the address
 * and, as a side effect, stamps a bad one with code 800. An item may belong to a DomainGroup,
 * whose bind IP then prefixes stored messages.
 */
package com.ralbefen.mts.mail.util;

import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.Sprintf;
import com.ralbefen.common.util.Util;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.util.EtcLog;

import java.net.URLEncoder;
import java.util.Date;

public class DomainGroupItem {

	/**
	 * Ten-character default sequence; it is written as a column only when
	 * Config.isSeqContainedListFile() is true, and setSeq ignores null, so this default survives a
	 * null argument.
	 */
	private String m_sSeq = "0000000001";
	private String m_sRecordSeq = "";
	private String m_sReqDeptId = "";
	private String m_sReqUserId = "";
	private String m_sMailFrom  = null;
	/**
	 * These placeholder texts stay until a setter or getParseItem replaces them; getDomain on the
	 * default "UserEmail" finds no '@' and returns INVALID.
	 */
	private String m_sUserEmail = "UserEmail";
	private String m_sUserId	= "UserID";
	private String m_sUserName  = "UserName";
	/**
	 * Slots default to a single space, which URLEncoder writes as '+' and URLDecoder reads back as
	 * a space.
	 */
	private String m_sSlot1 = " ";
	private String m_sSlot2 = " ";
	private String m_sSlot3 = " ";
	private String m_sSlot4 = " ";
	private String m_sSlot5 = " ";
	private String m_sSlot6 = " ";
	private String m_sSlot7 = " ";
	private String m_sSlot8 = " ";
	private String m_sSlot9 = " ";
	private String m_sSlot10= " ";

	private String m_sMessageID	= "-1";
	private String m_sRealtimeAcceptSeq = "seq";
	private String m_sSendDate	= "00000000";
	private String m_sSendTime	= "000000";

	private String m_sSendCode  = "701";	// 현재 send code
	/**
	 * setCode uses this code when the reply message is null; a parsed line with code 701 also has
	 * its message replaced by "not send".
	 */
	private String m_sInitialSendCode = "701";	// 초기 send code
	
	/**
	 * Written as the first column of a result line; decreaseRetryCount lowers it by one with no
	 * lower bound.
	 */
	private int    m_iRetryCount= 3;
	private long   m_lOffset = 0;
	public EtcLog m_etclog = null;
	/**
	 * Owning group; when it is null, setCode adds no bind-IP prefix and skips the recovery-mode
	 * call.
	 */
	private DomainGroup m_group = null;

	public void setParent(DomainGroup group){
		m_group = group;
	}

	public DomainGroup getParent(){
		return m_group;
	}

	public boolean isComplete(){

		// The config check is a substring search, so any code that appears as text anywhere in the
		// configured except-code-retry string counts as complete.
		if(Config.getExceptCodeRetry().indexOf(m_sSendCode) != -1) return true;

		if("999".indexOf(m_sSendCode) != -1) return true;
		// 554 is complete only together with one of four phrases, compared in lower case; e.g.
		// code 554 with "554 5.2.2 Mailbox over quota" lowercases to contain "over quota" and
		// returns true.
		if(m_sSendCode.indexOf("554")!=-1&&
		   (m_strMsg.toLowerCase().indexOf("over quota") != -1 ||
		        m_strMsg.toLowerCase().indexOf("access denied") != -1 ||
		        m_strMsg.toLowerCase().indexOf("sender denied") != -1 ||
		        m_strMsg.toLowerCase().indexOf("rejected by mailbox host") != -1)
		){
			return true;
		}
		// The 501, 502 and 505 rules look for the number anywhere in the message rather than in
		// the code, so the "[bindIp] " prefix added by setCode does not hide it; each rule still
		// needs one of its phrases.
		if(m_strMsg.indexOf("501")!=-1&&
		   (m_strMsg.toLowerCase().indexOf("denied domain name") != -1 ||
		        m_strMsg.toLowerCase().indexOf("not accepted") != -1 ||
		        m_strMsg.toLowerCase().indexOf("sender domain must exist") != -1 ||
		        m_strMsg.toLowerCase().indexOf("bad address") != -1 ||
		        m_strMsg.toLowerCase().indexOf("user unknown") != -1)
		        ){
			return true;
		}
		if(m_strMsg.indexOf("502")!=-1&&
		   (m_strMsg.toLowerCase().indexOf("not implemented") != -1 ||
		        m_strMsg.toLowerCase().indexOf("unimplemented") != -1)
		        ){
			return true;
		}
		// The "authentication required " phrase has a trailing space, so it matches only when more
		// text follows it.
		if(m_strMsg.indexOf("505")!=-1&&
		   (m_strMsg.toLowerCase().indexOf("client was not authenticated") != -1 ||
		        m_strMsg.toLowerCase().indexOf("unknown user") != -1 ||
		        m_strMsg.toLowerCase().indexOf("user unknown") != -1 ||
		        m_strMsg.toLowerCase().indexOf("authentication required ") != -1 )
		){
			return true;
		}

		// setCode maps 511 to 888 because 511 is not in its accepted list, so this rule can only
		// apply to a code set through setSendCode or read by getParseItem.
		if("511".indexOf(m_sSendCode) != -1
			&& m_strMsg.toLowerCase().indexOf("no mailbox here by that name") != -1){
			return true;
		}
		return false;
	}

	/**
	 * Last reply text, prefixed with "[bindIp] " when a group is set; both line formats write it
	 * as the final column.
	 */
	String m_strMsg ="";
	/**
	 * Records one SMTP reply, and _sCmd is passed only to the log. A non-null msg needs at least
	 * three characters because its first three become the code; e.g. "451 4.7.1 Try later" gives
	 * 451, which is kept because it is in the accepted list, while "530 Auth" gives 888.
	 */
	public void setCode(String _sCmd, String msg, boolean _bLog) throws Exception {
		m_strMsg = m_group != null
				? new StringBuffer().append("[").append(m_group.getBindIp()).append("] ").append(msg).toString()
				: (msg == null ? "" : msg);

		// A null msg falls back to the initial code 701 with an empty message.
		String code = m_sInitialSendCode;
		if(msg != null)	code = msg.substring(0, 3);

		if( -1 != "250,421,450,451,452,550,552,553,554,600,601,602,610,700,701,702,703,704,800,999".indexOf(code)){
			m_sSendCode = code;
			// A 250 reply clears the stored message unless Config.logging250Result() is set.
			if(-1 != "250".indexOf(code)&&! Config.logging250Result()) m_strMsg = "";
		} else {
			m_sSendCode= "888";
		}

		// Logs every raw code other than 250 when _bLog is true, so m_etclog must be set before
		// that; the log gets msg without the bind-IP prefix.
		if(!code.equals("250") && _bLog)
			m_etclog.log(m_sUserEmail, m_sUserId, m_sUserName, _sCmd, m_sSendCode, msg);

		// Date and time are both taken from one Date so they describe the same instant.
		Date dt = new Date();
		m_sSendDate = DateUtil.dateToString("yyyyMMdd", dt);
		m_sSendTime = DateUtil.dateToString("HHmmss"  , dt);
		dt = null;
		code = null;
		// recovery mode: record the processed item in the group
		if(Config.getRecoveryMode().equals("item") && m_group != null)
			m_group.putDomainGroupItem(this);

	}

 	/**
 	 * Tab-separated result line; user, slot and request fields are URL-encoded.
 	 */
	@Override
	public String toString() {
		// Columns are: retry count, optional seq, optional record seq, date, time, sender,
		// recipient, user id, user name, code, ten slots, dept id, request user id, optional
		// realtime accept seq, message id, message. getParseItem reads this order under the same
		// Config flags, so changing one side alone shifts every later column.
		StringBuffer sbRtn = new StringBuffer();

		sbRtn.append(Util.format(String.valueOf(m_iRetryCount), 3, '0')).append("\t");

		if(Config.isSeqContainedListFile()) {
			sbRtn.append(Util.format(m_sSeq, 10, '0')).append("\t");
		}

		if(Config.UseRecordSeq()) {
			sbRtn.append(m_sRecordSeq).append("\t");
		}

		sbRtn.append(m_sSendDate).append("\t");
		sbRtn.append(m_sSendTime).append("\t");
		// A null sender is appended as the text "null", and getParseItem reads it back as that
		// text.
		sbRtn.append(m_sMailFrom).append("\t");
		sbRtn.append(m_sUserEmail).append("\t");

		// The one-argument URLEncoder.encode uses the platform default charset and turns tabs and
		// line breaks into percent escapes, so these fields cannot add columns or lines; the
		// sender and recipient are written raw.
		sbRtn.append(URLEncoder.encode(m_sUserId)).append("\t");
		sbRtn.append(URLEncoder.encode(m_sUserName)).append("\t");
		
		sbRtn.append(m_sSendCode).append("\t");

		sbRtn.append(URLEncoder.encode(m_sSlot1)).append("\t");
		sbRtn.append(URLEncoder.encode(m_sSlot2)).append("\t");
		sbRtn.append(URLEncoder.encode(m_sSlot3)).append("\t");
		sbRtn.append(URLEncoder.encode(m_sSlot4)).append("\t");
		sbRtn.append(URLEncoder.encode(m_sSlot5)).append("\t");
		sbRtn.append(URLEncoder.encode(m_sSlot6)).append("\t");
		sbRtn.append(URLEncoder.encode(m_sSlot7)).append("\t");
		sbRtn.append(URLEncoder.encode(m_sSlot8)).append("\t");
		sbRtn.append(URLEncoder.encode(m_sSlot9)).append("\t");
		sbRtn.append(URLEncoder.encode(m_sSlot10)).append("\t");

		sbRtn.append(URLEncoder.encode(m_sReqDeptId)).append("\t");
		sbRtn.append(URLEncoder.encode(m_sReqUserId)).append("\t");

		if(Config.isUseRealtimeAcceptSeqUpload()) {
			sbRtn.append(m_sRealtimeAcceptSeq).append("\t");
		}

		sbRtn.append(m_sMessageID).append("\t");

		sbRtn.append(Sprintf.format(m_strMsg,-250));

		// getParseItem splits on tabs only, so any CR or LF still on the line it gets stays in the
		// last column it reads.
		sbRtn.append("\r\n");

		return sbRtn.toString();
	}

	/**
 	 * Tab-separated result line with the raw (not encoded) field values.
 	 */
	public String toCurrentString() {
		// Same columns as toString but with raw values, so a tab or line break inside a value
		// shifts the columns of the line.
		StringBuffer sbRtn = new StringBuffer();

		sbRtn.append(Util.format(String.valueOf(m_iRetryCount), 3, '0')).append("\t");

		if(Config.isSeqContainedListFile()) {
			sbRtn.append(Util.format(m_sSeq, 10, '0')).append("\t");
		}

		if(Config.UseRecordSeq()) {
			sbRtn.append(m_sRecordSeq).append("\t");
		}

		sbRtn.append(m_sSendDate).append("\t");
		sbRtn.append(m_sSendTime).append("\t");
		sbRtn.append(m_sMailFrom).append("\t");
		sbRtn.append(m_sUserEmail).append("\t");

		sbRtn.append(m_sUserId).append("\t");
		sbRtn.append(m_sUserName).append("\t");
		sbRtn.append(m_sSendCode).append("\t");

		sbRtn.append(m_sSlot1).append("\t");
		sbRtn.append(m_sSlot2).append("\t");
		sbRtn.append(m_sSlot3).append("\t");
		sbRtn.append(m_sSlot4).append("\t");
		sbRtn.append(m_sSlot5).append("\t");
		sbRtn.append(m_sSlot6).append("\t");
		sbRtn.append(m_sSlot7).append("\t");
		sbRtn.append(m_sSlot8).append("\t");
		sbRtn.append(m_sSlot9).append("\t");
		sbRtn.append(m_sSlot10).append("\t");

		sbRtn.append(m_sReqDeptId).append("\t");
		sbRtn.append(m_sReqUserId).append("\t");

		if(Config.isUseRealtimeAcceptSeqUpload()) {
			sbRtn.append(m_sRealtimeAcceptSeq).append("\t");
		}

		sbRtn.append(m_sMessageID).append("\t");
		sbRtn.append(Sprintf.format(m_strMsg,-250));

		sbRtn.append("\r\n");

		return sbRtn.toString();
	}

	public String getDomain() {

		String domain = "INVALID";
		if((m_sUserEmail.length() == m_sUserEmail.getBytes().length) && // UTF-8 체크
				(m_sUserEmail.indexOf("@")>0 && m_sUserEmail.indexOf(",") == -1 && m_sUserEmail.indexOf("\"") == -1 &&
				 m_sUserEmail.indexOf("'") == -1 && m_sUserEmail.indexOf("<") == -1 && m_sUserEmail.indexOf(">") == -1 &&
				 m_sUserEmail.indexOf("\\")== -1 && m_sUserEmail.indexOf("/") == -1 && m_sUserEmail.indexOf(" ") == -1 &&
				 m_sUserEmail.indexOf(":") == -1) &&  (m_sUserEmail.length() - m_sUserEmail.indexOf("@") > 3)){
			domain = m_sUserEmail.substring(m_sUserEmail.indexOf("@")+1).trim().toUpperCase();
		}
		// 정규식에 의한 유효성 체크 형식이 맞지 않을경우 INVALID로 처리
		if(!domain.equals("INVALID")){
			// A non-blank configured pattern must match the whole address, as String.matches
			// requires, or the result becomes INVALID.
			if(Config.getValidateEmailCondition().trim().length() > 0 &&
					!m_sUserEmail.matches(Config.getValidateEmailCondition()))	domain="INVALID";
		}
		if(domain.equals("INVALID")){
			Date dt = new Date();
			m_sSendCode = "800";
			m_sSendDate = DateUtil.dateToString("yyyyMMdd", dt);
			m_sSendTime = DateUtil.dateToString("HHmmss"  , dt);
		}

		return domain;
	}

	public int getRetryCount() {
		return m_iRetryCount;
	}


	public void setRetryCount(int retryCount) {
		m_iRetryCount = retryCount;
	}

	public long getOffset() {
		return m_lOffset;
	}


	public void setOffset(long lOffset) {
		m_lOffset = lOffset;
	}

	public String getMessageID() {
		return this.m_sMessageID;
	}
	public String getReqDeptId( ) {
		return this.m_sReqDeptId;
	}
	public void setReqDeptId(String reqDeptId ) {
		this.m_sReqDeptId = reqDeptId;
	}
	public String getReqUserId( ) {
		return this.m_sReqUserId;
	}
	public void setReqUserId(String reqUserId ) {
		this.m_sReqUserId = reqUserId;
	}
	public void setMessageID(String messageID) {
		this.m_sMessageID = messageID;
	}

	public String getSendCode() {
		return m_sSendCode;
	}

	public void setSendCode(String sendCode) {
		this.m_sSendCode = sendCode;
	}

	public String getSendDate() {
		return m_sSendDate;
	}


	public void setSendDate(String sendDate) {
		this.m_sSendDate = sendDate;
	}


	public String getSendTime() {
		return m_sSendTime;
	}


	public void setSendTime(String sendTime) {
		this.m_sSendTime = sendTime;
	}


	public String getSeq() {
		return m_sSeq;
	}


	public void setSeq(String seq) {
		// A null argument keeps the current value.
		if(seq!=null)  m_sSeq = seq;
	}

	public String getRecordSeq() {
		return m_sRecordSeq;
	}


	public void setRecordSeq(String reocrdSeq) {
		this.m_sRecordSeq = reocrdSeq;
	}

	public String getSlot1() {
		return m_sSlot1;
	}


	public void setSlot1(String slot1) {
		this.m_sSlot1 = slot1;
	}

	public String getSlot2() {
		return m_sSlot2;
	}


	public void setSlot2(String slot2) {
		this.m_sSlot2 = slot2;
	}

	public String getSlot3() {
		return m_sSlot3;
	}


	public void setSlot3(String slot3) {
		this.m_sSlot3 = slot3;
	}

	public String getSlot4() {
		return m_sSlot4;
	}


	public void setSlot4(String slot4) {
		this.m_sSlot4 = slot4;
	}

	public String getSlot5() {
		return m_sSlot5;
	}


	public void setSlot5(String slot5) {
		this.m_sSlot5 = slot5;
	}

	public String getSlot6() {
		return m_sSlot6;
	}


	public void setSlot6(String slot6) {
		this.m_sSlot6 = slot6;
	}

	public String getSlot7() {
		return m_sSlot7;
	}


	public void setSlot7(String slot7) {
		this.m_sSlot7 = slot7;
	}

	public String getSlot8() {
		return m_sSlot8;
	}


	public void setSlot8(String slot8) {
		this.m_sSlot8 = slot8;
	}

	public String getSlot9() {
		return m_sSlot9;
	}


	public void setSlot9(String slot9) {
		this.m_sSlot9 = slot9;
	}

	public String getSlot10() {
		return m_sSlot10;
	}


	public void setSlot10(String slot10) {
		this.m_sSlot10 = slot10;
	}

	public String getUserEmail() {
		return m_sUserEmail;
	}


	public void setUserEmail(String userEmail) {
		this.m_sUserEmail = userEmail;
	}

	public String getMailFrom(){
		return m_sMailFrom;
	}

	public void setMailFrom(String _sMailFrom){
		this.m_sMailFrom = _sMailFrom;
	}

	public String getUserId() {
		return m_sUserId;
	}


	public void setUserId(String userID) {
		this.m_sUserId = userID;
	}


	public String getUserName() {
		return m_sUserName;
	}


	public void setUserName(String userName) {
		this.m_sUserName = userName;
	}

	/**
	 * With no floor, a count of 0 becomes -1.
	 */
	public void decreaseRetryCount(){
		setRetryCount(getRetryCount()-1);
	}

	public String getErrorMsg() {
		return m_strMsg;
	}

	public void setRealtimeAcceptSeq( String realtimeAcceptSeq ){
		m_sRealtimeAcceptSeq = realtimeAcceptSeq;
	}

	public String getRealtimeAcceptSeq(){
		return m_sRealtimeAcceptSeq;
	}

	/**
	 * Builds an item from a line in toString's layout. A missing column before the message throws
	 * ArrayIndexOutOfBoundsException, and a non-numeric first column throws NumberFormatException;
	 * only the message column is optional.
	 */
	public static DomainGroupItem getParseItem(String _sLine) {
		String[] stmp = null;
		int index = 0;

		DomainGroupItem rtn = new DomainGroupItem();

		stmp = _sLine.split("\t");

		index = 0;

		rtn.m_iRetryCount= Integer.parseInt(stmp[index++]);
		if(Config.isSeqContainedListFile()) rtn.m_sSeq = stmp[index++];
		if(Config.UseRecordSeq()) rtn.m_sRecordSeq = stmp[index++];
		rtn.m_sSendDate = stmp[index++];
		rtn.m_sSendTime = stmp[index++];
		rtn.m_sMailFrom = stmp[index++];
		rtn.m_sUserEmail= stmp[index++];
		rtn.m_sUserId	= stmp[index++];
		rtn.m_sUserName = stmp[index++];

		rtn.m_sSendCode = stmp[index++];

		rtn.m_sSlot1 = stmp[index++];
		rtn.m_sSlot2 = stmp[index++];
		rtn.m_sSlot3 = stmp[index++];
		rtn.m_sSlot4 = stmp[index++];
		rtn.m_sSlot5 = stmp[index++];
		rtn.m_sSlot6 = stmp[index++];
		rtn.m_sSlot7 = stmp[index++];
		rtn.m_sSlot8 = stmp[index++];
		rtn.m_sSlot9 = stmp[index++];
		rtn.m_sSlot10= stmp[index++];

		rtn.m_sReqDeptId = stmp[index++];
		rtn.m_sReqUserId = stmp[index++];
		if(Config.isUseRealtimeAcceptSeqUpload()) rtn.m_sRealtimeAcceptSeq = stmp[index++];

		rtn.m_sMessageID = stmp[index++];

		// the message column may be missing
		try{
			// String.split drops trailing empty strings, so an empty message column also lands in
			// the catch and becomes ""; a code 701 line with an empty message therefore ends with
			// "" rather than "not send".
			rtn.m_strMsg   = stmp[index++];
			if(rtn.m_sSendCode.equals("701"))	rtn.m_strMsg = "not send";
		}catch(Exception e){
			rtn.m_strMsg   = "";
		}
		
		// When Config.useSqlloader() is set, the encoded fields stay percent-encoded. Otherwise
		// they are decoded with the platform default charset, reversing toString. Sender,
		// recipient and message are not decoded on either path.
		if(!Config.useSqlloader()) {
			rtn.m_sUserId = java.net.URLDecoder.decode(rtn.m_sUserId);
			rtn.m_sUserName = java.net.URLDecoder.decode(rtn.m_sUserName);
			rtn.m_sSlot1 = java.net.URLDecoder.decode(rtn.m_sSlot1);
			rtn.m_sSlot2 = java.net.URLDecoder.decode(rtn.m_sSlot2);
			rtn.m_sSlot3 = java.net.URLDecoder.decode(rtn.m_sSlot3);
			rtn.m_sSlot4 = java.net.URLDecoder.decode(rtn.m_sSlot4);
			rtn.m_sSlot5 = java.net.URLDecoder.decode(rtn.m_sSlot5);
			rtn.m_sSlot6 = java.net.URLDecoder.decode(rtn.m_sSlot6);
			rtn.m_sSlot7 = java.net.URLDecoder.decode(rtn.m_sSlot7);
			rtn.m_sSlot8 = java.net.URLDecoder.decode(rtn.m_sSlot8);
			rtn.m_sSlot9 = java.net.URLDecoder.decode(rtn.m_sSlot9);
			rtn.m_sSlot10= java.net.URLDecoder.decode(rtn.m_sSlot10);
			rtn.m_sReqDeptId = java.net.URLDecoder.decode(rtn.m_sReqDeptId);
			rtn.m_sReqUserId = java.net.URLDecoder.decode(rtn.m_sReqUserId);
		}

		return rtn;
	}

}

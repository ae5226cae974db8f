package com.ralbefen.mts.fax;

import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.Util;
import com.ralbefen.mts.util.EtcLog;

import java.net.URLEncoder;
import java.util.Date;
import java.util.NoSuchElementException;

public class FaxItem {
	private FaxDgFileInterface m_Dg = null;
	private EtcLog m_etclog = null;
	private String m_sListSeq = "0000000001";
	private long    m_lOffset;
	private String m_sSlot1 = "slot1";
	private String m_sSlot2 = "slot2";

	private int m_iRetryCount = 0;
	private String m_sFlag;
	private String m_sKey;

	private String m_sPhoneNo;

	private String m_sUserId = "UserId";
	private String m_sUserName = "UserName";

	private String m_sSendDate = "00000000";
	private String m_sSendTime = "000000";
	private String m_sSendCode = "701";
	private String m_sPrevCode = "701";
	private String m_sMessageID;
	private String m_sRecordSeq;

	private String m_sReqDeptId = "";
	private String m_sReqUserId = "";

	private String m_sFilePath = null;
	private String m_sFilename = null;
	private long m_lFileSize = 0L;

	/**
	 * FaxItem 생성자
	 * @param _Dg
	 * @param _etclog
	 * @param _lOffset
	 * @param _sLine
	 */
	public FaxItem(FaxDgFileInterface _Dg , EtcLog _etclog, long _lOffset, String _sLine) {
			 m_Dg = _Dg;
			 m_etclog = _etclog;
			 m_lOffset = _lOffset;

			 // The line must hold at least 15 tab-separated fields (0 to 14), or
			 // NoSuchElementException is thrown. Empty fields keep their place, so later
			 // fields are not shifted.
			 String[] f = _sLine.split("\t", -1);

			 m_iRetryCount = Integer.parseInt(field(f, 0));//0
			 m_sListSeq = Util.format(field(f, 1), 10, '0');//1
			 // Fields 2 and 3 are read past, so the send date and time keep their defaults until a
			 // set method stamps them.
			 field(f, 2);//2 //ignore sendDate
			 field(f, 3);//3 //ignore sendTime
			 m_sPhoneNo = field(f, 4);//4
			 m_sUserId = field(f, 5);//5
			 m_sUserName = field(f, 6);//6
		     m_sSendCode = field(f, 7);//7

		     m_sSlot1 = field(f, 8);//8
		     m_sSlot2 = field(f, 9);//9

		     m_sReqDeptId = field(f, 10);//10
		     m_sReqUserId = field(f, 11);//11
		     m_sMessageID = field(f, 12);//12
			 m_sFilePath = field(f, 13);//13
			 m_sFilename = field(f, 14);//14
	}

	private static String field(String[] _fields, int _i) {
		if (_i >= _fields.length) throw new NoSuchElementException();
		return _fields[_i];
	}

	/**
	 * FaxItem 생성자
	 */
	public FaxItem(){

	}

	/**
	 * FaxItem 원본 정보를 문자열로 리턴
	 * @return
	 */
	public String toString() {
		StringBuffer sbRtn = new StringBuffer();

		// The retry count is formatted to width 3 with '0' fill, which differs from the width 10
		// used for the list sequence.
		sbRtn.append(Util.format(String.valueOf(m_iRetryCount), 3, '0')).append("\t");
		sbRtn.append(Util.format(m_sListSeq,10,'0')).append("\t"); // 1
		sbRtn.append(m_sSendDate).append("\t"); // 2
		sbRtn.append(m_sSendTime).append("\t"); // 3
		sbRtn.append(m_sPhoneNo).append("\t"); // 4
		// User and request fields are URL-encoded so that a tab or CR/LF inside them cannot split
		// the tab-separated record. The constructor stores tokens exactly as read.
		sbRtn.append(URLEncoder.encode(m_sUserId)).append("\t"); // 5
		sbRtn.append(URLEncoder.encode(m_sUserName)).append("\t"); // 6
		sbRtn.append(m_sSendCode).append("\t"); // 7

		sbRtn.append(URLEncoder.encode(m_sSlot1)).append("\t"); // 8
		sbRtn.append(URLEncoder.encode(m_sSlot2)).append("\t"); // 9
		sbRtn.append(URLEncoder.encode(m_sReqDeptId)).append("\t"); // 10
		sbRtn.append(URLEncoder.encode(m_sReqUserId)).append("\t"); // 11
		sbRtn.append(m_sMessageID).append("\t"); // 12
		sbRtn.append(m_sFilePath).append("\t"); // 13
		sbRtn.append(m_sFilename); //14
		sbRtn.append("\r\n");
		return sbRtn.toString();
	}

	/**
	 * FaxItem 갱신된 정보를 문자열로 리턴
	 * @return
	 */
	public String toCurrentString() {
		// This uses the same 15-field layout as toString(), but the values are written without URL
		// encoding.
		StringBuffer sbRtn = new StringBuffer();

		sbRtn.append(Util.format(String.valueOf(m_iRetryCount), 3, '0')).append("\t");
		sbRtn.append(Util.format(m_sListSeq,10,'0')).append("\t"); // 1
		sbRtn.append(m_sSendDate).append("\t"); // 2
		sbRtn.append(m_sSendTime).append("\t"); // 3
		sbRtn.append(m_sPhoneNo).append("\t"); // 4
		sbRtn.append(m_sUserId).append("\t"); // 5 
		sbRtn.append(m_sUserName).append("\t"); // 6
		sbRtn.append(m_sSendCode).append("\t"); // 7

		sbRtn.append(m_sSlot1).append("\t"); // 8
		sbRtn.append(m_sSlot2).append("\t"); // 9
		sbRtn.append(m_sReqDeptId).append("\t"); // 10
		sbRtn.append(m_sReqUserId).append("\t"); // 11
		sbRtn.append(m_sMessageID).append("\t"); // 12
		sbRtn.append(m_sFilePath).append("\t"); // 13
		sbRtn.append(m_sFilename); //14
		sbRtn.append("\r\n");
		return sbRtn.toString();
	}

	/**
	 * 전송시간 설정 후 전송결과 갱신
	 * @param _bFirstTry
	 */
	public void setCode(boolean _bFirstTry){

		Date dt = new Date();
		// Both strings come from one Date, so the date and the time always describe the same
		// instant.
		m_sSendDate = DateUtil.dateToString("yyyyMMdd", dt);
		m_sSendTime = DateUtil.dateToString("HHmmss", dt);
		dt = null;

		// The time is stamped before the result is written, so the stored record carries this
		// attempt's date and time. After close() m_Dg is null and this call throws
		// NullPointerException.
		m_Dg.updateSendResult(this, _bFirstTry);
	}

	/**
	 * 파일의 전송시간 설정
	 */
	public void setUploadTime(){
		Date dt = new Date();
		m_sSendDate = DateUtil.dateToString("yyyyMMdd", dt);
		m_sSendTime = DateUtil.dateToString("HHmmss", dt);
	}

	/**
	 * 초기에러코드를 설정
	 * @param _sInitCode
	 */
	public void setInitCode(String _sInitCode){
		m_sSendCode =_sInitCode;
	}
		/**
		 * 시큐리티 전송 결과코드 설정 후 전송결과 갱신
		 * @param _sMsg
		 * @param _bFirstTry
		 */
		public void setSSsecurityCode(String _sMsg ,boolean _bFirstTry){
			Date dt = new Date();
			m_sSendDate = DateUtil.dateToString("yyyyMMdd", dt);
			m_sSendTime = DateUtil.dateToString("HHmmss", dt);
			dt = null;

			// The first three characters of the message become the code. A message shorter than
			// three characters throws StringIndexOutOfBoundsException.
			m_sPrevCode = m_sSendCode;
			m_sSendCode = _sMsg.substring(0,3);
			if(!m_sSendCode.equals("250")){
				m_etclog.log(m_sPhoneNo, m_sUserId ,"", "FAX", m_sSendCode, _sMsg);
			}
			m_Dg.updateSendResult(this, _bFirstTry);
		}

	/**
	 * 재시도카운트 설정
	 * @param _iRetryCnt
	 */
	public void setRetryCnt(int _iRetryCnt) {
		m_iRetryCount = _iRetryCnt;
	}

	/**
	 * 재시도카운트 리턴
	 * @return
	 */
	public int getRetryCnt() {
		return m_iRetryCount;
	}

	public void setMessageId(String sMessageId) {
		this.m_sMessageID = sMessageId;
	}

	public String getMessageId() {
		return m_sMessageID;
	}

	/**
	 * 리스트 시퀀스 설정
	 * @param _seq
	 */
	public void setListSeq(String _seq){
		m_sListSeq = _seq;
	}

	/**
	 * 리스트 시퀀스 리턴
	 * @return
	 */
	public String getListSeq(){
		return m_sListSeq;
	}

	/**
	 * 파일오프셋 리턴
	 * @return
	 */
	public long getOffset() {
		return m_lOffset;
	}

	/**
	 *파일오프셋설정
	 * @param offset
	 */
	public void setOffset(long offset) {
		m_lOffset = offset;
	}

	/**
	 * 에러코드 리턴
	 * @return
	 */
	public String getCode() {
		return m_sSendCode;
	}

	/**
	 * 이전 시도의 에러코드 리턴
	 * @return
	 */
	public String getPrevCode() {
		return m_sPrevCode;
	}

	/**
	 * 에러코드 설정
	 * @param code
	 */
	public void setCode(String code) {
		m_sSendCode = code;
	}

	public String getFlag() {
		return m_sFlag;
	}

	public void setFlag(String flag) {
		m_sFlag = flag;
	}

	public String getKey() {
		return m_sKey;
	}

	public void setKey(String key) {
		m_sKey = key;
	}

	public String getPhoneNo() {
		return m_sPhoneNo;
	}

	public String getRecordSeq() {
		return m_sRecordSeq;
	}

	public void setRecordSeq(String recordSeq) {
		m_sRecordSeq = recordSeq;
	}

	/**
	 * @return the reqDeptId.
	 */
	public String getReqDeptId() {
		return m_sReqDeptId;
	}
	/**
	 * @param reqDeptId The reqDeptId to set.
	 */
	public void setReqDeptId(String reqDeptId) {
		this.m_sReqDeptId = reqDeptId;
	}

	/**
	 * @return the reqUserId.
	 */
	public String getReqUserId() {
		return m_sReqUserId;
	}
	/**
	 * @param reqUserId The reqUserId to set.
	 */
	public void setReqUserId(String reqUserId) {
		this.m_sReqUserId = reqUserId;
	}

	/**
	 * 폰번호 설정
	 * @param phoneNo
	 */
	public void setPhoneNo(String phoneNo) {
		m_sPhoneNo = phoneNo;
	}

	/**
	 * 전송날짜 리턴
	 * @return
	 */
	public String getSendDate() {
		return m_sSendDate;
	}

	public void setSendDate(String sendDate) {
		m_sSendDate = sendDate;
	}

	public String getSendTime() {
		return m_sSendTime;
	}

	public void setSendTime(String sendTime) {
		m_sSendTime = sendTime;
	}

	public String getUserId() {
		return m_sUserId;
	}


	public void setUserId(String userId) {
		m_sUserId = userId;
	}

	public String getUserName() {
		return m_sUserName;
	}

	public void setUserName(String userName) {
		m_sUserName = userName;
	}

	public void setFilePath(String _filePath){
		m_sFilePath = _filePath;
	}
	public String getFilePath(){
		return m_sFilePath;
	}

	public void setFilename(String _filename){
		m_sFilename = _filename;
	}
	public String getFilename(){
		return m_sFilename;
	}


	/**
	 * 슬롯1 리턴
	 * @return
	 */
	public String getSlot1() {
		return m_sSlot1;
	}

	public void setSlot1(String slot1){
		m_sSlot1 = slot1;
	}

	/**
	 * 슬롯2 리턴
	 * @return
	 */
	public String getSlot2() {
		return m_sSlot2;
	}

	public void setSlot2(String slot2){
		m_sSlot2 = slot2;
	}

	/**
	 * 현재 전송상태가 끝인지 상태값리턴
	 * @return
	 */
	//전송완료
	public boolean isCompleted(){
		// This is a substring test against "000,800", so "000", "800" and any other code found
		// inside that text count as complete. A null code, as left by close(), throws
		// NullPointerException.
		if("000,800".indexOf(m_sSendCode) != -1) return true;
		return false;
	}

	/**
	 * 시큐리티 전송완료 상태값 리턴
	 * @return
	 */
	//전송완료
	public boolean isSssecurityCompleted(){
		// This is a substring test against "250", so any code contained in "250" passes. A null
		// code throws NullPointerException.
		if( "250".indexOf(m_sSendCode) != -1) return true;
		return false;
	}

	/**
	 * 리소스 해제
	 */
	public void close(){
		// After close(), setCode(boolean) and the completion checks throw NullPointerException.
		m_Dg = null;
		m_sFlag = null;
		m_sKey = null;
		m_sPhoneNo = null;
		m_sUserId = null;
		m_sUserName = null;
		m_sSendDate = null;
		m_sSendTime = null;
		m_sSendCode = null;
	}
	
	/**
	 * parsing 후 fax code 리턴 
	 * @param _sLine
	 * @return
	 */
	public static String getParseItemCode(String _sLine){
		// This returns the eighth tab-separated field, at the same position the constructor reads
		// into the send code. Empty fields keep their place; fewer than eight fields throws
		// NoSuchElementException.
		return field(_sLine.split("\t", -1), 7);
	}
}

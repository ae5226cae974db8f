/*
 * Holds the identity and routing values of one upload job. Both argument-taking constructors
 * derive a number and a result sequence from the tid string. The ten-argument constructor also
 * stores the send mode, type, job class and channel type, and derives the numeric index from the
 * tid-index suffix.
 */
package com.ralbefen.mts.util.dto;

public class UploadJob {

	private String m_sClient;
	private boolean m_bDelete;
	private long m_lResultSeq;
	private long m_lEnqueueTime;
	private int m_iNo;
	private String m_sSid;
	private String m_sLinkServiceSeq;	
	private String m_sTid;	
	private String m_sTid_Index;
	private boolean m_bSchedule;
	private String m_sResendYn;
	/**
	 * Stays -1 unless setIndex, setTid_Index or the ten-argument constructor sets it; the
	 * six-argument constructor stores the tid-index string but leaves this at -1.
	 */
	private int m_iIndex = -1;
	
	public UploadJob() {}

	public UploadJob(boolean _bSchedule, String _sClient, String _sSid, String _sTid
			,String _sTid_Index, String _sResendYn ) {

		this.m_bSchedule = _bSchedule;
		this.m_sClient = _sClient;
		this.m_sSid = _sSid;
		this.m_sTid = _sTid;
		
		// The tid is split at position 15: the tail is the result sequence and the first 15
		// characters are the number, so "000000000000042" followed by "7001" gives 42 and 7001. A
		// tid of 15 characters or fewer, or a head above Integer.MAX_VALUE, throws.
		this.m_lResultSeq = Long.parseLong(m_sTid.substring(15));
		this.m_iNo = Integer.parseInt(m_sTid.substring(0, 15));

		this.m_sTid_Index = _sTid_Index;
		
		this.m_sResendYn = _sResendYn;
	}

	public boolean isbDelete() {
		return m_bDelete;
	}

	public void setDelete(boolean delete) {
		m_bDelete = delete;
	}
	
	public boolean isSchedule() {
		return m_bSchedule;
	}

	public void setSchedule(boolean bSchedule) {
		this.m_bSchedule = bSchedule;
	}

	public String getClient() {
		return m_sClient;
	}

	public void setClient(String _client) {
		this.m_sClient = _client;
	}

	public int getNo() {
		return m_iNo;
	}

	public void setNo(int no) {
		this.m_iNo = no;
	}

	public long getEnqueueTime() {
		return m_lEnqueueTime;
	}

	public void setEnqueueTime(long enqueueTime) {
		m_lEnqueueTime = enqueueTime;
	}

	public long getResultSeq() {
		return m_lResultSeq;
	}

	public void setResultSeq(long resultSeq) {
		m_lResultSeq = resultSeq;
	}

	public String getLinkServiceSeq() {
		return m_sLinkServiceSeq;
	}

	public void setLinkServiceSeq(String linkServiceSeq) {
		this.m_sLinkServiceSeq = linkServiceSeq;
	}

	public String getSid() {
		return m_sSid;
	}

	public void setSid(String sid) {
		this.m_sSid = sid;
	}

	public String getTid() {
		return m_sTid;
	}

	/**
	 * Only stores the string; the number and result sequence keep the values parsed in the
	 * constructor.
	 */
	public void setTid(String tid) {
		this.m_sTid = tid;
	}

	public int getIndex() {
		return m_iIndex;
	}

	public void setIndex(int _iIndex) {
		m_iIndex  = _iIndex;
	}

	public String getTid_Index() {
		return m_sTid_Index;
	}

	public void setTid_Index(String tid_Index) {
		m_sTid_Index = tid_Index;
		// Takes the digits after the first underscore, so "x_3" gives 3; with no underscore
		// indexOf returns -1 and the whole string is parsed.
		m_iIndex = Integer.parseInt(m_sTid_Index.substring(m_sTid_Index.indexOf("_")+1));	
	}
	public String getResendYn() {
		return m_sResendYn;
	}
	
	private String sendMode;
	private String type;
	private String jobClass;
	private String channelType;
	
	public UploadJob(boolean _bSchedule, String _sClient, String _sSid, String _sTid
			,String _sTid_Index, String _sResendYn, String _sendMode, String _type, String _jobClass, String _channelType) {

		this.m_bSchedule = _bSchedule;
		this.m_sClient = _sClient;
		this.m_sSid = _sSid;
		this.m_sTid = _sTid;
		
		this.m_lResultSeq = Long.parseLong(m_sTid.substring(15));
		this.m_iNo = Integer.parseInt(m_sTid.substring(0, 15));

		this.m_sTid_Index = _sTid_Index;
		
		this.m_sResendYn = _sResendYn;
		this.sendMode= _sendMode;
		this.type = _type;
		this.jobClass = _jobClass;
		this.channelType = _channelType;
		
		// Same parse as setTid_Index, so a null tid-index string throws NullPointerException here.
		this.m_iIndex = Integer.parseInt(m_sTid_Index.substring(m_sTid_Index.indexOf("_")+1));
	}
	public String getSendMode() {
		return sendMode;
	}

	public void setSendMode(String sendMode) {
		this.sendMode= sendMode;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type= type;
	}

	public String getJobClass() {
		return jobClass;
	}

	public void setJobClass(String jobClass) {
		this.jobClass= jobClass;
	}
	public String getChannelType() {
		return channelType;
	}

	public void setChannelType(String channelType) {
		this.channelType= channelType;
	}
	
}

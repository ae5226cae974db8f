package com.ralbefen.mts.util;

import com.ralbefen.ASE.agent.kakaoagent.TalkData;
import com.ralbefen.ASE.agent.messageagent.MessageBaseItem;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.util.CollectionUtil;
import com.ralbefen.common.util.Sprintf;
import com.ralbefen.common.util.StringUtil;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.fax.FaxItem;
import com.ralbefen.mts.mail.util.DomainGroup;
import com.ralbefen.mts.mail.util.DomainGroupItem;
import com.ralbefen.mts.mail.util.DomainSendCodeDTO;
import com.ralbefen.mts.push.PushSendCodeDTO;
import com.ralbefen.sw.tms.service.MtsService50;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each handler thread is addressed by a zero-based index below the thread count read in the
 * constructor; every per-thread array has exactly that length, so an index outside it throws
 * ArrayIndexOutOfBoundsException.
 */
public class MonitorInfo {
	private static final Logger logger = LoggerFactory.getLogger(MonitorInfo.class);

	/** 캠페인 TID */
	private String m_sTid;
	/**
	 * Number of handler threads, parsed from _MESSAGE_THREAD_NUM; it sizes every per-thread array
	 * and bounds every loop over threads, and save() writes it back so a resumed job builds arrays
	 * of the same length.
	 */
	private int m_iMessaging_Thread_Num = 0;
	/**
	 * 사용자 ID
	 */
	private String m_sClient;

	/**
	 * 스케줄 구분
	 */
	private String m_sSendType;
	/**
	 * Raw _SEND_MODE value; the constructor derives m_bRealSend from it ("R", ignoring case) and
	 * save() writes it back unchanged.
	 */
	private String m_sSendMode;		/* 발송방법 */

	/**
	 * Campaign name, number and result sequence are copied from the table and written back by
	 * save(); getNo returns the number and getResultSeq parses the sequence.
	 */
	private String m_sCampaign_Name;

	private String m_sCampaign_No;

	private String m_sResult_Seq;

	/**
	 * Raw _JOB_CLASS value; "I" (ignoring case) sets m_bInfomail in the constructor.
	 */
	private String m_sJobClass;

	/** 채널 타입 */
	private String m_sChannelType;

	/** 재시도 횟수 */
	private int m_iMaxRetry = 1;

	/**
	 * Last message stored by setErrorMsg after its newline replacement and truncation; empty until
	 * that is called.
	 */
	private String m_sErrorMsg = "";

	private boolean m_bUndeleteSpool = false;

	/**
	 * The default "S" is replaced in the constructor by _HANDLER_TYPE, so a table without that key
	 * leaves null here and save() then writes the literal text null.
	 */
	private String m_sHandlerScriptType = "S";

	/**
	 * These three flags are recomputed by the constructor from _TYPE, _SEND_MODE and _JOB_CLASS,
	 * so their initial values are never seen after construction.
	 */
	private boolean m_bSchedule = false;
	private boolean m_bRealSend = false;
	private boolean m_bInfomail = true;
	/**
	 * Read from _MERGE_MAKE_DONE ("Y" ignoring case means true) and saved back as Y or N; the
	 * constructor calls equalsIgnoreCase on it, so the key must be present.
	 */
	private boolean m_bMergeMakeDone = false;	/* 머지 사용되는 건수만 만드는 것이 완료되었는지 여부'Y':완료 'N':미완료*/

	// send정보에 등록된 smtp mailfrom정보
	private String m_sMailFrom;
	/**
	 * Raw _DIVIDE_YN value, saved back by save(); isDivideSend treats only an exact "Y" as true.
	 */
	private String divideSendYn = "N";

	/** 리스트 진행 시작위치 */
	public static final String _LIST_OFFSET = "_LIST_OFFSET_";

	/** 도메인그룹파일 진행 시작위치 */
	public static final String _DG_OFFSET = "_DG_OFFSET_";

	/** MIME파일 진행 시작위치 */
	public static final String _MIME_OFFSET = "_MIME_OFFSET_";

	/** 총 만들 건 */
	public static final String _MAKE_COUNT = "_MAKE_COUNT_";

	/** 발송에 모든 작업 상태 */
	public static final String _STATUS = "_STATUS_";

	/** 발송에 모든 결과값 */
	public static final String _RESULT = "_RESULT_";

	/***************** 결과값 ***************/
	/** SUCCESS */
	private volatile int Cnt_250 = 0;
	/**
	 * Job-wide counters, one per result code; a code not matched by any update branch is counted
	 * in Cnt_888. On a retry the update methods first decrement the counter of the earlier code
	 * and then increment the one for the new code, so an item is counted under one code at a time.
	 */
	private volatile int Cnt_421 = 0;
	private volatile int Cnt_450 = 0;
	private volatile int Cnt_451 = 0;
	private volatile int Cnt_452 = 0;
	private volatile int Cnt_550 = 0;
	private volatile int Cnt_552 = 0;
	private volatile int Cnt_553 = 0;
	private volatile int Cnt_554 = 0;
	private volatile int Cnt_600 = 0;
	private volatile int Cnt_601 = 0;
	private volatile int Cnt_602 = 0;
	private volatile int Cnt_610 = 0;
	private volatile int Cnt_700 = 0;
	private volatile int Cnt_701 = 0;
	private volatile int Cnt_702 = 0;
	private volatile int Cnt_703 = 0;
	private volatile int Cnt_704 = 0;
	private volatile int Cnt_800 = 0;
	private volatile int Cnt_888 = 0;
	private volatile int Cnt_999 = 0;

	/**
	 * Expected total from _TOTAL_COUNT; getTotalCount reports the larger of this and
	 * m_iMakingCount, e.g. 1000 expected and 1200 made reports 1200.
	 */
	private volatile int m_iTotalCount = 0;

	/**
	 * Items handed to sending; the SMS, fax and alimtalk updates raise it on the first attempt
	 * only, while AddResult adds a whole group's item count.
	 */
	private volatile int m_iSendCount = 0;

	/**
	 * Items made so far; setMakingCount(int, int) replaces it with the sum of m_iMakingCounts, the
	 * other overloads set or increment it directly, and setCountRecInfo adds each recovered
	 * thread's share.
	 */
	private volatile int m_iMakingCount = 0;

	/**
	 * Per-thread counters by result code, indexed by handler thread; they are raised only by
	 * AddResult, AddResultRecover, AddPushResultRecover and setCountRecInfo, so SMS, fax and
	 * alimtalk results appear only in the job-wide counters.
	 */
	private volatile int[] Cnts_250;
	private volatile int[] Cnts_421;
	private volatile int[] Cnts_450;
	private volatile int[] Cnts_451;
	private volatile int[] Cnts_452;
	private volatile int[] Cnts_550;
	private volatile int[] Cnts_552;
	private volatile int[] Cnts_553;
	private volatile int[] Cnts_554;
	private volatile int[] Cnts_600;
	private volatile int[] Cnts_601;
	private volatile int[] Cnts_602;
	private volatile int[] Cnts_610;
	private volatile int[] Cnts_700;
	private volatile int[] Cnts_701;
	private volatile int[] Cnts_702;
	private volatile int[] Cnts_703;
	private volatile int[] Cnts_704;
	private volatile int[] Cnts_800;
	private volatile int[] Cnts_888;
	private volatile int[] Cnts_999;

	/**
	 * Per-thread expected totals; apart from allocation they are filled only from the first field
	 * of a recovered _RESULT_ entry, so a fresh job reports per-thread totals equal to the making
	 * counts.
	 */
	private volatile int[] m_iTotalCounts;
	private volatile int[] m_iSendCounts;
	private volatile int[] m_iMakingCounts;

	/** 복구서버명 **/
	private String m_sServerSidOfCurrentJob = System.getProperty("sid");

	/**
	 * True only when _MULTI_TEM parses as "true" (ignoring case); then save() also copies every
	 * _TEMPLATE key from m_htTable into the recovery file.
	 */
	private boolean m_bMultiTemplate = false;

	/**
	 * The constructor's table, kept so saveTemplateInfo can copy template entries back into the
	 * recovery file.
	 */
	private Hashtable m_htTable;

	/** 도메인별 결과집계 저장 HashMap **/
	private HashMap<String, DomainSendCodeDTO> m_hmSendCodesDomains = new HashMap<String, DomainSendCodeDTO>();
	/**
	 * Per-domain push counts keyed by the domain passed to AddPushResultRecover; close() clears
	 * and nulls this map and the one above it.
	 */
	private HashMap<String, PushSendCodeDTO> m_hmPushSendCodesDomains = new HashMap<String, PushSendCodeDTO>();
	/**
	 * Second lock taken inside the synchronized update methods and also by setMakingCount(int) and
	 * syncListRecoveryInfo, which do not lock the instance; close() sets it to null.
	 */
	private Object m_lock = new Object();
	/**
	 * Set by setQuickSendEnd and never cleared.
	 */
	private boolean m_bQuickSendEnd = false;
	/**
	 * True only when _VERIFY_B4_SEND is exactly "Y"; a missing key gives false.
	 */
	private boolean m_bVerifyBeforeSend = false;

	/**
	 * Raw _TARGET value, kept only so save() can write it back.
	 */
	private String m_sTarget;		/* 발송대상시간 */
	/**
	 * The three error-code arrays share one index: slot i counts the code named
	 * m_asErrorCodeName[i]. They are built by initNVSENDErr only when
	 * Config.use50StyleNVSendResultDetail() is on and stay null otherwise.
	 */
	private int[] m_iTotalCountOfOneErrorCode;
	private int  [][] m_iErrorCodeCountOfHandlerThread;
	private String[] m_asErrorCodeName;

	/**
	 * Domain set by setHelo and returned by getHelo; nothing in this class fills it.
	 */
	private String m_sHelloDomain;		/* SMTP HELLO시 사용할 도메인명 */

	/**
	 * Preconditions: _MESSAGE_THREAD_NUM and _TOTAL_COUNT must hold integers, and
	 * _MERGE_MAKE_DONE, _CHANNEL_TYPE, _TYPE, _SEND_MODE and _JOB_CLASS must be present, since the
	 * code calls methods on them without null checks; missing offset, status and result keys per
	 * thread are tolerated.
	 */
	public MonitorInfo(Hashtable htTable) {

		m_htTable = htTable;
		// Integer.parseInt throws NumberFormatException when the key is missing or not numeric, so
		// construction fails before any array is built.
		m_iMessaging_Thread_Num = Integer.parseInt((String) htTable.get("_MESSAGE_THREAD_NUM"));

		m_sTid = (String) htTable.get("_TID");

		// The offset arrays must exist before the restore loop below writes into them.
		ListLine = new long[m_iMessaging_Thread_Num];
		ListLineSync = new long[m_iMessaging_Thread_Num];
		DgOffset = new long[m_iMessaging_Thread_Num];
		MimeOffset = new long[m_iMessaging_Thread_Num];
		MimeSyncOffset = new long[m_iMessaging_Thread_Num];

		m_iSendCounts = new int[m_iMessaging_Thread_Num];
		m_iMakingCounts = new int[m_iMessaging_Thread_Num];

		// _RECOVER_SERVER_SID, when present, replaces the default taken from the "sid" system
		// property; any exception while reading it leaves that default in place.
		try {
			if (htTable.get("_RECOVER_SERVER_SID") != null) {
				m_sServerSidOfCurrentJob =
					(String) htTable.get("_RECOVER_SERVER_SID");
			}
		} catch (Exception e) {
		}

		m_sClient = (String) htTable.get("_CLIENT");
		m_sSendType = (String) htTable.get("_TYPE");
		m_sSendMode = (String) htTable.get("_SEND_MODE");
		m_sCampaign_Name = (String) htTable.get("_CAMPAIGN_NAME");
		m_sCampaign_No = (String) htTable.get("_CAMPAIGN_NO");
		m_sResult_Seq = (String) htTable.get("_RESULT_SEQ");
		// Job status from _STATUS; isContinue and the other job-level status checks call equals on
		// it, so the table should hold this key.
		m_sStatus = (String) htTable.get("_STATUS");

		m_iTotalCount = Integer.parseInt((String) htTable.get("_TOTAL_COUNT"));
		m_sJobClass = (String) htTable.get("_JOB_CLASS");
		m_bMergeMakeDone = ((String) htTable.get("_MERGE_MAKE_DONE")).equalsIgnoreCase("Y");

		m_sChannelType = (String) htTable.get("_CHANNEL_TYPE");
		m_sHandlerScriptType = (String) htTable.get("_HANDLER_TYPE");
		this.divideSendYn = (String) htTable.get("_DIVIDE_YN");
		// Only the exact string "Y" enables verification; "y" or a missing key leaves it off.
		if (htTable.get("_VERIFY_B4_SEND") != null) {
			m_bVerifyBeforeSend = ((String) htTable.get("_VERIFY_B4_SEND")).equals("Y");
		} else {
			m_bVerifyBeforeSend = false;
		}
		m_sTarget = (String) htTable.get("_TARGET");	//발송대상시간
		// 회사기준 error 집계관련 초기화
		if (Config.use50StyleNVSendResultDetail()) {
			// Runs before the per-thread loop because it needs m_iMessaging_Thread_Num to size the
			// per-thread error tallies, and it queries the database while the object is being
			// built.
			this.initNVSENDErr(m_sChannelType);
		}

		// Every thread starts as "W"; only threads whose recovered status is "E" are overwritten
		// in the loop below.
		m_asStatus = new String[m_iMessaging_Thread_Num];
		for (int i = 0; i < m_iMessaging_Thread_Num; i++)
		{
			m_asStatus[i] = "W";
		}

		// The per-thread result arrays must be allocated before the loop below, because
		// setCountRecInfo writes into them for finished threads.
		Cnts_250 = new int[m_iMessaging_Thread_Num];
		Cnts_421 = new int[m_iMessaging_Thread_Num];
		Cnts_450 = new int[m_iMessaging_Thread_Num];
		Cnts_451 = new int[m_iMessaging_Thread_Num];
		Cnts_452 = new int[m_iMessaging_Thread_Num];
		Cnts_550 = new int[m_iMessaging_Thread_Num];
		Cnts_552 = new int[m_iMessaging_Thread_Num];
		Cnts_553 = new int[m_iMessaging_Thread_Num];
		Cnts_554 = new int[m_iMessaging_Thread_Num];
		Cnts_600 = new int[m_iMessaging_Thread_Num];
		Cnts_601 = new int[m_iMessaging_Thread_Num];
		Cnts_602 = new int[m_iMessaging_Thread_Num];
		Cnts_610 = new int[m_iMessaging_Thread_Num];
		Cnts_700 = new int[m_iMessaging_Thread_Num];
		Cnts_701 = new int[m_iMessaging_Thread_Num];
		Cnts_702 = new int[m_iMessaging_Thread_Num];
		Cnts_703 = new int[m_iMessaging_Thread_Num];
		Cnts_704 = new int[m_iMessaging_Thread_Num];
		Cnts_800 = new int[m_iMessaging_Thread_Num];
		Cnts_888 = new int[m_iMessaging_Thread_Num];
		Cnts_999 = new int[m_iMessaging_Thread_Num];

		m_iTotalCounts = new int[m_iMessaging_Thread_Num];
		m_iSendCounts = new int[m_iMessaging_Thread_Num];
		m_iMakingCounts = new int[m_iMessaging_Thread_Num];

		// For each thread i the keys _LIST_OFFSET_i, _DG_OFFSET_i and _MIME_OFFSET_i are parsed as
		// longs and a missing key gives 0; for example _LIST_OFFSET_2=1500 restores ListLine[2]
		// and ListLineSync[2] to 1500.
		for (int i = 0; i < m_iMessaging_Thread_Num; i++)
		{
			String tmp = (String)htTable.get(_LIST_OFFSET + i);
			if (tmp != null)
			{
				ListLine[i] = Long.parseLong(tmp);
			}
			else
			{
				ListLine[i] = 0;
			}
			// The synced copy starts equal to the restored value, so a save() made before any new
			// sync writes the same offset back instead of 0.
			ListLineSync[i] = ListLine[i];


			tmp = (String)htTable.get(_DG_OFFSET + i);
			if (tmp != null)
			{
				DgOffset[i] = Long.parseLong(tmp);
			}
			else
			{
				DgOffset[i] = 0;
			}

			tmp = (String)htTable.get(_MIME_OFFSET + i);
			if (tmp != null)
			{
				MimeOffset[i] = Long.parseLong(tmp);
			}
			else
			{
				MimeOffset[i] = 0;
			}
			MimeSyncOffset[i] = MimeOffset[i];


			// Only threads saved as "E" get their status and result counts back; other threads
			// keep status "W" and zero counts, though their offsets above are still restored.
			tmp = (String)htTable.get(_STATUS + i);
			String tmp2 = (String)htTable.get(_RESULT + i);
			if (tmp != null && tmp.equals("E"))
			{
				m_asStatus[i] = tmp;
				// For a thread saved as "E" the _RESULT_i entry must exist, because
				// setCountRecInfo hands it to a StringTokenizer without a null check.
				setCountRecInfo(i, tmp2);
			}
			else
			{
				m_iMakingCounts[i] = 0;
				m_iSendCounts[i] = 0;
			}
		}

		// Logs each thread's status after restoration.
		for (int i = 0; i < m_iMessaging_Thread_Num; i++)
		{
			logger.info("m_asStatus[i] " + m_asStatus[i]);
		}

		if (m_sChannelType.equals("M"))
		{
		}
		else
		{
		}

		// send정보에 등록된 smtp mailfrom정보
		m_sMailFrom = (String) htTable.get("_SMTP_MAIL_FROM");

		// m_bSchedule gates save(), so only jobs whose _TYPE is SCHEDULE (ignoring case) ever
		// write a recovery file.
		if (m_sSendType.equalsIgnoreCase("SCHEDULE"))
		{
			m_bSchedule = true;
		}
		else
		{
			m_bSchedule = false;
		}

		if (m_sSendMode.equalsIgnoreCase("R"))
		{
			m_bRealSend = true;
		}
		else
		{
			m_bRealSend = false;
		}

		if (m_sJobClass.equalsIgnoreCase("I"))
		{
			m_bInfomail = true;
		}
		else
		{
			m_bInfomail = false;
		}

		// Boolean.parseBoolean returns false for a missing key or any text other than "true".
		m_bMultiTemplate = Boolean.parseBoolean((String)htTable.get("_MULTI_TEM"));
	}

	/**
	 * 회사기준 error 집계관련 초기화
	 * @param _channelType 채널유형
	 */
	public void initNVSENDErr(String _channelType) {
		logger.info("Monitor initialize...");

		// The connection comes from a new DBManager and is closed in the finally block whether or
		// not the queries succeed.
		iConnection conn = null;
		iPreparedStatement pstmt = null;
		iResultSet rs = null;
		try {
			DBManager dbMan = new DBManager();
			conn = dbMan.getConnection();

			// First pass only counts the rows for this channel so the arrays can be sized; the
			// same query runs again below to fill them in the same row order.
			pstmt = conn.prepareStatement("SELECT category_cd, error_cd FROM nvsenderr WHERE channel_type = '" + _channelType + "'");
			rs = pstmt.executeQuery();
			int iCountOfErrorCode = 0;
			while (rs.next()) {
				iCountOfErrorCode++;
			}

			IOUtil.closeQuietly(rs);
			IOUtil.closeQuietly(pstmt);

			// The per-thread dimension has one slot per handler thread, e.g. 5 error codes and 3
			// threads give a 5 by 3 matrix.
			m_iTotalCountOfOneErrorCode = new int[iCountOfErrorCode];
			m_iErrorCodeCountOfHandlerThread = new int[iCountOfErrorCode][m_iMessaging_Thread_Num];
			m_asErrorCodeName = new String[iCountOfErrorCode];
			// Reset so the second pass fills slots from 0 in row order.
			iCountOfErrorCode = 0;

			pstmt = conn.prepareStatement("SELECT category_cd, error_cd FROM nvsenderr WHERE channel_type = '" + _channelType + "'");
			rs = pstmt.executeQuery();
			while (rs.next()) {
				// Only error_cd is stored; the update methods later match item result codes
				// against these names.
				m_asErrorCodeName[iCountOfErrorCode] = rs.getString("error_cd");
				m_iTotalCountOfOneErrorCode[iCountOfErrorCode] = 0;
				logger.debug("*** ErrorCode: " + m_asErrorCodeName[iCountOfErrorCode]);
				for (int iHandlerIndex = 0; iHandlerIndex < m_iMessaging_Thread_Num; iHandlerIndex++) {
					m_iErrorCodeCountOfHandlerThread[iCountOfErrorCode][iHandlerIndex] = 0;
				}
				iCountOfErrorCode++;
			}
		} catch (Exception ex){
			logger.error(ex.getMessage(), ex);
			m_iTotalCountOfOneErrorCode = new int[0];
			m_iErrorCodeCountOfHandlerThread = new int[0][m_iMessaging_Thread_Num];
			m_asErrorCodeName = new String[0];
		} finally {
			IOUtil.closeQuietly(rs);
			IOUtil.closeQuietly(pstmt);
			IOUtil.closeQuietly(conn);
		}
	}

	/**
	 * NVSENDERR Table에서 가져온 error_code를 category_code별로 모아놓는 자료구조
	 */
	public class ErrorCodesOfCategory {
		private String sCategoryCode;
		private ArrayList<String> codes;

		public ErrorCodesOfCategory() {
			this.codes = new ArrayList<String>();
		}

		public String getCategoryCode() {
			return sCategoryCode;
		}

		/**
		 * Despite its name this stores the category code returned by getCategoryCode.
		 */
		public void setIndex(String categoryCode) {
			this.sCategoryCode = categoryCode;
		}

		public boolean add(String _errCode) {
			return codes.add(_errCode);
		}

		/**
		 * Inserts at the given position, shifting later codes; ArrayList throws
		 * IndexOutOfBoundsException for a position beyond size().
		 */
		public void add(int index, String _errCode) {
			codes.add(index, _errCode);
		}

		/**
		 * Returns the removed code; an index outside the list throws IndexOutOfBoundsException.
		 */
		public String remove(int iIndex) {
			return codes.remove(iIndex);
		}

		public int size() {
			return codes.size();
		}

	}

	public void setHelo(String domain) {
		this.m_sHelloDomain = domain;
	}

	public String getHelo() {
		return this.m_sHelloDomain;
	}

	public void setMailFrom(String sMailFrom) {
		this.m_sMailFrom = sMailFrom;
	}

	public String getMailFrom() {
		return m_sMailFrom;
	}

	/**
	 * Default 1; reported as slot 2 of getCountInfo and not written by save().
	 */
	public void setRetry(int _iRetry) {
		this.m_iMaxRetry = _iRetry;
	}

	public int getRetry() {
		return this.m_iMaxRetry;
	}

	public void setUndeleteSpool(boolean _bUndelete) {
		this.m_bUndeleteSpool = _bUndelete;
	}

	public boolean isUndeleteSpool() {
		return this.m_bUndeleteSpool;
	}

	public String getTid() {
		return this.m_sTid;
	}

	public String getClient() {
		return m_sClient;
	}

	public boolean isSchedule() {
		return m_bSchedule;
	}

	public boolean isRealSend() {
		return m_bRealSend;
	}

	public boolean isInfomail() {
		return m_bInfomail;
	}

	public String getJobClass() {
		return m_sJobClass;
	}

	public void setMergeMakeDone(boolean _bDone){
		this.m_bMergeMakeDone = _bDone;
	}

	public boolean isMergeMakeDone(){
		return this.m_bMergeMakeDone;
	}

	/** 스케줄 발송인 경우 복구 파일에 현재 진행 정보를 기록 */
	public synchronized void save() {
		// Non-schedule jobs return without touching the file.
		if (!m_bSchedule)
			return;

		String filename = null;
		FileOutputStream fos = null;
		try {
			filename = SpoolFileUtil.getRecoveryFileName(m_sTid);
			try{
				// Opening a FileOutputStream on an existing path truncates it, so each save
				// rewrites the whole file rather than appending; if opening fails the error is
				// logged and nothing is written.
				fos = new FileOutputStream(filename);
			}catch(Exception ex){
				IOUtil.closeQuietly(fos);
				logger.error("", ex);
				return;
			}
			// Each line is key=value ending in CRLF, encoded with the platform default charset;
			// the keys match the ones the constructor reads, and a null field is written as the
			// text null.
			fos.write(("_TID="+m_sTid + "\r\n").getBytes());
			fos.write(("_CLIENT="+m_sClient + "\r\n").getBytes());
			fos.write(("_TARGET="+m_sTarget + "\r\n").getBytes());
			fos.write(("_TYPE="+m_sSendType + "\r\n").getBytes());
			fos.write(("_SEND_MODE="+m_sSendMode + "\r\n").getBytes());
			fos.write(("_CAMPAIGN_NAME="+m_sCampaign_Name + "\r\n").getBytes());
			fos.write(("_CAMPAIGN_NO="+m_sCampaign_No + "\r\n").getBytes());
			fos.write(("_RESULT_SEQ="+m_sResult_Seq + "\r\n").getBytes());
			fos.write(("_MESSAGE_THREAD_NUM="+String.valueOf(m_iMessaging_Thread_Num) + "\r\n").getBytes());

			fos.write(("_TOTAL_COUNT="+m_iTotalCount + "\r\n").getBytes());
			fos.write(("_JOB_CLASS="+m_sJobClass + "\r\n").getBytes());

			fos.write(("_CHANNEL_TYPE="+m_sChannelType + "\r\n").getBytes());

			fos.write(("_SMTP_MAIL_FROM="+m_sMailFrom + "\r\n").getBytes());

			fos.write(("_STATUS="+m_sStatus + "\r\n").getBytes());

			fos.write(("_HANDLER_TYPE="+m_sHandlerScriptType + "\r\n").getBytes());

			// Per-thread lines follow the job lines, one block per key, each with suffixes 0 up to
			// the thread count minus one.
			for (int i = 0; i < m_iMessaging_Thread_Num; i++)
			{
				fos.write((_STATUS+ i + "=" + m_asStatus[i] + "\r\n").getBytes());
			}
			for (int i = 0; i < m_iMessaging_Thread_Num; i++)
			{
				// The list and MIME offsets are written from the synced copies, not the live ones,
				// while the domain-group offset is written live.
				fos.write((_LIST_OFFSET+ i + "=" + ListLineSync[i] + "\r\n").getBytes());
			}
			for (int i = 0; i < m_iMessaging_Thread_Num; i++)
			{
				fos.write((_DG_OFFSET+ i + "=" + DgOffset[i] + "\r\n").getBytes());
			}
			for (int i = 0; i < m_iMessaging_Thread_Num; i++)
			{
				fos.write((_MIME_OFFSET+ i + "=" + MimeSyncOffset[i] + "\r\n").getBytes());
			}

			for (int i = 0; i < m_iMessaging_Thread_Num; i++)
			{
				// The constructor does not read _MAKE_COUNT_i; per-thread making counts come back
				// through field 1 of the _RESULT_i line instead.
				fos.write((_MAKE_COUNT+ i + "=" + m_iMakingCounts[i] + "\r\n").getBytes());
			}

			for (int i = 0; i < m_iMessaging_Thread_Num; i++)
			{
				// Each _RESULT_i line holds the 24 comma-separated numbers of getCountRecInfo, in
				// the field order setCountRecInfo expects.
				fos.write((_RESULT+ i + "=" + ArrayToString(getCountRecInfo(i)) + "\r\n").getBytes());
			}

			fos.write(("_MERGE_MAKE_DONE=" + (m_bMergeMakeDone ? "Y" : "N") + "\r\n").getBytes());

			// divide send
			fos.write(("_DIVIDE_YN=" + divideSendYn + "\r\n").getBytes());

			if (m_bMultiTemplate)
				saveTemplateInfo(fos);
		} catch (Exception e) {
			logger.error("", e);
		}finally{
			IOUtil.closeQuietly(fos);
		}
	}

	/**
	 * Copies every entry of the constructor's table whose key starts with _TEMPLATE into the open
	 * recovery file; Hashtable enumeration order is unspecified, so these lines can appear in any
	 * order.
	 */
	public void saveTemplateInfo(FileOutputStream fos) throws Exception {
		String sKey;

		for(Enumeration enumKey = m_htTable.keys(); enumKey.hasMoreElements();)
		{
			sKey = (String) enumKey.nextElement();
			if(sKey.startsWith("_TEMPLATE"))
			{
				fos.write((sKey+ "=" + (String) m_htTable.get(sKey) + "\r\n").getBytes());
			}
		}
	}

	/**
	 * Sets the live list offset of one thread; it reaches the recovery file only after
	 * syncListRecoveryInfo copies it.
	 */
	public synchronized void setListRecoveryInfo(int index, long Offset)
	{
		ListLine[index] = Offset;
	}

	public long getListRecoveryInfo(int index)
	{
		return ListLine[index];
	}

	/**
	 * Copies a thread's live list and MIME offsets into the arrays save() writes, both under
	 * m_lock; for example a live list offset of 2000 with a synced value of 1500 keeps 1500 in the
	 * file until this runs.
	 */
	public void syncListRecoveryInfo(int iIndex)
	{
		synchronized(m_lock)
		{
			ListLineSync[iIndex] = ListLine[iIndex];
			MimeSyncOffset[iIndex] = MimeOffset[iIndex];
		}
	}

	/**
	 * Live and synced offsets per thread; the domain-group offsets have no synced copy and are
	 * saved as they stand.
	 */
	private long [] ListLine = null;
	private long [] ListLineSync = null;
	private long [] DgOffset = null;
	private long [] MimeOffset = null;
	private long [] MimeSyncOffset = null;

	/**
	 * Live domain-group offset of one thread, saved directly by save().
	 */
	public synchronized void setDomainGroupRecoveryInfo(int iHandlerThreadIndex, long Offset)
	{
		DgOffset[iHandlerThreadIndex] = Offset;
	}

	public long getDomainGroupRecoveryInfo(int iHandlerThreadIndex)
	{
		return DgOffset[iHandlerThreadIndex];
	}

	/**
	 * Live MIME offset of one thread; like the list offset it is saved only after
	 * syncListRecoveryInfo.
	 */
	public synchronized void setMimeRecoveryInfo(int iHandlerThreadIndex, long Offset)
	{
		MimeOffset[iHandlerThreadIndex] = Offset;
	}

	public long getMimeRecoveryInfo(int iHandlerThreadIndex)
	{
		return MimeOffset[iHandlerThreadIndex];
	}
	private long DGOffset = 0;

	/**
	 * Job-wide count of code 250 from every update path, while the indexed overload reads the
	 * per-thread count raised only by the domain-group and recovery paths.
	 */
	public int get250Count()
	{
		return Cnt_250;
	}
	public int get250Count(int iIndex)
	{
		return Cnts_250[iIndex];
	}

	/**
	 * Zeroes the job-wide code counters and m_iSendCount and drops the per-thread result, send and
	 * making arrays; m_iMakingCount, m_iTotalCount, the offsets and the error-code tallies are
	 * left as they are.
	 */
	public void reset()
	{
		Cnt_250 = 0;
		Cnt_421 = 0;
		Cnt_450 = 0;
		Cnt_451 = 0;
		Cnt_452 = 0;
		Cnt_550 = 0;
		Cnt_552 = 0;
		Cnt_553 = 0;
		Cnt_554 = 0;
		Cnt_600 = 0;
		Cnt_601 = 0;
		Cnt_602 = 0;
		Cnt_610 = 0;
		Cnt_700 = 0;
		Cnt_701 = 0;
		Cnt_702 = 0;
		Cnt_703 = 0;
		Cnt_704 = 0;
		Cnt_800 = 0;
		Cnt_888 = 0;
		Cnt_999 = 0;

		m_iSendCount = 0;

		Cnts_250 = null;
		Cnts_421 = null;
		Cnts_450 = null;
		Cnts_451 = null;
		Cnts_452 = null;
		Cnts_550 = null;
		Cnts_552 = null;
		Cnts_553 = null;
		Cnts_554 = null;
		Cnts_600 = null;
		Cnts_601 = null;
		Cnts_602 = null;
		Cnts_610 = null;
		Cnts_700 = null;
		Cnts_701 = null;
		Cnts_702 = null;
		Cnts_703 = null;
		Cnts_704 = null;
		Cnts_800 = null;
		Cnts_888 = null;
		Cnts_999 = null;

		m_iSendCounts = null;
		m_iMakingCounts = null;
	}

	/**
	 * SMS 서버로부터 연결 즉시 받은 결과값을 설정 및 전체 전송 결과 건별 설정
	 *
	 * @param	item	전송된 메시지 결과 받은 Item Object
	 * @param   _bFirstTry  첫번째 시행시 값을 더해주기 위한 장치
	 */
	public synchronized void updateSmsResult(MessageBaseItem item, boolean _bFirstTry)
	{
		// A first attempt only raises m_iSendCount; a retry leaves it alone and instead undoes the
		// counter of the item's initial code, so retries never inflate the send count.
		if(_bFirstTry)
		{
			m_iSendCount++;
		}
		else
		{
			//재발송시 기존 카운트를 삭감한다.
			// 재발송이 있을 경우 Item의 init_Code는 남아있고 Item.Code는 여기서 설정된다
			if (item.getInitCode().equals("010"))
			{
				// 그대로 내버려 둔다.
			}
			else if (item.getInitCode().equals("421"))
			{
				// Example: a first attempt with code 421 gives Cnt_421 = 1; a retry whose init
				// code is 421 and new code is 250 brings Cnt_421 back to 0 and Cnt_250 to 1, with
				// m_iSendCount still 1.
				Cnt_421--;
			}
			else if (item.getInitCode().equals("250"))
			{
				Cnt_250--;
			}
			else if (item.getInitCode().equals("450"))
			{
				Cnt_450--;
			}
			else if (item.getInitCode().equals("451"))
			{
				Cnt_451--;
			}
			else if (item.getInitCode().equals("452"))
			{
				Cnt_452--;
			}
			else if (item.getInitCode().equals("550"))
			{
				Cnt_550--;
			}
			else if (item.getInitCode().equals("552"))
			{
				Cnt_552--;
			}
			else if (item.getInitCode().equals("553"))
			{
				Cnt_553--;
			}
			else if (item.getInitCode().equals("554"))
			{
				Cnt_554--;
			}
			else if (item.getInitCode().equals("600"))
			{
				Cnt_600--;
			}
			else if (item.getInitCode().equals("601"))
			{
				Cnt_601--;
			}
			else if (item.getInitCode().equals("602"))
			{
				Cnt_602--;
			}
			else if (item.getInitCode().equals("610"))
			{
				Cnt_610--;
			}
			else if (item.getInitCode().equals("700"))
			{
				Cnt_700--;
			}
			else if (item.getInitCode().equals("701"))
			{
				Cnt_701--;
			}
			else if (item.getInitCode().equals("702"))
			{
				Cnt_702--;
			}
			else if (item.getInitCode().equals("703"))
			{
				Cnt_703--;
			}
			else if (item.getInitCode().equals("704"))
			{
				Cnt_704--;
			}
			else if (item.getInitCode().equals("800"))
			{
				Cnt_800--;
			}
			else if (item.getInitCode().equals("999"))
			{
				Cnt_999--;
			}
			else
			{
				// Any unlisted initial code is undone from Cnt_888, mirroring the fallback
				// increment below.
				Cnt_888--;
			}
		}

		// 회사기준 error 집계
		if (Config.use50StyleNVSendResultDetail()) {
			// The error-code tally counts the new code on every call, retries included, and is
			// never decremented, so it counts attempts rather than items; no per-thread tally is
			// kept here.
			for (int iErrorIndex = 0; iErrorIndex < m_asErrorCodeName.length; iErrorIndex++) {
				if (item.getCode().equals(m_asErrorCodeName[iErrorIndex]))
					m_iTotalCountOfOneErrorCode[iErrorIndex]++;
			}
		}

		// Code "010" is counted under no code counter, so an item that keeps it raises
		// m_iSendCount on the first attempt but none of the counters.
		if (item.getCode().equals("010"))
		{
			// 그대로 내버려 둔다.
		}
		else if (item.getCode().equals("250"))
		{
			Cnt_250++;
		}

		else if (item.getCode().equals("421"))
		{
			Cnt_421++;
		}

		else if (item.getCode().equals("450"))
		{
			Cnt_450++;
		}

		else if (item.getCode().equals("451"))
		{
			Cnt_451++;
		}

		else if (item.getCode().equals("452"))
		{
			Cnt_452++;
		}

		else if (item.getCode().equals("550"))
		{
			Cnt_550++;
		}

		else if (item.getCode().equals("552"))
		{
			Cnt_552++;
		}

		else if (item.getCode().equals("553"))
		{
			Cnt_553++;
		}

		else if (item.getCode().equals("554"))
		{
			Cnt_554++;
		}

		else if (item.getCode().equals("600"))
		{
			Cnt_600++;
		}

		else if (item.getCode().equals("601"))
		{
			Cnt_601++;
		}
		else if (item.getCode().equals("602"))
		{
			Cnt_602++;
		}
		else if (item.getCode().equals("610"))
		{
			Cnt_610++;
		}
		else if (item.getCode().equals("700"))
		{
			Cnt_700++;
		}
		else if (item.getCode().equals("701"))
		{
			Cnt_701++;
		}
		else if (item.getCode().equals("702"))
		{
			Cnt_702++;
		}
		else if (item.getCode().equals("703"))
		{
			Cnt_703++;
		}
		else if (item.getCode().equals("704"))
		{
			Cnt_704++;
		}

		else if (item.getCode().equals("800"))
		{
			Cnt_800++;
		}
		else if (item.getCode().equals("999"))
		{
			Cnt_999++;
		}
		else
		{
			Cnt_888++;
		}
	}

	/**
	 * SMS 서버로부터 연결 즉시 받은 결과값을 설정 및 전체 전송 결과 건별 설정
	 *
	 * @param	item	전송된 메시지 결과 받은 Item Object
	 * @param   _bFirstTry  첫번째 시행시 값을 더해주기 위한 장치
	 */
	public synchronized void updateSSecuritySmsResult(MessageBaseItem item, boolean _bFirstTry)
	{
		// Same counting as updateSmsResult except that "010" has no special branch, so such a code
		// is counted in Cnt_888 and undone from it on retry.
		if(_bFirstTry)
		{
			m_iSendCount++;
		}
		else
		{
			//재발송시 기존 카운트를 삭감한다.
			// 재발송이 있을 경우 Item의 init_Code는 남아있고 Item.Code는 여기서 설정된다
			if (item.getInitCode().equals("250"))
			{
				Cnt_250--;
			}
			else if (item.getInitCode().equals("421"))
			{
				Cnt_421--;
			}
			else if (item.getInitCode().equals("450"))
			{
				Cnt_450--;
			}
			else if (item.getInitCode().equals("451"))
			{
				Cnt_451--;
			}
			else if (item.getInitCode().equals("452"))
			{
				Cnt_452--;
			}
			else if (item.getInitCode().equals("550"))
			{
				Cnt_550--;
			}
			else if (item.getInitCode().equals("552"))
			{
				Cnt_552--;
			}
			else if (item.getInitCode().equals("553"))
			{
				Cnt_553--;
			}
			else if (item.getInitCode().equals("554"))
			{
				Cnt_554--;
			}
			else if (item.getInitCode().equals("600"))
			{
				Cnt_600--;
			}
			else if (item.getInitCode().equals("601"))
			{
				Cnt_601--;
			}
			else if (item.getInitCode().equals("602"))
			{
				Cnt_602--;
			}
			else if (item.getInitCode().equals("610"))
			{
				Cnt_610--;
			}
			else if (item.getInitCode().equals("700"))
			{
				Cnt_700--;
			}
			else if (item.getInitCode().equals("701"))
			{
				Cnt_701--;
			}
			else if (item.getInitCode().equals("702"))
			{
				Cnt_702--;
			}
			else if (item.getInitCode().equals("703"))
			{
				Cnt_703--;
			}
			else if (item.getInitCode().equals("704"))
			{
				Cnt_704--;
			}
			else if (item.getInitCode().equals("800"))
			{
				Cnt_800--;
			}
			else if (item.getInitCode().equals("999"))
			{
				Cnt_999--;
			}
			else
			{
				Cnt_888--;
			}
		}

		// 회사기준 error 집계
		if (Config.use50StyleNVSendResultDetail()) {
			for (int iErrorIndex = 0; iErrorIndex < m_asErrorCodeName.length; iErrorIndex++) {
				if (item.getCode().equals(m_asErrorCodeName[iErrorIndex]))
					m_iTotalCountOfOneErrorCode[iErrorIndex]++;
			}
		}

		if (item.getCode().equals("250"))
		{
			Cnt_250++;
		}

		else if (item.getCode().equals("421"))
		{
			Cnt_421++;
		}

		else if (item.getCode().equals("450"))
		{
			Cnt_450++;
		}

		else if (item.getCode().equals("451"))
		{
			Cnt_451++;
		}

		else if (item.getCode().equals("452"))
		{
			Cnt_452++;
		}

		else if (item.getCode().equals("550"))
		{
			Cnt_550++;
		}

		else if (item.getCode().equals("552"))
		{
			Cnt_552++;
		}

		else if (item.getCode().equals("553"))
		{
			Cnt_553++;
		}

		else if (item.getCode().equals("554"))
		{
			Cnt_554++;
		}

		else if (item.getCode().equals("600"))
		{
			Cnt_600++;
		}

		else if (item.getCode().equals("601"))
		{
			Cnt_601++;
		}
		else if (item.getCode().equals("602"))
		{
			Cnt_602++;
		}
		else if (item.getCode().equals("610"))
		{
			Cnt_610++;
		}
		else if (item.getCode().equals("700"))
		{
			Cnt_700++;
		}
		else if (item.getCode().equals("701"))
		{
			Cnt_701++;
		}
		else if (item.getCode().equals("702"))
		{
			Cnt_702++;
		}
		else if (item.getCode().equals("703"))
		{
			Cnt_703++;
		}
		else if (item.getCode().equals("704"))
		{
			Cnt_704++;
		}

		else if (item.getCode().equals("800"))
		{
			Cnt_800++;
		}
		else if (item.getCode().equals("999"))
		{
			Cnt_999++;
		}
		else
		{
			Cnt_888++;
		}
	}

	/**
	 * Raises only the send count; results for these items are added separately through
	 * updateSuccessCnt.
	 */
	public synchronized void updateUMSResult() {
		m_iSendCount++;
	}

	public synchronized void updateUMSResult(int cnt) {
		m_iSendCount+=cnt;
	}

	/**
	 * Adds to Cnt_250 alone, leaving m_iSendCount and the per-thread counters untouched.
	 */
	public synchronized void updateSuccessCnt() {
		Cnt_250++;
	}

	public synchronized void updateSuccessCnt(int cnt) {
		Cnt_250+=cnt;
	}

	public synchronized void updateFaxResult(FaxItem item, boolean _bFirstTry){
		// Fax results use the same undo-then-count scheme, but the code to undo on a retry comes
		// from item.getPrevCode().
		if(_bFirstTry)
		{
			m_iSendCount++;
		}
		else
		{
			//재발송시 기존 카운트를 삭감한다.
			if (item.getPrevCode().equals("250"))
			{
				Cnt_250--;
			}
			else if (item.getPrevCode().equals("421"))
			{
				Cnt_421--;
			}
			else if (item.getPrevCode().equals("450"))
			{
				Cnt_450--;
			}
			else if (item.getPrevCode().equals("451"))
			{
				Cnt_451--;
			}
			else if (item.getPrevCode().equals("452"))
			{
				Cnt_452--;
			}
			else if (item.getPrevCode().equals("550"))
			{
				Cnt_550--;
			}
			else if (item.getPrevCode().equals("552"))
			{
				Cnt_552--;
			}
			else if (item.getPrevCode().equals("553"))
			{
				Cnt_553--;
			}
			else if (item.getPrevCode().equals("554"))
			{
				Cnt_554--;
			}
			else if (item.getPrevCode().equals("600"))
			{
				Cnt_600--;
			}
			else if (item.getPrevCode().equals("601"))
			{
				Cnt_601--;
			}
			else if (item.getPrevCode().equals("602"))
			{
				Cnt_602--;
			}
			else if (item.getPrevCode().equals("610"))
			{
				Cnt_610--;
			}
			else if (item.getPrevCode().equals("700"))
			{
				Cnt_700--;
			}
			else if (item.getPrevCode().equals("701"))
			{
				Cnt_701--;
			}
			else if (item.getPrevCode().equals("702"))
			{
				Cnt_702--;
			}
			else if (item.getPrevCode().equals("703"))
			{
				Cnt_703--;
			}
			else if (item.getPrevCode().equals("704"))
			{
				Cnt_704--;
			}
			else if (item.getPrevCode().equals("800"))
			{
				Cnt_800--;
			}
			else if (item.getPrevCode().equals("999"))
			{
				Cnt_999--;
			}
			else
			{
				Cnt_888--;
			}
		}

		// 회사기준 error 집계
		if (Config.use50StyleNVSendResultDetail()) {
			for (int iErrorIndex = 0; iErrorIndex < m_asErrorCodeName.length; iErrorIndex++) {
				if (item.getCode().equals(m_asErrorCodeName[iErrorIndex]))
					m_iTotalCountOfOneErrorCode[iErrorIndex]++;
			}
		}

		if (item.getCode().equals("250"))
		{
			Cnt_250++;
		}

		else if (item.getCode().equals("421"))
		{
			Cnt_421++;
		}


		else if (item.getCode().equals("450"))
		{
			Cnt_450++;
		}

		else if (item.getCode().equals("451"))
		{
			Cnt_451++;
		}

		else if (item.getCode().equals("452"))
		{
			Cnt_452++;
		}

		else if (item.getCode().equals("550"))
		{
			Cnt_550++;
		}

		else if (item.getCode().equals("552"))
		{
			Cnt_552++;
		}

		else if (item.getCode().equals("553"))
		{
			Cnt_553++;
		}

		else if (item.getCode().equals("554"))
		{
			Cnt_554++;
		}

		else if (item.getCode().equals("600"))
		{
			Cnt_600++;
		}

		else if (item.getCode().equals("601"))
		{
			Cnt_601++;
		}
		else if (item.getCode().equals("602"))
		{
			Cnt_602++;
		}
		else if (item.getCode().equals("610"))
		{
			Cnt_610++;
		}
		else if (item.getCode().equals("700"))
		{
			Cnt_700++;
		}
		else if (item.getCode().equals("701"))
		{
			Cnt_701++;
		}
		else if (item.getCode().equals("702"))
		{
			Cnt_702++;
		}
		else if (item.getCode().equals("703"))
		{
			Cnt_703++;
		}
		else if (item.getCode().equals("704"))
		{
			Cnt_704++;
		}

		else if (item.getCode().equals("800"))
		{
			Cnt_800++;
		}
		else if (item.getCode().equals("999"))
		{
			Cnt_999++;
		}
		else
		{
			Cnt_888++;
		}
	}
	public synchronized void updateAlimtalkResult(TalkData item, boolean _bFirstTry) {
		// First attempts raise m_iSendCount; on a retry the branch below decrements the counter
		// matching item.getCode() before the increment further down.
		if(_bFirstTry)
		{
			m_iSendCount++;
		}
		else
		{
			//재발송시 기존 카운트를 삭감한다.
			if (item.getCode().equals("250"))
			{
				Cnt_250--;
			}
			else if (item.getCode().equals("421"))
			{
				Cnt_421--;
			}
			else if (item.getCode().equals("450"))
			{
				Cnt_450--;
			}
			else if (item.getCode().equals("451"))
			{
				Cnt_451--;
			}
			else if (item.getCode().equals("452"))
			{
				Cnt_452--;
			}
			else if (item.getCode().equals("550"))
			{
				Cnt_550--;
			}
			else if (item.getCode().equals("552"))
			{
				Cnt_552--;
			}
			else if (item.getCode().equals("553"))
			{
				Cnt_553--;
			}
			else if (item.getCode().equals("554"))
			{
				Cnt_554--;
			}
			else if (item.getCode().equals("600"))
			{
				Cnt_600--;
			}
			else if (item.getCode().equals("601"))
			{
				Cnt_601--;
			}
			else if (item.getCode().equals("602"))
			{
				Cnt_602--;
			}
			else if (item.getCode().equals("610"))
			{
				Cnt_610--;
			}
			else if (item.getCode().equals("700"))
			{
				Cnt_700--;
			}
			else if (item.getCode().equals("701"))
			{
				Cnt_701--;
			}
			else if (item.getCode().equals("702"))
			{
				Cnt_702--;
			}
			else if (item.getCode().equals("703"))
			{
				Cnt_703--;
			}
			else if (item.getCode().equals("704"))
			{
				Cnt_704--;
			}
			else if (item.getCode().equals("800"))
			{
				Cnt_800--;
			}
			else if (item.getCode().equals("999"))
			{
				Cnt_999--;
			}
			else
			{
				Cnt_888--;
			}
		}

		// 회사기준 error 집계
		if (Config.use50StyleNVSendResultDetail()) {
			for (int iErrorIndex = 0; iErrorIndex < m_asErrorCodeName.length; iErrorIndex++) {
				if (item.getCode().equals(m_asErrorCodeName[iErrorIndex]))
					m_iTotalCountOfOneErrorCode[iErrorIndex]++;
			}
		}

		if (item.getCode().equals("250"))
		{
			Cnt_250++;
		}

		else if (item.getCode().equals("421"))
		{
			Cnt_421++;
		}


		else if (item.getCode().equals("450"))
		{
			Cnt_450++;
		}

		else if (item.getCode().equals("451"))
		{
			Cnt_451++;
		}

		else if (item.getCode().equals("452"))
		{
			Cnt_452++;
		}

		else if (item.getCode().equals("550"))
		{
			Cnt_550++;
		}

		else if (item.getCode().equals("552"))
		{
			Cnt_552++;
		}

		else if (item.getCode().equals("553"))
		{
			Cnt_553++;
		}

		else if (item.getCode().equals("554"))
		{
			Cnt_554++;
		}

		else if (item.getCode().equals("600"))
		{
			Cnt_600++;
		}

		else if (item.getCode().equals("601"))
		{
			Cnt_601++;
		}
		else if (item.getCode().equals("602"))
		{
			Cnt_602++;
		}
		else if (item.getCode().equals("610"))
		{
			Cnt_610++;
		}
		else if (item.getCode().equals("700"))
		{
			Cnt_700++;
		}
		else if (item.getCode().equals("701"))
		{
			Cnt_701++;
		}
		else if (item.getCode().equals("702"))
		{
			Cnt_702++;
		}
		else if (item.getCode().equals("703"))
		{
			Cnt_703++;
		}
		else if (item.getCode().equals("704"))
		{
			Cnt_704++;
		}

		else if (item.getCode().equals("800"))
		{
			Cnt_800++;
		}
		else if (item.getCode().equals("999"))
		{
			Cnt_999++;
		}
		else
		{
			Cnt_888++;
		}
	}

	/**
	 * 도메인 그룹의 발송 결과를 전체, 핸들러 스레드별, 도메인별로 집계한다.
	 *
	 * @param iHandlerIndex 핸들러 스레드 인덱스
	 * @param group 발송된 도메인 그룹
	 * @throws Exception
	 */
	public synchronized void AddResult(int iHandlerIndex, DomainGroup group)  throws Exception
	{
		// Every item in the group is counted, so the thread's and job's send counts rise by the
		// group size whatever the result codes are.
		int size = group.getVecItems().size();
		DomainGroupItem item = null;
		DomainSendCodeDTO dto = null;
		// The domain's counter object is looked up or created and put back each time, so the map
		// always holds an entry for every domain seen.
		Object obj = m_hmSendCodesDomains.get(group.getDomainName());
		if (obj == null)
		{
			dto = new DomainSendCodeDTO(group.getDomainName());
		}
		else
		{
			dto = (DomainSendCodeDTO) obj;
		}
		m_hmSendCodesDomains.put(group.getDomainName(), dto);
		m_iSendCounts[iHandlerIndex] += size;
		m_iSendCount += size;

		dto.Cnt_Total += size;
		// 회사기준 error 집계
		for (int i = 0; i < size; i++) {
			item = (DomainGroupItem) group.getVecItems().elementAt(i);
			// The flag is checked for each item; when on, the matching code is added both to the
			// job tally and to this thread's column.
			if (Config.use50StyleNVSendResultDetail()) {
				try {
					for (int iErrorIndex = 0; iErrorIndex < m_asErrorCodeName.length; iErrorIndex++) {
						if (item.getSendCode().equals(m_asErrorCodeName[iErrorIndex])) {
							m_iTotalCountOfOneErrorCode[iErrorIndex]++;
							m_iErrorCodeCountOfHandlerThread[iErrorIndex][iHandlerIndex]++;
						}
					}
				} catch (Exception e) {
					logger.error("[MonitorInfo] not found error code :" + item.getSendCode());
				}
			}
		}

		// Code counters are updated under m_lock as well as the instance monitor; for example a
		// group of three items with codes 250, 250 and 550 on thread 1 adds 2 to Cnts_250[1], 1 to
		// Cnts_550[1] and 3 to the domain total.
		synchronized(m_lock)
		{
			String Code = null;
			for (int i = 0; i < size; i++)
			{
				item = (DomainGroupItem) group.getVecItems().elementAt(i);
				Code = item.getSendCode();
				// A null send code throws NullPointerException here, after the send counts and
				// domain total above have already been raised.
				if (Code.equals("250"))
				{
					Cnts_250[iHandlerIndex]++;
					Cnt_250++;

					dto.Cnt_250++;
				}

				else if (Code.equals("421"))
				{
					Cnts_421[iHandlerIndex]++;
					Cnt_421++;

					dto.Cnt_421++;
				}

				else if (Code.equals("450"))
				{
					Cnts_450[iHandlerIndex]++;
					Cnt_450++;

					dto.Cnt_450++;
				}

				else if (Code.equals("451"))
				{
					Cnts_451[iHandlerIndex]++;
					Cnt_451++;

					dto.Cnt_451++;
				}

				else if (Code.equals("452"))
				{
					Cnts_452[iHandlerIndex]++;
					Cnt_452++;

					dto.Cnt_452++;
				}

				else if (Code.equals("550"))
				{
					Cnts_550[iHandlerIndex]++;
					Cnt_550++;

					dto.Cnt_550++;
				}

				else if (Code.equals("552"))
				{
					Cnts_552[iHandlerIndex]++;
					Cnt_552++;

					dto.Cnt_552++;
				}

				else if (Code.equals("553"))
				{
					Cnts_553[iHandlerIndex]++;
					Cnt_553++;

					dto.Cnt_553++;
				}

				else if (Code.equals("554"))
				{
					Cnts_554[iHandlerIndex]++;
					Cnt_554++;

					dto.Cnt_554++;
				}

				else if (Code.equals("600"))
				{
					Cnts_600[iHandlerIndex]++;
					Cnt_600++;

					dto.Cnt_600++;
				}

				else if (Code.equals("601"))
				{
					Cnts_601[iHandlerIndex]++;
					Cnt_601++;

					dto.Cnt_601++;
				}
				else if (Code.equals("602"))
				{
					Cnts_602[iHandlerIndex]++;
					Cnt_602++;

					dto.Cnt_602++;
				}
				else if (Code.equals("610"))
				{
					Cnts_610[iHandlerIndex]++;
					Cnt_610++;

					dto.Cnt_610++;
				}
				else if (Code.equals("700"))
				{
					Cnts_700[iHandlerIndex]++;
					Cnt_700++;

					dto.Cnt_700++;
				}
				else if (Code.equals("701"))
				{
					Cnts_701[iHandlerIndex]++;
					Cnt_701++;

					dto.Cnt_701++;
				}
				else if (Code.equals("702"))
				{
					Cnts_702[iHandlerIndex]++;
					Cnt_702++;

					dto.Cnt_702++;
				}
				else if (Code.equals("703"))
				{
					Cnts_703[iHandlerIndex]++;
					Cnt_703++;

					dto.Cnt_703++;
				}
				else if (Code.equals("704"))
				{
					Cnts_704[iHandlerIndex]++;
					Cnt_704++;

					dto.Cnt_704++;
				}

				else if (Code.equals("800"))
				{
					Cnts_800[iHandlerIndex]++;
					Cnt_800++;

					dto.Cnt_800++;
				}
				else if (Code.equals("999"))
				{
					Cnts_999[iHandlerIndex]++;
					Cnt_999++;

					dto.Cnt_999++;
				}
				else
				{
					Cnts_888[iHandlerIndex]++;
					Cnt_888++;

					dto.Cnt_888++;
				}
			}
		}
	}

	/**
	 * 255자가 넘을 경우 255바이트로 잘라서 저장한다.
	 */
	public void setErrorMsg (String _errorMsg)
	{
		//개행문자, 리턴문자를 다른 문자로 치환한다.
		_errorMsg = StringUtil.replace(_errorMsg, "\r", "");
		// Carriage returns are removed and each line feed becomes two spaces, so "a\r\nb" is
		// stored as "a  b".
		_errorMsg = StringUtil.replace(_errorMsg, "\n", "  ");

		// The check is on characters but the cut is on bytes of the platform default charset: a
		// message over 255 characters keeps its first 255 bytes, which can split a multi-byte
		// character, while one of 255 characters or fewer is kept whole.
		if (_errorMsg.length() > 255) {
			byte [] bTmp = _errorMsg.getBytes();
			byte [] bDest = new byte[255];
			System.arraycopy(bTmp, 0, bDest, 0, 255);
			_errorMsg = new String(bDest);
		}
		m_sErrorMsg = _errorMsg;
		// The message is logged, at error level, only when tracing is on.
		if(Config.isTrace()) logger.error("[MonitorInfo] " + _errorMsg);
	}

	/**
	 * Counts one recovered result: unlike AddResult it takes a single domain and code, raising
	 * send counts by one and the matching code counter for the thread, the job and the domain.
	 */
	public synchronized void AddResultRecover(int iHandlerIndex, String _domain, String Code)
	{
		DomainSendCodeDTO dto = null;
		Object obj = m_hmSendCodesDomains.get(_domain);
		if (obj == null)
		{
			dto = new DomainSendCodeDTO(_domain);
		}
		else
		{
			dto = (DomainSendCodeDTO) obj;
		}
		m_hmSendCodesDomains.put(_domain, dto);

		// 회사기준 error 집계
		if (Config.use50StyleNVSendResultDetail()) {
			// Exceptions in the tally are logged and do not stop the counting below.
			try {
				for (int iErrorIndex = 0; iErrorIndex < m_asErrorCodeName.length; iErrorIndex++) {
					if (Code.equals(m_asErrorCodeName[iErrorIndex])) {
						m_iTotalCountOfOneErrorCode[iErrorIndex]++;
						m_iErrorCodeCountOfHandlerThread[iErrorIndex][iHandlerIndex]++;
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		m_iSendCounts[iHandlerIndex]++;
		m_iSendCount++;

		dto.Cnt_Total++;

		synchronized(m_lock)
		{
			if (Code.equals("250"))
			{
				Cnts_250[iHandlerIndex]++;
				Cnt_250++;

				dto.Cnt_250++;
			}
			else if (Code.equals("421"))
			{
				Cnts_421[iHandlerIndex]++;
				Cnt_421++;

				dto.Cnt_421++;
			}
			else if (Code.equals("450"))
			{
				Cnts_450[iHandlerIndex]++;
				Cnt_450++;

				dto.Cnt_450++;
			}
			else if (Code.equals("451"))
			{
				Cnts_451[iHandlerIndex]++;
				Cnt_451++;

				dto.Cnt_451++;
			}
			else if (Code.equals("452"))
			{
				Cnts_452[iHandlerIndex]++;
				Cnt_452++;

				dto.Cnt_452++;
			}
			else if (Code.equals("550"))
			{
				Cnts_550[iHandlerIndex]++;
				Cnt_550++;

				dto.Cnt_550++;
			}
			else if (Code.equals("552"))
			{
				Cnts_552[iHandlerIndex]++;
				Cnt_552++;

				dto.Cnt_552++;
			}
			else if (Code.equals("553"))
			{
				Cnts_553[iHandlerIndex]++;
				Cnt_553++;

				dto.Cnt_553++;
			}
			else if (Code.equals("554"))
			{
				Cnts_554[iHandlerIndex]++;
				Cnt_554++;

				dto.Cnt_554++;
			}
			else if (Code.equals("600"))
			{
				Cnts_600[iHandlerIndex]++;
				Cnt_600++;

				dto.Cnt_600++;
			}
			else if (Code.equals("601"))
			{
				Cnts_601[iHandlerIndex]++;
				Cnt_601++;

				dto.Cnt_601++;
			}
			else if (Code.equals("602"))
			{
				Cnts_602[iHandlerIndex]++;
				Cnt_602++;

				dto.Cnt_602++;
			}
			else if (Code.equals("610"))
			{
				Cnts_610[iHandlerIndex]++;
				Cnt_610++;

				dto.Cnt_610++;
			}
			else if (Code.equals("700"))
			{
				Cnts_700[iHandlerIndex]++;
				Cnt_700++;

				dto.Cnt_700++;
			}
			else if (Code.equals("701"))
			{
				Cnts_701[iHandlerIndex]++;
				Cnt_701++;

				dto.Cnt_701++;
			}
			else if (Code.equals("702"))
			{
				Cnts_702[iHandlerIndex]++;
				Cnt_702++;

				dto.Cnt_702++;
			}
			else if (Code.equals("703"))
			{
				Cnts_703[iHandlerIndex]++;
				Cnt_703++;

				dto.Cnt_703++;
			}
			else if (Code.equals("704"))
			{
				Cnts_704[iHandlerIndex]++;
				Cnt_704++;

				dto.Cnt_704++;
			}
			else if (Code.equals("800"))
			{
				Cnts_800[iHandlerIndex]++;
				Cnt_800++;

				dto.Cnt_800++;
			}
			else if (Code.equals("999"))
			{
				Cnts_999[iHandlerIndex]++;
				Cnt_999++;

				dto.Cnt_999++;
			}
			else
			{
				Cnts_888[iHandlerIndex]++;
				Cnt_888++;

				dto.Cnt_888++;
			}
		}

	}

	/**
	 * PUSH
	 * @param iHandlerIndex 핸들러 스레드 인덱스
	 * @param _domain 도메인
	 * @param Code 결과 코드
	 */
	public synchronized void AddPushResultRecover(int iHandlerIndex, String _domain, String Code) {
		// Push results count only codes 250, 550, 700 to 704, 800 and 999 under their own
		// counters; any other code, 554 included, is counted in Cnt_888.
		PushSendCodeDTO dto = null;
		Object obj = m_hmPushSendCodesDomains.get(_domain);

		if (obj == null)
			dto = new PushSendCodeDTO(_domain);
		else
			dto = (PushSendCodeDTO) obj;

		m_hmPushSendCodesDomains.put(_domain, dto);

		// 회사기준 error 집계
		if (Config.use50StyleNVSendResultDetail()) {
			try {
				for (int iErrorIndex = 0; iErrorIndex < m_asErrorCodeName.length; iErrorIndex++) {
					if (Code.equals(m_asErrorCodeName[iErrorIndex])) {
						m_iTotalCountOfOneErrorCode[iErrorIndex]++;
						m_iErrorCodeCountOfHandlerThread[iErrorIndex][iHandlerIndex]++;
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		// Send counts rise by one per call whatever the code, matching the domain total below.
		m_iSendCounts[iHandlerIndex]++;
		m_iSendCount++;

		dto.Cnt_Total++;			//도메인별 전체 카운트

		synchronized(m_lock)
		{
			if (Code.equals("250"))
			{
				Cnts_250[iHandlerIndex]++;
				Cnt_250++;

				dto.Cnt_250++;
			}
			else if (Code.equals("550"))
			{
				Cnts_550[iHandlerIndex]++;
				Cnt_550++;

				dto.Cnt_550++;
			}
			else if (Code.equals("700"))
			{
				Cnts_700[iHandlerIndex]++;
				Cnt_700++;

				dto.Cnt_700++;
			}
			else if (Code.equals("701"))
			{
				Cnts_701[iHandlerIndex]++;
				Cnt_701++;

				dto.Cnt_701++;
			}
			else if (Code.equals("702"))
			{
				Cnts_702[iHandlerIndex]++;
				Cnt_702++;

				dto.Cnt_702++;
			}
			else if (Code.equals("703"))
			{
				Cnts_703[iHandlerIndex]++;
				Cnt_703++;

				dto.Cnt_703++;
			}
			else if (Code.equals("704"))
			{
				Cnts_704[iHandlerIndex]++;
				Cnt_704++;

				dto.Cnt_704++;
			}
			else if (Code.equals("800"))
			{
				Cnts_800[iHandlerIndex]++;
				Cnt_800++;

				dto.Cnt_800++;
			}
			else if (Code.equals("999"))
			{
				Cnts_999[iHandlerIndex]++;
				Cnt_999++;

				dto.Cnt_999++;
			}
			else
			{
				Cnts_888[iHandlerIndex]++;
				Cnt_888++;

				dto.Cnt_888++;
			}
		}
	}

	/**
	 * Replaces one thread's making count and recomputes the job count as the sum over threads; for
	 * example threads at 100 and 250 with thread 0 set to 120 give 370, overriding any value set
	 * by the other overloads.
	 */
	public synchronized void setMakingCount(int iHandlerThreadIndex, int count)
	{
		synchronized(m_lock)
		{
			m_iMakingCounts[iHandlerThreadIndex] = count;
			m_iMakingCount = 0;
			for(int i = 0 ; i < m_iMessaging_Thread_Num; i++)
			{
				m_iMakingCount += m_iMakingCounts[i];
			}
		}
	}

	/**
	 * Sets the job count directly under m_lock only; a later per-thread call replaces it with the
	 * per-thread sum.
	 */
	public void setMakingCount(int count)
	{
		synchronized(m_lock)
		{
			m_iMakingCount = count;
		}
	}

	/**
	 * Adds one to the job making count without touching any per-thread count.
	 */
	public synchronized void setMakingCount()
	{
		m_iMakingCount++;
	}

	public synchronized int getMakingCount()
	{
		return m_iMakingCount;
	}

	public synchronized int getMakingCount(int iHandlerThreadIndex)
	{
		return m_iMakingCounts[iHandlerThreadIndex];
	}

	/**
	 * Builds a multi-line report of the job-wide counters grouped by step, each line giving the
	 * code, its count and a description; per-thread and per-domain counts are not included.
	 */
	public String toString()
	{
		StringBuffer rtn = new StringBuffer();

		rtn.append(" * DNS QUERY STEP\r\n");

		rtn.append(" - 600: "+Sprintf.format(Cnt_600, -8)+"// DNS Query Failure\r\n");
		rtn.append("--------------------------------------------------\r\n");

		rtn.append(" * SMTP CONNECTION STEP\r\n");

		rtn.append(" - 601: "+Sprintf.format(Cnt_601, -8)+"// NoRouteToHost: 연결 시간 초과\r\n");
		rtn.append(" - 602: "+Sprintf.format(Cnt_602, -8)+"// Connection Failure\r\n");
		rtn.append(" - 610: "+Sprintf.format(Cnt_610, -8)+"// Unknown Host\r\n");
		rtn.append("--------------------------------------------------\r\n");

		rtn.append(" * SMTP PROTOCOL PROCESS STEP\r\n");

		rtn.append(" - 250: "+Sprintf.format(Cnt_250, -8)+"// Requested mail action okay, completed\r\n");
		rtn.append(" - 421: "+Sprintf.format(Cnt_421, -8)+"// <domain> Service not available, closing transmission channel\r\n");
		rtn.append(" - 450: "+Sprintf.format(Cnt_450, -8)+"// mailbox unavailable[e.g., mailbox busy]\r\n");
		rtn.append(" - 451: "+Sprintf.format(Cnt_451, -8)+"// Requested action aborted: error in processing\r\n");
		rtn.append(" - 452: "+Sprintf.format(Cnt_452, -8)+"// insufficient system storage\r\n");
		rtn.append(" - 550: "+Sprintf.format(Cnt_550, -8)+"// mailbox unavailable[e.g., mailbox not found, no access]\r\n");
		rtn.append(" - 552: "+Sprintf.format(Cnt_552, -8)+"// exceeded storage allocation\r\n");
		rtn.append(" - 553: "+Sprintf.format(Cnt_553, -8)+"// mailbox name not allowed[e.g., mailbox syntax incorrect]\r\n");
		rtn.append(" - 554: "+Sprintf.format(Cnt_554, -8)+"// Transaction failed\r\n");
		rtn.append("--------------------------------------------------\r\n");

		rtn.append(" * ETC\r\n");

		rtn.append(" - 700: "+Sprintf.format(Cnt_700, -8)+"// The end of the stream: 통신 중 접속이 끊어짐\r\n");
		rtn.append(" - 701: "+Sprintf.format(Cnt_701, -8)+"// IOException\r\n");
		rtn.append(" - 702: "+Sprintf.format(Cnt_702, -8)+"// 응답 코드의 길이가 3 미만\r\n");
		rtn.append(" - 703: "+Sprintf.format(Cnt_703, -8)+"// 명령어 전송 또는 응답 코드를 기다리는 중 IOException\r\n");
		rtn.append(" - 704: "+Sprintf.format(Cnt_704, -8)+"// SMTP Time Out, Interrupted Exception\r\n");

		rtn.append(" - 800: "+Sprintf.format(Cnt_800, -8)+"// Invalid Address\r\n");
		rtn.append(" - 999: "+Sprintf.format(Cnt_999, -8)+"// Receive Rejected Address\r\n");
		rtn.append(" - 888: "+Sprintf.format(Cnt_888, -8)+"// Etc");

		return rtn.toString();
	}

	/**
	 * Push version of the report, listing only the codes relevant to push results; codes such as
	 * 999 are left out even when counted.
	 */
	public String toStringForPush()
	{
		StringBuffer rtn = new StringBuffer();

		rtn.append(" * PUSH RESULT\r\n");

		rtn.append(" - 250: "+Sprintf.format(Cnt_250, -8)+"// Requested PUSH action okay, completed\r\n");

		rtn.append("--------------------------------------------------\r\n");

		rtn.append(" * ETC\r\n");

		rtn.append(" - 550: "+Sprintf.format(Cnt_550, -8)+"// Unknown user. 앱 미설치\r\n");
		rtn.append(" - 554: "+Sprintf.format(Cnt_554, -8)+"// Send fail. 전송실패\r\n");

		rtn.append(" - 700: "+Sprintf.format(Cnt_700, -8)+"// The end of the stream: 통신 중 접속이 끊어짐\r\n");
		rtn.append(" - 701: "+Sprintf.format(Cnt_701, -8)+"// IOException\r\n");
		rtn.append(" - 702: "+Sprintf.format(Cnt_702, -8)+"// 응답 코드의 길이가 3 미만\r\n");
		rtn.append(" - 703: "+Sprintf.format(Cnt_703, -8)+"// 명령어 전송 또는 응답 코드를 기다리는 중 IOException\r\n");

		rtn.append(" - 704: "+Sprintf.format(Cnt_704, -8)+"// Time Out, Interrupted Exception\r\n");

		rtn.append(" - 800: "+Sprintf.format(Cnt_800, -8)+"// Invalid Address\r\n");
		rtn.append(" - 888: "+Sprintf.format(Cnt_888, -8)+"// Etc");

		return rtn.toString();
	}

	public String toKeyString()
	{
		return null;
	}

	/**
	 * Reports the larger of the expected and made totals, so the total never falls below what has
	 * already been made.
	 */
	public int getTotalCount()
	{
		return m_iTotalCount > m_iMakingCount ? m_iTotalCount : m_iMakingCount;
	}

	public int getSendCount()
	{
		return m_iSendCount;
	}

	/**
	 * Per-thread version; m_iTotalCounts is filled only from recovery, so for a fresh job this
	 * equals the thread's making count.
	 */
	public int getTotalCount(int iIndex)
	{
		return m_iTotalCounts[iIndex] > m_iMakingCounts[iIndex]
			? m_iTotalCounts[iIndex] : m_iMakingCounts[iIndex];
	}

	public int getSendCount(int iIndex)
	{
		return m_iSendCounts[iIndex];
	}

	/**
	 * Twelve-slot summary for one thread: slots 0 to 3 are total, made, retry limit and sent, slot
	 * 4 successes, and slots 5 to 11 group failure codes, e.g. Cnts_550 = 3 and Cnts_553 = 1 give
	 * slot 5 = 4.
	 */
	public int[] getCountInfo(int iIndex)
	{
		int[] c = new int[12];

		c[0] = m_iTotalCounts[iIndex] > m_iMakingCounts[iIndex] ? m_iTotalCounts[iIndex] : m_iMakingCounts[iIndex]; // 총건수
		c[1] = m_iMakingCounts[iIndex]; // 총 만들어진 건수
		c[2] = m_iMaxRetry; // 재발송횟수
		c[3] = m_iSendCounts[iIndex]; // 총 재발송 시도기록된 건수
		c[4] = Cnts_250[iIndex]; // 총 보내진 건수
		c[5] = Cnts_550[iIndex] + Cnts_553[iIndex];
		c[6] = Cnts_610[iIndex];
		c[7] = Cnts_602[iIndex]+ Cnts_700[iIndex]+ Cnts_701[iIndex]+ Cnts_702[iIndex]+ Cnts_703[iIndex]+ Cnts_704[iIndex];
		c[8] = Cnts_601[iIndex];
		c[9] = Cnts_600[iIndex];
		c[10] = Cnts_421[iIndex]+ Cnts_450[iIndex]+ Cnts_451[iIndex]+ Cnts_452[iIndex]+ Cnts_552[iIndex]+ Cnts_554[iIndex]+ Cnts_888[iIndex]+ Cnts_999[iIndex];
		c[11] = Cnts_800[iIndex];

		return c;
	}
	/**
	 * Job-wide version with the same slot layout, built from the job counters so it includes SMS,
	 * fax and alimtalk results as well.
	 */
	public int[] getCountInfo()
	{
		int[] c = new int[12];
		c[0] = m_iTotalCount > m_iMakingCount ? m_iTotalCount : m_iMakingCount; // 총건수
		c[1] = m_iMakingCount; // 총 만들어진 건수
		c[2] = m_iMaxRetry; // 재발송횟수
		c[3] = m_iSendCount; // 총 재발송 시도기록된 건수
		c[4] = Cnt_250; // 총 보내진 건수
		c[5] = Cnt_550 + Cnt_553; // Hard Bounce 550, 553
		c[6] = Cnt_610;
		c[7] = Cnt_602+ Cnt_700+ Cnt_701+ Cnt_702+ Cnt_703+ Cnt_704;
		c[8] = Cnt_601;
		c[9] = Cnt_600;
		c[10] = Cnt_421+ Cnt_450+ Cnt_451+ Cnt_452+ Cnt_552+ Cnt_554+ Cnt_888+ Cnt_999;
		c[11] = Cnt_800;

		return c;
	}
	/**
	 * Maps each configured error-code name to its job tally; it relies on initNVSENDErr having
	 * run, since the name array is null when Config.use50StyleNVSendResultDetail() is off.
	 */
	public MtsService50 getCountInfo50()
	{
		MtsService50 mtsServiceInfo = new MtsService50();
		for (int iIndex = 0; iIndex < m_asErrorCodeName.length; iIndex++) {
			mtsServiceInfo.put(this.m_asErrorCodeName[iIndex], m_iTotalCountOfOneErrorCode[iIndex]);
		}

		return mtsServiceInfo;
	}

	/**
	 * 복구 파일에 기록할 핸들러 스레드별 결과 건수
	 * @param iIndex 핸들러 스레드 인덱스
	 * @return int[]
	 */
	public int[] getCountRecInfo(int iIndex)
	{
		// Twenty-four-slot record written to the recovery file; the slot order must stay in step
		// with the field indices in setCountRecInfo, and slot 2 here is the send count while in
		// getCountInfo it is the retry limit.
		int[] c = new int[24];

		c[0] = m_iTotalCounts[iIndex] > m_iMakingCounts[iIndex]
			? m_iTotalCounts[iIndex] : m_iMakingCounts[iIndex]; // 총건수
		c[1] = m_iMakingCounts[iIndex]; // 총 만들어진 건수
		c[2] = m_iSendCounts[iIndex]; // 총 재발송 시도기록된 건수
		c[3] = Cnts_250[iIndex]; // 총 보내진 건수 250
		c[4] = Cnts_421[iIndex];
		c[5] = Cnts_450[iIndex];
		c[6] = Cnts_451[iIndex];
		c[7] = Cnts_452[iIndex];
		c[8] = Cnts_550[iIndex];
		c[9] = Cnts_552[iIndex];
		c[10] = Cnts_553[iIndex];
		c[11] = Cnts_554[iIndex];
		c[12] = Cnts_600[iIndex];
		c[13] = Cnts_601[iIndex];
		c[14] = Cnts_602[iIndex];
		c[15] = Cnts_610[iIndex];
		c[16] = Cnts_700[iIndex];
		c[17] = Cnts_701[iIndex];
		c[18] = Cnts_702[iIndex];
		c[19] = Cnts_703[iIndex];
		c[20] = Cnts_704[iIndex];
		c[21] = Cnts_800[iIndex];
		c[22] = Cnts_888[iIndex];
		c[23] = Cnts_999[iIndex];

		return c;
	}

	/**
	 * 복구 파일에서 읽은 결과 건수 문자열로 핸들러 스레드별 건수를 복원
	 * @param iIndex 핸들러 스레드 인덱스
	 * @param counts 쉼표로 구분된 결과 건수
	 */
	public void setCountRecInfo(int iIndex, String counts)
	{
		// Fields are taken by position: 0 total, 1 made, 2 sent, then 3 to 23 the code counters in
		// getCountRecInfo order; fields past 23 are ignored and missing ones stay zero.
		logger.info(counts);
		// StringTokenizer skips empty tokens, so "5,,7" yields two fields and shifts every later
		// value one slot earlier; a non-numeric field throws NumberFormatException.
		StringTokenizer st = new StringTokenizer(counts, ",");
		String tmp = null;
		int iLoopIndex = 0;
		while (st.hasMoreTokens())
		{
			tmp = st.nextToken();
			if(iLoopIndex == 0)
			{
				m_iTotalCounts[iIndex] = Integer.parseInt(tmp);
			}
			else if (iLoopIndex == 1)
			{
				m_iMakingCounts[iIndex] = Integer.parseInt(tmp);
				// Each recovered value is also added to the job totals, so restoring several
				// threads sums them, e.g. 850 successes on thread 0 and 900 on thread 1 give
				// Cnt_250 = 1750; field 0 is not added to m_iTotalCount.
				m_iMakingCount += m_iMakingCounts[iIndex];
			}
			else if (iLoopIndex == 2)
			{
				m_iSendCounts[iIndex] = Integer.parseInt(tmp);
				m_iSendCount += m_iSendCounts[iIndex];
			}
			else if(iLoopIndex == 3)
			{
				Cnts_250[iIndex] = Integer.parseInt(tmp);
				Cnt_250 += Cnts_250[iIndex];
			}
			else if(iLoopIndex == 4)
			{
				Cnts_421[iIndex] = Integer.parseInt(tmp);
				Cnt_421 += Cnts_421[iIndex];
			}
			else if(iLoopIndex == 5)
			{
				Cnts_450[iIndex] = Integer.parseInt(tmp);
				Cnt_450 += Cnts_450[iIndex];
			}
			else if(iLoopIndex == 6)
			{
				Cnts_451[iIndex] = Integer.parseInt(tmp);
				Cnt_451 += Cnts_451[iIndex];
			}
			else if(iLoopIndex == 7)
			{
				Cnts_452[iIndex] = Integer.parseInt(tmp);
				Cnt_452 += Cnts_452[iIndex];
			}
			else if(iLoopIndex == 8)
			{
				Cnts_550[iIndex] = Integer.parseInt(tmp);
				Cnt_550 += Cnts_550[iIndex];
			}
			else if(iLoopIndex == 9)
			{
				Cnts_552[iIndex] = Integer.parseInt(tmp);
				Cnt_552 += Cnts_552[iIndex];
			}
			else if(iLoopIndex == 10)
			{
				Cnts_553[iIndex] = Integer.parseInt(tmp);
				Cnt_553 += Cnts_553[iIndex];
			}
			else if(iLoopIndex == 11)
			{
				Cnts_554[iIndex] = Integer.parseInt(tmp);
				Cnt_554 += Cnts_554[iIndex];
			}
			else if(iLoopIndex == 12)
			{
				Cnts_600[iIndex] = Integer.parseInt(tmp);
				Cnt_600 += Cnts_600[iIndex];
			}
			else if(iLoopIndex == 13)
			{
				Cnts_601[iIndex] = Integer.parseInt(tmp);
				Cnt_601 += Cnts_601[iIndex];
			}
			else if(iLoopIndex == 14)
			{
				Cnts_602[iIndex] = Integer.parseInt(tmp);
				Cnt_602 += Cnts_602[iIndex];
			}
			else if(iLoopIndex == 15)
			{
				Cnts_610[iIndex] = Integer.parseInt(tmp);
				Cnt_610 += Cnts_610[iIndex];
			}
			else if(iLoopIndex == 16)
			{
				Cnts_700[iIndex] = Integer.parseInt(tmp);
				Cnt_700 += Cnts_700[iIndex];
			}
			else if(iLoopIndex == 17)
			{
				Cnts_701[iIndex] = Integer.parseInt(tmp);
				Cnt_701 += Cnts_701[iIndex];
			}
			else if(iLoopIndex == 18)
			{
				Cnts_702[iIndex] = Integer.parseInt(tmp);
				Cnt_702 += Cnts_702[iIndex];
			}
			else if(iLoopIndex == 19)
			{
				Cnts_703[iIndex] = Integer.parseInt(tmp);
				Cnt_703 += Cnts_703[iIndex];
			}
			else if(iLoopIndex == 20)
			{
				Cnts_704[iIndex] = Integer.parseInt(tmp);
				Cnt_704 += Cnts_704[iIndex];
			}
			else if(iLoopIndex == 21)
			{
				Cnts_800[iIndex] = Integer.parseInt(tmp);
				Cnt_800 += Cnts_800[iIndex];
			}
			else if(iLoopIndex == 22)
			{
				Cnts_888[iIndex] = Integer.parseInt(tmp);
				Cnt_888 += Cnts_888[iIndex];
			}
			else if (iLoopIndex == 23)
			{
				Cnts_999[iIndex] = Integer.parseInt(tmp);
				Cnt_999 += Cnts_999[iIndex];
			}

			iLoopIndex++;
		}
	}

	/**
	 * Joins the values with commas and no trailing comma, e.g. {3, 0, 7} gives "3,0,7"; an empty
	 * array gives an empty string.
	 */
	public String ArrayToString (int [] _result)
	{
		StringBuffer sb = new StringBuffer();
		for (int i=0; i < _result.length; i++) {
			if (_result.length != i+1) {
				sb.append(_result[i]).append(",");
			} else {
				sb.append(_result[i]);
			}
		}
		return sb.toString();
	}

	public String getErorMsg()
	{
		return m_sErrorMsg;
	}

	/*********************************************/
	//				상태관련 메서드
	/*********************************************/

	/** 현재 캠페인의 상태값 */
	private String m_sStatus = "W";

	/**
	 * Per-thread statuses, one per handler thread, using the same letters as the job status.
	 */
	private String[] m_asStatus = null;

	/**
	 * Work continues only while the job status is "R" or "W"; any other value, including the virus
	 * statuses set below, returns false.
	 */
	public boolean isContinue()
	{
		if (m_sStatus.equals("R")
			|| m_sStatus.equals("W"))
		{
			return true;
		}

		return false;
	}

	/**
	 * Per-thread version of the same test.
	 */
	public boolean isContinue(int iIndex)
	{
		if (m_asStatus[iIndex].equals("R")
			|| m_asStatus[iIndex].equals("W"))
		{
			return true;
		}

		return false;
	}

	/**
	 * The status tests below compare the job or thread status with one letter each: "W", "S", "V",
	 * "T", "O" and "E".
	 */
	public boolean isStatusWork()
	{
		return (m_sStatus.equals("W")) ? true : false;
	}

	public boolean isStatusWork(int iIndex)
	{
		return (m_asStatus[iIndex].equals("W")) ? true : false;
	}

	public boolean isStatusSuspend(int iIndex)
	{
		return (m_asStatus[iIndex].equals("S")) ? true : false;
	}

	public boolean isStatusSuspend()
	{
		return (m_sStatus.equals("S")) ? true : false;
	}

	public boolean isStatusDivideSuspend(int iIndex)
	{
		return (m_asStatus[iIndex].equals("V")) ? true : false;
	}

	public boolean isStatusDivideSuspend()
	{
		return (m_sStatus.equals("V")) ? true : false;
	}

	public boolean isStatusStop()
	{
		return (m_sStatus.equals("T")) ? true : false;
	}

	public boolean isStatusError()
	{
		return (m_sStatus.equals("O")) ? true : false;
	}

	public boolean isStatusError(int iIndex)
	{
		return (m_asStatus[iIndex].equals("O")) ? true : false;
	}

	public boolean isStatusEnd()
	{
		return (m_sStatus.equals("E")) ? true : false;
	}

	public boolean isStatusEnd(int iIndex)
	{
		return (m_asStatus[iIndex].equals("E")) ? true : false;
	}

	public String getStatus()
	{
		return m_sStatus;
	}

	public String getStatus(int iIndex)
	{
		return m_asStatus[iIndex];
	}

	/**
	 * Every status setter calls save(), so for schedule jobs the new status is on disk at once;
	 * for other jobs the change stays in memory.
	 */
	public void setStatusReady()
	{
		m_sStatus = "R";
		save(); // 복구 파일 갱신
	}

	public void setStatusWork()
	{
		m_sStatus = "W";
		save();
	}

	public void setStatusWork(int iIndex)
	{
		m_asStatus[iIndex] = "W";
		save();
	}

	public void setStatusSuspend()
	{
		m_sStatus = "S";
		save();
	}

	/**
	 * After marking the thread, checks whether every thread is now "S" and, if so, suspends the
	 * whole job too, e.g. threads S, W, S leave the job as it is, and suspending the W thread
	 * suspends the job and saves again.
	 */
	public void setStatusSuspend(int iIndex)
	{
		m_asStatus[iIndex] = "S";
		boolean bAllSuspend = true;
		save();

		// 하나의 MonitorInfo에서 Suspend를 요청을 할 경우 상태 값을 체크하여
		// 해당 MonitorInfo Suspend 상태로 변경한다.
		for(int i = 0 ; i < m_asStatus.length; i++)
		{
			bAllSuspend = bAllSuspend && m_asStatus[i].equals("S");
		}
		if (bAllSuspend)
		{
			setStatusSuspend();
		}
	}

	public void setStatusDivideSuspend()
	{
		m_sStatus = "V";
		save();
	}

	/**
	 * Same rule for divide-suspend: the job becomes "V" only when every thread is "V".
	 */
	public void setStatusDivideSuspend(int iIndex)
	{
		m_asStatus[iIndex] = "V";
		boolean bAllSuspend = true;
		save();

		// 하나의 MonitorInfo에서 Suspend를 요청을 할 경우 상태 값을 체크하여
		// 해당 MonitorInfo Suspend 상태로 변경한다.
		for (int i = 0; i < m_asStatus.length; i++)
		{
			bAllSuspend = bAllSuspend && m_asStatus[i].equals("V");
		}
		if (bAllSuspend)
		{
			setStatusDivideSuspend();
		}
	}

	public void setStatusStop()
	{
		m_sStatus = "T";
		save();
	}

	/**
	 * Stops one thread without changing the job status.
	 */
	public void setStatusStop(int iIndex)
	{
		m_asStatus[iIndex] = "T";
		save();
	}

	public void setStatusError()
	{
		m_sStatus = "O";
		save();
	}

	/**
	 * An error on any one thread also sets the job status to "O" at once, which makes isContinue()
	 * false for the whole job.
	 */
	public void setStatusError(int iIndex)
	{
		m_asStatus[iIndex] = "O";
		m_sStatus = "O";
		save();
	}

	public void setStatusEnd()
	{
		m_sStatus = "E";
		save();
	}

	/**
	 * Ends one thread without changing the job status; that is left to setStatusEnd().
	 */
	public void setStatusEnd(int iIndex)
	{
		m_asStatus[iIndex] = "E";
		save();
	}

	/**
	 * 바이러스가 검출된 파일인 경우 상태값을 변경
	 */
	public void setStatusVirusCheckFail() {
		// The three virus statuses "X", "Y" and "Z" are not accepted by isContinue, so work stops
		// once one of them is set.
		m_sStatus = "X";
		save();
	}

	/**
	 * 바이러스가 검출된 파일인 경우 상태값을 변경(탬플릿만 포함시)
	 */
	public void setStatusVirusTemplate() {
		m_sStatus = "Y";
		save();
	}

	/**
	 * 바이러스가 검출된 파일인 경우 상태값을 변경(수신파일만 포함시)
	 */
	public void setStatusVirusFile( ) {
		m_sStatus = "Z";
		save();
	}

	/**
	 * After close the domain maps and m_lock are null, so any method that locks m_lock then throws
	 * NullPointerException; call it only once counting is finished.
	 */
	public void close() {
		CollectionUtil.clear(m_hmSendCodesDomains);
		CollectionUtil.clear(m_hmPushSendCodesDomains);
		m_hmSendCodesDomains = null;
		m_hmPushSendCodesDomains = null;
		m_lock = null;
	}

	/**
	 * Accepts null and then does nothing.
	 */
	public static void closeQuietly(MonitorInfo monitorInfo) {
		if(monitorInfo != null) monitorInfo.close();
	}

	/**
	 * Returns the live map, so later updates show through it; it is null after close().
	 */
	public HashMap getSendCodesDomains() {
		return m_hmSendCodesDomains;
	}

	public HashMap getPushSendCodesDomains() {
		return m_hmPushSendCodesDomains;
	}

	public String getNo() {
		return m_sCampaign_No;
	}

	/**
	 * Long.parseLong throws NumberFormatException when _RESULT_SEQ was missing or not numeric.
	 */
	public long getResultSeq()
	{
		return Long.parseLong(m_sResult_Seq);
	}

	public void setQuickSendEnd()
	{
		m_bQuickSendEnd = true;
	}

	public boolean isQuickSendEnd()
	{
		return m_bQuickSendEnd ;
	}

	public boolean isVerifyB4Send() {
		return m_bVerifyBeforeSend;
	}

	public String getSendMode() {
		return m_sSendMode;
	}

	/**
	 * Comparing from the literal side makes a null value give false instead of throwing.
	 */
	public boolean isDivideSend() {
		return "Y".equals(this.divideSendYn);
	}
}

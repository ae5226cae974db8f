/*
 * Holds one send job's settings and its own database connection, writes one send-log row per
 * recipient and updates the job's result status. The constructor reads the job's command table and
 * the monitor info, splits the TID into a partition number and a result sequence, and then opens a
 * connection with auto-commit off. Each insert or status update runs on that connection and is
 * committed at once, or rolled back if it fails. close() releases every statement and connection,
 * and closeQuietly accepts null.
 */
package com.ralbefen.mts;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.security.DataSecurity;
import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.Sprintf;
import com.ralbefen.common.util.StringUtil;
import com.ralbefen.mts.util.DBManager;
import com.ralbefen.mts.util.MonitorInfo;
import com.ralbefen.mts.util.UploadUtil;
import com.ralbefen.mts.util.dto.Job;
import com.ralbefen.sw.tms.tm.Const;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendProcessManager extends Thread {

	private static final Logger logger = LoggerFactory.getLogger(SendProcessManager.class);


	protected Job m_Job;
	protected SendTargetQueue m_sendTargetQueue;
	protected Hashtable m_htCommand;
	/**
	 * Stays true only when the job's _SEND_MODE is "R" in any case; the value also shapes the
	 * log-insert and status-update queries that UploadUtil builds.
	 */
	protected boolean m_bRealSend = true;
	protected MonitorInfo m_Info;
	protected String m_sTid;
	protected String m_sSid; // application sid ID.
	protected int m_iNo;
	protected long m_lResultSeq;
	protected int m_iMaxTry;
	protected boolean m_bSchedule;
	protected int m_iMaxAgentPoolSize;
	protected String m_sSidIndex;
	protected boolean m_bTrace;
	protected DBManager m_dbManager;
	protected iConnection m_con;
	protected iConnection m_pushDbCon;
	/**
	 * Prepared lazily by the first insertSendLog call and reused for every later row until
	 * close().
	 */
	protected iPreparedStatement m_pstmtInsert;
	protected iPreparedStatement m_pstmtSendInsert;
	protected iPreparedStatement m_pstmtSendResultStatusUpdate;
	protected iPreparedStatement m_pstmtMmsDataInsert;
	protected iPreparedStatement selectSeq;

	private DataSecurity security = DataSecurity.getInstance();
	/**
	 * Read once per instance. When it is true, phone number and user name are encrypted before
	 * insert, while the message text goes through securityWithColumn either way.
	 */
	private boolean secuFlag = security.getSecurityFlag();

	protected int m_iCurrentTry = 1;
	protected boolean m_bThreadDeath = false;
	protected Exception m_exception;
	/**
	 * Becomes true after the first committed status update and is never reset here.
	 */
	protected boolean m_bUpdateLogSts = false;

	public SendProcessManager() {
	}

	// m_sSid = 시스템 프로퍼티 sid (인스턴스 시작시 지정된 SID정보)
	// Job job 의 각 엘리먼트들에 대해서 다음과 같은 멤버변수 추출
	// m_sTid = 해당 job 의 TID
	// m_iNo = TID 의 앞 15자리 partition Number
	// m_lResultSeq = TID 의 15자리 이후 send++ResultSeq
	//
	public SendProcessManager(Job _job, MonitorInfo _info, SendTargetQueue sendTargetQueue) throws Exception {

		try {
			// 멤버 변수 설정
			m_Job = _job;
			m_sendTargetQueue = sendTargetQueue;
			m_htCommand = m_Job.getJobCommand();
			// _SEND_MODE must be present in the command table, because a missing value fails here
			// and aborts construction.
			m_bRealSend = ((String) m_htCommand.get("_SEND_MODE")).equalsIgnoreCase("R");
			m_Info = _info;
			m_sTid = m_Info.getTid();
			m_sSid = System.getProperty("sid");
			// The TID needs at least 15 characters: "000000000000001" followed by "42" gives m_iNo
			// 1 and m_lResultSeq 42.
			m_iNo = Integer.parseInt(m_sTid.substring(0, 15));
			m_lResultSeq = Long.parseLong(m_sTid.substring(15));
			m_iMaxTry = 1;
			m_bSchedule = m_Info.isSchedule();
			if (m_bSchedule)
				m_iMaxAgentPoolSize = Config.getMaxScheduleSendSmtpAgent();
			else
				m_iMaxAgentPoolSize = Config.getMaxRealtimeSendSmtpAgent();

			// The sid property must have at least three characters, and the index is whatever
			// follows them, so "abc01" gives "01".
			m_sSidIndex = System.getProperty("sid").substring(3);

			m_bTrace = Config.isTrace();
			
			// DB 연결 설정
			dbConnectionSetting();
		} catch (Exception e) {
			// Rethrown unchanged, so a bad TID, sid or connection failure stops the manager from
			// being built.
			throw e;
		}

	}

	/**
	 * DB Connection 설정
	 * */
	public void dbConnectionSetting() {
		try {
			m_dbManager = new DBManager();
			m_con = m_dbManager.getConnection();
			// With auto-commit off, each write is committed explicitly by dbCommit, and dbRollback
			// acts only in this mode.
			m_con.setAutoCommit(false);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			IOUtil.closeQuietly(m_con);
			DBManager.closeQuietly(m_dbManager);
			// Wrapped unchecked so the constructor fails instead of leaving m_con null.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * yyyyMMddHHmmss 형식의 문자열을 Timestamp 타입으로 변경하여준다. 형식이 맞지 않으면 현재 시각을 돌려준다.
	 */
	public Timestamp dateFormat(String sendTime) {

		Timestamp time = new Timestamp(System.currentTimeMillis());

		if (!StringUtil.isBlank(sendTime)) {

			// Only exact 14-character strings are parsed, and any other length yields the current
			// time. Non-digit characters throw NumberFormatException, which this method does not
			// catch.
			if (sendTime.length() == 14) {

				// The deprecated Timestamp constructor counts years from 1900 and months from
				// zero, hence the two offsets.
				int year = Integer.parseInt(sendTime.substring(0, 4)) - 1900;
				int month = Integer.parseInt(sendTime.substring(4, 6)) - 1;
				int day = Integer.parseInt(sendTime.substring(6, 8));
				int hh = Integer.parseInt(sendTime.substring(8, 10));
				int mm = Integer.parseInt(sendTime.substring(10, 12));
				int ss = Integer.parseInt(sendTime.substring(12));

				time = new Timestamp(year, month, day, hh, mm, ss, 0);
			}
		}

		return time;
	}

	public void insertSendLog(SendLog item) {

		try {
			if (m_pstmtInsert == null) {
				m_pstmtInsert = m_con.prepareStatement(UploadUtil.getInsertSENDLOGQuery(m_sSid, m_Info.getClient(), m_bRealSend, null, 1));
			}

			// Each optional column advances the index, so the config checks below must match the
			// column list that UploadUtil put in the query.
			int iIndex = 1;

			String tmp;
			//날짜를 String으로 설정함.
			String dateString;		
			// One clock reading is split into an 8-character date and a 6-character time, so both
			// columns agree.
			dateString = DateUtil.dateToString("yyyyMMddHHmmss", new Date());

			m_pstmtInsert.setInt(iIndex++, m_iNo);
			m_pstmtInsert.setLong(iIndex++, m_lResultSeq); // SEQ			

			// The list sequence is formatted to width 10, padded with '0'.
			if (Config.isSeqContainedListFile())
				m_pstmtInsert.setString(iIndex++, Sprintf.format(item.getListSeq(), 10, '0'));
			
			if (Config.UseRecordSeq()) {
				m_pstmtInsert.setString(iIndex++,  StringUtil.defaultIfBlank(item.getRecordSeq(), "0")); // RECORD_SEQ
			}
			m_pstmtInsert.setString(iIndex++, dateString.substring(0, 8)); // SEND_DATE

			m_pstmtInsert.setString(iIndex++, dateString.substring(8)); // SEND_TIME
		
			m_pstmtInsert.setString(iIndex++, secuFlag ? security.securityWithColumn(item.getPhoneNo(), "PHONENUM", "ENCRYPT") : item.getPhoneNo()); // PHONE_NO

			tmp = item.getUserId();
			try {
				if (Config.useDbEncoding()) {
					// Re-decodes the platform-default bytes in the configured DB encoding. On any
					// failure, including a null value, tmp keeps what it held before.
					tmp = new String(tmp.getBytes(), Config.getDbEncoding());
				}
			} catch (Exception e) {
			}
			m_pstmtInsert.setString(iIndex++, tmp); // USER_ID

			tmp = secuFlag ? security.securityWithColumn(item.getUserName(), "CUSTOMERNM", "ENCRYPT") : item.getUserName();
			try {
				if (Config.useDbEncoding()) {
					tmp = new String(tmp.getBytes(), Config.getDbEncoding());
				}
			} catch (Exception e) {
			}
			m_pstmtInsert.setString(iIndex++, tmp); // USER_NAME
			m_pstmtInsert.setString(iIndex++, item.getCode()); // RESULT_CODE
			m_pstmtInsert.setString(iIndex++, "");

			tmp = item.getSlot1();
			try {
				if (Config.useDbEncoding()) {
					tmp = new String(tmp.getBytes(), Config.getDbEncoding());
				}
			} catch (Exception e) {
			}
			// A slot holding its own placeholder name is stored as empty.
			if (!StringUtil.isBlank(tmp) && tmp.equalsIgnoreCase("slot1"))
				tmp = "";
			m_pstmtInsert.setString(iIndex++, tmp); // SLOT1

			tmp = item.getSlot2();
			try {
				if (Config.useDbEncoding()) {
					tmp = new String(tmp.getBytes(), Config.getDbEncoding());
				}
			} catch (Exception e) {
			}
			if (!StringUtil.isBlank(tmp) && tmp.equalsIgnoreCase("slot2"))
				tmp = "";
			m_pstmtInsert.setString(iIndex++, tmp); // SLOT2

			// Only the _EC client binds slots 3 to 10, matching the extra columns in its query.
			if (Const._EC.equalsIgnoreCase(m_Info.getClient())) {
				m_pstmtInsert.setString(iIndex++, item.getSlot3());
				m_pstmtInsert.setString(iIndex++, item.getSlot4());
				m_pstmtInsert.setString(iIndex++, item.getSlot5());
				m_pstmtInsert.setString(iIndex++, item.getSlot6());
				m_pstmtInsert.setString(iIndex++, item.getSlot7());
				m_pstmtInsert.setString(iIndex++, item.getSlot8());
				m_pstmtInsert.setString(iIndex++, item.getSlot9());
				m_pstmtInsert.setString(iIndex++, item.getSlot10());
			}

			// A blank department falls back to "admin" before encoding.
			tmp = StringUtil.defaultIfBlank(item.getReqDeptId(), "admin");
			try {
				if (Config.useDbEncoding()) {
					tmp = new String(tmp.getBytes(), Config.getDbEncoding());
				}
			} catch (Exception e) {
			}

			m_pstmtInsert.setString(iIndex++, tmp); // REQ_DEPT_ID

			tmp = item.getReqUserId();
			try {
				if (Config.useDbEncoding()) {
					tmp = new String(tmp.getBytes(), Config.getDbEncoding());
				}
			} catch (Exception e) {
			}
			m_pstmtInsert.setString(iIndex++, tmp); // REQ_USER_ID

			if (Config.isUseRealtimeAcceptSeqUpload())
				m_pstmtInsert.setString(iIndex++, item.getSeq()); // 발송요청 SEQ

			m_pstmtInsert.setString(iIndex++, "");

			// Only an exact "Y" marks a resend; any other value or a missing one stores "N".
			m_pstmtInsert.setString(iIndex++, "Y".equals(m_htCommand.get("_RESEND_YN")) ? "Y" : "N"); // RESEND_YN

			// 보안모듈 적용
			m_pstmtInsert.setString(iIndex++, security.securityWithColumn(item.getPartMessage(), "TRANMSG", "ENCRYPT")); // 메시지내용

			// 템플릿코드, 일련번호
			m_pstmtInsert.setString(iIndex++, item.getTmplCd());
			m_pstmtInsert.setString(iIndex++, item.getKey());

			if (Config.isTrace()) {
				logger.info(m_pstmtInsert.toString());
			}
			
			m_pstmtInsert.executeUpdate();
			// Commits per row. Any exception is rolled back and logged, not rethrown, so the
			// caller cannot tell that a row was lost.
			dbCommit(m_con);

		} catch (Exception e) {
			dbRollback(m_con);

			logger.error(e.getMessage(), e);
		}
	}
	

	// result 테이블 지정한 char 에서 _sSts 로 변경
	protected void updateResultStatus(String _sSts, String _logWrite) {
		// The new status is built into the SQL text, which is why the statement is closed and
		// prepared again on every call.
		String query = UploadUtil.getUpdateResultLogSts(m_Info.getClient(), m_bRealSend, m_iNo, m_lResultSeq, _sSts, null);
		try {
			// The query carries _sSts, so it is prepared anew on each call.
			IOUtil.closeQuietly(m_pstmtSendResultStatusUpdate);
			m_pstmtSendResultStatusUpdate = m_con.prepareStatement(query);
			
			m_pstmtSendResultStatusUpdate.executeUpdate();
			dbCommit(m_con);

			if (!m_bUpdateLogSts) {
				m_bUpdateLogSts = true;
			}

		} catch (SQLException e) {
			// Only SQLException is handled; other exceptions propagate past the info log below.
			dbRollback(m_con);
			logger.error(new StringBuilder(String.valueOf(m_Info.getClient())).append("\t").append(m_iNo).append("\t").append(m_lResultSeq).toString(), e);
		}

		// Logged even after a failed update, with _logWrite appended directly to the sequence.
		logger.info(new StringBuilder(String.valueOf(m_Info.getClient())).append("\t").append(m_iNo).append("\t").append(m_lResultSeq).append(_logWrite).toString());

	}

	protected void dbCommit(iConnection con) {
		try {
			// If the commit itself fails, the pending work is rolled back.
			IOUtil.commit(con);
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			IOUtil.rollback(con);
		}
	}

	protected void dbRollback(iConnection con) {
		try {
			// Rolling back is skipped under auto-commit, where each statement has already taken
			// effect.
			if(!con.getAutoCommit()){
				IOUtil.rollback(con);
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			IOUtil.rollback(con);
		}
	}

	public void printStatus() {
		// Reports the current try and the making, sending and 250 counters, each formatted to
		// width 8.
		logger.info(new StringBuffer(m_sTid).append("\r\n")
				.append("  try(").append(m_iCurrentTry).append("), ")
				.append("make(").append(Sprintf.format(m_Info.getMakingCount(), 8)).append("), ")
				.append("send(").append(Sprintf.format(m_Info.getSendCount(), 8)).append("), ")
				.append("250(").append(Sprintf.format(m_Info.get250Count(), 8)).append(")")
				.toString());
	
	}

	/**
	 * Closes statements before connections, then the manager. It clears m_Info and m_sTid, so
	 * printStatus and updateResultStatus must not be called afterwards.
	 */
	public void close() {
		IOUtil.closeQuietly(m_pstmtInsert);
		IOUtil.closeQuietly(m_pstmtSendInsert);
		IOUtil.closeQuietly(m_pstmtSendResultStatusUpdate);
		IOUtil.closeQuietly(m_pstmtMmsDataInsert);
		IOUtil.closeQuietly(selectSeq);
		IOUtil.closeQuietly(m_con);
		IOUtil.closeQuietly(m_pushDbCon);
		DBManager.closeQuietly(m_dbManager);
		
		m_Info = null;
		m_sTid = null;
		logger.info("iPreparedStatement Clear");
	}

	public static void closeQuietly(SendProcessManager sendManager) {
		if (sendManager != null) {
			sendManager.close();
		}
	}

	public String getSequence(String sequenceName) {
		String query = null;
		// Returns query text, not a key. An unlisted server type returns null. MSSQL and MySQL
		// ignore sequenceName and read the session's last generated identity.
		switch (Config.getDbServer().toUpperCase()) {
		case "MSSQL":
			query = "SELECT @@identity AS CURRENT_KEY";
			break;
		case "ORACLE":
			// CURRVAL only works after NEXTVAL has been used on this sequence in the same session.
			query = new StringBuilder("SELECT ").append(sequenceName).append(".CURRVAL AS CURRENT_KEY FROM DUAL").toString();
			break;
		case "MYSQL":
			query = "SELECT LAST_INSERT_ID() AS CURRENT_KEY";
			break;
		case "DB2":
			query = new StringBuilder("SELECT ").append(sequenceName).append(".CURRVAL AS CURRENT_KEY FROM SYSIBM.SYSDUMMY1").toString();
			break;
		}

		return query;
	}

	public Exception getException() {
		return m_exception;
	}

}

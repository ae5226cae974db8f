/*
 * Records the outcome of a send job in the database, one row per message, and collects rows that
 * fail into a per-job bad file. The constructor splits the tid into a job number and a result
 * sequence, opens two connections and the bad-file writer, and close() releases them all. Each
 * insertSendLog call binds an item into a shared insert statement, commits it, then bumps the
 * result counts through a second shared statement. insertTestSendLog inserts without touching
 * counts. Any failure goes through a writeBadLog overload, which appends one line and increments
 * m_iBadCount.
 */
package com.ralbefen.mts;

import com.ralbefen.ASE.agent.kakaoagent.TalkData;
import com.ralbefen.ASE.agent.messageagent.MessageBaseItem;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.security.DataSecurity;
import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.mts.fax.FaxItem;
import com.ralbefen.mts.util.DBManager;
import com.ralbefen.mts.util.UploadUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadBase {

	private static final Logger logger = LoggerFactory.getLogger(UploadBase.class);

	/**
	 * Job id as passed in; it also names the bad file and keys the fax insert query.
	 */
	protected String m_sTid;

	/**
	 * Job number taken from the first 15 characters of the tid.
	 */
	protected int m_iNo;

	/**
	 * Result sequence taken from everything after the first 15 characters of the tid.
	 */
	protected long m_lResultSeq;

	/**
	 * Client code, appended to the bad-file name and passed to every query builder.
	 */
	protected String m_sClient;

	protected iConnection m_con, m_con2;
	/**
	 * Prepared lazily by the insert methods and shared by all of them on this instance, so
	 * whichever method prepares the insert first fixes its SQL for the rest of the job.
	 */
	protected iPreparedStatement m_pstmtInsert, m_pstmtUpdate,m_pstmtSendResultStatusUpdate;

	/**
	 * Writer for the bad file; close() flushes it before checking whether the file is empty.
	 */
	protected PrintWriter m_pwBad;

	/**
	 * Incremented once for each instance writeBadLog call, even when the line itself could not be
	 * written.
	 */
	protected int m_iBadCount = 0;

	/**
	 * Read from the "sid" system property; the MessageBaseItem inserts key their query on it
	 * instead of the tid.
	 */
	protected String m_sSid;
	protected DBManager m_dbManager;
	private DataSecurity security = DataSecurity.getInstance();
	/**
	 * Read once when the object is built, so phone numbers and names are either encrypted for
	 * every row of this job or for none.
	 */
	private boolean secuFlag = security.getSecurityFlag();
	/**
	 * Send code that the current m_pstmtUpdate was built for, since that code is part of its SQL
	 * text.
	 */
	private String m_sUpdateSendCode;

	public UploadBase(String _sTid, String _sClient) throws Exception {
		m_sSid = System.getProperty("sid");
		m_sTid = _sTid;
		// the first 15 characters of the tid are the job number, the rest is the result sequence
		m_iNo = Integer.parseInt(m_sTid.substring(0, 15));
		// Tid must be at least 16 characters: with exactly 15 this parses an empty string and
		// throws. Example: "000000000001234" followed by "7" gives job 1234 and result sequence 7.
		m_lResultSeq = Long.parseLong(m_sTid.substring(15));
		m_sClient = _sClient;
		m_dbManager = new DBManager();
		m_con = m_dbManager.getConnection();
		m_con2 = m_dbManager.getConnection();
		// Work on the second connection is kept only on an explicit commit.
		m_con2.setAutoCommit(false);

		// Path is <spool>/logupload/<tid><client>.uploadbad, the same name close() rebuilds to
		// delete the file when it is empty.
		String sBadFileName = new StringBuffer(Config.getMTSSpool()).append("/logupload/").append(m_sTid)
				.append(m_sClient).append(".uploadbad").toString();
		try {
			m_pwBad = new PrintWriter(new FileWriter(sBadFileName, false));
		} catch (Exception e) {
			// The caller never receives the object when the writer fails, so both connections are
			// closed here before rethrowing.
			IOUtil.closeQuietly(m_con);
			IOUtil.closeQuietly(m_con2);
			throw e;
		}

	}

	public void close() {
		IOUtil.closeQuietly(m_pstmtInsert);
		IOUtil.closeQuietly(m_pstmtUpdate);
		IOUtil.closeQuietly(m_pstmtSendResultStatusUpdate);
		IOUtil.closeQuietly(m_con);
		IOUtil.closeQuietly(m_con2);
		IOUtil.closeQuietly(m_pwBad);

		// The writer was closed just above, which flushes buffered lines; only then does the
		// length check show whether any failure was logged. A file that was never written is
		// removed.
		String sBadFileName = new StringBuffer(Config.getMTSSpool()).append("/logupload/").append(m_sTid)
				.append(m_sClient).append(".uploadbad").toString();
		File f = new File(sBadFileName);
		if (f.length() == 0)
			f.delete();

		f = null;
		m_sTid = null;
		m_dbManager = null;
	}

	/**
	 * This is synchronized because the prepared statements are shared fields and each row is bound
	 * parameter by parameter. The insert is prepared on the first call, so later calls reuse that
	 * call's _bRealSend; the count update is prepared again when the send code changes. The count update below runs whether or not the insert
	 * succeeded.
	 */
	public synchronized void insertSendLog(boolean _bRealSend, FaxItem item) {
		// Kept because item is set to null after a successful insert, yet the count update below
		// still needs the row for its bad-log line.
		FaxItem failedItem = item;
		try {
			String sendCode = Config.getSmsCodeConverter().convert(item.getCode());
			// Built with the tid and the value 3, where the MessageBaseItem overload passes the
			// sid and 1.
			if (m_pstmtInsert == null) {
				m_pstmtInsert = m_con.prepareStatement(
						UploadUtil.getInsertSENDLOGQuery(m_sTid, m_sClient, _bRealSend, null, 3));

			}
			// Example: items coded A, A, B prepare the update twice, once for A and once for B,
			// and the old statement is closed first.
			if (m_pstmtUpdate == null || !Objects.equals(sendCode, m_sUpdateSendCode)) {
				IOUtil.closeQuietly(m_pstmtUpdate);
				m_sUpdateSendCode = sendCode;
				m_pstmtUpdate = m_con.prepareStatement(
						UploadUtil.getUpdateResultCnt(m_sClient, _bRealSend, m_iNo, sendCode, null));

			}

			// Indexes must follow the column order UploadUtil produced. Each enabled optional
			// column shifts everything after it: with both sequence flags on, the send date lands
			// at index 5 instead of 3.
			int iIndex = 1;

			m_pstmtInsert.setInt(iIndex++, m_iNo);
			m_pstmtInsert.setLong(iIndex++, m_lResultSeq);

			if (Config.isSeqContainedListFile()) {
				m_pstmtInsert.setString(iIndex++, item.getListSeq());
			}
			if (Config.UseRecordSeq()) {
				m_pstmtInsert.setString(iIndex++, item.getRecordSeq());
			}
			m_pstmtInsert.setString(iIndex++, item.getSendDate());
			m_pstmtInsert.setString(iIndex++, item.getSendTime());

			m_pstmtInsert.setString(iIndex++, (secuFlag ? security.securityWithColumn(item.getPhoneNo(), "PHONENUM", "ENCRYPT") : item.getPhoneNo()));

			String tmp = item.getUserId();
			// Re-decodes the platform-default bytes with the configured database charset. Any
			// failure, including a null value, leaves the value unchanged.
			try {
				if (Config.useDbEncoding())
					tmp = new String(tmp.getBytes(), Config.getDbEncoding());
			} catch (Exception e) {
			}
			m_pstmtInsert.setString(iIndex++, tmp);

			tmp = ((secuFlag) ? security.securityWithColumn(item.getUserName(), "CUSTOMERNM", "ENCRYPT") : item.getUserName());
			try {
				if (Config.useDbEncoding())
					tmp = new String(tmp.getBytes(), Config.getDbEncoding());
			} catch (Exception e) {
			}
			m_pstmtInsert.setString(iIndex++, tmp);

			m_pstmtInsert.setString(iIndex++, item.getCode());
			// Empty value bound to the column that follows the code.
			m_pstmtInsert.setString(iIndex++, "");

			tmp = item.getSlot1();
			try {
				if (Config.useDbEncoding())
					tmp = new String(tmp.getBytes(), Config.getDbEncoding());
			} catch (Exception e) {
			}
			// A slot still holding its placeholder name, in any case such as "SLOT1", is stored as
			// empty.
			if (tmp.equalsIgnoreCase("slot1"))
				tmp = "";
			m_pstmtInsert.setString(iIndex++, tmp);

			tmp = item.getSlot2();
			try {
				if (Config.useDbEncoding())
					tmp = new String(tmp.getBytes(), Config.getDbEncoding());
			} catch (Exception e) {
			}
			if (tmp.equalsIgnoreCase("slot2"))
				tmp = "";
			m_pstmtInsert.setString(iIndex++, tmp);

			tmp = item.getReqDeptId();
			try {
				if (Config.useDbEncoding())
					tmp = new String(tmp.getBytes(), Config.getDbEncoding());
			} catch (Exception e) {
			}
			m_pstmtInsert.setString(iIndex++, tmp);

			tmp = item.getReqUserId();
			try {
				if (Config.useDbEncoding())
					tmp = new String(tmp.getBytes(), Config.getDbEncoding());
			} catch (Exception e) {
			}
			m_pstmtInsert.setString(iIndex++, tmp);

			// Fax items carry no accept sequence, so an empty string fills the column and keeps
			// the later indexes aligned.
			if(Config.isUseRealtimeAcceptSeqUpload()){
				m_pstmtInsert.setString(iIndex++, "");
			}

			// Trailing values for err_msg, resend_yn, part_message, tmpl_cd and message_key.
			m_pstmtInsert.setString(iIndex++, "");

			m_pstmtInsert.setString(iIndex++, "N");

			m_pstmtInsert.setString(iIndex++, "");
			m_pstmtInsert.setString(iIndex++, "");

			m_pstmtInsert.setString(iIndex++, item.getKey());

			// Commits on m_con right away, so each row is kept on its own and an earlier failure
			// never rolls back a later row.
			m_pstmtInsert.executeUpdate();
			IOUtil.commit(m_con);
			item = null;

		} catch (Exception e) {
			// item is still set here because it is only cleared after the commit succeeds.
			logger.error(e.getMessage(), e);
			writeBadLog(item, e);
			item = null;
		}
		try {
			// Only the job number and result sequence are bound. The send code is already in the
			// SQL. If this step fails, the row is logged a second time, so one item can add two
			// bad lines and 2 to m_iBadCount.
			m_pstmtUpdate.setInt(1, m_iNo);
			m_pstmtUpdate.setLong(2, m_lResultSeq);
			m_pstmtUpdate.executeUpdate();
			IOUtil.commit(m_con);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			writeBadLog(failedItem, e);
		}
	}

	/**
	 * Follows the same insert-then-count flow as the FaxItem overload. Here the insert is keyed by
	 * the sid, the accept sequence comes from the item, and an insert failure goes to the bad file
	 * without a logger entry.
	 */
	public synchronized void insertSendLog(boolean _bRealSend, MessageBaseItem item) {
		try {
			// 발송코드를 DB 단축코드로 변환하기 위해 변환 메소드 호출
			String sendCode = Config.getSmsCodeConverter().convert(item.getCode());

			if (m_pstmtInsert == null) {
				m_pstmtInsert = m_con.prepareStatement(
						UploadUtil.getInsertSENDLOGQuery(m_sSid, m_sClient, _bRealSend, null, 1));

			}
			if (m_pstmtUpdate == null || !Objects.equals(sendCode, m_sUpdateSendCode)) {
				IOUtil.closeQuietly(m_pstmtUpdate);
				m_sUpdateSendCode = sendCode;
				m_pstmtUpdate = m_con.prepareStatement(
						UploadUtil.getUpdateResultCnt(m_sClient, _bRealSend, m_iNo, sendCode, null));
			}
			int iIndex = 1;

			m_pstmtInsert.setInt(iIndex++, m_iNo);
			m_pstmtInsert.setLong(iIndex++, m_lResultSeq);

			if (Config.isSeqContainedListFile()) {
				m_pstmtInsert.setString(iIndex++, item.getListSeq());
			}
			if (Config.UseRecordSeq()) {
				m_pstmtInsert.setString(iIndex++, item.getRecordSeq());
			}
			m_pstmtInsert.setString(iIndex++, item.getSendDate());
			m_pstmtInsert.setString(iIndex++, item.getSendTime());

			m_pstmtInsert.setString(iIndex++, (secuFlag ? security.securityWithColumn(item.getPhoneNo(), "PHONENUM", "ENCRYPT") : item.getPhoneNo()));

			String tmp = item.getUserId();
			try {
				if (Config.useDbEncoding())
					tmp = new String(tmp.getBytes(), Config.getDbEncoding());
			} catch (Exception e) {
			}
			m_pstmtInsert.setString(iIndex++, tmp);

			tmp = ((secuFlag) ? security.securityWithColumn(item.getUserName(), "CUSTOMERNM", "ENCRYPT") : item.getUserName());
			try {
				if (Config.useDbEncoding())
					tmp = new String(tmp.getBytes(), Config.getDbEncoding());
			} catch (Exception e) {
			}
			m_pstmtInsert.setString(iIndex++, tmp);

			m_pstmtInsert.setString(iIndex++, item.getCode());
			m_pstmtInsert.setString(iIndex++, "");

			tmp = item.getSlot1();
			try {
				if (Config.useDbEncoding())
					tmp = new String(tmp.getBytes(), Config.getDbEncoding());
			} catch (Exception e) {
			}
			if (tmp.equalsIgnoreCase("slot1"))
				tmp = "";
			m_pstmtInsert.setString(iIndex++, tmp);

			tmp = item.getSlot2();
			try {
				if (Config.useDbEncoding())
					tmp = new String(tmp.getBytes(), Config.getDbEncoding());
			} catch (Exception e) {
			}
			if (tmp.equalsIgnoreCase("slot2"))
				tmp = "";
			m_pstmtInsert.setString(iIndex++, tmp);

			tmp = item.getReqDeptId();
			try {
				if (Config.useDbEncoding())
					tmp = new String(tmp.getBytes(), Config.getDbEncoding());
			} catch (Exception e) {
			}
			m_pstmtInsert.setString(iIndex++, tmp);

			tmp = item.getReqUserId();
			try {
				if (Config.useDbEncoding())
					tmp = new String(tmp.getBytes(), Config.getDbEncoding());
			} catch (Exception e) {
			}
			m_pstmtInsert.setString(iIndex++, tmp);
			if(Config.isUseRealtimeAcceptSeqUpload()){
				// Takes the accept sequence from the item, where the fax overload binds an empty
				// string in the same slot.
				m_pstmtInsert.setString(iIndex++, item.getSeq());
			}

			m_pstmtInsert.setString(iIndex++, "");

			m_pstmtInsert.setString(iIndex++, "N");

			m_pstmtInsert.setString(iIndex++, "");
			m_pstmtInsert.setString(iIndex++, "");

			m_pstmtInsert.setString(iIndex++, item.getKey());

			m_pstmtInsert.executeUpdate();
			IOUtil.commit(m_con);
		} catch (Exception e) {
			writeBadLog(item, e);
		}
		try {
			m_pstmtUpdate.setInt(1, m_iNo);
			m_pstmtUpdate.setLong(2, m_lResultSeq);
			m_pstmtUpdate.executeUpdate();
			IOUtil.commit(m_con);
		} catch (Exception e) {
			// Stack trace is printed only for real sends; test sends just get the bad-file line.
			if (_bRealSend) {
				e.printStackTrace();
			}
			writeBadLog(item, e);
		}
	}

	/**
	 * Inserts a row built with realSend false and never runs the count update. It still reuses
	 * m_pstmtInsert if another method prepared it first.
	 */
	public synchronized void insertTestSendLog(MessageBaseItem item) {
		try {
			// 발송코드를 DB 단축코드로 변환하기 위해 변환 메소드 호출
			Config.getSmsCodeConverter().convert(item.getCode());

			if (m_pstmtInsert == null) {
				m_pstmtInsert = m_con.prepareStatement(
						UploadUtil.getInsertSENDLOGQuery(m_sSid, m_sClient, false, null, 1));

			}
			int iIndex = 1;

			m_pstmtInsert.setInt(iIndex++, m_iNo);
			m_pstmtInsert.setLong(iIndex++, m_lResultSeq);

			if (Config.isSeqContainedListFile()) {
				m_pstmtInsert.setString(iIndex++, item.getListSeq());
			}
			if (Config.UseRecordSeq()) {
				m_pstmtInsert.setString(iIndex++, item.getRecordSeq());
			}
			m_pstmtInsert.setString(iIndex++, item.getSendDate());
			m_pstmtInsert.setString(iIndex++, item.getSendTime());

			m_pstmtInsert.setString(iIndex++, (secuFlag ? security.securityWithColumn(item.getPhoneNo(), "PHONENUM", "ENCRYPT") : item.getPhoneNo()));

			String tmp = item.getUserId();
			try {
				if (Config.useDbEncoding())
					tmp = new String(tmp.getBytes(), Config.getDbEncoding());
			} catch (Exception e) {
			}
			m_pstmtInsert.setString(iIndex++, tmp);

			tmp = ((secuFlag) ? security.securityWithColumn(item.getUserName(), "CUSTOMERNM", "ENCRYPT") : item.getUserName());
			try {
				if (Config.useDbEncoding())
					tmp = new String(tmp.getBytes(), Config.getDbEncoding());
			} catch (Exception e) {
			}
			m_pstmtInsert.setString(iIndex++, tmp);

			m_pstmtInsert.setString(iIndex++, item.getCode());
			m_pstmtInsert.setString(iIndex++, "");

			tmp = item.getSlot1();
			try {
				if (Config.useDbEncoding())
					tmp = new String(tmp.getBytes(), Config.getDbEncoding());
			} catch (Exception e) {
			}
			if (tmp.equalsIgnoreCase("slot1"))
				tmp = "";
			m_pstmtInsert.setString(iIndex++, tmp);

			tmp = item.getSlot2();
			try {
				if (Config.useDbEncoding())
					tmp = new String(tmp.getBytes(), Config.getDbEncoding());
			} catch (Exception e) {
			}
			if (tmp.equalsIgnoreCase("slot2"))
				tmp = "";
			m_pstmtInsert.setString(iIndex++, tmp);

			tmp = item.getReqDeptId();
			try {
				if (Config.useDbEncoding())
					tmp = new String(tmp.getBytes(), Config.getDbEncoding());
			} catch (Exception e) {
			}
			m_pstmtInsert.setString(iIndex++, tmp);

			tmp = item.getReqUserId();
			try {
				if (Config.useDbEncoding())
					tmp = new String(tmp.getBytes(), Config.getDbEncoding());
			} catch (Exception e) {
			}
			m_pstmtInsert.setString(iIndex++, tmp);
			if(Config.isUseRealtimeAcceptSeqUpload()){
				m_pstmtInsert.setString(iIndex++, item.getSeq());
			}

			m_pstmtInsert.setString(iIndex++, "");

			m_pstmtInsert.setString(iIndex++, "N");

			m_pstmtInsert.setString(iIndex++, "");
			m_pstmtInsert.setString(iIndex++, "");

			// searchKey 셋팅
			m_pstmtInsert.setString(iIndex++, item.getKey());

			m_pstmtInsert.executeUpdate();
			IOUtil.commit(m_con);
		} catch (Exception e) {
			e.printStackTrace();
			writeBadLog(item, e);
		}
	}

	/**
	 * Status is embedded in the SQL, so a new statement is prepared on every call. Only the last
	 * one is held in the field that close() closes. No commit is issued here.
	 */
	public void updateResultSts(boolean _bRealSend, String _sSts)throws SQLException {
		String query =UploadUtil.getUpdateResultLogSts(m_sClient, _bRealSend,m_iNo, m_lResultSeq, _sSts, null);
		m_pstmtSendResultStatusUpdate = m_con.prepareStatement(query);
		m_pstmtSendResultStatusUpdate.executeUpdate();
	}

	/**
	 * SMS logupload 오류 처리 메소드
	 *
	 * @param item
	 *            오류난 Data 라인
	 */
	public void writeBadLog(MessageBaseItem item, Exception _e) {
		// The .bad file is opened only when no writer exists; normally the constructor's
		// .uploadbad writer is used.
		try {
			if (m_pwBad == null) {
				String sBadFileName = new StringBuffer(Config.getMTSSpool()).append("/logupload/").append(m_sTid)
						.append(m_sClient).append(".bad").toString();
				m_pwBad = new PrintWriter(new FileWriter(sBadFileName, false));
			}
			// Writes one line per failure: the item text, a tab, then the exception text with CR
			// and LF turned into spaces. For example, "SQLException: a\nb" becomes "SQLException:
			// a b".
			m_pwBad.println(new StringBuffer(item.toString()).append("\t")
					.append(_e.toString().trim().replace('\r', ' ').replace('\n', ' ')).toString());
		} catch (Exception e) {
		}
		m_iBadCount++;
	}

	/**
	 * FAX logupload 오류 처리 메소드
	 *
	 * @param item
	 *            오류난 Data 라인
	 */
	public void writeBadLog(FaxItem item, Exception _e) {
		try {
			if (m_pwBad == null) {
				String sBadFileName = new StringBuffer(Config.getMTSSpool()).append("/logupload/").append(m_sTid)
						.append(m_sClient).append(".bad").toString();
				m_pwBad = new PrintWriter(new FileWriter(sBadFileName, false));
			}
			m_pwBad.println(new StringBuffer(item.toCurrentString()).append("\t")
					.append(_e.toString().trim().replace('\r', ' ').replace('\n', ' ')).toString());
		} catch (Exception e) {
		}
		m_iBadCount++;
	}

	/**
	 * Writes to the given writer only and does not touch any instance's m_iBadCount. Write errors
	 * are swallowed.
	 */
	public static void writeBadLog(PrintWriter pwBad, String _sClient, String sTidNIndex, String _sLine, Exception _e) {
		try {
			pwBad.println(new StringBuffer(_sLine).append("\t")
					.append(_e.toString().trim().replace('\r', ' ').replace('\n', ' ')).toString());
		} catch (Exception e) {
		}

	}

	/**
	 * Kakao logupload 오류 처리 메소드
	 *
	 * @param ad
	 *            오류난 Data 라인
	 */
	public void writeBadLog(TalkData ad, Exception _e) {
		// Same handling as the other instance overloads, using the talk data's toString() as the
		// line text.
		try {
			if (m_pwBad == null) {
				String sBadFileName = new StringBuffer(Config.getMTSSpool()).append("/logupload/").append(m_sTid)
						.append(m_sClient).append(".bad").toString();
				m_pwBad = new PrintWriter(new FileWriter(sBadFileName, false));
			}
			m_pwBad.println(new StringBuffer(ad.toString()).append("\t")
					.append(_e.toString().trim().replace('\r', ' ').replace('\n', ' ')).toString());
		} catch (Exception e) {
		}
		m_iBadCount++;
	}
}

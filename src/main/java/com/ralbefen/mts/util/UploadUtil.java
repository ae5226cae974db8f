/*
 * Writes mail send results into database log tables. uploadEmailSendLog reads a result file line
 * by line, parses each line into a DomainGroupItem and inserts it with the statement built by
 * getInsertSENDLOGQuery. For failed mass-mail rows whose error text holds a configured prohibited
 * word, it also inserts a row through getInsertSPAM_SENDLOGQuery, and lines that fail are written
 * to a .uploadbad file. The other methods set status and counters on the matching send-result
 * table. The query builders pick table and key column from the client code and the real/test flag,
 * so each binder must set parameters in the exact column order its builder emits.
 */
package com.ralbefen.mts.util;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.security.DataSecurity;
import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iStatement;
import com.ralbefen.common.util.Sprintf;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.mail.loader.util.UploadLog;
import com.ralbefen.mts.mail.util.DomainGroupItem;
import com.ralbefen.mts.util.dto.UploadJob;
import com.ralbefen.sw.tms.tm.Const;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadUtil {

	private static final Logger logger = LoggerFactory.getLogger(UploadUtil.class);
	
	/**
	 * Updates one NVECARESENDRESULT row, keyed by ECARE_NO and RESULT_SEQ, with a final status,
	 * end date and time, and count deltas. It opens its own connection, commits it and closes it.
	 * Any failure is passed to UploadLog with the client and query text and is not rethrown.
	 */
	public static void updateEcareRealtimeSendResult(MonitorInfo _Info, String _endDt, String _endTm){
		int iNo = Integer.parseInt(_Info.getNo());
		long lResultSeq = _Info.getResultSeq();
		String sProductType = Config.getsProductType();

		iPreparedStatement pstmt = null;
		String query = getUpdateEcareResultStr();
		iConnection iConn = null;
		try{
			iConn = new DBManager().getConnection();
			logger.info("NO : "+ iNo);
			logger.info("RESULT_SEQ : "+lResultSeq);
			String sResultSts = _Info.getStatus();
			logger.info("RESULT_STS : "+ sResultSts);
			// Turns the one-letter monitor status into the stored result code, for example "S" to
			// "XS" and "Y" to "TC". A status outside this chain is stored unchanged.
			if(sResultSts.equals("W"))
				sResultSts = "XW";											// 필터링 거부
			else if(sResultSts.equals("O"))
				sResultSts = "XO";											// ORG 실패
			else if(sResultSts.equals("E"))
				sResultSts = "XE";											// SMTP 실패		
			else if(sResultSts.equals("S"))
				sResultSts = "XS";											// SMTP 성공
			else if(sResultSts.equals("T"))
				sResultSts = "XT";											// 권역 MAPPING			
			else if(sResultSts.equals("R"))
				sResultSts = "XR";											// 메일 발송 실패(WRITE FAIL)	
			else if(sResultSts.equals("X"))
				sResultSts = "VF";											// 스팸메일(HTML Valid Check)
			else if(sResultSts.equals("Y"))
				sResultSts = "TC";											// Total Count
			else if(sResultSts.equals("Z"))	
				sResultSts = "FC";											// Fail Count
			
			// The count array needs at least 12 entries. Entries 3 to 11 are bound in order to the
			// nine "+ ?" counters in getUpdateEcareResultStr, from SEND_CNT to
			// INVALID_ADDRESS_CNT.
			int[] c = _Info.getCountInfo();
			pstmt = iConn.prepareStatement(query);
			pstmt.setString(1,sResultSts);
			pstmt.setString(2,_endDt);
			pstmt.setString(3,_endTm);
			pstmt.setInt(4,c[3]);
			pstmt.setInt(5,c[4]);
			pstmt.setInt(6,c[5]);
			pstmt.setInt(7,c[6]);
			pstmt.setInt(8,c[7]);
			pstmt.setInt(9,c[8]);
			pstmt.setInt(10,c[9]);
			pstmt.setInt(11,c[10]);
			pstmt.setInt(12,c[11]);
			// The error text goes through Sprintf.format with width -250 and is then trimmed
			// before it is stored as RESULT_DESC.
			pstmt.setString(13,Sprintf.format(_Info.getErorMsg(),-250).trim());
			// The optional FAIL_CNT=0 clause is a literal with no placeholder, so indexes 14 and
			// 15 stay correct whether or not it is appended.
			pstmt.setInt(14,iNo);
			pstmt.setLong(15,lResultSeq);
			pstmt.executeUpdate();
			IOUtil.commit(iConn);
		} catch(Exception ex) {
			UploadLog.logUploadErr("" + _Info.getClient() + "\n" + query + "\n",iNo,lResultSeq,ex);
		} finally{
			IOUtil.closeQuietly(pstmt);
			IOUtil.closeQuietly(iConn);
		}
	}
	/**
	 * Builds the fixed 15-placeholder update: status, end date and time, nine counter increments
	 * added to the current column values, and the description, then the two WHERE keys.
	 */
	public static String getUpdateEcareResultStr(){
		StringBuffer sb = new StringBuffer();
		sb.append("update NVECARESENDRESULT");
		sb.append(" SET RESULT_STS=?, END_DT=?, END_TM=?, " );
		sb.append(" SEND_CNT = SEND_CNT + ?, ");
		sb.append(" SUCCESS_CNT = SUCCESS_CNT + ?, ");
		if(Config.isSendResultFailCntUpdate())
			sb.append(" FAIL_CNT=0, ");
		sb.append(" UNKNOWN_USER_CNT = UNKNOWN_USER_CNT + ?, ");
		sb.append(" UNKNOWN_HOST_CNT = UNKNOWN_HOST_CNT + ?, ");
		sb.append(" SMTP_EXCEPT_CNT = SMTP_EXCEPT_CNT + ?, ");
		sb.append(" NO_ROUTE_CNT = NO_ROUTE_CNT + ?, ");
		sb.append(" REFUSED_CNT = REFUSED_CNT + ?, ");
		sb.append(" ETC_EXCEPT_CNT = ETC_EXCEPT_CNT + ?, ");
		sb.append(" INVALID_ADDRESS_CNT = INVALID_ADDRESS_CNT + ?, ");
		sb.append(" RESULT_DESC=? ");
		sb.append(" WHERE ECARE_NO=? AND RESULT_SEQ=?");
		return sb.toString();
	}	
	
	/**
	 * Sets log_sts on the send-result row of a job using the caller's connection, which it leaves
	 * open. Only the statement is closed here.
	 */
	public static void updateResultSts(iConnection iConn, UploadJob job,String _sSts, boolean _bRealSend){
		int iNo = job.getNo();
		long lResultSeq = job.getResultSeq();
		String sProductType = Config.getsProductType();

		iPreparedStatement pstmt = null;  
		String query = getUpdateResultLogSts(job.getClient(),_bRealSend,job.getNo(),job.getResultSeq(),_sSts,null);

		try{
			logger.info("NO : "+ iNo);
			logger.info("RESULT_SEQ : "+lResultSeq);

			// For a test send nothing is executed, and only the keys are logged.
			if(!_bRealSend)
				return;

			pstmt = iConn.prepareStatement(query);
			pstmt.executeUpdate();
			// Commits here only when the configured DB server is Sybase. Otherwise the caller must
			// commit.
			if(Config.getDbServer().toUpperCase().trim().equals("SYBASE"))
				IOUtil.commit(iConn);
		} catch(Exception ex) {
			UploadLog.logUploadErr("" + job.getClient() + "\n" + query + "\n",iNo,lResultSeq,ex);
		} finally{
			IOUtil.closeQuietly(pstmt);
		} 
	}

	/**
	 * Loads a send-log file into the send-log table of the job's client, one insert per non-empty
	 * line. SQLExceptions from preparing statements are wrapped in IOException. Per-line failures
	 * do not stop the loop.
	 */
	public static void uploadEmailSendLog(iConnection conn, String dgFilename, String sSid, UploadJob job,
			boolean bReal) throws IOException {
		String sTidNIndex = job.getTid_Index();
		int iNo = job.getNo();
		long lResultSeq = job.getResultSeq();
		String sResendYn = job.getResendYn();
	
		int iBadCount = 0;
		int iUploadCount = 0;
		int iUploadSpamCount = 0;
		int iUploadSpamBadCount = 0;
		int iDgType = 1; // 첫 줄의 시작 문자로 결정: v/i -> 2, s -> 3, P -> 6, 그 외 -> 1
	
		iPreparedStatement pstmt = null;
		iPreparedStatement pstmt2 = null;
		PrintWriter pwBad = null;
	
		RandomAccessFile raf = null;
		String sBadFileName = null;
		String sLine = null;
		DomainGroupItem item = null;
		
		// DB 암호화를 위한 DataSecurity객체 생성
		DataSecurity security = DataSecurity.getInstance();
		boolean secuFlag = security.getSecurityFlag();
	
		try {
			raf = new RandomAccessFile(dgFilename,"r");
	
			if (pwBad == null) {
				// The bad-line file is spool/logupload/<tid_index><client>.uploadbad and is
				// overwritten on each run. In the finally block it is deleted again if nothing was
				// written to it.
				sBadFileName = new StringBuffer(Config.getMTSSpool()).append("/logupload/").append(sTidNIndex)
						.append(job.getClient()).append(".uploadbad").toString();
				pwBad = new PrintWriter(new FileWriter(sBadFileName,false));
			}

			boolean bFirst = true;
	
			if (pstmt == null)
				pstmt = conn.prepareStatement(getInsertSENDLOGQuery(sSid, job.getClient(), bReal, "wiseU", 0));

			// The spam statement is prepared only for client "em" on a real send with spam logging
			// on. The spam branch inside the loop checks the same conditions, so pstmt2 is set
			// whenever it is used.
			if (job.getClient().equals("em")) {
				if (bReal) {
					// SPAM로그 기록여부
					if (Config.useSpamLog() && bReal) {
						if (pstmt2 == null)
							pstmt2 = conn.prepareStatement(getInsertSPAM_SENDLOGQuery(sSid, job.getClient(), bReal,
									"wiseU", 0));
					}
				}
			}
	
			while ((sLine = raf.readLine()) != null) {
				try {
					sLine = sLine.trim();
					if (sLine.equals(""))
						continue;
					// RandomAccessFile.readLine maps each byte to one char. getBytes("8859_1")
					// recovers the raw bytes, and new String decodes them with the platform
					// default charset.
					sLine = new String(sLine.getBytes("8859_1")); // iso8859_1 로 변환

					// Only the first non-empty line decides the file type, and it applies to every
					// later line.
					if (bFirst) {
						if (sLine.startsWith("v") || sLine.startsWith("i"))
							iDgType = 2;
						else if (sLine.startsWith("s"))
							iDgType = 3;
						else if (sLine.startsWith("P"))
							iDgType = 6;
						else
							iDgType = 1;
	
						bFirst = false;
					}

					if (6 == iDgType) {
						// For type 6, everything up to and including the first tab is dropped. If
						// there is no tab, indexOf gives -1 + 1 = 0 and the whole line is kept.
						sLine = sLine.substring(sLine.indexOf("\t") + "\t".length());
						job.setChannelType("P");
					}
					item = DomainGroupItem.getParseItem(sLine);
	
					// Parameters are numbered with a running index so that they follow the
					// optional columns exactly as getInsertSENDLOGQuery emits them: list_seq and
					// record_seq after sid, and seq before err_msg.
					int index = 1;
					pstmt.setInt(index++, iNo);
					pstmt.setLong(index++, lResultSeq);
					if (Config.isSeqContainedListFile())
						pstmt.setString(index++, item.getSeq());
					if (Config.UseRecordSeq())
						pstmt.setString(index++, item.getRecordSeq() + "");

					pstmt.setString(index++, item.getSendDate());
					pstmt.setString(index++, item.getSendTime());
					pstmt.setString(index++, secuFlag ? security.securityWithColumn(item.getUserEmail(), "CUSTOMEREMAIL","ENCRYPT") : item.getUserEmail());
					pstmt.setString(index++, 
							Config.useDbEncoding()?new String(item.getUserId().getBytes(), Config.getDbEncoding()):item.getUserId()	);

					String tmp = Config.useDbEncoding()?new String(item.getUserName().getBytes(),Config.getDbEncoding()):item.getUserName();
					pstmt.setString(index++, secuFlag ? security.securityWithColumn(tmp, "CUSTOMERNM","ENCRYPT") : tmp);
					pstmt.setString(index++, item.getSendCode());	
					// Channel type "P" stores a null send_domain. File type 3 stores "" through
					// getDomain.
					if(!"P".equals(job.getChannelType())){
						pstmt.setString(index++, getDomain(item.getUserEmail(),iDgType));
					}else{
						pstmt.setString(index++, null);
					}
					pstmt.setString(index++, 
							Config.useDbEncoding()?new String(item.getSlot1().getBytes(),Config.getDbEncoding()):item.getSlot1());
					pstmt.setString(index++, 
							Config.useDbEncoding()?new String(item.getSlot2().getBytes(),Config.getDbEncoding()):item.getSlot2());
	
					// The ecare column list also has slot3 to slot10, giving 19 value columns from
					// send_dt to req_user_id instead of 11.
					if (Const._EC.equalsIgnoreCase(job.getClient())) {
						pstmt.setString(index++, 
								Config.useDbEncoding()?new String(item.getSlot3().getBytes(),Config.getDbEncoding()):item.getSlot3()
								);
						pstmt.setString(index++, 
								Config.useDbEncoding()?new String(item.getSlot4().getBytes(),Config.getDbEncoding()):item.getSlot4() 
								);
						pstmt.setString(index++,
								Config.useDbEncoding()?new String(item.getSlot5().getBytes(),Config.getDbEncoding()):item.getSlot5()
								);
						pstmt.setString(index++, 
								Config.useDbEncoding()?new String(item.getSlot6().getBytes(),Config.getDbEncoding()):item.getSlot6()
								);
						pstmt.setString(index++,
								Config.useDbEncoding()?new String(item.getSlot7().getBytes(),Config.getDbEncoding()):item.getSlot7()
								);
						pstmt.setString(index++, 
								Config.useDbEncoding()?new String(item.getSlot8().getBytes(),Config.getDbEncoding()):item.getSlot8()
								);
						pstmt.setString(index++, 
								Config.useDbEncoding()?new String(item.getSlot9().getBytes(),Config.getDbEncoding()):item.getSlot9()
								);
						pstmt.setString(index++,
								Config.useDbEncoding()?new String(item.getSlot10().getBytes(),Config.getDbEncoding()):item.getSlot10()
								);
					}
					pstmt.setString(index++, 
							Config.useDbEncoding()?new String(item.getReqDeptId().getBytes(),Config.getDbEncoding()):item.getReqDeptId());
					pstmt.setString(index++, 
							Config.useDbEncoding()?new String(item.getReqUserId().getBytes(),Config.getDbEncoding()):item.getReqUserId());
					if (Config.isUseRealtimeAcceptSeqUpload())
						pstmt.setString(index++, item.getRealtimeAcceptSeq());
					pstmt.setString(index++, Sprintf.format(item.getErrorMsg(),-250).trim());
					pstmt.setString(index++, sResendYn);
	
					// These bind part_message and tmpl_cd as empty strings.
					pstmt.setString(index++, "");
					pstmt.setString(index++, "");
	
					pstmt.executeUpdate();
	
					// Error code "250" is treated as success and never reaches the spam table.
					if (Config.useSpamLog() && job.getClient().equals("em") && bReal
							&& (!item.getSendCode().equals( "250"))   ) {   // 성공일 경우에는 스팸로그 테이블에 저장하지 않는다
						// Only the first prohibited word found in the error text causes an insert,
						// and then the loop breaks, so each line adds at most one spam row.
						for (int i = 0; i < Config.getSpamProhibitWords().size(); i++) {
							if (item.getErrorMsg().indexOf((String) Config.getSpamProhibitWords().get(i)) != -1) {
								index = 1;
								try {
									pstmt2.setInt(index++, iNo);
									pstmt2.setLong(index++, lResultSeq);
									pstmt2.setString(index++, item.getSeq());
									pstmt2.setString(index++, item.getRecordSeq() + "");
									pstmt2.setString(index++, Config.useDbEncoding() ? new String(item
											.getUserId().getBytes(), Config.getDbEncoding()) : item.getUserId());
	
									pstmt2.setString(index++, getDomain(item.getUserEmail(),iDgType));
									pstmt2.executeUpdate();
									iUploadSpamCount++;
								} catch (Exception ex) {
									logger.error(ex.getMessage(),ex);
									iUploadSpamBadCount++;
								}
								break;
							}
						}
					}
	
					if (Config.getDbServer().toUpperCase().equals("SYBASE"))
						IOUtil.commit(conn);
	
					else {
						// iUploadCount is checked before it is incremented, so commits happen
						// after the 1st, 1001st, 2001st and later successful rows. The finally
						// block commits whatever is left.
						if (iUploadCount % 1000 == 0)
							IOUtil.commit(conn);
					}
					// Reached only when the insert succeeded, so failed lines are not counted
					// here.
					iUploadCount++;
	
				} catch (SQLException se){
					writeBadLog(pwBad,job.getClient(),sTidNIndex,sLine,se);
					iBadCount++;
				} catch (Exception e) {
					writeBadLog(pwBad,job.getClient(),sTidNIndex,sLine,e);
					iBadCount++;
				}
			} 
		} catch (SQLException se) {
			logger.error("",se);
			throw new IOException(se);
		} finally {
	
			if (Config.useSpamLog() && pstmt2 != null) {
				try {
					pstmt2.executeBatch();
				} catch (Exception e) {
				}
			}

			// This final commit covers rows that were inserted after the last periodic commit.
			IOUtil.commitQuietly(conn);
			IOUtil.closeQuietly(raf);
	
			if (pwBad != null) {
				IOUtil.closeQuietly(pwBad);
				File f = new File(sBadFileName);
				if (f.length() == 0L)
					f.delete();
			}
	
			IOUtil.closeQuietly(pstmt);
			IOUtil.closeQuietly(pstmt2);
		}
	}

	/**
	 * Writes the line, a tab and the exception text, with CR and LF replaced by spaces so that
	 * each bad record stays on one line. Write failures are ignored.
	 */
	public static void writeBadLog(PrintWriter pwBad, String _sClient, String sTidNIndex, String _sLine, Exception _e) {
		try {
			pwBad.println(new StringBuffer( _sLine ).append("\t").append( _e.toString().trim().replace('\r',
					' ').replace('\n',' ')  ).toString());
		} catch(Exception _ee) {

		}
	}

	/**
	 * 이메일 주소에서 '@' 뒤의 도메인을 대문자로 반환한다.<br>
	 * '@'가 없으면 전체를 대문자로, _iDgType이 3이거나 이메일이 null이면 빈 문자열을 반환한다.<br>
	 *
	 * @param _sEmail
	 * @param _iDgType
	 * @return 도메인<br><br>
	 */
	public static String getDomain(String _sEmail, int _iDgType){
		if(_iDgType==3 || _sEmail==null){
			return "";
		}


		// Splits at the first '@', so "a@b@c" gives "B@C".
		int idx = _sEmail.indexOf("@");
		if(idx >= 0)
			return _sEmail.substring(idx+1).toUpperCase();
		else
			return _sEmail.toUpperCase();

	}

	/**
	 * NVSENDLOG, NVTESTSENDLOG 에 INSERT 하는 쿼리문 생성 <br>
	 * 
	 * @param sSid
	 * @param _sClient
	 * @param _bRealSend
	 * @param _sProductType
	 * @param _iChannelType
	 * @return <br>
	 */
	public static String getInsertSENDLOGQuery(String sSid, String _sClient, boolean _bRealSend, String _sProductType,
			int _iChannelType) {

		// The sid is placed in the SQL as a quoted literal, not as a placeholder. When none is
		// given, it falls back to the "sid" system property.
		if (sSid == null)
			sSid = System.getProperty("sid");
		if (_sProductType == null)
			_sProductType = "wiseU";

		String sTableName = null;

		// "em" matches case-insensitively here, while the ecare test uses case-sensitive equals.
		// The key column below uses equalsIgnoreCase for both.
		if (_sClient.equalsIgnoreCase(Const._EM) && _bRealSend) { // 대량 메일
			sTableName = "nvsendlog";
		} else if (_sClient.equalsIgnoreCase(Const._EM) && !_bRealSend) { // 테스트 메일
			sTableName = "nvtestsendlog";
		} else if (_sClient.equals(Const._EC) && _bRealSend) { // 이케어 메일
			sTableName = "nvecaresendlog";
		} else if (_sClient.equals(Const._EC) && !_bRealSend) { // 이케어 테스트 메일
			sTableName = "nvtestecaresendlog";
		}

		StringBuffer sbQuery = new StringBuffer();
		sbQuery.append("INSERT INTO ").append(sTableName);
		sbQuery.append(" (").append(
				_sClient.equalsIgnoreCase(Const._EM) ? "campaign_no" : _sClient.equalsIgnoreCase(Const._EC) ? "ecare_no"
						: "bill_no");
		sbQuery.append(", result_seq, sid,").append(Config.isSeqContainedListFile() ? " list_seq," : "").append(
				Config.UseRecordSeq() ? " record_seq," : "");

		if (_sClient.equalsIgnoreCase(Const._EC)) {
			sbQuery
			.append(" send_dt, send_tm, customer_email, customer_key, customer_nm, error_cd, send_domain, slot1, slot2, slot3, slot4, slot5, slot6, slot7, slot8, slot9, slot10, req_dept_id, req_user_id");
		} else {
			sbQuery
			.append(" send_dt, send_tm, customer_email, customer_key, customer_nm, error_cd, send_domain, slot1, slot2, req_dept_id, req_user_id");
		}

		if (Config.isUseRealtimeAcceptSeqUpload()) {
			sbQuery.append(", seq");
		}
		sbQuery.append(", err_msg, resend_yn, part_message, tmpl_cd");
		sbQuery.append(_iChannelType == 0 ? " " : " ,message_key ");

		// Example: client em, no optional columns and channel 0 give 2 + 11 + 4 = 17 placeholders.
		sbQuery.append(") values(?,?,'").append(sSid).append("',");
		sbQuery.append(Config.isSeqContainedListFile() ? "?," : "").append(Config.UseRecordSeq() ? "?," : "");
		if (_sClient.equalsIgnoreCase(Const._EC)) {
			sbQuery.append("?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");
		} else {
			sbQuery.append("?,?,?,?,?,?,?,?,?,?,?");
		}
		if (Config.isUseRealtimeAcceptSeqUpload()) {
			sbQuery.append(", ?");
		}
		sbQuery.append(",?, ?, ?, ?");
		sbQuery.append(_iChannelType == 0 ? "" : ",?");
		sbQuery.append(")");

		return sbQuery.toString();
	}

	/**
	 * NV_SPAM_SENDLOG 에 INSERT 하는 쿼리문 생성 <br>
	 * 
	 * @param sSid
	 * @param _sClient
	 * @param _bRealSend
	 * @param _sProductType
	 * @param _iChannelType
	 * @return <br>
	 */
	public static String getInsertSPAM_SENDLOGQuery(String sSid, String _sClient, boolean _bRealSend,
			String _sProductType, int _iChannelType) {

		if (sSid == null)
			sSid = System.getProperty("sid");
		if (_sProductType == null)
			_sProductType = "wiseU";

		String sTableName = null;
		sTableName = "nv_spam_sendlog";

		StringBuffer sbQuery = new StringBuffer();
		sbQuery.append("INSERT INTO ").append(sTableName);  
		sbQuery.append(" (").append(
				_sClient.equalsIgnoreCase(Const._EM) ? "campaign_no" : _sClient.equalsIgnoreCase(Const._EC) ? "ecare_no"
						: "bill_no");
		// Unlike the main insert, list_seq and record_seq are always present. The six placeholders
		// match the six binds in uploadEmailSendLog.
		sbQuery.append(", result_seq, sid, list_seq, record_seq, customer_key, send_domain ");

		sbQuery.append(") values(?,?,'").append(sSid).append("', ?, ?, ?, ?");
		sbQuery.append(")");

		return sbQuery.toString();
	}

	public static String getUpdateResultLogSts(String _sClient, boolean _bRealSend, int iNo, long lResultSeq,
			String _sSts, String _sProductType) {
		if (_sProductType == null)
			_sProductType = "wiseU";

		String sTableName = null;

		if (_sClient.equalsIgnoreCase(Const._EM) && _bRealSend) { // 대량 메일
			sTableName = "nvsendresult";
		} else if (_sClient.equalsIgnoreCase(Const._EM) && !_bRealSend) { // 테스트 메일
			sTableName = "nvtestsendresult";
		} else if (_sClient.equalsIgnoreCase(Const._EC) && _bRealSend) { // 이케어 메일
			sTableName = "nvecaresendresult";
		}

		// Status, number and sequence are written straight into the SQL text, so the statement
		// runs with no bound parameters.
		return new StringBuffer("UPDATE ").append(sTableName).append(" SET log_sts='").append(_sSts).append(
				"' WHERE ").append(
						_sClient.equalsIgnoreCase(Const._EM) ? "campaign_no"
								: _sClient.equalsIgnoreCase(Const._EC) ? "ecare_no" : "bill_no").append("=").append(iNo)
								.append(" AND result_seq=").append(lResultSeq).toString();
	}

	/**
	 * Returns an update that adds 1 to success_cnt when sendCode equals
	 * CodeProperties.MTS_TO_XURE_SUCCESS_CODE, and to etc_except_cnt otherwise. The caller binds
	 * the number and the result_seq.
	 */
	public static String getUpdateResultCnt(String _sClient, boolean _bRealSend, int iNo, String sendCode,
			String _sProductType) {
		if (_sProductType == null)
			_sProductType = "wiseU";
		String sTableName = null;

		if (_sClient.equalsIgnoreCase(Const._EM) && _bRealSend) { // 대량 메일
			sTableName = "nvsendresult";
		} else if (_sClient.equalsIgnoreCase(Const._EM) && !_bRealSend) { // 테스트 메일
			sTableName = "nvtestsendresult";
		} else if (_sClient.equals(Const._EC) && _bRealSend) { // 이케어 메일
			sTableName = "nvecaresendresult";
		} else if (_sClient.equals(Const._EC) && !_bRealSend) { // 이케어 테스트 메일
			sTableName = "nvtestecaresendresult";
		}

		if (sendCode.equals(CodeProperties.MTS_TO_XURE_SUCCESS_CODE)) {
			return new StringBuffer("UPDATE ").append(sTableName).append(" SET success_cnt=success_cnt+1 where ")
					.append(
							_sClient.equalsIgnoreCase(Const._EM) ? "campaign_no"
									: _sClient.equalsIgnoreCase(Const._EC) ? "ecare_no" : "bill_no").append(
											"=? AND result_seq=?").toString();
		} else {
			return new StringBuffer("UPDATE ").append(sTableName).append(" SET etc_except_cnt=etc_except_cnt+1 where ")
					.append(
							_sClient.equalsIgnoreCase(Const._EM) ? "campaign_no"
									: _sClient.equalsIgnoreCase(Const._EC) ? "ecare_no" : "bill_no").append(
											"=? AND result_seq=?").toString();
		}
	}

	/**
	 * Inserts a new send-result row holding only the keys and log_sts, on a connection it opens
	 * and closes itself.
	 */
	public static void insertLogSts(String _sSts, String dbName, boolean m_bRealSend, String m_sClient, int m_iNo,
			long m_lResultSeq) {
		iPreparedStatement pstmt = null;
		iStatement stmt = null;
		String query = null;
		iConnection _con = null;
		try {
			_con = new DBManager().getConnection();
			if (m_bRealSend) { // 대량메일
				if (m_sClient.equals(Const._EM)) {
					pstmt = _con
							.prepareStatement("INSERT INTO nvsendresult(campaign_no, result_seq, log_sts) VALUES(?,?,?)");
				} else if (m_sClient.equals(Const._EC)) {
					pstmt = _con
							.prepareStatement("INSERT INTO nvecaresendresult(ecare_no, result_seq, log_sts) VALUES(?,?,?)");
				}
			}
			pstmt.setInt(1, m_iNo);
			pstmt.setLong(2, m_lResultSeq);
			pstmt.setString(3, _sSts);
			pstmt.executeUpdate();
			// Commits only on Sybase. Exceptions are logged with the result sequence and are not
			// rethrown.
			if (Config.getDbServer().toUpperCase().trim().equals("SYBASE"))
				IOUtil.commit(_con);
		} catch (Exception ex) {
			logger.error("[m_lResultSeq] " + m_lResultSeq, ex);
		} finally {
			IOUtil.closeQuietly(pstmt);
			IOUtil.closeQuietly(_con);
		}
	}
}

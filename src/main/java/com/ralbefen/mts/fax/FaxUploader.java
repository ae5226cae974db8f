/*
 * Writes fax job records into database tables through statements that are prepared on first use
 * and then reused. insertSSsecurityFaxInterfaceTable adds one if_fax_statistics row per FaxItem
 * and reports the outcome as a status string instead of throwing. insertSendLog adds one send-log
 * row per FaxData and rethrows any failure. The inherited m_sClient, compared with Const._EM or
 * Const._EC, picks the table, the column set and the campaign_type literal. Both insert methods
 * are synchronized because they share the cached statements and the inherited connection.
 */
package com.ralbefen.mts.fax;

import com.ralbefen.ASE.agent.faxagent.FaxData;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.UploadBase;
import com.ralbefen.sw.tms.tm.Const;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FaxUploader extends UploadBase {
    private static final Logger logger = LoggerFactory.getLogger(FaxUploader.class);
    
    /**
     * Prepared on the first interface insert and then reused, so the sid and the sending mode
     * written into the SQL as literals are the ones from that first call.
     */
    private iPreparedStatement m_pstmtInterface;
    private iPreparedStatement m_pstmtSendLog;
    private iPreparedStatement m_pstmtUpdateSendResult;

    /**
     * Constructor FaxUploader.
     * 
     * @param _sTid
     * @param _sClient
     * @throws ClassNotFoundException
     * @throws SQLException
     * @throws Exception
     */
    public FaxUploader(String _sTid, String _sClient) throws ClassNotFoundException, SQLException, Exception {
        super(_sTid, _sClient);
    }

    /**
     * Method close.
     * 
     */
    public void close() {
        // The base resources are released first. The cached statements are then closed and nulled,
        // so a later insert would prepare a new statement.
        super.close();
        IOUtil.closeQuietly(m_pstmtInterface);
        m_pstmtInterface = null;
        IOUtil.closeQuietly(m_pstmtSendLog);
        m_pstmtSendLog = null;
    }
    
    /**
     * Accepts null, so callers can release an uploader that was never created.
     */
    public static void closeQuietly(FaxUploader uploader) {
        if (uploader != null) uploader.close();
    }    

    /**
     * Method insertSSsecurityFaxInterfaceTable.
     * 
     * @param _bRealSend
     * @param item
     * @return String
     */
    public synchronized String insertSSsecurityFaxInterfaceTable(boolean _bRealSend, FaxItem item) {

        // Read on every call, but the value is only used when the statement is built.
        String sid = System.getProperty("sid");

        try {
            // If m_sClient matches neither Const._EM nor Const._EC, no statement is built and the
            // first setInt throws. The catch below turns that into an "800" result.
            if (m_pstmtInterface == null) {
                if (m_sClient.equalsIgnoreCase(Const._EM)) {
                    m_pstmtInterface = m_con
                            .prepareStatement("INSERT INTO if_fax_statistics(campaign_no "
                                    + ",result_seq "
                                    + ",customer_key "
                                    + ",dialno, campaign_type"
                                    + ",list_seq "
                                    + ",sid, requestdate, requesttime, tiffolderpath, tiffilename, sending_mode) "
                                    + "VALUES(?,?,?,?,'C',?,'" + sid + "',?,?,?,?,'" + (_bRealSend ? "R" : "T")
                                    + "')");
                } else if (m_sClient.equalsIgnoreCase(Const._EC)) {
                    m_pstmtInterface = m_con
                            .prepareStatement("INSERT INTO if_fax_statistics(campaign_no "
                                    + ",result_seq "
                                    + ",customer_key "
                                    + ",dialno, campaign_type"
                                    + ",list_seq "
                                    + ",sid, requestdate, requesttime, tiffolderpath, tiffilename, sending_mode) "
                                    + "VALUES(?,?,?,?,'E',?,'" + sid + "',?,?,?,?,'" + (_bRealSend ? "R" : "T")
                                    + "')");
                }
            }

            // The campaign number and result sequence come from the inherited fields m_iNo and
            // m_lResultSeq, not from the item.
            m_pstmtInterface.setInt(1, m_iNo);
            m_pstmtInterface.setLong(2, m_lResultSeq);
            m_pstmtInterface.setString(3, item.getUserId());
            // dialno keeps at most 15 characters. An 18-character number is stored as its first 15
            // characters, and a null number fails here and returns "800".
            if (item.getPhoneNo().length() > 15) {
                m_pstmtInterface.setString(4, item.getPhoneNo().substring(0, 15));
            } else {
                m_pstmtInterface.setString(4, item.getPhoneNo());
            }
            m_pstmtInterface.setString(5, item.getListSeq());
            m_pstmtInterface.setString(6, item.getSendDate());
            m_pstmtInterface.setString(7, item.getSendTime());
            m_pstmtInterface.setString(8, item.getFilePath());
            m_pstmtInterface.setString(9, item.getFilename());

            logger.info(m_pstmtInterface.toString());

            m_pstmtInterface.executeUpdate();
            // The commit is explicit only when the configured DB server, trimmed and upper-cased,
            // equals SYBASE. Otherwise the connection's own commit mode decides when the row
            // becomes durable.
            if (Config.getDbServer().toUpperCase().trim().equals("SYBASE")) {
                IOUtil.commitQuietly(m_con);
            }
            // "250" signals success. Any failure writes a bad-log entry for the item and returns
            // "800 " followed by the exception text.
            return "250";
        } catch (Exception e) {
            writeBadLog(item, e);
            logger.error("", e);
            return "800 " + e.toString();
        }
    }

    /**
     * Method insertSendLog.
     * 
     * @param fd
     * @throws Exception
     */
    public synchronized void insertSendLog(FaxData fd) throws Exception {
        try {
            // The _EM insert has 16 placeholders and the _EC insert has 24. The bindings below are
            // 13 common values, 8 extra slots for _EC only, and 3 trailing values, which gives 16
            // or 24.
            if (m_pstmtSendLog == null) {
                StringBuffer sbQuery = new StringBuffer();
                if (m_sClient.equalsIgnoreCase(Const._EM)) {
                    sbQuery.append(" INSERT INTO nvsendlog                                                     ");
                    sbQuery.append("             (campaign_no, result_seq, sid, list_seq, record_seq,          ");
                    sbQuery.append("              customer_key, customer_nm, customer_email, send_dt, send_tm, ");
                    sbQuery.append("              error_cd, slot1, slot2, req_dept_id, req_user_id, seq)       ");
                    sbQuery.append("      VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)              ");
                } else if (m_sClient.equalsIgnoreCase(Const._EC)) {
                    sbQuery.append(" INSERT INTO nvecaresendlog                                                ");
                    sbQuery.append("             (ecare_no, result_seq, sid, list_seq, record_seq,             ");
                    sbQuery.append("              customer_key, customer_nm, customer_email, send_dt, send_tm, ");
                    sbQuery.append("              error_cd, slot1, slot2, slot3, slot4, slot5, slot6, slot7,   ");
                    sbQuery.append("              slot8, slot9, slot10, req_dept_id, req_user_id, seq)         ");
                    sbQuery.append("      VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
                }
                // Turning auto-commit on makes each send-log row commit by itself. It also changes
                // the mode of the shared connection that the interface insert uses.
                m_con.setAutoCommit(true);
                m_pstmtSendLog = m_con.prepareStatement(sbQuery.toString());
            }

            int i = 1;

            m_pstmtSendLog.setInt(i++, m_iNo);
            m_pstmtSendLog.setLong(i++, m_lResultSeq);
            m_pstmtSendLog.setString(i++, m_sSid);
            m_pstmtSendLog.setString(i++, fd.getListSeq());
            // record_seq is always written as "0".
            m_pstmtSendLog.setString(i++, "0");
            m_pstmtSendLog.setString(i++, fd.getReceiverId());
            m_pstmtSendLog.setString(i++, fd.getReceiverNm());
            // The customer_email column receives the receiver's fax number.
            m_pstmtSendLog.setString(i++, fd.getReceiverFaxNum());
            // The reserved time is split at index 8. A 14-character yyyyMMddHHmmss value gives an
            // 8-character date and a 6-character time, and a value shorter than 8 characters
            // throws.
            m_pstmtSendLog.setString(i++, fd.getReservedTime().substring(0, 8));
            m_pstmtSendLog.setString(i++, fd.getReservedTime().substring(8));
            m_pstmtSendLog.setString(i++, "1"); // error_cd

            m_pstmtSendLog.setString(i++, fd.getSlot1());
            m_pstmtSendLog.setString(i++, fd.getSlot2());

            if (m_sClient.equalsIgnoreCase(Const._EC)) {
                m_pstmtSendLog.setString(i++, fd.getSlot3());
                m_pstmtSendLog.setString(i++, fd.getSlot4());
                m_pstmtSendLog.setString(i++, fd.getSlot5());
                m_pstmtSendLog.setString(i++, fd.getSlot6());
                m_pstmtSendLog.setString(i++, fd.getSlot7());
                m_pstmtSendLog.setString(i++, fd.getSlot8());
                m_pstmtSendLog.setString(i++, fd.getSlot9());
                m_pstmtSendLog.setString(i++, fd.getSlot10());
            }
            m_pstmtSendLog.setString(i++, ""); // req_dept_id
            m_pstmtSendLog.setString(i++, fd.getUid());
            m_pstmtSendLog.setString(i++, fd.getSeq());
				
            if (Config.isTrace()) {
                logger.info(m_pstmtSendLog.toString());
            }

            m_pstmtSendLog.executeUpdate();
        } catch (Exception e) {
            // Unlike the interface insert, failures here propagate, so the sender's pass stops at
            // this item.
            logger.error(e.getMessage(), e);
            throw e;
        }
    }
}

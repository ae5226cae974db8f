/*
 * Drains the shared send target queue and writes each item as a row of em_tran. For lms and mms
 * items it first writes an em_tran_mms row and links it through the sequence value it reads back.
 * Phone number, callback and message text are encrypted before binding. With a positive batch
 * count, rows are batched and committed every batch-count rows, with a final flush once the queue
 * is empty; otherwise each row is executed and committed alone. Every item, sent or not, is logged
 * and removed from the queue, and any failure is kept in m_exception for the owning job to read
 * after join.
 */
package com.ralbefen.mts.message;

import com.ralbefen.ASE.agent.messageagent.MessageBaseItem;
import com.ralbefen.common.security.DataSecurity;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.util.StringUtil;
import com.ralbefen.common.util.Util;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.SendProcessManager;
import com.ralbefen.mts.SendTargetQueue;
import com.ralbefen.mts.util.MonitorInfo;
import com.ralbefen.mts.util.dto.Job;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageSender extends SendProcessManager{
    private static final Logger logger = LoggerFactory.getLogger(MessageSender.class);
    /**
     * Rows bound since the last commit whose success has been credited; it spans calls to
     * insertMessageSendData and is reset after each credit.
     */
    private int cnt = 0;

    private DataSecurity security = DataSecurity.getInstance();;

    public MessageSender(Job _job, MonitorInfo _info, SendTargetQueue sendTargetQueue) throws Exception {
        super(_job, _info, sendTargetQueue);
    }

    public void run() {
        // In send mode R, the LW status is written at start when m_bUpdateLogSts is false, and LE
        // at the end when it is true; the mode is compared upper-cased.
        if (!m_bUpdateLogSts && "R".equals(m_Info.getSendMode().toUpperCase())) {
            updateResultStatus("LW", "upload start");
        }

        try{
            sendMessageData();
        }catch (Exception e){
            logger.error("[TID] " + m_Info.getTid() + (""), e);
            m_exception = e;
            return;
        }finally {
            if (m_bUpdateLogSts && "R".equals(m_Info.getSendMode().toUpperCase())) {
                updateResultStatus("LE", "upload end");
            }
            // Set in finally so it is raised whether the send ended normally or by exception.
            m_bThreadDeath = true;
        }
    }

    private void sendMessageData(){
        MessageBaseItem item = null;
        String rtnMsg = "";
        

        try{
            // The insert statement is prepared once and reused for every item and batch.
            if (m_pstmtSendInsert == null) {
				m_pstmtSendInsert = m_con.prepareStatement(getInsertQuery());
			}


            // The loop ends when the monitor says not to continue or the queue yields null; items
            // already marked completed skip the insert but are still logged and removed.
            while (m_Info.isContinue() && ((item = (MessageBaseItem) m_sendTargetQueue.getTargetQueue()) != null)) {
                m_Info.updateUMSResult();
                if (!item.isCompleted()) {

                    item.setCallback(m_Info.getMailFrom());
                    rtnMsg = insertMessageSendData(item);

                    // The leading underscore marks that a commit just happened, so the rows
                    // counted since the last credit are credited and the counter is reset before
                    // the code is stored as plain "010". With batch count 100 and 250 items, items
                    // 100 and 200 each credit 100, and the last 50 are credited by the flush after
                    // the loop.
                    if("_010".equals(rtnMsg)){
                        m_Info.updateSuccessCnt(cnt);
                        cnt = 0;
                        rtnMsg = rtnMsg.replaceAll("_", "");
                    }
                    item.setCode(rtnMsg);
                }
                item.setPartMessage(item.getMsg());
                insertSendLog(item);

                m_sendTargetQueue.removeTargetQueue(item);
            }

            // Flushes the partial final batch; with batch count 0 every row was already committed,
            // so nothing is pending.
            if(Config.getMessageBatchCnt() > 0){
                m_pstmtSendInsert.executeBatch();
                logger.info(m_pstmtSendInsert.toString());
                dbCommit(m_con);
                m_Info.updateSuccessCnt(cnt);
            }

        }catch (SQLException e){
            logger.error(e.getMessage(), e);
            m_exception = e;

            dbRollback(m_con);
        }
    }


    /**
     * Returns "_010" when this row's work was committed, "010" when it was only added to a pending
     * batch, and "020" on an SQL error.
     */
    private String insertMessageSendData(MessageBaseItem item){
        String rtnMsg = "010";
        int messageBatchCnt = Config.getMessageBatchCnt();
        // True only when the type is exactly "lms" or "mms", since matches needs the whole string
        // to fit one branch; the check is case-sensitive.
        boolean mmsFlag = item.getType().matches("^lms|mms$");


        try{
            if(mmsFlag) {
				insertMms(item);
			}

            setPrepareStatement(item);
            cnt++;

            // With a positive batch count the row is queued and committed only when cnt reaches a
            // multiple of it; with zero or less it is executed and committed right away.
            if(messageBatchCnt > 0){
                m_pstmtSendInsert.addBatch();
                m_pstmtSendInsert.clearParameters();

                if(cnt % messageBatchCnt == 0){
                    m_pstmtSendInsert.executeBatch();
                    m_pstmtSendInsert.clearBacth();
                    dbCommit(m_con);
                    rtnMsg = "_"+rtnMsg;
                }
            }else{
                m_pstmtSendInsert.execute();
                dbCommit(m_con);
                rtnMsg = "_" + rtnMsg;
            }
        }catch (SQLException e){
            logger.error(e.getSQLState(),e);
            m_exception = e;
            rtnMsg = "020";
            // A failed batch run is rolled back whole, so the rows counted for it are not credited.
            if(messageBatchCnt > 0 && cnt % messageBatchCnt == 0) cnt = 0;

            dbRollback(m_con);
        }


        return rtnMsg;
    }

    /**
     * insert em_tran_mms and set item's mms_seq
     * @param item
     * @throws SQLException
     */
    private void insertMms(MessageBaseItem item) throws SQLException{
        // Binds the twelve em_tran_mms placeholders in column order: file count plus one,
        // encrypted body, subject, then three type/name/"ALL" triples. Each slot beyond the item's
        // file count gets three VARCHAR nulls.
        int idx = 0;
        if(this.m_pstmtMmsDataInsert == null){
            this.m_pstmtMmsDataInsert = m_con.prepareStatement(this.getInsertDataQuery());
        }
        String[] fileNames = item.getArrFileName();
        String type = "";

        idx++;
        this.m_pstmtMmsDataInsert.setInt(idx, item.getFileCnt() + 1);
        idx++;
        this.m_pstmtMmsDataInsert.setString(idx, security.securityWithColumn(item.getMsg(), "MMSBODY", "ENCRYPT")); // 암호화
        idx++;
        this.m_pstmtMmsDataInsert.setString(idx, item.getSubject());
        // Only the first three file names are stored, and fileNames must hold at least
        // min(fileCnt, 3) entries. The extension mapping is .txt to TXT, .jpg to IMG, .ma3 to ADO,
        // and .skm or .k3g to MOV; any other name gets an empty type. For fileCnt 1 with "a.JPG",
        // slot one gets IMG and slots two and three are null.
        for(int i=0; i<3; i++){
            if(item.getFileCnt() > i){
                type = "";
                if(fileNames[i].toLowerCase().endsWith(".txt")) {
					type = "TXT";
				}
                else if(fileNames[i].toLowerCase().endsWith(".jpg")) {
					type = "IMG";
				}
                else if(fileNames[i].toLowerCase().endsWith(".ma3")) {
					type = "ADO";
				}
                else if(fileNames[i].toLowerCase().endsWith(".skm") || fileNames[i].toLowerCase().endsWith(".k3g")) {
					type = "MOV";
				}
                idx++;
                this.m_pstmtMmsDataInsert.setString(idx, type);
                idx++;
                this.m_pstmtMmsDataInsert.setString(idx, fileNames[i]);
                idx++;
                this.m_pstmtMmsDataInsert.setString(idx, "ALL");
            }else{
                idx++;
                this.m_pstmtMmsDataInsert.setNull(idx, Types.VARCHAR);
                idx++;
                this.m_pstmtMmsDataInsert.setNull(idx, Types.VARCHAR);
                idx++;
                this.m_pstmtMmsDataInsert.setNull(idx, Types.VARCHAR);
            }
        }
        if(Config.isTrace()) {
			logger.info(this.m_pstmtMmsDataInsert.toString());
		}
        this.m_pstmtMmsDataInsert.executeUpdate();


        // The sequence query result becomes the item's message seq, which setPrepareStatement then
        // binds to tran_etc4 of the em_tran row; if the query returns no row the seq is left
        // unchanged.
        if(selectSeq == null){
            selectSeq = m_con.prepareStatement(getSequence("EM_TRAN_MMS_SEQ"));
        }
        iResultSet rs = selectSeq.executeQuery();

        if(rs.next()){
            item.setMessageSeq(rs.getLong(1));
            logger.info("mms sequence ::: " + item.getMessageSeq());
        }
    }

    /**
     * Binding order must match getInsertQuery's column list: eighteen fixed values, then
     * req_dept_id and list_seq when enabled, in that order. On Oracle and DB2, tran_pr comes from
     * a sequence and takes no parameter.
     */
    private void setPrepareStatement(MessageBaseItem item) throws SQLException{
        int idx = 0;
        Timestamp time = dateFormat(item.getReservedTime());

        this.m_pstmtSendInsert.setString(++idx, item.getUserId());
        this.m_pstmtSendInsert.setString(++idx, 
        		security.securityWithColumn(item.getPhoneNo(), "TRANPHONE", "ENCRYPT"));
        this.m_pstmtSendInsert.setString(++idx
        		, security.securityWithColumn(item.getCallback(), "TRANCALLBACK", "ENCRYPT"));
        this.m_pstmtSendInsert.setString (++idx,  this.getTranStatus(item));
        this.m_pstmtSendInsert.setTimestamp(++idx, time);
        this.m_pstmtSendInsert.setString(++idx,
        		"sms".equals(item.getType())? security.securityWithColumn(item.getMsg(), "TRANMSG", "ENCRYPT"):null);
        this.m_pstmtSendInsert.setString(++idx, m_bSchedule? "S":"R");
        this.m_pstmtSendInsert.setString(++idx, item.getType());
        this.m_pstmtSendInsert.setLong(++idx, item.getMessageSeq());
        // tran_type is "4" for sms in any case and "6" for every other type.
        this.m_pstmtSendInsert.setString(++idx, "sms".equals(item.getType().toLowerCase())? "4":"6");
        this.m_pstmtSendInsert.setString(++idx, m_Info.getClient());
        this.m_pstmtSendInsert.setInt(++idx, Integer.parseInt(m_Info.getNo()));
        // Drops the first 15 characters of the TID; the rest must parse as a long or a
        // NumberFormatException is thrown.
        this.m_pstmtSendInsert.setLong(++idx, Long.parseLong(m_Info.getTid().substring(15)));
        this.m_pstmtSendInsert.setString(++idx, item.getSeq());
        this.m_pstmtSendInsert.setString(++idx, item.getSvcId());
        this.m_pstmtSendInsert.setString(++idx, item.getSlot1());
        this.m_pstmtSendInsert.setString(++idx, item.getSlot2());
        this.m_pstmtSendInsert.setString(++idx, item.getReqUserId());
        if(Config.useReqDeptId()){
            ++idx;
            this.m_pstmtSendInsert.setString(idx, StringUtil.defaultIfBlank(item.getReqDeptId(), "admin"));
        }

        if(Config.getLstResendUse()){
            // LST재발송 id 처리용(Lengnth : 10, 0 Fill)
            ++idx;
            this.m_pstmtSendInsert.setString(idx, Util.format(item.getListSeq(), 10, '0'));
        }
    }

    /**
     * Status is "9" when _SUB_TYPE is "N", otherwise "1". With global SMS on, the phone check
     * alone decides: "1" when it passes, "A" when not.
     */
    private String getTranStatus(MessageBaseItem item){
        String tranStatus = "N".equals(m_htCommand.get("_SUB_TYPE"))? "9":"1";
        
        if(Config.isUseGlobalSms()) {
			tranStatus = checkCountryCode(item.getPhoneNo())? "1":"A";
		}
        
        return tranStatus;
    }

    /**
     * Builds the em_tran insert for the configured server. DB2 and Oracle add tran_pr filled by
     * em_tran_pr.nextval, MSSQL and MySQL bind 18 values, and any other server name yields an
     * empty string. Optional columns and their placeholders are appended in the same order.
     */
    private String getInsertQuery(){
        String DB = Config.getDbServer();
        StringBuilder appSql = new StringBuilder();
        StringBuilder appArgs = new StringBuilder();

        StringBuilder query = new StringBuilder();

        if(Config.useReqDeptId()){ // req_dept_id 추가
            appSql.append(", req_dept_id");
            appArgs.append(", ?");
        }

        if(Config.getLstResendUse()){ // list_seq 추가
            appSql.append(", list_seq");
            appArgs.append(", ?");
        }

        query.append("INSERT INTO em_tran ")
        .append("(").append(DB.toUpperCase().matches("^DB2|ORACLE$")? "tran_pr ,":"")
        .append("tran_id,tran_phone, tran_callback, tran_status, tran_date, tran_msg, tran_etc2, tran_etc3, tran_etc4, tran_type,")
        .append("service_type, service_no, result_seq, seq, svc_id, slot1,")
        .append("slot2, req_user_id" + appSql.toString())
        .append(") ");

        switch(DB.toUpperCase()){
            case "DB2" :
            case "ORACLE" :

            query.append("VALUES (em_tran_pr.nextval, ?, ?, ?, ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ?, ?, ?, ? " + appArgs.toString() + ")");
            break;
            case "MSSQL" :
            case "MYSQL" :

            query.append("VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " + appArgs.toString() + ")");
            break;
            default:
                query.delete(0, query.length());
                appSql.delete(0, appSql.length());
                appArgs.delete(0, appArgs.length());
            break;
        }
        return query.toString();
    }

    /**
     * DB2 and Oracle fill mms_seq from EM_TRAN_MMS_SEQ.nextval in the insert, MSSQL and MySQL omit
     * the mms_seq column, and other servers get an empty string.
     */
    private String getInsertDataQuery(){
        String DB = Config.getDbServer();
        StringBuffer query = new StringBuffer();

        query.append("INSERT INTO em_tran_mms ");
        query.append("(file_cnt, mms_body, mms_subject, file_type1, file_name1, service_dep1, file_type2, file_name2,");
        query.append("service_dep2, file_type3, file_name3, service_dep3 ");

        switch(DB.toUpperCase()){
            case "DB2" :
            case "ORACLE" :
            query.append(", mms_seq ) ");
            query.append("VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, EM_TRAN_MMS_SEQ.nextval )");
            break;
            case "MSSQL" :
            case "MYSQL" :
            query.append(" ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            break;
            default:
                query.delete(0, query.length());
            break;
        }
        return query.toString();
    }

    private boolean checkCountryCode( String phoneNum ) {
        boolean flag = false;
        // Strips every character except digits, plus, parentheses, caret and pipe, so
        // "010-1234-5678" becomes "01012345678".
        phoneNum = phoneNum.replaceAll("[^(^+|0-9)]","");

        // Needs a prefix 01, 001, +82 or 82, then one digit and up to 14 more. "01012345678"
        // matches as 01, then 0 and nine digits, so it returns true; "+15551234" fits no prefix
        // and returns false.
        String regEx = "^(01|001|\\+82|82){1}[0-9](?:[- ]?[0-9]){0,14}$";
        if(Pattern.matches(regEx, phoneNum)) {
			flag = true;
		}
        logger.info("checkCountryCode >>> "+flag);
        return  flag;
    }

}

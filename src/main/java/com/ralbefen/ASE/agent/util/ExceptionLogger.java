/*
 * Records per-job failures in two places. write appends a timestamped label and stack trace to a
 * log file opened by the constructor. insertSendLog inserts a failed-send row into the database
 * when the context's send mode is R. The connection and prepared statement are created lazily on
 * the first insert, reused for later rows, and each row is committed on its own. close must come
 * last: it releases the statement, connection and writer, then deletes the log file if nothing was
 * written to it.
 */
package com.ralbefen.ASE.agent.util;

import com.ralbefen.ASE.pscript.ScrProperties;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.security.DataSecurity;
import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.util.ChannelUtil;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.StringUtil;
import com.ralbefen.common.util.Util;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.util.DBManager;
import com.ralbefen.mts.util.UploadUtil;
import com.ralbefen.sw.tms.tm.Const;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionLogger {

    /**
     * logger
     */
    private static final Logger logger = LoggerFactory.getLogger(ExceptionLogger.class);
    /**
     * Opened at construction and flushed after every write, so entries reach the file even if
     * close is never called.
     */
    private PrintWriter pw;
    private String fileName;

    /**
     * Stays null until the first real-send insertSendLog call prepares it. Its bind order must
     * match the query built by UploadUtil.
     */
    protected iPreparedStatement	m_pstmtInsert;
    protected iConnection			m_con;
    protected DBManager		m_dbManager;

    private ScrProperties context;
    protected String m_sSid;
    private DataSecurity security = DataSecurity.getInstance();
    private boolean secuFlag = security.getSecurityFlag();
    private String channel;
    private int channelNo;

    private boolean m_bRealSend = false;

    /**
     * Constructor
     */
    public ExceptionLogger(ScrProperties pContext) throws Exception {
    	this.context = pContext;
        this.channel = (String) context.get("_CHANNEL_TYPE");
        this.m_bRealSend = ((String) context.get("_SEND_MODE")).equalsIgnoreCase("R");
        this.m_sSid = System.getProperty("sid");

    	// Files go under <log>/<sid>/exlog/<yyyyMMdd>, one directory per day; mkdirs creates any
    	// missing parents.
    	String dir = Config.getLog()
    					+ "/" + Config.getSid() + "/exlog/"
    					+ DateUtil.dateToString("yyyyMMdd", new Date());
    	File f = new File(dir);
    	if (!f.exists()) {
    		f.mkdirs();
    	}

    	// The name joins _TID and _CLIENT with no separator, e.g. T1 and EC give T1EC.exlog.
    	// FileWriter truncates an existing file of that name.
    	fileName = dir + "/" + (String) context.get("_TID") + (String) context.get("_CLIENT") + ".exlog";
        pw = new PrintWriter(new FileWriter(fileName));
    }


    /**
     * Writes a yyyyMMddHHmmss timestamp, a tab and the label on one line, then the stack trace,
     * and flushes at once.
     */
    public void write(String label, Exception e) throws IOException {
        String content = DateUtil.dateToString("yyyyMMddHHmmss", new Date()) + "\t" + label;
        pw.println(content);
        e.printStackTrace(pw);
        pw.flush();
    }

    public void insertSendLog(TextReader target, String receiver, String receiverId, String receiverNm, String errMsg, String seq, String reqDeptId) {
        try {
            // Rows are inserted only in real-send mode; other modes return without touching the
            // database.
            if(!this.m_bRealSend) return;
            String dateString = DateUtil.dateToString("yyyyMMddHHmmss", new Date());
            if(this.m_pstmtInsert == null) {
            	if(this.m_con == null) {
            		m_dbManager = new DBManager();
            		this.m_con = m_dbManager.getConnection();
            	}
            	// Auto-commit is turned off so that dbCommit commits each row and a failed row can
            	// be rolled back in the catch below.
            	this.m_con.setAutoCommit(false);
                this.m_pstmtInsert = this.m_con.prepareStatement(UploadUtil.getInsertSENDLOGQuery(this.m_sSid, (String) this.context.get("_CLIENT"), this.m_bRealSend, null, 1));
            }
                // Parameters are bound by position. The optional ones, gated by Config flags and
                // the client, must line up with the placeholders in the query from
                // UploadUtil.getInsertSENDLOGQuery.
                int iIndex = 1;
                this.m_pstmtInsert.setInt(iIndex++, Integer.parseInt((String) this.context.get("_CAMPAIGN_NO")));
                this.m_pstmtInsert.setLong(iIndex++, Long.parseLong((String) this.context.get("_RESULT_SEQ")));
                if(Config.isSeqContainedListFile()) this.m_pstmtInsert.setString(iIndex++, Util.format(target.getSeq(), 10, '0'));
                if(Config.UseRecordSeq()) this.m_pstmtInsert.setString(iIndex++, "0");
                // The 14-character timestamp is split into its first 8 characters (yyyyMMdd) and
                // its last 6 (HHmmss).
                this.m_pstmtInsert.setString(iIndex++, dateString.substring(0,8));
                this.m_pstmtInsert.setString(iIndex++, dateString.substring(8));
                String tmp = StringUtil.defaultIfBlank(receiver, "userConcat");
                // A blank receiver becomes "userConcat". When security is on, the value is
                // encrypted under PHONENUM for phone-number channels and under CUSTOMEREMAIL
                // otherwise.
                if(ChannelUtil.isUsePhoneNumber(this.channel)) this.m_pstmtInsert.setString(iIndex++, (this.secuFlag) ? this.security.securityWithColumn(tmp, "PHONENUM", "ENCRYPT") : tmp);
                else this.m_pstmtInsert.setString(iIndex++, (this.secuFlag) ? this.security.securityWithColumn(tmp, "CUSTOMEREMAIL", "ENCRYPT"): tmp);
                tmp = StringUtil.defaultIfBlank(receiverId, "userId");
                // Encodes with the platform default charset, then decodes those bytes as the
                // configured DB encoding.
                if(Config.useDbEncoding()) tmp = new String(tmp.getBytes(), Config.getDbEncoding());
                this.m_pstmtInsert.setString(iIndex++, tmp );
                
                receiverNm = StringUtil.defaultIfBlank(receiverNm, "userName");
                tmp = (this.secuFlag) ? this.security.securityWithColumn(receiverNm, "CUSTOMERNM", "ENCRYPT") : receiverNm;
                if(Config.useDbEncoding()) tmp = new String(tmp.getBytes(), Config.getDbEncoding());
                this.m_pstmtInsert.setString(iIndex++, tmp);

                this.m_pstmtInsert.setString(iIndex++, "900");
                this.m_pstmtInsert.setString(iIndex++, "");
                this.m_pstmtInsert.setString(iIndex++, "");
                this.m_pstmtInsert.setString(iIndex++, "");
                // slot3 to slot10 only where the client's SQL has them (e-care)
                if (Const._EC.equalsIgnoreCase((String) this.context.get("_CLIENT"))) {
                    this.m_pstmtInsert.setString(iIndex++, "");
                    this.m_pstmtInsert.setString(iIndex++, "");
                    this.m_pstmtInsert.setString(iIndex++, "");
                    this.m_pstmtInsert.setString(iIndex++, "");
                    this.m_pstmtInsert.setString(iIndex++, "");
                    this.m_pstmtInsert.setString(iIndex++, "");
                    this.m_pstmtInsert.setString(iIndex++, "");
                    this.m_pstmtInsert.setString(iIndex++, "");
                }
                this.m_pstmtInsert.setString(iIndex++, StringUtil.defaultIfBlank(reqDeptId, "admin"));
                this.m_pstmtInsert.setString(iIndex++, "admin");

                if (Config.isUseRealtimeAcceptSeqUpload()) this.m_pstmtInsert.setString(iIndex++, StringUtil.defaultIfBlank(seq, receiverId));

                this.m_pstmtInsert.setString(iIndex++, StringUtil.defaultIfBlank(errMsg, "Handler error"));
				this.m_pstmtInsert.setString(iIndex++, "N");
                this.m_pstmtInsert.setString(iIndex++, "");
                this.m_pstmtInsert.setString(iIndex++, "");
                this.m_pstmtInsert.setString(iIndex++, "");

                this.m_pstmtInsert.executeUpdate();
                this.dbCommit(this.m_con);
        }
        catch(Exception e) {
            // Any failure, including a non-numeric campaign number or result sequence, is rolled
            // back and logged rather than thrown to the caller.
            if (this.m_con != null) this.dbRollback(this.m_con);
            logger.error(e.getMessage(), e);
        }
    }


    /**
     * If the commit fails, the error is logged and the transaction is rolled back instead of
     * rethrowing.
     */
    protected void dbCommit(iConnection con) {
        try {
            IOUtil.commit(con);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            IOUtil.rollback(con);
        }
    }

    protected void dbRollback(iConnection con) {
        try {
            // Rolls back only when auto-commit is off. If reading that flag fails, it logs the
            // error and tries the rollback anyway.
            if (!con.getAutoCommit()) IOUtil.rollback(con);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            IOUtil.rollback(con);
        }
    }

    /**
     * Stream Close
     */
    public void close() {
        IOUtil.closeQuietly(this.m_pstmtInsert);
        IOUtil.closeQuietly(this.m_con);
        IOUtil.closeQuietly(pw);

        // A zero-length file means write was never called, so the file is removed rather than left
        // behind.
        File f = new File(fileName);
        if (f.exists() && f.length() == 0) {
        	f.delete();
        }
    }

}

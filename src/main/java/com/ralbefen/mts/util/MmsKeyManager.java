/*
 * Hands out increasing message sequence and key numbers from in-memory counters, seeded by
 * refreshKey from the largest msg_seq and msg_key values in three tables that begin with the
 * configured SID number. getMsgSeq and getMsgKey throw until a refresh has succeeded, and any
 * failed refresh resets that state. All counter reads and writes share one lock, so key requests
 * wait while a refresh runs, including its 15-second pause.
 */
package com.ralbefen.mts.util;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iDriverManager;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.util.Util;
import com.ralbefen.mts.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MmsKeyManager {
    private static final Logger logger = LoggerFactory.getLogger(MmsKeyManager.class);
    
    /**
     * Guards both counters and is held for the whole of refreshKey, so no key can be issued from
     * half-updated values.
     */
    private static Object m_lock = new Object();
    private static long m_lMsgSeq = 0L;
    private static long m_lMsgKey = 0L;

    /**
     * Each subquery's MAX is null when no row matches; the outer MAX and ISNULL turn an all-null
     * result into '0', which the refresh methods treat as "no keys yet".
     */
    private static final String m_sKeySelectQuery =
            " SELECT ISNULL(MAX(s.max_msg_seq),'0') AS msgseq, ISNULL(MAX(s.max_msg_key),'0') AS msgkey"
           +" FROM "
           +" ( SELECT MAX(msg_seq) AS max_msg_seq, MAX(msg_key) AS max_msg_key FROM nmms_send WHERE msg_seq LIKE ? AND msg_key LIKE ? "
           +" UNION ALL  SELECT MAX(msg_seq) AS max_msg_seq, MAX(msg_key) AS max_msg_key FROM nmms_send_broadcast "
           +" WHERE msg_seq LIKE ? AND msg_key LIKE ? "
           +" UNION ALL  SELECT MAX(msg_seq) AS max_msg_seq, MAX(msg_key) AS max_msg_key FROM nmms_result "
           +" WHERE msg_seq LIKE ? AND msg_key LIKE ? ) s";

    private static boolean m_bInit = false;

    /**
     * Pre-increments, so after a refresh that found a stored maximum of 100 the first call returns
     * "101".
     */
    public static String getMsgSeq() throws Exception {
        if(!m_bInit){
            throw new Exception("[MmsKeyManager] 초기화되지 않았습니다.");
        }
        String rtn = null;
        synchronized (m_lock) {
            rtn = Long.toString(++m_lMsgSeq);
        }
        return rtn;
    }

    public static String getMsgKey() throws Exception {
        if(!m_bInit){
            throw new Exception("[MmsKeyManager] 초기화되지 않았습니다.");
        }
        String rtn = null;
        synchronized (m_lock) {
            rtn = Long.toString(++m_lMsgKey);
        }
        return rtn;
    }

    public static void refreshKey() {
        iConnection conn = null;
        iPreparedStatement pstmt = null;
        iResultSet rs = null;

        synchronized (m_lock) {
            try {
                // The pause happens inside the lock, so getMsgSeq and getMsgKey block for these 15
                // seconds; an interrupt cuts it short and the interrupt flag is restored.
                Thread.sleep(15000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }

            try {
                String sMasSidNum = Config.getSidNum();
                conn = getConnection();
                pstmt = conn.prepareStatement(m_sKeySelectQuery);

                // All six placeholders get the same prefix pattern, a seq and key pair for each of
                // the three tables in query order.
                pstmt.setString(1, sMasSidNum+"%");
                pstmt.setString(2, sMasSidNum+"%");
                pstmt.setString(3, sMasSidNum+"%");
                pstmt.setString(4, sMasSidNum+"%");
                pstmt.setString(5, sMasSidNum+"%");
                pstmt.setString(6, sMasSidNum+"%");

                rs = pstmt.executeQuery();
                if (rs.next()) {
                    refreshMsgKey(rs.getString("msgkey"));
                    refreshMsgSeq(rs.getString("msgseq"));
                    // Marked ready only after both values parse; a parse error jumps to the catch
                    // and leaves the manager uninitialised.
                    m_bInit = true;
                } else {
                    m_bInit = false;
                    throw new Exception("[MmsKeyManager][refreshKey] Key Select의 결과가 없습니다.");
                }
            } catch (Exception ex) {
            	logger.error("[MmsKeyManager][refreshKey] error:",ex);
                // Any failure, including a connection error, disables key issuing until a later
                // refresh succeeds.
                m_bInit = false;
            } finally {
                IOUtil.closeQuietly(rs);
                IOUtil.closeQuietly(pstmt);
                IOUtil.closeQuietly(conn);
            }
        }
    }

    /**
     * A non-numeric value throws NumberFormatException, which refreshKey catches. Zero means no
     * matching row, so the counter is seeded from Config.getSidNum() followed by a Util.format
     * value.
     */
    private static void refreshMsgKey(String keyValue) {
        m_lMsgKey = Long.parseLong(keyValue);
        if (m_lMsgKey == 0) {
            m_lMsgKey = Long.parseLong(Config.getSidNum() + Util.format("", 9, '0'));
        }
        logger.info("[MmsKeyManager][refreshMsgKey] MsgKey = " + m_lMsgKey);
    }

    private static void refreshMsgSeq(String keyValue) {
        m_lMsgSeq = Long.parseLong(keyValue);
        if (m_lMsgSeq == 0) {
            m_lMsgSeq = Long.parseLong(Config.getSidNum() + Util.format("", 9, '0'));
        }
        logger.info("[MmsKeyManager][refreshMsgKey] MsgSeq = " + m_lMsgSeq);
    }

    /**
     * Loads the driver class named in Config, then opens a connection with the configured URL,
     * user, password and codec in auto-commit mode; on failure the partly opened connection is
     * closed before the exception is rethrown.
     */
    private static iConnection getConnection() throws Exception {
        iConnection con = null;
        try {
            Class.forName(Config.getJdbcDriver());
            String pwd = Config.getJdbcPassword();


			con = iDriverManager.getConnection( Config.getJdbcUrl(), 
																Config.getJdbcUser(), 
																pwd, 
																Config.getJdbcCodec());
            con.setAutoCommit(true);
        } catch (Exception e) {
            IOUtil.closeQuietly(con);
            throw e;
        }
        return con;

    }

}

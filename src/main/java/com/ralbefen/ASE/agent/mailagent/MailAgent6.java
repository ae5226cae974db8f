/*
 * Lets a script set one recipient at a time and send its rendered message through the SendManager
 * held in the script context, or write it to a preview spool file instead. The constructor takes
 * the handler id, the SendManager and the preview flag from the context and publishes a default
 * record sequence of "0". Most setters forward to SendManager only outside preview mode. The
 * record sequence is set on its own with setRecordSeq, while setRcpt normalizes the other
 * recipient fields and copies them into the context. The MailBody overloads send without DKIM
 * signing, and close clears the cached reader and commits.
 */
package com.ralbefen.ASE.agent.mailagent;

import com.ralbefen.ASE.agent.util.TextReader;
import com.ralbefen.ASE.pscript.ASEException;
import com.ralbefen.ASE.pscript.ScrProperties;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.mail.SendManager;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * E-Mail Agent 사용자를 위한 class
 * </pre>
 */
public class MailAgent6 {

    private static final Logger logger = LoggerFactory.getLogger(MailAgent6.class);

    private SendManager m_smtpServer;
    private ScrProperties m_scrContext;

    private String m_sUserEmail;
    private String m_sUserID;
    private String m_sUserName;
    /**
     * Defaults to "0" and is written to the context at construction, by setRecordSeq and by every
     * setRcpt.
     */
    private String m_sRecordSeq = "0";

    // 사용자Slot 정보를 위해
    private String m_sSlot1;
    private String m_sSlot2;
    /**
     * Passed by reference to every SendManager.send; setAdditionalDataMap swaps in a new map,
     * which later sends then use.
     */
    private Map<String, Object> additionalDataMap = new HashMap<String, Object>();

    // 작업자 정보를 담음
    private String m_sHandlerID;
    private boolean m_bSmtpRealSend;
    // mail 전송 commit 했는가?
    private boolean m_bCommit = false;

    // preview나 realsend나?
    private boolean m_bPreviewYN = false;

    // realtime 요청 정보
    private String m_sRequestDeptId = "";
    private String m_sRequestUserId = "";
    private String m_sRealtimeAcceptSeq = "";

    /**
     * Taken from the context "record" entry on the first send that finds a TextReader there, then
     * reused until close clears it.
     */
    private TextReader m_trReader;

    public MailAgent6(ScrProperties context) {
        m_scrContext = context;
        m_sHandlerID = (String) m_scrContext.get("_HANDLER_ID");
        m_smtpServer = (SendManager) m_scrContext.get("_SENDMANAGER");
        // _PREVIEW_YN must be present, since a null value throws here; only "Y" in any case turns
        // preview on. No retry count is applied here, so the script sets it through setRetry.
        m_bPreviewYN = ((String) this.m_scrContext.get("_PREVIEW_YN")).equalsIgnoreCase("Y");
        // Publishes the default so the context has _RECORD_SEQ before any setRcpt.
        m_scrContext.put("_RECORD_SEQ", m_sRecordSeq);
    }

    public void undeleteSpool() {
        if (m_bPreviewYN)
            return;
        m_smtpServer.setUndeleteSpool(true);
    }

    public void setSmtpSendMode(String mode) throws ASEException {
        // Matching ignores case and surrounding spaces; an unknown mode throws even in preview
        // mode because the check comes first.
        mode = mode.trim().toUpperCase();
        if (mode.equals("REAL"))
            m_bSmtpRealSend = true;
        else if (mode.equals("TEST"))
            m_bSmtpRealSend = false;
        else
            throw new ASEException("Usage: setSendMode(\"real\" or \"test\")");

        if (m_bPreviewYN)
            return;

        m_smtpServer.setSmtpSendMode(m_bSmtpRealSend);
    }

    public synchronized void setRetry(int count) {

        if (m_bPreviewYN)
            return;

        m_smtpServer.setRetry(count);

    }

    public synchronized void setMimeSave(String sMimeSave) throws Exception {
        boolean bMimeSave = false;
        // The match is exact and case-sensitive, so "true" leaves MIME saving off; null throws
        // even in preview mode.
        if (sMimeSave.equals("TRUE"))
            bMimeSave = true;
        else
            bMimeSave = false;
        if (m_bPreviewYN)
            return;
        m_smtpServer.setMimeSave(bMimeSave);
    }

    public synchronized void setRetry(String count) {

        if (m_bPreviewYN)
            return;

        // The text is trimmed before parsing, e.g. " 3 " gives 3; non-numeric text throws
        // NumberFormatException.
        m_smtpServer.setRetry(Integer.parseInt(count.trim()));

    }

    public void setHelo(String domain) {
        if (m_bPreviewYN)
            return;
        m_smtpServer.setHelo(domain);
    }

    public void setMailFrom(String sMailFrom) {
        if (m_bPreviewYN)
            return;
        m_smtpServer.setMailFrom(sMailFrom);
    }

    /**
     * realtime 요청 정보를 설정해줌.
     *
     * @param requestDeptId
     *            realtime 요청 부서
     * @param requestDeptUserId
     *            realtime 요청 사용자아이디
     */
    public void setRequestInfo(String requestDeptId, String requestDeptUserId) {
        // Both values are trimmed, so a null argument throws; they stay in effect for every later
        // send.
        m_sRequestDeptId = requestDeptId.trim();
        m_sRequestUserId = requestDeptUserId.trim();
    }

    /**
     * realtime 접수 순번을 설정해줌.
     *
     * @param realtimeAcceptSeq
     */
    public void setRealtimeAcceptSeq(String realtimeAcceptSeq) {
        m_sRealtimeAcceptSeq = realtimeAcceptSeq;
    }

    public void setRecordSeq(String recordSeq) {
        // Applies to every later send until changed; setRcpt writes the same value to the context
        // again.
        this.m_sRecordSeq = recordSeq;
        m_scrContext.put("_RECORD_SEQ", m_sRecordSeq);
    }

    public void setRcpt(String email, String id, String name) {
        // Both slots default to empty, which setRcpt turns into a single space.
        setRcpt(email, id, name, "", "");
    }

    public void setRcpt(String email, String id, String name, String slot1) {
        setRcpt(email, id, name, slot1, "");
    }

    public void setRcpt(String email, String id, String name, String slot1, String slot2) {
        // email, user_id는 null이 들어올수 있으며, 공백은 공백으로 처리하도록 한다.
        if (email == null)
            email = "";
        email = email.trim();
        if (email.equals(""))
            email = " ";
        if (id == null)
            id = "";
        id = id.trim();
        if (id.equals(""))
            id = " ";
        if (name == null)
            name = "";
        name = name.trim();
        if (name.equals(""))
            name = " ";
        if (slot1 == null)
            slot1 = "";
        slot1 = slot1.trim();
        if (slot1.equals(""))
            slot1 = " ";
        if (slot2 == null)
            slot2 = "";
        slot2 = slot2.trim();
        if (slot2.equals(""))
            slot2 = " ";

        m_sUserEmail = email;
        m_sUserID = id;
        m_sUserName = name;
        m_sSlot1 = slot1;
        m_sSlot2 = slot2;

        m_scrContext.put("_CUSTOMER_EMAIL", email);
        m_scrContext.put("_CUSTOMER_ID", id);
        m_scrContext.put("_CUSTOMER_NM", name);
        m_scrContext.put("_RECORD_SEQ", m_sRecordSeq);
    }

    public String send(String sMessageEmail, String content, String subject) throws Exception {
        if (m_bPreviewYN)
            return previewSend(content);

        try {
            // A TextReader in "record" supplies the list sequence and send code; otherwise the
            // list sequence comes from _LIST_SEQ and the send code is fixed at "701".
            if (m_scrContext.get("record") instanceof TextReader) {
                if (m_trReader == null)
                    m_trReader = (TextReader) m_scrContext.get("record");
                // Subject save mode overwrites slot1 with the subject until the next setRcpt.
                if (Config.isSubjectSaveMode()) {
                    m_sSlot1 = subject;
                }
                m_smtpServer.send(sMessageEmail, content, m_trReader.getSeq(), m_sRecordSeq, m_trReader.getSendCode(),
                        m_sUserEmail, m_sUserID, m_sUserName, m_sSlot1, m_sSlot2, m_sRequestDeptId, m_sRequestUserId,
                        m_sRealtimeAcceptSeq, additionalDataMap);
            }
            else {
                if (Config.isSubjectSaveMode()) {
                    m_sSlot1 = subject;
                }
                m_smtpServer.send(sMessageEmail, content, (String) m_scrContext.get("_LIST_SEQ"), m_sRecordSeq,
                        "701", m_sUserEmail, m_sUserID, m_sUserName, m_sSlot1, m_sSlot2, m_sRequestDeptId,
                        m_sRequestUserId, m_sRealtimeAcceptSeq, additionalDataMap);
            }

            // Returns the content unchanged once SendManager accepts it.
            return content;
        } catch (Exception ex) {
            logger.error("", ex);
            throw ex;
        }
    }

    public String send(MailBody body) throws Exception {
        // Sends the rendered body unsigned; in preview mode the inner send writes the preview
        // file.
        return send(body.getRcpt(), body.toString(), body.getOriSubject());

    }

    public String send(MailBody2 body) throws Exception {
        try {
            return send(body.getRcpt(), body.toString(), body.getOriSubject());
        } catch (Exception ex) {
            // An exception from the inner send has already been logged there, so it is logged
            // twice before being rethrown.
            logger.error("", ex);
            throw ex;
        }
    }

    /**
     * The flag is set even in preview mode, where SendManager is not called.
     */
    public void commit() throws Exception {
        m_bCommit = true;
        if (m_bPreviewYN)
            return;
        m_smtpServer.commit();
    }

    public void open() throws Exception {
    }

    /**
     * Drops the cached reader so a later send picks up the context "record" again, then commits.
     */
    public void close() throws Exception {
        m_trReader = null;
        commit();
    }

    /**
     * Writes the message to <spool>/preview/<_TID>_<_CUSTOMER_NIC>.mime, replacing any file of
     * that name, and stores it under _PREVIEW_MSG.
     */
    public String previewSend(String msg) throws Exception {
        FileOutputStream fos = null;
        StringBuffer bfFileFullPathName = new StringBuffer();
        StringBuffer FileName = new StringBuffer();

        try {
            FileName.append(m_scrContext.get("_TID")).append("_").append((String) m_scrContext.get("_CUSTOMER_NIC"));
            bfFileFullPathName.append(Config.getSpool()).append("/preview/").append(FileName.toString());
            fos = new FileOutputStream(bfFileFullPathName.toString() + ".mime", false);
            // getBytes uses the platform default charset.
            fos.write(msg.getBytes());
            fos.flush();
            m_scrContext.put("_PREVIEW_MSG", msg);
            return msg;
        } catch (Exception ex) {
            logger.error("", ex);
            throw ex;
        } finally {
            // The stream is closed whether or not the write failed.
            IOUtil.closeQuietly(fos);
        }
    }

    /**
     * @return AdditionalDataMap
     */
    public Map<String, Object> getAdditionalDataMap() {
        return additionalDataMap;
    }

    /**
     * @param map
     *            설정할 AdditionalDataMap
     */
    public void setAdditionalDataMap(Map<String, Object> map) {
        this.additionalDataMap = map;
    }

}

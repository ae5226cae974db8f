/*
 * Lets a script set one recipient at a time and send its rendered message through the SendManager
 * held in the script context, or write the message to a preview spool file instead. The
 * constructor takes the handler id, the SendManager and the preview flag from the context and
 * applies the retry count once. Most setters forward to SendManager only outside preview mode.
 * setRcpt normalizes recipient fields into instance state and copies them into the context, and
 * each send passes that state on. The MailBody overloads may first add a DKIM-Signature header,
 * chosen per recipient domain or for every recipient via setDkim; close clears cached state and
 * commits.
 */
package com.ralbefen.ASE.agent.mailagent;

import com.ralbefen.ASE.agent.util.TextReader;
import com.ralbefen.ASE.pscript.ASEException;
import com.ralbefen.ASE.pscript.ScrProperties;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.mail.SendManager;

import de.agitos.dkim.DKIMSigner;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * E-Mail Agent 사용자를 위한 class
 * record 사용가능
 * </pre>
 */
public class MailAgent5 {

    private static final Logger logger = LoggerFactory.getLogger(MailAgent5.class);

    private SendManager m_smtpServer;
    private ScrProperties m_scrContext;

    private String m_sUserEmail;
    private String m_sUserID;
    private String m_sUserName;
    private String m_sRecordSeq;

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
    /**
     * Set by setSmtpSendMode even in preview mode, where it is not forwarded.
     */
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
     * Rebuilt for each signed MailBody send and cleared by close.
     */
    private DKIMSigner dkimSigner;
    // dkim 전체 지정
    private boolean m_bDkimUseAll = false;
    /**
     * Recomputed for each MailBody send while DKIM is configured: true when the recipient domain
     * is listed, or when setDkim enabled signing for all.
     */
    private boolean m_bdkimUse = false;

    /**
     * Taken from the context "record" entry on the first send that finds a TextReader there, then
     * reused until close clears it.
     */
    private TextReader m_trReader;

    // 고객정보를 담고 있는 ScrContext 객체를 인자로 하고있음
    public MailAgent5(ScrProperties context) {
        m_scrContext = context;
        m_sHandlerID = (String) m_scrContext.get("_HANDLER_ID");
        m_smtpServer = (SendManager) m_scrContext.get("_SENDMANAGER");
        // _PREVIEW_YN must be present, since a null value throws here; only "Y" in any case turns
        // preview on. The flag is set before the retry count is applied because setRetry returns
        // early in preview mode, and outside preview a missing or non-numeric _RETRY_CNT throws.
        m_bPreviewYN = ((String) this.m_scrContext.get("_PREVIEW_YN")).equalsIgnoreCase("Y");
        // 실행초기에 한번만 SendManager에 설정
        setRetry((String) context.get("_RETRY_CNT"));
    }

    public void undeleteSpool() {
        if (m_bPreviewYN)
            return;
        m_smtpServer.setUndeleteSpool(true);
    }

    /**
     * SMTP Agent 전송 사용 여부 설정
     *
     * @param arg - 사용 여부 ("true" / "false")
     * @throws com.ralbefen.ASE.pscript.ASEException
     */

    public void setUseSmtpAgentSend(String arg) throws ASEException {
        // Forwarded even in preview mode; only "true" in any case enables it, and any other text,
        // including null, disables it.
        m_smtpServer.setUseSmtpAgentSend(Boolean.parseBoolean(arg));
    }

    public void setSmtpSendMode(String mode) throws ASEException {
        // Matching ignores case and surrounding spaces, e.g. " Real " becomes "REAL"; an unknown
        // mode throws even in preview mode because the check comes first.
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

    public synchronized void setRetry(String count) {

        if (m_bPreviewYN)
            return;

        // The text is trimmed before parsing, e.g. " 3 " gives 3; non-numeric text throws
        // NumberFormatException.
        m_smtpServer.setRetry(Integer.parseInt(count.trim()));

    }

    public synchronized void setMimeSave(String sMimeSave) throws Exception {
        if (m_bPreviewYN)
            return;
        // Only "true" in any case enables MIME saving.
        m_smtpServer.setMimeSave(Boolean.parseBoolean(sMimeSave));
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
        // send until set again.
        m_sRequestDeptId = requestDeptId.trim();
        m_sRequestUserId = requestDeptUserId.trim();
    }

    /**
     * realtime 접수 순번을 설정해줌.
     *
     * @param realtimeAcceptSeq
     */
    public void setRealtimeAcceptSeq(String realtimeAcceptSeq) {
        // Stored as given, without trimming, and sent with every later message.
        m_sRealtimeAcceptSeq = realtimeAcceptSeq;
    }

    public void setRcpt(String email, String id, String name) {
        // Defaults the record sequence to "0" and both slots to empty, which setRcpt turns into a
        // single space.
        setRcpt(email, id, name, "0", "", "");
    }

    public void setRcpt(String email, String id, String name, String recordSeq) {
        setRcpt(email, id, name, recordSeq, "", "");
    }

    public void setRcpt(String email, String id, String name, String recordSeq, String slot1) {
        setRcpt(email, id, name, recordSeq, slot1, "");
    }

    public void setRcpt(String email, String id, String name, String recordSeq, String slot1, String slot2) {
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
        m_sRecordSeq = recordSeq;
        m_sSlot1 = slot1;
        m_sSlot2 = slot2;

        // Only email, id, name and record sequence are copied into the context; the slots stay in
        // this object.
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
                // Subject save mode overwrites slot1 with the subject, and the value stays in
                // slot1 until the next setRcpt.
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
            // Logged here and rethrown to the script.
            logger.error("", ex);
            throw ex;
        }
    }

    public String send(MailBody body) throws Exception {
        if (!m_bPreviewYN) {
            // DKIM is decided only outside preview and only when enabled in Config.
            if (Config.useDkim()) {
                // Reset for each message so that a match for an earlier recipient does not carry
                // over.
                m_bdkimUse = false;
                if (!m_bDkimUseAll) {
                    // Compares the recipient domain with each trimmed configured domain, ignoring
                    // case, e.g. "Example.com" matches " example.com".
                    for (int i = 0; i < Config.getDkimUseDomain().length; i++) {
                        if (body.getRcptDomain().equalsIgnoreCase(Config.getDkimUseDomain()[i].trim())) {
                            m_bdkimUse = true;
                        }
                    }
                } else {
                    m_bdkimUse = true;
                }

                if (m_bdkimUse) {
                    try {
                        // A new signer is built for each signed message from the configured
                        // domain, selector and key file, with the sender address as identity.
                        dkimSigner = new DKIMSigner(Config.getDkimDomainName(), Config.getDkimSelector(), Config.getDkimKeyFilePath());
                        dkimSigner.setIdentity(body.getSenderEmail());
                        // The signature header must be added before body.toString() below, so that it
                        // appears in the rendered message that is sent. A signer that cannot be made
                        // is logged and the message goes out unsigned.
                        body.setExtension("DKIM-Signature", dkimSigner.sign(body.getHederLines(), body.getEncodedBody()));
                    } catch (Exception e) {
                        logger.error("", e);
                    }
                }
            }
        }
        // In preview mode this skips signing and the inner send writes the preview file.
        return send(body.getRcpt(), body.toString(), body.getOriSubject());

    }

    /**
     * Same DKIM decision and signing as the MailBody overload, applied to MailBody2.
     */
    public String send(MailBody2 body) throws Exception {
        if (!m_bPreviewYN) {
            if (Config.useDkim()) {
                m_bdkimUse = false;
                if (!m_bDkimUseAll) {
                    for (int i = 0; i < Config.getDkimUseDomain().length; i++) {
                        if (body.getRcptDomain().equalsIgnoreCase(Config.getDkimUseDomain()[i].trim())) {
                            m_bdkimUse = true;
                        }
                    }
                } else {
                    m_bdkimUse = true;
                }

                if (m_bdkimUse) {
                    try {
                        dkimSigner = new DKIMSigner(Config.getDkimDomainName(), Config.getDkimSelector(), Config.getDkimKeyFilePath());
                        dkimSigner.setIdentity(body.getSenderEmail());
                        body.setExtension("DKIM-Signature", dkimSigner.sign(body.getHederLines(), body.getEncodedBody()));
                    } catch (Exception e) {
                        logger.error("", e);
                    }
                }
            }
        }
        return send(body.getRcpt(), body.toString(), body.getOriSubject());

    }

    public void commit() throws Exception {
        // The flag is set even in preview mode, where SendManager is not called.
        m_bCommit = true;
        if (m_bPreviewYN)
            return;
        m_smtpServer.commit();
    }

    public void open() throws Exception {
    }

    /**
     * Drops the cached reader and signer, so a later send picks up the context "record" again,
     * then commits.
     */
    public void close() throws Exception {
        m_trReader = null;
        dkimSigner = null;
        commit();
    }

    /**
     * Writes the message to <spool>/preview/<_TID>_<_CUSTOMER_NIC>.mime, e.g. _TID "T1" and nic
     * "abc" give spool/preview/T1_abc.mime, and also stores it under _PREVIEW_MSG.
     */
    public String previewSend(String msg) throws Exception {
        FileOutputStream fos = null;
        StringBuffer bfFileFullPathName = new StringBuffer();
        StringBuffer FileName = new StringBuffer();

        try {
            FileName.append(m_scrContext.get("_TID")).append("_").append((String) m_scrContext.get("_CUSTOMER_NIC"));
            bfFileFullPathName.append(Config.getSpool()).append("/preview/").append(FileName.toString());
            // The false flag means an existing file of the same name is overwritten.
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

    public void setDkim(String s) {
        // Only "TRUE" in any case turns signing on for all recipients; any other value leaves the
        // current setting, so it cannot be turned back off.
        if (s.equalsIgnoreCase("TRUE")) {
            this.m_bDkimUseAll = true;
        }
    }

    public int getDivideSuspendNo() {
        if (m_bPreviewYN) {
            // -1 marks preview mode, where there is no SendManager state to report.
            return -1;
        } else {
            return m_smtpServer.getDivideSuspendNo();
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
     *            설정할 값
     */
    public void setAdditionalDataMap(Map<String, Object> map) {
        this.additionalDataMap = map;
    }

}

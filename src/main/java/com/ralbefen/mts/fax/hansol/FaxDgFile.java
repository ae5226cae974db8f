/*
 * Builds the list file for one fax job and queues the entries that the sender thread uploads. The
 * constructor opens the .lst file and replays the lines already written, up to the byte offset
 * stored in MonitorInfo, so a restarted job resumes both its count and its write position.
 * send(FaxData) appends one line per fax, queues the FaxData, and saves the new offset. commit
 * writes the .end marker file and then queues entries for the .lst and .end names after every
 * item. nextFaxData hands queued entries to the consumer. The other interface methods do nothing
 * here.
 */
package com.ralbefen.mts.fax.hansol;

import com.ralbefen.ASE.agent.faxagent.FaxData;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.Queue;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.fax.FaxDgFileInterface;
import com.ralbefen.mts.fax.FaxItem;
import com.ralbefen.mts.util.MonitorInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FaxDgFile implements FaxDgFileInterface {

    private static final Logger logger = LoggerFactory.getLogger(FaxDgFile.class);
    
    /**
     * The spool subdirectory that commit writes the .end file into.
     */
    private String m_sDir = Config.getMTSSpool() + "/fax";
    private Queue m_qFirstItems;
    private int m_iMakeBuffering;
    private MonitorInfo m_Info;
    private String m_sResultSeq;
    private String m_sClient;
    private RandomAccessFile m_rafMake;
    private int m_iIndex = 0;
    private int m_iMadeCnt = 0;
    private String m_sFileName;
    private Exception m_exception;
    /**
     * Stays 0, so all counts and recovery offsets are kept under handler slot 0.
     */
    private int iHandlerIndex = 0;

    /**
     * Constructor FaxDgFile.
     * 
     * @param _bRealSend
     * @param _sPartialFileName
     * @param _Info
     * @throws Exception
     */
    public FaxDgFile(boolean _bRealSend, String _sPartialFileName, MonitorInfo _Info) throws Exception {
        // check directory whether exists or not.
        File f = new File(m_sDir);
        // mkdir creates only the last level, so the spool directory itself must already exist.
        if (!f.exists()) f.mkdir();
        f = null;

        m_iMakeBuffering = Config.getMakeBuffering();

        m_Info = _Info;
        m_sClient = _Info.getClient();
        // Takes the transaction id from index 15 onward. A tid shorter than 15 characters throws
        // and the job cannot start.
        m_sResultSeq = m_Info.getTid().substring(15);

        // For example, partial name "p" and client "c" give "pc.lst". Mode "rw" creates the file
        // if it is missing and keeps the existing content.
        m_sFileName = new StringBuffer(_sPartialFileName).append(m_sClient).append(".lst").toString();
        m_rafMake = new RandomAccessFile(m_sFileName, "rw");
        m_qFirstItems = new Queue();

        // Each readLine leaves the pointer after the line it read, so the loop stops at the saved
        // offset, or at end of file. Later writes start from there and overwrite anything past it.
        // With an offset of 0 nothing is counted and writing starts at the beginning.
        while (m_rafMake.getFilePointer() < m_Info.getDomainGroupRecoveryInfo(iHandlerIndex)) {
            String line = m_rafMake.readLine();
            if (line == null) break;
            m_iMadeCnt++;
            line = null;
        }
        m_Info.setMakingCount(iHandlerIndex, m_iMadeCnt);
    }
    
    public Exception getException() {
        return m_exception;
    }

    public synchronized void send(FaxData fd) throws Exception {

        try {
            // The count is raised before the write. The offset is saved only after the line and
            // the queue entry exist, so a restart recounts only lines that were recorded
            // completely.
            m_iMadeCnt++;
            m_Info.setMakingCount(iHandlerIndex, m_iMadeCnt);

            // through ASE FaxAgent
            m_rafMake.write(fd.toString().getBytes());
            // The CRLF terminator is what readLine splits on when the constructor replays the
            // file.
            m_rafMake.write("\r\n".getBytes());
            m_qFirstItems.enQueue(fd);

            m_Info.setDomainGroupRecoveryInfo(iHandlerIndex, m_rafMake.getFilePointer());
            m_Info.syncListRecoveryInfo(iHandlerIndex);
            m_Info.save();
        } catch (Exception e) {
            // The exception is kept for getException and also rethrown to the producer.
            m_exception = e;
            throw e;
        }
    }

    public void send(String seq, String sRecvFaxNo, String userId, String userName, String sMsg, String slot1,
            String slot2, String reqDeptId, String reqUserId) throws Exception {
    }

    /**
     * The sender treats a null result as "nothing ready yet" and polls again after sleeping.
     */
    public synchronized FaxData nextFaxData() throws IOException {
        return (FaxData)m_qFirstItems.deQueue();
    }

    public FaxItem nextItem() throws IOException {
        return null;
    }

    public void close() {
        IOUtil.closeQuietly(m_rafMake);
        Queue.clear(m_qFirstItems);
        m_rafMake = null;
        m_qFirstItems = null;
        m_sClient = null;
        m_sResultSeq = null;
        m_Info = null;
        m_sFileName = null;
    }

    public void updateSendResult(FaxItem item, boolean bFirstTry) {
    }

    public void setMaxRetry(int iMaxRetry) {
    }

    public String getMessage(FaxItem item) {
        return null;
    }

    /**
     * Trims the number and removes hyphens, then accepts only 7 to 12 ASCII digits. "02-123-4567"
     * becomes "021234567" with 9 digits and passes, while anything containing "+" or spaces fails.
     */
    public boolean isCorrect(String _sPhoneNo) {
        if (_sPhoneNo == null) { return false; }

        _sPhoneNo = _sPhoneNo.trim();

        if (_sPhoneNo.indexOf('-') != -1) _sPhoneNo = _sPhoneNo.replaceAll("-", "");

        int length = _sPhoneNo.length();
        if (length < 7 || length > 12) {
            return false;
        }

        for (int i = 0; i < length; i++) {
            if ("0123456789".indexOf(_sPhoneNo.charAt(i)) < 0) { return false; }
        }

        return true;
    }

    public void commit() throws IOException {
        // The marker is named tid + client + ".end" and contains tid + client as its only content.
        String endFileName = m_sDir + "/" + m_Info.getTid() + m_sClient + ".end";

        // through ASE FaxAgent
        FaxData fdLst = new FaxData(m_Info.getTid() + m_sClient + ".lst");
        // The list entry is queued before the end entry, so the sender uploads the list before the
        // marker. Seeing the marker makes the sender stop its pass.
        m_qFirstItems.enQueue(fdLst);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(endFileName);
            fos.write((m_Info.getTid() + m_sClient).getBytes());

            FaxData fdEnd = new FaxData(m_Info.getTid() + m_sClient + ".end");
            // The end entry is queued only after the marker file is written. If the write fails,
            // no end entry is queued and the IOException reaches the caller.
            m_qFirstItems.enQueue(fdEnd);
        } catch (IOException e) {
            throw e;
        } finally {
            IOUtil.closeQuietly(fos);
        }
    }

    public void setMimeSave(boolean bMimeSave) throws Exception {
    }

    public void setUndeleteSpool(boolean bUndeleteSpool) {
    }
}

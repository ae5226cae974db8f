/*
 * Appends fax records to a list file and queues each record, plus list and end markers, for an
 * uploader to drain. The constructor opens the list file and counts existing lines up to the
 * recovery offset held in MonitorInfo, so a restarted job resumes its count and writes from that
 * offset. send writes one line, queues the record and saves the new offset. commit queues the list
 * file, then writes and queues an end file. nextFaxData takes queued items off one at a time, and
 * close releases everything and must come last.
 */
package com.ralbefen.mts.fax.incom;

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

/**
 * Writes the FAX list file and queues the files to upload
 *
 */
public class FaxDgFile implements FaxDgFileInterface {

    private static final Logger logger = LoggerFactory.getLogger(FaxDgFile.class);
    private int                     m_iIndex = 0;
    private int                     m_iMakeBuffering;
    /**
     * Records in the list file, including those recovered at startup; copied into MonitorInfo
     * after each change.
     */
    private int                     m_iMadeCnt = 0;
    /**
     * Filled by send and commit and drained by nextFaxData; FaxSendManager stops its session after
     * uploading the end entry.
     */
    private Queue                   m_qFirstItems;
    private RandomAccessFile        m_rafMake;
    private String                  m_sCampaignNoLast8;
    private String                  m_sClient;
    private String                  m_sDir = Config.getMTSSpool() + "/fax";
    private String                  m_sFileName;
    private String                  m_sResultSeq;
    private MonitorInfo             m_Info;
    /**
     * MonitorInfo slot for every count and recovery call here; it stays 0.
     */
    private int                     iHandlerIndex = 0;
    private Exception               m_exception;

    public void commit()
            throws IOException {

            String          sEndFile = m_sDir + "/" + m_Info.getTid() + m_sClient + ".end";

            FaxData         fdLst = new FaxData(m_Info.getTid() + m_sClient + ".lst");
            // The list entry is queued before the end entry, so the uploader sends the list before
            // it reaches the end marker. If writing the end file fails, the list entry stays
            // queued, no end entry is added and the IOException propagates.
            m_qFirstItems.enQueue(fdLst);

            FileOutputStream    fos = null;
            FaxData             fdEnd;

            try {
                fos = new FileOutputStream(sEndFile);
                fos.write((m_Info.getTid() + m_sClient).getBytes());

                // make end FaxData & en Queue
                fdEnd = new FaxData(m_Info.getTid() + m_sClient + ".end");
                m_qFirstItems.enQueue(fdEnd);

            } catch (IOException e) {

                throw e;
            } finally {
                IOUtil.closeQuietly(fos);
            }

    }

    public void close(){
        // After this the queue and info are null, so send, commit or nextFaxData would throw
        // NullPointerException.
        IOUtil.closeQuietly(m_rafMake);

        Queue.clear(m_qFirstItems);

        m_rafMake      = null;
        m_qFirstItems  = null;
        m_sClient      = null;
        m_sResultSeq   = null;
        m_Info         = null;
        m_sFileName    = null;
    }

    /**
     * constructor
     */
    public FaxDgFile(boolean _bRealSend,
                     String _sPartialFileName,
                     MonitorInfo _Info)
                     throws Exception {

        File    file = new File(m_sDir);

        if (!file.exists()) {

            file.mkdir();
        }

        file = null;

        m_iMakeBuffering = Config.getMakeBuffering();
        m_Info           = _Info;
        m_sClient        = _Info.getClient();
        // The transaction id must have at least 15 characters, or substring throws and
        // construction fails.
        m_sResultSeq     = m_Info.getTid().substring(15);

        m_sFileName =
                new StringBuffer(_sPartialFileName).append(m_sClient).append(".lst").toString();

        // Mode rw keeps an existing file rather than truncating it, so earlier records survive a
        // restart.
        m_rafMake = new RandomAccessFile(m_sFileName, "rw");

        m_qFirstItems  = new Queue();

        // 기동시점에서 파일의 현재 record 개수를 구함
        String  sEtc;

            // Counts one record per line from the start until the pointer reaches the saved
            // offset. Example: three 40-byte lines with CRLF and an offset of 120 give a count of
            // 3 and leave the pointer at 120, where the next send writes. A shorter file stops at
            // end of file.
            while (m_rafMake.getFilePointer() < m_Info.getDomainGroupRecoveryInfo(iHandlerIndex)) {

                sEtc = m_rafMake.readLine();

                if (sEtc == null) {
                    break;
                }

                m_iMadeCnt++;   // Record CNT (fax)
                sEtc = null;
            }

        m_Info.setMakingCount(iHandlerIndex, m_iMadeCnt);
    }

    public Exception getException() {

        return m_exception;
    }

    public String getMessage(FaxItem item){
        return null;
    }

    public FaxItem nextItem() throws IOException{
        return null;
    }

    public synchronized FaxData nextFaxData()
            throws IOException {

        return (FaxData)m_qFirstItems.deQueue();
    }

    public synchronized void send(
            FaxData             fd
     ) throws Exception{
        try{
            m_iMadeCnt++;
            m_Info.setMakingCount(iHandlerIndex, m_iMadeCnt);

            m_rafMake.write(fd.toString().getBytes());
            m_rafMake.write("\r\n".getBytes());

            m_qFirstItems.enQueue(fd);
            // The offset is saved only after the line and CRLF are written, so a restart
            // recovering to it counts this record.
            m_Info.setDomainGroupRecoveryInfo(iHandlerIndex, m_rafMake.getFilePointer());
            m_Info.syncListRecoveryInfo(iHandlerIndex);
            m_Info.save();
        } catch(Exception e){
            this.m_exception = e;
            throw e;
        }
    }

    public void send(String seq, String sRecvFaxNo, String userId, String userName, String sMsg, String slot1, String slot2, String reqDeptId, String reqUserId) throws Exception{
    }

    public void updateSendResult(FaxItem item, boolean bFirstTry){
    }

	public boolean isCorrect(String _sPhoneNo) {
		// Accepts 7 to 12 ASCII digits after trimming and removing hyphens. Example: "02-123-4567"
		// becomes 021234567, 9 digits, so true, while "123-456" gives 6 digits, so false.
		if(_sPhoneNo == null) return false;
		
        _sPhoneNo = _sPhoneNo.trim();
        if ((_sPhoneNo.indexOf('-') != -1)) {
            _sPhoneNo = _sPhoneNo.replaceAll("-", "");
        }

        int cnt = _sPhoneNo.length();

        if (cnt < 7 || cnt > 12)  return false;

        for (int ii=0;ii<cnt;ii++) {
            if (("0123456789".indexOf(_sPhoneNo.charAt(ii))) < 0) return false;

        } // for

        return true;
	}

    public void setMaxRetry(int iMaxRetry){
    }

    public void setMimeSave(boolean bMimeSave) throws Exception{
    }

    public void setUndeleteSpool(boolean bUndeleteSpool){
    }
}

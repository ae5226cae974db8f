/*
 * Drains a FaxDgFileInterface queue and uploads each queued file to the fax server by FTP,
 * deleting the local spool copy after each upload. run may write an upload-start status, then
 * calls send up to m_iMaxTry times, each call opening its own FTP session. send polls the queue
 * once a second while it is empty and ends its session after uploading the end file or when the
 * job stops. HTML items also get a send-log row and a result update. run's finally block closes
 * the uploader and may write an upload-end status.
 */
package com.ralbefen.mts.fax.incom;

import com.ralbefen.ASE.agent.faxagent.FaxData;
import com.ralbefen.ASE.agent.ftpagent.FTPAgent;
import com.ralbefen.common.util.Sprintf;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.fax.AbstractFaxSendManager;
import com.ralbefen.mts.fax.FaxDgFileInterface;
import com.ralbefen.mts.fax.FaxUploader;
import com.ralbefen.mts.util.MonitorInfo;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads the fax files to the fax server by FTP and logs the send results
 *
 */
public class FaxSendManager extends AbstractFaxSendManager{

    private static final Logger logger = LoggerFactory.getLogger(FaxSendManager.class);

    /**
     * Constructor
     */
    public FaxSendManager(boolean          _bRealSend,
                          FaxDgFileInterface _DgFile,
                          MonitorInfo      _Info)
                          throws Exception {

        super(_bRealSend, _DgFile, _Info);
    }

    public void run(){

        try {

            if (!m_bUpdateLogSts) {

                // LW is written only when m_bUpdateLogSts is false, while LE in finally is written
                // only when it is true.
                updateResultSts("LW", "upload start");
            }

            boolean bContinue;

            m_iCurrentTry = 1;

            // Each try is a fresh FTP session; run returns once send reports the job should not
            // continue, otherwise another try starts.
            while (m_iCurrentTry <= m_iMaxTry){

                bContinue = send();
                if (bContinue == false) {
                    return;
                }
                m_iCurrentTry++;
            }

        } catch(Exception e) {

            // An IOException rethrown by send ends all tries here and is kept for getException.
            logger.info("[TID] "+m_Info.getTid() + "SmsSendManager.run(): " + e.toString());
            m_exception = e;
        } finally {
            if (m_bUpdateLogSts) {

                updateResultSts("LE", "upload end");
            }
            FaxUploader.closeQuietly(m_upload);
            m_upload = null;
        }
    }

    public void printStatus(){
        logger.info(new StringBuffer(m_sTid)
                                              .append("\r\n")
                                              .append("  total(").append(m_Info.getTotalCount()).append(")")
                                              .append(", make(").append(Sprintf.format(m_Info.getMakingCount(),8)).append(")")
                                              .append(", send(").append(Sprintf.format(m_Info.getSendCount(),8)).append(")")
                                              .append(", 250(").append(Sprintf.format(m_Info.get250Count(),8)).append(")")
                                              .toString());
    }

    public boolean isEnd(){
        return m_bThreadDeath;
    }

    public Exception getException(){
        return m_exception;
    }

    public void close(){

        FaxUploader.closeQuietly(m_upload);
        m_upload     = null;

        // Closing the data file clears its queue, so anything still queued is not sent.
        m_DgFile.close();
        m_DgFile     = null;
        m_Info       = null;
        m_sTid       = null;
    }

    public boolean send() throws IOException {

        boolean    isSend     = true;
        FTPAgent   ftp        = null;

        File       f          = null;
        FaxData    fd         = null;
        String     fileName   = null;
        try{
            ftp   = new FTPAgent(Config.getFaxServerAddress());
            ftp.setLocalDir(Config.getMTSSpool() + "/fax/");
            ftp.setRemoteDir(Config.getFaxServerRemoteDir()+"/");
            ftp.logOn(Config.getFaxServerId(), Config.getFaxServerPw());
            ftp.cd(Config.getFaxServerRemoteDir()+"/");

            logger.debug(Config.getFaxServerAddress()+" FTP server connect..");

            // Ends when the job stops or the end file has been uploaded.
            while(m_Info.isContinue() && isSend){

                fd = m_DgFile.nextFaxData();
                if(fd != null){
                    fileName = fd.getAttachFile();

                    logger.debug("FileUpload "+fileName );
                    ftp.putFile(fileName);

                    f = new File(Config.getMTSSpool() + "/fax/"+fileName);
                    // The local copy is deleted only after putFile returns; if putFile throws, the
                    // file stays.
                    f.delete();

                    // The end check ignores case, the .html check does not; a list file matches
                    // neither and is only uploaded.
                    if(fileName.toLowerCase().endsWith(".end")){
                        isSend = false;
                    } else{
                        if(fileName.endsWith(".html")){
                            m_upload.insertSendLog(fd);
                            m_Info.updateUMSResult() ;
                        }
                    }

                }else
                    try{
                           // A null item means nothing is ready yet; the thread waits one second
                           // and polls again, and an interrupt just resumes polling.
                           sleep(1000);
                    }catch(InterruptedException ie){
                    }

                fd       = null;
                fileName = null;
            }

        }catch(IOException ioe){
            logger.error(ioe.getMessage(),ioe);
            // IOExceptions are rethrown so run stops retrying; any other exception ends this
            // session but is only recorded, and send still returns isContinue, so run may try
            // again.
            throw ioe;
        }catch (Exception e){
            e.printStackTrace();
            logger.error(e.getMessage(),e);
            m_exception = e;
        }finally {

            FTPAgent.closeQuietly(ftp);
        }

        // Reports whether the job should continue, not whether the end file was sent.
        return m_Info.isContinue();
    }

}

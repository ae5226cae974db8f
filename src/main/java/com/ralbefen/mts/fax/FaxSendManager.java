/*
 * Uploads the fax items read from the data file. run writes an upload-start status, calls send up
 * to m_iMaxTry times, and on the way out writes an upload-end status and closes the uploader. send
 * walks the items while the monitor allows, writes each pending one to the interface table and the
 * send log, and records the returned code on the item. Exceptions from run are kept for
 * getException; per-item failures are only logged.
 */
package com.ralbefen.mts.fax;

import com.ralbefen.common.util.Sprintf;
import com.ralbefen.mts.util.MonitorInfo;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FaxSendManager extends AbstractFaxSendManager 
{
    private static final Logger logger = LoggerFactory.getLogger(FaxSendManager.class);
    
    public FaxSendManager(boolean _bRealSend, FaxDgFileInterface _DgFile, MonitorInfo _Info)
        throws Exception
    {
        super(_bRealSend, _DgFile, _Info);
        
    }
    
    public void run()
    {
        try {
            // "LW" is written only if the log status was not yet updated; the "LE" step in finally
            // depends on the same flag.
            if(!m_bUpdateLogSts)
                updateResultSts("LW", "upload start");
            
            // Each pass is one try, and send returns whether the monitor still allows work. With
            // m_iMaxTry 3, the loop runs three passes unless a stop or suspend ends it early.
            for(m_iCurrentTry = 1; m_iCurrentTry <= m_iMaxTry; m_iCurrentTry++)
            {
                boolean bContinue = send();
                if(!bContinue)
                    return;
            }
            
        }		
        catch(Exception e)
        {
            logger.info("[TID] "+m_Info.getTid()+"SmsSendManager.run(): "+e.toString());
            // Stored instead of rethrown; the caller reads it through getException after join.
            m_exception = e;
        } finally {
            if(m_bUpdateLogSts)
                updateResultSts("LE", "upload end");
        
            FaxUploader.closeQuietly(m_upload);
            m_upload = null;
        }
    }
    
    public void printStatus()
    {
        logger.info(
            new StringBuffer(m_sTid).append("\r\n")
                    .append("  total(").append(m_Info.getTotalCount()).append("), ")
                    .append("make(").append(Sprintf.format(m_Info.getMakingCount(), 8)).append("), ")
                    .append("send(").append(Sprintf.format(m_Info.getSendCount(), 8)).append("), ")
                    .append("250(").append(Sprintf.format(m_Info.get250Count(), 8)).append(")")
                    .toString()
                );
    }
    
    public boolean isEnd()
    {
        return m_bThreadDeath;
    }
    
    public Exception getException()
    {
        return m_exception;
    }
    
    public void close()
    {
        FaxUploader.closeQuietly(m_upload);
        m_upload = null;
        // After close the data file, monitor and TID are gone, so no other method may be called.
        m_DgFile.close();
        m_DgFile = null;
        m_Info = null;
        m_sTid = null;
    }
    
    public boolean send() throws IOException
    {
        FaxItem item;

        item = null;

        try {
            while (m_Info.isContinue() && ((item = m_DgFile.nextItem()) != null))
            {
                try
                {
                    // Items already completed are not uploaded again, only closed.
                    if (!item.isSssecurityCompleted())
                    {
                        item.setUploadTime();
                        // Code "800" marks an invalid phone number: nothing is uploaded and a
                        // fixed return message is used.
                        if(!item.getCode().equals("800"))
                        {
                            try
                            {
                                m_sRtnMsg = m_upload.insertSSsecurityFaxInterfaceTable(m_bRealSend, item);
                            }
                            catch(Exception e)
                            {
                                /* 삽입 실패는 무시하고 계속 진행한다 */
                            }
                        } else
                        {
                            m_sRtnMsg = "800 invalid Phone number";
                        }
                        logger.info("[TID] "+m_Info.getTid()+"m_sRtnMsg: "+m_sRtnMsg);
                        // The second argument is true only on the first try.
                        item.setSSsecurityCode(m_sRtnMsg, m_iCurrentTry == 1);
                        m_upload.insertSendLog(m_bRealSend, item);
                    }
                    item.close();
                } catch (Exception ex)
                {
                
                    // On a per-item failure the item still gets the last return message, if any,
                    // and the loop moves to the next item.
                    if(m_sRtnMsg != null)
                        item.setSSsecurityCode(m_sRtnMsg, m_iCurrentTry == 1);
                    logger.error("[TID] "+m_Info.getTid()+"", ex);
                }
            }
        } catch (IOException ioe)
        {
            // An IOException while reading the next item ends the pass and propagates to run.
            throw ioe;
        }
        // A true result lets run start the next try.
        return m_Info.isContinue();
    }
}

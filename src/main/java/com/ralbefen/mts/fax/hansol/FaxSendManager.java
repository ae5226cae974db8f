/*
 * Runs as a thread that drains FaxData entries from the list-file queue and delivers each named
 * spool file to the fax system. Delivery is either by FTP or by copying into a configured
 * directory, and the spool copy is deleted afterwards. For .html entries it also writes a send-log
 * row through the inherited FaxUploader, updates the monitor counts, and registers the fax through
 * a stored procedure. A pass ends at the .end entry, when the monitor says stop, or on an error.
 * run repeats passes up to m_iMaxTry times, records the upload start and end status, and releases
 * the uploader. Counters, the queue source and the retry state all come from
 * AbstractFaxSendManager.
 */
package com.ralbefen.mts.fax.hansol;

import com.ralbefen.ASE.agent.faxagent.FaxData;
import com.ralbefen.ASE.agent.ftpagent.FTPAgent;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.Sprintf;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.fax.AbstractFaxSendManager;
import com.ralbefen.mts.fax.FaxDgFileInterface;
import com.ralbefen.mts.fax.FaxUploader;
import com.ralbefen.mts.util.MonitorInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FaxSendManager extends AbstractFaxSendManager {

    private static final Logger logger = LoggerFactory.getLogger(FaxSendManager.class);
    
    /**
     * Constructor FaxSendManager.
     * 
     * @param _bRealSend
     * @param _DgFile
     * @param _Info
     * @throws Exception
     */
    public FaxSendManager(boolean _bRealSend, FaxDgFileInterface _DgFile, MonitorInfo _Info) throws Exception {
        super(_bRealSend, _DgFile, _Info);
    }

    public void run() {
        try {
            // "LW" is recorded only if status has not been updated yet. The matching "LE" in
            // finally is written only when m_bUpdateLogSts is true by then.
            if (m_bUpdateLogSts == false) updateResultSts("LW", "upload start");

            // An IOException from send stores the exception and starts the next try. With
            // m_iMaxTry of 3, three IOExceptions end the loop with the last one kept. send returns
            // the monitor's continue flag, not whether .end was reached, so a finished pass while
            // the monitor still allows continuing starts another try.
            for (m_iCurrentTry = 1; m_iCurrentTry <= m_iMaxTry; m_iCurrentTry++) {
                boolean bContinue;
                try {
                    bContinue = send();
                } catch (IOException ioe) {
                    logger.info("[TID] " + m_Info.getTid() + "SmsSendManager.run(): try " + m_iCurrentTry + " " + ioe.toString());
                    m_exception = ioe;
                    continue;
                }

                if (!bContinue) {
                    return;
                }
            }
        } catch (Exception e) {
            logger.info("[TID] " + m_Info.getTid() + "SmsSendManager.run(): " + e.toString());

            m_exception = e;
        } finally {
            // This runs on every exit, including the early return, so the uploader is always
            // released here. The list file is left for close().
            if (m_bUpdateLogSts) updateResultSts("LE", "upload end");
            FaxUploader.closeQuietly(m_upload);
            m_upload = null;
        }
    }

    public void printStatus() {
        // Each count is passed to Sprintf.format with width 8 so the columns line up across status
        // lines.
        logger
                .info(new StringBuffer(m_sTid).append("\r\n")
                        .append("  total(").append(m_Info.getTotalCount()).append("), ")
                        .append("make(").append(Sprintf.format(m_Info.getMakingCount(), 8)).append("), ")
                        .append("send(").append(Sprintf.format(m_Info.getSendCount(), 8)).append("), ")
                        .append("250(").append(Sprintf.format(m_Info.get250Count(), 8)).append(")")
                        .toString());
    }

    public boolean isEnd() {
        // m_bThreadDeath is inherited and only read here.
        return m_bThreadDeath;
    }

    public Exception getException() {
        return m_exception;
    }

    /**
     * Releases the uploader and the list file, then drops the references. The manager cannot be
     * reused after this call.
     */
    public void close() {
        FaxUploader.closeQuietly(m_upload);
        m_upload = null;
        m_DgFile.close();
        m_DgFile = null;
        m_Info = null;
        m_sTid = null;
    }
    
    /**
     * Method callDbProc.
     * 
     * FaxData 파라메터를 셋팅하여 메시지를 전송한다.
     * 전송 시 필요한 부가적인 파라메터들 Config에 셋팅되어있음.
     * 
     * @param fd
     */
    public void callDbProc(FaxData fd){
		
	  
		// A failure here is logged and kept as the job's exception, and the caller moves on to the
		// next file. A connection is opened and closed for every fax.
		logger.debug("=================================================");
		logger.debug("DB 정보");			
		logger.debug("JdbcDriverClassName : " + Config.getFaxJdbcDriverClassName());
		logger.debug("JdbcUrl : " + Config.getFaxJdbcUrl());
		logger.debug("jdbcUsername : " + Config.getFaxJdbcUsername());	
		logger.debug("=================================================");
		logger.debug(" ");

		// DB Params
		Connection conn = null;
		CallableStatement cs = null;
		  
		 try{
				// The reserved time must be in yyyyMMddHHmmss form. It is reformatted to
				// yyyy-MM-dd HH:mm:ss because Timestamp.valueOf accepts only that layout. A parse
				// failure lands in the catch below, and no procedure call is made.
				String strReservedTime = fd.getReservedTime();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				Date date = sdf.parse(strReservedTime);
				String tmp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
				Timestamp reservedTime = Timestamp.valueOf(tmp);
				
				
				long temp = fd.getResultSeq();
				String result_seq = String.valueOf(temp); 

				// The service number is sent as text in the PageCnt position of the procedure.
				int service_no_tmp = fd.getServiceNo();
				String service_no = Integer.toString(service_no_tmp);
				
				logger.debug("=============================================");
				logger.debug("프로시저 parameter");
				logger.debug("UserID : " + fd.getUid());
				logger.debug("Subject : " + fd.getSubject());
				logger.debug("ReceiverNm : " + fd.getReceiverNm());
				logger.debug("ReceiverFaxNum : " + fd.getReceiverFaxNum());
				logger.debug("SenderNm : " + fd.getSenderNm());
				logger.debug("SenderFaxNum : " + fd.getSenderFaxNum());
				logger.debug("ReservedTime : " + fd.getReservedTime());
				logger.debug("AttachFile : " + fd.getAttachFile());
				logger.debug("ServiceType : " + fd.getServiceType());
				logger.debug("ServiceNo : " + fd.getServiceNo());
				logger.debug("ResultSeq : " + fd.getResultSeq());
				logger.debug("Seq : " + fd.getSeq());
				logger.debug("svcId : " + fd.getSvcId());
				logger.debug("slot1 : " + fd.getSlot1());
				logger.debug("slot2 : " + fd.getSlot2());
				logger.debug("result_seq : " + result_seq);
				logger.debug("발송일시 : " + reservedTime);
				logger.debug("=============================================");
				
				//DB Connect
				Class.forName(Config.getFaxJdbcDriverClassName());
				conn = DriverManager.getConnection(Config.getFaxJdbcUrl(), Config.getFaxJdbcUsername(),Config.getFaxJdbcPassword());
				// DB Procedure info 
				/*  	Param Key 선언 */
			    cs = conn.prepareCall("{call dbo.sp_HS_App_FaxSend(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
				// The fax-system login comes from Config, not from the FaxData.
				cs.setString(1, Config.getFaxUserId());											//sUserID   						IN  NVarChar(30) */
				cs.setString(2, Config.getFaxUserPw());	          						  			//sUserPW   						IN  NVarChar(30) */
				cs.setString(3, fd.getSubject());						  		 				// subject                                       IN  NVarChar(30) 
				// Positions with no matching FaxData field are sent as SQL NULL.
				cs.setString(4, null);							 							// OriPONumber                          IN  VarChar(30) 
				cs.setString(5, null);					 									// SendToTxt     					    IN  VarChar(30) 
				cs.setString(6, null);			 									        // SendToCode                                     IN  VarChar(30) 
				cs.setString(7, fd.getReceiverNm()); 										// ReceiverNm                                  IN  VarChar(30) 
				cs.setString(8, fd.getReceiverFaxNum());									// ReceiverPh                                    IN  VarChar(30) 
				cs.setString(9, null); 					 									// ReceiverMobile                              IN  VarChar(30) 
				cs.setString(10,null); 	  													// ReceiverEmail                                   IN  VarChar(30) 
			    cs.setString(11, null);													   //ReceiverCCName                                IN  VarChar(30) 
			    cs.setString(12, null);														//ReceiverCCPh                               IN  VarChar(30) 
			    cs.setString(13, fd.getSenderNm());														//SenderNm                               IN  VarChar(30) 
			    cs.setString(14, fd.getSenderFaxNum());															//SenderPh                               IN  VarChar(30) 
			    cs.setString(15, null);															//SenderEmail                               IN  VarChar(30) 
			    cs.setString(16, null);
			    cs.setString(17, null);
				cs.setTimestamp(18, reservedTime);											//ReservTime                                dateTime 
				// The receiver's fax number is sent twice, once as ReceiverPh and once as
				// FaxNumber.
				cs.setString(19, fd.getReceiverFaxNum());													//FaxNumber                                IN  VarChar(30) 
				cs.setString(20, fd.getAttachFile());													//OriginData                                IN  VarChar(30) 
				cs.setString(21, fd.getServiceType());													//FileExt                                IN  VarChar(30) 
				cs.setString(22, service_no);														//PageCnt                                   IN  VarChar(30) 
				cs.setString(23, result_seq);														//ResultSeq                                    IN  VarChar(30) 

				cs.setString(24, fd.getSvcId());														//svcId 
				cs.setString(25, fd.getListSeq());														//list_seq 
				// Both outputs are registered so the call is valid, but they are not read after
				// execute.
				cs.registerOutParameter(26, java.sql.Types.INTEGER);	 // OutputPrm1
				cs.registerOutParameter(27, java.sql.Types.VARCHAR);	 // OutputPrm2
				cs.execute();
			}catch (Exception e) {
				// The exception is stored but not rethrown, so send continues with the next queued
				// entry.
				e.printStackTrace();
				logger.error(e.getMessage(), e);
				m_exception = e;
				return;
			} finally {
				// Statement and connection are closed in finally, so they are released on the
				// early return as well.
				IOUtil.closeQuietly(cs);
				IOUtil.closeQuietly(conn);
			}

    }
    

    /**
     * FileUpload
     * 
     * @return boolean
     * @throws IOException
     */
    public boolean send() throws IOException {
        // Set to false after the .end entry is handled, which ends the pass even while the monitor
        // still allows continuing.
        boolean isSend =true;
        FTPAgent ftp = null;
        File f = null;
        FaxData fd = null;
        String fileName = null;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try {
            /* 홈피발송시 ftp접속 X */
            if (Config.getFaxFtpUse().equals("on")) {
                // An FTP session is opened only when the fax FTP setting is exactly "on". Any
                // other value copies files into the configured fax file path instead.
                ftp = new FTPAgent(Config.getFaxServerAddress());
                ftp.setLocalDir(Config.getMTSSpool() + "/fax/");
                ftp.setRemoteDir(Config.getFaxServerRemoteDir() + "/");
                ftp.logOn(Config.getFaxServerId(), Config.getFaxServerPw());
                ftp.cd(Config.getFaxServerRemoteDir() + "/");
                logger.debug(Config.getFaxServerAddress() + " FTP server connect..");
            }

            // The loop polls the queue. When it is empty, the thread sleeps one second and checks
            // the monitor flag again.
            while (m_Info.isContinue()&&isSend) {
                if ((fd = m_DgFile.nextFaxData()) != null) {
                    fileName = fd.getAttachFile();

                    logger.debug("FileUpload " + fileName);

                    // ase 전송파일(.lst, .end)
                    if (Config.getFaxFtpUse().equals("on")) {
                        // The file name is taken as relative to the spool fax directory set as the
                        // local directory above.
                        ftp.putFile(fileName);
                    } else {// 홈피접속
                        // The file is copied in 1024-byte chunks. The streams are closed after
                        // each file, so the next entry opens new ones, and finally closes whatever
                        // remains open after an error.
                        fis = new FileInputStream(Config.getMTSSpool() + "/fax/" + fileName);
                        bis = new BufferedInputStream(fis);

                        fos = new FileOutputStream(Config.getFaxFilePath() + "/" + fileName);
                        bos = new BufferedOutputStream(fos, 1024);

                        byte[] buf = new byte[1024];
                        int len;

                        // The loop stops when read returns -1 at end of stream.
                        while ((len = bis.read(buf, 0, 1024)) > 0)
                            bos.write(buf, 0, len);

                        bos.flush();
                        IOUtil.closeQuietly(bis);
                        IOUtil.closeQuietly(fis);
                        IOUtil.closeQuietly(bos);
                        IOUtil.closeQuietly(fos);
                    }

                    // The spool copy is deleted after delivery, for every entry type.
                    f = new File(Config.getMTSSpool() + "/fax/" + fileName);
                    f.delete();

                    // The .end test ignores case, while the .html test is case-sensitive. Entries
                    // of any other type, such as the .lst file, are only delivered.
                    if (fileName.toLowerCase().endsWith(".end")) {
                     isSend =false;
                    } else if (fileName.endsWith(".html")) {
                        // The send-log row is written before the procedure call. If it throws, the
                        // general catch below ends the pass without calling the procedure.
                        m_upload.insertSendLog(fd);
                        m_Info.updateUMSResult();
                        
                        callDbProc(fd);
                    }
                } else {
                    try {
                        // The InterruptedException is swallowed, and the loop re-checks the
                        // monitor flag on the next turn.
                        sleep(1000);
                    } catch (InterruptedException e) {}
                }
                fd = null;
                fileName = null;
            }
        } catch (IOException ioe) {
        	logger.error(ioe.getMessage(),ioe);
        	throw ioe;
        }catch(Exception e){
        	e.printStackTrace();
        	logger.error(e.getMessage(),e);
        	m_exception = e;
        } finally {
            IOUtil.closeQuietly(bis);
            IOUtil.closeQuietly(fis);
            IOUtil.closeQuietly(bos);
            IOUtil.closeQuietly(fos);
            if (Config.getFaxFtpUse().equals("on")) {
                FTPAgent.closeQuietly(ftp);
            }
        }
        // The monitor's continue flag decides whether run starts another pass.
        return m_Info.isContinue();
    }
}

/*
 * Runs one fax send job on its own thread, identified by the transaction id held in MonitorInfo.
 * The constructor derives the job number and result sequence from that id, picks an agent pool
 * size from schedule or realtime config, and opens a FaxUploader for status updates. run() records
 * an "LW" status unless one was already written, calls the subclass's send() up to m_iMaxTry
 * times, then always records "LE", closes the uploader and raises the flag that isEnd() reports.
 * An exception from send() ends the loop and is kept for getException().
 */
package com.ralbefen.mts.fax;

import com.ralbefen.common.util.Sprintf;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.mail.loader.util.UploadLog;
import com.ralbefen.mts.util.MonitorInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This abstract class used for send fax message.
 *
 *
 */
public abstract class AbstractFaxSendManager extends Thread {
	private static final Logger logger = LoggerFactory.getLogger(AbstractFaxSendManager.class);

	protected FaxDgFileInterface	m_DgFile;
	protected MonitorInfo			m_Info;
	protected String				m_sTid;
	protected String				m_sClient;
	protected int 	    		    m_iNo;
	protected long 	    		    m_lResultSeq;

	protected boolean				m_bUseCallback;
	protected int					m_iMaxTry;
	protected boolean				m_bSchedule;
	protected int					m_iCurrentTry				=1;
	protected int					m_iMaxAgentPoolSize;
	protected boolean				m_bTrace;
	protected boolean				m_bThreadDeath				=false;
	protected Exception				m_exception;

	protected Socket				m_sck;

	protected BufferedReader	m_br;
	protected PrintWriter	m_pw;
	protected String				m_sRtnMsg;

	protected FaxUploader m_upload;
	protected boolean  m_bUpdateLogSts			  = false;
	protected boolean  m_bRealSend				  = true;

	/**
	 * @param _bRealSend
	 * @param _DgFile
	 * @param _Info
	 * @throws Exception
	 */
	public AbstractFaxSendManager(boolean _bRealSend, FaxDgFileInterface _DgFile, MonitorInfo _Info) throws Exception {
		this.m_bRealSend = _bRealSend;
		this.m_Info			 = _Info;
		this.m_sClient		 = m_Info.getClient();
		this.m_sTid			   = m_Info.getTid();
		// The tid must be numeric and longer than 15 characters: its first 15 characters become
		// the job number and the rest the result sequence, so a tid of 15 digits followed by "42"
		// gives m_lResultSeq 42, while a tid of exactly 15 characters makes parseLong fail on an
		// empty string.
		this.m_iNo					 = Integer.parseInt(m_sTid.substring(0,15));
		this.m_lResultSeq = Long.parseLong(m_sTid.substring(15));
		// With a limit of 1, run() calls send() once unless a subclass raises m_iMaxTry before the
		// thread starts.
		this.m_iMaxTry		   = 1;
		this.m_bSchedule		 = m_Info.isSchedule();
		if(m_bSchedule){
			m_iMaxAgentPoolSize = Config.getMaxScheduleSendSmtpAgent();
		} else {
			m_iMaxAgentPoolSize = Config.getMaxRealtimeSendSmtpAgent();
		}
		this.m_bTrace 		   = Config.isTrace();

		m_upload  = new FaxUploader(m_sTid,m_sClient);

		// A file that is neither of the two vendor types is cast to this package's FaxDgFile.
		if ( _DgFile instanceof com.ralbefen.mts.fax.incom.FaxDgFile ){
			m_DgFile = (com.ralbefen.mts.fax.incom.FaxDgFile) _DgFile;
		} else if ( _DgFile instanceof com.ralbefen.mts.fax.hansol.FaxDgFile ){
			m_DgFile = (com.ralbefen.mts.fax.hansol.FaxDgFile) _DgFile;
		} else{
			m_DgFile = (FaxDgFile) _DgFile;
		}
	}

	/**
	 * A failed upload is only logged; the local upload log line is still written and
	 * m_bUpdateLogSts is still set, which stops run() from writing its own start status.
	 */
	public void updateResultSts(String _sSts,String _logWrite) {
		try {
			m_upload.updateResultSts(m_bRealSend,_sSts);
		} catch (Exception e) {
			UploadLog.logUploadErr(m_sClient,m_iNo,m_lResultSeq,e);
		}
		UploadLog.logUpload(m_sClient,m_iNo,m_lResultSeq,_logWrite);
		m_bUpdateLogSts = true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		if ( !m_bUpdateLogSts ) {
			updateResultSts("LW","upload start");
		}
		try {
			m_iCurrentTry =1;
			// send() returning false ends the job at once; returning true tries again until the
			// counter passes m_iMaxTry, so with m_iMaxTry 3 send() runs at most three times.
			while(m_iCurrentTry <= m_iMaxTry){
				boolean bContinue = send();
				if ( !bContinue ) {
					return;
				}
				m_iCurrentTry++;
			}
			return;
		} catch(Exception e) {
			logger.info("SmsSendManager.run(): "+e.toString());
			m_exception = e;
			return;
		} finally {
			// Runs on normal return and on exception, so the end status is always written and the
			// uploader released; m_bThreadDeath is set last, so isEnd() turns true only after this
			// cleanup.
			updateResultSts("LE","upload end");
			FaxUploader.closeQuietly(m_upload);
			m_upload = null;
			m_bThreadDeath = true;
		}
	}

	/**
	 * @throws Exception
	 */
	public void getConnection() throws Exception{

	}

	/**
	 * @return
	 * @throws IOException
	 */
	public abstract boolean send() throws IOException;
	/**
	 * @param item
	 * @throws Exception
	 */
	public void sendItem(FaxItem item) throws Exception {

	}

	public void printStatus(){
		logger.info(
			new StringBuffer(m_sTid).append("\r\n")
			.append("  try(").append(m_iCurrentTry).append("), ")
			.append("make(").append(Sprintf.format(m_Info.getMakingCount(),8)).append("), ")
			.append("send(").append(Sprintf.format(m_Info.getSendCount(),8)).append("), ")
			.append("000(").append(Sprintf.format(m_Info.get250Count(),8)).append(")")
			.toString()
		);
	}

	public abstract void close();

	/**
	 * @return Returns the m_bThreadDeath.
	 */
	public boolean isEnd() {
		return m_bThreadDeath;
	}

	/**
	 * @return Returns the m_exception.
	 */
	public Exception getException() {
		return m_exception;
	}

}

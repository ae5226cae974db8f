/*
 * Keeps the spool and result file of one fax job and the per-item message files it sends from. The
 * ".dg" file is opened twice: m_rafMake appends one line per item, and m_rafSend overwrites an
 * item's line in place when updateSendResult() records its result. On construction the file is
 * read up to the recovery offset saved in MonitorInfo to restore the item count and recorded
 * results and to place m_rafSend. send() writes the message body to a spool file, appends the item
 * line, queues the item for nextItem(), and saves the new recovery offset. close() may queue a
 * MIME upload job, then releases every handle.
 */
package com.ralbefen.mts.fax;

import com.ralbefen.ASE.agent.faxagent.FaxData;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.Queue;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.MtsStart;
import com.ralbefen.mts.util.EtcLog;
import com.ralbefen.mts.util.MimeLogger;
import com.ralbefen.mts.util.MonitorInfo;
import com.ralbefen.mts.util.dto.MimeInfoUploadJob;
import com.ralbefen.sw.tms.tm.Const;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Domain group file used for handle dg(domain group) file
 *
 *
 */
public class FaxDgFile implements FaxDgFileInterface {
	private static final Logger logger = LoggerFactory.getLogger(FaxDgFile.class);
	private static final String CRLF = "\r\n";
	
	
	private int					m_iMakeBuffering;
	private EtcLog				m_etclog;
	private String				m_sCampaignNoLast8;
	private String              m_sResultSeq;
	private int					m_iIndex = 0;
	private Object				m_lockIndex;
	private MonitorInfo			m_Info;
	private Exception			m_exception;
	private String				m_sFileName;
	private RandomAccessFile	m_rafMake;
	private RandomAccessFile	m_rafSend;
	private int					m_iMadeCnt			= 0;
	private Queue				m_qFirstItems;
	private String				m_sCallback;
	private int					m_iSpoolMode;
	private long				m_lTimeStamp		= 0;
	private String				m_sCurrentDate;
	private String				m_sDir;
	private String				m_sFaxUploadAbsolutePath;

	private String				m_sClient;
	private MimeLogger			m_Logger;
	private String				m_sTid_Index;
	private boolean				m_bRealSend			= true;
	private boolean				m_bMimeSave			= Config.isMimeSave();
	private int					iHandlerIndex		= 0;

	/**
	 * @param _bRealSend
	 * @param _sPartialFileName
	 * @param _Info
	 * @throws Exception
	 */
	public FaxDgFile(boolean _bRealSend, String _sPartialFileName, MonitorInfo _Info)
			throws Exception {
		m_bRealSend = _bRealSend;
		m_iSpoolMode = Config.getSpoolMode();
		m_lTimeStamp = System.currentTimeMillis(); 
		m_lockIndex = new Object();
		m_iMakeBuffering = Config.getMakeBuffering();
		m_Info = _Info;
		// Handler index 0 is the only one this class uses, matching iHandlerIndex.
		m_sTid_Index = m_Info.getTid() + "_" + 0;

		m_sClient = _Info.getClient();
		// Characters 7 to 14 of the tid give the campaign part used in the directory paths, and
		// everything from 15 on gives the result sequence.
		m_sCampaignNoLast8 = m_Info.getTid().substring(7, 15);
		m_sResultSeq = m_Info.getTid().substring(15);

		m_sFileName = new StringBuffer(_sPartialFileName).append(m_sClient).append(".dg").toString();
		m_rafMake = new RandomAccessFile(m_sFileName, "rw");
		// updateSendResult() writes results back through this handle
		m_rafSend = new RandomAccessFile(m_sFileName, "rw");
		m_rafSend.seek(0);
		m_qFirstItems = new Queue();
		m_etclog = new EtcLog(m_Info.getTid(), m_Info.getClient());

		// A MimeLogger is made only when MIME saving is on and the client is not EM with
		// e-marketing saving off; a creation error is only logged and leaves m_Logger null, and
		// saveMime() tries again later.
		if (m_bMimeSave){
			if (m_sClient.toUpperCase().equals(Const._EM) && !Config.isEmarketingMimeSave()) {
				logger.info("\tEM - Mime.save = off");
			} else {
				try {
					m_Logger = new MimeLogger("F", m_sClient, m_Info.getTid(), 0);
				} catch (Exception ex){
					logger.info(ex.toString());
				}
			}
		}

		/***********************************************************************
		 * setup spool directory
		 **********************************************************************/
		m_sCurrentDate = DateUtil.dateToString("yyyyMMdd", new Date());
		// parseInt drops leading zeros, so a campaign part "00001234" yields the directory "1234";
		// the upload path built next uses the same parts with the configured delimiter, ends with
		// a delimiter, and is stored in each item as its file path.
		m_sDir 	= Config.getMTSSpool()
				+ "/" + m_sCurrentDate
				+ "/FAX/ssf/" + m_sClient
				+"/" + Integer.parseInt(m_sCampaignNoLast8);

		// 업로드용 디렉토리 풀 패스 설정
		m_sFaxUploadAbsolutePath = Config.getFaxUploadFixedPath()
				+ Config.getFaxUploadFilepathDelimeter() + m_sCurrentDate
				+ Config.getFaxUploadFilepathDelimeter() + "FAX"
				+ Config.getFaxUploadFilepathDelimeter() + "ssf"
				+ Config.getFaxUploadFilepathDelimeter() + m_sClient
				+ Config.getFaxUploadFilepathDelimeter() + Integer.parseInt(m_sCampaignNoLast8)
				+ Config.getFaxUploadFilepathDelimeter();

		// Creates the spool directory and any missing parents before send() writes files into it.
		new File(m_sDir).mkdirs();
		
		///////////////////////////////////////////////////////////////////////
		// parse item
		/**********************************************************************/
		long lPreviousOffset = 0;
		boolean bFindSendPoint = false;
		boolean bFirstSendPoint= false;
		String line, sSendCode;

		// Each line up to the saved offset counts as a made item. A line whose code is neither
		// null nor "701" has its result re-recorded in MonitorInfo. m_rafSend is moved to the
		// start of the first null-or-"701" line that follows the first line with a result: for
		// lines A (code 200), B (701), C (null) it lands at the start of B. If no line has a
		// result, it stays at offset 0.
		while(m_rafMake.getFilePointer() < m_Info.getDomainGroupRecoveryInfo(iHandlerIndex)) {
			line = m_rafMake.readLine();
			sSendCode = null;
			sSendCode = FaxItem.getParseItemCode(line);
			if (sSendCode == null || sSendCode.equals("701")) {
				if (bFindSendPoint) {
					if (bFirstSendPoint) {
						m_rafSend.seek(lPreviousOffset);
						bFirstSendPoint = false;
					}
				}
			} else {
				m_Info.AddResultRecover(iHandlerIndex,"",sSendCode);
				if (!bFindSendPoint) {
					bFindSendPoint = true;
					bFirstSendPoint = true;
				}
			}
			m_iMadeCnt++;
			// Keeps the start offset of the next line, which is where m_rafSend is seeked in the
			// case above.
			lPreviousOffset = m_rafMake.getFilePointer();
		}
		m_Info.setMakingCount(iHandlerIndex, m_iMadeCnt);
	}

	/* (non-Javadoc)
	 * @see com.ralbefen.mts.fax.FaxDgFileInterface#setMimeSave(boolean)
	 */
	public void setMimeSave(boolean _bMimeSave) throws Exception {
		m_bMimeSave = _bMimeSave;
		if (m_bMimeSave && m_Logger == null){
			try {
				m_Logger = new MimeLogger("F", m_sClient, m_Info.getTid(), 0);
			} catch (Exception ex){
				logger.info(ex.toString());
				MimeLogger.closeQuietly(m_Logger);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.ralbefen.mts.fax.FaxDgFileInterface#getException()
	 */
	public Exception getException(){
		return m_exception;
	}

	/* (non-Javadoc)
	 * @see com.ralbefen.mts.fax.FaxDgFileInterface#setMaxRetry(int)
	 */
	public void setMaxRetry(int _iMaxRetry){
		m_Info.setRetry(_iMaxRetry);
	}

	/**
	 * @param _sCallback
	 */
	public void setCallback(String _sCallback){
		m_sCallback = _sCallback;
		m_Info.setMailFrom(m_sCallback);
	}
	
	/**
	 * @return
	 */
	public String getCallback(){
		return m_sCallback;
	}
	
	/* (non-Javadoc)
	 * @see com.ralbefen.mts.fax.FaxDgFileInterface#setUndeleteSpool(boolean)
	 */
	public void setUndeleteSpool(boolean _bUndeleteSpool){
		m_Info.setUndeleteSpool(_bUndeleteSpool);
	}

	/* (non-Javadoc)
	 * @see com.ralbefen.mts.fax.FaxDgFileInterface#commit()
	 */
	public void commit(){

	}

	/* (non-Javadoc)
	 * @see com.ralbefen.mts.fax.FaxDgFileInterface#send(String, String, String, String, String, String, String, String, String)
	 */
	public synchronized void send(String _seq, String _sRecvFaxNo, String _userId, String _userName, String _sMsg, String slot1, String slot2, String reqDeptId, String reqUserId) throws Exception {
		if (Config.isTrace()) logger.info("[FaxDgFile] add");
		RandomAccessFile	rafSpoolMsg = null;
		String				sFilePath = null;
		String				sFilename = null;

		try{
			sFilePath = m_sDir;
			// The name joins the "sid" system property, the tid and the current item count, so
			// each item of a run gets its own .html file.
			sFilename = new StringBuilder().append(System.getProperty("sid")).append("_")
					.append(m_Info.getTid()).append(String.valueOf(m_iMadeCnt)).append(".html").toString();

			///////////////////////////////////////////////////////////////////////
			// make item
			///////////////////////////////////////////////////////////////////////
			FaxItem item = new FaxItem();
			item.setRetryCnt(0);
			item.setListSeq(_seq);
			item.setPhoneNo(_sRecvFaxNo);
			// A number that fails isCorrect() is still written and queued, only marked with init
			// code "800".
			if(!isCorrect(_sRecvFaxNo)) {
				item.setInitCode("800");
			}
			item.setUserId(_userId);
			item.setUserName(_userName);
			item.setSlot1(slot1);
			item.setSlot2(slot2);
			item.setReqDeptId(reqDeptId);
			item.setReqUserId(reqUserId);

			// Concatenates the constructor's timestamp and the item count, so a timestamp of 1000
			// and count 5 give "10005".
			item.setMessageId(new StringBuilder().append(m_lTimeStamp).append(String.valueOf(m_iMadeCnt)).toString());
			item.setFilePath(m_sFaxUploadAbsolutePath);
			item.setFilename(sFilename);
			item.setOffset(m_rafMake.getFilePointer());

			///////////////////////////////////////////////////////////////////////
			// save spool message file
			/**********************************************************************/
			rafSpoolMsg = new RandomAccessFile(new StringBuilder().append(sFilePath).append("/").append(sFilename).toString(),"rw");
			rafSpoolMsg.seek(0);
			rafSpoolMsg.write(_sMsg.getBytes());
			rafSpoolMsg.close();
			rafSpoolMsg = null;

			if (m_bMimeSave) {
				saveMime(item, _sMsg);
			}

			// The count is raised before the line is written, so the making count already includes
			// this item.
			m_iMadeCnt++;
			m_Info.setMakingCount(iHandlerIndex, m_iMadeCnt);
			// The offset is the start of the line about to be written; updateSendResult() later
			// overwrites bytes from exactly this position.
			item.setOffset(m_rafMake.getFilePointer());
			m_rafMake.write(item.toCurrentString().getBytes());
			m_rafMake.write(CRLF.getBytes());

			// queue 생성
			m_qFirstItems.enQueue(item);
			item = null;	

			// setting offset
			m_Info.setDomainGroupRecoveryInfo(iHandlerIndex, m_rafMake.getFilePointer());
			m_Info.syncListRecoveryInfo(iHandlerIndex);

			// write MONITOR_INFO
			m_Info.save();

		} catch(Exception e) {
			// After a successful write rafSpoolMsg is already closed and nulled, so the finally
			// block only matters when a step before that failed.
			throw e;
		} finally{
			IOUtil.closeQuietly(rafSpoolMsg);
		}

	}

	/* (non-Javadoc)
	 * @see com.ralbefen.mts.fax.FaxDgFileInterface#send(FaxData)
	 */
	public void send(FaxData fd) throws Exception {
		// nothing
	}

	/* (non-Javadoc)
	 * @see com.ralbefen.mts.fax.FaxDgFileInterface#nextFaxData()
	 */
	public FaxData nextFaxData() throws IOException {
		// nothing
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ralbefen.mts.fax.FaxDgFileInterface#nextItem()
	 */
	public synchronized FaxItem nextItem() throws IOException {
		// Only items added by send() in this run are queued; lines replayed by the constructor are
		// not.
		return (FaxItem)m_qFirstItems.deQueue();
	}

	/**
	 * @param item
	 * @return
	 */
	public String getMessage(FaxItem item){
		String	rtn	= null;
		RandomAccessFile	f		= null;
		byte[] b;
		int iRead;
		try {
			if( item == null ) return null;
			if(m_iSpoolMode == 1) {
				b = new byte[4096];
				f = new RandomAccessFile(item.getFilePath(), "r");
				iRead = -1;
				while((iRead = f.read(b)) != -1) {

				}
			}
		} catch(Exception e) {
			logger.error(new StringBuilder("[TID] ").append(m_Info.getTid()).append("DomainGroupFile.getMessage(): ").toString(),e);
		} finally {
			IOUtil.closeQuietly(f);
		}
		return rtn;
	}

	/* (non-Javadoc)
	 * @see com.ralbefen.mts.fax.FaxDgFileInterface#updateSendResult(FaxItem, boolean)
	 */
	public synchronized void updateSendResult(FaxItem item, boolean _bFirstTry){
		try {
			m_Info.updateFaxResult(item, _bFirstTry);
			// The current position is saved and restored around the overwrite, so the send point
			// found during recovery is kept.
			long lCurrentOffset = m_rafSend.getFilePointer();
			m_rafSend.seek(item.getOffset());
			m_rafSend.write(item.toCurrentString().getBytes());
			m_rafSend.seek(lCurrentOffset);
		} catch(Exception e) {
			logger.error(new StringBuilder("[TID] ").append(m_Info.getTid()).toString(),e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ralbefen.mts.fax.FaxDgFileInterface#close()
	 */
	public void close(){
		// A MIME upload job is queued only when the uploader is not in standalone mode, MIME
		// saving and MIME info upload are on, this is a real send and a MIME logger exists.
		if(!Config.useUploaderStandAloneMode()&&m_bMimeSave&&Config.isMimeInfoUpload()&&m_bRealSend&&m_Logger != null) {
			if (m_Info.isStatusEnd(0)
					|| !m_Info.isStatusError(0)
					|| (m_Info.isStatusStop() && !Config.isStopRecoveryMode())) {
				MimeInfoUploadJob uj = new MimeInfoUploadJob(m_sClient, true,
						Long.parseLong(m_Info.getTid()
								.substring(15)),
						System.currentTimeMillis(), Integer.parseInt(m_Info
								.getTid().substring(0, 15)),
						m_Info.getTid(), m_sTid_Index, m_Logger.getSaveMimeDir(), 3);
				MtsStart.mimeUpload.enQueue(uj);
			}
		}
		MimeLogger.closeQuietly(m_Logger);
		IOUtil.closeQuietly(m_rafMake);
		IOUtil.closeQuietly(m_rafSend);
		Queue.clear(m_qFirstItems);
		EtcLog.closeQuietly(m_etclog);
		// Every field that send() and updateSendResult() use is cleared, so the object cannot be
		// reused after close().
		m_Logger = null;
		m_rafMake = null;
		m_rafSend = null;
		m_qFirstItems = null;
		m_etclog = null;
		m_sClient = null;
		m_sCampaignNoLast8 = null;
		m_sResultSeq = null;
		m_lockIndex = null;
		m_Info = null;
		m_sFileName = null;
		m_sCallback = null;
	}

	/* (non-Javadoc)
	 * @see com.ralbefen.mts.fax.FaxDgFileInterface#isCorrect(java.lang.String)
	 */
	public boolean isCorrect(String _sPhoneNo) {
		if(_sPhoneNo == null ) return false;
		// remove seperator '-'
		_sPhoneNo = _sPhoneNo.trim();
		if(_sPhoneNo.indexOf('-') != -1) {
			_sPhoneNo = _sPhoneNo.replaceAll("-", "");
		}

		int iLength = _sPhoneNo.length();
		if(iLength>=7 && iLength<=12) {
			for(int i=0 ;i<iLength;i++) {
				if("0123456789".indexOf(_sPhoneNo.charAt(i)) < 0) return false;
			}
		} else {
			return false;
		}
		return true;
	}


	/**
	 * @param item
	 * @param mime
	 */
	public void saveMime(FaxItem item, String mime) {
		// The EM check runs before the lock and also reads the global config directly, so either
		// setting being off skips saving regardless of m_bMimeSave.
		if (m_sClient.toUpperCase().equals(Const._EM) && (!Config.isMimeSave() || !Config.isEmarketingMimeSave())) {
			// EM Mime 저장 off
			return;
		}
		synchronized(this) {
			if(!m_bMimeSave) {
				return;
			}
			
			try {
				// After a failure the logger is closed and set to null, so the next call tries to
				// create a new one.
				if (m_Logger == null) {
					m_Logger = new MimeLogger("F", m_sClient, m_Info.getTid(), 0);
				}
				m_Logger.println(item, mime);
			} catch (Exception ex){
				logger.info(ex.toString());
				MimeLogger.closeQuietly(m_Logger);
				m_Logger = null;
			}
		}
	}
}

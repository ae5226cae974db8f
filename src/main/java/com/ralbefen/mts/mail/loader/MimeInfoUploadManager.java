/*
 * Background thread that every two seconds drains a shared queue of MIME info upload jobs and
 * starts one MimeInfoUploader thread per job. Each uploader gets its own new auto-commit
 * connection and closes it itself. enQueue may be called from other threads while run drains, so
 * every queue access takes m_lock. The constructor opens and closes one connection, so bad
 * database settings fail when the manager is built.
 */
package com.ralbefen.mts.mail.loader;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iDriverManager;
import com.ralbefen.common.util.CollectionUtil;
import com.ralbefen.common.util.Queue;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.mail.loader.util.UploadLog;
import com.ralbefen.mts.util.dto.MimeInfoUploadJob;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MIME Info 업로드 Job을 Queue에서 꺼내 MimeInfoUploader로 업로드하는 역할 
 *
 * @see MimeInfoUploader
 */
public class MimeInfoUploadManager extends Thread {
    
	private static final Logger logger = LoggerFactory.getLogger(MimeInfoUploadManager.class);
	/**
	 * 업로드해야할 Job을 미리 Enqueue 해 놓아야한다.
	 *
	 * @see com.ralbefen.mts.util.dto.MimeInfoUploadJob 
	 */
	private Queue logQueue = new Queue();
	/**
	 * Guards all reads and writes of logQueue between producers calling enQueue and the draining
	 * thread.
	 */
	private Object m_lock = new Object();

	/**
	 * Settings are read once when the manager is built; later config changes are not seen.
	 */
	private String m_sDriver = Config.getJdbcDriver();
	private String m_sUrl = Config.getJdbcUrl();
	private String m_sUser = Config.getJdbcUser();
	private String m_sPassword = Config.getJdbcPassword();
	private String m_sCodec = Config.getJdbcCodec();
	private String m_sSpool = Config.getMTSSpool();
	private boolean m_bUpload = Config.isMimeInfoUpload();
	
	/**
	 * Hold-back window in milliseconds. With lEnqueueTime at 0 and this term at 0, the test in
	 * work compares the current epoch time with 0, which is positive, so no job is held back.
	 */
	private long m_lUploadTerm = 0;
	
	/**
	 * 생성자
	 * 
	 * @throws java.lang.Exception
	 */
	public MimeInfoUploadManager() throws Exception {
		// Opened only to check connectivity; failure makes the constructor throw.
		iConnection con = getConnection();
		
		IOUtil.closeQuietly(con);
		con = null;
	}
	
	/**
	 * 이 Enqueue 시에 넣은 MimeInfoUploadJob은 무한정 Queue에서 대기하고 있어야 한다.
	 * 
	 * @param _mimeJob
	 * @see com.ralbefen.mts.util.dto.MimeInfoUploadJob
	 */
	public void enQueue(MimeInfoUploadJob _mimeJob) {
		synchronized(m_lock) {
			logQueue.enQueue(_mimeJob);
		}
	}

	/**
	 * 이 deQueue는 위의 Inqueue 시점 시간차를 두고 Time Interval을 둬서, 업로드 하면 된다.
	 * 
	 * @return MimeInfoUploadJob
	 */
	private MimeInfoUploadJob deQueue() {
		if (logQueue == null)
			return null;
		
		MimeInfoUploadJob job = null;
		
		synchronized(m_lock) {
			// work stops draining once this returns null.
			job = (MimeInfoUploadJob)logQueue.deQueue();			
		}
		
		return job;
	}
	
	public void run() {
		while (true) {
			// Interruptions are ignored and the loop has no exit, so the thread runs until the
			// process ends.
			try {Thread.sleep(2*1000);} catch (Exception e) {}
			
			work();
		}
	}
	
	private void work() {

		MimeInfoUploadJob job = null;
		String sLog = null;
		String dir = null;
		iConnection con = null;
		boolean bEM = false;
		boolean bDelete = false;
		String sTid = null;
		String sTid_Index = null;
		int iNo = 0;
		long lResultSeq = 0;
		
		long lEnqueueTime = 0;
		long lCurrentTime = 0;
		
		Vector vTmp = null;

		try {
			
			// Taken once per pass, so every job in one pass is timed against the same moment.
			lCurrentTime = System.currentTimeMillis();
			vTmp = new Vector();
			while ((job = (MimeInfoUploadJob)deQueue()) != null) {
				
				con = null;
				sTid = null;

				// Held-back jobs are collected and put back on the queue in finally, to be retried
				// on the next pass.
				if (lCurrentTime - lEnqueueTime <= m_lUploadTerm) {
					vTmp.addElement(job);
					continue;
				}
				
				try {
					
					// A new connection per job; ownership passes to the uploader, which closes it
					// when it ends.
					con = getConnection();
					
					// Sybase gets an explicit commit before use.
					if (Config.getDbServer().toUpperCase().trim().equals("SYBASE")) {
						IOUtil.commit(con);
					}
				} catch (Exception e) {
					// The job is put back before rethrowing, which ends this pass; jobs still
					// queued wait for the next pass two seconds later.
					synchronized(m_lock) {
						logQueue.enQueue(job);
					}
					
					throw e;
				}

				MimeInfoUploader uploader = new MimeInfoUploader(con, m_bUpload, job);
				// Runs asynchronously; work does not wait, so several uploads can run at once.
				uploader.start();
			}
		} catch (Exception e) {
			logger.error("[UploadManager] error occurred ",e);
			UploadLog.logUploadErr(job.getClient(), job.getNo(), job.getResultSeq(), e);
		} finally {
			// Put back under the lock so producers never see a half-filled queue.
			synchronized(m_lock) {
				int iSize = vTmp.size();
				for (int i = 0; i < iSize; i++) {
					logQueue.enQueue((String)vTmp.get(i));
				}
				CollectionUtil.clear(vTmp);
			}
		}
	 }

	 /**
	  * Loads the driver on each call; a partly opened connection is closed before the error is
	  * rethrown.
	  */
	 private iConnection getConnection() throws Exception {
		 
		iConnection con = null;
		try {
			Class.forName(m_sDriver);
			con = iDriverManager.getConnection(m_sUrl, m_sUser, m_sPassword, m_sCodec);
			
			// Each statement commits on its own.
			con.setAutoCommit(true);
		} catch (Exception e) {
			IOUtil.closeQuietly(con);
			con = null;
			
			throw e;
		}

		return con;
	 }
}

package com.ralbefen.mts.mail.loader;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.util.Queue;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.mail.loader.util.UploadLog;
import com.ralbefen.mts.util.DBManager;
import com.ralbefen.mts.util.dto.UploadJob;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 업로드 옵션이 있을 경우 DB팩업로더모듈로 DB에 적재하는 클래스
 *
 *
 */
public class UploadManager extends Thread {

	/** 로그매니저 */
	private static final Logger logger = LoggerFactory.getLogger(UploadManager.class);

	/** DB팩 업로드 모듈 사용 여부 */
	private boolean m_bUpload;
	
	/** 로봇과 비로봇 메일 구분자 */
	private boolean m_bREAL = true;
	
	/** 업로드 작업 큐 */
	private Queue logQueue;
	
	/** 업로드 스레드의 개수를 체크하는 카운터 */
    private AtomicInteger uploaderCnt;
	private Object m_lock;
	
	/** 작업목록이 있는 메일풀 디렉토리 */
	private String m_sSpool;
	
	/** 업로드TERM타임 */
	private long m_lUploadTerm;
	
	/** Database Manager */
	private DBManager m_dbManager;
	
	
	/**
	 * 생성자. 메일풀위치와 DB팩업로더 사용여부를 설정파일에서 읽는다.
	 * @param _bREAL 로봇/비로봇 구분
	 * @throws Exception
	 */
	public UploadManager(boolean _bREAL) throws Exception {
		super();
		this.uploaderCnt = new AtomicInteger(0);
		this.m_bREAL = _bREAL;

		logQueue = new Queue();
		m_lock = new Object();
		
		m_dbManager = new DBManager();
		
		m_sSpool = Config.getMTSSpool();
		m_bUpload = Config.isLogUpload();
		m_lUploadTerm = 0;

        // check db connection
		iConnection con = m_dbManager.getConnection();
		IOUtil.closeQuietly(con);		
	}

	/**
	 * 생성자. 메일풀위치와 DB팩 업로드모듈 사용여부를 설정파일에서 읽는다.
	 * @throws Exception
	 */
	public UploadManager() throws Exception {
		super();
		this.uploaderCnt = new AtomicInteger(0);
		
		logQueue = new Queue();
		m_lock = new Object();
		
		m_dbManager = new DBManager();
		
		m_sSpool = Config.getMTSSpool();
		m_bUpload = Config.isLogUpload();
		m_lUploadTerm = 0;

        // check db connection
		iConnection con = m_dbManager.getConnection();
		IOUtil.closeQuietly(con);		
	}

	/**
	 * 업로드정보를 업로딩 작업 큐에 넣는다.
	 * @param _job 메일 한 건당 메일유입정보
	 */
	public void enQueue(UploadJob _job) {
		UploadLog.logUpload(_job.getClient(), _job.getNo(), _job.getResultSeq(), "UploadManager enQueue.");
		
		synchronized(this.m_lock) {
			this.logQueue.enQueue(_job);
		}
	}

	/**
	 * 큐에서 작업을 한 건 꺼내가면서 큐내용을 삭제한다.
	 * @return 메일 한 건당 메일유입정보
	 */
	private UploadJob deQueue() {
		if( this.logQueue == null )
			return null;
		
		UploadJob job = null;
		
		synchronized(this.m_lock) {
			job = (UploadJob)logQueue.deQueue();
		}
		
		return job;
	}

	/**
	 * 2초마다 큐에 쌓인 작업을 꺼내 업로드를 처리한다.
	 */
	public void run() {
		while (true) {
			try { 
				Thread.sleep(2000); 
			} catch ( Exception e ) {}
			work();
		}
	}
	
	/**
	 * 실제로 큐로 부터 작업을 가져와서 업로드를 처리하기 위한 메소드
	 */
	private void work() {
		String            str    = null;
		UploadJob       job    = null;
		iConnection       con    = null;
		iConnection       umsCon = null;
		int                 iNo    = 0;
		long                lResultSeq = 0;

		try {
			while( (job = this.deQueue()) != null ) {
				try {
					con = m_dbManager.getConnection();
					if( Config.getDbServer().toUpperCase().trim().equals("SYBASE") )
						con.setAutoCommit(false);
				} catch(Exception e) {
					synchronized(this.m_lock) {
						this.logQueue.enQueue(job);
					}
					throw e;
				}
			
				Uploader uploader = new Uploader(this.m_bREAL, this.m_bUpload, con, umsCon, job, this.uploaderCnt);
				uploader.start();
				if( Config.useSequentialUpload() ) //동기 업로드 사용
					uploader.join();
			}
		} catch(Exception e) {
			logger.error("[UploadManager] error occurred ", e);
			UploadLog.logUploadErr(job.getClient(), job.getNo(), job.getResultSeq(), e);
		} finally {
			// 예외가 발생하더라도 DB매니저는 무조건 닫아준다.
			DBManager.closeQuietly(this.m_dbManager);
		}
	}

    /**
     * @return 동작 중인 업로드 스레드가 있으면 true
     */
    public boolean hasWorkingThread() {
        if ( this.uploaderCnt.get() > 0 )
            return true;
        else
            return false;
    }
}

/*
 * Loads one mail-send result file into the database on its own thread, then moves the file aside.
 * The constructor copies identifiers from an UploadJob and works out the DG file path; run() marks
 * the result "LW", loads the file either through an external sqlldr process built by sqlLoader()
 * or through UploadUtil, and marks it "LE" only on success. Afterwards run() closes both
 * connections, moves the file, and decrements the shared counter. sqlLoader() records any
 * bad-record file in m_sBadFileName, which run() reads later to decide on deletion.
 */
package com.ralbefen.mts.mail.loader;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.util.FileUtil;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.mail.loader.util.UploadLog;
import com.ralbefen.mts.util.SpoolFileUtil;
import com.ralbefen.mts.util.UploadUtil;
import com.ralbefen.mts.util.dto.UploadJob;
import com.ralbefen.sw.tms.tm.Const;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 역할 - 메일 추출 log의 DG 파일을 DB에 upload함.
 */
public class Uploader extends Thread {

	private static final Logger logger = LoggerFactory.getLogger(Uploader.class);

	private iConnection m_con;     // iConnection object  
	private String m_sTid;              // DG tid
	private String m_sTid_HandlerIndex; // DG tid index
	private String m_sClient;           // client (em/ec)
	private int m_iDgType;              // DG file type
	private int m_iNo;                  // campaign/ecare no
	private long m_lResultSeq;          // result seq
	private String m_sDgFileName;       // DG file name(abs file path)
	/**
	 * Stays null unless sqlLoader() found a .bad file for this load.
	 */
	private String m_sBadFileName;      // BAD file name
	private String dbName;              // DB server
	private SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private boolean m_bRealSend = true;       // mock send or real send
	private String m_sSid = (String)System.getProperty("sid");
	private iConnection m_umsCon;  // ums iConnection object
	private UploadJob job;
	/**
	 * Shared counter of running uploaders: run() raises it on entry and lowers it in its finally
	 * block.
	 */
	private AtomicInteger cnt;
	
	public Uploader(boolean _bRealSend, boolean _bUpload, iConnection _conn, iConnection _umsCconn, UploadJob _job, AtomicInteger cnt) {
		this.job = _job;
		m_bRealSend = _bRealSend;
		
		m_con = _conn;
		m_sSid = _job.getSid();
		m_sTid_HandlerIndex = _job.getTid_Index();
		m_sTid = _job.getTid();
		m_iNo = _job.getNo();
		m_lResultSeq = _job.getResultSeq();
		m_sClient = _job.getClient();

		// For scheduled jobs in standalone mode, the job's send mode overrides the _bRealSend
		// argument: "R" means a real send, and anything else means a test send.
		if (Config.useUploaderStandAloneMode() && _job.isSchedule()) {
			if (job.getSendMode().equals("R")) {
				m_bRealSend = true;
			} else {
				m_bRealSend = false;
			}
		}
		logger.info("m_sTid_HandlerIndex " + m_sTid_HandlerIndex);
		
		if (Config.useUploaderStandAloneMode() ) {
			// The handler index is parsed from the text after the first "_", so "T100_3" gives 3.
			// With no "_", indexOf returns -1 and the whole string is parsed, which throws
			// NumberFormatException unless it is numeric.
			m_sDgFileName = SpoolFileUtil.getDgFileName(
					m_sSid, 
					m_sTid, 
					m_sClient,
					Integer.parseInt(m_sTid_HandlerIndex.substring(m_sTid_HandlerIndex.indexOf("_") + 1)));
		} else {
			m_sDgFileName = SpoolFileUtil.getDgFileName( 
				m_sSid, 
				m_sTid, 
				m_sClient,
				Integer.parseInt(m_sTid_HandlerIndex.substring(m_sTid_HandlerIndex.indexOf("_") + 1)));
		}	
		dbName = Config.getDbServer();

		m_umsCon = _umsCconn;
		
		this.cnt = cnt;
		_job = null;
		_conn = null;	
	}

	@Override
	public void run() {
		// Counted before the try, so the decrement in finally always balances it, even when the
		// load fails.
		cnt.incrementAndGet();
			try {				
				// update result status
				UploadUtil.updateResultSts(m_con, job, "LW", m_bRealSend);
				
				logger.info((m_bRealSend ? "Real" : "Test") + " start log upload DG=" + m_sTid_HandlerIndex);
				UploadLog.logUpload(m_sClient, m_iNo, m_lResultSeq, (m_bRealSend ? "Real" : "Test") + " start log upload DG=" + m_sTid_HandlerIndex);
				
				// A failure anywhere in this block is logged and swallowed, so the result keeps
				// the "LW" status and never reaches "LE".
				try {
					// upload
					if (Config.useSqlloader() && m_bRealSend) {
						sqlLoader(m_sClient, m_sDgFileName,m_sTid);
					} else {
						UploadUtil.uploadEmailSendLog(m_con, m_sDgFileName, m_sSid, job, m_bRealSend);
					}
					 
					// update result status
					UploadUtil.updateResultSts(m_con, job, "LE", m_bRealSend);
					logger.info((m_bRealSend ? "Real" : "Test") +" end log upload DG=" + m_sTid_HandlerIndex);
					UploadLog.logUpload(m_sClient, m_iNo, m_lResultSeq, (m_bRealSend ? "Real" : "Test") +" end log upload DG=" + m_sTid_HandlerIndex);
				} catch (Exception e) {
					UploadLog.logUpload(m_sClient, m_iNo, m_lResultSeq, "upload failed");
					UploadLog.logUploadErr(m_sClient, m_iNo, m_lResultSeq, e);
					logger.error("error log upload TID=" + m_sTid);
					logger.error("[Uploader] Error occurred: ", e);
				}
			} finally {
				// Both connections are closed whatever the outcome; this instance must not be run
				// again afterwards.
				IOUtil.closeQuietly(m_con);
				IOUtil.closeQuietly(m_umsCon);
				m_con = null;
				m_umsCon = null;
				boolean bMoved = false;
				try {
					File f = new File(m_sDgFileName);
					int channel = 0;
					// The channel number is passed only to choose the move directory; every type
					// other than "P" uses 0.
					if ("P".equals(job.getChannelType())) {
						channel = 6;
					}
					File fDGMoveDir = new File(SpoolFileUtil.getDGMoveDir(channel, m_sClient, m_iNo));
					FileUtil.moveFileToDirectory(f, fDGMoveDir, true);
					bMoved = true;
				} catch (Exception ex) {
					logger.error(ex.getMessage(), ex);
				}
				
				// 성공 로그 delete
				try {
					File fBad = null; 
					try { 
						// new File(null) throws NullPointerException, which is caught so that fBad
						// stays null, the same as "no bad file".
						fBad = new File(m_sBadFileName);
					} catch (Exception e) {
						// DO NOTHING
					}
							
					// The DG path is deleted only after a successful move, and only when no
					// non-empty bad-record file was produced.
					if( bMoved && (fBad==null || !fBad.exists() || fBad.length() == 0)) { 
						File f = new File(m_sDgFileName); 
						f.delete(); 
					} 
				} catch (Exception e) {
					// DO NOTHING
				}
				
				// free
				m_sTid = null;
				m_sDgFileName = null;
				m_sBadFileName = null;
				
				cnt.decrementAndGet();			
			}			
	}
	
	/**
	 * Writes an sqlldr control file describing the tab-separated DG layout, then runs sqlldr on
	 * the DG file and waits for it. It throws if the process could not run or exited non-zero, so
	 * run() skips the "LE" status.
	 */
	private void sqlLoader(String _sClient, String dgFileName, String tid) throws Exception {
		logger.info("sqlloader");
		String sUser =  Config.getJdbcUser();
		String sPasswd = Config.getJdbcPassword();
		String sHstAddress =  Config.getSqlldrHostAddress();
		String spoolDir = Config.getMTSSpool(m_sSid);
		// Only the file-name suffix picks the .ctl name; the target table comes from _sClient
		// below.
		boolean isEM = dgFileName.endsWith("em.dg");
		String logDir = spoolDir + "/logupload";
		
		String ctlName = m_sTid_HandlerIndex + (isEM?"em.ctl":"ec.ctl");
		String ctlPath = spoolDir + "/sqlldrctl";
		String ctlFilePath = ctlPath+"/"+ctlName;
		// The log/bad base name runs from just after the last "mts" plus one separator character
		// up to the last ".", so "/spool/mts/T100_3em.dg" gives "T100_3em". Without "mts" it
		// starts at 0; without "." it runs to the end.
		int lastIdx =   dgFileName.lastIndexOf(".")!=-1? dgFileName.lastIndexOf("."):dgFileName.length();
		int firstIdx =  dgFileName.lastIndexOf("mts")!=-1? dgFileName.lastIndexOf("mts")+("mts").length()+1:0;
		String fileName = dgFileName.substring(firstIdx, lastIdx);
		
		StringBuffer sbCtl = new StringBuffer();
		sbCtl.append("load data").append("\r\n");
		sbCtl.append("append").append("\r\n");
		// The table is matched case-insensitively here, but the column header below uses
		// case-sensitive equals.
		if (_sClient.equalsIgnoreCase(Const._EM))
			sbCtl.append("into table nvsendlog").append("\r\n");
		else if(_sClient.equalsIgnoreCase(Const._EC))
			sbCtl.append("into table nvecaresendlog").append("\r\n");
		sbCtl.append("fields terminated by '\\t'").append("\r\n");
		sbCtl.append("trailing nullcols").append("\r\n");
		
		// Constant columns are not read from the data file; the field order from retry_count
		// onward must match the tab-separated DG columns exactly.
		if (_sClient.equals(Const._EM)) {
			sbCtl.append("( campaign_no CONSTANT '").append(m_iNo).append("',");
		} else if (_sClient.equals(Const._EC)) {
			sbCtl.append("( ecare_no CONSTANT '").append(m_iNo).append("',");
		}
		
		sbCtl.append(" result_seq CONSTANT '").append(m_lResultSeq).append("',");
		sbCtl.append(" retry_count filler char, ");
		// These optional columns depend on config flags, so the DG file must have been written
		// under the same settings or every later field shifts.
		if(Config.isSeqContainedListFile()){
			sbCtl.append(" list_seq,");
		}
		if (Config.UseRecordSeq()) sbCtl.append(" record_seq,");
		sbCtl.append(" sid CONSTANT '").append(m_sSid).append("',");		
		sbCtl.append(" send_dt, send_tm, ");
		sbCtl.append(" mailfrom filler char,");
		sbCtl.append(" customer_email, customer_key, customer_nm, error_cd, ");
		sbCtl.append(" slot1, slot2, ");
		sbCtl.append(" req_dept_id, req_user_id, ");
		// Filler fields consume a data column without storing it.
		sbCtl.append(" DATE_LONG filler char, err_msg \"trim(:err_msg)\", ");
		// The domain is derived at load time from the e-mail text after '@', upper-cased, like
		// getDomain().
		sbCtl.append(" send_domain \"upper(substr(:customer_email, instr(:customer_email,'@')+1, length(:customer_email)))\")");
		
		File file = new File(ctlPath);
		
		if(!file.exists()) 
			file.mkdir();
		
		File ctlFile = new File(ctlFilePath);
		RandomAccessFile raf = new RandomAccessFile(ctlFile, "rw");
		// Truncates any control file left from an earlier run with the same handler index before
		// writing; writeBytes keeps only the low byte of each char.
		raf.setLength(0);
		raf.writeBytes(sbCtl.toString());
		IOUtil.closeQuietly(raf);
		
		StringBuffer st = new StringBuffer();  
		// The sqlldr path from Config is prefixed directly, so it must end with a separator or be
		// empty.
		st.append(Config.getSqlldrPath()+"sqlldr ");
		st.append(sUser).append("/").append(sPasswd).append("@").append(sHstAddress).append(" ");
		st.append("control=").append(ctlFilePath).append(" ");
		st.append("data=").append(dgFileName).append(" ");
		st.append("log=").append(logDir).append("/").append(fileName).append(".log ");
		st.append("bad=").append(logDir).append("/").append(fileName).append(".bad ");
		
		// command line for logging, with the password masked
		String sLogCmd = st.toString().replace("/" + sPasswd + "@", "/****@");
				
		// Non-null loadErr at the end means failure; it is rethrown only after the bad-file check,
		// so m_sBadFileName is set even on failure.
		Process p = null;
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader brr = null;
		Exception loadErr = null;
		try {
			Runtime rt = Runtime.getRuntime();
		
			//SqlLoader Befor logging 	
			logger.info("[SQL Loader 명령실행] " + m_sClient + " " + m_iNo + " " + "START >>>> [" + sLogCmd + "]");
			logger.info("                  -> " + m_sClient + " " + m_iNo + " " + "START TIME: " + sFormat.format(new Date()));
			//SqlLoader Befor logging
			UploadLog.logUpload(m_sClient, m_iNo, m_lResultSeq, "[SQL Loader 명령실행] START >>>> [" + sLogCmd + "]");
			UploadLog.logUpload(m_sClient, m_iNo, m_lResultSeq, "                  -> START TIME: " + sFormat.format(new Date()));			
					
			// exec(String) splits the command on whitespace, so none of the paths or credentials
			// may contain spaces.
			p = rt.exec(st.toString());
			
			is = p.getInputStream();
			isr = new InputStreamReader(is);
			brr = new BufferedReader(isr);			
			
			// drain process output
			while (brr.readLine() != null) { 
			}
			// The output is read to the end before waitFor so the child cannot block on a full
			// pipe buffer.
			IOUtil.closeQuietly(brr);
			int exitCode = p.waitFor();
			p.destroy();
			
			//SqlLoader After logging  				
			logger.info("                  ->  " + m_sClient + " " + m_iNo + " " + "END TIME: "+ sFormat.format(new Date()) );
			logger.info("[SQL Loader 명령실행]  " + m_sClient + " " + m_iNo + " " + "END   >>>> [" + sLogCmd + "]");
			//SqlLoader After logging
			UploadLog.logUpload(m_sClient, m_iNo, m_lResultSeq, "                  -> END TIME: "+ sFormat.format(new Date()));			
			UploadLog.logUpload(m_sClient, m_iNo, m_lResultSeq, "[SQL Loader 명령실행] END   >>>> [" + sLogCmd + "]");
			// sqlldr can also exit non-zero when some rows were rejected, and that is treated here
			// as a failed load too.
			if (exitCode != 0) {
				loadErr = new Exception("sqlldr exit code " + exitCode);
			}
			
		} catch (Exception ex) {
			// Failures to run the loader are logged and rethrown at the end, so run() does not write "LE".
			logger.error(ex.getMessage(), ex);
			loadErr = ex;
			IOUtil.closeQuietly(brr);
			IOUtil.closeQuietly(isr);
			IOUtil.closeQuietly(is);
		}
		
		try {
			// The same base name as the bad= argument, so this finds the file sqlldr wrote for
			// this load.
			File badFile = new File(new StringBuffer().append(logDir).append("/").append(fileName).append(".bad").toString());
			if (badFile.exists()) {
				m_sBadFileName = badFile.getPath();
			}
		} catch (Exception ex) {
			logger.error("", ex);
		}
		p = null;
		if (loadErr != null) {
			throw loadErr;
		}
	}

	/**
	 * Splits a tab line with the tabs returned as tokens, skips the first field, and reorders the
	 * next six. For example, "a\tb\tc\td\te\tf\tg" gives [b, c, e, f, g, d].
	 */
	public static String[] parseLineMerge(String _sLine) {
		// Because delimiters are tokens, an empty field yields no token and shifts later fields;
		// fewer than 13 tokens throws NoSuchElementException.
		StringTokenizer st = new StringTokenizer(_sLine, "\t", true);
		String[] sa = new String[6];
		st.nextToken(); st.nextToken();
		sa[0] = st.nextToken(); st.nextToken();
		sa[1] = st.nextToken(); st.nextToken();
		sa[5] = st.nextToken(); st.nextToken();
		sa[2] = st.nextToken(); st.nextToken();
		sa[3] = st.nextToken(); st.nextToken(); 
		sa[4] = st.nextToken(); 
		st = null;
		return sa;
	}

	public static String getDomain(String _sEmail, int _iDgType) {
		// DG type 3 always yields an empty domain, whatever the address.
		if (_iDgType == 3) {
			return "";
		}

		if (_sEmail == null) {
			return "";
		}
		int idx = _sEmail.indexOf("@");
		if (idx >= 0) {
			return _sEmail.substring(idx + 1).toUpperCase();
		} else {
			return _sEmail.toUpperCase();
		}
	}
	
}

/*
 * Loads one job's tab-separated MIME info file into the campaign or ecare MIME info table, the
 * table chosen by the client code. run either writes a sqlldr control file and runs the external
 * sqlldr command, or reads the file line by line and inserts each row with a prepared statement,
 * writing failing lines to a .bad file. The connection passed in belongs to this thread and is
 * closed when run ends. The source file is deleted afterwards only if the job asked for deletion
 * and nothing marked it to keep. parseLine and getDomain are static helpers that run does not
 * call.
 */
package com.ralbefen.mts.mail.loader;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.mail.loader.util.UploadLog;
import com.ralbefen.mts.util.MtsUtil;
import com.ralbefen.mts.util.dto.MimeInfoDTO;
import com.ralbefen.mts.util.dto.MimeInfoUploadJob;
import com.ralbefen.sw.tms.tm.Const;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MTS에서 Estimate된 MIME Info File을 DB에 업로드 하기 위한 Tool임. 
 * 
 * @see com.ralbefen.mts.mail.loader.MimeInfoUploadManager
 * @see com.ralbefen.mts.util.dto.MimeInfoUploadJob
 */
public class MimeInfoUploader extends Thread {
	
	private static final Logger logger = LoggerFactory.getLogger(MimeInfoUploader.class);
	
	private static final String NOT_UPLOAD = "NT";
	private static final String UPLOAD_WORK = "MW";
	private static final String UPLOAD_END = "ME";

	private iConnection m_con;
	private String m_sTid;
	private String m_sDir;
	private String m_sTid_Index;
	private String m_sClient;
	
	private boolean m_bUpload = false;
	private boolean m_bDelete = false;
	private int m_iDgType;
	private int m_iNo = 0;
	private long m_lResultSeq = 0;
	
	private String m_sMimeInfoFileName;
	private String m_sBadFileName;
	private String m_sServerIndex;

	private String dbName;
	/**
	 * Used only for start and end times in the upload log.
	 */
	private SimpleDateFormat sFormat = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss");
	
	public MimeInfoUploader(iConnection _con, boolean _bUpload, MimeInfoUploadJob _job) {
		
		this.m_con	 	            = _con;
		this.m_sDir 	            = _job.getFilePath();
		this.m_sTid_Index           = _job.getTid_Index();
		this.m_sTid                 = _job.getTid();
		this.m_iNo 		            = _job.getNo();
		this.m_lResultSeq            = _job.getResultSeq();
		this.m_sClient 	            = _job.getClient();
		this.m_bUpload	            = _bUpload;
		this.m_bDelete	            = _job.isbDelete();
		// Built as dir/tid_index.mimeinfo, e.g. dir "/spool/a" and index "T1" give
		// "/spool/a/T1.mimeinfo"; .mime file names are later derived by cutting this at
		// ".mimeinfo".
		this.m_sMimeInfoFileName = new StringBuffer(m_sDir).append("/").append(m_sTid_Index).append(".mimeinfo").toString();
		this.dbName                 = Config.getDbServer();
		
		_con = null;
		_job = null;
	}
	
	
	public void run() {
	        
	        
		try {
			// With upload off nothing is loaded, but finally still closes the connection and may
			// delete the file.
			if (m_bUpload) {
				
				UploadLog.mimeUpload(m_sClient, m_iNo, m_lResultSeq, "upload mime info start");
				logger.info("start upload Mime Info="+m_sTid_Index);
				
				try {
					if (Config.useSqlloader()) {
						sqlLoader(m_sTid);
					} else {
						upload();
					}
					
					UploadLog.mimeUpload(m_sClient, m_iNo, m_lResultSeq, "upload mime info end");
					logger.info("end upload Mime Info="+m_sTid_Index);
				} catch (Exception e) {
					UploadLog.mimeUpload(m_sClient, m_iNo, m_lResultSeq, "upload failed");
					UploadLog.mimeUploadErr(m_sClient, m_iNo, m_lResultSeq, e);
					
					logger.error("error log upload TID="+m_sTid);
					logger.error("[Uploader] Error occurred: ",e);
					
					// After a failure the source file stays on disk.
					m_bDelete = false;
				}				
			}
		} finally {
			IOUtil.closeQuietly(this.m_con);
			m_con = null;
			
			// The delete result is not checked and errors are swallowed.
			if (m_bDelete) {
				try {
					File f = new File(m_sMimeInfoFileName);
					f.delete();
					
				} catch (Exception e) {}
			}

			m_sTid = null;
			m_sMimeInfoFileName = null;
			m_sBadFileName = null;
		}
	}
	
	private void sqlLoader(String tid) throws Exception {
		String sUser = Config.getJdbcUser();
		String sPasswd = Config.getJdbcPassword();	
		String sHstAddress = Config.getSqlldrHostAddress();
		String spoolDir = Config.getMTSSpool();
		String logDir = spoolDir + "/mimeinfo_upload";
		
		
		// One control file per tid_index and client pair, overwritten on each run.
		String ctlName = m_sTid_Index +m_sClient +".ctl";
		
		String ctlPath = spoolDir + "/mimeinfo_sqlldrctl";		
		String ctlFilePath = ctlPath + "/" + ctlName;
		
		String fileName = m_sTid_Index;
		
		StringBuffer sbCtl = new StringBuffer();
						
		sbCtl.append("load data").append("\r\n");
		sbCtl.append("append").append("\r\n");
		
		// The client code is compared ignoring case; the same test picks the key column further
		// down.
		if (m_sClient.equalsIgnoreCase(Const._EM)) {
			sbCtl.append("INTO TABLE nvmimeinfolog").append("\r\n");
		} else if (m_sClient.equalsIgnoreCase(Const._EC)) {
			sbCtl.append("INTO TABLE nvecaremimeinfolog").append("\r\n");
		}
		
		sbCtl.append("fields terminated by '\\t'").append("\r\n");
		sbCtl.append("trailing nullcols").append("\r\n");
		
		if (m_sClient.equalsIgnoreCase(Const._EM)) {
			// Job number, result seq and the sid system property are written as constants, so
			// every loaded row gets them.
			sbCtl.append("( campaign_no CONSTANT '").append(m_iNo).append("',");
		} else if (m_sClient.equalsIgnoreCase(Const._EC)) {
			sbCtl.append("( ecare_no CONSTANT '").append(m_iNo).append("',");
		}
		
		sbCtl.append(" result_seq CONSTANT '").append(m_lResultSeq).append("',");
		sbCtl.append(" sid CONSTANT '").append(System.getProperty("sid")).append("',");
		// The first tab field of each line is skipped, like the first nextToken in parseLine.
		sbCtl.append(" msg_id filler char, ");
		
		// list_seq and record_seq come from the file only when the config says the file holds
		// them; otherwise fixed values are loaded.
		if (Config.isSeqContainedListFile()) {
			sbCtl.append(" list_seq,");
		} else {
			sbCtl.append(" list_seq CONSTANT '0000000001',");
		}
		
		if (Config.UseRecordSeq()) {
			sbCtl.append(" record_seq,");
		} else {
			sbCtl.append(" record_seq CONSTANT '0',");
		}
		
		sbCtl.append(" send_dt, send_tm, customer_email, customer_key, customer_nm, handler_index, file_index,");
		// The Java "\r" puts a real carriage return in the control file, so CR is stripped from
		// the last field of CRLF lines.
		sbCtl.append(" start_offset , end_offset \"REGEXP_REPLACE(:end_offset,'\r','')\", ");
		
		// Builds base_fileindex.mime the same way as upload(): the greedy pattern keeps the
		// third-from-last tab field of columns 30 to 200, which is file_index when the line ends
		// with file_index, start_offset and end_offset. The Java "\t" puts a real tab in the
		// pattern, and "\\\\1" becomes \\1 in the file.
		sbCtl.append(" mime_full_path position(30:200) \"concat(concat('");
		sbCtl.append(m_sMimeInfoFileName.substring(0, m_sMimeInfoFileName.indexOf(".mimeinfo")) + "_',");
		sbCtl.append("REGEXP_REPLACE(:mime_full_path,'.*\t(.*)\t.*\t.*','\\\\1')),");
		sbCtl.append("'.mime')\"").append(")");
		
		
		File f = new File(ctlPath);
		// mkdir creates only the last directory level; the spool directory must exist.
		if (!f.exists()) f.mkdir();
		File ctlFile = new File(ctlFilePath);
		RandomAccessFile raf = new RandomAccessFile(ctlFile, "rw");
		// Truncates any older control file first so no longer leftover text remains after the new
		// content.
		raf.setLength(0);
		raf.writeBytes(sbCtl.toString());
		IOUtil.closeQuietly(raf);
		
		StringBuffer st = new StringBuffer();		
		// The path prefix is joined directly to sqlldr, so it must end with a separator or be
		// empty.
		st.append(Config.getSqlldrPath()+"sqlldr ");
		st.append(sUser).append("/").append(sPasswd).append("@").append(sHstAddress).append(" ");
		st.append("control=").append(ctlFilePath).append(" ");
		st.append("data=").append(m_sMimeInfoFileName).append(" ");
		st.append("log=").append(logDir).append("/").append(fileName).append(".log ");
		st.append("bad=").append(logDir).append("/").append(fileName).append(".bad ");	

		// 로그에는 비밀번호를 가린 명령을 남긴다.
		String sLogCmd = st.toString().replace("/" + sPasswd + "@", "/****@");

		Runtime rt = Runtime.getRuntime();
		UploadLog.mimeUpload(m_sClient, m_iNo, m_lResultSeq, "[SQL Loader 명령실행] START >>>> ["+sLogCmd+"]");
		UploadLog.mimeUpload(m_sClient, m_iNo, m_lResultSeq, "                  -> START TIME: "+sFormat.format(new Date()));
		// exec(String) splits the command on whitespace, so no path or credential may contain
		// spaces.
		Process p = rt.exec(st.toString());
		
		InputStream is = p.getInputStream();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader brr = new BufferedReader(isr);
		
		// 프로세스 출력을 끝까지 읽어 종료를 기다린다.
		while (brr.readLine() != null) {
		} 
		// Reading stdout to the end keeps the child from blocking on a full pipe before waitFor.
		IOUtil.closeQuietly(brr);
		int iExit = p.waitFor();
		// A nonzero exit makes run log the failure and keep the source file.
		if (iExit != 0) {
			throw new Exception("sqlldr exited with status " + iExit);
		}
		
		
		
		UploadLog.mimeUpload(m_sClient, m_iNo, m_lResultSeq, "                  -> END TIME: "+sFormat.format(new Date()));
		UploadLog.mimeUpload(m_sClient, m_iNo, m_lResultSeq, "[SQL Loader 명령실행] END   >>>> ["+sLogCmd+"]");
		
		
		try {
			// bad 
			File badFile = new File(new StringBuffer().append(logDir).append("/").append(fileName).append(".bad").toString());
			// A bad file is only recorded, not treated as an error.
			if (badFile.exists()) {
				m_sBadFileName = badFile.getPath();
			}
		} catch (Exception ex) {
			logger.error("", ex);
		}
		
		
	}
	
	
	
	private void upload() throws IOException {
		int iUploadCount = 0;
		int iBadCount = 0;
		
		iPreparedStatement pstmt = null;
		PrintWriter pwBad = null;
		RandomAccessFile raf = null;
		String sLine = null;
		
		try {
			raf = new RandomAccessFile(m_sMimeInfoFileName, "r");
			
			boolean bFirst = true;
			
			if (pstmt == null) {
				String sql = null;
				
				// The sid is inlined as a literal, leaving 14 parameters. Any other client code
				// leaves pstmt null, so each line fails at setInt and goes to the bad file.
				if (m_sClient.equalsIgnoreCase(Const._EM)) {				
					sql = new StringBuffer().append("INSERT INTO nvmimeinfolog(")
							.append("campaign_no, result_seq, sid, list_seq, record_seq, send_dt, send_tm, customer_email, customer_key, customer_nm, handler_index, file_index, start_offset, end_offset, mime_full_path")
							.append(") VALUES(?,?,'")
							.append(System.getProperty("sid")).append("',?,?,?,?,?,?,?,?,?,?,?,?)").toString();
					pstmt = m_con.prepareStatement(sql);
				} else if (m_sClient.equalsIgnoreCase(Const._EC)) {				
					sql = new StringBuffer().append("INSERT INTO nvecaremimeinfolog(")	
							.append("ecare_no, result_seq, sid, list_seq, record_seq, send_dt, send_tm, customer_email, customer_key, customer_nm, handler_index, file_index, start_offset, end_offset, mime_full_path")
							.append(") VALUES(?,?,'")
							.append(System.getProperty("sid")).append("',?,?,?,?,?,?,?,?,?,?,?,?)").toString();
					pstmt = m_con.prepareStatement(sql);
				}
			}
			
			while ((sLine = raf.readLine()) != null) {
				
				try {
					
					sLine = sLine.trim();
					// Blank lines are skipped and not counted as bad.
					if (sLine.equals("")) {continue;}
					
					// Recovers the raw bytes with ISO-8859-1 and decodes them with the platform
					// default charset.
					sLine = new String(sLine.getBytes("8859_1"));
					
					if (bFirst) {
						bFirst = false;
					}
					
					// A line that fails to parse goes to the catch below and the bad file.
					MimeInfoDTO dto = MimeInfoDTO.getParseDto(sLine);

					pstmt.setInt(1, m_iNo); // campaign_no / ecare_no
					pstmt.setLong(2, m_lResultSeq);
					pstmt.setString(3, dto.getListSeq()); // list_seq
					pstmt.setString(4, dto.getRecordSeq()); // record_seq
					pstmt.setString(5, dto.getSendDate()); // send_dt
					pstmt.setString(6, dto.getSendTime()); // send_tm
					pstmt.setString(7, dto.getUserEmail()); // customer_email

					String tmp = null;
					tmp = dto.getUserId();  // customer_key
					try {
						// Re-decodes the platform-default bytes in the configured DB encoding; on
						// failure the error is logged and the value is used unchanged.
						if (Config.useDbEncoding()) {
							tmp = new String(tmp.getBytes(), Config.getDbEncoding());
						}												
					} catch (Exception e) {
						logger.error("", e);
					}
					pstmt.setString(8, tmp);
					
					tmp = dto.getUserName();  // customer_nm
					
					try {
						if (Config.useDbEncoding()) {
							tmp = new String(tmp.getBytes(), Config.getDbEncoding());
						}
						
					} catch (Exception e) {
						logger.error("", e);
					}
					pstmt.setString(9, tmp);
					
					pstmt.setString(10, new StringBuilder().append(dto.getHandlerIndex()).toString()); // handler_index
					pstmt.setString(11, new StringBuilder().append(dto.getFileIndex()).toString()); // file_index
					pstmt.setLong(12, dto.getStartOffset()); // start offset
					pstmt.setLong(13, dto.getEndOffset()); // end offset
					
					String sMimFile = new StringBuilder().append(m_sMimeInfoFileName.substring(0, m_sMimeInfoFileName.indexOf(".mimeinfo"))).append("_").append(dto.getFileIndex()).append(".mime").toString();
					pstmt.setString(14, sMimFile); // mime_full_path
					
					pstmt.executeUpdate();
					
					// On Sybase each row is committed right after insert.
					if (Config.getDbServer().toUpperCase().trim().equals("SYBASE")) {
						IOUtil.commitQuietly(m_con);
					}
				} catch (Exception e) {
					try {
						if (pwBad == null) {
							// Opened on the first failing line, overwriting any older file; it is
							// named by tid and client, not tid_index as in sqlLoader.
							m_sBadFileName = new StringBuffer(Config.getMTSSpool()).append("/mimeinfo_upload/").append(m_sTid).append(m_sClient).append(".bad").toString();
							pwBad = new PrintWriter(new FileWriter(m_sBadFileName, false));
						}
						// CR and LF in the error text become spaces, so each bad record stays on
						// one line: the source line, a tab, then the error.
						pwBad.println(new StringBuffer(sLine).append("\t").append(e.toString().trim().replace('\r', ' ').replace('\n', ' ')).toString());
					} catch (Exception e1) {
						logger.error("", e1);
						// If the bad file cannot be written, the source file is kept.
						m_bDelete = false;
					}
					iBadCount++;
				}
			}
		} catch(SQLException se) {
			// Only statement preparation reaches here; row errors are caught inside the loop.
			throw new IOException(se);
		} finally {
			// On Sybase, a final commit runs even when reading fails.
			if (Config.getDbServer().toUpperCase().trim().equals("SYBASE")) {
				IOUtil.commitQuietly(m_con);
			}			
			
			IOUtil.closeQuietly(raf);
			IOUtil.closeQuietly(pwBad);
			IOUtil.closeQuietly(pstmt);
		}
	}
	
	/**
	 * Splits one MIME info line into ten fields after dropping the first. StringTokenizer merges
	 * consecutive tabs, so an empty field shifts later values left, and too few fields throw
	 * NoSuchElementException.
	 */
	public static String[] parseLine(String _sLine) {
		
		StringTokenizer st = new StringTokenizer(_sLine, "\t");
		st.countTokens();
		st.nextToken();
		
		String[] sa = new String[10];
		
		if (Config.isSeqContainedListFile()){
			sa[0] = st.nextToken(); // list_seq
		}else {
			sa[0] = "0000000001"; // list_seq
		}
		sa[1] = st.nextToken(); // record_seq 
		sa[2] = st.nextToken(); // unused 일자
		sa[3] = st.nextToken(); // unused 시간
		
		sa[4] = MtsUtil.urlDecode(st.nextToken()); // email 
		sa[5] = MtsUtil.urlDecode(st.nextToken()); // customer_id
		sa[6] = st.nextToken(); // customer nm
		sa[7] = st.nextToken(); // handler_index
		sa[8] = st.nextToken(); // file_index
		sa[9] = st.nextToken(); // offset
		
		st = null;

		return sa;
	}


	/**
	 * Returns the address upper-cased; the type argument does not change the result.
	 */
	public static String getDomain(String _sEmail, int _iDgType) {
		return _sEmail.toUpperCase();
	}
}

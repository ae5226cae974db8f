package com.ralbefen.mts;

import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.util.FileUtil;
import com.ralbefen.mts.mail.loader.UploadManager;
import com.ralbefen.mts.mail.loader.util.UploadLog;
import com.ralbefen.mts.util.Log;
import com.ralbefen.mts.util.dto.UploadJob;
import com.ralbefen.sw.tms.tm.Const;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;

/**
 * 결과 로그 파일(*.dg, *.bad) 수동 업로드 도구
 */ 
public class ManualUploader {
	private final static String NOT_UPLOAD 	= "NT";
	private final static String UPLOAD_WORK = "LW";
	private final static String UPLOAD_END 	= "LE";
    private final static int SCRIPT_MAIL    = 1;
    private final static int MERGE_MAIL		= 2;	
	private final static int SMS			= 3;
	private static String m_sTid			= null;	
	private static String m_sBadFileName 	= null;
	private static String m_sDgFileName 	= null;
	private static int    m_iNo				= 0;
	private static long   m_lResultSeq		= 0;
	private static boolean m_bDg			= false;
	private static boolean m_bEM			= false;
	private static int    m_iDgType;
	private static PrintWriter m_pwBad 		= null;
	private static BufferedReader m_br		= null;
	private static RandomAccessFile m_raf	= null;
	private static iConnection m_con		= null;
	private static String m_sHandlerThreadIndex	= "";

	public static void main (String[] args) throws Exception {

		if (args.length < 3) {
			System.out.println("사용법 : LogUpload.bat(sh) <global.conf위치> <MAS설정파일위치> <업로드파일위치>");
			System.out.println(" 업로드파일은 *.dg 또는 *.bad 파일을 지정하십시오.");
			System.exit(-1);
		}

		// Both config files are joined with CRLF and parsed as one.
		Config.init(FileUtil.readFileToString(args[0]) + "\r\n" + FileUtil.readFileToString(args[1]));
		Log.init( Config.getServerRoot()+"/log");
		UploadLog.init( Config.getServerRoot()+"/log");

		m_sDgFileName = args[2];

		File f = new File(m_sDgFileName);
		if (!f.exists()) {
			System.out.println("file not exists : " + m_sDgFileName);
			System.exit(-1);
		}

		// The first underscore of the file name itself, not of the folders above it.
		int iUnder = m_sDgFileName.indexOf('_', Math.max(m_sDgFileName.lastIndexOf('/'), m_sDgFileName.lastIndexOf('\\')));
		if (iUnder < 0 || iUnder + 2 > m_sDgFileName.length()) {
			System.out.println("invalid file name : " + m_sDgFileName);
			System.exit(-1);
		}
		// _EC if the file name holds it after that underscore, otherwise _EM.
		String client = m_sDgFileName.indexOf(Const._EC, iUnder)!=-1?Const._EC:Const._EM;
		
		if(m_sDgFileName.lastIndexOf("/")!=-1){
			// The tid is the text between the last path separator and the first underscore after
			// it, e.g. "/spool_a/ABC_1.dg" gives "ABC".
			m_sTid = m_sDgFileName.substring(m_sDgFileName.lastIndexOf("/")+1, iUnder);
		}else{
			m_sTid = m_sDgFileName.substring(m_sDgFileName.lastIndexOf("\\")+1, iUnder);
		}
		// One character after that underscore, kept only if it is a digit: "ABC_1.dg" gives
		// "1", "ABC_x.dg" gives "".
		m_sHandlerThreadIndex = m_sDgFileName.substring(iUnder+1, iUnder+2);
		// 숫자가 아닌 항목을 빈 항목으로 변경
		m_sHandlerThreadIndex = m_sHandlerThreadIndex.replaceAll("[^0-9]", "");
		 
		UploadManager Upload = new UploadManager(true);
		// The sid comes from the "sid" system property.
		Upload.enQueue(new UploadJob(true, client, System.getProperty("sid"), m_sTid, m_sTid + "_" + m_sHandlerThreadIndex, "N"));
		Upload.start();
		Upload = null;
	}

	public static String getDomain(String _sEmail, int _iDgType) {

		//일반 SMS인 경우 
		if( _iDgType == SMS || _sEmail == null)
			return "";
		
		int idx = _sEmail.indexOf("@");
		if( idx >= 0) {
			return _sEmail.substring(idx+1).toUpperCase();
		} else {
			// 이메일 주소 형식이 아님 
			return _sEmail.toUpperCase();
		}
	}
}

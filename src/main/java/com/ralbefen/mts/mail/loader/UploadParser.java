/*
 * Serves one uploader connection. It sends a 220 greeting, then reads line commands, and each
 * command fills part of a pending UploadJob: SID, INDEX, TID or TYPE. COMMIT hands that job to the
 * shared UploadStart.uManager queue, may also queue a MimeInfoUploadJob on muManager, and then
 * starts a fresh job. Accepted commands get a 250 reply, and QUIT gets 221 and ends the session.
 * The socket and streams are closed when the stream ends, on QUIT, or on any exception.
 */
package com.ralbefen.mts.mail.loader;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.mail.loader.util.UploadLog;
import com.ralbefen.mts.util.SpoolFileUtil;
import com.ralbefen.mts.util.dto.MimeInfoUploadJob;
import com.ralbefen.mts.util.dto.UploadJob;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MTS업로더의 소켓에 유입된 포트의 명령어를 처리
 *
 *
 */
public class UploadParser extends Thread {
	
	/** 로거 */
	private static final Logger logger = LoggerFactory.getLogger(UploadParser.class);

	/** 소켓 */
    private Socket m_sck;
    
    /** 소켓 출력 스트림 */
    private PrintWriter   m_pwOut;
    
    /** 소켓 입력 스트림 */
    private BufferedReader  m_brIn;
    
    /** 입력부분 라인 문자열 */
    private String              line;
    
    /** 출력부분 메시지 문자열 */
    private String              rtnMessage;
    
    /** 사용자가 입력한 명령어 문자열 */
    private String              Command = "Ready";

    /** 입력받은 TID */
    private String m_sTid;
    
    /** TID의 캠페인 번호 */
    private String m_sCampaign_No;
    
    /** TID의 발송시퀀스 */
    private String m_sResult_Seq;
    
    /** 업로드를 요청한 IP */
    private String m_sRequesterIp;    
    
    /** 유입된 작업에 대한 정보 업로드*/
    private UploadJob m_Job;
    
    /** MimeInfoUpload job*/
    private MimeInfoUploadJob m_MimeJob;
    
    /** 업로드 로그 ModuleID */
    private String m_sSid;
    
    /** 업로드 로그 index */
    private int m_iIndex;

	/**
	 * 생성자 유입소켓을 인자로 받아 작업 정보를 생성 
	 * @param sck MTS업로더가 받은 유입 포트
	 */
    public UploadParser(Socket sck) {
    	m_sck = sck;
    	// The job starts empty, and COMMIT enqueues whatever fields have been set by then.
    	m_Job = new UploadJob();
    }

    /**
     * 소켓으로 받은 명령을 한 줄씩 읽어 처리하고 응답한다.
     */
    public void run() {
    	try {
    		m_sRequesterIp = m_sck.getInetAddress().getHostAddress();
        	// Autoflush is on, so each println reply reaches the client at once.
        	m_pwOut = new PrintWriter(m_sck.getOutputStream(), true);
        	
        	if ( Config.useFileEncoding() )
        		m_brIn  = new BufferedReader(new InputStreamReader(m_sck.getInputStream(), Config.getFileEncoding()));
        	else
        		m_brIn  = new BufferedReader(new InputStreamReader(m_sck.getInputStream()));

    		m_pwOut.println("220 MTS Uploader 5.0 service ready");
        	
    		while ((line = m_brIn.readLine()) != null) {
            	Command = line;
            	
            	rtnMessage = parser();
            	m_pwOut.println(rtnMessage);
            	if (rtnMessage == null)
            		continue;
            	if (rtnMessage.startsWith("221")) { // quit
            		break;
            	}
            	else if (rtnMessage.startsWith("550")) // failed
            		throw new Exception("file receiving is failed");
    		}
    	} catch (Exception e) {
   			logger.error("UploadParser.run() " + Command + ": ", e);
   			// No job identity is known here, so the error is logged with a null client and -1
   			// numbers.
   			UploadLog.logUploadErr(null, -1, -1L, e);
    	} finally {
    		IOUtil.closeQuietly(m_pwOut);
    		IOUtil.closeQuietly(m_brIn);
    		IOUtil.closeQuietly(m_sck);
    		m_sck = null;
    	}
    }
    
    /**
     * 수신한 명령 한 줄을 파싱하여 작업 정보에 저장
     * @return		응답 메시지
     * @exception	Exception 
     */
    private String parser() throws Exception {    	
		int		      iPos     = -1;
		String        sMessage = null;
		String        Arg      = null;		
    	
		// Prefixes match case-insensitively, and the value is whatever follows the first colon,
		// trimmed.
		if (line.toUpperCase().startsWith("SID:")) { // SID
			m_sSid = line.substring(line.indexOf(":") + 1).trim();
			m_Job.setSid(m_sSid);
			sMessage = "250 Sid OK";
		} 
		else if (line.toUpperCase().startsWith("INDEX:")) { // index
			// A non-numeric value throws NumberFormatException, which ends the session in run().
			m_iIndex = Integer.parseInt(line.substring(line.indexOf(":") + 1).trim());
			m_Job.setIndex(m_iIndex);
			sMessage = "250 index OK";
		}
		else if (line.toUpperCase().startsWith("TID:")) { // tid
    		Arg = line.substring(line.indexOf(":") + 1).trim();
    		
    		// The argument needs at least 31 characters, and anything after the 31st is dropped.
    		// Characters 0–14 become the campaign number, parsed as int, and characters 15–30
    		// become the result sequence, parsed as long. A shorter argument throws and ends the
    		// session.
    		m_sTid = Arg.substring(0, 31);	// 앞의 31자리는 Tid
    		m_sCampaign_No = m_sTid.substring(0, 15);
    		m_sResult_Seq = m_sTid.substring(15);
    		
    		m_Job.setTid(m_sTid);
    		m_Job.setResultSeq(Long.parseLong(m_sResult_Seq));
    		m_Job.setNo(Integer.parseInt(m_sCampaign_No));
			sMessage = "250 " + m_sTid + " OK";
		}
		else if (line.toUpperCase().startsWith("TYPE:")) { // result type
    		Arg = line.substring(line.indexOf(":") + 1).trim();

    		// The argument is fixed-width: character 0 is the send mode, 1–8 the send type
    		// (checked against SCHEDULE), 9–10 the client type, and 11 the job class. Fewer than
    		// 12 characters throws.
    		String sSendMode  = Arg.substring( 0, 1 ).toUpperCase();
    		String sSendType  = Arg.substring( 1, 9 ).toUpperCase();
    		String sClientType  = Arg.substring( 9, 11 ).toLowerCase();

    		String sJobClass  = Arg.substring( 11, 12 ).toUpperCase();
    		String sChannelType = null;

    		m_Job.setSchedule(sSendType.equals("SCHEDULE"));
    		m_Job.setClient(sClientType);
    		m_Job.setSendMode(sSendMode);
    		m_Job.setChannelType(sChannelType);
    		m_Job.setJobClass(sJobClass);
			sMessage = "250 Type OK";
		}
		else if (line.toUpperCase().startsWith("COMMIT")) {
			// The key joins the latest TID and index, so TID T with index 3 gives T_3. Both values
			// persist from earlier commands on this connection.
			m_Job.setTid_Index(m_sTid + "_" +m_iIndex);
			// The job is queued before the mime step, so it stays queued even if the mime lookup
			// below throws.
			UploadStart.uManager.enQueue(m_Job);
			
			if(Config.isMimeSave() && Config.isMimeInfoUpload()) {
				// mime정보 업로드
			    int iChanneltype = -1;
				// The channel letters M, S, T, F and P map to 0, 1, 2, 3 and 6. Any other value,
				// null included, gives -1.
				if("M".equalsIgnoreCase(m_Job.getChannelType()))
					iChanneltype = 0;
				else if("S".equalsIgnoreCase(m_Job.getChannelType()))
					iChanneltype = 1;
				else if("F".equalsIgnoreCase(m_Job.getChannelType()))
					iChanneltype = 3;
				else if("T".equalsIgnoreCase(m_Job.getChannelType()))
					iChanneltype = 2;
				else if("P".equalsIgnoreCase(m_Job.getChannelType()))
	                iChanneltype = 6;
				else
					iChanneltype = -1;
				
				//result_seq를 이용하여 mime 디렉토리의 경로를 알아낸다.
				Date senddate = new Date(Long.parseLong(String.valueOf(m_Job.getResultSeq()).substring(0,13)));
				// senddate reads the first 13 digits of the result sequence as epoch milliseconds.
				// A sequence with fewer than 13 digits throws.
				String sMimePath = SpoolFileUtil.getMimeMoveDir(senddate, iChanneltype, m_Job.getClient(), m_Job.getNo());
				
				String sMimeInfoFile = m_Job.getTid() + "_" + m_iIndex + ".mimeinfo";
				if(!new File(sMimePath + "/" + sMimeInfoFile).exists())
					sMimePath = null;

				// The spool is checked last, so its mimeinfo file wins when both locations have
				// one.
				if((new File(Config.getMTSSpool() + "/" + sMimeInfoFile)).exists()) //스풀에 mimeinfo 파일이 있으면 스풀 경로를 사용
					sMimePath = Config.getMTSSpool();

				//sMimePath가 있어야만 upload 처리 가능함.
				if(sMimePath != null) {
					m_MimeJob = new MimeInfoUploadJob(m_Job.getClient(), m_Job.isbDelete(), m_Job.getResultSeq()
								, System.currentTimeMillis(), m_Job.getNo(), m_Job.getTid(), m_Job.getTid_Index()
								, sMimePath, iChanneltype);
					UploadStart.muManager.enQueue(m_MimeJob);
				}
				
			}
			
			sMessage = "250 commit OK";
			UploadLog.logUpload(m_Job.getClient(), m_Job.getNo(), m_Job.getResultSeq(), "Job accecpted");
			// Only the SID carries over to the new job, while m_sTid and m_iIndex keep their last
			// values.
			m_Job = new UploadJob();
			m_Job.setSid(m_sSid);
		}
		else if (line.toUpperCase().startsWith("QUIT")) {
			sMessage = "221 Request Completed";
		}

    	// An unrecognised command returns null.
    	return sMessage;
    }

}

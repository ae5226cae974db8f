/*
 * Builds per-domain batches of mail recipients for one handler thread, stores each message body in
 * a spool, and feeds the batches to send workers through two queues. send() stores the body
 * according to the spool mode and files a DomainGroupItem under its recipient domain in
 * m_htRcptTo. makeDomainGroup() then cuts each domain's items into DomainGroups of the per-session
 * size, records them in the .dg file according to the recovery mode, and either adds them to the
 * first queue or reports INVALID-domain groups at once. Workers take groups through
 * getDomainGroup(), which prefers the retry queue and checks per-domain session counts, and hand
 * them back through putDomainGroup(), which rewrites the record and then either deletes the
 * spooled messages or requeues the group for retry. On construction the .dg file is replayed up to
 * the saved recovery offset to rebuild counts, and close() queues a MIME upload and releases the
 * files and queues.
 */
package com.ralbefen.mts.mail.util;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.AppendFile;
import com.ralbefen.common.util.CollectionUtil;
import com.ralbefen.common.util.LimitSpoolFile;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.JobManager;
import com.ralbefen.mts.MtsStart;
import com.ralbefen.mts.mail.SendManager;
import com.ralbefen.mts.util.EtcLog;
import com.ralbefen.mts.util.MimeLogger;
import com.ralbefen.mts.util.MimeManager;
import com.ralbefen.mts.util.MonitorInfo;
import com.ralbefen.mts.util.MtsUtil;
import com.ralbefen.mts.util.SpoolFileUtil;
import com.ralbefen.mts.util.dto.Job;
import com.ralbefen.mts.util.dto.MimeInfoUploadJob;
import com.ralbefen.sw.tms.tm.Const;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/****************************************************************************************************
 * 1인 1Thread가 사용하는 도메인별 구분된 Queue이다.
 * 도메인별 구분된 Queue가 있으므로 이를 제어해 주기 위한 공간이 필요하다. 
 * 이러한 역할을 하는 곳이 DomainGroupFile이다.
 * DomainGroupFile은 아래와 같은 역할을 수행한다.<br> 
 * <li>도메인별 Queue를 제어 </li>
 * <li>recovery </li>
 * <li>1인당 Queue size제어</li>
 ***************************************************************************************************/
public class DomainGroupFile {

	private static final Logger logger = LoggerFactory.getLogger(DomainGroupFile.class);

	/**
	 * Shared job monitor. It holds the TID, the client, per-handler counts and results, and the
	 * .dg recovery offset that the constructor reads and makeDomainGroup updates after each batch.
	 */
	protected MonitorInfo m_Info;
	
	/******************************************************************************
	 * 생성된 항목 수. send 호출마다 증가한다.
	 */
	protected int m_iMadeCount = 0;	
	
	/******************************************************************************
	 * MessageID 생성 시 잡에 대한 timestamp를 찍기 위한 엔티티
	 */
	protected long m_lTimeStamp = 0;
	
	/******************************************************************************
	 * 최대로 생성할 수 있는 SmtpAgent의 수 이다.
	 */
	protected int m_iMaxSmtpAgentPoolSize = 0;
	
	/****************************************************************************
	 * DomainGroup에 대한 Object 1차 버퍼 queue이다.
	 */
	protected ConcurrentLinkedQueue<DomainGroup> m_qFirstDomainGroupQ;
	
	/*******************************************************************************
	 * DomainGroup에 대한 Object 재시도 버퍼 queue이다.
	 */
	protected ConcurrentLinkedQueue<DomainGroup> m_qRetryDomainGroupQ;
	
	/*******************************************************************************
	 * 도메인명을 키로 하여 생성된 DomainGroupItem들을 모아두는 테이블이다.
	 * makeDomainGroup에서 도메인별 DomainGroup으로 묶는다.
	 */
	protected Hashtable<String, Vector<DomainGroupItem>> m_htRcptTo;

	/**
	 * Spool mode from Config. Mode 1 stores bodies in a LimitSpoolFile, mode 2 in an AppendFile,
	 * and mode 3 through MimeManager. With any other value, send stores no body and getMessage
	 * returns null.
	 */
	protected int m_iSpoolMode;
	
	/*******************************************************************
	 * 도메인 그룹 기록 파일
	 */
	protected RandomAccessFile m_rafDGFile;				

	/*******************************************************************
	 * 발송 불가 항목 저장용 파일
	 */
	protected RandomAccessFile m_rafDGBadFile;		
	
	/*******************************************************************
	 * filechannel 변수
	 */
	private FileChannel m_fcDGFile;

	/********************************************************************
	 * 메시지 저장용 파일
	 */
	protected LimitSpoolFile m_lsFsFile;
	
	/********************************************************************
	 * 메시지 저장용 파일(1파일)
	 */
	protected AppendFile m_afSpoolFile;
	
	/********************************************************************
	 * 로그 생성용 Object
	 */
	protected EtcLog m_etclog;

	/*********************************************************************
	 * 재시도 주기
	 */
	protected long m_lSmtpRetryTermMillis = 0;

	/*********************************************************************
	 * 실제 발송을 하지 않고 레코드 생성 과정만 수행하는지 여부
	 */
	protected boolean m_bMakeOnly;	

	/*********************************************************************
	 * 발송 관리 Object
	 */
	protected SendManager m_saServer;

	/*********************************************************************
	 * 핸들러 번호
	 */
	protected int m_iHandlerThreadIndex = -1;						

	/*********************************************************************
	 * Job Object
	 */
	protected Job m_Job;									
	
	/*********************************************************************
	 * 내부 생성용 파일 경로 prefix
	 */
	protected String m_sFilename;

	/*********************************************************************
	 * MIME 로그 생성용 Object
	 */
	protected MimeLogger m_Logger;

	/**
	 * Created only in spool mode 3. In that mode it takes the place of both the spool files and
	 * the MimeLogger.
	 */
	protected MimeManager m_MimeManager;

	/**
	 * MimeSave 여부
	 */
	protected boolean m_bMimeSave = false; 

	/**
	 * 시스템 구분자(EM, EC)
	 */
	protected String m_sClient;

	/**
	 * 발송 전 SUSPEND되었는지에 대한 여부 판단용
	 */
	protected boolean m_bSendB4Suspended = false;

	
// [START] 한 서버에 접속 SERVER_POOL , JOB 생성을 위한 추가 변수
	/**
	 * Job을 생성할 Server SID
	 * JVM으로 지정한 서버의 SID를 얻기위해 사용.
	 * ex1) java -Dsid=MC01
	 */
	protected String m_sServerSidOfCurrentJob = System.getProperty("sid");
// [END] 한 서버에 접속 SERVER_POOL , JOB 생성을 위한 추가 변수

	// [START] IP바인딩.
	protected String m_sLocalBindAddress = Config.getConnectBindAddress();
	// [END] IP바인딩.
	
	private boolean m_bUseFileChannel = false;
	
	/** 헬로분리를 위한 도메인네임변수 */
	protected String m_sHelloDomain;

	/**
	 * Order matters here: the queues are registered with the Job before any group exists, the .dg
	 * files are opened before recovery reads them, and the spool is reopened before counts are
	 * rebuilt. Any exception closes whatever was opened and is rethrown, so no partly built
	 * instance is handed back.
	 */
	public DomainGroupFile(String _jobServerId, int iIndex, String filename, MonitorInfo info, Job job, SendManager saServer) throws Exception {
		try {
// [START] 한 서버에 접속 SERVER_POOL , JOB 생성을 위한 변수 초기화
			m_sServerSidOfCurrentJob = _jobServerId;
// [END] 한 서버에 접속 SERVER_POOL , JOB 생성을 위한 변수 초기화

			m_iSpoolMode = Config.getSpoolMode();
			// Default envelope sender. setMailFrom can replace it, and each item and group copies
			// the value when it is built, so a change only affects later items.
			m_sMailFrom = Config.getSmtpMailfrom();
			
			// Fixed once per instance and used as the prefix of every MessageID; m_iMadeCount
			// supplies the part that changes within the instance.
			m_lTimeStamp = System.currentTimeMillis();
			m_qFirstDomainGroupQ = new ConcurrentLinkedQueue<DomainGroup>();
			m_qRetryDomainGroupQ = new ConcurrentLinkedQueue<DomainGroup>();		
			m_sFilename = filename;
			m_Job = job;
			m_sClient = info.getClient();
			// Registering both queues under this handler index lets the Job reach this handler's
			// first and retry queues.
			m_Job.setFirstQueue(iIndex, m_qFirstDomainGroupQ);
			m_Job.setRetryQueue(iIndex, m_qRetryDomainGroupQ);
			m_htRcptTo = new Hashtable<String, Vector<DomainGroupItem>>();
			m_Info = info;
			m_saServer = saServer;
			m_iHandlerThreadIndex = iIndex;
			
			m_etclog = new EtcLog(m_Info.getTid(), m_Info.getClient());

			// Multiplying by a long literal keeps the product in long arithmetic, so a large
			// setting cannot overflow; for example, 300 s becomes 300000 ms.
			m_lSmtpRetryTermMillis = Config.getSmtpRetryTermSec() * 1000L;

			m_bMakeOnly = Config.isMakeOnly();
			m_bUseFileChannel = Config.useFileChannel();
			
			trace("DomainGroupFile 생성...");

			// Scheduled jobs take their agent limit from the schedule pool and all other jobs from
			// the realtime pool.
			if (m_Info.isSchedule()) {
				m_iMaxSmtpAgentPoolSize = MtsStart.ScheduleAgentPool.getMaxCount();
			} else {
				m_iMaxSmtpAgentPoolSize = MtsStart.RealtimeAgentPool.getMaxCount();
			}
// [START] IP바인딩.
			if(m_sClient.equals(Const._EM) && 
					Config.getEmConnectBindAddress() != null) {
				// EM and EC clients each use their own bind address when one is configured. Every
				// other case, including an unset client address, falls back to the general bind
				// address.
				m_sLocalBindAddress = Config.getEmConnectBindAddress();
			} else if (m_sClient.equals(Const._EC) &&
					Config.getEcConnectBindAddress() != null) {
				m_sLocalBindAddress = Config.getEcConnectBindAddress();
			} else {
				m_sLocalBindAddress = Config.getConnectBindAddress();
			}
// [END] IP바인딩.

			m_bMimeSave = saServer.isMimeSave();
			
			/*
			 * verifyB4Send 모드에서는 mimeSave를 강제로 설정한다.
			 */
			if (m_Info.isVerifyB4Send()) {
				m_bMimeSave = true;
			}
			
			// The MIME logger is built up front only when saving is on; saveMime also builds it
			// lazily if it is still missing.
			if(m_bMimeSave) {
				makeMimeLogger();
			}
			consolePrintln(filename);
			
			/*
			 * 도메인 그룹 기록 파일(.dg)과 발송 불가 항목 파일(.dg_bad)을 연다.
			 */
			m_rafDGFile = new RandomAccessFile(new StringBuffer(filename).append(m_Info.getClient()).append(".dg").toString() , "rws");
			// Both files are opened in mode rws, so each write reaches storage, content and
			// metadata, before the call returns. The names are the prefix plus the client code
			// plus ".dg" or ".dg_bad".
			m_rafDGBadFile = new RandomAccessFile(new StringBuffer(filename).append(m_Info.getClient()).append(".dg_bad").toString() , "rws");

			// With FileChannel enabled, writeGroup writes through the channel, and the channel
			// position, not the RandomAccessFile pointer, becomes the recovery offset.
			if (m_bUseFileChannel) {
				m_fcDGFile = m_rafDGFile.getChannel();
			}

			// Modes 1 and 2 reopen their spool through recoverSpool; mode 3 builds its MimeManager
			// here instead.
			if (m_iSpoolMode == 1) {
				m_lsFsFile = new LimitSpoolFile();
				m_lsFsFile.recoverSpool(filename, 0);			
			} else if (m_iSpoolMode == 2) {
				m_afSpoolFile = new AppendFile();
				m_afSpoolFile.recoverSpool(filename);
			} else if (m_iSpoolMode == 3){
				if(m_MimeManager == null){
					m_MimeManager = new MimeManager(info, 0, m_sClient, m_Info.getTid(), m_iHandlerThreadIndex);
				}
			}
			
			// Make-only mode restores no results. It only counts the .dg lines below the saved
			// offset, so new MessageIDs continue the sequence; for example, an offset at the end
			// of the third line gives m_iMadeCount 3.
			if (m_bMakeOnly) {
				while (m_rafDGFile.getFilePointer() < m_Info.getDomainGroupRecoveryInfo(m_iHandlerThreadIndex) ) {
					m_rafDGFile.readLine();
					m_iMadeCount++;
				}
			} else {
				// Normal mode reads the same lines and also feeds their send codes back into the
				// monitor's results.
				executeRecover();
			
				consolePrintln("iMadeCount: " + m_iMadeCount);
				consolePrintln("iSendCount: " + m_Info.getSendCount(m_iHandlerThreadIndex));
			}

			// Publishes the recovered count, so monitoring starts from it rather than from zero.
			m_Info.setMakingCount(m_iHandlerThreadIndex, m_iMadeCount);
		} catch (Exception e) {
			// Releases files and queues opened so far before the exception leaves the constructor.
			close();
			throw e;			
		}
	}

	/*
	 * 복구모드가 item이 아닐 때 .dg 파일을 읽어 결과를 복구한다.
	 */
	public void executeRecover() throws Exception{
		// In item recovery mode nothing is replayed, and m_iMadeCount keeps its value. In every
		// other mode, each .dg line below the saved offset is parsed, and its domain and send code
		// are added to the results.
		if(!Config.getRecoveryMode().equals("item")){
			String line = null;
			DomainGroupItem item = null;
			String tmpEmail = null;
			while (m_rafDGFile.getFilePointer() < m_Info.getDomainGroupRecoveryInfo(m_iHandlerThreadIndex) ) {
				line = m_rafDGFile.readLine();
				tmpEmail = null;
				
				try {
					item = DomainGroupItem.getParseItem(line);
	
					tmpEmail = item.getUserEmail();
	
					m_Info.AddResultRecover(m_iHandlerThreadIndex, MtsUtil.getDomain(tmpEmail), item.getSendCode());
				} catch (Exception ex) {
					
					consolePrintln(line + " " + ex.toString());
					// A line that fails still produces a result with code 888, under the e-mail's
					// domain if the e-mail was read before the failure and under INVALID
					// otherwise.
					m_Info.AddResultRecover(m_iHandlerThreadIndex, (tmpEmail == null) ? "INVALID" : MtsUtil.getDomain(tmpEmail), "888");
				}
				// Counted whether parsing succeeded or not, so the count matches the number of
				// lines consumed; progress is logged every 1000 lines.
				m_iMadeCount++;
				if(m_iMadeCount % 1000 == 0)
					logger.info("[DomainGroupFile] recover " + m_iMadeCount);
			}
		}
	}
	
	/**
	 * Reads bytes up to a line feed, skips carriage returns and turns each byte into one char, so
	 * multibyte characters come back as separate chars. Reaching end of stream throws even if some
	 * bytes were read; for example, "ab\r\n" returns "ab", while "ab" followed by end of file ends
	 * in the exception.
	 */
	public String readLine(FileInputStream in) throws Exception {
		int i = -1;
		int b = -1;
		StringBuffer sb = new StringBuffer();
		while ((b = in.read()) > -1) {
			if (b == 13) {
				// skip
			} else if (b == 10) {
				break;
			} else {
				sb.append((char) b);
			}
		}
		if (b == -1) {
			// end of file
			throw new Exception("input character is -1");
		}
		return sb.toString();
	}
	
	/**
	 * Resets the monitor, then replays every line from the current file pointer to the end of the
	 * file into the results. Unlike executeRecover, it ignores the saved offset and lets a parse
	 * error propagate.
	 */
	@Deprecated
	public void reset() throws Exception {
		m_Info.reset();

		String line = null;
		DomainGroupItem item = null;
		String tmpEmail = null;
		while (true) {
			if ((line = m_rafDGFile.readLine()) == null)
				break;

			item = DomainGroupItem.getParseItem(line);

			tmpEmail = item.getUserEmail();

			m_Info.AddResultRecover(m_iHandlerThreadIndex, MtsUtil.getDomain(tmpEmail), item.getSendCode());

			item = null;
		}
	}

	/**
	 * Creates the logger at most once and never in spool mode 3, where MimeManager holds the MIME
	 * data. A creation failure is only logged and leaves m_Logger null.
	 */
	private void makeMimeLogger() {
		if (m_iSpoolMode != 3 && m_Logger == null) {
			try {
				m_Logger = new MimeLogger("M", m_sClient, m_Info.getTid(), m_iHandlerThreadIndex);
			} catch (Exception ex) {
				consolePrintln(ex.toString());		
			}
		}
	}

	/**
	 * MimeSave 여부 설정
	 * @param _bMimeSave
	 */
	public void setMimeSave(boolean _bMimeSave) {
		// Can only switch saving on, never off. The logger is built in either case, because
		// makeMimeLogger does not check the flag.
		if(_bMimeSave) {
			m_bMimeSave = true;
		}
		makeMimeLogger();
	}

	public void setHelo(String domain){
		m_sHelloDomain = domain;
	}	
	
	public String getHelo(){
		return m_sHelloDomain;
	}
	
	/**
	 * 보내는 사람 셋팅
	 */
	protected String m_sMailFrom = null;
	public void setMailFrom(String sMailFrom) {
		m_sMailFrom = sMailFrom;
	}

	/**
	 * 재시도 횟수 설정
	 */
	protected int m_iRetryCount = 1;
	public void setRetry(int count) {
		m_iRetryCount = count;
	}

	/**
	 * Builds an item from the same fields as send but records it only in the .dg_bad file, with no
	 * spool entry, MessageID, domain table entry or count change. additionalDataMap must not be
	 * null; a missing slot key defaults to a single space.
	 */
	public void sendBad(String content, String seq, String reocrdSeq, String sendcode, String email, String id, String name, String slot1, String slot2,
			String requestDeptId, String requestUserId, String realtimeAcceptSeq, Map<String, Object> additionalDataMap) throws Exception {
		DomainGroupItem item = new DomainGroupItem();

		item.setCode("INITIAL", sendcode, false);
		item.setRetryCount(m_iRetryCount);
		item.setSeq(seq);
		item.setRecordSeq(reocrdSeq);
		item.setReqDeptId(requestDeptId);
		item.setReqUserId(requestUserId);
		item.setRealtimeAcceptSeq(realtimeAcceptSeq);
		item.setUserEmail(email);
		item.setUserId(id);
		item.setUserName(name);
		item.setSlot1((String) additionalDataMap.getOrDefault("SLOT1", " ")); //기본값은 공백
		item.setSlot2((String) additionalDataMap.getOrDefault("SLOT2", " "));
		item.setSlot3((String) additionalDataMap.getOrDefault("SLOT3", " "));
		item.setSlot4((String) additionalDataMap.getOrDefault("SLOT4", " "));
		item.setSlot5((String) additionalDataMap.getOrDefault("SLOT5", " "));
		item.setSlot6((String) additionalDataMap.getOrDefault("SLOT6", " "));
		item.setSlot7((String) additionalDataMap.getOrDefault("SLOT7", " "));
		item.setSlot8((String) additionalDataMap.getOrDefault("SLOT8", " "));
		item.setSlot9((String) additionalDataMap.getOrDefault("SLOT9", " "));
		item.setSlot10((String) additionalDataMap.getOrDefault("SLOT10", " "));			
		item.m_etclog = m_etclog;

		// Locking on the file keeps records from concurrent callers from interleaving.
		synchronized (m_rafDGBadFile) {
			m_rafDGBadFile.write(item.toString().getBytes());
		}
	}
	
	/********************************************************************************
	 * 메시지를 스풀에 저장하고 도메인별 테이블에 항목을 추가한다.
	 * @param sMessageEmail
	 * @param content		template에 치환인자를 입힌 최종 메시지 
	 * @param seq			Job후 생성된 Max Seq (임시 Seq)
	 * @param reocrdSeq		Record Seq (record Table Sequence #)
	 * @param email			수신자 Email
	 * @param id			수신자 ID
	 * @param name			수신자 Name
	 * @param slot1			Slot정보1
	 * @param slot2			Slot정보2
	 * @param requestDeptId	발송자 부서
	 * @param requestUserId	발송자 ID
	 * @param realtimeAcceptSeq	실시간외부연동 시 수신한 JobSequence.
	 * @param additionalDataMap	추가 필드(개별IVM) Map
	 */
	public void send(String sMessageEmail, String content, String seq, String reocrdSeq, String sendcode, String email, String id, String name, String slot1, String slot2,
			String requestDeptId, String requestUserId, String realtimeAcceptSeq, Map<String, Object> additionalDataMap) throws Exception {

		// Slot values come only from additionalDataMap, and a missing key defaults to a single
		// space.
		DomainGroupItem item = new DomainGroupItem();
		Vector<DomainGroupItem> vec = null;
		String Domain = null;
		
		item.setCode("INITIAL", sendcode, false);
		item.setRetryCount(m_iRetryCount);
		item.setSeq(seq);
		item.setRecordSeq(reocrdSeq);
		item.setReqDeptId(requestDeptId);
		item.setReqUserId(requestUserId);
		item.setRealtimeAcceptSeq(realtimeAcceptSeq);
		item.setMailFrom(m_sMailFrom);
		item.setUserEmail(email);
		item.setUserId(id);
		item.setUserName(name);
		item.setSlot1((String) additionalDataMap.getOrDefault("SLOT1", " ")); //기본값은 공백
		item.setSlot2((String) additionalDataMap.getOrDefault("SLOT2", " "));
		item.setSlot3((String) additionalDataMap.getOrDefault("SLOT3", " "));
		item.setSlot4((String) additionalDataMap.getOrDefault("SLOT4", " "));
		item.setSlot5((String) additionalDataMap.getOrDefault("SLOT5", " "));
		item.setSlot6((String) additionalDataMap.getOrDefault("SLOT6", " "));
		item.setSlot7((String) additionalDataMap.getOrDefault("SLOT7", " "));
		item.setSlot8((String) additionalDataMap.getOrDefault("SLOT8", " "));
		item.setSlot9((String) additionalDataMap.getOrDefault("SLOT9", " "));
		item.setSlot10((String) additionalDataMap.getOrDefault("SLOT10", " "));			
		item.m_etclog = m_etclog;

		

		// The item's domain is the key into m_htRcptTo and later becomes the group's name; the
		// value INVALID gets special handling below and in makeDomainGroup.
		Domain = item.getDomain();

		String sMessageEmailId = sMessageEmail;
		if(sMessageEmail.indexOf('@') != -1){
			sMessageEmailId = sMessageEmail.substring(0, sMessageEmail.indexOf('@'));
		}

		// In normal mode, INVALID-domain items get no MessageID and no stored body. In make-only
		// mode they are stored like any other item, and either way they still join the domain
		// table and the count.
		if (Domain.equalsIgnoreCase("INVALID") && !m_bMakeOnly) {

		} else {
			// MessageID is the timestamp, then the current made count, then "-" and the local
			// part; timestamp T, count 42 and "user" give "T42-user". The count is read before it
			// is incremented below, so each call in an instance gets a different number.
			item.setMessageID(new StringBuilder(String.valueOf(m_lTimeStamp)).append(String.valueOf(m_iMadeCount)).append("-").append(sMessageEmailId).toString());
			// Encoded with the platform default charset; the same bytes go to the spool and to the
			// MIME log.
			byte[] bMime = content.getBytes();

			// Spool writes lock the spool object because other threads delete from it in
			// putDomainGroup.
			if (m_iSpoolMode == 1) {
				synchronized (m_lsFsFile) {
					m_lsFsFile.write(item.getMessageID(), bMime);
				}
				if (m_bMimeSave) {
					saveMime(item, bMime);
				}
			} else if (m_iSpoolMode == 2) {
				synchronized (m_afSpoolFile) {
					m_afSpoolFile.write(item.getMessageID(), bMime);
				}
				if (m_bMimeSave) {
					saveMime(item, bMime);
				}
			} else if (m_iSpoolMode == 3) {
				// Mode 3 hands the text to MimeManager and skips saveMime, since MimeManager keeps
				// the MIME itself.
				m_MimeManager.println(item, content);
			} 
		}
		// Items collect per domain until the next makeDomainGroup moves them out; a vector is
		// created the first time a domain appears.
		vec = m_htRcptTo.get(Domain);

		if (vec == null) {
			vec = new Vector<DomainGroupItem>();
			m_htRcptTo.put(Domain, vec);
		}
		vec.add(item);
		// Every item counts, INVALID ones included. The batch is flushed when the count reaches a
		// multiple of MakeBuffering, for example at 1000 with buffering 500, or on every call when
		// the server uses divided buffered sending.
		m_iMadeCount++;

		
		/*
		* MakeBuffering 단위마다 또는 분할 발송 시 도메인 그룹을 생성한다.
		*/
		if (m_iMadeCount % Config.getMakeBuffering() == 0 || m_saServer.isDivideBufferSend()) {
			makeDomainGroup(false);
		}
	}
	
	// 도메인별로 항목을 묶어 DomainGroup을 생성하고 큐에 넣는다.
	protected void makeDomainGroup(boolean bCommit) throws Exception {

		// Suspend-before-send is considered only for a real scheduled send with that feature or
		// verify-before-send enabled, and only until it has fired once.
		if (!m_bSendB4Suspended	&& m_Info.isRealSend() && m_Info.isSchedule() && (Config.getUseSuspendBeforeSend() || m_Info.isVerifyB4Send())) {
			// makeCount가 MakeBuffering 이내이거나,
			// 그 이후라도 useSuspendBeforeRecoverySend가 true일 때만 Suspend시킨다.
			if ((m_iMadeCount <= Config.getMakeBuffering())	|| (m_iMadeCount > Config.getMakeBuffering() && Config.getUseSuspendBeforeRecoverySend())) {
				m_Info.setStatusSuspend(m_iHandlerThreadIndex);
				// Setting the flag makes later batches skip this check, so a handler suspends at
				// most once per instance.
				m_bSendB4Suspended = true;
			}
		}

		// Keys are enumerated from the live table. Each vector is cloned and the original cleared,
		// so the empty vector stays in the table to collect later sends.
		Enumeration<String> enu = m_htRcptTo.keys();
		String domain = null;
		DomainGroup group = null;
		Vector<DomainGroupItem> vecTmp  = null, vOri = null, vOriClone = null;
		int iDomainGroupSizeLimitOfCurrentDomain = 0;
		while (enu.hasMoreElements()) {

			domain = enu.nextElement();

			// Items per session for this domain. Each full chunk becomes its own group; 250 items
			// with limit 100 give groups of 100, 100 and 50. A limit that the loop never reaches,
			// such as 0, leaves all items in the single remainder group.
			iDomainGroupSizeLimitOfCurrentDomain = Config.getSendPerSession(domain);
			vOri = m_htRcptTo.get(domain);

			vOriClone = (Vector<DomainGroupItem>) vOri.clone();
			CollectionUtil.clear(vOri);
		
			int iSizeOfCurrentDomainGroupItem = vOriClone.size();
			vecTmp= new Vector<DomainGroupItem>();
			for(int i=0; i<iSizeOfCurrentDomainGroupItem; i++){
				vecTmp.add(vOriClone.elementAt(i));
				if(vecTmp.size() == iDomainGroupSizeLimitOfCurrentDomain){
					group = new DomainGroup();
					group.setBindIp(m_sLocalBindAddress);
					group.setDomainName(domain);
					group.setMailFrom(m_sMailFrom);
					
					group.setVecItems(vecTmp);
					group.setParent(this);
					// In group mode the whole group is written as one record and its offset is
					// kept. In item mode each item gets its own record and offset. Any other mode
					// writes nothing here.
					if(Config.getRecoveryMode().equals("group"))
						writeGroup(group, true);
					else if(Config.getRecoveryMode().equals("item"))
						setItemOffsetAndWriteGroup(vecTmp, group);
					
					// Make-only groups are never queued: their stored messages are removed and the
					// group is closed.
					if (m_bMakeOnly) {
						doMakeOnly(group);
					} else {
						// INVALID groups never reach the send queue and are reported as results at
						// once. Each queued group raises the global counter, and getDomainGroup
						// lowers it when the group is taken.
						if (!domain.equalsIgnoreCase("INVALID")) {
							m_qFirstDomainGroupQ.add(group);
							// 1.전체큐에 대한 counter 추가 
							JobManager.m_cGlobalDomainQCounter.inc();	
						} else {
							m_Info.AddResult(m_iHandlerThreadIndex, group);
						}
					}
					vecTmp = null;
					vecTmp = new Vector<DomainGroupItem>();
				}
			}

			// The remainder smaller than the session limit becomes one last group for the domain
			// and goes through the same steps.
			if(vecTmp.size()>0){
				group = new DomainGroup();
				group.setBindIp(m_sLocalBindAddress);
				group.setDomainName(domain);
				group.setMailFrom(m_sMailFrom);
				
				group.setVecItems(vecTmp);
				group.setParent(this);
				if(Config.getRecoveryMode().equals("group"))
					writeGroup(group, true);
				else if(Config.getRecoveryMode().equals("item"))
					setItemOffsetAndWriteGroup(vecTmp, group);
				
				if (m_bMakeOnly) {
					doMakeOnly(group);
				} else {
					if (!domain.equalsIgnoreCase("INVALID")) {
						m_qFirstDomainGroupQ.add(group);
						JobManager.m_cGlobalDomainQCounter.inc();
					} else {
						m_Info.AddResult(m_iHandlerThreadIndex, group);
					}
				}
			}
			
			vOriClone.clear();
		}
		m_Info.setMakingCount(m_iHandlerThreadIndex, m_iMadeCount);

		// The current .dg write position becomes the recovery offset, so a restart replays exactly
		// the records written so far. Channel mode uses the channel position because writeGroup
		// writes at explicit offsets and moves only that position.
		synchronized (this) {
			if(! m_bUseFileChannel){
				m_Info.setDomainGroupRecoveryInfo(m_iHandlerThreadIndex, m_rafDGFile.getFilePointer());
			}else{
				m_Info.setDomainGroupRecoveryInfo(m_iHandlerThreadIndex, m_fcDGFile.position());
			}
		}
		// The new offset is saved with the rest of the monitor state after each batch.
		m_Info.syncListRecoveryInfo(m_iHandlerThreadIndex);
		m_Info.save();
	}

	protected boolean m_bWriteRafDGFile = false;

	/**
	 * A first write appends the group and stores its offset. Later writes, with bFirstGroup false,
	 * overwrite the record at that offset, so a rewrite longer than the original would run into
	 * the next record.
	 */
	public void writeGroup(DomainGroup group, boolean bFirstGroup) throws Exception {
		m_bWriteRafDGFile = true;
		if(m_bUseFileChannel){
			ByteBuffer bbWriteBuffer = null;
			try {
				byte[] bData = group.toString().getBytes(); 
				if(bFirstGroup){
					synchronized (m_fcDGFile) {

						/* 처음 write할 때는 fileChannel 포지션을 DomainGroupOffset으로 이동 */
						group.setOffset(m_fcDGFile.position());
						/* fileChannel 포지션을 write할 데이터길이만큼 더해서 이동 */
						m_fcDGFile.position(group.getOffset()+bData.length);
					}
				}

				// One pooled buffer is borrowed for the whole write and returned in finally, so it
				// must hold at least 8192 bytes. The data goes out in 8192-byte slices at
				// offset+cnt; 20000 bytes go as 8192 at +0, 8192 at +8192 and 3616 at +16384.
				bbWriteBuffer = (ByteBuffer) MtsStart.gopByteBufferPool.borrowObject();
				for(int cnt=0; cnt<bData.length; cnt+=8192){
					try{
						if(bData.length > 8192){
							if(bData.length < cnt+8192)
								bbWriteBuffer.put(bData, cnt, bData.length-cnt);
							else
								bbWriteBuffer.put(bData, cnt, 8192);

						}
						else
							bbWriteBuffer.put(bData);

					}catch (Exception e) {
						logger.error("",e);
					}
					
					bbWriteBuffer.flip();
					/* 데이터 시작위치를 DomainGroupOffset으로 설정하고, write할 데이터길이만큼 buffer position을 이동시킨다
					 * 이렇게 하면 fileChannel의 position은 영향받지 않는다 */
					m_fcDGFile.write(bbWriteBuffer, group.getOffset()+cnt);
					bbWriteBuffer.clear();
				}
				
			}catch (Exception e) {
				// In channel mode, failures are logged and swallowed, so putDomainGroup sees no
				// exception; the RandomAccessFile path below does throw.
				logger.error("",e);
			}finally{
				if(bbWriteBuffer != null){
					try{MtsStart.gopByteBufferPool.returnObject(bbWriteBuffer);}catch(Exception e2){}
				}
			}
		}else{
			// The lock on the file keeps appends and rewrites from moving the pointer under each
			// other. A rewrite seeks to the stored offset, writes, then seeks back so the next
			// append lands at the old end.
			synchronized (m_rafDGFile) {
				if(bFirstGroup) {
					group.setOffset(m_rafDGFile.getFilePointer());
					m_rafDGFile.write(group.toString().getBytes());
				}
				else {
					long offset = m_rafDGFile.getFilePointer();
					m_rafDGFile.seek(group.getOffset());
					m_rafDGFile.write(group.toString().getBytes());
					m_rafDGFile.seek(offset);
					// The restored position is checked and the seek retried once; a second
					// mismatch throws.
					if (m_rafDGFile.getFilePointer() != offset) {
						m_rafDGFile.seek(offset);
						if(m_rafDGFile.getFilePointer() != offset) {
							throw new IOException("[DomainGroupFile] seek failed");
						}
					}
				}
			}
		}
	}

	public void returnDomainGroup(DomainGroup group) {
		// A group whose retry count still equals the configured count has not been decreased and
		// goes back to the first queue. Any other group goes to the retry queue, which holds it
		// for the retry term.
		if (group.getRetryCount() == m_iRetryCount) {
			m_qFirstDomainGroupQ.add(group);
		} else {
			m_qRetryDomainGroupQ.add(group);
		}
	}

	/**
	 * 발송이 끝난 DomainGroup을 기록하고, 완료되었으면 스풀을 정리하고 아니면 재시도 큐에 넣는다. (synchronized)
	 */
	public synchronized void putDomainGroup(DomainGroup group) throws Exception {
		// The retry count drops in every recovery mode except item, where putItem lowers each
		// item's count instead.
		if(!Config.getRecoveryMode().equals("item")||
				Config.getRecoveryMode().equals("group"))
			group.decreaseRetryCount();
		try {
			// Rewrites the group's record in place with its updated state; a failure is logged,
			// and the group is still finished or requeued.
			writeGroup(group, false);
		} catch (Exception ex) {
			logger.error(ex.getMessage(),ex);
		}
		boolean bGroupComplete = group.isComplete();

		// Complete groups, and every group once the job is stopped, leave the queues here. Stored
		// bodies are deleted only for complete groups, so a stopped job keeps its unsent messages.
		if (bGroupComplete || m_Info.isStatusStop()) {
			int size = group.getVecItems().size();
			DomainGroupItem item = null;
			for (int i = 0; i < size; i++) {
				item = (DomainGroupItem)group.getVecItems().elementAt(i);
				if (!item.getMessageID().equalsIgnoreCase("-1")) {
					try {	
						if (bGroupComplete) {
							if (m_iSpoolMode == 1) {
								synchronized (m_lsFsFile) {
									m_lsFsFile.delete(item.getMessageID());
								}
							} else if (m_iSpoolMode == 2) {
								synchronized (m_afSpoolFile) {
									m_afSpoolFile.delete(item.getMessageID());
								}
							} else if (m_iSpoolMode == 3) {
								m_MimeManager.deleteMimeInfo(item.getMessageID());
							}
						}
					} catch (Exception e) {
						consolePrintln("DomainGroupFile.putDomainGroup(): " + e.toString());
						logger.error("[TID] "+m_Info.getTid(), e);
					}
				}
			}

			// Results are recorded before the group is closed.
			m_Info.AddResult(m_iHandlerThreadIndex, group);

			group.close();
			item = null;
		} else {
			// Stamps the hand-back time; getRetryDomainGroup releases the group only once more
			// than m_lSmtpRetryTermMillis has passed since then.
			group.setLastTime(System.currentTimeMillis());
			m_qRetryDomainGroupQ.add(group);
		}
	}

	//각 항목에 부모 그룹과 현재 파일 오프셋을 설정한다.
	public void setItemOffset(Vector tmpVec, DomainGroup group)  throws Exception {
		// Sets each item's parent group and the current .dg pointer without writing anything, so
		// every item in the call gets the same offset.
		DomainGroupItem item = null;

		for (int j = 0; j < tmpVec.size(); j++) {
			item = (DomainGroupItem) tmpVec.elementAt(j);
			item.setParent(group);
			item.setOffset(m_rafDGFile.getFilePointer());
		}
	}
	
	//각 항목의 오프셋을 설정하고 .dg 파일에 기록한다.
	public synchronized void setItemOffsetAndWriteGroup(Vector tmpVec, DomainGroup group)  throws Exception {

		// Each item's offset is the pointer just before its own record, so putItem can rewrite
		// that record later; three 120-byte records starting at 0 get offsets 0, 120 and 240.
		// Sharing this instance's lock with putItem keeps a rewrite from moving the pointer in
		// between.
		DomainGroupItem item = null;

		for (int j = 0; j < tmpVec.size(); j++) {
			item = (DomainGroupItem) tmpVec.elementAt(j);
			item.setParent(group);
			item.setOffset(m_rafDGFile.getFilePointer());
			if(Config.useSqlloader())
				m_rafDGFile.write(item.toCurrentString().getBytes());
			else
				m_rafDGFile.write(item.toString().getBytes());
		}
	}
	
	public void commit() throws Exception {
		consolePrintln("commit..........");
		// 복구 모드의 중지 시에는 발송하지 않은 항목을 리스트에 남겨 재개 시 다시 읽게 한다
		if (!(m_Info.isStatusStop() && Config.isStopRecoveryMode()))
			makeDomainGroup(true);
		// Once the job has stopped, pending items and both queues are emptied, whether or not a
		// final batch was made.
		if (m_Info.isStatusStop()) {
			clearMemory();
		}
	}

	/**
	 * Lowers the item's retry count, rewrites its record at the saved offset in the same format as
	 * setItemOffsetAndWriteGroup, and then restores the append position. The new text must not be
	 * longer than the old one, or it overwrites the next record.
	 */
	public synchronized void putItem(DomainGroupItem item) throws Exception {
		item.decreaseRetryCount();

		long lOffset = m_rafDGFile.getFilePointer();
		m_rafDGFile.seek(item.getOffset());
		if(Config.useSqlloader())
			m_rafDGFile.write(item.toCurrentString().getBytes());
		else
			m_rafDGFile.write(item.toString().getBytes());
		m_rafDGFile.seek(lOffset);
		if (m_rafDGFile.getFilePointer() != lOffset) {
			m_rafDGFile.seek(lOffset);
			if(m_rafDGFile.getFilePointer() != lOffset) {
				throw new IOException("[DomainGroupFile] seek failed");
			}
		}
	}

	/**
	 * 재시도 큐를 먼저 확인하고, 없으면 1차 큐에서 DomainGroup을 가져온다.
	 */
	public DomainGroup getDomainGroup() {
		// Retry groups are served first. The global counter drops only for groups taken from the
		// first queue, matching the increment made when makeDomainGroup queued them.
		DomainGroup group = getRetryDomainGroup();
		if (group == null) {
			group = getFirstDomainGroup();
			if (group == null)
				return null;
			else {
				synchronized(JobManager.m_cGlobalDomainQCounter){
					//1-2.전체큐에 대한 counter 감산
					JobManager.m_cGlobalDomainQCounter.dec();
				}
				return group;
			}
		} else {
			return group;
		}
	}

	protected DomainGroup getFirstDomainGroup() {
		// Polls groups in order and returns the first whose domain has a free session. Groups
		// skipped because their domain is at its limit are re-added at the tail; with a limit of 2
		// and 2 sessions open for domain A, A's group is set aside and the next group for B is
		// returned.
		ConcurrentLinkedQueue<DomainGroup> tmpFirstQueue = new ConcurrentLinkedQueue<DomainGroup>();
		DomainGroup dg = null;
		while ((dg = m_qFirstDomainGroupQ.poll()) != null) {
			// At quick send end, the next group is returned without any session check.
			if (m_Info.isQuickSendEnd()) {
				m_qFirstDomainGroupQ.addAll(tmpFirstQueue);
				tmpFirstQueue = null;
				return dg;
			} else {
				if (dg != null) {
					// A domain without its own limit (-1) falls back to the global SessionPer, and
					// a global value of -1 means no limit at all.
					int iMaxSessionCnt = Config.getSessionPerDomain(dg.getDomainName());
					
					if(iMaxSessionCnt == -1)
						iMaxSessionCnt = Config.getSessionPer();
					
					trace("\t" + dg.getDomainName() + ": iMax : Current===>"
							+ iMaxSessionCnt + ":"
							+ JobManager.m_gDomainCounter.getCount(dg.getDomainName()));
						/*
						 * 세션 제한값이 -1이면 제한 없이 바로 반환한다.
						 */
					if(iMaxSessionCnt == -1) {
						m_qFirstDomainGroupQ.addAll(tmpFirstQueue);
						tmpFirstQueue = null;
						return dg;
					}
					
					int iCurrentSessionCnt = JobManager.m_gDomainCounter.getCount(
							dg.getDomainName());
					
					if (iCurrentSessionCnt < iMaxSessionCnt) {
						m_qFirstDomainGroupQ.addAll(tmpFirstQueue);
						tmpFirstQueue = null;
						return dg;
					} else {
						tmpFirstQueue.add(dg);
					}						
				}
			}
		}

		if(tmpFirstQueue.size()!=0) {
			m_qFirstDomainGroupQ.addAll(tmpFirstQueue);
			tmpFirstQueue = null;
		}
		return null;
	}
	int m_iCallCount = 0;
	protected DomainGroup getRetryDomainGroup() {
		// An early exit avoids building the holding queue when there is nothing to retry.
		if(m_qRetryDomainGroupQ.size()==0) {
			return null;
		}
		// Same scan as the first queue, with one more condition: a group is eligible only when
		// more than m_lSmtpRetryTermMillis has passed since its last time. With 60000 ms, a group
		// stamped at t becomes eligible after t+60000. The clock is read once for the whole scan.
		ConcurrentLinkedQueue<DomainGroup> tmpRetryQueue = new ConcurrentLinkedQueue<DomainGroup>();
		long current = System.currentTimeMillis();
		DomainGroup dg = null;
		while ((dg=m_qRetryDomainGroupQ.poll()) != null) {
			if ( m_Info.isQuickSendEnd() ) {
				m_qRetryDomainGroupQ.addAll(tmpRetryQueue);
				tmpRetryQueue = null;
				return dg;
			} else if (current - dg.getLastTime() > m_lSmtpRetryTermMillis) {
				int iMaxSessionCnt = Config.getSessionPerDomain(dg.getDomainName());
				
				if(iMaxSessionCnt == -1)
					iMaxSessionCnt = Config.getSessionPer();
			
				trace("\t" + dg.getDomainName() + ": iMax : Current===>"
							+ iMaxSessionCnt + ":"
							+ JobManager.m_gDomainCounter.getCount(dg.getDomainName()));

				if(iMaxSessionCnt == -1) {
					m_qRetryDomainGroupQ.addAll(tmpRetryQueue);
					tmpRetryQueue = null;
					return dg;
				}
					
				int iCurrentSessionCnt = JobManager.m_gDomainCounter.getCount(dg.getDomainName());
					
				if (iCurrentSessionCnt < iMaxSessionCnt) {
					m_qRetryDomainGroupQ.addAll(tmpRetryQueue);
					tmpRetryQueue = null;
					return dg;
				} else {
					tmpRetryQueue.add(dg);
				}
			} else {
				tmpRetryQueue.add(dg);
			}
		}

		if(tmpRetryQueue.size()!=0) {
			m_qRetryDomainGroupQ.addAll(tmpRetryQueue);
			tmpRetryQueue = null;
		}
		return null;
	}

	/**
	 * 1차 큐와 재시도 큐의 전체 크기를 반환한다.
	 * 
	 * @return 로컬 큐의 전체 크기
	 */
	public int getLocalQueueSize() {
		// Each concurrent queue is sized separately, so while workers are running the sum is only
		// approximate.
		return m_qFirstDomainGroupQ.size() + m_qRetryDomainGroupQ.size();
	}
	
	public int get1stLocalQueueSize(){
		return m_qFirstDomainGroupQ.size();
	}
	
	public int get2ndLocalQueueSize(){
		return m_qRetryDomainGroupQ.size();
	}
	
	/**
	 * Reads the body by MessageID from whichever store the spool mode uses. A read failure is
	 * logged and returns null, as does any mode outside 1 to 3; modes 1 and 2 decode with the
	 * default charset.
	 */
	public String getMessage(String msgID) {
		String rtn = null;
		try {
			if (m_iSpoolMode == 1) {
				rtn = new String(m_lsFsFile.read(msgID));
			} else if (m_iSpoolMode == 2) {
				rtn = new String(m_afSpoolFile.read(msgID));

			} else if (m_iSpoolMode == 3) {
				rtn = m_MimeManager.readMime(msgID);
			}

		} catch (Exception e) {
			consolePrintln("DomainGroupFile.getMessage(): " + e.toString());
			logger.error("[TID] "+m_Info.getTid(), e);
		}
		return rtn;
	}

	// 작업 종료 시
	public void close() {
		// Mime업로드가 가능 상태이고, MimeSave모드일 경우에 활성화된다.
		if(!Config.useUploaderStandAloneMode()){
			// Queues an upload only outside uploader stand-alone mode, when MIME saving and upload
			// are on, the send is real, and a logger or MIME manager exists. Mode 3 uploads from
			// the move directory, and other modes from the logger's save directory.
			if(m_bMimeSave && Config.isMimeInfoUpload() && m_saServer.isRealSend() && (m_Logger != null || m_MimeManager != null) ) {
				// The TID is split at character 15 into two numeric parts, and both must parse for
				// the upload job to be queued.
				// Spool mode 3 keeps its .mime and .mimeinfo in the spool until the job end moves them
				// to the MIME folder (SpoolFileUtil.deleteMimeFile), so the info is read from there.
				MtsStart.mimeUpload.enQueue(new MimeInfoUploadJob(m_sClient, !m_Info.isUndeleteSpool(), 
						Long.parseLong(m_Info.getTid().substring(15)), System.currentTimeMillis(), Integer.parseInt(m_Info.getTid().substring(0,15)), m_Info.getTid(),
						new StringBuilder(String.valueOf(m_Info.getTid())).append("_").append(m_iHandlerThreadIndex).toString(), 
						(m_iSpoolMode == 3) ? SpoolFileUtil.getMimeMoveDir(0, m_sClient, Integer.parseInt(m_Info.getTid().substring(0,15))) : m_Logger.getSaveMimeDir(), 0));
			}
		}
		// Mode 3 closes its MIME manager; all other modes close the logger.
		if(m_iSpoolMode != 3){
			MimeLogger.closeQuietly(m_Logger);
			m_Logger = null;
		}else{
			m_MimeManager.close();
			m_MimeManager = null;
		}
		
		CollectionUtil.clear(m_htRcptTo);
		try {
			if(m_bUseFileChannel)
				IOUtil.closeQuietly(m_fcDGFile);
			IOUtil.closeQuietly(m_rafDGFile);
			// The length is read before closing. An empty .dg_bad file is deleted, so the file
			// only remains when sendBad wrote to it; any exception in this block is ignored.
			long lBadLength = m_rafDGBadFile.length();
			IOUtil.closeQuietly(m_rafDGBadFile);
			
			if (lBadLength == 0) {
				m_rafDGBadFile = null;

				// File Delete
				File f = new File(new StringBuffer(m_sFilename).append(m_Info.getClient()).append(".dg_bad").toString());
				f.delete();
			}
			m_rafDGBadFile = null;
		} catch (Exception ignore) {
			// ignore exception
		}

		// Queues are cleared and fields set to null at the end, so later calls on this instance no
		// longer reach the files, spools or tables.
		CollectionUtil.clear(m_qFirstDomainGroupQ);
		CollectionUtil.clear(m_qRetryDomainGroupQ);

		if (m_iSpoolMode == 1) {
			// Spool close errors are ignored so that the rest of the cleanup still runs.
			try { m_lsFsFile.close2();	} catch (Exception e) {}
		} else if (m_iSpoolMode == 2) {
			try { m_afSpoolFile.close2(); } catch (Exception e) {}
		} 
		
		EtcLog.closeQuietly(m_etclog);
		m_etclog = null;

		m_rafDGFile = null;
		m_rafDGBadFile = null;
		m_qFirstDomainGroupQ = null;
		m_qRetryDomainGroupQ = null;
		m_lsFsFile = null;
		m_afSpoolFile = null;
		m_htRcptTo = null;
	}

    /**
     * Full when the global queued-group count reaches MaxQueueSize, or in mode 1 when the spool's
     * free size is below Size. For example, 5000 queued groups with a maximum of 5000 return true.
     */
    public boolean isFull(int Size, int iJobCnt) {
	    boolean isFull = false;
	    
	    // 전체큐 사이즈 비교 / 최대 전체 큐 카운트 getCount()
	    isFull = (JobManager.m_cGlobalDomainQCounter.getCount() >= Config.getMaxQueueSize());
	    
		if (isFull) {
        	consolePrintln(
        			new StringBuffer().append(" m_Job.getFirstQueueSize() >= Config.getMaxQueueSize()")
        			.append(m_Job.getFirstQueueSize()).append(" >= ").append(Config.getMaxQueueSize())
        			.append(" ").append(isFull).toString());
            return true;
        }

        if (m_iSpoolMode == 1) {
            if (m_lsFsFile.getFreeSize() < Size)
                return true;
        } else if (m_iSpoolMode == 2) {
        	return false;
        }

        return false;
    }

	/**
	 * Deletes each item's stored message in modes 2 and 3, then closes the group; mode 1 entries
	 * stay in place. An error on one item is logged, and the loop moves on to the next item.
	 */
	protected void doMakeOnly(DomainGroup group) {
		int size = group.getVecItems().size();

		DomainGroupItem item = null;

		for (int i = 0; i < size; i++) {
			item = (DomainGroupItem) group.getVecItems().elementAt(i);
			try {
				if (m_iSpoolMode == 2) {
					m_afSpoolFile.delete(item.getMessageID());
				} else if (m_iSpoolMode == 3) {
					m_MimeManager.deleteMimeInfo(item.getMessageID());
				} 
			} catch (Exception e) {
				consolePrintln("DomainGroupFile.putMakeOnlyDomainGroup(): " + e.toString());
				logger.error("[TID] "+m_Info.getTid(), e);
			}
		}

		group.close();
	}

	/**
	 * Empties pending items and both queues but leaves the files and spools open, unlike close.
	 */
	public void clearMemory() {
		consolePrintln(" DomainGroupFile clearMemory");
		CollectionUtil.clear(m_htRcptTo);
		CollectionUtil.clear(m_qFirstDomainGroupQ);
		CollectionUtil.clear(m_qRetryDomainGroupQ);
	}

	public void trace(String msg) {
		if (Config.isTrace())
			consolePrintln("[" + m_Info.getTid() + "] " + msg);
	}
	
	/**
	 * Builds the logger on demand. If that fails, the MIME is not saved and no error reaches the
	 * caller. Writes lock the logger, and print failures are only logged.
	 */
	public void saveMime(DomainGroupItem item, byte[] bMime) {		
		if(m_Logger == null) {
			makeMimeLogger();
			if(m_Logger == null) {
				return;
			}
		}
		
		synchronized(m_Logger) {
			try {
				if(m_Logger != null) {
					m_Logger.println(item, bMime);
				}
			}
			catch(Exception ex) {
				consolePrintln(ex.toString());
			}
		}
	}
	
	/**
	 * Prefixes the TID and handler index, as in "[TID][3] msg", and logs the line at info level.
	 */
	public void consolePrintln(String msg){
		StringBuffer sb = new StringBuffer()
			.append("[").append(m_Info.getTid()).append("]")
			.append("[").append(m_iHandlerThreadIndex).append("] ").append(msg);
		logger.info(sb.toString());
	}

	public int getMakeCount() {
		return m_iMadeCount;
	}
}

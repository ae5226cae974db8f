/*
 * Loads the settings of a mail, SMS, fax and push sending server into static fields and serves
 * them through static getters. init reads a key=value text, passed inline when it contains CRLF or
 * otherwise read from a file path, and reads global.conf under the server root for the database,
 * cipher and key settings. It checks the required keys and throws an Exception that names the bad
 * key, and it parses comma-separated domain/value lists into tables keyed by upper-cased domain.
 * refreshConfig later saves a new config text and applies a subset of its keys again, swapping in
 * new per-domain timeout tables under the Config.class lock. Per-domain lookups such as
 * getSendPerSession dereference tables that init creates, so init must run first.
 */
package com.ralbefen.mts;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

import com.ralbefen.common.security.aria.Aria;
import com.ralbefen.common.util.CollectionUtil;
import com.ralbefen.common.util.FileUtil;
import com.ralbefen.common.util.StringUtil;
import com.ralbefen.common.util.Util;
import com.ralbefen.mts.fax.FaxCodeConverter;
import com.ralbefen.mts.mail.dns.DnsCacheManager;
import com.ralbefen.mts.message.SmsCodeConverter;
import com.ralbefen.mts.util.MtsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 설정파일에서 읽을 수 있는 각종정보들을 저장한다.
 * 
 */
public class Config {

	/**
	 * Obtained at class load, before init resets the logback context. Logback keeps logger
	 * instances across a reset, so this logger writes through whatever configuration autoConfig
	 * loads afterwards.
	 */
	private static final Logger logger = LoggerFactory.getLogger(Config.class);
	
	// 시스템 환경설정값(-D 옵션값)
	private static String m_sSID = "MTS";
	/**
	 * Filled by init from license.key.path, else conf/license.key under the server root. The
	 * default is built from m_sServerRoot, so it is read only after the root has been resolved.
	 */
	private static String m_sLicenseKeyPath;
	
	/**
	 * Taken from server.root in the main config, else from the SERVER_ROOT environment variable.
	 * init rejects null or blank values and copies the trimmed value into the server.root system
	 * property. setServerRoot replaces only this field, not that property.
	 */
	private static String m_sServerRoot;
	/**
	 * Slash-separated name server list as written in dns.server. init requires a '.' after the
	 * first character and then setDNSServer splits the list into NameServers. printConfig logs
	 * this raw string.
	 */
	private static String m_sDnsServer;
	
	// 서버의 DNS 사용 순서
	private static int m_iDnsIndex = 0;
	/**
	 * smtp.mailfrom and smtp.helo are both mandatory: init throws 'not specified' when a key is
	 * absent and 'invalid' when its value is blank after trimming.
	 */
	private static String m_sSmtpMailfrom;
	private static String m_sSmtpHelo;
	/**
	 * Every database setting in this block comes from global.conf under the server root, not from
	 * the main config text. Server, driver, URL and user must be non-blank, while password and
	 * codec only need to be present.
	 */
	private static String m_sDbServer;
	private static String m_sJdbcDriver;
	private static String m_sJdbcUrl;
	private static String m_sJdbcUser;
	/**
	 * Holds plain text: when global.conf sets cipher to on, init decrypts the stored value before
	 * trimming it.
	 */
	private static String m_sJdbcPassword;
	private static String m_sJdbcCodec;
	
	/**
	 * Spool root. It defaults to spool under the server root when the key is absent or blank, and
	 * getMTSSpool appends the lower-cased sid to it.
	 */
	private static String m_sSpool;
	/**
	 * Log directory from the log key, falling back to log under the server root when the value is
	 * blank. Outside preview mode, the same key is first pushed into the log system property for
	 * logback.
	 */
	private static String m_sLog;
	/**
	 * Only 1, 2 or 3 pass init, and make.only later forces 2 unless the mode is already 3.
	 * setSpoolMode stores any int without this check.
	 */
	private static int m_iSpoolMode;
	
	private static boolean m_bTrace;
	
	/**
	 * Read from global.conf, not from the main config. It decides whether jdbc.password is
	 * decrypted.
	 */
	private static boolean m_bCipher;
	
	/**
	 * Listening port, default 8200. A non-numeric value stops init with 'port invalid'. There is
	 * no range check, so 0 or a negative number is stored as given.
	 */
	private static int m_iPort;
	
	// resender 사용할 포트
	private static int m_iResendPort;
	
	// 서버의 DNS FAIL 시 DNS Retry 회수
	private static int m_iDnsRetry = 1;
	
	/**
	 * Per-domain connect timeouts keyed by upper-cased domain name. refreshConfig replaces the
	 * whole table instead of editing it, so a reader holding the old reference still sees a
	 * complete table.
	 */
	private static Hashtable m_hConnectionTimeoutPerDomain;
	private static String m_sConnectionTimeoutPerDomain;
	private static Hashtable m_hConnectionReadTimeoutPerDomain;
	private static String m_sConnectionReadTimeoutPerDomain;
	
	/**
	 * SMTP timeouts in seconds. A non-numeric connect timeout or retry term stops init. The two
	 * read timeouts instead fall back to fixed values, 10 and 300, on bad input.
	 */
	private static int m_iSmtpConnTimeoutSec;
	private static int m_iSmtpReadTimeoutSec;
	private static int m_iSmtpDataReadTimeoutSec;
	private static int m_iSmtpRetryTermSec;
	/**
	 * Thread and agent ceilings. getExtraSMTPAgentCount derives its spare-agent count from the two
	 * send-agent values.
	 */
	private static int m_iMaxScheduleMakeManager;
	private static int m_iMaxRealtimeMakeManager;
	private static int m_iMaxScheduleSendSmtpAgent;
	private static int m_iMaxRealtimeSendSmtpAgent;
	private static int m_iMakeBuffering;
	/**
	 * Global mails-per-session value, at least 1. It caps the built-in per-domain entries, and
	 * getSendPerSession falls back to it for domains not in the table.
	 */
	private static int m_iSendPerSession;
	private static int m_iHandlerThreadNum;
	private static boolean m_bLogUpload;
	private static boolean m_bReport;
	private static boolean m_bAcceptLog;
	private static boolean m_bMakeOnly;
	private static boolean m_bDebug;
	
	/**
	 * Default utf-8 and base64. Both are trimmed but neither is validated or case-normalized.
	 */
	private static String m_sMailCharset;
	private static String m_sEnCoding;
	
	/**
	 * Null when bind.address is absent or blank; otherwise the value must contain a '.' after its
	 * first character. m_bUseBindAddress is true exactly when this is non-null.
	 */
	private static String m_sBindAddress;
	private static boolean m_bUseBindAddress;
	
	/**
	 * This pair and the next two string-with-flag pairs follow one pattern: a blank value becomes
	 * null, and the paired flag is true only for a non-null value.
	 */
	private static String m_sFileEncoding;
	private static boolean m_bUseFileEncoding;
	
	private static String m_sDbEncoding;
	private static boolean m_bUseDbEncoding;
	
	private static String m_sIndimailDirectDomain;
	private static boolean m_bUseIndimailDirectDomain;
	
	/**
	 * Filled from connect.bind.address, which defaults to bind.address, split on commas into
	 * m_saConnectBindAddress. Tokens are kept untrimmed, so 'a, b' yields ' b' as the second
	 * address. The array stays null when neither key is set.
	 */
	private static String m_sConnectBindAddress;
	private static String[] m_saConnectBindAddress;

	private static String m_sSendPerSessionDomain;
	/**
	 * Maps an upper-cased domain to its mails-per-session value. Values are kept as strings and
	 * parsed on every getSendPerSession call. init seeds five built-in domains with fixed caps and
	 * then applies the send.per.session.domain overrides.
	 */
	private static Hashtable m_hSendPerSessionDomain;
	
	// 특정 도메인의 SESSION 수를 제한
	private static String m_sSessionPer;
	/**
	 * Raw session.per text, default 10, parsed by getSessionPer on each call. A non-numeric value
	 * therefore surfaces there as NumberFormatException instead of at init.
	 */
	private static String m_sSessionPerDomain;
	/**
	 * Domains named in session.per.domain, in configured order. init leaves an empty array when
	 * the key is absent. refreshConfig, when it re-reads the key, leaves null instead.
	 */
	private static String[] m_saSessionLimitedDomains;
	/**
	 * Maps an upper-cased domain to its session limit as an Integer. Only values of at least 1 are
	 * accepted.
	 */
	private static Hashtable m_hSessionPerDomain;
	
	// 메일 전송시 특정 도메인에 대해 지연시간(ms)을 주기.
	private static String m_sSendDelayMillisDomain;
	/**
	 * Maps an upper-cased domain to its delay as an Integer. Unlike the other per-domain tables,
	 * no lower bound is checked, so zero and negative values are accepted.
	 */
	private static Hashtable m_hSendDelayMillisDomain;
	
	/**
	 * The flag turns true only after send.buffer.size.kb parses to a positive int. A false flag
	 * therefore means the size field is still 0.
	 */
	private static boolean m_bUseSendBufferSizeKb;
	private static int m_iSendBufferSizeKb;
	
	private static boolean m_bDNSTrace;
	private static boolean m_bSmtpTrace = false;
	
	/**
	 * Direct-domain delivery block. The flag turns true only when the domain key is non-blank and
	 * every other value in the block passes its check, so the fields below are meaningful only
	 * while the flag is true.
	 */
	private static boolean m_bUseDaekyoDirect = false;
	private static String m_sDaekyoDirectDomain;
	private static String m_sDaekyoJdbcDriver;
	private static String m_sDaekyoJdbcUrl;
	private static String m_sDaekyoJdbcUser;
	private static String m_sDaekyoJdbcPassword;
	private static String m_sDaekyoMailboxRoot;
	
	/**
	 * Alarm settings. alarm.no and lts.ip are trimmed and lower-cased. lts.port defaults to 9100
	 * and has no keyed error on bad input.
	 */
	private static boolean m_bAlarm;
	private static String m_sAlarmNo;
	private static String m_LBSIp;
	private static int m_LBSPort;
	private static String m_MASNo;
	
	/**
	 * Parsed main config, kept after init so that getSpool(serverId) and printConfig can read keys
	 * not copied into fields. refreshConfig parses into a local Properties and leaves this one as
	 * it was.
	 */
	private static Properties m_pConfig;
	/**
	 * Full config text after placeholder substitution in init. refreshConfig overwrites it with
	 * the new text as received, even when applying the new values failed partway.
	 */
	public static String m_sConfig;
	/**
	 * Contents of conf/mts/<sid>.execinfo under the server root. It stays null in preview mode,
	 * because init skips that read.
	 */
	public static String m_sExecInfo;
	
	private static boolean m_bMimeSave = false;
	private static boolean m_bCampaignMimeSave = true;
	private static boolean m_bEmarketingMimeSave = false;
	/**
	 * Defaults to 2048000000 and is replaced only when mime.size.limit is present.
	 * setLimitMimeSize can change it later.
	 */
	private static long m_lLimitMimeFileSize = 2048000000L;
	private static boolean m_bMimeInfoUpload = false;
	private static String m_sBillDomains;
	/**
	 * Maps an upper-cased domain to the value from a billmail.domain pair. The table is empty when
	 * the key is blank.
	 */
	private static Hashtable m_hBillDomain;
	private static String m_sBillYahoo;
	/**
	 * Header key and value, split from the billing key:value setting at its first colon. Both stay
	 * null when the setting has no colon.
	 */
	private static String m_sBillYahooMimeKey;
	private static String m_sBillYahooMimeVal;

	/**
	 * Null when the key is absent or blank.
	 */
	private static String m_DbServiceName;
	private static boolean m_bUseSqlloader=false;
	private static String m_sRecoveryMode;
	private static boolean m_bStopAfterRecover=false;
	private static long m_lMonitorRefreshTime=0L;
	private static boolean m_bSegenceContainedListFile=false;
	private static boolean m_bUseRecordSeq=false;
	
	private static String m_sNotExistDomains;
	/**
	 * Filled from comma-separated lists, with tokens left untrimmed. The vector is created once at
	 * class load, so init appends to whatever it already holds. refreshConfig swaps in a fresh
	 * empty vector only when the key is absent.
	 */
	private static Vector m_vNotExistDomains = new Vector();
	private static String m_sDoesNotSendDomains;
	private static Vector m_vDoesNotSendDomains = new Vector();
	
	// Smtp Pool Trace 
	private static boolean m_bTraceSmtpPool = false;
	
	// SMTP RETRY에서 제외할 결과코드
	private static String m_sExceptCodeRetry;
	private static String m_sExceptDnsCodeRetry; // Dns 실패시 최종 처리 코드.

	private static boolean m_bUploadTestLog = false;
	private static boolean m_bSimulationSendMode = false;
	private static boolean m_bLGcardSubjectMode = false;
	
	// MX 레코드 재시도 회수(-1이면 : 전체)
	private static int m_iMxTryCnt = -1;

	/**
	 * 팩스 관련
	 */
	private static String m_sFaxServiceSite;
	/**
	 * Fax settings are read without validation. The server address defaults to a fixed local
	 * address and the provider to a fixed name; the rest stay null when absent.
	 */
	private static String m_sFaxServerAddress;
	private static String m_sFaxServerId;
	private static String m_sFaxServerPw;
	private static String m_sFaxServerRemoteDir;

	/**
	 * Fax database settings come from global.conf and may be null.
	 */
	private static String m_sFaxJdbcDriverClassName;
	private static String m_sFaxJdbcUrl;
	private static String m_sFaxJdbcUsername;
	private static String m_sFaxJdbcPassword;
	
	private static String m_sFaxFtpUse;
	private static String m_sFaxFilePath;
	private static String m_sFaxUserId;
	private static String m_sFaxUserPw;
	private static String m_sFaxUploadFixedPath;
	private static String m_sFaxUploadFilePathDelimeter;
	

	// 팩스 공급업체별 Interface코드 Converter
	private static FaxCodeConverter fccConverter; 

	/**
	 * SMS, LMS, MMS 관련
	 */
	private static boolean m_bKCBsms=false;
	private static int m_iXureM_whenUploadCount = 500;
	private static String m_sSmsGWId;
	
	// sms 전송 여부
	private static boolean m_bSmsXureSend=true;
	
	private static String m_sSmsServiceProvider;
	
	/**
	 * -1 when sms.batch.cnt is absent. A non-numeric value throws NumberFormatException out of
	 * init without a keyed message.
	 */
	private static int messageBatchCnt = -1;
	
	// SMS 문자 제한길이 분할 발송
	private static boolean divideSmsByteYn = false;
	
	// SMS 문자 제한길이
	private static int divideSmsLimitSize = 0;
	
	private static String m_sSmsLmsSubject;
		
	// SMS 발송 Multi 서버 IP/PORT
	private static boolean m_bUseXureSmsInfo;
	/**
	 * Parallel arrays: host i pairs with port i. Both are sized from the token count before
	 * parsing, and both stay null until the matching key is non-blank.
	 */
	private static String[] m_asXureSmsIp;		// SMS 전송 Xure Host목록
	private static int[] m_aiXureSmsPort; 		// SMS 전송 Xure Port 목록

	// 실시간 SMS 발송 Multi 서버 IP/PORT
	private static String[] m_asRealXureIp; 	// 실시간 Xure Host목록
	/**
	 * The real-time, non-real-time and campaign or batch lists below use the same host/port
	 * pairing. Each list comes from its own key, and none of them sets the SMS host use flag.
	 */
	private static int[] m_aiRealXurePort;	 	// 실시간 Xure Port 목록

	// 비실시간 SMS 발송 Multi 서버 IP/PORT
	private static String[] m_asNRealXureIp;	// 비실시간 Xure Host목록
	private static int[] m_aiNRealXurePort; 	// 비실시간 Xure Port 목록

	// Campaign+BatchSMS 발송 Multi 서버 IP/PORT
	private static String[] m_asCampaignOrBatchXureIp;  	// Campaign+BatchSMS 발송 Xure Host목록
	private static int[] m_aiCampaignOrBatchXurePort;	// Campaign+BatchSMS 발송 Xure Port 목록

	// SMS 공급업체별 Interface코드 Converter
	private static SmsCodeConverter sccConverter;
	// Xure 전송 sleep 시간
	private static int m_iXureSendSleepTime = 1;
	//SMS리커버리테스트용
	private static boolean m_bSmsRecoverTest=false;
	
	private static String m_sSiteName = "";
	
			
	/********************
	 * Database Dual관리 관련
	 ********************/
	private static boolean m_bDbDual = false;
	
	/**
	 * Second database settings, read from global.conf only when m_bDbDual is true. They follow the
	 * same required and trimmed rules as the first set.
	 */
	private static String m_sJdbcDriver2;
	private static String m_sJdbcUrl2;
	private static String m_sJdbcUser2;
	private static String m_sJdbcPassword2;
	private static String m_sJdbcCodec2;
	
	// 수신 결과 실시간 업로드(UMS) 관련
	private static boolean m_bUmsLogRealtimeUpload = false;

	private static String m_sUmsDBServer;
	private static String m_sUmsJdbcDriver;
	private static String m_sUmsJdbcUrl;
	private static String m_sUmsJdbcUser;
	private static String m_sUmsJdbcPassword;
	private static String m_sUmsJdbcCodec;
	
	/**
	 * Required when realtime upload is on. It is read from the main config, while the connection
	 * settings of the same block come from global.conf.
	 */
	private static String m_sUmsRealtimeUpdateQuery;
	
	private static boolean m_bTemplateAutoClearMode = false;
	
	// Pscript Trace
	private static boolean m_bPscriptTrace = false;
	private static boolean m_bMmsTrace = false;
	
	// 발송 자동 제어 기능 사용 여부
	private static boolean m_bUseAutomaticSendingControle = false;
	
	// 설정 갱신 시 세션/발송 개수 설정을 다시 반영할지 여부
	private static boolean m_bAoptRealtimeSessionAndSendCount = false;
	
	// 리스트파일 암호화
	private static String m_wiseuKey;
	private static boolean m_bListEncrypted = false;
	private static String m_sEncryptedAlgorithm;
	private static String m_sEncryptedMailProvider;
	
	// 리스트 파일 검증
	private static boolean m_bVerifyList = false;
	
	// DNS Cache
	private static boolean m_bUseDNSCache = false;
	/**
	 * Default 3600. It is parsed without a keyed error.
	 */
	private static int m_iDNSCacheTtl = 3600;
	/**
	 * Null until dns.cache.domains is non-blank. A blank value in refreshConfig keeps the previous
	 * array.
	 */
	private static String[] m_sDNSCacheDomains;

	// dnsjava 사용 여부
	private static boolean m_bUseDnsJava = false; 
	
	/**
	 * Defaults 3600 and 100000, replaced from max.cache.live.second and max.cache.entry.cnt.
	 */
	private static int m_iMaxCache = 3600; // DNS Cache
	private static int m_iMaxEntries = 100000; // DNS Cache

	private static boolean m_bUseDnsJavaNonMx = false;
	
	// 5.0 형식의 NV전송결과 상세정보 사용 여부
	private static boolean m_bUse50StyleNVSendResultDetail = false;
			
	// 최대 스케줄 큐 크기
	private static int m_iMaxQueueSize = 30000;
	
	//DNS서버목록
	private static String[] NameServers = { "164.124.101.2" };
	
	// 발송 직전 일시정지 기능
	private static boolean m_bUseSuspendB4Send = false;
	private static boolean m_bUseSuspendB4RecoverySend = false;
	
	// 다중 IP 바인딩
	private static boolean m_bEnableMultiIpBinding = false;
	/**
	 * EM and EC bind addresses are stored raw and untrimmed. init refuses to start when either one
	 * is set together with enable.multi.ip.binding.
	 */
	private static String m_sEmConnectBindAddress;
	private static String m_sEcConnectBindAddress;
		
	// 운영 모드 및 개발자 메일 설정
	private static String m_sOperationMode = MtsUtil.OP_MODE;
	/**
	 * Parallel arrays built from developer.email: the email at index i and the part after its '@'
	 * at the same index, or null when the token has no '@'.
	 */
	private static String[] m_asDevelperEmail;
	private static String[] m_asDevelperDomain;

	// 리스트 작성 시 Classify 알고리즘 사용 여부
	private static boolean m_bClassifyAlgorithmUseWhenWriteList = false;
	
	// WISEU50 Preview 사용 여부
	private static boolean m_bUseWiseU50Preview = true;
	/**
	 * Default <% and %>. init upper-cases the configured values, which leaves these symbol-only
	 * defaults unchanged.
	 */
	private static String ASE_SCRIPT_START_BRACKET = "<%";
	private static String ASE_SCRIPT_END_BRACKET = "%>";
	
	private static boolean m_bReplaceStringWhenGroovyTemplate = false; // groovy&ase 템플릿 컴파일 시 문자열 치환 사용 여부
	/**
	 * Comma-split lists from the from and to replacement keys, left untrimmed. Each stays null
	 * when its key is absent.
	 */
	private static String[] m_asUsingReplaceStringWhenGroovyTemplate;
	private static String[] m_asWillbeUsedReplaceStringWhenGroovyTemplate;

	private static String m_sProductType = "wiseU";
	
	private static String m_sSqlLdrPath;
	
	public static String[] m_sFixedSendDomains;	// 특정IP로 고정 발송할 도메인 목록
	public static String[] m_sFixedSendIps;	// 고정 발송 IP 목록
	
	
	/** 특정 도메인 특정 IP로 고정 발송시키기 **/
	private static Hashtable m_hFixedSendDomain;
	/**
	 * Raw fixed.ip.of.domain text. Its 'domain/ip' pairs become upper-cased domain keys in
	 * m_hFixedSendDomain.
	 */
	private static String m_sFixeSendIpOfDomain;
	
	/** Uploader 관련 설정 **/
	private static boolean m_bLogging250Result = false;
	/**
	 * The uploader bind address is stored untrimmed and may be null. The port defaults to 8300.
	 */
	private static String m_sUploaderBindAddress;
	private static int m_iUploaderPort; 
	private static boolean m_bUseSequentialUpload = false;
	private static boolean m_bUseUploaderStandAloneMode = false;// 분리된 uploader를 사용하는지 여부
	private static boolean m_bUseSpamLog = false;
	private static String m_sSpamProhibitWords;
	/**
	 * Prohibited words from spam.prohibit.words, left untrimmed. init and refreshConfig each start
	 * from a new empty list, so the list is empty rather than null when the key is absent.
	 */
	private static ArrayList<String> m_alSpamProhibitWords;

	private static boolean m_bUseFileChannel = false;
	
	private static String m_sValidateEmailCondition = "";
	
	// 통계 메일 발송
	private static boolean m_bUseStatisticsMail = false;
	private static String m_sStatisticsSiteName="";
	/**
	 * The statistics mail time is kept as text, default 010000, with no format check.
	 */
	private static String m_sStatisticsMailSendTime="";
	private static String m_sStatisticsMailReceiverAddr="";
	private static boolean m_bUseRealtimeAcceptSeqUpload = false;
	
	// SendResult Merge시 발송결과를 전송할 지, 아니면, 발송개수만 Count할지 결정하는 변수
	private static boolean m_bUseSendResultFailCnt = false;
	
	private static boolean m_bUseReqDeptId = false;

	private static boolean m_bUse888log = false;

	// Dkim 부여 유/무
	private static boolean m_bDkimUse = false;
	// DKIM 도메인 명
	private static String m_sDkimDomainName = "";
	// DKIM Selector 명
	private static String m_sDkimSelector = "";
	// DKIM 을 사용할 도메인 목록
	private static String[] m_sDkimUseDomain;
	// DKIM Public/Private Key 파일 경로
	private static String m_sDkimKeyFilePath = "";
	
	/**
	 * Set to the init argument, after placeholder substitution when the argument is inline text.
	 * refreshConfig writes the new config text to this value.
	 */
	private static String m_sConfPath; 
	
	// Gateway
	private static boolean useGateway = false;

	/**
	 * Gateway timeouts default to 60 each when use.gateway is on, and stay 0 otherwise.
	 */
	private static int gatewayConnTimeout = 0;
	private static int gatewayReadTimeout = 0;
	/**
	 * One map per gateway.info entry that contains a colon, with keys ip and port. The list is
	 * null when the gateway is off or gateway.info is blank.
	 */
	private static List<HashMap<String, String>> gatewayInfoList;
	
	/**
	 * Not set by init: gatewayIp and gatewayPort keep '' and -1 until setGatewayIp and
	 * setGatewayPort are called.
	 */
	private static String gatewayIp = "";
	private static int gatewayPort = -1;
	
	private static boolean lstResendUse = false;
	
	/**
	 * HTTP SMS settings are read only when use.sms.http is on. The URL, user name and password
	 * keys are then mandatory.
	 */
	private static boolean useSmshttp = false;
	private static int httpRetryCnt = 0;
	private static String httpUrl;
	private static String httpUsername;
	private static String httpUserPassword;
	
	// PUSH
	private static boolean usePush = false;
	/**
	 * Push settings keep these field defaults unless push.use is on.
	 */
	private static int maxPushThread = 0;
	private static String pushProvider = "";
	private static String pushInterfaceType = "";
	private static String pushInterfaceObject = "";
	private static String pushInterfaceRestfulUrl;
	private static int pushRetryCount;
	
	private static int pushDbSeq = 1;
	private static int pushBatchCnt = -1;
	private static int pushMakeBufferCnt = 1000;
	
	// Talk
	private static boolean useTalk = false;
	/**
	 * Talk settings are read only when talk.use is on. The batch count stays -1 otherwise.
	 */
	private static String talkServiceProvider;
	private static int talkBatchCnt = -1;
	
	private static boolean useGlobalSms;
	
	public static boolean getLstResendUse() {
		return lstResendUse;
	}
	
	public static boolean getUseGateway() {
		return useGateway;
	}

	/**
	 * Runtime setters for a single gateway endpoint, separate from gatewayInfoList, which init
	 * fills.
	 */
	public static void setGatewayIp(String ip){
		gatewayIp  = ip;
	}

	public static void setGatewayPort(int port){
		gatewayPort  = port;
	}

	
	public static String getGatewayIp(){
		return gatewayIp;
	}
	
	public static int getGatewayPort(){
		return gatewayPort;
	}
	
	public static int getGatewayConnTimeout() {
		return gatewayConnTimeout;
	}
	
	public static int getGatewayReadTimeout() {
		return gatewayReadTimeout;
	}
	
	/**
	 * Returns the list itself, so changes a caller makes alter the shared configuration.
	 */
	public static List<HashMap<String, String>> getGatewayInfoList() {
		return gatewayInfoList;
	}
	
	public static String getSqlldrPath(){
		return m_sSqlLdrPath;
	}
	
	public static String getsProductType(){
		return m_sProductType;
	}
	
	public static int getMaxQueueSize(){
		return m_iMaxQueueSize;
	}
	
	public static boolean use50StyleNVSendResultDetail() {
		return m_bUse50StyleNVSendResultDetail;
	}
	
	/**
	 * 리스트파일의 Verify Option을 Config에서 나타낸다.
	 * @return 리스트파일의 Verify Option
	 */
	public static boolean isVerifyList() {
		return m_bVerifyList;
	}
	
	/**
	 * Dns Cache 사용여부
	 * @return Dns Cache 사용여부
	 */
	public static boolean isUseDNSCache() { return m_bUseDNSCache; }
	/**
	 * Dns Cache 사용할 도메인들 설정
	 * @return Dns Cache 사용할 도메인들
	 */
	public static String[] getDNSCacheDomains() { return m_sDNSCacheDomains; }
	/**
	 * Dns Cache 유지시간
	 * @return Dns Cache 유지시간
	 */
	public static int getDNSCacheTtl() { return m_iDNSCacheTtl; }
	
	/**
	 * Full start-up path: preview mode is off, so logback is reconfigured and the .execinfo file
	 * must exist.
	 */
	public static void init(String _sConfig) throws IOException, Exception {
		
		init(_sConfig, false);
	}
	
	/**
	 * Set from use.verify.b4.schedule.send near the end of init, like the other flags.
	 */
	private static boolean m_bUseVerifyMailBeforeScheduleMailSend = false;
		
	/**
	 * config 문자열 또는 config 파일 경로로부터 설정을 읽는다.
	 * @param _sConfig
	 * @param isPreviewMode
	 * @throws Exception
	 */
	public static void init(String _sConfig, boolean isPreviewMode) throws Exception {
	
		// sTmp is reused as scratch for each key. The global.conf text and properties live only
		// for this call and are not kept in a field.
		String sTmp = null;
		String sGlobalConfInfo = null;
		Properties pGlobalConfInfo = null;
		
		// Every failure is rethrown unchanged. Fields assigned before the failing key keep their
		// new values, so a failed init can leave the class partly updated.
		try {
			
			// ${WU_HOME}을 매핑한다.
			String sWiseuHome = System.getProperty("wiseu.home");
			// The home system property is mandatory even in preview mode, because every ${WU_HOME}
			// placeholder in the config is replaced with its trimmed value.
			if (sWiseuHome == null) {
				throw new Exception("wiseu.home not specified");
			} else {
				sWiseuHome = sWiseuHome.trim();
				if (sWiseuHome.equals("")) { throw new Exception("wiseu.home invalid"); }
			}
			
			// 문자열 config인지 Check 후 치환
			if (_sConfig.indexOf("\r\n") != -1) {
				
				// A CRLF anywhere marks the argument as config text; otherwise it is treated as a
				// file path. Text that uses only LF line breaks is therefore read as a path.
				System.out.println("Memory Read Config..");
				// [$] matches a literal dollar sign. With the home property set to /opt/app, each
				// ${WU_HOME}/log becomes /opt/app/log.
				_sConfig = _sConfig.replaceAll("[$]\\{WU_HOME\\}", sWiseuHome);
				
				m_sConfPath = _sConfig;
				m_sConfig = _sConfig;
				m_pConfig = Util.stringToProperties(_sConfig);
			} else {
				System.out.println("File Read Config..");
				m_sConfPath = _sConfig;
				// File mode reads the whole file and then substitutes, so m_sConfig holds the
				// substituted text in both modes.
				m_sConfig = FileUtil.readFileToString(_sConfig).replaceAll("[$]\\{WU_HOME\\}", sWiseuHome);
				m_pConfig = Util.stringToProperties(m_sConfig);
			}
			
			// config 파일을 읽은 후에 로깅 경로를 설정할 수 있도록 처리
			if (!isPreviewMode) {
				// Outside preview mode, both log.conf and log must be present, because
				// System.setProperty rejects a null value with NullPointerException.
				System.setProperty("logback.configurationFile", m_pConfig.getProperty("log.conf"));
				System.setProperty("log", m_pConfig.getProperty("log"));
				// reset drops the current appenders, and autoConfig then reloads from the
				// logback.configurationFile property set just above. The cast assumes logback is
				// the bound SLF4J backend.
				LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
				loggerContext.reset();
				new ContextInitializer(loggerContext).autoConfig();
			}
			
			// server.root 추출(없으면 SERVER_ROOT 환경변수)
			m_sServerRoot = m_pConfig.getProperty("server.root", System.getenv("SERVER_ROOT"));
			// init sets the server.root system property only after autoConfig has run.
			if (m_sServerRoot == null) { 
				throw new Exception("server.root not specified"); 
			} else {
				
				m_sServerRoot = m_sServerRoot.trim();
				if (m_sServerRoot.equals("")) { 
					throw new Exception("server.root invalid"); 
				}
			}
			
			System.setProperty("server.root", m_sServerRoot);
			
			
			// Replaces the field default with the sid system property, falling back to MTS1.
			// getMTSSpool and the .execinfo path use this value.
			m_sSID = System.getProperty("sid", "MTS1");
			if(!isPreviewMode){
				// Example: with server root /srv/x and sid MTS1 this reads
				// /srv/x/conf/mts/MTS1.execinfo. A missing file fails init.
				m_sExecInfo = FileUtil.readFileToString(m_sServerRoot + "/conf/mts/" + m_sSID + ".execinfo");
			}
			
			// global.conf is read in preview mode too, since the database and cipher settings come
			// only from it.
			sGlobalConfInfo = FileUtil.readFileToString(m_sServerRoot + "/conf/tms/global.conf");
			pGlobalConfInfo = Util.stringToProperties(sGlobalConfInfo);
			
			// The default is '' and is then replaced, so an absent log key and a blank one both
			// end up as log under the server root.
			m_sLog = m_pConfig.getProperty("log", "").trim();
			if (m_sLog.equals("")) { m_sLog = m_sServerRoot + "/log"; }
			
			m_sLicenseKeyPath = m_pConfig.getProperty("license.key.path", m_sServerRoot + "/conf/license.key");
			
			m_sDnsServer = m_pConfig.getProperty("dns.server");
			if (m_sDnsServer == null) { 
				throw new Exception("dns.server not specified");
			}
			else {
				m_sDnsServer = m_sDnsServer.trim();
				// indexOf('.') <= 0 rejects a value with no dot and one that starts with a dot, so
				// '.x.lan' is invalid while 'ns.lan' passes. Only the first dot of the whole
				// slash-separated list is checked.
				if (m_sDnsServer.indexOf('.') <= 0) { 
					throw new Exception("dns.server invalid"); 
				}
			}
			
			// DNS 서버 목록 설정
			setDNSServer(); 
			
			// Not trimmed and not wrapped: a non-numeric or padded value throws
			// NumberFormatException without naming the key. The index is not checked against the
			// NameServers length here.
			m_iDnsIndex = Integer.parseInt( m_pConfig.getProperty("use.dns.index", "0") );
			m_sSmtpMailfrom = m_pConfig.getProperty("smtp.mailfrom");
			if (m_sSmtpMailfrom == null) { 
				throw new Exception("smtp.mailfrom not specified");
				
			} else {
				m_sSmtpMailfrom = m_sSmtpMailfrom.trim();
				if (m_sSmtpMailfrom.equals("")) { 
					throw new Exception("smtp.mailfrom invalid"); 
				}
			}
			
			m_sSmtpHelo = m_pConfig.getProperty("smtp.helo");
			if (m_sSmtpHelo == null) {
				throw new Exception("smtp.helo not specified"); 
			} else {
				m_sSmtpHelo = m_sSmtpHelo.trim();
				if (m_sSmtpHelo.equals("")) { 
					throw new Exception("smtp.helo invalid"); 
				}
			}
			
			m_sDbServer = pGlobalConfInfo.getProperty("db.server");
			if (m_sDbServer == null) { 
				throw new Exception("db.server not specified");
			} else {
				m_sDbServer = m_sDbServer.trim();
				if (m_sDbServer.equals("")) { 
					throw new Exception("db.server invalid"); 
				}
			}
			
			m_sJdbcDriver = pGlobalConfInfo.getProperty("jdbc.driver");
			if (m_sJdbcDriver == null) { 
				throw new Exception("jdbc.driver not specified");
			} else {
				m_sJdbcDriver = m_sJdbcDriver.trim();
				if (m_sJdbcDriver.equals("")) { 
					throw new Exception("jdbc.driver invalid"); 
				}
			}
			
			m_sJdbcUrl = pGlobalConfInfo.getProperty("jdbc.url");
			if (m_sJdbcUrl == null) { 
				throw new Exception("jdbc.url not specified");
			} else {
				m_sJdbcUrl = m_sJdbcUrl.trim();
				if (m_sJdbcUrl.equals("")) { 
					throw new Exception("jdbc.url invalid"); 
				}
			}
			
			m_sJdbcUser = pGlobalConfInfo.getProperty("jdbc.user");
			if (m_sJdbcUser == null) { 
				throw new Exception("jdbc.user not specified");
			} else {
				m_sJdbcUser = m_sJdbcUser.trim();
				if (m_sJdbcUser.equals("")) {
					throw new Exception("jdbc.user invalid"); 
				}
			}
	
			// Any value other than on, in any case, leaves cipher off.
			sTmp = pGlobalConfInfo.getProperty("cipher", "off").trim().toLowerCase();
			m_bCipher = sTmp.equals("on");
			// m_bCipher must be set first, because isCipher reads it. Swapping these two steps
			// would decide decryption from the previous state of the flag.
			m_sJdbcPassword = isCipher() ?
					// cipher 설정 시 global.conf의 패스워드를 복호화
					Aria.wiseuDecrypt(pGlobalConfInfo.getProperty("jdbc.password")) : pGlobalConfInfo.getProperty("jdbc.password");
					
			// Only presence is required: a password that is blank after trimming is accepted,
			// unlike the user name.
			if (m_sJdbcPassword == null) { 
				throw new Exception("jdbc.password not specified");
			} else {
				m_sJdbcPassword = m_sJdbcPassword.trim();
			}
			
			// Like the password, the codec may be blank but not absent.
			m_sJdbcCodec = pGlobalConfInfo.getProperty("jdbc.codec");
			if (m_sJdbcCodec == null) { 
				throw new Exception("jdbc.codec not specified");
			} else {
				m_sJdbcCodec = m_sJdbcCodec.trim();
			}
	
			// The default covers an absent key and the following check covers a blank one, so both
			// give spool under the server root.
			m_sSpool = m_pConfig.getProperty("spool", m_sServerRoot + "/spool").trim();
			if (m_sSpool.equals("")) { m_sSpool = m_sServerRoot + "/spool"; }
			
			// Matched as exact strings after trimming, so '01' is rejected even though it would
			// parse to 1.
			sTmp = m_pConfig.getProperty("spool.mode", "1").trim();
			if (sTmp.equals("1")) { m_iSpoolMode = 1; }
			else if (sTmp.equals("2")) { m_iSpoolMode = 2; }
			else if (sTmp.equals("3")) { m_iSpoolMode = 3; }
			else { throw new Exception("spool.mode invalid"); }

	
			// Most on/off switches below follow one rule: trimmed, lower-cased and compared with
			// on. ON or On enable the flag; true, yes or 1 leave it off.
			sTmp = m_pConfig.getProperty("trace", "off").trim().toLowerCase();
			m_bTrace = sTmp.equals("on");
			
			sTmp = m_pConfig.getProperty("smtp.trace", "off").trim().toLowerCase();
			m_bSmtpTrace = sTmp.equals("on");
			
			sTmp = m_pConfig.getProperty("mime.save", "off").trim().toLowerCase();
			m_bMimeSave = sTmp.equals("on");
			
			sTmp = m_pConfig.getProperty("emarketing.mime.save", "off").trim().toLowerCase();
			m_bEmarketingMimeSave = sTmp.equals("on");
			
			// Kept at the field default when the key is absent. A present non-numeric value throws
			// NumberFormatException out of init without a keyed message.
			sTmp = m_pConfig.getProperty("mime.size.limit");
			if (sTmp != null) {
				m_lLimitMimeFileSize = Long.parseLong(sTmp.trim());
			} 
			
			sTmp = m_pConfig.getProperty("mime.info.upload", "off").trim().toLowerCase();
			m_bMimeInfoUpload = sTmp.equals("on");
	
			sTmp = m_pConfig.getProperty("kcb.sms", "off").trim().toLowerCase();
			m_bKCBsms = sTmp.equals("on");
			
			// Each numeric key in this run is trimmed and parsed. A parse failure is replaced by
			// an Exception naming the key, and that is what the caller sees.
			sTmp = m_pConfig.getProperty("port", "8200").trim();
			try {
				m_iPort = Integer.parseInt(sTmp);
			} catch (Exception e) {
				throw new Exception("port invalid");
			}
	
			// Read under the key spelling resed.listen.port, default 8201.
			sTmp = m_pConfig.getProperty("resed.listen.port", "8201").trim();
			try {
				m_iResendPort = Integer.parseInt(sTmp);
			} catch (Exception e) {
				throw new Exception("resed.listen.port invalid");
			}
			
			sTmp = m_pConfig.getProperty("dns.retry", "1").trim();
			try {
				m_iDnsRetry = Integer.parseInt(sTmp);
			} catch (Exception e) {
				throw new Exception("dns.retry invalid");
			}
	
			sTmp = m_pConfig.getProperty("smtp.conn.timeout.second", "10").trim();
			try {
				m_iSmtpConnTimeoutSec = Integer.parseInt(sTmp);
			} catch (Exception e) {
				throw new Exception("smtp.conn.timeout.second invalid");
			}
			
			// Bad input does not stop init here: it falls back to 10, which differs from the 60
			// used when the key is absent.
			sTmp = m_pConfig.getProperty("smtp.read.timeout.second", "60").trim();
			try {
				m_iSmtpReadTimeoutSec = Integer.parseInt(sTmp);
			} catch (Exception e) {
				m_iSmtpReadTimeoutSec = 10;
			}
			
			// Falls back to 300 both when the key is absent and when the value is non-numeric.
			sTmp = m_pConfig.getProperty("smtp.data.read.timeout.second", "300").trim();
			try {
				m_iSmtpDataReadTimeoutSec = Integer.parseInt(sTmp);
			} catch (Exception e) {
				m_iSmtpDataReadTimeoutSec = 300;
			}
			
			sTmp = m_pConfig.getProperty("smtp.retry.term.sec", "30").trim();
			try {
				m_iSmtpRetryTermSec = Integer.parseInt(sTmp);
			} catch (Exception e) {
				throw new Exception("smtp.retry.term.sec invalid");
			}
			
			sTmp = m_pConfig.getProperty("max.schedule.make.thread", "200").trim();
			try {
				m_iMaxScheduleMakeManager = Integer.parseInt(sTmp);
			} catch (Exception e) {
				throw new Exception("max.schedule.make.thread invalid");
			}
			
			sTmp = m_pConfig.getProperty("max.realtime.make.thread", "100").trim();
			try {
				m_iMaxRealtimeMakeManager = Integer.parseInt(sTmp);
			} catch (Exception e) {
				throw new Exception("max.realtime.make.thread invalid");
			}
			
			// The newer thread key wins. Only when it is absent is the agent key consulted, with
			// default 500. The real-time pair below uses the same order with default 100.
			sTmp = m_pConfig.getProperty("max.schedule.send.thread");
			if (sTmp == null){sTmp = m_pConfig.getProperty("max.schedule.send.smtp.agent", "500"); }
			sTmp = sTmp.trim();
			try {
				m_iMaxScheduleSendSmtpAgent = Integer.parseInt(sTmp);
			} catch (Exception e) {
				throw new Exception("max.schedule.send.smtp.agentinvalid");
			}
			
			sTmp = m_pConfig.getProperty("max.realtime.send.thread");
			if (sTmp == null){sTmp = m_pConfig.getProperty("max.realtime.send.smtp.agent", "100"); }
			sTmp = sTmp.trim();
			try {
				m_iMaxRealtimeSendSmtpAgent = Integer.parseInt(sTmp);
			} catch (Exception e) {
				throw new Exception("max.realtime.send.smtp.agent invalid");
			}
	
			sTmp = m_pConfig.getProperty("make.buffering", "200").trim();
			try {
				m_iMakeBuffering = Integer.parseInt(sTmp);
			} catch (Exception e) {
				throw new Exception("make.buffering invalid");
			}
			
			sTmp = m_pConfig.getProperty("handler.thread.num", "1").trim();
			try {
				m_iHandlerThreadNum = Integer.parseInt(sTmp);
			} catch (Exception e) {
				throw new Exception("handler.thread.num invalid");
			}
			
			sTmp = m_pConfig.getProperty("log.upload", "on").trim().toLowerCase();
			m_bLogUpload = sTmp.equals("on");
			
			sTmp = m_pConfig.getProperty("report", "off").trim().toLowerCase();
			m_bReport = sTmp.equals("on");
			
			sTmp = m_pConfig.getProperty("accept.log", "off").trim().toLowerCase();
			m_bAcceptLog = sTmp.equals("on");
	
			// The empty Exception thrown for a value below 1 is caught by the same handler and
			// rethrown with the key name, so 0 and 'abc' report the same error.
			sTmp = m_pConfig.getProperty("send.per.session", "50").trim();
			try {
				m_iSendPerSession = Integer.parseInt(sTmp);
				
				if (m_iSendPerSession <= 0) { 
					throw new Exception(); 
				}
			} catch (Exception e) {
				throw new Exception("send.per.session invalid");
			}
	
			// 도메인별 세션당 메일 건수 지정.
			m_hSendPerSessionDomain = new Hashtable();
			// Each built-in cap is the smaller of its fixed number and send.per.session. With
			// send.per.session 50 the first entry stores '24'; with 10 it stores '10'. Later
			// overrides can raise an entry above the global value.
			m_hSendPerSessionDomain.put("YAHOO.CO.KR", 24 < m_iSendPerSession ? "24" : String.valueOf(m_iSendPerSession));
			m_hSendPerSessionDomain.put("YAHOO.COM", 24 < m_iSendPerSession ? "24" : String.valueOf(m_iSendPerSession));
			m_hSendPerSessionDomain.put("CHOLLIAN.NET", 29 < m_iSendPerSession ? "29" : String.valueOf(m_iSendPerSession));
			m_hSendPerSessionDomain.put("HANMIR.COM", 99 < m_iSendPerSession ? "99" : String.valueOf(m_iSendPerSession));
			m_hSendPerSessionDomain.put("NAVER.COM", 29 < m_iSendPerSession ? "29" : String.valueOf(m_iSendPerSession));
			
			// Format 'domain/count,domain/count'. Example: 'a.com/5, b.com/8' stores A.COM→'5' and
			// B.COM→'8', replacing any built-in entry with the same upper-cased name.
			m_sSendPerSessionDomain = m_pConfig.getProperty("send.per.session.domain");
			if (m_sSendPerSessionDomain != null) {
				m_sSendPerSessionDomain = m_sSendPerSessionDomain.trim();
				StringTokenizer st = null;
				String sDomain = null;
				String sSend = null;
				
				try {
					st = new StringTokenizer(m_sSendPerSessionDomain, ",");
					while (st.hasMoreTokens()) {
						String sItem = st.nextToken();
						int iPos = sItem.indexOf('/');
						
						// iPos <= 0 rejects an item with no slash and one that starts with a
						// slash, which would mean an empty domain.
						if (iPos <= 0) { 
							throw new Exception(); 
						}
						
						sDomain = sItem.substring(0, iPos).trim().toUpperCase();
						sSend = sItem.substring(iPos + 1).trim();
						
						int cnt = Integer.parseInt(sSend);
						
						if (cnt <= 0) { 
							throw new Exception();
						}
						// The trimmed text is stored, not cnt, so '007' is kept as '007' and
						// parsed again on each lookup.
						m_hSendPerSessionDomain.put(sDomain, sSend);
					}
					
					st = null;
				} catch (Exception e) {
					throw new Exception("send.per.session.domain invalid");
				}
			}

			// Domain별 Session 개수 제어.
			m_sSessionPer = m_pConfig.getProperty("session.per", "10");
			
			// Always a new table, so a repeated init drops earlier session limits instead of
			// merging them.
			m_hSessionPerDomain = new Hashtable();
			Vector vDomains = new Vector();
			m_sSessionPerDomain = m_pConfig.getProperty("session.per.domain");

			if (m_sSessionPerDomain != null) {
				m_sSessionPerDomain = m_sSessionPerDomain.trim();
				StringTokenizer st = null;
				String sDomain = null;
				String sSession = null;

				try {
					st = new StringTokenizer(m_sSessionPerDomain, ",");
					while (st.hasMoreTokens()) {
						String sItem = st.nextToken();
						int iPos = sItem.indexOf('/');
						
						if (iPos <= 0) { throw new Exception(); }
						
						sDomain = sItem.substring(0, iPos).trim().toUpperCase();
						sSession = sItem.substring(iPos + 1).trim();
						
						int cnt = Integer.parseInt(sSession);
						
						if (cnt <= 0) { throw new Exception(); }
						
						// Domains go into vDomains in configured order. A repeated domain is added
						// twice there, while the table keeps only its last count.
						m_hSessionPerDomain.put(sDomain, new Integer(cnt));
						vDomains.add(sDomain);
					}
				} catch (Exception e) {
					throw new Exception("session.per.domain invalid");
				}
			}
			
			// Copied out of the vector before the vector is cleared. With no session.per.domain
			// key the result is a zero-length array, not null.
			m_saSessionLimitedDomains = new String[vDomains.size()];
			vDomains.toArray(m_saSessionLimitedDomains);
			CollectionUtil.clear(vDomains);
			
			// 메일 전송시 특정 도메인에 대해 지연시간(ms)을 주기.
			m_hSendDelayMillisDomain = new Hashtable();
			m_sSendDelayMillisDomain = m_pConfig.getProperty("send.delay.millis.domain");
			
			if (m_sSendDelayMillisDomain != null) {
				m_sSendDelayMillisDomain = m_sSendDelayMillisDomain.trim();
				StringTokenizer st = null;
				String sDomain = null;
				String sDelay = null;
				
				try {
					st = new StringTokenizer(m_sSendDelayMillisDomain, ",");
					while (st.hasMoreTokens()) {
						String sItem = st.nextToken();
						int iPos = sItem.indexOf('/');
						
						if (iPos <= 0) { 
							throw new Exception(); 
						}
						
						sDomain = sItem.substring(0, iPos).trim().toUpperCase();
						sDelay = sItem.substring(iPos + 1).trim();
						
						// Parsed once to validate, failing into the keyed handler, and again
						// through new Integer to store. There is no sign check, so '-5' is kept.
						Integer.parseInt(sDelay);
						m_hSendDelayMillisDomain.put(sDomain, new Integer(sDelay));
						logger.info("... delay: " + sDomain + " DelayTime: " + sDelay);
					}
				} catch (Exception e) {
					throw new Exception("send.delay.millis.domain invalid");
				}
			}
	
			// SMTP Bind IP
			m_sBindAddress = m_pConfig.getProperty("bind.address");
			// A blank bind.address is treated the same as an absent one.
			if (m_sBindAddress != null) 
			{
				m_sBindAddress = m_sBindAddress.trim();
				if (m_sBindAddress.equals("")) 
				{
					m_sBindAddress = null;
				}
				else if (m_sBindAddress.indexOf('.') <= 0) 
				{
					throw new Exception("bind.address invalid");
				}
			}
			if(m_sBindAddress != null)
			{
				m_bUseBindAddress = true;
			}
			else
			{
				m_bUseBindAddress = false;
			}
	
			Vector vTemp = new Vector();
			// bind.address is the default here, so when only bind.address is set it becomes a
			// one-entry connect list.
			m_sConnectBindAddress = m_pConfig.getProperty("connect.bind.address", m_sBindAddress);
			if (m_sConnectBindAddress != null) {
				m_sConnectBindAddress = m_sConnectBindAddress.trim();
				StringTokenizer st = null;
				try {
					st = new StringTokenizer(m_sConnectBindAddress, ",");
					while (st.hasMoreTokens()) {
						String sItem = st.nextToken();
						
						// Tokens are stored untrimmed; only the whole value was trimmed.
						vTemp.add(sItem);
					}
					m_saConnectBindAddress = new String[vTemp.size()];
					vTemp.toArray(m_saConnectBindAddress);
				} catch (Exception e) {
					throw new Exception("connect.bind.address invalid");
				}
			}
			CollectionUtil.clear(vTemp);
			
			// EM/EC 별 Bind IP 지정
			m_sEmConnectBindAddress = m_pConfig.getProperty("em.connect.bind.address");
			// Read before the multi-IP switch so that the later conflict check can see them.
			m_sEcConnectBindAddress = m_pConfig.getProperty("ec.connect.bind.address");
	
			m_sFileEncoding = m_pConfig.getProperty("file.encoding");
			if (m_sFileEncoding != null) {
				m_sFileEncoding = m_sFileEncoding.trim();
				if (m_sFileEncoding.equals("")) {
					m_sFileEncoding = null;
				}
			}
			if (m_sFileEncoding != null) {
				m_bUseFileEncoding = true;
			} else {
				m_bUseFileEncoding = false;
			}
			
			
			m_sDbEncoding = m_pConfig.getProperty("db.encoding");
			if (m_sDbEncoding != null) {
				m_sDbEncoding = m_sDbEncoding.trim();
				if (m_sDbEncoding.equals("")) {
					m_sDbEncoding = null;
				}
			}
			if (m_sDbEncoding != null) {
				m_bUseDbEncoding = true;
			} else {
				m_bUseDbEncoding = false;
			}
	
			
			m_sIndimailDirectDomain = m_pConfig.getProperty("indimail.direct.domain");
			if (m_sIndimailDirectDomain != null) {
				m_sIndimailDirectDomain = m_sIndimailDirectDomain.trim();
				if (m_sIndimailDirectDomain.equals("")) {
					m_sIndimailDirectDomain = null;
				}
			}
			if (m_sIndimailDirectDomain != null) {
				m_bUseIndimailDirectDomain = true;
			} else {
				m_bUseIndimailDirectDomain = false;
			}
			
			// SMS Multi IP 설정 정보 입력
			sTmp = m_pConfig.getProperty("xure.sms.info");
			if (sTmp != null) {
				
				sTmp = sTmp.trim();
				if (!sTmp.equals("")) {
					int iIndex = 0;
					StringTokenizer st = null;
					StringTokenizer st0 = new StringTokenizer(sTmp, ",");
					
					// Both arrays are sized from the comma-token count before any entry is
					// checked, so either every slot gets filled or init fails.
					m_asXureSmsIp = new String[st0.countTokens()];
					m_aiXureSmsPort = new int[st0.countTokens()];
					
					while (st0.hasMoreTokens()) {
						
						String sTmp1 = st0.nextToken().trim();
						
						try {
							st = new StringTokenizer(sTmp1, "/");
							
							// An entry must split on '/' into exactly two tokens, so 'a.lan' and
							// 'a.lan/1/2' are both rejected. The host must also contain a '.'
							// after its first character, and the port must be at least 1.
							if (st.countTokens() != 2) {
								throw new Exception("xure.sms.info invalid");
							}
							
							m_asXureSmsIp[iIndex] = st.nextToken().trim();
							
							if (m_asXureSmsIp[iIndex].indexOf('.') <= 0) {
								throw new Exception("xure.sms.info invalid");
							}
							
							try {
								m_aiXureSmsPort[iIndex] = Integer.parseInt(st.nextToken().trim());
								
								if (m_aiXureSmsPort[iIndex] <= 0) {
									throw new Exception("xure.sms.info invalid");
								}
							} catch (Exception e) {
								throw new Exception("xure.sms.info invalid");
							}
							
							// Set inside the loop as soon as one entry passes. A later bad entry
							// still makes init fail.
							m_bUseXureSmsInfo = true;
						}
						catch (Exception e) {
							throw new Exception("xure.sms.info invalid");
						}
						iIndex++;
					}
					st0 = null;
					st = null;
				}
			}
			
			
			// 실시간 SMS Multi IP 설정 정보 입력
			sTmp = m_pConfig.getProperty("real.xure.sms");
			if (sTmp != null) {
				
				sTmp = sTmp.trim();
				if (!sTmp.equals("")) {
					int iIndex = 0;
					StringTokenizer st = null;
					StringTokenizer st0 = new StringTokenizer(sTmp, ",");
					
					m_asRealXureIp = new String[st0.countTokens()];
					m_aiRealXurePort = new int[st0.countTokens()];
					
					while (st0.hasMoreTokens()) {
						
						String sTmp1 = st0.nextToken().trim();
						
						st = new StringTokenizer(sTmp1, "/");
						
						if (st.countTokens() != 2) {
							throw new Exception("real.xure.sms invalid");
						}
						m_asRealXureIp[iIndex] = st.nextToken().trim();
						
						if (m_asRealXureIp[iIndex].indexOf('.') <= 0) {
							throw new Exception("real.xure.sms invalid");
						}
						
						try {
							m_aiRealXurePort[iIndex] = Integer.parseInt(st.nextToken().trim());
							if (m_aiRealXurePort[iIndex] <= 0) {
								throw new Exception("real.xure.sms invalid");
							}
						}
						catch (Exception e) {
							throw new Exception("real.xure.sms invalid");
						}
						iIndex++;
					}
					st0 = null;
					st = null;
				}
			}
			
			// 비실시간 SMS Multi IP 설정 정보 입력
			sTmp = m_pConfig.getProperty("nreal.xure.sms");
			if (sTmp != null) {
				
				sTmp = sTmp.trim();
				if (!sTmp.equals("")) {
					int iIndex = 0;
					StringTokenizer st = null;
					StringTokenizer st0 = new StringTokenizer(sTmp, ",");
					
					m_asNRealXureIp = new String[st0.countTokens()];
					m_aiNRealXurePort = new int[st0.countTokens()];
					
					while (st0.hasMoreTokens()) {
						
						String sTmp1 = st0.nextToken().trim();
						
						st = new StringTokenizer(sTmp1, "/");
						
						if (st.countTokens() != 2) {
							throw new Exception("nreal.xure.sms invalid");
						}
						m_asNRealXureIp[iIndex] = st.nextToken().trim();
						
						if (m_asNRealXureIp[iIndex].indexOf('.') <= 0) {
							throw new Exception("nreal.xure.sms invalid");
						}
						
						try {
							m_aiNRealXurePort[iIndex] = Integer.parseInt(st.nextToken().trim());
							
							if (m_aiNRealXurePort[iIndex] <= 0) {
								throw new Exception("nreal.xure.sms invalid");
							}
						}
						catch (Exception e) {
							throw new Exception("real.xure.sms invalid");
						}
						iIndex++;
					}
					st0 = null;
					st = null;
				}
			}
			
			// Campaign+Batch SMS MULTI IP 입력
			sTmp = m_pConfig.getProperty("batch.xure.sms");
			if (sTmp != null) {
				
				sTmp = sTmp.trim();
				if (!sTmp.equals("")) {
					int iIndex = 0;
					StringTokenizer st = null;
					StringTokenizer st0 = new StringTokenizer(sTmp, ",");
					
					m_asCampaignOrBatchXureIp = new String[st0.countTokens()];
					m_aiCampaignOrBatchXurePort = new int[st0.countTokens()];
					
					while (st0.hasMoreTokens()) {
						
						String sTmp1 = st0.nextToken().trim();
						
						st = new StringTokenizer(sTmp1, "/");
						
						if (st.countTokens() != 2) {
							throw new Exception("batch.xure.sms invalid");
						}
						m_asCampaignOrBatchXureIp[iIndex] = st.nextToken().trim();
						
						if (m_asCampaignOrBatchXureIp[iIndex].indexOf('.') <= 0) {
							throw new Exception("batch.xure.sms invalid");
						}
						
						try {
							m_aiCampaignOrBatchXurePort[iIndex] = Integer.parseInt(st.nextToken().trim());
							if (m_aiCampaignOrBatchXurePort[iIndex] <= 0) {
								throw new Exception("batch.xure.sms invalid");
							}
						}
						catch (Exception e) {
							throw new Exception("batch.xure.sms invalid");
						}
						iIndex++;
					}
					st0 = null;
					st = null;
				}
			}
	
			// Read from global.conf with a built-in fallback, and handed to the imported cipher
			// helper before the blank check runs.
			m_wiseuKey = pGlobalConfInfo.getProperty("encrypted.key", "wiseu");
			Aria.setWiseuKey(m_wiseuKey);
			
			if (m_wiseuKey.equals("")) { throw new Exception("deskey invalid"); }
			
			// Optional. A present value must parse to at least 1, and only then is the flag set.
			sTmp = m_pConfig.getProperty("send.buffer.size.kb");
			if (sTmp != null) {
				try {
					m_iSendBufferSizeKb = Integer.parseInt(sTmp.trim());
					if (m_iSendBufferSizeKb <= 0) { 
						throw new Exception(); 
					}
					
					m_bUseSendBufferSizeKb = true;
				} catch (Exception e) {
					throw new Exception("send.buffer.size.kb invalid");
				}
			}
			
			sTmp = m_pConfig.getProperty("dns.trace", "off").trim().toLowerCase();
			m_bDNSTrace = sTmp.equals("on");
	
			sTmp = m_pConfig.getProperty("debug", "off").trim().toLowerCase();
			m_bDebug = sTmp.equals("on");
			
			m_sMailCharset = m_pConfig.getProperty("mail.charset", "utf-8").trim();
			m_sEnCoding = m_pConfig.getProperty("mail.encoding", "base64").trim();
		
			sTmp = m_pConfig.getProperty("make.only", "off").trim().toLowerCase();
			m_bMakeOnly = sTmp.equals("on");
			
			sTmp = m_pConfig.getProperty("daekyo.direct.domain");
			// Direct Domain 이용
			if (sTmp != null && sTmp.trim().length() > 0) {
				// Upper-cased, and required to contain a '.' after the first character. The driver
				// follows the same dot rule, while URL, user and mailbox root need only be
				// non-blank, and the password may be blank.
				m_sDaekyoDirectDomain = sTmp.trim().toUpperCase();
				if (m_sDaekyoDirectDomain.indexOf(".") <= 0) {
					throw new Exception("daekyo.direct.domain invalid");
				}
				
				m_sDaekyoJdbcDriver = pGlobalConfInfo.getProperty("daekyo.jdbc.driver", "").trim();
				if (m_sDaekyoJdbcDriver.indexOf(".") <= 0) {
					throw new Exception("daekyo.jdbc.driver invalid");
				}
				
				m_sDaekyoJdbcUrl = pGlobalConfInfo.getProperty("daekyo.jdbc.url", "").trim();
				if (m_sDaekyoJdbcUrl.length() == 0) {
					throw new Exception("daekyo.jdbc.url invalid");
				}
				
				m_sDaekyoJdbcUser = pGlobalConfInfo.getProperty("daekyo.jdbc.user", "").trim();
				if (m_sDaekyoJdbcUser.length() == 0) {
					throw new Exception("daekyo.jdbc.user invalid");
				}
				
				m_sDaekyoJdbcPassword = pGlobalConfInfo.getProperty("daekyo.jdbc.password", "").trim();
				
				m_sDaekyoMailboxRoot = m_pConfig.getProperty("daekyo.mailbox.root", "").trim();
				if (m_sDaekyoMailboxRoot.length() == 0) {
					throw new Exception("daekyo.mailbox.root invalid");
				}
				
				// Set last, so it is true only when every check in the block has passed.
				m_bUseDaekyoDirect = true;
			}
			
			sTmp = m_pConfig.getProperty("alarm.set", "off").trim().toLowerCase();
			m_bAlarm = sTmp.equals("on");
			m_sAlarmNo = m_pConfig.getProperty("alarm.no", "").trim().toLowerCase();
			m_LBSIp = m_pConfig.getProperty("lts.ip", "").trim().toLowerCase();
			// Defaults to 9100. A bad value throws NumberFormatException unwrapped.
			sTmp = m_pConfig.getProperty("lts.port", "9100").trim().toLowerCase();
			m_LBSPort = Integer.parseInt(sTmp);
			m_MASNo = m_pConfig.getProperty("mts.name", "").trim();
			
			
			// Format 'domain/value' pairs: 'a.com/X' gives A.COM→X. The value is stored as text
			// without checks. The default is empty, which gives an empty table.
			m_sBillDomains = m_pConfig.getProperty("billmail.domain", "");
	        m_hBillDomain = new Hashtable();
	        if (m_sBillDomains.length() != 0) {
	            StringTokenizer st = null;
				String sDomain = null;
				String sValue = null;
	
	            try {
	                st = new StringTokenizer(m_sBillDomains, ",");
	                while (st.hasMoreTokens()) {
	                    String sItem = st.nextToken();
	                    int iPos = sItem.indexOf('/');
	                    if (iPos <= 0) {
	                        throw new Exception();
	                    }
	                    
	                    sDomain = sItem.substring(0, iPos).trim().toUpperCase();
	                    sValue = sItem.substring(iPos + 1).trim();
	                    m_hBillDomain.put(sDomain, sValue);
	                }
	            } catch (Exception e) {
	                throw new Exception("billmail.domain invalid");
	            }
	        }
	        
	        // Split at the first colon: 'Key: Val' gives key 'Key' and value 'Val', both trimmed.
	        // A value with no colon leaves both fields null.
	        m_sBillYahoo = m_pConfig.getProperty("billmail.domain.yahoo", "");
	        if (m_sBillYahoo.length() != 0 && m_sBillYahoo.indexOf(":")!=-1) {
	        	m_sBillYahooMimeKey = m_sBillYahoo.substring(0, getBillYahoo().indexOf(":")).trim();
	        	m_sBillYahooMimeVal = m_sBillYahoo.substring(getBillYahoo().indexOf(":")+1).trim();
	        	logger.info("...yahoo bill key: "+m_sBillYahooMimeKey);
	        	logger.info("...yahoo bill val: "+m_sBillYahooMimeVal);
	        	
	        }
	        
	        
			// Applied after spool.mode has been parsed: make-only turns modes 1 and 2 into 2 and
			// keeps 3.
			if (m_bMakeOnly) {
				if (m_iSpoolMode != 3) {
					m_iSpoolMode = 2;
				}
			}
			
			
			sTmp = m_pConfig.getProperty("xureM.dbupload.count", "500").trim();
			try {
				m_iXureM_whenUploadCount = Integer.parseInt(sTmp);
			} catch (Exception e) {
				throw new Exception("max.schedule.send.thread invalid");
			}

			sTmp = m_pConfig.getProperty("mxrecord.try.count", "-1").trim();
			try {
				m_iMxTryCnt = Integer.parseInt(sTmp);
			} catch (Exception e) {
				throw new Exception("mxrecord.try.count");
			}
			
			// A blank value becomes null, the same as an absent key.
			m_DbServiceName = m_pConfig.getProperty("sqlldr.db.servicename");
			if (m_DbServiceName != null) {
				m_DbServiceName = m_DbServiceName.trim();
				if (m_DbServiceName.equals("")) {
					m_DbServiceName = null;
				}
			}
			
			sTmp = m_pConfig.getProperty("use.sqlloader", "off").trim().toLowerCase();
			m_bUseSqlloader = sTmp.equals("on");
			
			// Not trimmed or lower-cased. The default is group.
			m_sRecoveryMode = m_pConfig.getProperty("recovery.mode", "group");
			sTmp = m_pConfig.getProperty("stop.recover.mode", "off").trim().toLowerCase();
			m_bStopAfterRecover = sTmp.equals("on");
			
			// Parsed as a long with default 5000. A bad value throws with the key name as the
			// whole message.
			sTmp = m_pConfig.getProperty("monitor.refresh.time", "5000").trim();
			try {
				m_lMonitorRefreshTime = Long.parseLong(sTmp);
			}
			catch(Exception e) {
				throw new Exception("monitor.refresh.time");
			}
			
			sTmp = m_pConfig.getProperty("seq.contain.list", "on").trim().toLowerCase();
			m_bSegenceContainedListFile = sTmp.equals("on");
			
			sTmp = m_pConfig.getProperty("use.record.seq", "on").trim().toLowerCase();
			m_bUseRecordSeq =  sTmp.equals("on");
            
			m_sSmsServiceProvider = m_pConfig.getProperty("sms.service.provider","");
			// Parse failures here and for the divide limit below are not wrapped, so they reach
			// the caller as NumberFormatException.
			messageBatchCnt = Integer.parseInt(m_pConfig.getProperty("sms.batch.cnt","-1").trim());
			
			// SMS 문자 제한길이 분할 발송
			sTmp = m_pConfig.getProperty("divide.sms.bytes", "off").trim().toLowerCase();
			divideSmsByteYn = sTmp.equals("on");
			divideSmsLimitSize = Integer.parseInt(m_pConfig.getProperty("divide.sms.limit.size","90").trim());
			
			// Trimmed and lower-cased, empty by default.
			m_sSmsLmsSubject = m_pConfig.getProperty("sms.lms.subject", "").trim().toLowerCase();
			
			m_sFaxJdbcDriverClassName = pGlobalConfInfo.getProperty("fax.jdbc.driverClassName");
			m_sFaxJdbcUrl = pGlobalConfInfo.getProperty("fax.jdbc.url");
			m_sFaxJdbcUsername = pGlobalConfInfo.getProperty("fax.jdbc.username");
			m_sFaxJdbcPassword = pGlobalConfInfo.getProperty("fax.jdbc.password");
			
			m_sFaxFtpUse = m_pConfig.getProperty("fax.ftp.use");
			m_sFaxFilePath = m_pConfig.getProperty("fax.file.path");
			m_sFaxUserId = m_pConfig.getProperty("fax.userId");
			m_sFaxUserPw = m_pConfig.getProperty("fax.userPw");
			
			m_sFaxServiceSite = m_pConfig.getProperty("fax.service.provider","incom");
			m_sFaxServerAddress = m_pConfig.getProperty("fax.server.address","127.0.0.1");
			m_sFaxServerId = m_pConfig.getProperty("fax.server.id");
			m_sFaxServerPw = m_pConfig.getProperty("fax.server.pw");			
			m_sFaxServerRemoteDir = m_pConfig.getProperty("fax.server.remote.path");			
			
			// 존재하지 않는 도메인 목록
			m_sNotExistDomains = m_pConfig.getProperty("not.exist.domain","sayclub.com");
			// Always non-null, because getProperty has a default here. Tokens go into the
			// class-level vector untrimmed, and the vector is not cleared first.
			if (m_sNotExistDomains != null) {
				m_sNotExistDomains = m_sNotExistDomains.trim();
				StringTokenizer st = null;
				
				try {
					st = new StringTokenizer(m_sNotExistDomains, ",");
					while (st.hasMoreTokens()) {
						m_vNotExistDomains.add(st.nextToken());
					}
				} catch (Exception e) {
					throw new Exception("not.exist.domain");
				}
			}
			
			// 발송하지 않을 도메인 목록
			m_sDoesNotSendDomains = m_pConfig.getProperty("does.not.send.domain");
			// No default: the vector is left as it was when does.not.send.domain is absent.
			if (m_sDoesNotSendDomains != null) {
				m_sDoesNotSendDomains = m_sDoesNotSendDomains.trim();
				StringTokenizer st = null;
				
				try {
					st = new StringTokenizer(m_sDoesNotSendDomains, ",");
					while (st.hasMoreTokens()) {
						m_vDoesNotSendDomains.add(st.nextToken());
					}
				} catch (Exception e) {
					throw new Exception("does.not.send.domain");
				}
			}
			
			// Smtp Pool Trace 설정
			sTmp = m_pConfig.getProperty("smtp.pool.trace", "off").trim().toLowerCase();
			// init reads smtp.pool.trace, while refreshConfig sets the same flag from queue.trace.
			m_bTraceSmtpPool = sTmp.equals("on");
			
			// 지정된 CODE면 재발송하지 않고 실패 처리 함.
			m_sExceptCodeRetry = m_pConfig.getProperty("except.retry.code","250,550,421,452,552,553,610,602,800,888");
			// Dns 실패 시 최종 처리할 코드.
			m_sExceptDnsCodeRetry = m_pConfig.getProperty("except.dns.retry.code","250,602");		
			
			// Test Log 설정
			sTmp = m_pConfig.getProperty("upload.testlog", "on").trim().toLowerCase();
			m_bUploadTestLog = sTmp.equals("on");
			
			// Simulation Send Mode 설정
			sTmp = m_pConfig.getProperty("simulation.send.mode", "off").trim().toLowerCase();
			m_bSimulationSendMode = sTmp.equals("on");
			
			// 제목 저장 모드
			sTmp = m_pConfig.getProperty("subject.save.mode", "off").trim().toLowerCase();
			m_bLGcardSubjectMode = sTmp.equals("on");
			
			m_sFaxUploadFixedPath = m_pConfig.getProperty("fax.upload.fixed.path","");
			m_sFaxUploadFilePathDelimeter = m_pConfig.getProperty("fax.upload.file.path.delimeter","\\");
			
			// SMS가 생성되고 XURE로 전송 할 것인지 말것인지 결정
			sTmp = m_pConfig.getProperty("sms.xure.send", "on").trim().toLowerCase();
			m_bSmsXureSend = sTmp.equals("on");
			
			// XURE 전송 sleep 시간
			sTmp = m_pConfig.getProperty("xure.send.sleep.time", "3").trim();
			// Default 3, which overrides the field default of 1. A bad value stops init with a
			// keyed message.
			try {
				m_iXureSendSleepTime = Integer.parseInt(sTmp);
			} catch (Exception e) {
				throw new Exception("xure.send.sleep.time invalid");
			}
			
			m_sSiteName = m_pConfig.getProperty("site.name", "");
			
			// SMS 리커버리 테스트용 전송 sleep 여부
			sTmp = m_pConfig.getProperty("sms.send.sleep", "off").trim().toLowerCase();
			m_bSmsRecoverTest = sTmp.equals("on");
						
			m_hConnectionTimeoutPerDomain = new Hashtable();
			// No default here, so without the key the table is empty and
			// getConnectionTimeoutPerDomain returns 60 for every domain. Example: 'a.com/30' gives
			// A.COM→30.
			m_sConnectionTimeoutPerDomain = m_pConfig.getProperty ("connection.timeout.per.domain");
			if (m_sConnectionTimeoutPerDomain != null) {
				m_sConnectionTimeoutPerDomain = m_sConnectionTimeoutPerDomain.trim();
				StringTokenizer st = null;
				String sDomain = null;
				String sTimeout = null;
				try {
					st = new StringTokenizer(m_sConnectionTimeoutPerDomain, ",");
					while (st.hasMoreTokens()) {
						String sItem = st.nextToken();
						int iPos = sItem.indexOf('/');
						if (iPos <= 0) {
							throw new Exception();
						}
						
						sDomain = sItem.substring(0, iPos).trim().toUpperCase();
						sTimeout = sItem.substring(iPos + 1).trim();
						
						int timeout = Integer.parseInt(sTimeout);
						if (timeout <= 0) { throw new Exception(); }
						
						m_hConnectionTimeoutPerDomain.put(sDomain, new Integer(timeout));
					}
					// Logs every parsed entry. Hashtable key order is not the configured order.
					Enumeration enum1 = m_hConnectionTimeoutPerDomain.keys();
						logger.info("connection.timeout.per.domain");
					while(enum1.hasMoreElements()){
						String temp = (String)enum1.nextElement();
						logger.info("...Domain: "+temp);
						logger.info("...timeout: "+m_hConnectionTimeoutPerDomain.get(temp));
					}
				} catch (Exception e) {
					throw new Exception("connection.timeout.per.domain invalid");
				}
			}
			
			m_hConnectionReadTimeoutPerDomain = new Hashtable();
			// Unlike the connect table, this key has a default, so one entry with value 20 exists
			// when the key is absent.
			m_sConnectionReadTimeoutPerDomain = m_pConfig.getProperty ("connection.read.timeout.per.domain", "yahoo.co.kr/20");
			if (m_sConnectionReadTimeoutPerDomain != null) {
				m_sConnectionReadTimeoutPerDomain = m_sConnectionReadTimeoutPerDomain.trim();
				StringTokenizer st = null;
				String sDomain = null;
				String sTimeout = null;
				try {
					st = new StringTokenizer(m_sConnectionReadTimeoutPerDomain, ",");
					while (st.hasMoreTokens()) {
						String sItem = st.nextToken();
						int iPos = sItem.indexOf('/');
						if (iPos <= 0) {
							throw new Exception();
						}
						
						sDomain = sItem.substring(0, iPos).trim().toUpperCase();
						sTimeout = sItem.substring(iPos + 1).trim();
						int timeout = Integer.parseInt(sTimeout);
						if (timeout <= 0) { throw new Exception(); }
						m_hConnectionReadTimeoutPerDomain.put(sDomain, new Integer(timeout));
					}
					Enumeration enum1 = m_hConnectionReadTimeoutPerDomain.keys();
					logger.info("connection.read.timeout.per.domain");
					while(enum1.hasMoreElements()){
						String temp = (String)enum1.nextElement();
						logger.info("...Domain: "+temp);
						logger.info("...timeout: "+m_hConnectionReadTimeoutPerDomain.get(temp));
					}
				} catch (Exception e) {
					throw new Exception("connection.read.timeout.per.domain invalid");
				}
			}
						
			//Database Dual 체크
			if(m_bDbDual) {
				// Runs only when m_bDbDual is true. Each value must be present, and driver, URL
				// and user must also be non-blank after trimming.
				m_sJdbcDriver2 = pGlobalConfInfo.getProperty("jdbc.driver2");
				if (m_sJdbcDriver2 == null) { 
					throw new Exception("jdbc.driver2 not specified");
				} else {
					m_sJdbcDriver2 = m_sJdbcDriver2.trim();
					if (m_sJdbcDriver2.equals("")) { 
						throw new Exception("jdbc.driver2 invalid"); 
					}
				}
				
				m_sJdbcUrl2 = pGlobalConfInfo.getProperty("jdbc.url2");
				if (m_sJdbcUrl2 == null) { 
					throw new Exception("jdbc.url2 not specified");
				} else {
					m_sJdbcUrl2 = m_sJdbcUrl2.trim();
					if (m_sJdbcUrl2.equals("")) { 
						throw new Exception("jdbc.url2 invalid"); 
					}
				}
				
				m_sJdbcUser2 = pGlobalConfInfo.getProperty("jdbc.user2");
				if (m_sJdbcUser2 == null) { 
					throw new Exception("jdbc.user2 not specified");
				} else {
					m_sJdbcUser2 = m_sJdbcUser2.trim();
					if (m_sJdbcUser2.equals("")) {
						throw new Exception("jdbc.user2 invalid"); 
					}
				}
				
				m_sJdbcPassword2 = pGlobalConfInfo.getProperty("jdbc.password2");
				if (m_sJdbcPassword2 == null) { 
					throw new Exception("jdbc.password2 not specified");
				} else {
					m_sJdbcPassword2 = m_sJdbcPassword2.trim();
				}
				
				m_sJdbcCodec2 = pGlobalConfInfo.getProperty("jdbc.codec2");
				if (m_sJdbcCodec2 == null) { 
					throw new Exception("jdbc.codec2 not specified");
				} else {
					m_sJdbcCodec2 = m_sJdbcCodec2.trim();
				}
			}
			
			m_bUmsLogRealtimeUpload = false;
			// Turning realtime upload on makes the connection settings in global.conf and the
			// query in the main config mandatory. They are checked only for presence, not trimmed
			// or checked for blanks.
			sTmp = m_pConfig.getProperty("ums.log.realtime.upload", "off").trim().toLowerCase();
			m_bUmsLogRealtimeUpload = sTmp.equals("on");			
			if(m_bUmsLogRealtimeUpload) {
				m_sUmsJdbcDriver = pGlobalConfInfo.getProperty("ums.jdbc.driver");
				if (m_sUmsJdbcDriver == null) { 
					throw new Exception("ums.jdbc.driver not specified");
				}

				m_sUmsJdbcUrl = pGlobalConfInfo.getProperty("ums.jdbc.url");
				if (m_sUmsJdbcUrl == null) { 
					throw new Exception("ums.jdbc.url not specified");
				} 

				m_sUmsJdbcUser = pGlobalConfInfo.getProperty("ums.jdbc.user");
				if (m_sUmsJdbcUser == null) { 
					throw new Exception("ums.jdbc.user not specified");
				} 

				m_sUmsJdbcPassword = pGlobalConfInfo.getProperty("ums.jdbc.password");
				if (m_sUmsJdbcPassword == null) { 
					throw new Exception("ums.jdbc.password2 not specified");
				}

				m_sUmsJdbcCodec = pGlobalConfInfo.getProperty("ums.jdbc.codec");
				if (m_sUmsJdbcCodec == null) { 
					throw new Exception("ums.jdbc.codec2 not specified");
				}

				// 실시간 업로드 쿼리를 설정에서 읽는다.
				m_sUmsRealtimeUpdateQuery = m_pConfig.getProperty("ums.realtime.upload.query");
				if (m_sUmsRealtimeUpdateQuery == null) { 
					throw new Exception("ums.realtime.upload.query not specified");
				}
			}
			
			sTmp = m_pConfig.getProperty("template.auto.clear.mode", "on").trim().toLowerCase();
			m_bTemplateAutoClearMode = sTmp.equals("on");
			// Pscript Trace
			sTmp = m_pConfig.getProperty("pscript.trace", "off").trim().toLowerCase();
			// This flag and the next four accept either on or true.
			m_bPscriptTrace = sTmp.equals("on") || sTmp.equals("true");	
			sTmp = m_pConfig.getProperty("mms.trace", "off").trim().toLowerCase();
			m_bMmsTrace = sTmp.equals("on") || sTmp.equals("true");
			
			sTmp = m_pConfig.getProperty("use.sending.control.function", "off").trim().toLowerCase();
			m_bUseAutomaticSendingControle = sTmp.equals("on") || sTmp.equals("true");			
			
			// 설정 갱신 시 세션/발송 개수 반영 여부
			sTmp = m_pConfig.getProperty("use.realtime.adopt.session.and.send.count", "off").trim().toLowerCase();
			m_bAoptRealtimeSessionAndSendCount = sTmp.equals("on") || sTmp.equals("true");
				
			sTmp = m_pConfig.getProperty("use.encryption.make.list", "off").trim().toLowerCase();
			m_bListEncrypted = sTmp.equals("on") || sTmp.equals("true");	
			
			m_sEncryptedAlgorithm = m_pConfig.getProperty("encrypted.algorithm", "aria").trim().toLowerCase();
			
			m_sSmsGWId = m_pConfig.getProperty("sms.gw.id", "").trim();

			m_sEncryptedMailProvider = m_pConfig.getProperty("encrypted.mail.provider", "initech").trim();
			
			// 리스트 검증
			sTmp = m_pConfig.getProperty("list.verify", "off").trim().toLowerCase();
			m_bVerifyList = sTmp.equals("on");
			
			// DnsCache 사용여부 및 TTL, 도메인 설정
			sTmp = m_pConfig.getProperty("use.dns.cache", "off").trim().toLowerCase();
			m_bUseDNSCache = sTmp.equals("on");
			// A bad TTL throws NumberFormatException unwrapped.
			sTmp = m_pConfig.getProperty("dns.cache.ttl", "3600").trim();
			m_iDNSCacheTtl = Integer.parseInt(sTmp);
			// Comma-split and trimmed, so 'a.com, b.com' gives two entries. A blank value leaves
			// the array null in init.
			sTmp = m_pConfig.getProperty("dns.cache.domains", "").trim();
			int idx = 0;
			if (!sTmp.equals("")) {
				StringTokenizer st = new StringTokenizer(sTmp, ",");
				m_sDNSCacheDomains = new String[st.countTokens()];
				while (st.hasMoreTokens()) {
					m_sDNSCacheDomains[idx] = st.nextToken().trim();
					idx++;
				}
			}
            // Dns Java 사용 여부
			sTmp = m_pConfig.getProperty("use.dnsjava", "on").trim().toLowerCase();
			// Both lookup switches default to on, so they are off only when set to something other
			// than on.
			m_bUseDnsJava = sTmp.equals("on");
			sTmp = m_pConfig.getProperty("use.dnsjavanonmx", "on").trim().toLowerCase();
			m_bUseDnsJavaNonMx = sTmp.equals("on");			
			
			// These cache sizes and the queue size below are parsed without keyed errors.
			sTmp = m_pConfig.getProperty("max.cache.live.second", "3600").trim();
			m_iMaxCache = Integer.parseInt(sTmp);
			
			sTmp = m_pConfig.getProperty("max.cache.entry.cnt", "100000").trim();
			m_iMaxEntries = Integer.parseInt(sTmp);

			sTmp = m_pConfig.getProperty("use.nvsendresultdetail", "off").trim().toLowerCase();
			m_bUse50StyleNVSendResultDetail = sTmp.equals("on");
					
			sTmp = m_pConfig.getProperty("max.schedule.queue.size", "30000").trim();
			m_iMaxQueueSize = Integer.parseInt(sTmp);
			
			sTmp = m_pConfig.getProperty("use.suspendb4send", "off").trim();
			// Not lower-cased, so only a lower-case on enables it. The recovery-send switch below
			// follows the same rule.
			m_bUseSuspendB4Send = sTmp.equals("on");
			
			sTmp = m_pConfig.getProperty("use.suspendb4recoverysend", "off").trim();
			m_bUseSuspendB4RecoverySend = sTmp.equals("on");
			
			// 다중 IP 바인딩은 EM/EC 별 Bind IP와 함께 사용할 수 없다.
			sTmp = m_pConfig.getProperty("enable.multi.ip.binding", "off").trim();
			m_bEnableMultiIpBinding = sTmp.equals("on");
			// Multi-IP binding and the EM or EC bind addresses cannot be used together: any
			// non-null EM or EC value with binding on stops init.
			if(m_bEnableMultiIpBinding && (m_sEmConnectBindAddress != null || m_sEcConnectBindAddress != null)){
				throw new Exception("enable.multi.ip.binding can;t be used simultaneously");
			}
		
			// 운영 모드 및 개발자 메일 설정
			m_sOperationMode = m_pConfig.getProperty("operation.mode", MtsUtil.OP_MODE).toUpperCase().trim();
			// Example: two tokens, the first ending in @d1 and the second in @d2, give domains d1
			// and d2 at indexes 0 and 1. Emails are stored untrimmed; domains are trimmed.
			sTmp = m_pConfig.getProperty("developer.email", "");
			if(!sTmp.equals("")){
				StringTokenizer st = new StringTokenizer(sTmp,",");
				int count = st.countTokens();
				m_asDevelperEmail = new String[st.countTokens()];
				m_asDevelperDomain = new String[st.countTokens()];
				for (int i = 0; i < count ; i++) {
					m_asDevelperEmail[i] = st.nextToken();
					
					int iTmpIndex = -1;
					// A token without '@' leaves its domain slot null, and getDeveloperDoaminName
					// can then return that null.
					if((iTmpIndex = m_asDevelperEmail[i].indexOf('@')) != -1){
						m_asDevelperDomain[i] = m_asDevelperEmail[i].substring(iTmpIndex+1).trim();
					}
				}
			}

			// 리스트 작성 시 Classify 알고리즘 사용 여부
			sTmp = m_pConfig.getProperty("use.classify.algorithm.when.write.list", "off").trim();
			m_bClassifyAlgorithmUseWhenWriteList = sTmp.equals("on");

			// WISEU50 Preview 사용 여부
			sTmp = m_pConfig.getProperty("use.wiseu50.preview", "on").trim();
			m_bUseWiseU50Preview = sTmp.equals("on");
			
			ASE_SCRIPT_START_BRACKET = m_pConfig.getProperty("ase.scrpt.start.bracket", "<%").toUpperCase().trim();
			ASE_SCRIPT_END_BRACKET = m_pConfig.getProperty("ase.scrpt.end.bracket", "%>").toUpperCase().trim();			

			sTmp = m_pConfig.getProperty("use.replace.when.compile.template", "off").trim();
			m_bReplaceStringWhenGroovyTemplate = sTmp.equals("on");
			sTmp = m_pConfig.getProperty("from.replace.string.when.groovy");
			if(sTmp != null){
				m_asUsingReplaceStringWhenGroovyTemplate = sTmp.split(",");
			}
			sTmp = m_pConfig.getProperty("to.replace.string.when.groovy");
			if(sTmp != null){
				m_asWillbeUsedReplaceStringWhenGroovyTemplate = sTmp.split(",");
			}
			
			m_sSqlLdrPath = m_pConfig.getProperty("sqlldr.path","").trim();
			
			// 특정 도메인 특정 IP로 고정 발송시키기
			m_hFixedSendDomain = new Hashtable();
			// Format 'domain/ip': the domain part is upper-cased and the IP part trimmed, with no
			// format check on the IP. Example: 'a.com/x' stores A.COM→x.
			m_sFixeSendIpOfDomain = m_pConfig.getProperty("fixed.ip.of.domain");
			
			if (m_sFixeSendIpOfDomain != null) {
				m_sFixeSendIpOfDomain = m_sFixeSendIpOfDomain.trim();
				StringTokenizer st = null;
				String sDomain = null;
				String sFixedIpOfDomain = null;
				
				try {
					st = new StringTokenizer(m_sFixeSendIpOfDomain, ",");
					while (st.hasMoreTokens()) {
						String sItem = st.nextToken();
						int iPos = sItem.indexOf('/');
						if (iPos <= 0) { throw new Exception(); }
						
						sDomain = sItem.substring(0, iPos).trim().toUpperCase();
						sFixedIpOfDomain = sItem.substring(iPos + 1).trim();
						
						m_hFixedSendDomain.put(sDomain, sFixedIpOfDomain);
					}
				} catch (Exception e) {
					throw new Exception("fixed.ip.of.domain invalid");
				}
			}
			
			m_sUploaderBindAddress = m_pConfig.getProperty("uploader.bind.address");

			// A bad uploader port reports 'port invalid', the same message as the main port.
			sTmp = m_pConfig.getProperty("uploader.port", "8300").trim();
			try {
				m_iUploaderPort = Integer.parseInt(sTmp);
			} catch (Exception e) {
			throw new Exception("port invalid");
			}
			
			// These switches compare trimmed text with on, without lower-casing.
			m_bUseSequentialUpload = m_pConfig.getProperty("use.sequential.upload", "off").trim().equals("on");
			m_bUseUploaderStandAloneMode = m_pConfig.getProperty("use.uploader.standalone.mode", "off").trim().equals("on");
			m_bLogging250Result = m_pConfig.getProperty("logging.250.result", "off").trim().equals("on");
			m_bUseSpamLog = m_pConfig.getProperty("use.spam.log", "off").trim().equals("on");
			
			m_sSpamProhibitWords = m_pConfig.getProperty("spam.prohibit.words");
			m_alSpamProhibitWords = new ArrayList();
			if (m_sSpamProhibitWords != null) {
				m_sSpamProhibitWords = m_sSpamProhibitWords.trim();
				StringTokenizer st = null;
				String prohibitWord = null;
				
				try {
					st = new StringTokenizer(m_sSpamProhibitWords, ",");
					while (st.hasMoreTokens()) {
						prohibitWord = st.nextToken();
						m_alSpamProhibitWords.add(prohibitWord);
					}
				} catch (Exception e) {
					throw new Exception("spam.prohibit.words invalid");
				}
			}
			
			m_bUseFileChannel = m_pConfig.getProperty("use.filechannel", "on").trim().equals("on");		
			
			m_sValidateEmailCondition = m_pConfig.getProperty("use.validate.email.condition", "").trim();
			
			m_bUseVerifyMailBeforeScheduleMailSend = m_pConfig.getProperty("use.verify.b4.schedule.send", "off").trim().equals("on");
			
			// 통계 메일 발송
			m_bUseStatisticsMail = m_pConfig.getProperty("use.statistics.mail", "off").trim().equals("on");
			m_sStatisticsMailSendTime = m_pConfig.getProperty("statistics.mail.send.time","010000");
			m_sStatisticsMailReceiverAddr = m_pConfig.getProperty("statistics.mail.receiver.addr","helpdesk@vendor.example");
			
			m_sStatisticsSiteName = m_pConfig.getProperty("statistics.site.name","");
			
			m_bUseRealtimeAcceptSeqUpload = m_pConfig.getProperty("use.realtimeaccept.seq.upload", "on").trim().equals("on");
			
			// Case-insensitive but untrimmed, so ' on' counts as off.
			m_bUseSendResultFailCnt = m_pConfig.getProperty("use.sendresult.failcnt", "off").equalsIgnoreCase("on");
			
			// Untrimmed; on or true enables it.
			sTmp = m_pConfig.getProperty("use.request.dept.id", "");
			m_bUseReqDeptId = sTmp.equals("on") || sTmp.equals("true");
			
			// The default false counts as off. Only on enables this switch and the DKIM, gateway,
			// HTTP SMS and resend switches below.
			sTmp = m_pConfig.getProperty("use.888log", "false").trim();
			m_bUse888log = sTmp.equals("on");

			sTmp = m_pConfig.getProperty("dkim.use", "false").trim();
			m_bDkimUse = sTmp.equals("on");
			// With DKIM on, the domain name, selector, domain list and key file path must all be
			// non-blank. The domain list is split on commas without trimming.
			if(m_bDkimUse){
				// Dkim 설정값 로드 및 체크
				sTmp = m_pConfig.getProperty("dkim.domain.name","").trim();
				if (sTmp.equals("")) { throw new Exception("dkim.domain.name invalid"); }
				else{ m_sDkimDomainName = sTmp; }

				sTmp = m_pConfig.getProperty("dkim.selector","").trim();
				if (sTmp.equals("")) { throw new Exception("dkim.selector invalid"); }
				else{ m_sDkimSelector = sTmp; }

				sTmp = m_pConfig.getProperty("dkim.use.domain","").trim();
				if (sTmp.equals("")) { throw new Exception("dkim.use.domain invalid"); }
				else{ m_sDkimUseDomain = new String[ sTmp.split(",").length ]; m_sDkimUseDomain = sTmp.split(",");}

				sTmp = m_pConfig.getProperty("dkim.key.filepath","").trim();
				if (sTmp.equals("")) { throw new Exception("dkim.key.filepath invalid"); }
				else{ m_sDkimKeyFilePath = sTmp; }
			}
			
			// Gateway 관련 기능
			sTmp = m_pConfig.getProperty("use.gateway", "false").trim();
			useGateway = sTmp.equals("on");
			// Both timeouts default to 60. A non-numeric value stops init with a timeout message.
			if(useGateway){
				try {
					gatewayConnTimeout = Integer.parseInt(m_pConfig.getProperty("gateway.conntimeout","60").trim());
				} catch (Exception e) {
					throw new Exception("connect time out value is invalid");
				}
				try {
					gatewayReadTimeout = Integer.parseInt(m_pConfig.getProperty("gateway.readtimeout","60").trim());
				} catch (Exception e) {
					throw new Exception("read time out value is invalid");
				}
				
				try {
					// Format 'ip:port,ip:port'. Example: 'g.lan:7000' adds the map {ip=g.lan,
					// port=7000}. Entries without a colon are skipped silently, and the port is
					// kept as text.
					String gatewaySubInfo = m_pConfig.getProperty("gateway.info","").trim();						
					if(StringUtil.isNotBlank(gatewaySubInfo)){
						gatewayInfoList = new ArrayList<HashMap<String, String>>();
						String[] gatewaySubInfoArr = gatewaySubInfo.split(",");
						
						for (String gatewayInfo : gatewaySubInfoArr) {
							if(gatewayInfo.indexOf(':') != -1){
								String[] ipPortStr = gatewayInfo.split(":");
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("ip",ipPortStr[0]);
								map.put("port",ipPortStr[1]);
								gatewayInfoList.add(map);
							}
						}
					}
				} catch (Exception e) {
					throw new Exception("read gateway.sub.info value is invalid");
				}
				
			}
			
			
			sTmp = m_pConfig.getProperty("use.sms.http", "false").trim();
			useSmshttp = sTmp.equals("on");
			
			// A missing URL, user name or password makes getProperty return null, so trim throws
			// and the handler turns that into a keyed message. The retry count is parsed
			// unwrapped, with default 0.
			if(useSmshttp){
				httpRetryCnt = Integer.parseInt(m_pConfig.getProperty("sms.http.retryCnt","0").trim());
				try {
					httpUrl = m_pConfig.getProperty("sms.http.url").trim();
				} catch (Exception e) {
					throw new Exception("sms http url invalid");
				}
				try {
					httpUsername = m_pConfig.getProperty("sms.http.username").trim();
				} catch (Exception e) {
					throw new Exception("sms http username invalid");
				}
				try {
					httpUserPassword = m_pConfig.getProperty("sms.http.password").trim();
				} catch (Exception e) {
					throw new Exception("sms http password invalid");
				}
			}
			// LST to RESEND
			sTmp = m_pConfig.getProperty("lst.resend.use", "false").trim();
			lstResendUse = sTmp.equals("on");
			
			// Push
			sTmp = m_pConfig.getProperty("push.use", "off").trim();
			usePush = sTmp.equals("on");
			// Thread count defaults to 200, interface type to DB, DB sequence to 1, buffer to 1000
			// and batch to -1. The numeric parses are unwrapped.
			if(usePush){
				maxPushThread = Integer.parseInt(m_pConfig.getProperty("push.thread","200").trim());
				
				pushProvider = m_pConfig.getProperty("push.provider","").trim();

				pushInterfaceType = m_pConfig.getProperty("push.interface.type","DB").trim();

				pushInterfaceObject = m_pConfig.getProperty("push.interface.object","").trim();
				pushInterfaceRestfulUrl = m_pConfig.getProperty("push.interface.restful.url","").trim();
				
				pushDbSeq = Integer.parseInt(m_pConfig.getProperty("push.dbseq","1").trim());
				pushMakeBufferCnt = Integer.parseInt(m_pConfig.getProperty("push.make.buffer","1000").trim());
				pushBatchCnt = Integer.parseInt(m_pConfig.getProperty("push.batch.cnt","-1").trim());
				
			}
			
			// Talk
			sTmp = m_pConfig.getProperty("talk.use", "off").trim();
			useTalk = sTmp.equals("on");
			if(useTalk){
				talkServiceProvider = m_pConfig.getProperty("talk.service.provider","").trim();
				talkBatchCnt = Integer.parseInt(m_pConfig.getProperty("talk.batch.cnt","-1").trim());
			}
			
			useGlobalSms = m_pConfig.getProperty("use.global.sms", "off").trim().equals("on");
			
		} 
		catch (Exception e) {
			throw e;
		}
	}

	public void makeInfoList(String property, String[] _sIps,int[] _sPorts) {
	}
	
	/**
	 * Logs the loaded settings at info level. The JDBC password is never logged here, and the
	 * encryption key is shown as asterisks. Call it only after init when spam logging or DKIM is
	 * on, because those branches read the word list and the parsed config.
	 */
	public static void printConfig() {
		
		logger.info("  server.root              : " + m_sServerRoot);
		logger.info("  dns.server               : " + m_sDnsServer);
		logger.info("  smtp.mailfrom            : " + m_sSmtpMailfrom);
		logger.info("  smtp.helo                : " + m_sSmtpHelo);
		logger.info("  db.server                : " + m_sDbServer);
		logger.info("  jdbc.driver              : " + m_sJdbcDriver);
		logger.info("  jdbc.url                 : " + m_sJdbcUrl);
		logger.info("  jdbc.user                : " + m_sJdbcUser);
		logger.info("  jdbc.codec               : " + m_sJdbcCodec);
		logger.info("  spool                    : " + getSpool());
		logger.info("  log                      : " + getLog());
		logger.info("  spool.mode               : " + m_iSpoolMode);
		logger.info("  trace                    : " + (m_bTrace ? "on" : "off"));
		logger.info("  cipher                   : " + (m_bCipher ? "on" : "off"));
		logger.info("  port                     : " + m_iPort);
		logger.info("  Resend.Listen.port       : " + m_iResendPort);
		logger.info("  dns.retry                : " + m_iDnsRetry);
		logger.info("  use.dns.cache          : " + (m_bUseDNSCache ? "on" : "off"));
		logger.info("  dns.cache.domains             : " + m_sDNSCacheDomains);
		logger.info("  dns.cache.ttl            : " + m_iDNSCacheTtl);
		
		logger.info("  smtp.conn.timeout.second : " + m_iSmtpConnTimeoutSec);
		logger.info("  smtp.read.timeout.second : " + m_iSmtpReadTimeoutSec);
		logger.info("  smtp.data.read.timeout.second : " + m_iSmtpDataReadTimeoutSec);
		logger.info("  smtp.retry.term.sec      : " + m_iSmtpRetryTermSec);
		logger.info("  max.schedule.make.thread : " + m_iMaxScheduleMakeManager);
		logger.info("  max.realtime.make.thread : " + m_iMaxRealtimeMakeManager);
		logger.info("  max.schedule.send.thread : " + m_iMaxScheduleSendSmtpAgent);
		logger.info("  max.realtime.send.thread : " + m_iMaxRealtimeSendSmtpAgent);
		logger.info("  make.buffering           : " + m_iMakeBuffering);
		logger.info("  log.upload               : " + (m_bLogUpload ? "on" : "off"));
		logger.info("  accept.log               : " + (m_bAcceptLog ? "on" : "off"));
		logger.info("  send.per.session         : " + m_iSendPerSession);
		logger.info("  send.per.session.domain  : " + (m_sSendPerSessionDomain == null ? "" : m_sSendPerSessionDomain));
		logger.info("  session.per              : " + (m_sSessionPer == null ? "" : m_sSessionPer));
		logger.info("  session.per.domain       : " + (m_sSessionPerDomain == null ? "" : m_sSessionPerDomain));
		
		logger.info("  bind.address             : " + (m_bUseBindAddress ? m_sBindAddress : ""));
		// Shows bind.address when no connect list text was set, matching the default init uses.
		logger.info("  connect.bind.address     : " + (m_sConnectBindAddress == null ? m_sBindAddress : m_sConnectBindAddress));
		logger.info("  file.encoding            : " + (m_bUseFileEncoding ? m_sFileEncoding : ""));
		logger.info("  db.encoding              : " + (m_bUseDbEncoding ? m_sDbEncoding : ""));
		logger.info("  indimail.direct.domain   : " + (m_sIndimailDirectDomain == null ? "" : m_sIndimailDirectDomain));
		logger.info("  encrypted.key            : " + (m_wiseuKey == null ? "" : "******"));
		logger.info("  make.only                : " + (m_bMakeOnly ? "on" : "off"));
		logger.info("  debug                    : " + (m_bDebug ? "on" : "off"));
		logger.info("  mail.charset             : " + m_sMailCharset);
		logger.info("  mail.encoding            : " + m_sEnCoding);		
		logger.info("  smtp.trace               : " + (m_bSmtpTrace ? "on" : "off"));
		logger.info("  dns.trace                : " + (m_bDNSTrace ? "on" : "off"));
		logger.info("  mime.save                : " + (m_bMimeSave ? "on" : "off"));	
		logger.info("  emarketing.mime.save     : " + (m_bEmarketingMimeSave ? "on" : "off"));		
		logger.info("  mime.info.upload         : " + (m_bMimeInfoUpload ? "on" : "off"));
		logger.info("  handler.thread.num       : " + m_iHandlerThreadNum);
		logger.info("  mxrecord.try.count       : " + m_iMxTryCnt);		
		logger.info("  use.sqlloder             : " + (m_bUseSqlloader ? "on":"off"));
		if(m_bUseSqlloader) logger.info("  sqlldr.db.servicename    : " + m_DbServiceName);		
		logger.info("  recovery.mode            : " + m_sRecoveryMode);		
		if(m_bUseDaekyoDirect) {
			logger.info("  daekyo.direct.domain     : " + m_sDaekyoDirectDomain);
			logger.info("  daekyo.jdbc.driver       : " + m_sDaekyoJdbcDriver);
			logger.info("  daekyo.jdbc.url          : " + m_sDaekyoJdbcUrl);
			logger.info("  daekyo.jdbc.user         : " + m_sDaekyoJdbcUser);
			logger.info("  daekyo.mailbox.root      : " + m_sDaekyoMailboxRoot);
		}
		if(m_bSmsXureSend) {
			logger.info("  xure.sms.send            : " + (m_bSmsXureSend ? "on" : "off"));
		}
		
		// Entries are printed as host/port pairs separated by spaces.
		if (m_bUseXureSmsInfo) {
			StringBuffer sb = new StringBuffer();
			sb.append("  xure.sms.info             : ");
			for(int i=0; i<m_asXureSmsIp.length; i++) {
				sb.append(m_asXureSmsIp[i]).append("/").append(m_aiXureSmsPort[i]).append(" ");
			}
			sb.append("\n");
			logger.info(sb.toString());
			sb.setLength(0);
			sb = null;
		}
		logger.info("  site.name                    : " + m_sSiteName);
		
		logger.info("  simulation.send.mode         : " + (m_bSimulationSendMode ? "on" : "off"));
		
		// Pscript Trace
		logger.info("  pscript.trace                : " + (m_bPscriptTrace ? "on" : "off"));
		logger.info("  mms.trace                    : " + (m_bMmsTrace ? "on" : "off"));
		
		logger.info("  sms.service.provider         : "+ m_sSmsServiceProvider);
		logger.info("  sms.gw.id                    : " + m_sSmsGWId);
		logger.info("  divide.sms.bytes          : "
				+ divideSmsByteYn + " size: " + divideSmsLimitSize);
		logger.info("  sms.lms.subject              : "+ m_sSmsLmsSubject);

		logger.info("  use.record.seq               : " + m_bUseRecordSeq);
		logger.info("  use.dnsjava                  : " + (m_bUseDnsJava ? "on" : "off"));
		logger.info("  use.dnsjavanonmx             : " + (m_bUseDnsJavaNonMx ? "on" : "off"));
		logger.info("  use.suspendbeforesend        : " + (m_bUseSuspendB4Send ? "on" : "off"));
		logger.info("  use.suspendbeforerecoverysend: " + (m_bUseSuspendB4RecoverySend ? "on" : "off"));
		
		logger.info("  use.wiseu50.preview          : " + (m_bUseWiseU50Preview ? "on" : "off"));

		logger.info("  ase.scrpt.start.bracket      : " + ASE_SCRIPT_START_BRACKET);
		logger.info("  ase.scrpt.end.bracket        : " + ASE_SCRIPT_END_BRACKET);
		logger.info("  list.verify                  : " + m_bVerifyList);
		logger.info("  use.uploader.standalone.mode : " + (m_bUseUploaderStandAloneMode ? "on" : "off"));
		if(m_bUseSpamLog) {
			StringBuffer sb = new StringBuffer("  spam.prohibit.words:   ");
			for(int i = 0; i < m_alSpamProhibitWords.size(); i++) {
				sb.append(m_alSpamProhibitWords.get(i)).append(",");
			}
			logger.info(sb.toString());
		}
		// Dkim 설정값
		logger.info("  dkim.use                     : " + (m_bDkimUse ? "on" : "off"));
		if(m_bDkimUse){
			logger.info("  dkim.domain.name             : " + m_sDkimDomainName);
			logger.info("  dkim.selector                : " + m_sDkimSelector);
			// Logs the raw dkim.use.domain text rather than the split array.
			logger.info("  dkim.use.domain              : " + m_pConfig.getProperty("dkim.use.domain", ""));
			logger.info("  dkim.key.filepath            : " + m_sDkimKeyFilePath);
		}

		if(useGateway) {
			logger.info("  Gateway Server IP          : " + gatewayInfoList);
			logger.info("  Gateway Server PORT          : " + gatewayInfoList);
			logger.info("  Gateway Server Connect Timeout          : " + gatewayConnTimeout);
			logger.info("  Gateway Server Read Timeout          : " + gatewayReadTimeout);
		}
		if(useSmshttp){
			logger.info(" httpUrl                    : " + httpUrl);
			logger.info(" httpUsername               : " + httpUsername);
		}
	}
	
	/**
	 * Replaces the field only. The server.root system property set by init stays as it was.
	 */
	public static void setServerRoot(String serverRoot) {
		m_sServerRoot = serverRoot;
	}
	
	public static String getServerRoot() {
		return m_sServerRoot;
	}
	
	public static String getDnsServer() {
		return m_sDnsServer;
	}
	
	public static String getSmtpMailfrom() {
		return m_sSmtpMailfrom;
	}
	
	public static String getSmtpHelo() {
		return m_sSmtpHelo;
	}
	
	public static String getJdbcDriver() {
		return m_sJdbcDriver;
	}
	
	public static String getJdbcUrl() {
		return m_sJdbcUrl;
	}
	
	public static String getJdbcUser() {
		return m_sJdbcUser;
	}
	
	public static String getJdbcPassword() {
		return m_sJdbcPassword;
	}
	
	public static String getJdbcCodec() {
		return m_sJdbcCodec;
	}
	
	public static String getSpool() {
		return m_sSpool;
	}
	
	public static void setSpool(String _spoolPath) {
		m_sSpool = _spoolPath;
	}
	
	/**
	 * Example: spool /srv/spool and sid MTS1 give /srv/spool/mts1. Uses the sid stored by init or
	 * by setSID.
	 */
	public static String getMTSSpool() {
		return m_sSpool + "/" + m_sSID.toLowerCase();
	}
	
	/**
	 * Reads '<serverId>.spool' from the main config on each call. It returns null when that key is
	 * absent and needs init to have loaded the config.
	 */
	public static String getSpool(String serverId) {
		return m_pConfig.getProperty(serverId+".spool");
	}
	
	public static String getMTSSpool(String serverId) {
		// Compares with the sid system property, read fresh and without a default. A match
		// delegates to getMTSSpool, which uses m_sSID; otherwise the path is built from the given
		// id, for example spool/mts2 for MTS2.
		if (serverId.equals(System.getProperty("sid"))) {
			return getMTSSpool();
		} else {
			return m_sSpool + "/" + serverId.toLowerCase();
		}
	}
	
	public static void setLog(String logPath) {
		m_sLog = logPath;
	}
	
	public static String getLog() {
		return m_sLog;
	}
	
	public static int getSpoolMode() {
		return m_iSpoolMode;
	}
	
	public static boolean isTrace() {
		return m_bTrace;
	}
	
	public static boolean isCipher() {
		return m_bCipher;
	}
	
	public static int getPort() {
		return m_iPort;
	}
	
	public static int getResendListenPort() {
		return m_iResendPort;
	}
	
	public static int getDnsRetryPerOneSmtpTry() {
		return m_iDnsRetry;
	}
	
	public static int getSmtpConnTimeoutSec() {
		return m_iSmtpConnTimeoutSec;
	}
	
	public static int getSmtpReadTimeoutSec() {
		return m_iSmtpReadTimeoutSec;
	}
	
	public static int getSmtpDataReadTimeoutSec() {
		return m_iSmtpDataReadTimeoutSec;
	}
	
	public static int getSmtpRetryTermSec() {
		return m_iSmtpRetryTermSec;
	}
	
	public static int getMaxScheduleMakeJobCount() {
		return m_iMaxScheduleMakeManager;
	}
	
	public static int getMaxRealtimeMakeJobCount() {
		return m_iMaxRealtimeMakeManager;
	}
	
	public static int getMaxScheduleSendSmtpAgent() {
		return m_iMaxScheduleSendSmtpAgent;
	}
	
	public static int getMaxRealtimeSendSmtpAgent() {
		return m_iMaxRealtimeSendSmtpAgent;
	}
	
	public static int getMakeBuffering() {
		return m_iMakeBuffering;
	}
	
	public static boolean isDnsTrace() {
		return m_bDNSTrace;
	}
	
	public static boolean isSmtpTrace() {
		return m_bSmtpTrace;
	}
	
	public static boolean isMmsTrace() {
		return m_bMmsTrace;
	}
	
	public static boolean isPscriptTrace() {
		return m_bPscriptTrace;
	}
	
	public static int getSendPerSession(String _sDomain) {
		// The lookup is case-insensitive because the keys were upper-cased: 'a.com' finds A.COM. A
		// domain not in the table falls back to the global send.per.session value.
		String sSend = (String)m_hSendPerSessionDomain.get(_sDomain.toUpperCase());
		
		if (sSend == null) { 
			return m_iSendPerSession;
		}
		
		// Stored values were checked as positive ints when they were parsed, so this parse
		// succeeds for table entries.
		return Integer.parseInt(sSend);
	}
	
	public static int getSessionPer() {
		if (m_sSessionPer == null) { 
			return -1; 
		}
		
		// Parsed on each call. -1 is returned only for null text, which init does not leave, since
		// session.per has a default.
		return (Integer.parseInt(m_sSessionPer));
	}

	/**
	 * Returns the Integer limit for the upper-cased domain, or -1 when the domain is not listed. A
	 * null domain throws NullPointerException.
	 */
	public static int getSessionPerDomain(String _sDomain) {
		Integer ISession = (Integer)m_hSessionPerDomain.get(_sDomain.toUpperCase());
		
		if (ISession == null) {
			return -1;
		}

		return ISession.intValue();
	}
	
	/**
	 * True exactly when getSessionPerDomain would return a value other than -1.
	 */
	public static boolean isSessionLimitedDomain(String _sDomain) {
		if (m_hSessionPerDomain.get(_sDomain.toUpperCase()) == null) {
			return false;
		}
		
		return true;
	}

	public static String[] getSessionLimitedDomains() {
		return m_saSessionLimitedDomains;
	}

	// 특정 도메인에 메일 전송시 지연시간(ms)
	public static int getSendDelayMillisDomain(String _sDomain) {
		// Domains not in the table get 0, meaning no delay.
		if (m_hSendDelayMillisDomain.get(_sDomain.toUpperCase()) == null) {
			return 0;
		}
		
		Integer IDelay = (Integer)m_hSendDelayMillisDomain.get(_sDomain.toUpperCase());
		
		if (IDelay == null) {
			return 0;
		}

		return IDelay.intValue();
	}
	
	public static int getSendPerSession() {
		return m_iSendPerSession;
	}
	
	public static int getHandlerThreadNum() {
		return m_iHandlerThreadNum;
	}
	
	public static boolean isLogUpload() {
		return m_bLogUpload;
	}
	
	public static boolean isAcceptLog() {
		return m_bAcceptLog;
	}
	
	public static boolean useBindAddress() {
		return m_bUseBindAddress;
	}
	
	public static String getBindAddress() {
		return m_sBindAddress;
	}
	
	/**
	 * Returns only the first connect bind address.
	 */
	public static String getConnectBindAddress() {
		return getSmtpBindAddress();
	}
	
	/**
	 * Requires the connect bind list to exist. The list is null when neither connect.bind.address
	 * nor bind.address is set, and this then throws NullPointerException.
	 */
	public static String getSmtpBindAddress() {
		return m_saConnectBindAddress[0];
	}
	
	public static String[] getConnectBindAddresses() {
		if (m_saConnectBindAddress == null) {
			return null;
		}
		
		return m_saConnectBindAddress;
	}
	
	/**
	 * index 번째 connect bind address를 반환한다.
	 * @param index
	 * @return
	 */
	public static String getConnectBindAddress(int index) {
		// Null when no list exists. An index outside the list throws
		// ArrayIndexOutOfBoundsException.
		if (m_saConnectBindAddress == null) { 
			return null; 
		}
		return m_saConnectBindAddress[index];
	}
	
	public static boolean useFileEncoding() {
		return m_bUseFileEncoding;
	}
	
	public static String getFileEncoding() {
		return m_sFileEncoding;
	}
	
	public static String getDbEncoding() {
		return m_sDbEncoding;
	}
	
	public static boolean useDbEncoding() {
		return m_bUseDbEncoding;
	}
	
	public static boolean useIndimailDirectDomain() {
		return m_bUseIndimailDirectDomain;
	}
	
	public static String getIndimailDirectDomain() {
		return m_sIndimailDirectDomain;
	}
	
	// SMS Multi IP
	public static boolean useXureSmsInfo() {
		return m_bUseXureSmsInfo;
	}
	
	// SMS Multi IP
	public static int getXureSmsInfoSize() {
		// Valid only after the SMS host list has been configured; the array stays null otherwise.
		return m_asXureSmsIp.length;
	}

	public static String getXureSmsIp(int iIndex) {
		// A one-entry list answers every index with entry 0, so a caller rotating an index always
		// reaches the same host; one host and index 3 give that host. With more entries, the index
		// must be in range.
		if(m_asXureSmsIp.length == 1) {
			return m_asXureSmsIp[0];
		} else {
			return m_asXureSmsIp[iIndex];
		}
	}

	/**
	 * Same rule as the host lookup, applied to the port array.
	 */
	public static int getXureSmsPort(int iIndex) {
		if(m_aiXureSmsPort.length == 1) {
			return m_aiXureSmsPort[0];
		} else {
			return m_aiXureSmsPort[iIndex];
		}
	}
	
	public static String getWiseuKey() {
		return m_wiseuKey;
	}
	
	public static boolean isMakeOnly() {
		return m_bMakeOnly;
	}
	
	public static boolean isDebug() {
		return m_bDebug;
	}
	
	public static String getMailCharset() {
		return m_sMailCharset;
	}

	public static String getEnCoding(){
		return m_sEnCoding;
	}
	
	public static boolean useSendBufferSizeKb() {
		return m_bUseSendBufferSizeKb;
	}
	
	public static int getSendBufferSizeKb() {
		return m_iSendBufferSizeKb;
	}
	
	public static boolean useDaekyoDirect() {
		return m_bUseDaekyoDirect;
	}
	
	public static String getDaekyoDirectDomain() {
		return m_sDaekyoDirectDomain;
	}
	
	public static String getDaekoJdbcDriver() {
		return m_sDaekyoJdbcDriver;
	}
	
	public static String getDaekyoJdbcUrl() {
		return m_sDaekyoJdbcUrl;
	}
	
	public static String getDaekyoJdbcUser() {
		return m_sDaekyoJdbcUser;
	}
	
	public static String getDaekyoJdbcPassword() {
		return m_sDaekyoJdbcPassword;
	}
	
	public static String getDaekyoMailboxRoot() {
		return m_sDaekyoMailboxRoot;
	}
	
	public static boolean isAlarm() {
		return m_bAlarm;
	}
	
	public static String getAlarmNo() {
		return m_sAlarmNo;
	}
	
	public static String getLBSIp() {
		return m_LBSIp;
	}
	
	public static int getLBSPort() {
		return m_LBSPort;
	}
	
	public static String getMASNo() {
		return m_MASNo;
	}
	
	public static boolean isMimeSave() {
		return m_bMimeSave;
	}
	
	public static boolean isEmarketingMimeSave() {
		return m_bEmarketingMimeSave;
	}
	
	public static long getLimitMimeSize() {
		return m_lLimitMimeFileSize;
	}

	/**
	 * Changes the limit after init. refreshConfig does not reset it.
	 */
	public static void setLimitMimeSize(long size)
	{
	    m_lLimitMimeFileSize = size;
	}

	public static boolean isMimeInfoUpload() {
		return m_bMimeInfoUpload;
	}
	
	public static boolean isKCBsms() {
		return m_bKCBsms;
	}
	
	/**
	 * Returns the live table, so changes a caller makes affect the shared state.
	 */
	public static Hashtable getBillDomains() {
		return m_hBillDomain;
	}

	public static String getBillYahoo() {
		return m_sBillYahoo;
	}

	public static String getBillYahooMimeKey() {
		return m_sBillYahooMimeKey;
	}

	public static String getBillYahooMimeVal() {
		return m_sBillYahooMimeVal;
	}
	
	public static String getDbServer() {
		return m_sDbServer;
	}
	public static void setDbServer(String dbServer) {
		m_sDbServer = dbServer;
	}
	
	public static int getXureMuploadCount() {
		return m_iXureM_whenUploadCount;
	}
	
	public static int getMxRecordTryCount() {
		return m_iMxTryCnt;
	}

	public static String getSqlldrHostAddress() {
		return m_DbServiceName;
	}
	
	public static boolean useSqlloader() {
		return m_bUseSqlloader;
	}
	
	public static String getRecoveryMode() {
		return m_sRecoveryMode;
	}
	
	public static boolean isStopRecoveryMode() {
		return m_bStopAfterRecover;
	}
	
	public static long getMonitorRefreshTime() {
		return m_lMonitorRefreshTime;
	}
	
	public static boolean isSeqContainedListFile() {
		return m_bSegenceContainedListFile;
	}
	
	public static boolean UseRecordSeq() {
		return m_bUseRecordSeq;
	}
	
	public static String getSmsServiceProvider() {
		return m_sSmsServiceProvider;
	}
	
	public static int getMessageBatchCnt() {
		return messageBatchCnt;
	}
	
	public static String getFaxServiceProvider() {
		return m_sFaxServiceSite;
	}
	
	/**
	 * Both domain getters return the live vectors. refreshConfig may replace a vector, so a caller
	 * holding the old one does not see later refreshes.
	 */
	public static Vector getDoesNotExistDomain() {
		return m_vNotExistDomains;
	}
	
	public static Vector getDoesNotSendDomain() {
		return m_vDoesNotSendDomains;
	}
	
	/**
	 * Upper-cases the domain and returns its configured value. It returns 60 for a domain that is
	 * not listed, and also 60 when the lookup throws, such as for a null domain.
	 */
	public static int getConnectionTimeoutPerDomain(String _domain) {
		try {
			Integer ITimeout = (Integer)m_hConnectionTimeoutPerDomain.get(_domain.toUpperCase());
			if (ITimeout == null)
				return 60;
			return ITimeout.intValue();
		}
		catch (Exception ex) {			
		}
		return 60;
	}
	
	/**
	 * A value of -1 leaves the table unchanged. The key is stored as passed, without upper-casing,
	 * so it matches later lookups only when the caller gives it in upper case.
	 */
	public static void putConnectionTimeoutPerDomain(String _domain, int _timeOut) {
		try {
			if(_timeOut != -1)
				m_hConnectionTimeoutPerDomain.put(_domain, new Integer(_timeOut));
		}
		catch (Exception e) {	
		}
	}	
	
	/**
	 * Same -1 rule and case behaviour as the connect-timeout setter.
	 */
	public static void putConnectionReadTimeoutPerDomain(String _domain, int _timeOut) {
		try {
			if(_timeOut != -1)
				m_hConnectionReadTimeoutPerDomain.put(_domain, new Integer(_timeOut));
		}
		catch (Exception e) {	
		}
	}
	
	/**
	 * Works like the connect lookup but with a default of 300, used both for unlisted domains and
	 * for lookup failures.
	 */
	public static int getConnectionReadTimeoutPerDomain(String _domain) {
		try {
			Integer ITimeout = (Integer)m_hConnectionReadTimeoutPerDomain.get(_domain.toUpperCase());
			if (ITimeout == null)
				return 300;
			return ITimeout.intValue();
		}
		catch (Exception ex) {			
		}
		return 300;
	}
	
	public static boolean isSmtpPoolTrace() { return m_bTraceSmtpPool; }
	
	public static boolean uploadTestLog() { return m_bUploadTestLog; }
	
	public static boolean isSimulationMode() { return m_bSimulationSendMode; }
	
	public static boolean isSubjectSaveMode() {return m_bLGcardSubjectMode;	}
	
	// SMTP RETRY에서 제외할 코드
	public static String getExceptCodeRetry() { return m_sExceptCodeRetry; }
	
	// Dns 실패 발생 시 재처리 하지 않고 최종 처리 할 코드.
	public static String getExceptDnsCodeRetry() { return m_sExceptDnsCodeRetry; }
	
	// FAX 발송시 Config설정값.
	public static String getFaxUploadFixedPath() { return m_sFaxUploadFixedPath; }
	public static String getFaxUploadFilepathDelimeter() { return m_sFaxUploadFilePathDelimeter; }
	
	public static SmsCodeConverter getSmsCodeConverter() {
		return sccConverter;
	}
	
	public static FaxCodeConverter getFaxCodeConverter() {
		return fccConverter;
	}
	
	public static boolean isSmsXureSend() {
		return m_bSmsXureSend; 
	}
	
	// Xure 전송 우선순위
	public static int getXureSendPriority(String _sType) {

		// Case-sensitive exact match: REAL gives 1, NREAL 2, BATCH 3 and any other text 4. A null
		// type throws NullPointerException.
		if(_sType.equals("REAL")) { return 1; }
		else if(_sType.equals("NREAL")) { return 2; }
		else if(_sType.equals("BATCH")) { return 3; }
		else { return 4; }
	}
	
	//SMS 리커버리 테스트 하기 위해서 전송 쉬어가기
	public static boolean isXureSleepSend(){
		return m_bSmsRecoverTest;
	}
	
	public static String[] getRealXureIps() {
		return m_asRealXureIp;
	}
	
	public static String[] getNRealXureIps() {
		return m_asNRealXureIp;
	}
	
	
	public static String[] getBatchXureIps() {
		return m_asCampaignOrBatchXureIp;
	}
	
	public static int[] getRealXurePorts() {
		return m_aiRealXurePort;
	}
	
	public static int[] getNRealXurePorts() {
		return m_aiNRealXurePort;
	}
	
	public static int[] getBatchXurePorts() {
		return m_aiCampaignOrBatchXurePort;
	}
	
	public static int getXureSendSleepTime() {
		return m_iXureSendSleepTime;
	}
	
	public static boolean isDbDual() { return m_bDbDual; }
	public static String getJdbcUrl2() { return m_sJdbcUrl2; }

	public static String getSiteName() { return m_sSiteName; }
	
	public static boolean isUmsLogRealtimeUpload() { return m_bUmsLogRealtimeUpload; }
	public static String getUmsJdbcDriver() { return m_sUmsJdbcDriver; }
	public static String getUmsJdbcUrl() { return m_sUmsJdbcUrl; }
	public static String getUmsJdbcUser() { return m_sUmsJdbcUser; }
	public static String getUmsJdbcPassword() { return m_sUmsJdbcPassword; }
	public static String getUmsJdbcCodec() { return m_sUmsJdbcCodec; }
	// 실시간 업로드 쿼리
	public static String getUmsRealtimeUpdateQuery() { return m_sUmsRealtimeUpdateQuery; }
	
	public static boolean isTemplateClearMode(){ return m_bTemplateAutoClearMode; }
	
	// 시스템 프로퍼티 sid
	public static String getSid(){ return System.getProperty("sid", "MTS1"); }
	
	// sid의 마지막 문자
	public static String getSidNum(){
		// Reads the system property directly, so setSID has no effect on it.
		String rtn = System.getProperty("sid", "MTS1");
		
		// Last character only: MTS1 gives 1 and MTS12 gives 2. An empty sid would throw
		// StringIndexOutOfBoundsException.
		rtn = rtn.substring(rtn.length()-1);
		return rtn;
	}
	
	public static boolean isUseAutomaticSendingControlFunction(){ return m_bUseAutomaticSendingControle; }
	
	public static boolean isListEncrypted() { return m_bListEncrypted; }
	
	// 리스트암호화 알고리즘 Config 설정
	public static String getEncryptedAlgorithm(){ return m_sEncryptedAlgorithm; }
	public static String getSmsGWId() { return m_sSmsGWId; }
	public static String getEncryptedMailProvider(){ return m_sEncryptedMailProvider; }

	// 메일의 경우 LMS 발송 시.
	public static String getSmsLmsSubject(){
		return m_sSmsLmsSubject;
	}
	
	/**
	 * Splits m_sDnsServer on '/' into a new NameServers array that replaces the single-entry
	 * default: 'a.lan/b.lan' gives two entries. m_sDnsServer must be set first, since
	 * StringTokenizer throws NullPointerException on null.
	 */
	public static void setDNSServer() {
		StringTokenizer st = new StringTokenizer(m_sDnsServer, "/");
		int DNSNum = st.countTokens();
		NameServers = new String[st.countTokens()];
		
		for (int i = 0; i < DNSNum; i++) {
			NameServers[i] = st.nextToken();
		}
	}
	/**
	 * 사용할 DNS 서버 index
	 * 
	 * @return
	 */
	public static int getUseIDnsIndex() {
		// The index is stored as read and is not checked against the NameServers length.
		return m_iDnsIndex;
	}
	
	public static String[] getDNSServer() {
		return NameServers;
	}
	
	/**
	 * Throws ArrayIndexOutOfBoundsException for an index outside the list.
	 */
	public static String getDNSServer(int iIndex) {
		return NameServers[iIndex];
	}
	
	public static int getMaxCacheLiveTime() { return m_iMaxCache; } // DNS Cache
	
	public static int getMaxCacheEntries() { return m_iMaxEntries; } // DNS Cache
	
	public static boolean getUseSuspendBeforeSend(){ return m_bUseSuspendB4Send; }

	public static boolean getUseSuspendBeforeRecoverySend(){ return m_bUseSuspendB4RecoverySend; }	
	
	// 변경된 설정을 파일에 저장하고 일부 설정을 즉시 반영한다.
	public static void refreshConfig(String _sConfig)
	{
		// Writes the new text to m_sConfPath first, then applies a subset of keys in order. Any
		// exception is logged and ends the pass: keys before the failing one keep their new
		// values, later ones keep their old values, and m_sConfig still takes the new text.
		logger.info("\r\n\r\n");
		
		logger.info("------------------------------------");
		logger.info("wiseU v5.0 MTS refresh Config "); 
		logger.info("------------------------------------");

		Properties pConfig = null;
		String sTmp = null;

		try {
			// Written before parsing, so an invalid text is saved even when applying it fails.
			FileUtil.writeStringToFile(m_sConfPath, _sConfig);
			pConfig = Util.stringToProperties(_sConfig);
			
			sTmp = pConfig.getProperty("trace", "off").trim().toLowerCase();
			m_bTrace = sTmp.equals("on");
			logger.info("+++ trace " + m_bTrace);
			
			sTmp = pConfig.getProperty("debug", "off").trim().toLowerCase();
			m_bDebug = sTmp.equals("on");
			logger.info("+++ debug " + m_bDebug);
			
			sTmp = pConfig.getProperty("smtp.trace", "off").trim().toLowerCase();
			m_bSmtpTrace = sTmp.equals("on");
			logger.info("+++ smtp.trace " + m_bSmtpTrace);

			// An absent dns.retry resets to 3 here, not the 1 that init uses. A bad value aborts
			// the rest of the refresh.
			sTmp = pConfig.getProperty("dns.retry", "3").trim();
			try {
				m_iDnsRetry = Integer.parseInt(sTmp);
			}
			catch (Exception e) {
				throw new Exception("dns.retry invalid");
			}
			logger.info("+++ dns.retry");

			sTmp = pConfig.getProperty("smtp.read.timeout.second", "60").trim();
			try {
				m_iSmtpReadTimeoutSec = Integer.parseInt(sTmp);
			}
			catch (Exception e) {
				m_iSmtpReadTimeoutSec = 10;
			}
			logger.info("+++ smtp.read.timeout.second " + m_iSmtpReadTimeoutSec);
			
			// Absent or bad values fall back to 180 here, where init uses 300.
			sTmp = pConfig.getProperty("smtp.data.read.timeout.second", "180").trim();
			try {
				m_iSmtpDataReadTimeoutSec = Integer.parseInt(sTmp);
			}
			catch (Exception e) {
				m_iSmtpDataReadTimeoutSec = 180;
			}
			logger.info("+++ smtp.data.read.timeout.second " + m_iSmtpDataReadTimeoutSec);
			
			sTmp = pConfig.getProperty("smtp.retry.term.sec", "30").trim();
			try
			{
				m_iSmtpRetryTermSec = Integer.parseInt(sTmp);
			}
			catch (Exception e) {
				throw new Exception("smtp.retry.term.sec invalid");
			}
			logger.info("+++ smtp.retry.term.sec " + m_iSmtpRetryTermSec);
			
			sTmp = pConfig.getProperty("dns.trace", "off").trim().toLowerCase();
			m_bDNSTrace = sTmp.equals("on");
			logger.info("+++ dns.trace " + m_bDNSTrace);
			
			// Here the pool-trace flag is driven by queue.trace, not by the smtp.pool.trace key
			// that init reads.
			sTmp = pConfig.getProperty("queue.trace", "off").trim().toLowerCase();
			m_bTraceSmtpPool = sTmp.equals("on");
			logger.info("+++ queue.trace " + m_bTraceSmtpPool);
			
			sTmp = pConfig.getProperty("mxrecord.try.count", "-1").trim();
			try {
				m_iMxTryCnt = Integer.parseInt(sTmp);
			} catch (Exception e) {
				throw new Exception("mxrecord.try.count");
			}
			logger.info("+++ mxrecord.try.count");
			
			sTmp = pConfig.getProperty("use.sqlloader", "off").trim().toLowerCase();
			m_bUseSqlloader = sTmp.equals("on");	
			logger.info("+++ use.sqlloader "+ m_bUseSqlloader);

			// Default 60 here against 10 in init. A bad value aborts the refresh with an unkeyed
			// NumberFormatException.
			sTmp = pConfig.getProperty("smtp.conn.timeout.second", "60").trim();
			m_iSmtpConnTimeoutSec = Integer.parseInt(sTmp);
			logger.info("+++ smtp.conn.timeout.second");

			// Applies the same two read timeouts again with the same defaults as the lines above,
			// so the result does not change.
			sTmp = pConfig.getProperty("smtp.read.timeout.second", "60").trim();
			try { m_iSmtpReadTimeoutSec = Integer.parseInt(sTmp); } catch (Exception e) { m_iSmtpReadTimeoutSec = 10; }
			logger.info("+++ smtp.read.timeout.second "+m_iSmtpReadTimeoutSec);
			
			sTmp = pConfig.getProperty("smtp.data.read.timeout.second", "180").trim();
			try { m_iSmtpDataReadTimeoutSec = Integer.parseInt(sTmp); } catch (Exception e) { m_iSmtpDataReadTimeoutSec = 180; }
			logger.info("+++ smtp.data.read.timeout.second "+m_iSmtpDataReadTimeoutSec);
			
			// The new table is filled completely before it replaces the field inside a lock on
			// Config.class. Lookups read the field without that lock and see either the whole old
			// table or the whole new one.
			synchronized (Config.class) {
				Hashtable hTimeoutPerDomain = new Hashtable();
				// Here the connect timeouts get a one-entry default with value 20, which init does
				// not have, while the read timeouts below lose the default init has. An absent key
				// therefore gives different tables after init and after a refresh.
				m_sConnectionTimeoutPerDomain = pConfig.getProperty("connection.timeout.per.domain", "yahoo.co.kr/20");
				if (m_sConnectionTimeoutPerDomain != null) {
					m_sConnectionTimeoutPerDomain = m_sConnectionTimeoutPerDomain.trim();
					StringTokenizer st = null;
					String sDomain = null;
					String sTimeout = null;
					try {
						st = new StringTokenizer(m_sConnectionTimeoutPerDomain, ",");
						while (st.hasMoreTokens()) {
							String sItem = st.nextToken();
							int iPos = sItem.indexOf('/');
	
							if (iPos <= 0) {
								throw new Exception(); 
							}
							
							sDomain = sItem.substring(0, iPos).trim().toUpperCase();
							sTimeout = sItem.substring(iPos + 1).trim();
	
							int timeout = Integer.parseInt(sTimeout);
							if (timeout <= 0) { throw new Exception(); }
	
							hTimeoutPerDomain.put(sDomain, new Integer(timeout));
						}
						Enumeration enum1 = hTimeoutPerDomain.keys();
						logger.info("+++ connection.timeout.per.domain");
						while(enum1.hasMoreElements()){
							String temp = (String)enum1.nextElement();
							logger.info("+++ ...Domain: "+temp);
							logger.info("+++ ...timeout: "+hTimeoutPerDomain.get(temp));
						}
					}
					catch (Exception e) {
						throw new Exception("connection.timeout.per.domain invalid");
					}
				}
				else {
					// The table was just created, so this branch leaves it empty before it is
					// installed.
					CollectionUtil.clear(hTimeoutPerDomain);
				}
				m_hConnectionTimeoutPerDomain = hTimeoutPerDomain;
			}
			logger.info("+++ connection.timeout.per.domain");
	
			synchronized (Config.class) {
				Hashtable hReadTimeoutPerDomain = new Hashtable();
				m_sConnectionReadTimeoutPerDomain = pConfig.getProperty ("connection.read.timeout.per.domain");
				if (m_sConnectionReadTimeoutPerDomain != null) {
					m_sConnectionReadTimeoutPerDomain = m_sConnectionReadTimeoutPerDomain.trim();
					StringTokenizer st = null;
					String sDomain = null;
					String sTimeout = null;
					try {
						st = new StringTokenizer(m_sConnectionReadTimeoutPerDomain, ",");
						while (st.hasMoreTokens()) {
							String sItem = st.nextToken();
							int iPos = sItem.indexOf('/');
	
							if (iPos <= 0) {
								throw new Exception(); 
							}
							
							sDomain = sItem.substring(0, iPos).trim().toUpperCase();
							sTimeout = sItem.substring(iPos + 1).trim();
	
							int timeout = Integer.parseInt(sTimeout);
							if (timeout <= 0) {
								throw new Exception(); 
							}
	
							hReadTimeoutPerDomain.put(sDomain, new Integer(timeout));
						}
						Enumeration enum1 = hReadTimeoutPerDomain.keys();
						logger.info("+++ connection.read.timeout.per.domain");
						while(enum1.hasMoreElements()){
							String temp = (String)enum1.nextElement();
							logger.info("+++ ...Domain: "+temp);
							logger.info("+++ ...timeout: "+hReadTimeoutPerDomain.get(temp));
						}
					}
					catch (Exception e) {
						throw new Exception("connection.read.timeout.per.domain invalid");
					}
				}
				else {
					CollectionUtil.clear(hReadTimeoutPerDomain);
				}
				m_hConnectionReadTimeoutPerDomain = hReadTimeoutPerDomain;
			}
			logger.info("+++ connection.read.timeout.per.domain");
			sTmp = pConfig.getProperty("upload.testlog", "on").trim().toLowerCase();
			m_bUploadTestLog = sTmp.equals("on");
			logger.info("+++ upload.testlog "+m_bUploadTestLog);

			sTmp = pConfig.getProperty("simulation.send.mode", "off").trim().toLowerCase();
			m_bSimulationSendMode = sTmp.equals("on");
			logger.info("+++ simulation.send.mode "+m_bSimulationSendMode);

			// 세션/발송 개수 설정 다시 반영
			if(m_bAoptRealtimeSessionAndSendCount){
				// Runs only when use.realtime.adopt.session.and.send.count was on at init; that
				// flag is not read again here.
				m_sSendPerSessionDomain = pConfig.getProperty("send.per.session.domain");
				if (m_sSendPerSessionDomain != null)
				{
					m_sSendPerSessionDomain = m_sSendPerSessionDomain.trim();
					StringTokenizer st = null;
					String sDomain = null;
					String sSend = null;
					
					try
					{
						st = new StringTokenizer(m_sSendPerSessionDomain, ",");
						while (st.hasMoreTokens())
						{
							String sItem = st.nextToken();
							int iPos = sItem.indexOf('/');
							
							if (iPos <= 0)
							{
								throw new Exception();
							}
							
							sDomain = sItem.substring(0, iPos).trim().toUpperCase();
							sSend = sItem.substring(iPos + 1).trim();
							
							int iSend = Integer.parseInt(sSend);
							if (iSend <= 0) {
								throw new Exception();
							}
							// Entries are merged into the existing table, so domains dropped from
							// the text keep their old counts and the built-in entries stay.
							m_hSendPerSessionDomain.put(sDomain, sSend);
						}
						
						st = null;
					}
					catch (Exception e)
					{
						throw new Exception("send.per.session.domain invalid");
					} 
				}
				else
				{
					// An absent key clears the whole table, built-in entries included, so every
					// domain then uses the global send.per.session value.
					CollectionUtil.clear(m_hSendPerSessionDomain);
				}
				logger.info("+++ send.per.session.domain");
			
		
				// Unlike the send table, the session table is rebuilt from scratch. With no
				// session.per.domain key the domain array becomes null rather than empty.
				m_hSessionPerDomain = new Hashtable();
				Vector vDomains = new Vector();
				m_sSessionPerDomain = pConfig.getProperty("session.per.domain");
				
				if (m_sSessionPerDomain != null)
				{
					m_sSessionPerDomain = m_sSessionPerDomain.trim();
					StringTokenizer st = null;
					String sDomain = null;
					String sSession = null;
					
					try
					{
						st = new StringTokenizer(m_sSessionPerDomain, ",");
						while (st.hasMoreTokens())
						{
							String sItem = st.nextToken();
							int iPos = sItem.indexOf('/');
							
							if (iPos <= 0) { throw new Exception(); }
							
							sDomain = sItem.substring(0, iPos).trim().toUpperCase();
							sSession = sItem.substring(iPos + 1).trim();
							
							int cnt = Integer.parseInt(sSession);
							
							if (cnt <= 0) {
								throw new Exception();
							}
							m_hSessionPerDomain.put(sDomain, new Integer(cnt));
							vDomains.add(sDomain);
						}
						m_saSessionLimitedDomains = new String[vDomains.size()];
						vDomains.toArray(m_saSessionLimitedDomains);
					}
					catch (Exception e)
					{
						throw new Exception("session.per.domain invalid");
					}				
				}
				else
				{
					m_saSessionLimitedDomains = null;
				}
				CollectionUtil.clear(vDomains);
			}
			logger.info("+++ session.per.domain"); 
				
			Vector vTemp = new Vector();
			// Falls back to bind.address, which the refresh does not read again. With neither key
			// set, the list becomes null.
			m_sConnectBindAddress = pConfig.getProperty("connect.bind.address", m_sBindAddress); 
			if (m_sConnectBindAddress != null)
			{
				m_sConnectBindAddress = m_sConnectBindAddress.trim();
				StringTokenizer st = null;
				
				try
				{
					st = new StringTokenizer(m_sConnectBindAddress, ",");
					while (st.hasMoreTokens())
					{
						String sItem = st.nextToken();
						
						vTemp.add(sItem);
					}
					m_saConnectBindAddress = new String[vTemp.size()];
					vTemp.toArray(m_saConnectBindAddress);
				}
				catch (Exception e)
				{
					throw new Exception("connect.bind.address invalid");
				}
				CollectionUtil.clear(vTemp);
			}
			else if (m_saConnectBindAddress != null)
			{
				m_saConnectBindAddress = null;
			}
			logger.info("+++ connect.bind.address");
			
			sTmp = pConfig.getProperty("use.dnsjava", "on").trim().toLowerCase();
			m_bUseDnsJava = sTmp.equals("on");
			logger.info("+++ use.dnsjava "+sTmp);
			
			sTmp = pConfig.getProperty("use.dnsjavanonmx", "on").trim().toLowerCase();
			m_bUseDnsJavaNonMx = sTmp.equals("on");
			logger.info("+++ use.dnsjavanonmx "+sTmp);
			
			// Parsed without trimming and without a keyed error.
			m_iDnsIndex = Integer.parseInt( pConfig.getProperty("use.dns.index", "0"));

			sTmp = pConfig.getProperty("handler.thread.num", "1").trim();
			try {
				m_iHandlerThreadNum = Integer.parseInt(sTmp);
			} catch (Exception e) {
				throw new Exception("handler.thread.num invalid");
			}
			logger.info("+++ handler.thread.num "+ m_iHandlerThreadNum);
			
			sTmp = pConfig.getProperty("smtp.trace", "off").trim().toLowerCase();
			m_bSmtpTrace = sTmp.equals("on");
			logger.info("+++ smtp.trace " + m_bSmtpTrace);
			
			m_sNotExistDomains = pConfig.getProperty("not.exist.domain");
			if (m_sNotExistDomains != null) {
				m_sNotExistDomains = m_sNotExistDomains.trim();
				StringTokenizer st = null;
				
				try {
					st = new StringTokenizer(m_sNotExistDomains, ",");
					while (st.hasMoreTokens()) {
						m_vNotExistDomains.add(st.nextToken());
					}
				}
				catch (Exception e) {
					throw new Exception("not.exist.domain");
				}
			}
			else if (m_vNotExistDomains != null)
			{
				// An absent key empties the vector, after which getDoesNotExistDomain returns an
				// empty vector. A present key appends to the current vector rather than replacing it.
				m_vNotExistDomains = new Vector();
			}
			logger.info("+++ not.exist.domain ");
		
			m_sDoesNotSendDomains = pConfig.getProperty("does.not.send.domain");
			if (m_sDoesNotSendDomains != null) {
				m_sDoesNotSendDomains = m_sDoesNotSendDomains.trim();
				StringTokenizer st = null;
				
				try {
					st = new StringTokenizer(m_sDoesNotSendDomains, ",");
					while (st.hasMoreTokens()) {
						m_vDoesNotSendDomains.add(st.nextToken());
					}
				}
				catch (Exception e) {
					throw new Exception("does.not.send.domain");
				}
			}
			else if (m_vDoesNotSendDomains != null) {
				// An absent key empties the vector, after which getDoesNotSendDomain returns an
				// empty vector. A present key appends to the current vector.
				m_vDoesNotSendDomains = new Vector();
			}
			logger.info("+++ does.not.send.domain ");
			
			m_sSpamProhibitWords = pConfig.getProperty("spam.prohibit.words");
			// A new list is created on each refresh, so words removed from the text disappear.
			m_alSpamProhibitWords = new ArrayList();
			if (m_sSpamProhibitWords != null) {
				m_sSpamProhibitWords = m_sSpamProhibitWords.trim();
				StringTokenizer st = null;
				String prohibitWord = null;
				
				try {
					st = new StringTokenizer(m_sSpamProhibitWords, ",");
					while (st.hasMoreTokens()) {
						prohibitWord = st.nextToken();
						m_alSpamProhibitWords.add(prohibitWord);
					}
				}
				catch (Exception e) {
					throw new Exception("spam.prohibit.words invalid");
				}
			}
			logger.info("+++ spam.prohibit.words ");
			
			m_bUseSpamLog = pConfig.getProperty("use.spam.log", "off").trim().equals("on");
			logger.info("+++ use.spam.log "+m_bUseSpamLog);			

			m_bUseDNSCache = pConfig.getProperty("use.dns.cache", "off").trim().equals("on");
			sTmp = pConfig.getProperty("dns.cache.ttl", "3600").trim();
			m_iDNSCacheTtl = Integer.parseInt(sTmp);
			sTmp = pConfig.getProperty("dns.cache.domains", "").trim();
			int idx = 0;
			// A blank domain list keeps the previous array instead of clearing it.
			if (!sTmp.equals("")) {
				StringTokenizer st = new StringTokenizer(sTmp, ",");
				m_sDNSCacheDomains = new String[st.countTokens()];
				while (st.hasMoreTokens()) {
					m_sDNSCacheDomains[idx] = st.nextToken().trim();
					idx++;
				}
			}
			logger.info("+++ use.dns.cache " + (m_bUseDNSCache ? "on" : "off"));
			logger.info("+++ dns.cache.ttl  " + m_iDNSCacheTtl);
			logger.info("+++ dns.cache.domains " + m_sDNSCacheDomains);
			// Once the flags are set, the shared DNS cache is resumed or stopped to match
			// use.dns.cache.
			if (m_bUseDNSCache) {
				DnsCacheManager.resumeCache();
			}
			else { DnsCacheManager.stopCache(); }	
			
			useGlobalSms = pConfig.getProperty("use.global.sms", "off").trim().equals("on");
		} 
		catch(Exception ex) {
			logger.error("", ex);
		}

		// Set outside the try, so it holds the new text even when the refresh failed partway.
		m_sConfig = _sConfig;
	} // End of refresh
	
	public static String getEmConnectBindAddress() { return m_sEmConnectBindAddress; }
	public static String getEcConnectBindAddress() { return m_sEcConnectBindAddress; }
	
	public static boolean isUseDnsJava() { return m_bUseDnsJava; }
	
	// 최대 SMTP Agent 수의 10%(최대 50)
	public static int getExtraSMTPAgentCount(boolean _bSchedule) {
		int iExtraCount = 50;
		int iTmp = 0;
		try { 
			if(_bSchedule){ 
				// The product with 0.1 is truncated toward zero: 300 agents give 30, 1000 give
				// 100, which is capped to 50, and 5 give 0.
				iTmp = (int)(getMaxScheduleSendSmtpAgent() * 0.1);
				return iExtraCount > iTmp ? iTmp : iExtraCount;
			}
			else {
				iTmp = (int)(getMaxRealtimeSendSmtpAgent() * 0.1);
				return iExtraCount > iTmp ? iTmp : iExtraCount;
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage());
			return 50;
		}
	}
	
	public static boolean enableMultiIpBinding() { return m_bEnableMultiIpBinding; }
	
	public static String getOperationMode() { return m_sOperationMode; }
	public static String[] getDeveloperEmail(){ return m_asDevelperEmail;}
	/**
	 * Round-robin cursor shared by all callers, starting at 0.
	 */
	static int iDeveloperDomainIndex = 0;
	public static void setNextDeveloperDomainIndex(){
		int size = m_asDevelperEmail.length;
		
		// Wraps to 0 after the last index, so with three emails it moves 0→1→2→0. Requires
		// developer.email to have been set, since the array is null otherwise.
		if(iDeveloperDomainIndex == m_asDevelperEmail.length -1){ iDeveloperDomainIndex = 0; }
		else{ iDeveloperDomainIndex++; }
	}
	public static int getCurrentDomainIndex(){return iDeveloperDomainIndex;}
	public static String getDeveloperDoaminName(){
		// Advances before reading, so with three domains the first call returns index 1, then 2,
		// then 0. With a single domain it always returns index 0.
		setNextDeveloperDomainIndex();
		return m_asDevelperDomain[iDeveloperDomainIndex];
	}

	public static boolean useClassifyAlgorithmWhenWriteList(){ return m_bClassifyAlgorithmUseWhenWriteList; }

	public static boolean useWiseu50Preview() { return m_bUseWiseU50Preview; }
	public static String getAseScriptStartBracket() { return ASE_SCRIPT_START_BRACKET; }
	public static String getAseScriptEndBracket() { return ASE_SCRIPT_END_BRACKET; }
	
	// groovy&ase 컴파일 시 문자열 치환
	public static boolean useReplaceWhenCompileGroovyTemplate() { return m_bReplaceStringWhenGroovyTemplate; }
	public static String[] getOriReplaceStringWhenGroovyTemplate() { return m_asUsingReplaceStringWhenGroovyTemplate; }
	public static String[] getToReplaceStringWhenGroovyTemplate() { return m_asWillbeUsedReplaceStringWhenGroovyTemplate; }

	// 특정 Domain에 대해서 특정 IP로 고정시키기
	public static String getFixIpOfDomain(String domain){
		
		// The lookup uses the domain as given, while keys were upper-cased at load, so 'a.com'
		// finds nothing and 'A.COM' finds its IP. Returns null for domains that are not listed.
		if(m_hFixedSendDomain.get(domain) != null){
			return (String)m_hFixedSendDomain.get(domain);		
		}else{
			return null;
		}
		
		
	}
	
	// Uploader 관련
	public static boolean logging250Result(){ return m_bLogging250Result; }
	public static String getUploaderBindAddress() { return m_sUploaderBindAddress; }
	public static int getUploaderPort() {return m_iUploaderPort;	 }
	public static boolean useSequentialUpload(){ return m_bUseSequentialUpload; }
	public static boolean useUploaderStandAloneMode(){ return m_bUseUploaderStandAloneMode; }
	/**
	 * Stores any value with no range check, unlike the spool.mode parsing in init.
	 */
	public static void setSpoolMode(int i){ m_iSpoolMode = i; }
	
	public static ArrayList<String> getSpamProhibitWords(){ return m_alSpamProhibitWords; }
	public static boolean useSpamLog() { return m_bUseSpamLog; }
	
	public static boolean useFileChannel(){ return m_bUseFileChannel; }
	public static boolean useVerifyB4ScheduleMailSend(){ return m_bUseVerifyMailBeforeScheduleMailSend; }
	public static boolean isUseDnsJavaNonMx(){return m_bUseDnsJavaNonMx;}
	// 이메일 유효성 검사 조건
	public static String getValidateEmailCondition(){ return m_sValidateEmailCondition; }	
	public static String getLicenseKeyPath(){ return m_sLicenseKeyPath; }
	
	public static String getSID(){ return m_sSID; }
	
	/**
	 * Changes the sid used by getMTSSpool and getSID, but not getSid or getSidNum, which read the
	 * system property.
	 */
	public static void setSID(String sid)
	{
		m_sSID = sid;
	}
	
	public static String getStatisticsMailSendTime() {
		return m_sStatisticsMailSendTime;
	}
	
	public static String getStatisticsMailReceiverAddr() {
		return m_sStatisticsMailReceiverAddr;
	}
	
	public static String getStatisticsSiteName() {
		return m_sStatisticsSiteName;
	}
	
	public static boolean useStatisticsMail() {
		return m_bUseStatisticsMail;
	}
	
	public static String getFaxServerAddress() { return m_sFaxServerAddress; }
	public static String getFaxServerRemoteDir() { return m_sFaxServerRemoteDir; }
	public static String getFaxServerId() { return m_sFaxServerId; }
	public static String getFaxServerPw() { return m_sFaxServerPw; }
	public static boolean isUseRealtimeAcceptSeqUpload() { return m_bUseRealtimeAcceptSeqUpload; }
	
	
	// SendResult Merge시 발송결과를 전송할 지, 아니면, 발송개수만 Count할지 결정하는 변수
	public static boolean isSendResultFailCntUpdate(){ return m_bUseSendResultFailCnt; }
	
	public static boolean useReqDeptId() {
		return m_bUseReqDeptId;
	}

	public static boolean use888log(){ return m_bUse888log; }

	public static boolean useDkim() { return m_bDkimUse; }
	public static String getDkimDomainName() { return m_sDkimDomainName; }
	public static String getDkimSelector() { return m_sDkimSelector; }
	public static String[] getDkimUseDomain(){ return m_sDkimUseDomain; }
	public static String getDkimKeyFilePath(){ return m_sDkimKeyFilePath; }

	// fax 관련
	public static String getFaxJdbcDriverClassName() {return m_sFaxJdbcDriverClassName;}
	public static String getFaxJdbcUrl() {return m_sFaxJdbcUrl;}
	public static String getFaxJdbcUsername() {return m_sFaxJdbcUsername;}
	public static String getFaxJdbcPassword() {return m_sFaxJdbcPassword;}
	
	public static String getFaxFtpUse() {return m_sFaxFtpUse;}
	public static String getFaxFilePath() {return m_sFaxFilePath;}
	public static String getFaxUserId() {return m_sFaxUserId;}
	public static String getFaxUserPw() {return m_sFaxUserPw;}
	
	public static int getHttpRetryCnt() {
		return httpRetryCnt;
	}
	
	public static String getHttpUrl() {
		return httpUrl;
	}
	
	public static String getHttpUsername() {
		return httpUsername;
	}
	
	public static String getHttpUserPassword() {
		return httpUserPassword;
	}
	

	// push
	public static boolean usePush() {
		return usePush;
	}

	public static int getMaxPushThread() {
		return maxPushThread;
	}

	public static String getPushProvider() {
		return pushProvider;
	}
	
	public static String getPushInterfaceType() {
		return pushInterfaceType;
	}

	public static String getPushInterfaceObject() {
		return pushInterfaceObject;
	}

	public static String getPushInterfaceRestfulUrl() {
		return pushInterfaceRestfulUrl;
	}

	public static int getPushRetryCount() {
		return pushRetryCount;
	}
	
	public static int getPushDbSeq() {
		return pushDbSeq;
	}
	
	public static int getPushBatchCnt() {
		return pushBatchCnt;
	}
	
	// Talk
	public static String getTalkServiceProvider() {
		return talkServiceProvider;
	}
	
	public static int getTalkBatchCnt() {
		return talkBatchCnt;
	}

	public static int getPushMakeBufferCnt() {
		return pushMakeBufferCnt;
	}

	/**
	 * Overrides the push buffer count after init. refreshConfig does not touch it.
	 */
	public static void setPushMakeBufferCnt(int pushMakeBuffering) {
		Config.pushMakeBufferCnt = pushMakeBuffering;
		
	}
	
	// SMS 문자 제한길이 분할 발송
	public static boolean isDivideSmsByteYn() {
		return divideSmsByteYn;
	}

	public static int getDivideSmsLimitSize() {
		return divideSmsLimitSize;
	}
	
	public static boolean isUseGlobalSms() {
		return useGlobalSms;
	}
}

package com.ralbefen.mts;

import com.ralbefen.common.History;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.mts.mail.SMTPAgentPool;
import com.ralbefen.mts.mail.dns.DnsCacheManager;
import com.ralbefen.mts.mail.loader.MimeInfoUploadManager;
import com.ralbefen.mts.mail.loader.UploadManager;
import com.ralbefen.mts.mail.loader.util.UploadLog;
import com.ralbefen.mts.tm.TmAdapter;
import com.ralbefen.mts.util.License;
import com.ralbefen.mts.util.Log;
import com.ralbefen.mts.util.StatisticsMailSender;
import com.ralbefen.sw.lib.data.BaseDao;
import com.ralbefen.sw.tms.tm.TmBroker;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Date;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 1. MTS 메인 Thread
 * 2. 메일엔진 License 체크
 * 3. TMS 접속
 * 4. 메일 store & upload 쓰레드 생성
 */
public class MtsStart {
	
	// System Logger
	public static Logger logger;
    private static License license;
	private static String m_sStartTime;
	// SMTP CommLib 접속 poolArray 
	public static SMTPAgentPool ScheduleAgentPool;
	public static SMTPAgentPool RealtimeAgentPool;

	// 발송시 ByteBuffer 생성 및 제거 비용 감소용 pool
	public static GenericObjectPool gopByteBufferPool;
	// TmAdapter 생성 멀티채널 지원
	public static TmAdapter Adapter;
	// Upload 관련
	public static UploadManager Upload;
	public static UploadManager TestSendUpload;
	public static MimeInfoUploadManager mimeUpload;
	// Local Address 활용
	public static InetAddress InfomailLocalAddr;	// 정보성메일 발송 
	public static InetAddress AdmailLocalAddr;		// 광고성메일 발송
	
	// DNS Cache Manager
	public static DnsCacheManager dnsCacheManager;
	
    public static String m_sConfigPath;
	public static String m_strEMSconnectMsg;
	private static boolean m_bConnectTMS = true;
	private static LTSListener ltsListener;
	/**
	 * StartTime Get
	 * @return StartTIme
	 */
	public static String getStartTime() {
		// Twelve spaces until set, the same width as yyyyMMddHHmm.
		if (m_sStartTime == null)
			return new String("            ");
		else
			return m_sStartTime;
	}

	public static void main(String[] args) {
		m_sStartTime = DateUtil.dateToString("yyyyMMddHHmm", new Date());
		try {
			logger = LoggerFactory.getLogger(MtsStart.class);
			if (args.length < 1) {
				logger.info("parameter not specified.. now exit");
				System.exit(-1);
			}
			// Config 정보 등록
			Config.init(args[0]);
			
			// base dao init
			BaseDao.init("ralbefenModel.xml", Config.getServerRoot()+"/conf/tms/global.conf");
			
			// TMS 연결
			try{
				// A failed connection is only logged; startup goes on, and a null Adapter is
				// reported but does not stop the process.
				Adapter = connectTMS();
			}catch(Exception ex){
				logger.error("can't connect TMS");
			}
			// tm Adapter가 제대로 만들어 졌는지 확인
			try{
				if(Adapter == null){
					System.err.println("TMS Adapter is NULL");
				}
			}catch(Exception e){
				System.err.println(e.getMessage());
				System.exit(-1);				
			}	
			// END TMS Adpter 확인
			
			// license check
			license = new License();
			// A license mismatch ends the process with -1.
			if (!license.checkLicense(Config.getLicenseKeyPath(), Config.getSID(), Config.getBindAddress())) {
				logger.error("a license for the software don't match.");
				logger.error("system terminate..");
				System.exit(-1);
			}
			// History Title 등록
			History.title("MTS(Messaging Transaction Server)");

			// MTS Setting Info
			Config.printConfig();

			// 기동시간 로그 출력
			logger.info("* server start time : " + m_sStartTime);

			// MTS에 필요한 file 디렉토리 생성
			checkDirectory();

			// log writer start
			logger.info("* initializing log writer");
			Log.init(Config.getLog());
			// Upload Log에 대한 Log File을 생성하기 위한 UploadLog init
			UploadLog.init(Config.getLog());

			// upload manager start
			logger.info("* launching UploadManager");
			// true builds the main upload manager and false the test-send one; only the main one
			// is waited on at shutdown.
			Upload = new UploadManager(true);
			Upload.start();

			// test mail send upload manager start
			logger.info("* launching TestSendUploadManager");
			TestSendUpload = new UploadManager(false);
			TestSendUpload.start();
			
			// mime info upload manager start
			logger.info("* launching MimeInfoUploadManager");
			mimeUpload = new MimeInfoUploadManager();
			mimeUpload.start();
			
			// session pool 기동
			int isc = Config.getMaxScheduleSendSmtpAgent(); 
			int irc = Config.getMaxRealtimeSendSmtpAgent();
			logger.info("* initializing SMTPAgent pool");
			// The first argument is half the count capped at 100, and the second is at least 100.
			// isc 40 gives (20, 100), isc 300 gives (100, 300). Realtime uses 5 the same way: irc
			// 4 gives (2, 5).
			ScheduleAgentPool = new SMTPAgentPool(isc/2<100?isc/2:100, isc>100?isc:100, true);
			RealtimeAgentPool = new SMTPAgentPool(irc/2<5?irc/2:5, irc>5?irc:5, false);
			if (Config.useFileChannel()) {
                GenericObjectPoolConfig config = new GenericObjectPoolConfig();
                // At most 100 direct 8192-byte buffers exist at once, about 800 KB off-heap.
                config.setMaxTotal(100);
                gopByteBufferPool = new GenericObjectPool(new BasePooledObjectFactory<ByteBuffer>() {
                    public ByteBuffer create() {
                        return ByteBuffer.allocateDirect(8192);
                    }
                    public PooledObject<ByteBuffer> wrap(ByteBuffer buffer) {
                        return new DefaultPooledObject<ByteBuffer>(buffer);
                    }
                }, config);
            }

			// job manager start
			logger.info("* launching JobManager");
			JobManager manager = new JobManager();
			manager.start();

			// port check
			checkPort();
			// listener start
			logger.info("* launching LBSListener");
			ltsListener = new LTSListener();
			ltsListener.start();
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.error("[Start] Failure: ", e);
			System.exit(-1);
		}

		// This and the DNS cache start outside the try, so their failures are not caught by it.
		if (Config.useStatisticsMail()) {
			logger.info("* launching StatisticsMailSender start.");
			StatisticsMailSender statisticsMailSender = new StatisticsMailSender();
			statisticsMailSender.start();
		}

		// DNS Cache Manager start
		// MTS 에서 DNS 정보를 관리하는 부분
		// getUseGateway 가 false일때만 내부 DNS를 사용
		if (Config.getUseGateway() == false) {
			// The DNS cache runs only when no gateway is used and caching is enabled.
			if (Config.isUseDNSCache()) {
				logger.info("loading dns config");
				dnsCacheManager = new DnsCacheManager();
				dnsCacheManager.start();
				logger.info("dns cache complete...");
			}
		}
		// JVM Shutdown 이벤트 잡기 위한 Hook 등록
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				logger.warn("Shutdown signal is catchted. process will be shutdown.");
				// 처리중인 작업과 업로드가 끝날 때까지 대기 후 종료
				JobManager.setKeepRunning(false);
				TmBroker.setKeepRunning(false);
				// 더이상 socket에서 기다리지 않게 처리
				if(ltsListener != null ){
					ltsListener.closeServerSocket();
				}
				while (JobManager.hasTodo() || Upload.hasWorkingThread() ) {
					try {Thread.sleep(1000);} catch (InterruptedException e) {}
				}
				logger.warn("process is terminated.");
			}
		});
	}

	/**
	 * MTS 서버에 필요한 log 및 store Directory 생성
	 */
	private static void checkDirectory() {

		// mkdirs leaves existing directories alone; its result is ignored, so a directory that
		// cannot be made is not reported.
		File f = new File(Config.getLog());
		f.mkdirs();
		if (Config.use888log()) {
			f = new File(Config.getLog() + "/" + Config.getSid() + "/888log");
			f.mkdirs();
		}
		f = new File(Config.getLog() + "/" + Config.getSid() + "/exlog");
		f.mkdirs();
		f = new File(Config.getMTSSpool());
		f.mkdirs();
		f = new File(Config.getMTSSpool() + "/dns");
		f.mkdirs();
		f = new File(Config.getMTSSpool() + "/logupload");
		f.mkdirs();
		f = new File(Config.getMTSSpool() + "/fileupload");
		f.mkdirs();
		f = new File(Config.getMTSSpool() + "/mime");
		f.mkdirs();
		f = new File(Config.getMTSSpool() + "/mimeinfo_upload");
		f.mkdirs();
		f = new File(Config.getMTSSpool() + "/dg");
		f.mkdirs();
		f = new File(Config.getSpool() + "/preview");
		f.mkdirs();
		f = new File(Config.getSpool() + "/preview/fax");
		f.mkdirs();
	}

	/**
	 * MTS 서버에 사용할 포트 isClose check
	 */
	public static void checkPort() {
		try {
			// A successful connect means something already holds the port; any failure to connect
			// counts as free.
			Socket sock = new Socket(Config.getBindAddress(), Config.getPort());
			sock.close();
			sock = null;
			logger.info("* LTSParser port is already bind....");
			System.exit(-2);
		}
		catch (Exception e) {
		}
	}

	private static TmAdapter connectTMS(){	
	    
		// Without the "sid" property no adapter is made and only a message is stored; the sid is
		// upper-cased.
		if(System.getProperty("sid") == null){
			m_strEMSconnectMsg ="sid not specified. now exit...";
			return null;
		}else{
			return new TmAdapter(System.getProperty("sid").toUpperCase());
		}
	}



}

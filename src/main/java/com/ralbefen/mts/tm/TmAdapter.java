package com.ralbefen.mts.tm;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.JobManager;
import com.ralbefen.mts.MtsStart;
import com.ralbefen.mts.ValidatorManager;
import com.ralbefen.mts.mail.util.DomainGroup;
import com.ralbefen.mts.util.dto.Job;
import com.ralbefen.mts.util.dto.UploadJob;
import com.ralbefen.sw.tms.tm.MtsServerInfo;
import com.ralbefen.sw.tms.tm.ServerInfo;
import com.ralbefen.sw.tms.tm.TmAck;
import com.ralbefen.sw.tms.tm.TmClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.net.Socket;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TmAdapter extends TmClient {

	private static final Logger	logger	= LoggerFactory.getLogger(TmAdapter.class);

	// server status
	/** server status : ready to service */
	public static final String		SERVICE_READY			= "R";
	/** server status : service working */
	public static final String		SERVICE_WORK			= "W";
	/** server status : service ended */
	public static final String		SERVICE_END				= "E";
	/** server status : error occurred */
	public static final String		SERVICE_ERROR			= "O";
	/** server status : service suspended */
	public static final String		SERVICE_SUSPEND			= "S";
	/** server status : service stopped */
	public static final String		SERVICE_STOP			= "T";
	/** server status : virus check failed */
	public static final String		SERVICE_VIRUSCHECKFAIL	= "X";
	/** server status : virus template mail */
	public static final String		SERVICE_VIRUSTEMPLATE	= "Y";
	/** server status : virus file */
	public static final String		SERVICE_VIRUSFILE		= "Z";
	/** server status : change rate suspend, Automatic divide sending mode */
	public static final String		SERVICE_DIVIDE_SUSPEND	= "V";

	
	private Runtime		m_runtime;
	private int					m_iMaxMemory			= 0;
	private int					m_iMemory				= 0;
	
	private PrintWriter m_pwErr;
	
	private MBeanServer platformBean;
	private OperatingSystemMXBean osBean;
	private MemoryMXBean memoryBean;
	private ThreadMXBean threadBean;
	private RuntimeMXBean runtimeBean;
	private MemoryUsage mUsage;
	private MemoryUsage nmUsage;

	/**
	 * constructer
	 * 
	 * @param _sServerId server id
	 */
	public TmAdapter(String _sServerId) {
		super(_sServerId);
	}
	
	/**
	 * Synchronized so concurrent callers never interleave lines in the shared writer. The file is
	 * opened once, in append mode with auto-flush. If opening fails, the writer stays null and the
	 * next call tries again. Each entry is "yyyyMMdd<TAB>HHmmss<TAB>mode<TAB>exception" followed
	 * by the stack trace. Failures here go to the console and are never thrown.
	 */
	public final synchronized void writeErrorLog(Throwable _e, String _sMode)
    {
        try{
            if(null == m_pwErr){
                m_pwErr = new PrintWriter(new FileWriter(Config.getLog()+"/"+Config.getSid()+"/"+System.getProperty("sid")+"_tmserror.log", true), true);
            }
            
            StringBuffer	sb	= new StringBuffer();
            
            sb.append(DateUtil.dateToString("yyyyMMdd\tHHmmss\t", new Date()));
            sb.append(_sMode).append("\t");
            sb.append(_e.toString());
            
            m_pwErr.println(sb.toString());
            
            _e.printStackTrace(m_pwErr);
            
        }catch(Throwable e)
        {
            System.out.println(e.toString());
            e.printStackTrace();
        }
    }

	/**
	 * return request max memory
	 * 
	 * @return rtnMsg max memory
	 */
	public int getMaxMemory() {
		return m_iMaxMemory;
	}

	/**
	 * return JVM max memory (MB) measured by the last getServerInfo call
	 * 
	 * @return rtnMsg JVM max memory (MB)
	 */
	public int getMemory() {
		return m_iMemory;
	}

	/**
	 * return server information when server information is requested
	 * 
	 * @return rtnMsg server information
	 */
	public ServerInfo getServerInfo() {
		platformBean = ManagementFactory.getPlatformMBeanServer();
		runtimeBean = ManagementFactory.getRuntimeMXBean();
		memoryBean = ManagementFactory.getMemoryMXBean();
		threadBean = ManagementFactory.getThreadMXBean();
		osBean = ManagementFactory.getOperatingSystemMXBean();
		osBean.getName();
		
		if (m_runtime == null) {
			while (true) {
				m_runtime = Runtime.getRuntime();
				if (m_runtime != null)
					break;
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
		}
		int iJobCount = 0;
		int iThreadCount = 0;
		int iSMTPThreadCount = 0;
		int iMaxQueueSize = 0;
		int iTotalQueueSize = 0;
		long lUsedMemory = 0;
		double lCpuUsage = 0;
		long lOpenFileDescriptorCount = 0; 
        Object fdCount = null;
		
		// get job count
		if (JobManager.isStarted()) {
			// Sum of realtime and schedule jobs; 0 until JobManager has started.
			iJobCount = JobManager.getCurrentRealtimeJobCount() + JobManager.getCurrentScheduleJobCount();
		} else {
			iJobCount = 0;
		}
		try {
			// get memory
			try {
				// Bytes to MB with truncating division, e.g. 2147483648 / 1024 / 1024 = 2048. This
				// also refreshes the value getMemory returns.
				m_iMemory = (int) (m_runtime.maxMemory() / 1024L / 1024L);
			}
			 catch (Exception e) {
			 m_iMemory = 0;
			}

			// get thread count
			if(threadBean == null)
			{
				iThreadCount = -1;
			}else
			{
				threadBean.getPeakThreadCount();
				iThreadCount = threadBean.getThreadCount();
			}
			
			ObjectName name = new ObjectName("java.lang:type=OperatingSystem");

			try{
				fdCount = platformBean.getAttribute(name, "OpenFileDescriptorCount");
				// This attribute is read reflectively through the platform MBean server. If it
				// cannot be read, the count stays 0 and the rest of the report still goes out.
				lOpenFileDescriptorCount = (Long) fdCount;
			}
			catch(Exception e){}

			// get load-average
			if(osBean == null)
			{
				lCpuUsage = -1;
			}else
			{
				// Holds the system load average, not a percentage. The JDK returns a negative
				// value when it is unavailable, and a missing bean gives -1.
				lCpuUsage = osBean.getSystemLoadAverage();
			}
			
			if(memoryBean != null)
			{
			    mUsage = memoryBean.getHeapMemoryUsage();
			    nmUsage = memoryBean.getNonHeapMemoryUsage();
			    // Heap and non-heap are each truncated to MB before summing, so 1.9 MB + 1.9 MB
			    // reports 2.
			    lUsedMemory =  (mUsage.getUsed() / 1024L / 1024L) + (nmUsage.getUsed() / 1024L / 1024L);
			}
			
			// Queue sizes and SMTP thread count are reported only once ScheduleAgentPool exists;
			// before that they stay 0.
			if (MtsStart.ScheduleAgentPool != null) {
				iMaxQueueSize = Config.getMaxQueueSize();
				iTotalQueueSize = JobManager.getTotalQueueSize();
				// Multi-IP binding keeps its domain counts in a separate counter, so the matching
				// one must be read.
				if (Config.enableMultiIpBinding()) {
					iSMTPThreadCount = JobManager.m_gmDomainCounter.getCount();
				} else {
					iSMTPThreadCount = JobManager.m_gDomainCounter.getCount();
				}
			} 
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}finally{
		    // Clears the usage snapshots so no stale values survive between calls.
		    mUsage = null;
		    nmUsage = null;
		}
		return new MtsServerInfo(MtsStart.getStartTime(), iJobCount, iThreadCount,iSMTPThreadCount, lOpenFileDescriptorCount, m_iMemory, lUsedMemory, lCpuUsage, iMaxQueueSize, iTotalQueueSize);
	}

	/**
	 * 서비스를 일시 중지시킨다.<br>
	 * 
	 * @param _sServiceId String 작업을 식별하기 위한 ID
	 * @return ACK TmAck 생성된다.
	 */
	public TmAck suspendService(String _sServiceId) {
		logger.info(" suspend message from tms.. TID=" + _sServiceId);

		// Commands are refused until JobManager reports it has started.
		if (!JobManager.isStarted())
			return new TmAck(false, "server starting not completed");

		boolean bOk = JobManager.suspendJob(_sServiceId);
		if (bOk)
			return new TmAck(true, "service will be suspended in a few minutes");
		else
			return new TmAck(false, "unknown service");
	}

	/**
	 * 서비스를 즉시 중지시킨다.<br>
	 * 
	 * @param _sServiceId String 작업을 식별하기 위한 ID
	 * @return ACK TmAck 생성된다.
	 */
	public TmAck stopService(String _sServiceId) {
		logger.info(" stop message from tms.. TID=" + _sServiceId);

		if (!JobManager.isStarted())
			return new TmAck(false, "server starting not completed");

		boolean bOk = JobManager.stopJob(_sServiceId);
		if (bOk)
			return new TmAck(true, "service will be stopped in a few minutes");
		else
			return new TmAck(false, "unknown service");
	}

	/**
	 * 현재 스플에 존재하는 해당서비스에 대하여 작업을 재개한다.
	 * 
	 * @param _sServiceId String 작업을 식별하기 위한 ID
	 * @return ACK TmAck 생성된다.
	 */
	public TmAck resumeService(String _sServiceId) {
		// A service JobManager does not know goes down the recovery path. It is refused while the
		// validator still holds it (verify-list mode) or a schedule job for it exists. A known
		// service is simply resumed in place.
		Job job = JobManager.getJob(_sServiceId);
		if (job == null) {
			if (Config.isVerifyList()) {
				if (ValidatorManager.getJob(_sServiceId) != null) {
					return new TmAck(false, "service working");
				}
			}
			// recover service
			logger.info(" recover message from tms.. TID=" + _sServiceId);
			boolean bOk;
			try {
				if (JobManager.hasScheduleJob(_sServiceId)) {
					logger.info("service working");
					return new TmAck(false, "service working");
				}

				bOk = requestRecover(_sServiceId);
			}
			catch (Exception e) {
				e.printStackTrace();
				return new TmAck(false, "error occurred.. " + e.toString());
			}
			if (bOk) {
				return new TmAck(true, "service resumed");
			}
			else {
				return new TmAck(false, "resume failed");
			}
		}
		else {
			logger.info(" resume message from tms.. TID=" + _sServiceId);
			boolean bOk;
			try {
				bOk = JobManager.resumeJob(_sServiceId);
			}
			catch (Exception e) {
				e.printStackTrace();
				return new TmAck(false, "error occurred.. " + e.toString());
			}
			if (bOk) {
				return new TmAck(true, "service resumed");
			}
			else {
				return new TmAck(false, "resume failed");
			}
		}
	}

	public TmAck resumeService(String _sServiceId, String _sServerId) {
		return new TmAck(false, "resume ok");
	}

	public TmAck resumeService(String _sWorkServerId, String _sFailServerId, String _sServiceId) {
		// A job still held by JobManager, or by the validator in verify-list mode, is never
		// recovered here.
		Job job = JobManager.getJob(_sServiceId);
		if (job != null) {
			return new TmAck(false, "service working");
		}
		if (Config.isVerifyList()) {
			if (ValidatorManager.getJob(_sServiceId) != null) {
				return new TmAck(false, "service working");
			}
		}

		logger.info(" recover message from tms.. serverId " + _sFailServerId + " serviceId " + _sServiceId);
		boolean bOk = false;
		try {
			if (_sWorkServerId.equals(System.getProperty("sid"))) {
				// Recovers only when this process's sid matches the work server id; otherwise bOk
				// stays false and the ack is "resume failed". Example: fail server "S2" and
				// service "1234" send "RECOVERS2/1234".
				bOk = requestRecover(_sFailServerId + "/" + _sServiceId);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return new TmAck(false, "error occurred.. " + e.toString());
		}
		if (bOk) {
			return new TmAck(true, "service resumed");
		}
		else {
			return new TmAck(false, "resume failed");
		}
	}

	public TmAck recoverService(String _sServiceId) {
		return new TmAck(true, "service resumed");
	}

	/**
	 * 스풀에서 해당 서비스 ID로 시작하는 파일을 삭제한다.<br>
	 * 스케쥴 작업이 진행중이면 삭제하지 않는다.<br>
	 * .dg 파일과 디렉토리는 삭제하지 않으며, make only 모드에서는 .af 파일도 남긴다.<br>
	 * 
	 * @param _sServiceId String 작업을 식별하기 위한 ID
	 * @return ACK TmAck 생성된다.
	 */
	public TmAck removeService(String _sServiceId) {
		// Deletes every plain spool file whose name begins with the service id, so longer ids
		// sharing that prefix match too. Directories and .dg files always stay, and make-only mode
		// also keeps .af files. Delete failures are ignored, so the ack is true whenever no
		// schedule job is running.
		logger.info(" remove message from tms.. TID=" + _sServiceId);
		if (JobManager.hasScheduleJob(_sServiceId))
			return new TmAck(false, "service working");

		String sSpool = Config.getMTSSpool();
		File f = new File(sSpool);
		String[] sa = f.list();
		for (int i = 0; i < sa.length; i++) {
			if (sa[i].startsWith(_sServiceId)) {
				if (!sa[i].endsWith(".dg")) {
					if (Config.isMakeOnly()) {
						if (!sa[i].endsWith(".af")) {
							f = new File(sSpool + "/" + sa[i]);
							if (!f.isDirectory()) {
								try {
									f.delete();
								}
								catch (Exception e) {
								}
								f = null;
							}
						}
					}
					else {
						f = new File(sSpool + "/" + sa[i]);
						if (!f.isDirectory()) {
							try {
								f.delete();
							}
							catch (Exception e) {
							}
							f = null;
						}
					}
				}
			}
		}
		return new TmAck(true, "service removed");
	}

	public TmAck uploadService(String _sServiceId) {
		return new TmAck(true, "service uploaded");
	}

	/**
	 * Upload 서비스 요청시 호출된다. <br>
	 * 핸들러 쓰레드별로 스풀에 존재하는 dg화일마다 UploadJob을 업로드 큐에 넣는다. <br>
	 * 
	 * @param _sServiceId 작업을 식별하기 위한 ID
	 * @param _client 클라이언트 구분값
	 * @return ACK TmAck 생성된다.
	 */
	public TmAck uploadService(String _sServiceId, String _client) {
		logger.info(" upload message from tms.. TID=" + _sServiceId);

		try {
			File f = null;
			String sSpoolPath = Config.getMTSSpool();

			for (int i = 0; i < Config.getHandlerThreadNum(); i++) {
				// One file per handler thread. Example: id "1234", thread 0 and client "EM" give
				// "1234_0em.dg", which is queued under key "1234_0". The client is lowercased only
				// in the file name.
				f = new File(sSpoolPath + "/" + _sServiceId + "_" + i + _client.toLowerCase() + ".dg");
				if (f.exists()) {
					MtsStart.Upload.enQueue(new UploadJob(true,_client, System.getProperty("sid"), _sServiceId, _sServiceId + "_" + i, "N"));
				}
				f = null;
			}
		}
		catch (Exception ex) {
			return new TmAck(false, "service not uploaded");
		}

		return new TmAck(true, "service uploaded");

	}

	/**
	 * 환경설정 갱신을 요청한다.
	 * 
	 * @param _sConfig		환경설정 내용
	 * @return ACK TmAck 생성된다.
	 */
	public TmAck refreshConfig(String _sConfig) {
		logger.info( " refresh config message from tms... ");
		try {
			// A refresh that throws is logged and reported as a failed ack rather than propagated.
			Config.refreshConfig(_sConfig);
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return new TmAck(false, "config refresh failed");
		}
		return new TmAck(true, "config refreshed");
	}

	/*
	 * server 종료 요청 수신을 로그로 남긴다.
	 * @see com.ralbefen.sw.tms.tm.TmClient#processBeforeServerStop()
	 */
	public void processBeforeServerStop() {
		logger.info("'stop server' message received from server...");

	}
	
	public TmAck activate(){
		return new TmAck(true, "accepted");
	}
	
	public TmAck standby(){
		return new TmAck(true, "accepted");
	}

	/**
	 * fail job recover<br>
	 * bind address 혹은 Loopback 주소의 서버 port를 이용해서 RECOVER 명령으로 교신<br>
	 * 
	 * @param _sServiceId	전송 작업시  사용된  서비스 아이디
	 * @return	서비스 복구 여부
	 * @exception IOException PrintWriter,BufferedReader, Socket의 생성 혹은 입출력 데이터 문자열 처리
	 */
	@SuppressWarnings("unused")
	private boolean requestRecover(String _sServiceId) throws IOException {
		// Talks to this server's own listener: the bind address when one is configured, else
		// loopback, on Config.getPort(). The exchange is greeting, RECOVER plus id, COMMIT, QUIT.
		// True only if the RECOVER and COMMIT replies both start with "250". An IOException is
		// logged and rethrown, and the socket and streams are always closed.
		String sIp = null;
		Socket sock = null;
		BufferedReader br = null;
		PrintWriter pw = null;
		String sRtn = null;
		boolean bOk = false;
		
		try{
			if (Config.useBindAddress()) {
				sIp = Config.getBindAddress();
			}
			else {
				sIp = "127.0.0.1";
			}

			// Socket 생성
			sock = new Socket(sIp, Config.getPort());
			br = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			pw = new PrintWriter(sock.getOutputStream(), true);

			// Consumes the greeting line, so the next read is the reply to RECOVER.
			sRtn = br.readLine();

			/* RECOVER */
			pw.println("RECOVER" + _sServiceId);
			
			// A reply not starting with "250" skips COMMIT and the result stays false.
			sRtn = br.readLine();
			if (sRtn.startsWith("250")) {
				// COMMIT
				pw.println("COMMIT");
				sRtn = br.readLine();
				if (sRtn.startsWith("250")) {
					bOk = true;
				}
				else {
					bOk = false;
				}
			}
			else {
				bOk = false;
			}

			// The result is already fixed here, so a failed QUIT or its reply is ignored.
			try {
				/* QUIT */
				pw.println("QUIT");
				sRtn = br.readLine();
			}
			catch (Exception e) {
			}

			return bOk;
			
		}catch(IOException ex){
			logger.error(ex.getMessage(), ex);
			throw ex;
		}finally{
			IOUtil.closeQuietly(pw);
			IOUtil.closeQuietly(br);
			IOUtil.closeQuietly(sock);
		}
	}

	/**
	 * fail job recover
	 * bind address 혹은 Loopback 주소의 서버 port를 이용해서 RECOVER 명령으로 교신
	 * 
	 * @param _sServerId	서버 아이디
	 * @param _sServiceId	전송 작업시  사용된  서비스 아이디
	 * @return	서비스 복구여부
	 * @exception IOException PrintWriter,BufferedReader, Socket의 생성 혹은 입출력 데이터 문자열 처리
	 */
	private boolean requestRecover(String _sServerId, String _sServiceId) throws IOException {
		String sIp = null;
		Socket sock = null;
		BufferedReader br = null;
		PrintWriter pw = null;
		String sRtn = null;
		boolean bOk = false;
		
		try{
			if (Config.useBindAddress()) {
				sIp = Config.getBindAddress();
			}
			else {
				sIp = "127.0.0.1";
			}

			// Socket 생성
			sock = new Socket(sIp, Config.getPort());
			br = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			pw = new PrintWriter(sock.getOutputStream(), true);

			// Same greeting, RECOVER, COMMIT, QUIT exchange as the one-argument form, with the id
			// sent as "<serverId>/<serviceId>".
			sRtn = br.readLine();

			/* RECOVER */
			pw.println("RECOVER" + _sServerId + "/" + _sServiceId);
			
			sRtn = br.readLine();
			if (sRtn.startsWith("250")) {
				// COMMIT
				pw.println("COMMIT");
				sRtn = br.readLine();
				if (sRtn.startsWith("250")) {
					bOk = true;
				}
				else {
					bOk = false;
				}
			}
			else {
				bOk = false;
			}

			try {
				/* QUIT */
				pw.println("QUIT");
				sRtn = br.readLine();
			}
			catch (Exception e) {
			}

			return bOk;
		}catch(IOException e){
			throw e;
		}finally{
			IOUtil.closeQuietly(pw);
			IOUtil.closeQuietly(br);
			IOUtil.closeQuietly(sock);
		}
	}

	/**
	 * 작업 하나에 대한 쓰레드 상태 데이터 (현재는 항상 null)
	 * 
	 * @param sTid 작업을 식별하기 위한 ID
	 * @return null
	 */
	public String getThreadStatus(String sTid) {
		return null;
	}

	/**
	 * 작업의 first/retry queue에 있는 도메인 이름 목록을 반환한다.
	 * 
	 * @param sTid 작업을 식별하기 위한 ID
	 * @return 쉼표로 이어진 도메인 이름
	 */
	public String getQueueStatus(String sTid) {
		logger.info("\r\n\r\n==============================================================Queue Status");

		StringBuffer sb = new StringBuffer();

		Job job = JobManager.getJob(sTid);
		if (job == null) {
			return sb.toString();
		}
		// Lists first-queue domains before retry-queue domains for each handler thread. Every name
		// is followed by a comma, including the last one.
		for (int i = 0; i < job.getHandlerThreadSize(); i++) {
			ConcurrentLinkedQueue firstQ = job.getFirstQueue(i);
			ConcurrentLinkedQueue retryQ = job.getRetryQueue(i);

			if (firstQ != null) {
				Iterator itr = firstQ.iterator();
				while (itr.hasNext()) {
					DomainGroup group = (DomainGroup) itr.next();
					sb.append(group.getDomainName()).append(",");
				}
			}
			if (retryQ != null) {
				Iterator itr = retryQ.iterator();
				while (itr.hasNext()) {
					DomainGroup group = (DomainGroup) itr.next();
					sb.append(group.getDomainName()).append(",");
				}
			}
		}
		logger.info("\r\n========================================================================");
		return sb.toString();
	}

	/**
	 * 현재 queue에 존재하는 job을 빠르게 전송처리한다.
	 * 
	 * sTid 작업을 식별하기 위한 ID return service will be send quickly, or unknown service or server starting
	 */
	public TmAck quickSendService(String _sServiceId) {
		logger.info(" stop message from tms.. TID=" + _sServiceId);

		if (!JobManager.isStarted())
			return new TmAck(false, "server starting not completed");

		boolean bOk = JobManager.quickSendService(_sServiceId);
		if (bOk)
			return new TmAck(true, "service will be send quickly");
		else
			return new TmAck(false, "unknown service");
	}

	/**
	 * getConfig
	 * 
	 * @see TmClient#getConfig
	 */
	public String getConfig() {
		return Config.m_sConfig;
	}

	/**
	 * getExecInfo
	 * 
	 * @see TmClient#getExecInfo
	 */
	public String getExecInfo() {
		return Config.m_sExecInfo;
	}
}

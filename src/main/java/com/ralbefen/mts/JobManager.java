package com.ralbefen.mts;

import com.ralbefen.common.util.Counter;
import com.ralbefen.common.util.Queue;
import com.ralbefen.mts.fax.FaxManager;
import com.ralbefen.mts.kakao.TalkManager;
import com.ralbefen.mts.mail.MailManager;
import com.ralbefen.mts.mail.util.GlobalDomainGroupCounter;
import com.ralbefen.mts.mail.util.MultiIpGlobalDomainGroupCounter;
import com.ralbefen.mts.message.MessageManager;
import com.ralbefen.mts.push.PushManager;
import com.ralbefen.mts.util.MonitorInfo;
import com.ralbefen.mts.util.MonitorInfoSender;
import com.ralbefen.mts.util.dto.Job;

import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread that once a second moves queued jobs into running channel manager threads, with separate
 * caps for schedule and realtime. All state is static, so a second instance would replace the
 * queues and tables.
 */
public class JobManager extends Thread{
	// System Logger
	private static final Logger logger = LoggerFactory.getLogger(JobManager.class);

	// JobCommand JOB 큐
	private volatile static boolean keepRunning = true;
	/**
	 * Waiting jobs sit in the two queues; the tables below are keyed by tid.
	 */
	private static Queue m_qScheduleJobs;
    private static Queue m_qRealtimeJobs;
	private static Hashtable<String, Thread> m_htScheduleMakeManagers;
	private static Hashtable<String, Thread> m_htRealtimeMakeManagers;
	/**
	 * Every dequeued job, whatever its type; the queue-size totals are summed from it.
	 */
	private static Hashtable<String, Job> m_htJobs;
	// 전역 도메인 카운터
	public static GlobalDomainGroupCounter m_gDomainCounter; // single ip 
	/**
	 * Only one of the two counters is created, chosen by Config.enableMultiIpBinding(); the other
	 * stays null.
	 */
	public static MultiIpGlobalDomainGroupCounter m_gmDomainCounter; // multi ip	
	public static Counter m_cGlobalDomainQCounter;
	private static boolean m_bStarted = false;	

	/**
	 * generate queue and create Job manage table, generate domain group counter.
	 *
	 */
	public JobManager() {
		// The constructor must run before enQueue or any static query, since they dereference
		// these fields.
		m_cGlobalDomainQCounter = new Counter();
		m_qScheduleJobs = new Queue();
		m_qRealtimeJobs = new Queue();
		m_htJobs = new Hashtable<String, Job>();
		m_htScheduleMakeManagers = new Hashtable<String, Thread>();
		m_htRealtimeMakeManagers = new Hashtable<String, Thread>();
		
		if (Config.enableMultiIpBinding()) {
			m_gmDomainCounter = new MultiIpGlobalDomainGroupCounter(true);
		} else {
			m_gDomainCounter = new GlobalDomainGroupCounter(true);
		}
	}

	public static synchronized void enQueue(Job job) {

		// Job Type : SCHEDULE, NREALTIME, REALTIME 
		// REALTIME, NREALTIME 은 realtime queue, 그 외는 schedule queue에 담음
		Hashtable htCommand = job.getJobCommand();
		// A missing or unknown type goes to the schedule queue; the match ignores case.
		String type = (String) htCommand.get("_TYPE");		
		if (type != null && (type.equalsIgnoreCase("REALTIME") || type.equalsIgnoreCase("NREALTIME"))) {
			if (Config.isTrace()) {
				logger.info("[JobManager] realtime job enqueue");
			}
			m_qRealtimeJobs.enQueue(job);
		} else {
			if (Config.isTrace()) {
				logger.info("[JobManager] schedule job enqueue");
			}
			m_qScheduleJobs.enQueue(job);
		}
		
		MonitorInfoSender.informService(job); 
	}

	/**
	 * Looks only at schedule managers; a realtime tid returns null.
	 */
	public static Object getMakeManager(Job job) {
		return m_htScheduleMakeManagers.get(job.getTid());
	}

	/**
	 * Job 생성 가능여부 체크 & Queue에서 Dequeue해 subMananger 생성 및 실행
	 */
	private synchronized static void addJob() {
		Job job = null;
		Hashtable<String, Object> cmd = null;
		Thread manager = null;

		// Job 생성 가능여부 check
		boolean isSchedule = true;
		// The cap counts running managers, not waiting jobs: with a cap of 3 and 3 running,
		// nothing is dequeued this pass. A job whose channel has no manager is dequeued without
		// raising the count, so the loop goes on to the next job.
		while ( m_htScheduleMakeManagers.size() < Config.getMaxScheduleMakeJobCount()) {

			// Queue에서 Job Object 하나를 dequeue
			job = (Job)m_qScheduleJobs.deQueue();
			if (job == null) {
				break;
			}
			m_htJobs.put(job.getTid(), job);

			// Job 객체로 부터 전송에 사용되는 JobCommand HashTable을
			// 회신 받음.
			cmd = job.getJobCommand();

			// SMS의 경우 MessageManager를 사용
			manager = getChannelManager(job, cmd, isSchedule);
			
			// 생성한 MakeJob SubManager Thread 시작
			if (manager == null) {
				m_htJobs.remove(job.getTid());
			} else {
				// delJob takes the same class lock, so a manager that ends at once cannot remove
				// this entry until this pass returns.
				m_htScheduleMakeManagers.put(job.getTid(), manager);
				manager.start();								
			}			
		}
		
		// The realtime queue is drained the same way under its own cap, and its managers get
		// isSchedule false.
		isSchedule = false;
		while ( m_htRealtimeMakeManagers.size() < Config.getMaxRealtimeMakeJobCount()) {

			// Queue에서 Job Object 하나를 dequeue
			job = (Job)m_qRealtimeJobs.deQueue();
			if (job == null) {
				break;
			}
			m_htJobs.put(job.getTid(), job);

			// Job 객체로 부터 전송에 사용되는 JobCommand HashTable을 회신 받음.
			cmd = job.getJobCommand();
			
			// SMS의 경우 MessageManager를 사용
			manager = getChannelManager(job, cmd, isSchedule);
			
			// 생성한 MakeJob SubManager Thread 시작
			if (manager == null) {
				m_htJobs.remove(job.getTid());
			} else {
				m_htRealtimeMakeManagers.put(job.getTid(), manager);
				manager.start();								
			}
		}
			
	}
	
	private static Thread getChannelManager(Job job, Hashtable<String, Object> cmd, boolean isSchedule) {
		// SMS의 경우 MessageManager를 사용
		Thread manager = null;
		String channel = (String)cmd.get("_CHANNEL_TYPE"); 
		// M mail, S/T message, F fax, A/B/C talk, P push. Any other code logs an error and returns
		// null, and the caller starts nothing.
		switch(channel == null ? "" : channel) {
			case "M":
				manager = new MailManager(job, isSchedule);
				break;
			case "S":
			case "T":
				manager = new MessageManager(job, isSchedule);
				break;
			case "F":
				manager = new FaxManager(job, isSchedule);
				break;
			case "A":
			case "B":
			case "C": // 알림톡
				manager = new TalkManager(job, isSchedule);
				break;
			case "P": // push
				manager = new PushManager(job, isSchedule);
				break;
			default :
				manager = null;
				logger.error("invalid channel(" + channel + ")");
		}
		
		return manager;
	}

	/**
	 * Removes the tid from both tables; removing an absent key does nothing, so callers need not
	 * know the job's kind.
	 */
	public synchronized static void delJob(Job job) {
		// MakeManager 삭제
		m_htScheduleMakeManagers.remove(job.getTid());
		m_htRealtimeMakeManagers.remove(job.getTid());
		m_htJobs.remove(job.getTid());
	}

	public synchronized static int getTotalQueueSize() {
		int iCount = 0;

		// Returns 0 if called before the constructor has run.
		if (m_htJobs == null) {
			return 0;
		}

		Enumeration keys = m_htJobs.keys();
		while( keys.hasMoreElements() ) {
			Job job = (Job)m_htJobs.get((String)keys.nextElement());
			iCount += job.getTotalQueueSize();
		}
		return iCount;		
	}

	public synchronized static int getCurrentFirstQueueSize() {
		int iCount = 0;

		Enumeration keys = m_htJobs.keys();
		while( keys.hasMoreElements() ) {
			Job job = (Job)m_htJobs.get((String)keys.nextElement());
			iCount += job.getFirstQueueSize();
		}
		return iCount;		
	}

	public synchronized static int getCurrentRetryQueueSize() {
		int iCount = 0;

		Enumeration keys = m_htJobs.keys();
		while( keys.hasMoreElements() ) {
			Job job = (Job)m_htJobs.get((String)keys.nextElement());
			iCount += job.getRetryQueueSize();
		}
		return iCount;		
	}

	public synchronized static int getCurrentScheduleJobCount() {
		return m_htScheduleMakeManagers.size();
	}

	public synchronized static int getCurrentRealtimeJobCount() {
		return m_htRealtimeMakeManagers.size();
	}

	/**
	 * keepRunning is not checked here, so this loop never ends. An exception skips the sleep, so
	 * the next pass starts at once.
	 */
	public void run() {
		m_bStarted = true;
		while (true) {
			try {
				addJob();
				Thread.sleep(1000);
			}
			catch (Exception e) {
				logger.error("JobDistributor.run(): ", e);
			}
		}
	}

	public static boolean isStarted() {
		return m_bStarted;
	}

	/**
	 * 전송중인 Job 일시중지 요청
	 * @param _sTid
	 * @return boolean, job List에 있는 job이면 true를 return하고, 없으면 false를 return.
	 */
	public synchronized static boolean suspendJob(String _sTid) {
		// suspend, resume and stop look only at schedule managers, and only a MailManager is acted
		// on. Any other manager still yields true.
		Object obj = m_htScheduleMakeManagers.get(_sTid);
		
		if (obj == null) {
			return false;
		}
		if(obj instanceof MailManager){
			((MailManager)obj).setSuspend();
		}		
		return true;
	}

	/**
	 * 일시중지된 Job 전송재개 요청
	 * @param _sTid
	 * @return boolean, job List에 있는 job이면 true를 return하고, 없으면 false를 return.
	 */
	public synchronized static boolean resumeJob(String _sTid) {
		Object obj = m_htScheduleMakeManagers.get(_sTid);
		if (obj == null) {
			return false;
		}
		if(obj instanceof MailManager){
			((MailManager)obj).setResume();
		}		
		return true;
	}
	
	/**
	 * 전송중인 Job 전송중지 요청
	 * @param _sTid
	 * @return boolean, job List에 있는 job이면 true를 return하고, 없으면 false를 return.
	 */
	public synchronized static boolean stopJob(String _sTid) {
		Object obj = m_htScheduleMakeManagers.get(_sTid);
		if (obj == null) {
			return false;
		}
		if(obj instanceof MailManager){
			((MailManager)obj).setStop();
		}		
		return true;
	}

	// tid로 Job instance 얻기 
    public static Job getJob(String _sTid) {
        // Not synchronized; null for an unknown tid or a job still waiting in a queue.
        return m_htJobs.get(_sTid);
    }
	
	/**
	 * 해당 tid의 batch가 mts에 있는지 체크
	 * 
	 * @param _sTid Job_No(batch_id)
	 * @return boolean, jobManager에 있는 job이면 true를 return하고, 없으면 false를 return.
	 */
	public synchronized static boolean hasScheduleJob(String _sTid) {
		// True only while a schedule manager is registered; a waiting job or a realtime job gives
		// false.
		Object obj = null;
		obj = m_htScheduleMakeManagers.get(_sTid);
		if (obj != null) {
			return true;
		}
		return false;
	}

	/**
	 * 현재 수행중인 JOB과 대기중인 JOB 목록을 전달.
	 * @return 현재 수행중인 JOB과 대기중인 JOB 목록  
	 */
	public synchronized static String getJobList() {

		// Running tids come first, then counts of waiting jobs; each line ends in CRLF except the
		// last.
		StringBuffer sb = new StringBuffer();
		sb.append("- working schedule jobs...").append("\r\n");
		Enumeration enu = m_htScheduleMakeManagers.keys();
		while (enu.hasMoreElements()) {
			sb.append("  ").append((String)enu.nextElement()).append("\r\n");
		}
		sb.append("- working realtime jobs...").append("\r\n");
		enu = m_htRealtimeMakeManagers.keys();
		while (enu.hasMoreElements()) {
			sb.append("  ").append((String)enu.nextElement()).append("\r\n");
		}
		sb.append("- waiting schedule job count : ").append(m_qScheduleJobs.getSize()).append("\r\n");
		sb.append("- waiting realtime job count : ").append(m_qRealtimeJobs.getSize());
		return sb.toString();
	}   
	
	/**
	 * 수행중인 Job 빠른 전송으로 전환.
	 * @param _sTid
	 * @return _sTid인 JOB이 메모리 상에 없으면 false, 있으면 true를 return.
	 */
	public static boolean quickSendService(String _sTid) {
		
		// Not synchronized, unlike the other lookups. For channels other than mail and push, true
		// is returned without setting any flag.
		Object obj = m_htScheduleMakeManagers.get(_sTid);
		MonitorInfo monitorInfo = null;
		if (obj == null) {
			return false;
		}
		
		if(obj instanceof MailManager){
			monitorInfo = ((MailManager)obj).getMonitorInfo(); 
		}else if(obj instanceof PushManager){
			monitorInfo = ((PushManager)obj).getMonitorInfo();
		}
		
		logger.info(" * JobManger: "+_sTid+" Quick Send Mode");
		
		// Monitor정보에 Quick Send를 위한 Flag Setting 
		if (monitorInfo != null) {
			monitorInfo.setQuickSendEnd();
		}
		return true;
	}

	public static boolean hasTodo() {
        // The shutdown hook polls this; true while any manager is registered or any job waits.
        if (m_htScheduleMakeManagers.size() > 0
            || m_htRealtimeMakeManagers.size() > 0
            || m_qScheduleJobs.getSize() > 0
            || m_qRealtimeJobs.getSize() > 0) {
        	return true;
        }
		return false;
	}

	 /**
     * @return the keepRunning
     */
    public static boolean isKeepRunning() {
        // The accept loop in LTSListener tests this; volatile so a change made by the shutdown
        // hook is seen.
        return keepRunning;
    }

    /**
     * @param keepRunning the keepRunning to set
     */
    public static void setKeepRunning(boolean keepRunning) {
        JobManager.keepRunning = keepRunning;
    }
}

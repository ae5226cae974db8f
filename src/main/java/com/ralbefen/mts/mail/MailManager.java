/*
 * Runs one mail job end to end on its own thread. run() can first run a verify pass. It then
 * builds one script context per handler slot from the job command table and starts a SendManager
 * and a _Handler thread for each slot. Each handler runs its script through the pscript VM or
 * Groovy and then commits or cancels its slot's SendManager. A scheduled Task pushes status
 * snapshots into a queue that StatusReporter drains and reports, while run() waits for all
 * handlers, then all senders, then turns their results into the MonitorInfo status and logs.
 * close() runs last: it releases senders, deletes spool files according to the final status and
 * drops the job, so m_Info, m_saServers and the handlers share state across the threads only until
 * then.
 */
package com.ralbefen.mts.mail;

import com.ralbefen.ASE.pscript.ASEConsole;
import com.ralbefen.ASE.pscript.CompileFrontEnd;
import com.ralbefen.ASE.pscript.PCode;
import com.ralbefen.ASE.pscript.PscriptVM;
import com.ralbefen.ASE.pscript.ScrProperties;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.CollectionUtil;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.Sprintf;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.JobManager;
import com.ralbefen.mts.MtsStart;
import com.ralbefen.mts.util.Log;
import com.ralbefen.mts.util.MonitorInfo;
import com.ralbefen.mts.util.MonitorInfoSender;
import com.ralbefen.mts.util.SpoolFileUtil;
import com.ralbefen.mts.util.UploadUtil;
import com.ralbefen.mts.util.dto.Job;
import com.ralbefen.sw.lib.data.BaseDao;
import com.ralbefen.sw.tms.service.ServiceUtils;
import com.ralbefen.sw.tms.tm.Const;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailManager extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(MailManager.class);

    /**
     * Job command table taken from the Job. Every entry is copied into each handler context, and
     * it is cleared in close().
     */
    protected Hashtable m_htCommand;
    /**
     * One SendManager per handler slot, indexed by handler id. An entry stays null for a slot
     * whose status was already "E" when run() started.
     */
    protected SendManager[] m_saServers;
    /**
     * Per-slot script context, with the same indexing and null rule as m_saServers.
     */
    protected ScrProperties[] contexts;
    protected String m_sTid;
    /**
     * Both values are parsed from the TID in the constructor: the first fifteen characters give
     * m_iNo and the rest gives m_lResultSeq.
     */
    protected int m_iNo = 0;
    protected long m_lResultSeq = 0L;
    protected String m_sClient;
    /**
     * Chooses between schedule and realtime behaviour: whether W/V/S statuses are forwarded, which
     * agent pool is printed, and whether the realtime result upload runs at the end of run().
     */
    boolean m_bSchedule = true;
    /**
     * True only when _SEND_MODE equals "R", ignoring case; any other value means a test send.
     */
    protected boolean m_bRealSend = true;
    protected int m_iHandlerThreadNum = 0;
    protected String m_sRequestTime;
    /**
     * Epoch milliseconds at the start of the send phase, the base for every duration printed
     * below.
     */
    protected long m_lStartTime = 0;
    protected Date m_dStartTime;
    protected Date m_dStartTime2;
    protected Date m_dMakeTime;
    protected Date m_dSendTime;
    protected String m_sStartTimeyyyyMMddHHmm;
    protected String m_sStartTime_yyyy_MM_dd_HHmmss;

    protected String m_sMakeTime_yyyy_MM_dd_HHmmss;

    protected MonitorInfo m_Info;

    protected Job m_Job;

    /**
     * Set to true by any handler that finishes without an exception, and never reset.
     * printSendingStatus reports it.
     */
    protected boolean m_bCommit = false;

    /**
     * Defaults to the "sid" system property and is replaced by _RECOVER_SERVER_SID when the
     * command holds it. It is passed to each SendManager and used for the end-file spool path.
     */
    protected String m_sFailServerSidOfCurrentJob = System.getProperty("sid");
    protected DeliveryController m_dcController;

    /**
     * "S" selects the pscript VM, and any other value selects Groovy. The constructor overwrites
     * it, and each _Handler overwrites it again from its context.
     */
    protected String m_sHandlerType = "G";

    /**
     * One thread per slot that runs the script text stored under "_HANDLER" in its context, then
     * commits its slot's SendManager on success or cancels it on failure.
     */
    protected class _Handler extends Thread {
        /**
         * Stays "RUNNING" until it becomes "END" on success or "ERROR: ..." on failure. run()
         * treats only "END", ignoring case, as success.
         */
        private String m_sStatus = "RUNNING";
        private ScrProperties m_scrContext;
        private String m_sTid;
        private int m_iHandlerID = -1;

        public String getStatus() {
            return m_sStatus;
        }

        public _Handler(ScrProperties scrContext) {
            m_scrContext = scrContext;
            // Writes the outer class field, so all handlers share it. The context value was copied
            // from the same command table, so it matches the constructor's value.
            m_sHandlerType = (String) m_scrContext.get("_HANDLER_TYPE");
        }

        public void run() {
            CompileFrontEnd parser = null;
            PCode pcode = null;
            PscriptVM pvm = null;
            StringWriter swOut = null;
            // MailManager.run puts the slot index here as a string, and it is used to index
            // m_saServers and the MonitorInfo slot status.
            m_iHandlerID = Integer.parseInt((String) m_scrContext.get("_HANDLER_ID"));
            m_sTid = (String) m_scrContext.get("_TID");
            GroovyShell gs = null;
            Binding binding = null;

            try {
                // A null handler type throws NullPointerException here, and the catch below turns
                // that into an ERROR status for the slot.
                if (m_sHandlerType.equals("S")) {
                    parser = new CompileFrontEnd();

                    // Compiles the script source into PCode. The VM then runs it with this
                    // context, so the script sees every command key plus _SENDMANAGER and the
                    // other slot keys.
                    pcode = parser.processFrontEnd((String) m_scrContext.get("_HANDLER"));
                    pvm = new PscriptVM(pcode);
                    swOut = new StringWriter();

                    pvm.setContext(m_scrContext);

                    logger.info("[" + m_sTid + "][" + m_iHandlerID + "] COMPILE END ");

                    // Script output goes into the in-memory StringWriter, which the finally block
                    // closes.
                    pvm.exec(swOut);

                    m_sStatus = "END";
                    logger.info("[" + m_sTid + "][" + m_iHandlerID + "] EXEC END ");
                } else {
                    // In the Groovy branch the script sees the context as the variable "context"
                    // and an ASEConsole as "console".
                    binding = new Binding();

                    binding.setProperty("context", m_scrContext);
                    binding.setProperty("console", new ASEConsole());

                    gs = new GroovyShell(binding);

                    gs.evaluate((String) m_scrContext.get("_HANDLER"));

                    m_sStatus = "END";
                    logger.info("[" + m_sTid + "][" + m_iHandlerID + "] EXEC END ");

                }
                // Skips the commit when the SendManager already reports itself committed, so this
                // path never commits it a second time.
                if (!m_saServers[m_iHandlerID].isCommit()) {
                    m_saServers[m_iHandlerID].commit();
                }
                m_bCommit = true;
            } catch (Exception e) {
                m_sStatus = "ERROR: " + e.toString();
                m_Info.setStatusError(m_iHandlerID);

                logger.error(e.getMessage(), e);

                m_saServers[m_iHandlerID].cancel();
            } catch (Error e) {
                m_sStatus = "ERROR: " + e.toString();
                m_Info.setStatusError(m_iHandlerID);

                logger.error(e.getMessage(), e);

                m_saServers[m_iHandlerID].cancel();
            } finally {
                // m_dMakeTime is shared by all handlers, so each handler that reaches this point
                // overwrites it, and the last one wins.
                m_dMakeTime = new Date();
                m_sMakeTime_yyyy_MM_dd_HHmmss = DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", m_dMakeTime);
                printMakeTime(m_iHandlerID);
                PCode.closeQuietly(pcode);
                CompileFrontEnd.closeQuietly(parser);
                PscriptVM.closeQuietly(pvm);
                IOUtil.closeQuietly(swOut);
                // Frees the context and drops this reference. MailManager.close later calls
                // clear() on the same object through contexts[i].
                ScrProperties.freeQuietly(m_scrContext);
                m_scrContext = null;
            }
        }
    }

    /**
     * Run by the scheduler at a fixed delay. Each run queues the current overall status, but only
     * while MonitorInfo reports a schedule state.
     */
    protected class Task extends TimerTask {
        public void run() {
            if (m_Info.isSchedule()) {
                // Copies the field to a local because StatusReporter sets blockingQueue to null
                // once it sees a final status, so the null check and put must use the same
                // reference.
                BlockingQueue<String> queue = blockingQueue;
                if (queue != null) {
                    try {
                        // LinkedBlockingQueue created without a capacity is unbounded, so put adds
                        // the element without waiting for space.
                        queue.put(m_Info.getStatus());
                    } catch (InterruptedException ie) {
                        logger.error("While reporting status, InterruptedException is catched" + ie);
                    }
                }
            }
        }
    }

    /**
     * Channel from Task and run()'s finally block (producers) to StatusReporter (consumer). The
     * consumer sets it to null after a final status.
     */
    protected BlockingQueue<String> blockingQueue = new LinkedBlockingQueue<String>();
    protected StatusReporter statusReporter;

    /**
     * Takes statuses one at a time. "E", "O" and "T" are final: they are reported once and end the
     * loop. "W", "V" and "S" are reported only for schedule jobs and always print the sending
     * status. Any other value is only traced.
     */
    protected class StatusReporter extends Thread {
        boolean isWorking = true;

        String status = null;

        public void run() {
            while (isWorking) {

                trace("Status Reporter is start");

                try {
                    // Blocks until a status arrives. If the wait is interrupted, status keeps the
                    // value from the previous pass.
                    status = (String) blockingQueue.take();
                } catch (InterruptedException ie) {
                    logger.error("While taking the blockingQueue, InterruptedException is catched" + ie);
                }

                if (status.equals("E") || status.equals("O") || status.equals("T")) {
                    isWorking = false;

                    // The Config switch picks which of the two MonitorInfoSender forms is used,
                    // and the same choice is made for the non-final statuses below.
                    if (Config.use50StyleNVSendResultDetail()) {
                        MonitorInfoSender.informServiceStatus50(status, m_sStartTimeyyyyMMddHHmm, m_bSchedule, m_Job);
                    } else {
                        MonitorInfoSender.informServiceStatus(status, m_sStartTimeyyyyMMddHHmm, m_bSchedule, m_Job);
                    }

                    // Clearing drops any statuses still queued. The null field tells Task and
                    // run()'s finally block to stop putting.
                    blockingQueue.clear();
                    blockingQueue = null;

                } else if (status.equals("W") || status.equals("V") || status.equals("S")) {
                    if (m_bSchedule) {
                        if (Config.use50StyleNVSendResultDetail()) {
                            MonitorInfoSender
                                    .informServiceStatus50(status, m_sStartTimeyyyyMMddHHmm, m_bSchedule, m_Job);
                        } else {
                            MonitorInfoSender.informServiceStatus(status, m_sStartTimeyyyyMMddHHmm, m_bSchedule, m_Job);
                        }
                    }
                    printSendingStatus();
                }

                trace("Status Reporter is end, status is : " + status);

            }
        }

    }

    /**
     * Single-thread scheduler that runs Task with no initial delay and then every
     * Config.getMonitorRefreshTime() milliseconds after each run ends.
     */
    protected ScheduledExecutorService scheduler;

    /**
     * Reads the job command table. _TID, _SEND_MODE and _MONITOR_INFO must be present, and the
     * TID's first fifteen characters must be a decimal number within int range. For example,
     * "000000000000042" followed by "17" gives m_iNo 42 and m_lResultSeq 17.
     */
    public MailManager(Job job, boolean bIsSchedule) {
        super();
        m_Job = job;
        m_htCommand = m_Job.getJobCommand();

        // The default server sid is replaced only when the command carries a recovery sid.
        if (((String) m_htCommand.get("_RECOVER_SERVER_SID")) != null) {
            m_sFailServerSidOfCurrentJob = (String) m_htCommand.get("_RECOVER_SERVER_SID");
        }
        m_bSchedule = bIsSchedule;
        m_Info = (MonitorInfo) m_htCommand.get("_MONITOR_INFO");
        m_sTid = (String) m_htCommand.get("_TID");
        m_iNo = Integer.parseInt(m_sTid.substring(0, 15));
        m_lResultSeq = Long.parseLong(m_sTid.substring(15));
        m_sClient = (String) m_htCommand.get("_CLIENT");
        // A missing _SEND_MODE throws NullPointerException here, so the constructor requires it.
        m_bRealSend = ((String) m_htCommand.get("_SEND_MODE")).equalsIgnoreCase("R");
        m_sRequestTime = (String) m_htCommand.get("_REQUEST_TIME");
        m_sHandlerType = (String) m_htCommand.get("_HANDLER_TYPE");
        printStart();
    }

    /**
     * Plain Thread constructor: it sets no job, command or MonitorInfo fields.
     */
    public MailManager(ThreadGroup group, Runnable target, String name, long stackSize) {
        super(group, target, name, stackSize);
    }

    /**
     * An entry stays null for each slot skipped because its status was "E".
     */
    protected _Handler[] handlers = null;

    /**
     * Sequence: optional verify pass, start reporter and scheduler, build and start senders and
     * handlers, wait for handlers and then senders, judge the results, and then always report,
     * upload, wait for the reporter and close.
     */
    public void run() {
        // The verify pass runs to completion through join before the real send starts. Its
        // exceptions are only logged, and the send goes on.
        if (Config.useVerifyB4ScheduleMailSend()) {
            SendVerifyMailB4RealSendManager manager = null;
            try {
                manager = new SendVerifyMailB4RealSendManager(m_Job, m_bSchedule);
                manager.start();
                manager.join();
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
            manager = null;
        }

        Exception[] exceptions = null;
        Enumeration enu = null;
        String sKey = null;
        // The reporter starts before the scheduler, so Task's puts already have a consumer.
        statusReporter = new StatusReporter();
        statusReporter.start();
        scheduler = Executors.newSingleThreadScheduledExecutor();

        logger.info(" * Timer initialize...");

        try {
            m_dStartTime = new Date();
            m_lStartTime = System.currentTimeMillis();

            m_sStartTimeyyyyMMddHHmm = DateUtil.dateToString("yyyyMMddHHmm", m_dStartTime);
            m_sStartTime_yyyy_MM_dd_HHmmss = DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", m_dStartTime);

            // Number of handler slots, which sizes all four arrays. With zero, every loop is
            // skipped, bIsEnd stays true and the job is marked end.
            m_iHandlerThreadNum = Integer.parseInt((String) m_htCommand.get("_MESSAGE_THREAD_NUM"));
            contexts = new ScrProperties[m_iHandlerThreadNum];
            handlers = new _Handler[m_iHandlerThreadNum];
            exceptions = new Exception[m_iHandlerThreadNum];
            m_saServers = new SendManager[m_iHandlerThreadNum];

            m_Info.setStatusWork();

            for (int i = 0; i < m_iHandlerThreadNum; i++) {
                // A slot already in status "E" gets no context, SendManager or handler. Its array
                // entries stay null, and every later loop checks for that.
                if (!m_Info.getStatus(i).equals("E")) {
                    contexts[i] = new ScrProperties();
                    enu = m_htCommand.keys();

                    // The SendManager is started before its handler, so it is already running when
                    // the handler's script gets it under _SENDMANAGER.
                    m_saServers[i] = new SendManager(this, m_sFailServerSidOfCurrentJob, i, m_Job);
                    m_saServers[i].setPriority(Thread.NORM_PRIORITY + 3);
                    m_saServers[i].start();

                    boolean bPreview = false;
                    // Copies every command entry first, so the fixed keys put afterwards, such as
                    // _TID, _CLIENT and _RECOVER_SERVER_SID, override command entries with the
                    // same name.
                    while (enu.hasMoreElements()) {
                        sKey = (String) enu.nextElement();
                        contexts[i].put(sKey, m_htCommand.get(sKey));

                        // Hashtable never holds null values, so calling equals on the value is
                        // always possible here.
                        if (sKey.equals("_PREVIEW_YN") && m_htCommand.get(sKey).equals("Y"))
                            bPreview = true;
                    }
                    contexts[i].put("_SENDMANAGER", m_saServers[i]);
                    // For example, TID "T" and slot 2 give "T_2".
                    contexts[i].put("_DG_FILE_NAME", m_sTid + "_" + i);
                    // 핸들러 멀티스레드 Id설정
                    contexts[i].put("_HANDLER_ID", String.valueOf(i));
                    contexts[i].put("_HANDLER_THREAD_NUM", String.valueOf(m_iHandlerThreadNum));
                    contexts[i].put("_RECOVER_SERVER_SID", m_sFailServerSidOfCurrentJob);
                    contexts[i].put("_SERVER_ROOT", Config.getServerRoot());
                    contexts[i].put("_SPOOL", Config.getSpool());
                    contexts[i].put("_TID", m_sTid);
                    contexts[i].put("_LOG", Config.getLog());
                    contexts[i].put("_CLIENT", m_sClient);
                    contexts[i].put("_BUFFERING_SIZE", String.valueOf(Config.getMakeBuffering()));
                    contexts[i].put("_MAX_USERS_PER_DOMAIN", String.valueOf(Config.getSendPerSession()));
                    contexts[i].put("_jdbc.driver", Config.getJdbcDriver());
                    contexts[i].put("_jdbc.url", Config.getJdbcUrl());
                    contexts[i].put("_jdbc.user", Config.getJdbcUser());
                    contexts[i].put("_jdbc.password", Config.getJdbcPassword());
                    contexts[i].put("_jdbc.encoding", Config.getJdbcCodec());

                    // The client is compared to "EC" ignoring case. E-care lookups keyed by m_iNo
                    // are added, and they are repeated for every slot.
                    if ("EC".equalsIgnoreCase(m_sClient)) {
                        contexts[i].put("_QUERY_LIST", ServiceUtils.findQueryList(m_iNo));
                        contexts[i].put("_ATTACH_LIST", ServiceUtils.findEcareMultipartFileList(m_iNo));
                        // The trace term from ServiceUtils is parsed and multiplied by seven, and
                        // _END_DATE is that many days after now. For example, a term of "2" gives
                        // 14 days.
                        int traceTerm = Integer.parseInt(ServiceUtils.findEcareTraceTerm(m_iNo)) * 7;
                        contexts[i].put("_START_DATE", DateUtil.dateToString("yyyyMMddHHmmss", new Date()));
                        contexts[i].put("_END_DATE",
                                DateUtil.addDays(traceTerm, "yyyyMMddHHmmss"));

                        // Each non-null entry becomes "_" plus the uppercased key, so
                        // "sender_name" would be stored as "_SENDER_NAME".
                        Map ecareInfo = ServiceUtils.findEcareAdditionalInfo(m_iNo);
                        Set set = ecareInfo.keySet();
                        for (Iterator iterator = set.iterator(); iterator.hasNext();) {
                            Object key = iterator.next();
                            Object value = ecareInfo.get(key);

                            if (value != null) {
                                contexts[i].put("_" + ((String) key).toUpperCase(), value);
                            }
                        }

                        // replace changes every "EM?" in the URL to "EC?". Keys are matched
                        // ignoring case to three context keys, and other keys are ignored.
                        Map<String, String> urlMap = (Map<String, String>) BaseDao.queryForObject("selectTraceUrlList");
                        Set<String> keySet = urlMap.keySet();

                        for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext();) {
                            String key = iterator.next();
                            String value = urlMap.get(key).replace("EM?", "EC?");

                            if ("open_url".equalsIgnoreCase(key)) {
                                contexts[i].put("_RECEIVE_CONFIRM_URL", value);
                            } else if ("reject_url".equalsIgnoreCase(key)) {
                                contexts[i].put("_RECEIVE_REJECT_URL", value);
                            } else if ("link_url".equalsIgnoreCase(key)) {
                                contexts[i].put("_LINK_TRACE_URL", value);
                            }
                        }
                    }

                    if (Config.isTrace()) {
                        contexts[i].setTrace();
                    }

                    if (bPreview) {
                        String handler = (String) contexts[i].get("_HANDLER");
                        contexts[i].put("_HANDLER", handler);
                    }

                    // Handlers run at the same raised priority as their senders.
                    handlers[i] = new _Handler(contexts[i]);
                    handlers[i].setPriority(Thread.NORM_PRIORITY + 3);
                    handlers[i].start();

                }
            }

            enu = null;
            sKey = null;

            // The zero initial delay means the first status snapshot is queued at once, while the
            // overall status is still work.
            scheduler.scheduleWithFixedDelay(new MailManager.Task(), 0, Config.getMonitorRefreshTime(),
                    TimeUnit.MILLISECONDS);

            // The optional delivery controller watches the same MonitorInfo, and close()
            // interrupts it.
            if (Config.isUseAutomaticSendingControlFunction()) {
                m_dcController = new DeliveryController(m_Info);
                m_dcController.start();
            }

            // Waits for all handlers before any sender, because each handler commits or cancels
            // its own SendManager.
            for (int i = 0; i < m_iHandlerThreadNum; i++) {
                if (handlers[i] != null) {
                    handlers[i].join();
                }
            }

            logger.info("[MailManager] Handler End");

            for (int i = 0; i < m_iHandlerThreadNum; i++) {
                if (m_saServers[i] != null) {
                    m_saServers[i].join();
                }
            }

            logger.info("[MailManager] SendManager End");

            // Stops further periodic status puts. The finally block calls shutdown again, which
            // has no extra effect on an executor already shut down.
            scheduler.shutdown();

            // Throws at the first started slot whose handler status is not "END", ignoring case.
            // The status text becomes the exception message and later slots are not checked.
            boolean isOK = true;

            for (int i = 0; i < m_iHandlerThreadNum; i++) {
                if (handlers[i] != null) {
                    try {
                        isOK = isOK && handlers[i].getStatus().equalsIgnoreCase("END");
                    } catch (Exception ex) {
                        logger.error("", ex);
                    }
                }

                if (!isOK) {
                    throw new Exception(handlers[i].getStatus());
                }

            }

            // Send time is taken only after every sender thread has ended.
            m_dSendTime = new Date();

            // 작업완료 (성공/실패)

            boolean bIsError = false;
            boolean bIsEnd = true;

            // For each started sender, any stored exception is rethrown at once. The job counts as
            // ended only if every started slot reports end.
            for (int i = 0; i < m_iHandlerThreadNum; i++) {
                if (m_saServers[i] != null) {
                    bIsEnd = bIsEnd && m_Info.isStatusEnd(i);
                    exceptions[i] = m_saServers[i].getException();

                    if (exceptions[i] != null) {
                        bIsError = true;
                        throw exceptions[i];
                    }
                    if (!m_Info.isStatusEnd(i)) {
                        bIsEnd = false;
                    }
                    trace(" " + i + " " + m_Info.getStatus(i));
                }
            }

            if (bIsEnd) {
                m_Info.setStatusEnd();
            }

            // Logs the resulting overall status with no exception attached.
            log(m_Info.getStatus(), null);

        }

        catch (Exception e) {
            // 예외발생.(해당 작업 취소)
            logger.error("", e);

            // Fills in missing timestamps so the log, printResult and the realtime upload have
            // values when the failure came before handlers or senders finished.
            if (m_dMakeTime == null) {
                m_dMakeTime = new Date();
            }
            if (m_dSendTime == null) {
                m_dSendTime = new Date();
            }
            // Sets the overall status to error with the exception text, logs it, and then writes
            // an error log entry that carries the exception itself.
            m_Info.setStatusError();
            m_Info.setErrorMsg(e.toString());
            log(m_Info.getStatus(), e);

            Log.logErr(m_bSchedule, m_bRealSend, m_Info.getJobClass(), "M", m_iNo, m_lResultSeq, e);
        } finally {
            // 예외로 종료된 경우에도 상태 보고 타이머를 멈춘다
            scheduler.shutdown();

            printResult();

            // Pushes the final status. If it is one of the reporter's final codes, the reporter
            // reports it and leaves its loop, which lets the join below return. The local copy
            // guards against the field being set to null.
            BlockingQueue<String> queue = blockingQueue;
            if (queue != null) {
                try {
                    queue.put(m_Info.getStatus());
                } catch (InterruptedException ie) {
                    logger.error("While reporting status, InterruptedException is catched" + ie);
                }
            }

            // Realtime jobs only: uploads the result with the send date as yyyyMMdd and the time
            // as HHmmss.
            if (!m_bSchedule) {
                UploadUtil.updateEcareRealtimeSendResult(this.m_Info, DateUtil.dateToString("yyyyMMdd", m_dSendTime),
                        DateUtil.dateToString("HHmmss", m_dSendTime));
            }
            try {
                // Waits for the reporter before close() nulls m_Job and the start-time string,
                // which the reporter reads when it reports.
                if (statusReporter.isAlive()) {
                    statusReporter.join();
                }
            } catch (InterruptedException ie) {
                logger.error("While waiting for join, InterruptedException is catched" + ie);
            }

            trace("MailManager is end");
            close();
        }
    }

    /**
     * Returns the real-send flag derived from _SEND_MODE.
     */
    public boolean isReadSend() {
        return m_bRealSend;
    }

    /**
     * Order matters: stop the controller, close the senders, delete spool files while m_htCommand
     * still holds _HANDLER_TYPE and its keys, write the end file, drop the job, and only then
     * clear the shared fields.
     */
    public void close() {
        if (m_dcController != null) {
            m_dcController.interrupt();
            m_dcController = null;
        }
        // If run() failed before the arrays were sized, m_iHandlerThreadNum is still 0 and these
        // loops do nothing.
        for (int i = 0; i < m_iHandlerThreadNum; i++) {
            if (m_saServers[i] != null) {
                m_saServers[i].close();
            }
            m_saServers[i] = null;
        }

        // 작업 완료 or 중단이면 스풀파일을 삭제한다. 단, 작업 중단 시 복구 설정 에 따라 스풀 파일 삭제 여부를 결정한다.
        if (m_Info.isStatusStop() || m_Info.isStatusError() || m_Info.isStatusSuspend()
                || m_Info.isStatusDivideSuspend() || m_Info.isUndeleteSpool()) {

            if (m_Info.isStatusStop() && (!Config.isStopRecoveryMode())) {
                deleteEtcSpoolFilesExceptDG();
            }
        } else {
            deleteEtcSpoolFilesExceptDG();
        }
        // In make-only mode an end marker file is written, but only when the job ended normally.
        if (Config.isMakeOnly()) {
            if (m_Info.isStatusEnd()) {
                makeEndFile();
            }
        }

        JobManager.delJob(m_Job);

        CollectionUtil.clear(m_htCommand);
        MonitorInfo.closeQuietly(m_Info);

        m_Job = null;
        m_htCommand = null;
        m_Info = null;
        m_sTid = null;
        m_sClient = null;
        m_dStartTime = null;
        m_dMakeTime = null;
        m_dSendTime = null;
        m_sStartTimeyyyyMMddHHmm = null;

        // Only slots that got a handler have a context to clear.
        for (int i = 0; i < m_iHandlerThreadNum; i++) {
            if (handlers[i] != null) {
                handlers[i] = null;
                // 작업완료시 개별 핸들러 컨텍스트 Clear
                contexts[i].clear();
                contexts[i] = null;
            }
        }

    }

    /**
     * Creates the file "<MTS spool for the sid>/<TID><client><R or T>.end" and leaves it empty.
     * For example, TID "T1", client "em" and a real send give ".../T1emR.end". A failure is only
     * logged.
     */
    private void makeEndFile() {
        FileWriter fw = null;
        PrintWriter pw = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append(Config.getMTSSpool(m_sFailServerSidOfCurrentJob)).append("/").append(m_sTid).append(m_sClient)
                    .append((m_bRealSend ? "R" : "T")).append(".end");

            // The false append flag makes FileWriter create the file or truncate an existing one.
            fw = new FileWriter(sb.toString(), false);
            pw = new PrintWriter(fw, true);

        } catch (Exception e) {
            logger.error("[TID] " + m_sTid + "[MakeManager] error: ", e);
            return;
        } finally {
            IOUtil.closeQuietly(pw);
            IOUtil.closeQuietly(fw);
        }

    }

    /**
     * Marks every slot and then the whole job as suspended.
     */
    public void setSuspend() {
        for (int i = 0; i < m_iHandlerThreadNum; i++) {
            m_Info.setStatusSuspend(i);
        }
        m_Info.setStatusSuspend();
    }

    public void setDivideSuspend() {
        for (int i = 0; i < m_iHandlerThreadNum; i++) {
            m_Info.setStatusDivideSuspend(i);
        }
        m_Info.setStatusDivideSuspend();
    }

    /**
     * Acts only when the job is suspended. It sets every slot and the job back to work and then
     * wakes all threads waiting on the m_Info monitor, which must be held for notifyAll.
     */
    public void setResume() {
        if (m_Info.isStatusSuspend() || m_Info.isStatusDivideSuspend()) {
            for (int i = 0; i < m_iHandlerThreadNum; i++) {
                m_Info.setStatusWork(i);
            }

            m_Info.setStatusWork();

            synchronized (m_Info) {
                m_Info.notifyAll();
            }
        }
    }

    public void setStop() {
        // Checks for suspend before the statuses are overwritten, because after setStatusStop this
        // check would be false. Threads waiting while suspended are then woken so they can see the
        // stop.
        boolean isSuspend = m_Info.isStatusSuspend() || m_Info.isStatusDivideSuspend();

        for (int i = 0; i < m_iHandlerThreadNum; i++) {
            m_Info.setStatusStop(i);
        }

        m_Info.setStatusStop();

        if (isSuspend) {
            synchronized (m_Info) {
                m_Info.notifyAll();
            }
        }
    }

    /**
     * Deletes the handler, template, recovery, argument and per-slot MIME spool files, leaving DG
     * files in place. Only the MIME deletions catch failures and go on. The loop also covers slots
     * that were skipped.
     */
    public void deleteEtcSpoolFilesExceptDG() {

        // 핸들러 파일 삭제
        SpoolFileUtil.deleteHandlerFile(m_sTid, (String) m_htCommand.get("_HANDLER_TYPE"));
        // TM 템플릿 파일 삭제
        SpoolFileUtil.delTemplateFile(m_sTid, (String) m_htCommand.get("_HANDLER_TYPE"), m_htCommand.keys(),
                m_iHandlerThreadNum);

        // 복구 파일 삭제
        SpoolFileUtil.deleteRecoveryFile(m_sTid);

        // 인자 파일 삭제
        SpoolFileUtil.deleteArgFile(m_sTid);

        // 개별화된 MIME 파일 삭제
        for (int i = 0; i < m_iHandlerThreadNum; i++) {
            try {
                SpoolFileUtil.deleteMimeFile(m_sTid, i, 0, m_sClient);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sums the local domain thread counts of all started senders. Skipped slots contribute
     * nothing.
     */
    public int getLocalTotalThreadCount() {
        int ThreadCount = 0;
        for (int i = 0; i < m_iHandlerThreadNum; i++) {
            if (m_saServers[i] != null) {
                ThreadCount += m_saServers[i].getLocalDomainThreadCnt().getCount();
            }
        }
        return ThreadCount;
    }

    /**
     * Builds and logs one snapshot: the timing line, an optional bind-address line, totals over
     * all slots, one line per started slot, agent pool usage, and the commit flag.
     */
    protected void printSendingStatus() {

        int CurrentDoaminCount = 0;
        int QueueSize = 0;
        int iWorkingJobCnt = (m_bSchedule ? JobManager.getCurrentScheduleJobCount() : JobManager
                .getCurrentRealtimeJobCount());

        for (int i = 0; i < m_iHandlerThreadNum; i++) {

            if (m_saServers[i] != null) {
                CurrentDoaminCount += m_saServers[i].getLocalDomainThreadCnt().getCount();
                QueueSize += m_saServers[i].getDGFile().getLocalQueueSize();
            }

        }

        long lCurrentTime = System.currentTimeMillis();
        Date dCurrentTime = new Date();
        long lduration = lCurrentTime - m_lStartTime;

        // Splits the elapsed milliseconds with no zero padding. For example, 3,725,000 ms gives 1
        // hour, 125,000 ms left gives 2 minutes, and 5,000 ms gives 5 seconds, printed as "1:2:5".
        int lHour = (int) (lduration / (1000 * 60 * 60));
        int lminute = (int) ((lduration % (1000 * 60 * 60)) / (1000 * 60));
        int lsec = (int) ((lduration % (1000 * 60 * 60)) % (1000 * 60)) / 1000;

        String sDuration = lHour + ":" + lminute + ":" + lsec;
        String sCurrentTime = DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", dCurrentTime);
        dCurrentTime = null;

        StringBuffer status = new StringBuffer();

        status.append(" \r\n");
        status.append("[StartTime: ").append(m_sStartTime_yyyy_MM_dd_HHmmss).append("]");
        if (m_sMakeTime_yyyy_MM_dd_HHmmss != null) {
            status.append("[MakeTime: ").append(m_sMakeTime_yyyy_MM_dd_HHmmss).append("]");
        }
        status.append("[CurrentTime: ").append(sCurrentTime).append("]");
        status.append("[Duration: ").append(sDuration).append("]\r\n");

        // The bind-address line is added only when multi-IP binding is off. Here the client is
        // compared case-sensitively with "em" and "ec".
        if (!Config.enableMultiIpBinding()) {
            if (m_sClient.equals("em") && Config.getEmConnectBindAddress() != null) {
                status.append("[em.connect.bind.address: ").append(
                        Config.getEmConnectBindAddress()).append("]\r\n");
            } else if (m_sClient.equals("ec") && Config.getEcConnectBindAddress() != null) {
                status.append("[ec.connect.bind.address: ").append(
                        Config.getEcConnectBindAddress()).append("]\r\n");
            } else {
                status.append("[connect.bind.address: ").append(Config.getConnectBindAddress())
                        .append("]\r\n");
            }
        }

        status
                .append("total(")
                .append(Sprintf.format(m_Info.getTotalCount(), 8))
                .append(") make(")
                .append(Sprintf.format(m_Info.getMakingCount(), 8))
                .append(") queue(")
                .append(Sprintf.format(QueueSize, 6))
                .append(") CurrentDomainCount(")
                .append(Sprintf.format(CurrentDoaminCount, 4))
                .append(") send(")
                .append(Sprintf.format(m_Info.getSendCount(), 8))
                .append(") 250(")
                .append(Sprintf.format(m_Info.get250Count(), 8))
                .append(")")
                .append("\r\n");

        for (int i = 0; i < m_iHandlerThreadNum; i++) {
            if (m_saServers[i] != null) {
                status
                        .append(" ")
                        .append(i)
                        .append(" make ")
                        .append(" (")
                        .append(Sprintf.format(m_Info.getMakingCount(i), 8))
                        .append(") queue(")
                        .append(Sprintf.format(m_saServers[i].getDGFile().getLocalQueueSize(), 5))
                        .append(") (q1 ")
                        .append(Sprintf.format(m_saServers[i].getDGFile().get1stLocalQueueSize(), 5))
                        .append(" / q2 ")
                        .append(Sprintf.format(m_saServers[i].getDGFile().get2ndLocalQueueSize(), 5))
                        .append(") CurrentDomainCount(")
                        .append(Sprintf.format(m_saServers[i].getLocalDomainThreadCnt().getCount(), 6))
                        .append(") send(").append(Sprintf.format(m_Info.getSendCount(i), 8)).append(") 250(")
                        .append(Sprintf.format(m_Info.get250Count(i), 8))
                        .append(")").append("\r\n");
            }
        }

        // Shows usage of the schedule or realtime agent pool, matching this job's type.
        if (m_bSchedule) {
            status.append(" schedule - ").append("total job : ").append(iWorkingJobCnt).append(" used : ")
                    .append(Sprintf.format(MtsStart.ScheduleAgentPool.getUsedCount(), 8)).append(" free : ").append(
                    Sprintf.format(MtsStart.ScheduleAgentPool.getFreeCount(), 8)).append("\r\n");
        } else {
            status.append(" realtime - ").append("total job : ").append(iWorkingJobCnt).append(" used : ").append(
                    Sprintf.format(MtsStart.RealtimeAgentPool.getUsedCount(), 8)).append(" free : ").append(
                    Sprintf.format(MtsStart.RealtimeAgentPool.getFreeCount(), 8)).append("\r\n");
        }
        status.append("[").append(m_sTid).append("] commit(").append(m_bCommit).append(") [").append(m_sHandlerType)
                .append("][").append(m_sClient).append("] \r\n\r\n");
        logger.info(status.toString());
        status = null;

    }

    /**
     * Writes one job log entry with the current send count, request time and the start, make and
     * send timestamps.
     */
    protected void log(String _sStatus, Exception _ex) {
        int iSendCount = m_Info.getSendCount();
        Log.log(m_bSchedule, m_bRealSend, m_Info.getJobClass(), "M", m_iNo, m_lResultSeq, iSendCount, m_sRequestTime,
                m_dStartTime, m_dMakeTime, m_dSendTime, _sStatus, _ex);
    }

    protected void log(MonitorInfo _info, String _sStatus, Exception _ex) {
        int iSendCount = m_Info.getSendCount();
        Log.log(m_bSchedule, m_bRealSend, m_Info.getJobClass(), "M", m_iNo, m_lResultSeq, iSendCount, m_sRequestTime,
                m_dStartTime, m_dMakeTime, m_dSendTime, _sStatus, _ex);
    }

    /**
     * Start banner, logged from the constructor once the command fields are set.
     */
    protected void printStart() {
        StringBuffer sb = new StringBuffer();

        sb.append("\r\n");
        sb.append("\r\n--------------------------------------------------");

        sb.append("\r\n - AbstractMailManager STARAT");

        sb.append("\r\n - CAMPAIGN NAME : ").append((String) m_htCommand.get("_CAMPAIGN_NAME"));
        sb.append("\r\n - CAMPAIGN NO   : ").append(m_iNo);
        sb.append("\r\n - Handler Type  : ").append(m_sHandlerType);
        sb.append("\r\n - TID           : ").append(m_sTid);
        sb.append("\r\n - TYPE          : ").append(m_bSchedule ? "SCHEDULE" : "REALTIME");
        sb.append("\r\n - CLIENT        : ").append(m_sClient);
        sb.append("\r\n - SEND MODE     : ").append(m_bRealSend ? "REAL" : "TEST");
        sb.append("\r\n - CHANNEL       : MAIL");
        sb.append("\r\n--------------------------------------------------");
        sb.append("\r\n");
        logger.info(sb.toString());
        sb = null;
    }

    /**
     * Called from each handler's finally block, so it is logged once per started slot. The make
     * time shown is whatever the shared m_dMakeTime holds at that moment.
     */
    protected void printMakeTime(int iHandlerId) {
        long lCurrentTime = System.currentTimeMillis();

        long lduration = lCurrentTime - m_lStartTime;

        int lHour = (int) (lduration / (1000 * 60 * 60));
        int lminute = (int) ((lduration % (1000 * 60 * 60)) / (1000 * 60));
        int lsec = (int) ((lduration % (1000 * 60 * 60)) % (1000 * 60)) / 1000;
        String sDuration = lHour + ":" + lminute + ":" + lsec;

        StringBuffer sb = new StringBuffer();
        sb.append("\r\n");
        sb.append("\r\n==================================================");

        sb.append("\r\n - AbstractMailManager MAKE END");

        sb.append("\r\n - CAMPAIGN NAME : ").append((String) m_htCommand.get("_CAMPAIGN_NAME"));
        sb.append("\r\n - CAMPAIGN NO   : ").append(m_iNo);
        sb.append("\r\n - Handler Type  : ").append(m_sHandlerType);
        sb.append("\r\n - TID           : ").append(m_sTid).append("_").append(iHandlerId);
        sb.append("\r\n - TYPE          : ").append(m_bSchedule ? "SCHEDULE" : "REALTIME");
        sb.append("\r\n - CLIENT        : ").append(m_sClient);
        sb.append("\r\n - SEND MODE     : ").append(m_bRealSend ? "REAL" : "TEST");
        sb.append("\r\n - START TIME    : ").append(DateUtil.dateToString("yyyyMMdd HHmmss", m_dStartTime));
        if (m_dMakeTime != null) {
            sb.append("\r\n - MAKE TIME     : ").append(DateUtil.dateToString("yyyyMMdd HHmmss", m_dMakeTime));
        }
        sb.append("\r\n - DURATION TIME : ").append(sDuration);
        sb.append("\r\n - CHANNEL       : MAIL");
        sb.append("\r\n--------------------------------------------------");
        sb.append("\r\n - Make Count   : ").append(m_Info.getMakingCount());
        sb.append("\r\n==================================================");
        sb.append("\r\n");
        logger.info(sb.toString());
        sb = null;
    }

    /**
     * Final banner logged from run()'s finally block. At that point m_dSendTime is set on both the
     * success and the error path.
     */
    protected void printResult() {
        long lCurrentTime = System.currentTimeMillis();

        long lduration = lCurrentTime - m_lStartTime;

        int lHour = (int) (lduration / (1000 * 60 * 60));
        int lminute = (int) ((lduration % (1000 * 60 * 60)) / (1000 * 60));
        int lsec = (int) ((lduration % (1000 * 60 * 60)) % (1000 * 60)) / 1000;
        String sDuration = lHour + ":" + lminute + ":" + lsec;

        StringBuffer sb = new StringBuffer();
        sb.append("\r\n");
        sb.append("\r\n==================================================");

        sb.append("\r\n - AbstractMailManager SEND END");

        sb.append("\r\n - Handler Type  : ").append(m_sHandlerType);
        sb.append("\r\n - CAMPAIGN NAME : ").append((String) m_htCommand.get("_CAMPAIGN_NAME"));
        sb.append("\r\n - CAMPAIGN NO   : ").append(m_iNo);
        sb.append("\r\n - TID           : ").append(m_sTid);
        sb.append("\r\n - TYPE          : ").append(m_bSchedule ? "SCHEDULE" : "REALTIME");
        sb.append("\r\n - CLIENT        : ").append(m_sClient);
        sb.append("\r\n - SEND MODE     : ").append(m_bRealSend ? "REAL" : "TEST");
        sb.append("\r\n - START TIME    : ").append(DateUtil.dateToString("yyyyMMdd HHmmss", m_dStartTime));
        if (m_dMakeTime != null) {
            sb.append("\r\n - MAKE TIME     : ").append(DateUtil.dateToString("yyyyMMdd HHmmss", m_dMakeTime));
        }
        sb.append("\r\n - END TIME      : ").append(DateUtil.dateToString("yyyyMMdd HHmmss", m_dSendTime));
        sb.append("\r\n - DURATION TIME : ").append(sDuration);
        sb.append("\r\n - CHANNEL       : MAIL");
        sb.append("\r\n--------------------------------------------------");
        sb.append("\r\n - Total Count   : ").append(m_Info.getTotalCount());
        sb.append("\r\n - Send Count    : ").append(m_Info.getSendCount());
        sb.append("\r\n--------------------------------------------------");
        sb.append("\r\n").append(m_Info.toString());
        sb.append("\r\n==================================================");
        sb.append("\r\n");
        logger.info(sb.toString());

        try {
            if (m_sClient.equals(Const._EM)) {
                String.valueOf(m_htCommand.get("_SEND_MODE")).equals("T");
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }

        sb = null;

    }

    /**
     * Returns null after close().
     */
    public MonitorInfo getMonitorInfo() {
        return m_Info;
    }

    /**
     * Logs only when tracing is on in Config.
     */
    public void trace(String msg) {
        if (Config.isTrace()) {
            logger.info("[MailManger:" + m_sTid + "] " + msg);
        }
    }

    /**
     * Returns null for a skipped slot or after close().
     */
    public SendManager getSendManager(int iIndex) {
        return m_saServers[iIndex];
    }

}

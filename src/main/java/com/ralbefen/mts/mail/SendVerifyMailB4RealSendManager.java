/*
 * Runs one preview pass of a job's handler script before the real send. The constructor reads the
 * job's command table: it splits the transaction id into a numeric prefix and sequence, and reads
 * the client, send mode and handler type. On the server whose sid is MTS1, run copies the command
 * into a script context, adds the preview flag and server, spool and JDBC settings, then starts a
 * single _Handler and waits for it. The handler either compiles the script with the pscript front
 * end and runs it in PscriptVM (type "S") or evaluates it with GroovyShell (any other type). It
 * then records its status and the make time.
 */
package com.ralbefen.mts.mail;

import com.ralbefen.ASE.pscript.ASEConsole;
import com.ralbefen.ASE.pscript.CompileFrontEnd;
import com.ralbefen.ASE.pscript.PCode;
import com.ralbefen.ASE.pscript.PscriptVM;
import com.ralbefen.ASE.pscript.ScrProperties;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.util.dto.Job;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendVerifyMailB4RealSendManager extends Thread {
	private final static Logger logger = LoggerFactory.getLogger(SendVerifyMailB4RealSendManager.class);
	
    /**
     * The single handler thread started by run.
     */
    private _Handler           handlers;
    protected Hashtable        m_htCommand;               // 해석할 job
    protected ScrProperties    contexts;

    protected String           m_sTid;

    protected int              m_iNo                    = 0;              // tid 앞 15 byte
    protected long             m_lResultSeq             = 0;              // tid 15 byte 이후
    protected String           m_sClient;
    boolean                    m_bSchedule              = true;         // 작업 분류
    protected boolean          m_bRealSend              = true;
    protected int              m_iHandlerThreadNum      = 0;
    protected String           m_sRequestTime;

    protected long             m_lStartTime             = 0;
    protected Date             m_dStartTime;
 protected Date m_dStartTime2;
    protected Date             m_dMakeTime;
    protected Date             m_dSendTime;
    protected String           m_sStartTimeyyyyMMddHHmm;
    protected String           m_sStartTime_yyyy_MM_dd_HHmmss;
    protected String           m_sMakeTime_yyyy_MM_dd_HHmmss;
    protected Job              m_Job;

    protected boolean          m_bCommit                = false;
    /** 최초 작업을 요청한 서버가 fail시 재기동 받을 타겟 서버의 SID */
    protected String           m_sFailServerSidOfCurrentJob = System.getProperty("sid");

    protected DeliveryController m_dcController;

    protected String           m_sHandlerType  = "G";

    protected Timer            timer;

    /**
     * Runs the script from the _HANDLER entry of its context on its own thread and writes the make
     * time back into the enclosing manager.
     */
    protected class _Handler extends Thread {
        /**
         * Becomes "END" on success or "ERROR: " plus the exception text on failure. It stays
         * "RUNNING" while the script runs.
         */
        private String              m_sStatus  = "RUNNING";
        private ScrProperties       m_scrContext;

        private String              m_sTid;
        private int                 m_iHandlerID = -1;

        public String getStatus() {
            return m_sStatus;
        }

        public _Handler(ScrProperties scrContext) {
            this.m_scrContext = scrContext;
            // Writes the enclosing manager's handler type, which run uses to pick the engine.
            m_sHandlerType = (String) m_scrContext.get("_HANDLER_TYPE");
        }

        public void run() {
            CompileFrontEnd parser = null;
            PCode  pcode = null;
            PscriptVM pvm = null;
            StringWriter swOut = null;

            m_iHandlerID = (Integer.parseInt((String) m_scrContext.get("_HANDLER_ID")));
            m_sTid = (String) m_scrContext.get("_TID");

            GroovyShell gs = null;
            Binding binding = null;
            try {

                // Any type other than "S" goes to Groovy. A null type throws here and ends as an
                // ERROR status.
                if (m_sHandlerType.equals("S")) {
                    parser = new CompileFrontEnd();
                    pcode = parser.processFrontEnd((String) m_scrContext.get("_HANDLER"));

                    pvm = new PscriptVM(pcode);
                    swOut = new StringWriter();

                    pvm.setContext(m_scrContext);
                    logger.info(new StringBuilder("[").append(m_sTid).append("][")
                    		.append(m_iHandlerID).append("] COMPILE END ").toString());
                    pvm.exec(swOut);
                    m_sStatus = "END";
                    logger.info(new StringBuilder("[").append(m_sTid).append("][")
                    		.append(m_iHandlerID)	.append("] EXEC END ").toString());
                } else {
                    binding = new Binding();
                    // The Groovy script sees the context as "context" and a console object as
                    // "Console".
                    binding.setProperty("context", m_scrContext);
                    binding.setProperty("Console", new ASEConsole());
                    gs = new GroovyShell(binding);
                    logger.info(new StringBuilder("[").append(m_sTid).append("][")
                    		.append(m_iHandlerID).append("] EXEC Start ").toString());
                    gs.evaluate((String) m_scrContext.get("_HANDLER"));
                    m_sStatus = "END";
                    logger.info(new StringBuilder("[").append(m_sTid).append("][")
                    		.append(m_iHandlerID).append("] EXEC END ").toString());
                }

            } // try
            catch (Exception e) {
                m_sStatus = new StringBuilder("ERROR: ").append(e.toString()).toString();
                logger.error(e.getMessage(), e);
                return;
            } catch (Error err) {
                m_sStatus = new StringBuilder("ERROR: ").append(err.toString()).toString();
                logger.error(err.getMessage(), err);
                return;
            }finally {
                m_dMakeTime = new Date();
                m_sMakeTime_yyyy_MM_dd_HHmmss = DateUtil.dateToString("yyyy-MM-dd HH:mm:ss", m_dMakeTime);
                PCode.closeQuietly(pcode);
                CompileFrontEnd.closeQuietly(parser);
                PscriptVM.closeQuietly(pvm);
                IOUtil.closeQuietly(swOut);
                ScrProperties.freeQuietly(m_scrContext);
                m_scrContext = null;
            }
        }
    }

    public SendVerifyMailB4RealSendManager(Job job, boolean bIsSchedule) {
    	this.m_Job = job;
        this.m_bSchedule = bIsSchedule;

        m_htCommand = m_Job.getJobCommand();
        m_bSchedule = bIsSchedule;
        m_sTid = (String) m_htCommand.get("_TID");
        // The transaction id must have at least 15 characters. The first 15 must parse as an int,
        // so they need leading zeros to stay at or below 2147483647, and the rest must parse as a
        // long.
        m_iNo = Integer.parseInt(m_sTid.substring(0, 15));
        m_lResultSeq = Long.parseLong(m_sTid.substring(15));
        m_sClient = (String) m_htCommand.get("_CLIENT");
        // Only "R", in any case, marks a real send; any other mode is a test send. A missing
        // _SEND_MODE throws here.
        m_bRealSend = ((String) m_htCommand.get("_SEND_MODE")).equalsIgnoreCase("R");
        m_sRequestTime = (String) m_htCommand.get("_REQUEST_TIME");
        
        m_sHandlerType = (String) m_htCommand.get("_HANDLER_TYPE");

    }

    public void run() {
        // Only MTS1 makes the preview; on other servers the real send goes on at once.
        if (System.getProperty("sid").equals("MTS1")) {
            Enumeration enu = null;
            String sKey = null;

            try {
                contexts = new ScrProperties();
                enu = m_htCommand.keys();
                
                while (enu.hasMoreElements())
                {
                    sKey = (String) enu.nextElement();
                    contexts.put(sKey, m_htCommand.get(sKey));
                }
                
                // Marks the run as a preview for the script, with one handler, id 0 of 1.
                contexts.put("_PREVIEW_YN", "Y");
                contexts.put("_HANDLER_ID", "0");
                contexts.put("_HANDLER_THREAD_NUM", "1");
                contexts.put("_RECOVER_SERVER_SID", this.m_sFailServerSidOfCurrentJob);
                contexts.put("_SERVER_ROOT", Config.getServerRoot());
                contexts.put("_SPOOL", Config.getSpool());
                contexts.put("_TID", m_sTid);
                contexts.put("_BUFFERING_SIZE", String.valueOf(Config.getMakeBuffering()));

                contexts.put("_MAX_USERS_PER_DOMAIN", String.valueOf(Config.getSendPerSession()));

                contexts.put("_jdbc.driver", Config.getJdbcDriver());
                contexts.put("_jdbc.url", Config.getJdbcUrl());
                contexts.put("_jdbc.user", Config.getJdbcUser());
                contexts.put("_jdbc.password", Config.getJdbcPassword());
                contexts.put("_jdbc.encoding", Config.getJdbcCodec());

                if(Config.isTrace())contexts.setTrace();

                handlers = new _Handler(contexts);
                // Above the normal priority of 5.
                handlers.setPriority(8);
                handlers.start();

                enu = null;
                sKey = null;
                // Blocks until the handler finishes. After the join, the make time written by the
                // handler thread is visible here.
                handlers.join();

                m_dSendTime = new Date();

            } catch (Exception e) {
            	logger.error("[SendVerifyMailB4RealSendManager] Error Occurred", e);
                // Fills in whichever timestamps are still null after a failure such as an
                // interrupted join.
                if (m_dMakeTime == null) {
                    m_dMakeTime = new Date();
                }
                if (m_dSendTime == null) {
                    m_dSendTime = new Date();
                }
            }finally {
                // Runs whether or not the handler succeeded.
                trace("finally");
                close();
            }
        }

    }

    /**
     * True only when the send mode was "R".
     */
    public boolean isReadSend() {
        return m_bRealSend;
    }

    public void close() {

    }

    /**
     * Creates an empty marker file, or truncates an existing one. Its name is the transaction id,
     * then the client, then R for real or T for test, then ".end", placed in the spool of the
     * server recorded at construction.
     */
    private void makeEndFile() {
        FileWriter fw = null;
        PrintWriter pw = null;
        try {
            // 로컬 루트에 end파일 생성
            StringBuffer sb = new StringBuffer()
            .append(Config.getMTSSpool(m_sFailServerSidOfCurrentJob))
            .append("/").append(m_sTid)
            .append(m_sClient)
            .append(m_bRealSend?"R":"T").append(".end");

            fw = new FileWriter(sb.toString(), false);
            pw = new PrintWriter(fw, true);

        } catch (Exception e) {
        	logger.error("[MakeManager] error: ", e);
        }finally {
            IOUtil.closeQuietly(pw);
            IOUtil.closeQuietly(fw);
        }
    }

    public void deleteEtcSpoolFilesExceptDG(){

    }

    public void trace(String msg) {
        // Logs only when tracing is enabled in Config.
        if(Config.isTrace())
        	logger.info(new StringBuilder("[MailManger:").append(m_sTid).append("] ").append(msg).toString());
    }

}

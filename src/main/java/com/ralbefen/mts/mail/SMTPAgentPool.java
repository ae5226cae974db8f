/*
 * Manages a fixed number of SMTPAgent slots, each marked EMPTY, FREE or USED, with a transaction
 * id, socket and thread held per slot. The constructor sizes every array to the maximum, builds
 * agents for the first initial slots and starts a daemon timer that logs usage when pool tracing
 * is on. get(String) claims a slot and setFree returns it, while closeSession and the list methods
 * act on slots by index.
 */
package com.ralbefen.mts.mail;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.mts.Config;

import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMTPAgentPool {
	private static final Logger logger = LoggerFactory.getLogger(SMTPAgentPool.class);
    //EMPTY : 객체 생성되지 않음
    //FREE : 생성되어 Free 되어 있음.
    //USED : 생성되어 Used 되어 있음.

    public final int EMPTY = -1;
    /**
     * These are instance constants rather than static ones, compared against entries of the status
     * array.
     */
    public final int FREE = 0;
    public final int USED = 1;

    private int m_iInitCnt = 0; //il pool 시작 쓰레드 개수.
    private int m_iMaxCnt = 0;//il pool max 쓰레드 개수.
    /**
     * Counts every slot that is not USED, EMPTY ones included.
     */
    private int m_iFreeCnt = 0;// il pool 에서 쓰리드를 사용할 수 있는 개수.

    public int[] getStatus()
    {
        return status;
    }

    public void refreshDomainsCount()
    {

    }

    private class Task extends TimerTask {
        public void run() {
            if (Config.isSmtpPoolTrace()) {
                getPoolStatus();
            }
        }
    }

    private int[] status = null;


    private String[] m_asTids = null;
    private SMTPAgent[] agents = null;//il pool
    private Thread[] agentThreads = null;
    private Socket[] m_asSocket = null;
    /**
     * Only labels log lines. The Runnable constructor leaves it true, so that pool reports itself
     * as [SCHEDULE].
     */
    private boolean m_bSchedule = true;
    
    public SMTPAgentPool(int _iInit, int _iMax, boolean bSchedule)
    {

        this.m_bSchedule = bSchedule;

        init(_iInit, _iMax);
        logger.info(new StringBuilder((bSchedule ? "[Schedule" : "[RealTime")).append("SMTPAgentPool]Init: ").append(_iInit).append(" Max: ").append(_iMax).toString());

    }

    public SMTPAgent[] getAgents() {
        return agents;
    }

    Runnable agent = null;
    public SMTPAgentPool(int _iInit, int _iMax, Runnable _agent)
    {
        this.agent = _agent;
        init(_iInit, _iMax);
    }



    private void init(int _iInit, int _iMax)
    {
        // Daemon timer, so it does not keep the JVM alive. Each pool gets its own timer.
        Timer timer = new Timer(true);
        m_iInitCnt = _iInit;
        m_iMaxCnt = _iMax;

        // _iInit must not exceed _iMax, or the agent loop below runs past the arrays.
        status = new int[m_iMaxCnt]; //smtp agent count size.
        agents = new SMTPAgent[m_iMaxCnt];
        agentThreads = new Thread[m_iMaxCnt];
        m_asTids = new String[m_iMaxCnt];
        m_asSocket = new Socket[m_iMaxCnt];

        for(int i = 0; i < m_iMaxCnt; i++)
            status[i] = EMPTY; // -1

        for(int i = 0; i < m_iInitCnt; i++)
        {
            agents[i] = new SMTPAgent(i, this);
            status[i] = FREE; // 0
        }
        // Set to the maximum, not the initial count, because EMPTY slots can still be handed out.
        // With init 5 and max 20 this gives 20 free.
        m_iFreeCnt = m_iMaxCnt;
        try
        {
        	// 풀 상태 로그 주기: 모니터 갱신 주기의 6배
        	timer.schedule(new Task(),0,Config.getMonitorRefreshTime()*6L);
        }
        catch(Exception e){}
    }

    public void setSession(int i, Socket _socket)
    {
    	m_asSocket[i] = _socket;
    }
    
    public Socket getSession(int i)
    {
        return m_asSocket[i];
    }

    public void setThread(int i, Thread _thread)
    {
    	agentThreads[i] = _thread;
    }
    
    public void setTid(int i, String Tid)
    {
    	m_asTids[i] = Tid;
    }
    
    public int getMaxCount()
    {
        return m_iMaxCnt;
    }

    public int getFreeCount()
    {
        return m_iFreeCnt;
    }

    public int getUsedCount()
    {
        return m_iMaxCnt - m_iFreeCnt;
    }

    public synchronized void setFree(int i)
    {
        // Acts only on USED slots, so freeing the same slot twice raises the free count once.
        if(status[i] == USED)
        {
            status[i] = FREE;
            m_iFreeCnt++;
            try{m_asSocket[i] = null;}catch(Exception ignore){}
            try{m_asTids[i] = null;}catch(Exception ignore){}
        } 
    }

    /**
     * Scans from index 0 and takes the first FREE or EMPTY slot, creating its agent lazily. It
     * returns null when every slot is USED.
     */
    public synchronized SMTPAgent get(String sTid)
    {
        for(int i = 0; i < m_iMaxCnt; i++)
        {
            if(status[i] != USED)
            {
                if(status[i] == EMPTY)
                    agents[i] = new SMTPAgent(i, this);
                m_asTids[i] = sTid;
                status[i] = USED;
                m_iFreeCnt--;
                return agents[i];
            }
        }
        return null;
    }

    public synchronized SMTPAgent get(int iIndex)
    {//그냥 가져옴
        // Holds null for a slot that is still EMPTY.
        return agents[iIndex];
    }

    public synchronized int getStatus(int iIndex)
    {//그냥 가져옴
        return status[iIndex];
    }

    /**
     * Closes the slot's socket if one is set, or else interrupts the thread given through
     * setThread. If no thread was registered, the exception is caught and "100 Err" is returned.
     */
    public String closeSession(int i)
    {
        try
        {
        	if (m_asSocket[i] != null)
        		IOUtil.closeQuietly(m_asSocket[i]);
        	 else
             {
        		agentThreads[i].interrupt();
        		logger.info("=====> ["+i+"] Session is not exist.. SMTPAgent interrupted....");
             }
            return "250 okey";
        }
        catch(Exception e)
        {
            logger.error(e.getMessage(), e);
            return "100 Err";
        }
        
    }

    /**
     * Reads status without the lock and lists used slot indexes with a trailing comma, for example
     * "0,3,".
     */
    public String getUsedSocketList()
    {
        StringBuffer sb = new StringBuffer();

        for(int i = 0; i < m_iMaxCnt; i++)
        {
            if(status[i] == USED)
            {
                sb.append(i).append(",");
            }
        }
        return sb.toString();
    }
    
    public synchronized String getUsedSocketList(String sTid)
    {
        StringBuffer sb = new StringBuffer();

        for(int i = 0; i < m_iMaxCnt; i++)
        {
            // Keeps only the USED slots claimed under this transaction id.
            if(status[i] == USED && m_asTids[i].equals(sTid))
            {
                sb.append(i).append(",");
            }
        }
        return sb.toString();
    }

    public void getPoolStatus()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("\r\n");
        sb.append(" * ").append((m_bSchedule ? "[SCHEDULE]" : "[REALTIME]")).append(" SMTPAgentPool Status: ");
        sb.append(" Used[").append(getUsedCount()).append("] ");
        // The free figure includes EMPTY slots.
        sb.append(" Free[").append(m_iFreeCnt).append("] ");
        sb.append("\r\n");
        logger.info(sb.toString());
    }
}

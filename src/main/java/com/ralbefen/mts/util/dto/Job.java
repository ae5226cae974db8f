package com.ralbefen.mts.util.dto;

import com.ralbefen.sw.tms.tm.Const;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 하나의 job 정보와 메시지 큐를 담는 컨테이너
 * 
 * 
 */
public class Job implements Serializable {
    private Hashtable m_htCommand = null;
    private String m_sTid = null;
    private String[] m_asTidSeqs = null;

    /**
     * Index i of m_aqFristQueue, m_aqRetryQueue and m_asTidSeqs belongs to handler thread i.
     * setJobCommand gives all three arrays the same length, taken from _MESSAGE_THREAD_NUM.
     */
    private ConcurrentLinkedQueue[] m_aqFristQueue = null;

    private ConcurrentLinkedQueue[] m_aqRetryQueue = null;

    /**
     * Default client until setJobCommand replaces it with the _CLIENT entry, which becomes null if
     * the command has none.
     */
    private String client = Const._EM;

    private static final long serialVersionUID = -1L;
    private int dnsRetryCount;
    private int mxRetryCount;



    /**
     * 서버가 내리는 command 를 설정하고 큐 배열을 생성한다
     * 
     * @param htCommand 서버가 내리는 command Data
     */
    public void setJobCommand(Hashtable htCommand) {
        this.m_htCommand = htCommand;
        this.client = (String) m_htCommand.get("_CLIENT");
        this.m_sTid = (String) m_htCommand.get("_TID");

        // _MESSAGE_THREAD_NUM must be a decimal string. A missing entry or a non-number throws
        // NumberFormatException, and a negative one throws NegativeArraySizeException. The new
        // arrays hold only nulls until setFirstQueue and setRetryQueue fill each index; calling
        // this again discards any queues already set.
        int iSeqCount = Integer.parseInt((String) m_htCommand.get("_MESSAGE_THREAD_NUM"));
        this.m_asTidSeqs = new String[iSeqCount];
        this.m_aqFristQueue = new ConcurrentLinkedQueue[iSeqCount];
        this.m_aqRetryQueue = new ConcurrentLinkedQueue[iSeqCount];

    }// end-of-setJobCommand

    public String getClient() {
        return client;
    }

    public void setClient(String _client) {
        this.client = _client;
    }

    /**
     * queue array count 리턴
     * 
     * @return int
     */
    public int getHandlerThreadSize() {
        // Throws NullPointerException until setJobCommand or setAllFristQueue has created the
        // array.
        return m_aqFristQueue.length;
    }// end-of-getHandlerThreadSize

    /**
     * first message queue에 대해 개별 index별 queue size 를 리턴
     * 
     * @param iIndex index
     * @return int
     */
    public synchronized int getFirstQueueSize(int iIndex) {
        // A slot not yet filled counts as 0, so sizes can be read while queues are still being
        // installed.
        if (m_aqFristQueue[iIndex] != null) {
            return m_aqFristQueue[iIndex].size();
        } else {
            return 0;
        }
    }// end-of-getFirstQueueSize

    /**
     * retry message queue에 대해 개별 index별 queue size 를 리턴
     * 
     * @param iIndex Index
     * @return int
     */
    public synchronized int getRetryQueueSize(int iIndex) {
        if (m_aqRetryQueue[iIndex] != null) {
            return m_aqRetryQueue[iIndex].size();
        } else {
            return 0;
        }
    }// end-of-getRetryQueueSize

    /**
     * first massage queue에 대해 전체 queue size 를 리턴한다
     * 
     * @return int
     */
    public synchronized int getFirstQueueSize() {
        // The lock only keeps out other synchronized methods of this Job. The queues themselves
        // and the setters are not covered, so the sum can change while it is being taken.
        int iCount = 0;
        for (int i = 0; i < m_aqFristQueue.length; i++) {
            iCount += getFirstQueueSize(i);
        }

        return iCount;
    }// end-of-getFirstQueueSize

    /**
     * retry massage queue에 대해 전체 queue size 를 리턴한다
     * 
     * @return int
     */
    public synchronized int getRetryQueueSize() {
        int iCount = 0;
        for (int i = 0; i < m_aqRetryQueue.length; i++) {
            iCount += getRetryQueueSize(i);
        }

        return iCount;
    }// end-of-getRetryQueueSize

    /**
     * first massage queue에 retry massage queue 를 합쳐 전체 queue size 를 리턴한다
     * 
     * @return int
     */
    public synchronized int getTotalQueueSize() {
        // Example: first queues holding 10, 0 and 5 and retry queues holding 2, 0 and 0 give 15 +
        // 2 = 17.
        return getFirstQueueSize() + getRetryQueueSize();
    }// end-of-getTotalQueueSize

    /**
     * 개별 첫번째 메시지큐를 추가<br>
     * index별 message queue 생성시 호출하여야 된다.
     * 
     * @param iIndex Index
     * @param queue First massage Queue
     */
    public void setFirstQueue(int iIndex, ConcurrentLinkedQueue queue) {
        // iIndex must be below the length set from _MESSAGE_THREAD_NUM, or
        // ArrayIndexOutOfBoundsException is thrown.
        m_aqFristQueue[iIndex] = queue;
    }// end-of-setFirstQueue

    /**
     * 개별 Retry 메시지 큐를 추가 <br>
     * index별 retry message queue index 생성시 호출하여야 된다.
     * 
     * @param iIndex Index
     * @param queue Retry massage Queue
     */
    public void setRetryQueue(int iIndex, ConcurrentLinkedQueue queue) {
        m_aqRetryQueue[iIndex] = queue;
    }// end-of-setRetryQueue

    /**
     * First massage Queue 리턴
     * 
     * @param iIndex Index
     * @return ConcurrentLinkedQueue
     */
    public ConcurrentLinkedQueue getFirstQueue(int iIndex) {
        return m_aqFristQueue[iIndex];
    }// end-of-getFirstQueue

    /**
     * Retry massage Queue 리턴
     * 
     * @param iIndex Index
     * @return ConcurrentLinkedQueue
     */
    public ConcurrentLinkedQueue getRetryQueue(int iIndex) {
        return m_aqRetryQueue[iIndex];
    }// end-of-getRetryQueue

    /**
     * Job Command 리턴
     * 
     * @return Hashtable
     */
    public Hashtable getJobCommand() {
        return m_htCommand;
    }// end-of-getJobCommand

    public ConcurrentLinkedQueue[] getAllFirstQueue() {
        return m_aqFristQueue;
    }// end-of-getAllFirstQueue

    public void setAllFristQueue(ConcurrentLinkedQueue[] queueList) {
        m_aqFristQueue = queueList;
    }// end-of-setAllFristQueue

    public ConcurrentLinkedQueue[] getAllRetryQueue() {
        return m_aqRetryQueue;
    }

    public void setAllRetryQueue(ConcurrentLinkedQueue[] queueList) {
        m_aqRetryQueue = queueList;
    }

    public String[] getTidSeqs() {
        return m_asTidSeqs;
    }


    public void setTidSeqs(String[] tidSeqs) {
        m_asTidSeqs = tidSeqs;
    }

    /**
     * tid 리턴
     * 
     * @return String
     */
    public String getTid() {
        return m_sTid;
    }

    public void setTid(String tid) {
        m_sTid = tid;
    }

    public int getDnsRetryCount() {
        return dnsRetryCount;
    }

    public void setDnsRetryCount(int _dnsRetryCount) {
        this.dnsRetryCount = _dnsRetryCount;
    }

    public int getMxRetryCount() {
        return mxRetryCount;
    }

    public void setMxRetryCount(int _mxRetryCount) {
        this.mxRetryCount = _mxRetryCount;
    }

    // m_sTid를 비교하여 아이디가 같으면 true 리턴
    @Override
    public synchronized boolean equals(Object obj) {
        // Equality uses the tid alone (identity while the tid is unset), matching hashCode, so two
        // Jobs with the same tid are equal whatever their command or queues. Changing the tid with
        // setTid while the Job sits in a hash collection makes it unreachable there.
        if (obj instanceof Job) { return (m_sTid != null ? m_sTid.equals(((Job) obj).getTid()) : this == obj); }

        return false;
    }

    @Override
    public synchronized int hashCode() {
        if (m_sTid != null) {
            return m_sTid.hashCode();
        } else {
            return super.hashCode();
        }
    }

    @Override
    public String toString() {
        return (m_sTid);
    }// end-of-toString

}// end-of-Job

/*
 * Holds one upload task's values in plain fields, all filled by the constructor and returned
 * unchanged by the getters. Every field except the client can be replaced later through a setter.
 * Nothing here checks or derives any value.
 */
package com.ralbefen.mts.util.dto;

public class MimeInfoUploadJob {
    private String m_sClient;
    private boolean m_bDelete;
    private long m_lResultSeq;
    private long m_lEnqueueTime;
    private int m_iNo;
    private String m_sFilePath;
    private String m_sTid;
    private String m_sTid_Index;
    private int m_iChannelType;

    /**
     * The parameters put _sTid and _sTid_Index before _filePath, which is not the field order.
     * Swapping these adjacent String arguments still compiles and silently stores the wrong
     * values. Every argument is stored as given, with no null or range checks.
     */
    public MimeInfoUploadJob(String _sClient, boolean _bDelete, long _lResultSeq, long _lEnqueueTime, int _iNo,
            String _sTid, String _sTid_Index, String _filePath, int _iChannelType) {
        m_sClient = _sClient;
        m_bDelete = _bDelete;
        m_lResultSeq = _lResultSeq;
        m_lEnqueueTime = _lEnqueueTime;
        m_iNo = _iNo;
        m_sTid = _sTid;
        m_sTid_Index = _sTid_Index;
        m_sFilePath = _filePath;
        m_iChannelType = _iChannelType;
    }


    public boolean isbDelete() {
        return m_bDelete;
    }


    public void setDelete(boolean delete) {
        m_bDelete = delete;
    }

    public String getClient() {
        return m_sClient;
    }

    public int getNo() {
        return m_iNo;
    }


    public void setNo(int no) {
        this.m_iNo = no;
    }


    public long getEnqueueTime() {
        return m_lEnqueueTime;
    }


    public void setEnqueueTime(long enqueueTime) {
        this.m_lEnqueueTime = enqueueTime;
    }


    public long getResultSeq() {
        return m_lResultSeq;
    }


    public void setResultSeq(long resultSeq) {
        this.m_lResultSeq = resultSeq;
    }


    public String getFilePath() {
        return m_sFilePath;
    }


    public void setFilePath(String filePath) {
        this.m_sFilePath = filePath;
    }


    public String getTid() {
        return m_sTid;
    }


    public void setTid(String tid) {
        this.m_sTid = tid;
    }


    public String getTid_Index() {
        return m_sTid_Index;
    }


    public void setTid_Index(String tid_Index) {
        this.m_sTid_Index = tid_Index;
    }

    public void setChannelType(int type) {
        this.m_iChannelType = type;
    }

    public int getChannelType() {
        return m_iChannelType;
    }
}

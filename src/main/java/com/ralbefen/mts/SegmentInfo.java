package com.ralbefen.mts;

/**
 * 세그먼트 정보 Class
 */
class SegmentInfo
{    
    /** dbinfo_seq */
    int m_iDbinfoSeq; 
    
    /** SQL Head */
    String m_strSqlHead; 
    
    /** SQL Body */
    String m_strSqlBody; 
    
    /** SQL Tail */
    String m_strSqlTail; 
	
	
    /***
	 * SegmentInfo 생성자.
     * 
     * @param _iDbinfoSeq 
     * @param _strSqlHead 
     * @param _strSqlBody 
     * @param _strSqlTail 
	 */
	public SegmentInfo(int _iDbinfoSeq, String _strSqlHead, String _strSqlBody, String _strSqlTail)
    {
		// Values are stored as given. A null head, body or tail is allowed here; RequestValidator
		// replaces it with an empty string only when building the query.
		this.m_iDbinfoSeq = _iDbinfoSeq;
        this.m_strSqlHead = _strSqlHead;
        this.m_strSqlBody = _strSqlBody;
        this.m_strSqlTail = _strSqlTail;
    }
    
    
	/**
	 * dbinfo_seq Getter
     * 
	 * @return
	 */
	public int getDbinfoSeq()
	{
		// The key used to look up the recipient DB connection row in nvdbinfo.
		return m_iDbinfoSeq;
	}
    
    
    /**
     * Sql Head Getter
     * 
     * @return
     */
    public String getSqlHead()
    {
        return m_strSqlHead;
    }
    
    
    /**
     * Sql Body Getter
     * 
     * @return
     */
    public String getSqlBody() 
    {
        return this.m_strSqlBody;
    }
    
    
    /**
     * Sql Tail Getter
     * 
     * @return
     */
    public String getSqlTail()
    {
        return m_strSqlTail;
    }
	
}

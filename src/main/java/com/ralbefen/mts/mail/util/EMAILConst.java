package com.ralbefen.mts.mail.util;

public class EMAILConst {

	public static int msglen = 1024;
	public static byte[] header = 
		{0,2,1,0,0,1,0,0,0,0,0,0};
 	/**
 	 * Follows the array's length, 12 now, so it stays right if header changes.
 	 */
 	public static int head_len = header.length;
 	
 	//operation type 
    public static int OP_ST_QUERY = 0; //Standard query
    public static int OP_IN_QUERY = 1; //Inverse query
    public static int OP_SER_STATUS = 2; //Server status request
    
    //query type------------------
    public static int QT_A = 1; //host address
    public static int QT_NS = 2; //authoritative name server
    public static int QT_CNAME = 5; //canonical name for an alias
    public static int QT_PTR = 12; //domain name pointer
    public static int QT_HINFO = 13; //host information
    public static int QT_MX = 15; //mail exchange
    public static int QT_TXT = 16; //text strings
    
    //Constants Definition for SMTP ----------
    public static final String DNS = "DNS";
    public static final String CONN = "CONN";
    public static final String INITIAL = "INITIAL";
    public static final String HELO = "HELO";
    public static final String VERY = "VERY";
    public static final String MFRM = "MFRM";
    public static final String RCPT = "RCPT";
    public static final String DATA = "DATA";
    public static final String RSET = "RSET";
}

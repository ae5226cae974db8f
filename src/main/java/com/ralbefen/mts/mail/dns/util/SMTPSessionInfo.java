package com.ralbefen.mts.mail.dns.util;

import com.ralbefen.common.io.IOUtil;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for an SMTP connection holder: subclasses supply the socket and its timeout, and this class
 * keeps the reader and writer on that socket plus step and reply fields. close releases only the
 * reader, the writer and the reply message, leaving the socket to subclasses.
 */
public abstract class SMTPSessionInfo {
	
	private static final Logger logger = LoggerFactory.getLogger(SMTPSessionInfo.class);
	
	public abstract Socket getSock();
	public abstract void setSock(Socket _sock);
	public abstract void setSoTimeout(int _iTimeout);

	protected BufferedReader m_br;
	protected PrintWriter m_pw;
	protected String	m_sStep;
	protected String    m_sRtnCode;
	private String	m_sRtnMsg;
		
	// getter/setter
	public BufferedReader getReader() {return m_br;}
	public void setReader(BufferedReader _br){this.m_br = _br;}
	public PrintWriter getWriter() {return m_pw;}
	public void setWriter(PrintWriter _pw) {this.m_pw = _pw;}
	
	public void close() {
		IOUtil.closeQuietly(m_br);
		IOUtil.closeQuietly(m_pw);
		
		m_sRtnMsg = null;
	}
	
	/**
	 * Accepts null so callers can close in finally without a check.
	 */
	public static void closeQuietly(SMTPSessionInfo sessionInfo) {
		if (sessionInfo != null) {
			sessionInfo.close();
		}
	}
}

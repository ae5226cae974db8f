/*
 * Reports one UploadJob to the uploader service over a line-based TCP protocol. The constructor
 * connects, with a 60 s connect and read timeout, and builds the reader and writer. execute then
 * runs a fixed sequence: expect a 220 greeting, send SID, INDEX, TID, TYPE and COMMIT each
 * expecting 250, then QUIT expecting 221. An unexpected or missing reply throws IOException, which
 * stops the sequence; execute logs it and closes the socket in every case, so one instance serves
 * a single execute call.
 */
package com.ralbefen.mts.mail.util;

import com.ralbefen.mts.Config;
import com.ralbefen.mts.util.dto.UploadJob;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploaderConnector {
	private static final Logger logger = LoggerFactory.getLogger(UploaderConnector.class);

	private Socket m_sock;
	private BufferedReader m_br;	
	private PrintWriter m_pw;
	private String m_sLine;

	private UploadJob m_Job;
	
	public UploaderConnector(UploadJob _jJob) throws Exception {		
		m_Job = _jJob;
		String host = Config.getUploaderBindAddress();
		// Falls back to the general bind address only when no uploader address is configured; a
		// failed connect makes the constructor throw.
		if (host == null) {
			host = Config.getBindAddress();
		}
		// Socket 연결
		m_sock = new Socket();
		m_sock.connect(new InetSocketAddress(host, Config.getUploaderPort()), 60000);
		m_sock.setSoTimeout(60000);

		// Only the reader's charset is configurable; the writer uses the platform default
		// encoding.
		if (Config.useFileEncoding()) {
			m_br = new BufferedReader(new InputStreamReader(m_sock.getInputStream(),Config.getFileEncoding()));
		} else {
			m_br = new BufferedReader(new InputStreamReader(m_sock.getInputStream()));
		}

		m_pw = new PrintWriter(m_sock.getOutputStream(), true);
	}
	
	public void execute(){
		try {		
			// Socket 접속 확인
			this.getConnectionMsg();
			
			// SEND SID
			this.sendSid();
			
			// SEND INDEX
			this.sendIndex();
			
			// SEND TID
			this.sendTid();
			
			// SEND TYPE
			this.sendType();
			
			// COMMIT 명령 전송
			this.sendCommit();
			
			// 커넥션 종료
			this.sendQuit();
		} catch (Exception ex) {
			// Failures are logged, not rethrown, so the caller cannot tell whether the job was
			// committed.
			logger.error(ex.getMessage(),ex);
		} finally {
			try {
				m_sock.close();
			} catch (IOException e) {
				logger.error(e.getMessage(),e);
			}
		}
	}	
	
	/**
	 * 소켓 접속 결과를 확인한다.<br>
	 */
	private void getConnectionMsg() throws IOException {		
		m_sLine = this.readln();
		// A null line means the server closed the connection before replying.
		if (m_sLine == null || m_sLine.startsWith("220") == false){
			throw new IOException("invalid mts reply '" + m_sLine + "'.");
		}
	}
	
	/**
	 * SID를 전송한다.<br>
	 */
	private void sendSid() throws IOException {
		try {
			// The value comes from the "sid" system property; if it is unset the line sent is
			// "SID:null".
			String sTmp = new StringBuffer("SID:").append(System.getProperty("sid")).toString();
			this.println(sTmp);
			m_sLine = this.readln();
			if (m_sLine == null || m_sLine.startsWith("250") == false){
				throw new IOException("invalid mts reply '" + m_sLine + "'. lbs message was '" + sTmp + "'");
			}
		} catch (IOException e) {
			throw e;
		}
	}
	
	/**
	 * TID를 전송한다.<br>
	 */
	private void sendTid() throws IOException {
		try {
			String sTmp = new StringBuffer("TID:").append(m_Job.getTid()).toString();
			this.println(sTmp);
			m_sLine = this.readln();
			if (m_sLine == null || m_sLine.startsWith("250") == false){
				throw new IOException("invalid mts reply '" + m_sLine + "'. lbs message was '" + sTmp + "'");
			}
		} catch (IOException e) {
			throw e;
		}
	}	
	
	/**
	 * INDEX를 전송한다.<br>
	 */
	private void sendIndex() throws IOException {
		try {
			StringBuffer sb = new StringBuffer("INDEX:");
			sb.append(m_Job.getIndex());
			String sTmp = sb.toString();
			this.println(sTmp);
			m_sLine = this.readln();
			if (m_sLine == null || m_sLine.startsWith("250") == false){
				throw new IOException("invalid mts reply '" + m_sLine + "'. lbs message was '" + sTmp + "'");
			}
		} catch (IOException e) {
			throw e;
		}
	}
	
	/**
	 * TYPE을 전송한다.<br>
	 */
	private void sendType() throws IOException {
		try {
			// Fields are joined with no separator. Send mode "E", type "SCHEDULE", client "ABC",
			// class "H" and channel "M" give "TYPE:ESCHEDULEabcHM". Any type other than SCHEDULE
			// becomes REALTIME.
			StringBuffer sb = new StringBuffer("TYPE:");
			// SendMode(Email/Sms/...)
			sb.append(m_Job.getSendMode());
			// JobType (Schedule, Realtime)
			if (m_Job.getType().equalsIgnoreCase("SCHEDULE"))
				sb.append("SCHEDULE");
			else
				sb.append("REALTIME");
			// Client
			sb.append(m_Job.getClient().toLowerCase());
			// Mime(HTML,TEXT)
			sb.append(m_Job.getJobClass());
			// ChannelType
			sb.append(m_Job.getChannelType());
			// A null job type or client throws NullPointerException here, which execute catches
			// and logs like a protocol error.
			String sTmp = sb.toString();
			this.println(sTmp);
			m_sLine = this.readln();
			if (m_sLine == null || m_sLine.startsWith("250") == false){
				throw new IOException("invalid mts reply '" + m_sLine + "'. lbs message was '" + sTmp + "'");
			}
		} catch (IOException e) {
			throw e;
		}
	}	
	
	
	/**
	 * COMMIT 명령 전송.<br>
	 */
	private void sendCommit() throws IOException {		
		this.println("COMMIT");		
		m_sLine = this.readln();
		if (m_sLine == null || m_sLine.startsWith("250") == false){
			throw new IOException("invalid mts reply '" + m_sLine + "'. lbs message was '" + "COMMIT" + "'");
		}
	}
	
	/**
	 * 소켓 커넥션을 종료한다. <br>
	 */
	private void sendQuit() throws IOException {		
		this.println("QUIT");		
		m_sLine = this.readln();
		// QUIT is the only command whose success reply is 221 rather than 250.
		if (m_sLine == null || m_sLine.startsWith("221") == false){
			throw new IOException("invalid mts reply '" + m_sLine + "'. lbs message was '" + "QUIT" + "'");
		}
	}

	private String readln() throws IOException {
		// Returns null at end of stream, which every caller treats as an invalid reply.
		String line = m_br.readLine();
		return line;
	}
	
	private void println(String _sContent) {
		m_pw.print(_sContent);
		// The CRLF terminator is written explicitly instead of println's platform line separator.
		m_pw.print("\r\n");
		m_pw.flush();
		_sContent = null;
	}
}

/*
 * Extends SMTP session info with the socket the session runs over, so that closing the session
 * also closes that socket.
 */
package com.ralbefen.mts.mail.dns.util;

import com.ralbefen.common.io.IOUtil;

import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOSMTPSessionInfo extends SMTPSessionInfo {
	private static final Logger logger = LoggerFactory.getLogger(IOSMTPSessionInfo.class);
	private Socket m_sock;

	/**
	 * @return Returns the sock.
	 */
	public Socket getSock() {
		return m_sock;
	}

	/**
	 * @param sock The sock to set.
	 */
	public void setSock(Socket sock) {
		m_sock = sock;
	}

	/**
	 * Any exception, including the NullPointerException thrown when no socket has been set, is
	 * logged and not rethrown.
	 */
	public void setSoTimeout(int iMaxTimeout) {
		try {
			m_sock.setSoTimeout(iMaxTimeout);
		} catch (Exception ex) {
			logger.error(ex.getMessage(),ex);
		}
	}

	public void close(){
		IOUtil.closeQuietly(m_pw);
		IOUtil.closeQuietly(m_br);
		IOUtil.closeQuietly(m_sock);
		
		// The writer, reader and socket are closed before the superclass close runs.
		super.close();
	}
	public static void closeQuietly(IOSMTPSessionInfo sessionInfo){
		if(sessionInfo != null){
			sessionInfo.close();
		}
	}

}

package com.ralbefen.mts;

import com.ralbefen.common.io.IOUtil;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TMS접속을 받아드기는 MTS의 Main Thread
 * 개별 TMS Connection에 대해 하나의 LTSParser를 생성함.
 *
 */
public class LTSListener extends Thread {
	// System Logger
    private static final Logger logger = LoggerFactory.getLogger(LTSListener.class);	
	private ServerSocket svrsck;

	/**
	 * ServerSocket Create - bind
	 * ServerSocket에 연결된 Socket이 있는경우 Socket accept후 LTSParser생성 및 시작
	 */
	public void run() {
		try {
			// ServerSocket 생성
			if(!Config.useBindAddress()){
				// Backlog of 50 pending connections; without a bind address it listens on all
				// local addresses.
				svrsck = new ServerSocket(Config.getPort(), 50);
			}else{
				svrsck = new ServerSocket(Config.getPort(), 50, InetAddress.getByName(Config.getBindAddress()));
			}
			logger.info("Listening on port " + Config.getPort());

			// closeServerSocket makes accept throw; once keepRunning is false, that error is not
			// logged and the loop ends.
			while (JobManager.isKeepRunning()) {
				try {
					LTSParser parser = null;
					Socket sck = svrsck.accept();			// ServerSocket에 전송받을 Socket이 bind될때 까지 Thread 작업 Block
					parser = new LTSParser(sck);
					parser.start();
				}
				catch (Exception ex) {
					if (JobManager.isKeepRunning()) {
						logger.error("LtsListener.run(): ", ex);
					}
				}
			}
		}
		catch (Exception e) {
			logger.error("LtsListener.run(): ", e);
			// Failing to open the listening socket ends the process with status -1.
			System.exit(-1);
			return;
		}
		finally {
			IOUtil.closeQuietly(svrsck);
			svrsck = null;
		}
	}

	public void closeServerSocket() {
	    IOUtil.closeQuietly(svrsck);
	}
}

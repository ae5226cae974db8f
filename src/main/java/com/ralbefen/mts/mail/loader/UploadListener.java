/*
 * Runs as a thread that opens a server socket on the configured uploader port, bound to the
 * configured address when that option is on, and accepts connections forever, starting a separate
 * UploadParser thread for each one.
 */
package com.ralbefen.mts.mail.loader;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.mts.Config;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MTS업로더가 받은 소켓 포트를 검사한다.
 *
 *
 */
public class UploadListener extends Thread {

	
	/** 로거 */
	private static final Logger logger = LoggerFactory.getLogger(UploadListener.class);

	/** 포트 소켓 */
    private ServerSocket svrsck;
    
	public void run() {
    	try{
    		if (!Config.useBindAddress()) {
    			svrsck = new ServerSocket(Config.getUploaderPort(),50);    			
    		} else {
    			svrsck = new ServerSocket(Config.getUploaderPort(),50,
    					InetAddress.getByName(Config.getBindAddress()));    			
    		}
    		logger.info("Listening on port " + Config.getUploaderPort());
    		
    		while (true) {
        		try {
                 	Socket sck = svrsck.accept();
                    new UploadParser(sck).start();
        		} catch(Exception ex) {
        			// A failure in one accept or parser start is only logged, and the loop keeps
        			// listening.
        			logger.error("UploadListener(): " , ex);
        		}
    		}

    	} catch ( Exception e ) {
   			logger.error("UploadListener(): ", e);
   			// If the socket cannot be opened, for example because the port is taken, the whole
   			// process exits with status -1.
   			System.exit(-1);
    	} finally {
    		IOUtil.closeQuietly(svrsck);
    		svrsck = null;
    	}
    }

}

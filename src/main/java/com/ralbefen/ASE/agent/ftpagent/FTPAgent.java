package com.ralbefen.ASE.agent.ftpagent;

import com.ralbefen.common.net.FtpClient;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/************************************************************
 * Class Name     : FTPAgent
 * Description    : FTP 접속 관련
************************************************************/
public class FTPAgent {
	/**
	 * Only the one-argument constructor sets this field. After the no-argument constructor it
	 * stays null, so every method that uses it throws NullPointerException.
	 */
	private FtpClient ftpclient;
	private String ClassName;
	/**
	 * Transfer mode passed to every getFile and upLoad call until setMode replaces it.
	 */
	private String mode = "I";
	private String remoteDir;
	private String localDir;
	private static final Logger logger = LoggerFactory.getLogger(FTPAgent.class);
	
	/**
	 * Constructor for FTPagent
	 */
	public FTPAgent() {
	}

	/**
	 * 지정한 서버에 대한 FtpClient 생성
	 */
	public FTPAgent(String servername) {
		ftpclient = new FtpClient(servername, false);
	}
	
	/**
	 *  FTP Server Logon 
	 */
	public void logOn(String user, String pwd) throws Exception {
		try {
			ftpclient.logOn(user, pwd);
		} catch(Exception e) { 
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 *  FTP Server Dir 이동
	 */
	public void cd(String path) throws Exception {
		try {
			ftpclient.changeDir(path);
		} catch(Exception e) { 
			logger.error(e.getMessage(), e);
			throw e; 
		}
	}

	/**
	 *  FTP Mode 설정
	 */
	public void setMode(String mode) throws Exception {
		try {
			this.mode = mode;
		} catch(Exception e) { 
			logger.error(e.getMessage(), e);
			throw e; 
		}
	}

	/**
	 *  FTP Server Get Data Return
	 */
	public String getFile(String path) throws Exception {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream(1024);
			logger.debug("start retrieve");
			int rtn = ftpclient.getFile(path, buf, mode);
			logger.debug("Ftpclient Return: " + String.valueOf(rtn));
			logger.debug("end retrieve");

			// Only -1 counts as no data. Any other return value hands back the buffer, so an empty
			// remote file also yields "", just like a failed retrieve.
			if(rtn != -1) {
				logger.debug("ftpagent: " + buf.toString());
				return buf.toString();
			} else {
				logger.debug("ftpagent: no data");
				return "";
			}
		} catch(Exception e) { 
			logger.error(e.getMessage(), e);
			throw e; 
		}
	}

	/**
	 *  FTP Server Get Data 파일로 저장
	 */
	public String getFileNSave(String path, String pathSave) throws Exception {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream(1024);
			logger.debug("start retrieve");
			int rtn = ftpclient.getFile(path, buf, mode);
			logger.debug("Ftpclient Return: " + String.valueOf(rtn));
			logger.debug("end retrieve");

			if(rtn != -1) {
				// Append is false, so any existing file at pathSave is overwritten.
				DataOutputStream dos = new DataOutputStream(new FileOutputStream(pathSave, false));
				try {
					dos.write(buf.toByteArray());
				} finally {
					dos.close();
				}
				// Bytes are decoded with the platform default charset, the same way as in getFile.
				return buf.toString();
			} else {
				logger.debug("ftpagent: no data");
				return "";
			}
		} catch(Exception e) { 
			logger.error(e.getMessage(), e);
			throw e; 
		}
	}

	/**
	 *  FTP Server Data Put 처리
	 */
	public void putFile(String filePath) throws Exception {
		try {
			// remoteDir and localDir come from their setters. If either setter was not called,
			// null is passed through.
			ftpclient.upLoad(remoteDir, localDir, filePath, mode);
		} catch(Exception e) { 
			logger.error(e.getMessage(), e);
			throw e; 
		}
	}
	
	/**
	 *  FTP Server Data Put처리 관련 Remote Directory Setting
	 */
	public void setRemoteDir(String remoteDir) 
	{
		this.remoteDir = remoteDir;
	}
	
	/**
	 *  FTP Server Data Put처리 관련 Local Directory Setting
	 */
	public void setLocalDir(String localDir) 
	{
		this.localDir = localDir;
	}
	
	/**
	 *  FTP Close
	 */
	public void close() {
		ftpclient.close();	
	}
    
	/**
	 * 무조건 close 하기 위해 만든 메서드. 
	 */
    public static void closeQuietly(FTPAgent ftpAgent) {
        // Only a null agent is skipped. An agent built without a server name still throws from
        // close.
        if (ftpAgent != null) {
            ftpAgent.close();
        }
    }
}

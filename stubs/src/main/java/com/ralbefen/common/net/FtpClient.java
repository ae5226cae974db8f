// Stand-in for the maker's com.ralbefen.common.net.FtpClient (FTP client for fetch and upload), written from its callers.
package com.ralbefen.common.net;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpClient {
	private static final Logger logger = LoggerFactory.getLogger(FtpClient.class);
	private static final int PORT = 21;

	private final String host;
	private final boolean debug;
	private final FTPClient ftp = new FTPClient();

	/** Connects at logOn; debug logs each reply of the server. */
	public FtpClient(String host, boolean debug) {
		this.host = host;
		this.debug = debug;
	}

	/** Connects to port 21 and logs in; passive mode, binary type. */
	public void logOn(String user, String password) throws IOException {
		ftp.connect(host, PORT);
		trace();
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
			String reply = ftp.getReplyString();
			close();
			throw new IOException("FTP server " + host + " refused connection: " + reply);
		}
		if (!ftp.login(user, password)) {
			String reply = ftp.getReplyString();
			close();
			throw new IOException("FTP login failed on " + host + ": " + reply);
		}
		trace();
		ftp.enterLocalPassiveMode();
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
	}

	public void changeDir(String path) throws IOException {
		if (!ftp.changeWorkingDirectory(path)) {
			throw new IOException("FTP cd " + path + " failed: " + ftp.getReplyString());
		}
		trace();
	}

	/**
	 * Copies the remote file into out. mode "A" transfers as ASCII, anything else as binary.
	 * Returns the number of bytes copied, or -1 when the server gives no such file.
	 */
	public int getFile(String remote, OutputStream out, String mode) throws IOException {
		setMode(mode);
		InputStream in = ftp.retrieveFileStream(remote);
		trace();
		if (in == null)
			return -1;
		int count = 0;
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				count += n;
			}
		} finally {
			in.close();
		}
		if (!ftp.completePendingCommand()) {
			throw new IOException("FTP get " + remote + " failed: " + ftp.getReplyString());
		}
		trace();
		return count;
	}

	/** Stores localDir + file as remoteDir + file (a null directory adds nothing). */
	public void upLoad(String remoteDir, String localDir, String file, String mode) throws IOException {
		setMode(mode);
		String local = (localDir == null ? "" : localDir) + file;
		String remote = (remoteDir == null ? "" : remoteDir) + file;
		InputStream in = new FileInputStream(local);
		try {
			if (!ftp.storeFile(remote, in)) {
				throw new IOException("FTP put " + local + " to " + remote + " failed: " + ftp.getReplyString());
			}
			trace();
		} finally {
			in.close();
		}
	}

	/** Logs out and disconnects; never throws. */
	public void close() {
		try {
			if (ftp.isConnected()) {
				ftp.logout();
			}
		} catch (Exception e) {
		}
		try {
			if (ftp.isConnected()) {
				ftp.disconnect();
			}
		} catch (Exception e) {
		}
	}

	private void setMode(String mode) throws IOException {
		int type = "A".equalsIgnoreCase(mode) ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE;
		if (!ftp.setFileType(type)) {
			throw new IOException("FTP TYPE " + mode + " failed: " + ftp.getReplyString());
		}
	}

	private void trace() {
		if (debug)
			logger.debug("ftp {}: {}", host, ftp.getReplyString().trim());
	}
}

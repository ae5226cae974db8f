/*
 * Keeps two append-mode, tab-separated logs per service id, one for upload results and one for
 * MIME upload results, and renames each aside when the day changes. init must run first; before it
 * the locks are null, and each logging call only prints the resulting exception. Every write takes
 * its log's lock, runs that log's checkRename method, then prints through the shared static
 * writer.
 */
package com.ralbefen.mts.mail.loader.util;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.mts.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class UploadLog {

	/**
	 * Auto-flush is on, so each println reaches the file at once; checkRenameUpload replaces this
	 * writer on rotation.
	 */
	private static PrintWriter m_pwUpload = null;

	private static PrintWriter m_pwMimeUpload = null;

	/**
	 * One lock per log, so lines of the same log never interleave.
	 */
	private static Object m_lockUpload = null;

	private static Object m_lockMimeUpload = null;

	private static File uploadF = null;

	private static File mimeUploadF = null;

	public static void init(String _sLogDir) throws IOException {

		String upload = null;
		String mimeUpload = null;

		// mkdirs also creates the service id directory that holds both log files.
		File f = new File(_sLogDir + "/" + Config.getSid() + "/upload");
		if (!f.exists())
			f.mkdirs();

		m_lockUpload = new Object();
		m_lockMimeUpload = new Object();

		upload = _sLogDir + "/" + Config.getSid() + "/" + Config.getSid() + "_upload.log";
		mimeUpload = _sLogDir + "/" + Config.getSid() + "/" + Config.getSid() + "_mime_upload.log";

		uploadF = new File(upload);
		mimeUploadF = new File(mimeUpload);

		m_pwUpload = new PrintWriter(new FileWriter(uploadF, true), true);
		m_pwMimeUpload = new PrintWriter(new FileWriter(mimeUploadF, true), true);

	}

	/**
	 * Line layout is date, time, upper-cased client, number, result sequence and message, all
	 * tab-separated; any failure, such as a null client, is caught and printed.
	 */
	public static void logUpload(String _sClient, int _iNo, long _lResultSeq, String _sMsg) {
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.dateToString("yyyyMMdd\tHHmmss\t", new java.util.Date()));
			sb.append(_sClient.toUpperCase()).append("\t").append(_iNo).append("\t").append(_lResultSeq).append("\t")
					.append(_sMsg);
			synchronized (m_lockUpload) {
				checkRenameUpload(uploadF);
				m_pwUpload.println(sb.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The header line and the stack trace are written in one lock hold, so the trace stays
	 * directly under its line.
	 */
	public static void logUploadErr(String _sClient, int _iNo, long _lResultSeq, Exception _ex) {
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(DateUtil.dateToString("yyyyMMdd\tHHmmss\t", new java.util.Date()));
			sb.append(_sClient.toUpperCase()).append("\t").append(_iNo).append("\t").append(_lResultSeq);
			synchronized (m_lockUpload) {
				checkRenameUpload(uploadF);
				m_pwUpload.println(sb.toString());
				_ex.printStackTrace(m_pwUpload);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void mimeUpload(String _sClient, int _iNo, long _lResultSeq, String _sMsg) {

		try {
			StringBuffer sb = new StringBuffer();

			sb.append(DateUtil.dateToString("yyyyMMdd\tHHmmss\t", new java.util.Date()));
			sb.append(_sClient.toUpperCase()).append("\t").append(_iNo).append("\t").append(_lResultSeq).append("\t")
					.append(_sMsg);
			synchronized (m_lockMimeUpload) {
				checkRenameMimeUpload(mimeUploadF);
				m_pwMimeUpload.println(sb.toString());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void mimeUploadErr(String _sClient, int _iNo, long _lResultSeq, Exception _ex) {

		try {
			StringBuffer sb = new StringBuffer();

			sb.append(DateUtil.dateToString("yyyyMMdd\tHHmmss\t", new java.util.Date()));
			sb.append(_sClient.toUpperCase()).append("\t").append(_iNo).append("\t").append(_lResultSeq);
			synchronized (m_lockMimeUpload) {
				checkRenameMimeUpload(mimeUploadF);
				m_pwMimeUpload.println(sb.toString());
				_ex.printStackTrace(m_pwMimeUpload);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Set when the class loads, so the first rotation comes on the first write on a later day.
	 */
	private static String currentUploadDate = DateUtil.dateToString("yyyyMMdd", new java.util.Date());
	private static String currentMimeUploadDate = DateUtil.dateToString("yyyyMMdd", new java.util.Date());

	public static synchronized void checkRenameUpload(File f_Src) {

		String toDate = DateUtil.dateToString("yyyyMMdd", new java.util.Date());

		if (!currentUploadDate.equals(toDate)) { // date changed

			try {

				File f_ori = f_Src;
				// The suffix is the remembered date, not today's: name_upload.log becomes
				// name_upload.log.<remembered yyyyMMdd>.
				File f_des = new File(f_Src.getAbsolutePath() + "." + currentUploadDate);

				// Updated first, so a failure below is printed once and not retried until the date
				// changes again.
				currentUploadDate = toDate;

				IOUtil.closeQuietly(m_pwUpload);
				m_pwUpload = null;

				f_Src.renameTo(f_des);

				// Append mode creates a new file once the rename has moved the old one; if the
				// rename did not happen, writing continues in the existing file.
				m_pwUpload = new PrintWriter(new FileWriter(f_ori, true), true);

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

	}

	public static synchronized void checkRenameMimeUpload(File f_Src) {
		String toDate = DateUtil.dateToString("yyyyMMdd", new java.util.Date());
		if (!currentMimeUploadDate.equals(toDate)) { // date changed

			try {

				File f_ori = f_Src;
				File f_des = new File(f_Src.getAbsolutePath() + "." + currentMimeUploadDate);

				currentMimeUploadDate = toDate;

				IOUtil.closeQuietly(m_pwMimeUpload);
				m_pwMimeUpload = null;

				f_Src.renameTo(f_des);

				m_pwMimeUpload = new PrintWriter(new FileWriter(f_ori, true), true);

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

	}

}

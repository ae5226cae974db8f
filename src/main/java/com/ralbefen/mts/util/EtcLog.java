/*
 * Writes one tab-separated line per event to a per-instance file, but only when Config enables the
 * 888 log. The file is named from the tid and client and sits in a dated directory under the log
 * root and server id. The writer opens lazily on the first log call, in append mode with
 * auto-flush. It is shared behind a lock so that concurrent callers don't interleave lines, and
 * close releases it.
 */
package com.ralbefen.mts.util;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.MtsStart;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * 888log - 부가 로그
 *
 */
public class EtcLog {

	private String m_sTid = null;
	private String m_sClient = null;
	private String m_sFileName = null;
	private PrintWriter m_pw = null;

	private Object m_lock = null;

	private File f = null;

	public EtcLog(String _sTid, String _sClient) {
		m_sTid = _sTid;
		m_sClient = _sClient;

		if (Config.use888log()) {

			// The date is fixed at construction, so a long-lived instance keeps writing into the
			// directory of the day it was created.
			String sTmpDate = DateUtil.dateToString("yyyyMMdd", new Date());

			f = new File(new StringBuffer(Config.getLog()).append("/").append(Config.getSid()).append(
						 "/888log/").append(sTmpDate).toString());

			if (!f.exists())
				f.mkdir();

			m_sFileName = new StringBuffer(Config.getLog()).append("/").append(Config.getSid()).append(
						  "/888log/").append(sTmpDate).append("/").append(m_sTid).append(m_sClient).
						  append(".log").toString();

		} // endif - use888log()

		m_lock = new Object();
	}

	public void log(String _sMail, String _sId, String _sName, String _sCmd, String _sCode, String _sMsg) {

		try {
			// 888로그 사용여부를 체크한다.
			if (Config.use888log()) {

				StringBuffer sb = new StringBuffer();

				sb.append(DateUtil.dateToString("yyyyMMddHHmmss\t", new Date())); // (yyyyMMddHH24miss)
				sb.append(_sCmd).append("\t"); // _sCmd
				// Fields are the timestamp, command, code, mail address and message; _sId and
				// _sName are not written. Tabs and line breaks in the message become spaces, and a
				// null or empty message becomes one space, so each event stays on a single line
				// with five fields.
				sb.append(_sCode).append("\t"); // _sCode

				// 이메일주소를 기록한다.
				sb.append(_sMail).append("\t"); // _sMail

				// 오류메세지를 기록한다.
				sb.append((_sMsg != null && !_sMsg.equals("")) ?
						  _sMsg.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ') : " ");

				synchronized (m_lock) {
					if (m_pw == null) {
						m_pw = new PrintWriter(new FileWriter( m_sFileName, true), true);
					}

					m_pw.println(sb.toString());

				} // endsync
			} // endif - use888log()

		} catch (Exception e) {
            // Any failure, such as the file not opening, is reported to the application logger and
            // swallowed, so callers never see it.
            MtsStart.logger.error(e.getMessage());
		}
	}

	public void close() {

		IOUtil.closeQuietly(m_pw);
		m_pw = null;
		f = null;

		m_sTid = null;
		m_sClient = null;
		m_sFileName = null;
		m_lock = null;
	}

	public static void closeQuietly(EtcLog etcLog) {
		if (etcLog != null)
			etcLog.close();
	}
}

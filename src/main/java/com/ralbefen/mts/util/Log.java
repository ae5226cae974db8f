/*
 * Formats job, accept and error events as tab-separated lines and hands them to three SLF4J
 * loggers named job, accept and error. init must run first: it fetches the loggers and creates the
 * server-id directory under the log root, and until then the static loggers are null. Each method
 * catches its own exceptions and prints the stack trace, so logging never throws into the caller.
 */
package com.ralbefen.mts.util;

import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.Util;
import com.ralbefen.mts.Config;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log {
	public static Logger m_lJob = null;
	public static Logger m_lAccept = null;
	public static Logger m_lError = null;

	public static void init(String _sLogDir) throws IOException {
		m_lJob = LoggerFactory.getLogger("job");
		m_lAccept = LoggerFactory.getLogger("accept");
		m_lError = LoggerFactory.getLogger("error");

		// mkdir creates only the last level, so _sLogDir must already exist.
		File f = new File(_sLogDir + "/" + Config.getSid());

		if (!f.exists())
			f.mkdir();
	}

	/**
	 * Writes one job line with these fields: date, time, SCHEDULE or REALTIME, R or T, job class,
	 * channel, number, result seq, send count, request, start time, make and send elapsed times,
	 * status and, when one is given, the exception text.
	 */
	public static void log(boolean _bSchedule, boolean _bRealSend, String _sJobClass, String _sChannelType, int _iNo, long _lResultSeq, int _iSendCount, String _sRequest, Date _dStart, Date _dMake, Date _dSend, String _sStatus, Exception _ex) {

		StringBuffer sb = null;
		String sJobClass = null;
		String sStatus = null;
		String sStartDtTm = null;
		String sMakeElapsedTm = null;
		String sSendElapsedTm = null;

		try {

			if (_sJobClass == null) sJobClass = "N/A";
			else sJobClass = _sJobClass;

			// Single-letter statuses map to words without regard to case, so "e" gives END and any
			// unknown letter gives N/A. A null status throws here, and then no line is written.
			if (_sStatus.equalsIgnoreCase("E")) sStatus = "END";
			else if (_sStatus.equalsIgnoreCase("O")) sStatus = "ERROR";
			else if (_sStatus.equalsIgnoreCase("S")) sStatus = "SUSPEND";
			else if (_sStatus.equalsIgnoreCase("V")) sStatus = "DIVIDE_SUSPEND";
			else if (_sStatus.equalsIgnoreCase("T")) sStatus = "STOP";
			else if (_sStatus.equalsIgnoreCase("W")) sStatus = "WORK";
			else if (_sStatus.equalsIgnoreCase("R")) sStatus = "READY";
			else sStatus = "N/A";

			// Both elapsed times are measured from _dStart, so without a start time all three time
			// fields are N/A, even if make or send dates are given.
			if (_dStart == null) {
				sStartDtTm = "N/A";
				sMakeElapsedTm = "N/A";
				sSendElapsedTm = "N/A";
			} else {
				sStartDtTm = DateUtil.dateToString("yyyyMMddHHmmss", _dStart); // (yyyyMMddHHmmss)
				if (_dMake == null) sMakeElapsedTm = "N/A";
				else sMakeElapsedTm = Util.getElapsedHHmmss(_dStart, _dMake);
				if (_dSend == null) sSendElapsedTm = "N/A";
				else sSendElapsedTm = Util.getElapsedHHmmss(_dStart, _dSend);
			}

			sb = new StringBuffer();
			sb.append(DateUtil.dateToString("yyyyMMdd\tHHmmss\t", new Date()));
			sb.append(_bSchedule ? "SCHEDULE" : "REALTIME").append("\t");
			sb.append(_bRealSend ? "R" : "T").append("\t");
			sb.append(sJobClass).append("\t");
			sb.append(_sChannelType).append("\t");
			sb.append(_iNo).append("\t");
			sb.append(_lResultSeq).append("\t");
			sb.append(_iSendCount).append("\t");
			sb.append(_sRequest).append("\t");
			sb.append(sStartDtTm).append("\t");
			sb.append(sMakeElapsedTm).append("\t");
			sb.append(sSendElapsedTm).append("\t");
			sb.append(sStatus);

			if(_ex != null){
				sb.append("\t");
				sb.append(_ex.toString());
			}
			m_lJob.info(sb.toString());

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	public static void logAccept(String _sCamno, String _sCommit) {

		// Accept lines are skipped entirely unless Config enables them.
		if (!Config.isAcceptLog()) return;

		try {

			StringBuffer sb = new StringBuffer();

			sb.append(DateUtil.dateToString("yyyyMMdd\tHHmmss\t", new Date()));
			sb.append(_sCamno).append("\t");
			// The trailing tab leaves an empty last field on every accept line.
			sb.append(_sCommit).append("\t");

			m_lAccept.info(sb.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The first entry carries the same leading fields as a job line, up to the result seq; the
	 * exception's message and stack trace follow as a second entry.
	 */
	public static void logErr(boolean _bSchedule, boolean _bRealSend, String _sJobClass, String _sChannelType, int _iNo, long _lResultSeq, Exception _ex) {

		StringBuffer sb = null;
		String sJobClass = null;

		try {

			if (_sJobClass == null) sJobClass = "N/A";
			else sJobClass = _sJobClass;

			sb = new StringBuffer();
			sb.append(DateUtil.dateToString("yyyyMMdd\tHHmmss\t", new Date()));
			sb.append(_bSchedule ? "SCHEDULE" : "REALTIME").append("\t");
			sb.append(_bRealSend ? "R" : "T").append("\t");
			sb.append(sJobClass).append("\t");
			sb.append(_sChannelType).append("\t");
			sb.append(_iNo).append("\t");
			sb.append(_lResultSeq);

			m_lError.error(sb.toString());
			m_lError.error(_ex.getMessage(), _ex);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For errors with no job context, all six job fields are written as N/A; _sIp is not written.
	 */
	public static void logErr(String _sIp, Exception _ex) {

		StringBuffer sb = null;

		try {

			sb = new StringBuffer();
			sb.append(DateUtil.dateToString("yyyyMMdd\tHHmmss\t", new Date()));
			sb.append("N/A").append("\t");
			sb.append("N/A").append("\t");
			sb.append("N/A").append("\t");
			sb.append("N/A").append("\t");
			sb.append("N/A").append("\t");
			sb.append("N/A");

			m_lError.error(sb.toString());
			// If _ex is null this throws after the first entry is already logged, and the catch
			// then prints that trace.
			m_lError.error(_ex.getMessage(), _ex);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

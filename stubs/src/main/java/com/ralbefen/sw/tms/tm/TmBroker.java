// Stand-in for the maker's com.ralbefen.sw.tms.tm.TmBroker (connection thread to the controlling server, TMS), written from its callers.
package com.ralbefen.sw.tms.tm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain text lines over TCP. On connect it sends "HELLO <serverId>". Each line read is a command:
 * a method name of the client and its arguments separated by spaces; inside an argument \s, \t,
 * \r, \n and \\ stand for space, tab, CR, LF and backslash. Each command gets one answer line: a
 * TmAck as "OK <message>" / "NO <message>", any other result as its text, nothing (empty line)
 * for null or void, "NO unknown command" when no method matches. CR, LF, tab and backslash in an
 * answer are written as \r, \n, \t and \\. When no TMS answers, it logs and retries every few
 * seconds while keepRunning is on.
 */
public class TmBroker extends Thread {
	private static final Logger logger = LoggerFactory.getLogger(TmBroker.class);

	private static final int RETRY_MILLIS = 5000;
	private static final int CONNECT_TIMEOUT_MILLIS = 5000;

	private static volatile boolean keepRunning = true;
	private static final List<TmBroker> brokers = new CopyOnWriteArrayList<TmBroker>();

	private final TmClient m_client;
	private final String m_sServerId;
	private final String m_sHost;
	private final int m_iPort;
	private final Object m_writeLock = new Object();
	private volatile Socket m_socket;
	private volatile Writer m_out;

	TmBroker(TmClient _client, String _sServerId, String _sHost, int _iPort) {
		super("TmBroker-" + _sServerId);
		setDaemon(true);
		m_client = _client;
		m_sServerId = _sServerId;
		m_sHost = _sHost;
		m_iPort = _iPort;
		brokers.add(this);
	}

	/** false stops reconnecting and closes the open connections */
	public static void setKeepRunning(boolean _bKeepRunning) {
		keepRunning = _bKeepRunning;
		if (!_bKeepRunning) {
			for (TmBroker b : brokers) {
				b.closeConnection();
				b.interrupt();
			}
		}
	}

	public void run() {
		boolean bWarned = false;
		try {
			while (keepRunning) {
				Socket sock = new Socket();
				try {
					sock.connect(new InetSocketAddress(m_sHost, m_iPort), CONNECT_TIMEOUT_MILLIS);
					BufferedReader br = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
					m_socket = sock;
					m_out = new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8);
					logger.info("connected to TMS " + m_sHost + ":" + m_iPort);
					bWarned = false;
					send("HELLO " + m_sServerId);
					String sLine;
					while (keepRunning && (sLine = br.readLine()) != null) {
						if (sLine.trim().length() == 0) continue;
						send(execute(sLine));
					}
					if (keepRunning) logger.warn("TMS " + m_sHost + ":" + m_iPort + " closed the connection");
				} catch (IOException e) {
					if (keepRunning) {
						if (!bWarned) {
							logger.warn("no TMS at " + m_sHost + ":" + m_iPort + " (" + e + "), retrying every " + RETRY_MILLIS / 1000 + " s");
							bWarned = true;
						} else {
							logger.debug("no TMS at " + m_sHost + ":" + m_iPort + " (" + e + ")");
						}
					}
				} finally {
					closeConnection();
					try { sock.close(); } catch (IOException e) { }
				}
				if (keepRunning) {
					try {
						Thread.sleep(RETRY_MILLIS);
					} catch (InterruptedException e) {
					}
				}
			}
		} finally {
			brokers.remove(this);
		}
	}

	/** writes one line to the TMS; false when not connected or the write fails */
	boolean send(String _sLine) {
		synchronized (m_writeLock) {
			Writer out = m_out;
			if (out == null) return false;
			try {
				out.write(_sLine);
				out.write("\n");
				out.flush();
				return true;
			} catch (IOException e) {
				logger.warn("write to TMS failed: " + e);
				closeConnection();
				return false;
			}
		}
	}

	private void closeConnection() {
		m_out = null;
		Socket sock = m_socket;
		m_socket = null;
		if (sock != null) {
			try { sock.close(); } catch (IOException e) { }
		}
	}

	/** runs one command line on the client and gives the answer line */
	private String execute(String _sLine) {
		String[] saTokens = _sLine.trim().split(" +");
		String sName = saTokens[0];
		Object[] args = new Object[saTokens.length - 1];
		for (int i = 0; i < args.length; i++) {
			args[i] = unescape(saTokens[i + 1]);
		}

		Method target = null;
		for (Method m : m_client.getClass().getMethods()) {
			if (!m.getName().equals(sName) || m.getParameterCount() != args.length) continue;
			if (Modifier.isStatic(m.getModifiers()) || !TmClient.class.isAssignableFrom(m.getDeclaringClass())) continue;
			boolean bStrings = true;
			for (Class<?> c : m.getParameterTypes()) {
				if (c != String.class) bStrings = false;
			}
			if (bStrings) {
				target = m;
				break;
			}
		}
		if (target == null) {
			logger.warn("unknown command from TMS: " + _sLine);
			return "NO unknown command";
		}

		try {
			Object result = target.invoke(m_client, args);
			return result == null ? "" : escape(result.toString());
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			logger.error("TMS command " + sName + " failed", t);
			try {
				m_client.writeErrorLog(t, sName);
			} catch (Throwable ignore) {
			}
			return "NO " + escape(String.valueOf(t));
		} catch (Exception e) {
			logger.error("TMS command " + sName + " failed", e);
			return "NO " + escape(e.toString());
		}
	}

	/** backslash, CR, LF and tab as \\, \r, \n and \t, so the text stays on one line; null gives "" */
	static String escape(String _s) {
		if (_s == null) return "";
		StringBuilder sb = new StringBuilder(_s.length());
		for (int i = 0; i < _s.length(); i++) {
			char c = _s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\r': sb.append("\\r"); break;
				case '\n': sb.append("\\n"); break;
				case '\t': sb.append("\\t"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** the inverse of escape, plus \s for a space; an unknown escape stays as written */
	static String unescape(String _s) {
		if (_s.indexOf('\\') < 0) return _s;
		StringBuilder sb = new StringBuilder(_s.length());
		for (int i = 0; i < _s.length(); i++) {
			char c = _s.charAt(i);
			if (c != '\\' || i + 1 == _s.length()) {
				sb.append(c);
				continue;
			}
			char n = _s.charAt(++i);
			switch (n) {
				case '\\': sb.append('\\'); break;
				case 'r': sb.append('\r'); break;
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 's': sb.append(' '); break;
				default: sb.append('\\').append(n);
			}
		}
		return sb.toString();
	}
}

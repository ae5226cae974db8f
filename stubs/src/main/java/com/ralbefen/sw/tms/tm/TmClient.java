// Stand-in for the maker's com.ralbefen.sw.tms.tm.TmClient (client side of the controlling server, TMS), written from its callers.
package com.ralbefen.sw.tms.tm;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the TMS address (tms.host, default 127.0.0.1, and tms.port) from
 * <server root>/conf/tms/global.conf and starts a TmBroker that keeps a connection to it. The
 * server root is the system property server.root (set by Config.init), else wiseu.home. Each
 * command the TMS sends names a public method of the subclass with String arguments.
 */
public abstract class TmClient {
	private static final Logger logger = LoggerFactory.getLogger(TmClient.class);

	private TmBroker m_broker;

	public TmClient(String _sServerId) {
		String sRoot = System.getProperty("server.root");
		if (sRoot == null || sRoot.trim().equals("")) {
			sRoot = System.getProperty("wiseu.home");
		}
		File f = new File(sRoot, "conf/tms/global.conf");
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
			p.load(r);
		} catch (Exception e) {
			logger.error("TMS address not read from " + f + ": " + e);
			return;
		}
		String sHost = p.getProperty("tms.host", "127.0.0.1").trim();
		int iPort;
		try {
			iPort = Integer.parseInt(p.getProperty("tms.port", "").trim());
		} catch (NumberFormatException e) {
			logger.error("tms.port missing or invalid in " + f + ", no TMS connection");
			return;
		}
		m_broker = new TmBroker(this, _sServerId, sHost, iPort);
		m_broker.start();
	}

	/** sends "SERVICE_INFO <fields>" to the TMS when connected, else does nothing */
	public void informServiceInfo(MtsServiceInfo _info) {
		if (m_broker != null && _info != null) {
			m_broker.send("SERVICE_INFO " + _info.toString());
		}
	}

	/** the same line for the status with counts per error code (use.nvsendresultdetail) */
	public void informServiceInfo(com.ralbefen.sw.tms.service.MtsService50 _info) {
		if (m_broker != null && _info != null) {
			m_broker.send("SERVICE_INFO " + _info.toString());
		}
	}

	/** called by the broker with the error of a failed command and the command name */
	public abstract void writeErrorLog(Throwable _e, String _sMode);
}

/*
 * Loads JDBC driver classes by name, at most once per name for the JVM, and opens connections that
 * it wraps in DBConnection. The static htDriver table records each driver name already passed to
 * Class.forName, so later constructors given the same name skip loading. An optional codec name is
 * kept in m_strCodec and handed to iDriverManager.getConnection. ConnectionMaker makes the same
 * connection call on its own thread and reports the outcome through its public fields.
 */
package com.ralbefen.ASE.agent.dbagent;

import com.ralbefen.common.sql.iDriverManager;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBAgent {
	private final static Logger logger = LoggerFactory.getLogger(DBAgent.class);
	private DBCodec dbCodec;
	/**
	 * Static, so it is shared by every instance; both key and value are the driver class name.
	 */
	private static Hashtable htDriver;

	public DBAgent() {
	}

	/**
	 * Class.forName loads and initializes the named class. Any failure, such as
	 * ClassNotFoundException for a bad name, is logged and rethrown as a plain Exception carrying
	 * its text.
	 */
	public DBAgent(String drivername) throws Exception {
		try {
			if(DBAgent.htDriver == null) {
				DBAgent.htDriver = new Hashtable();
				Class.forName(drivername);
				DBAgent.htDriver.put(drivername, drivername);
			} else if(DBAgent.htDriver.get(drivername) == null) {
				Class.forName(drivername);
				DBAgent.htDriver.put(drivername, drivername);
			}
		} catch(Exception e) {
			logger.info("[DBAgent] error: " + e.toString());
			throw new Exception("Can't load JDBC Driver: " + e.toString());
		}
	}

	// constructor with codec
	String m_strCodec = null;
	public DBAgent(String driver,String codec) throws Exception {
		// Loads the driver first, so a bad driver name fails before the codec is stored.
		this(driver); // load driver;
		m_strCodec = codec;
	}

	/**
	 * Set URL, user, password and m_strCodec before start(). Callers then poll isEnd; once it is
	 * true, rtn holds the connection unless isError is set, in which case ErrMsg holds the cause.
	 */
	public class ConnectionMaker extends Thread {
		public DBConnection rtn = null;
		public boolean isEnd = false;
		public boolean isError = false;
		public String ErrMsg = null;

		public String URL;
		public String user;
		public String password;
		public String m_strCodec;

		public void run() {
			try {
				rtn = new DBConnection(iDriverManager.getConnection(URL,user,password,m_strCodec));
			} catch (Exception e) {
				this.ErrMsg = "DBAgent.getConnection(): " + e.getMessage();
				this.isError= true;
			}
			isEnd = true;
		}
	}


	/**
	 * Uses the codec name from the two-argument constructor, or null otherwise. The DBConnection
	 * built here has no DBCodec, so its SQL text passes through unconverted.
	 */
	public DBConnection getConnection(String URL,String user,String password) throws Exception {
		String sPassword = password;
		return new DBConnection(iDriverManager.getConnection(URL,user,sPassword,m_strCodec));
	}
}

/*
 * Delivers one domain group's messages over a single SMTP session, either a direct connection
 * obtained through DnsJavaManager or a socket to a configured gateway. A pool hands the agent its
 * work through setAll, which parses the transaction id and increments the global and per-manager
 * domain thread counters. run then picks the path from Config.getUseGateway() and, in its finally,
 * decrements the same counters and frees the agent in the pool. Each send path walks the group's
 * items with MAIL FROM, RCPT TO, DATA and RSET and records the step and reply on every item.
 * sendCommand and sendData leave the last reply in m_rtnCode and m_rtnMsg, and the loops read
 * these fields right after each call.
 */
package com.ralbefen.mts.mail;

import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.JobManager;
import com.ralbefen.mts.MtsStart;
import com.ralbefen.mts.mail.dns.DnsJavaManager;
import com.ralbefen.mts.mail.dns.util.IOSMTPSessionInfo;
import com.ralbefen.mts.mail.util.DomainGroup;
import com.ralbefen.mts.mail.util.DomainGroupCounter;
import com.ralbefen.mts.mail.util.DomainGroupItem;
import com.ralbefen.mts.util.MonitorInfo;
import com.ralbefen.mts.util.MtsUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMTPAgent implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(SMTPAgent.class);
	
	private SMTPAgentPool	m_pool;
	private int				m_Id;
	/**
	 * Per-manager counter of agents busy on each domain, taken from the SendManager in setAll and
	 * decremented in run's finally.
	 */
	private DomainGroupCounter m_domainLocalThreadCnt;
	
	private DomainGroup 		m_dgGroup;
	private boolean				m_bInfomail = true;
	private IOSMTPSessionInfo 	m_SessionInfo;
	private String				m_rtnCode;
	private String				m_rtnMsg;
	private boolean				m_bSmtpRealSend = true;
	private String				m_sDomain;
	private boolean				flag = false;
	private iConnection 		m_con;
	private iPreparedStatement 	m_pstmt;
	private iResultSet 			m_rs;
	/**
	 * Transaction id from the SendManager; setAll splits it into m_iNo and m_lResultSeq.
	 */
	private String				m_sTid;
	private long                m_lResultSeq;
	private int					m_iHandlerThreadIndex;
	private int					m_iRetryCount;
	/**
	 * Checked at the top of every recipient iteration; when true the loop throws "Stop!!!", and
	 * every remaining item gets an 888 code.
	 */
	private boolean				m_bStop = false;
	/**
	 * Protocol step recorded with each item's result code; it changes as a message moves through
	 * VERY, MFRM, RCPT, DATA and RSET.
	 */
	private String				MAIL_SEND_STEP = "DNS";
	private boolean				m_bRealSend = true;
	private String				m_sClient;
	private boolean				m_bSchedule = false;
	private int					m_iNo = -1;
	private MonitorInfo			m_Info; 
	private String				m_sBindAddress;
	
	public SMTPAgent(int _id, SMTPAgentPool _pool) {
		m_Id	= _id;
		m_pool	= _pool;
	}

	public SMTPAgent() {

	}

	public int getId() {
		return m_Id;
	}

	private boolean		m_bSetAll = false;

	/**
	 * Must run before run(), because run decrements the counters incremented here and reads
	 * m_dgGroup and m_Info. The first 15 characters of the tid parse as an int and the rest as a
	 * long. For example, a tid of "000000000000123" followed by "42" gives m_iNo 123 and
	 * m_lResultSeq 42. A shorter or non-numeric tid throws.
	 */
	public void setAll(DomainGroup _dg, MonitorInfo _Info, SendManager smManager) {
		if (Config.isTrace())
			logger.info("DomainGroupFile: " + _dg);				
		m_sClient = smManager.getClient();
		m_iHandlerThreadIndex = smManager.getHandlerThreadIndex();
		m_sTid				= smManager.getTid();
		m_bSchedule			= smManager.isSchedule();
		m_lResultSeq		= Long.parseLong(m_sTid.substring(15));
		m_iNo				= Integer.parseInt(m_sTid.substring(0, 15));
		m_dgGroup			= _dg;
		m_iRetryCount		= m_dgGroup.getRetryCount();

		m_Info = _Info;
		
		
		if (Config.isSmtpTrace()) logger.info("[TID] " + m_Info.getTid() + "[SMTPAgent " + m_Id + " rcptSize: " + m_dgGroup.getVecItems().size() + "] " + m_dgGroup.getDomainName() + " RetryCount: " + m_iRetryCount);
		m_bInfomail			= smManager.isInfoMail();
		m_bSmtpRealSend		= smManager.isSmtpRealSend();
		m_sDomain			= m_dgGroup.getDomainName();
		m_domainLocalThreadCnt	= smManager.getLocalDomainThreadCnt();
		m_bRealSend			= smManager.isRealSend();

		// The key chosen here (bind IP plus domain, or domain alone) must match the one run's
		// finally decrements; both use the same config flag.
		if( Config.enableMultiIpBinding() ){
			m_sBindAddress = _dg.getBindIp();
			logger.debug("local bind address: " + m_sBindAddress);
			JobManager.m_gmDomainCounter.inc(m_sBindAddress,m_sDomain);
		}
		else{
			JobManager.m_gDomainCounter.inc(m_sDomain);
		}
		m_domainLocalThreadCnt.inc(m_sDomain);
		
		m_bSetAll			= true;
	}

	public String getTid() {
		return m_sTid;
	}

	public String getDomainName() {
		return m_sDomain;
	}

	public int getHandlerIndex() {
		return m_iHandlerThreadIndex;
	}

	/**
	 * Hands this agent's id back to the pool so it can be given a new group.
	 */
	public void setFree() {
		m_pool.setFree(m_Id);
	}

	private boolean m_bWait = false;

	public boolean isWait() {
		return m_bWait;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// Records the running thread in the pool under this agent's id before any network work
		// starts.
		m_pool.setThread(m_Id, Thread.currentThread());
		try {
			if (Config.getUseGateway()) {
				send_Gateway();
			} else {
				send_Normal();
			}
		} finally {
			if( Config.enableMultiIpBinding() ){
				JobManager.m_gmDomainCounter.dec(m_sBindAddress,m_sDomain);
			}
			else{
				JobManager.m_gDomainCounter.dec(m_sDomain);
			}
			m_domainLocalThreadCnt.dec(m_sDomain);
			m_Info		= null; 
			m_sDomain	= null; 
			m_dgGroup	= null;
			setFree();
		}
	}

	/**
	 * Direct delivery: DnsJavaManager opens the session and supplies the first reply, and this
	 * method then drives each message through the transaction.
	 */
	private void send_Normal() {
		DomainGroupItem 	item=null;
		long  	lDelayMillis = 0;
		int		iLoopIndex=-1;

		try {
			// Any failure to read the per-domain delay leaves it at 0, which disables the pause
			// between messages.
			lDelayMillis = Config.getSendDelayMillisDomain(m_sDomain);
		} catch (Exception e2) {
			// ignore
		}
		final boolean bDelay = (lDelayMillis > 0)? true :false;
			
		DnsJavaManager dnsJava = null;
		try {
			m_dgGroup.init();
			if (m_Info == null ) logger.info("[SMTPAgent:m_Info] null");
			if(m_Info.isQuickSendEnd()){
				throw new Exception("Quick Send Mode Sending mail completed");
			}
			dnsJava = new DnsJavaManager();
			// Config.isUseDnsJava selects which DnsJavaManager connect method builds the session.
			if (Config.isUseDnsJava()) m_SessionInfo = dnsJava.newGetConnection(m_Info, m_dgGroup);
			else m_SessionInfo = dnsJava.getConnection(m_Info, m_dgGroup);
			if (m_SessionInfo != null) {
				
	            if (m_Info.isSchedule()) {
	                MtsStart.ScheduleAgentPool.setSession(m_Id, m_SessionInfo.getSock());
	            } else {
	                MtsStart.RealtimeAgentPool.setSession(m_Id, m_SessionInfo.getSock());
	            }
		        
		        
				m_rtnMsg = dnsJava.getRtnMsg();
				// The first three characters of the connect-phase reply are the code; only 250
				// allows messages to be sent.
				m_rtnCode = m_rtnMsg.substring(0, 3);
				MAIL_SEND_STEP = dnsJava.getStep();
				// On a failed connect phase, the first item takes the reply directly. process701
				// then copies the same reply onto the remaining items still marked 701.
				if (!m_rtnCode.equalsIgnoreCase("250")) {
					item = m_dgGroup.getNext();
					if (item != null) {
						item.setCode(MAIL_SEND_STEP, m_rtnMsg, true);
						process701();
					}
				} else {
					while ((item = m_dgGroup.getNext()) != null) {
						iLoopIndex++;
						if (m_bStop) throw new Exception("Stop!!!");
						
						// An interrupt during the pause is rethrown so the outer handler marks all
						// remaining items "888 user interrupt". Other sleep failures are only
						// logged.
						if(bDelay){
							try{
								logger.info("[TID] " + m_Info.getTid() + "... Delay ");
								Thread.sleep(lDelayMillis);
							}catch(Exception e){
								if (e instanceof InterruptedException) throw (InterruptedException) e;
								logger.error("[TID] " + m_Info.getTid(),e);
							}							
						}						
						MAIL_SEND_STEP = "VERY";
						String msg = m_dgGroup.getMessage(item.getMessageID());
						if (m_bRealSend) {
							// When real sending is on, the address in the message's To header must
							// match the recipient. On a mismatch the transaction is reset, the
							// item gets an 888 code, and the loop moves on. The RSET reply is not
							// checked on this path.
							if (!checBetweenRcptAndToEmailFromMessage(item, msg)) {
								logger.info(new StringBuffer()
										.append("########### [Warning] RctpTo MsgTo is different... ")
										.append("MessageID: ").append(item.getMessageID())
										.append(" RctpTo: ").append(item.getUserEmail())
										.append(" MsgTo: ").append(m_sCurrentToEmail).toString()
										);
								sendCommand("RSET");
								item.setCode(MAIL_SEND_STEP, "888 rcpt " + item.getUserEmail() + " and To "+ m_sCurrentToEmail	+ " different", true);
								continue;
							}
						}
						
						MAIL_SEND_STEP = "MFRM";			
						sendCommand("MAIL FROM:<" + item.getMailFrom() + ">");
						
						if ( !m_rtnCode.equalsIgnoreCase("250") ) {
							item.setCode(MAIL_SEND_STEP, m_rtnMsg, true);
							
							// The pattern repeats below. If RSET itself fails, the session is
							// treated as unusable: the failed reply is copied onto the 701 items
							// and the loop ends.
							if ( !sendRset() ) {
								process701();
								break;
							}
							continue;
						}
							
						MAIL_SEND_STEP = "RCPT";
						
						// In development mode every RCPT goes to the configured developer address,
						// but the result is still recorded on the real item.
						if ( Config.getOperationMode().equals(MtsUtil.DEV_MODE) && m_bRealSend ) {
							sendCommand("RCPT TO:<" + Config.getDeveloperEmail()[Config.getCurrentDomainIndex()] + ">");
						} else {
							sendCommand("RCPT TO:<" + item.getUserEmail() + ">");
						}
						if (!m_rtnCode.equalsIgnoreCase("250")) {
							item.setCode(MAIL_SEND_STEP, m_rtnMsg,true);
							
							if (!sendRset()) {
								process701();
								break;
							}
							continue;
						}
						
						String Message = null;
						try {
							Message = msg;
						} catch (Exception ex) {
							logger.error("[TID] " + m_Info.getTid() + "item.getEmail: " + item.getUserEmail(), ex);
						}

						// With SMTP real send off, or in simulation mode, the transaction stops
						// after RCPT. The item records the RCPT reply, and no DATA is sent.
						if (!m_bSmtpRealSend || Config.isSimulationMode()) {
							item.setCode(MAIL_SEND_STEP, m_rtnMsg, true);
							if (!sendRset()) {
								process701();
								break;
							}
							continue;
						}
	
						// An empty or missing body gets 703 and is skipped without sending DATA.
						if ( Message == null || Message.length() <= 0) {
							item.setCode(MAIL_SEND_STEP, "703 null message", true);
							
							if (!sendRset()) {
								process701();
								break;
							}
							continue;
						}

					
						MAIL_SEND_STEP = "DATA";
						
						sendCommand("DATA");
						
						// 354 means the server accepts the body. The dot-stuffed message plus
						// "\r\n." plus sendData's own CRLF forms the terminating CRLF.CRLF. The
						// item then records the server's final reply to the body.
						if (m_rtnCode.equalsIgnoreCase("354")) {
							flag = true;
							sendData(MtsUtil.dotStuff(Message) + "\r\n.");
							item.setCode(MAIL_SEND_STEP, m_rtnMsg, true);
							MAIL_SEND_STEP = "RSET";
							if (!sendRset()) {
								process701();
								break;
							}
						} else {
							item.setCode(MAIL_SEND_STEP, m_rtnMsg, true);
							
							if (!sendRset())	{
								process701();
								break;
							}
						}
					}
				}
			} else {  // no session
				// No session was opened, so the DnsJavaManager reply describes the failure. It
				// goes to the first item and, through process701, to the rest.
				m_rtnMsg = dnsJava.getRtnMsg();
				m_rtnCode = m_rtnMsg.substring(0, 3);
				if (Config.isSmtpTrace()) logger.info("[TID] " + m_Info.getTid() + "[SMTPAgent: " + m_Id + "] " + m_dgGroup.getDomainName() + " rtnCode: " + m_rtnCode);
				item = m_dgGroup.getNext();
				if (item != null) {
					item.setCode(MAIL_SEND_STEP, m_rtnMsg, true);
					process701();
				}
			}
		} catch (InterruptedException e) {
			// Every item not yet taken from the group gets 888, so none is left without a result.
			while ((item = m_dgGroup.getNext()) != null)
				try {
					item.setCode(MAIL_SEND_STEP, "888 user interrupt",true);
				} catch (Exception ex1) {										
					ex1.toString();
				}
			return;
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			while ((item = m_dgGroup.getNext()) != null)
				try {
					item.setCode(MAIL_SEND_STEP, "888 " + e.getMessage(),true);
				} catch (Exception ex1) {										
					ex1.toString();
				}
			// A "Quick Send" end returns quietly. Any other exception is logged in full. The
			// finally block runs in both cases.
			if (!e.getMessage().startsWith("Quick Send")) {
				logger.error("" ,e);
			} else {
				if(!e.getMessage().equals("Stop!!!"))
					logger.error("[TID] " + m_Info.getTid()	+ "SMTPAgent.send_Normanl(): ", e);
				
				return;
			}
        } finally {
            // putDomainGroup runs even after a failure. The session is then closed and the reply
            // fields reset, so a reused agent does not see the previous replies.
            try {
            		m_dgGroup.putDomainGroup();
            } catch (Exception e) {
            	logger.error("[TID] " + m_Info.getTid() + "SMTPAgent.send_Normanl(): ", e);
            }
            // close socket, reader and writer
            IOSMTPSessionInfo.closeQuietly(m_SessionInfo);
            m_SessionInfo = null;
            m_rtnCode = null;
            m_rtnMsg = null;
        } 
	}


	/**
	 * Gateway delivery: opens a socket to the configured gateway, sends one "domain,helo" line,
	 * then runs the same per-message transaction as send_Normal.
	 */
	private void send_Gateway() {
		DomainGroupItem 	item=null;
		
		long  	lDelayMillis = 0;
		try {
			lDelayMillis = Config.getSendDelayMillisDomain(m_sDomain);
		} catch (Exception e2) {
			// ignore
		}
		final boolean bDelay = (lDelayMillis > 0)? true :false;


		try {
			m_dgGroup.init();
			
			if (m_Info == null ) logger.info("[SMTPAgent:m_Info] null");
			if(m_Info.isQuickSendEnd()){
				throw new Exception("Quick Send Mode Sending mail completed");
			}
			
			String domain = m_dgGroup.getDomainName();
			int iTimeout = Config.getSmtpConnTimeoutSec();
			if(iTimeout != Config.getConnectionTimeoutPerDomain(domain.toUpperCase())){
				iTimeout = Config.getConnectionTimeoutPerDomain(domain.toUpperCase());
			}
		    
            m_SessionInfo = new IOSMTPSessionInfo();

			m_SessionInfo.setSock(new Socket());
			try {
				// The configured connect and read timeouts are in seconds and are converted to
				// milliseconds. For example, 10 becomes 10000.
				m_SessionInfo.getSock().connect(new InetSocketAddress(Config.getGatewayIp(), Config.getGatewayPort()), Config.getGatewayConnTimeout() * 1000);
				m_SessionInfo.getSock().setSoTimeout(Config.getGatewayReadTimeout() * 1000);
			} catch (Exception e) {
				logger.error("Gateway Connection Error : " + e.getMessage(),e);
				// If the gateway cannot be reached, every item gets 602 with flag false and the
				// method returns. The finally block still runs.
				while ((item = m_dgGroup.getNext()) != null)
					try {
						item.setCode(MAIL_SEND_STEP,"602 Gateway Connection Error : " + e.getMessage(),false);
					} catch (Exception ex1) {										
						ex1.toString();
					}
				return;
			}
			
			// The writer has no autoflush; sendCommand and sendData flush after each line. The
			// reader uses the configured file encoding when enabled, otherwise the platform
			// default.
			m_SessionInfo.setWriter(new PrintWriter(m_SessionInfo.getSock().getOutputStream(), false));
			if (Config.useFileEncoding()) {
				m_SessionInfo.setReader(new BufferedReader(new InputStreamReader(m_SessionInfo.getSock().getInputStream(), Config.getFileEncoding())));
			} else {
				m_SessionInfo.setReader(new BufferedReader(new InputStreamReader(m_SessionInfo.getSock().getInputStream())));
			}
			StringBuilder sb = new StringBuilder();
 			
			String rcvMessage = m_SessionInfo.getReader().readLine();
			// The gateway greeting is read first; if the stream ends, the greeting becomes "700
			// SMTP null reply".
			m_rtnMsg = (rcvMessage == null) ? "700 SMTP null reply" : rcvMessage;
			// After a 220 greeting, the domain and HELO name go out as one comma-joined line, for
			// example "example.com,mail.host". m_Info's HELO is used if set, otherwise the
			// configured one. The reply replaces the greeting in m_rtnMsg.
			if(rcvMessage != null && rcvMessage.startsWith("220")){
				if(m_Info.getHelo() != null){
					sendCommand(sb.append(domain).append(",").append(m_Info.getHelo()).toString());
				}else{
					sendCommand(sb.append(domain).append(",").append(Config.getSmtpHelo()).toString());						
				}
			}


			if (m_SessionInfo != null) {
				
	            if (m_Info.isSchedule()) {
	                MtsStart.ScheduleAgentPool.setSession(m_Id, m_SessionInfo.getSock());
	            } else {
	                MtsStart.RealtimeAgentPool.setSession(m_Id, m_SessionInfo.getSock());
	            }
				// If the greeting was not 220, m_rtnMsg still holds it. For example, "421 busy"
				// gives code 421, so the first item takes it and process701 spreads it to the
				// rest.
				m_rtnCode = m_rtnMsg.substring(0, 3);
				
				if (!m_rtnCode.equalsIgnoreCase("250")) {
					item = m_dgGroup.getNext();
					
					if (item != null) {
						item.setCode(MAIL_SEND_STEP, m_rtnMsg, true);
						process701();
					}
				} else {
					while ((item = m_dgGroup.getNext()) != null) {
						if (m_bStop) throw new Exception("Stop!!!");
						
						if(bDelay){
							try{
								logger.info("[TID] " + m_Info.getTid() + "... Delay ");
								Thread.sleep(lDelayMillis);
							}catch(Exception e){
								if (e instanceof InterruptedException) throw (InterruptedException) e;
								logger.error("[TID] " + m_Info.getTid(),e);
							}							
						}						
	
						MAIL_SEND_STEP = "VERY";
						String msg = m_dgGroup.getMessage(item.getMessageID());
						if (m_bRealSend) {
							if (!checBetweenRcptAndToEmailFromMessage(item, msg)) {
								logger.info(new StringBuffer()
										.append("########### [Warning] RctpTo MsgTo is different... ")
										.append("MessageID: ").append(item.getMessageID())
										.append(" RctpTo: ").append(item.getUserEmail())
										.append(" MsgTo: ").append(m_sCurrentToEmail).toString()
										);
								sendCommand("RSET");
								item.setCode(MAIL_SEND_STEP, "888 rcpt " + item.getUserEmail() + " and To "+ m_sCurrentToEmail	+ " different", true);
								continue;
							}
						}
						
						MAIL_SEND_STEP = "MFRM";			
						sendCommand("MAIL FROM:<" + item.getMailFrom() + ">");
						
						if ( !m_rtnCode.equalsIgnoreCase("250") ) {
							item.setCode(MAIL_SEND_STEP, m_rtnMsg, true);
							
							if ( !sendRset() ) {
								process701();
								break;
							}
							continue;
						}
							
						MAIL_SEND_STEP = "RCPT";
						
						if ( Config.getOperationMode().equals(MtsUtil.DEV_MODE) && m_bRealSend ) {
							sendCommand("RCPT TO:<" + Config.getDeveloperEmail()[Config.getCurrentDomainIndex()] + ">");
						} else {
							sendCommand("RCPT TO:<" + item.getUserEmail() + ">");
						}
						if (!m_rtnCode.equalsIgnoreCase("250")) {
							item.setCode(MAIL_SEND_STEP, m_rtnMsg,true);
							
							if (!sendRset()) {
								process701();
								break;
							}
							continue;
						}
						
						String Message = null;
						try {
							Message = msg;
						} catch (Exception ex) {
							logger.error("[TID] " + m_Info.getTid() + "item.getEmail: " + item.getUserEmail(), ex);
						}

						if (!m_bSmtpRealSend || Config.isSimulationMode()) {
							item.setCode(MAIL_SEND_STEP, m_rtnMsg, true);
							if (!sendRset()) {
								process701();
								break;
							}
							continue;
						}
	
						if ( Message == null || Message.length() <= 0) {
							item.setCode(MAIL_SEND_STEP, "703 null message", true);
							
							if (!sendRset()) {
								process701();
								break;
							}
							continue;
						}
					
						MAIL_SEND_STEP = "DATA";
						
						sendCommand("DATA");
						
						if (m_rtnCode.equalsIgnoreCase("354")) {
							flag = true;
							sendData(MtsUtil.dotStuff(Message) + "\r\n.");
							item.setCode(MAIL_SEND_STEP, m_rtnMsg, true);
							MAIL_SEND_STEP = "RSET";
							if (!sendRset()) {
								process701();
								break;
							}
						} else {
							item.setCode(MAIL_SEND_STEP, m_rtnMsg, true);
							
							if (!sendRset())	{
								process701();
								break;
							}
						}
					}
				}
			} else {
				m_rtnCode = m_rtnMsg.substring(0, 3);
				if (Config.isSmtpTrace()) logger.info("[TID] " + m_Info.getTid() + "[SMTPAgent: " + m_Id + "] " + m_dgGroup.getDomainName() + " rtnCode: " + m_rtnCode);
				item = m_dgGroup.getNext();
				if (item != null) {
					item.setCode(MAIL_SEND_STEP, m_rtnMsg, true);
					process701();
				}
			}
		} catch (InterruptedException e) {
			while ((item = m_dgGroup.getNext()) != null) {
				try {
					item.setCode(MAIL_SEND_STEP, "888 user interrupt",true);
				} catch (Exception ex1) {										
					ex1.toString();
				}
			}
			return;
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			while ((item = m_dgGroup.getNext()) != null) {
				try {
					item.setCode(MAIL_SEND_STEP, "888 " + e.getMessage(),true);
				} catch (Exception ex1) {										
					ex1.toString();
				}
			}
			if (!e.getMessage().startsWith("Quick Send")) {
 				logger.error("",e);
			} else {
				if (!e.getMessage().equals("Stop!!!")) 	logger.error("[TID] " + m_Info.getTid() + "SMTPAgent.send_Gateway(): ", e);
				return;
			}
        } finally {
            try {
            		m_dgGroup.putDomainGroup();
            } catch (Exception e) {
            	logger.error("[TID] " + m_Info.getTid() + "SMTPAgent.send_Gateway(): ", e);
            }
            // close socket, reader and writer
            IOSMTPSessionInfo.closeQuietly(m_SessionInfo);
            m_SessionInfo = null;
            m_rtnCode = null;
            m_rtnMsg = null;
        } 
	}

	public boolean checkExistDomain(String _domain) {
		// Returns false when the domain appears, ignoring case, in the configured does-not-exist
		// list, and true when the list is null or has no match.
		if ( Config.getDoesNotExistDomain() != null ){
			for (int i = 0; i < Config.getDoesNotExistDomain().size(); i++) {
				String tmp = (String) Config.getDoesNotExistDomain().elementAt(i);
				if (tmp.equalsIgnoreCase(_domain)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Same check against the does-not-send list: false on a case-insensitive match, true otherwise
	 * or when the list is null.
	 */
	public boolean checkDoesNotSendDomain(String _domain) {
		if ( Config.getDoesNotSendDomain() != null) {
			for (int i = 0; i < Config.getDoesNotSendDomain().size(); i++) {
				String tmp = (String) Config.getDoesNotSendDomain().elementAt(i);
				if (tmp.equalsIgnoreCase(_domain)) {
					return false;
				}
			}
		}
		return true;
	}
	

	// 현재 Smtp Session에 남아있는 701로 set된 이메일을 기존 code와 함께 실제 이메일 보낸 결과로 Update
	private void process701() {
		DomainGroupItem item = null;
		// Drains every remaining item from the group. Only items whose send code is "701" get the
		// last reply, with flag false. Other items are consumed unchanged.
		while ((item = m_dgGroup.getNext()) != null) {
			try	{
				if (item.getSendCode().equals("701")) {
					item.setCode(MAIL_SEND_STEP, m_rtnMsg, false); 
				}
			} catch (Exception e2) {
				logger.error("[TID] " + m_Info.getTid() + "SMTPAgent.send_IndimailDirect(): ", e2);
			}
		}
	}

	private String m_sCurrentToEmail = null;
	/**
	 * MessageID가 RctpTo mailTo일치여부
	 * @param _item
	 * @param _msg
	 * @return
	 */
	public boolean checBetweenRcptAndToEmailFromMessage(DomainGroupItem _item, String _msg) {
		boolean isOk = false;
		m_sCurrentToEmail = null;
		String sUserMail = _item.getUserEmail();
		int iToIndex = -1;
		int iStartEmailIndex = -1;
		int iEndEmailIndex = -1;
		try {
			if ((iToIndex = _msg.indexOf("To: ")) != -1) {
				iStartEmailIndex = _msg.indexOf("<", iToIndex);
				iEndEmailIndex = _msg.indexOf(">", iToIndex);
				if (iStartEmailIndex != -1 && iEndEmailIndex != -1) {
					m_sCurrentToEmail = _msg.substring(iStartEmailIndex + 1, iEndEmailIndex);
					if (sUserMail.equals(m_sCurrentToEmail)) isOk = true;
					else isOk = false;
				} else isOk = true;
			} else {
				logger.info(sUserMail + " Mime has not \"To:\"");
				isOk = false;
			}
		} catch (Exception ex) {
			logger.info(ex.toString());
			return isOk;
		}
		return isOk;
	}

	/**
	 * True only when the RSET reply code is 250.
	 */
	private boolean sendRset() {
		sendCommand("RSET");
		return m_rtnCode.equalsIgnoreCase("250");
	}

	/**
	 * A null cmd only reads a reply. The method never throws; every failure becomes a code in
	 * m_rtnCode, so callers need to check only that field.
	 */
	private void sendCommand(String cmd) {
		try {
			if (cmd != null) {
				if (Config.isSmtpTrace()) 
					logger.info("[TID] " + m_Info.getTid() + "[SEND: " + m_lResultSeq + "]: " + cmd);
				m_SessionInfo.getWriter().print(cmd);
				m_SessionInfo.getWriter().print("\r\n");
				m_SessionInfo.getWriter().flush();
			}
			
			// skip blank lines and multi-line continuation replies
			do {
				// Continuation lines such as "250-SIZE 1000" are skipped because the fourth
				// character is '-'. Reading stops at the final line, such as "250 OK". End of
				// stream throws "null reply", which becomes a 700 code.
				m_rtnMsg = m_SessionInfo.getReader().readLine();
				if (Config.isSmtpTrace()) {
					logger.info("[TID] " + m_Info.getTid() + "[RECV: " + m_lResultSeq + "]: " + m_rtnMsg);
				}
				if (m_rtnMsg == null) throw new Exception("null reply");
				m_rtnMsg = m_rtnMsg.trim();
			} while (m_rtnMsg.equals("") || (m_rtnMsg.length() > 3	&& m_rtnMsg.charAt(3) == '-'));

			try {
				// A reply whose first three characters are not a number becomes 702 with the parse
				// error as its message.
				m_rtnCode = m_rtnMsg.substring(0, 3);
				Integer.parseInt(m_rtnCode);
			} catch (Exception e) {
				m_rtnCode = "702";
				m_rtnMsg = "702 " + e.toString();
				logger.error(m_rtnMsg);
			}

		} catch (InterruptedIOException iioe) {
			m_rtnCode = "704";
			m_rtnMsg = "704 SMTP " + iioe.toString();
			logger.error(m_rtnMsg);
		} catch (IOException ioe) {
			m_rtnCode = "700";
			m_rtnMsg = "700 SMTP " + ioe.toString();
			logger.error(m_rtnMsg);
		} catch (Exception e) {
			m_rtnCode = "700";
			m_rtnMsg = "700 SMTP " + e.toString();
			logger.error(m_rtnMsg);
		}
	}

	/**
	 * The read timeout switches to the DATA timeout in seconds unless that is configured as 60.
	 * The new value stays on the session for the RSET that follows. Reply handling and error codes
	 * match sendCommand, with "DATA" added to the message.
	 */
	private void sendData(String cmd) {
		if (Config.getSmtpDataReadTimeoutSec() != 60) 
			m_SessionInfo.setSoTimeout(Config.getSmtpDataReadTimeoutSec() * 1000);
		
		try {
			if (cmd != null) {
				m_SessionInfo.getWriter().print(cmd);
				m_SessionInfo.getWriter().print("\r\n");
				m_SessionInfo.getWriter().flush();
				if (Config.isSmtpTrace())
					logger.info("[TID] " + m_Info.getTid() + "[SEND: " + m_lResultSeq + "]: " + cmd);
			}
			
			do {
				m_rtnMsg = m_SessionInfo.getReader().readLine();
				if (Config.isSmtpTrace()) {
					consolePrintln("[RECV: " + m_lResultSeq + "]: " + m_rtnMsg);
				}
				if (m_rtnMsg == null) throw new Exception("null reply");
				m_rtnMsg = m_rtnMsg.trim();
			} while (m_rtnMsg.equals("") || (m_rtnMsg.length() > 3 && m_rtnMsg.charAt(3) == '-'));
			
			try {
				m_rtnCode = m_rtnMsg.substring(0, 3);
				Integer.parseInt(m_rtnCode);
			} catch (Exception e) {
				m_rtnCode = "702";
				m_rtnMsg = "702 " + e.toString();
				logger.error(m_rtnMsg);
			}
		} catch (InterruptedIOException iioe) {
			m_rtnCode = "704";
			m_rtnMsg = "704 SMTP DATA " + iioe.toString();
			logger.error(m_rtnMsg);
		} catch (IOException ioe) {
			m_rtnCode = "700";
			m_rtnMsg = "700 SMTP DATA " + ioe.toString();
			logger.error(m_rtnMsg);
		} catch (Exception e) {
			m_rtnCode = "700";
			m_rtnMsg = "700 SMTP DATA " + e.toString();
			logger.error(m_rtnMsg);
		}
	}

	/**
	 * Logs a trace line prefixed with the transaction id from m_Info, so m_Info must still be set
	 * when it is called.
	 */
	public void consolePrintln(String msg) {
			logger.info("[TID] " + m_Info.getTid() + "[" + m_Info.getTid() + "] " + msg);
	}
}

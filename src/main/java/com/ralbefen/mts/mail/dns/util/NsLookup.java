/*
 * Resolves a domain to address strings by sending one query of type EMAILConst.QT_A to a given
 * name server through DnsMessage. getInetAddress turns the first string into an InetAddress.
 * getIPAddress does the query and keeps the reply code for getCode. The DnsMessage lives in a
 * field only for one query and is closed in finally, so close() only acts if it is called while a
 * query is running.
 */
package com.ralbefen.mts.mail.dns.util;

import com.ralbefen.mts.mail.util.EMAILConst;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MTS만을 위한 NsLookup 
 * 
 */
public class NsLookup {
	
	private static final Logger logger = LoggerFactory.getLogger(NsLookup.class);
	
	/**
	 * Set true only after a reply has been received and parsed; nothing shown here reads it.
	 */
	private boolean m_bStatus = false;
	/**
	 * -1 means no reply code was read; it is reset at the start of each getIPAddress call.
	 */
	private int m_iCode = -1;
	
	public NsLookup() {
		super();
	}
	
	/**
	 *  InetAddress를 반환한다.
	 *  
	 * @param ns
	 * @param host
	 * @return InetAddress
	 * @throws java.net.UnknownHostException
	 * @throws java.lang.Exception
	 */
	public InetAddress getInetAddress(String ns, String host)
			throws java.net.UnknownHostException, java.lang.Exception
	{
		try {
			// getIPAddress returns null on every failure, so null, an empty array and a blank
			// first entry all become UnknownHostException; only the first address is used.
			String[] addr = this.getIPAddress(ns, host);
			if (addr == null || addr.length==0) {
				throw new java.net.UnknownHostException();
			}
			if (addr[0]==null || addr[0].trim().length()==0) {
				throw new java.net.UnknownHostException();
			}

			InetAddress inetaddress = InetAddress.getByName(addr[0]);
			
			return inetaddress;		
		} catch(UnknownHostException ue) {
			// NOTE : DNS Lookup 단계에서는 로그를 남기지 않는다.
			throw new java.net.UnknownHostException(host);
		} catch(Exception e) {
			// Anything other than an unknown host is rethrown unchanged.
			throw e;
		}					    	
	}

	/**
	 * Kept as a field so close() can reach a query still in progress.
	 */
	DnsMessage dn = null;

	public String[] getIPAddress(String nameserver, String domain)
	{
		String[] addr, naddr;
		String temp;
		int i, c;
		boolean flag;
		m_iCode = -1;

		try {
			
			flag = true;
			int iSize = domain.length();
			
			// 숫자와 '.'으로만 이루어진 경우 IP 주소로 보고 그대로 반환한다.
			for (i=0; i<iSize; i++) {
				c = domain.charAt(i);
								
				if ("0123456789.".indexOf((char)c) == -1)
				{
					flag = false;
					break;				    
				}				
			}
			
			if (flag)
			{
				String[] aaaa = new String[1];	
				aaaa[0] = domain;
				return aaaa;
			}
		
			try {
				dn = new DnsMessage(false, 1000*30);				
			} catch(Exception ex1) {
				DnsMessage.closeQuietly(dn);
				dn = null;
				throw ex1;
			}

			// Starts empty, so a good reply with no matching answers returns a zero-length array,
			// not null.
			addr = new String[0];
	
			dn.setMessage(domain, EMAILConst.QT_A);
		
			c = dn.sendMessage(nameserver);

			// A nonzero status from send or receive falls through to the final return null without
			// logging.
			if( c==0 )
			{
				c = dn.receiveMessage();
				if (c == 0)
				{
					m_iCode = dn.getReturnCode();
					
					// A nonzero reply code skips the answers but still returns the empty array;
					// callers read it with getCode.
					if (m_iCode == 0)
					{
						iSize = dn.getNumberOfAnswers();
						
						for(i=0; i<iSize; i++)
						{
							// Answers of other types are skipped.
							if(dn.getType(i) == EMAILConst.QT_A)
							{
								temp = dn.getAnswer(i);
								
								// One matching answer shorter than two characters drops the whole
								// result, including addresses already collected.
								if(temp!=null && temp.length()>1) {
									// Grows the array by one per answer: after two answers addr
									// has length 2.
									naddr = new String[addr.length+1];
									System.arraycopy(addr, 0, naddr, 0, addr.length);
									naddr[addr.length] = temp.substring(0, temp.length());
									
									addr = naddr;
									naddr = null;
								}
								else {
									addr=null;
									return null;
								}
							}
						}
					}

					m_bStatus = true;
					return addr;
				}
			}
		}
		catch (Exception e)
		{
			logger.info("[WARNING] NSLookup.getIPAddress("+nameserver+","+domain+"): "+e.toString()); 
		} finally {
			// Runs even after the returns inside try, so the DnsMessage is closed on every path.
			DnsMessage.closeQuietly(dn);
			dn = null;
		}

		return null;
	}
	
	public int getCode() { return m_iCode; }
	
	public void close() {
		DnsMessage.closeQuietly(dn);
		dn = null;
	}
	
	public static void closeQuietly(NsLookup nsLookup) {
		if (nsLookup != null) {
			nsLookup.close();
		}
	}
}

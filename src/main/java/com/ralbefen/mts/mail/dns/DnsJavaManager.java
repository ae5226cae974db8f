/*
 * Resolves a domain to mail-exchanger addresses through the configured DNS servers and opens an
 * SMTP session to them: a TCP connection, the server greeting, then HELO. There are two entry
 * points: getConnection uses the MxSearch and NsLookup helpers, and newGetConnection runs dnsjava
 * Lookup queries itself. Both pass each candidate address to getSMTPSessionInfo, which connects
 * the socket and then calls sendCommand for the greeting and HELO. Every step records its outcome
 * in m_sRcvMsg as a three-digit code followed by text. The connection loops use that code to
 * decide whether to stop, and callers read it afterwards through getRtnMsg and getStep. The
 * instance keeps per-call state in its fields, so each call overwrites what the previous one left.
 */
package com.ralbefen.mts.mail.dns;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.mail.dns.util.IOSMTPSessionInfo;
import com.ralbefen.mts.mail.dns.util.MxSearch;
import com.ralbefen.mts.mail.dns.util.NsLookup;
import com.ralbefen.mts.mail.util.DomainGroup;
import com.ralbefen.mts.util.MonitorInfo;
import com.ralbefen.mts.util.MtsUtil;
import com.ralbefen.sw.tms.tm.Const;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.util.Date;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * Resolves the mail servers of a domain and opens an SMTP connection
 * (greeting and HELO) to the first reachable one.
 */

public class DnsJavaManager
{
    private static final Logger logger = LoggerFactory.getLogger(DnsJavaManager.class);

    private static Object m_oLock = new Object();
    
    private static String[] IPs = null;
    /**
     * Number of DNS query attempts per DNS server within one send attempt. Every connection call
     * resets it, to 1 for EM clients and otherwise to the configured per-try count.
     */
    private int m_iDNSRetryCountPerSMTPEachSendTry = 3;

    /**
     * Status of the most recent step, always starting with a three-digit code: 250 or a server
     * reply on success, 6xx for DNS or connect failures, 7xx for reply-reading failures, 888 for
     * domains skipped on purpose.
     */
    private String m_sRcvMsg = null;
    
    /**
     * Reports "DNS" until getSMTPSessionInfo completes a TCP connect, then "CONN". This tells
     * callers whether a failure in m_sRcvMsg came before or after the socket was connected.
     */
    private String DNS_STEP = "DNS";
    
    public String getRtnMsg() {
        return m_sRcvMsg;
    }
    
    public String getStep() {
        return DNS_STEP;
    }
    
    /**
     * Tracing is on when either dnstrace or trace is enabled.
     */
    public boolean dnstrace() {
        // Separate from the plain Config.isDnsTrace() checks elsewhere, this also lets the general
        // trace flag enable the connection-level log lines.
        if (!Config.isDnsTrace() && !Config.isTrace()) {
            return false;
        }
        return true;
    }    

    /**
     * Checks whether the given domain consists only of digits and dots.
     *
     * @param domain
     * @return true if the domain looks like an IP address
     */
    public static boolean isIP(String domain) {
        boolean bIsIp = true;
        int iSize = domain.length();
        int c = 0;
        for (int i = 0; i < iSize; i++) {
            c = domain.charAt(i);
            if (-1 == "0123456789.".indexOf(c)) {
                bIsIp = false;
                break;
            }
        }
        return bIsIp;
    }

    /**
     * Returns false if the domain is in the configured list of non-existent domains,
     * true otherwise (also when no list is configured).
     *
     * @param _domain
     * @return whether the domain may exist
     */
    public boolean checkExistDomain(String _domain) {
        // Entries are compared case-insensitively, so an entry "EXAMPLE.COM" also blocks
        // "example.com". The list is read again from Config on each loop pass.
        if (Config.getDoesNotExistDomain() != null) {
            String tmp = null;
            for (int i = 0; i < Config.getDoesNotExistDomain().size(); i++) {
                tmp = (String) Config.getDoesNotExistDomain().elementAt(i);
                if (tmp.equalsIgnoreCase(_domain)) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }
    
    /**
     * Returns false if the domain is in the configured list of domains not to send to,
     * true otherwise (also when no list is configured).
     *
     * @param _domain
     * @return whether sending to the domain is allowed
     */
    public boolean checkDoesNotSendDomain(String _domain) {
        // Works like checkExistDomain but reads the do-not-send list, so a domain can be excluded
        // by either list with a different 888 message.
        if (Config.getDoesNotSendDomain() != null) {
            String tmp = null;
            for (int i = 0; i < Config.getDoesNotSendDomain().size(); i++) {
                tmp = (String) Config.getDoesNotSendDomain().elementAt(i);
                
                if (tmp.equalsIgnoreCase(_domain)) {
                    return false;
                } 
            }
            
            return true;
        } else {
            return true;
        }
    }
    
    /**
     * The MonitorInfo from the latest connection call. getSMTPSessionInfo reads it for the
     * quick-send check and the HELO name, so it must be set before that method runs.
     */
    private MonitorInfo m_Info = null;

    
    /**
     * Opens a connection for the given DomainGroup.
     * @return IOSMTPSessionInfo
     */
    public IOSMTPSessionInfo getConnection(MonitorInfo _info, DomainGroup _dg)
    {
        String domain = _dg.getDomainName();
        m_Info = _info;

        // In development mode, a real send is redirected to the configured developer domain, and
        // the exclusion checks below then apply to that domain.
        if (Config.getOperationMode().equals(MtsUtil.DEV_MODE) && _info.isRealSend()) {
            domain = Config.getDeveloperDoaminName();
        }

        // Skip domains configured as non-existent
        if (!checkExistDomain(domain)) {
            m_sRcvMsg = "888 Not Exist Domain";

            return null;
        }

        // Skip domains configured as not to be sent to
        if (!checkDoesNotSendDomain(domain)) {
            m_sRcvMsg = "888 does not send Domain";

            return null;
        }

        // Cleared only when a reply code is in the except-retry list. This ends the DNS-server,
        // retry, MX-host and address loops together.
        boolean isContinue = true;

        MxSearch mxSearch = null;
        NsLookup nsLookup = null;

        String[] mxserver = null;
        String[] astrIPs = null;

        String dns = null;

        IOSMTPSessionInfo result = null;

        if (Config.isDnsTrace()) {
            logger.debug("*** From DNS: " + domain);
        }

        // Try each configured DNS server
        for (int i = 0; (i < Config.getDNSServer().length) && isContinue; i++) {
            dns = Config.getDNSServer()[i];

            if (Config.isDnsTrace()) {
                logger.info("DNSServer: " + (Config.getDNSServer()[i]));
            }

            // EM clients get a single DNS try per SMTP attempt
            if ((m_Info != null) && m_Info.getClient().equals(Const._EM)) {
                // EM clients get one query per DNS server. For others, with two DNS servers and a
                // configured count of 3, the DNS lookup can run up to 6 times.
                m_iDNSRetryCountPerSMTPEachSendTry = 1;
            } else {
                m_iDNSRetryCountPerSMTPEachSendTry = Config.getDnsRetryPerOneSmtpTry();
            }

            for (int j = 0; (j < m_iDNSRetryCountPerSMTPEachSendTry) && isContinue; j++) {
                try {
                    if (Config.isDnsTrace()) {
                        logger.info("	Retry: " + j);
                    }

                    mxSearch = new MxSearch();
                    // The helper is asked for the domain's mail exchangers from the current DNS
                    // server. A null or empty answer is treated as "no MX" rather than as an
                    // error.
                    mxserver = mxSearch.getMxServer(dns, domain);
                    mxSearch = null;

                    // Without MX records, fall back to the domain itself
                    if ((mxserver == null) || (mxserver.length == 0)) {
                        // Without MX records the domain itself becomes the single host, so
                        // example.com is resolved and connected to directly.
                        mxserver = new String[] { domain };
                    }

                    int iMxListCount = mxserver.length;

                    if (Config.isDnsTrace()) {
                        logger.info("		iMxListCount: " + iMxListCount);
                    }

                    // Try each MX host
                    for (int k = 0; (k < iMxListCount) && isContinue; k++) {
                        if (Config.isDnsTrace()) {
                            logger.info("		MXRecord: " + mxserver[k]);
                        }

                        nsLookup = new NsLookup();
                        // An empty or null result makes the else branch set 610 or 600. The MX
                        // loop then continues with the next host.
                        astrIPs = nsLookup.getIPAddress(dns, mxserver[k]);

                        if ((astrIPs != null) && (astrIPs.length != 0)) {
                            // Try each resolved IP address
                            for (int L = 0; (L < astrIPs.length) && isContinue; L++) {
                                if (Config.isDnsTrace()) {
                                    for (int x = 0; x < astrIPs.length; x++) {
                                        logger.info("			IPAddress[" + x + "]: " + astrIPs[x]);
                                    }

                                    logger.info("			 Connecting IPAddress: " + astrIPs[L]);
                                }
                                
                                // The session from the previous address is closed before it is
                                // replaced, so only the last attempted session stays open and is
                                // returned.
                                IOSMTPSessionInfo.closeQuietly(result);

                                result = getSMTPSessionInfo(astrIPs[L], _dg);

                                if (Config.isDnsTrace()) {
                                    System.out.println("connection ok");
                                }

                                // Stop trying further hosts when the reply code is one of the except-retry codes
                                if (Config.getExceptDnsCodeRetry().indexOf(m_sRcvMsg.substring(0, 3)) != -1) {
                                    // The first three characters of the status decide this. For
                                    // example, if the except-retry list contains "250" and the
                                    // HELO reply is "250 ok", every loop stops and this session is
                                    // returned.
                                    isContinue = false;
                                }
                            }

                            NsLookup.closeQuietly(nsLookup);
                            nsLookup = null;
                        } else {
                            // Code 3 from the lookup helper is reported as an unknown host (610).
                            // Any other failure becomes a generic DNS query failure (600).
                            if (3 == nsLookup.getCode()) {
                                m_sRcvMsg = "610 UnknownHost";
                            } else {
                                m_sRcvMsg = "600 DNS Query failure ";
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    
                    if (Config.isDnsTrace()) {
                        System.out.println(e.getMessage());
                    }

                    if (result == null) {
                        // The failure text is only replaced when no session was obtained yet, so a
                        // connect status from an earlier address is not overwritten by a later DNS
                        // exception.
                        m_sRcvMsg = "600 DNS Query failure: " + (nsLookup != null ? String.valueOf(nsLookup.getCode()) : e.getMessage());
                    }

                    if (Config.isDnsTrace()) {
                        logger.info(m_sRcvMsg);
                    }
                } finally {
                    // Runs on every retry pass, including after the early close at the end of the
                    // address loop. closeQuietly is therefore relied on to accept the already
                    // nulled reference.
                    NsLookup.closeQuietly(nsLookup);
                    nsLookup = null;
                }
            }
        }

        // Can be null, or a session whose socket is null after a connect failure. Callers must
        // check getRtnMsg to know which happened.
        return result;
    }

    /**
     * Resolves in a fixed order and stops at the first rule that applies. An IP-literal domain
     * connects directly, then a configured fixed IP is tried, then the two exclusion lists, then
     * dnsjava MX lookups with MX hosts tried in priority order. The IP and fixed-IP shortcuts
     * return before the exclusion lists are checked.
     */
    public IOSMTPSessionInfo newGetConnection(MonitorInfo _info, DomainGroup _dg) {
        String domain = _dg.getDomainName();
        m_Info = _info;
        
        if (Config.getOperationMode().equals(MtsUtil.DEV_MODE) && _info.isRealSend()) {
            domain = Config.getDeveloperDoaminName();
        }
        
        if (isIP(domain)) {
            return getSMTPSessionInfo(m_Info, domain, _dg);
        }
        
        // Fixed IPs are looked up by the upper-cased domain, so the configuration keys must be
        // upper case.
        String sFixedIp = Config.getFixIpOfDomain(domain.toUpperCase());

        if (sFixedIp != null) {
            return getSMTPSessionInfo(m_Info, sFixedIp, _dg);
        }

        // Skip domains configured as non-existent
        if (!checkExistDomain(domain)) {
            m_sRcvMsg = "888 Not Exist Domain";

            return null;
        }

        // Skip domains configured as not to be sent to
        if (!checkDoesNotSendDomain(domain)) {
            m_sRcvMsg = "888 does not send Domain";

            return null;
        }
        
        String[] mxEntries = null;
        IOSMTPSessionInfo result = null;
        boolean bContinue = true;
        Record[] records = null;
        
        Lookup mxLookup = null;
        Lookup ipLookup = null;
        
        boolean isDnsQueryfail = true;
        
        try {
            // EM clients get a single DNS try per SMTP attempt
            if ((m_Info != null) && m_Info.getClient().equals(Const._EM)) {
                // Same retry rule as getConnection. Here the count repeats the MX query against
                // one DNS server.
                m_iDNSRetryCountPerSMTPEachSendTry = 1;
            } else {
                m_iDNSRetryCountPerSMTPEachSendTry = Config.getDnsRetryPerOneSmtpTry();
            }

            // Moves to the next DNS server only while the last query pass ended with TRY_AGAIN.
            // Any other result, including success, stops the server loop.
            for (int i = 0; (i < Config.getDNSServer().length) && isDnsQueryfail; i++) {
                // MX lookup
                mxLookup = new Lookup(domain, Type.MX);
                mxLookup.setResolver(new SimpleResolver(Config.getDNSServer()[i]));

                // Each pass runs the query again and overwrites records. The status and the fail
                // flag left by the last pass are what count afterwards.
                for (int j = 0; (j < m_iDNSRetryCountPerSMTPEachSendTry); j++) {
                    // Reset before each query, so only a TRY_AGAIN result can keep the server loop
                    // going.
                    isDnsQueryfail = false;
                    records = mxLookup.run();

                    // A successful query matches no case, so m_sRcvMsg keeps its earlier value and
                    // records holds the MX answers.
                    switch (mxLookup.getResult()) {
                        case Lookup.UNRECOVERABLE:
                            m_sRcvMsg = "600 DNS.query failure UNRECOVERABLE";
                            break;
        
                        case Lookup.TRY_AGAIN:
                            isDnsQueryfail = true;
                            m_sRcvMsg = "600 DNS.query failure TRY_AGAIN";
                            
                            break;
        
                        case Lookup.HOST_NOT_FOUND:
                            m_sRcvMsg = "610 UnknownHost";
                            break;
        
                        case Lookup.TYPE_NOT_FOUND:
                            // No MX record: optionally fall back to the domain's A record
                            if (Config.isUseDnsJavaNonMx()) {
                                // A record lookup
                                ipLookup = new Lookup(domain, Type.A);
                                ipLookup.setResolver(new SimpleResolver(Config.getDNSServer()[i]));
        
                                // This fallback happens when the domain has no MX record and
                                // non-MX use is enabled. The domain's first A record is taken as
                                // the host, and its connection result is returned at once without
                                // trying anything else.
                                Record[] records2 =  (Record[]) ipLookup.run();
        
                                String ip = null;
        
                                for (int jj = 0; jj < records2.length; jj++) {
                                    ip = ((ARecord) records2[jj]).getAddress().getHostAddress();
                                    break;
                                }
        
                                // An address of the form "host:port" is cut to the host part, and
                                // a leading colon means localhost. The port value parsed here is
                                // not passed on; getSMTPSessionInfo reads its own port from its
                                // argument.
                                int indexPort = ip.indexOf(":");
                                int port = -1;
                                if (indexPort >= 0) {
                                    try {
                                        port = Integer.parseInt(ip.substring(indexPort+1));
                                    } catch (Exception e) {
                                        logger.debug("Invalid defaultsmtpserver port: " + ip.substring(indexPort+1) + " - "+ e);
                                    }
    
                                    if (indexPort == 0) {
                                        ip = "localhost";
                                    } else {
                                        ip = ip.substring(0, indexPort);
                                    }
                                }
        
                                // m_Info was set at the start of this method, so the one-argument
                                // overload still sees the current MonitorInfo.
                                result = getSMTPSessionInfo(ip, _dg);
                                return result;
                            } else {
                                m_sRcvMsg = "600 DNS.MX type not found";
                            }
        
                            break;
                    } 
                }
            }
        
            // dnsjava's Lookup.run returns null when the query did not succeed. In that case the
            // status set in the switch above is left for the caller.
            if (records == null) {
                return null;
            }
            
            // Every record here is cast to MXRecord, which relies on the query having asked for
            // type MX.
            mxEntries = new String[records.length];
            
            MXRecord mxSrc = null;
            MXRecord mxDest = null;
            MXRecord mxTmp = null;
        
            // Sort MX records by ascending priority
            for (int i = 0; i < records.length - 1; i++) {
                for (int j = i + 1; j < records.length; j++) {
                    mxSrc = (MXRecord) records[i];
                    mxDest = (MXRecord) records[j];
        
                    // A pairwise exchange sort puts the lowest preference value first. For
                    // example, priorities 20, 10, 30 become 10, 20, 30, so the preferred exchanger
                    // is tried first.
                    if (mxSrc.getPriority() > mxDest.getPriority()) {
                        mxTmp = (MXRecord) records[i];
                        records[i] = records[j];
                        records[j] = mxTmp;
                    }
                }
            }
        
            // Collect the MX host names in sorted order
            for (int i = 0; i < records.length; i++) {
                MXRecord mx = (MXRecord) records[i];
                // dnsjava names print in absolute form with a trailing dot. getSMTPSessionInfo
                // removes that dot before connecting.
                mxEntries[i] = mx.getTarget().toString();
            }
        } catch (Exception ex) {
            // Any exception during lookup or sorting ends the call with a 600 status and no
            // connection attempt.
            m_sRcvMsg = "600 DNS.error.. " + ex.getMessage();
            return null;
        }
        
        // Try each MX host
        for (int index = 0; index < mxEntries.length && bContinue; index++) {
            // The previous host's session is closed before the next one is tried, so only the
            // final attempt's session is returned.
            IOSMTPSessionInfo.closeQuietly(result);
            result = null;

            String mxEntry = mxEntries[index];
        
            try {
                // Resolve the MX host name to an IP unless it already is one
                if (!isIP(mxEntry)) {
                    // A record lookup
                    ipLookup = new Lookup(mxEntry, Type.A);
                    // MX host names are resolved through the DNS server at the configured index,
                    // not the server that answered the MX query.
                    ipLookup.setResolver(new SimpleResolver(Config.getDNSServer()[Config.getUseIDnsIndex()]));
        
                    Record[] records2 =  (Record[]) ipLookup.run();
        
                    // Only the first A record is used
                    for (int jj = 0; jj < records2.length; jj++) {
                        // Only the first A record is used. If there are none, mxEntry keeps the
                        // host name, and InetSocketAddress resolves it when connecting.
                        mxEntry = ((ARecord) records2[jj]).getAddress().getHostAddress();
        
                        if (this.dnstrace()) {
                            logger.info(domain + "'s MX Entry : " + mxEntries[index] +" A Records["+jj+"] / IP : " + mxEntry);
                        }
        
                        break;
                    }
                }
            } catch (Exception ex) {
                // A failed A lookup skips this MX host, and the status records both the MX name
                // and the address known so far.
                m_sRcvMsg = "600 DNS.MX A type(IP) not found... mxEntry : " + mxEntries[index] +" IP : " + mxEntry + "  / errorMsg : "+ ex.getMessage();
                ex.printStackTrace();
                continue;
            }
        
            int port = 25;

            // A "host:port" entry is cut to its host part before the call below, and a leading
            // colon means localhost.
            int indexPort = mxEntry.indexOf(":");
            if (indexPort >= 0) {
                try {
                    port = Integer.parseInt(mxEntry.substring(indexPort+1));
                } catch (Exception e) {
                    logger.debug("Invalid defaultsmtpserver port: " + mxEntry.substring(indexPort+1) + " - "+ e);
                }

                if (indexPort == 0) {
                    mxEntry = "localhost";
                    mxEntries[index] = mxEntry + mxEntries[index];
                } else {
                    mxEntry = mxEntry.substring(0, indexPort);
                }
                
            }
        
            // Each call replaces m_sRcvMsg, so the check below always sees this host's connect or
            // SMTP reply status.
            result = getSMTPSessionInfo(mxEntry, _dg);
        
            // Stop trying further hosts when the reply code is one of the except-retry codes
            if (Config.getExceptDnsCodeRetry().indexOf(m_sRcvMsg.substring(0, 3)) != -1) {
                // Stops at the first host whose code is in the except-retry list. Otherwise the
                // loop keeps trying hosts, and the last attempt's session is returned.
                bContinue = false;
            }
        }

        return result;
    }

    /**
     * Sets the MonitorInfo first, so the quick-send check and the HELO name use the given context
     * rather than one left from an earlier call.
     */
    public IOSMTPSessionInfo getSMTPSessionInfo(MonitorInfo _info, String _sIp, DomainGroup _dg) {
        m_Info = _info;
        return getSMTPSessionInfo(_sIp, _dg);
    }
    
    /**
     * Returns a session in every case. When the connect fails, the socket is closed and set to
     * null, and m_sRcvMsg holds the 601, 602 or 888 reason.
     */
    public IOSMTPSessionInfo getSMTPSessionInfo(String _sIp, DomainGroup _dg) { 
        String d = _dg.getDomainName();
        int port = 25;
        StringTokenizer st = new StringTokenizer(_sIp, ":");
        if (st.countTokens() == 2) {
            _sIp = st.nextToken();
            port = Integer.parseInt(st.nextToken());
        }
        
        IOSMTPSessionInfo sessionInfo = new IOSMTPSessionInfo();
        
        try {
            // Strip surrounding whitespace and a trailing dot
            _sIp = _sIp.trim();
            // Turns an absolute name such as "mail.example.com." into "mail.example.com".
            _sIp = (!_sIp.endsWith(".")) ? _sIp : _sIp.substring(0, _sIp.lastIndexOf("."));
            
            if (m_Info != null) {
                // Quick send mode has already finished sending
                if (m_Info.isQuickSendEnd()) {
                    // Thrown so that the generic catch below reports it with code 888 instead of
                    // 602, and no socket is opened.
                    throw new Exception("Quick Send Mode Sending mail completed");
                }
            }

            if (dnstrace()) {
                logger.info("	DnsJavaManager: " + d + " getConnResult(): CONN");
                logger.info("	DnsJavaManager: " + d + " getConnResult(): CONN:start: " + DateUtil.dateToString("HHmmss", new Date()));
            }
                        
            // The socket is created unconnected so it can be bound to the group's local address
            // before connecting.
            sessionInfo.setSock(new Socket());

            // A per-domain connection timeout overrides the default one
            int iTimeout = Config.getSmtpConnTimeoutSec();

            // Whenever the per-domain value differs, it replaces the default. For example, a
            // default of 30 with a per-domain value of 10 gives a 10-second connect timeout (10000
            // ms).
            if (iTimeout != Config.getConnectionTimeoutPerDomain(d.toUpperCase())) {
                iTimeout = Config.getConnectionTimeoutPerDomain(d.toUpperCase());
            }
            
            // Port 0 lets the system pick the local port, while outgoing mail leaves from the
            // domain group's bind address.
            sessionInfo.getSock().bind(new InetSocketAddress(_dg.getBindIp(), 0));
            
            // Timeouts are configured in seconds and passed to the socket in milliseconds.
            sessionInfo.getSock().connect(new InetSocketAddress(_sIp, port), iTimeout * 1000);
            sessionInfo.getSock().setSoTimeout(Config.getSmtpReadTimeoutSec() * 1000);

            // A provisional success code. sendCommand replaces it with the server's greeting right
            // after.
            m_sRcvMsg = "250 Connection OK";

            if (dnstrace()) {
                logger.info("	DnsJavaManager: " + d + " SmtpConnect: " + m_sRcvMsg);
            }
        } catch (NoRouteToHostException e) {
            // 601 separates an unreachable network route from a refused or failed connection,
            // which gets 602 below.
            m_sRcvMsg = new StringBuffer().append("601 ")
                                             .append(" connect to ")
                                             .append(_sIp)
                                             .append(" ")
                                             .append(e.getMessage())
                                             .toString();
            if (dnstrace()) {
                logger.info("	DnsJavaManager: " + d + " SmtpConnect: " + m_sRcvMsg);
            }

            IOUtil.closeQuietly(sessionInfo.getSock());
            sessionInfo.setSock(null);

            return sessionInfo;
        } catch (ConnectException e) {
            // Refused connections and connect timeouts both end here or in the generic catch with
            // code 602. The socket is released before the session is returned.
            m_sRcvMsg = new StringBuffer().append("602 ")
                                          .append(" connect to ")
                                          .append(_sIp)
                                          .append(" ")
                                          .append(e.getMessage())
                                          .toString();
            if (dnstrace()) {
                logger.info("	DnsJavaManager: " + d + " SmtpConnect: " + m_sRcvMsg);
            }

            IOUtil.closeQuietly(sessionInfo.getSock());
            sessionInfo.setSock(null);

            return sessionInfo;
        } catch (Exception e) {
            m_sRcvMsg = new StringBuffer().append("602 ")
                                          .append(" connect to ")
                                          .append(_sIp)
                                          .append(" ")
                                          .append(e.getMessage())
                                          .toString();

            // Only the quick-send exception message starts with this text, so this check is what
            // turns that case into code 888.
            if (e.getMessage().startsWith("Quick Send")) {
                m_sRcvMsg = "888 " + e.getMessage();
            }

            if (dnstrace()) {
                logger.info("	DnsJavaManager: " + d + " SmtpConnect: " + m_sRcvMsg);
            }

            IOUtil.closeQuietly(sessionInfo.getSock());
            sessionInfo.setSock(null);

            return sessionInfo;
        } 
       
        // Marks that the TCP connection succeeded, so a later failure is known to be an SMTP-level
        // one.
        DNS_STEP = "CONN";
        sendCommand(sessionInfo, null);
        // HELO is sent only when the greeting reply starts with 220. Any other greeting, or a 7xx
        // read error, is left in m_sRcvMsg for the caller.
        if (! m_sRcvMsg.startsWith("220")) return sessionInfo;
        
        // A HELO name set on the MonitorInfo takes precedence over the configured default.
        if (m_Info != null && m_Info.getHelo() != null) {
            sendCommand(sessionInfo, "HELO " + m_Info.getHelo());
        } else {
            sendCommand(sessionInfo, "HELO " + (Config.getSmtpHelo()));
        }
        
        return sessionInfo;
    }
    
    /**
     * With a null command, it only reads a reply, which is how the greeting is read. It stores the
     * last reply line, or a 7xx error code, in m_sRcvMsg instead of throwing.
     */
    private void sendCommand(IOSMTPSessionInfo _result, String _sCmd) {
        String sRtn = null;
        try {
            // The reader and writer are created on first use and kept on the session, so later
            // calls reuse the same buffered streams.
            if (_result.getReader() == null) { 
                _result.getSock().setSoTimeout(Config.getSmtpReadTimeoutSec() * 1000);
                if( Config.useFileEncoding() ) {
                    _result.setReader(new BufferedReader(new InputStreamReader(_result.getSock().getInputStream(), Config.getFileEncoding())));
                } else {
                    _result.setReader(new BufferedReader(new InputStreamReader(_result.getSock().getInputStream())));
                }
            } 
            
            if (_result.getWriter() == null) {
                _result.setWriter(new PrintWriter(_result.getSock().getOutputStream(), false));
            }
            
            if (_sCmd != null) {
                if (Config.isDnsTrace() || Config.isSmtpTrace()) {
                    logger.info("[IMAS]: " + _sCmd);
                }

                // SMTP requires CRLF line endings whatever the platform separator is, and the
                // flush sends the command before the reply is read.
                _result.getWriter().print(_sCmd);
                _result.getWriter().print("\r\n");
                _result.getWriter().flush();
            }

            // Read until the last line of a multi-line reply
            do {
                // Multi-line replies mark continuation lines with a dash after the code, for
                // example "250-SIZE" followed by "250 OK". Only the final line is kept.
                sRtn = _result.getReader().readLine();

                if (Config.isDnsTrace() || Config.isSmtpTrace()) {
                    logger.info("[SMTP]: " + sRtn);
                }
                
                if (sRtn == null) {
                    // A closed connection gives null. That case is reported as code 700 through
                    // the generic catch.
                    throw new Exception("null reply");
                }
            } while (sRtn.length() > 3 && sRtn.charAt(3) == '-');

            try {
                // The reply must start with a numeric code. A line such as "abc" or one shorter
                // than three characters is turned into code 702 instead.
                Integer.parseInt(sRtn.substring(0, 3));
                m_sRcvMsg = sRtn;
            } catch (Exception e) {
                m_sRcvMsg = "702 " + e.toString();
            }
        } catch (InterruptedIOException iioe) {
            // A read timeout from the socket's SO timeout is an InterruptedIOException, so
            // timeouts give 704 and other I/O errors give 703.
            m_sRcvMsg = "704 DNS " + iioe.toString();
        } catch (IOException ioe) {
            m_sRcvMsg = "703 DNS " + ioe.toString();
        } catch (Exception e) {
            m_sRcvMsg = "700 DNS " + e.toString();
        }
    }
}

/*
 * Delivers one message to one recipient by direct SMTP. It asks a configured DNS server for the
 * recipient domain's MX hosts, orders them by preference, resolves each to an address and connects
 * until one connection succeeds, then runs HELO, MAIL FROM, RCPT TO and DATA and finishes with
 * RSET. Each step overwrites the shared m_rtnCode/m_rtnMsg pair, and the next step runs only when
 * the previous one left the expected code ("220", "250" or "354"). Setters must be called before
 * sendMessage, since setRcptTo derives the domain that lookup queries. The socket, reader and
 * writer are instance state created by connect and sendCommand and released by close.
 */
package com.ralbefen.mts.mail.util;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.mail.dns.util.IOSMTPSessionInfo;
import com.ralbefen.mts.util.MtsUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;

import org.apache.commons.lang.StringUtils;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;

public class SimpleMailSender {
    private Lookup lookup = null;

    private String m_sDnsHost = null;

    private String m_sHelo = null;

    private String m_sMailFrom = null;

    private String m_sRcptTo = null;

    private String m_sDomain = null;

    private String m_sMessage = null;

    private String m_rtnMsg = null;

    private String m_rtnCode = null;

    private boolean m_bSmtpTrace = false;

    /**
     * Records which SMTP stage send has reached: CONN, MFRM, RCPT, DATA, then RSET.
     */
    private String MAIL_SEND_STEP = "INITIAL";

    private Socket m_sock = null;

    private BufferedReader m_brReader = null;

    private PrintWriter m_pwWriter = null;

    private String m_sLocalIp = null;

    private String bindAddress = null;

    /**
     * Read timeout in seconds; zero makes connect use Config.getSmtpReadTimeoutSec() instead.
     */
    private int timeoutSec = 0;

    public void setTimeoutSec(int timeoutSec) {
        this.timeoutSec = timeoutSec;
    }

    public void setLocalIp(String _ip) {
        m_sLocalIp = _ip;
    }

    public void setDnsHost(String dnsHost) {
        this.m_sDnsHost = dnsHost;
    }

    public void setHelo(String helo) {
        this.m_sHelo = helo;
    }

    public void setMailFrom(String mailFrom) {
        this.m_sMailFrom = mailFrom;
    }

    public void setRcptTo(String rcptTo) {
        this.m_sRcptTo = rcptTo;

        int iIndex = -1;
        if ((iIndex = rcptTo.indexOf('@')) != -1) {
            m_sDomain = rcptTo.substring(iIndex + 1).trim();
            System.out.println(m_sDomain);
        }
    }

    public void setBindAddress(String bindAddress) {
        this.bindAddress = bindAddress;
    }

    public void sendMessage(String message) {
        this.m_sMessage = message;
        // lookup leaves "250" only when it opened a connection; otherwise the SMTP dialogue is
        // skipped and only close runs.
        lookup();

        if (m_rtnCode.equals("250"))
            send();

        close();
    }

    public void close() {
        IOUtil.closeQuietly(m_brReader);
        IOUtil.closeQuietly(m_pwWriter);
        IOUtil.closeQuietly(m_sock);
        // Clearing the fields makes sendCommand build a fresh reader and writer for the next
        // socket instead of reusing closed streams.
        m_brReader = null;
        m_pwWriter = null;
        m_sock = null;
    }

    /**
     * Lookup method
     */
    public void lookup() {
        String[] mxEntries = null;
        IOSMTPSessionInfo result = null;
        boolean bContinue = true;
        Record[] records = null;
        Lookup lookup = null;

        try {
            lookup = new Lookup(m_sDomain, org.xbill.DNS.Type.MX);
            lookup.setResolver(new SimpleResolver(m_sDnsHost)); // 우선 리졸브를 쓸지안쓸지 생각을 해야될것같음.
            System.out.println("lookup");
            records = lookup.run();

            // Only failure results set a code here; a successful lookup leaves the previous codes,
            // and a null record array returns just below with whatever this switch set.
            switch (lookup.getResult()) {

            case Lookup.TRY_AGAIN:
                m_rtnMsg = "602 DNS.query failure TRY_AGAIN";
                m_rtnCode = "602";
                break;

            case Lookup.UNRECOVERABLE:
                m_rtnMsg = "602 DNS.query failure UNRECOVERABLE";
                m_rtnCode = "602";
                break;

            case Lookup.HOST_NOT_FOUND:
                m_rtnMsg = "610 UnknownHost";
                m_rtnCode = "610";
                break;

            case Lookup.TYPE_NOT_FOUND:
                m_rtnMsg = "602 DNS.MX type not found";
                m_rtnCode = "602";
                break;

            }

            if (records == null)
                return;

            // order MX targets by ascending priority
            mxEntries = new String[records.length];
            // Worked example: priorities 10, 5, 10. The pass at priority 0 matches nothing and
            // finds 5 as the next priority; the pass at 5 adds that host; the pass at 10 adds both
            // remaining hosts in record order, filling the array and ending the loop.
            int priority = 0;
            int nextPriority = Integer.MAX_VALUE;

            for (int index = 0; index < mxEntries.length;) {
                for (int i = 0; i < records.length; i++) {
                    MXRecord mx = (MXRecord) records[i];
                    if (mx.getPriority() == priority) {
                        mxEntries[index++] = mx.getTarget().toString();
                        if (index >= mxEntries.length)
                            break;
                    } else {
                        if (mx.getPriority() < nextPriority) {
                            // Tracks the smallest priority strictly above the current one, which
                            // becomes the next pass's priority.
                            if (mx.getPriority() > priority) {
                                nextPriority = mx.getPriority();
                            }
                        }
                    }
                }
                priority = nextPriority;
                nextPriority = Integer.MAX_VALUE;
            }

        } catch (Exception ex) {
            // Any exception during the MX query or sorting reports 602, and no host is tried.
            m_rtnMsg = "602 DNS.error.. " + ex.getMessage();
            m_rtnCode = "602";
            return;
        }

        // Hosts are tried in priority order; bContinue goes false once connect reports "250", so
        // no later host is attempted.
        for (int index = 0; index < mxEntries.length && bContinue; index++) {
            IOSMTPSessionInfo.closeQuietly(result);
            result = null;
            String mxEntry = mxEntries[index];

            int indexPort;
            int port = 25;
            // For an entry containing ':', only the text before the colon is used as the host, and
            // an entry starting with ':' becomes localhost; an unparsable port is only printed.
            if ((indexPort = mxEntry.indexOf(":")) >= 0) {
                try {
                    port = Integer.parseInt(mxEntry.substring(indexPort + 1));
                } catch (Exception e) {
                    System.out.println("Invalid defaultsmtpserver port: "
                            + mxEntry.substring(indexPort + 1) + " - " + e);
                }

                if (indexPort == 0) {
                    mxEntry = "localhost";
                    mxEntries[index] = mxEntry + mxEntries[index];
                } else
                    mxEntry = mxEntry.substring(0, indexPort);
            }

            lookup = null;
            try {
                lookup = new Lookup(mxEntry, org.xbill.DNS.Type.A);
                lookup.setResolver(new SimpleResolver(m_sDnsHost)); // 우선 리졸브를 쓸지안쓸지 생각을 해야될것같음

                Record record2[] = lookup.run();
                // Each A record overwrites mxEntry, so the last address returned is the one
                // connected to; if the lookup throws, mxEntry keeps the host name and the socket
                // resolves it itself.
                for (int index2 = 0; index2 < record2.length; index2++) {
                    System.out.println("record2 " + record2[index2]);
                    mxEntry = ((ARecord) record2[index2]).getAddress()
                            .getHostAddress();
                    System.out.println("mxEntry " + mxEntry);
                }

            } //try
            catch (Exception ex) {
                ex.printStackTrace();
                lookup = null;
            } //..catch
            finally {
                lookup = null;
            }

            // Each attempt replaces m_sock and overwrites the return codes, so only the last
            // host's result survives.
            connect(mxEntry);
            if (m_rtnCode.equals("250"))
                bContinue = false;

        }
    }//..lookup()

    private void connect(String _sIp) {
        try {
            m_sock = new Socket();
            System.out.println("connect: " + _sIp);
            // Binds to the configured local address with port 0, letting the OS choose the local
            // port; an explicit bindAddress takes precedence over Config.getConnectBindAddress().
            if (StringUtils.isBlank(bindAddress))
                m_sock.bind(new InetSocketAddress(Config
                        .getConnectBindAddress(), 0));
            else
                m_sock.bind(new InetSocketAddress(bindAddress, 0));
            // Connection attempts give up after 60000 ms.
            m_sock.connect(new InetSocketAddress(_sIp, 25), 60000);
            System.out.println("connect end: " + _sIp);

            // The read timeout is in milliseconds, so timeoutSec 30 becomes 30000.
            if (timeoutSec == 0) {
                m_sock.setSoTimeout(Config.getSmtpReadTimeoutSec() * 1000);
            } else {
                m_sock.setSoTimeout(timeoutSec * 1000);
            }

            m_rtnMsg = "250 Connection OK";
            m_rtnCode = "250";
        } //...try
        catch (NoRouteToHostException e) {
            m_rtnMsg = new StringBuffer("601 ").append(" connect to ").append(
                    _sIp).append(" ").append(e.getMessage()).toString();
            m_rtnCode = "601";
        } catch (ConnectException e) {
            m_rtnMsg = new StringBuffer("602 ").append(" connect to ").append(
                    _sIp).append(" ").append(e.getMessage()).toString();
            m_rtnCode = "602";
        } catch (Exception e) {
            m_rtnMsg = new StringBuffer("602 ").append(" connect to ").append(
                    _sIp).append(" ").append(e.getMessage()).toString();
            m_rtnCode = "602";
        }
    } //...connect()

    /**
     * Send method
     */
    public void send() {
        MAIL_SEND_STEP = "CONN";
        // A null command sends nothing and only reads the server greeting, which must start with
        // "220".
        sendCommand(null);
        if (!m_rtnMsg.startsWith("220"))
            return;
        
        sendCommand("helo " + this.m_sHelo);
        if (m_rtnCode.equalsIgnoreCase("250")) {
            MAIL_SEND_STEP = "MFRM";
            // A bare address is wrapped in angle brackets; one already containing '<' is sent from
            // the first '<' onward, so "Name <a@b>" becomes "mail from: <a@b>".
            if (m_sMailFrom.indexOf("<") == -1)
                sendCommand("mail from:<" + this.m_sMailFrom + ">");
            else
                sendCommand("mail from: "
                        + this.m_sMailFrom.substring(this.m_sMailFrom
                                .indexOf("<")));

            if (m_rtnCode.equalsIgnoreCase("250")) {
                MAIL_SEND_STEP = "RCPT";
                sendCommand("rcpt to:<" + this.m_sRcptTo + ">");
                if (m_rtnCode.equalsIgnoreCase("250")) {
                    // A null or empty message skips DATA and goes straight to RSET.
                    if (this.m_sMessage != null && this.m_sMessage.length() > 0) {
                        MAIL_SEND_STEP = "DATA";
                        sendCommand("data");

                        if (m_rtnCode.equalsIgnoreCase("354")) {
                            // The dot-stuffed body plus "\r\n." and the CRLF appended by
                            // sendCommand form the terminating "." line, after which the server's
                            // final reply is read.
                            this.sendData(MtsUtil.dotStuff(this.m_sMessage) + "\r\n."); // 메일 본문
                            MAIL_SEND_STEP = "RSET";
                            sendRset();
                        } else {
                            sendRset();
                        }
                    } else
                        sendRset();
                } else
                    sendRset();
            } else
                sendRset();
        } else
            sendRset();
    }

    /**
     * SendRset method<br>
     * 정상과 실패 여부에 상관없이 Close해야됨.
     */
    private void sendRset() {
        // Sends RSET and reads the reply through its last line, but stores nothing in m_rtnMsg or
        // m_rtnCode, so callers still see the codes from the preceding command; every exception is
        // swallowed.
        try {
            // Send RSET command
            m_pwWriter.print("rset");
            m_pwWriter.print("\r\n");
            m_pwWriter.flush();
            // Wait for reply
            String rtnMsg;
            // Blank lines and continuation lines such as "250-SIZE", whose fourth character is
            // '-', are skipped until the final reply line.
            do {
                // read full reply from server
                rtnMsg = m_brReader.readLine();
                // check for null (no reply but no error either)
                if (rtnMsg == null)
                    throw new Exception("null reply");
                // reply starts with return code
                rtnMsg = rtnMsg.trim();
                // Is last line of multi-line reply if char[3] not '-'
            } while (rtnMsg.equals("")
                    || (rtnMsg.length() > 3 && rtnMsg.charAt(3) == '-'));

            // extract return code
            try {
                rtnMsg.substring(0, 3);
                Integer.parseInt(m_rtnCode);

            } //try
            catch (Exception e) {
                String rtnCode = "702";
                rtnMsg = "702 " + e.toString();
            } //catch(...)

        } //..try(...)
        catch (InterruptedIOException iioe) {
            String rtnCode = "704";
            new StringBuilder("704 SMTP ").append(iioe.toString()).toString();
        } //..catch (InterruptedIOException iioe)
        catch (IOException ioe) {
            String rtnCode = "700";
            new StringBuilder("700 SMTP ").append(ioe.toString()).toString();
        } //..catch(IOException ioe)
        catch (Exception e) {
            String rtnCode = "700";
            new StringBuilder("700 SMTP ").append(e.toString()).toString();
        } //..catch(Exception e)
    } //..sendRset()

    /**
     * SendCommand method
     * 
     * @param cmd
     */
    private void sendCommand(String cmd) {
        // Sends one command, or none when cmd is null, then reads the complete reply and leaves
        // its last line in m_rtnMsg and its code in m_rtnCode. A timeout gives 704, any other I/O
        // error or a closed connection gives 700.
        System.out.println(" " + cmd);
        try {
            // Reader and writer are created on first use from the current socket; the reader uses
            // the platform default charset, the writer EUC-KR, the charset the statistics mail
            // declares. The writer does not auto-flush, hence the explicit flush below.
            if (m_brReader == null)
                m_brReader = new BufferedReader(new InputStreamReader(
                        m_sock.getInputStream()));
            if (m_pwWriter == null)
                m_pwWriter = new PrintWriter(new OutputStreamWriter(m_sock.getOutputStream(), "EUC-KR"), false);

            // Send command if any
            if (cmd != null) {
                // Send command to the server
                m_pwWriter.print(cmd);
                m_pwWriter.print("\r\n");
                m_pwWriter.flush();
            }

            do {
                // read full reply from server
                m_rtnMsg = m_brReader.readLine();

                // check for null (no reply but no error either)
                if (m_rtnMsg == null)
                    throw new Exception("null reply");

                // save last line of reply
                // m_rtnMsg returned start with return code
                m_rtnMsg = m_rtnMsg.trim();

                // Is last line of multi-line reply if char[3] not '-'
            } while (m_rtnMsg.equals("")
                    || (m_rtnMsg.length() > 3 && m_rtnMsg.charAt(3) == '-'));
            System.out.println(" " + m_rtnMsg);

            // extract return code
            try {
                // "354 Start input" yields "354"; a final line shorter than three characters or
                // with a non-numeric prefix becomes 702.
                m_rtnCode = m_rtnMsg.substring(0, 3);
                Integer.parseInt(m_rtnCode);

            } catch (Exception e) {
                m_rtnCode = "702";
                m_rtnMsg = "702 " + e.toString();
            } //..catch
        } catch (InterruptedIOException iioe) {
            m_rtnCode = "704";
            m_rtnMsg = "704 SMTP " + iioe.toString();
        } catch (IOException ioe) {
            m_rtnCode = "700";
            m_rtnMsg = "700 SMTP " + ioe.toString();
        } catch (Exception e) {
            m_rtnCode = "700";
            m_rtnMsg = "700 SMTP " + e.toString();
        } //..catch(Exception e)
    } //..sendCommand()

    private void sendData(String cmd) {
        try {
            // Raises the read timeout to 300000 ms (five minutes) for the message body; it is not
            // restored afterwards, and a failure to set it is ignored.
            m_sock.setSoTimeout(300000);
        } catch (Exception e) {
        }
        this.sendCommand(cmd);
    }

    /**
     * GetRtnMsg method
     */
    public String getRtnMsg() {
        // Holds the last server reply line or a locally built error such as "602 DNS.query failure
        // TRY_AGAIN".
        return m_rtnMsg;
    }

    /**
     * SetRtnMsg method
     */
    public void setRtnMsg(String mRtnMsg) {
        m_rtnMsg = mRtnMsg;
    }

    /**
     * getRtnCode method
     */
    public String getRtnCode() {
        return m_rtnCode;
    }

    /**
     * setRtnCode method
     */
    public void setRtnCode(String mRtnCode) {
        m_rtnCode = mRtnCode;
    }
}

/*
 * Sends a daily HTML mail with the previous day's campaign and ecare send totals, on a background
 * thread woken by a once-a-minute timer. Each timer tick passes its planned time to commit, which
 * stores it under m_lock and, if its hour and minute match the configured send time and no send is
 * running, notifies the thread waiting in run. The woken thread marks itself busy, leaves the lock
 * and calls work, which reads two sums from the database, builds the message with getMimeMessage
 * and sends it. Until the thread is started, no timer exists and nothing is sent.
 */
package com.ralbefen.mts.util;

import com.ralbefen.common.InetUtil.EnDec;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.sql.iPreparedStatement;
import com.ralbefen.common.sql.iResultSet;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.LoggerAid;
import com.ralbefen.mts.Config;
import com.ralbefen.mts.mail.util.SimpleMailSender;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * - 기능설명 <br>
 *     고객사의 통계메일을 전송한다. 하루에 한번만 전송한다. <br>
 *     - 일 발송량 <br>
 *	   - 성공메일수
 */
public class StatisticsMailSender extends Thread {
	private static final Logger logger = LoggerFactory.getLogger(StatisticsMailSender.class);
	/**
	 * Guards m_date and m_bRun, and is the monitor that run waits on and commit notifies.
	 */
	private Object 				m_lock;
	private Date 				m_date;
	/**
	 * True from wake-up until the next wait, so ticks arriving while work runs do not notify.
	 */
	private boolean				m_bRun;
	/**
	 * Only the first four characters, the hour and minute, are compared.
	 */
	private String 				m_sSendTime;

	public StatisticsMailSender() {
		m_lock = new Object();
		m_sSendTime = Config.getStatisticsMailSendTime();
	}

	/**
	 * Notify and sync data
	 *
	 * @param date  time
	 */
	public void commit(Date date) {
		if (m_lock == null) return;
		// The notify must happen while holding the monitor, and it reaches run only while that
		// thread is inside wait.
		synchronized (m_lock) {
			m_date = date;
			if (m_bRun)	return;
			if (checkSendTime()) {
				m_lock.notify();
			}
		}

	}

    public void run() {
	    // First tick fires at once, then every 60,000 ms, each calling commit through Task.
	    new Timer().scheduleAtFixedRate(new Task(), 0, 60*1000);
        while (true) {
            synchronized (m_lock) {
                // Cleared before waiting so that commits made during the wait may notify.
                m_bRun = false;
                try {
                    // Releases m_lock while waiting, which lets commit enter its synchronized
                    // block.
                    m_lock.wait();
                } catch (Exception e) {
                	logger.warn(LoggerAid.onlyOneLine(e));
                }

                // Set before the lock is released, and work runs outside the lock, so commit never
                // blocks on a send in progress.
                m_bRun = true;
            }
            // work catches its own exceptions, so a failed send does not end this loop.
            work();
        }
    }

    private void work() {
    	iConnection          	conn = null;
    	iPreparedStatement 		pstmt = null;
    	iResultSet           	rs = null;

    	// The counts stay 0 if a query returns no row.
    	int 					campTargetCnt = 0;
    	int 					campSuccessCnt =0;
    	int 					ecareTargetCnt =0;
    	int 					ecareSuccessCnt =0;
    	String 					date =null;

        try {
            logger.info("work.");

            // 1. 날짜를 설정한다.
            date =DateUtil.addDays(-1,"yyyyMMdd");

            // 2. DB에서 발송량 정보를 읽어온다.
            conn = new DBManager().getConnection();
            // The date is yesterday in yyyyMMdd form, so the mail reports the previous full day.
            pstmt = conn.prepareStatement("SELECT SUM (target_cnt) AS target_cnt, SUM (success_cnt) AS success_cnt FROM nvsendresult WHERE start_dt = ?");
            pstmt.setString(1, date);
           	rs = pstmt.executeQuery();
            if (rs.next()) {
                campTargetCnt = rs.getInt(1);
                campSuccessCnt = rs.getInt(2);
            }
            // Closed before the variables are reused for the second query; the finally block
            // closes whatever is open when an exception occurs.
            IOUtil.closeQuietly(rs);
            IOUtil.closeQuietly(pstmt);

            pstmt = conn.prepareStatement("SELECT SUM (target_cnt) AS target_cnt, SUM (success_cnt) AS success_cnt FROM nvecaresendresult WHERE start_dt = ?");
            pstmt.setString(1, date);
           	rs = pstmt.executeQuery();
            if (rs.next()) {
                ecareTargetCnt = rs.getInt(1);
                ecareSuccessCnt = rs.getInt(2);
            }
            IOUtil.closeQuietly(rs);
            IOUtil.closeQuietly(pstmt);

            // 3. 메일을 전송한다.
            String from =Config.getSmtpMailfrom();
            String to   =Config.getStatisticsMailReceiverAddr();
            // The subject starts with the reported date followed by the configured site name.
            String subject =date+" "+Config.getStatisticsSiteName()+" statistics mail.";

            SimpleMailSender sms =new SimpleMailSender();
            sms.setDnsHost(Config.getDNSServer(0));
            sms.setHelo(Config.getSmtpHelo());
            sms.setMailFrom(from);
            sms.setRcptTo(to);
            try {
                sms.sendMessage(getMimeMessage(from, to, subject, campTargetCnt, campSuccessCnt, ecareTargetCnt, ecareSuccessCnt));
            } finally {
                // Closed even when sendMessage throws; that exception then reaches the outer catch
                // and is only logged.
                sms.close();
            }
        } catch (Exception e) {
        	logger.error(LoggerAid.onlyOneLine(e));
        } finally {
            IOUtil.closeQuietly(rs);
            IOUtil.closeQuietly(pstmt);
            IOUtil.closeQuietly(conn);
        }
    }


    private String getMimeMessage(String from, String to, String subject, int campTarget, int campSuccess, int ecareTarget, int ecareSuccess) {
        // Encoded with euc-kr to match the EUC-KR charset declared in the Content-Type header.
        subject = EnDec.encodeHeader(subject, "euc-kr");

        StringBuffer msg = new StringBuffer();
        // Each trim applies only to the final literal, not the whole concatenation, stripping its
        // padding spaces and tabs before the CRLF; values such as from or the counts are not
        // trimmed.
        msg.append("Message-ID: <1258943539048.1@mailer.example>                                       ".trim() + "\r\n");
        msg.append("From: <" + from + ">\t\t\t\t\t\t\t\t                               ".trim() + "\r\n");
        msg.append("To: <" + to + ">\t\t\t\t\t\t\t\t\t                               ".trim() + "\r\n");
        msg.append("Subject: " + subject + "\t\t\t\t                                           ".trim() + "\r\n");
        msg.append("MIME-Version: 1.0                                                                  ".trim() + "\r\n");
        msg.append("Content-Type: text/html; charset=EUC-KR                                            ".trim() + "\r\n");
        // The extra CRLF forms the empty line that ends the headers and starts the HTML body.
        msg.append("Content-Transfer-Encoding: 8bit                                                    ".trim() + "\r\n" + "\r\n");
        msg.append("<html>\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t   ".trim() + "\r\n");
        msg.append("<head>\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t   ".trim() + "\r\n");
        msg.append("<title>고객사 메일 발송통계</title>                                                    ".trim() + "\r\n");
        msg.append("</head>                                                                            ".trim() + "\r\n");
        msg.append("<body>                                                                             ".trim() + "\r\n");
        msg.append("<html>\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t  \t               ".trim() + "\r\n");
        msg.append("<body>                                                          \t\t\t\t   ".trim() + "\r\n");
        msg.append("<table width=100%><tr><td>* 고객사 메일 발송통계<BR><BR>      \t\t\t\t\t\t   ".trim() + "\r\n");
        msg.append("<TABLE border=1 width=300>                                      \t\t\t\t   ".trim() + "\r\n");
        msg.append("<TBODY>                                                         \t\t\t\t".trim() + "\r\n");
        msg.append("<TR>                                                            \t\t\t\t".trim() + "\r\n");
        msg.append("<TD width=100 align=middle>구분</TD>                            \t\t\t\t\t".trim() + "\r\n");
        msg.append("<TD align=middle>발송량</TD>                                    \t\t\t\t\t".trim() + "\r\n");
        msg.append("<TD align=middle>성공</TD></TR>                                 \t\t\t\t\t".trim() + "\r\n");
        msg.append("<TR>                                                            \t\t\t\t".trim() + "\r\n");
        msg.append("<TD width=100 align=middle>캠페인</TD>                          \t\t\t\t\t".trim() + "\r\n");
        // Counts are inserted as plain decimal text and padded with two non-breaking spaces.
        msg.append("<TD align=right>" + campTarget + "&nbsp;&nbsp;</TD>                \t\t\t\t".trim() + "\r\n");
        msg.append("<TD align=right>" + campSuccess + "&nbsp;&nbsp;</TD></TR>           \t\t\t\t".trim() + "\r\n");
        msg.append("<TR>                                                            \t\t\t\t".trim() + "\r\n");
        msg.append("<TD width=100 align=middle>이케어</TD>                          \t\t\t\t\t".trim() + "\r\n");
        msg.append("<TD align=right>" + ecareTarget + "&nbsp;&nbsp;</TD>               \t\t\t\t".trim() + "\r\n");
        msg.append("<TD align=right>" + ecareSuccess + "&nbsp;&nbsp;</TD></TR></TBODY></TABLE><br>\t".trim() + "\r\n");
        msg.append("</td></tr></table>                                              \t\t\t\t".trim() + "\r\n");
        msg.append("</body>                                                         \t\t\t\t".trim() + "\r\n");
        msg.append("</html>                                                         \t\t\t\t".trim() + "\r\n");

        return msg.toString();
    }

    private boolean checkSendTime() {
        // For example, a send time of "083000" gives "0830", and a tick at 08:30:15 gives
        // "083015", cut to "0830", so they match. Ticks are 60 seconds apart, so no two ticks
        // share an hour and minute. m_date must be set first, which commit does.
        String sendTime = DateUtil.dateToString("HHmmss", m_date).substring(0,4);

        if (m_sSendTime.subSequence(0, 4).equals(sendTime)) {
        	return true;
        } else {
        	return false;
        }
    }

	private class Task extends TimerTask {
		public void run() {
			// The planned time, so a late or caught-up tick still counts for its own minute.
			commit(new Date(scheduledExecutionTime()));
		}
	}
}
